/*
 * Shows a swipeable gallery of helmet files that opens at a given index, and drops an entry when a
 * removal event arrives. newInstance packs the start index and the file list into the arguments.
 * onCreate registers on EventBus and copies those arguments into items, and onCreateView builds
 * the pager adapter from that list. The adapter keeps its own copy of the files and picks a
 * video-player page or an image page for each entry. A String event naming a valid index removes
 * that entry from both lists and backs out of the fragment; registration lasts from onCreate to
 * onDestroy.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bralevan.app.android.selfbalancingcar.appbase.R;
import com.bralevan.app.android.selfbalancingcar.appbase.helmet.entity.HelmetFile;

import java.util.ArrayList;

import unnamed.AppLog;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FragmentFilesGallery extends Fragment {

    public static final String TAG = FragmentFilesGallery.class.getSimpleName();

    private static final String POSITION_KEY = "position";
    private static final String DATA_KEY = "data";

    private int currentPosition;
    private ArrayList<HelmetFile> items = new ArrayList<>();

    private ViewPager viewPager;
    private GalleryPagerAdapter pagerAdapter;

    /**
     * The list travels in the arguments as a parcelable array, so HelmetFile must be Parcelable;
     * position is the page shown first.
     */
    public static FragmentFilesGallery newInstance(int position, ArrayList<HelmetFile> items) {
        FragmentFilesGallery fragment = new FragmentFilesGallery();
        Bundle args = new Bundle();
        args.putInt(POSITION_KEY, position);
        args.putParcelableArrayList(DATA_KEY, items);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here rather than in onCreateView, so removal events can arrive before the
        // view and adapter exist, which is why onRemoveItem checks pagerAdapter for null.
        EventBus.getDefault().register(this);

        if (getArguments() != null) {
            currentPosition = getArguments().getInt(POSITION_KEY);
            ArrayList<HelmetFile> args = getArguments().getParcelableArrayList(DATA_KEY);
            items.addAll(args);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_files_gallery, container, false);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        pagerAdapter = new GalleryPagerAdapter(getChildFragmentManager(), items);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentPosition, true);
        return rootView;
    }

    @Subscribe
    public void onRemoveItem(String position) {
        AppLog.debug(TAG, "onRemoveItem:" + position);
        try {
            int pos = Integer.valueOf(position);
            if (pos >= 0 && pos < items.size()) {
                // Both items and the adapter's separate copy are trimmed, so the two lists stay
                // the same length.
                items.remove(pos);
                if (pagerAdapter != null) {
                    pagerAdapter.removeItem(pos);
                    pagerAdapter.notifyDataSetChanged();
                }
                // After a successful removal the gallery closes instead of moving to a
                // neighbouring page.
                getActivity().onBackPressed();
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public static class GalleryPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Filled from the constructor argument, so later changes to the caller's list don't reach
         * the adapter; removeItem is the only thing that changes it.
         */
        private ArrayList<HelmetFile> files = new ArrayList<>();

        public GalleryPagerAdapter(FragmentManager fm, ArrayList<HelmetFile> items) {
            super(fm);
            files.addAll(items);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            HelmetFile file = files.get(position);
            if (files != null) {
                // A file whose getTime() value equals avi, mov or mp4, ignoring case, gets a video
                // player page, and any other value, null included, gets an image page. Each page
                // receives its index as a string, the same form onRemoveItem parses.
                if ("avi".equalsIgnoreCase(file.getTime()) || "mov".equalsIgnoreCase(file.getTime()) || "mp4".equalsIgnoreCase(file.getTime())) {
                    fragment = FragmentVlcVideoPlayer.newInstance(String.valueOf(position), file);
                } else {
                    fragment = FragmentHelmetImage.newInstance(String.valueOf(position), file);
                }
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return files.size();
        }

        /**
         * Removing index 1 of three files shifts the old index 2 down to 1, and getItemPosition
         * returning POSITION_NONE makes notifyDataSetChanged rebuild the pages so they match the
         * new order.
         */
        public void removeItem(int position) {
            if (position >= 0 && position < files.size()) {
                files.remove(position);
                notifyDataSetChanged();
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        // Forces all pages to be recreated after the data set changes
        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }
    }
}
