/*
 * Builds a shell script that installs each runtime bundle listed in Payload.RUNTIMES into its own
 * directory, checking archive and index hashes before anything is unpacked. The script defines
 * verify_runtime once, and the per-bundle sections call it on a temporary directory, on an
 * existing directory or on the finished directory. Each bundle is unzipped into a randomly named
 * sibling and moved into place only after every file matches the index. Failures print a reason
 * and exit 6, symlinks exit 3, and RUNTIME_OK is printed only when every bundle passed.
 */
package com.elteren.shjhl.installer;

import java.util.UUID;

final class RuntimePlan {
    static String deploy(String base) {
        // verify_runtime takes a directory, an index file and a count. The directory must hold
        // exactly count entries and the index must have count lines, each 64 lowercase hex digits
        // naming a regular <hash>.js file whose SHA-256 equals that hash. With count 3, a fourth
        // file or a missing line fails.
        StringBuilder out = new StringBuilder("echo STAGE_RUNTIME\n"
                + "command -v unzip >/dev/null 2>&1 || { echo RUNTIME_UNZIP; exit 6; }\n"
                + "for d in /sdcard/Download /sdcard/Download/shjhl-runtime; do "
                + "[ ! -L \"$d\" ] || { echo SYMLINK; exit 3; }; done\n"
                + "mkdir -p /sdcard/Download/shjhl-runtime\n"
                + "verify_runtime(){\n"
                + "[ -d \"$1\" ] && [ ! -L \"$1\" ] || return 1\n"
                + "[ \"$(find \"$1\" -mindepth 1 -maxdepth 1 | wc -l | tr -d ' ')\" = \"$3\" ] || return 1\n"
                + "n=0\nwhile IFS= read -r h; do\ncase \"$h\" in ''|*[!0-9a-f]*) return 1;; esac\n"
                + "[ \"${#h}\" = 64 ] || return 1\nf=\"$1/$h.js\"\n"
                + "[ -f \"$f\" ] && [ ! -L \"$f\" ] || return 1\n"
                + "[ \"$(sha256sum \"$f\" | cut -d ' ' -f 1)\" = \"$h\" ] || return 1\nn=$((n+1))\n"
                + "done < \"$2\"\n[ \"$n\" = \"$3\" ]\n}\n");
        // A bad bundle throws before the script is returned, so no partial script is produced.
        for (Payload.RuntimeBundle bundle : Payload.RUNTIMES) {
            // Limits the directory to one name of letters, digits, dots, underscores or hyphens
            // directly under the runtime folder, with no further slash.
            if (!bundle.directory.matches(
                    "/sdcard/Download/shjhl-runtime/[A-Za-z0-9._-]+")) {
                throw new IllegalArgumentException("RUNTIME_DIRECTORY");
            }
            // Both items must exist and be of kind "runtime", and the count must be at least 1.
            Payload.Item zip = Payload.byId(bundle.zipId),
                    idx = Payload.byId(bundle.indexId);
            if (zip == null || idx == null || !"runtime".equals(zip.kind)
                    || !"runtime".equals(idx.kind) || bundle.count < 1) {
                throw new IllegalArgumentException("RUNTIME_PAYLOAD");
            }
            // The temporary directory sits beside the target with a random suffix, so the final mv
            // renames within the same folder.
            String z = base + "/" + zip.id, i = base + "/" + idx.id,
                    tmp = bundle.directory + ".install-"
                            + UUID.randomUUID().toString().replace("-", "");
            // An existing directory is never overwritten: it must already pass verify_runtime or
            // the script stops with RUNTIME_CONFLICT. Either way, the directory is verified again
            // at the end of the section.
            out.append("R=").append(RootPlan.quote(bundle.directory))
                    .append("\nT=").append(RootPlan.quote(tmp))
                    .append("\nH=").append(RootPlan.quote(i))
                    .append("\n[ \"$(sha256sum ").append(RootPlan.quote(z))
                    .append(" | cut -d ' ' -f 1)\" = ").append(RootPlan.quote(zip.sha256))
                    .append(" ] || { echo RUNTIME_ARCHIVE_HASH; exit 6; }\n"
                            + "[ \"$(sha256sum \"$H\" | cut -d ' ' -f 1)\" = ")
                    .append(RootPlan.quote(idx.sha256))
                    .append(" ] || { echo RUNTIME_INDEX_HASH; exit 6; }\n"
                            + "[ ! -L \"$R\" ] || { echo SYMLINK; exit 3; }\n"
                            + "if [ -e \"$R\" ]; then\nverify_runtime \"$R\" \"$H\" ")
                    .append(bundle.count).append(" || { echo RUNTIME_CONFLICT; exit 6; }\n"
                            + "else\n[ ! -e \"$T\" ] && [ ! -L \"$T\" ] || exit 6\n"
                            + "mkdir \"$T\"\n"
                            + "unzip -q ").append(RootPlan.quote(z)).append(" -d \"$T\" "
                            + "|| { rm -rf \"$T\"; echo RUNTIME_EXTRACT; exit 6; }\n"
                            + "verify_runtime \"$T\" \"$H\" ").append(bundle.count)
                    .append(" || { rm -rf \"$T\"; echo RUNTIME_FILE_HASH; exit 6; }\n"
                            + "chmod 755 \"$T\"\nchmod 644 \"$T\"/*.js\n"
                            + "[ ! -e \"$R\" ] && mv \"$T\" \"$R\" || exit 6\nfi\n"
                            + "verify_runtime \"$R\" \"$H\" ").append(bundle.count)
                    .append(" || exit 6\n");
        }
        // Reached only after every bundle section succeeds; the extra directory is checked for a
        // symlink before it is created.
        return out.append("for d in /sdcard/自动精灵/供奉抓宠; do [ ! -L \"$d\" ] || "
                + "{ echo SYMLINK; exit 3; }; done\n"
                + "mkdir -p /sdcard/自动精灵/供奉抓宠\necho RUNTIME_OK\n").toString();
    }

    private RuntimePlan() {}
}
