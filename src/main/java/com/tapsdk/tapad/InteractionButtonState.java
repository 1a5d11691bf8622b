/*
 * Derives a download or open button state and label for an ad from its interaction info, the
 * device's installed apps and an optional DownloadPresenter. getButtonState produces a numeric
 * state, and getButtonText turns it into a string resource, a progress percentage or the ad's own
 * button name.
 */
package com.tapsdk.tapad;

import android.content.Context;

import com.tapsdk.tapad.model.entities.AdInfo;

public final class InteractionButtonState {
    public final Context context;
    public final AdInfo adInfo;
    public final DownloadPresenter presenter;

    public InteractionButtonState(Context context, DownloadPresenter presenter, AdInfo adInfo) {
        this.context = context;
        this.adInfo = adInfo;
        this.presenter = presenter;
    }

    /**
     * True only for interaction type 1 with app info that carries a package name; every later
     * check depends on this.
     */
    public boolean hasInteractiveButton() {
        return adInfo != null
                && adInfo.btnInteractionInfo != null
                && adInfo.btnInteractionInfo.interactionType == 1
                && adInfo.appInfo != null
                && adInfo.appInfo.packageName != null;
    }

    // Returns a 1-based button state; 7 means the button does not target an app package.
    public int getButtonState() {
        if (!hasInteractiveButton())
            return 7;
        if (hasInteractiveButton()) {
            // An installed and tracked package takes precedence over any download status.
            boolean isInstalled = AppInstallUtils.isInstalledAndTracked(context, adInfo.appInfo.packageName);
            if (isInstalled)
                return 1;
        }
        // Without a presenter the state is 5 when the ad reports ready to install, else 2.
        if (presenter == null) {
            return (hasInteractiveButton() ? DownloadedApkChecker.check(context, adInfo) : false) ? 5 : 2;
        }
        else {
            // Each mapped download status picks a state: 0 falls back to the ready-to-install
            // check, and 1 to 4 give states 3 to 6. Any other value drops through to the fallback
            // below.
            switch (DownloadStatusMapper.ordinal(presenter.getDownloadStatus())) {
                case 0:
                    return (hasInteractiveButton() ? DownloadedApkChecker.check(context, adInfo) : false) ? 5 : 2;
                case 1:
                    return 3;
                case 2:
                    return 4;
                case 3:
                    return 5;
                case 4:
                    return 6;
            }
        }
        return (hasInteractiveButton() ? DownloadedApkChecker.check(context, adInfo) : false) ? 5 : 2;
    }

    public String getButtonText() {
        // The switch runs on the mapped button state, not on the raw state number.
        switch(DownloadStatusMapper.ordinal(getButtonState())) {
            case 0:
                return context.getString(R.string.tapad_banner_open);
            case 1:
                // The size variant is used only when the byte count is positive and the size text
                // passes ByteSizeChecker.
                if (adInfo.appInfo.apkSizeBytes > 0
                        && ByteSizeChecker.isValidSize(adInfo.appInfo.apkSizeText)) {
                    return String.format(context.getString(R.string.tapad_banner_download_with_size), adInfo.appInfo.apkSizeText);
                }
                return context.getString(R.string.tapad_banner_download);
            case 2:
                if (presenter != null) {
                    int num = presenter.getDownloadProgress();
                    // Progress is shown as a percentage, so 42 gives 42%; zero progress, or no
                    // presenter, shows the new-download label.
                    if (num > 0)
                        return num + "%";
                }
                return context.getString(R.string.tapad_banner_new_download);
            case 3:
                return context.getString(R.string.tapad_banner_continue_download);
            case 4:
                return context.getString(R.string.tapad_banner_install);
            case 6:
                // A non-empty button name supplied by the ad replaces the default open label.
                if (adInfo.btnName != null && adInfo.btnName.length() > 0)
                    return adInfo.btnName;
                return context.getString(R.string.tapad_banner_open);
            default:
                return context.getString(R.string.tapad_banner_download);
        }
    }
}
