/*
 * Glide request listener whose two callbacks both return false, so Glide goes on with its default
 * handling of the target on success and on failure.
 */
package com.tapsdk.tapad;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public final class ImageLoadListener implements RequestListener<Drawable> {
    /** The splash material whose cover this loads; null elsewhere. */
    public final VideoPlayerState holder;

    public ImageLoadListener(VideoPlayerState holder) {
        this.holder = holder;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        return false;
    }
}
