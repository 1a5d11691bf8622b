package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.TapAdResp;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the feed loader knows of the ads it handed out: each feed ad with the registry of its loader, and each ad's
 * server object, so that a passive click can rebuild the ad from it. Weak on both sides: a disposed ad drops out.
 */
public final class AdStateRegistry {

    /**
     * WeakReference keeps identity equality, so a fresh reference to the same ad never matches a
     * key. Entries are found by walking the map and calling get(), and every add puts a new entry.
     */
    public static final Map<WeakReference<TapFeedAd>, WeakReference<AdStateRegistry>> feedAdStates =
            new ConcurrentHashMap<>();
    public static final Map<WeakReference<AdInfo>, WeakReference<TapAdResp.AdObject>> adObjects =
            new ConcurrentHashMap<>();

    public void add(TapFeedAd ad, AdInfo adInfo, TapAdResp.AdObject adObject) {
        feedAdStates.put(new WeakReference<>(ad), new WeakReference<>(this));
        adObjects.put(new WeakReference<>(adInfo), new WeakReference<>(adObject));
    }
}
