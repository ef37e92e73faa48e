/*
 * Stages payload files in a private payload directory and writes them only through size- and
 * SHA-256-checked copies. root() validates that directory, and file() maps a payload item id to a
 * file inside it. prepare() copies each bundled asset unless a matching file is already present.
 * prepareCollector() fills a collector subdirectory from two sources: platform entries of a zip
 * nested in the staged collector APK, and five staged script items. verifiedCopy writes to a
 * .pending file and renames it only after the checks pass, so the final name appears only with
 * verified content.
 */
package com.elteren.shjhl.installer;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

final class InstallerFiles {

    static File root(Context context) throws IOException {
        File root = new File(context.getFilesDir(), "payload");
        String base = context.getFilesDir().getCanonicalPath();
        // App uids are grouped in blocks of 100000 per Android user, so uid 1010123 gives user 10.
        int userId = android.os.Process.myUid() / 100000;
        // The files directory must be one of this app's own private data paths.
        boolean allowed = base.equals("/data/user/" + userId
                + "/com.elteren.shjhl.installer/files")
                || base.equals("/data/user_de/" + userId
                + "/com.elteren.shjhl.installer/files")
                || (userId == 0 && base.equals("/data/data/com.elteren.shjhl.installer/files"));
        if (!allowed) throw new IOException("PRIVATE_PATH");
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("STAGE_CREATE");
        // The canonical path after creation must be exactly base/payload, which rejects a symlink
        // pointing elsewhere.
        if (!root.getCanonicalPath().equals(base + "/payload")) throw new IOException("STAGE_PATH");
        return root;
    }

    static File file(Context context, Payload.Item item) throws IOException {
        File root = root(context);
        File file = new File(root, item.id);
        // The id pattern allows 1 to 50 lowercase letters, digits or hyphens, so it contains no
        // separators or dots; the canonical check also rejects a symlink at that name.
        if (!item.id.matches("[a-z0-9-]{1,50}")
                || !file.getCanonicalPath().equals(root.getCanonicalPath() + "/" + item.id)) {
            throw new IOException("PAYLOAD_PATH");
        }
        return file;
    }

    static void prepare(Context context) throws Exception {
        for (Payload.Item item : Payload.ITEMS) {
            File output = file(context, item);
            // Files already matching size and hash are left alone, so repeated calls rewrite only
            // missing or altered items.
            if (matches(output, item.bytes, item.sha256)) continue;
            try (InputStream input = context.getAssets().open("payload/" + item.id)) {
                verifiedCopy(input, output, item.bytes, item.sha256);
            }
        }
    }

    static void verifiedCopy(InputStream input, File output, long bytes, String sha256) throws Exception {
        // The expected size must be 1 to 300,000,000 bytes and the hash 64 lowercase hex digits;
        // otherwise the method fails before touching disk.
        if (bytes < 1 || bytes > 300_000_000L || !sha256.matches("[a-f0-9]{64}")) {
            throw new IOException("PAYLOAD_EXPECTED");
        }
        File temporary = new File(output.getParentFile(), output.getName() + ".pending");
        if (!temporary.getCanonicalPath().equals(output.getCanonicalPath() + ".pending")) {
            throw new IOException("TEMP_PATH");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long total = 0;
        boolean complete = false;
        try {
            try (FileOutputStream stream = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[65536];
                while (true) {
                    int read = input.read(buffer);
                    if (read == -1) break;
                    total += read;
                    // Size is checked per chunk, so with 100 expected bytes, a first read of 65536
                    // bytes fails at once.
                    if (total > bytes) throw new IOException("PAYLOAD_SIZE");
                    stream.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                }
                // The data is synced to disk before the rename, so the final name never points at
                // unflushed content.
                stream.getFD().sync();
            }
            // A stream shorter than expected or a digest mismatch is rejected after the write,
            // leaving the output name unchanged.
            if (total != bytes || !hex(digest.digest()).equals(sha256)) {
                throw new IOException("PAYLOAD_HASH");
            }
            if (!temporary.renameTo(output)) throw new IOException("PAYLOAD_RENAME");
            complete = true;
        } finally {
            // On any failure, the pending file is deleted and the output is left as it was.
            if (!complete) temporary.delete();
        }
    }

    static boolean matches(File file, long bytes, String sha256) throws Exception {
        // Missing files and files of the wrong length are rejected without being hashed.
        if (!file.isFile() || file.length() != bytes) return false;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream stream = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            while (true) {
                int read = stream.read(buffer);
                if (read == -1) break;
                digest.update(buffer, 0, read);
            }
        }
        return hex(digest.digest()).equals(sha256);
    }

    static String hex(byte[] value) {
        StringBuilder builder = new StringBuilder();
        // Each byte is masked to 0–255 and printed as two lowercase digits, for example -1 becomes
        // ff, which matches the lowercase form verifiedCopy demands.
        for (byte item : value) builder.append(String.format(Locale.US, "%02x", item & 0xff));
        return builder.toString();
    }

    static void prepareCollector(Context context, String platform) throws Exception {
        Payload.Item apk = Payload.byId("collector-apk");
        File collector = new File(root(context), "collector");
        if (!collector.isDirectory() && !collector.mkdir()) throw new IOException("COLLECTOR_STAGE");
        if (!collector.getCanonicalPath().equals(root(context).getCanonicalPath() + "/collector")) {
            throw new IOException("COLLECTOR_PATH");
        }
        String archiveName = "assets/payload-" + platform + ".zip";
        Payload.CloudItem[] cloudItems = Payload.cloud(platform);
        Set<String> copied = new HashSet<>();
        try (ZipFile protectedApk = new ZipFile(file(context, apk))) {
            ZipEntry outerEntry = protectedApk.getEntry(archiveName);
            if (outerEntry == null) throw new IOException("COLLECTOR_ARCHIVE");
            try (ZipInputStream zip = new ZipInputStream(protectedApk.getInputStream(outerEntry))) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    for (int index = 0; index < cloudItems.length; index++) {
                        Payload.CloudItem item = cloudItems[index];
                        // Every archive entry is compared with every cloud item's source under the
                        // shjhl-mobile/ prefix.
                        if (!entry.getName().equals("shjhl-mobile/" + item.source)) continue;
                        // A directory entry, or a second entry for an already copied name, fails
                        // the whole extraction.
                        if (entry.isDirectory() || !copied.add(item.name)) throw new IOException("COLLECTOR_DUPLICATE");
                        File output = new File(collector, item.name);
                        if (!output.getCanonicalPath().equals(collector.getCanonicalPath() + "/" + item.name)) {
                            throw new IOException("COLLECTOR_ENTRY");
                        }
                        // ZipInputStream returns -1 at the end of the current entry, so this
                        // copies just that entry.
                        verifiedCopy(zip, output, item.bytes, item.sha256);
                    }
                }
            }
        }
        // Each expected cloud item name must have been extracted once; an absent entry fails here.
        if (copied.size() != cloudItems.length) throw new IOException("COLLECTOR_MISSING");
        String[] ids = {"collector-js", "collector-common", "collector-start", "collector-run", "collector-stop"};
        for (String id : ids) {
            Payload.Item item = Payload.byId(id);
            File output = new File(collector, item.destination.substring(item.destination.lastIndexOf('/') + 1));
            try (InputStream input = new FileInputStream(file(context, item))) {
                verifiedCopy(input, output, item.bytes, item.sha256);
            }
        }
    }

    static File verifiedApk(Context context, String id) throws Exception {
        Payload.Item item = Payload.byId(id);
        // A null lookup or an item whose kind is not apk is refused.
        if (item == null || !"apk".equals(item.kind)) throw new IOException("APK_ID");
        File output = file(context, item);
        if (!matches(output, item.bytes, item.sha256)) throw new IOException("APK_HASH");
        return output;
    }

    private InstallerFiles() {}
}
