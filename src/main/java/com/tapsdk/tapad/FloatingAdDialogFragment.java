package com.tapsdk.tapad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tapsdk.tapad.internal.ui.views.banner.FloatBottomLandscapeBannerView;
import com.tapsdk.tapad.internal.ui.views.banner.FloatBottomPortraitBannerView;
import com.tapsdk.tapad.log.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * 底部浮层 banner 广告弹窗 DialogFragment
 */

public final class FloatingAdDialogFragment extends BaseDialogFragment {
    /**
     * Every use casts this to AdManagerCallback, so any other implementation throws
     * ClassCastException.
     */
    public DismissListener dismissListener;

    /**
     * Reused buffer, filled only in landscape to size the bottom frame.
     */
    public final DisplayMetrics metric = new DisplayMetrics();

    /**
     * After onViewCreated only the banner for the current orientation is kept; the other is
     * nulled.
     */
    public FloatBottomPortraitBannerView portraitBanner;//竖屏banner

    public FloatBottomLandscapeBannerView landscapeBanner;//横屏banner

    public RelativeLayout bottomFrame;

    public ImageView closeButton;



    public DownloadPresenter.DownloadView bannerListener;

    /**
     * Must be set before the view is created; otherwise setupBanner dismisses the dialog.
     */
    public DownloadPresenter adController;

    public AdInfo adInfo;

    public static final int ORIENTATION_UNSET = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public boolean shouldShowRequestPermissionRationale(String permission) {
        return super.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * Called to do initial creation of a fragment.  This is called after
     * {@link #onAttach(Activity)} and before
     * {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}.
     *
     * <p>Note that this can be called while the fragment's activity is
     * still in the process of being created.  As such, you can not rely
     * on things like the activity's content view hierarchy being initialized
     * at this point.  If you want to do work once the activity itself is
     * created, see {@link #onActivityCreated(Bundle)}.
     *
     * @param savedInstanceState If the fragment is being re-created from
     *                           a previous saved state, this is the state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No frame. Window size, transparency and cutout handling are set later in onStart.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Material_Dialog_Alert);

    }

    /**
     * Called to have the fragment instantiate its dialog instance.
     *
     * @param savedInstanceState If the fragment is being re-created from
     *                           a previous saved state, this is the state.
     * @return Return the Dialog to be displayed.  If null, the fragment's
     * onCreateView() will be called instead.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back press goes through the fragment's dismiss, so onDismiss can clear the manager's
        // reference.
        final Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                super.onBackPressed();
                FloatingAdDialogFragment.this.dismiss();
            }
        };
        // Window features must be requested before the dialog's content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     * This is optional, and non-graphical fragments can return null (which
     * is the default implementation).  This will be called between
     * {@link #onCreate(Bundle)} and {@link #onActivityCreated(Bundle)}.
     *
     * <p>If you return a View from here, you will later be called in
     * {@link #onDestroyView} when the view is being released.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment attaches the returned view itself.
        return inflater.inflate(R.layout.tapad_floating_dialog, container, false);
    }

    /**
     * Called immediately after {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)} has returned, but
     * before any saved state has been restored in to the view. This gives subclasses a
     * chance to initialize themselves once they know their view hierarchy has been completely
     * created.
     *
     * @param view               The View returned by {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without arguments adInfo stays null and is passed to bind as null.
        Bundle args = getArguments();
        if (args != null) {
            adInfo = args.getParcelable("extra_ad_info");
        }
        Activity activity = getActivity();
        // With no activity the dialog is dismissed and unlinked. Exceptions from dismiss are
        // swallowed so that unlinking still happens.
        if (activity == null) {
            DismissListener dismissListener = this.dismissListener;
            try {
                dismissAllowingStateLoss();
            } catch (Throwable e) {
            }
            if (dismissListener != null) {
                // 清除管理器中对本弹窗的引用
                FeedAdManager manager = ((AdManagerCallback) dismissListener).owner.owner;
                FloatingAdDialogFragment fragment = ((AdManagerCallback) dismissListener).fragment;
                // The reference is cleared only if the manager still points at this dialog, so a
                // newer dialog stays registered.
                if (manager.floatingDialog == fragment) {
                    manager.floatingDialog = null;
                }
            }
            // setupBanner sees the same null activity and repeats the teardown.
            setupBanner();
            return;
        }
        int orientation = activity.getResources().getConfiguration().orientation;
        bottomFrame = view.findViewById(R.id.bottomFrameLayout);
        portraitBanner = view.findViewById(R.id.bottomBannerView);
        landscapeBanner = view.findViewById(R.id.landscapeBottomBannerView);
        closeButton = view.findViewById(R.id.closeButton);


        // The banner for the other orientation is detached and nulled, so setupBanner binds only
        // the one that matches.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            landscapeBanner.setVisibility(View.GONE);
            ((ViewGroup) view).removeViewInLayout(landscapeBanner);
            landscapeBanner = null;

            portraitBanner.setVisibility(View.VISIBLE);
            portraitBanner.setGravity(Gravity.BOTTOM);

        } else { // 横屏
            portraitBanner.setVisibility(View.GONE);
            ((ViewGroup) view).removeViewInLayout(portraitBanner);
            portraitBanner = null;

            landscapeBanner.setVisibility(View.VISIBLE);


            final WindowManager wm = activity.getWindowManager();
            final Display defaultDisplay = wm.getDefaultDisplay();
            defaultDisplay.getMetrics(metric);



            // In landscape the bottom frame is forced to the full display height in pixels.
            bottomFrame.getLayoutParams().height = metric.heightPixels;
        }

        setupBanner();
    }

    public void setupBanner() {
        Activity activity = getActivity();
        if (activity == null) {
            DismissListener dismissListener = this.dismissListener;
            try {
                dismissAllowingStateLoss();
            } catch (Throwable e) {
            }
            if (dismissListener != null) {
                FeedAdManager manager = ((AdManagerCallback) dismissListener).owner.owner;
                FloatingAdDialogFragment fragment = ((AdManagerCallback) dismissListener).fragment;
                if (manager.floatingDialog == fragment) {
                    manager.floatingDialog = null;
                }
            }
            return;
        }
        // Without a controller nothing can be bound, so the dialog closes itself instead of
        // showing an empty banner.
        if(adController == null){
            DismissListener dismissListener = this.dismissListener;
            try {
                dismissAllowingStateLoss();
            } catch (Throwable e) {
            }
            if (dismissListener != null) {
                FeedAdManager manager = ((AdManagerCallback) dismissListener).owner.owner;
                FloatingAdDialogFragment fragment = ((AdManagerCallback) dismissListener).fragment;
                if (manager.floatingDialog == fragment) {
                    manager.floatingDialog = null;
                }
            }
            return;
        }
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            portraitBanner.bind(activity, adInfo, adController);
            bannerListener = portraitBanner.downloadView;
        } else {
            landscapeBanner.bind(activity, adInfo, adController);
            bannerListener = landscapeBanner.downloadView;
        }
        // The close button is wired only after a banner has been bound.
        closeButton.setOnClickListener(this::onCloseClicked);
    }

    private void onCloseClicked(View v) {
        DismissListener dismissListener = this.dismissListener;
        try {
            dismissAllowingStateLoss();
        } catch (Throwable e) {
        }
        if (dismissListener != null) {
            FeedAdManager manager = ((AdManagerCallback) dismissListener).owner.owner;
            FloatingAdDialogFragment fragment = ((AdManagerCallback) dismissListener).fragment;
            if (manager.floatingDialog == fragment) {
                manager.floatingDialog = null;
            }
        }
    }

    /**
     * Unregisters the banner listener from the controller before dropping references. Calling it
     * twice is harmless because the fields end up null.
     */
    public void releaseViews() {
        DownloadPresenter.DownloadView bannerListener;
        if (adController != null && (bannerListener = this.bannerListener) != null) {
            try {
                this.adController.views.remove(bannerListener);
            } catch (Throwable e) {
            }
        }
        this.adController = null;
        this.bannerListener = null;
        this.adInfo = null;
        // The listener is cleared here, so callers must read it beforehand, as onDestroy and
        // onDismiss do.
        this.dismissListener = null;
        this.landscapeBanner = null;
        this.portraitBanner = null;
        this.bottomFrame = null;
        this.closeButton = null;
    }

    /**
     * Called when the view previously created by {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)} has
     * been detached from the fragment.  The next time the fragment needs
     * to be displayed, a new view will be created.  This is called
     * after {@link #onStop()} and before {@link #onDestroy()}.  It is called
     * <em>regardless</em> of whether {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)} returned a
     * non-null view.  Internally it is called after the view's state has
     * been saved but before it has been removed from its parent.
     */
    @Override
    public void onDestroyView() {
        this.landscapeBanner = null;
        this.portraitBanner = null;
        this.bottomFrame = null;
        this.closeButton = null;
        super.onDestroyView();
    }

    /**
     * Called when the fragment is no longer in use.  This is called
     * after {@link #onStop()} and before {@link #onDetach()}.
     */
    @Override
    public void onDestroy() {
        // Read before releaseViews clears the field.
        DismissListener dismissListener = this.dismissListener;
        releaseViews();
        super.onDestroy();
        if (dismissListener != null) {
            FeedAdManager manager = ((AdManagerCallback) dismissListener).owner.owner;
            FloatingAdDialogFragment fragment = ((AdManagerCallback) dismissListener).fragment;
            if (manager.floatingDialog == fragment) {
                manager.floatingDialog = null;
            }
        }
    }


    /**
     * Called when the dialog is dismissed.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        DismissListener dismissListener = this.dismissListener;
        // After this the field is null, so a later onDestroy does not repeat the unlinking.
        releaseViews();

        if (dismissListener != null) {
            FeedAdManager manager = ((AdManagerCallback) dismissListener).owner.owner;
            FloatingAdDialogFragment fragment = ((AdManagerCallback) dismissListener).fragment;
            if (manager.floatingDialog == fragment) {
                manager.floatingDialog = null;
            }
        }
    }

    /**
     * Called when the Fragment is visible to the user.  This is generally
     * tied to {@link Activity#onStart() Activity.onStart} of the containing
     * Activity's lifecycle.
     */
    @Override
    public void onStart() {
        super.onStart();

        Activity activity = getActivity();
        Dialog dialog = getDialog();
        // Excluded activities, or a missing dialog or window, keep the default window setup.
        if (ActivityExclusions.isExcluded(activity) || dialog == null || dialog.getWindow() == null) {
            return;
        }
        WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
        windowParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        windowParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

        // 弹窗背景透明
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // 适配刘海屏并全屏布局
        if (getDialog() != null && getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();
            View decorView = window.getDecorView();
            // Cutout mode exists only from API 28; older devices get just the fullscreen flags.
            if (Build.VERSION.SDK_INT >= 28) {
                windowParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(windowParams);
            }
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        // Applies the MATCH_PARENT size on every API level; below 28 this is the only place the
        // attributes are set.
        dialog.getWindow().setAttributes(windowParams);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 去除标题分割线
        try {
            // Failures while looking up the divider are only logged, so showing the dialog
            // continues.
            View dividerView = dialog.findViewById(dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null));
            if (null != dividerView) {
                dividerView.setBackgroundColor(Color.TRANSPARENT);
            }
        } catch (Exception e) {
            TapADLogger.e(e.getMessage(), e);
        }
    }

    /**
     * Marker type; in practice implementations must be AdManagerCallback.
     */
    public interface DismissListener {

    }
}
