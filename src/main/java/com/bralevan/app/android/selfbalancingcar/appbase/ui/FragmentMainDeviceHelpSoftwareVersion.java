/*
 * Shows the installed app version and a button that opens an update-check dialog. onCreate reads
 * the screen width before initViews, because initViews sizes the icon and circle images as
 * fractions of that width; it then wires the listeners and fills in the version text. onStart
 * fills the version text again, so it is set both on first show and each time the screen returns
 * to the foreground. The back button and the back text both lead to onBackPressed.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralevan.app.android.selfbalancingcar.appbase.R;
import com.bralevan.app.android.selfbalancingcar.appbase.ui.activity.BaseActivtiy;

import unnamed.UpdateCheckDialog;

public class FragmentMainDeviceHelpSoftwareVersion extends BaseActivtiy
        implements View.OnClickListener {

    public static final String TAG = "FragmentMainDeviceHelpSoftwareVersion";

    /**
     * Display width in pixels, read once in onCreate and used only to size the two images.
     */
    private int screenWidth;

    /**
     * The icon's side is 30% of the screen width; a 1080 px wide screen gives a 324 px square.
     */
    private final float iconScale = 0.3f;
    /**
     * The circle's side is 40% of the width, so 1080 px gives 432 px, which is 108 px larger than
     * the icon.
     */
    private final float circleScale = 0.4f;
    private View backButton;
    private TextView backText;
    private Button checkUpdateButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_device_setting_software_version);
        screenWidth = getDisplayWidth();

        initViews();
        initListeners();
        showCurrentVersion();
    }

    @Override
    protected void initViews() {
        backButton = findViewById(R.id.action_bar_button_back);
        backText = (TextView) findViewById(R.id.action_bar_text_back);
        TextView titleText = (TextView) findViewById(R.id.action_bar_title);
        titleText.setText(getString(R.string.label_check_for_app_update));
        checkUpdateButton = (Button) findViewById(R.id.btn_check_update);

        ImageView iconImageView = (ImageView) findViewById(R.id.iv_icon);
        FrameLayout.LayoutParams iconLayoutParams = (FrameLayout.LayoutParams) iconImageView
                .getLayoutParams();
        // The cast assumes the image's parent is a FrameLayout, or a ClassCastException is thrown;
        // the int cast truncates fractional pixels.
        iconLayoutParams.height = (int) (screenWidth * iconScale);
        iconLayoutParams.width = (int) (screenWidth * iconScale);
        // The params are set again so that the view is laid out at its new size.
        iconImageView.setLayoutParams(iconLayoutParams);

        ImageView circleView = (ImageView) findViewById(R.id.iv_circle);
        FrameLayout.LayoutParams circleLayoutParams = (FrameLayout.LayoutParams) circleView
                .getLayoutParams();
        circleLayoutParams.height = (int) (screenWidth * circleScale);
        circleLayoutParams.width = (int) (screenWidth * circleScale);
        circleView.setLayoutParams(circleLayoutParams);
    }

    @Override
    protected void initListeners() {
        backButton.setOnClickListener(this);
        backText.setOnClickListener(this);
        checkUpdateButton.setOnClickListener(this);
    }

    @Override
    protected void initExtras() {

    }

    @Override
    public void onStart() {
        super.onStart();
        showCurrentVersion();
    }

    private void showCurrentVersion() {
        TextView versionView = (TextView) findViewById(R.id.tv_current_version);

        try {
            // Reads this package's versionName with flags 0 and prefixes it with "V", so 1.2.3 is
            // shown as V1.2.3.
            String versionName = this.getPackageManager().getPackageInfo(
                    this.getPackageName(), 0).versionName;
            versionView.setText("V" + versionName);

        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version text is left unchanged.
            e.printStackTrace();
        }

        // The label is set after the try block, so it is written whether or not the version lookup
        // succeeds.
        setTextById(R.id.tv_label, getString(R.string.label_setting_software_default));
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        if (id == R.id.btn_check_update) {
            checkForUpdate();
        } else if (id == R.id.action_bar_button_back || id == R.id.action_bar_text_back) {
            onBackPressed();
        }
    }

    private int getDisplayWidth() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // getSize fills the point with the display size in pixels, and x is the width.
        display.getSize(size);
        return size.x;
    }

    private void setTextById(int id, String text) {
        TextView textView = (TextView) findViewById(id);
        textView.setText(text);
    }

    private void checkForUpdate() {

        // The dialog is constructed with this activity and no reference is kept.
        new UpdateCheckDialog(this);
    }

}
