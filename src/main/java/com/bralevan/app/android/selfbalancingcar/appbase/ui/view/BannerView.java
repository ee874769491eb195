/*
 * Shows a swipeable banner strip with a title line and one indicator dot per banner.
 * setImageResources builds the dots and twenty image pages per banner, then hands the pages to a
 * ViewPager through an adapter that serves those prebuilt views by position. Starting in the
 * middle of the page range lets the user swipe either way for many pages. The page listener maps
 * each page back to its banner with a modulo, then moves the enabled dot, updates the title and
 * records the lit dot in currentIndex.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralevan.app.android.selfbalancingcar.appbase.R;
import com.bralevan.app.android.selfbalancingcar.appbase.net.data.Banner;
import com.web.image.view.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppLog;

public class BannerView extends LinearLayout {
	private static final String TAG = BannerView.class.getSimpleName();
	private ViewPager viewPager = null;
	/**
	 * Banner index of the dot that is now enabled; it starts at 0 to match the first dot lit in
	 * setImageResources.
	 */
	private int currentIndex = 0;
	/**
	 * Number of distinct banners; the page listener takes the page position modulo this value, so
	 * setImageResources must set it before any page is selected.
	 */
	int bannerCount;
	private LinearLayout pointGroup;
	private TextView titleView;
	// 存放图片的List集合
	private ArrayList<NetworkImageView> pageViews = new ArrayList<NetworkImageView>();
	private List<Banner> banners;
	private BannerPagerAdapter pagerAdapter;

	private Context context;

	public BannerView(Context context) {
		super(context);
	}

	@SuppressLint("Recycle")
	public BannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.discover_banner_view, this);

		// 初始化控件
		viewPager = (ViewPager) findViewById(R.id.adv_pager);

		viewPager.setOnPageChangeListener(new BannerPageChangeListener()); // Banner滑动时更新指示点
		pointGroup = (LinearLayout) findViewById(R.id.ll_point_group);
		titleView = (TextView) findViewById(R.id.tv_image_miaoshu);
	}

	public void setImageResources(List<Banner> banners) {
		this.banners = banners;
		bannerCount = banners.size();
		// 创建小圆点
		for (int i = 0; i < bannerCount; i++) {
			View point = new View(context);
			point.setBackgroundResource(R.drawable.point_background);
			// Each dot is 15 by 15 pixels with a 10 pixel gap on its left, and starts disabled so
			// that only one dot is enabled at a time.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(15, 15);
			params.leftMargin = 10;
			point.setEnabled(false);
			point.setLayoutParams(params);
			pointGroup.addView(point);
		}

		// 设置图片标题
		titleView.setText(this.banners.get(0).getTitle());
		// The list must hold at least one banner, because the first banner's title and the first
		// dot are used here. Each call adds dots and pages to any already present.
		pointGroup.getChildAt(0).setEnabled(true);

		// Twenty copies of the banner set give twenty pages per banner; with 3 banners there are
		// 60 pages, and page p shows banner p % 3.
		for (int i = 0; i < 20; i++) {
			for (Banner banner : this.banners) {
				NetworkImageView img = new NetworkImageView(context);
				img.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				img.setScaleType(ImageView.ScaleType.CENTER_CROP);
				img.setImageUrl(banner.getImageUrl());
				img.setTag(banner.getImageUrl());
				pageViews.add(img);
			}
		}

		// 创建适配器对象
		pagerAdapter = new BannerPagerAdapter(context, this.banners);

		viewPager.setAdapter(pagerAdapter);

		// Starting at banners.size() * 10, halfway through the twenty copies, leaves about ten
		// rounds to swipe in each direction. With 3 banners the start is page 30, and 30 % 3 = 0
		// matches the first dot already lit.
		viewPager.setCurrentItem(this.banners.size() * 10); // 设置初始选中的索引
	}

	/**
	 * Serves the prebuilt views in pageViews by position; the banner list passed to the
	 * constructor is not kept.
	 */
	class BannerPagerAdapter extends PagerAdapter {
		private Context context;

		public BannerPagerAdapter(Context context, List<Banner> banners) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * 返回View对象
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			AppLog.debug(TAG, "" + position);
			// The page for a position is the view built for it in setImageResources. It is added
			// to the pager and returned as its key, which isViewFromObject compares by identity.
			container.addView(pageViews.get(position));
			return pageViews.get(position);
		}

		/**
		 * 移除条目
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Detaching the view leaves it in pageViews, so it can be added again when the pager
			// returns to that position.
			container.removeView(pageViews.get(position));
		}

	}

	/**
	 * ViewPager的监听器 当ViewPager中页面的状态发生改变时调用
	 */
	final class BannerPageChangeListener implements ViewPager.OnPageChangeListener {
		private BannerPageChangeListener() {
		}

		@Override
		public void onPageScrollStateChanged(int index) {
		}

		/**
		 * 当页面在滑动的时候会调用此方法，在滑动被停止之前，此方法回一直被调用
		 */
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		/**
		 * 此方法是页面跳转完后得到的调用，index是你当前选中的页面的Position（位置编号）.
		 * 这里启用当前索引位置的圆点
		 */
		@Override
		public void onPageSelected(int index) {
			// 将position值模以banners.size()，获取当前新的索引位置
			index = index % bannerCount; // 下面使用索引位置

			// index now names a banner rather than a page: with 3 banners, page 31 gives 1.
			AppLog.debug(TAG, currentIndex + "," + index);
			// 设置每幅图片的标题
			titleView.setText(banners.get(index).getTitle());
			// The previous dot is dimmed before the new one is lit, so when both are the same dot
			// it still ends up enabled.
			pointGroup.getChildAt(currentIndex).setEnabled(false);
			pointGroup.getChildAt(index).setEnabled(true);
			currentIndex = index;
		}
	}
}
