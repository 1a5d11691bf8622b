package com.tapsdk.tapad;

import android.view.View;

/** An outline that is worked out again when its view changes size. */
public interface OutlineStrategy {
    /**
     * Given the view whose size changed, so the outline is worked out from it again.
     */
    void refreshOutline(View view);
}
