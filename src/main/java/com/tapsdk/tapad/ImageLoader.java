package com.tapsdk.tapad;

import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public final class ImageLoader {
    /**
     * The view tag holds the last requested URL so repeated loads of the same URL are skipped.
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
        // The tag is set before loading and never reset when loading ends. A repeated URL is
        // therefore skipped whatever happened to the earlier load.
        if (tagUrl instanceof String && url.equals(tagUrl)) {
            return;
        }

        imageView.setTag(TAG_IMAGE_URL, url);

        Glide.with(imageView).load(url).disallowHardwareConfig()
                .into(imageView);
    }

    public static void loadImage(ImageView imageView, String url, BlurTransformation blurTransformation) {
        if (TextUtils.isEmpty(url)) {
            imageView.setTag(TAG_IMAGE_URL, null);
            Glide.with(imageView).clear(imageView);
            return;
        }

        Object tagUrl = imageView.getTag(TAG_IMAGE_URL);
        // Blurred and plain loads share one tag, so the same URL with a blur is skipped if it was
        // already requested.
        if (tagUrl instanceof String && url.equals(tagUrl)) {
            return;
        }

        imageView.setTag(TAG_IMAGE_URL, url);

        Glide.with(imageView).load(url)
                .apply(RequestOptions.bitmapTransform(blurTransformation)).disallowHardwareConfig()
                .into(imageView);
    }
}
