package com.tapsdk.tapad;

import android.graphics.Rect;
import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

public final class LayerModel {

  ///lottie_asset_data_start
  public Map<String, FontData> fonts;
  public Map<String, List<LayerData>> precomps;
  public Map<String, ImageAssetData> images;
  public c.c.h<FontCharData> characters;
  public List<LayerData> layers;
  public c.c.d_2<LayerData> layerMap;
  public Rect bounds;
  public float frameRate;
  public float startFrame;
  public float endFrame;
  ///lottie_asset_data_end

  //lottie_runtime_data_start
  public final RenderPerformanceTracker performanceTracker = new RenderPerformanceTracker();
  public final HashSet<String> warnings = new HashSet<>();
  //lottie_runtime_data_end

  public float getDurationMs() {
    // Frames divided by frames per second, in milliseconds. For example, frames 0 to 90 at 30 fps
    // give 3000.
    return (long) ((endFrame - startFrame) / frameRate * 1000);
  }

  public LayerData getLayer(long id) {
    return layerMap.e(id);
  }

  /**
   * Every warning is logged, but the set stores each distinct text once.
   */
  public void addWarning(String warning) {
    Log.w("LOTTIE", warning);
    warnings.add(warning);
  }

  public List<LayerData> getLayers(){
    return layers;
  }

  @Override public String toString() {
    final StringBuilder sb = new StringBuilder("LottieComposition:\n");
    for (LayerData layer : layers) {
      sb.append(layer.toString("\t"));
    }
    return sb.toString();
  }
}
