/*
 * Page indicator contract: a ViewPager page-change listener that can be bound to a pager, jump to
 * an item, forward page changes and refresh.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui.view;

import android.support.v4.view.ViewPager;

public abstract interface PageIndicator extends ViewPager.OnPageChangeListener {
	public abstract void setViewPager(ViewPager viewPager);

	public abstract void setViewPager(ViewPager viewPager,
			int initialPosition);

	public abstract void setCurrentItem(int item);

	public abstract void setOnPageChangeListener(
			ViewPager.OnPageChangeListener listener);

	public abstract void refresh();
}
