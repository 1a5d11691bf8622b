/*
 * Sends monitor requests one at a time on its own looper thread. Callers queue a URL and data
 * through send. The handler builds a GET for each message and runs it synchronously through the
 * shared OkHttp client, so a slow request delays the ones queued behind it.
 */
package com.tapsdk.tapad;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.tapsdk.tapad.internal.tracker.entities.TrackADMessage;
import com.tapsdk.tapad.log.TapADLogger;
import com.tapsdk.tapad.model.entities.DynamicHeader;

import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The thread that sends monitor URLs: each message (what 1, a TrackADMessage) is a GET of its URL,
 * macros filled, data entries added as query parameters and its DynamicHeaders as request headers,
 * through the shared OkHttp client. A failed send is logged and dropped.
 */
public final class TrackerThread extends HandlerThread {
    /**
     * Null until start runs, so start must come before any send; volatile so other threads see the
     * handler once it is set.
     */
    public volatile Handler handler;

    public TrackerThread() {
        super("tapad-tracker");
    }

    @Override
    public void start() {
        super.start();
        // The handler needs the thread's looper, which exists only after super.start(), so it
        // cannot be built in the constructor.
        handler = new Handler(getLooper(), msg -> {
            // Only what 1 does any work; other messages are still reported as handled.
            if (msg.what == 1) {
                get((TrackADMessage) msg.obj);
            }
            return true;
        });
    }

    public void send(String url, HashMap data) {
        // Messages queued here carry no headers and use the default macro map, so only the data
        // becomes query parameters.
        handler.sendMessage(Message.obtain(handler, 1, new TrackADMessage(url, data, null, TrackADMessage.DEFAULT_PARAMS)));
    }

    private static void get(TrackADMessage message) {
        try {
            String url = message.url;
            if (message.params != null) {
                for (Object entry : message.params.entrySet()) {
                    Map.Entry macro = (Map.Entry) entry;
                    // Each macro key is replaced literally wherever it appears in the URL. For
                    // example, a key "{ts}" with value 12 turns "a?t={ts}" into "a?t=12".
                    url = url.replace(String.valueOf(macro.getKey()), String.valueOf(macro.getValue()));
                }
            }
            // HttpUrl.get throws on a URL it cannot parse, for example one with no scheme; the
            // outer catch then logs the failure and drops the message.
            HttpUrl.Builder httpUrl = HttpUrl.get(url).newBuilder();
            if (message.data != null) {
                for (Object entry : message.data.entrySet()) {
                    Map.Entry query = (Map.Entry) entry;
                    // Query parameters are added after macros are filled, so data values are
                    // encoded by OkHttp and are never macro-replaced.
                    httpUrl.addQueryParameter(String.valueOf(query.getKey()), String.valueOf(query.getValue()));
                }
            }
            Request.Builder request = new Request.Builder().url(httpUrl.build());
            if (message.headers != null) {
                for (Object header : message.headers) {
                    request.addHeader(((DynamicHeader) header).key, ((DynamicHeader) header).value);
                }
            }
            // try-with-resources closes the response body on every path. A non-2xx status is only
            // logged, and the message is not sent again.
            try (Response response = HttpClientProvider.getInstance().client.newCall(request.build()).execute()) {
                if (!response.isSuccessful()) {
                    TapADLogger.e("TrackerThread: " + message.url + " refused, HTTP " + response.code());
                }
            }
        } catch (Exception e) {
            TapADLogger.e("TrackerThread: failed to send " + message.url, e);
        }
    }
}
