/*
 * Hosts a three-page tabbed list of helmet files (all, photos, videos), with a toggle that locks
 * the pager and tab strip and announces that state over EventBus. The adapter builds one
 * FragmentHelmetFilesList per page, each with a different format filter, and the TabLayout takes
 * its tab titles from the same adapter. Toggling the option button disables swiping and tab clicks
 * together and posts a PagingLockEvent carrying the locked flag and the current page index.
 * resetOption turns the lock off again. A per-page loaded-flag array, sized by PAGE_COUNT, can be
 * queried and set by page index.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.bralevan.app.android.selfbalancingcar.appbase.ApplicationMain;
import com.bralevan.app.android.selfbalancingcar.appbase.R;
import com.bralevan.app.android.selfbalancingcar.appbase.ui.view.CustomViewPager;

import unnamed.Analytics;
import org.greenrobot.eventbus.EventBus;

public class FragmentFileTab extends Fragment {

    public static final String TAG = FragmentFileTab.class.getSimpleName();

    /**
     * Shared bound for the adapter's page count, the loaded-flag array and both index checks;
     * changing it also needs matching cases in getItem and getPageTitle.
     */
    public static final int PAGE_COUNT = 3;

    private CustomViewPager viewPager;
    private TabLayout tabLayout;
    private ToggleButton optionButton;

    private SectionsPagerAdapter pagerAdapter;
    /**
     * One flag per page, all false at construction and set only through markPageLoaded.
     */
    private boolean[] pageLoaded = new boolean[PAGE_COUNT];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_file_tab, container, false);

        View backView = rootView.findViewById(R.id.action_bar_button_back);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        viewPager = (CustomViewPager) rootView.findViewById(R.id.viewPager);
        
        pagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(new SectionsPagerAdapter(getChildFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        optionButton = (ToggleButton) rootView.findViewById(R.id.option);
        // Reset before the listener is attached, so creating the view posts no lock event.
        optionButton.setChecked(false);
        optionButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // While the option is checked, paging and tab switching are locked
                viewPager.setPagingEnabled(!isChecked);
                tabLayout.setEnabled(!isChecked);
                tabLayout.setClickable(!isChecked);
                // TabLayout's first child holds the individual tab views, and disabling the
                // TabLayout alone leaves those tabs clickable, so each one is disabled here as
                // well.
                ViewGroup tabChildrenGroup = (ViewGroup) tabLayout.getChildAt(0);
                if (tabChildrenGroup != null) {
                    for (int i = 0; i < tabChildrenGroup.getChildCount(); i ++) {
                        View childView = tabChildrenGroup.getChildAt(i);
                        childView.setEnabled(!isChecked);
                        childView.setClickable(!isChecked);
                    }
                }
                PagingLockEvent event = new PagingLockEvent();
                event.locked = isChecked;
                // Subscribers get the page that was showing when the lock changed, for example
                // locked=true and position=2 while the video tab is open.
                event.position = viewPager.getCurrentItem();
                EventBus.getDefault().post(event);
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.trackEvent(ApplicationMain.getInstance().getApplicationContext(), "helmet_file_list");
    }

    /**
     * Unchecking goes through the change listener, so if the button was checked it re-enables
     * paging and posts an unlocked event; before onCreateView the button is null and nothing
     * happens.
     */
    public void resetOption() {
        if (optionButton != null) {
            optionButton.setChecked(false);
        }
    }

    /**
     * Out-of-range positions throw here but are silently ignored by markPageLoaded, so
     * isPageLoaded(3) throws while markPageLoaded(3) does nothing.
     */
    public boolean isPageLoaded(int position) {
        if (position < 0 || position >= PAGE_COUNT) {
            throw new IndexOutOfBoundsException();
        }
        return pageLoaded[position];
    }

    public void markPageLoaded(int position) {
        if (position >= 0 && position < PAGE_COUNT) {
            pageLoaded[position] = true;
        }
    }

    /**
     * Posted on the default EventBus each time the option toggle changes state.
     */
    public static class PagingLockEvent {
        public boolean locked;
        public int position;
    }

    /**
     * Non-static so that getPageTitle can call the enclosing fragment's getString.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0, 1 and 2 map to the all, photo and video formats, and any other position
            // yields null; getCount keeps the pager from asking for one.
            Fragment fragment = null;
            if (position == 0) {
                fragment = FragmentHelmetFilesList.newInstance(FragmentHelmetFilesList.FORMAT_ALL);
            } else if (position == 1) {
                fragment = FragmentHelmetFilesList.newInstance(FragmentHelmetFilesList.FORMAT_PHOTO);
            } else if (position == 2) {
                fragment = FragmentHelmetFilesList.newInstance(FragmentHelmetFilesList.FORMAT_VIDEO);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            switch (position) {
                case 0:
                    title = getString(R.string.all_type);
                    break;
                case 1:
                    title = getString(R.string.photo_type);
                    break;
                case 2:
                    title = getString(R.string.video_type);
                    break;
            }
            return title;
        }
    }
}
