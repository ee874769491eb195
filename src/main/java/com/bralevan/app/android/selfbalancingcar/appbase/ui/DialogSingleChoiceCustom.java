/*
 * Shows a list of camera options in a dialog with its own layout. When the user confirms a changed
 * choice, it sends the matching command to the helmet over HTTP. The layout holds a title, a
 * message line, a ListView and two buttons, and ChoiceAdapter draws a checked box on the one
 * selected row. Row taps update both the adapter and selectedIndex. On confirm, submitSelection
 * checks the network and builds the URL for optionType, and sendCommand fetches it on an I/O
 * thread. The reply becomes a String map posted on EventBus, and the dialog closes. Wi-Fi events
 * received between onCreate and onDestroy keep ipAddress in step with the helmet connection.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.bralevan.app.android.selfbalancingcar.appbase.ApplicationMain;
import com.bralevan.app.android.selfbalancingcar.appbase.R;
import com.bralevan.app.android.selfbalancingcar.appbase.helmet.WiFiBroadcastReceiver;
import com.bralevan.app.android.selfbalancingcar.appbase.helmet.entity.CameraMenuItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.schedulers.Schedulers;

import org.greenrobot.eventbus.Subscribe;
import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import android.support.annotation.Nullable;
import rx.subscriptions.CompositeSubscription;
import unnamed.HelmetCommands;
import unnamed.NetworkUtil;
import unnamed.OkHttpManager;
import unnamed.ToastUtils;
import org.greenrobot.eventbus.EventBus;

public class DialogSingleChoiceCustom extends AbstractDialogFragment {

    /**
     * Option type codes. submitSelection builds a URL only for these, so any other value ends with
     * request_failed.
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
    public static final String TAG = DialogSingleChoiceCustom.class.getSimpleName();


    /**
     * Holds the pending request; onDestroy unsubscribes it and sets the field to null.
     */
    private CompositeSubscription subscription;
    private ProgressDialog progressDialog;
    /**
     * Row selected when the dialog opened. Confirming while selectedIndex still equals it closes
     * without sending.
     */
    private int originalIndex;
    private int selectedIndex;
    private int optionType;
    private String title;
    private String ipAddress;
    /**
     * The adapter keeps its own selectedPosition for drawing; selectedIndex mirrors it for
     * building the command.
     */
    private ChoiceAdapter adapter;
    private TextView titleView;
    private TextView contentView;
    private ListView listView;
    private Button cancelButton;
    private Button confirmButton;

    /**
     * Set in setUserVisibleHint; it only decides whether updateWifiState shows its toast.
     */
    private boolean userVisible;

    /**
     * Passed by reference to the adapter, so setSelectedPosition changes the selected flag on
     * these same items.
     */
    private ArrayList<CameraMenuItem> menuItems = new ArrayList<>();

    /**
     * Packs every value into arguments, and onCreateDialog reads them back.
     */
    public static DialogSingleChoiceCustom newInstance(int optionType, String title,
            ArrayList<CameraMenuItem> menuItems, int selectedIndex) {
        DialogSingleChoiceCustom instance = new DialogSingleChoiceCustom();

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
        // Registration here is undone in onDestroy; updateWifiState receives events only in
        // between.
        EventBus.getDefault().register(this);
        // Starting address. updateWifiState may replace or clear it, and submitSelection refuses
        // an empty one.
        ipAddress = NetworkUtil.getGatewayAddress(getContext());
        subscription = new CompositeSubscription();

    }

    @Override
    protected String getDialogTag() {
        return TAG;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.userVisible = isVisibleToUser;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        // Window features must be requested before setContentView, which Android enforces.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Bundle bundle = getArguments();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent; setContentView attaches it to the dialog.
        View root = inflater.inflate(R.layout.dialog_helmet_single_choice, null);
        dialog.setContentView(root);
        titleView = (TextView) root.findViewById(R.id.dialog_title_text);
        contentView = (TextView) root.findViewById(R.id.content);
        listView = (ListView) root.findViewById(R.id.optionListView);
        cancelButton = (Button) root.findViewById(R.id.dialog_button_two);
        cancelButton.setText(R.string.cancel);
        confirmButton = (Button) root.findViewById(R.id.dialog_button_one);
        confirmButton.setText(R.string.confirm);
        // Cancel just closes; no result map is posted.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // These are plain views, so a tap does not close the dialog by itself, and it stays open
        // while the request runs. Example: opened at row 1, tapping row 2 and confirming sends;
        // tapping row 1 and confirming just closes.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedIndex == DialogSingleChoiceCustom.this.originalIndex) {
                    dismiss();
                } else {
                    submitSelection();
                }
            }
        });
        // With no arguments or an empty list, only request_failed is shown, but both buttons
        // remain. selectedIndex and originalIndex are then both 0, so confirm just closes. A
        // missing KEY_MENUS_ITEMS list comes back null and size() throws.
        if (bundle != null && bundle.getParcelableArrayList(KEY_MENUS_ITEMS).size() > 0) {
            // From here on, selectedIndex follows row taps while originalIndex stays fixed.
            selectedIndex = originalIndex = bundle.getInt(KEY_SELECTED_INDEX);
            title = bundle.getString(KEY_TITLE);
            // Defaults to -1 when absent, which matches no type.
            optionType = bundle.getInt(KEY_OPTION_TYPE, -1);
            ArrayList<CameraMenuItem> parcelableArrayList = bundle.getParcelableArrayList(
                    KEY_MENUS_ITEMS);
            menuItems.clear();
            menuItems.addAll(parcelableArrayList);
            titleView.setText(title);
            // The adapter falls back to row 0 for an index outside the list, while selectedIndex
            // keeps the raw value. Example: index 5 with three items checks row 0, yet confirm
            // closes because 5 equals originalIndex; tapping row 0 sets selectedIndex to 0, and
            // confirm then sends.
            adapter = new ChoiceAdapter(menuItems, originalIndex);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Moves the check mark and updates the items' flags; selectedIndex is then set
                    // to the same position so both agree.
                    adapter.setSelectedPosition(position);
                    selectedIndex = position;
                }
            });
        } else {
            contentView.setText(getString(R.string.request_failed));
            contentView.setText(getString(R.string.request_failed));
        }
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (subscription != null) {
            subscription.unsubscribe();
            subscription = null;
        }
        // A command cut off here never reaches the callbacks that close its progress dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }


    private void submitSelection() {
        // Wi-Fi must be connected and a gateway and helmet address present at confirm time;
        // otherwise a network error is shown and the dialog closes.
        if (NetworkUtil.isWifiConnected(getContext()) && !TextUtils.isEmpty(
                NetworkUtil.getGatewayAddress(getContext())) && !TextUtils.isEmpty(ipAddress)) {
            // selectedIndex is a list position, so it indexes menuItems.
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
            // Empty when optionType matched none of the types or a builder returned an empty
            // string.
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

    /**
     * EventBus calls this for each WifiConnectionEvent while the fragment is registered. Only a
     * connected event for NetworkUtil.helmetAddress keeps an address. Any other event, null
     * included, clears it, so submitSelection refuses to send. Events are ignored once the context
     * is null, that is after detach.
     */
    @Subscribe
    public void updateWifiState(WiFiBroadcastReceiver.WifiConnectionEvent event) {
        if (getContext() != null) {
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

    private void sendCommand(String commandUrl, int type) {
        // A new progress dialog is made for each send; the field holds the latest, which the
        // callbacks or onDestroy close.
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
                            // Blocking call; subscribeOn below keeps it on an I/O thread.
                            String rspText = OkHttpManager.getInstance()
                                    .fetchString(commandUrl);
                            subscriber.onNext(rspText);
                            subscriber.onCompleted();
                        } catch (IOException e) {
                            subscriber.onError(e);
                        }
                    }
                });


        // Callbacks come back on the main thread so the dialogs can be closed from them.
        Subscription commandSubscription = stringObservable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                        new Subscriber<String>() {

                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                // A failed fetch posts status false and closes the dialog; no
                                // toast is shown on this path.
                                progressDialog.dismiss();
                                e.printStackTrace();
                                Map<String, String> data = new HashMap<>();
                                data.put("status", "false");
                                EventBus.getDefault().post(data);
                                dismiss();
                            }

                            @Override
                            public void onNext(String data) {
                                progressDialog.dismiss();
                                Map<String, String> bundle = new HashMap<>();
                                // Success needs the reply to contain a 0, a newline and then OK;
                                // an empty body or any other text posts status false.
                                if (!TextUtils.isEmpty(data) && data.contains("0\nOK")) {
                                    // The id and name come from the row at selectedIndex at the
                                    // time the reply arrives.
                                    String id = menuItems.get(selectedIndex).getId();
                                    String name = menuItems.get(selectedIndex).getName();
                                    bundle.put("status", "true");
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
     * ListView adapter over CameraMenuItem with one checked row at selectedPosition; each row uses
     * the list_item_speed_limit layout.
     */
    public static class ChoiceAdapter extends BaseAdapter {
        private List<CameraMenuItem> items;
        private int selectedPosition;

        /**
         * A null list or a position outside the list selects row 0. Example: position 3 with three
         * items gives 0.
         */
        public ChoiceAdapter(List<CameraMenuItem> items, int position) {
            this.items = items;
            if (items == null || position < 0
                    || position >= items.size()) {
                selectedPosition = 0;
                return;
            }
            selectedPosition = position;
        }

        @Override
        public int getCount() {
            // A null list gives zero rows.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            // A null list yields null; a position outside the list throws from the list itself.
            return items == null ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Inflates only when no recycled view is offered, so each inflated row gets exactly
            // one ViewHolder.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(
                        viewGroup.getContext());
                view = inflater.inflate(R.layout.list_item_speed_limit, viewGroup, false);
                view.setTag(new ViewHolder(view));
            }
            ViewHolder holder = (ViewHolder) view.getTag();
            // Set on every bind because a recycled row keeps the check state of the row it last
            // showed.
            if (selectedPosition == i) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
            CameraMenuItem item = items.get(i);
            holder.textView.setText(item.getName());
            // The item id is carried on the text view's tag.
            holder.textView.setTag(item.getId());
            return view;
        }

        /**
         * Ignores positions outside the list and returns the current selection either way. A valid
         * position also sets the selected flag on every item (true on that row, false elsewhere)
         * and then redraws. Example: with three items, setSelectedPosition(5) changes nothing and
         * returns the old position.
         */
        public int setSelectedPosition(int position) {
            if (position >= 0 && items != null && position < items.size()) {
                selectedPosition = position;
                for (int i = 0; i < items.size(); i++) {
                    if (selectedPosition == i) {
                        items.get(i).setSelected(true);
                    } else {
                        items.get(i).setSelected(false);
                    }
                }

                notifyDataSetChanged();
            }
            return selectedPosition;
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        /**
         * Caches the text view and check box lookups for one row.
         */
        public class ViewHolder {

            public final View itemView;
            public final CheckBox checkBox;
            public final TextView textView;

            public ViewHolder(View rootView) {
                this.itemView = rootView;
                this.textView = (TextView) itemView.findViewById(
                        R.id.speed_limit_item_text);
                this.checkBox = (CheckBox) itemView.findViewById(
                        R.id.speed_limit_item_checkbox);
            }
        }
    }
}
