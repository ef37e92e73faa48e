/*
 * Handles a fixed deep link by stopping the SDK package with Root, asking the activation server to
 * release its binding, and writing a receipt into that package's private files. onCreate checks
 * the link and claims the shared BUSY flag. A worker thread then resolves the package uid, checks
 * file owners, reads and validates the request and rejects it unless it is from the current boot
 * and under 90 seconds old. It then force-stops the package, confirms no process remains, posts
 * the release, and writes and rereads the receipt. Shell steps run through root, which calls su
 * under one deadline with bounded output.
 */
package com.elteren.shjhl.collectorlauncher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class ReleaseActivationActivity extends Activity {
    private static final String SDK = "com.zdanjian.zdanjian";
    private static final String LINK = "shjhlquery://release-activation";
    /**
     * The request and result files sit in the SDK package's private data directory, so they are
     * read and written only through root shell commands, never through Java file APIs.
     */
    private static final String REQUEST = "/data/user/0/" + SDK + "/files/shjhl-activation-release-request.json";
    private static final String RESULT = "/data/user/0/" + SDK + "/files/shjhl-activation-release-result.json";
    private static final String ENDPOINT = EndpointConfig.ACTIVATION_BASE_URL + "/api/client/release";
    /**
     * Cap on captured shell output per command; Capture drops bytes beyond 64 KiB and sets
     * overflow, which root treats as failure.
     */
    private static final int LIMIT = 64 * 1024;
    /**
     * Static, so it is shared by every instance and only one release runs at a time; the worker
     * clears it in its finally block.
     */
    private static final AtomicBoolean BUSY = new AtomicBoolean(false);

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Touches pass through this window, so the activity only hosts the worker and the closing
        // toast.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        Intent intent = getIntent();
        // Only an ACTION_VIEW intent whose data string equals LINK exactly is accepted; any added
        // path or query makes the string differ and is rejected.
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null
                || !LINK.equals(intent.getData().toString())) {
            finishWith("停止解绑链接无效"); return;
        }
        // compareAndSet claims the flag atomically; a second launch during a release finishes at
        // once without starting a thread.
        if (!BUSY.compareAndSet(false, true)) { finishWith("正在停止解绑，请稍候"); return; }
        new Thread(new Runnable() { public void run() {
            // One 90-second deadline covers every root command in this run; req stays null until
            // the request parses, so the catch block knows whether a failure receipt can be
            // written.
            long d = SystemClock.elapsedRealtime() + 90_000L; JSONObject req = null;
            try {
                int uid = sdkUid(d);
                // Both files must be owned by the SDK uid; stat prints the numeric owner, and
                // non-numeric output throws NumberFormatException, which also ends in the failure
                // path.
                if (Integer.parseInt(root("stat -c %u " + REQUEST, null, d).trim()) != uid
                        || Integer.parseInt(root("stat -c %u " + RESULT, null, d).trim()) != uid) {
                    throw new Exception("PRIVATE_OWNER_INVALID");
                }
                String requestText = root("cat " + REQUEST, null, d);
                // Checked on the text after it is read, in addition to the 64 KiB capture limit.
                if (requestText.length() > 8192) throw new Exception("REQUEST_TOO_LARGE");
                req = new JSONObject(requestText); validate(req);
                String boot = readFile("/proc/sys/kernel/random/boot_id").trim();
                // The first field of /proc/uptime is seconds since boot; multiplying by 1000 gives
                // milliseconds comparable to uptimeMs. Example: 1234.56 s becomes 1234560 ms, so a
                // request stamped 1200000 is 34560 ms old and accepted.
                double uptime = Double.parseDouble(readFile("/proc/uptime").trim().split("\\s+")[0]) * 1000d;
                double age = uptime - req.getDouble("uptimeMs");
                // Rejects a request from an earlier boot (different boot_id), one stamped later
                // than now (negative age), or one older than 90 seconds.
                if (!boot.equals(req.getString("bootId")) || age < 0 || age > 90_000) {
                    throw new Exception("REQUEST_STALE");
                }
                root("am force-stop " + SDK, null, d);
                // The process list is checked twice, 200 ms apart, so a process that comes back
                // right after force-stop is still caught.
                assertStopped(uid, d); Thread.sleep(200); assertStopped(uid, d);
                JSONObject body = new JSONObject();
                body.put("code", req.getString("code")); body.put("deviceId", req.getString("deviceId"));
                // stopped is sent as true because this point is reached only after both process
                // checks passed.
                body.put("sessionToken", req.getString("sessionToken")); body.put("stopped", true);
                JSONObject response = release(body);
                // All three fields must confirm the release; a missing field defaults to false or
                // empty and counts as unconfirmed.
                if (!response.optBoolean("ok", false) || !response.optBoolean("released", false)
                        || !"unbound".equals(response.optString("bindingState"))) {
                    throw new Exception("RELEASE_NOT_CONFIRMED");
                }
                // A response without a license object throws JSONException, which also goes to the
                // failure path.
                if (!req.getString("licenseId").equals(response.getJSONObject("license").getString("id"))) {
                    throw new Exception("LICENSE_MISMATCH");
                }
                JSONObject result = receipt(req); result.put("ok", true); result.put("released", true);
                result.put("stoppedVerified", true); result.put("oldExpiryPreserved", true);
                String value = result.toString();
                // The receipt is written through cat's stdin, then read back and compared after
                // trimming, so a partial or failed write is detected.
                root("cat > " + RESULT, value, d);
                if (!value.equals(root("cat " + RESULT, null, d).trim())) throw new Exception("RECEIPT_WRITE_FAILED");
                // Clearing the request to an empty object is best effort; a failure here does not
                // undo the already verified receipt.
                try { root("cat > " + REQUEST, "{}", d); } catch (Exception ignored) { }
                finishWith("已解绑，可以换机");
            } catch (Exception ignored) {
                // After a failure with a parsed request, a failure receipt carrying the same nonce
                // and ids is written with its own 5-second deadline, because the main deadline may
                // already have passed; errors here are swallowed.
                try { if (req != null) { JSONObject f = receipt(req); f.put("ok", false); f.put("released", false); f.put("error", "STOP_RELEASE_FAILED"); root("cat > " + RESULT, f.toString(), SystemClock.elapsedRealtime() + 5_000L); } }
                catch (Exception ignored2) { }
                finishWith("停止解绑未完成，请检查 Root 和网络后重试");
            } finally { BUSY.set(false); }
        } }, "shjhl-stopped-release").start();
    }

    /**
     * Builds the base receipt from version 1, the nonce, deviceId, licenseId and bindingVersion
     * copied from the request, and a UTC timestamp with milliseconds ending in Z.
     */
    private static JSONObject receipt(JSONObject req) throws Exception {
        JSONObject r = new JSONObject(); r.put("v", 1);
        for (String key : new String[] {"nonce", "deviceId", "licenseId", "bindingVersion"}) r.put(key, req.get(key));
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC")); r.put("completedAt", f.format(new Date()));
        return r;
    }
    /**
     * Version must be 1, nonce 32 lowercase hex chars, bootId 36 chars of lowercase hex and
     * dashes, uptimeMs non-negative and bindingVersion at least 1; a missing key throws
     * JSONException from its getter.
     */
    private static void validate(JSONObject r) throws Exception {
        if (r.getInt("v") != 1 || !r.getString("nonce").matches("[0-9a-f]{32}")
                || !r.getString("bootId").matches("[0-9a-f-]{36}") || r.getDouble("uptimeMs") < 0
                || r.getLong("bindingVersion") < 1) throw new Exception("REQUEST_INVALID");
        for (String key : new String[] {"code", "deviceId", "sessionToken", "licenseId"}) {
            String value = r.getString(key);
            // Each credential must be 1 to 256 chars long and is also screened against control
            // characters by the pattern.
            if (value.length() < 1 || value.length() > 256 || value.matches(".*[\\x00-\\x1f].*")) {
                throw new Exception("REQUEST_INVALID");
            }
        }
    }
    /**
     * Parses pm lines of the form package:NAME uid:10123 and returns the uid of the exact package
     * match, here 10123. Values below 10000 are skipped, so a system uid is never returned, and no
     * match throws.
     */
    private static int sdkUid(long d) throws Exception {
        String[] lines = root("pm list packages -U " + SDK, null, d).split("\\r?\\n");
        for (String line : lines) { String[] p = line.trim().split("\\s+");
            if (p.length == 2 && p[0].equals("package:" + SDK) && p[1].startsWith("uid:")) {
                int value = Integer.parseInt(p[1].substring(4)); if (value >= 10_000) return value;
            }
        }
        throw new Exception("SDK_UID_UNAVAILABLE");
    }
    /**
     * Fails unless the ps output has a UID/PID header and at least one numeric data row, so an
     * empty or malformed listing is never taken as proof the SDK stopped; any row with the SDK uid
     * means it is still running.
     */
    private static void assertStopped(int uid, long d) throws Exception {
        String[] lines = root("ps -A -o UID,PID,NAME", null, d).split("\\r?\\n"); boolean header = false, data = false;
        for (String line : lines) { if (line.trim().length() == 0) continue;
            // One line with fewer than three fields invalidates the whole listing.
            String[] p = line.trim().split("\\s+"); if (p.length < 3) throw new Exception("PROCESS_READ_INVALID");
            if (p[0].equals("UID") && p[1].equals("PID")) { header = true; continue; }
            if (!p[0].matches("[0-9]+") || !p[1].matches("[0-9]+")) throw new Exception("PROCESS_READ_INVALID");
            data = true; if (Integer.parseInt(p[0]) == uid) throw new Exception("SDK_STILL_RUNNING");
        }
        if (!header || !data) throw new Exception("PROCESS_READ_INVALID");
    }
    /**
     * POSTs the JSON body with 15-second connect and read timeouts and without following
     * redirects; only status 200 is accepted, and the reply is limited to 32 KiB before parsing.
     */
    private static JSONObject release(JSONObject body) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(ENDPOINT).openConnection();
        c.setConnectTimeout(15_000); c.setReadTimeout(15_000); c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST"); c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true); try {
            // Fixed-length streaming sends the UTF-8 byte count as the content length instead of
            // buffering the body.
            byte[] b = body.toString().getBytes("UTF-8"); c.setFixedLengthStreamingMode(b.length);
            OutputStream out = c.getOutputStream(); out.write(b); out.close();
            if (c.getResponseCode() != 200) throw new Exception("NETWORK_DENIED");
            return new JSONObject(read(c.getInputStream(), 32 * 1024));
        } finally { c.disconnect(); }
    }
    private static String readFile(String path) throws Exception {
        InputStream in = new FileInputStream(path); return read(in, 4096);
    }
    /**
     * Reads the whole stream into memory, fails as soon as the total would exceed limit, and
     * closes the stream in finally.
     */
    private static String read(InputStream in, int limit) throws Exception {
        try { ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] b = new byte[512]; int n;
            while ((n = in.read(b)) != -1) { if (out.size() + n > limit) throw new Exception("OUTPUT_TOO_LARGE"); out.write(b, 0, n); }
            return out.toString("UTF-8");
        } finally { in.close(); }
    }
    /**
     * Runs the command through su -c; if that exits non-zero without timing out, it retries once
     * as su 0 /system/bin/sh -c under the same deadline. A non-zero exit, a timeout or overflowed
     * output throws, so callers get text only from a complete successful run.
     */
    private static String root(String command, String stdin, long d) throws Exception {
        Exec result = exec(new String[]{"su", "-c", command}, stdin, d);
        if (result.exit != 0 && !result.timedOut) {
            result = exec(new String[]{"su", "0", "/system/bin/sh", "-c", command}, stdin, d);
        }
        if (result.exit != 0 || result.timedOut || result.overflow) throw new Exception("ROOT_OPERATION_FAILED");
        return result.text;
    }
    /**
     * Merges stderr into stdout and drains it on a daemon Capture thread so the child cannot block
     * on a full pipe. Optional stdin is written and then closed so the command sees end of input.
     * Exit status is polled every 50 ms until the deadline. After exit the method waits up to 500
     * ms for the reader and fails if output was not read to the end.
     */
    private static Exec exec(String[] argv, String input, long deadline) throws Exception {
        if (SystemClock.elapsedRealtime() >= deadline) throw new Exception("ROOT_TIMEOUT");
        Process p = new ProcessBuilder(argv).redirectErrorStream(true).start();
        Capture capture = new Capture(p.getInputStream()); Thread t = new Thread(capture, "shjhl-release-output");
        t.setDaemon(true); t.start(); try {
            OutputStream out = p.getOutputStream(); if (input != null) out.write(input.getBytes("UTF-8")); out.close();
            while (SystemClock.elapsedRealtime() < deadline) {
                try { int e = p.exitValue(); t.join(500); if (!capture.done) throw new Exception("INCOMPLETE_ROOT_OUTPUT"); return new Exec(e, false, capture.text(), capture.overflow); }
                catch (IllegalThreadStateException ignored) { Thread.sleep(50); }
            }
            // Timeout result; the finally block then destroys the still-running process.
            return new Exec(-1, true, "", false);
        } finally { p.destroy(); try { p.getInputStream().close(); } catch (Exception ignored) { } }
    }
    /**
     * Posts the toast and finish to the UI thread, since the worker thread calls this.
     */
    private void finishWith(final String message) {
        runOnUiThread(new Runnable() { public void run() {
            Toast.makeText(ReleaseActivationActivity.this, message, Toast.LENGTH_SHORT).show();
            ReleaseActivationActivity.this.finish();
        } });
    }
    /**
     * Exit code, timeout and overflow flags, and captured text from one command run; exit -1 marks
     * a timeout.
     */
    private static final class Exec { final int exit; final boolean timedOut, overflow; final String text;
        Exec(int e, boolean t, String s, boolean o) { exit = e; timedOut = t; text = s; overflow = o; } }
    /**
     * done becomes true only when the stream ends normally, so exec can tell a complete read from
     * one cut short by an error.
     */
    private static final class Capture implements Runnable {
        private final InputStream in; private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        volatile boolean done, overflow; Capture(InputStream in) { this.in = in; }
        public void run() { try { byte[] b = new byte[512]; int n; while ((n = in.read(b)) != -1) {
            // A chunk that would pass LIMIT is dropped whole and flagged, even if part of it would
            // fit.
            synchronized (out) { if (out.size() + n <= LIMIT) out.write(b, 0, n); else overflow = true; }
        } done = true; } catch (Exception ignored) { } }
        String text() throws Exception { synchronized (out) { return out.toString("UTF-8"); } }
    }
}
