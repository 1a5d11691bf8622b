package com.tapsdk.tapad;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helper class for creating pinned shortcuts from sdk.
 */
@TargetApi(26)
public final class ShortcutHelper {

    /**
     * Checks if the launcher supports pinned shortcuts.
     *
     * @param context App context
     * @return true if pinned shortcuts are supported
     */
    public static boolean isPinShortcutSupported(Context context) {
        try {
            ShortcutManager sm = context.getSystemService(ShortcutManager.class);
            // Any failure, including a missing system service, is treated as not supported rather
            // than thrown.
            return sm != null && sm.isRequestPinShortcutSupported();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Requests a pinned shortcut using ShortcutManager. Requires API 26+ and a default launcher that supports it.
     *
     * @param context  App context
     * @param info     Shortcut info bean
     * @param success  Optional callback triggered when the user accepts the shortcut (API 26+)
     * @return true if request has been issued; false if unsupported
     */
    public static boolean requestPinShortcut(Context context, ShortcutPinInfo info, IntentSender success) throws PackageManager.NameNotFoundException {
        ShortcutManager sm = context.getSystemService(ShortcutManager.class);
        if (sm == null) return false;

        ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, info.shortcutId)
                .setShortLabel(info.shortLabel)
                .setIntent(new Intent(info.launchIntent));

        // Icon
        Icon icon = null;
        ShortcutIcon si = info.icon;
        if (si instanceof ShortcutIcon.BitmapIcon) {
            icon = Icon.createWithBitmap(((ShortcutIcon.BitmapIcon) si).bitmap);
        } else if (si instanceof ShortcutIcon.ResourceIcon) {
            ShortcutIcon.ResourceIcon r = (ShortcutIcon.ResourceIcon) si;
            Context ctx = context;
            // Resources owned by another package need that package's context. createPackageContext
            // throws NameNotFoundException if the package is absent, and the caller receives it.
            if (!TextUtils.isEmpty(r.packageName) && !r.packageName.equals(context.getPackageName())) {
                ctx = context.createPackageContext(r.packageName, 0);
            }
            icon = Icon.createWithResource(ctx, r.resId);
        } else {
            // Only bitmap and resource icons are supported. A null icon also ends up here.
            throw new IllegalArgumentException("Unsupported shortcut icon type.");
        }
        builder.setIcon(icon);

        if (!TextUtils.isEmpty(info.longLabel)) {
            builder.setLongLabel(info.longLabel);
        }
        if (!TextUtils.isEmpty(info.disabledMessage)) {
            builder.setDisabledMessage(info.disabledMessage);
        }

        // Categories
        Set<String> categories = null;
        if (info.categories != null) {
            // The copy removes duplicate categories. An empty set is not passed to the builder.
            categories = new HashSet<>(info.categories);
        }
        if (categories != null && !categories.isEmpty()) {
            builder.setCategories(categories);
        }

        ShortcutInfo shortcut = builder.build();
        // Returns whether the request was sent, not whether the user accepted. Acceptance is
        // signalled only through the success IntentSender.
        return sm.requestPinShortcut(shortcut, success);
    }

    /**
     * Checks if a pinned shortcut with the same id already exists.
     *
     * @param context App context
     * @param id  Shortcut id to check
     * @return true if pinned shortcut exists
     */
    public static boolean hasPinnedShortcut(Context context, String id) {
        try {
            ShortcutManager sm = context.getSystemService(ShortcutManager.class);
            if (sm == null) return false;
            List<ShortcutInfo> pinned = sm.getPinnedShortcuts();
            for (ShortcutInfo si : pinned) {
                // id.equals puts the null risk on id: a null id throws, is caught, and yields
                // false.
                if (id.equals(si.getId())) return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

}
