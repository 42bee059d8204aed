/*
 * Tracks open activities in one static stack: the base activity pushes itself when created and
 * removes itself when destroyed, which lets the app find the newest activity or finish them all to
 * exit.
 */
package cn.lorsatix.base;

import java.util.ArrayList;
import java.util.Stack;

import android.app.Activity;

/**
 * 应用程序Activity管理类: 用于Activity管理和应用程序退出
 */
public class AppManager {

	/**
	 * Static, so the list is shared by every caller no matter which instance they use.
	 */
	private static Stack<Activity> activityStack = new Stack<Activity>();
	private static AppManager instance;

	private AppManager() {
	}

	/**
	 * 单一实例
	 */
	public static synchronized AppManager getAppManager() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	/**
	 * 添加Activity到堆栈
	 */
	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	/**
	 * 从堆栈移除Activity
	 */
	public void removeActivity(Activity activity) {
		// Removes the first matching entry; an activity that is not in the stack leaves it
		// unchanged.
		activityStack.remove(activity);
	}

	/**
	 * 获取当前Activity（堆栈中最后一个压入的）
	 */
	public Activity currentActivity() {
		// Returns null rather than throwing when the stack is empty.
		return activityStack.isEmpty() ? null : activityStack.lastElement();
	}

	/**
	 * 结束所有Activity
	 */
	public void finishAllActivity() {
		// Loops over a copy so that a removeActivity call made while finishing cannot disturb the
		// loop.
		for (Activity activity : new ArrayList<Activity>(activityStack)) {
			activity.finish();
		}
		// Cleared at once, without waiting for each activity's onDestroy.
		activityStack.clear();
	}
}
