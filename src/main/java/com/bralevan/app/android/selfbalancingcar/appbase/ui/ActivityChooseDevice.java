/*
 * The start screen where the user picks the self-balancing car or the helmet. ipAddress starts as
 * the current gateway address and is then updated by each WifiConnectionEvent from the default
 * EventBus. The helmet choice opens the flash screen only when ipAddress equals
 * NetworkUtil.helmetAddress, and otherwise the connection screen. Three circles pulse while the
 * screen is in front, and a welcome fragment covers everything on a cold start until it calls
 * onFinish. Leaving takes two back presses within two seconds.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.bralevan.app.android.selfbalancingcar.appbase.ApplicationMain;
import com.bralevan.app.android.selfbalancingcar.appbase.R;
import com.bralevan.app.android.selfbalancingcar.appbase.helmet.WiFiBroadcastReceiver;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import unnamed.NetworkUtil;
import unnamed.ToastUtils;

public class ActivityChooseDevice extends AbstractAppCompatActivity implements FragmentWelcome.OnWelcomeFinishListener {


    private ImageView circleView1;
    private ImageView circleView2;
    private ImageView circleView3;

    private AnimatorSet circleAnimator1;
    private AnimatorSet circleAnimator2;
    private AnimatorSet circleAnimator3;

    /**
     * The address the helmet choice is compared against. It is cleared to an empty string when the
     * latest event is not a connection to the helmet.
     */
    private String ipAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //注册wifi状态的监听器
        EventBus.getDefault().register(this);
        // Seeding from the current gateway lets the helmet choice work before any Wi-Fi event has
        // arrived.
        ipAddress = NetworkUtil.getGatewayAddress(this);
        setContentView(R.layout.activity_choose_device);
        initAnimators();
        initClickListeners();
        // On a cold start the welcome page covers the choice for its 3 s, then onFinish removes it.
        if (savedInstanceState == null) {
            // android.R.id.content places the welcome fragment over the whole activity layout
            // rather than inside it.
            addFragment(android.R.id.content, new FragmentWelcome(), FragmentWelcome.TAG);
        }
    }

    /**
     * FragmentWelcome calls this through OnWelcomeFinishListener. The page is looked up by tag
     * because it may already be gone. commitAllowingStateLoss lets the removal go ahead even after
     * the activity state has been saved, when a normal commit would throw.
     */
    @Override
    public void onFinish() {
        Fragment welcome = getSupportFragmentManager().findFragmentByTag(FragmentWelcome.TAG);
        if (welcome != null) {
            getSupportFragmentManager().beginTransaction().remove(welcome).commitAllowingStateLoss();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The circles start on every resume and are cancelled in onStop, so they pulse only while
        // the screen is showing.
        circleAnimator1.start();
        circleAnimator2.start();
        circleAnimator3.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        circleAnimator1.cancel();
        circleAnimator2.cancel();
        circleAnimator3.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register in onCreate. Without it the bus would keep a reference to this
        // finished activity.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Called by EventBus for each posted WifiConnectionEvent while this activity is registered.
     */
    @Subscribe
    public void updateWifiState(WiFiBroadcastReceiver.WifiConnectionEvent wifiConnectionEvent) {
        // Keeps the address only for a connected event whose address is exactly the helmet's. A
        // disconnect, another network or a null event clears it, so the helmet choice then leads
        // to the connection screen.
        if (wifiConnectionEvent != null && wifiConnectionEvent.isConnected() && NetworkUtil.helmetAddress.equals(wifiConnectionEvent.getAddress())) {//helmet's video wifi is connected
            ipAddress = wifiConnectionEvent.getAddress();
        } else {
            ipAddress = "";
        }
    }

    /**
     * Builds three pulse sets that differ only in interpolator and start delay. This spreads the
     * rings out instead of having them expand in step.
     */
    private void initAnimators() {
        circleView1 = (ImageView) findViewById(R.id.iv_circle1);
        circleView2 = (ImageView) findViewById(R.id.iv_circle2);
        circleView3 = (ImageView) findViewById(R.id.iv_circle3);

        // Each circle fades from opaque to transparent while growing to 1.3 times its size. A
        // repeat count of ValueAnimator.INFINITE repeats forever.
        ObjectAnimator alpha1 = ObjectAnimator.ofFloat(circleView1, "alpha", 1.0f, 0f);
        ObjectAnimator scaleX1 = ObjectAnimator.ofFloat(circleView1, "scaleX", 1.0f, 1.3f);
        ObjectAnimator scaleY1 = ObjectAnimator.ofFloat(circleView1, "scaleY", 1.0f, 1.3f);
        alpha1.setRepeatCount(ValueAnimator.INFINITE);
        scaleX1.setRepeatCount(ValueAnimator.INFINITE);
        scaleY1.setRepeatCount(ValueAnimator.INFINITE);
        alpha1.setInterpolator(new AccelerateDecelerateInterpolator());
        scaleX1.setInterpolator(new AccelerateDecelerateInterpolator());
        scaleY1.setInterpolator(new AccelerateDecelerateInterpolator());
        circleAnimator1 = new AnimatorSet();
        circleAnimator1.playTogether(alpha1, scaleX1, scaleY1);
        // setDuration on an AnimatorSet overrides each child's duration, so one cycle of each of
        // the three animators takes 2000 ms.
        circleAnimator1.setDuration(2000);

        ObjectAnimator alpha2 = ObjectAnimator.ofFloat(circleView2, "alpha", 1.0f, 0f);
        ObjectAnimator scaleX2 = ObjectAnimator.ofFloat(circleView2, "scaleX", 1.0f, 1.3f);
        ObjectAnimator scaleY2 = ObjectAnimator.ofFloat(circleView2, "scaleY", 1.0f, 1.3f);
        alpha2.setRepeatCount(ValueAnimator.INFINITE);
        scaleX2.setRepeatCount(ValueAnimator.INFINITE);
        scaleY2.setRepeatCount(ValueAnimator.INFINITE);
        alpha2.setInterpolator(new DecelerateInterpolator());
        scaleX2.setInterpolator(new DecelerateInterpolator());
        scaleY2.setInterpolator(new DecelerateInterpolator());
        circleAnimator2 = new AnimatorSet();
        circleAnimator2.playTogether(alpha2, scaleX2, scaleY2);
        circleAnimator2.setDuration(2000);
        // The delay applies once, when the set starts. The children then repeat on their own, so
        // circle 2 stays 750 ms behind circle 1 on every cycle.
        circleAnimator2.setStartDelay(750);

        ObjectAnimator alpha3 = ObjectAnimator.ofFloat(circleView3, "alpha", 1.0f, 0f);
        ObjectAnimator scaleX3 = ObjectAnimator.ofFloat(circleView3, "scaleX", 1.0f, 1.3f);
        ObjectAnimator scaleY3 = ObjectAnimator.ofFloat(circleView3, "scaleY", 1.0f, 1.3f);
        alpha3.setRepeatCount(ValueAnimator.INFINITE);
        scaleX3.setRepeatCount(ValueAnimator.INFINITE);
        scaleY3.setRepeatCount(ValueAnimator.INFINITE);
        alpha3.setInterpolator(new AccelerateInterpolator());
        scaleX3.setInterpolator(new AccelerateInterpolator());
        scaleY3.setInterpolator(new AccelerateInterpolator());
        circleAnimator3 = new AnimatorSet();
        circleAnimator3.playTogether(alpha3, scaleX3, scaleY3);
        circleAnimator3.setDuration(2000);
        // Circle 3 trails circle 1 by 1000 ms, which puts it 250 ms behind circle 2 within each
        // 2000 ms cycle.
        circleAnimator3.setStartDelay(1000);
    }

    private void initClickListeners() {
        // The car choice always opens ActivityMain, whatever the network state.
        findViewById(R.id.layout_car).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), ActivityMain.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.layout_helmet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the latest ipAddress. For example, once an event for another network has
                // cleared it, this opens ActivityHelmetConnection instead of the flash screen.
                if (NetworkUtil.helmetAddress.equals(ipAddress)) {
                    Intent intent = new Intent(view.getContext(), ActivityHelmetFlash.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(view.getContext(), ActivityHelmetConnection.class);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Starts at 0, so the first back press always lands outside the window and only shows the
     * toast.
     */
    private long lastBackTime;

    @Override
    public void onBackPressed() {
        // Worked example: a press at time t shows the toast and records t. A press at t+1500 ms
        // falls through to super and leaves. A press at t+2500 ms shows the toast again and
        // restarts the window.
        if (System.currentTimeMillis() - lastBackTime > 2000) {
            ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.desc_quit_app_confirm);
            lastBackTime = System.currentTimeMillis();
        } else {
            super.onBackPressed();
        }
    }
}
