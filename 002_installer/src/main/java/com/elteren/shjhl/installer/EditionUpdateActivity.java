/*
 * Checks for a newer full edition of the app, downloads it after the user confirms, and hands it
 * to the system installer. onCreate builds the screen, works out the current version from stored
 * state and an optional deep link, then calls check(). check() fetches the latest plan on a worker
 * thread and enables the button only when the plan is newer. The button then leads to download(),
 * which fetches, verifies and records the APK before calling install(). install() secures install
 * permission, verifies again and opens the system installer. check() and download() both claim
 * OperationState.BUSY, so neither runs while another operation holds it.
 */
package com.elteren.shjhl.installer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.security.MessageDigest;

public final class EditionUpdateActivity extends Activity {

    TextView text;
    Button update;
    /**
     * Set by check() and read by download() and install(); the button is enabled only after a
     * successful check, so a plan exists before either of them runs.
     */
    EditionOnlineCore.Plan plan;
    /**
     * Non-null only after a download passed verifyApk; it decides whether the button installs
     * directly or asks to download first.
     */
    File downloaded;
    /**
     * Highest version this device is known to have; a plan is offered only when its version is
     * strictly greater.
     */
    long current;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(30, 40, 30, 30);
        text = new TextView(this);
        text.setTextSize(17);
        text.setText("检查激活版完整更新…");
        root.addView(text);
        update = new Button(this);
        update.setText("下载安装完整更新");
        update.setEnabled(false);
        root.addView(update);
        Button back = new Button(this);
        back.setText("返回");
        root.addView(back);
        back.setOnClickListener(value -> finish());
        // Once an APK is downloaded, clicks skip the dialog and go straight to install(), for
        // example after the user returns from the permission settings page.
        update.setOnClickListener(value -> {
            if (downloaded != null) install();
            else new AlertDialog.Builder(this)
                    .setTitle("完整版本更新")
                    .setMessage("请先停止旧脚本。将下载同签名的完整部署APK；在系统安装界面确认安装，完成后点击“打开”，再点“一键部署”同步脚本和资源。原设置、任务记录和激活信息保留。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("下载", (dialog, which) -> download())
                    .show();
        });
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
        try {
            UpdateCore.check(true, "EDITION_ONLY");
            // Starts from the fixed floor and rises to the stored scriptVersionCode when that
            // value is larger.
            current = Math.max(2026110101L, getSharedPreferences("install-state", 0)
                    .getLong("scriptVersionCode", 0));
            Uri link = getIntent().getData();
            if (link != null) {
                // The link is accepted only as a VIEW intent with this exact scheme and authority,
                // no query or fragment, and exactly one path segment.
                UpdateCore.check(Intent.ACTION_VIEW.equals(getIntent().getAction())
                                && "shjhlinstall".equals(link.getScheme())
                                && "edition-update".equals(link.getAuthority())
                                && link.getQuery() == null && link.getFragment() == null
                                && link.getPathSegments().size() == 1,
                        "EDITION_INTENT");
                long target = UpdateCore.version(link.getPathSegments().get(0));
                // Rebuilding the link from the parsed number and requiring an exact match rejects
                // any segment whose text is not that number's own decimal form.
                UpdateCore.check(link.toString().equals("shjhlinstall://edition-update/" + target),
                        "EDITION_INTENT");
                // The link can only raise the baseline, so an offered update must exceed both the
                // stored and the linked version.
                current = Math.max(current, target);
            }
            check();
        } catch (Exception error) {
            text.setText("该入口需要2.0.2或更新的激活版部署助手；未修改文件。");
        }
    }

    /**
     * Safe to call from worker threads, because it posts to the UI thread; download() uses it as
     * its progress callback.
     */
    void show(String value) {
        runOnUiThread(() -> text.setText(value));
    }

    void check() {
        // The shared flag lets only one operation run; if it is taken, this reports the conflict
        // and starts no thread.
        if (!OperationState.BUSY.compareAndSet(false, true)) {
            show("助手正在执行其他操作，请结束后重新检查。");
            return;
        }
        new Thread(() -> {
            try {
                plan = EditionOnlineCore.latest();
                boolean available = plan.version > current;
                runOnUiThread(() -> {
                    text.setText(available
                            ? "发现完整版本 " + plan.name + "（" + plan.version + "）\n"
                            + plan.notes + "\n下载约 " + plan.bytes / 1024 / 1024 +
                            " MB。\n安装后请打开助手并一键部署。"
                            : "当前已是最新完整版本（" + current +
                            "）。\n本机尚未部署时，请返回主页点击“一键部署”。");
                    update.setEnabled(available);
                });
            } catch (Exception error) {
                show("版本清单暂时不可用，原脚本保持。请稍后重新检查。");
            } finally {
                // Runs on success and failure alike, so the flag is always released when the
                // worker thread ends.
                OperationState.BUSY.set(false);
            }
        }, "edition-version").start();
    }

    void download() {
        // Returns silently when busy; the button stays enabled, so the user can try again.
        if (!OperationState.BUSY.compareAndSet(false, true)) return;
        update.setEnabled(false);
        new Thread(() -> {
            try {
                downloaded = EditionOnlineCore.download(InstallerFiles.root(this), plan, this::show);
                // Verification comes before the preferences write, so only an APK that passed
                // verification is recorded.
                verifyApk(downloaded, plan.version);
                // commit() writes synchronously, so hash, size and the version awaiting deployment
                // are stored before install() is called.
                getSharedPreferences("online-update", 0).edit()
                        .putString("apkHash", plan.sha256)
                        .putLong("apkVersion", plan.version)
                        .putLong("apkBytes", plan.bytes)
                        .putLong("readyToDeployVersion", plan.version)
                        .commit();
                runOnUiThread(() -> { update.setText("继续安装已下载更新"); update.setEnabled(true); install(); });
            } catch (Exception error) {
                // Clearing the file sends the next click back through the confirmation dialog and
                // a fresh download.
                downloaded = null;
                show("完整包下载或签名校验未完成，未替换脚本。请检查网络、空间后重试。");
                runOnUiThread(() -> update.setEnabled(true));
            } finally {
                OperationState.BUSY.set(false);
            }
        }, "edition-download").start();
    }

    /**
     * Requires the archive to have this app's package name and exactly the expected versionCode,
     * with exactly one signer on each side, and requires the two signer certificates to be
     * byte-equal; each condition is passed to UpdateCore.check with its own code.
     */
    void verifyApk(File file, long expectedVersion) throws Exception {
        PackageManager packages = getPackageManager();
        PackageInfo installed = packages.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
        PackageInfo archive = packages.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
        UpdateCore.check(archive != null && getPackageName().equals(archive.packageName)
                && archive.versionCode == expectedVersion && archive.signatures != null
                && archive.signatures.length == 1 && installed.signatures != null
                && installed.signatures.length == 1, "EDITION_APK_IDENTITY");
        UpdateCore.check(MessageDigest.isEqual(archive.signatures[0].toByteArray(),
                installed.signatures[0].toByteArray()), "EDITION_SIGNER");
    }

    void install() {
        try {
            // From API 26, canRequestPackageInstalls is called reflectively. Without permission,
            // the settings page for this package opens and the method returns; a later click
            // re-enters here because downloaded is still set.
            if (Build.VERSION.SDK_INT >= 26) {
                Object allowed = PackageManager.class.getMethod("canRequestPackageInstalls")
                        .invoke(getPackageManager());
                if (!(Boolean) allowed) {
                    startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + getPackageName())));
                    text.setText("请手动允许本助手安装应用，返回后点“继续安装已下载更新”。");
                    return;
                }
            }
            // The staged file is checked again on every attempt, so a file changed since download
            // is not installed.
            verifyApk(downloaded, plan.version);
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            // The installer reads the APK through a content URI keyed by the plan's SHA-256, and
            // the read flag grants it access.
            intent.setDataAndType(Uri.parse(
                    "content://com.elteren.shjhl.installer.payload/online/" + plan.sha256),
                    "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (Exception error) {
            text.setText("无法打开系统安装界面，原脚本保持。请检查安装权限并重试。");
        }
    }
}
