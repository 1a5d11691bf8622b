package com.tapsdk.tapad.internal.ui.views.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The layer over a playing video: a tap pauses it (when the listener allows) and shows the paused button and the
 * bubble with the ad's button text; a tap on the bubble runs the ad's interaction, another tap resumes.
 */
public class ControlPausedButtonFrameLayout extends FrameLayout {
    /**
     * Shown only while paused. setPausedState(true) shows just this button, and the bubble stays
     * as it was.
     */
    public View pausedButton;
    public boolean showingPausedButton = false;
    public PauseBubbleView bubbleView;
    public BubbleVisibleChangedListener listener;

    public ControlPausedButtonFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextView button = new TextView(context);
        button.setText("继续播放");
        button.setTextColor(0xffffffff);
        button.setBackgroundColor(0x99000000);
        button.setPadding(24, 12, 24, 12);
        button.setVisibility(View.GONE);
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        pausedButton = button;
        // A tap while paused resumes and tells the listener pressed=false. Otherwise it pauses
        // only if a listener is set and enables the bubble, so without a listener taps do nothing.
        setOnClickListener(v -> {
            if (showingPausedButton) {
                hideBubble(false);
            } else if (listener != null && listener.isBubbleEnabled()) {
                showingPausedButton = true;
                pausedButton.setVisibility(View.VISIBLE);
                if (bubbleView != null) {
                    bubbleView.setVisibility(View.VISIBLE);
                }
                listener.onBubbleShow();
            }
        });
    }

    public void setBubbleView(PauseBubbleView bubbleView) {
        this.bubbleView = bubbleView;
        // Tapping the bubble also resumes, but reports pressed=true so the listener can run the
        // ad's interaction.
        bubbleView.setOnClickListener(v -> hideBubble(true));
    }

    public void setInteractionText(String text) {
        if (bubbleView != null) {
            bubbleView.setText(text);
        }
    }

    /** false: the paused button and the bubble go, without telling the listener. */
    public void setPausedState(boolean paused) {
        showingPausedButton = paused;
        pausedButton.setVisibility(paused ? View.VISIBLE : View.GONE);
        if (!paused && bubbleView != null) {
            bubbleView.setVisibility(View.GONE);
        }
    }

    public void setBubbleVisibleChangedListener(BubbleVisibleChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Visibility is reset before the listener hears of it, so the listener sees the resumed state.
     */
    private void hideBubble(boolean pressed) {
        setPausedState(false);
        if (listener != null) {
            listener.onBubbleHide(pressed);
        }
    }

    public interface BubbleVisibleChangedListener {
        /** pressed: the bubble itself was tapped. */
        void onBubbleHide(boolean pressed);

        boolean isBubbleEnabled();

        void onBubbleShow();
    }
}
