/*
 * Pauses a BaseSplashView's video and both of its countdown tickers while an overlay reward is
 * shown, and resumes them when it closes. Each ticker's running flag decides the action, so a
 * ticker is cancelled only while running and restarted only while stopped. onClosed separately
 * hides the material holder's cover.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.internal.ui.overlay.LottieOverlayHost;

/**
 * 叠加层的暂停/恢复回调。
 *
 * 叠加层显示时暂停视频与倒计时，关闭时恢复。
 */
public final class RewardOverlayCallback implements LottieOverlayHost.HostCallback {

    public final BaseSplashView host;

    public RewardOverlayCallback(BaseSplashView host) {
        this.host = host;
    }

    @Override
    public final void onRewardShown() {
        // 暂停视频并取消计时器
        if (host.materialViewHolder != null) {
            if (host.materialViewHolder.player != null) {
                host.materialViewHolder.player.player.isPlaying();
            }
            host.materialViewHolder.finished.get();
            // Marks the holder stopped before the player is paused; onRewardClosed clears this
            // mark again.
            host.materialViewHolder.stopped = true;
            // 暂停媒体窗内的视频
            try {
                if (host.materialViewHolder != null && host.materialViewHolder.player != null && host.materialViewHolder.player.player.isPlaying()) {
                    host.materialViewHolder.player.pause();
                }
            } catch (Exception e) {
                e.getMessage();
            }
        }
        if (host.countdownHelper != null) {
            CountdownTicker countdown = host.countdownHelper.timer;
            if (countdown != null && countdown.running) {
                // Cancels the timer and records that it is no longer running, leaving
                // remainingTime in place for the resume.
                countdown.timer.cancel();
                countdown.running = false;
            }
        }
        if (host.countdownTimer != null) {
            CountdownTicker countdown = host.countdownTimer.timer;
            if (countdown != null && countdown.running) {
                countdown.timer.cancel();
                countdown.running = false;
            }
        }
    }

    @Override
    public final void onRewardClosed() {
        // 恢复播放
        if (host.materialViewHolder != null) {
            host.materialViewHolder.stopped = false;
            // Playback restarts only when both flags are true, so closing the overlay before the
            // media is prepared only clears the stopped mark.
            if (host.materialViewHolder.finished.get() && host.materialViewHolder.prepared.get()) {
                host.materialViewHolder.tryStartPlayback();
            }
        }
        if (host.countdownHelper != null) {
            CountdownTicker countdown = host.countdownHelper.timer;
            if (countdown != null) {
                if (!countdown.running) {
                    // Resuming builds a new ProgressTimer from remainingTime instead of restarting
                    // the cancelled one, then reports that time through onStart. For example, 3000
                    // ms left at pause gives a fresh 3000 ms timer.
                    countdown.timer = new ProgressTimer(countdown, countdown.remainingTime, host.adInfo);
                    countdown.timer.start();
                    countdown.running = true;
                    countdown.callback.onStart(countdown.remainingTime);
                }
            }
        }
        // countdownTimer is resumed the same way as countdownHelper above.
        if (host.countdownTimer != null) {
            CountdownTicker countdown = host.countdownTimer.timer;
            if (countdown != null) {
                if (!countdown.running) {
                    countdown.timer = new ProgressTimer(countdown, countdown.remainingTime, host.adInfo);
                    countdown.timer.start();
                    countdown.running = true;
                    countdown.callback.onStart(countdown.remainingTime);
                }
            }
        }
    }

    @Override
    public final void onClosed() {
        // 关闭后隐藏覆盖封面
        if (host.materialViewHolder != null) {
            host.materialViewHolder.hideCover();
        }
    }
}
