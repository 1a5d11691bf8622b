/*
 * Blends two ARGB colours: the RGB channels are decoded from sRGB to linear light, mixed there and
 * re-encoded, while alpha is mixed directly.
 */
package com.tapsdk.tapad;

/**
 * 颜色工具类
 * 用于颜色插值计算
 */
public final class ColorUtil {

    /**
     * 颜色插值（在线性颜色空间中混合两个颜色，含透明度）
     *
     * @param alpha  插值系数 [0, 1]
     * @param color1 起始颜色
     * @param color2 结束颜色
     * @return 插值后的颜色
     */
    public static int blendColor(float alpha, int color1, int color2) {
        // 提取各通道并归一化
        float a1 = ((color1 >> 24) & 0xFF) / 255f;
        float r1 = ((color1 >> 16) & 0xFF) / 255f;
        float g1 = ((color1 >> 8) & 0xFF) / 255f;
        float b1 = (color1 & 0xFF) / 255f;

        float r2 = ((color2 >> 16) & 0xFF) / 255f;
        float g2 = ((color2 >> 8) & 0xFF) / 255f;
        float b2 = (color2 & 0xFF) / 255f;

        // 转换到线性空间（sRGB gamma解码）
        float lr1 = toLinear(r1);
        float lg1 = toLinear(g1);
        float lb1 = toLinear(b1);

        float lr2 = toLinear(r2);
        float lg2 = toLinear(g2);
        float lb2 = toLinear(b2);

        // 线性空间插值
        float lr = lr1 + (lr2 - lr1) * alpha;
        float lg = lg1 + (lg2 - lg1) * alpha;
        float lb = lb1 + (lb2 - lb1) * alpha;

        // 透明度
        float a2 = ((color2 >> 24) & 0xFF) / 255f;
        float oa = a1 + (a2 - a1) * alpha;

        // 转换回sRGB空间并量化
        int or = toSrgb(lr);
        int og = toSrgb(lg);
        int ob = toSrgb(lb);
        int oa8 = Math.round(oa * 255f);

        // Channels are packed back as 0xAARRGGBB.
        return (oa8 << 24) | (or << 16) | (og << 8) | ob;
    }

    // sRGB <-> 线性 转换
    public static float toLinear(float c) {
        // Standard sRGB decoding: a linear segment up to 0.04045 and a 2.4 power curve above it;
        // toSrgb applies the inverse.
        return (c <= 0.04045f) ? (c / 12.92f) : (float) Math.pow((c + 0.055f) / 1.055f, 2.4f);
    }

    private static int toSrgb(float cl) {
        float s = (cl <= 0.0031308f) ? (cl * 12.92f) : (float) (1.055f * Math.pow(cl, 1f / 2.4f) - 0.055f);
        return Math.round(s * 255f);
    }
}
