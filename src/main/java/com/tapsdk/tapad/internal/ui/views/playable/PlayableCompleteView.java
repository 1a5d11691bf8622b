package com.tapsdk.tapad.internal.ui.views.playable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.internal.ui.views.banner.NewRewardCompleteBannerView;

/**
 * The playable screen's end page: the reward video's end card (the app, its button and the download's progress).
 */
public class PlayableCompleteView extends FrameLayout {

    public final NewRewardCompleteBannerView bannerView;

    public PlayableCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Built in code with no attributes and left visible, so a bind on it fills it in at once
        // rather than waiting for a rebind.
        bannerView = new NewRewardCompleteBannerView(context, null);
        addView(bannerView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.CENTER));
    }

    /**
     * Progress first, then the ring's visibility, as NewRewardCompleteBannerView.updateProgress
     * takes them.
     */
    public void setProgress(float progress, int visibility, boolean paused) {
        bannerView.updateProgress(progress, visibility, paused);
    }

    /** The button's visibility. */
    public void setState(int visibility) {
        bannerView.interactionView.setVisibility(visibility);
    }

    /** The button's text for the download's state. */
    public void refresh() {
        // Leaves the text alone until the banner has been bound.
        bannerView.updateViews();
    }
}
