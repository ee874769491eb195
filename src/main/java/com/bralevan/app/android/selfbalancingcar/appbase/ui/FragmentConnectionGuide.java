/*
 * Shows a swipeable row of full-page images picked from one of two fixed drawable sets, with a
 * circle indicator under it. newInstance stores the chosen id array in the fragment arguments, and
 * onCreateView reads it back. When the array is non-empty, onCreateView wraps it in an
 * ImageSectionPager, which builds one ImageFragment per id and gives each its single id through
 * that fragment's own arguments. The indicator is bound to the pager only after the adapter is
 * set.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bralevan.app.android.selfbalancingcar.appbase.R;
import com.bralevan.app.android.selfbalancingcar.appbase.ui.view.CirclePageIndicator;

import android.support.annotation.Nullable;

public class FragmentConnectionGuide extends AbstractFragment {
	public static final String TAG = FragmentConnectionGuide.class
			.getSimpleName();
	/**
	 * These are compared by value in newInstance, where 0 and 1 each pick an image set and any
	 * other number picks none.
	 */
	public static int OPTION_WIFI = 0;
	public static int OPTION_BLE = 1;
	private static final String GUIDE_OPTION_KEY = "guide_option";
	private int[] guideImages;
	/**
	 * This set has four pages and the set below has three, so the pager and indicator show four or
	 * three dots.
	 */
	private static final int[] wifiGuideImages = new int[]{
			R.drawable.wifi_guide_0, R.drawable.wifi_guide_1,
			R.drawable.wifi_guide_2, R.drawable.wifi_guide_3};
    private static int[] bleGuideImages = new int[]{
            R.drawable.ble_guide_0, R.drawable.ble_guide_1,
            R.drawable.ble_guide_2};
	private ViewPager viewPager;
	private CirclePageIndicator indicator;
	
	public static FragmentConnectionGuide newInstance(int option) {
        FragmentConnectionGuide fragment = new FragmentConnectionGuide();
        Bundle bundle = new Bundle();
        // For example, newInstance(1) stores the three-id array, while newInstance(5) stores
        // nothing and leaves an empty bundle.
        if (option == OPTION_WIFI){
            bundle.putIntArray(GUIDE_OPTION_KEY, wifiGuideImages);
        } else if (option == OPTION_BLE) {
            bundle.putIntArray(GUIDE_OPTION_KEY, bleGuideImages);
        }
        fragment.setArguments(bundle);
        return fragment;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_connection_guide,
				container, false);
		viewPager = (ViewPager) rootView.findViewById(R.id.innerViewPager);
		indicator = (CirclePageIndicator) rootView.findViewById(R.id.circlePageIndicator);
		// If the key is missing, as after newInstance(5), or the array is null or empty, no
		// adapter is set and the indicator is never bound, so the page shows an empty pager.
		if(getArguments()!=null && getArguments().containsKey(GUIDE_OPTION_KEY)){
		    guideImages = getArguments().getIntArray(GUIDE_OPTION_KEY);
			if (guideImages != null && guideImages.length > 0) {
                // The pages are fragments nested in this one, so they go through the child
                // fragment manager.
                ImageSectionPager imageSectionPager= new ImageSectionPager(getChildFragmentManager(), guideImages);
                viewPager.setAdapter(imageSectionPager);
                indicator.setViewPager(viewPager);
            }
		}
		return rootView;
	}
	
	@Override
	protected String getPageName() {
		return TAG;
	}
	
    /**
     * Adapts an array of drawable ids to pages, one ImageFragment per position, in array order.
     */
    public static class ImageSectionPager extends FragmentPagerAdapter {
        private int[] resIds;
        
        public ImageSectionPager(FragmentManager fm, int[] resIds) {
            super(fm);
            this.resIds = resIds;
        }

        @Override
        public Fragment getItem(int position) {
            // A negative position, a null array or a position at or past the length yields null
            // instead of throwing.
            if(position < 0 || resIds == null || position >= resIds.length)
                return null;
            return ImageFragment.newInstance(resIds[position]);
        }

        @Override
        public int getCount() {
            // For example, three ids give a count of 3, and a null array gives 0.
            return resIds == null? 0:(resIds.length);
        }
    }

    public static class ImageFragment extends Fragment{
        private static final String RES_ID_KEY = "resId";
        private int resId;
        
        /**
         * The id goes into the arguments rather than a field, so a fragment recreated by the
         * framework can read it again in onCreateView.
         */
        public static ImageFragment newInstance(int resId){
            ImageFragment instance = new ImageFragment();
            Bundle argument = new Bundle();
            argument.putInt(RES_ID_KEY, resId);
            instance.setArguments(argument);
            return instance;
        }
        
        @Override
        @Nullable
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.image_item, container, false);
            // This expects the arguments from newInstance; if the fragment is created some other
            // way, getArguments() returns null and this line throws.
            resId = getArguments().getInt(RES_ID_KEY);
            ImageView imageView = (ImageView)view.findViewById(R.id.img);
            imageView.setImageResource(resId);
            return view;
        }
    }
}
