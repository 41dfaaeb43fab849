/*
 * Keeps a process-wide list of activities so they can all be finished at once. Activities add
 * themselves through getInstance().addActivity. closeActivity and exit finish each recorded
 * activity that is not already finishing, then empty the list.
 */
package com.sybenia.common.tools;

import java.util.LinkedList;
import java.util.List;

import android.app.Activity;

/**
 * 记录打开的Activity,用于关闭全部界面或退出程序
 */
public class ExitApplication {
	private static ExitApplication instance;
	/**
	 * Each activity stays in this list until closeActivity clears it.
	 */
	private List<Activity> activityList = new LinkedList<Activity>();

	private ExitApplication() {
	}

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized ExitApplication getInstance() {
		if (instance == null) {
			instance = new ExitApplication();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	/**
	 * 关闭已记录的全部Activity
	 */
	public void closeActivity() {
		for (Activity activity : activityList) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activityList.clear();
	}

	/**
	 * 退出程序
	 */
	public void exit() {
		closeActivity();
	}
}
