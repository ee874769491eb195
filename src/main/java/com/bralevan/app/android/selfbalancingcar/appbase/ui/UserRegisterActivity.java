/*
 * Shows the registration layout. The initViews, initData and initListeners hooks from BaseActivtiy
 * are left empty, so the screen has no behaviour beyond its layout.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.os.Bundle;

import com.bralevan.app.android.selfbalancingcar.appbase.R;
import com.bralevan.app.android.selfbalancingcar.appbase.ui.activity.BaseActivtiy;

public class UserRegisterActivity extends BaseActivtiy {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_register_layout);
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initListeners() {

    }
}
