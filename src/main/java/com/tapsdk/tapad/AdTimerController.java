/*
 * Counts down an ad's play time with a CountdownTimer driven by lifecycle events and reports to a
 * Listener. A ResumeEvent creates and schedules the timer on first use and reposts it after a
 * pause, a PauseEvent unschedules it, and a DestroyEvent detaches its Handler. finish stops a live
 * countdown, reports the remaining time and then completion, and returns early once it has
 * completed. Ticks are handled by TimerCallback, which is given this controller.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.os.Handler;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;

/**
 * 广告定时器控制器
 * 管理广告播放时长和进度回调
 */
public final class AdTimerController {
    public final Listener listener;
    public final long totalDuration;
    public final AdRequest adRequest;
    public final AdInfo adInfo;

    public CountdownTimer timer;
    public long remainingDuration;
    /**
     * Set to 1 by the constructor and 3 by finish; volatile so a read on another thread sees the
     * latest write.
     */
    public volatile int state;
    public boolean timerPaused;
    public boolean timerStarted;
    public boolean finished = false;

    public boolean paused = false;
    /**
     * Progress marks in milliseconds: 0, 5, 10, 20 and 30 seconds.
     */
    public final HashSet<Long> checkpoints = new HashSet<>(Arrays.asList(0L, 5000L, 10000L, 20000L, 30000L));

    public AdTimerController(Context context, Listener listener, long durationMs, AdRequest adRequest, AdInfo adInfo, TapAdConfig config) {
        new WeakReference<>(context);
        this.listener = listener;
        this.totalDuration = durationMs;
        this.remainingDuration = durationMs;
        this.adRequest = adRequest;
        this.adInfo = adInfo;
        this.state = 1;
        this.timerPaused = false;
        this.timerStarted = false;
    }

    public final void finish() {
        // finished is set only after the listener calls, so a call after a completed finish
        // returns here without notifying the listener again.
        if (finished) return;

        state = 3;

        // A countdown still running (the game ended early) stops, so no later tick writes over the end.
        if (timer != null) {
            timer.running = false;
            if (timer.handler != null) {
                timer.handler.removeCallbacks(timer);
            }
        }

        if (listener != null) {
            listener.onProgress(remainingDuration);
            listener.onComplete(); // 触发onComplete通知外部
        }

        finished = true;
    }

    /**
     * 处理生命周期事件
     */
    public final void handleEvent(AppEvent event) {
        if (event instanceof ResumeEvent) {
            // First resume: the listener gets the current remaining time at once, and a new timer
            // starting from remainingDuration is scheduled for its first tick after
            // intervalMillis.
            if (timer == null) {
                listener.onProgress(remainingDuration);
                CountdownTimer newTimer = new CountdownTimer(remainingDuration);
                timer = newTimer;
                newTimer.listener = new TimerCallback(this);
                if (!newTimer.running) {
                    newTimer.running = true;
                    newTimer.paused = false;
                    newTimer.remainingMillis = newTimer.totalMillis;
                    timerStarted = true;
                    Handler handler = newTimer.handler;
                    if (handler != null) {
                        handler.postDelayed(newTimer, newTimer.intervalMillis);
                    }
                }
            } else if (timer.paused && timer.remainingMillis > 0L) {
                timer.paused = false;
                Handler handler = timer.handler;
                if (handler != null) {
                    handler.post(timer);
                }
            }
        } else if (event instanceof PauseEvent) {
            // Pause affects only a running timer; removing the queued callback stops ticks while
            // remainingMillis keeps its value for the next resume.
            if (timer != null && timer.running) {
                timer.paused = true;
                Handler handler = timer.handler;
                if (handler != null) {
                    handler.removeCallbacks(timer);
                }
            }
        } else if (event instanceof DestroyEvent) {
            if (timer != null) {
                timer.handler.removeCallbacks(timer);
                // With the handler null, later resume and pause events skip posting and removing,
                // so the timer stays stopped.
                timer.handler = null;
            }
        }
    }


    public static final class ResumeEvent extends AppEvent {
    }

    public static final class PauseEvent extends AppEvent {
    }

    public interface Listener {
        void onProgress(long remainingDurationMs);

        void onClose();

        void onComplete();
    }
}
