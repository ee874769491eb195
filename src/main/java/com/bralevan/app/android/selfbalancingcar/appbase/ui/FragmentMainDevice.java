/*
 * Content of the device tab: when the activity is created, it adds a FragmentMainDeviceDetail into
 * container_device, or shows it if hidden. Request code 0 results are forwarded to that detail
 * fragment with RESULT_OK. Hiding or showing this tab locks or unlocks the activity's drawer.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bralevan.app.android.selfbalancingcar.appbase.R;

public class FragmentMainDevice extends AbstractFragment {

    public static final String TAG = "FragmentMainDevice";
    public static final int REQUEST_CODE = 0;

    @Override
    protected String getPageName() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_main_device, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showDetail();
    }

    private void showDetail() {
        FragmentMainDeviceDetail fragment = (FragmentMainDeviceDetail) getChildFragmentManager().
                findFragmentByTag("FragmentMainDeviceDetail");
        // Does nothing when the detail fragment already exists and is visible, so repeated calls
        // do not add a second copy.
        if (fragment == null || fragment.isHidden()) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            if (fragment == null) {
                fragment = new FragmentMainDeviceDetail();
                // The detail fragment's arguments are built from container_device, the same
                // container it is added to.
                fragment.setArguments(AbstractSubDeviceFragment.createArguments(R.id.container_device));
                transaction.add(R.id.container_device, fragment, "FragmentMainDeviceDetail");
            } else {
                transaction.show(fragment);
            }
            transaction.commit();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE:
                // The detail fragment is found by the tag showDetail used and is always given
                // RESULT_OK with null data, whatever resultCode came in.
                FragmentMainDeviceDetail fragmentDetail = (FragmentMainDeviceDetail) getChildFragmentManager().
                        findFragmentByTag("FragmentMainDeviceDetail");
                fragmentDetail.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, null);
                break;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        DrawerLayout layout = (DrawerLayout) getActivity().findViewById(R.id.layout_drawer);
        if (hidden) {
            layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }
}
