/*
 * Runs the app's launch path in a Robolectric test and prints the resulting settings screen to
 * standard output instead of asserting anything.
 */
package com.quarovan.lollipopcall;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches the app's launcher activity under Robolectric, as the launcher does, and
 * prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.quarovan.lollipopcall");
        // The launch intent names its component only as a class name, so the class is loaded by
        // reflection, and asSubclass fails at once if it is not an Activity.
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives create, start and resume so the views exist; the cast assumes the
        // launcher activity is MainActivity.
        MainActivity activity = (MainActivity) Robolectric.buildActivity(main, launch).setup().get();

        System.out.println("== " + activity.getSupportActionBar().getTitle() + " ==");
        ListView list = (ListView) activity.findViewById(R.id.lvSettings);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView single = (TextView) row.findViewById(R.id.tvSettingSingle);
            // A row has either a single-line title or a title with a subtitle, and the subtitle is
            // printed indented on the next line.
            if (single != null) {
                System.out.println(single.getText());
            } else {
                System.out.println(((TextView) row.findViewById(R.id.tvSetting)).getText()
                        + "\n    " + ((TextView) row.findViewById(R.id.tvSubSetting)).getText());
            }
        }
    }
}
