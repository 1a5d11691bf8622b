package com.tapsdk.tapad;

/**
 * Single-method callback that receives a banner's click as an ActivationEvent.
 */
public interface ActionCallback {
    void onEvent(ActivationEvent event);
}
