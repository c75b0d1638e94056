/*
 * Finds and reorders Android tasks around the system phone app. Each lookup asks
 * ActivityManager.getRunningTasks for the most recent tasks and checks each task's base activity
 * package with isPhoneTask. Moving a task to the front uses the public ActivityManager call on API
 * 12 and later, chosen once in the static block. Otherwise it uses the hidden
 * ActivityManagerNative interface, whose failures are only printed. sendHomeKey starts the
 * launcher instead of moving a specific task.
 */
package com.quarovan.lollipopcall.util;

import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Iterator;
import java.util.List;

public class TaskUtil {
	public static final String PHONE_APP_PKG1 = "com.android.phone";
	public static final String PHONE_APP_PKG2 = "com.google.android.dialer";

	/**
	 * Computed once at class load; HONEYCOMB_MR1 is API level 12.
	 */
	public static boolean API12 = false;

	static {
		API12 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}

	/**
	 * Checks only the 5 most recent tasks. It returns the first one whose base activity belongs to
	 * a phone package, or null if none does.
	 */
	public static ActivityManager.RunningTaskInfo getPhoneTask(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(5);

		for (ActivityManager.RunningTaskInfo info : tasks) {
			ComponentName baseActivity = info.baseActivity;

			if (isPhoneTask(baseActivity.getPackageName()))
				return info;
		}
		return null;
	}

	/**
	 * Scans up to 10 recent tasks, most recent first. It returns the first one not started by the
	 * phone app, or null when all are phone tasks or the list is empty.
	 */
	public static ActivityManager.RunningTaskInfo getPresentTaskInfo(
			Context context) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		Iterator<ActivityManager.RunningTaskInfo> iterator = activityManager.getRunningTasks(10)
				.iterator();
		ActivityManager.RunningTaskInfo presentTaskInfo = null;
		// First task that does not belong to the phone app
		while (iterator.hasNext()) {
			ActivityManager.RunningTaskInfo candidateTaskInfo = iterator.next();
			if (!isPhoneTask(candidateTaskInfo.baseActivity.getPackageName())) {
				presentTaskInfo = candidateTaskInfo;
				break;
			}
		}
		if (presentTaskInfo != null) {
			presentTaskInfo.topActivity.getPackageName();
		}
		return presentTaskInfo;
	}

	/**
	 * A null name gives false, since equals is called on the constants.
	 */
	public static final boolean isPhoneTask(String packageName) {
		return (PHONE_APP_PKG1.equals(packageName))
				|| (PHONE_APP_PKG2.equals(packageName));
	}

	/**
	 * Brings forward the most recent phone task among the top 10, and does nothing if there is
	 * none.
	 */
	public static void movePhoneTaskToFront(Context context) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		Iterator<ActivityManager.RunningTaskInfo> iterator = activityManager.getRunningTasks(10)
				.iterator();
		while (true) {
			if (!iterator.hasNext())
				return;
			ActivityManager.RunningTaskInfo taskInfo = iterator.next();
			String packageName = taskInfo.baseActivity.getPackageName();
			if (isPhoneTask(packageName)) {
				moveTaskToFront(context, taskInfo.id);
				return;
			}
		}
	}

	public static void moveTaskBackwards(Context context, int taskId) {
		// Catches Throwable, so a missing hidden method or a denied permission only prints a stack
		// trace; the same holds for moveTaskToBack.
		try {
			ActivityManagerNative.getDefault().moveTaskBackwards(taskId);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public static void moveTaskToBack(Context context, int taskId) {
		try {
			ActivityManagerNative.getDefault().moveTaskToBack(taskId);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public static void moveTaskToFront(Context context, int taskId) {
		// The public path is not inside a try block, so its exceptions reach the caller, unlike
		// the hidden path below.
		if (API12) {
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			activityManager.moveTaskToFront(taskId, ActivityManager.MOVE_TASK_NO_USER_ACTION);
		} else {
			try {
				ActivityManagerNative.getDefault().moveTaskToFront(taskId);

			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	public static void moveTaskToFront(Context context,
			ActivityManager.RunningTaskInfo taskInfo) {
		// Null arguments return quietly without moving anything.
		if ((context == null) || (taskInfo == null)) {
			return;
		}
		taskInfo.topActivity.getPackageName();
		moveTaskToFront(context, taskInfo.id);
	}

	public static void sendHomeKey(Context context) {
		Intent homeIntent = new Intent();
		homeIntent.setAction(Intent.ACTION_MAIN).addCategory(
				Intent.CATEGORY_HOME);
		// FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity, such as a
		// service.
		homeIntent
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		context.startActivity(homeIntent);
	}

}
