/*
 * Downloads a script update from one fixed origin as SHA-256-checked chunks, stages it on disk,
 * then swaps it into place with rollback on failure. A Pin fixes the expected version, whole-file
 * hash and a per-attempt nonce before any manifest is read. A Plan, checked against that pin by
 * validate, lists the chunks. download fetches each chunk through fetch, checks size, hash and
 * UTF-8, writes the stage file and rereads it. commit then re-hashes the stage, checks the target
 * directory for links, backs up any existing file, copies to a temp file and renames it over the
 * target, restoring the old content if a check after the rename fails.
 */
package com.elteren.shjhl.installer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.regex.Pattern;

final class UpdateCore {
    /**
     * Every fetchable URL and every chunk URL is built from this string, and validUrl quotes it so
     * its dots match only literal dots.
     */
    static final String ORIGIN = "https://script-updates.example";
    /**
     * The activated script and its temp, backup and restore files all take their names from this,
     * and commit requires the target to resolve to exactly this name.
     */
    static final String FILENAME = "【山海进化录】自定义.zjs";
    /**
     * 2^53 − 1, the largest integer a double holds exactly, so versions and sizes read as JSON
     * numbers come back unchanged.
     */
    static final long MAX_SAFE = 9007199254740991L;
    /**
     * 128 MiB, that is 134,217,728 bytes.
     */
    static final long MAX_SCRIPT = 128L * 1024L * 1024L;
    /**
     * 8,388,604 bytes; a script at the 128 MiB limit needs 17 chunks, since 16 × 8,388,604 =
     * 134,217,664 falls 64 bytes short, well inside the cap of 33.
     */
    static final int MAX_CHUNK = 8 * 1024 * 1024 - 4;

    /**
     * The short fixed code is both the message and a field, so callers can tell failures apart
     * without parsing text.
     */
    static final class UpdateError extends IOException {
        final String code;
        UpdateError(String code) {
            super(code);
            this.code = code;
        }
    }

    /**
     * Holds what one update must produce, fixed before the manifest is read: the target version
     * and whole-file hash the manifest must match, and the nonce that names this attempt's temp
     * and backup files.
     */
    static final class Pin {
        final long current;
        final long target;
        final String sha256;
        final String nonce;

        Pin(long current, long target, String sha256, String nonce)
                throws UpdateError {
            // current may be 0, for nothing installed yet, but target must be at least 1.
            check(current >= 0 && current <= MAX_SAFE
                    && target > 0 && target <= MAX_SAFE, "VERSION");
            check(sha256 != null && sha256.matches("[a-f0-9]{64}")
                    && nonce != null && nonce.matches("[a-z0-9-]{12,64}"),
                    "PIN");
            this.current = current;
            this.target = target;
            this.sha256 = sha256;
            this.nonce = nonce;
        }
    }

    /**
     * One contiguous slice of the script; the constructor checks nothing, and Plan.validate
     * enforces the index, offset, size, hash and URL rules.
     */
    static final class Chunk {
        final int index;
        final long offset;
        final int bytes;
        final String sha256;
        final String url;

        Chunk(int index, long offset, int bytes, String sha256, String url) {
            this.index = index;
            this.offset = offset;
            this.bytes = bytes;
            this.sha256 = sha256;
            this.url = url;
        }
    }

    /**
     * A whole script as a list of chunks that must tile it exactly, from byte 0 to bytes, with no
     * gap or overlap.
     */
    static final class Plan {
        final long version;
        final long bytes;
        final String sha256;
        final Chunk[] chunks;

        Plan(long version, long bytes, String sha256, Chunk[] chunks) {
            this.version = version;
            this.bytes = bytes;
            this.sha256 = sha256;
            this.chunks = chunks;
        }

        /**
         * Runs in parse and again at the start of both download and commit, so each step rechecks
         * the plan it is given.
         */
        void validate(Pin pin) throws UpdateError {
            check(version == pin.target && sha256 != null
                    && sha256.equals(pin.sha256), "MANIFEST_PIN");
            check(bytes > 0 && bytes <= MAX_SCRIPT
                    && sha256.matches("[a-f0-9]{64}")
                    && chunks != null && chunks.length > 0
                    && chunks.length <= 33, "MANIFEST_SIZE");
            // offset is where the next chunk must start; chunks of 5 and 3 bytes need offsets 0
            // and 5, and then bytes must be 8.
            long offset = 0;
            for (int i = 0; i < chunks.length; i++) {
                Chunk chunk = chunks[i];
                check(chunk != null && chunk.index == i
                        && chunk.offset == offset && chunk.bytes > 0
                        && chunk.bytes <= MAX_CHUNK
                        && chunk.sha256 != null
                        && chunk.sha256.matches("[a-f0-9]{64}"),
                        "CHUNK_SEQUENCE");
                // The URL must be derived from the chunk's own hash, so each chunk's address is
                // fixed by its content.
                check((ORIGIN + "/chunks/text/" + chunk.sha256 + ".txt")
                        .equals(chunk.url), "CHUNK_URL");
                offset += chunk.bytes;
            }
            check(offset == bytes, "MANIFEST_COVERAGE");
        }
    }

    interface Progress {
        void show(String message);
    }

    /**
     * All validation in both files goes through here, turning a false condition into an
     * UpdateError that carries the given code.
     */
    static void check(boolean ok, String code) throws UpdateError {
        if (!ok) throw new UpdateError(code);
    }

    /**
     * The pattern rejects signs, leading zeros and more than 16 digits, but 16 digits can still
     * exceed MAX_SAFE: "9007199254740992" passes the pattern and fails the next check.
     */
    static long version(String value) throws UpdateError {
        check(value != null && value.matches("0|[1-9][0-9]{0,15}"),
                "VERSION");
        try {
            long parsed = Long.parseLong(value);
            check(parsed <= MAX_SAFE, "VERSION");
            return parsed;
        } catch (NumberFormatException e) {
            throw new UpdateError("VERSION");
        }
    }

    /**
     * Reads a whole response body into memory, capped at maxBytes. deadlineNanos is an absolute
     * System.nanoTime value, so callers can share one time budget across several fetches.
     */
    @SuppressWarnings({"deprecation", "resource"})
    static byte[] fetch(String url, int maxBytes, long deadlineNanos)
            throws Exception {
        check(validUrl(url), "FETCH_URL");
        check(System.nanoTime() < deadlineNanos, "DOWNLOAD_TIMEOUT");
        HttpURLConnection connection =
                (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // With redirects off, a 3xx answer fails HTTP_STATUS, and the only host contacted is
            // the one validUrl accepted.
            connection.setInstanceFollowRedirects(false);
            // Only identity encoding is accepted, so the bytes counted and hashed here are the
            // same bytes the manifest describes.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Cache-Control", "no-cache");
            check(connection.getResponseCode() == 200, "HTTP_STATUS");
            String encoding = connection.getHeaderField("Content-Encoding");
            check(encoding == null || "identity".equalsIgnoreCase(encoding),
                    "HTTP_ENCODING");
            long declared = connection.getContentLength();
            // getContentLength gives -1 when the length is unknown; in that case only the read
            // loop enforces the cap.
            check(declared < 0 || declared <= maxBytes, "HTTP_SIZE");
            try (InputStream input = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream(
                            Math.min(maxBytes, 64 * 1024))) {
                byte[] buffer = new byte[64 * 1024];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    check(System.nanoTime() < deadlineNanos,
                            "DOWNLOAD_TIMEOUT");
                    // Checked before writing, so output never holds more than maxBytes; for a
                    // chunk the cap is its declared length, so one surplus byte fails.
                    check(output.size() + read <= maxBytes, "HTTP_SIZE");
                    output.write(buffer, 0, read);
                }
                return output.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    // Only the update endpoints on the fixed origin may be fetched.
    static boolean validUrl(String url) {
        if (url == null) return false;
        boolean latest = url.equals(ORIGIN + "/latest.json");
        // Manifest URLs need a nonzero version with no leading zero, the same form parse builds
        // with string concatenation.
        boolean manifest = url.matches(Pattern.quote(ORIGIN)
                + "/releases/[1-9][0-9]{0,15}/manifest\\.json");
        boolean chunk = url.matches(Pattern.quote(ORIGIN)
                + "/chunks/text/[a-f0-9]{64}\\.txt");
        return latest || manifest || chunk;
    }

    /**
     * With REPORT, malformed or unmappable bytes throw a CharacterCodingException instead of being
     * replaced, so callers can use this as a strict UTF-8 check.
     */
    static String utf8(byte[] bytes) throws Exception {
        return Charset.forName("UTF-8").newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString();
    }

    static String hex(byte[] input) {
        StringBuilder output = new StringBuilder();
        for (byte item : input) {
            // Masking with 0xff makes byte -1 print as "ff", not "ffffffff"; the lowercase output
            // matches the [a-f0-9]{64} patterns.
            output.append(String.format(Locale.US, "%02x", item & 0xff));
        }
        return output.toString();
    }

    static String hash(byte[] bytes) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /**
     * Streams in 64 KiB blocks, so a large stage file is never held in memory at once.
     */
    static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            for (int read; (read = input.read(buffer)) != -1; ) {
                digest.update(buffer, 0, read);
            }
        }
        return hex(digest.digest());
    }

    /**
     * Each chunk is decoded alone and the text is discarded, so a multibyte character split across
     * a chunk boundary fails here as malformed input.
     */
    static void validateChunk(Chunk chunk, byte[] bytes) throws Exception {
        check(bytes.length == chunk.bytes
                && hash(bytes).equals(chunk.sha256), "CHUNK_HASH");
        utf8(bytes);
    }

    // Full body is written, synced and read back; any failure deletes the
    // half-written stage.
    static void download(Plan plan, Pin pin, File stage, Progress progress)
            throws Exception {
        // The plan is checked again here because download writes exactly what it names.
        plan.validate(pin);
        // 600 seconds in total, shared by all chunk fetches.
        long deadline = System.nanoTime() + 600_000_000_000L;
        // Checked before the try, so an existing file is refused and the cleanup below never
        // deletes it.
        check(!stage.exists(), "STAGE_EXISTS");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try {
            long total = 0;
            try (FileOutputStream output = new FileOutputStream(stage)) {
                for (int i = 0; i < plan.chunks.length; ++i) {
                    Chunk chunk = plan.chunks[i];
                    progress.show("下载并校验第 " + (i + 1) + " / "
                            + plan.chunks.length + " 块…");
                    byte[] bytes = fetch(chunk.url, chunk.bytes, deadline);
                    validateChunk(chunk, bytes);
                    output.write(bytes);
                    // The digest is fed the same bytes that were written, giving the full-file
                    // hash without rereading; the readback below then checks what the disk
                    // actually holds.
                    digest.update(bytes);
                    total += bytes.length;
                }
                // Synced before close, so the readback and a later commit see data that has
                // reached the device.
                output.getFD().sync();
            }
            check(total == plan.bytes
                    && hex(digest.digest()).equals(plan.sha256),
                    "FULL_HASH");
            check(stage.length() == plan.bytes
                    && hash(stage).equals(plan.sha256),
                    "STAGE_READBACK");
        } catch (Throwable e) {
            // Any failure, timeouts and Errors included, removes the partial stage file before the
            // original exception is rethrown.
            stage.delete();
            throw e;
        }
    }

    // Activation path: checked stage -> temp file in the target directory ->
    // rename. A failure after the rename restores the previous target.
    static boolean commit(File stage, File target, Plan plan, Pin pin)
            throws Exception {
        // The stage is re-hashed because it may have changed on disk since download finished.
        check(stage.isFile() && stage.length() == plan.bytes
                && hash(stage).equals(plan.sha256), "SOURCE_HASH");
        plan.validate(pin);
        File parent = target.getParentFile();
        // Absolute must equal canonical, so a symlink or ".." anywhere in the directory path
        // fails.
        check(parent != null && parent.getAbsolutePath()
                .equals(parent.getCanonicalPath()),
                "TARGET_DIRECTORY_SYMLINK");
        check(parent.isDirectory() || parent.mkdirs(), "TARGET_DIRECTORY");
        File canonicalTarget = new File(parent.getCanonicalFile(), FILENAME);
        // The target must resolve to the canonical directory plus FILENAME, so a target that is a
        // symlink or has another name is refused.
        check(target.getCanonicalPath().equals(canonicalTarget.getPath()),
                "TARGET_SYMLINK");
        // If the target already holds the planned content, nothing is written and the method
        // returns false; true is returned only after a swap.
        if (target.isFile() && target.length() == plan.bytes
                && hash(target).equals(plan.sha256)) {
            return false;
        }
        File temp = new File(parent, FILENAME + ".update-" + pin.nonce
                + ".tmp");
        File backup = new File(parent, FILENAME + ".before-update-"
                + pin.nonce + ".bak");
        // When a file is replaced its backup is kept, so a later commit with the same nonce stops
        // here.
        check(!temp.exists() && !backup.exists(), "NONCE_REPLAY");
        check(temp.getCanonicalPath().equals(new File(
                        parent.getCanonicalFile(), temp.getName())
                        .getAbsolutePath())
                && backup.getCanonicalPath().equals(new File(
                        parent.getCanonicalFile(), backup.getName())
                        .getAbsolutePath()),
                "TARGET_SYMLINK");
        boolean replaced = target.exists();
        boolean movedTarget = false;
        String before = null;
        try {
            if (replaced) {
                check(target.isFile(), "TARGET_TYPE");
                // This hash verifies the backup, detects changes before the rename and checks the
                // restore.
                before = hash(target);
                copy(target, backup);
                check(hash(backup).equals(before), "BACKUP_HASH");
            }
            copy(stage, temp);
            check(temp.length() == plan.bytes
                    && hash(temp).equals(plan.sha256), "COMMIT_HASH");
            // Repeated just before the rename because the directory can change while the copies
            // and hashes run.
            check(target.getCanonicalPath().equals(new File(
                            parent.getCanonicalFile(), FILENAME)
                            .getAbsolutePath()),
                    "TARGET_SYMLINK");
            check(replaced ? target.isFile()
                            && hash(target).equals(before)
                            : !target.exists(),
                    "ORIGINAL_CHANGED");
            movedTarget = atomicRename(temp, target);
            check(movedTarget, "COMMIT_RENAME");
            check(target.length() == plan.bytes
                    && hash(target).equals(plan.sha256),
                    "COMMIT_READBACK");
            return true;
        } catch (Exception e) {
            // Rollback runs only when the target was overwritten; earlier failures leave it
            // untouched, and the finally block removes temp.
            if (movedTarget) {
                try {
                    if (replaced) {
                        File restore = new File(parent, FILENAME
                                + ".restore-" + pin.nonce + ".tmp");
                        check(!restore.exists()
                                        && restore.getCanonicalPath().equals(
                                        new File(parent.getCanonicalFile(),
                                                restore.getName())
                                                .getAbsolutePath()),
                                "RESTORE_EXISTS");
                        // The backup is copied, not renamed, so it survives the restore.
                        copy(backup, restore);
                        check(hash(restore).equals(before)
                                        && atomicRename(restore, target)
                                        && hash(target).equals(before),
                                "RESTORE_FAILED");
                    } else {
                        check(target.delete(), "RESTORE_FAILED");
                    }
                } catch (Exception restoreError) {
                    // A failed rollback replaces the original exception, so the caller sees
                    // RESTORE_FAILED.
                    throw new UpdateError("RESTORE_FAILED");
                }
            }
            throw e;
        } finally {
            // Runs on every exit; after a successful rename temp no longer exists.
            temp.delete();
        }
    }

    /**
     * Overwrites target and syncs before closing, so the hash checks that follow read data that is
     * on disk.
     */
    static void copy(File source, File target) throws Exception {
        try (InputStream input = new FileInputStream(source);
                FileOutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            for (int read; (read = input.read(buffer)) != -1;) {
                output.write(buffer, 0, read);
            }
            output.getFD().sync();
        }
    }

    // Falls back to java.nio.file.Files.move, looked up by reflection, when
    // File.renameTo fails.
    static boolean atomicRename(File source, File target) {
        // renameTo is tried first; only when it returns false is the Files API used.
        if (source.renameTo(target)) return true;
        try {
            // java.nio.file is looked up by name, so a missing class or any failed move returns
            // false instead of throwing.
            Class<?> files = Class.forName("java.nio.file.Files");
            Class<?> path = Class.forName("java.nio.file.Path");
            Class<?> copyOption = Class.forName("java.nio.file.CopyOption");
            Class<?> kind = Class.forName("java.nio.file.StandardCopyOption");
            Object options = Array.newInstance(copyOption, 2);
            Array.set(options, 0, Enum.valueOf(
                    (Class<Enum>) kind, "ATOMIC_MOVE"));
            Array.set(options, 1, Enum.valueOf(
                    (Class<Enum>) kind, "REPLACE_EXISTING"));
            // move takes a CopyOption varargs parameter, so it is looked up with the CopyOption[]
            // array class.
            Method move = files.getMethod("move", path, path, options.getClass());
            Method toPath = File.class.getMethod("toPath");
            move.invoke(null, toPath.invoke(source), toPath.invoke(target),
                    options);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Static helpers only, so no instances.
     */
    private UpdateCore() {}
}
