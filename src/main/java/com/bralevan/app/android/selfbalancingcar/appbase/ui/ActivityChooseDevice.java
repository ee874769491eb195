package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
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

/**
 * Screen for choosing the car or the helmet. Three circle images pulse in a staggered loop behind
 * the choices.
 */
public class ActivityChooseDevice extends AbstractAppCompatActivity implements FragmentWelcome.OnWelcomeFinishListener {


    private ImageView circleView1;
    private ImageView circleView2;
    private ImageView circleView3;

    private AnimatorSet circleAnimator1;
    private AnimatorSet circleAnimator2;
    private AnimatorSet circleAnimator3;

    private String ipAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //注册wifi状态的监听器
        EventBus.getDefault().register(this);
        // The starting address is the current gateway. Later Wi-Fi events replace it.
        ipAddress = NetworkUtil.getGatewayAddress(this);
        setContentView(R.layout.activity_choose_device);
        initAnimators();
        initClickListeners();
        // On a cold start the welcome page covers the choice for its 3 s, then onFinish removes it.
        if (savedInstanceState == null) {
            addFragment(android.R.id.content, new FragmentWelcome(), FragmentWelcome.TAG);
        }
    }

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
        // Animators start on every resume and are cancelled in onStop, so they do not run while
        // the screen is hidden.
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
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void updateWifiState(WiFiBroadcastReceiver.WifiConnectionEvent wifiConnectionEvent) {
        if (wifiConnectionEvent != null && wifiConnectionEvent.isConnected() && NetworkUtil.helmetAddress.equals(wifiConnectionEvent.getAddress())) {//helmet's video wifi is connected
            ipAddress = wifiConnectionEvent.getAddress();
        } else {
            ipAddress = "";
        }
    }

    private void initAnimators() {
        circleView1 = (ImageView) findViewById(R.id.iv_circle1);
        circleView2 = (ImageView) findViewById(R.id.iv_circle2);
        circleView3 = (ImageView) findViewById(R.id.iv_circle3);

        // Each circle fades from opaque to transparent while growing to 1.3 times its size. A
        // repeat count of -1 repeats forever.
        ObjectAnimator animator11 = ObjectAnimator.ofFloat(circleView1, "alpha", 1.0f, 0f);
        ObjectAnimator animator12 = ObjectAnimator.ofFloat(circleView1, "scaleX", 1.0f, 1.3f);
        ObjectAnimator animator13 = ObjectAnimator.ofFloat(circleView1, "scaleY", 1.0f, 1.3f);
        animator11.setRepeatCount(-1);
        animator12.setRepeatCount(-1);
        animator13.setRepeatCount(-1);
        animator11.setInterpolator(new AccelerateDecelerateInterpolator());
        animator12.setInterpolator(new AccelerateDecelerateInterpolator());
        animator13.setInterpolator(new AccelerateDecelerateInterpolator());
        circleAnimator1 = new AnimatorSet();
        circleAnimator1.playTogether(animator11, animator12, animator13);
        circleAnimator1.setDuration(2000);

        ObjectAnimator animator21 = ObjectAnimator.ofFloat(circleView2, "alpha", 1.0f, 0f);
        ObjectAnimator animator22 = ObjectAnimator.ofFloat(circleView2, "scaleX", 1.0f, 1.3f);
        ObjectAnimator animator23 = ObjectAnimator.ofFloat(circleView2, "scaleY", 1.0f, 1.3f);
        animator21.setRepeatCount(-1);
        animator22.setRepeatCount(-1);
        animator23.setRepeatCount(-1);
        animator21.setInterpolator(new DecelerateInterpolator());
        animator22.setInterpolator(new DecelerateInterpolator());
        animator23.setInterpolator(new DecelerateInterpolator());
        circleAnimator2 = new AnimatorSet();
        circleAnimator2.playTogether(animator21, animator22, animator23);
        circleAnimator2.setDuration(2000);
        // Start delays of 0, 750 and 1000 ms offset the three 2000 ms pulses so the circles expand
        // one after another.
        circleAnimator2.setStartDelay(750);

        ObjectAnimator animator31 = ObjectAnimator.ofFloat(circleView3, "alpha", 1.0f, 0f);
        ObjectAnimator animator32 = ObjectAnimator.ofFloat(circleView3, "scaleX", 1.0f, 1.3f);
        ObjectAnimator animator33 = ObjectAnimator.ofFloat(circleView3, "scaleY", 1.0f, 1.3f);
        animator31.setRepeatCount(-1);
        animator32.setRepeatCount(-1);
        animator33.setRepeatCount(-1);
        animator31.setInterpolator(new AccelerateInterpolator());
        animator32.setInterpolator(new AccelerateInterpolator());
        animator33.setInterpolator(new AccelerateInterpolator());
        circleAnimator3 = new AnimatorSet();
        circleAnimator3.playTogether(animator31, animator32, animator33);
        circleAnimator3.setDuration(2000);
        circleAnimator3.setStartDelay(1000);
    }

    private void initClickListeners() {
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
                // The same address check as updateWifiState picks the route: a match opens
                // ActivityHelmetFlash, anything else opens ActivityHelmetConnection.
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
     * Time of the last Back press that showed the quit prompt. It starts at 0, so the first press
     * always shows the toast.
     */
    private long lastBackTime;

    @Override
    public void onBackPressed() {
        // Back must be pressed twice within 2000 ms to leave. Presses at 0 and 1500 ms exit;
        // presses at 0 and 2500 ms only show the toast again.
        if (System.currentTimeMillis() - lastBackTime > 2000) {
            ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.desc_quit_app_confirm);
            lastBackTime = System.currentTimeMillis();
        } else {
            super.onBackPressed();
        }
    }
}
