/*
 * Writes a root shell plan to a new file in a canonical directory, limits it to its owner and
 * records the file's SHA-256 and length. create checks the plan through RootCommands.command, then
 * the role and the directory, and only then writes. It returns an object only after verify passes
 * once on the fresh file. The four fields are the state that later verify and removeVerified calls
 * compare against the file on disk, so callers can re-check the file just before handing it to
 * root.
 */
package com.elteren.shjhl.installer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

/** Writes a root shell plan to an owner-only file and re-checks its location and hash before use. */
final class RootPlanFile {
    /**
     * Set once by create from the directory it checked and the bytes it wrote; verify treats any
     * difference on disk as a change.
     */
    final File file;
    final String parentPath;
    final String sha256;
    final long bytes;

    private RootPlanFile(File file, String parentPath, String sha256, long bytes) {
        this.file = file; this.parentPath = parentPath; this.sha256 = sha256; this.bytes = bytes;
    }

    /**
     * Lets create take a different permission setter; each method returns false to make create
     * fail with a mode error.
     */
    interface Modes {
        boolean ownerReadWrite(File file);
        boolean ownerReadOnly(File file);
    }

    private static final Modes PRIVATE_MODES = new Modes() {
        @Override public boolean ownerReadWrite(File file) {
            // The (false, false) calls clear each permission for everyone, then (true, true)
            // grants read and write back to the owner only; any failed call makes the whole result
            // false.
            return file.setReadable(false, false) && file.setWritable(false, false)
                    && file.setExecutable(false, false)
                    && file.setReadable(true, true) && file.setWritable(true, true);
        }
        @Override public boolean ownerReadOnly(File file) {
            return file.setWritable(false, false);
        }
    };

    static RootPlanFile create(File parent, String role, String plan) throws Exception {
        return create(parent, role, plan, PRIVATE_MODES);
    }

    static RootPlanFile create(File parent, String role, String plan, Modes modes)
            throws Exception {
        // Runs before any file exists, so if it throws, nothing is left on disk.
        RootCommands.command(plan);
        if (!"probe".equals(role) && !"plan".equals(role)) {
            throw new IOException("ROOT_FILE_ROLE");
        }
        // Canonical and absolute paths differ when the path contains ".." or passes through a
        // symlink, e.g. /a/../b resolves to /b, and such a parent is rejected.
        String trustedParent = parent.getCanonicalPath();
        if (!parent.isDirectory() || !trustedParent.equals(parent.getAbsolutePath())) {
            throw new IOException("ROOT_FILE_DIRECTORY");
        }
        // The 32 hex characters of a random UUID with dashes removed give a name such as
        // root-plan-<32 hex>.sh.
        File file = new File(parent, "root-" + role + "-"
                + UUID.randomUUID().toString().replace("-", "") + ".sh");
        // createNewFile returns false for an existing name, so a file already present is never
        // reused.
        if (!file.getCanonicalPath().equals(trustedParent + File.separator + file.getName())
                || !file.createNewFile()) {
            throw new IOException("ROOT_FILE_CREATE");
        }
        // Permissions are narrowed while the file is still empty, before the plan is written.
        if (!modes.ownerReadWrite(file)) throw new IOException("ROOT_FILE_MODE");
        byte[] bytes = plan.getBytes("UTF-8");
        String hash = hex(MessageDigest.getInstance("SHA-256").digest(bytes));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            // Flushes the bytes to storage before the file is made read-only and hashed again.
            out.getFD().sync();
        }
        if (!modes.ownerReadOnly(file)) {
            throw new IOException("ROOT_FILE_READONLY");
        }
        RootPlanFile verified = new RootPlanFile(file, trustedParent, hash, bytes.length);
        verified.verify();
        return verified;
    }

    void verify() throws Exception {
        // Re-checks that the directory and file still resolve to the recorded paths and that the
        // file is regular with the recorded length, before the slower hash.
        if (!file.getParentFile().getCanonicalPath().equals(parentPath)
                || !file.getCanonicalPath().equals(parentPath + File.separator + file.getName())
                || !file.isFile() || file.length() != bytes) {
            throw new IOException("ROOT_FILE_CHANGED");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192]; int n;
            while ((n = in.read(buffer)) != -1) digest.update(buffer, 0, n);
        }
        if (!hex(digest.digest()).equals(sha256)) throw new IOException("ROOT_FILE_HASH");
    }

    void removeVerified() {
        // Deletes only a file that still passes verify; a failed check or any exception leaves the
        // file in place without reporting.
        try { verify(); file.delete(); } catch (Exception ignored) {}
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        // Masking with 0xff turns a negative byte into 0..255, so -1 prints as "ff"; a 32-byte
        // digest gives 64 characters.
        for (byte value : bytes) out.append(String.format(
                Locale.US, "%02x", value & 0xff));
        return out.toString();
    }
}
