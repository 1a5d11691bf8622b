package com.tapsdk.tapad;

import android.content.Context;
import android.util.Log;

import com.tapsdk.tapad.log.TapADLogger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends observability events to the endpoint (a setting): the events named in the config (all when
 * none is named) are batched, and each batch of queueSize events is POSTed as
 * {"events":[{"event":id,"properties":{...}}]} through the shared OkHttp client, in the background.
 * A failed send is logged and dropped.
 */
public final class ObservabilityTracker {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    public final String endpoint;
    public final List<String> events;
    public final int queueSize;
    public final boolean debug;
    private JSONArray batch = new JSONArray();

    public ObservabilityTracker(Context context, String endpoint, List<String> events, int queueSize, boolean debug) {
        this.endpoint = endpoint;
        this.events = events;
        this.queueSize = queueSize;
        this.debug = debug;
    }

    public void track(String name, Map<String, Object> props) {
        if (!events.isEmpty() && !events.contains(name)) {
            return;
        }
        JSONArray full;
        try {
            JSONObject event = new JSONObject().put("event", name).put("properties", new JSONObject(props));
            synchronized (this) {
                batch.put(event);
                if (batch.length() < queueSize) {
                    return;
                }
                full = batch;
                batch = new JSONArray();
            }
            send(new JSONObject().put("events", full).toString());
        } catch (Exception e) {
            TapADLogger.e("ObservabilityTracker: failed to send " + name, e);
        }
    }

    private void send(String body) {
        if (debug) {
            Log.d("TapAD", "ObservabilityTracker: POST " + endpoint + " " + body);
        }
        Request request = new Request.Builder().url(endpoint).post(RequestBody.create(body, JSON)).build();
        HttpClientProvider.getInstance().client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                TapADLogger.e("ObservabilityTracker: failed to send events", e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (!response.isSuccessful()) {
                    TapADLogger.e("ObservabilityTracker: events refused, HTTP " + response.code());
                }
                response.close();
            }
        });
    }
}
