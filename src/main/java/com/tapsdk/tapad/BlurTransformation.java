/*
 * Glide transformation that blurs a bitmap with BlurHelper, optionally downscaling it by the
 * sampling factor first, and falls back to the unchanged input on tiny, recycled or null input, on
 * a null result or on OutOfMemoryError. equals, hashCode and the disk cache key all derive from
 * radius and sampling, so Glide caches a separate result for each setting.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

/**
 * Glide 模糊变换
 */
public final class BlurTransformation extends BitmapTransformation {

    /**
     * Fixed prefix of the disk cache key; changing these bytes would invalidate every cached
     * blurred image.
     */
    public static final byte[] ID_BYTES =
            "com.tapsdk.tapad.internal.glide.BlurTransformation".getBytes(Key.CHARSET);

    /**
     * Clamped to 1..25 by the constructor, so 40 becomes 25 and 0 becomes 1.
     */
    public final int radius;
    /**
     * Any value below 1 becomes 1, which selects the path that blurs the bitmap without scaling.
     */
    public final int sampling;

    /**
     * Initialize a BlurTransformation.
     *
     * @param radius   blur radius [1..25]
     * @param sampling sampling ratio (1 = original size, larger = smaller bitmap, faster but more blurry)
     */
    public BlurTransformation(int radius, int sampling, Context context) {
        // 保证半径合理范围
        this.radius   = Math.max(1, Math.min(25, radius));
        // 采样率，最小 1
        this.sampling = Math.max(1, sampling);
        context.getApplicationContext();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BlurTransformation)) return false;
        BlurTransformation other = (BlurTransformation) o;
        return radius == other.radius && sampling == other.sampling;
    }

    @Override
    public int hashCode() {
        // Combines exactly the two fields that equals compares, so equal transformations always
        // hash alike.
        return radius * 1000 + 1140615256 + sampling;
    }

    @Override
    public Bitmap transform(
            BitmapPool pool,
            Bitmap toTransform,
            int outWidth,
            int outHeight)
    {
        // Bitmaps under 50 pixels in either dimension, for example 40x200, are returned unchanged.
        if (toTransform == null
                || toTransform.isRecycled()
                || toTransform.getWidth() < 50
                || toTransform.getHeight() < 50) {
            return toTransform;
        }
        // 如果采样率为 1，则直接模糊原图
        if (sampling == 1) {
            try {
                Bitmap blurred = BlurHelper.blur(toTransform);
                return blurred != null ? blurred : toTransform; // 出错降级返回原图
            } catch (OutOfMemoryError e) {
                return toTransform;
            }
        }
        // Integer division: a 1080x1920 bitmap with sampling 4 is scaled to 270x480 before
        // blurring.
        int w = toTransform.getWidth()  / sampling;
        int h = toTransform.getHeight() / sampling;

        Bitmap scaled = null;
        try {
            // 生成缩小后的 bitmap
            scaled = Bitmap.createScaledBitmap(toTransform, w, h, false);
            // 对缩小后的 bitmap 模糊
            Bitmap blurred = BlurHelper.blur(scaled);
            return blurred != null ? blurred : toTransform;
        } catch (OutOfMemoryError e) {
            return toTransform;
        } finally {
            // 清除缩放产生的临时 bitmap
            if (scaled != null && scaled != toTransform && !scaled.isRecycled()) {
                scaled.recycle();
            }
        }
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // 参与到磁盘缓存 Key 中
        messageDigest.update(ID_BYTES);
        // Radius and sampling are added as decimal text after the fixed prefix.
        messageDigest.update(String.valueOf(radius).getBytes(Key.CHARSET));
        messageDigest.update(String.valueOf(sampling).getBytes(Key.CHARSET));
    }
}
