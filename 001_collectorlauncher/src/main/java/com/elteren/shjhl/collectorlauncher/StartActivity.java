/*
 * Starts the collector from a worker thread and reports the outcome as a toast plus a log entry
 * before closing. After the intent check and lock, the worker calls execute once or twice under
 * one 30-second deadline. BoundedOutput collects up to 4096 chars of merged output on its own
 * thread, and finishWith logs the combined text and closes the activity on the UI thread.
 */
package com.elteren.shjhl.collectorlauncher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the fixed start script as Root when opened through the shjhlquery://start link or from the
 * launcher. The Root command is compiled into the APK; intent extras and data never choose or modify
 * the executed script. A single in-process lock rejects overlapping requests.
 */
public final class StartActivity extends Activity {
    private static final String TAG = "SHJHLCollectorLauncher";
    private static final String SCRIPT = "/data/local/tmp/shjhl-mobile-query/start.sh";
    private static final String COMMAND = "/system/bin/sh " + SCRIPT;
    private static final String LINK = "shjhlquery://start";
    /**
     * Limits both the captured output in chars and the length of each log message.
     */
    private static final int OUTPUT_LIMIT = 4096;
    /**
     * One budget for both su attempts, not a budget per attempt.
     */
    private static final long ROOT_TIMEOUT_MS = 30_000L;
    private static final AtomicBoolean BUSY = new AtomicBoolean(false);

    /**
     * Outcome of one su attempt; exitCode -1 with timedOut true means the deadline passed before
     * or during the run.
     */
    private static final class Result {
        final int exitCode;
        final boolean timedOut;
        final String output;

        Result(int exitCode, boolean timedOut, String output) {
            this.exitCode = exitCode;
            this.timedOut = timedOut;
            this.output = output;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        final Intent intent = getIntent();
        // The link must match as an exact string; the launcher path needs ACTION_MAIN with no
        // data.
        final boolean externalLink = intent != null
                && Intent.ACTION_VIEW.equals(intent.getAction())
                && intent.getData() != null
                && LINK.equals(intent.getData().toString());
        final boolean normalLaunch = intent != null
                && Intent.ACTION_MAIN.equals(intent.getAction())
                && intent.getData() == null;
        if (!externalLink && !normalLaunch) {
            finishWith("启动器只接受固定启动链接。", "Rejected unsupported request.");
            return;
        }
        // Static flag, so overlapping starts from any instance are refused; the worker releases it
        // in finally.
        if (!BUSY.compareAndSet(false, true)) {
            finishWith("采集器正在启动，请稍候。", "A start request is already in progress.");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final long deadline = SystemClock.elapsedRealtime() + ROOT_TIMEOUT_MS;
                    final Result first = execute(new String[] { "su", "-c", COMMAND }, deadline);
                    // The alternate su form runs only after a non-zero exit; a timeout or success
                    // keeps the first result, and the second attempt gets whatever time remains.
                    final Result result = first.timedOut || first.exitCode == 0
                            ? first
                            : execute(new String[] { "su", "0", "/system/bin/sh", SCRIPT }, deadline);
                    // Records both exit codes and appends the second attempt's output only when it
                    // ran; finishWith cuts the text to 4096 chars.
                    final String log = "firstExit=" + first.exitCode
                            + ", finalExit=" + result.exitCode
                            + ", timeout=" + result.timedOut + "\n"
                            + first.output
                            + (result == first ? "" : "\nCompatibility attempt:\n" + result.output);
                    if (result.timedOut) {
                        finishWith("启动等待超时，请检查 Root 授权后再运行。", log);
                    } else if (result.exitCode == 0) {
                        finishWith("开始抓宠", log);
                    } else {
                        finishWith("采集器启动失败，请检查 Root 权限及采集器安装。", log);
                    }
                } catch (IOException error) {
                    finishWith(
                            "无法调用 Root，请检查云手机的 Root 权限。",
                            "Cannot start fixed root command: " + error.getClass().getSimpleName());
                } catch (InterruptedException error) {
                    // Restores the interrupt flag, which catching InterruptedException clears,
                    // before reporting.
                    Thread.currentThread().interrupt();
                    finishWith("采集器启动被中断，请重试。", "Fixed start was interrupted.");
                } finally {
                    BUSY.set(false);
                }
            }
        }, "shjhl-fixed-start").start();
    }

    /**
     * Returns a timed-out result without starting anything once the deadline has passed; otherwise
     * polls every 100 ms.
     */
    private static Result execute(String[] command, long deadline) throws IOException, InterruptedException {
        if (SystemClock.elapsedRealtime() >= deadline) {
            return new Result(-1, true, "");
        }
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Closing stdin prevents a Root helper from waiting for operator input.
        process.getOutputStream().close();
        final BoundedOutput output = new BoundedOutput(process.getInputStream());
        final Thread outputReader = new Thread(output, "shjhl-start-output");
        outputReader.setDaemon(true);
        outputReader.start();
        try {
            while (SystemClock.elapsedRealtime() < deadline) {
                try {
                    // exitValue throws IllegalThreadStateException while the process runs, which
                    // drives the polling loop.
                    final int exitCode = process.exitValue();
                    // Waits at most 500 ms, and never past the deadline, for the reader to drain
                    // the rest; whatever was captured by then is returned even if the reader is
                    // still running.
                    final long remaining = deadline - SystemClock.elapsedRealtime();
                    if (remaining > 0) {
                        outputReader.join(Math.min(500L, remaining));
                    }
                    return new Result(exitCode, false, output.text());
                } catch (IllegalThreadStateException ignored) {
                    Thread.sleep(100);
                }
            }
            // The output captured so far is kept for the log even on timeout.
            process.destroy();
            return new Result(-1, true, output.text());
        } finally {
            // Closing the stream unblocks the reader thread; destroy runs here on every path,
            // including a normal exit.
            try {
                process.getInputStream().close();
            } catch (IOException ignored) {
            }
            process.destroy();
        }
    }

    /**
     * Logs on the calling thread first, then posts the toast and finish to the UI thread.
     */
    private void finishWith(String uiText, String systemLogText) {
        Log.i(TAG, systemLogText.length() > OUTPUT_LIMIT ? systemLogText.substring(0, OUTPUT_LIMIT) : systemLogText);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(StartActivity.this, uiText, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * Keeps at most OUTPUT_LIMIT chars but reads on to end of stream, so the process never blocks
     * on a full pipe.
     */
    private static final class BoundedOutput implements Runnable {
        private final InputStream inputStream;
        private final StringBuilder captured = new StringBuilder();

        BoundedOutput(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        @Override
        public void run() {
            final byte[] buffer = new byte[512];
            try {
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    synchronized (captured) {
                        final int remaining = OUTPUT_LIMIT - captured.length();
                        if (remaining > 0) {
                            // The decoded chunk is clipped to the remaining room; with 4000 chars
                            // captured and a 512-char chunk, only 96 are appended and later chunks
                            // are read and discarded.
                            final String chunk = new String(buffer, 0, bytesRead, "UTF-8");
                            captured.append(chunk, 0, Math.min(remaining, chunk.length()));
                        }
                    }
                }
            } catch (IOException ignored) {
                // The caller owns process destruction and stream closure on timeout.
            }
        }

        String text() {
            synchronized (captured) {
                return captured.toString();
            }
        }
    }
}
