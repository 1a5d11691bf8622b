package com.tapsdk.tapad.internal.ui.views.banner;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The download window's banner on a landscape screen: the same card, along the bottom of the wider screen.
 */
public class FloatBottomLandscapeBannerView extends FloatBottomPortraitBannerView {

    /**
     * Same layout, binding and download tracking as the portrait banner; only the type differs.
     */
    public FloatBottomLandscapeBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
