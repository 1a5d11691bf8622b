/*
 * Glide listener for a banner's avatar load. Both methods return false, so Glide still passes the
 * image or the failure on to its target as usual.
 */
package com.tapsdk.tapad;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.tapsdk.tapad.internal.ui.views.banner.BaseBannerView;
import com.tapsdk.tapad.log.TapADLogger;

/** The load of a banner's app icon: a failure is logged, and the avatar keeps its default icon. */
public final class AvatarLoadListener implements RequestListener<Drawable> {
    public final BaseBannerView bannerView;

    public AvatarLoadListener(BaseBannerView bannerView) {
        this.bannerView = bannerView;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        // Only the failed model is logged. The exception itself is not passed to the logger.
        TapADLogger.e("avatar load failed: " + model);
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource,
            boolean isFirstResource) {
        // Returning false lets Glide set the loaded drawable on the target itself.
        return false;
    }
}
