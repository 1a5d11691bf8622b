/*
 * Builds keyframe animations for anchor, position, scale, rotation and opacity, plus skew and skew
 * axis when RenderExtras provides them, and composes their current values into one reused Matrix.
 * addListener and addAnimations register the same set of animations with a listener or a layer,
 * and applyValueCallback routes a property key to one of them. Every matrix call resets and
 * returns the same instance, so a caller must use or copy it before the next call overwrites it.
 */
package com.tapsdk.tapad;

import android.graphics.Matrix;
import android.graphics.PointF;

/**
 * A repeatable holder object for the conventional, simple, static transform:
 *   - position, scale, rotation, anchor point, opacity
 */
public final class TransformHolder {
    public final OpacityAnimation opacity;
    public final ScaleAnimation scale;
    public final PointAnimation anchor;
    public final KeyframeAnimation<?, PointF> position;
    public final FloatAnimation rotation;
    public final FloatAnimation skew;
    public final FloatAnimation skewAxis;
    /**
     * One instance is shared by both matrix methods and reset on each call.
     */
    public final Matrix matrix = new Matrix();

    public TransformHolder(RenderExtras renderExtras) {
        // The casts require each createAnimation call to return the matching type; only skew and
        // skew axis may be absent.
        this.anchor = (PointAnimation) renderExtras.getAnchor().createAnimation();
        this.position = renderExtras.getPosition().createAnimation();
        this.scale = (ScaleAnimation) renderExtras.getScale().createAnimation();
        this.rotation = (FloatAnimation) renderExtras.getRotation().createAnimation();
        this.opacity = (OpacityAnimation) renderExtras.getOpacity().createAnimation();
        if (renderExtras.getSkew() != null) {
            skew = (FloatAnimation) renderExtras.getSkew().createAnimation();
        } else {
            skew = null;
        }

        if (renderExtras.getSkewAxis() != null) {
            skewAxis = (FloatAnimation) renderExtras.getSkewAxis().createAnimation();
        } else {
            skewAxis = null;
        }
    }

    public Matrix getMatrix() {
        matrix.reset();

        final PointF position = this.position.getValue();

        // Each step is skipped at its identity value, which avoids needless matrix
        // multiplications.
        if (position.x != 0 || position.y != 0) {
            matrix.preTranslate(position.x, position.y);
        }

        final float rot = this.rotation.getValue();

        if (rot != 0) {
            matrix.preRotate(rot);
        }

        final ScaledPoint scale = this.scale.getValue();

        if (scale.scaleX != 1f || scale.scaleY != 1f) {
            matrix.preScale(scale.scaleX, scale.scaleY);
        }

        final PointF anchor = this.anchor.getValue();

        if (anchor.x != 0 || anchor.y != 0) {
            // Pre-operations act first on a point, so the last one applies first: shift by minus
            // the anchor, then scale, rotate and translate. With anchor (10,10), scale 2 and
            // position (100,0), the point (10,10) goes to (0,0) and then to (100,0), so the anchor
            // lands on the position.
            matrix.preTranslate(-anchor.x, -anchor.y);
        }

        return matrix;
    }

    /**
     * Interpolates from identity at progress 0 to the full values at 1: translation and rotation
     * change linearly, and scale changes geometrically, so a scale of 4 at progress 0.5 gives 2.
     * Rotation is about the anchor point and applies to a point first, before scaling and
     * translation.
     */
    public Matrix getMatrixAtProgress(float progress) {
        final PointF position = this.position.getValue();
        final PointF anchor = this.anchor.getValue();
        final ScaledPoint scale = this.scale.getValue();
        final float rot = this.rotation.getValue();

        matrix.reset();
        matrix.preTranslate(position.x * progress, position.y * progress);
        matrix.preScale(
                (float) Math.pow(scale.scaleX, progress),
                (float) Math.pow(scale.scaleY, progress)
        );
        matrix.preRotate(rot * progress, anchor.x, anchor.y);

        return matrix;
    }

    /**
     * The listener is attached to each animation that exists, so it hears changes from any of
     * them.
     */
    public void addListener(KeyframeAnimation.Listener listener) {
        anchor.listeners.add(listener);
        position.listeners.add(listener);
        scale.listeners.add(listener);
        rotation.listeners.add(listener);
        opacity.listeners.add(listener);
        if (skew != null) {
            skew.listeners.add(listener);
        }

        if (skewAxis != null) {
            skewAxis.listeners.add(listener);
        }
    }

    public void addAnimations(RenderOptions baseLayer) {
        baseLayer.animations.add(anchor);
        baseLayer.animations.add(position);
        baseLayer.animations.add(scale);
        baseLayer.animations.add(rotation);
        baseLayer.animations.add(opacity);
        if (skew != null) {
            baseLayer.animations.add(skew);
        }
        if (skewAxis != null) {
            baseLayer.animations.add(skewAxis);
        }
    }

    /**
     * Keys are compared by identity, so property must be the same AnimationProperty constant
     * object. The method returns false for unknown keys and for an absent skew or skew axis;
     * otherwise it installs the callback and returns true.
     */
    public <T> boolean applyValueCallback(T property, ValueCallback<T> callback) {
        KeyframeAnimation animation = null;

        if (property == AnimationProperty.ANCHOR_POINT) {
            animation = anchor;
        } else if (property == AnimationProperty.POSITION) {
            animation = position;
        } else if (property == AnimationProperty.SCALE) {
            animation = scale;
        } else if (property == AnimationProperty.ROTATION) {
            animation = rotation;
        } else if (property == AnimationProperty.OPACITY) {
            animation = opacity;
        } else if (property == AnimationProperty.SKEW && skew != null) {
            animation = skew;
        } else if (property == AnimationProperty.SKEW_AXIS && skewAxis != null) {
            animation = skewAxis;
        }

        if (animation == null) {
            return false;
        }

        animation.setValueCallback(callback);
        return true;
    }
}
