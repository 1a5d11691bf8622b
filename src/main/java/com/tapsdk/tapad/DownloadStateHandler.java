/*
 * Reacts to download events for the locator's task and drives its monitor, URL fallback and
 * post-download steps. Start and progress events update the locator's flags, reset its error count
 * and start the monitor only once. Status 6 stops the monitor and tries the next URL. A finished
 * file is verified: a valid one triggers completion reporting, optional registration and optional
 * install, while an invalid one is deleted and the next URL tried. Failure stops the monitor, and
 * a cancel stops it unless the locator has cancelIgnored set.
 */
package com.tapsdk.tapad;

import android.content.Context;

import com.tapsdk.tapad.log.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.DynamicHeader;
import com.tapsdk.tapad.model.entities.RenderStyles;
import com.tapsdk.tapad.model.entities.UninstalledAdInfo;

import java.io.File;
import java.util.List;

public final class DownloadStateHandler implements DownloadEventDispatcher.Listener {

    public final ApkFileLocator controller;

    public DownloadStateHandler(ApkFileLocator controller) {
        this.controller = controller;
    }

    @Override
    public void handleEvent(DownloadEvent event) {
        // Events for other downloads are ignored.
        if (!this.controller.taskKey.equals(event.taskKey)) {
            return;
        }

        switch (DownloadStatusMapper.ordinalOf(event.statusCode)) {
            case 0: {
                this.controller.started = true;
                this.controller.inProgress = false;
                this.controller.errorCount = 0;
                // monitorStarted guards startMonitor, so repeated start or progress events start
                // the monitor only once.
                if (!this.controller.monitorStarted) {
                    this.controller.monitorStarted = true;
                    this.controller.startMonitor();
                }
                break;
            }

            case 1: {
                this.controller.inProgress = true;
                this.controller.errorCount = 0;
                if (!this.controller.monitorStarted) {
                    this.controller.monitorStarted = true;
                    this.controller.startMonitor();
                }
                break;
            }

            case 6: {
                this.controller.stopMonitor();
                // The monitor is stopped before the next URL is tried. When no URL is left, a
                // status 7 (failed) event is posted with the original error code and exception, using "All
                // URLs failed" when the event has no detail.
                if (!this.controller.tryNextUrl()) {
                    DownloadEvent descendentEvent = new DownloadEvent(new DownloadEvent.Builder(
                        7,
                        this.controller.taskKey)
                        .setError(
                            event.errorCode,
                            event.errorDetail != null ? event.errorDetail : "All URLs failed",
                            event.exception));
                    DownloadEventDispatcher.getInstance().post(descendentEvent);
                }
                break;
            }

            case 5: {
                this.controller.stopMonitor();
                ApkFileLocator controller = this.controller;
                File apkFile = event.file;
                boolean result = false;
                try {
                    // Any throwable from verification counts as a failed check and falls through
                    // to deletion and the next URL.
                    result = controller.verifyFile(apkFile);
                } catch (Throwable ignored) {
                }

                if (result) {
                    Context safeContext = controller.context;
                    AdInfo safeAdInfo = controller.adInfo;

                    // Completion monitor URLs are reported only when the ad lists at least one.
                    boolean needDownloadMonitor = false;
                    if (safeAdInfo != null) {
                        List<String> downloadFinishUrls = safeAdInfo.downloadFinishUrls;
                        if (downloadFinishUrls != null && downloadFinishUrls.size() > 0) {
                            needDownloadMonitor = true;
                        }
                    }

                    if (needDownloadMonitor) {
                        List<String> urls = safeAdInfo.downloadFinishUrls;
                        List<DynamicHeader> headers = safeAdInfo.getDownloadFinishMonitorHeaderListWrapper();
                        MonitorReporter.trackEventsWithFilter(urls, null, headers);
                    }

                    if (safeAdInfo != null) {
                        RenderStyles renderStyles = safeAdInfo.renderStyles;
                        if (renderStyles != null) {
                            int type = renderStyles.downloadCompleteAction;
                            // Actions 2 and 3 record the ad with its file path in the uninstalled
                            // registry; a null file is recorded with an empty path.
                            if (type == 2 || type == 3) {
                                File file = apkFile;
                                String filePath = (file != null) ? file.getAbsolutePath() : "";
                                UninstalledAdInfo uninstallInfo = new UninstalledAdInfo(safeAdInfo, filePath);
                                UninstalledAdRegistry.add(uninstallInfo);
                            }
                        }
                    }

                    boolean autoInstall = false;
                    if (safeAdInfo != null) {
                        RenderStyles renderStyles = safeAdInfo.renderStyles;
                        if (renderStyles != null) {
                            int type = renderStyles.downloadCompleteAction;
                            // Actions 1 and 3 install the file, so action 3 both registers and
                            // installs; other values do neither.
                            if (type == 1 || type == 3) {
                                autoInstall = true;
                            }
                        }
                    }

                    if (autoInstall) {
                        AdFileInstaller.install(safeContext, apkFile, safeAdInfo);
                    }

                    // Returning here keeps the deletion and retry below for files that failed
                    // verification only.
                    return;
                }

                // A file that failed verification is deleted before the next URL is tried, so it
                // is not left on disk; delete errors are only logged.
                try {
                    File corruptedFile = apkFile;
                    if (corruptedFile != null && corruptedFile.exists()) {
                        corruptedFile.delete();
                    }
                } catch (Exception logEx) {
                    TapADLogger.e(logEx.getMessage(), logEx);
                }

                // When no URL is left, a status 7 event with code 0, the message "no valid url"
                // and a matching RuntimeException is posted.
                if (!controller.tryNextUrl()) {
                    DownloadEvent newEvent = new DownloadEvent(new DownloadEvent.Builder(
                        7,
                        controller.taskKey)
                        .setError(
                            0,
                            "no valid url",
                            new RuntimeException("no valid url")));
                    DownloadEventDispatcher.getInstance().post(newEvent);
                }
                break;
            }

            case 7: {
                this.controller.stopMonitor();
                break;
            }

            case 8: {
                // With cancelIgnored set, a cancel event leaves the monitor running.
                if (!this.controller.cancelIgnored) {
                    this.controller.stopMonitor();
                }
                break;
            }

            default:
                break;
        }
    }
}
