/*
 * Lazily created singleton that builds sensor error events and passes them to the shared
 * EventTracker.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.log.TapADLogger;

import java.util.HashMap;

/**
 * Shake 广告事件追踪器
 * 
 * 负责采集和上报以下事件：
 * - sensor_error: 传感器异常事件
 */
public final class ShakeTracker {
    public static volatile ShakeTracker instance;
    
    public final HashMap<String, Object> extras = new HashMap<>();
    public final EventTracker tracker;
    
    public ShakeTracker() {
        // Captures the EventTracker singleton once, so every event from this instance goes to that
        // tracker.
        this.tracker = EventTracker.getInstance();
    }
    
    public static ShakeTracker getInstance() {
        if (instance == null) {
            synchronized (ShakeTracker.class) {
                if (instance == null) {
                    instance = new ShakeTracker();
                }
            }
        }
        return instance;
    }
    
    /**
     * sensor_error (e5510000)
     * 传感器异常事件
     * 
     * @param requestId 广告请求ID
     * @param trackId 广告跟踪ID
     * @param sensorType 传感器类型（如 accelerometer）
     * @param errorMessage 错误信息
     */
    public final void trackSensorError(String requestId, String trackId, 
                                       String sensorType, String errorMessage) {
        try {
            // A fresh map is built on each call. The event code is stored inside the map and also
            // passed as the first argument to track, and null ids or messages are stored as given.
            HashMap<String, Object> event = new HashMap<>();
            event.put("event", "e5510000");
            event.put("request_id", requestId);
            event.put("track_id", trackId);
            event.put("sensor_type", sensorType);
            event.put("error_message", errorMessage);
            event.put("timestamp", System.currentTimeMillis());
            
            tracker.track("e5510000", event);
            
        } catch (Exception e) {
            // Any failure while building or sending the event is logged, so callers never see an
            // exception.
            TapADLogger.e("ShakeTrackingManager: Error tracking sensor_error", e);
        }
    }
}
