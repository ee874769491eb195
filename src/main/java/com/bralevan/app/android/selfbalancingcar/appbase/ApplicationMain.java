/*
 * Process-wide setup. onCreate stores the Application as the shared instance, configures AppLog
 * from the debuggable flag, starts JPush, registers a Wi-Fi broadcast receiver for connectivity
 * changes and creates the shared FinalHttp client. getInstance and httpClient both return null
 * until onCreate has run.
 */
package com.bralevan.app.android.selfbalancingcar.appbase;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.content.pm.ApplicationInfo;

import com.bralevan.app.android.selfbalancingcar.appbase.helmet.WiFiBroadcastReceiver;

import org.videolan.libvlc.LibVlcException;
import org.videolan.vlc.VLCUtil;

import cn.jpush.android.api.JPushInterface;
import net.tsz.afinal.FinalHttp;
import unnamed.AppLog;

/**
 * The application: holds the one instance that the screens use as their context, and sets up
 * logging and push at start.
 */
public class ApplicationMain extends Application {

    private static ApplicationMain instance;

    /** The client of the content server's requests. */
    public static FinalHttp httpClient;

    public static ApplicationMain getInstance() {
        return instance;
    }

    /**
     * Reads FLAG_DEBUGGABLE from the application info, which is set for debuggable builds.
     */
    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Stops the shared video player. */
    public static void stopVlcPlayback() {
        // A LibVlcException from getting the instance is only logged, so callers may call this
        // even when no player exists.
        try {
            VLCUtil.getLibVlcInstance().stop();
        } catch (LibVlcException e) {
            AppLog.debug("ApplicationMain", "no video player");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The last argument is true exactly when the app is not debuggable.
        AppLog.configure("SelfBalancingCar", "appbase", !isDebuggable(this));
        JPushInterface.init(this);
        // The helmet link follows connectivity changes while the app runs; the manifest receiver
        // keeps only the Wi-Fi state actions, so each change arrives once.
        registerReceiver(new WiFiBroadcastReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        httpClient = new FinalHttp();
    }
}
