/*
 * A base FragmentActivity that logs a debug line under the subclass's tag when the activity is
 * created, restarted, resumed, paused, stopped and destroyed, then passes each callback on to the
 * framework. onStart and onCreateView only forward the call and log nothing.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;

import unnamed.AppLog;

public abstract class AbstractFragmentActivity extends FragmentActivity {

    /**
     * Each subclass supplies the tag for every log line here. It is first called before
     * super.onCreate, so it must not depend on state set up during creation.
     */
    protected abstract String getLogTag();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The log comes before super.onCreate, so it appears even if the framework's own setup
        // then fails.
        AppLog.debug(getLogTag(), "onCreate(...)");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // Passes through unchanged. The override only gives subclasses a visible point to hook
        // into.
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        AppLog.debug(getLogTag(), "onRestart()");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        AppLog.debug(getLogTag(), "onResume()");
        super.onResume();
    }

    @Override
    protected void onPause() {
        AppLog.debug(getLogTag(), "onPause()");
        super.onPause();
    }

    @Override
    protected void onStop() {
        AppLog.debug(getLogTag(), "onStop()");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        AppLog.debug(getLogTag(), "onDestroy()");
        super.onDestroy();
    }
}
