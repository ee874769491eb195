/*
 * Hosts three tabs (device, discover and forum), each a child fragment in main_container that is
 * looked up by its tag. A tab is added the first time it is selected and afterwards only shown or
 * hidden, and its bottom button's selected state follows. onActivityCreated selects the device tab
 * by simulating a click. Tapping the device or forum tab while it is already visible forwards
 * onActivityResult to that child instead. Request code 0 on this fragment opens the device search
 * fragment in the activity's container, with a back stack entry.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bralevan.app.android.selfbalancingcar.appbase.R;

public class FragmentMain extends AbstractFragment implements View.OnClickListener {

    public static final String TAG = "FragmentMain";
    public static final int REQUEST_CODE = 0;

    /**
     * Created in the constructor, so it posts to the thread that constructs the fragment; used
     * only for the delayed redraw after the forum tab is first added.
     */
    private Handler handler;

    public FragmentMain() {
        this.handler = new Handler();
    }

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
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        View deviceButton = view.findViewById(R.id.layout_table_home);
        View discoverButton = view.findViewById(R.id.layout_table_discover);
        View forumButton = view.findViewById(R.id.layout_table_forum);
        deviceButton.setOnClickListener(this);
        discoverButton.setOnClickListener(this);
        forumButton.setOnClickListener(this);
        return view;
    }

    /**
     * View.callOnClick needs API level 15, which this annotation declares for the method.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        View buttonDevice = view.findViewById(R.id.layout_table_home);
        // The simulated tap goes through onClick, so the device tab starts selected by the same
        // path as a user tap; getView is available by onActivityCreated.
        buttonDevice.callOnClick();
    }

    @Override
    public void onClick(View v) {
        // Only the three tab views register this listener; any other id does nothing.
        final int id= v.getId();
        if (id == R.id.layout_table_home) {
            showDeviceTab();
        } else if (id == R.id.layout_table_forum) {
            showForumTab();
        } else if (id == R.id.layout_table_discover) {
            showDiscoverTab();
        }
    }

    private void showDeviceTab() {
        // All three children are looked up by tag; null means that tab has never been added.
        FragmentMainDevice fragmentDevice = (FragmentMainDevice) getChildFragmentManager().
                findFragmentByTag(FragmentMainDevice.TAG);
        FragmentMainDiscover fragmentDiscover = (FragmentMainDiscover) getChildFragmentManager().
                findFragmentByTag("FragmentMainDiscover");
        FragmentMainWebsite fragmentForum = (FragmentMainWebsite) getChildFragmentManager().
                findFragmentByTag("FragmentMainWebsite");
        // Acts only when the device tab is absent or hidden. A single transaction hides whichever
        // other tabs are visible, clears their buttons, then adds or shows the device tab.
        if (fragmentDevice == null || fragmentDevice.isHidden()) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            if (fragmentForum != null && !fragmentForum.isHidden()) {
                transaction.hide(fragmentForum);
                Button buttonForum = (Button) getView().findViewById(R.id.button_forum);
                buttonForum.setSelected(false);
            }
            if (fragmentDiscover != null && !fragmentDiscover.isHidden()) {
                transaction.hide(fragmentDiscover);
                Button buttonDiscover = (Button) getView().findViewById(R.id.button_discover);
                buttonDiscover.setSelected(false);
            }

            if (fragmentDevice == null) {
                fragmentDevice = new FragmentMainDevice();
                transaction.add(R.id.main_container, fragmentDevice, FragmentMainDevice.TAG);
            } else {
                transaction.show(fragmentDevice);
            }

            Button buttonDevice = (Button) getView().findViewById(R.id.button_device);
            buttonDevice.setSelected(true);
            transaction.setCustomAnimations(R.anim.enter_anim, R.anim.exit_anim);
            transaction.commit();
        } else {
            // FragmentMainDevice.REQUEST_CODE is passed on to the device detail fragment.
            fragmentDevice.onActivityResult(FragmentMainDevice.REQUEST_CODE, Activity.RESULT_OK, null);
            Button buttonDevice = (Button) getView().findViewById(R.id.button_device);
            buttonDevice.setSelected(true);
        }
    }

    private void showForumTab() {

        FragmentMainDevice fragmentDevice = (FragmentMainDevice) getChildFragmentManager().
                findFragmentByTag(FragmentMainDevice.TAG);
        FragmentMainDiscover fragmentDiscover = (FragmentMainDiscover) getChildFragmentManager().
                findFragmentByTag("FragmentMainDiscover");
        FragmentMainWebsite fragmentForum = (FragmentMainWebsite) getChildFragmentManager().
                findFragmentByTag("FragmentMainWebsite");

        if (fragmentForum == null || fragmentForum.isHidden()) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            // Records whether the forum fragment was created in this call; only then is the
            // delayed redraw scheduled.
            boolean isNewAdded = false;
            if (fragmentDevice != null && !fragmentDevice.isHidden()) {
                transaction.hide(fragmentDevice);
                Button buttonDevice = (Button) getView().findViewById(R.id.button_device);
                buttonDevice.setSelected(false);
            }
            if (fragmentDiscover != null && !fragmentDiscover.isHidden()) {
                transaction.hide(fragmentDiscover);
                Button buttonDiscover = (Button) getView().findViewById(R.id.button_discover);
                buttonDiscover.setSelected(false);
            }

            if (fragmentForum == null) {
                fragmentForum = new FragmentMainWebsite();
                transaction.add(R.id.main_container, fragmentForum, "FragmentMainWebsite");
                isNewAdded = true;
            } else {
                transaction.show(fragmentForum);
            }

            Button buttonForum = (Button) getView().findViewById(R.id.button_forum);
            buttonForum.setSelected(true);
            transaction.setCustomAnimations(R.anim.enter_anim, R.anim.exit_anim);
            transaction.commit();

            // Two seconds after the forum tab is first added, the activity's bottom action bar is
            // invalidated so it redraws. The check inside the runnable skips this if the fragment
            // has been detached by then.
            if (isNewAdded && getActivity() != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }
                        View viewActionBar = getActivity().findViewById(R.id.layout_action_bar_bottom);
                        viewActionBar.invalidate();
                    }
                }, 2000);
            }
        } else {
            // A second tap on the visible forum tab forwards onActivityResult with request code 0
            // and RESULT_OK to it.
            fragmentForum.onActivityResult(0, Activity.RESULT_OK, null);
        }
    }
    
    private void showDiscoverTab() {
    	
        FragmentMainDevice fragmentDevice = (FragmentMainDevice) getChildFragmentManager().
                findFragmentByTag(FragmentMainDevice.TAG);
        FragmentMainDiscover fragmentDiscover = (FragmentMainDiscover) getChildFragmentManager().
                findFragmentByTag("FragmentMainDiscover");
        FragmentMainWebsite fragmentForum = (FragmentMainWebsite) getChildFragmentManager().
                findFragmentByTag("FragmentMainWebsite");

        // Uses the same hide-others, add-or-show steps as the other tabs; when discover is already
        // visible, nothing happens.
        if (fragmentDiscover == null || fragmentDiscover.isHidden()) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            if (fragmentDevice != null && !fragmentDevice.isHidden()) {
                transaction.hide(fragmentDevice);
                Button buttonDevice = (Button) getView().findViewById(R.id.button_device);
                buttonDevice.setSelected(false);
            }
            if (fragmentForum != null && !fragmentForum.isHidden()) {
                transaction.hide(fragmentForum);
                Button buttonForum = (Button) getView().findViewById(R.id.button_forum);
                buttonForum.setSelected(false);
            }

            if (fragmentDiscover == null) {
            	fragmentDiscover = new FragmentMainDiscover();
                transaction.add(R.id.main_container, fragmentDiscover, "FragmentMainDiscover");
            } else {
                transaction.show(fragmentDiscover);
            }

            Button buttonDiscover = (Button) getView().findViewById(R.id.button_discover);
            buttonDiscover.setSelected(true);
            transaction.setCustomAnimations(R.anim.enter_anim, R.anim.exit_anim);
            transaction.commit();
        } 
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only REQUEST_CODE (0) is handled, and it opens device search; other codes are ignored.
        switch (requestCode) {
            case REQUEST_CODE:
                openDeviceSearch();
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Pops the back stack of the manager that holds this fragment, then lets the base class
        // decide the return value.
        getFragmentManager().popBackStack();
        return super.onBackPressed();
    }

    /**
     * Adds device search to the activity's container rather than to this fragment's, reusing an
     * existing instance found by tag. addToBackStack lets back undo the add or show.
     */
    private void openDeviceSearch() {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

        Fragment fragment = getActivity().getSupportFragmentManager().
                findFragmentByTag("FragmentDeviceSearch");
        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        if (fragment == null) {
            fragment = new FragmentDeviceSearch();
            transaction.add(R.id.container, fragment, "FragmentDeviceSearch");
        } else {
            transaction.show(fragment);
        }

        transaction.addToBackStack(null);
        transaction.commit();
    }
}
