/*
 * Shows one video file stored on a helmet device reached over Wi-Fi, plays it, and lets the user
 * download or delete it. onCreate reads the file and its list position from the arguments, takes
 * the Wi-Fi gateway as the device address and registers for EventBus events; onCreateView wires
 * the buttons and then calls loadVideo. The device address in deviceIp is shared by playback,
 * download and delete, and updateWifiState replaces or clears it as Wi-Fi events arrive. Delete
 * sends an HTTP request on an RxJava io thread and keeps it in the CompositeSubscription until
 * onDestroy; on success it posts the position string on EventBus.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralevan.app.android.selfbalancingcar.appbase.ApplicationMain;
import com.bralevan.app.android.selfbalancingcar.appbase.R;
import com.bralevan.app.android.selfbalancingcar.appbase.helmet.DownloadIntentService;
import com.bralevan.app.android.selfbalancingcar.appbase.helmet.WiFiBroadcastReceiver;
import com.bralevan.app.android.selfbalancingcar.appbase.helmet.entity.HelmetFile;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;

import rx.schedulers.Schedulers;

import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;
import org.greenrobot.eventbus.EventBus;
import unnamed.ExternalStorage;
import unnamed.AppLog;
import unnamed.NetworkUtil;
import org.greenrobot.eventbus.Subscribe;
import rx.Observable;
import rx.Subscriber;
import unnamed.OkHttpManager;
import rx.Subscription;
import unnamed.ToastUtils;

public class FragmentHelmetVideo extends Fragment {
    public static final String TAG = "FragmentHelmetVideo";
    private static final String ARG_HELMET_FILE = "helmet_file";
    private static final String ARG_POSITION ="position";
    /**
     * Parcelable file read from the arguments; its id is a path on the device, and the part after
     * the last slash is used as both the title and the local file name.
     */
    private HelmetFile helmetFile;
    private JCVideoPlayerStandard player;
    private View shareButton;
    private View downloadButton;
    private View deleteButton;
    /**
     * List position passed in by the caller, kept as a String and posted unchanged on EventBus
     * after a successful delete.
     */
    private String position;
    /**
     * Device host used to build every request URL. It is set from the Wi-Fi gateway in onCreate
     * and replaced or cleared by updateWifiState; when it is null or empty, loadVideo and download
     * only show an error toast and deleteFile does nothing.
     */
    private String deviceIp;
    /**
     * Holds the delete request so onDestroy can unsubscribe it; it is set to null there.
     */
    private CompositeSubscription subscription;
    /**
     * Last value passed to setUserVisibleHint, used only to decide whether losing Wi-Fi shows a
     * toast.
     */
    private boolean userVisible;

    /**
     * Stores position and file in the argument bundle so they survive re-creation of the fragment;
     * onCreate reads them back.
     */
    public static FragmentHelmetVideo newInstance(String position,HelmetFile helmetFile) {
        FragmentHelmetVideo fragment = new FragmentHelmetVideo();
        Bundle args = new Bundle();
        args.putParcelable(ARG_HELMET_FILE, helmetFile);
        args.putString(ARG_POSITION,position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so Wi-Fi events reach updateWifiState for
        // the whole fragment lifetime, even while its view is gone.
        EventBus.getDefault().register(this);
        if (getArguments() != null) {
            helmetFile = getArguments().getParcelable(ARG_HELMET_FILE);
            position = getArguments().getString(ARG_POSITION);
        }
        // The gateway is taken as the device address only when Wi-Fi is connected; otherwise
        // deviceIp stays null until a connection event arrives.
        if(NetworkUtil.isWifiConnected(getContext())){
            deviceIp = NetworkUtil.getGatewayAddress(getContext());
        }
        subscription = new CompositeSubscription();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_helmet_video, container, false);
        View backButton = view.findViewById(R.id.action_bar_button_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        TextView titleText = (TextView) view.findViewById(R.id.action_bar_title);
        // The title is the part of the id after the last slash. For example, id "/SD/clip.mp4"
        // gives "clip.mp4", and an id with no slash gives the whole id because lastIndexOf returns
        // -1.
        if(helmetFile!=null && !TextUtils.isEmpty(helmetFile.getId())){
            titleText.setText(""+helmetFile.getId().substring(helmetFile.getId().lastIndexOf("/")+1));
        }
        player = (JCVideoPlayerStandard) view.findViewById(R.id.videoPlayer);
        shareButton = view.findViewById(R.id.share);
        downloadButton = view.findViewById(R.id.download);
        deleteButton = view.findViewById(R.id.delete);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                download();
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The enabled check together with the disable after share() makes any further tap
                // do nothing; this code never re-enables shareButton.
                if(shareButton.isEnabled()){
                    share();
                    shareButton.setEnabled(false);
                }
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete asks for confirmation first. Confirming disables the button, and
                // deleteFile's callbacks re-enable it only on failure, so a second request cannot
                // start while one is pending.
                if(deleteButton.isEnabled()){
                    DialogHelmet.newInstance(getString(R.string.warning), getString(R.string.delete_warning_file), new DialogHelmet.ButtonListener() {
                        @Override
                        public void onConfirmClick(Dialog dialog, View view) {
                            deleteFile();
                            deleteButton.setEnabled(false);
                            dialog.dismiss();
                        }

                        @Override
                        public void onCancelClick(Dialog dialog, View view) {
                            dialog.dismiss();
                            deleteButton.setEnabled(true);
                        }
                    }).show(getChildFragmentManager(), "DialogHelmet");
                }
            }
        });
        // Must run after player is assigned above, because loadVideo calls player.setUp.
        loadVideo();
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;
        // When the fragment is no longer visible to the user, every JCVideoPlayer is released so
        // playback stops.
        if(!isVisibleToUser){
            JCVideoPlayer.releaseAllVideos();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    private void loadVideo(){
        // Needs both a file id and a device address; if either is missing, only an error toast is
        // shown and the player is left without a source.
        if(helmetFile==null || TextUtils.isEmpty(helmetFile.getId()) || TextUtils.isEmpty(deviceIp) ){
            ToastUtils.showShortToast(ApplicationMain.getInstance(),R.string.helmet_network_error);
        }else{
            String url ="http://" + deviceIp + helmetFile.getId();
            AppLog.error(TAG,"url:"+url);
            String fileName = helmetFile.getId().substring(helmetFile.getId().lastIndexOf("/")+1);
            // play the local copy if it was already downloaded
            if(ExternalStorage.appFileExists(fileName)){
                Uri localPath = Uri.fromFile(ExternalStorage.getAppFile(fileName));
                player.setUp(localPath.toString(), JCVideoPlayer.SCREEN_LAYOUT_NORMAL, "");
            }else{
                player.setUp(url, JCVideoPlayer.SCREEN_LAYOUT_NORMAL, "");
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Players are released on pause as well, so nothing keeps playing in the background.
        JCVideoPlayer.releaseAllVideos();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Unsubscribing drops a pending delete, so its callbacks never touch the views of a
        // destroyed fragment.
        if(subscription!= null){
            subscription.unsubscribe();
            subscription = null;
        }
    }

    private void share(){

    }

    /**
     * Builds the same URL and file name as loadVideo. If a file with that name already exists in
     * the app directory, a confirmation dialog decides whether to download it again; otherwise the
     * download starts at once.
     */
    private void download(){
        if(helmetFile==null || TextUtils.isEmpty(helmetFile.getId()) || TextUtils.isEmpty(deviceIp) ){
            ToastUtils.showShortToast(ApplicationMain.getInstance(),R.string.helmet_network_error);
        }else{
            try {
                final String url =  "http://" + deviceIp + helmetFile.getId();
                final String fileName = helmetFile.getId().substring(helmetFile.getId().lastIndexOf("/")+1);
                // May create the app directory. Any exception here or while showing the dialog is
                // caught and only printed, so the download then silently does not start.
                File videoPath = ExternalStorage.getOrCreateDirectory(ExternalStorage.APP_DIR);
                File localFile = new File(videoPath, fileName);
                if (localFile.exists()) {
                    DialogHelmet.newInstance(getString(R.string.warning), getString(R.string.download_warning_file), new DialogHelmet.ButtonListener() {
                        @Override
                        public void onConfirmClick(Dialog dialog, View view) {
                            startDownload(url, fileName);
                            dialog.dismiss();
                        }

                        @Override
                        public void onCancelClick(Dialog dialog, View view) {
                            dialog.dismiss();
                        }
                    }).show(getChildFragmentManager(), "DialogHelmet");
                }else{
                    startDownload(url,fileName);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The transfer runs in DownloadIntentService, which receives the URL and target file name as
     * extras; this fragment does not track its progress.
     */
    private void startDownload(String url,String fileName){
        Intent intent = new Intent(getContext(), DownloadIntentService.class);
        intent.setAction(DownloadIntentService.ACTION_DOWNLOAD);
        intent.putExtra(DownloadIntentService.EXTRA_URL, url);
        intent.putExtra(DownloadIntentService.EXTRA_FILE_NAME, fileName);
        getContext().startService(intent);
    }

    private void deleteFile(){
        if(helmetFile!=null && !TextUtils.isEmpty(helmetFile.getId()) && !TextUtils.isEmpty(deviceIp)){
            // Deletion goes through the device's Config.cgi endpoint, with every slash in the id
            // replaced by "$". For example, id "/SD/a.mp4" becomes property "$SD$a.mp4".
            final String url ="http://" + deviceIp
                    + "/cgi-bin/Config.cgi?action=del&property=" + helmetFile.getId().replace("/", "$");
            // The blocking fetch runs on an io thread, and results are observed on the main thread
            // so the callbacks can change views and show toasts.
            Subscription deleteSubscription = Observable.create(new Observable.OnSubscribe<String>() {
                @Override
                public void call(Subscriber<? super String> subscriber) {
                    try {
                        String result = OkHttpManager.getInstance().fetchString(url);
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    } catch (IOException e) {
                        // Only IOException is routed to onError; a SocketTimeoutException arrives
                        // here and selects the timeout toast below.
                        subscriber.onError(e);
                    }
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<String>() {
                @Override
                public void onNext(String response) {
                    onResponse(response);
                }

                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    deleteButton.setEnabled(true);
                    e.printStackTrace();
                    if (e instanceof SocketTimeoutException) {
                        ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.timeout);
                    } else {
                        ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.helmet_network_error);
                    }
                }

                // Plain helper called from onNext, not a Subscriber override. Any response
                // containing "OK" counts as success and leaves deleteButton disabled; any other or
                // empty response re-enables it with a toast.
                public void onResponse(String responseText) {
                    AppLog.info(TAG,"response:"+responseText);
                    if(!TextUtils.isEmpty(responseText)){
                        if(responseText.indexOf("OK")>=0){
                            ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.delete_ok);
                            EventBus.getDefault().post(position);
                        }else {
                            ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.delete_no);
                            deleteButton.setEnabled(true);
                        }
                    }else {
                        deleteButton.setEnabled(true);
                        ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.request_failed);
                    }
                }
            });
            subscription.add(deleteSubscription);
        }

    }

    @Subscribe
    public void updateWifiState(WiFiBroadcastReceiver.WifiConnectionEvent event){
        if(getContext()!=null) {
            if (event != null && event.isConnected() && !TextUtils.isEmpty(event.getAddress())) {
                deviceIp = event.getAddress();
            } else {
                deviceIp = "";
                if(userVisible) {
                    ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.helmet_network_error);
                }
            }
        }
    }

}
