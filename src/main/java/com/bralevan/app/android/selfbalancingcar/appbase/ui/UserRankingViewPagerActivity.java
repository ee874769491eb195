/*
 * Shows three ranking tabs in a ViewPager. Each page's content is the window of a
 * UserRankingActivity, started through a LocalActivityManager with the tab number as its type
 * extra. The pager starts with three placeholder views: tab 0 is filled at once, and any other tab
 * is filled after the cursor animation toward it ends. A cursor image one third of the screen wide
 * slides under the selected tab. onCreate must run initViews, initCursorMatrix and initViewPager
 * in that order, because each one uses fields set by the one before.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.bralevan.app.android.selfbalancingcar.appbase.R;
import com.bralevan.app.android.selfbalancingcar.appbase.ui.activity.BaseActivtiy;
import com.bralevan.app.android.selfbalancingcar.appbase.ui.adapter.UserRankingViewPagerAdapter;
import com.bralevan.app.android.selfbalancingcar.appbase.ui.view.UserRankingActivity;

import java.util.ArrayList;
import java.util.List;

public class UserRankingViewPagerActivity extends BaseActivtiy {

    private ViewPager viewPager;
    private List<View> pageViews;
    private UserRankingViewPagerAdapter pagerAdapter;
    private ImageView cursorView;
    private int cursorWidth;
    private int cursorOffset = 0;
    private int currentIndex = 0;
    private LocalActivityManager activityManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_ranking_layout);
        activityManager = new LocalActivityManager(this, true);
        // The manager receives the saved state before initViewPager starts the first tab's
        // activity through it.
        activityManager.dispatchCreate(savedInstanceState);

        initViews();
        initCursorMatrix();
        initViewPager();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The embedded ranking activities end with this one.
        activityManager.dispatchDestroy(isFinishing());
    }

    @Override
    protected void initViews() {
        cursorView = (ImageView) findViewById(R.id.cursor);
    }

    private void initCursorMatrix(){
        ViewGroup.LayoutParams cursorParams = cursorView.getLayoutParams();// 游标宽度为屏幕宽度的三分之一
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        // For a 1080 px wide screen the cursor is 360 px wide.
        cursorParams.width = screenWidth / 3;
        cursorWidth = cursorParams.width;
        cursorView.setLayoutParams(cursorParams);
        // With the width set to exactly a third, this offset comes to (360 - 360) / 2 = 0, so the
        // matrix shifts the image by nothing.
        cursorOffset = ((screenWidth / 3) - cursorWidth) / 2;
        Matrix matrix = new Matrix();
        matrix.postTranslate(cursorOffset, 0);
        cursorView.setImageMatrix(matrix);

    }

    private void initViewPager(){
        viewPager = (ViewPager) findViewById(R.id.viewpage );
        pageViews = new ArrayList<View>();

        // Three empty placeholders, one per tab, give the list the size that switchTabView
        // replaces by index.
        pageViews.add(new View(getBaseContext()));
        pageViews.add(new View(getBaseContext()));
        pageViews.add(new View(getBaseContext()));

        pagerAdapter = new UserRankingViewPagerAdapter(pageViews);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        // currentIndex is still 0, so slot 0 gets the first ranking activity.
        switchTabView(0);
        viewPager.setOnPageChangeListener(new TabPageChangeListener());
    }



    /**
     * Removes the view at tabNumber and inserts the started activity's window at currentIndex.
     * Every call here passes currentIndex as tabNumber, so the slot is kept and the list stays at
     * three views.
     */
    private void switchTabView(int tabNumber) {

        Intent rankingIntent = new Intent(getBaseContext(), UserRankingActivity.class);
        rankingIntent.putExtra("type", tabNumber);
        pageViews.remove(tabNumber);
        pageViews.add(currentIndex, startTabActivity("rank" + tabNumber, rankingIntent));
        pagerAdapter.notifyDataSetChanged();
    }

    private View startTabActivity(String tag, Intent intent) {
        // The embedded activity's decor view becomes the page.
        return activityManager.startActivity(tag, intent).getDecorView();
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initListeners() {

    }

    class TabPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * These are computed when the listener is built, after initCursorMatrix, so they use the
         * real sizes: a 1080 px screen gives stepOne 360 and stepTwo 720.
         */
        int stepOne = cursorOffset * 2 + cursorWidth;
        int stepTwo = stepOne * 2;

        private TabPageChangeListener() {
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Each case animates from the x of the old tab to that of the new one. cursorOffset
            // (or 0), stepOne and stepTwo stand for tabs 0, 1 and 2.
            Animation cursorAnimation = null;
            switch (position) {
                case 0:
                    if (currentIndex == 1) {
                        cursorAnimation = new TranslateAnimation(stepOne, 0, 0, 0);
                    } else if (currentIndex == 2) {
                        cursorAnimation = new TranslateAnimation(stepTwo, 0, 0, 0);
                    }
                    break;
                case 1:
                    if (currentIndex == 0) {
                        cursorAnimation = new TranslateAnimation(cursorOffset, stepOne, 0, 0);
                    } else if (currentIndex == 2) {
                        cursorAnimation = new TranslateAnimation(stepTwo, stepOne, 0, 0);
                    }
                    break;
                case 2:
                    if (currentIndex == 0) {
                        cursorAnimation = new TranslateAnimation(cursorOffset, stepTwo, 0, 0);
                    } else if (currentIndex == 1) {
                        cursorAnimation = new TranslateAnimation(stepOne, stepTwo, 0, 0);
                    }
                    break;
            }
            // currentIndex is updated before the animation so that the end callback fills the
            // newly selected tab.
            currentIndex = position;
            // Fill-after keeps the cursor at the new tab when the 300 ms animation ends.
            cursorAnimation.setFillAfter(true);
            cursorAnimation.setDuration(300);
            cursorView.startAnimation(cursorAnimation);
            cursorAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Replaces the selected tab's placeholder with its ranking activity only after
                    // the cursor has arrived.
                    switchTabView(currentIndex);
                }
            });
        }
    }

}
