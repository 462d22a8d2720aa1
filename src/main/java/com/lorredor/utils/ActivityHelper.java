/*
 * Process-wide registry of activities. addActivity records each one. closeAll finishes every
 * recorded activity that is not already finishing, then forgets them all, so a later closeAll
 * starts from an empty list.
 */
package com.lorredor.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录打开的Activity，用于一次关闭全部
 */
public class ActivityHelper {
	/**
	 * Created when the class loads, so getInstance needs no lazy setup.
	 */
	private static ActivityHelper instance = new ActivityHelper();
	private List<Activity> activities = new ArrayList<Activity>();

	public static ActivityHelper getInstance() {
		return instance;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void closeAll() {
		for (Activity activity : activities) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activities.clear();
	}
}

