/*
 * A Glide target that ends an icon load by asking the ShortcutPinner to pin the shortcut intent.
 * On success it pins with a bitmap icon built from the loaded image, and on failure with the app
 * icon spec given up front.
 */
package com.tapsdk.tapad;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * Pins with the ad's icon once it is loaded, or with the app icon when it cannot be.
 */
public final class IconLoadTarget extends CustomTarget<Bitmap> {
    public final ShortcutPinner pinner;
    public final Intent intent;
    public final ShortcutIcon.IconSpec appIcon;

    public IconLoadTarget(ShortcutPinner pinner, Intent intent, ShortcutIcon.IconSpec appIcon) {
        this.pinner = pinner;
        this.intent = intent;
        this.appIcon = appIcon;
    }

    @Override
    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
        pinner.requestPin(intent, new ShortcutIcon.BitmapIcon(resource));
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        pinner.requestPin(intent, appIcon);
    }

    /**
     * The bitmap is handed straight to the pinner and no field holds it, so nothing needs clearing
     * here.
     */
    @Override
    public void onLoadCleared(Drawable placeholder) {
    }
}
