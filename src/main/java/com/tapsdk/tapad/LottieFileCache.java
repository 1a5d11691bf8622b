/*
 * Holds an application context and a cache key, and derives Lottie cache file names from a key and
 * a file extension.
 */
package com.tapsdk.tapad;

import android.content.Context;

import com.airbnb.lottie.network.FileExtension;

public final class LottieFileCache {

    public final Context appContext;

    public final String cacheKey;

    public LottieFileCache(Context context, String cacheKey) {
        this.appContext = context.getApplicationContext();
        this.cacheKey = cacheKey;
    }

    public static String buildCacheFileName(
        String cacheKey,
        FileExtension fileExtension,
        boolean complete
    ) {
        String extension = fileExtension.extension;
        // Every non-word character is removed. For example, the key "my-anim.v2" with the JSON
        // extension becomes "lottie_cache_myanimv2.json", and "lottie_cache_myanimv2.temp.json"
        // while incomplete, so keys that differ only in punctuation share one file.
        cacheKey = cacheKey.replaceAll("\\W+", "");
        if (complete) {
            return "lottie_cache_" + cacheKey + extension;
        } else {
            // Temporary files differ from finished ones only by ".temp" placed before the
            // extension.
            return "lottie_cache_" + cacheKey + ".temp" + extension;
        }
    }

}
