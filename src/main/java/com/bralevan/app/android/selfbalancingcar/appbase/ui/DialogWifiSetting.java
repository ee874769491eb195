/*
 * Collects a new WiFi name and password for the helmet, checks them locally, sends a set command
 * over HTTP and then reads the helmet's WiFi parameters back. The confirm button runs
 * validateInput and then submitWifiChange. A successful set starts queryWifiSettings, which opens
 * a DialogHelmet guide whose two buttons each post a HelmetWifiInfo and close both dialogs.
 * deviceAddress starts as the gateway address and is rewritten by updateWifiState whenever a
 * WifiConnectionEvent arrives. Both network steps run on the io scheduler and deliver results on
 * the main thread, and their subscriptions are collected so onDestroy can cancel them together
 * with the EventBus registration.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bralevan.app.android.selfbalancingcar.appbase.ApplicationMain;
import com.bralevan.app.android.selfbalancingcar.appbase.R;
import com.bralevan.app.android.selfbalancingcar.appbase.helmet.WiFiBroadcastReceiver;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Map;

import rx.schedulers.Schedulers;

import rx.android.schedulers.AndroidSchedulers;
import unnamed.Analytics;
import unnamed.AppLog;
import rx.subscriptions.CompositeSubscription;
import org.greenrobot.eventbus.EventBus;
import unnamed.HelmetCommands;
import unnamed.NetworkUtil;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import unnamed.OkHttpManager;
import org.greenrobot.eventbus.Subscribe;
import rx.Subscription;
import unnamed.ToastUtils;

/**
 * Dialog for renaming the helmet's WiFi network and changing its password. On success it reads the
 * settings back and posts them through EventBus as a HelmetWifiInfo.
 */
public class DialogWifiSetting extends DialogFragment {
    public static final String TAG = DialogWifiSetting.class.getSimpleName();
    /**
     * Argument key read in onCreate. Its value prefills the name field and is compared with the
     * submitted name.
     */
    public static final String KEY_WIFI_NAME = "wifi_name";

    private EditText newNameInput;
    private EditText oldPasswordInput;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;

    /**
     * Argument key read in onCreate. Its value is the password the old-password field must match
     * exactly.
     */
    public static final String KEY_WIFI_PASSWORD = "wifi_password";

    /**
     * Null when no arguments were given. In that case the name field starts empty, and the name
     * analytics event fires on every submit because equals(null) is false.
     */
    private String initialWifiName;
    /**
     * Null without arguments, which makes the old-password check fail for any input.
     */
    private String currentWifiPassword;
    /**
     * Host that both HTTP commands are built for. It is set from the gateway in onCreate and
     * replaced or cleared by updateWifiState.
     */
    private String deviceAddress;
    /**
     * Shown when a submit starts and kept up through both requests. Only the callbacks dismiss it.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds both request subscriptions. It is created in onCreate and unsubscribed and nulled in
     * onDestroy.
     */
    private CompositeSubscription subscriptions;

    /**
     * Filled from the query response just before the guide dialog opens. The guide's button
     * listeners read them when a button is clicked.
     */
    private String apSsid;
    private String apCryptoKey;
    private String staAp2Ssid;
    private String staAp2CryptoKey;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        subscriptions = new CompositeSubscription();
        // Paired with the unregister in onDestroy. From here on, updateWifiState receives
        // connection events.
        EventBus.getDefault().register(this);
        if (getArguments() != null) {
            initialWifiName = getArguments().getString(KEY_WIFI_NAME);
            currentWifiPassword = getArguments().getString(KEY_WIFI_PASSWORD);
        }

        // Starting target for commands, used until a WifiConnectionEvent replaces it.
        deviceAddress = NetworkUtil.getGatewayAddress(getContext());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreated each time the dialog is built, so the callbacks always dismiss the instance
        // that belongs to the current dialog.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.loading));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_wifi_setting, null);
        newNameInput = (EditText) dialogView.findViewById(R.id.value_wifi_name_new);
        oldPasswordInput = (EditText) dialogView.findViewById(R.id.value_wifi_password_old);
        newPasswordInput = (EditText) dialogView.findViewById(R.id.value_wifi_password_new);
        // validateInput and submitWifiChange read these four fields, so they must be assigned
        // before either button can be clicked.
        confirmPasswordInput = (EditText) dialogView.findViewById(R.id.value_wifi_password_conform);

        //set dialog title
        TextView dialogMessage = (TextView) dialogView.findViewById(R.id.dialog_title_text);
        dialogMessage.setText(R.string.wifi_setting);

        //set dialog button one text
        Button btnConfirm = (Button) dialogView.findViewById(R.id.dialog_button_one);
        btnConfirm.setText(R.string.confirm);

        // The buttons live in the custom layout, not in the builder's button slots. Clicking
        // confirm therefore does not close the dialog, and it stays open with an error shown when
        // validation fails.
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateInput()) {
                    submitWifiChange();
                }
            }
        });

        //set dialog button two text
        Button btnCancel = (Button) dialogView.findViewById(R.id.dialog_button_two);
        btnCancel.setText(R.string.cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog. Any request already running is cancelled later,
                // when onDestroy unsubscribes.
                getDialog().cancel();
            }
        });

        // Runs after newNameInput has been looked up, because it writes into that field.
        fillWifiName();

        return builder.setView(dialogView).create();
    }

    private void fillWifiName() {
        if (!TextUtils.isEmpty(initialWifiName)) {
            newNameInput.setText(initialWifiName);
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which focuses the offending field
     * and sets its error. Example: with a valid name, old input "abc" and stored password "abcd",
     * the result is old_password_incorrect and the new password is never examined. Lengths are
     * character counts compared against integer resources.
     */
    protected boolean validateInput() {
        if (TextUtils.isEmpty(newNameInput.getText())) {
            showErrorResId(newNameInput, R.string.input_wifi_name);
            return false;
        } else if (newNameInput.getText().toString().length() < getActivity().getResources().getInteger(R.integer.wifi_name_min_length)) {
            showErrorResId(newNameInput, R.string.error_wifi_name_too_short);
            return false;
        } else if (newNameInput.getText().toString().length() > getActivity().getResources().getInteger(R.integer.wifi_name_max_length)) {
            showErrorResId(newNameInput, R.string.error_wifi_name_too_long);
            return false;
        } else if (TextUtils.isEmpty(oldPasswordInput.getText())) {
            showErrorResId(oldPasswordInput, R.string.old_password_empty);
            return false;
        } else if (!oldPasswordInput.getText().toString().equals(currentWifiPassword)) {
            showErrorResId(oldPasswordInput, R.string.old_password_incorrect);
            return false;
        } else if (!newPasswordInput.getText().toString().equals(confirmPasswordInput.getText().toString())) {
            showErrorResId(newPasswordInput, R.string.error_password_mismatch);
            return false;
        } else if (newPasswordInput.getText().toString().length() < getActivity().getResources().getInteger(R.integer.wifi_password_min_length)) {
            showErrorResId(newPasswordInput, R.string.error_wifi_password_too_short);
            return false;
        } else if (newPasswordInput.getText().toString().length() > getActivity().getResources().getInteger(R.integer.wifi_password_max_length)) {
            showErrorResId(newPasswordInput, R.string.error_wifi_password_too_short);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Focus moves first so the error popup appears on the field that caused it.
     */
    private void showErrorResId(EditText input, int resId) {
        input.requestFocus();
        input.setError(getActivity().getText(resId));
    }

    private void showErrorText(EditText input, CharSequence text) {
        input.requestFocus();
        input.setError(text);
    }

    /**
     * Sends the name and password in one command. A reply whose four lines are exactly "0", "OK",
     * "0", "OK" counts as success and leads to queryWifiSettings. Any other reply, including an
     * empty one, shows command_failed.
     */
    private void submitWifiChange() {
        progressDialog.show();
        // Not cancelable, so the spinner can't be dismissed while requests run. It stays up until
        // a callback dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        final String name = newNameInput.getText().toString();
        // Validation has already ensured that this equals the new-password text.
        final String password = confirmPasswordInput.getText().toString();
        Subscription subscription =
                Observable.create(new Observable.OnSubscribe<Boolean>() {
                    @Override
                    public void call(Subscriber<? super Boolean> subscriber) {
                        try {
                            String response = OkHttpManager.getInstance()
                                    .fetchString(HelmetCommands.buildWifiSettingCommand(deviceAddress, name, password));
                            // An empty body is reported as a failed command through onNext(false),
                            // not as an error.
                            if (TextUtils.isEmpty(response)) {
                                subscriber.onNext(false);
                            } else {
                                // Example: "0\nOK\n0\nOK" passes. "0\nOK\n1\nERR" fails on
                                // results[2], and a three-line body fails the length check.
                                String[] results = response.split("\n");
                                if (results != null && results.length >= 4
                                        && "0".equals(results[0]) && "0".equals(results[2])
                                        && "OK".equals(results[1]) && "OK".equals(results[3])) {
                                    subscriber.onNext(true);
                                } else {
                                    subscriber.onNext(false);
                                }
                            }
                            // An IOException skips this and goes to onError, so each subscription
                            // ends with exactly one of onCompleted or onError.
                            subscriber.onCompleted();
                        } catch (IOException e) {
                            subscriber.onError(e);
                        }
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(new Observer<Boolean>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                progressDialog.dismiss();
                                // A socket timeout gets its own message. Every other failure is
                                // shown as a helmet network error.
                                if (e instanceof SocketTimeoutException) {
                                    ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.timeout);
                                } else {
                                    ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.helmet_network_error);
                                }
                            }

                            @Override
                            public void onNext(Boolean success) {
                                handleResult(success);
                            }

                            public void handleResult(Boolean success) {
                                // On success the spinner stays up because queryWifiSettings
                                // continues the work and dismisses it.
                                if (success) {
                                    //query the current WiFi parameters from the helmet
                                    queryWifiSettings();
                                } else {
                                    progressDialog.dismiss();
                                    //set wifi name or password command failed
                                    ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.command_failed);
                                }
                            }
                        });

        // These analytics checks run right after the request is subscribed, before its result is
        // known. They fire whether or not the change succeeds.
        if (!name.equals(initialWifiName)) {
            Analytics.trackEvent(ApplicationMain.getInstance().getApplicationContext(), "helmet_set_name");
        }

        if (!password.equals(currentWifiPassword)) {
            Analytics.trackEvent(ApplicationMain.getInstance().getApplicationContext(), "helmet_set_password");
        }

        subscriptions.add(subscription);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (subscriptions != null) {
            // Unsubscribing stops pending callbacks from reaching dialogs after the fragment is
            // gone. Nulling the field leaves no reference to the finished subscriptions.
            subscriptions.unsubscribe();
            subscriptions = null;
        }
    }

    @Subscribe
    public void updateWifiState(WiFiBroadcastReceiver.WifiConnectionEvent event) {
        if (getContext() == null) {
            return;
        }
        // Only a connected event from NetworkUtil.helmetAddress is kept. Any other event,
        // including null, clears deviceAddress.
        if (event != null && event.isConnected() && NetworkUtil.helmetAddress.equals(event.getAddress())) {
            deviceAddress = event.getAddress();
        } else {
            deviceAddress = "";
            // The warning appears only while the dialog is on screen. The address is cleared
            // either way.
            if (isVisible()) {
                ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.helmet_network_error);
            }
        }
    }

    /**
     * Reads the WiFi settings back from the same deviceAddress. The raw reply, possibly empty,
     * goes to handleResponse on the main thread.
     */
    private void queryWifiSettings() {
        Subscription subscription =
                Observable.create(new Observable.OnSubscribe<String>() {
                    @Override
                    public void call(Subscriber<? super String> subscriber) {
                        try {
                            String response = OkHttpManager.getInstance()
                                    .fetchString(HelmetCommands.buildWifiQueryCommand(deviceAddress));
                            subscriber.onNext(response);
                            subscriber.onCompleted();
                        } catch (IOException e) {
                            subscriber.onError(e);
                        }
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(new Observer<String>() {

                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                progressDialog.dismiss();
                                e.printStackTrace();
                                if (e instanceof SocketTimeoutException) {
                                    ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.timeout);
                                } else {
                                    ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.helmet_network_error);
                                }
                            }

                            @Override
                            public void onNext(String s) {
                                handleResponse(s);
                            }

                            public void handleResponse(String response) {
                                // Dismissed first, so the spinner ends on every path below,
                                // including the early return.
                                progressDialog.dismiss();
                                if (TextUtils.isEmpty(response)) {
                                    ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.command_failed);
                                    return;
                                }
                                String[] responseLines = response.split("\n");
                                boolean hasFailed = false;
                                // responses come in groups of three lines, the second of each holding the status
                                if (responseLines != null && responseLines.length >= 12) {
                                    for (int i = 0;
                                         i + 2 < responseLines.length;
                                         i += 3) {
                                        if (!responseLines[i + 1].contains("OK")) {
                                            hasFailed = true;
                                            break;
                                        }
                                    }
                                }

                                if (hasFailed) {
                                    ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.command_failed);
                                } else { //show the reactivation guide
                                    // Keys are looked up by string resource text. A key missing
                                    // from the response leaves that field null, and the null goes
                                    // into HelmetWifiInfo.
                                    Map<String, String> map = HelmetCommands.parseWifiResponse(response);
                                    apSsid = map.get(getString(R.string.Net_WIFI_AP_SSID));
                                    apCryptoKey = map.get(getString(R.string.Net_WIFI_AP_CryptoKey));
                                    staAp2Ssid = map.get(getString(R.string.Net_WIFI_STA_AP_2_SSID));
                                    staAp2CryptoKey = map.get(getString(R.string.Net_WIFI_STA_AP_2_CryptoKey));
                                    AppLog.error(TAG, "wifi setting response:" + map);

                                    // The guide is shown as a child fragment. Both buttons post
                                    // the same four values, with true on confirm and false on
                                    // cancel, then close the guide and this dialog.
                                    DialogHelmet.newInstance(getString(R.string.tips), getString(R.string.reactivate_guide), new DialogHelmet.ButtonListener() {
                                        @Override
                                        public void onConfirmClick(Dialog dialog, View v) {
                                            FragmentHelmetSetting.HelmetWifiInfo info = new FragmentHelmetSetting.HelmetWifiInfo(apSsid,
                                                    apCryptoKey, staAp2Ssid, staAp2CryptoKey, true);
                                            EventBus.getDefault().post(info);
                                            dialog.dismiss();
                                            DialogWifiSetting.this.dismiss();
                                        }

                                        @Override
                                        public void onCancelClick(Dialog dialog, View v) {
                                            FragmentHelmetSetting.HelmetWifiInfo info = new FragmentHelmetSetting.HelmetWifiInfo(apSsid,
                                                    apCryptoKey, staAp2Ssid, staAp2CryptoKey, false);
                                            EventBus.getDefault().post(info);
                                            dialog.dismiss();
                                            DialogWifiSetting.this.dismiss();
                                        }
                                    }).show(getChildFragmentManager(), "DialogHelmet");
                                }
                            }
                        });

        // Added so that onDestroy can cancel the query if the fragment is destroyed while it runs.
        subscriptions.add(subscription);
    }
}
