/*
 * Static helpers that read a float or a scaled PointF from an android.util.JsonReader, accepting a
 * bare number, an array or, for points, an {"x","y"} object.
 */
package com.tapsdk.tapad;

import android.graphics.PointF;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;

/**
 * Reads float values and points from JSON.
 */
public final class KeyframeJsonParser {

  /**
   * For an array only the first element is used and the rest is skipped, e.g. [0.5, 9] gives 0.5;
   * any other token type, such as a string, throws IllegalArgumentException.
   */
  public static float readFloat(JsonReader reader) throws IOException {
    JsonToken valueToken = reader.peek();
    switch (valueToken) {
      case NUMBER:
        return (float) reader.nextDouble();
      case BEGIN_ARRAY:
        reader.beginArray();
        float val = (float) reader.nextDouble();
        while (reader.hasNext()) {
          reader.skipValue();
        }
        reader.endArray();
        return val;
      default:
        throw new IllegalArgumentException("Unknown value for token of type " + valueToken);
    }
  }

  /**
   * Both coordinates are multiplied by scale, e.g. [3, 4] with scale 2 gives (6, 8).
   */
  public static PointF readPoint(JsonReader reader, float scale) throws IOException {
    switch (reader.peek()) {
      case NUMBER:
        // This case expects a reader already inside an array: it reads two numbers, skips what is
        // left, and the caller must close the array.
        float x = (float) reader.nextDouble();
        float y = (float) reader.nextDouble();
        while (reader.hasNext()) {
          reader.skipValue();
        }
        return new PointF(x * scale, y * scale);
      case BEGIN_ARRAY:
        reader.beginArray();
        float point1 = (float) reader.nextDouble();
        float point2 = (float) reader.nextDouble();
        // Extra elements after the first two, e.g. a third coordinate, are skipped before the
        // array is closed.
        while (reader.peek() != JsonToken.END_ARRAY) {
          reader.skipValue();
        }
        reader.endArray();
        return new PointF(point1 * scale, point2 * scale);
      case BEGIN_OBJECT:
        reader.beginObject();
        // A missing x or y stays 0; each one goes through readFloat, so {"x":[1],"y":2} also
        // works.
        float xF = 0;
        float yF = 0;
        while (reader.hasNext()) {
          switch (reader.nextName()) {
            case "x":
              xF = readFloat(reader);
              break;
            case "y":
              yF = readFloat(reader);
              break;
            default:
              reader.skipValue();
          }
        }
        reader.endObject();
        return new PointF(xF * scale, yF * scale);
      default:
        throw new IllegalArgumentException("Unknown point starts with " + reader.peek());
    }
  }
}
