/*
 * Contract for a named, keyed component initialised with an Android Context.
 */
package com.tapsdk.tapad;

import android.content.Context;

public interface AdComponent {
    String getName();
    String getKey();
    void init(Context context);

    interface Callback {
    }
}
