/*
 * One-time, process-wide setup when the application starts. It records the display width in a
 * static field for other code, starts JPush with debug logging enabled, chains a logging crash
 * handler in front of the existing one, and initialises Bugly crash reporting.
 */
package com.lorredor.kqjsq;

import android.app.Application;
import android.content.Context;
import android.view.WindowManager;

import cn.jpush.android.api.JPushInterface;

import com.tencent.bugly.crashreport.CrashReport;
import com.lorredor.utils.LogUtility;

public class BaseApplication extends Application {
	/**
	 * Stays 0 until onCreate runs.
	 */
	public static int screenWidth = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		screenWidth = wm.getDefaultDisplay().getWidth();
		JPushInterface.setDebugMode(true);
	    JPushInterface.init(this);
		// The previous default handler is kept and called after logging, so the existing crash
		// handling still runs.
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                LogUtility.LOGI("AppLog", e.toString());
                if (previous != null) {
                    previous.uncaughtException(t, e);
                }
            }
        });
		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
	}
}
