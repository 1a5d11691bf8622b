package com.tapsdk.tapad;

/**
 * Single-method callback that receives an ActionResult.
 */
public interface ActionCallback {
    void onResult(ActionResult result);
}
