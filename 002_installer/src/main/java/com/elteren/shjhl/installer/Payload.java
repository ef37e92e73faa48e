package com.elteren.shjhl.installer;

/**
 * The catalogue of what the installer bundles under assets/payload/<id>, with each file's size and
 * SHA-256.
 */
final class Payload {
    static final class Item {
        final String id, kind, sha256, destination;
        final long bytes;

        Item(String id, String kind, long bytes, String sha256, String destination) {
            this.id = id; this.kind = kind; this.bytes = bytes; this.sha256 = sha256;
            this.destination = destination;
        }
    }

    /** A file inside the collector APK's nested payload-<platform>.zip, at shjhl-mobile/<source>. */
    static final class CloudItem {
        final String name, source, sha256;
        final long bytes;

        CloudItem(String name, String source, long bytes, String sha256) {
            this.name = name; this.source = source; this.bytes = bytes; this.sha256 = sha256;
        }
    }

    /** A zip of .js files named by their hash, and the index listing those hashes. */
    static final class RuntimeBundle {
        final String directory, zipId, indexId;
        final int count;

        RuntimeBundle(String directory, String zipId, String indexId, int count) {
            this.directory = directory; this.zipId = zipId; this.indexId = indexId; this.count = count;
        }
    }

    static final String COLLECTOR = "/data/local/tmp/shjhl-mobile-query";

    static final Item[] ITEMS = {
        new Item("collector-apk", "apk", 768,
                "476f8f8a14ace841fafff053f16868b2d0446c296360b3ec6761233e1d8d163e", null),
        new Item("collector-js", "collector", 90,
                "11485055abd9c27596a4613693ab2a73da703ab9b0a457addb22277466854a24", COLLECTOR + "/main.js"),
        new Item("collector-common", "collector", 93,
                "108e4192237a0dfe375422e1100b675e8818128f6f13b4fd983b336e5261b067", COLLECTOR + "/common.js"),
        new Item("collector-start", "collector", 111,
                "00afccfa62fa0c353161a5dd123c1f95c0fafe1d082b1ef6a8da88d79771cbf7", COLLECTOR + "/start.sh"),
        new Item("collector-run", "collector", 109,
                "ae5069c72ccaf6f1cfd1d263345b30d7fcd33f4dc2a3a951f279e562983fd358", COLLECTOR + "/run.sh"),
        new Item("collector-stop", "collector", 110,
                "0738b1a543d35c83167e3403b8c888e12a7b856e5243a41ef1dca316475d749f", COLLECTOR + "/stop.sh"),
        new Item("runtime-zip", "runtime", 586,
                "30c3fd383458ae8f81d47413e18e2164401fb24e996e029c81ed0fc33f1f8162",
                "/sdcard/Download/shjhl-runtime/common"),
        new Item("runtime-index", "runtime", 130,
                "30edb0fa65f94ef508a1e35064c2c017a21894bbe118a714b7a2fffdd4874324",
                "/sdcard/Download/shjhl-runtime/common"),
        new Item("script", "script", 86,
                "1655d5d33ed20a92bb636437285da04be7c13e68315abd6da4f72183e037b6fc", RootUpdatePlan.target()),
    };

    static final RuntimeBundle[] RUNTIMES = {
        new RuntimeBundle("/sdcard/Download/shjhl-runtime/common", "runtime-zip", "runtime-index", 2),
    };

    /** The platforms that the collector APK carries a payload for, in no order of preference. */
    static final String[] PLATFORMS = {"armeabi-v7a", "arm64-v8a"};

    static Item byId(String id) {
        for (Item item : ITEMS) if (item.id.equals(id)) return item;
        return null;
    }

    static CloudItem[] cloud(String platform) {
        if (PLATFORMS[0].equals(platform)) return new CloudItem[] {new CloudItem("shjhl-mobile",
                "bin/shjhl-mobile", 96, "caf1266d3d1bd6c5c9ea33a8941aab544098dd441037f875a2f4b4136a4e451d")};
        if (PLATFORMS[1].equals(platform)) return new CloudItem[] {new CloudItem("shjhl-mobile",
                "bin/shjhl-mobile", 94, "78531347b5567a2c33efea4ff97ea90416dc05e7350256ce9220a8a17be309a4")};
        throw new IllegalArgumentException("PLATFORM");
    }

    private Payload() {}
}
