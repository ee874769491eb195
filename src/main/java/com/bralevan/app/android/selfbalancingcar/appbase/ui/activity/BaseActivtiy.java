/*
 * AppCompat base class that declares five empty init hooks for subclasses to override; none of
 * them does anything here.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the full-screen pages. Each page calls its own init hooks after setContentView; the base
 * never calls them, so each is an empty hook under the names the pages use.
 */
public abstract class BaseActivtiy extends AppCompatActivity {

    protected void initViews() {
    }

    protected void initListeners() {
    }

    protected void initData() {
    }

    protected void initExtras() {
    }

    protected void initTitle() {
    }
}
