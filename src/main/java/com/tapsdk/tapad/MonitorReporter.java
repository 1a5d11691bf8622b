/*
 * Sends tracking URLs through one background TrackerThread that starts when the class loads. URLs
 * without event filters go straight to the worker's send method. Filtered URLs and batch data are
 * wrapped in TrackADMessage objects and posted to the worker's handler with message code 1. The
 * public methods build on each other: trackInteraction and trackBatch end in
 * trackEventsWithFilter, which either falls back to trackEvents or calls trackEvent for each URL.
 */
package com.tapsdk.tapad;

import android.os.Handler;
import android.os.Message;

import com.tapsdk.tapad.internal.tracker.entities.TrackADMessage;
import com.tapsdk.tapad.model.entities.InteractionInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class MonitorReporter {
    public static final TrackerThread worker = new TrackerThread();

    static{
        // Starting the worker in the static initializer means it is already running before any
        // tracking method can be called.
        worker.start();
    }

    public static void trackEvent(String url, HashMap data, List events) {
        if (url == null || url.length() == 0)
            return;

        // If no filter is specified (null or empty) Always traced
        if (events == null || events.size() == 0) {
            worker.send(url, data);
            return;
        }
        // Filtered events need the worker's handler; while that handler is null, the event is
        // dropped rather than queued.
        if (worker.handler != null) {
            if (events.size() == 0) {
                worker.send(url, data);
            }
            Handler handler = worker.handler;
            handler.sendMessage(Message.obtain(handler, 1,
                    new TrackADMessage(url, data, events, TrackADMessage.DEFAULT_PARAMS)));
        }
    }

    public static void trackInteraction(List interactionUrls, InteractionInfo info, List events) {
        if (info == null)
            return;

        // URLs pass through MonitorUrlFilter with mode 3 before sending.
        ArrayList urls = MonitorUrlFilter.filter(3, interactionUrls);

        if(events!= null && events.size() != 0){
            // With filters, each URL goes through trackEvent without data.
            trackEventsWithFilter(urls,null,events);
        }else{
            if(!urls.isEmpty()){
                for(Iterator iterator = urls.iterator(); iterator.hasNext();) {
                    String url = (String)iterator.next();
                    if (url == null || url.length() == 0) {
                        continue;
                    }
                    // Without filters, each non-empty URL is sent directly without data.
                    worker.send(url, null);
                }
            }
        }
    }

    public static void trackEvents(List<String> urls, HashMap data) {
        if (urls == null || urls.isEmpty())
            return;

        for (String url : urls) {
            if (url == null || url.length() == 0)
                continue;
            // An empty data map is sent as null, so this method never passes an empty map to the
            // worker.
            if (data == null || data.size() == 0) {
                worker.send(url, null);
                continue;
            }
            worker.send(url, data);
        }
    }

    public static void trackEventsWithFilter(List urls, HashMap data, List events) {
        if (events == null || events.size() == 0) {
            trackEvents(urls, data);
            return;
        }

        // The URL list must be non-null here, because it is iterated directly.
        for (Iterator iterator = urls.iterator(); iterator.hasNext(); ) {
            String url = (String)iterator.next();
            trackEvent(url, data, events);
        }
    }

    public static void trackBatch(List events, HashMap data) {
        if (data == null || data.size() == 0) {
            // Without data, the entries are treated as plain URLs and sent unfiltered.
            trackEventsWithFilter(events, null, null);
            return;
        }

        for (Iterator iterator = events.iterator(); iterator.hasNext(); ) {
            String event = (String)iterator.next();

            if (event == null || event.length() == 0)
                continue;
            // Entries are skipped, not retried, while the worker has no handler.
            if (worker.handler == null)
                continue;

            Handler handler;
            TrackADMessage message;
            if (data.size() == 0) {
                worker.send(event, null);
                handler = worker.handler;
                message = new TrackADMessage(event, null, null, TrackADMessage.DEFAULT_PARAMS);
            } else {
                if (data.size() == 0 && worker.handler != null) {
                    worker.send(event, null);
                    Handler pending = worker.handler;
                    pending.sendMessage(Message.obtain(pending, 1,
                            new TrackADMessage(event, null, null, TrackADMessage.DEFAULT_PARAMS)));
                }
                handler = worker.handler;
                // The data map goes into the slot that other messages fill with DEFAULT_PARAMS.
                message = new TrackADMessage(event, null, null, data);
            }
            handler.sendMessage(Message.obtain(handler, 1, message));
        }
    }

    public static final class MonitorSenderHolder {
        /**
         * Created when the holder class is first used, following Java class initialization rules.
         */
        public static final MonitorReporter instance = new MonitorReporter();
    }
}
