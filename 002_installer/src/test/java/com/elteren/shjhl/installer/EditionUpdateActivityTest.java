package com.elteren.shjhl.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Host;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class EditionUpdateActivityTest {
    static final long VERSION = 2026120101L;
    File www, apk;
    String sha256;

    @Before
    public void release() throws Exception {
        HomeActivityTest.clean();
        www = Files.createTempDirectory("www").toFile();
        Process release = new ProcessBuilder("bash", System.getProperty("stubs") + "/server/release",
                www.getPath(), String.valueOf(VERSION)).inheritIO().start();
        assertEquals(0, release.waitFor());
        sha256 = new JSONObject(new String(Files.readAllBytes(new File(www, "editions/latest.json").toPath())))
                .getJSONObject("files").getJSONObject("installer").getString("sha256");
        StandInServer.start(www);
        android.content.Context app = RuntimeEnvironment.getApplication();
        Host.layout(app);
        apk = new File(app.getFilesDir(), "payload/installer-update-" + VERSION + "-" + sha256 + ".apk");
        Host.sign(app, new File(www, "installer.apk"), apk);
    }

    @After
    public void clean() throws Exception {
        new ProcessBuilder("rm", "-rf", www.getPath()).start().waitFor();
        HomeActivityTest.clean();
    }

    EditionUpdateActivity open(String link) throws Exception {
        Intent intent = link == null ? new Intent() : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        Set<Thread> before = Host.threads();
        EditionUpdateActivity activity = Robolectric.buildActivity(EditionUpdateActivity.class, intent).setup().get();
        Host.settle(before);
        return activity;
    }

    void download(EditionUpdateActivity activity) throws Exception {
        activity.update.performClick();
        Set<Thread> before = Host.threads();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(before);
    }

    @Test
    public void newerEditionIsDownloadedVerifiedAndServedToTheInstaller() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        EditionUpdateActivity activity = open(null);
        assertTrue(activity.text.getText().toString().startsWith("发现完整版本 2.1.0（2026120101）\n完整版本 2.1.0\n下载约 0 MB。"));
        assertTrue(activity.update.isEnabled());
        download(activity);
        Intent install = shadowOf(activity).getNextStartedActivity();
        Uri uri = Uri.parse("content://com.elteren.shjhl.installer.payload/online/" + sha256);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals(uri, install.getData());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(sha256, activity.getSharedPreferences("online-update", 0).getString("apkHash", ""));
        assertEquals(VERSION, activity.getSharedPreferences("online-update", 0).getLong("readyToDeployVersion", 0));

        ApkProvider provider = Robolectric.setupContentProvider(ApkProvider.class, "com.elteren.shjhl.installer.payload");
        try (ParcelFileDescriptor served = provider.openFile(uri, "r");
                FileInputStream in = new FileInputStream(served.getFileDescriptor())) {
            assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File(www, "installer.apk").toPath()), in.readAllBytes()));
        }
        try (Cursor row = provider.query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("shjhl-complete-update.apk", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(apk.length(), row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("application/vnd.android.package-archive", provider.getType(uri));
        Uri other = Uri.parse("content://com.elteren.shjhl.installer.payload/online/" + sha256.replace(sha256.charAt(0), sha256.charAt(0) == 'a' ? 'b' : 'a'));
        assertNull(provider.getType(other));
        for (Object[] refused : new Object[][] {{other, "r"}, {uri, "rw"}, {uri, "w"}}) {
            try {
                provider.openFile((Uri) refused[0], (String) refused[1]).close();
                fail();
            } catch (FileNotFoundException expected) {
            }
        }
        try (RandomAccessFile changed = new RandomAccessFile(apk, "rw")) {
            changed.seek(10);
            changed.write(changed.read() ^ 1);
        }
        assertNull(provider.getType(uri));
    }

    @Test
    public void withoutTheInstallGrantTheUserIsSentToSettingsFirst() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        EditionUpdateActivity activity = open(null);
        download(activity);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.elteren.shjhl.installer", settings.getData().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("继续安装已下载更新", activity.update.getText().toString());
    }

    @Test
    public void linkThatReachesTheEditionShowsItCurrentAndAMalformedLinkIsRefused() throws Exception {
        EditionUpdateActivity current = open("shjhlinstall://edition-update/" + VERSION);
        assertTrue(current.text.getText().toString().startsWith("当前已是最新完整版本（2026120101）"));
        assertFalse(current.update.isEnabled());
        for (String link : new String[] {"shjhlinstall://edition-update/0" + VERSION, "shjhlinstall://edition-update/1?x=1",
                "shjhlinstall://other/1"}) {
            assertEquals("该入口需要2.0.2或更新的激活版部署助手；未修改文件。", open(link).text.getText().toString());
        }
    }

    @Test
    public void chunkNotMatchingItsHashLeavesNoFile() throws Exception {
        File chunk = new File(www, "chunks/binary").listFiles()[0];
        byte[] bytes = Files.readAllBytes(chunk.toPath());
        bytes[0] ^= 1;
        Files.write(chunk.toPath(), bytes);
        EditionUpdateActivity activity = open(null);
        download(activity);
        assertEquals("完整包下载或签名校验未完成，未替换脚本。请检查网络、空间后重试。", activity.text.getText().toString());
        assertFalse(apk.exists());
        assertFalse(new File(apk.getPath() + ".pending").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void releaseManifestDifferingFromLatestIsRefused() throws Exception {
        File manifest = new File(www, "editions/releases/" + VERSION + "/manifest.json");
        Files.write(manifest.toPath(), (new String(Files.readAllBytes(manifest.toPath())) + " ").getBytes());
        EditionUpdateActivity activity = open(null);
        assertEquals("版本清单暂时不可用，原脚本保持。请稍后重新检查。", activity.text.getText().toString());
        assertFalse(activity.update.isEnabled());
    }
}
