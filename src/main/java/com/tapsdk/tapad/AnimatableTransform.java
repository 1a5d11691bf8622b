/*
 * Bundles the seven animatable properties of a transform (anchor, position, scale, rotation, skew,
 * opacity, start opacity) as final references handed out by getters. createContent wraps the whole
 * object in a TransformHolder, which is how these values leave the class; createAnimation returns
 * null.
 */
package com.tapsdk.tapad;

import android.graphics.PointF;

public final class AnimatableTransform implements ShapeFactory {

    private final AnimatableAnchor anchor;
    private final AnimatableScale scale;
    private final AnimatableValue<PointF, PointF> position;
    private final AnimatableFloat rotation;
    private final AnimatableScaleValue skew;

    //opacity 和 startOpacity
    private final AnimatableFloat opacity;
    private final AnimatableFloat startOpacity;

    /**
     * Passes a second AnimatableAnchor as the position, so a default transform's position is a
     * separate anchor instance; opacity and startOpacity get distinct AnimatableFloat objects.
     */
    public AnimatableTransform(){
        this(new AnimatableAnchor(),
                new AnimatableAnchor(),
                new AnimatableScale(),
                new AnimatableFloat(),
                new AnimatableScaleValue(),
                new AnimatableFloat(),
                new AnimatableFloat());
    }

    public AnimatableTransform(AnimatableAnchor anchor,
                        AnimatableValue<PointF, PointF> position,
                        AnimatableScale scale,
                        AnimatableFloat rotation,
                        AnimatableScaleValue skew,
                        AnimatableFloat opacity,
                        AnimatableFloat startOpacity){
        this.anchor = anchor;
        this.position = position;
        this.scale = scale;
        this.rotation = rotation;
        this.skew = skew;
        this.opacity = opacity;
        this.startOpacity = startOpacity;
    }

    /**
     * Each call returns a new TransformHolder bound to this same transform, so all holders see the
     * same property objects.
     */
    public TransformHolder createContent() {
        return new TransformHolder(this);
    }

    public AnimatableAnchor getAnchor() {
        return anchor;
    }

    public AnimatableFloat getStartOpacity() {
        return startOpacity;
    }

    public AnimatableScaleValue getSkew() {
        return skew;
    }

    public AnimatableValue<PointF, PointF> getPosition() {
        return position;
    }

    public AnimatableFloat getRotation() {
        return rotation;
    }

    public AnimatableScale getScale() {
        return scale;
    }

    public AnimatableFloat getOpacity() {
        return opacity;
    }

    /**
     * Returns null for a transform, whatever composition and context are given.
     */
    @Override
    public AnimationContent createAnimation(AnimationComposition composition, AnimationContext animationContext) {
        return null;
    }
}
