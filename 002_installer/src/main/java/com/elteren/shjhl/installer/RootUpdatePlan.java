/*
 * Builds root shell scripts that replace one fixed script file with a staged copy, and that copy a
 * result JSON into a results folder. Both scripts begin with guards, which adds RootPlan.begin()
 * and rejects symlinked directories with exit 3. commit ties each run to the pin's nonce through
 * its temporary, backup and restore names and checks the plan's SHA-256 at each step. An exit trap
 * restores the earlier file when a change was made but not confirmed. Progress and results are
 * echoed as words such as STAGE_UPDATE, UPDATED, PRESERVED or RESTORE_FAILED.
 */
package com.elteren.shjhl.installer;

final class RootUpdatePlan {
    static String target() {
        return "/sdcard/自动精灵/【山海进化录】自定义.zjs";
    }

    /**
     * Checks every fixed directory that either commit or receipt writes into, so a symlink
     * anywhere on those paths stops the script before it changes anything.
     */
    static String guards() {
        return RootPlan.begin()
                + "for d in /sdcard/Download /sdcard/Download/shjhl-install "
                + "/sdcard/Download/shjhl-install/update-results /sdcard/自动精灵; do "
                + "[ ! -L \"$d\" ] || { echo SYMLINK; exit 3; }; done\n";
    }

    static String commit(String stagedPath, UpdateCore.Plan plan, UpdateCore.Pin pin) {
        // With nonce n, the side files are the target path plus ".update-n.tmp",
        // ".before-update-n.bak" and ".restore-n.tmp", all in the target's directory.
        String target = target(),
                temp = target + ".update-" + pin.nonce + ".tmp",
                backup = target + ".before-update-" + pin.nonce + ".bak",
                restore = target + ".restore-" + pin.nonce + ".tmp";
        // The lock directory is created before the EXIT trap is set, so a run that exits with
        // UPDATE_BUSY never removes the lock held by another run. Trapping HUP, INT and TERM as
        // exit 124 makes signals also pass through finish_update, which removes TMP and the lock
        // every time.
        StringBuilder out = new StringBuilder(guards()
                + "echo STAGE_UPDATE\n");
        // Order of steps: check the staged file's hash (exit 5), take the lock, return early if
        // the target already matches, refuse leftover nonce files as a replay, back up the old
        // target and confirm its hash, copy the staged file to TMP and confirm it, re-check that
        // the target is unchanged, then mv and hash again. If the target was changed but GOOD was
        // never set, finish_update copies the backup to REST, checks it against OLDHASH and moves
        // it over the target, or deletes the target when none existed.
        out.append("S=").append(RootPlan.quote(stagedPath))
                .append("\nT=").append(RootPlan.quote(target))
                .append("\nTMP=").append(RootPlan.quote(temp))
                .append("\nBAK=").append(RootPlan.quote(backup))
                .append("\nREST=").append(RootPlan.quote(restore))
                .append("\nfor f in \"$T\" \"$TMP\" \"$BAK\" \"$REST\"; "
                        + "do [ ! -L \"$f\" ] || exit 3; done\n"
                        + "[ -f \"$S\" ] && [ \"$(sha256sum \"$S\" | cut -d ' ' -f 1)\" = ")
                .append(RootPlan.quote(plan.sha256)).append(" ] || exit 5\n"
                        + "mkdir -p /sdcard/Download/shjhl-install /sdcard/自动精灵\n"
                        + "L=/sdcard/Download/shjhl-install/script-update.lock\n"
                        + "[ ! -L \"$L\" ] || exit 3\n"
                        + "mkdir \"$L\" 2>/dev/null || "
                        + "{ echo UPDATE_BUSY; exit 4; }\n"
                        + "CHANGED=false\nOLD=false\nGOOD=false\n"
                        + "finish_update() {\n"
                        + "status=$?\n"
                        + "if [ \"$CHANGED\" = true ] && [ \"$GOOD\" != true ]; then\n"
                        + "if [ \"$OLD\" = true ]; then\n"
                        + "if cp \"$BAK\" \"$REST\" && "
                        + "[ \"$(sha256sum \"$REST\" | cut -d ' ' -f 1)\" = \"$OLDHASH\" ] && "
                        + "mv \"$REST\" \"$T\" && "
                        + "[ \"$(sha256sum \"$T\" | cut -d ' ' -f 1)\" = \"$OLDHASH\" ]; "
                        + "then echo PRESERVED; else echo RESTORE_FAILED; fi\n"
                        + "else\n"
                        + "if rm -f \"$T\"; then echo PRESERVED; else echo RESTORE_FAILED; fi\n"
                        + "fi\n"
                        + "elif [ \"$CHANGED\" != true ]; then echo PRESERVED; fi\n"
                        + "rm -f \"$TMP\"\n"
                        + "rmdir \"$L\" 2>/dev/null || true\n"
                        + "}\n"
                        + "trap finish_update EXIT\n"
                        + "trap 'exit 124' HUP INT TERM\n"
                        + "if [ -f \"$T\" ] && [ \"$(sha256sum \"$T\" | cut -d ' ' -f 1)\" = ")
                .append(RootPlan.quote(plan.sha256))
                .append(" ]; then GOOD=true; echo ALREADY_CURRENT; exit 0; fi\n"
                        + "[ ! -e \"$TMP\" ] && [ ! -e \"$BAK\" ] && "
                        + "[ ! -e \"$REST\" ] || "
                        + "{ echo NONCE_REPLAY; exit 3; }\n"
                        + "if [ -e \"$T\" ]; then [ -f \"$T\" ] || exit 3; OLD=true; "
                        + "OLDHASH=$(sha256sum \"$T\" | cut -d ' ' -f 1); "
                        + "cp \"$T\" \"$BAK\"; "
                        + "[ \"$(sha256sum \"$BAK\" | cut -d ' ' -f 1)\" = \"$OLDHASH\" ] || "
                        + "exit 5; chmod 644 \"$BAK\"; fi\n"
                        + "cp \"$S\" \"$TMP\"\n"
                        + "[ \"$(sha256sum \"$TMP\" | cut -d ' ' -f 1)\" = ")
                .append(RootPlan.quote(plan.sha256)).append(" ] || exit 5\n"
                        + "chmod 644 \"$TMP\"\n[ ! -L \"$T\" ] || exit 3\n"
                        + "if [ \"$OLD\" = true ]; then "
                        + "[ -f \"$T\" ] && [ \"$(sha256sum \"$T\" | cut -d ' ' -f 1)\" = \"$OLDHASH\" ] "
                        + "|| { echo ORIGINAL_CHANGED; exit 5; }; "
                        + "else [ ! -e \"$T\" ] || "
                        + "{ echo ORIGINAL_CHANGED; exit 5; }; fi\n"
                        + "mv \"$TMP\" \"$T\"\n"
                        + "CHANGED=true\n"
                        + "[ \"$(sha256sum \"$T\" | cut -d ' ' -f 1)\" = ")
                .append(RootPlan.quote(plan.sha256))
                .append(" ] || exit 5\nGOOD=true\necho UPDATED\n");
        // The returned script embeds the plan's hash three times: for the staged file, for TMP and
        // for the target after the move.
        return out.toString();
    }

    /**
     * Copies a result file to a ".pending" name, syncs, then renames it, so the final ".json" name
     * only appears once the full copy is written. For fileName "r1" the result is
     * update-results/r1.json; both names must not be symlinks (exit 3).
     */
    static String receipt(String path, String fileName) {
        String name = "/sdcard/Download/shjhl-install/update-results/" + fileName + ".json";
        return guards() + "echo STAGE_RECEIPT\n"
                + "mkdir -p /sdcard/Download/shjhl-install/update-results\n"
                + "[ ! -L " + RootPlan.quote(name) + " ] && "
                + "[ ! -L " + RootPlan.quote(name + ".pending") + " ] || exit 3\n"
                + "cp " + RootPlan.quote(path) + " " + RootPlan.quote(name + ".pending")
                + "\nchmod 644 " + RootPlan.quote(name + ".pending")
                + "\nsync\nmv " + RootPlan.quote(name + ".pending") + " "
                + RootPlan.quote(name) + "\necho RECEIPT_OK\n";
    }

    private RootUpdatePlan() {}
}
