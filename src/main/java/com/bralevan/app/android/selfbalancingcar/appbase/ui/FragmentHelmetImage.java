/*
 * Shows one image stored on the helmet camera, fetched over HTTP from the Wi-Fi gateway, and lets
 * the user download or delete it. newInstance packs the file and a position string into the
 * arguments; onCreate reads them back and takes the gateway address as host only when Wi-Fi is
 * connected, and later EventBus Wi-Fi events replace or clear that host. onCreateView and
 * setUserVisibleHint both call loadImage, which skips the request once imageLoaded is set by a
 * successful Glide load. Delete runs as an Rx request on an io thread with results on the main
 * thread, tracked in a CompositeSubscription that onDestroy unsubscribes. Download hands the URL
 * and file name to DownloadIntentService, first asking before replacing a local file with the same
 * name.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bralevan.app.android.selfbalancingcar.appbase.ApplicationMain;
import com.bralevan.app.android.selfbalancingcar.appbase.R;
import com.bralevan.app.android.selfbalancingcar.appbase.helmet.DownloadIntentService;
import com.bralevan.app.android.selfbalancingcar.appbase.helmet.WiFiBroadcastReceiver;
import com.bralevan.app.android.selfbalancingcar.appbase.helmet.entity.HelmetFile;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;

import rx.schedulers.Schedulers;

import uk.co.senab.photoview.PhotoView;

import unnamed.ActionPopupWindow;
import unnamed.Analytics;
import unnamed.AppLog;
import unnamed.ErrorDialog;
import unnamed.ExternalStorage;
import unnamed.NetworkUtil;
import unnamed.OkHttpManager;
import unnamed.ToastUtils;
import org.greenrobot.eventbus.Subscribe;
import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.signature.StringSignature;
import org.greenrobot.eventbus.EventBus;

public class FragmentHelmetImage extends Fragment {

    public static final String TAG = FragmentHelmetImage.class.getSimpleName();

    private static final String KEY_HELMET_FILE = "helmet_file";
    private static final String KEY_POSITION = "position";
    private HelmetFile helmetFile;
    /**
     * Kept as a String only to be posted on the EventBus after a successful delete.
     */
    private String position;
    /**
     * Gateway address of the helmet network; null or empty means no usable connection, and load,
     * delete and download all check it first.
     */
    private String host;

    private PhotoView photoView;
    private ProgressBar progressBar;
    /**
     * Set by loadImage to the last URL requested; read only by shareImage.
     */
    private String imageUrl;
    /**
     * Tracks the pager visibility hint so that pages the user cannot see raise no failure toasts.
     */
    private boolean userVisible;
    private CompositeSubscription subscriptions;

    /**
     * Volatile because it is written from Glide callbacks and read from setUserVisibleHint; true
     * only after onResourceReady, reset to false on failure so the next visibility retries.
     */
    private volatile boolean imageLoaded;

    /**
     * Guards the imageLoaded check and the start of the Glide request in loadImage.
     */
    private Object lock = new Object();

    public static FragmentHelmetImage newInstance(String position, HelmetFile helmetFile) {
        FragmentHelmetImage f = new FragmentHelmetImage();
        Bundle args = new Bundle();
        args.putParcelable(KEY_HELMET_FILE, helmetFile);
        args.putString(KEY_POSITION, position);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        subscriptions = new CompositeSubscription();

        // This registration is paired with EventBus.getDefault().unregister(this) in onDestroy.
        EventBus.getDefault().register(this);
        // Without arguments (not created through newInstance) helmetFile stays null, so loadImage
        // shows only the failure toast and menu actions report a network error.
        if (getArguments() != null) {
            helmetFile = getArguments().getParcelable(KEY_HELMET_FILE);
            position = getArguments().getString(KEY_POSITION);
        }
        // When Wi-Fi is off at creation host stays null until a matching WifiConnectionEvent
        // arrives.
        if (NetworkUtil.isWifiConnected(getContext())) {
            host = NetworkUtil.getGatewayAddress(getContext());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(com.bralevan.app.android.selfbalancingcar.appbase.R.layout.fragment_helmet_image, container, false);
        root.findViewById(com.bralevan.app.android.selfbalancingcar.appbase.R.id.action_bar_button_back)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().onBackPressed();
                    }
                });
        TextView title = (TextView) root.findViewById(com.bralevan.app.android.selfbalancingcar.appbase.R.id.action_bar_title);
        if (helmetFile != null && !TextUtils.isEmpty(helmetFile.getId())) {
            // lastIndexOf returns -1 when the id has no slash, so the +1 yields 0 and the whole id
            // is shown; for "/DCIM/a.jpg" the title is "a.jpg".
            title.setText(helmetFile.getId().substring(helmetFile.getId().lastIndexOf("/") + 1) + "");
        }

        photoView = (PhotoView) root.findViewById(com.bralevan.app.android.selfbalancingcar.appbase.R.id.photoView);
        progressBar = (ProgressBar) root.findViewById(com.bralevan.app.android.selfbalancingcar.appbase.R.id.progressBar);
        root.findViewById(com.bralevan.app.android.selfbalancingcar.appbase.R.id.action_bar_button_more)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMoreMenu(v);
                    }
                });
        // setUserVisibleHint can run before the view exists, when photoView is still null, so the
        // load is also started here once the views are bound.
        loadImage();
        return root;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;
        // Retries only for a visible page whose view exists and whose image has not arrived yet,
        // for example after an earlier failure.
        if (isVisibleToUser && photoView != null && !imageLoaded) {
            loadImage();
        }
    }

    private void showMoreMenu(View view) {
        final ActionPopupWindow popup = new ActionPopupWindow(view.getContext(), new ActionPopupWindow.MenuAdapter());
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Item 0 starts the download and item 1 the delete confirmation; any other item
                // does nothing and leaves the popup open.
                if (position == 0) {
                    downloadImage();
                    popup.dismiss();
                } else if (position == 1) {
                    confirmDelete();
                    popup.dismiss();
                }
            }
        });
        popup.showAsDropDown(view);
    }

    private void deleteHelmetFile() {
        if (helmetFile != null && !TextUtils.isEmpty(helmetFile.getId()) && !TextUtils.isEmpty(host)) {
            Analytics.trackEvent(ApplicationMain.getInstance().getApplicationContext(), "helmet_click_delete");
            // Every slash in the id is replaced by "$" in the property parameter, so "/DCIM/a.jpg"
            // is sent as "$DCIM$a.jpg".
            final String url = "http://" + host + "/cgi-bin/Config.cgi?action=del&property="+helmetFile.getId().replace("/", "$");
            // The blocking fetch runs on the io scheduler; an IOException is passed to onError,
            // where a SocketTimeoutException gets its own timeout toast.
            Subscription subscription = Observable.create(new Observable.OnSubscribe<String>() {
                @Override
                public void call(Subscriber<? super String> subscriber) {
                    try {
                        String response = OkHttpManager.getInstance().fetchString(url);
                        subscriber.onNext(response);
                        subscriber.onCompleted();
                    } catch (IOException ex) {
                        subscriber.onError(ex);
                    }
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<String>() {
                        @Override
                        public void onNext(String response) {
                            handleDeleteResponse(response);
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
                                ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.helmet_network_error);
                            }
                        }

                        public void handleDeleteResponse(String response) {
                            AppLog.debug(TAG, "response:" + response);
                            if (!TextUtils.isEmpty(response)) {
                                // Any response containing "OK" counts as success; other text means
                                // the helmet refused, and an empty body means the request failed.
                                if (response.indexOf("OK") >= 0) {
                                    // Posts the position String on the default EventBus so
                                    // subscribers for String events can drop this page.
                                    EventBus.getDefault().post(position);
                                    ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.delete_ok);
                                } else {
                                    ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.delete_no);
                                }
                            } else {
                                ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.request_failed);
                            }
                        }
                    });
            // It is added to subscriptions so that the unsubscribe() call in onDestroy covers this request
            // too.
            subscriptions.add(subscription);
        } else {
            // Reached when the file id or host is missing, so no request is sent.
            ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.network_configurations);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (subscriptions != null) {
            subscriptions.unsubscribe();
            // The field is cleared after unsubscribe() so a second onDestroy skips it.
            subscriptions = null;
        }
    }

    private void loadImage() {
        // Requires a file id and a host; otherwise the request is not started and a failure toast
        // appears only when the page is visible.
        if (helmetFile != null && !TextUtils.isEmpty(helmetFile.getId()) && !TextUtils.isEmpty(host)) {
            String url = imageUrl = "http://" + host + helmetFile.getId();
            AppLog.debug(TAG, "load image in page " + position);
            // Checking imageLoaded and starting the request inside one lock keeps a concurrent
            // caller from starting a second request while the first sees imageLoaded false.
            synchronized (lock) {
                if (photoView != null && !imageLoaded) {
                    // The progress bar stays visible until either onLoadFailed or onResourceReady
                    // hides it.
                    progressBar.setVisibility(View.VISIBLE);
                    Glide.with(this).load(url)
                            .signature(new StringSignature(HelmetFile.buildKey(helmetFile))).dontAnimate()
                            .into(new GlideDrawableImageViewTarget(photoView) {

                                @Override
                                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                    super.onLoadFailed(e, errorDrawable);
                                    progressBar.setVisibility(View.GONE);
                                    e.printStackTrace();
                                    // Leaving imageLoaded false lets setUserVisibleHint try again
                                    // the next time the page becomes visible.
                                    imageLoaded = false;
                                    if (userVisible) {
                                        if (e instanceof SocketTimeoutException) {
                                            ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.timeout);
                                        } else {
                                            ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.load_image_failed);
                                        }
                                    }
                                }

                                @Override
                                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> transition) {
                                    super.onResourceReady(resource, transition);
                                    progressBar.setVisibility(View.GONE);
                                    imageLoaded = true;
                                }
                            });
                }
            }
        } else if (userVisible) {
            ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.load_image_failed);
        }
    }

    private void shareImage() {
        if (!TextUtils.isEmpty(imageUrl)) {
        }
    }

    private void downloadImage() {
        if (helmetFile != null && !TextUtils.isEmpty(helmetFile.getId()) && !TextUtils.isEmpty(host)) {
            try {
                final String url = "http://" + host + helmetFile.getId();
                // Local file name is the id's last path segment, for example "a.jpg" from
                // "/DCIM/a.jpg".
                final String fileName = helmetFile.getId().substring(helmetFile.getId().lastIndexOf("/") + 1);

                // Any exception from creating the directory or from the dialog is caught below and
                // only printed, so the user sees no message.
                File dir = ExternalStorage.getOrCreateDirectory(ExternalStorage.APP_DIR);
                File file = new File(dir, fileName);
                // An existing file of the same name triggers a confirmation dialog; the download
                // starts only on confirm.
                if (file.exists()) {
                    final DialogHelmet dialog = DialogHelmet.newInstance(getString(R.string.warning), getString(R.string.download_warning_file), new DialogHelmet.ButtonListener() {
                        @Override
                        public void onConfirmClick(Dialog dialog, View view) {
                            startDownload(url, fileName);
                            dialog.dismiss();
                        }

                        @Override
                        public void onCancelClick(Dialog dialog, View view) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show(getChildFragmentManager(), "DialogHelmet");
                } else {
                    startDownload(url, fileName);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.helmet_network_error);
        }
    }

    /**
     * Packs the URL and file name into an intent with ACTION_DOWNLOAD for DownloadIntentService;
     * the fragment does not wait for or receive the result.
     */
    private void startDownload(String url, String fileName) {
        Intent intent = new Intent(getContext(), DownloadIntentService.class);
        intent.putExtra(DownloadIntentService.EXTRA_URL, url);
        intent.putExtra(DownloadIntentService.EXTRA_FILE_NAME, fileName);
        intent.setAction(DownloadIntentService.ACTION_DOWNLOAD);
        getContext().startService(intent);
    }

    private void confirmDelete() {
        // The delete request is sent only from the dialog's confirm button, and the dialog is
        // dismissed after the request is started.
        final DialogHelmet dialog = DialogHelmet.newInstance(getString(R.string.warning), getString(R.string.delete_warning_file), new DialogHelmet.ButtonListener() {
            @Override
            public void onConfirmClick(Dialog dialog, View view) {
                deleteHelmetFile();
                dialog.dismiss();
            }

            @Override
            public void onCancelClick(Dialog dialog, View view) {
                dialog.dismiss();
            }
        });
        dialog.show(getChildFragmentManager(), "DialogHelmet");
    }

    @Subscribe
    public void updateWifiState(WiFiBroadcastReceiver.WifiConnectionEvent event) {
        // Events that arrive before the fragment is attached, or after it is detached, are
        // ignored.
        if (getContext() != null) {
            // Only a connected event whose address equals NetworkUtil.helmetAddress sets host; any
            // other event sets it to "", which makes later load, delete and download calls fail
            // their checks. No reload is started here.
            if (event != null && event.isConnected() && NetworkUtil.helmetAddress.equals(event.getAddress())) {
                host = event.getAddress();
            } else {
                host = "";
                if (userVisible) {
                    ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.helmet_network_error);
                }
            }
        }
    }

    private void share() {
        // Sharing goes ahead only when mobile data is connected; otherwise an ErrorDialog asks the
        // user to turn it on.
        if (NetworkUtil.isMobileConnected(getContext())) {
            shareImage();
            Analytics.trackEvent(ApplicationMain.getInstance().getApplicationContext(), "helmet_click_share");
        } else {
            new ErrorDialog(getActivity(), getString(R.string.turn_on_mobile_network));
        }
    }
}
