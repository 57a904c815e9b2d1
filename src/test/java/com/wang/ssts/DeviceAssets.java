/*
 * Wraps the parent shadow's nativeList and keeps only the first path segment of each name,
 * dropping repeats, so the app gets folder listings shaped like a device's.
 */
package com.wang.ssts;

import android.content.res.AssetManager;
import java.io.IOException;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * AssetManager.list as a device answers it: the names directly inside the folder. Robolectric lists
 * every file below it ("local/local.js"), so the app finds no built-in plugin folders. robolectric.properties
 * puts it under every test and the start.
 */
@Implements(value = AssetManager.class, minSdk = 34, isInAndroidSdk = false)
public class DeviceAssets extends ShadowArscAssetManager14 {
    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] all = ShadowArscAssetManager14.nativeList(ptr, path);
        // Example: local/local.js and local/meta.json both become local, and distinct keeps a
        // single entry; a null listing stays null.
        return all == null ? null : Arrays.stream(all).map(n -> n.split("/")[0]).distinct().toArray(String[]::new);
    }
}
