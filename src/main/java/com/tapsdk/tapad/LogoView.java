package com.tapsdk.tapad;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/** The host's logo at the splash's top left (TapAdConfig.splashLogoBitmap); empty when the host gives none. */
public final class LogoView extends ImageView {

    public LogoView(Context context) {
        super(context);
        // FIT_START keeps the image's aspect ratio and pins it to the top left.
        setScaleType(ScaleType.FIT_START);
    }

    public void setLogoBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap);
    }
}
