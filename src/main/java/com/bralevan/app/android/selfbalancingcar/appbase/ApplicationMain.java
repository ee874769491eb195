package com.bralevan.app.android.selfbalancingcar.appbase;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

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

    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppLog.configure("SelfBalancingCar", "appbase", !isDebuggable(this));
        JPushInterface.init(this);
        httpClient = new FinalHttp();
    }
}
