/*
 * Produces a float value for a keyframe at a given progress: a set value callback is asked first,
 * and its non-null answer replaces the interpolated one.
 */
package com.tapsdk.tapad;

import java.util.List;

public final class FloatKeyframeAnimation extends KeyframeAnimation {

    public FloatKeyframeAnimation(List<Keyframe<Float>> keyframes) {
        super(keyframes);
    }

    @Override
    public final Object getValue(Keyframe keyframe, float keyframeProgress) {
        if (keyframe.startValue == null || keyframe.endValue == null) {
            throw new IllegalStateException("Missing values for keyframe.");
        }

        if (valueCallback != null) {
            // 要求 endFrame 非空
            keyframe.endFrame.floatValue();
            Object startValue = keyframe.startValue;
            Object endValue = keyframe.endValue;
            getLinearCurrentKeyframeProgress();
            // The callback receives only the start and end values, not keyframeProgress; a null
            // return falls through to MiscUtils.lerp below.
            Float value = (Float) valueCallback.compute(startValue, endValue);
            if (value != null) {
                return value;
            }
        }
        return MiscUtils.lerp(((Float) keyframe.startValue).floatValue(), ((Float) keyframe.endValue).floatValue(), keyframeProgress);
    }
}
