package com.tapsdk.tapad;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

public final class ImageLoader {
    /**
     * The view tag holds the last requested URL (marked for a blurred load) so repeated loads of
     * the same URL are skipped.
     */
    public static final int TAG_IMAGE_URL = R.id.tapad_tag_image_url;

    public static void loadImage(ImageView imageView, String url) {
        if (TextUtils.isEmpty(url)) {
            // An empty URL resets the tag, so the next non-empty URL always loads.
            imageView.setTag(TAG_IMAGE_URL, null);
            Glide.with(imageView).clear(imageView);
            return;
        }

        Object tagUrl = imageView.getTag(TAG_IMAGE_URL);
        // The tag is set before loading and reset when the load fails, so a repeated URL is
        // skipped only while it loads or once it has loaded.
        if (tagUrl instanceof String && url.equals(tagUrl)) {
            return;
        }

        imageView.setTag(TAG_IMAGE_URL, url);

        Glide.with(imageView).load(url).disallowHardwareConfig()
                .listener(resetTagOnFailure(imageView))
                .into(imageView);
    }

    public static void loadImage(ImageView imageView, String url, BlurTransformation blurTransformation) {
        if (TextUtils.isEmpty(url)) {
            imageView.setTag(TAG_IMAGE_URL, null);
            Glide.with(imageView).clear(imageView);
            return;
        }

        Object tagUrl = imageView.getTag(TAG_IMAGE_URL);
        // A blurred load is tagged apart from a plain one, so the same URL with a blur still loads
        // after a plain load of it.
        String blurredUrl = "blur:" + url;
        if (tagUrl instanceof String && blurredUrl.equals(tagUrl)) {
            return;
        }

        imageView.setTag(TAG_IMAGE_URL, blurredUrl);

        Glide.with(imageView).load(url)
                .apply(RequestOptions.bitmapTransform(blurTransformation)).disallowHardwareConfig()
                .listener(resetTagOnFailure(imageView))
                .into(imageView);
    }

    /** A failed load resets the view's tag, so a later request of the same URL loads again. */
    private static RequestListener<Drawable> resetTagOnFailure(ImageView imageView) {
        return new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                imageView.setTag(TAG_IMAGE_URL, null);
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        };
    }
}
