/*
 * Tints drawn content with one color in SRC_ATOP mode, so the color lands only where pixels
 * already exist.
 */
package com.tapsdk.tapad;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

/**
 * 使用 SRC_ATOP 模式的着色滤镜。
 */
public final class ColorTintFilter extends PorterDuffColorFilter {
    public ColorTintFilter(int color) {
        super(color, PorterDuff.Mode.SRC_ATOP);
    }
}
