package com.elteren.shjhl.collectorlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private static final File SCRIPT = new File("/data/local/tmp/shjhl-mobile-query/start.sh");
    private static final File MARK = new File("/data/local/tmp/shjhl-mobile-query/ran");

    private void script(String body) throws Exception {
        SCRIPT.getParentFile().mkdirs();
        Files.write(SCRIPT.toPath(), ("echo \"$*\" >> " + MARK + "\n" + body).getBytes());
    }

    private String start(Intent intent) throws Exception {
        Set<Thread> before = Host.threads();
        Robolectric.buildActivity(StartActivity.class, intent).setup();
        Host.settle(before);
        return ShadowToast.getTextOfLatestToast();
    }

    @After
    public void clean() {
        SCRIPT.delete();
        MARK.delete();
        SCRIPT.getParentFile().delete();
    }

    @Test
    public void linkRunsTheFixedScriptAsRoot() throws Exception {
        script("[ \"$(id -u)\" = 0 ] || exit 9\n");
        assertEquals("开始抓宠", start(new Intent(Intent.ACTION_VIEW, Uri.parse("shjhlquery://start"))));
        assertEquals(1, Files.readAllLines(MARK.toPath()).size());
    }

    @Test
    public void launcherEntryReportsAFailingScriptAfterBothSuForms() throws Exception {
        script("exit 1\n");
        assertEquals("采集器启动失败，请检查 Root 权限及采集器安装。",
                start(new Intent(Intent.ACTION_MAIN)));
        assertEquals(2, Files.readAllLines(MARK.toPath()).size());
    }

    @Test
    public void anotherLinkIsRefusedAndRunsNothing() throws Exception {
        script("exit 0\n");
        assertEquals("启动器只接受固定启动链接。",
                start(new Intent(Intent.ACTION_VIEW, Uri.parse("shjhlquery://start?x=1"))));
        assertFalse(MARK.exists());
    }
}
