/*
 * Rebuilds the row on every setTags call, adding chips in list order. The first chip that would
 * pass maxCount or push the running width over a positive maxWidthPx ends the row, so later,
 * shorter tags are never tried.
 */
package com.tapsdk.tapad.internal.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tapsdk.tapad.model.entities.TagDetail;

import java.util.List;

/** A row of the ad's highlight tags, as chips: at most maxCount, and within maxWidthPx when that is positive. */
public class NewRewardTagView extends LinearLayout {
    public NewRewardTagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setTags(List<TagDetail> tags, int textSizeSp, int maxCount, int maxWidthPx, int textColor) {
        removeAllViews();
        // A null list leaves the row empty; a maxCount of 0 or less adds nothing either.
        if (tags == null) {
            return;
        }
        int width = 0;
        for (TagDetail tag : tags) {
            if (getChildCount() >= maxCount) {
                break;
            }
            TextView chip = new TextView(getContext());
            chip.setText(tag.text);
            chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
            chip.setTextColor(textColor);
            chip.setBackgroundColor(0x66000000);
            chip.setPadding(8, 2, 8, 2);
            // Measured without bounds to get the chip's natural width.
            chip.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            // Each chip counts its width plus its 8 px margin: chips 60 and 70 px wide total 68 +
            // 78 = 146, so a 140 px limit keeps only the first.
            width += chip.getMeasuredWidth() + 8;
            if (maxWidthPx > 0 && width > maxWidthPx) {
                break;
            }
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.rightMargin = 8;
            addView(chip, params);
        }
    }
}
