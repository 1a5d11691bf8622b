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
 * none is named) are batched by an EventBatcher, and each batch is POSTed as
 * {"events":[{"event":id,"properties":{...}}]} through the shared OkHttp client, in the background.
 * A failed send is logged and dropped.
 */
public final class ObservabilityTracker implements EventBatcher.Sink {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    public final String endpoint;
    public final List<String> events;
    public final int queueSize;
    public final boolean debug;
    public final EventBatcher batcher;

    public ObservabilityTracker(Context context, String endpoint, List<String> events, int queueSize, boolean debug) {
        this.endpoint = endpoint;
        this.events = events;
        this.queueSize = queueSize;
        this.debug = debug;
        this.batcher = new EventBatcher(queueSize, this);
    }

    public void track(String name, Map<String, Object> props) {
        // An empty list lets every event name through. Otherwise only the listed names are
        // batched.
        if (!events.isEmpty() && !events.contains(name)) {
            return;
        }
        try {
            // Building the event or adding it can throw. Such an event is logged and is not
            // batched.
            batcher.add(new JSONObject().put("event", name).put("properties", new JSONObject(props)));
        } catch (Exception e) {
            TapADLogger.e("ObservabilityTracker: failed to send " + name, e);
        }
    }

    /** Called with the batcher locked: posts its batch and clears it. */
    @Override
    public void send() {
        // The batch is read and replaced under the batcher's lock, so events added meanwhile go
        // into the next batch.
        String body = "{\"events\":" + batcher.batch + "}";
        batcher.batch = new JSONArray();
        if (debug) {
            Log.d("TapAD", "ObservabilityTracker: POST " + endpoint + " " + body);
        }
        // The request is enqueued, so send returns at once and the batcher's lock is not held
        // during the network call.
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
                // Closed on success and on refusal alike, so the connection goes back to the
                // shared client's pool.
                response.close();
            }
        });
    }
}
