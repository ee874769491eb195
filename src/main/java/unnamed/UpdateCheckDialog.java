/*
 * Checks a server for a newer app version while showing a cancel-only dialog, then replaces itself
 * with a message dialog or an update dialog. onStart starts a background UpdateCheckTask thread.
 * The thread tries a primary URL and retries a fallback URL on failure, stores the outcome in the
 * shared result and appUrl fields, and posts message 100 to a handler. The handler runs
 * handleResult on the thread that created the dialog, which shows the follow-up dialog and
 * dismisses this one. onStop and the cancel button both cancel the task by setting its flag and
 * disconnecting its connection.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.bralevan.app.android.selfbalancingcar.appbase.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

public class UpdateCheckDialog extends Dialog {

    private Context context;
    private Button confirmButton;
    private TextView titleText;
    /**
     * Null whenever no check is running; startUpdateCheck relies on this so that a repeated
     * onStart never starts a second thread.
     */
    private UpdateCheckTask updateTask;
    /**
     * Written by the worker thread before it posts message 100 and read by the handler afterwards,
     * so the message is the handoff point.
     */
    private UpdateResult result;
    public static final String TAG = "DialogCheckForAppUpdate";
    /**
     * Set only when the check finds an update; handleResult casts it back to String.
     */
    private Object appUrl;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the dialog, so
     * handleResult runs there and not on the worker. 100 is the only message code used.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 100:
                    handleResult(result, appUrl);
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Checking for update result.
     */
    public enum UpdateResult {
        /**
         * Network unavailable.
         */
        NO_AVAILABLE_NETWORK,
        /**
         * Failed to get info from server.
         */
        FAIL_TO_GET_INFO_FROM_SERVER,
        /**
         * The version comparison result indicate that there is not update available.
         */
        NO_UPDATE,
        /**
         * There is an update available.
         */
        HAS_UPDATE,
        /**
         * The checking of update work has been cancelled.
         */
        CANCELLED
    }

    public UpdateCheckDialog(Context context) {
        super(context);
        setCancelable(false);
        this.context = context;
        // show() triggers onCreate and then onStart, so the update check begins as soon as the
        // object is constructed.
        show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_check_for_app_update);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        initViews();
        setupListeners();

    }

    private void initViews() {
        titleText = (TextView) findViewById(R.id.dialog_title_text);
        titleText.setText(R.string.label_check_for_app_update);

        confirmButton = (Button) findViewById(R.id.dialog_button_one);
        confirmButton.setText(R.string.cancel);

    }

    private void setupListeners() {
        CancelClickListener listener = new CancelClickListener();
        confirmButton.setOnClickListener(listener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Every way out of the dialog ends here, including the dismiss in handleResult. That
        // clears updateTask and stops an unfinished request.
        cancelUpdateCheck();
    }

    @Override
    public void onStart() {
        super.onStart();

        this.startUpdateCheck();

    }

    private void startUpdateCheck() {
        if (updateTask == null) {
            updateTask = new UpdateCheckTask();
            updateTask.start();
        }
    }

    private void cancelUpdateCheck() {
        if (updateTask != null) {
            updateTask.cancel();
            // Clearing the reference lets the next startUpdateCheck create a fresh thread, since a
            // Thread cannot be started twice.
            updateTask = null;
        }
    }

    /**
     * Handles the results.
     *
     * @param result the result of the update check process.
     * @param extra  the extra data carried by the result, for example, the URL link to the install
     *               file is carried in this extra data if {@code result} is obtained with the value
     *               {@link UpdateCheckDialog.UpdateResult#HAS_UPDATE}.
     */
    private void handleResult(UpdateResult result, Object extra) {
        AppLog.debug(TAG, "onResult(" + result + ", " + extra + ")");

        // Three outcomes share the message dialog. CANCELLED falls to default, so for it only the
        // final dismiss runs.
        switch (result) {
            case NO_AVAILABLE_NETWORK:
            case FAIL_TO_GET_INFO_FROM_SERVER:
            case NO_UPDATE:
                this.showMessageDialog(result);
                break;
            case HAS_UPDATE:
                String appUrl = (String) extra;
                this.showUpdateDialog(appUrl);
                break;
            default:
                break;
        }

        // Runs for every result, so this dialog always closes once a result arrives.
        this.dismiss();
    }

    private void showMessageDialog(UpdateResult result) {
        // handleResult calls this only for the three non-update results, so the message is always
        // replaced by one of the strings below.
        String message = "";
        switch (result) {
            case NO_AVAILABLE_NETWORK:
                message = this.context.getString(R.string.error_network_unavailable);
                break;
            case FAIL_TO_GET_INFO_FROM_SERVER:
                message = this.context
                        .getString(R.string.error_fail_to_get_update_info_from_server);
                break;
            case NO_UPDATE:
                message = this.context.getString(R.string.desc_no_app_update);
                break;
            default:
                break;
        }

        String title = this.context.getString(R.string.label_check_for_app_update);
        new OkDialog(context, title, message);
    }

    private void showUpdateDialog(String appUrl) {
        new AppUpdateDialog(this.context, appUrl);
    }

    class CancelClickListener implements android.view.View.OnClickListener {

        @Override
        public void onClick(View clickedView) {
            // The listener acts only on dialog_button_one; clicks from any other view are ignored.
            if (clickedView.getId() == R.id.dialog_button_one) {
                cancelUpdateCheck();
                dismiss();
            }
        }
    }

    class UpdateCheckTask extends Thread {

        private static final String VERSION_KEY = "version";
        private static final String FILE_KEY = "file";

        /**
         * Both addresses are resolved from string resources when the task is constructed, before
         * the thread starts.
         */
        private final String checkUrl = SystemUtils.toServerUrl(context.getString(R.string.check_for_app_update_url_1)),
                fallbackUrl = SystemUtils.toServerUrl(context.getString(R.string.check_for_app_update_url_2));
        /**
         * Kept as a field so that cancel(), called from the dialog's thread, can disconnect a
         * request the worker is blocked on.
         */
        private HttpURLConnection connection;
        /**
         * Volatile because the dialog's thread writes the flag and the worker reads it.
         */
        private volatile boolean cancelled;

        @Override
        public void run() {

            if (isNetworkAvailable()) {
                result = this.checkForUpdate(checkUrl);
                // The fallback is tried only after a failure. NO_UPDATE or HAS_UPDATE from the
                // first URL is final.
                if (result == UpdateResult.FAIL_TO_GET_INFO_FROM_SERVER) {
                    result = this.checkForUpdate(fallbackUrl);
                }
            } else {
                result = UpdateResult.NO_AVAILABLE_NETWORK;
            }
            // Posted on every path, including cancellation, so handleResult always runs and
            // dismisses the dialog.
            handler.sendEmptyMessage(100);
        }

        /**
         * Reads the version properties from {@code url} and compares the advertised version with
         * the installed one.
         *
         * @param url the address of the update properties file
         * @return the result of the check
         */
        private UpdateResult checkForUpdate(String url) {
            AppLog.debug(TAG, "checkForAppUpdate(" + url + ")");

            InputStream updateInfo = null;

            // Stays the result for any exception, and for a malformed file URL in the update
            // branch.
            UpdateResult result = UpdateResult.FAIL_TO_GET_INFO_FROM_SERVER;

            try {
                URL connUrl = new URL(url);
                connection = (HttpURLConnection) connUrl.openConnection();
                // Timeouts are in milliseconds: 5 seconds to read and 10 seconds to connect.
                connection.setReadTimeout(5000);
                connection.setConnectTimeout(10000);
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                // pre-check for cancellation
                if (cancelled) {
                    return UpdateResult.CANCELLED;
                }
                // Starts the query
                connection.connect();
                // The code is only logged. A 4xx or 5xx status makes getInputStream throw, which
                // ends in the catch as FAIL_TO_GET_INFO_FROM_SERVER.
                int response = connection.getResponseCode();
                AppLog.debug(TAG, "The response is: " + response);
                updateInfo = connection.getInputStream();

                Properties prop = new Properties();
                prop.load(updateInfo);
                String version = prop.getProperty(VERSION_KEY);
                String appUrl = prop.getProperty(FILE_KEY);

                AppLog.debug(TAG, "version=" + version + ", appUrl=" + appUrl);

                // A file missing either key counts as a server failure, which makes run() try the
                // fallback URL.
                if (TextUtils.isEmpty(version) || TextUtils.isEmpty(appUrl)) {
                    return UpdateResult.FAIL_TO_GET_INFO_FROM_SERVER;
                }

                int newVersion = this.versionToInt(version);
                PackageInfo info = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
                int currentVersion = this.versionToInt(info.versionName);

                // Example: server "1.2" gives 1002000 and installed "1.1.9" gives 1001009, so the
                // update is offered. Equal versions give NO_UPDATE.
                if (newVersion > currentVersion) {
                    try {
                        // The URL is built only to validate its form. If it is malformed, the
                        // result stays FAIL_TO_GET_INFO_FROM_SERVER.
                        new URL(appUrl);
                        // Stored on the dialog before the thread posts its message, so the handler
                        // finds it when reading the result.
                        UpdateCheckDialog.this.appUrl = appUrl;
                        result = UpdateResult.HAS_UPDATE;
                    } catch (MalformedURLException e) {
                        AppLog.warn(TAG, null, e);
                    }
                } else {
                    result = UpdateResult.NO_UPDATE;
                }

            } catch (Exception e) {
                AppLog.warn(TAG, null, e);
            } finally {
                // close the input stream
                if (updateInfo != null) {
                    try {
                        updateInfo.close();
                    } catch (IOException e) {
                        AppLog.warn(TAG, null, e);
                    }
                }
                // disconnect the connection
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return result;
        }


        private float parseVersion(String versionStr) {
            // Strips one leading v or V and parses the rest as a float.
            if (versionStr.startsWith("v") || versionStr.startsWith("V")) {
                versionStr = versionStr.substring(1);
            }
            return Float.parseFloat(versionStr);
        }

        /**
         * Three segments of up to three digits each, compared as numbers: 1.10.2 gives 1010002 and
         * 2 gives 2000000. A suffix such as "-beta" after a segment's digits is dropped.
         */
        private int versionToInt(String versionStr) {
            int result = 0;
            if (!AppUtils.isBlank(versionStr)) {
                // Every v or V is removed, not just a leading one, before splitting on dots.
                String[] segments = versionStr.replaceAll("v", "").replaceAll("V", "").split("\\.");
                for (int i = 0; i < 3; i++) {
                    // The regex drops the first non-digit and everything after it, and a missing
                    // segment becomes empty. Example: "v2.5-rc1" gives segments "2" and "5-rc1",
                    // which become "2", "5" and "".
                    String digits = i < segments.length ? segments[i].replaceAll("\\D.*", "") : "";
                    // The "0" prefix makes an empty segment parse as 0. The example above
                    // accumulates 2, then 2005, then 2005000.
                    result = result * 1000 + Integer.parseInt("0" + digits);
                }
            }
            return result;
        }

        private boolean isNetworkAvailable() {
            ConnectivityManager connMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when there is no default network, which counts as
            // unavailable.
            return (null != activeInfo && activeInfo.isConnected());
        }

        public void cancel() {
            // Set before disconnecting, so a worker that has not yet connected returns CANCELLED
            // at its pre-check.
            cancelled = true;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

}
