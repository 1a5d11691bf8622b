/*
 * Downloads one file over HTTP into a ".tmp" file beside the target and renames it on success,
 * trying each of the request's URLs in turn. run drives the loop and hands each URL to
 * downloadFrom. downloadFrom calls prepareTarget to pick the paths and resume offset, and
 * openConnection to follow redirects and send a Range header. It then streams the body into the
 * temp file while updating downloadedBytes, speed and listener progress. The paused and cancelled
 * flags, set from another thread, are read between chunks and between URLs; state, errorCode and
 * errorMessage are settled by the final branch of run.
 */
package com.tapsdk.tapad;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class FileDownloadTask implements Runnable {
    public final DownloadRequest request;
    public File targetFile;
    public File tempFile;
    public DownloadListener listener;

    /**
     * Bytes already in the temp file; this is the resume offset for the Range header and the seek
     * position, and it grows as chunks are written.
     */
    public final AtomicLong downloadedBytes = new AtomicLong(0L);
    /**
     * -1 while unknown; filled from Content-Length, from Content-Range or from
     * request.resourceSize.
     */
    public volatile long totalBytes = -1L;
    public long speedStartTime = 0L;
    public long bytesAtSpeedStart = 0L;
    public volatile long speedBytesPerSec = 0L;
    /**
     * run sets 2 when it starts, then at the end 6, 3, 4 or 5 for the cancelled, paused, success
     * and failure branches respectively.
     */
    public volatile int state = 1; // 初始
    public final AtomicBoolean paused = new AtomicBoolean(false);
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Kept across calls to run, so a later run starts from the URL that was being tried rather
     * than the first.
     */
    public final AtomicInteger urlIndex = new AtomicInteger(0);
    public volatile int errorCode = 0;
    public volatile String errorMessage = null;
    /**
     * Makes onConnected fire once per task, even when later URLs also connect.
     */
    public volatile boolean progressStarted = false;

    public FileDownloadTask(DownloadRequest request) {
        this.request = request;
    }

    public long getDownloadedBytes() {
        return downloadedBytes.get();
    }

    private static final int MAX_REDIRECTS = 10;

    /**
     * Redirects are followed by hand so the request headers and Range are sent again on every hop;
     * a relative Location such as "/file.apk" is resolved against the current URL, and the
     * eleventh redirect throws ProtocolException.
     */
    public final HttpURLConnection openConnection(String urlString, long resumeFrom)
            throws IOException {
        URL current = new URL(urlString);
        int redirects = 0;
        while (true) {
            HttpURLConnection connection = (HttpURLConnection) current.openConnection();
            ConnectionConfigurer.configure(connection);
            connection.setInstanceFollowRedirects(false);
            connection.setReadTimeout(request.readTimeout);
            // "identity" asks for an uncompressed body, so Content-Length and the byte counts
            // match what is written to disk.
            connection.setRequestProperty("Accept-Encoding", "identity");
            HashMap<String, List<String>> headers = request.headers;
            if (headers != null) {
                for (Map.Entry<String, List<String>> h : headers.entrySet()) {
                    for (String v : h.getValue()) {
                        // addRequestProperty 追加，不会覆盖 setRequestProperty 已设置的字段（如 Range）
                        connection.addRequestProperty(h.getKey(), v);
                    }
                }
            }
            // resumeFrom 1024 sends "bytes=1024-"; 0 sends "bytes=0-", so every request carries a
            // range.
            connection.setRequestProperty("Range",
                    resumeFrom > 0 ? "bytes=" + resumeFrom + "-" : "bytes=0-");
            connection.connect();

            int code = connection.getResponseCode();
            boolean isRedirect = code == 301 || code == 302 || code == 303
                    || code == 307 || code == 308;
            if (!isRedirect) {
                return connection;
            }

            // The redirect response's stream is closed before the next hop is opened.
            try { connection.getInputStream().close(); } catch (Exception ignored) {}
            redirects++;
            if (redirects > MAX_REDIRECTS) {
                throw new ProtocolException("Too many redirects: " + redirects);
            }
            String location = connection.getHeaderField("Location");
            if (location == null || location.isEmpty()) {
                throw new IOException("Redirect without Location header");
            }
            current = new URL(current, location);
        }
    }

    /**
     * Without request.targetDir, prepareTarget takes its directory from the temp path set here, so
     * one of the two must be present or the download fails.
     */
    public final void setTargetDirectory(File directory) {
        String fileName = request.fileName;
        if (fileName == null || fileName.isEmpty()) {
            fileName = DownloadUtils.generateFileName(request.getDownloadKey());
        }
        targetFile = new File(directory, fileName);
        tempFile = new File(directory, fileName + ".tmp");
        if (request.resumable && tempFile.exists()) {
            downloadedBytes.set(tempFile.length());
        }
    }

    /**
     * HTTP errors and exceptions set errorCode and errorMessage before returning false; pause,
     * cancel and a failed rename return false without touching them.
     */
    public final boolean downloadFrom(String urlString) {
        HttpURLConnection connection = null;
        InputStream input = null;
        RandomAccessFile raf = null;

        try {
            prepareTarget();
            // Read after prepareTarget, which may have reset it to 0 for a fresh or non-resumable
            // download.
            long resumeFrom = downloadedBytes.get();

            // 连接 + 发送 Range 请求
            connection = openConnection(urlString, resumeFrom);

            int responseCode = connection.getResponseCode();
            if (listener != null && !progressStarted) {
                progressStarted = true;
                listener.onConnected();
            }
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // A 200 means the server ignored the Range and sends the whole file, so the count
                // restarts at 0 and the seek below overwrites the temp file from its start.
                downloadedBytes.set(0L);
                totalBytes = connection.getContentLength();
            } else if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                // 断点续传，从 Content-Range 头解析总大小，fallback 到 resumeFrom + contentLength
                String contentRange = connection.getHeaderField("Content-Range");
                if (contentRange != null) {
                    // For "bytes 1000-4999/5000" the text after the last slash gives a total of
                    // 5000.
                    int slash = contentRange.lastIndexOf('/');
                    if (slash > 0) {
                        totalBytes = Long.parseLong(contentRange.substring(slash + 1));
                    }
                } else {
                    // With Content-Length unknown (-1) the total stays unknown, for the resourceSize
                    // fallback below.
                    long length = connection.getContentLength();
                    // Example: resumeFrom 1000 plus a Content-Length of 4000 gives a total of
                    // 5000.
                    totalBytes = length >= 0 ? resumeFrom + length : -1L;
                }
            } else {
                // Any status other than 200 or 206 ends this URL with code 1007 and the status in
                // the message.
                errorCode = 1007;
                errorMessage = "HTTP error: " + responseCode;
                return false;
            }

            // totalBytes 兜底：连接无法获取大小时使用 resourceSize
            if (totalBytes <= 0 && request.resourceSize > 0) {
                totalBytes = request.resourceSize;
            }

            input = connection.getInputStream();
            raf = new RandomAccessFile(tempFile, "rw");
            // Seeking to the offset appends resumed bytes after those already on disk; after a 200
            // the offset is 0.
            raf.seek(downloadedBytes.get());

            byte[] buffer = new byte[8192];
            int len;
            long lastReportTime = 0L;

            speedStartTime = System.currentTimeMillis();
            bytesAtSpeedStart = downloadedBytes.get();

            while ((len = input.read(buffer)) != -1) {
                // 检查取消/暂停
                if (cancelled.get()) {
                    // The flags are checked after a read but before the write, so the chunk just
                    // read is dropped and downloadedBytes still equals the length on disk.
                    return false;
                }
                if (paused.get()) {
                    return false;
                }

                raf.write(buffer, 0, len);
                long current = downloadedBytes.addAndGet((long) len);

                // 每200ms上报一次进度
                long now = System.currentTimeMillis();
                // Progress is limited to one report per 200 ms; lastReportTime starts at 0, so the
                // first chunk always reports.
                if (now - lastReportTime >= 200) {
                    // 计算下载速度
                    long elapsed = now - speedStartTime;
                    if (elapsed > 0) {
                        // The speed is an average since this URL began: 300000 bytes in 1500 ms
                        // gives 300000 * 1000 / 1500 = 200000 bytes per second.
                        speedBytesPerSec = (current - bytesAtSpeedStart) * 1000L / elapsed;
                    }
                    // 512 of 2048 bytes gives 0.25; with no known total the fraction stays 0.
                    float pct = totalBytes > 0 ? (float) current / (float) totalBytes : 0.0f;
                    if (listener != null) {
                        listener.onProgress(pct, current, totalBytes, speedBytesPerSec);
                    }
                    lastReportTime = now;
                }
            }

            // 下载完成，重命名 .tmp → 目标文件
            raf.close();
            // The file must be closed before it is moved, and clearing raf stops finally from
            // closing it again.
            raf = null;
            boolean renamed = tempFile.renameTo(targetFile);
            // If renameTo fails, for example across file systems, the temp file is copied and then
            // deleted; the result is false only when both fail.
            if (!renamed && DownloadUtils.copyFile(tempFile, targetFile)) {
                tempFile.delete();
                renamed = true;
            }
            return renamed;

        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is a subclass of IOException, so this catch must come before
            // that one to get its own code.
            errorCode = 1008;
            errorMessage = e.getMessage();
            return false;
        } catch (IOException e) {
            errorCode = 1006;
            errorMessage = e.getMessage();
            return false;
        } catch (Exception e) {
            errorCode = 1099;
            errorMessage = e.getMessage();
            return false;
        } finally {
            try {
                if (input != null) input.close();
                if (raf != null) raf.close();
            } catch (Exception ignored) {}
            if (connection != null) connection.disconnect();
        }
    }

    public int getState() {
        return state;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    /**
     * onConnected and onProgress come from downloadFrom; onUrlSwitched, onCompleted and onFailed
     * come from run, all on the thread executing run.
     */
    public interface DownloadListener {
        void onConnected();

        void onProgress(float percent, long downloaded, long total, long speed);

        void onUrlSwitched(int next, int count);

        void onCompleted(FileDownloadTask task, File file);

        void onFailed(int code, String message);

        void onPaused();
    }

    /**
     * Recomputes both paths on every attempt and picks the offset: a resumable request keeps the
     * temp file's length, while otherwise an old temp file is deleted and counting starts at 0.
     */
    public final void prepareTarget() {
        File directory;
        if (request.targetDir != null && !request.targetDir.isEmpty()) {
            directory = new File(request.targetDir);
        } else {
            // The IllegalStateException thrown here is caught in downloadFrom and recorded as code
            // 1099.
            directory = tempFile != null ? tempFile.getParentFile() : null;
            if (directory == null) {
                throw new IllegalStateException("Target directory not set");
            }
        }
        if (!directory.exists()) {
            directory.mkdirs();
        }
        String fileName = request.fileName;
        if (fileName == null || fileName.isEmpty()) {
            fileName = DownloadUtils.generateFileName(request.getDownloadKey());
        }
        targetFile = new File(directory, fileName);
        tempFile = new File(directory, fileName + ".tmp");
        if (request.resumable && tempFile.exists()) {
            // 断点续传
            downloadedBytes.set(tempFile.length());
        } else {
            // 新下载
            downloadedBytes.set(0L);
            if (tempFile.exists()) {
                tempFile.delete();
            }
        }
    }

    @Override
    public final void run() {
        // A task cancelled before it starts returns with state unchanged and no listener call.
        if (cancelled.get()) return;

        state = 2; // 下载中
        boolean success = false;
        int size = request.urls.size();

        // The loop ends on success, once urlIndex passes the last URL, or when cancel or pause is
        // set.
        while (!success && urlIndex.get() < size && !cancelled.get() && !paused.get()) {
            int index = urlIndex.get();
            String url = null;
            if (index < request.urls.size()) {
                url = request.urls.get(index);
            }
            try {
                success = downloadFrom(url);
            }catch (Exception e){
                // Logs any exception that escapes downloadFrom; success stays false, so the loop
                // treats it as a failed URL.
                Log.e("SingleDownloadTask", "Download error: " + e.getMessage());
            }

            // downloadFrom 可能因暂停返回 false，此时不切换 URL
            if (success || cancelled.get() || paused.get()) {
                continue;
            }

            // With three URLs, a failure at index 2 makes nextIndex 3, which ends the loop without
            // onUrlSwitched.
            int nextIndex = urlIndex.incrementAndGet();
            // 所有URL失败
            if (nextIndex >= size) {
                continue;
            }
            if (listener != null) {
                listener.onUrlSwitched(nextIndex, size);
            }
            try {
                // Waits 500 ms before the next URL; an interrupt stops the loop, and unless
                // cancelled or paused the task then reports failure.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                break;
            }
        }

        // 取消 / 暂停 / 成功 / 失败
        if (cancelled.get()) {
            // A cancelled task deletes its partial temp file; a paused one keeps it for a
            // resumable restart.
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
            state = 6;
        } else if (paused.get()) {
            state = 3;
        } else if (success) {
            state  = 4;
            if (listener != null) {
                listener.onCompleted(this, targetFile);
            }
        } else {
            state = 5;

            // Falls back to 1099 and "All URLs failed" when no attempt recorded an error, as with
            // an empty URL list or a failed rename.
            int code = errorCode != 0 ? errorCode : 1099;

            String msg = errorMessage != null ? errorMessage : "All URLs failed";

            if (listener != null) {
                listener.onFailed(code, msg);
            }
        }
    }
}
