/*
 * Decides which call-to-action an ad's button shows and applies it to the views. computeState
 * derives a ButtonState from the AdInfo, the installed-app check, the download presenter's status
 * and the downloaded-file check. setState turns that state into a label and shows or hides the
 * button or its tagged container. Outside downloading it also clears the icon's progress overlay,
 * and through the listener it starts or stops the glare effect. computeState reads adInfo and
 * downloader fresh on each call, so callers set them before asking for a state.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tapsdk.tapad.internal.ui.views.DownloadProgressOverlay;
import com.tapsdk.tapad.internal.ui.views.TapAdAppIconView;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.Objects;

public final class ActionButtonController {

    /**
     * setState gives each state its own label. DOWNLOADING is the only state that hides the button
     * and leaves the icon's progress overlay untouched.
     */
    public enum ButtonState {
        INITIALIZING,
        APP_INSTALLED,
        READY_TO_DOWNLOAD,
        DOWNLOADING,
        DOWNLOAD_PAUSED,
        READY_TO_INSTALL,
        DOWNLOAD_FAILED,
        DEEPLINK_ONLY
    }

    public final Context context;
    public final TextView button;
    public final TapAdAppIconView iconView;

    /**
     * Starts at INITIALIZING, so a first setState(INITIALIZING) returns early and changes no view.
     */
    public ButtonState state = ButtonState.INITIALIZING;
    public AdInfo adInfo;
    public DownloadPresenter downloader;
    public StateListener listener;

    /**
     * Declares no methods. setState casts the listener to AdTemplateView.ButtonStateCallback to
     * reach its owner, so only that type works here.
     */
    public interface StateListener {
    }

    public ActionButtonController(Context context, TextView button, TapAdAppIconView iconView) {
        this.context = context;
        this.button = button;
        this.iconView = iconView;
    }

    /**
     * Checks run in priority order: missing ad, non-download ad, installed app, live download
     * status, then the APK on disk. Because of this order, an installed app gives APP_INSTALLED
     * even while a download is tracked.
     */
    public final ButtonState computeState() {
        AdInfo ad = adInfo;
        if (ad == null) {
            return ButtonState.INITIALIZING;
        }

        // Only interaction type 1 with app info present counts as a download ad. Anything else,
        // including a null btnInteractionInfo, is treated as a link button.
        boolean isDownloadMode = ad.btnInteractionInfo != null
                && ad.btnInteractionInfo.interactionType == 1
                && ad.appInfo != null;

        if (!isDownloadMode) {
            return ButtonState.DEEPLINK_ONLY;
        }

        if (AppInstallUtils.isInstalledAndTracked(context, ad.appInfo.packageName)) {
            return ButtonState.APP_INSTALLED;
        }

        DownloadPresenter dl = downloader;
        if (dl != null) {
            // Status 0 falls back to the downloaded-file check, and 1 to 4 map directly to states.
            // Any other value drops through to the same file check below. For example, status 2
            // gives DOWNLOAD_PAUSED, while status 7 gives READY_TO_INSTALL only if the APK is
            // ready.
            int status = DownloadStateChecker.statusOf(dl.onDownloadPaused());
            if (status == 0) {
                return DownloadedApkChecker.isReadyToInstall(context, adInfo)
                        ? ButtonState.READY_TO_INSTALL
                        : ButtonState.READY_TO_DOWNLOAD;
            } else if (status == 1) {
                return ButtonState.DOWNLOADING;
            } else if (status == 2) {
                return ButtonState.DOWNLOAD_PAUSED;
            } else if (status == 3) {
                return ButtonState.READY_TO_INSTALL;
            } else if (status == 4) {
                return ButtonState.DOWNLOAD_FAILED;
            }
        }

        return DownloadedApkChecker.isReadyToInstall(context, adInfo)
                ? ButtonState.READY_TO_INSTALL
                : ButtonState.READY_TO_DOWNLOAD;
    }

    /**
     * Returns early when the state is unchanged, so repeated calls with the same value leave the
     * label, the overlay and the glare as they are.
     */
    public final void setState(ButtonState newState) {
        if (newState == state) {
            return;
        }

        ButtonState prev = state;
        state = newState;

        String label;
        switch (newState) {
            case READY_TO_DOWNLOAD:
                // The sized label needs both a positive byte count and size text that passes
                // ByteSizeChecker. If either check fails, the plain download label is used.
                if (adInfo != null
                        && adInfo.appInfo != null
                        && adInfo.appInfo.apkSizeBytes > 0
                        && ByteSizeChecker.isValidSize(adInfo.appInfo.apkSizeText)) {
                    label = String.format(context.getString(R.string.tapad_banner_download_with_size),
                            adInfo.appInfo.apkSizeText);
                } else {
                    label = context.getString(R.string.tapad_banner_download);
                }
                break;

            case APP_INSTALLED:
                label = context.getString(R.string.tapad_banner_open);
                break;

            case DOWNLOADING:
                label = context.getString(R.string.tapad_banner_new_download);
                break;

            case DOWNLOAD_PAUSED:
                label = context.getString(R.string.tapad_banner_continue_download);
                break;

            case DOWNLOAD_FAILED:
                label = context.getString(R.string.tapad_banner_download);
                break;

            case READY_TO_INSTALL:
                label = context.getString(R.string.tapad_banner_install);
                break;

            case DEEPLINK_ONLY:
                // A null or empty btnName falls back to the generic open label.
                if (adInfo != null && adInfo.btnName != null && !adInfo.btnName.isEmpty()) {
                    label = adInfo.btnName;
                } else {
                    label = context.getString(R.string.tapad_banner_open);
                }
                break;

            default:
                label = context.getString(R.string.tapad_banner_download);
                break;
        }

        boolean showBtn = newState != ButtonState.DOWNLOADING;
        boolean showProgress = newState == ButtonState.DOWNLOADING;

        button.setText(label);

        View container = null;
        if (button != null && button.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) button.getParent();
            // When the button's parent is tagged actionButtonContainer, the whole parent is shown
            // or hidden instead of the button alone.
            if ("actionButtonContainer".equals(parent.getTag())) {
                container = parent;
            }
        }

        if (container != null) {
            container.setVisibility(showBtn ? View.VISIBLE : View.GONE);
        } else {
            button.setVisibility(showBtn ? View.VISIBLE : View.GONE);
        }

        // Reset and hide the download progress on the icon
        if (!showProgress && iconView != null) {
            // Besides zeroing progress, any pending animation callback is removed from the
            // overlay's handler and the animating flag is cleared. A later download therefore
            // starts from an idle overlay.
            DownloadProgressOverlay overlay = iconView.progressOverlay;
            overlay.progress = 0.0F;
            if (overlay.animating.get()) {
                ProgressAnimation task = overlay.animationTask;
                if (task != null) {
                    Handler handler = overlay.handler;
                    if (handler != null) {
                        handler.removeCallbacks(task);
                    }
                }
                overlay.animating.set(false);
            }
            iconView.progressOverlay.setVisibility(View.GONE);
            iconView.progressShown = false;
            iconView.progressActive = false;
        }

        if (listener != null) {
            AdTemplateView.ButtonStateCallback callback = (AdTemplateView.ButtonStateCallback) listener;
            AdTemplateView adTemplate = callback.owner;
            GlareEffect glare = adTemplate.glareEffect;
            if (glare != null) {
                TextView actionText = adTemplate.actionText;
                if (actionText != null) {
                    // Glare runs only when not downloading and the effect is enabled. Otherwise a
                    // leading '$' or zero-width space is stripped from the action text, and then
                    // the glare stops.
                    if (newState != ButtonState.DOWNLOADING && glare.enabled) {
                        glare.start(actionText);
                    } else {
                        String current = actionText.getText().toString();
                        if (current.startsWith("$") || (current.length() > 0 && current.charAt(0) == '\u200b')) {
                            actionText.setText(current.substring(1));
                        }
                        glare.stop();
                    }
                }
            }
        }

        Objects.toString(prev);
        newState.toString();
    }
}
