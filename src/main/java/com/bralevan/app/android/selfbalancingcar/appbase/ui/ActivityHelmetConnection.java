/*
 * Guides the user to connect to a helmet over Wi-Fi, and forwards to ActivityHelmetFlash as soon
 * as the current gateway address equals NetworkUtil.helmetAddress. The check uses wifiAddress,
 * which is read from NetworkUtil.getGatewayAddress in onCreate and then updated by
 * WifiConnectionEvent posts on the default EventBus. onResume either forwards and finishes, or
 * labels the button and spins the circle view until onStop. Other controls open the system
 * Bluetooth settings or ActivityConnectionGuide.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bralevan.app.android.selfbalancingcar.appbase.R;
import com.bralevan.app.android.selfbalancingcar.appbase.helmet.WiFiBroadcastReceiver;

import unnamed.NetworkUtil;
import org.greenrobot.eventbus.Subscribe;
import android.support.annotation.Nullable;
import org.greenrobot.eventbus.EventBus;

public class ActivityHelmetConnection extends AbstractAppCompatActivity {

    private View backButton;
    private View circleView;
    private Button wifiButton;
    private Button bleButton;
    private TextView guideText;
    private ObjectAnimator rotateAnimator;
    private String TAG = ActivityHelmetConnection.class.getSimpleName();
    /**
     * Gateway address known to this screen, compared with NetworkUtil.helmetAddress before leaving
     * for the flash screen. It becomes an empty string after a non-matching event.
     */
    private String wifiAddress;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the layout is set and paired with unregister in onDestroy, so events
        // are delivered for the whole lifetime of the activity.
        EventBus.getDefault().register(this);
        wifiAddress = NetworkUtil.getGatewayAddress(this);
        setContentView(R.layout.activity_helmet_connection);
        backButton = findViewById(R.id.action_bar_button_back);
        circleView = findViewById(R.id.circle);
        wifiButton = (Button) findViewById(R.id.btn_wifi);
        bleButton = (Button) findViewById(R.id.btn_ble);
        guideText = (TextView) findViewById(R.id.connect_guide);
        guideText.setText(R.string.how_to_connect);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        wifiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a matching gateway, a DialogHelmet explains the Wi-Fi setup and its
                // confirm button opens the system Wi-Fi settings. The return from those settings
                // is handled by onResume or updateWifiState.
                if (NetworkUtil.helmetAddress.equals(wifiAddress)) {
                    startActivity(new Intent(v.getContext(), ActivityHelmetFlash.class));
                    finish();
                } else {
                    String message = getString(R.string.wifi_init);
                    DialogHelmet.newInstance(getString(R.string.tips), message, new DialogHelmet.ButtonListener() {
                        @Override
                        public void onConfirmClick(Dialog dialog, View view) {
                            dialog.dismiss();
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        }

                        @Override
                        public void onCancelClick(Dialog dialog, View view) {
                            dialog.dismiss();
                        }
                    }).show(getSupportFragmentManager(), "DialogHelmet");
                }

            }
        });

        bleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            }
        });

        guideText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), ActivityConnectionGuide.class);
                startActivity(intent);
            }
        });

        // Two full turns per 3000 ms cycle, repeated without end, which is 240 degrees per second.
        // The animation starts only in onResume's non-matching branch and is cancelled in onStop.
        rotateAnimator = ObjectAnimator.ofFloat(circleView,
                "rotation", 0f, 720.0f);
        rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        rotateAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });
        rotateAnimator.setDuration(3 * 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers both arriving already connected and returning from Wi-Fi settings after an event
        // updated wifiAddress. In either case this screen is replaced by the flash screen.
        if (NetworkUtil.helmetAddress.equals(wifiAddress)) {
            wifiButton.setText(R.string.connect);
            startActivity(new Intent(wifiButton.getContext(), ActivityHelmetFlash.class));
            finish();
        } else {
            wifiButton.setText(R.string.connect_wifi);
            rotateAnimator.start();
        }


    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the endless rotation while the screen is hidden; onResume starts it again if there
        // is still no match.
        rotateAnimator.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void updateWifiState(WiFiBroadcastReceiver.WifiConnectionEvent event) {
        if(event != null && event.isConnected() && NetworkUtil.helmetAddress.equals(event.getAddress())){
            wifiAddress = event.getAddress();
            // onCreate calls EventBus.getDefault().register(this) before the views are bound, so wifiButton may still be
            // null when this runs.
            if(wifiButton != null) {
                wifiButton.setText(R.string.connect);
                startActivity(new Intent(this, ActivityHelmetFlash.class));
                finish();
            }
        }else{
            wifiAddress = "";
            if(wifiButton != null)
                wifiButton.setText(R.string.connect_wifi);
        }
    }
}
