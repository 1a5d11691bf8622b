/*
 * Each tick stores the remaining time on the shared RewardController and works out the played time
 * from controller.totalMillis. The flags that record progress (videoFinished, preloadRequested,
 * rewarded) also live on the controller, so a later timer for the same controller repeats none of
 * the reports or rewards already done. If the ticks never reached the incentive time, onFinish
 * sends a completion report and grants the reward itself, then returns control through
 * finishCountDown.
 */
package com.tapsdk.tapad;

import android.os.CountDownTimer;

import java.util.HashMap;

/**
 * The running reward countdown of a RewardController, one tick a second: video view reports at the controller's
 * points, a preload at 90% of the incentive time, the reward at 100%, and at the end the countdown is finished.
 */
public final class RewardCountDownTimer extends CountDownTimer {
    public final RewardController controller;

    public RewardCountDownTimer(RewardController controller, long millisInFuture) {
        super(millisInFuture, 1000L);
        this.controller = controller;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        controller.remainingMillis = millisUntilFinished;
        long playedMillis = controller.totalMillis - millisUntilFinished;
        // Played time is rounded down to whole seconds: 4350 ms gives 4000, so the point 4000
        // matches any tick within that second.
        long reportPoint = playedMillis / 1000L * 1000L;
        // 到达上报节点时上报播放进度
        if (controller.reportPoints.contains(reportPoint)) {
            if (!controller.videoFinished) {
                // The point is removed before the report is sent, so a second tick in the same
                // second cannot report it again.
                controller.reportPoints.remove(reportPoint);
                HashMap<String, String> params = new HashMap<>();
                // This is set before the params are built, so the report that first crosses the
                // incentive time carries finished=1 and suppresses every later point report.
                controller.videoFinished = playedMillis >= controller.adInfo.incentiveTime * 1000L;
                // The starting point 0 is reported without a duration field.
                if (0L != reportPoint) {
                    params.put("duration", "" + reportPoint);
                }
                params.put("is_finished", "" + (controller.videoFinished ? 1 : 0));
                params.put("finished", "" + (controller.videoFinished ? 1 : 0));
                MonitorReporter.trackEventsWithFilter(controller.adInfo.videoViewMonitorUrls, params,
                        controller.adInfo.getVideoViewMonitorHeaderListWrapper());
            }
        }
        // 播放达到激励时长的 90% 时发起一次请求
        // With a 30 s incentive time this fires at 27000 ms played; the flag keeps it to one
        // request.
        if (playedMillis >= (int) (controller.adInfo.incentiveTime * 0.9F * 1000.0F) && !controller.preloadRequested) {
            controller.preloadRequested = true;
            new AdLoader(controller.adRequest, AdType.RewardedAd).load(new PreloadCallback());
        }
        // 达到激励时长时标记奖励
        if (playedMillis >= controller.adInfo.incentiveTime * 1000L && !controller.rewarded) {
            reward();
        }
        // The listener hears the tick after any reward callback made on that same tick.
        controller.listener.onTick(millisUntilFinished);
    }

    @Override
    public void onFinish() {
        controller.remainingMillis = 0;
        // Clearing the timer reference first means the controller sees no running timer when
        // finishCountDown runs.
        controller.countDownTimer = null;
        // 计时器确认已经结束
        if (!controller.rewarded) {
            if (!controller.videoFinished) {
                // remainingMillis was just set to 0, so this is totalMillis rounded down to
                // seconds, for example 30500 gives 30000.
                long duration = (controller.totalMillis - controller.remainingMillis) / 1000L * 1000L;
                HashMap<String, String> params = new HashMap<>();
                params.put("duration", "" + duration);
                params.put("is_finished", "1");
                params.put("finished", "1");
                MonitorReporter.trackEventsWithFilter(controller.adInfo.videoViewMonitorUrls, params,
                        controller.adInfo.getVideoViewMonitorHeaderListWrapper());
                controller.videoFinished = true;
            }
            reward();
        }
        controller.finishCountDown();
    }

    private void reward() {
        controller.rewarded = true;
        // A state of 3 is left unchanged; any other state becomes 2.
        if (controller.state != 3) {
            controller.state = 2;
        }
        controller.listener.onRewarded();
    }
}
