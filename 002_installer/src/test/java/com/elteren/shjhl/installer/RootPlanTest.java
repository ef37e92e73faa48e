/*
 * Runs root plans through a real shell on the host and checks the results. RootCommands.command
 * passes a plan on only when it starts with RootPlan.begin(), has no NUL and fits MAX_PLAN.
 * RootAccess.run executes a plan in a given folder and reports ok, planStarted and output.
 * RootUpdatePlan.guards() followed by RuntimePlan.deploy extracts the runtime archive into shared
 * storage. Each test gets a new temporary folder, and cleanup removes it together with the
 * shared-storage folders, so every test starts with nothing extracted.
 */
package com.elteren.shjhl.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RootPlanTest {
    File dir;

    @Before
    public void folder() throws Exception {
        // The path is resolved through any symbolic link, so the path quoted into plans is the
        // real one.
        dir = Files.createTempDirectory("root-plan").toFile().getCanonicalFile();
    }

    @After
    public void clean() throws Exception {
        // waitFor makes the removal finish before the next test creates its folder.
        new ProcessBuilder("rm", "-rf", dir.getPath(), "/sdcard/Download", "/sdcard/自动精灵").start().waitFor();
    }

    @Test
    public void commandsRefuseWhatThisAppDoesNotWrite() throws Exception {
        String begin = RootPlan.begin();
        assertEquals(begin + "echo x\n", RootCommands.command(begin + "echo x\n"));
        // These are three refused shapes: begin placed after other text, a NUL character, and
        // begin followed by MAX_PLAN '#' characters, which is over the limit whatever begin's
        // length is.
        for (String plan : new String[] {"echo x\n" + begin, begin + "echo \0\n",
                begin + new String(new char[RootCommands.MAX_PLAN]).replace('\0', '#')}) {
            try {
                RootCommands.command(plan);
                fail();
            } catch (java.io.IOException refused) {
                assertEquals("ROOT_PLAN", refused.getMessage());
            }
        }
    }

    @Test
    public void planRunsOnceAsRootWithQuotedValuesAndLeavesNoFile() throws Exception {
        File mark = new File(dir, "ran");
        // The apostrophe and $HOME must come back literally, so quote has to stop the shell from
        // reading them.
        RootAccess.Result done = RootAccess.run(dir, RootPlan.begin() + "echo " + RootPlan.quote("it's $HOME")
                + "\necho x >> " + RootPlan.quote(mark.getPath()) + "\n", 30_000);
        assertTrue(done.ok && done.planStarted);
        assertTrue(done.output.contains("it's $HOME\n"));
        // This plan appends a second line and then exits 3. ok turns false, but planStarted stays
        // true because the plan did begin.
        RootAccess.Result failed = RootAccess.run(dir, RootPlan.begin() + "echo x >> "
                + RootPlan.quote(mark.getPath()) + "\nexit 3\n", 30_000);
        assertFalse(failed.ok);
        assertTrue(failed.planStarted);
        // Two lines mean that each plan ran exactly once and that the failing plan's steps before
        // exit still took effect.
        assertEquals(2, Files.readAllLines(mark.toPath()).size());
        // Only the mark file remains, so run leaves no plan file behind in the folder.
        assertEquals(1, dir.list().length);
    }

    @Test
    public void runtimeIsExtractedOnceVerifiedAndNeverReplaced() throws Exception {
        // The path is relative, so it resolves only when the working directory is the installer
        // module's folder.
        Path assets = new File("src/main/assets/payload").toPath();
        for (String id : new String[] {"runtime-zip", "runtime-index"}) {
            Files.copy(assets.resolve(id), dir.toPath().resolve(id));
        }
        String plan = RootUpdatePlan.guards() + RuntimePlan.deploy(dir.getPath());
        assertTrue(RootAccess.run(dir, plan, 30_000).output.contains("RUNTIME_OK"));
        // A second run over an already extracted runtime must still report RUNTIME_OK.
        assertTrue(RootAccess.run(dir, plan, 30_000).output.contains("RUNTIME_OK"));
        File extra = new File("/sdcard/Download/shjhl-runtime/common/extra.js");
        // A file that the index does not list makes the deploy fail, and the plan must leave that
        // file in place.
        Files.write(extra.toPath(), "x".getBytes());
        RootAccess.Result conflict = RootAccess.run(dir, plan, 30_000);
        assertFalse(conflict.ok);
        assertTrue(conflict.output.contains("RUNTIME_CONFLICT"));
        assertTrue(extra.exists());
        // The index file is copied over the archive, so the archive's hash no longer matches.
        Files.copy(assets.resolve("runtime-index"), dir.toPath().resolve("runtime-zip"),
                StandardCopyOption.REPLACE_EXISTING);
        assertTrue(RootAccess.run(dir, plan, 30_000).output.contains("RUNTIME_ARCHIVE_HASH"));
    }
}
