/*
 * Keyframe animation base whose keyframe type and output value type are both T.
 */
package com.tapsdk.tapad;

import java.util.List;

public abstract class KeyframeAnimation<T> extends BaseKeyframeAnimation<T, T> {
   public KeyframeAnimation(List<? extends Keyframe<T>> keyframes) {
      super(keyframes);
   }
}
