/*
 * Starts the portrait ad video once the MediaPlayer is prepared. It resumes playback, begins
 * exposure tracking on the portrait banner, applies the owner's sound state to the volume and the
 * icon and reports the video view. It then shows the video surface and pause bubble and fades out
 * the cover image. The bubble and hide listeners it creates receive this object and reach the
 * activity and adInfo through its fields.
 */
package com.tapsdk.tapad.stub.activity;

import android.media.MediaPlayer;
import android.view.View;

import com.tapsdk.tapad.MonitorReporter;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.model.entities.AdInfo;

public final class PortraitPreparedListener implements MediaPlayer.OnPreparedListener {

    /**
     * Read by the pause-bubble listener as well as here.
     */
    public final AdInfo adInfo;
    public final Stub_Standard_Portrait_Activity owner;

    public PortraitPreparedListener(Stub_Standard_Portrait_Activity owner, AdInfo adInfo) {
        this.owner = owner;
        this.adInfo = adInfo;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Must precede resumePlayback so the resume attempt sees playback as wanted.
        owner.playOnResume = true;
        owner.videoPlayer.onPrepared();

        owner.resumePlayback();

        // Exposure tracking is skipped when the ad carries no tracker or exposure tracker.
        if (adInfo.tapADTrackerObject != null && adInfo.tapADTrackerObject.exposureTrackerObject != null) {
            adInfo.tapADTrackerObject.exposureTrackerObject.startTracking(owner.portraitBannerView);
        }

        // soundState 1 means full volume on both channels; any other value mutes both.
        if (owner.soundState == 1) {
            if (owner.videoPlayer != null) {
                owner.videoPlayer.setVolume(1.0f, 1.0f);
            }
        } else {
            if (owner.videoPlayer != null) {
                owner.videoPlayer.setVolume(0.0f, 0.0f);
            }
        }
        // The icon is updated regardless of whether videoPlayer existed to take the volume.
        owner.soundImageView.setImageResource(
                owner.soundState == 1 ? R.drawable.tapad_ic_sound_on : R.drawable.tapad_ic_sound_off
        );

        // Fires the ad's video view monitor URLs with a null second argument and the ad's header
        // wrapper.
        MonitorReporter.trackEventsWithFilter(
                adInfo.videoViewMonitorUrls,
                null,
                adInfo.getVideoViewMonitorHeaderListWrapper()
        );
        owner.videoSurfaceView.setVisibility(View.VISIBLE);
        owner.pausedButtonLayout.setVisibility(View.VISIBLE);
        // The bubble repeats the portrait banner's interaction text.
        owner.pausedButtonLayout.setInteractionText(owner.portraitBannerView.getInteractionText());
        owner.pausedButtonLayout.setBubbleVisibleChangedListener(new PortraitPausedButtonListener(this));
        // Fades the cover over 500 ms, after the surface underneath is already visible; the
        // listener then sets it GONE.
        owner.coverImageView.animate().alpha(0).setDuration(500).setListener(new PortraitHideViewListener(this));
    }
}
