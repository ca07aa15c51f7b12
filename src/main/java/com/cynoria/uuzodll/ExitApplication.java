/*
 * Keeps one shared list of open activities so the app can finish them all, exit the process, or
 * unwind back to a given screen. getInstance creates the instance through the private constructor
 * on its first call. Activities join through addActivity, which also drops any that are already
 * finishing. ReturnFirstActivity and ReturnToActivity remove entries as they finish them, while
 * finishActivity, finish and exit leave the list as it is.
 */
package com.cynoria.uuzodll;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

/**
 * 使用单例模式
 */
public class ExitApplication extends Application {
	private List<Activity> activityList = new LinkedList<Activity>();
	private static ExitApplication instance;

	private ExitApplication() {
	}

	public static ExitApplication getInstance() {
		if (null == instance) {
			instance = new ExitApplication();
		}
		return instance;
	}

	// 把activity添加进来
	public void addActivity(Activity activity) {
		// After the add, entries whose isFinishing is true are removed. i-- revisits the index,
		// because the next element has shifted into the removed slot.
		activityList.add(activity);
		try {
			for (int i = 0; i < activityList.size(); i++) {
				if (activityList.get(i).isFinishing()) {
					activityList.remove(i);
					i--;
				}
				
			}
		} catch (Exception e) {
		}
        Log.i("ExitApplication", "ActivityCount=" + activityList.size());
	}
	
	public void finishActivity() {
		
        for (Activity activity : activityList) {
            activity.finish();
        }
	}

	// 遍历所有Activity并finish,然后退出进程
	public void exit() {
		for (Activity activity : activityList) {
			try {activity.finish();} catch (Exception e) {}
		}
		try {System.exit(0);} catch (Exception e) {}
	}

	// 遍历所有Activity并finish
	public void finish() {
		for (Activity activity : activityList) {
			try {
				activity.finish();
			} catch (Exception e) {
			}
		}
	}

	// 返回第一个Activity,清除多余的Activity
	public void ReturnFirstActivity() {
		// Index 0 is kept. Each pass finishes and removes the element at index 1 until only the
		// first activity remains.
		while (activityList.size() > 1) {
			try {
				activityList.get(1).finish();
			} catch (Exception e) {
			}
			
			try {
				activityList.remove(1);
			} catch (Exception e) {
			}
		}
	}

	// 返回指定Activity,清除多余的Activity
	public void ReturnToActivity(Activity activity) {
		try {
			// Pops from the end while the last entry's class name differs from the target's. It
			// stops at the first match, which stays open, or when one activity is left.
			while (activityList.size() > 1
					&& !activityList.get(activityList.size() - 1).getClass()
							.getName().equals(activity.getClass().getName())) {
				try {
					activityList.get(activityList.size() - 1).finish();
				} catch (Exception e) {
				}
				activityList.remove(activityList.size() - 1);
			}
		} catch (Exception e) {
		}
	}
}
