/*
 * Fetches Lottie animation JSON by URL through a disk cache in tapad_resources/lottie under the
 * app cache directory, falling back to an HTTP download with the shared OkHttp client. init sets
 * cacheDir; before that, loadJson downloads without caching. load runs loadJson through
 * MainThread.execute and reports to a callback. init also queues a sweep that deletes files older
 * than three days and trims the directory once it exceeds 20 MiB. Cache files are named by the MD5
 * hex of the URL and aged by their last-modified time.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.internal.ui.lottie.DirichletLottieView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 动画资源缓存
 * 先读缓存，没有则请求下载并保存
 */
public final class LottieResourceCache {
    /**
     * Double-checked locking; volatile keeps other threads from seeing a partly built instance.
     */
    public static volatile LottieResourceCache instance;
    /**
     * 259,200,000 ms is 72 hours, used by both the read path and the sweep.
     */
    private static final long CACHE_EXPIRATION_MS = 259200000L;

    public volatile boolean initialized = false;
    public volatile File cacheDir;

    public static LottieResourceCache getInstance() {
        if (instance == null) {
            synchronized (LottieResourceCache.class) {
                if (instance == null) {
                    instance = new LottieResourceCache();
                }
            }
        }

        return instance;
    }

    /**
     * Only the first call takes effect, whatever context later calls pass; the sweep is queued
     * just once.
     */
    public final void init(Context context) {
        if (!initialized) {
            synchronized (this) {
                if (!initialized) {
                    this.cacheDir = new File(context.getCacheDir(), "tapad_resources/lottie");
                    this.initialized = true;
                    MainThread.execute(this::clearExpiredFiles);
                }
            }
        }
    }

    /**
     * An empty URL is reported synchronously on the caller's thread; otherwise the callback runs
     * wherever MainThread.execute runs the task.
     */
    public final void load(String url, DirichletLottieView.JsonLoadCallback callback) {
        if (TextUtils.isEmpty(url)) {
            callback.onError(new IllegalArgumentException("URL is empty"));
        } else {
            MainThread.execute(() -> {
                this.loadAsync(url, callback);
            });
        }
    }

    /**
     * A null from loadJson becomes an IOException; an exception thrown by onSuccess is itself
     * caught and passed to onError.
     */
    private void loadAsync(String url, LottieResourceCache.LoadCallback callback) {
        try {
            String jsonString = this.loadJson(url);
            if (jsonString != null) {
                DirichletLottieView.JsonLoadCallback successCallback = (DirichletLottieView.JsonLoadCallback) callback;
                successCallback.onSuccess(jsonString);
            } else {
                IOException error = new IOException("Failed to load Lottie JSON");
                DirichletLottieView.JsonLoadCallback errorCallback = (DirichletLottieView.JsonLoadCallback) callback;
                errorCallback.onError(error);
            }
        } catch (Exception e) {
            DirichletLottieView.JsonLoadCallback errorCallback = (DirichletLottieView.JsonLoadCallback) callback;
            errorCallback.onError(e);
        }

    }

    /**
     * 加载JSON资源
     */
    public final String loadJson(String url) {
        // Every failure ends in null rather than an exception, so callers see only JSON text or
        // null.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // 未初始化或缓存目录不可用时，直接下载不缓存
        if (!initialized || cacheDir == null) {
            try {
                return download(url);
            } catch (Exception e) {
                return null;
            }
        }

        String cacheKey;
        try {
            // The key is the 32-character lowercase hex of the URL's MD5 digest; if the digest
            // cannot be made, the decimal hashCode of the URL is used instead.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hashBytes = digest.digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();

            for (byte b : hashBytes) {
                // "%02x" prints each signed byte as two unsigned hex digits, so byte -1 becomes
                // "ff".
                sb.append(String.format("%02x", b));
            }

            cacheKey = sb.toString();
        } catch (Exception e) {
            cacheKey = String.valueOf(url.hashCode());
        }

        String cachedJson = null;
        if (cacheDir != null) {
            File cacheFile = new File(cacheDir, cacheKey);
            if (cacheFile.exists()) {
                long fileAge = System.currentTimeMillis() - cacheFile.lastModified();
                // An expired file is deleted and treated as a miss, so it is downloaded and
                // written again.
                if (fileAge > CACHE_EXPIRATION_MS) {
                    cacheFile.delete();
                } else {
                    try (FileInputStream fis = new FileInputStream(cacheFile);
                         BufferedInputStream bis = new BufferedInputStream(fis);
                         ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[4096];

                        int bytesRead;
                        while((bytesRead = bis.read(buffer)) != -1) {
                            bos.write(buffer, 0, bytesRead);
                        }

                        cachedJson = bos.toString(StandardCharsets.UTF_8.name());
                    } catch (Exception e) {
                        // A read failure is treated as a miss, not an error.
                        cachedJson = null;
                    }
                }
            }
        }

        if (cachedJson != null) {
            return cachedJson;
        } else {
            try {
                String downloadedJson = download(url);
                if (downloadedJson != null) {
                    // Only non-null downloads are cached; a failed write is ignored and the JSON
                    // is still returned.
                    writeCache(cacheKey, downloadedJson);
                }

                return downloadedJson;
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Throws IOException for a non-success status and lets network errors propagate; returns null
     * when the response has no body. try-with-resources closes the response.
     */
    public static String download(String url) throws IOException {
        Request request = (new Request.Builder()).url(url).build();

        try (Response response = HttpClientProvider.getInstance().client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }

            ResponseBody body = response.body();
            return body != null ? body.string() : null;
        }
    }

    /**
     * Creates the directory on demand and overwrites any file with the same key, which also resets
     * its modified time.
     */
    public final void writeCache(String cacheKey, String json) {
        if (cacheDir != null) {
            if (cacheDir != null && !cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            if (cacheDir.exists()) {
                File file = new File(cacheDir, cacheKey);

                try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file))) {
                    outputStream.write(json.getBytes(StandardCharsets.UTF_8));
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Deletes files older than the expiry and then trims by size; if the directory cannot be
     * listed, both steps are skipped.
     */
    public final void clearExpiredFiles() {
        if (cacheDir != null) {
            if (cacheDir != null && !cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            if (cacheDir.exists()) {
                File[] files = cacheDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        long lastModified = file.lastModified();
                        if (System.currentTimeMillis() - lastModified > CACHE_EXPIRATION_MS) {
                            file.delete();
                        }
                    }

                    this.trimCacheToLimit();
                }
            }
        }
    }

    /**
     * 清理缓存以确保不超过最大大小限制
     * 当缓存大小超过限制时，一次性清理到限制的80%
     * 删除最旧的文件以保持缓存在大小限制内
     */
    public final void trimCacheToLimit() {
        long currentSize = 0L;
        if (cacheDir != null && cacheDir.exists()) {
            File[] files = cacheDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    currentSize += f.length();
                }
            }
        }

        // Nothing is removed while the total is at most 20,971,520 bytes (20 MiB).
        if (currentSize <= 20971520L) {
            return;
        }

        File[] files = cacheDir.listFiles();
        if (files != null && files.length != 0) {
            ArrayList<File> fileList = new ArrayList<>();
            Collections.addAll(fileList, files);
            // Sorted oldest-modified first, so the least recently written files are removed first.
            Collections.sort(fileList, (f1, f2) -> {
                return Long.compare(f1.lastModified(), f2.lastModified());
            });

            for (File f : fileList) {
                // Deletes until the total is at most 16,777,216 bytes (16 MiB, 80% of the limit).
                // For example, at 22 MiB with the two oldest files at 3 MiB and 4 MiB, the first
                // deletion leaves 19 MiB and the second leaves 15 MiB, where the loop stops.
                if (currentSize <= 16777216L) {
                    break;
                }

                currentSize -= f.length();
                f.delete();
            }
        }
    }

    /**
     * Has no methods; loadAsync reaches the callbacks by casting to JsonLoadCallback.
     */
    public interface LoadCallback {
    }
}
