/*
 * Helpers to round up to a power of two, read the app's version code from the package manager, and
 * format the current local time as text.
 */
package com.lorredor.utils;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 通用工具类
 */
public class Utils {

	/**
	 * 不小于n的最小的2的幂
	 */
	public static int pow2(int n) {
		// Example: n = 5 steps through 1, 2, 4 and 8, so it returns 8. Any n of 1 or less returns
		// 1.
		int value = 1;
		while (value < n) {
			value <<= 1;
		}
		return value;
	}

	public static int getAppVersionCode(Context context) throws NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
	}

	public static String getDate() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
