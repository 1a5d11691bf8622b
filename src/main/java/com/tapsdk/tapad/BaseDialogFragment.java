package com.tapsdk.tapad;

import android.app.DialogFragment;

/**
 * The base of the SDK's dialogs, shown over the media's plain activities with their fragment manager.
 */
public abstract class BaseDialogFragment extends DialogFragment {
}
