/*
 * A layer that still runs its parent's bounds computation but reports zero-size bounds and draws
 * nothing.
 */
package com.tapsdk.tapad;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * Layer that reports empty bounds and draws nothing.
 */
public final class EmptyLayer extends AnimationContext {
    public EmptyLayer(RenderContext parent, LottieLayerModel layerModel) {
        super(parent, layerModel);
    }

    @Override
    public void getBounds(RectF outBounds, Matrix parentMatrix) {
        super.getBounds(outBounds, parentMatrix);
        // Overwriting after the super call means the reported rectangle is always 0,0,0,0,
        // whatever super computed.
        outBounds.set(0, 0, 0, 0);
    }

    @Override
    public void draw(
            Canvas canvas,
            Matrix parentMatrix,
            int parentAlpha
    ) {
        // Do nothing.
    }
}
