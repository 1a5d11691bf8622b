package com.tapsdk.tapad;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.tapsdk.tapad.internal.ui.views.web.WebViewDialog;
import com.tapsdk.tapad.log.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.InteractionInfo;

/**
 * Opens what an ad's click leads to: its deep link, else its landing page; and an ad's pages (landing, privacy,
 * permissions) in a web dialog over the ad screen, or outside in the browser.
 */
public final class AdActionLauncher {

    private AdActionLauncher() {
    }

    /** The click of the ad's view (fromView) or of its button, by that part's interaction. */
    public static void launch(Activity activity, boolean fromView, AdInfo adInfo, DownloadPresenter presenter) {
        // The view's own interaction is used only when fromView is set and it exists; otherwise
        // the button's is used. With no interaction the click does nothing.
        InteractionInfo info = fromView && adInfo.viewInteractionInfo != null ? adInfo.viewInteractionInfo
                : adInfo.btnInteractionInfo;
        if (info == null) {
            return;
        }
        // The landing page is the fallback both when there is no deep link and when nothing can
        // open it.
        if (!TextUtils.isEmpty(info.deeplinkUrl) && open(activity, info.deeplinkUrl)) {
            // the context of the deep link, for its deeplink_background event
            AppLifecycleTracker tracker = AppLifecycleTracker.getInstance();
            // The five fields are set under the tracker's lock, so a reader holding the same lock
            // sees all of them from one click.
            synchronized (tracker) {
                tracker.requestId = adInfo.trackBackData != null ? adInfo.trackBackData.requestId : null;
                tracker.trackId = adInfo.trackId;
                tracker.deeplinkUrl = info.deeplinkUrl;
                tracker.activityName = activity.getClass().getName();
                tracker.deeplinkTimestamp = System.currentTimeMillis();
            }
            return;
        }
        openUrl(activity, info.landingUrl, adInfo);
    }

    /** The page in a web dialog over the activity; a page that fails to load is opened outside. */
    public static void openUrl(Activity activity, String url, AdInfo adInfo) {
        // Nothing is shown for an empty URL or for a missing or finishing activity.
        if (TextUtils.isEmpty(url) || activity == null || activity.isFinishing()) {
            return;
        }
        WebViewDialog dialog = WebViewDialog.newInstance(url);
        dialog.listener = new ErrorViewCallback(activity, url, dialog);
        dialog.show(activity.getFragmentManager(), "WebViewDialog");
    }

    /** The URL outside the app; false when nothing can open it. */
    public static boolean open(Activity activity, String url) {
        try {
            // NEW_TASK lets the target start in its own task. When no app handles the URL,
            // startActivity throws and this returns false.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (Exception e) {
            TapADLogger.e("AdActionLauncher: can't open " + url, e);
            return false;
        }
    }
}
