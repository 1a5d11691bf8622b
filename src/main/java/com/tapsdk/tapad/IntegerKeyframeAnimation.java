/*
 * Produces an integer value for a keyframe at a given progress, letting a set value callback
 * override it and otherwise blending start and end with ColorUtil.blendColor.
 */
package com.tapsdk.tapad;

import java.util.List;

public final class IntegerKeyframeAnimation extends KeyframeAnimation {

    public IntegerKeyframeAnimation(List<Keyframe<Integer>> keyframes) {
        super(keyframes);
    }

    @Override
    public final Object getValue(Keyframe keyframe, float keyframeProgress) {
        if (keyframe.startValue == null || keyframe.endValue == null) {
            throw new IllegalStateException("Missing values for keyframe.");
        }

        // Unboxed before the callback check, so a keyframe value that is not an Integer throws
        // ClassCastException even when a callback would answer.
        int startValue = (Integer) keyframe.startValue;
        int endValue = (Integer) keyframe.endValue;

        if (valueCallback != null) {
            // 要求 endFrame 非空
            keyframe.endFrame.floatValue();
            getLinearCurrentKeyframeProgress();
            Integer value = (Integer) valueCallback.compute(startValue, endValue);
            if (value != null) {
                return value;
            }
        }
        return ColorUtil.blendColor(keyframeProgress, startValue, endValue);
    }
}
