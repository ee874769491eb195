/*
 * Splash fragment that only inflates fragment_helmet_flash; TAG gives it a fixed name.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bralevan.app.android.selfbalancingcar.appbase.R;

/**
 * The helmet's splash page, shown while ActivityHelmetFlash waits.
 */
public class FragmentHelmetFlash extends Fragment {
    public static final String TAG = "FragmentHelmetFlash";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_helmet_flash, container, false);
    }
}
