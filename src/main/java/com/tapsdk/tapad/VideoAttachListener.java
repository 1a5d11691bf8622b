package com.tapsdk.tapad;

import android.app.Activity;
import android.view.View;

import com.tapsdk.tapad.internal.feed.views.FeedAdVideoView;

/** Shows the feed ad's overlay on its video view once the view has a window, unless one is shown already. */
public final class VideoAttachListener implements View.OnAttachStateChangeListener {
    public final FeedAd feedAd;
    public final FeedAdVideoView videoView;

    public VideoAttachListener(FeedAd feedAd, FeedAdVideoView videoView) {
        this.feedAd = feedAd;
        this.videoView = videoView;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        // Removed first, so the overlay is tried only on the first attach, even when it is not
        // shown then.
        videoView.removeOnAttachStateChangeListener(this);
        Activity activity = ActivityExclusions.getActivity(videoView.getContext());
        // No overlay over a finishing activity, when the context has no activity, or when one is
        // shown already.
        if (feedAd.overlayController == null && activity != null && !activity.isFinishing()) {
            feedAd.showOverlay(activity, videoView);
        }
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
    }
}
