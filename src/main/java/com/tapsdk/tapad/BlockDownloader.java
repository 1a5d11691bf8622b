/*
 * Downloads one byte range of a file over HTTP and writes it into a shared RandomAccessFile at the
 * matching offsets, so several blocks of one file can be fetched as separate Callables. Progress
 * lives in the range's downloaded counter, which lets a repeated call resume where the last one
 * stopped, and the shared fileLock keeps each seek-and-write pair together. Every chunk is
 * reported to the listener. A full block increments the task's completed-block count and asks it
 * to check completion. The call returns true only when the range is full; pause, cancel, HTTP and
 * I/O failures return false, and the failures are also reported with an error code.
 */
package com.tapsdk.tapad;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BlockDownloader implements Callable<Boolean> {
    public final int blockIndex;
    public final BlockRange range;
    public final String url;
    public final RandomAccessFile file;
    public final DownloadRequest config;
    public final ProgressListener listener;
    public final AtomicBoolean cancelled;
    public final AtomicBoolean paused;
    public final Object fileLock;

    public BlockDownloader(int blockIndex, BlockRange range, String url, RandomAccessFile file, DownloadRequest config, DownloadProgressListener listener, AtomicBoolean cancelled, AtomicBoolean paused, Object fileLock) {
        this.blockIndex = blockIndex;
        this.range = range;
        this.url = url;
        this.file = file;
        this.config = config;
        this.listener = listener;
        this.cancelled = cancelled;
        this.paused = paused;
        this.fileLock = fileLock;
    }

    @Override
    public final Boolean call() {
        // A block already completed by an earlier run makes no request. It still counts toward the
        // task's completed blocks so completion can be detected.
        if (this.range.downloaded.get() >= this.range.length) {
            if (this.listener != null) {
                // A non-null listener must be a DownloadProgressListener, because block completion
                // reaches the task only through this cast.
                DownloadProgressListener progressListener = (DownloadProgressListener) this.listener;
                progressListener.task.completedBlocks.incrementAndGet();
                progressListener.task.checkCompletion();
            }
            return Boolean.TRUE;
        }
        InputStream is = null;
        try {
            this.url.substring(0, Math.min(this.url.length(), 80));
            this.range.downloaded.get();
            // Resume point example: with start 1000, length 500 and 200 bytes already downloaded,
            // the header is bytes=1200-1499, since HTTP range ends are inclusive.
            long rangeStart = this.range.start + this.range.downloaded.get();
            long rangeEnd = this.range.start + this.range.length - 1L;
            String rangeHeader = "bytes=" + rangeStart + "-" + rangeEnd;
            HttpURLConnection connection = this.openConnection(this.url, rangeHeader);
            int responseCode = connection.getResponseCode();
            // A 200 carries the body from byte 0, so it is accepted only for a range that starts there.
            if (responseCode != 206 && (responseCode != 200 || rangeStart != 0)) {
                Log.e("BlockDownloader", "Block " + this.blockIndex + " HTTP error: " + responseCode);
                connection.disconnect();
                if (this.listener != null) {
                    // The error code separates this status failure (1007) from the timeout (1008),
                    // other I/O (1006) and any other exception (1099) cases below.
                    this.listener.onBlockError("HTTP " + responseCode, this.blockIndex, 1007);
                }
                return Boolean.FALSE;
            }
            is = connection.getInputStream();
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                // The flags are checked after each read and before writing, so a pause or cancel
                // drops the chunk just read without counting it. Bytes already written stay in
                // downloaded, so a later call resumes right after them.
                if (this.paused.get() || this.cancelled.get()) {
                    return Boolean.FALSE;
                }
                long filePos = this.range.start + this.range.downloaded.get();
                // The seek and write must stay inside one lock because every block shares this
                // file's pointer. Another thread seeking between the two calls would misplace the
                // data.
                synchronized (this.fileLock) {
                    this.file.seek(filePos);
                    this.file.write(buffer, 0, bytesRead);
                }
                this.range.downloaded.addAndGet(bytesRead);
                if (this.listener != null) {
                    this.listener.onBytesRead(bytesRead);
                }
            }
            // The stream can end before the range is full. In that case the method returns false
            // without reporting an error.
            if (this.range.downloaded.get() >= this.range.length) {
                if (this.listener != null) {
                    DownloadProgressListener progressListener = (DownloadProgressListener) this.listener;
                    progressListener.task.completedBlocks.incrementAndGet();
                    progressListener.task.checkCompletion();
                }
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is a subclass of IOException, so its catch must come first to
            // get its own code.
            if (this.listener != null) {
                this.listener.onBlockError(e.getMessage(), this.blockIndex, 1008);
            }
            return Boolean.FALSE;
        } catch (IOException e) {
            if (this.listener != null) {
                this.listener.onBlockError(e.getMessage(), this.blockIndex, 1006);
            }
            return Boolean.FALSE;
        } catch (Exception e) {
            if (this.listener != null) {
                this.listener.onBlockError(e.getMessage(), this.blockIndex, 1099);
            }
            return Boolean.FALSE;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Every hop builds a fresh connection carrying the same Range and caller headers. The returned
     * connection is already connected and may have any non-redirect status; call() checks that
     * status.
     */
    public final HttpURLConnection openConnection(String urlStr, String rangeHeader) throws IOException {
        URL currentUrl = new URL(urlStr);
        int redirectCount = 0;

        // 手动跟随重定向，最多 10 次
        while (true) {
            HttpURLConnection conn = (HttpURLConnection) currentUrl.openConnection();
            ConnectionConfigurer.configure(conn);
            // Automatic redirects are off so that each hop is rebuilt here with the Range and
            // custom headers, and the number of hops can be bounded.
            conn.setInstanceFollowRedirects(false);
            conn.setReadTimeout(this.config.readTimeout);
            // Identity encoding asks the server not to compress, so the bytes read map one to one
            // onto file offsets.
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setRequestProperty("Range", rangeHeader);
            if (this.config.headers != null) {
                for (Map.Entry<String, List<String>> entry : this.config.headers.entrySet()) {
                    for (String value : entry.getValue()) {
                        conn.addRequestProperty(entry.getKey(), value);
                    }
                }
            }
            conn.connect();

            int code = conn.getResponseCode();
            boolean isRedirect = code == 301 || code == 302 || code == 303 || code == 307 || code == 308;
            if (!isRedirect) {
                return conn;
            }
            // The redirect's stream is closed before moving on, and any error while closing is
            // ignored.
            try { conn.getInputStream().close(); } catch (Exception ignored) {}
            redirectCount++;
            // The eleventh redirect throws, so at most 10 are followed. ProtocolException is an
            // IOException, so call() reports it with code 1006.
            if (redirectCount > 10) {
                throw new ProtocolException("Too many redirects: " + redirectCount);
            }
            String location = conn.getHeaderField("Location");
            if (location == null || location.isEmpty()) {
                throw new IOException("Redirect without Location header");
            }
            // A relative Location is resolved against the current URL. For example, /file.apk
            // keeps the current scheme and host.
            currentUrl = new URL(currentUrl, location);
        }
    }

    /**
     * onBytesRead receives each chunk size after it is written. onBlockError receives a message,
     * the block index and one of the codes used in call().
     */
    public interface ProgressListener {
        void onBytesRead(long bytes);

        void onBlockError(String error, int blockIndex, int errorCode);
    }
}
