/*
 * Base fragment that logs its page name, the class's simple name, in onCreate. It also offers an
 * onBackPressed hook that declines by default.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import unnamed.AppLog;

/**
 * Base of the app's fragments: a page name for the logs, and a chance to handle Back.
 */
public abstract class AbstractFragment extends Fragment {

    protected String getPageName() {
        return getClass().getSimpleName();
    }

    /** Returns true when the fragment handled Back itself. */
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.debug(getPageName(), "onCreate(...)");
        super.onCreate(savedInstanceState);
    }
}
