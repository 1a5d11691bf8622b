/*
 * Counts down on the main thread in fixed 1000 ms steps, reporting each step and the end through
 * TickListener. run reposts itself while paused is false; because paused starts true, a caller
 * must clear it and post the runnable before anything happens. With 3000 ms, onTick receives 2000,
 * 1000 and 0, and the following run calls onFinish.
 */
package com.tapsdk.tapad;

import android.os.Handler;
import android.os.Looper;

/**
 * 倒计时引擎，负责：
 * <p>
 * 定时回调（TickListener）
 * 内部状态管理（剩余时间、是否运行/暂停）
 * 主线程调度（Handler）
 */
public final class CountdownTimer implements Runnable {
    // 总时长
    public final long totalMillis;
    // 剩余时间
    public long remainingMillis;
    // 循环间隔
    public final long intervalMillis;

    /**
     * Must be set before run executes while not paused, because it is called without a null check.
     */
    public TickListener listener;

    // 是否在跑
    public volatile boolean running = false;
    // 是否暂停
    public volatile boolean paused = true;

    /**
     * Bound to the main looper, so every tick and finish callback runs on the main thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    public CountdownTimer(long totalMillis) {
        this.totalMillis = totalMillis;
        this.remainingMillis = totalMillis;
        this.intervalMillis = 1000;
    }

    @Override
    public void run() {
        // 如果是暂停，则不继续循环
        if (paused) {
            return;
        }
        if (remainingMillis > 0) {
            remainingMillis -= intervalMillis;
            listener.onTick(remainingMillis);
            handler.postDelayed(this, intervalMillis);
        } else {
            // Reached one interval after the tick that hit zero or less; remaining time is clamped
            // to 0 before onFinish.
            running = false;
            remainingMillis = 0;
            // 计时器确认已经结束
            listener.onFinish();
        }
    }

    public interface TickListener {
        void onTick(long remainingMillis);

        void onFinish();
    }
}
