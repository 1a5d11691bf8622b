/*
 * Supplies path keyframes to PathAnimatorBase and builds a new PathKeyframeAnimator over the
 * inherited keyframes on each createAnimator call.
 */
package com.tapsdk.tapad;

import android.graphics.Path;

import java.util.ArrayList;

public final class PathKeyframeAnimatorAdapter extends PathAnimatorBase<PathKeyframe, Path> {
    public PathKeyframeAnimatorAdapter(ArrayList list) {
        super(list);
    }

    @Override
    public final KeyframeAnimation<PathKeyframe, Path> createAnimator() {
        return new PathKeyframeAnimator(keyframes);
    }
}
