/*
 * Reads one JSON object describing a text style and returns it as a ShapeLayerData, through one
 * shared instance that keeps no state. Recognized keys set the text, font, size, justification,
 * tracking, line height and spacing, fill and stroke colors, stroke width and a fill-on-top flag.
 * Every other key's value is skipped, so extra fields do not stop parsing.
 */
package com.tapsdk.tapad;

import android.graphics.Color;
import android.util.JsonReader;

import java.io.IOException;

public final class ShapeLayerJsonParser implements JsonParser {

    public static final ShapeLayerJsonParser INSTANCE = new ShapeLayerJsonParser();

    @Override
    public final Object parse(JsonReader reader, float progress) throws IOException {
        int fillColor, strokeColor, tracking, justification;
        double fontSizePx, lineHeightPx, lineHeightSpacing, strokeWidthPx;
        String fillText, fontFamily;
        boolean fillOnTop;

        // These defaults hold for any key absent from the object: null strings, zero numbers and
        // colors, and fill-on-top true.
        fillText = fontFamily = null;
        fontSizePx = lineHeightPx = lineHeightSpacing = strokeWidthPx = 0;
        fillColor = strokeColor = justification = tracking = 0;
        fillOnTop = true;

        reader.beginObject();
        while (reader.hasNext()) {
            // Every branch either reads or skips exactly one value, which keeps the reader
            // positioned on the next name.
            switch (reader.nextName()) {
                case "t":
                    fillText = reader.nextString();
                    break;
                case "fc":
                    reader.beginArray();
                    // Components are scaled from fractions to 0–255 by truncation. For example,
                    // [1.0, 0.5, 0.0] gives 255, 127, 0, because 0.5 * 255 = 127.5 truncates to
                    // 127.
                    int fillR = (int) (reader.nextDouble() * 255);
                    int fillG = (int) (reader.nextDouble() * 255);
                    int fillB = (int) (reader.nextDouble() * 255);
                    // Any fourth or later entry is skipped so that endArray succeeds. The alpha
                    // passed to Color.argb is fixed at 255 regardless of those entries.
                    while (reader.hasNext()) {
                        reader.skipValue();
                    }
                    reader.endArray();
                    fillColor = Color.argb(255, fillR, fillG, fillB);
                    break;
                case "of":
                    fillOnTop = reader.nextBoolean();
                    break;
                case "f":
                    fontFamily = reader.nextString();
                    break;
                case "s":
                    fontSizePx = reader.nextDouble();
                    break;
                case "j":
                    // Justification and tracking use nextInt, which throws if the JSON holds a
                    // fractional number such as 1.5.
                    justification = reader.nextInt();
                    break;
                case "tr":
                    tracking = reader.nextInt();
                    break;
                case "ls":
                    lineHeightSpacing = reader.nextDouble();
                    break;
                case "lh":
                    lineHeightPx = reader.nextDouble();
                    break;
                case "sw":
                    strokeWidthPx = reader.nextDouble();
                    break;
                case "sc":
                    reader.beginArray();
                    // Stroke color follows the same truncating 0–255 scaling and ignores extra
                    // entries, as fill color does.
                    int strokeR = (int) (reader.nextDouble() * 255);
                    int strokeG = (int) (reader.nextDouble() * 255);
                    int strokeB = (int) (reader.nextDouble() * 255);
                    while (reader.hasNext()) {
                        reader.skipValue();
                    }
                    reader.endArray();
                    strokeColor = Color.argb(255, strokeR, strokeG, strokeB);
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();

        return new ShapeLayerData(fillText, fontFamily, fontSizePx, justification, tracking, lineHeightPx, lineHeightSpacing, fillColor, strokeColor, strokeWidthPx, fillOnTop);
    }
}
