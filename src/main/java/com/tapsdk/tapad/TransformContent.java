/*
 * Builds scale, rotation and opacity float animations from a layer's transform data, registers all
 * three with the given RenderOptions, and listens to each, relaying every update to the listeners
 * in its own list. It adds no drawable content of its own, since updateContents is empty.
 */
package com.tapsdk.tapad;

import java.util.ArrayList;
import java.util.List;

public final class TransformContent implements ContentRenderer, KeyframeAnimation.UpdateListener {
   public final FloatAnimation scaleAnimation;
   public final FloatAnimation rotationAnimation;
   public final FloatAnimation opacityAnimation;
   public final ArrayList listeners = new ArrayList<>();
   public final int index;

   public TransformContent(RenderOptions animation, TransformData layer) {
      // Dereferences layer first, so a null layer fails with a NullPointerException before any
      // animation is created.
      layer.getClass();
      this.index = layer.getIndex();
      
      this.scaleAnimation = (FloatAnimation) layer.getScale().createAnimation();
      this.rotationAnimation = (FloatAnimation) layer.getRotation().createAnimation();
      this.opacityAnimation = (FloatAnimation) layer.getOpacity().createAnimation();
      
      animation.addAnimation(this.scaleAnimation);
      animation.addAnimation(this.rotationAnimation);
      animation.addAnimation(this.opacityAnimation);
      this.scaleAnimation.addUpdateListener(this);
      this.rotationAnimation.addUpdateListener(this);
      this.opacityAnimation.addUpdateListener(this);
   }

   @Override
   public final void notifyListeners() {
      int i = 0;
      // Walks the listeners by index in insertion order, calling each once per update.
      while (i < listeners.size()) {
         ((KeyframeAnimation.UpdateListener) listeners.get(i)).notifyListeners();
         ++i;
      }
   }

   @Override
   public final void updateContents(List<ContentRenderer> addedContents, List<ContentRenderer> contentsToRemove) {
   }
}
