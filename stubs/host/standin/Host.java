// Stand-in: the device's part that Robolectric leaves to the host, shared by the start and the tests.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.Certificate;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/** The device's part that Robolectric leaves to the host, shared by the start and the tests. */
public final class Host {
    /** Robolectric's files folder becomes a link to /data/user/0/<package>/files, as on a device. */
    public static void layout(Context context) throws Exception {
        Path files = context.getFilesDir().toPath();
        Path device = Files.createDirectories(Paths.get("/data/user/0", context.getPackageName(), "files"));
        if (Files.isSymbolicLink(files)) return;
        try (java.util.stream.Stream<Path> old = Files.walk(files)) {
            old.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
        Files.createSymbolicLink(files, device);
    }

    /**
     * Registers what Robolectric cannot read from an APK: the archive's package, version and JAR
     * signer for the file at `target`, and the same signer for the installed app.
     */
    public static void sign(Context context, File apk, File target) throws Exception {
        PackageManager packages = context.getPackageManager();
        PackageInfo archive = packages.getPackageArchiveInfo(apk.getPath(), 0);
        Signature[] signer = {new Signature(signer(apk).getEncoded())};
        archive.signatures = signer;
        shadowOf(packages).setPackageArchiveInfo(target.getPath(), archive);
        shadowOf(packages).getInternalMutablePackageInfo(context.getPackageName()).signatures = signer;
    }

    private static Certificate signer(File apk) throws Exception {
        try (JarFile jar = new JarFile(apk, true)) {
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                try (InputStream in = jar.getInputStream(entry)) {
                    in.readAllBytes();
                }
                if (entry.getCertificates() != null) return entry.getCertificates()[0];
            }
        }
        throw new IllegalStateException("unsigned: " + apk);
    }

    public static Set<Thread> threads() {
        return new HashSet<>(Thread.getAllStackTraces().keySet());
    }

    /** Waits for the work started since `before` to end, running what it posts to the main looper. */
    public static void settle(Set<Thread> before) throws InterruptedException {
        for (long end = System.nanoTime() + 180_000_000_000L; System.nanoTime() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle(); // may start work, e.g. a dialog's button
            boolean busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // the framework's SharedPreferences writer pool stays idle for seconds after its work
                busy |= !before.contains(thread) && !thread.isDaemon() && thread.isAlive()
                        && !thread.getName().equals("SharedPreferences");
            }
            if (!busy) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new IllegalStateException("background work did not end");
    }

    private Host() {}
}
