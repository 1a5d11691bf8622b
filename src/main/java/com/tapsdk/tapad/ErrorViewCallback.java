/*
 * Listens to an ADWebView and, when a page fails to load, opens the stored URL for the activity
 * through AdActionLauncher and then dismisses the web dialog. Start, finish and progress events
 * are ignored.
 */
package com.tapsdk.tapad;

import android.app.Activity;

import com.tapsdk.tapad.internal.ui.views.web.ADWebView;
import com.tapsdk.tapad.internal.ui.views.web.WebViewDialog;

import java.util.Collections;

public final class ErrorViewCallback implements ADWebView.WebViewListener {
    public final Activity activity;
    public final String url;
    public final WebViewDialog dialog;

    public ErrorViewCallback(Activity activity, String url, WebViewDialog dialog) {
        this.activity = activity;
        this.url = url;
        this.dialog = dialog;
    }

    @Override
    public final void onPageStarted() {
    }

    @Override
    public final void onPageFinished(String url) {
    }

    @Override
    public final void onPageProgress(String url) {
    }

    @Override
    public final void onPageError(String url) {
        try {
            // Uses the URL given at construction, not the one passed to this callback, so the
            // fallback always opens the original link.
            AdActionLauncher.open(activity, this.url);
            // Dismissing with state loss allowed avoids an exception if the activity has already
            // saved its state.
            dialog.dismissAllowingStateLoss();
        } catch (Throwable t) {
            // Failures are reported, not rethrown; if opening throws, the dismiss is skipped and
            // the dialog stays shown.
            ErrorReporter.report(ErrorCode.FAIL_TO_SHOW_ERROR_VIEW, t, Collections.emptyMap());
        }
    }
}
