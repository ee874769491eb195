/*
 * Gives every dialog fragment a log tag equal to its class's simple name.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.support.v4.app.DialogFragment;

/**
 * Base of the app's dialog fragments, with a tag for the logs.
 */
public abstract class AbstractDialogFragment extends DialogFragment {

    protected String getDialogTag() {
        return getClass().getSimpleName();
    }
}
