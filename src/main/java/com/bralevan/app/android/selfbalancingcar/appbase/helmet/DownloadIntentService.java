/*
 * Runs three kinds of background job for the helmet screens: downloading a URL into the app
 * storage directory with a progress notification, asking the helmet over its Wi-Fi gateway to
 * delete a file, and clearing Glide's disk cache. onHandleIntent dispatches on the intent action.
 * Two static name sets stop a second download or delete for the same file name while one is
 * running, and each name leaves its set when its request finishes. Each job is an RxJava
 * Observable subscribed on the io scheduler and observed on the main thread, so onHandleIntent
 * returns once subscribed. Delete outcomes go out on EventBus as a map with "fileName" and
 * "status" strings.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.helmet;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.bralevan.app.android.selfbalancingcar.appbase.ApplicationMain;
import com.bralevan.app.android.selfbalancingcar.appbase.R;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import rx.schedulers.Schedulers;

import unnamed.Analytics;
import unnamed.ExternalStorage;
import unnamed.HelmetCommands;
import unnamed.NetworkUtil;
import unnamed.OkHttpManager;
import unnamed.ToastUtils;
import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import com.bumptech.glide.Glide;
import org.greenrobot.eventbus.EventBus;

public class DownloadIntentService extends IntentService {
    public static final String ACTION_DOWNLOAD = "com.bralevan.app.android.selfbalancingcar.appbase.helmet.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.bralevan.app.android.selfbalancingcar.appbase.helmet.action.DELETE";
    public static final String ACTION_CLEAR_DISK_CACHE = "com.bralevan.app.android.selfbalancingcar.appbase.helmet.action.CLEAR_DISK_CACHE";
    public static final String EXTRA_URL = "com.bralevan.app.android.selfbalancingcar.appbase.helmet.extra.URL";
    public static final String EXTRA_FILE_NAME = "com.bralevan.app.android.selfbalancingcar.appbase.helmet.extra.FILE_NAME";

    public static final String TAG = DownloadIntentService.class.getSimpleName();

    private NotificationManager notificationManager;

    /**
     * Static so the guard outlives a single service instance. A name is added on the intent worker
     * thread and removed in main-thread callbacks, hence a concurrent set.
     */
    private static final CopyOnWriteArraySet<String> downloadingFiles = new CopyOnWriteArraySet<>();
    private static final CopyOnWriteArraySet<String> deletingFiles = new CopyOnWriteArraySet<>();

    public DownloadIntentService() {
        super("DownloadIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_DOWNLOAD.equals(action)) {
                final String url = intent.getStringExtra(EXTRA_URL);
                final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                // The guard is keyed by file name, not URL, so two different URLs saved under the
                // same name count as one download in progress.
                if (!downloadingFiles.contains(fileName)) {
                    downloadingFiles.add(fileName);
                    downloadFile(url, fileName);
                } else {
                    String tip = String.format(getString(R.string.downloading), fileName);
                    ToastUtils.showShortToast(ApplicationMain.getInstance(), tip);
                }

            } else if (ACTION_DELETE.equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                if (!deletingFiles.contains(fileName)) {
                    deletingFiles.add(fileName);
                    deleteHelmetFile(fileName);
                } else {
                    String tip = String.format(getString(R.string.deleting), fileName);
                    ToastUtils.showShortToast(ApplicationMain.getInstance(), tip);
                }

            } else if (ACTION_CLEAR_DISK_CACHE.equals(action)) {
                clearDiskCache();
            }
        }
    }

    private void downloadFile(final String url, final String fileName) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        // Using the URL's hash as the id means every update for this download replaces one
        // notification, and a repeat download of the same URL reuses it.
        final int notificationId = url.hashCode();
        String title = String.format(getString(R.string.download_file), fileName);
        String content = String.format(getString(R.string.download_progress), "0%");
        builder.setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.drawable.ic_launcher);
        // Downloading runs on Schedulers.io while the subscriber runs on the main thread, which is
        // where notification and toast updates happen.
        Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(final Subscriber<? super Integer> observer) {
                try {
                    OkHttpManager httpManager = OkHttpManager.getInstance();
                    File downloadDir = ExternalStorage.getOrCreateDirectory(ExternalStorage.APP_DIR);
                    httpManager.downloadFile(url, downloadDir, fileName, new OkHttpManager.ProgressCallback() {
                        // Initialised when the callback is created, so the first progress value is
                        // emitted only once more than a second has passed since the download
                        // started.
                        long startTime = System.currentTimeMillis();

                        @Override
                        public void onSuccess() {
                            // Emitting 100 first fills the bar; onCompleted then replaces it with
                            // the finished notification.
                            observer.onNext(100);
                            observer.onCompleted();
                        }

                        @Override
                        public void onProgress(long totalSize, long finishedSize) {
                            // report progress at most once per second
                            if (System.currentTimeMillis() - startTime > 1000) {
                                // Multiplying before dividing keeps whole-percent precision in
                                // long arithmetic: 2,500,000 of 10,000,000 bytes gives 250,000,000
                                // / 10,000,000 = 25. Any result outside 0–100 is clamped below.
                                startTime = System.currentTimeMillis();
                                int progress = (int) (100 * finishedSize / totalSize);
                                if (progress < 0) {
                                    progress = 0;
                                }
                                if (progress > 100) {
                                    progress = 100;
                                }
                                observer.onNext(progress);
                            }
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            observer.onError(error);
                        }
                    });
                } catch (IOException e) {
                    observer.onError(e);
                } catch (Exception e) {
                    observer.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onNext(Integer progress) {
                        updateProgress(progress);
                    }

                    @Override
                    public void onCompleted() {
                        // The name is released before any notification work, so a new request for
                        // the same file can start from here on.
                        downloadingFiles.remove(fileName);
                        String message = String.format(getString(R.string.download_success), fileName);
                        // setProgress(0, 0, false) removes the progress bar. The content intent
                        // lets a tap on the notification open the saved file.
                        builder.setContentTitle(fileName).setContentText(message).setProgress(0, 0, false)
                                .setContentIntent(createOpenPendingIntent(fileName));
                        notificationManager.notify(notificationId, builder.build());

                        ToastUtils.showShortToast(ApplicationMain.getInstance(), message);

                        // 统计
                        Analytics.trackEvent(ApplicationMain.getInstance().getApplicationContext(), "helmet_click_save");
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        String message = String.format(getString(R.string.download_failed), fileName);
                        downloadingFiles.remove(fileName);
                        builder.setContentTitle(fileName).setContentText(message).setProgress(0, 0, false);
                        notificationManager.notify(notificationId, builder.build());
                        // A socket timeout shows the generic timeout text. Every other error shows
                        // the failure message that names the file.
                        if (e instanceof SocketTimeoutException) {
                            ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.timeout);
                        } else {
                            ToastUtils.showShortToast(ApplicationMain.getInstance(), message);
                        }
                    }

                    // Updates reuse the shared builder and notification id, so each call
                    // overwrites the previous progress text and bar.
                    public void updateProgress(Integer progress) {
                        String content = String.format(getString(R.string.download_progress), progress + "%");
                        builder.setContentText(content).setProgress(100, progress, false);
                        notificationManager.notify(notificationId, builder.build());
                    }
                });
    }

    private void deleteHelmetFile(final String fileName) {
        // The delete URL needs the Wi-Fi gateway address. Without Wi-Fi or a gateway, the request
        // ends at once: the name is released, and the same fileName/status map is handed to
        // EventBus.getDefault().post as on every other outcome.
        if (!NetworkUtil.isWifiConnected(this) || TextUtils.isEmpty(NetworkUtil.getGatewayAddress(this))) {
            deletingFiles.remove(fileName);
            ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.helmet_network_error);
            Map<String, String> data = new HashMap<>();
            data.put("fileName", fileName);
            data.put("status", "false");
            EventBus.getDefault().post(data);
            return;
        }
        // The gateway address is read again here to build the delete URL for this file name.
        final String url = HelmetCommands.buildDeleteUrl(NetworkUtil.getGatewayAddress(this), fileName);
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> observer) {
                try {
                    OkHttpManager httpManager = OkHttpManager.getInstance();
                    String result = httpManager.fetchString(url);
                    observer.onNext(result);
                    observer.onCompleted();
                } catch (IOException e) {
                    observer.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onNext(String s) {
                        // The outcome is handled entirely in handleDeleteResult, which also
                        // releases the name, so onCompleted has nothing to do.
                        handleDeleteResult(s);
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        // On a failed request the name is freed and a "false" status is posted,
                        // the same as a rejected delete.
                        deletingFiles.remove(fileName);
                        Map<String, String> data = new HashMap<>();
                        data.put("fileName", fileName);
                        data.put("status", "false");
                        EventBus.getDefault().post(data);
                        // Only a timeout produces a toast here. Other errors reach subscribers
                        // only through the posted status.
                        if (e instanceof SocketTimeoutException) {
                            ToastUtils.showShortToast(ApplicationMain.getInstance(), R.string.timeout);
                        }
                    }

                    public void handleDeleteResult(String result) {
                        deletingFiles.remove(fileName);
                        // The check is a substring match on the response body, so text around the
                        // expected reply still counts as success. An empty or null body is a
                        // failure that shows the delete_failed toast.
                        Map<String, String> data = new HashMap<>();
                        // 0\nOK
                        if (!TextUtils.isEmpty(result) && result.contains("0\nOK")) {
                            data.put("fileName", fileName);
                            data.put("status", "true");
                        } else {
                            String message = String.format(getString(R.string.delete_failed), fileName);
                            ToastUtils.showShortToast(ApplicationMain.getInstance(), message);
                            data.put("fileName", fileName);
                            data.put("status", "false");
                        }
                        EventBus.getDefault().post(data);

                    }
                });
    }

    private void clearDiskCache() {
        Observable.create(new Observable.OnSubscribe<Boolean>() {

            @Override
            public void call(Subscriber<? super Boolean> observer) {
                try {
                    // Glide requires clearDiskCache to be called off the main thread, which the io
                    // scheduler provides.
                    Glide.get(DownloadIntentService.this).clearDiskCache();
                    observer.onNext(true);
                    observer.onCompleted();
                } catch (Exception e) {
                    observer.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onNext(Boolean aBoolean) {
                        handleResult(aBoolean);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    public void handleResult(Boolean aBoolean) {

                    }
                });
    }

    private PendingIntent createOpenPendingIntent(String fileName) {
        File appFile = ExternalStorage.getAppFile(fileName);
        Uri uri = Uri.fromFile(appFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
        if ("avi".equalsIgnoreCase(extension) || "mov".equalsIgnoreCase(extension)
                || "mp4".equalsIgnoreCase(extension)) {
            intent.setDataAndType(uri, "video/*");
        } else if ("jpg".equalsIgnoreCase(extension) || "png".equalsIgnoreCase(extension)
                || "jpeg".equalsIgnoreCase(extension) || "gif".equalsIgnoreCase(extension)
                || "webp".equalsIgnoreCase(extension) || "bmp".equalsIgnoreCase(extension)) {
            intent.setDataAndType(uri, "image/*");
        } else if ("apk".equalsIgnoreCase(extension)) {
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(uri, "*/*");
        }
        // The activity is started from a notification, outside any existing task, so
        // FLAG_ACTIVITY_NEW_TASK is set.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
