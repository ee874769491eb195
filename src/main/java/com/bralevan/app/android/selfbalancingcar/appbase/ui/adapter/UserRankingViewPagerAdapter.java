/*
 * Pager adapter over a caller's list of ready-made views. instantiateItem adds the view at a
 * position to the pager, destroyItem removes it, and the view itself serves as the key object.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages of the ranking pager, one view each. The list may be changed and the adapter notified:
 * every page is then rebuilt, so a swapped page view shows.
 */
public class UserRankingViewPagerAdapter extends PagerAdapter {

    private List<View> pageViews;

    public UserRankingViewPagerAdapter(List<View> pageViews) {
        // The list is kept, not copied, so changes made by the caller show after
        // notifyDataSetChanged.
        this.pageViews = pageViews;
    }

    @Override
    public int getCount() {
        return pageViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = pageViews.get(position);
        // A view can have only one parent, so one still attached elsewhere is detached first;
        // otherwise addView would throw.
        if (page.getParent() != null) {
            ((ViewGroup) page.getParent()).removeView(page);
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page counts as moved, so notifyDataSetChanged recreates all of them.
        return POSITION_NONE;
    }
}
