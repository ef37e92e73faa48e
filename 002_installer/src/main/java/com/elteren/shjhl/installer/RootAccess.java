package com.elteren.shjhl.installer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

/**
 * Runs a plan as root: a probe first proves the shell is root, then the plan is written (RootPlanFile
 * checks it after writing) and run through su in the same two forms as the collector launcher.
 */
final class RootAccess {
    static final int OUTPUT_LIMIT = 64 * 1024;
    static final String ROOT_PROVED = "ROOT_UID_0";

    static final class Result {
        final boolean ok, planStarted;
        final String output;

        Result(boolean ok, boolean planStarted, String output) {
            this.ok = ok; this.planStarted = planStarted; this.output = output;
        }
    }

    private static final class Exec {
        final int exit;
        final boolean timedOut;
        final String output;

        Exec(int exit, boolean timedOut, String output) {
            this.exit = exit; this.timedOut = timedOut; this.output = output;
        }
    }

    static Result run(File directory, String plan, int timeoutMs) throws Exception {
        long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
        RootPlanFile probe = RootPlanFile.create(directory, "probe", RootPlan.begin()
                + "[ \"$(id -u)\" = 0 ] || exit 1\necho " + ROOT_PROVED + "\n"), script = null;
        try {
            Exec proof = shell(probe, deadline);
            if (proof.exit != 0 || proof.timedOut || !proof.output.contains(ROOT_PROVED)) {
                return new Result(false, false, proof.output);
            }
            script = RootPlanFile.create(directory, "plan", plan);
            Exec done = shell(script, deadline);
            return new Result(done.exit == 0 && !done.timedOut,
                    done.output.contains(RootPlan.STARTED), done.output);
        } finally {
            probe.removeVerified();
            if (script != null) script.removeVerified();
        }
    }

    /** The second form is tried only when the first one did not start the file at all. */
    private static Exec shell(RootPlanFile file, long deadline) throws Exception {
        String path = file.file.getPath();
        Exec first = exec(new String[] {"su", "-c", "/system/bin/sh " + RootPlan.quote(path)}, deadline);
        if (first.exit == 0 || first.timedOut || first.output.contains(RootPlan.STARTED)) return first;
        return exec(new String[] {"su", "0", "/system/bin/sh", path}, deadline);
    }

    private static Exec exec(String[] command, long deadline) throws Exception {
        if (System.nanoTime() >= deadline) return new Exec(-1, true, "");
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getOutputStream().close();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try (InputStream in = process.getInputStream()) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    synchronized (output) {
                        output.write(buffer, 0, Math.max(0, Math.min(n, OUTPUT_LIMIT - output.size())));
                    }
                }
            } catch (Exception ignored) {
                // The process was destroyed on timeout.
            }
        }, "shjhl-root-output");
        reader.setDaemon(true);
        reader.start();
        try {
            while (System.nanoTime() < deadline) {
                try {
                    int exit = process.exitValue();
                    reader.join(1000);
                    synchronized (output) { return new Exec(exit, false, output.toString("UTF-8")); }
                } catch (IllegalThreadStateException running) {
                    Thread.sleep(50);
                }
            }
            synchronized (output) { return new Exec(-1, true, output.toString("UTF-8")); }
        } finally {
            process.destroy();
        }
    }

    private RootAccess() {}
}
