/*
 * Parses a flat list of numbers into a GradientColor. The first stopCount * 4 values are color
 * stops, each given as position, red, green and blue in the 0 to 1 range. Any values after those
 * are read as (position, opacity) pairs and set each stop's alpha by interpolating between the
 * pairs. The input may be a JSON array or bare numbers at the reader's current position.
 */
package com.tapsdk.tapad;

import android.graphics.Color;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

public final class GradientColorReader implements JsonParser {
    /**
     * A value of -1 means the count is inferred from the input. read writes the inferred count
     * back here, so later calls on the same reader reuse it.
     */
    public int stopCount;

    public GradientColorReader(int stopCount) {
        this.stopCount = stopCount;
    }

    @Override
    public final Object read(JsonReader jsonReader, float scale) throws IOException {
        int k;
        ArrayList<Float> values = new ArrayList<>();
        boolean isArray = jsonReader.peek() == JsonToken.BEGIN_ARRAY;
        if (isArray) {
            jsonReader.beginArray();
        }
        while (jsonReader.hasNext()) {
            values.add(Float.valueOf((float) jsonReader.nextDouble()));
        }
        if (isArray) {
            jsonReader.endArray();
        }
        if (this.stopCount == -1) {
            // Integer division drops the leftovers. For example, 10 values give 2 stops, and the
            // last 2 values become one opacity pair.
            this.stopCount = values.size() / 4;
        }
        float[] positions = new float[this.stopCount];
        int[] colors = new int[this.stopCount];
        int red = 0;
        int green = 0;
        // Each color stop is stored as four values: position, red, green, blue
        for (int index = 0; index < this.stopCount * 4; index++) {
            int stop = index / 4;
            double value = (double) values.get(index).floatValue();
            int component = index % 4;
            if (component != 0) {
                if (component != 1) {
                    if (component != 2) {
                        if (component == 3) {
                            // Each component is scaled by 255 and truncated, so 0.5 becomes 127.
                            // Alpha is fixed at 255 here and may be replaced by the opacity pass
                            // below.
                            colors[stop] = Color.argb(255, red, green, (int) (value * 255.0d));
                        }
                    } else {
                        green = (int) (value * 255.0d);
                    }
                } else {
                    red = (int) (value * 255.0d);
                }
            } else {
                positions[stop] = (float) value;
            }
        }
        GradientColor gradientColor = new GradientColor(positions, colors);
        double[] opacityPositions = null;
        double[] opacities = null;
        int extra = values.size() - (this.stopCount * 4);
        if (extra > 1) {
            // An odd leftover drops its final value: 5 extra values give 2 opacity pairs, and a
            // single one gives none, so no opacity is applied.
            int opacityCount = extra / 2;
            double[] readPositions = new double[opacityCount];
            double[] readOpacities = new double[opacityCount];
            int j = 0;
            // The remaining values are pairs of opacity position and opacity
            for (int index = this.stopCount * 4; index < this.stopCount * 4 + opacityCount * 2; index++) {
                // The opacity section starts at stopCount * 4, which is always even. Even indexes
                // are therefore positions and odd ones are opacities.
                if (index % 2 == 0) {
                    readPositions[j] = (double) values.get(index).floatValue();
                } else {
                    readOpacities[j] = (double) values.get(index).floatValue();
                    j++;
                }
            }
            opacities = readOpacities;
            opacityPositions = readPositions;
        }
        if (opacities != null) {
            for (k = 0; k < gradientColor.colors.length; k++) {
                int color = gradientColor.colors[k];
                double position = (double) gradientColor.positions[k];
                // The default alpha is the last opacity, which a color keeps when its position
                // lies beyond every opacity position. With a single opacity pair the loop never
                // runs, so every color takes that one opacity.
                double alpha = opacities[opacities.length - 1] * 255.0d;
                int i = 1;
                while (true) {
                    if (i >= opacities.length) {
                        break;
                    }
                    double prevPosition = opacityPositions[i - 1];
                    double nextPosition = opacityPositions[i];
                    if (nextPosition >= position) {
                        double prevOpacity = opacities[i - 1];
                        // Linear interpolation: at position 0.5 between opacity stops (0, 1.0) and
                        // (1, 0.0), alpha is 0.5 * 255 = 127 once truncated. A color before the
                        // first opacity position keeps the first opacity (the fraction is clamped).
                        double fraction = Math.max(0d, Math.min(1d, (position - prevPosition) / (nextPosition - prevPosition)));
                        alpha = ((opacities[i] - prevOpacity) * fraction + prevOpacity) * 255.0d;
                        break;
                    }
                    i++;
                }
                gradientColor.colors[k] = Color.argb((int) alpha, Color.red(color), Color.green(color), Color.blue(color));
            }
        }
        return gradientColor;
    }
}
