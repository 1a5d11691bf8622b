/*
 * Downloads one HTTP resource into a preallocated temporary file with several block workers, and
 * keeps a JSON breakpoint file so a later run can resume. run drives a fixed sequence: checkServer
 * learns the final URL, the total length and whether ranges work; loadBreakpoint reuses or builds
 * the block split; prepareFile opens and sizes the temp file; runBlocks runs one worker per
 * unfinished block and waits; finishDownload moves the result into place. Each BlockDownloader
 * shares the file handle, the cancelled and paused flags and the lock. The snapshot exposes
 * downloadedBytes, contentLength and status to listeners. initFiles has to set the file fields
 * before run is called.
 */
package com.tapsdk.tapad;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public final class MultiThreadDownloadTask implements Runnable {

    /**
     * Null until initFiles. Blocks write into tempFile, finishDownload moves it to targetFile, and
     * breakpointFile holds the JSON progress record.
     */
    public File tempFile, targetFile, breakpointFile;
    /**
     * Stays -1 until checkServer sets it, and can stay non-positive when the server reports no
     * length and request.resourceSize is not positive.
     */
    public volatile long contentLength = -1;

    public final String taskId;
    public final DownloadRequest request;
    public final FileDownloadTask snapshot;

    /**
     * run sets 2 on start, 5 on any failure, 6 when paused and 3 when cancelled; finishDownload
     * sets 4 on success.
     */
    public volatile int status = 1;
    /**
     * Both flags go by reference to every BlockDownloader, and run reads them after runBlocks to
     * decide between paused, cancelled and finished.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    public final AtomicBoolean paused = new AtomicBoolean(false);
    public final AtomicLong downloadedBytes = new AtomicLong(0);
    public FileDownloadTask.DownloadListener listener; // 下载监听器
    /**
     * Final URL after redirects (equal to the request URL when there were none); runBlocks
     * downloads from it.
     */
    public volatile String redirectUrl;

    public RandomAccessFile randomAccessFile;
    public BreakpointInfo breakpointInfo;

    public final Object lock = new Object();
    public ExecutorService executor;
    public ArrayList<Future<Boolean>> blockFutures;

    /**
     * runBlocks counts blocks that were already complete here; checkCompletion compares the count
     * with the number of blocks.
     */
    public final AtomicInteger completedBlocks = new AtomicInteger(0);
    public final AtomicInteger failedBlocks = new AtomicInteger(0);

    public MultiThreadDownloadTask(String taskId, DownloadRequest request) {
        this.taskId = taskId;
        this.request = request;
        // The anonymous subclass reads this task's live fields on each call, so a listener holding
        // the snapshot sees current progress and state.
        this.snapshot = new FileDownloadTask(request) {
            @Override
            public final long getDownloadedBytes() {
                return MultiThreadDownloadTask.this.downloadedBytes.get();
            }

            @Override
            public final long getTotalBytes() {
                return MultiThreadDownloadTask.this.contentLength;
            }

            @Override
            public final int getState() {
                return MultiThreadDownloadTask.this.status;
            }
        };
    }

    /**
     * Returns false with errorCode and errorMessage set on failure. When ranges are unsupported or
     * the file is below request.multiThreadMinSize, it builds a one-block breakpointInfo, so
     * loadBreakpoint returns early and ignores any saved breakpoint file.
     */
    public final boolean checkServer() {
        URLConnection connection = null;
        try {
            String currentUrl = request.getUrl();
            URL url = new URL(currentUrl);
            int redirectCount = 0;
            int maxRedirects = 10;

            while (true) {
                HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                ConnectionConfigurer.configure(httpConn);
                connection = httpConn;

                // 手动处理重定向
                httpConn.setInstanceFollowRedirects(false);
                httpConn.setReadTimeout(request.readTimeout);
                // Asking for only byte 0 makes a range-capable server answer 206 with
                // "Content-Range: bytes 0-0/<total>", while a server that ignores Range answers
                // 200 with the full body; identity encoding keeps lengths in raw, uncompressed
                // bytes.
                httpConn.setRequestProperty("Range", "bytes=0-0");
                httpConn.setRequestProperty("Accept-Encoding", "identity");
                // Caller headers are added rather than set, so every value of a multi-valued
                // header is sent.
                if (request.headers != null) {
                    for (Map.Entry<String, List<String>> entry : request.headers.entrySet()) {
                        for (String val : entry.getValue()) {
                            httpConn.addRequestProperty(entry.getKey(), val);
                        }
                    }
                }

                // Since automatic following is turned off, a 3xx comes back here as the response
                // code and is handled in the loop.
                httpConn.connect();
                int responseCode = httpConn.getResponseCode();

                // 处理重定向
                boolean isRedirect = responseCode == HttpURLConnection.HTTP_MOVED_PERM
                        || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                        || responseCode == HttpURLConnection.HTTP_SEE_OTHER
                        || responseCode == 307 || responseCode == 308;

                if (isRedirect) {
                    // 释放当前连接
                    try {
                        // Closes the redirect response's body before the next connection is
                        // opened.
                        httpConn.getInputStream().close();
                    } catch (Exception ignored) {
                    }

                    // Up to 10 redirects are followed; the 11th 3xx response fails with 1007.
                    redirectCount++;
                    if (redirectCount > maxRedirects) {
                        errorCode = 1007;
                        errorMessage = "Too many redirects";
                        return false;
                    }

                    // new URL(url, location) below resolves a relative Location such as
                    // "/media/a.bin" against the current URL's scheme and host.
                    String location = httpConn.getHeaderField("Location");
                    if (location == null || location.isEmpty()) {
                        errorCode = 1007;
                        errorMessage = "Redirect without Location header";
                        return false;
                    }

                    // 处理相对重定向
                    url = new URL(url, location);
                    // The redirect response is already closed, so clearing this keeps the finally
                    // block from touching it again if the next openConnection throws.
                    connection = null;
                    continue;
                }

                // Runs only for a non-redirect response, so this holds the URL that actually
                // answered.
                redirectUrl = url.toString();

                // HTTP 200 = 服务器不支持 Range，只能单线程
                // HTTP 206 = 服务器支持 Range，支持多线程
                boolean supportsRange = (responseCode == 206);

                if (supportsRange) {
                    // 从 Content-Range 中解析总大小
                    String contentRange = httpConn.getHeaderField("Content-Range");
                    // Example: "bytes 0-0/1048576" splits at the last '/' and gives 1048576. A
                    // total of "*" fails to parse, is only logged, and leaves contentLength
                    // unchanged.
                    if (contentRange != null) {
                        int slashIndex = contentRange.lastIndexOf('/');
                        if (slashIndex > 0) {
                            try {
                                contentLength = Long.parseLong(contentRange.substring(slashIndex + 1));
                            } catch (NumberFormatException ignored) {
                                Log.w("MultiThreadDownloadTask", "Failed to parse Content-Range: " + contentRange);
                            }
                        }
                    }
                } else if (responseCode == HttpURLConnection.HTTP_OK) {
                    // HTTP 200: 服务器忽略 Range，完整文件作为 body 返回
                    contentLength = httpConn.getContentLength();
                } else {
                    // 非成功响应
                    httpConn.disconnect();
                    // Any other status, such as 404 or 500, ends the check with 1007 and the
                    // status code as message.
                    errorCode = 1007;
                    errorMessage = "HTTP " + responseCode;
                    return false;
                }

                // 未获取到总大小时，使用配置中的大小
                if (contentLength <= 0) {
                    // contentLength is still non-positive here when getContentLength found no
                    // length, or one beyond int range, or when Content-Range had no parsable
                    // total.
                    if (request.resourceSize > 0) {
                        contentLength = request.resourceSize;
                    }
                }

                if (redirectUrl != null) {
                    redirectUrl.substring(0, Math.min(redirectUrl.length(), 80));
                }

                // 如果服务器是 200 (不支持 Range) 或文件太小，使用单线程
                if (!supportsRange || contentLength < request.multiThreadMinSize) {
                    // Example: with multiThreadMinSize at 1,000,000 and a 400,000-byte file, split
                    // is asked for one block even if the server answered 206.
                    breakpointInfo = new BreakpointInfo(contentLength, request.getUrl());
                    breakpointInfo.split(contentLength, 1, 0);
                }
                break; // 退出重定向循环
            }
            return true;

        } catch (Exception e) {
            // Bad URLs, I/O failures and non-HTTP connections all land here as error 1001.
            Log.e("MultiThreadDownloadTask", "Check server error: " + e.getMessage());
            errorCode = 1001;
            errorMessage = e.getMessage();
            return false;
        } finally {
            // Closing the last response's stream ends the probe without reading the rest of a 200
            // body; when that stream can't be opened, the exception is ignored.
            if (connection != null) {
                try {
                    connection.getInputStream().close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Example: a fileName of "clip.mp4" gives clip.mp4, clip.mp4.tmp and clip.mp4.bp in videoDir.
     * A null or empty name is replaced by one generated from the URL.
     */
    public final void initFiles(File videoDir) {
        // 文件名，未指定时从 URL 中提取
        String fileName = request.fileName;
        if (fileName == null || fileName.isEmpty()) {
            fileName = DownloadUtils.generateFileName(request.getUrl());
        }

        targetFile = new File(videoDir, fileName);
        tempFile = new File(videoDir, fileName + ".tmp");
        breakpointFile = new File(videoDir, fileName + ".bp");
    }

    /**
     * Returns true on every path shown; an exception from split or elsewhere propagates to run's
     * catch instead.
     */
    public final boolean loadBreakpoint() {
        // 断点信息已存在时直接使用
        if (breakpointInfo != null) {
            // Set when checkServer chose a single block; no breakpoint file is read or written in
            // that case.
            return true;
        }
        // 检查断点文件是否存在
        if (breakpointFile.exists() && request.resumable) {
            // 读取断点文件
            BreakpointInfo loaded = null;
            // The saved file is used only when it exists and request.resumable is true.
            if (breakpointFile.exists()) {
                try (BufferedReader reader = new BufferedReader(new FileReader(breakpointFile))) {
                    StringBuilder builder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    // Lines are joined without separators, which JSON tolerates; saveBreakpoint
                    // writes the file indented, over several lines.
                    loaded = BreakpointInfo.fromJson(new JSONObject(builder.toString()));
                } catch (JSONException | IOException e) {
                    Log.e("BreakpointInfo", "Failed to load breakpoint: " + e.getMessage());
                }
            }
            // loaded stays null when the file can't be read or parsed, which leads to the cleanup
            // and a fresh split below.
            breakpointInfo = loaded;

            // 验证断点信息是否有效
            if (breakpointInfo != null && breakpointInfo.isValid()) {
                // 验证文件大小是否匹配
                if (breakpointInfo.totalLength == contentLength) {
                    // 更新进度
                    long downloaded = 0;
                    // Example: blocks that saved 300, 500 and 0 bytes restore downloadedBytes to
                    // 800, so progress resumes from there. A saved total that differs from the
                    // server's current length discards all of it.
                    if (breakpointInfo.blocks != null && !breakpointInfo.blocks.isEmpty()) {
                        for (BlockRange block : breakpointInfo.blocks) {
                            downloaded += block.downloaded.get();
                        }
                    }
                    downloadedBytes.set(downloaded);
                    return true;
                }
            }

            // 断点信息无效，清理断点文件和临时文件
            if (breakpointFile != null && breakpointFile.exists())
                breakpointFile.delete();
            // Deleting the temp file with the breakpoint keeps bytes from an unusable split out of
            // the new download.
            if (tempFile.exists())
                tempFile.delete();
        }

        // 创建新的断点信息
        breakpointInfo = new BreakpointInfo(contentLength, request.getUrl());
        // A fresh split uses request.threadCount and multiThreadMinSize and is saved at once, so a
        // breakpoint file exists before any bytes arrive.
        breakpointInfo.fileName = targetFile.getName();
        breakpointInfo.split(contentLength, request.threadCount, request.multiThreadMinSize);

        // 保存断点信息
        saveBreakpoint();

        return true;
    }

    /**
     * Failures return false with error 1006, which run reports to the listener.
     */
    public final boolean prepareFile() {
        try {
            // 确保父目录存在
            File parentDir = tempFile.getParentFile();
            // The mkdirs result is not checked; a directory that can't be created makes the
            // RandomAccessFile constructor throw, which is caught below.
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }

            // 创建或打开临时文件
            randomAccessFile = new RandomAccessFile(tempFile, "rw");

            // 如果临时文件不存在或长度不足，预分配文件长度
            if (!tempFile.exists() || tempFile.length() < contentLength) {
                // Sizing the file to the full length lets each block write at its own offset in
                // any order; a temp file already long enough keeps its bytes for resuming.
                randomAccessFile.setLength(contentLength);
            }

            return true;

        } catch (Exception e) {
            Log.e("MultiThreadDownloadTask", "Prepare file error: " + e.getMessage());
            errorCode = 1006;
            errorMessage = e.getMessage();
            return false;
        }
    }

    /**
     * Returns true only when no worker failed while running and every block's downloaded count has
     * reached its length. Failures during a pause or cancel don't count, and run checks those
     * flags itself.
     */
    public final boolean runBlocks() {
        int threadCount = breakpointInfo.blocks != null ? breakpointInfo.blocks.size() : 0;
        // One pool thread per block. An empty block list gives a pool size of 0, which
        // newFixedThreadPool rejects with IllegalArgumentException, caught in run.
        executor = Executors.newFixedThreadPool(threadCount, new ThreadFactory() {
            public final AtomicInteger threadNumber = new AtomicInteger(1);

            @Override
            public final Thread newThread(Runnable r) {
                // Example: task "abc" gets threads named BlockDL-abc-1, BlockDL-abc-2 and so on.
                Thread thread = new Thread(r, "BlockDL-" + taskId + "-" + threadNumber.getAndIncrement());
                thread.setPriority(Thread.NORM_PRIORITY - 1); // 稍微降低优先级
                return thread;
            }
        });
        blockFutures = new ArrayList<>();
        // Taken after loadBreakpoint restored downloadedBytes, so these mark where this run starts
        // rather than zero.
        startTime = System.currentTimeMillis();
        startBytes = downloadedBytes.get();

        String downloadUrl = redirectUrl != null ? redirectUrl : request.getUrl();

        for (int i = 0; i < threadCount; i++) {
            BlockRange block = breakpointInfo.blocks != null && i >= 0 && i < breakpointInfo.blocks.size()
                    ? breakpointInfo.blocks.get(i) : null;

            // 如果块已经下载完成，跳过
            if (block.downloaded.get() >= block.length) {
                // A block whose downloaded count already reaches its length is counted as complete
                // and gets no worker.
                completedBlocks.incrementAndGet();
                continue;
            }

            // Every worker writes through the same file handle and watches the same flags and
            // lock; each gets its own DownloadProgressListener wrapping this task.
            BlockDownloader blockTask = new BlockDownloader(
                    i, block,
                    downloadUrl,
                    randomAccessFile,
                    request,
                    new DownloadProgressListener(this),
                    cancelled,
                    paused,
                    lock
            );

            blockFutures.add(executor.submit(blockTask));
        }

        boolean allCompleted = true;
        for (Future<Boolean> future : blockFutures) {
            try {
                // get() blocks until that worker ends, and futures are waited in submit order. A
                // false, null or thrown result marks failure only if the download was neither
                // cancelled nor paused.
                Boolean result = future.get();
                if (result == null || !result) {
                    if (!cancelled.get() && !paused.get()) {
                        allCompleted = false;
                    }
                }
            } catch (Exception e) {
                if (!cancelled.get() && !paused.get()) {
                    allCompleted = false;
                }
            }
        }

        // 检查实际进度（确认所有块都已完成）
        if (allCompleted && !cancelled.get() && !paused.get()) {
            // The per-block counters are checked as well, because a worker's true result alone
            // doesn't cover every block; an empty block list yields false.
            boolean allBlocksDone = false;
            if (breakpointInfo.blocks != null && !breakpointInfo.blocks.isEmpty()) {
                allBlocksDone = true;
                for (BlockRange block : breakpointInfo.blocks) {
                    // 块已完成
                    if (block.downloaded.get() >= block.length) {
                        continue;
                    }
                    allBlocksDone = false;
                    break;
                }
            }
            return allBlocksDone;
        }

        return false;
    }

    public final void finishDownload() {
        // The temp file is closed before it is renamed or copied, so no open handle still points
        // at it.
        closeFile();

        boolean fileRenamed = false;

        // 重命名临时文件为目标文件
        if (tempFile.renameTo(targetFile)) {
            fileRenamed = true;
        } else {

            // renameTo signals failure by returning false. The copy fallback deletes the temp file
            // only after a successful copy.
            if (DownloadUtils.copyFile(tempFile, targetFile)) {
                tempFile.delete();
                fileRenamed = true;
            }
        }

        if (fileRenamed) {
            targetFile.getAbsolutePath();
        } else {
            // On failure the temp and breakpoint files are left in place, so a later run can still
            // resume.
            status = 5;
            if (listener != null) {
                listener.onFailed(1006, "Failed to save file");
            }
            return;
        }

        // 删除断点文件
        if (breakpointFile != null && breakpointFile.exists()) {
            // The breakpoint is removed only once the target file exists, keeping resume data
            // until the move has succeeded.
            breakpointFile.delete();
        }

        status = 4;
        if (listener != null) {
            listener.onCompleted(snapshot, targetFile);
        }
    }

    public final void saveBreakpoint() {
        if (breakpointInfo == null || breakpointFile == null) {
            return;
        }

        // saveTime is stamped on each save. FileWriter truncates the old file, and write errors
        // are only logged, so the caller never sees a failure.
        breakpointInfo.saveTime = System.currentTimeMillis();
        try {
            org.json.JSONObject json = breakpointInfo.toJson();
            try (java.io.BufferedWriter writer = new java.io.BufferedWriter(
                    new java.io.FileWriter(breakpointFile))) {
                writer.write(json.toString(2));
            }
        } catch (org.json.JSONException | java.io.IOException e) {
            Log.e("BreakpointInfo", "Failed to save breakpoint: " + e.getMessage());
        }
    }

    /** Once every block is complete, the breakpoint records it. */
    public final void checkCompletion() {
        // completedBlocks also counts blocks that runBlocks skipped as already done, so with 3 of
        // 4 blocks finished before a resume, saving happens once the count reaches 4.
        if (breakpointInfo != null && completedBlocks.get() >= breakpointInfo.blocks.size()) {
            saveBreakpoint();
        }
    }

    public final void closeFile() {
        if (randomAccessFile != null) {
            try {
                randomAccessFile.close();
            } catch (Exception e) {
            }
            // Clearing the field makes a second call a no-op; finishDownload and run's finally
            // both call this.
            randomAccessFile = null;
        }
    }

    public final void shutdownExecutor() {
        if (executor != null) {
            executor.shutdown();
            try {
                // Waits up to 3 seconds for running workers after an orderly shutdown, then
                // interrupts them; an interrupt while waiting also forces shutdownNow.
                if (!executor.awaitTermination(3, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
            }
            executor = null;
        }
    }

    @Override
    public final void run() {
        // A task paused before it starts returns at once with its status unchanged and no listener
        // call.
        if (paused.get()) return;
        status = 2;

        try {
            // Order matters: loadBreakpoint compares the saved total with the contentLength set
            // here, and prepareFile sizes the temp file from it.
            if (!checkServer()) {
                status = 5;
                if (listener != null) {
                    listener.onFailed(
                            errorCode != 0 ? errorCode : 1099,
                            errorMessage != null ? errorMessage : "Server check failed");
                }
                return;
            }

            if (!loadBreakpoint()) {
                status = 5;
                if (listener != null) {
                    listener.onFailed(
                            errorCode != 0 ? errorCode : 1099,
                            errorMessage != null ? errorMessage : "Breakpoint load failed");
                }
                return;
            }

            if (!prepareFile()) {
                status = 5;
                if (listener != null) {
                    listener.onFailed(
                            errorCode != 0 ? errorCode : 1099,
                            errorMessage != null ? errorMessage : "File preparation failed");
                }
                return;
            }

            // Reached only after the server check, the breakpoint and the temp file have all
            // succeeded.
            if (listener != null) {
                listener.onConnected();
            }

            // 执行下载
            boolean success = runBlocks();

            // Pause is checked before cancel, so a task with both flags set ends as paused (6).
            if (paused.get()) {
                status = 6;
                // The blocks have stopped: the breakpoint records where each got to.
                saveBreakpoint();
                return;
            }

            // A cancelled task neither notifies the listener nor saves the breakpoint here.
            if (cancelled.get()) {
                status = 3;
                return;
            }

            if (success) {
                finishDownload();
            } else {
                // Without a stored error, the message reports how many blocks were counted as
                // failed.
                status = 5;
                if (listener != null) {
                    listener.onFailed(
                            errorCode != 0 ? errorCode : 1099,
                            errorMessage != null ? errorMessage : "Download failed, " + failedBlocks.get() + " blocks failed");
                }
            }

        } catch (Exception e) {
            // Any exception in the steps above, including one from runBlocks, is reported with
            // code 1099.
            Log.e("MultiThreadDownloadTask", "Download error: " + e.getMessage(), e);
            status = 5;
            if (listener != null) {
                listener.onFailed(
                        1099,
                        e.getMessage());
            }
        } finally {
            // Runs after every return above, so the file handle is closed and the pool shut down
            // whether the task finished, failed, paused or was cancelled.
            closeFile();
            shutdownExecutor();
        }
    }

    /**
     * 0 means no error was stored; run then reports 1099 with a step-specific message.
     */
    public volatile int errorCode = 0;
    public volatile String errorMessage = null;

    public volatile long lastUpdate = 0;
    public long startTime = 0;          // 下载开始时间
    public long startBytes = 0;         // 下载开始字节数
    public long sampleBytes = 0;
    public long sampleTime = 0;
}
