/*
 * Fragment helpers for AppCompat screens, all working through the support FragmentManager. Each
 * helper builds one transaction and commits it, so the change is applied later on the main thread,
 * not by the time the call returns.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the AppCompat screens, with the fragment helpers their pages call.
 */
public abstract class AbstractAppCompatActivity extends AppCompatActivity {

    /** Adds the fragment to the container, without a back stack entry. */
    public void addFragment(int containerId, Fragment fragment, String tag) {
        // Nothing goes on the back stack, so Back never removes this fragment.
        getSupportFragmentManager().beginTransaction().add(containerId, fragment, tag).commit();
    }

    /** Replaces the container's fragment; Back returns to the one replaced. */
    public void replaceFragment(int containerId, Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction().replace(containerId, fragment, tag)
                .addToBackStack(tag).commit();
    }

    /** Hides the container's current fragment and shows this one over it; Back shows it again. */
    public void showFragment(int containerId, Fragment fragment, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // When the container holds several fragments, this finds the one added last.
        Fragment current = getSupportFragmentManager().findFragmentById(containerId);
        if (current != null) {
            // Hiding keeps the old fragment's view and state alive, unlike replace, which tears
            // its view down.
            transaction.hide(current);
        }
        transaction.add(containerId, fragment, tag).addToBackStack(tag).commit();
    }
}
