/*
 * A banner that, once given a RewardConfig, slides down from the top after an optional delay,
 * vibrates for a limited time and hides itself after an optional delay. The config must be set
 * before show(), which wires up click forwarding and schedules slideIn. slideIn animates the top
 * margin, starts the vibration and schedules the hide. The vibration state (vibrating,
 * vibrateDuration, lastVibrateTime) is shared by startVibration and the visibility callbacks: they
 * pause it with the time left when the view or window is hidden and resume it when shown again.
 */
package com.tapsdk.tapad.internal.reward.views;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.tapsdk.tapad.DisplayUtils;
import com.tapsdk.tapad.TelephonyHelper;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.RewardConfig;

import java.util.Timer;
import java.util.TimerTask;

public class NotificationFrameLayout extends FrameLayout {

    public RewardConfig config;
    public ClickListener listener;
    public Vibrator vibrator;
    /**
     * True only from startVibration until a stop or a pause.
     */
    public boolean vibrating = false;
    /**
     * The vibration time still to be used; 0 means there is nothing left to resume.
     */
    public long vibrateDuration; // in milliseconds
    /**
     * When the current run began; a pause subtracts the time since then from vibrateDuration.
     */
    public long lastVibrateTime;
    /**
     * Pending task that ends the vibration once vibrateDuration has passed.
     */
    public Timer vibrateTimer;

    public NotificationFrameLayout(Context context) {
        super(context);
        inflateView(context);
    }

    public NotificationFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateView(context);
    }

    public NotificationFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateView(context);
    }

    public NotificationFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflateView(context);
    }

    public void inflateView(Context context) {
        // Attaching to root makes the inflated layout this frame's own children.
        LayoutInflater.from(context).inflate(R.layout.tapad_window_novigation, this, true);
    }


    public interface ClickListener {
        void onNotificationClick();
    }

    public void show() {
        // Without a config nothing happens, and no click listener is set either.
        if (config == null) {
            return;
        }

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so it can be set after show().
                if (listener != null) {
                    listener.onNotificationClick();
                }
            }
        });

        // A delay of 0 slides in at once on the calling thread; any other value defers it to a
        // Timer.
        if(config.showDelayMs == 0) {
            slideIn();
        } else {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The Timer runs on its own thread, so work goes through post() back to the UI
                    // thread, and it is skipped if the view was detached in the meantime. Its one
                    // task has run, so the timer and its thread end.
                    timer.cancel();
                    if (isAttachedToWindow()) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                slideIn();
                            }
                        });
                    }
                }
            }, config.showDelayMs);
        }
    }

    public void slideIn() {
        setVisibility(View.VISIBLE);

        final int from = DisplayUtils.dpToPx(0.0F);
        // Example: at density 2 the default reaches a 92 px top margin. In landscape the config's
        // margin is used instead.
        int to = DisplayUtils.dpToPx(46.0F); // 默认 46dp
        try {
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                to = DisplayUtils.dpToPx(config.landscapeTopMarginDp);
            }
        } catch (Exception ignore) {}

        ValueAnimator valueAnimator = ValueAnimator.ofInt(from, to);
        valueAnimator.setDuration(config.slideDurationMs);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int top = (int) animation.getAnimatedValue();
                // The parent must supply MarginLayoutParams. Setting them on every frame triggers
                // a new layout pass, which is what moves the banner.
                MarginLayoutParams params = (MarginLayoutParams) getLayoutParams();
                params.topMargin = top;
                setLayoutParams(params);
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A single key-tap haptic marks the end of the slide.
                performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            }
        });
        valueAnimator.start();

        // Vibration needs both the config switch and the VIBRATE permission. It runs for the
        // config's duration.
        if (config.vibrateEnabled &&
                TelephonyHelper.hasPermission(getContext(), Manifest.permission.VIBRATE)) {
            if (config != null) {
                vibrateDuration = config.vibrateDurationMs;
                startVibration();
            }
        }

        // The hide delay counts from the start of the slide, so it includes the slide time. A
        // value of 0 or less leaves the banner shown.
        if (config.hideDelayMs > 0) {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    if (isAttachedToWindow()) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // Hiding first makes onVisibilityChanged pause the vibration.
                                // Zeroing vibrateDuration afterwards discards the time left, so a
                                // later VISIBLE does not restart it.
                                setVisibility(View.GONE);
                                vibrating = false;
                                vibrateDuration = 0;
                                if (vibrateTimer != null) {
                                    vibrateTimer.cancel();
                                    vibrateTimer = null;
                                }
                                if (vibrator != null) {
                                    vibrator.cancel();
                                }
                            }
                        });
                    }
                }
            }, config.hideDelayMs);
        }
    }

    public void startVibration() {
        // With no time left there is nothing to start. This is the guard that keeps a fully used
        // vibration from resuming.
        if (vibrateDuration <= 0) {
            return;
        }
        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        // No delay, then 10 s on, repeated from index 0: the device vibrates without a break until
        // cancel(). The timer below decides the real length.
        long[] pattern = new long[]{0, 10000};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
        } else {
            vibrator.vibrate(pattern, 0);
        }
        vibrating = true;
        lastVibrateTime = System.currentTimeMillis();
        // Cancelling an earlier timer leaves only one pending stop, tied to the current run.
        if (vibrateTimer != null) {
            vibrateTimer.cancel();
        }
        vibrateTimer = new Timer();
        vibrateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        vibrating = false;
                        // Zeroing marks the budget as spent, so the visibility callbacks will not
                        // resume it.
                        vibrateDuration = 0;
                        if (vibrateTimer != null) {
                            vibrateTimer.cancel();
                            vibrateTimer = null;
                        }
                        if (vibrator != null) {
                            vibrator.cancel();
                        }
                    }
                });
            }
        }, vibrateDuration);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        vibrating = false;
        vibrateDuration = 0;
        if (vibrateTimer != null) {
            vibrateTimer.cancel();
            vibrateTimer = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) {
            if (!vibrating && vibrateDuration > 0 &&
                    TelephonyHelper.hasPermission(getContext(), Manifest.permission.VIBRATE)) {
                startVibration();
            }
        } else {
            if (vibrating) {
                long elapsed = System.currentTimeMillis() - lastVibrateTime;
                vibrateDuration = Math.max(0, vibrateDuration - elapsed);
                vibrating = false;
                if (vibrateTimer != null) {
                    vibrateTimer.cancel();
                    vibrateTimer = null;
                }
                if (vibrator != null) {
                    vibrator.cancel();
                }
            }
        }
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) {
            if (!vibrating && vibrateDuration > 0 &&
                    TelephonyHelper.hasPermission(getContext(), Manifest.permission.VIBRATE)) {
                startVibration();
            }
        } else {
            if (vibrating) {
                long elapsed = System.currentTimeMillis() - lastVibrateTime;
                vibrateDuration = Math.max(0, vibrateDuration - elapsed);
                vibrating = false;
                if (vibrateTimer != null) {
                    vibrateTimer.cancel();
                    vibrateTimer = null;
                }
                if (vibrator != null) {
                    vibrator.cancel();
                }
            }
        }
    }
}
