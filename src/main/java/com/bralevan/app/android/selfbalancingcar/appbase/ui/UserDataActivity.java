package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.os.Bundle;

import com.bralevan.app.android.selfbalancingcar.appbase.R;
import com.bralevan.app.android.selfbalancingcar.appbase.ui.activity.BaseActivtiy;

/**
 * Only sets the layout; the initViews, initData and initListeners hooks from BaseActivtiy are left
 * empty.
 */
public class UserDataActivity extends BaseActivtiy {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_data_layout);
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
