package host;

import com.google.protobuf.MessageLite;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tapsdk.tapad.AdFetcher;
import com.tapsdk.tapad.MediaSigner;
import com.tapsdk.tapad.VendorCipher;
import com.tapsdk.tapad.model.entities.TapAdReq;
import com.tapsdk.tapad.model.entities.TapAdResp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the ad server (stubs/): HTTP on 127.0.0.1, started by the run and by tests, which point the SDK's
 * settings at it. It decodes each signed ad request with the project's own MediaSigner (the media key from its
 * data file, stubs/ad-server/ads.json), answers with the next ad that the data file has for the requested space, or
 * with no ad for a space it lacks, signed back; "${server}" in the data becomes its own address. It serves the files
 * under stubs/ad-server/materials (404 when absent), answers 200 to anything else (monitor and observability calls),
 * and prints one line per request, with the event names of each observability batch (and their track ids). It
 * registers the ads' video URLs with Robolectric's media player.
 */
public final class AdServer {

    public static final File DIR = new File("stubs/ad-server");
    private static AdServer running;

    public final String url;
    /** The data file's content; a run or test may change it. */
    public final JSONObject data;
    /** One line per request, as printed. */
    public final List<String> log = new CopyOnWriteArrayList<>();
    private final AtomicInteger requests = new AtomicInteger();

    private AdServer() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(new File(DIR, "ads.json").toPath()), StandardCharsets.UTF_8));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Starts the server once for the process and sets the app's settings to it, before the SDK is initialised. */
    public static synchronized AdServer start() throws Exception {
        if (running == null) {
            running = new AdServer();
            System.setProperty("tapad.api.base.url", running.url);
            System.setProperty("tapad.observability.url", running.url + "observability");
        }
        running.registerVideos();
        return running;
    }

    /**
     * Robolectric's media player is the device: each ad's video URL is registered with it, as long as the ad's
     * incentive time, so that prepare, progress and completion happen as the run's time passes.
     */
    private void registerVideos() throws Exception {
        JSONObject spaces = data.getJSONObject("spaces");
        for (Iterator<String> names = spaces.keys(); names.hasNext(); ) {
            JSONArray ads = spaces.getJSONArray(names.next());
            for (int i = 0; i < ads.length(); i++) {
                JSONObject ad = ads.getJSONObject(i);
                JSONArray videos = ad.getJSONObject("material_info").optJSONArray("videos");
                for (int j = 0; videos != null && j < videos.length(); j++) {
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                            (String) convert(videos.getJSONObject(j).getString("url"), String.class)),
                            new ShadowMediaPlayer.MediaInfo(ad.optInt("incentive_time", 15) * 1000, 200));
                }
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String line = exchange.getRequestMethod() + " " + path + (query != null ? "?" + query : "");
        byte[] answer = new byte[0];
        int status = 200;
        try {
            if (path.equals("/" + AdFetcher.AD_PATH)) {
                StringBuilder note = new StringBuilder();
                answer = answerAd(new String(body, StandardCharsets.UTF_8), note);
                line += note;
            } else if (path.equals("/observability")) {
                line += events(new String(body, StandardCharsets.UTF_8)) + " -> " + status;
            } else {
                line += " " + body.length + " bytes";
                File file = new File(DIR, path);
                if (path.startsWith("/materials/")) {
                    status = file.isFile() ? 200 : 404;
                    answer = file.isFile() ? Files.readAllBytes(file.toPath()) : answer;
                    exchange.getResponseHeaders().set("Content-Type", String.valueOf(URLConnection.guessContentTypeFromName(path)));
                    String range = exchange.getRequestHeaders().getFirst("Range");
                    if (range != null && file.isFile()) {
                        line += " " + range;
                        answer = range(exchange, answer, range);
                        status = 206;
                    }
                }
                line += " -> " + status;
            }
        } catch (Exception e) {
            status = 400;
            line += " -> 400 " + e;
        }
        log.add(line);
        System.out.println("[ad-server] " + line);
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // An APK goes out at a slow phone network's pace (32 KiB/s a connection), so a download can be paused midway.
            int step = path.endsWith(".apk") ? 8192 : Math.max(answer.length, 1);
            for (int at = 0; at < answer.length; at += step) {
                out.write(answer, at, Math.min(step, answer.length - at));
                out.flush();
                if (step == 8192) {
                    Thread.sleep(250);
                }
            }
        } catch (InterruptedException | IOException e) {
            // the client stopped reading: a paused or cancelled download
        }
    }

    /** The part of a file that a "Range: bytes=A-B" or "bytes=A-" header asks for, with its Content-Range. */
    private static byte[] range(HttpExchange exchange, byte[] all, String range) {
        String[] ends = range.substring(range.indexOf('=') + 1).split("-", -1);
        int from = Integer.parseInt(ends[0].trim());
        int to = ends[1].trim().isEmpty() ? all.length - 1 : Math.min(Integer.parseInt(ends[1].trim()), all.length - 1);
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + all.length);
        return java.util.Arrays.copyOfRange(all, from, to + 1);
    }

    /** The event names of an observability batch: each id is characters 12 to 20 of the hex md5 of the name. */
    private String events(String body) throws Exception {
        JSONArray names = data.getJSONArray("event_names");
        JSONArray events = new JSONObject(body).getJSONArray("events");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < events.length(); i++) {
            String id = events.getJSONObject(i).getString("event");
            String name = id;
            for (int j = 0; j < names.length(); j++) {
                byte[] md5 = MessageDigest.getInstance("MD5").digest(names.getString(j).getBytes(StandardCharsets.UTF_8));
                if (String.format("%032x", new BigInteger(1, md5)).substring(12, 20).equals(id)) {
                    name = names.getString(j);
                }
            }
            JSONObject properties = events.getJSONObject(i).getJSONObject("properties");
            out.append(' ').append(name).append(properties.isNull("track_id") ? "" : "(" + properties.get("track_id") + ")");
        }
        return out.toString();
    }

    /** The signed text is VendorCipher("<media id>.<signature>.<request, AES with key chars 0..31>"). */
    private byte[] answerAd(String signed, StringBuilder note) throws Exception {
        String inner = new String(VendorCipher.Holder.INSTANCE.decrypt(signed), StandardCharsets.UTF_8);
        long mediaId = Long.parseLong(inner.substring(0, inner.indexOf('.')));
        String key = data.getJSONObject("media").getString(String.valueOf(mediaId));
        TapAdReq request = TapAdReq.parseFrom(new MediaSigner(mediaId, key.substring(0, 32), "1").decodeBody(signed));
        int n = requests.incrementAndGet();
        String adnDid = request.getAdnDevice().getAdnDid();
        TapAdResp.Builder response = TapAdResp.newBuilder().setRequestId("req-" + n)
                .setAdnDid(adnDid.isEmpty() ? "adn-" + request.getAdnDevice().getDeviceId() : adnDid);
        JSONObject params = data.getJSONObject("params");
        for (Iterator<String> names = params.keys(); names.hasNext(); ) {
            String name = names.next();
            response.putDynamicParams(name, params.getLong(name));
        }
        note.append(" space=").append(request.getSpaceId()).append(" media=").append(mediaId)
                .append(" user=").append(request.getUserId())
                .append(request.getOaid().isEmpty() ? "" : " oaid=" + request.getOaid()).append(" -> ");
        JSONArray ads = data.getJSONObject("spaces").optJSONArray(String.valueOf(request.getSpaceId()));
        if (ads == null || ads.length() == 0) {
            note.append("no ad");
        } else {
            TapAdResp.AdObject ad = (TapAdResp.AdObject) fill(TapAdResp.AdObject.newBuilder(),
                    ads.getJSONObject((n - 1) % ads.length())).build();
            response.addAds(ad);
            note.append("ad ").append(ad.getTrackId()).append(" \"").append(ad.getMaterialInfo().getTitle()).append('"');
        }
        return new MediaSigner(mediaId, key.substring(32), "1").sign(response.build().toByteArray())
                .getBytes(StandardCharsets.UTF_8);
    }

    /** Sets the message's fields from a JSON object whose names are the .proto's field names. */
    private MessageLite.Builder fill(MessageLite.Builder builder, JSONObject json) throws Exception {
        for (Iterator<String> names = json.keys(); names.hasNext(); ) {
            String name = names.next();
            String field = "";
            for (String part : name.split("_")) {
                field += Character.toUpperCase(part.charAt(0)) + part.substring(1);
            }
            Object value = json.get(name);
            if (value instanceof JSONArray) {
                Method add = setter(builder, "add" + field, 1);
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    add.invoke(builder, convert(((JSONArray) value).get(i), add.getParameterTypes()[0]));
                }
            } else if (value instanceof JSONObject && setter(builder, "put" + field, 2) != null) {
                Method put = setter(builder, "put" + field, 2);
                for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    put.invoke(builder, key, convert(((JSONObject) value).get(key), put.getParameterTypes()[1]));
                }
            } else {
                Method set = setter(builder, "set" + field, 1);
                set.invoke(builder, convert(value, set.getParameterTypes()[0]));
            }
        }
        return builder;
    }

    private static Method setter(MessageLite.Builder builder, String name, int parameters) {
        for (Method method : builder.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (method.getName().equals(name) && types.length == parameters
                    && !MessageLite.Builder.class.isAssignableFrom(types[parameters - 1])) {
                return method;
            }
        }
        return null;
    }

    private Object convert(Object value, Class<?> type) throws Exception {
        if (MessageLite.class.isAssignableFrom(type)) {
            return fill((MessageLite.Builder) type.getMethod("newBuilder").invoke(null), (JSONObject) value).build();
        }
        if (type == int.class) return ((Number) value).intValue();
        if (type == long.class) return ((Number) value).longValue();
        if (type == float.class) return ((Number) value).floatValue();
        if (type == boolean.class) return value;
        return value.toString().replace("${server}", url.substring(0, url.length() - 1));
    }
}
