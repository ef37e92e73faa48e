/*
 * Builds its screen in code and, on creation, shows a notice that this entry only handles the old
 * single-file update, disables both action buttons and sets finished, so await returns without
 * doing anything. The update path in await runs on a worker thread guarded by the shared
 * OperationState.BUSY flag. That thread fetches and parses a release plan for pin, stages a
 * verified download privately, and replaces the script through shared storage or, failing that, a
 * root plan. Unless it stops for permission, it ends in receipt, which writes a JSON result
 * privately and then tries to publish it. The worker sets pin, plan and staged, which
 * ordinaryCommit and receipt then read, and finished and needsPermission decide whether the
 * buttons can start await again.
 */
package com.elteren.shjhl.installer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.security.SecureRandom;

import org.json.JSONObject;

public final class UpdateActivity extends Activity {
    private UpdateCore.Pin pin;
    private UpdateCore.Plan plan;
    private TextView text;
    private Button continueRoot, storage, back;
    /**
     * The download kept in the installer's private directory, named by pin.nonce, so a later run
     * with the same nonce can reuse it once it is verified.
     */
    private File staged;
    /**
     * finished makes await return at once; needsPermission keeps the buttons shown after a root
     * plan fails to start; welcome makes the worker fetch the latest pin first.
     */
    private boolean useRoot, finished, needsPermission, welcome;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        page(); text.setText("此入口只支持旧单文件更新。请返回助手主页选择“检查完整在线更新”，或从新版脚本激活页检查完整更新；未下载或修改文件。");
        continueRoot.setEnabled(false); storage.setEnabled(false); finished = true;
    }
    private static String nonce() { byte[] b = new byte[16]; new SecureRandom().nextBytes(b); return UpdateCore.hex(b); }

    private void page() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 dp to pixels, so density 2.0 gives 40 px, used on all sides and above and
        // below the status text.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.rgb(247, 246, 240));
        TextView title = new TextView(this);
        title.setText("山海脚本更新"); title.setTextSize(24);
        title.setTextColor(Color.rgb(25, 64, 60));
        root.addView(title);
        text = new TextView(this); text.setText("读取固定发布清单…"); text.setTextSize(16);
        text.setPadding(0, pad, 0, pad); root.addView(text);
        continueRoot = new Button(this); continueRoot.setText("本人允许 Root 后继续");
        continueRoot.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { await(); } });
        root.addView(continueRoot);
        storage = new Button(this); storage.setText("授权本助手文件访问后继续");
        storage.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            try {
                // requestPermissions is looked up by reflection, so where Activity lacks it the
                // exception path opens this app's settings page instead; 401 is the code
                // onRequestPermissionsResult matches.
                Activity.class.getMethod("requestPermissions", String[].class, int.class)
                    .invoke(UpdateActivity.this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 401);
            } catch (Exception refused) {
                try { startActivity(new Intent(Settings
                    .ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(
                    "package:com.elteren.shjhl.installer"))); } catch (Exception ignored) { }
            }
        } });
        root.addView(storage);
        back = new Button(this); back.setText("返回原应用");
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        root.addView(back);
        TextView note = new TextView(this);
        note.setText("仅更新【山海进化录】自定义.zjs。逐块和整文件校验；保留原文件备份。不会关闭自动精灵、清除激活信息或操作游戏。权限弹窗由本人手动确认。");
        note.setTextSize(13); root.addView(note);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
        // Both buttons start hidden and only reappear when a result sets needsPermission.
        buttons(false);
    }
    /**
     * Visibility and enabled state change together, so a hidden button also cannot be clicked.
     */
    private void buttons(final boolean visible) {
        continueRoot.setVisibility(visible ? Button.VISIBLE : Button.GONE);
        storage.setVisibility(visible ? Button.VISIBLE : Button.GONE);
        continueRoot.setEnabled(visible); storage.setEnabled(visible);
    }
    /**
     * The worker thread calls this, so the update is posted to the UI thread and dropped once the
     * activity is finishing.
     */
    private void progress(final String value) { runOnUiThread(new Runnable() { public void run() {
        if (!isFinishing()) text.setText(value);
    } }); }

    /**
     * Storage counts as granted only when both read and write are held.
     */
    private boolean storageGranted() { return checkCallingOrSelfPermission(
        Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
        checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
        PackageManager.PERMISSION_GRANTED; }

    private void await() {
        // compareAndSet claims the shared BUSY flag; a finished page returns silently, while a
        // flag already held by another operation gets a message.
        if (finished || !OperationState.BUSY.compareAndSet(false, true)) {
            if (!finished) progress("安装助手正在执行另一项操作，请完成后重新进入更新。");
            return;
        }
        // needsPermission is cleared so a retry starts from a clean state.
        buttons(false); needsPermission = false; new Thread(new Runnable() { public void run() {
            // original starts true and only the root path or a restore failure sets it false.
            boolean ok = false, updated = false, original = true; String msg;
            try {
                if (welcome) { progress("读取最新发布信息…");
                    // Runs once: the pin is replaced by the latest one for the same current
                    // version and nonce.
                    pin = UpdateManifest.latest(pin.current, pin.nonce); welcome = false; }
                progress("核对目标版本 " + pin.target + " 的固定发布清单…");
                // Passes a 262144 limit and a value 60 s (60,000,000,000 ns) past the current
                // System.nanoTime().
                plan = UpdateManifest.parse(UpdateCore.fetch("https://script-updates.example/releases/" +
                    pin.target + "/manifest.json", 262144,
                    System.nanoTime() + 60000000000L), pin);
                // The stored scriptVersionCode (0 when absent) only counts when it exceeds the
                // fixed floor.
                long accepted = Math.max(2026110101L,
                    getSharedPreferences("install-state", MODE_PRIVATE)
                    .getLong("scriptVersionCode", 0L));
                // For example, current 5 and target 5 gives ok with nothing changed; a target
                // below accepted is treated the same way.
                if (pin.target <= pin.current || pin.target < accepted) {
                    msg = "没有较新脚本，当前文件保持不变。"; ok = true; original = true;
                } else {
                    File dir = InstallerFiles.root(UpdateActivity.this);
                    staged = new File(dir, "update-" + pin.nonce + ".zjs");
                    // The canonical path must be exactly dir plus the file name, so a name that
                    // resolves elsewhere fails with PRIVATE_STAGE.
                    UpdateCore.check(staged.getCanonicalPath().equals(dir.getCanonicalPath() + "/" +
                        staged.getName()), "PRIVATE_STAGE");
                    // Downloads only when the staged file is missing, has the wrong size or has
                    // the wrong SHA-256; a stale copy is deleted first.
                    if (!staged.isFile() || staged.length() != plan.bytes ||
                        !UpdateCore.hash(staged).equals(plan.sha256)) {
                        if (staged.exists()) UpdateCore.check(staged.delete(), "STAGE_CLEANUP");
                        UpdateCore.download(plan, pin, staged, new UpdateCore.Progress() {
                            public void show(String value) { progress(value); } });
                    }
                    progress("文件校验完成，正在备份并原子更新…");
                    // Only SecurityException or FileNotFoundException fall back to root; any other
                    // error from ordinaryCommit goes to the outer catch.
                    if (storageGranted()) {
                        try { updated = ordinaryCommit(); ok = true; } catch (
                            SecurityException | FileNotFoundException refused) {
                            useRoot = true; }
                    } else useRoot = true;
                    msg = "更新未完成，原脚本保留。";
                    if (useRoot && !ok) {
                        // Root is only used for the primary user (uid / 100000 is the user id).
                        UpdateCore.check(android.os.Process.myUid() / 100000 == 0, "ROOT_PRIMARY_USER");
                        // Until the root plan reports otherwise, the original file's state is unknown.
                        original = false;
                        RootAccess.Result root = RootAccess.run(InstallerFiles.root(UpdateActivity.this)
                            .getCanonicalFile(), RootUpdatePlan.commit(staged.getCanonicalPath(),
                            plan, pin), 120_000);
                        // The original is taken as preserved if the plan never started or its
                        // output says PRESERVED or UPDATE_BUSY.
                        original = !root.planStarted || root.output.contains("PRESERVED") ||
                            root.output.contains("UPDATE_BUSY");
                        // Success needs root.ok plus UPDATED or ALREADY_CURRENT; only UPDATED
                        // counts as a replacement.
                        if (root.ok && (root.output.contains("UPDATED") ||
                            root.output.contains("ALREADY_CURRENT"))) {
                            ok = true; updated = root.output.contains("UPDATED");
                        } else if (!root.planStarted) {
                            // This case skips the receipt and shows the buttons again so the user
                            // can grant access and retry.
                            needsPermission = true; msg = "文件已下载并校验；执行计划尚未开始。请本人允许安装助手 Root，或授予本助手文件访问后继续。"; updated = false;
                        } else if (root.output.contains("UPDATE_BUSY")) {
                            msg = "检测到另一更新锁，本次未替换脚本。请结束另一更新后重新检查。"; updated = false;
                        } else msg = original ? "更新未完成，原脚本保留。" :
                            "更新失败且原文件恢复未完成，请使用保留的备份恢复后再运行。";
                    }
                    // commit() writes the new version and hash synchronously, which raises the
                    // accepted floor for later runs.
                    if (ok) {
                        msg = updated ? "更新完成。原脚本备份已保留，请重新打开新脚本。" :
                            "文件已为目标版本，未重复替换；请重新打开脚本。";
                        original = !updated;
                        getSharedPreferences("install-state", MODE_PRIVATE).edit()
                            .putLong("scriptVersionCode", plan.version)
                            .putString("scriptSha256", plan.sha256).commit();
                    }
                }
            } catch (Exception e) {
                // Only RESTORE_FAILED forces original to false; other errors keep whatever the
                // root path left it as.
                if (e instanceof UpdateCore.UpdateError &&
                    "RESTORE_FAILED".equals(((UpdateCore.UpdateError) e).code)) {
                    msg = "原文件恢复未完成，请使用备份恢复后再运行。"; original = false;
                }
                else msg = original ? "下载、校验或写入未完成，原脚本保持不变。请检查网络、空间与本机文件权限后重试。" :
                    "更新未完成，未能确认原文件恢复状态。请核对保留的备份后再运行。"; }
            boolean delivered = false;
            // A failing receipt leaves delivered false rather than changing the result message.
            if (!needsPermission) {
                try { delivered = receipt(ok, updated, original, msg); } catch (Exception ignored) { }
            }
            // Unless permission is pending or the receipt was delivered, a note is added saying no
            // receipt was written.
            final String done = msg + (needsPermission || delivered ? "" :
                "\n回执未写出，自动精灵将按超时停止当前脚本；不代表更新成功。");
            // BUSY is released on every path out of the worker, before the UI update is posted.
            final boolean complete = ok && delivered; OperationState.BUSY.set(false);
            runOnUiThread(new Runnable() { public void run() { if (!isFinishing()) {
                // When permission is pending, finished stays false so the buttons can call await
                // again.
                text.setText(done); buttons(needsPermission); finished = !needsPermission;
                // Closes the page 1800 ms after a fully successful run.
                if (complete) new Handler().postDelayed(new Runnable() {
                    public void run() { UpdateActivity.this.finish(); } }, 1800);
            } } });
        } }, "shjhl-native-update").start();
    }
    @Override public void onRequestPermissionsResult(int request, String[] values, int[] grants) {
        // Retries only for this page's request code and only once both permissions are held.
        if (request == 401 && storageGranted()) await(); }

    /**
     * For "Download/shjhl-install" the result must resolve to the storage root plus
     * "/Download/shjhl-install"; any redirect fails with TARGET_SYMLINK.
     */
    private File ordinaryDir(String relative) throws Exception {
        File downloadRoot = Environment.getExternalStorageDirectory().getCanonicalFile();
        File dir = new File(downloadRoot, relative);
        UpdateCore.check(dir.getCanonicalPath().equals(
            downloadRoot.getCanonicalPath() + "/" + relative), "TARGET_SYMLINK");
        return dir;
    }
    private boolean ordinaryCommit() throws Exception {
        File dir = ordinaryDir("Download/shjhl-install");
        File lock = new File(dir, "script-update.lock");
        UpdateCore.check(dir.isDirectory() || dir.mkdirs(), "UPDATE_DIRECTORY");
        // mkdir fails when the lock directory already exists, giving UPDATE_BUSY; this check runs
        // before the try, so another holder's lock is not deleted.
        UpdateCore.check(lock.getCanonicalPath().equals(dir.getCanonicalPath() +
            "/script-update.lock") && lock.mkdir(), "UPDATE_BUSY");
        // The lock is removed whether the commit succeeds or throws.
        try { return UpdateCore.commit(staged,
            new File(ordinaryDir("自动精灵"), "【山海进化录】自定义.zjs"), plan, pin);
        } finally { lock.delete(); }
    }
    /**
     * Returns true only after the receipt is published to shared storage or root reports
     * RECEIPT_OK; the private copy alone returns false.
     */
    private boolean receipt(boolean ok, boolean updated, boolean original, String msg)
        throws Exception {
        if (pin == null) return false;
        // bytes is 0 when no plan was parsed.
        JSONObject result = new JSONObject().put("schemaVersion", 1).put("nonce", pin.nonce)
            .put("ok", ok).put("updated", updated).put("versionCode", pin.target)
            .put("bytes", plan == null ? 0L : plan.bytes).put("sha256", pin.sha256)
            .put("message", msg).put("originalPreserved", original);
        File dir = InstallerFiles.root(this);
        File local = new File(dir, "receipt-" + pin.nonce + ".json");
        try (FileOutputStream stream = new FileOutputStream(local)) {
            // The descriptor is synced so the private receipt is on disk before it is copied.
            stream.write(result.toString().getBytes("UTF-8")); stream.getFD().sync(); }
        if (storageGranted()) try {
            File directory = ordinaryDir("Download/shjhl-install/update-results");
            UpdateCore.check(directory.isDirectory() || directory.mkdirs(), "RECEIPT_DIRECTORY");
            File pending = new File(directory, pin.nonce + ".json.pending");
            File finalFile = new File(directory, pin.nonce + ".json");
            UpdateCore.check(pending.getCanonicalPath().equals(directory.getCanonicalPath() +
                "/" + pending.getName()) && finalFile.getCanonicalPath().equals(directory.getCanonicalPath() +
                "/" + finalFile.getName()), "RECEIPT_SYMLINK");
            // Writing to a .pending name and renaming means the final name only appears with
            // complete contents.
            UpdateCore.copy(local, pending);
            UpdateCore.check(pending.renameTo(finalFile), "RECEIPT_RENAME");
            return true;
        } catch (Exception ignored) { }
        // Any failure on the shared storage path falls through to root, but only for the primary
        // user.
        if (android.os.Process.myUid() / 100000 != 0) return false;
        RootAccess.Result copy = RootAccess.run(InstallerFiles.root(this).getCanonicalFile(),
            RootUpdatePlan.receipt(local.getCanonicalPath(), pin.nonce), 65_000);
        return copy.ok && copy.output.contains("RECEIPT_OK");
    }
}
