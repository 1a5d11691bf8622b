package com.tapsdk.tapad;

import android.os.CountDownTimer;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.DynamicHeader;

import java.util.HashMap;
import java.util.List;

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
        long remaining = millisUntilFinished;
        RewardController controller = this.controller;
        controller.remainingMillis = remaining;
        long playedMillis = controller.totalMillis - remaining;
        // Rounds down to whole seconds; 3500 ms played gives report point 3000.
        long reportPoint = playedMillis / 1000L * 1000L;
        // 到达上报节点时上报播放进度
        if (controller.reportPoints.contains(reportPoint)) {
            if (!controller.videoFinished) {
                // Each point is removed once reported, so it fires at most once.
                controller.reportPoints.remove(reportPoint);
                HashMap<String, String> params = new HashMap<>();
                controller.videoFinished = playedMillis >= controller.adInfo.incentiveTime * 1000L;
                if (0L != reportPoint) {
                    params.put("duration", "" + reportPoint);
                }
                params.put("is_finished", "" + (controller.videoFinished ? 1 : 0));
                params.put("finished", "" + (controller.videoFinished ? 1 : 0));
                AdInfo adInfo = controller.adInfo;
                List<String> videoViewMonitorUrls = adInfo.videoViewMonitorUrls;
                List<DynamicHeader> videoViewMonitorHeaders = adInfo.getVideoViewMonitorHeaderListWrapper();
                MonitorReporter.trackEventsWithFilter(videoViewMonitorUrls, params, videoViewMonitorHeaders);
            }
        }
        // 播放达到激励时长的 90% 时发起一次请求
        AdInfo adInfo = controller.adInfo;
        // With a 30 s incentive time this fires at 27000 ms played; the flag keeps it to one
        // request.
        if (playedMillis >= (int) (adInfo.incentiveTime * 0.9F * 1000.0F) && !controller.preloadRequested) {
            controller.preloadRequested = true;
            PreloadCallback callback = new PreloadCallback();
            new AdLoader(controller.adRequest, AdType.RewardedAd).load(callback);
        }
        // 达到激励时长时标记奖励
        if (playedMillis >= controller.adInfo.incentiveTime * 1000L && !controller.rewarded) {
            reward();
        }
        controller.listener.onTick(remaining);
    }

    @Override
    public void onFinish() {
        // When time runs out, the reward is granted and a finished report sent if the
        // incentive time was never reached during ticks.
        RewardController controller = this.controller;
        controller.remainingMillis = 0;
        controller.countDownTimer = null;
        // 计时器确认已经结束
        if (!controller.rewarded) {
            if (!controller.videoFinished) {
                long duration = (controller.totalMillis - controller.remainingMillis) / 1000L * 1000L;
                HashMap<String, String> params = new HashMap<>();
                params.put("duration", "" + duration);
                params.put("is_finished", "1");
                params.put("finished", "1");
                AdInfo adInfo = controller.adInfo;
                List<String> videoViewMonitorUrls = adInfo.videoViewMonitorUrls;
                List<DynamicHeader> videoViewMonitorHeaders = adInfo.getVideoViewMonitorHeaderListWrapper();
                MonitorReporter.trackEventsWithFilter(videoViewMonitorUrls, params, videoViewMonitorHeaders);
                controller.videoFinished = true;
            }
            reward();
        }
        controller.finishCountDown();
    }

    private void reward() {
        controller.rewarded = true;
        // State 3 is left as it is; any other state becomes 2.
        if (controller.state != 3) {
            controller.state = 2;
        }
        controller.listener.onRewarded();
    }
}
