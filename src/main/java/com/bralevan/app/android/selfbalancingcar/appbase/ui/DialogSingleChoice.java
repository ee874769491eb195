/*
 * Lets the user pick one camera option from a list and, when the choice differs from the one it
 * opened with, sends the matching command to the helmet over HTTP. newInstance packs the option
 * type, title, items and preselected index into arguments, and onCreateDialog reads them into
 * fields and builds the list. Confirm runs submitSelection, which checks the network and builds
 * the URL. sendCommand then fetches it on an I/O thread and handles the reply on the main thread
 * before closing. From onCreate to onDestroy the fragment is registered with EventBus, so Wi-Fi
 * events keep ipAddress current.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;

import com.bralevan.app.android.selfbalancingcar.appbase.ApplicationMain;
import com.bralevan.app.android.selfbalancingcar.appbase.R;
import com.bralevan.app.android.selfbalancingcar.appbase.helmet.WiFiBroadcastReceiver;
import com.bralevan.app.android.selfbalancingcar.appbase.helmet.entity.CameraMenuItem;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import rx.schedulers.Schedulers;

import org.greenrobot.eventbus.Subscribe;
import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import rx.subscriptions.CompositeSubscription;
import unnamed.HelmetCommands;
import unnamed.NetworkUtil;
import unnamed.OkHttpManager;
import unnamed.ToastUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * Single-choice list of CameraMenuItem. Confirming a changed choice sends the command URL for
 * optionType. The outcome map goes to EventBus.getDefault().post: "status" "true" with type, id, index and name, or
 * just "status" "false".
 */
public class DialogSingleChoice extends DialogFragment {

    /**
     * Option type codes chosen by the caller. submitSelection builds a URL only for these five
     * values, so any other code ends with the request_failed toast.
     */
    public static final int TYPE_VIDEO_RES = 1;
    public static final int TYPE_IMAGE_RES = 2;
    public static final int TYPE_LOOP_VIDEO = 3;
    public static final int TYPE_WHITE_BALANCE = 4;
    public static final int TYPE_SENSOR_MODE = 7;

    private static final String KEY_MENUS_ITEMS = "menus_items";
    private static final String KEY_TITLE = "title";
    private static final String KEY_SELECTED_INDEX = "selectedIndex";
    private static final String KEY_OPTION_TYPE = "option_type";
    public static final String TAG = DialogSingleChoice.class.getSimpleName();

    private CompositeSubscription subscription;
    private ProgressDialog progressDialog;
    /**
     * Index shown as selected when the dialog opened. Confirming while selectedIndex still equals
     * it closes the dialog without a request.
     */
    private int originalIndex;
    /**
     * Current choice, updated on each list tap and read again when the reply arrives to fill the
     * result map.
     */
    private int selectedIndex;
    private int optionType;
    private String title;
    private String ipAddress;
    /**
     * Set from setUserVisibleHint; it only decides whether updateWifiState shows its network-error
     * toast.
     */
    private boolean userVisible;
    /**
     * Refilled from the arguments on each onCreateDialog. It is cleared first so a recreated
     * dialog does not hold duplicates.
     */
    private ArrayList<CameraMenuItem> menuItems = new ArrayList<>();

    /**
     * Everything goes into the arguments bundle, and onCreateDialog reads it back from there.
     */
    public static DialogSingleChoice newInstance(int optionType, String title,
            ArrayList<CameraMenuItem> menuItems, int selectedIndex) {
        DialogSingleChoice instance = new DialogSingleChoice();

        Bundle args = new Bundle();
        args.putInt(KEY_SELECTED_INDEX, selectedIndex);
        args.putInt(KEY_OPTION_TYPE, optionType);
        args.putString(KEY_TITLE, title);
        args.putParcelableArrayList(KEY_MENUS_ITEMS, menuItems);
        instance.setArguments(args);

        return instance;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        // Read once here. updateWifiState may later replace it or clear it to "". submitSelection
        // re-checks the gateway and builds the URL from this field, refusing it when empty.
        ipAddress = NetworkUtil.getGatewayAddress(getContext());
        subscription = new CompositeSubscription();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                AlertDialog.THEME_HOLO_LIGHT);
        Bundle bundle = getArguments();
        // With no arguments or an empty list, the dialog only shows request_failed. A bundle
        // without KEY_MENUS_ITEMS makes getParcelableArrayList return null, and size() throws.
        if (bundle != null && bundle.getParcelableArrayList(KEY_MENUS_ITEMS).size() > 0) {
            // Both start at the stored index; afterwards only selectedIndex moves.
            selectedIndex = originalIndex = bundle.getInt(KEY_SELECTED_INDEX);
            title = bundle.getString(KEY_TITLE);
            // Defaults to -1, which matches no type, so a missing type leads to request_failed on
            // confirm.
            optionType = bundle.getInt(KEY_OPTION_TYPE, -1);
            ArrayList<CameraMenuItem> parcelableArrayList = bundle.getParcelableArrayList(
                    KEY_MENUS_ITEMS);
            menuItems.clear();
            menuItems.addAll(parcelableArrayList);
            builder.setTitle(title);
            // Back presses and outside taps do not close the list dialog; only its buttons do.
            builder.setCancelable(false);
            CharSequence[] items = new CharSequence[menuItems.size()];
            for (int i = 0; i < items.length; i++) {
                items[i] = menuItems.get(i).getName();
            }
            builder.setSingleChoiceItems(items, originalIndex,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selectedIndex = which;
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            }).setPositiveButton(R.string.confirm, null);
        } else {
            builder.setMessage(getString(R.string.request_failed));
        }
        final AlertDialog dialog = builder.create();
        // Confirm is wired to the shown button: the alert's own handler would close the dialog on
        // every tap, which ends this fragment and cancels the command sent.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface shown) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Example: opened at index 1, tapping row 1 again and confirming just
                        // closes; tapping row 2 and then confirming calls submitSelection.
                        if (selectedIndex == DialogSingleChoice.this.originalIndex) {
                            dialog.dismiss();
                        } else {
                            submitSelection();
                        }
                    }
                });
            }
        });
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (subscription != null) {
            // Unsubscribing drops any reply still pending, so its onNext or onError never runs.
            subscription.unsubscribe();
            subscription = null;
        }
        // A command cut off here never reaches the callbacks that close its progress dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.userVisible = isVisibleToUser;
    }

    private void submitSelection() {
        // Wi-Fi must be connected and a gateway and helmet address present at confirm time.
        // Otherwise a network error is shown and the dialog closes.
        if (NetworkUtil.isWifiConnected(getContext()) && !TextUtils.isEmpty(
                NetworkUtil.getGatewayAddress(getContext())) && !TextUtils.isEmpty(ipAddress)) {
            // selectedIndex is a row of the list built from menuItems, so it indexes that same
            // list.
            String itemId = menuItems.get(selectedIndex).getId();
            String commandUrl = "";
            // command URL for the chosen option type
            if (optionType == TYPE_VIDEO_RES) {
                commandUrl = HelmetCommands.buildVideoResCommand(ipAddress, itemId);
            } else if (optionType == TYPE_IMAGE_RES) {
                commandUrl = HelmetCommands.buildImageResCommand(ipAddress, itemId);
            } else if (optionType == TYPE_LOOP_VIDEO) {
                commandUrl = HelmetCommands.buildLoopVideoCommand(ipAddress, itemId);
            } else if (optionType == TYPE_WHITE_BALANCE) {
                commandUrl = HelmetCommands.buildWhiteBalanceCommand(ipAddress, itemId);
            } else if (optionType == TYPE_SENSOR_MODE) {
                commandUrl = HelmetCommands.buildSensorModeCommand(ipAddress, itemId);
            }
            // The URL stays empty when optionType matches none of the types, or when a builder
            // returns an empty string.
            if (!TextUtils.isEmpty(commandUrl)) {
                sendCommand(commandUrl, optionType);
            } else {
                ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.request_failed);
                dismiss();
            }
        } else {
            ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.helmet_network_error);
            dismiss();
        }
    }

    private void sendCommand(String commandUrl, int type) {
        // A new progress dialog is made for each send. The field holds only the latest one, which
        // the callbacks and onDestroy close.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        Observable<String> stringObservable = Observable.create(
                new Observable.OnSubscribe<String>() {
                    @Override
                    public void call(Subscriber<? super String> subscriber) {
                        // Only IOException is passed to subscriber.onError; other exceptions are not
                        // caught here.
                        try {
                            // Blocking network call; subscribeOn below keeps it off the main
                            // thread.
                            String rspText = OkHttpManager.getInstance()
                                    .fetchString(commandUrl);
                            subscriber.onNext(rspText);
                            subscriber.onCompleted();
                        } catch (IOException e) {
                            subscriber.onError(e);
                        }
                    }
                });


        // The fetch runs on the I/O scheduler and the callbacks on the main thread, where dialogs
        // and views may be touched.
        Subscription commandSubscription = stringObservable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                        new Subscriber<String>() {

                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                // Any IOException from the fetch ends here. The failure map is
                                // posted, the dialog closes, and the toast tells a socket timeout
                                // apart from other errors.
                                progressDialog.dismiss();
                                e.printStackTrace();
                                Map<String, String> data = new HashMap<>();
                                data.put("status", "false");
                                EventBus.getDefault().post(data);
                                dismiss();
                                if (e instanceof SocketTimeoutException) {
                                    ToastUtils.showShortToast(ApplicationMain.getInstance(),
                                            R.string.timeout);
                                } else {
                                    ToastUtils.showShortToast(ApplicationMain.getInstance(),
                                            R.string.helmet_network_error);
                                }
                            }

                            @Override
                            public void onNext(String data) {
                                progressDialog.dismiss();
                                Map<String, String> bundle = new HashMap<>();
                                // Success needs the reply text to contain a 0, a newline and then
                                // OK. Example: a body of 0, newline, OK passes, while a bare OK or
                                // an empty body posts status false.
                                if (!TextUtils.isEmpty(data) && data.contains("0\nOK")) {
                                    // The id and name come from the row at selectedIndex at the
                                    // time the reply arrives.
                                    String id = menuItems.get(selectedIndex).getId();
                                    String name = menuItems.get(selectedIndex).getName();
                                    bundle.put("status", "true");
                                    // Every value is a string because the posted map is String to
                                    // String; type is the option type passed into sendCommand.
                                    bundle.put("type", String.valueOf(type));
                                    bundle.put("id", id);
                                    bundle.put("index", String.valueOf(selectedIndex));
                                    bundle.put("name", name);
                                } else {
                                    bundle.put("status", "false");
                                }
                                EventBus.getDefault().post(bundle);
                                dismiss();
                            }
                        }
                );
        // Added to the field that onDestroy calls unsubscribe() on and then sets to null.
        subscription.add(commandSubscription);
    }

    /**
     * EventBus calls this for each WifiConnectionEvent posted while this fragment is registered.
     */
    @Subscribe
    public void updateWifiState(WiFiBroadcastReceiver.WifiConnectionEvent event) {
        // A null context means the fragment is detached, so the event is ignored.
        if (getContext() != null) {
            // Only a connected event whose address equals NetworkUtil.helmetAddress keeps a usable
            // address. Any other event, null included, clears ipAddress, so submitSelection
            // refuses to send until a matching event arrives.
            if (event != null && event.isConnected() && NetworkUtil.helmetAddress.equals(event.getAddress())) {
                ipAddress = event.getAddress();
            } else {
                ipAddress = "";
                if (userVisible) {
                    ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.helmet_network_error);
                }
            }
        }

    }
}
