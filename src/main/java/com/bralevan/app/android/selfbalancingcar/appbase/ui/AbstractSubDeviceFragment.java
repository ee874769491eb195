/*
 * A base for fragments that take turns inside one container view. Each fragment carries the
 * container id in its arguments, read in onCreate. showFragment removes the current fragment and
 * adds or shows the target in that same container, in one back-stack transaction. The empty hooks
 * give subclasses places to react to failed requests, unknown response codes and server errors.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

/**
 * 所有子Fragment的基类
 *
 */
public abstract class AbstractSubDeviceFragment extends AbstractFragment {

    public static final String KEY_FRAGMENT_CONTAINER = "key_fragment_container";


    /**
     * The view id this fragment and any fragment it opens are placed in. It is read from the
     * arguments on creation.
     */
    protected int containerId;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be set, normally from createArguments. With none, getArguments()
        // returns null and this line throws, and a Bundle without the key gives 0.
        containerId=getArguments().getInt(KEY_FRAGMENT_CONTAINER);

    }

    /**
     * The only place the container key is written, so any fragment opened through showFragment
     * gets it.
     */
    public static Bundle createArguments(int containerId){
        Bundle bundle=new Bundle();
        bundle.putInt(KEY_FRAGMENT_CONTAINER,containerId);
        return bundle;
    }


    /**
     * An empty hook for subclasses to override.
     */
    protected  void onRequestFailed(int messageId){

    }


    /**
     * Removes this fragment, then shows the fragment already registered under tag, or creates one
     * from fragmentClz with the same container id. fragmentClz needs a public no-argument
     * constructor, and any failure to create it is rethrown as a RuntimeException.
     */
    protected void showFragment(Class fragmentClz, String tag) {
        Fragment fragment = getFragmentManager().findFragmentByTag(tag);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);

        transaction.remove(this);

        if (fragment == null) {
            try {
                fragment = (Fragment) fragmentClz.newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            fragment.setArguments(createArguments(containerId));
            transaction.add(containerId, fragment, tag);
        } else {
            transaction.show(fragment);

        }
        // With the transaction on the back stack, pressing back undoes the remove and the add or
        // show together, so this fragment comes back.
        transaction.addToBackStack(null);
        transaction.commit();
    }





    /**
     * An empty hook for subclasses to override.
     */
    protected void onUnknownResponseCode() {

    }

    /**
     * An empty hook for subclasses to override.
     */
    protected void onServerError(String message) {

    }

}
