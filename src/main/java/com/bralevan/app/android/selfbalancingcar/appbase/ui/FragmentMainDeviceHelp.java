/*
 * Shows the device help menu with five tappable rows and a back button. onCreate inflates the
 * layout, then calls initViews to look up the rows and initListeners to wire them; the order
 * matters because the listeners are set on the fields initViews fills. Four rows open other help
 * screens through openPage with a fade transition and a "titleName" extra. The WeChat row records
 * an analytics event and builds a download dialog. onActivityResult clears the stored dialog
 * reference when a result arrives with request code 0.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bralevan.app.android.selfbalancingcar.appbase.ApplicationMain;
import com.bralevan.app.android.selfbalancingcar.appbase.R;
import com.bralevan.app.android.selfbalancingcar.appbase.ui.activity.BaseActivtiy;

import unnamed.Analytics;
import unnamed.WechatDownloadDialog;

public class FragmentMainDeviceHelp extends BaseActivtiy implements View.OnClickListener {

    private View wechatIdLayout;
    private View appVersionLayout;
    private View videoGuideLayout;
    private View faqLayout;
    private View serviceLayout;
    private View backButton;

    public static final String TAG = "FragmentMainDeviceHelp";

    /**
     * Request code matched in onActivityResult; it is a compile-time constant final int, which
     * lets it serve as a switch case label.
     */
    private final int wechatRequestCode = 0;
    private WechatDownloadDialog wechatDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_device_help);
        initViews();
        initListeners();
    }

    @Override
    protected void initViews() {

        TextView titleText = (TextView) findViewById(R.id.action_bar_title);
        titleText.setText(getString(R.string.label_device_help));
        backButton = findViewById(R.id.action_bar_button_back);
        wechatIdLayout = findViewById(R.id.layout_wechat_id);
        appVersionLayout = findViewById(R.id.layout_app_version);
        videoGuideLayout = findViewById(R.id.layout_video_guide);
        faqLayout = findViewById(R.id.layout_faq);
        serviceLayout = findViewById(R.id.layout_service);
    }

    @Override
    protected void initExtras() {
    }

    @Override
    protected void initListeners() {
        // The back button gets its own anonymous listener rather than this activity's onClick, so
        // onClick only has to tell the five rows apart.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        wechatIdLayout.setOnClickListener(this);
        appVersionLayout.setOnClickListener(this);
        videoGuideLayout.setOnClickListener(this);
        faqLayout.setOnClickListener(this);
        serviceLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; a click from any id not listed here does nothing.
        int id = v.getId();
        if (id == R.id.layout_wechat_id) {
            showWechatDialog();
        } else if (id == R.id.layout_app_version) {
            openPage(FragmentMainDeviceHelpSoftwareVersion.class, "FragmentMainDeviceHelpSoftwareVersion");
        } else if (id == R.id.layout_video_guide) {
            openPage(FragmentMainDeviceHelpVideoGuide.class, "FragmentMainDeviceHelpVideoGuide");
        } else if (id == R.id.layout_faq) {
            openPage(FragmentMainDeviceHelpFaq.class, "FragmentMainDeviceHelpFaq");
        } else if (id == R.id.layout_service) {
            openPage(FragmentMainDeviceHelpService.class, "FragmentMainDeviceHelpService");
        }
    }

    private void openPage(Class<?> activity, String title) {
        Intent intent = new Intent(this, activity);
        // In each call from onClick, the extra carries the target class's simple name as a plain
        // string.
        intent.putExtra("titleName", title);
        startActivity(intent);
        // Called right after startActivity so the fade replaces the default transition for this
        // launch.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void showWechatDialog() {
        Analytics.trackEvent(ApplicationMain.getInstance().getApplicationContext(), "support_social");
        // Only constructs the dialog; the reference is kept in wechatDialog until a result with
        // request code 0 clears it.
        wechatDialog = new WechatDownloadDialog(FragmentMainDeviceHelp.this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case wechatRequestCode:
                // The reference is dropped for request code 0 whatever the result code, since
                // RESULT_OK and every other result fall into the same empty branch.
                wechatDialog = null;
                switch (resultCode) {
                    case Activity.RESULT_OK:
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }
}
