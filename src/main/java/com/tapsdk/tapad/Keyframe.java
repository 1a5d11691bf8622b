/*
 * Describes one animation segment between two values over a frame range and converts those frames
 * into progress fractions of the owning LayerModel's frame span, caching the results. The
 * single-value constructor makes a static keyframe with no composition, reported as covering
 * progress 0 to 1.
 */
package com.tapsdk.tapad;

import android.graphics.PointF;
import android.view.animation.Interpolator;

/**
 * 关键帧类 - 动画中的关键帧数据结构
 * 包含开始帧、结束帧以及对应的值和插值器
 */
public class Keyframe<T> {
    // 动画数据模型
    public final LayerModel composition;
    // 开始值
    public final T startValue;
    // 结束值
    public final T endValue;
    // 关键帧插值器
    public final Interpolator interpolator;
    // 关键帧开始时间
    public final float startFrame;
    // 关键帧结束时间
    public Float endFrame;

    // 缓存的开始进度
    public float cachedStartProgress = Float.MIN_VALUE;
    // 缓存的结束进度
    public float cachedEndProgress = Float.MIN_VALUE;

    // 贝塞尔曲线的入控制点
    public PointF controlPointIn = null;
    // 贝塞尔曲线的出控制点
    public PointF controlPointOut = null;

    public Keyframe(LayerModel composition, T startValue, T endValue, Interpolator interpolator, float startFrame, Float endFrame) {
        this.composition = composition;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = interpolator;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    public Keyframe(T value) {
        this.composition = null;
        this.startValue = value;
        this.endValue = value;
        this.interpolator = null;
        this.startFrame = Float.MIN_VALUE;
        this.endFrame = Float.MAX_VALUE;
    }

    // 获取结束进度 - 无动画数据时返回1
    public final float getEndProgress() {
        // Float.MIN_VALUE marks an uncomputed cache; it is the smallest positive float, not a
        // negative number. Once cached, a later change to the public endFrame is not reflected.
        if (composition == null) {
            return 1f;
        } else if (cachedEndProgress == Float.MIN_VALUE) {
            // A null endFrame means the segment runs to the end, so its end progress is 1.
            if (endFrame == null) {
                cachedEndProgress = 1f;
            } else {
                // For a composition spanning frames 0 to 60 and a keyframe from 15 to 30, the
                // start is 15/60 = 0.25 and the end 0.25 + 15/60 = 0.5.
                float durationFrames = endFrame - startFrame;
                float durationProgress = durationFrames / (composition.endFrame - composition.startFrame);
                cachedEndProgress = getStartProgress() + durationProgress;
            }
        }
        return cachedEndProgress;
    }

    // 获取开始进度 - 无动画数据时返回0
    public final float getStartProgress() {
        if (composition == null) {
            return 0f;
        } else if (cachedStartProgress == Float.MIN_VALUE) {
            // Offset of startFrame within the composition divided by its span; a zero-length
            // composition gives Infinity or NaN.
            cachedStartProgress = (startFrame - composition.startFrame)
                    / (composition.endFrame - composition.startFrame);
        }
        return cachedStartProgress;
    }

    @Override
    public final String toString() {
        return "Keyframe{" +
                "startValue=" + startValue +
                ", endValue=" + endValue +
                ", startFrame=" + startFrame +
                ", endFrame=" + endFrame +
                ", interpolator=" + interpolator +
                '}';
    }
}
