package com.elteren.shjhl.collectorlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ReleaseActivationActivityTest {
    private static final File DATA = new File("/data/user/0/com.zdanjian.zdanjian");
    private static final File REQUEST = new File(DATA, "files/shjhl-activation-release-request.json");
    private static final File RESULT = new File(DATA, "files/shjhl-activation-release-result.json");
    private static final String UID = "10123";
    private Process app;

    @Before
    public void device() throws Exception {
        REQUEST.getParentFile().mkdirs();
        Files.write(RESULT.toPath(), "{}".getBytes());
        StandInServer.start(null);
        app = new ProcessBuilder("setpriv", "--reuid=" + UID, "--regid=" + UID, "--clear-groups", "sleep", "60").start();
        while (new ProcessBuilder("pgrep", "-U", UID).start().waitFor() != 0) Thread.sleep(20);
    }

    @After
    public void clean() throws Exception {
        app.destroyForcibly();
        new ProcessBuilder("rm", "-rf", DATA.getPath()).start().waitFor();
    }

    private JSONObject request(double ageMs) throws Exception {
        String boot = new String(Files.readAllBytes(new File("/proc/sys/kernel/random/boot_id").toPath())).trim();
        double uptime = Double.parseDouble(new String(Files.readAllBytes(new File("/proc/uptime").toPath())).split(" ")[0]);
        return new JSONObject().put("v", 1).put("nonce", "0123456789abcdef0123456789abcdef").put("bootId", boot)
                .put("uptimeMs", uptime * 1000 - ageMs).put("code", "CODE-1").put("deviceId", "device-1")
                .put("sessionToken", "session-1").put("licenseId", "license-1").put("bindingVersion", 3);
    }

    private String release(JSONObject request) throws Exception {
        Files.write(REQUEST.toPath(), request.toString().getBytes());
        assertEquals(0, new ProcessBuilder("chown", "-R", UID + ":" + UID, DATA.getPath()).start().waitFor());
        return open();
    }

    private String open() throws Exception {
        Set<Thread> before = Host.threads();
        Robolectric.buildActivity(ReleaseActivationActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("shjhlquery://release-activation"))).setup();
        Host.settle(before);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void stopsTheAppAndRecordsTheLicenceServersRefusal() throws Exception {
        assertEquals("停止解绑未完成，请检查 Root 和网络后重试", release(request(3000)));
        assertFalse(app.isAlive());
        JSONObject posted = new JSONObject(StandInServer.received.get(0));
        assertEquals("CODE-1", posted.getString("code"));
        assertEquals("device-1", posted.getString("deviceId"));
        assertEquals("session-1", posted.getString("sessionToken"));
        assertTrue(posted.getBoolean("stopped"));
        JSONObject receipt = new JSONObject(new String(Files.readAllBytes(RESULT.toPath())));
        assertFalse(receipt.getBoolean("ok"));
        assertFalse(receipt.getBoolean("released"));
        assertEquals("STOP_RELEASE_FAILED", receipt.getString("error"));
        assertEquals("0123456789abcdef0123456789abcdef", receipt.getString("nonce"));
        assertEquals("device-1", receipt.getString("deviceId"));
        assertEquals("license-1", receipt.getString("licenseId"));
        assertEquals(3, receipt.getInt("bindingVersion"));
    }

    @Test
    public void staleOrMalformedRequestStopsNothingAndPostsNothing() throws Exception {
        JSONObject otherBoot = request(3000).put("bootId", "00000000-0000-0000-0000-000000000000");
        for (JSONObject request : new JSONObject[] {request(120_000), otherBoot, request(3000).put("code", "")}) {
            assertEquals("停止解绑未完成，请检查 Root 和网络后重试", release(request));
            assertTrue(app.isAlive());
            assertTrue(StandInServer.received.isEmpty());
        }
        assertFalse(new String(Files.readAllBytes(RESULT.toPath())).contains("\"released\":true"));
    }

    @Test
    public void requestNotOwnedByTheAppIsRefused() throws Exception {
        Files.write(REQUEST.toPath(), request(3000).toString().getBytes());
        new ProcessBuilder("chown", UID, DATA.getPath(), RESULT.getPath()).start().waitFor();
        assertEquals("停止解绑未完成，请检查 Root 和网络后重试", open());
        assertTrue(app.isAlive());
        assertEquals("{}", new String(Files.readAllBytes(RESULT.toPath())));
    }
}
