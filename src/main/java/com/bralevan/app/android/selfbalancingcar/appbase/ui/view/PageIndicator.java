package com.bralevan.app.android.selfbalancingcar.appbase.ui.view;

import android.support.v4.view.ViewPager;

/**
 * Indicator driven by a ViewPager. It also receives the pager's page-change events and can pass
 * them on to a listener set here.
 */
public abstract interface PageIndicator extends ViewPager.OnPageChangeListener {
	public abstract void setViewPager(ViewPager paramViewPager);

	public abstract void setViewPager(ViewPager paramViewPager,
			int paramInt);

	public abstract void setCurrentItem(int paramInt);

	public abstract void setOnPageChangeListener(
			ViewPager.OnPageChangeListener paramOnPageChangeListener);

	public abstract void refresh();
}
