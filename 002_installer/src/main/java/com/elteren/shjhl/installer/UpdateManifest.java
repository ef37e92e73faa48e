/*
 * Turns a JSON update manifest into a Plan tied to a Pin, rejecting any field that is missing, has
 * the wrong type or disagrees with the pin. number, text and url each throw UpdateError on a
 * mismatch. parse requires the top-level fields and their copies under files.script, including
 * both chunk lists, to agree, then builds Chunks and runs Plan.validate. latest fetches
 * latest.json, builds a Pin from its version and hash, and passes that same object through parse.
 */
package com.elteren.shjhl.installer;

import static com.elteren.shjhl.installer.UpdateCore.FILENAME;
import static com.elteren.shjhl.installer.UpdateCore.MAX_CHUNK;
import static com.elteren.shjhl.installer.UpdateCore.MAX_SAFE;
import static com.elteren.shjhl.installer.UpdateCore.ORIGIN;
import static com.elteren.shjhl.installer.UpdateCore.check;
import static com.elteren.shjhl.installer.UpdateCore.fetch;
import static com.elteren.shjhl.installer.UpdateCore.utf8;

import com.elteren.shjhl.installer.UpdateCore.Chunk;
import com.elteren.shjhl.installer.UpdateCore.Pin;
import com.elteren.shjhl.installer.UpdateCore.Plan;
import org.json.JSONArray;
import org.json.JSONObject;

final class UpdateManifest {
    private UpdateManifest() {}

    /**
     * Rejects negatives, values above MAX_SAFE and fractions: 1.5 gives longValue 1, and
     * doubleValue 1.5 differs, so it fails.
     */
    static long number(JSONObject object, String key)
            throws Exception {
        Object value = object.get(key);
        check(value instanceof Number, "MANIFEST_NUMBER");
        Number number = (Number) value;
        long result = number.longValue();
        check(result >= 0 && result <= MAX_SAFE
                && number.doubleValue() == result, "MANIFEST_NUMBER");
        return result;
    }

    /**
     * The value must already be a JSON string; a number is not converted.
     */
    static String text(JSONObject object, String key) throws Exception {
        Object value = object.get(key);
        check(value instanceof String, "MANIFEST_TEXT");
        return (String) value;
    }

    /**
     * Exactly one URL, equal to expected.
     */
    static void url(JSONArray urls, String expected) throws Exception {
        check(urls.length() == 1 && expected.equals(urls.get(0)),
                "MANIFEST_URL");
    }

    /**
     * Strict UTF-8 is decoded first, so bad bytes fail before JSON parsing.
     */
    static Plan parse(byte[] data, Pin pin) throws Exception {
        JSONObject root = new JSONObject(utf8(data));
        // The two flags must be real booleans; the string "true" fails.
        check(number(root, "schemaVersion") == 1
                && Boolean.TRUE.equals(root.get("jsObfuscation"))
                && Boolean.FALSE.equals(root.get("nativeEncryption")),
                "MANIFEST_SCHEMA");
        long version = number(root, "versionCode");
        long bytes = number(root, "bytes");
        String sha = text(root, "sha256");
        // The pin is compared before the rest of the structure is read.
        check(version == pin.target && sha.equals(pin.sha256),
                "MANIFEST_PIN");
        check(ORIGIN.equals(text(root, "baseUrl"))
                && (ORIGIN + "/releases/" + version + "/manifest.json")
                .equals(text(root, "manifestUrl"))
                && FILENAME.equals(text(root, "scriptFilename")),
                "MANIFEST_ORIGIN");
        // This must be the single download URL, even though download fetches only chunk URLs.
        url(root.getJSONArray("urls"), ORIGIN + "/download/"
                + version + "/script.zjs");
        JSONObject script = root.getJSONObject("files").getJSONObject("script");
        check(FILENAME.equals(text(script, "filename"))
                && "script".equals(text(script, "kind"))
                && "utf-8".equals(text(script, "encoding"))
                && number(script, "bytes") == bytes
                && text(script, "sha256").equals(sha), "MANIFEST_SCRIPT");
        url(script.getJSONArray("urls"), ORIGIN + "/download/"
                + version + "/script.zjs");
        JSONArray source = root.getJSONArray("chunks");
        JSONArray scriptChunks = script.getJSONArray("chunks");
        // The two chunk lists run in parallel and must hold the same number of entries, from 1 to
        // 33.
        check(source.length() == scriptChunks.length()
                && source.length() > 0 && source.length() <= 33,
                "MANIFEST_CHUNKS");
        Chunk[] output = new Chunk[source.length()];
        for (int i = 0; i < output.length; ++i) {
            JSONObject item = source.getJSONObject(i);
            JSONObject scriptItem = scriptChunks.getJSONObject(i);
            long index = number(item, "index");
            long offset = number(item, "offset");
            long count = number(item, "bytes");
            String hash = text(item, "sha256");
            // Every field must match between the two copies, and the index must equal the
            // position.
            check(index == i && index == number(scriptItem, "index")
                    && offset == number(scriptItem, "offset")
                    && count == number(scriptItem, "bytes")
                    && count <= MAX_CHUNK
                    && hash.equals(text(scriptItem, "sha256")),
                    "MANIFEST_CHUNK_MATCH");
            String chunk = ORIGIN + "/chunks/text/" + hash + ".txt";
            url(item.getJSONArray("urls"), chunk);
            url(scriptItem.getJSONArray("urls"), chunk);
            // The int cast cannot overflow, since count is at most MAX_CHUNK.
            output[i] = new Chunk(i, offset, (int) count, hash, chunk);
        }
        Plan plan = new Plan(version, bytes, sha, output);
        // validate adds the offset sequence, hash format and total coverage checks.
        plan.validate(pin);
        return plan;
    }

    /**
     * Reads at most 256 KiB within 60 seconds; current is only range-checked by Pin and is not
     * compared with the target here.
     */
    static Pin latest(long current, String nonce) throws Exception {
        JSONObject object = new JSONObject(utf8(fetch(
                ORIGIN + "/latest.json", 256 * 1024,
                System.nanoTime() + 60_000_000_000L)));
        Pin pin = new Pin(current, number(object, "versionCode"),
                text(object, "sha256"), nonce);
        // The parsed object is serialised again and run through parse under its own pin, so
        // latest.json must be a full manifest for the version it names; the Plan is discarded.
        parse(object.toString().getBytes("UTF-8"), pin);
        return pin;
    }
}
