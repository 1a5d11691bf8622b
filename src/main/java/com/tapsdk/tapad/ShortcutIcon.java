package com.tapsdk.tapad;

import android.graphics.Bitmap;

/**
 * The icon of a pinned shortcut: a bitmap, or a drawable resource of a package.
 */
public abstract class ShortcutIcon {

    /**
     * Throws IllegalArgumentException when the icon cannot be drawn.
     */
    public abstract void validate();

    /**
     * The bitmap is held as given and checked only by validate(), so a recycle after validation
     * goes unnoticed here.
     */
    public static class BitmapIcon extends ShortcutIcon {
        public final Bitmap bitmap;

        public BitmapIcon(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public void validate() {
            // A recycled bitmap can no longer be drawn, so it is rejected the same way as a null
            // one.
            if (bitmap == null || bitmap.isRecycled()) {
                throw new IllegalArgumentException("Shortcut icon bitmap must not be null or recycled.");
            }
        }
    }

    /**
     * A null package name means this app's own resources.
     */
    public static class ResourceIcon extends ShortcutIcon {
        public final String packageName;
        public final int resId;

        public ResourceIcon(String packageName, int resId) {
            this.packageName = packageName;
            this.resId = resId;
        }

        @Override
        public void validate() {
            // Android never hands out resource id 0, so it means no icon. The package name is not
            // checked.
            if (resId == 0) {
                throw new IllegalArgumentException("Shortcut icon resource must not be 0.");
            }
        }
    }

    /**
     * The app icon, used when the ad's icon cannot be loaded.
     */
    public static final class IconSpec extends ResourceIcon {
        public IconSpec(String packageName, int resId) {
            super(packageName, resId);
        }
    }
}
