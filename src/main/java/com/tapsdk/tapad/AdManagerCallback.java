package com.tapsdk.tapad;

/** Links a shown download window to the feed manager's window host, so that its close unlinks it there. */
public final class AdManagerCallback implements FloatingAdDialogFragment.DismissListener {
    public final FeedAdManager.DownloadWindowHost owner;
    public final FloatingAdDialogFragment fragment;

    /**
     * Keeps the host and its window together, so that the window's close can unlink it from that
     * host.
     */
    public AdManagerCallback(FeedAdManager.DownloadWindowHost owner, FloatingAdDialogFragment fragment) {
        this.owner = owner;
        this.fragment = fragment;
    }
}
