package com.tapsdk.tapad;

import android.content.Context;
import android.os.CountDownTimer;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The reward countdown of a reward video screen. States (RewardStates): 1 at the start (no skip), 2 once it counts
 * (a skip asks first), 3 END, 5 when the countdown is over and the end page shows (the button closes). Resume starts
 * or continues a RewardCountDownTimer over the time left, pause and destroy stop it keeping that time; the reward
 * comes when the incentive time has run, and the end of the countdown finishes it.
 */
public final class RewardController {
    public final RewardCountDownListener listener;
    public final AdRequest adRequest;
    public final AdInfo adInfo;
    public final long totalMillis;
    /** How much of the countdown must have run for the end of the video to finish it. */
    public final long requiredMillis;
    public volatile long remainingMillis;
    public volatile int state = 1;
    public boolean rewarded = false;
    public boolean videoCompleted = false;
    public boolean countDownFinished = false;
    public boolean videoFinished = false;
    public boolean preloadRequested = false;
    /** The played times (ms) at which the video view monitor URLs are reported. */
    public final Set<Long> reportPoints = new HashSet<>(Arrays.asList(0L, 5000L, 10000L, 20000L, 30000L));
    /**
     * Non-null only while a countdown runs; resume uses this to refuse a second timer.
     */
    public CountDownTimer countDownTimer;

    public RewardController(Context context, RewardCountDownListener listener, int durationMillis, AdRequest adRequest,
            AdInfo adInfo, TapAdConfig config) {
        this.listener = listener;
        this.totalMillis = durationMillis;
        this.remainingMillis = durationMillis;
        // The required time is the whole duration, the same as the time left at the start.
        this.requiredMillis = durationMillis;
        this.adRequest = adRequest;
        this.adInfo = adInfo;
    }

    /**
     * Runs at most once: the flag makes later calls no-ops. The timer is cancelled first, so no
     * tick follows state 5.
     */
    public void finishCountDown() {
        if (countDownFinished) {
            return;
        }
        cancelTimer();
        countDownFinished = true;
        state = 5;
        listener.onFinished();
        listener.onComplete();
    }

    /** Starts the countdown over the time left, unless it runs or is over. */
    public void resume() {
        // A resume while a timer runs, or after the end, does nothing, so two timers never run at
        // once.
        if (countDownFinished || countDownTimer != null) {
            return;
        }
        // The listener sees the time left at once, also when resuming after a pause.
        listener.onTick(remainingMillis);
        countDownTimer = new RewardCountDownTimer(this, remainingMillis).start();
    }

    public void dispatch(AppEvent event) {
        if (event instanceof ResumeEvent || event instanceof OverlayResumeEvent) {
            // Only state 1 moves to 2; a resume in state 3 or 5 leaves the state alone.
            if (state == 1) {
                state = 2;
            }
            resume();
        } else if (event instanceof PauseEvent || event instanceof DestroyEvent) {
            // Cancelling keeps remainingMillis as the last tick left it, so the next resume
            // continues from there.
            cancelTimer();
        }
    }

    private void cancelTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    public interface RewardCountDownListener {
        void onRewarded();

        void onTick(long remainingTime);

        /** The countdown is over: the end page. */
        void onFinished();

        void onComplete();
    }

    public static final class PauseEvent extends AppEvent {
    }

    public static final class ResumeEvent extends AppEvent {
    }

    /** Resume while an overlay holds the video: only the countdown goes on. */
    public static final class OverlayResumeEvent extends AppEvent {
    }
}
