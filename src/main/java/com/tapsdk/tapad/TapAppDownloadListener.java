package com.tapsdk.tapad;

/** The state of a download ad's app, told to the media. */
public interface TapAppDownloadListener {

    void onIdle();

    void onDownloadStart();

    void onUpdateDownloadProgress(int progress);

    void onDownloadPause();

    void onDownloadComplete();

    void onDownloadError();

    void onInstalled();
}
