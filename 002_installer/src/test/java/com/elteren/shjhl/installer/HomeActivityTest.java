package com.elteren.shjhl.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    static final String[] DEVICE = {"/data/local/tmp/shjhl-mobile-query", "/sdcard/Download", "/sdcard/自动精灵",
            "/data/user/0/com.elteren.shjhl.installer"};
    HomeActivity home;

    static void clean() throws Exception {
        for (String path : DEVICE) new ProcessBuilder("rm", "-rf", path).start().waitFor();
    }

    @Before
    public void open() throws Exception {
        clean();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Host.layout(home);
        shadowOf(home.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @After
    public void close() throws Exception {
        clean();
    }

    void press(int index) throws Exception {
        ViewGroup content = home.findViewById(android.R.id.content);
        LinearLayout root = (LinearLayout) ((ScrollView) content.getChildAt(0)).getChildAt(0);
        Set<Thread> before = Host.threads();
        ((Button) root.getChildAt(index)).performClick();
        Host.settle(before);
    }

    @Test
    public void deployPutsEveryFileInPlaceAndHandsOverTheCollectorApk() throws Exception {
        press(2);
        assertEquals("部署完成。请在系统安装界面安装采集器。", home.status.getText().toString());
        for (Payload.Item item : Payload.ITEMS) {
            if (item.destination == null || item.kind.equals("runtime")) continue;
            assertEquals(item.sha256, UpdateCore.hash(new File(item.destination)));
        }
        assertEquals(Payload.cloud("armeabi-v7a")[0].sha256,
                UpdateCore.hash(new File("/data/local/tmp/shjhl-mobile-query/shjhl-mobile")));
        for (String line : Files.readAllLines(Paths.get(home.getFilesDir().getPath(), "payload", "runtime-index"))) {
            assertEquals(line, UpdateCore.hash(new File("/sdcard/Download/shjhl-runtime/common/" + line + ".js")));
        }
        assertEquals(2026110101L, home.getSharedPreferences("install-state", 0).getLong("scriptVersionCode", 0));
        Intent install = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        Uri apk = Uri.parse("content://com.elteren.shjhl.installer.payload/apk/collector-apk");
        assertEquals(apk, install.getData());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ApkProvider provider = Robolectric.setupContentProvider(ApkProvider.class, "com.elteren.shjhl.installer.payload");
        try (ParcelFileDescriptor served = provider.openFile(apk, "r");
                FileInputStream in = new FileInputStream(served.getFileDescriptor())) {
            assertEquals(Payload.byId("collector-apk").sha256, UpdateCore.hash(in.readAllBytes()));
        }
        assertFalse(OperationState.BUSY.get());
    }

    @Test
    public void failedPlanSaysSoAndCopiesNothing() throws Exception {
        new File("/sdcard/elsewhere").mkdirs();
        Files.createSymbolicLink(Paths.get("/sdcard/Download"), Paths.get("/sdcard/elsewhere"));
        press(2);
        new File("/sdcard/Download").delete();
        new ProcessBuilder("rm", "-rf", "/sdcard/elsewhere").start().waitFor();
        assertEquals("部署未完成，请检查存储和 Root 后重试。", home.status.getText().toString());
        assertFalse(new File("/data/local/tmp/shjhl-mobile-query").exists());
        assertFalse(new File(RootUpdatePlan.target()).exists());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void deployWaitsForAnotherOperation() throws Exception {
        OperationState.BUSY.set(true);
        try {
            press(2);
        } finally {
            OperationState.BUSY.set(false);
        }
        assertEquals("助手正在执行其他操作，请结束后重试。", home.status.getText().toString());
        assertFalse(new File(home.getFilesDir(), "payload/collector").exists());
    }

    @Test
    public void editionButtonOpensTheCompleteUpdate() throws Exception {
        press(3);
        assertEquals(EditionUpdateActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
