/*
 * Holds an animation composition's fonts, precomps, images, characters, layers, bounds and frame
 * timing, plus runtime warnings and a performance tracker, and offers lookups over them. The asset
 * fields are public and stay null or zero until assigned; getLayer needs layerMap, and getLayers
 * and toString need layers to be set.
 */
package com.tapsdk.tapad;

import android.graphics.Rect;
import android.util.Log;

import androidx.collection.LongSparseArray;
import androidx.collection.SparseArrayCompat;

import com.airbnb.lottie.LottieImageAsset;
import com.airbnb.lottie.PerformanceTracker;
import com.airbnb.lottie.model.Font;
import com.airbnb.lottie.model.FontCharacter;
import com.airbnb.lottie.model.layer.Layer;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

public final class LayerModel {

  ///lottie_asset_data_start
  public Map<String, Font> fonts;
  public Map<String, List<Layer>> precomps;
  public Map<String, LottieImageAsset> images;
  public SparseArrayCompat<FontCharacter> characters;
  public List<Layer> layers;
  public LongSparseArray<Layer> layerMap;
  public Rect bounds;
  public float frameRate;
  public float startFrame;
  public float endFrame;
  ///lottie_asset_data_end

  //lottie_runtime_data_start
  public final PerformanceTracker performanceTracker = new PerformanceTracker();
  public final HashSet<String> warnings = new HashSet<>();
  //lottie_runtime_data_end

  public float getDurationMs() {
    // Duration is the frame span divided by the frame rate, in milliseconds and truncated to a
    // whole number; for example, frames 0 to 90 at 30 fps give 3000.
    return (long) ((endFrame - startFrame) / frameRate * 1000);
  }

  public Layer getLayer(long id) {
    return layerMap.get(id);
  }

  public void addWarning(String warning) {
    Log.w("LOTTIE", warning);
    // warnings is a set, so a repeated warning is logged each time but stored once.
    warnings.add(warning);
  }

  public List<Layer> getLayers(){
    return layers;
  }

  @Override public String toString() {
    final StringBuilder sb = new StringBuilder("LottieComposition:\n");
    for (Layer layer : layers) {
      sb.append(layer.toString("\t"));
    }
    return sb.toString();
  }
}
