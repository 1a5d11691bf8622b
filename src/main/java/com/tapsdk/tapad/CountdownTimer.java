package com.tapsdk.tapad;

import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.DynamicHeader;

import java.util.HashMap;
import java.util.List;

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

    public TickListener listener;

    // 是否在跑
    public volatile boolean running = false;
    // 是否暂停
    public volatile boolean paused = true;

    public Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The interval is fixed at one second, so remaining time falls in 1000 ms steps.
     */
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
            long remaining = remainingMillis;

            // Listener must be a RewardTickListener, or this cast throws.
            RewardVideoController controller = ((RewardTickListener) listener).controller;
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
                controller.adService.requestAd(controller.adRequest, adInfo).subscribe(new PreloadObserver(callback));
            }
            // 达到激励时长时标记奖励
            if (playedMillis >= controller.adInfo.incentiveTime * 1000L && !controller.incentiveReached) {
                controller.incentiveReached = true;
                // State 3 is left as it is; any other state becomes 2.
                if (controller.rewardState != 3) {
                    controller.rewardState = 2;
                }
                controller.listener.onRewardReached();
            }
            controller.listener.onTick(remaining);
            handler.postDelayed(this, intervalMillis);
        } else {
            // When time runs out, the reward is granted and a finished report sent if the
            // incentive time was never reached during ticks.
            running = false;
            remainingMillis = 0;
            // 计时器确认已经结束
            RewardVideoController controller = ((RewardTickListener) listener).controller;
            if (!controller.incentiveReached) {
                controller.incentiveReached = true;
                if (controller.rewardState != 3) {
                    controller.rewardState = 2;
                }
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
                controller.listener.onRewardReached();
            }
        }
    }

    public interface TickListener {
    }
}
