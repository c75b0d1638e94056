package com.quarovan.lollipopcall.util;

import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Iterator;
import java.util.List;

/**
 * Static helpers that find the phone app's task among the running tasks and move tasks to the
 * front or back.
 */
public class TaskUtil {
	public static final String PHONE_APP_PKG1 = "com.android.phone";
	public static final String PHONE_APP_PKG2 = "com.google.android.dialer";

	public static boolean API12 = false;

	static {
		// moveTaskToFront(Context, int) branches on this flag: from API 12 it uses
		// ActivityManager.moveTaskToFront, below that the ActivityManagerNative call.
		API12 = Build.VERSION.SDK_INT >= 12;
	}

	public static ActivityManager.RunningTaskInfo getPhoneTask(Context context) {
		ActivityManager localActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the five most recent tasks are scanned, so a phone task further down the list gives
		// null.
		List<ActivityManager.RunningTaskInfo> localList = localActivityManager.getRunningTasks(5);

		for (ActivityManager.RunningTaskInfo info : localList) {
			ComponentName localComponentName = info.baseActivity;

			// Matching is on the package of the task's base activity, not its top activity.
			if (isPhoneTask(localComponentName.getPackageName()))
				return info;
		}
		return null;
	}

	public static ActivityManager.RunningTaskInfo getPresentTaskInfo(
			Context paramContext) {
		ActivityManager localActivityManager = (ActivityManager) paramContext
				.getSystemService("activity");
		// Returns the most recent of up to ten tasks whose base package is not a phone package.
		// Gives null when the list is empty or holds only phone tasks.
		Iterator localIterator = localActivityManager.getRunningTasks(10)
				.iterator();
		ActivityManager.RunningTaskInfo localRunningTaskInfo = null;
		// First task that does not belong to the phone app
		while (localIterator.hasNext()) {
			ActivityManager.RunningTaskInfo candidateTaskInfo = (ActivityManager.RunningTaskInfo) localIterator
					.next();
			if (!isPhoneTask(candidateTaskInfo.baseActivity.getPackageName())) {
				localRunningTaskInfo = candidateTaskInfo;
				break;
			}
		}
		if (localRunningTaskInfo != null) {
			localRunningTaskInfo.topActivity.getPackageName();
		}
		return localRunningTaskInfo;
	}

	public static final boolean isPhoneTask(String paramString) {
		// Exact, case-sensitive match against the two package constants; a null argument gives
		// false.
		return ("com.android.phone".equals(paramString))
				|| ("com.google.android.dialer".equals(paramString));
	}

	public static void movePhoneTaskToFront(Context paramContext) {
		ActivityManager localActivityManager = (ActivityManager) paramContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		Iterator localIterator = localActivityManager.getRunningTasks(10)
				.iterator();
		while (true) {
			if (!localIterator.hasNext())
				return;
			ActivityManager.RunningTaskInfo localRunningTaskInfo = (ActivityManager.RunningTaskInfo) localIterator
					.next();
			String str = localRunningTaskInfo.baseActivity.getPackageName();
			// Only the first phone task found, which is the most recent, is brought to the front.
			if (isPhoneTask(str)) {
				moveTaskToFront(paramContext, localRunningTaskInfo.id);
				return;
			}
		}
	}

	public static void moveTaskBackwards(Context paramContext, int paramInt) {
		// Any Throwable is printed and swallowed, so the caller gets no sign of failure.
		try {
			ActivityManagerNative.getDefault().moveTaskBackwards(paramInt);
			return;
		} catch (Throwable localThrowable) {
			localThrowable.printStackTrace();
		}
	}

	public static void moveTaskToBack(Context paramContext, int paramInt) {
		try {
			ActivityManagerNative.getDefault().moveTaskToBack(paramInt);
			return;
		} catch (Throwable localThrowable) {
			localThrowable.printStackTrace();
		}
	}

	public static void moveTaskToFront(Context paramContext, int paramInt) {
		if (API12) {
			ActivityManager localActivityManager = (ActivityManager) paramContext
					.getSystemService("activity");
			localActivityManager.moveTaskToFront(paramInt, 2);
		} else {
			try {
				ActivityManagerNative.getDefault().moveTaskToFront(paramInt);

			} catch (Throwable localThrowable) {
				localThrowable.printStackTrace();
			}
		}
	}

	public static void moveTaskToFront(Context paramContext,
			ActivityManager.RunningTaskInfo paramRunningTaskInfo) {
		// A null context or null task info makes this call do nothing.
		if ((paramContext == null) || (paramRunningTaskInfo == null)) {
			return;
		}
		paramRunningTaskInfo.topActivity.getPackageName();
		moveTaskToFront(paramContext, paramRunningTaskInfo.id);
	}

	public static void sendHomeKey(Context paramContext) {
		Intent localIntent = new Intent();
		localIntent.setAction("android.intent.action.MAIN").addCategory(
				"android.intent.category.HOME");
		// NEW_TASK is set because the context passed in need not be an Activity.
		localIntent
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		paramContext.startActivity(localIntent);
	}

}
