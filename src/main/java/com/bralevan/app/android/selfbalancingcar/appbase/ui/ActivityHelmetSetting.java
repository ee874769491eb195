/*
 * Hosts FragmentHelmetSetting and passes it the boolean from the EXTRA_RECORDING intent extra.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.os.Bundle;

import com.bralevan.app.android.selfbalancingcar.appbase.R;

public class ActivityHelmetSetting extends AbstractAppCompatActivity {

    public static final String EXTRA_RECORDING = "recording";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_helmet_setting);
        // A missing extra counts as not recording.
        boolean recording = this.getIntent().getBooleanExtra(EXTRA_RECORDING, false);
        addFragment(R.id.container, FragmentHelmetSetting.newInstance(recording), FragmentHelmetSetting.TAG);
    }
}
