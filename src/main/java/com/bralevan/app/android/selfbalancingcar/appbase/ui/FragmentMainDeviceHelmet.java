/*
 * Fragment page for a helmet accessory that offers a Wi-Fi button and a square image sized from
 * the screen width. onAttach records the width before onCreateView, which the fragment lifecycle
 * guarantees, and onCreateView inflates the layout, wires the button and sizes the image. The
 * button opens DialogForWifiList with this fragment as its target, and back presses pop the
 * fragment back stack.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bralevan.app.android.selfbalancingcar.appbase.R;

import unnamed.SystemUtils;

public class FragmentMainDeviceHelmet extends AbstractSubDeviceFragment {
    public static final String TAG = "FragmentMainDeviceHelmet";

    @Override
    protected String getPageName() {
        return TAG;
    }
    private final int flags = 0;
    private int screenWidth;

    public FragmentMainDeviceHelmet() {
        super();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The width is stored here because adjustImageSize needs it and runs later, in
        // onCreateView.
        screenWidth = SystemUtils.getScreenWidth(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_device_helmet, container, false);
        Button button = (Button) v.findViewById(R.id.btn_wifi);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is opened on each click.
                showWifiDialog();
            }
        });
        adjustImageSize(v);
        return v;
    }

    private void adjustImageSize(View v) {
        LinearLayout layoutImage = (LinearLayout) v.findViewById(R.id.layout_image);
        LinearLayout.LayoutParams layoutImageLP = (LinearLayout.LayoutParams) layoutImage.getLayoutParams();
        // Example: a 1080 px wide screen makes the container 540 by 540 px.
        layoutImageLP.width=(int) ((screenWidth / 2.0f));
        layoutImageLP.height=(int) ((screenWidth / 2.0f));

        layoutImage.setLayoutParams(layoutImageLP);
        
        ImageView image = (ImageView) v.findViewById(R.id.image);
        LinearLayout.LayoutParams imageLp = (LinearLayout.LayoutParams) image.getLayoutParams();
        // The image is 80% of the container: 432 by 432 px on a 1080 px screen.
        imageLp.width = (int) ((screenWidth / 2.0f )*0.8f);
        imageLp.height = (int) ((screenWidth / 2.0f )*0.8f);
    }
    @Override
    public void onStart() {
        super.onStart();
       
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onBackPressed() {
        // Returning true marks the back press as handled after this fragment is popped from the
        // back stack.
        getFragmentManager().popBackStack();
        return true;
    }

    private void showWifiDialog() {
      
    	DialogForWifiList dialog=new DialogForWifiList();
		// Setting this fragment as the target lets the dialog deliver results to onActivityResult.
		dialog.setTargetFragment(this, 0);
		dialog.show(getFragmentManager(), "DialogForWifiList");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    
    }

}
