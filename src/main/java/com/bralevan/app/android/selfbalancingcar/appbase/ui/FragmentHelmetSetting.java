/*
 * Settings screen for the helmet: on view creation it loads the helmet's Wi-Fi name and password
 * over HTTP, and its items open a Wi-Fi dialog with them, switch to the camera menu, or send a
 * find-helmet request. ip comes from the gateway address in onCreate and is later updated or
 * cleared by Wi-Fi events on the EventBus. Both requests run on an io thread with results on the
 * main thread, tracked in a CompositeSubscription that onDestroy unsubscribes. settingsLoaded
 * becomes true once the load has ended, whether it succeeded or failed. HelmetWifiInfo events
 * overwrite the credentials and can open the system wireless settings.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bralevan.app.android.selfbalancingcar.appbase.ApplicationMain;
import com.bralevan.app.android.selfbalancingcar.appbase.R;
import com.bralevan.app.android.selfbalancingcar.appbase.helmet.WiFiBroadcastReceiver;

import java.net.SocketTimeoutException;

import rx.schedulers.Schedulers;

import unnamed.Analytics;
import unnamed.AppLog;
import unnamed.HelmetCommands;
import unnamed.NetworkUtil;
import unnamed.OkHttpManager;
import unnamed.ToastUtils;
import org.greenrobot.eventbus.Subscribe;
import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;
import org.greenrobot.eventbus.EventBus;

public class FragmentHelmetSetting extends Fragment {

    public static final String TAG = FragmentHelmetSetting.class.getSimpleName();

    /**
     * Argument key for the recording flag, which is passed on to FragmentCameraMenu.newInstance.
     */
    public static final String KEY_RECORDING = "recording";

    /**
     * Filled by parseResponse or reactivateWifi; both this and password must be non-empty for the
     * Wi-Fi dialog to open.
     */
    private String ssid;
    private String password;
    /**
     * Used to build the helmet URLs; it becomes "" after a Wi-Fi event that does not match the
     * helmet address.
     */
    private String ip;
    /**
     * Set true after the settings request ends, on success or error, so the Wi-Fi item stops
     * showing the loading toast.
     */
    private boolean settingsLoaded;
    private boolean userVisible;
    /**
     * Copies of the last HelmetWifiInfo that passed the checks in reactivateWifi.
     */
    private String savedSsid;
    private String savedPassword;
    private String savedStaAp2Ssid;
    private String savedStaAp2CryptoKey;
    private CompositeSubscription subscriptions;
    private boolean recording;

    public static FragmentHelmetSetting newInstance(boolean recording) {
        FragmentHelmetSetting f = new FragmentHelmetSetting();
        Bundle args = new Bundle();
        args.putBoolean(FragmentHelmetSetting.KEY_RECORDING, recording);
        f.setArguments(args);
        return f;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        settingsLoaded = false;
        // Taken without checking the Wi-Fi state, so the first request uses whatever gateway
        // address NetworkUtil reports.
        ip = NetworkUtil.getGatewayAddress(getContext());
        if (getArguments() != null) {
            recording = getArguments().getBoolean(KEY_RECORDING);
        }
        subscriptions = new CompositeSubscription();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_helmet_setting, container, false);
        bindClickListeners(root);
        // The request is sent each time the view is created, and its subscription is added to
        // subscriptions.
        loadSettings();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.trackEvent(ApplicationMain.getInstance().getApplicationContext(), "helmet_click_settings");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (subscriptions != null) {
            subscriptions.unsubscribe();
            subscriptions = null;
        }
    }

    private void bindClickListeners(View root) {
        root.findViewById(R.id.action_bar_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        root.findViewById(R.id.layout_wifi_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three outcomes: still loading shows a loading toast, loaded without both
                // credentials shows a network error, and loaded with both opens the dialog.
                if (settingsLoaded) {
                    if (!TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(password)) {
                        DialogWifiSetting dialog = new DialogWifiSetting();
                        Bundle bundle = new Bundle();
                        // The current credentials reach DialogWifiSetting through its arguments
                        // under these two keys.
                        bundle.putString("wifi_name", ssid);
                        bundle.putString("wifi_password", password);
                        dialog.setArguments(bundle);
                        dialog.show(getChildFragmentManager(), DialogWifiSetting.TAG);
                    } else {
                        ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.helmet_network_error);
                    }
                } else {
                    ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.loading);
                }
            }
        });
        root.findViewById(R.id.layout_camera_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an ActivityHelmetSetting host can swap in the camera menu; under any other
                // activity the click does nothing.
                if (getActivity() instanceof ActivityHelmetSetting) {
                    ((ActivityHelmetSetting) getActivity()).showFragment(R.id.container, FragmentCameraMenu.newInstance(recording), FragmentCameraMenu.TAG);
                }
            }
        });
        root.findViewById(R.id.layout_helmet_find).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findHelmet();
            }
        });
    }

    private void loadSettings() {
        Subscription subscription = Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {
                    // The URL is built inside call, so it uses ip as it is when the request runs;
                    // any Exception, including one raised while building the URL, goes to onError.
                    String url = HelmetCommands.buildSettingsUrl(ip);
                    String response = OkHttpManager.getInstance().fetchString(url);
                    subscriber.onNext(response);
                    subscriber.onCompleted();
                } catch (Exception ex) {
                    subscriber.onError(ex);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<String>() {
            @Override
            public void onNext(String s) {
                onResponse(s);
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // Marks the load as ended even on error, so the Wi-Fi item then reports a network
                // error instead of loading.
                settingsLoaded = true;
                e.printStackTrace();
                if (e instanceof SocketTimeoutException) {
                    ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.timeout);
                } else {
                    ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.helmet_network_error);
                }
            }

            public void onResponse(String response) {
                settingsLoaded = true;
                parseResponse(response);
            }
        });
        subscriptions.add(subscription);
    }

    private void findHelmet() {
        Subscription subscription = Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {
                    String url = HelmetCommands.buildFindUrl(ip);
                    String response = OkHttpManager.getInstance().fetchString(url);
                    subscriber.onNext(response);
                    subscriber.onCompleted();
                } catch (Exception ex) {
                    subscriber.onError(ex);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<String>() {
            @Override
            public void onNext(String s) {
                onResponse(s);
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                if (e instanceof SocketTimeoutException) {
                    ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.timeout);
                } else {
                    ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.find_helmet_failed);
                }
            }

            public void onResponse(String response) {
                AppLog.error(TAG, "s:" + response);
                // Success requires the body to contain "0\nOK\n"; nothing is shown on success, and
                // any other body, including an empty one, shows the failure toast.
                if (!TextUtils.isEmpty(response) && response.indexOf("0\nOK\n") >= 0) {
                } else {
                    ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.find_helmet_failed);
                }
            }
        });
        subscriptions.add(subscription);
    }

    // The response carries "key=value" lines: the first is the Wi-Fi name, the second the password
    private void parseResponse(String body) {
        if (TextUtils.isEmpty(body)) {
            ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.response_empty);
        } else {
            // Removes each "0\nOK\n" status line before splitting: "0\nOK\nname=Cam\npass=1234\n"
            // becomes "name=Cam\npass=1234\n", giving lines "name=Cam" and "pass=1234" and so ssid
            // "Cam" and password "1234".
            body = body.replaceAll("0\\nOK\\n", "");
            String[] values = body.split("\n");
            if (values != null && values.length > 1) {
                String[] ssidParts = values[0].split("=");
                String[] passwordParts = values[1].split("=");
                // With fewer than two lines, or a line without "=", the previous ssid and password
                // stay unchanged.
                if (ssidParts != null && passwordParts != null && ssidParts.length > 1 && passwordParts.length > 1) {
                    ssid = ssidParts[1].replaceAll("\n", "");
                    password = passwordParts[1].replaceAll("\n", "");
                }
            }
        }
    }

    @Subscribe
    public void updateWifiState(WiFiBroadcastReceiver.WifiConnectionEvent event) {
        if (getContext() != null) {
            // Only a connected event for NetworkUtil.helmetAddress keeps a usable ip; anything
            // else clears it and warns a visible page.
            if (event != null && event.isConnected() && NetworkUtil.helmetAddress.equals(event.getAddress())) {
                ip = event.getAddress();
            } else {
                ip = "";
                if (userVisible) {
                    ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.helmet_network_error);
                }
            }
        }
    }

    @Subscribe
    public void reactivateWifi(HelmetWifiInfo info) {
        // All four values must be non-empty; otherwise the event is ignored and no field changes.
        if (!TextUtils.isEmpty(info.getName())
                && !TextUtils.isEmpty(info.getPassword())
                && !TextUtils.isEmpty(info.getStaAp2Ssid())
                && !TextUtils.isEmpty(info.getStaAp2CryptoKey())) {
            savedSsid = info.getName();
            savedPassword = info.getPassword();
            savedStaAp2Ssid = info.getStaAp2Ssid();
            savedStaAp2CryptoKey = info.getStaAp2CryptoKey();
            // The new name and password replace the current ones, so the next Wi-Fi dialog shows
            // them.
            ssid = savedSsid;
            password = savedPassword;
            if (info.shouldOpenWirelessSettings()) {
                // System wireless settings open only when the user confirmed the reactivation
                // guide.
                startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            }
        }
    }

    /**
     * Immutable holder for the Wi-Fi details delivered to reactivateWifi.
     */
    public static class HelmetWifiInfo {
        private final String name;
        private final String password;
        private final String staAp2Ssid;
        private final String staAp2CryptoKey;
        private final boolean openWirelessSettings;

        public HelmetWifiInfo(String name, String password, String staAp2Ssid, String staAp2CryptoKey, boolean openWirelessSettings) {
            this.name = name;
            this.password = password;
            this.staAp2Ssid = staAp2Ssid;
            this.staAp2CryptoKey = staAp2CryptoKey;
            this.openWirelessSettings = openWirelessSettings;
        }

        public boolean shouldOpenWirelessSettings() {
            return openWirelessSettings;
        }

        public String getStaAp2CryptoKey() {
            return staAp2CryptoKey;
        }

        public String getStaAp2Ssid() {
            return staAp2Ssid;
        }

        public String getPassword() {
            return password;
        }

        public String getName() {
            return name;
        }
    }
}
