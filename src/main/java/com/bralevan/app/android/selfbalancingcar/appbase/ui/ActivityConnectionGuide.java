/*
 * Shows connection guidance in two swipeable tabs, Wi-Fi first and then Bluetooth, each a
 * FragmentConnectionGuide built for one option. The TabLayout is linked to the ViewPager, so the
 * tab labels come from SectionPager.getPageTitle and tapping a tab switches pages. The action bar
 * back button acts like the system back key.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.bralevan.app.android.selfbalancingcar.appbase.R;

public class ActivityConnectionGuide extends AbstractAppCompatActivity {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private View backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_guide);
        viewPager = (ViewPager) findViewById(R.id.outerViewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);

        // Setting the adapter first lets setupWithViewPager create the tabs straight away from its
        // page titles.
        viewPager.setAdapter(new SectionPager(this, getSupportFragmentManager()));

        tabLayout.setupWithViewPager(viewPager);
        backButton = findViewById(R.id.action_bar_button_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * A static nested class, so it holds no hidden reference to the activity. It keeps only the
     * context it is given, which it uses to look up title strings.
     */
    public static class SectionPager extends FragmentPagerAdapter {

        private Context context;

        public SectionPager(Context context, FragmentManager fm) {
            super(fm);
            this.context = context;

        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is Wi-Fi and position 1 is Bluetooth. getCount limits the pager to these
            // two, so the pager never requests the null branch.
            if (position == 0)
                return FragmentConnectionGuide.newInstance(FragmentConnectionGuide.OPTION_WIFI);
            else if (position == 1)
                return FragmentConnectionGuide.newInstance(FragmentConnectionGuide.OPTION_BLE);
            else
                return null;
        }

        @Override
        public int getCount() {
            // This must stay equal to the number of positions handled in getItem and getPageTitle.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence ret;
            switch (position) {
                case 0:
                    ret = context.getString(R.string.wifi);
                    break;
                case 1:
                    ret = context.getString(R.string.bluetooth);
                    break;
                // Any other position falls back to the base adapter, which returns null.
                default:
                    ret = super.getPageTitle(position);
            }
            return ret;
        }
    }
}
