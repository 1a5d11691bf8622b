package com.tapsdk.tapad;

/** A hook that the media sets through {@link ITapAd#preJump}; the SDK keeps it in {@link HookRegistry}. */
public interface MediaPreConversionHook {
}
