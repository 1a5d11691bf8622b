package com.tapsdk.tapad;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;

/**
 * Parses a pair of percentages into a scaled point.
 */
public final class PointFParser implements JsonParser {
    public static final PointFParser instance = new PointFParser();

    @Override
    public final Object parse(JsonReader reader, float scale) throws IOException {
        // The values may be wrapped in an array.
        boolean arrayFormat = reader.peek() == JsonToken.BEGIN_ARRAY;
        if (arrayFormat) {
            reader.beginArray();
        }

        float x = (float) reader.nextDouble();
        float y = (float) reader.nextDouble();
        // Values after the first two are skipped so the reader stays balanced for endArray.
        while (reader.hasNext()) {
            reader.skipValue();
        }
        if (arrayFormat) {
            reader.endArray();
        }
        // Inputs are percentages: x = 50 with scale 2 gives 1.0.
        return new ScaledPoint((x / 100) * scale, (y / 100) * scale);
    }
}
