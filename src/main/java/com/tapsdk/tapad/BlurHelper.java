package com.tapsdk.tapad;

import android.graphics.Bitmap;

/** A box blur of a bitmap, done in Java: three passes of radius 8 on each axis. Null when it fails. */
public final class BlurHelper {

    public static final int RADIUS = 8;

    private BlurHelper() {
    }

    public static Bitmap blur(Bitmap source) {
        try {
            int w = source.getWidth();
            int h = source.getHeight();
            // Two int buffers of w*h each, so a 1000x1000 bitmap takes about 8 MB. An
            // OutOfMemoryError is not an Exception and passes the catch.
            int[] pixels = new int[w * h];
            source.getPixels(pixels, 0, w, 0, 0, w, h);
            int[] tmp = new int[w * h];
            for (int pass = 0; pass < 3; pass++) {
                // Horizontal pass over rows (step 1, rows w apart), then vertical over columns
                // (step w, columns 1 apart); three box passes approach a Gaussian.
                boxBlur(pixels, tmp, w, h, 1, w);
                boxBlur(tmp, pixels, h, w, w, 1);
            }
            Bitmap blurred = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            blurred.setPixels(pixels, 0, w, 0, 0, w, h);
            return blurred;
        } catch (Exception e) {
            return null;
        }
    }

    /** Blurs each line of length n along step, lines following each other by lineStep; count lines. */
    private static void boxBlur(int[] in, int[] out, int n, int count, int step, int lineStep) {
        for (int line = 0; line < count; line++) {
            int base = line * lineStep;
            for (int i = 0; i < n; i++) {
                int a = 0, r = 0, g = 0, b = 0, samples = 0;
                // The window is clipped at the edges and divided by the samples it holds: at i = 0
                // it averages 9 pixels, not 17.
                for (int k = Math.max(0, i - RADIUS); k <= Math.min(n - 1, i + RADIUS); k++) {
                    int p = in[base + k * step];
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    samples++;
                }
                // Alpha is averaged like the colour channels.
                out[base + i * step] = (a / samples) << 24 | (r / samples) << 16 | (g / samples) << 8 | (b / samples);
            }
        }
    }
}
