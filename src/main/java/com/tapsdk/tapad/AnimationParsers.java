/*
 * Builds animatable values from a JSON reader by handing KeyframeParser a value parser together
 * with either DisplayUtils.getScale() or 1f as its scale argument. Float animations get the
 * display scale only when isDp is set, vector animations always get it, and scale animations never
 * do.
 */
package com.tapsdk.tapad;

import android.util.JsonReader;

import java.io.IOException;

public final class AnimationParsers {

    /**
     * Parse a float animation from JSON.
     */
    public static AnimatableFloat parseFloatAnimation(
            JsonReader reader, LayerModel composition, boolean isDp) throws IOException {
        float scale = isDp ? DisplayUtils.getScale() : 1f;
        return new AnimatableFloat(KeyframeParser.parse(
                scale, reader, composition, FloatValueParser.PARSER));
    }

    /**
     * Parse a vector/point animation from JSON.
     */
    public static AnimatableVectorValue parseVectorAnimation(
            JsonReader reader, LayerModel composition) throws IOException {
        return new AnimatableVectorValue(KeyframeParser.parse(
                DisplayUtils.getScale(), reader, composition, PointParser.PARSER));
    }

    /**
     * Parse a scale animation from JSON.
     */
    public static AnimatableScaleValue parseScaleAnimation(
            JsonReader reader, LayerModel composition) throws IOException {
        // Scale animations always pass 1.0f, never the display scale that vector animations pass.
        return new AnimatableScaleValue(KeyframeParser.parse(
                1.0f, reader, composition, ScaleValueParser.PARSER));
    }
}
