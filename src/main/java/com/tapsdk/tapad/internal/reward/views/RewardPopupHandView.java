/*
 * A non-interactive overlay, a 100 dp square, holding a white pulse dot and two hand images. Every
 * size and offset is a design dp value multiplied by designScale. All three children start hidden;
 * showing one, and calling playTapAnimation with it to loop a press motion with an optional pulse,
 * is left to the caller. The looping animators are cancelled when the view detaches. resetView
 * puts a child's transform back to its resting values.
 */
package com.tapsdk.tapad.internal.reward.views;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tapsdk.tapad.DisplayUtils;
import com.tapsdk.tapad.R;

public class RewardPopupHandView extends FrameLayout {

    /**
     * Side of the square container reported by getHandContainerSizePx; the child offsets below lie
     * inside it.
     */
    private static final int CANVAS_SIZE_DP = 100;
    /**
     * Length of one cycle of every looping animator.
     */
    private static final long PULSE_DURATION_MS = 900L;

    public PulseDotView pulseView;
    public ImageView csjHand;
    public ImageView ylhHand;
    public AnimatorSet animatorSet;
    /**
     * Multiplier applied to every dp size and margin; 1 draws at design size.
     */
    public float designScale = 1f;

    public RewardPopupHandView(Context context) {
        super(context);
        setupViews(context);
    }

    public RewardPopupHandView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews(context);
    }

    public RewardPopupHandView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews(context);
    }

    public static int getHandContainerSizePx() {
        return DisplayUtils.dpToPx(CANVAS_SIZE_DP);
    }

    public void setDesignScale(float scale) {
        // The scale is clamped to at least 0.1, and an unchanged value skips the relayout.
        // Example: 0.5 makes csjHand 37 by 37 dp at left 12.5 dp, top 8.5 dp.
        float clampedScale = Math.max(0.1f, scale);
        if (designScale == clampedScale) {
            return;
        }
        designScale = clampedScale;
        if (pulseView != null) {
            // These numbers repeat the ones in setupViews, so a change to one must be made in both
            // or a rescale will move the views.
            pulseView.setLayoutParams(createLayoutParams(50, 50, 2, 8));
        }
        if (csjHand != null) {
            csjHand.setLayoutParams(createLayoutParams(74, 74, 25, 17));
        }
        if (ylhHand != null) {
            ylhHand.setLayoutParams(createLayoutParams(63, 69, 18, 16));
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Cancelling the infinite animators before detaching stops them from running on for a view
        // that is no longer shown.
        cancelAnimation();
        super.onDetachedFromWindow();
    }

    public void cancelAnimation() {
        if (animatorSet != null) {
            animatorSet.cancel();
            animatorSet = null;
        }
    }

    public void setupViews(Context context) {
        // Clipping is off so a hand that moves down, or a pulse scaled to 112%, can still draw
        // past its own bounds.
        setClipChildren(false);
        setClipToPadding(false);
        // The overlay neither takes clicks nor focus, so taps reach the views beneath it.
        setClickable(false);
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);

        // Children are added in drawing order: the pulse first, so the hands draw over it.
        pulseView = new PulseDotView(context);
        addView(pulseView, createLayoutParams(50, 50, 2, 8));

        csjHand = createImageView(
                context,
                R.drawable.tapad_reward_hand_csj_hand,
                74,
                74,
                25,
                17
        );
        ylhHand = createImageView(
                context,
                R.drawable.tapad_reward_hand_ylh_hand,
                63,
                69,
                18,
                16
        );

        hideViews();
    }

    private ImageView createImageView(
            Context context,
            int drawableRes,
            int width,
            int height,
            int left,
            int top
    ) {
        ImageView view = new ImageView(context);
        view.setImageResource(drawableRes);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(view, createLayoutParams(width, height, left, top));
        return view;
    }

    /**
     * All parts loop every 900 ms. The hand shrinks to 92% and moves down by pressDistancePx, then
     * returns; the pulse, if given, grows 12% and fades from 0.90 to 0.35 alpha, then back. A null
     * pulse animates only the hand.
     */
    public void playTapAnimation(ImageView handView, PulseDotView clickPulseView, float pressDistancePx) {
        ObjectAnimator handScaleX = createLoopAnimator(handView, View.SCALE_X, 1f, 0.92f, 1f);
        ObjectAnimator handScaleY = createLoopAnimator(handView, View.SCALE_Y, 1f, 0.92f, 1f);
        ObjectAnimator handTranslateY = createLoopAnimator(handView, View.TRANSLATION_Y, 0f, pressDistancePx, 0f);
        animatorSet = new AnimatorSet();
        if (clickPulseView == null) {
            animatorSet.playTogether(handScaleX, handScaleY, handTranslateY);
        } else {
            ObjectAnimator clickPulseScaleX =
                    createLoopAnimator(clickPulseView, View.SCALE_X, 1f, 1.12f, 1f);
            ObjectAnimator clickPulseScaleY =
                    createLoopAnimator(clickPulseView, View.SCALE_Y, 1f, 1.12f, 1f);
            ObjectAnimator clickPulseAlpha =
                    createLoopAnimator(clickPulseView, View.ALPHA, 0.90f, 0.35f, 0.90f);
            animatorSet.playTogether(
                    handScaleX,
                    handScaleY,
                    handTranslateY,
                    clickPulseScaleX,
                    clickPulseScaleY,
                    clickPulseAlpha
            );
        }
        animatorSet.start();
    }

    public FrameLayout.LayoutParams createLayoutParams(
            int widthDp,
            int heightDp,
            int leftDp,
            int topDp
    ) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                DisplayUtils.dpToPx(widthDp * designScale),
                DisplayUtils.dpToPx(heightDp * designScale)
        );
        params.leftMargin = DisplayUtils.dpToPx(leftDp * designScale);
        params.topMargin = DisplayUtils.dpToPx(topDp * designScale);
        return params;
    }

    public static ObjectAnimator createLoopAnimator(View target, Property<View, Float> property, float... values) {
        // Each value list starts and ends on the same value, so every restart of the infinite
        // repeat continues without a jump.
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, property, values);
        animator.setDuration(PULSE_DURATION_MS);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        return animator;
    }

    public void hideViews() {
        if (pulseView != null) {
            pulseView.setVisibility(View.GONE);
        }
        if (csjHand != null) {
            csjHand.setVisibility(View.GONE);
        }
        if (ylhHand != null) {
            ylhHand.setVisibility(View.GONE);
        }
    }

    /**
     * Cancelling an animator leaves the properties where they stopped; this restores full alpha,
     * unit scale and zero translation.
     */
    public static void resetView(View view) {
        if (view == null) {
            return;
        }
        view.setAlpha(1f);
        view.setScaleX(1f);
        view.setScaleY(1f);
        view.setTranslationX(0f);
        view.setTranslationY(0f);
    }

    public static final class PulseDotView extends View {
        public final Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Paint innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public PulseDotView(Context context) {
            super(context);
            // The outer disc is white at alpha 51 of 255.
            outerPaint.setColor(Color.argb(51, 255, 255, 255));
            innerPaint.setColor(Color.WHITE);
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float radius = Math.min(getWidth(), getHeight()) / 2f;
            float centerX = getWidth() / 2f;
            float centerY = getHeight() / 2f;
            canvas.drawCircle(centerX, centerY, radius, outerPaint);
            // The inner disc's radius is 12/25 of the outer one: a 50 dp dot has a 25 dp outer
            // radius and a 12 dp inner radius.
            canvas.drawCircle(centerX, centerY, radius * 12f / 25f, innerPaint);
        }
    }
}
