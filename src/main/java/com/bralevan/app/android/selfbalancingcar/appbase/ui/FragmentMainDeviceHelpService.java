/*
 * Shows after-sales contacts: a website row, a call button and two phone rows, plus address and
 * mark sections that appear only when the language code is Chinese. onCreate runs initViews, then
 * initListeners, then setupChineseViews; initViews must come first because it fills the fields the
 * listeners attach to. One ServiceClickListener handles all five clickable views by id. It either
 * opens the website in ActivityDiscoverDetail or starts ACTION_CALL with a phone number taken from
 * string resources with its dashes removed.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bralevan.app.android.selfbalancingcar.appbase.ApplicationMain;
import com.bralevan.app.android.selfbalancingcar.appbase.R;
import com.bralevan.app.android.selfbalancingcar.appbase.ui.activity.BaseActivtiy;

import unnamed.Analytics;
import unnamed.SystemUtils;

public class FragmentMainDeviceHelpService extends BaseActivtiy {

    public static final String TAG = "FragmentMainDeviceHelpService";

    private View backButton;
    private TextView backText;
    private View websiteLayout;
    /**
     * Holds the full URL built by SystemUtils from the resource string; the screen shows it
     * trimmed, while clicks pass it on whole.
     */
    private String websiteUrl;
    private View hotlineLayout;
    private Button callButton;
    private Context context;
    private View supportLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_main_device_help_service);
        context = this;
        initViews();
        initListeners();
        setupChineseViews();
    }

    @Override
    protected void initViews() {
        TextView titleText = (TextView) findViewById(R.id.action_bar_title);
        titleText.setText(getString(R.string.label_help_service));
        backButton = findViewById(R.id.action_bar_button_back);
        websiteLayout = findViewById(R.id.ll_website);
        TextView websiteUrlView = (TextView) findViewById(R.id.website_url);
        websiteUrl = SystemUtils.toServerUrl(getString(R.string.website_url));
        websiteUrlView.setText(websiteUrl.substring(7));
        backText = (TextView) findViewById(R.id.action_bar_text_back);
        callButton = (Button) findViewById(R.id.btn_call);
        supportLayout = findViewById(R.id.layout_support);
        hotlineLayout = findViewById(R.id.layout_hotline);
    }

    @Override
    protected void initListeners() {
        ServiceClickListener serviceClickListener = new ServiceClickListener();
        backButton.setOnClickListener(serviceClickListener);
        websiteLayout.setOnClickListener(serviceClickListener);
        callButton.setOnClickListener(serviceClickListener);
        supportLayout.setOnClickListener(serviceClickListener);
        hotlineLayout.setOnClickListener(serviceClickListener);
    }

    @Override
    protected void initExtras() {

    }

    @Override
    public void onResume() {
        super.onResume();

        // Logged on every resume, not only the first show.
        Analytics.trackEvent(ApplicationMain.getInstance()
                .getApplicationContext(), "support_after_sales");
    }

    private void setupChineseViews() {
        showAddressIfChinese();
        showMarkIfChinese();
    }

    private void showAddressIfChinese() {
        View addressLayout = findViewById(R.id.layout_address);
        // Shown only when the language code equals exactly "zh"; otherwise the layout keeps the
        // visibility it was inflated with.
        if (SystemUtils.getLanguageCode().equals("zh")) {
            addressLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showMarkIfChinese() {
        View markLayout = findViewById(R.id.layout_mark);
        if (SystemUtils.getLanguageCode().equals("zh")) {
            markLayout.setVisibility(View.VISIBLE);
        }

    }

    class ServiceClickListener implements View.OnClickListener {

        /**
         * Although private, the constructor can still be called from the enclosing activity,
         * because this is a nested class.
         */
        private ServiceClickListener() {
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Dispatches on the clicked view's id; ids not listed here are ignored.
            if (id == R.id.action_bar_button_back) {
                onBackPressed();
            } else if (id == R.id.ll_website) {
                Intent intent = new Intent(context, ActivityDiscoverDetail.class);
                intent.putExtra("url", websiteUrl);
                intent.putExtra("title", getString(R.string.lable_website_title));
                startActivity(intent);
            } else if (id == R.id.btn_call) {
                // ACTION_CALL places the call directly, which Android allows only with the
                // CALL_PHONE permission; dashes are stripped, so a value like 123-456 becomes
                // tel:123456.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
                        + getString(R.string.tech_support_phone).replace("-", "")));
                startActivity(intent);
            } else if (id == R.id.layout_support) {
                // Uses the same tech-support number as the call button, so the button and this row
                // behave the same.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
                        + getString(R.string.tech_support_phone).replace("-", "")));
                startActivity(intent);
            } else if (id == R.id.layout_hotline) {
                // The hotline row uses its own number resource, with the same dash stripping.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
                        + getString(R.string.hotline_phone).replace("-", "")));
                startActivity(intent);
            }

        }
    }

}
