/*
 * Draws an image inside text, centred vertically on the font's ascent-to-descent band, with extra
 * space added after it. getSize runs during layout: it stretches the line metrics to fit the
 * drawable around the text centre and returns the width. draw then moves the canvas so the
 * drawable's middle lands on that same centre.
 */
package com.tapsdk.tapad;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public final class CenteredImageSpan extends ImageSpan {

    /**
     * The only constructor sets this to 0, so for now it adds nothing to the x offset or the
     * width.
     */
    public final int leftPadding;
    public final int extraWidth;

    public CenteredImageSpan(Drawable d, int extraWidth) {

        super(d);
        this.leftPadding = 0;
        this.extraWidth = extraWidth;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {
        Drawable d = getDrawable();
        canvas.save();

        // 计算垂直居中位置
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // Example: ascent -28, descent 7 and a 20 px drawable give offset 17 + 10 = 27. The
        // drawable is then drawn from y + 7 - 27 = y - 20 down to y, so its centre at y - 10 sits
        // on the text centre near y - 10.5.
        int offset = (fm.descent - fm.ascent) / 2 + (d.getBounds().bottom - d.getBounds().top) / 2;

        // 应用水平位移
        canvas.translate(x + leftPadding, y + fm.descent - offset);

        d.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable d = getDrawable();
        Rect rect = d.getBounds();
        if (fm != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            int fontHeight = fmPaint.descent - fmPaint.ascent;
            int drHeight = rect.bottom - rect.top;
            // With the same numbers, centerY = -28 + 17 = -11, so the line's ascent becomes -21
            // and its descent -1.
            int centerY = fmPaint.ascent + fontHeight / 2;
            fm.ascent = centerY - drHeight / 2;
            fm.top = fm.ascent;
            fm.bottom = centerY + drHeight / 2;
            fm.descent = fm.bottom;
        }
        return rect.right + extraWidth + leftPadding;
    }
}
