/*
 * Loads a Lottie composition from the app's assets synchronously when called, so it can run as a
 * Callable off the main thread. Names ending in .zip are read as a zip stream and anything else as
 * JSON.
 */
package com.tapsdk.tapad;

import android.content.Context;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieResult;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.zip.ZipInputStream;

/**
 * Loads asset Lottie compositions.
 */
public final class AssetCompositionLoader implements Callable<LottieResult<LottieComposition>> {

    public final Context context;
    public final String fileName;

    public AssetCompositionLoader(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;
    }

    @Override
    public LottieResult<LottieComposition> call() {
        try {
            // The key given to the Lottie factory is the file name prefixed with "asset_", so the
            // same asset name always maps to the same key.
            String cacheKey = "asset_" + fileName;
            if (fileName.endsWith(".zip")) {
                ZipInputStream input = new ZipInputStream(context.getAssets().open(fileName));
                try {
                    return LottieCompositionFactory.fromZipStreamSync(input, cacheKey);
                } finally {
                    // Close quietly: runtime exceptions propagate, others are ignored.
                    try {
                        input.close();
                    } catch (RuntimeException rethrown) {
                        throw rethrown;
                    } catch (Exception ignored) {
                    }
                }
            }
            return LottieCompositionFactory.fromJsonInputStreamSync(context.getAssets().open(fileName), cacheKey);
        } catch (IOException e) {
            // An IOException, such as a missing asset, is returned inside the result rather than
            // thrown, so callers must check the result for an exception.
            return new LottieResult<>(e);
        }
    }
}
