/*
 * Loads an ad's app icon, can start an endless scale pulse, and overlays a progress arc that
 * onDraw paints from the values updateProgress stores. The owning screen calls pause and resume to
 * hold the pulse and release to stop it; each does nothing when no pulse was started.
 */
package com.tapsdk.tapad.internal.ui.views.video;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * A banner's app icon: it pulses gently while shown (paused and resumed with the screen) and draws the download's
 * progress as a ring around it.
 */
public class AvatarSurfaceView extends ImageView {
    public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public int ringVisibility = View.GONE;
    /** 0..1, or -1 for none. */
    public float progress = -1f;
    public boolean paused = false;
    public ObjectAnimator pulse;

    public AvatarSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        // The stroke is 6 px; onDraw insets the oval by half of that so the ring stays inside the
        // view.
        ringPaint.setStrokeWidth(6f);
    }

    public void bind(Activity activity, AdInfo adInfo, RequestListener<Drawable> loadListener, boolean animate) {
        String url = adInfo.appInfo != null && adInfo.appInfo.appIconImage != null
                ? adInfo.appInfo.appIconImage.imageUrl : null;
        // Glide rejects a destroyed activity, so loading is skipped then.
        if (!activity.isDestroyed()) {
            // A null url also ends on the default icon, since the same drawable is the error
            // image.
            Glide.with(activity).load(url).placeholder(R.drawable.tapad_app_icon_default)
                    .error(R.drawable.tapad_app_icon_default).listener(loadListener).into(this);
        }
        // The null check keeps a repeated bind from starting a second animator.
        if (animate && pulse == null) {
            pulse = ObjectAnimator.ofPropertyValuesHolder(this, PropertyValuesHolder.ofFloat(SCALE_X, 1f, 1.08f),
                    PropertyValuesHolder.ofFloat(SCALE_Y, 1f, 1.08f));
            // With REVERSE mode, one swell from 1 to 1.08 and back takes 1.6 s.
            pulse.setDuration(800L);
            pulse.setRepeatCount(ValueAnimator.INFINITE);
            pulse.setRepeatMode(ValueAnimator.REVERSE);
            pulse.start();
        }
    }

    public void pause() {
        if (pulse != null) {
            pulse.pause();
        }
    }

    public void resume() {
        if (pulse != null) {
            pulse.resume();
        }
    }

    public void release() {
        if (pulse != null) {
            pulse.cancel();
            // Cleared so a later bind with animate set builds a new one.
            pulse = null;
        }
    }

    /** The ring (VISIBLE or GONE) at the download's progress, grey while the download is paused. */
    public void updateProgress(int ringVisibility, float progress, boolean paused, int style) {
        this.ringVisibility = ringVisibility;
        this.progress = progress;
        this.paused = paused;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The default progress of -1 draws no ring even when the ring is VISIBLE.
        if (ringVisibility == View.VISIBLE && progress >= 0f) {
            ringPaint.setColor(paused ? 0xff9e9e9e : 0xff43a047);
            RectF oval = new RectF(3f, 3f, getWidth() - 3f, getHeight() - 3f);
            // The arc starts at the top (-90 degrees) and sweeps clockwise: progress 0.25 gives 90
            // degrees, ending at the right side.
            canvas.drawArc(oval, -90f, 360f * progress, false, ringPaint);
        }
    }
}
