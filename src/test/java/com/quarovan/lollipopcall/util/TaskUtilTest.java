/*
 * Checks TaskUtil's lookups over the running tasks reported by the shadow ActivityManager, its
 * task moves and its home-key intent. task() appends a task to a shared list and publishes the
 * whole list again, so tasks added earlier in a test stay visible.
 */
package com.quarovan.lollipopcall.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskUtilTest {

    Application app;
    List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    ActivityManager.RunningTaskInfo task(String pkg) {
        ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
        // Ids count up from 1 in insertion order, and the base and top activity are the same
        // component.
        info.id = tasks.size() + 1;
        info.baseActivity = info.topActivity = new ComponentName(pkg, pkg + ".Main");
        tasks.add(info);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
        return info;
    }

    @Test
    public void findsAndMovesThePhoneTaskAndThePresentTask() {
        ActivityManager.RunningTaskInfo phone = task(TaskUtil.PHONE_APP_PKG2);
        ActivityManager.RunningTaskInfo mail = task("com.example.mail");
        assertSame(phone, TaskUtil.getPhoneTask(app));
        assertSame(mail, TaskUtil.getPresentTaskInfo(app));

        // The moves are run only to show they return without throwing under the shadow.
        TaskUtil.movePhoneTaskToFront(app);
        TaskUtil.moveTaskToFront(app, mail);
        TaskUtil.moveTaskToBack(app, mail.id);
        TaskUtil.moveTaskBackwards(app, mail.id);
    }

    @Test
    public void onlyThePhoneAndDialerPackagesCountAsThePhone() {
        assertTrue(TaskUtil.isPhoneTask("com.android.phone"));
        assertTrue(TaskUtil.isPhoneTask("com.google.android.dialer"));
        // Matching is by exact package name, so a longer name that starts with a phone package
        // does not count, and null is not a phone task.
        assertFalse(TaskUtil.isPhoneTask("com.android.phone.extra"));
        assertFalse(TaskUtil.isPhoneTask(null));
        task("com.android.phone");
        // With only the phone task running, there is no present task to report.
        assertNull(TaskUtil.getPresentTaskInfo(app));
    }

    @Test
    public void sendHomeKeyStartsTheHomeScreen() {
        TaskUtil.sendHomeKey(app);
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // The flags must match exactly: new task plus reset task if needed.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, home.getFlags());
    }
}
