/*
 * Checks the settings screen of MainActivity under Robolectric at a fixed small-screen qualifier.
 * Each test starts a fresh activity in launch(), then reads or clicks list rows through the
 * helpers. row() builds a row view from the adapter, text() flattens that row to a string, and
 * click() performs the item click and takes the next activity the shadow recorded. Dialogs,
 * started services and stored values are checked through Robolectric shadows and the Prefs class.
 */
package com.quarovan.lollipopcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calldorado.android.ui.SettingsActivity;
import com.quarovan.lollipopcall.services.ShowIncomingCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class MainActivityTest {

    static final String FULL = "https://play.google.com/store/apps/details?id=com.quarovan.lollipopcallup";
    MainActivity activity;
    ListView list;

    @Before
    public void launch() {
        // isServiceRunning is static, and the preview test sets it true, so it would otherwise
        // carry over into the next test.
        MainActivity.isServiceRunning = false;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = (ListView) activity.findViewById(R.id.lvSettings);
    }

    /**
     * Builds the row fresh from the adapter with no recycled view, so each call inflates a new row
     * that reflects the adapter's current data.
     */
    View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Two-line rows come back as title and subtitle joined by a bar, e.g. "Theme|Light"; one-line
     * rows such as Preview come back as their single text.
     */
    String text(int position) {
        View row = row(position);
        TextView single = (TextView) row.findViewById(R.id.tvSettingSingle);
        if (single != null) return single.getText().toString();
        return ((TextView) row.findViewById(R.id.tvSetting)).getText() + "|" + ((TextView) row.findViewById(R.id.tvSubSetting)).getText();
    }

    /**
     * Passes no view and uses the position as the id. The result is null when the click started no
     * activity, and reading it removes it from the shadow's queue.
     */
    Intent click(int position) {
        list.performItemClick(null, position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensWithEightRowsAndStoresTheWindowLocation() {
        assertEquals(8, list.getAdapter().getCount());
        String locked = "Download full version to unlock this feature";
        // Rows 2 to 4 are the locked ones and share one subtitle.
        String[] rows = {"Theme|Light", "Preview", "Disable on Home|" + locked, "Position|" + locked, "Language|" + locked,
                "Rate App|Rate app on Play Store", "Feedback|Give feedback about app", "Contact Us|support@app.example"};
        for (int i = 0; i < rows.length; i++) assertEquals(rows[i], text(i));
        // Launching also writes an integer and a flag to the shared preferences file the activity
        // uses, and both values are checked here.
        assertEquals(430, activity.getSharedPreferences("calldorado", 0).getInt("cfgWindowLastWICLocation", 0));
        assertTrue(activity.getSharedPreferences("calldorado", 0).getBoolean("cfgWindowLastLocationSetFromWIC", false));
    }

    @Test
    public void onlyTheLockedRowsAreGrey() {
        for (int i = 0; i < 8; i++) {
            // Row 1 is the single-line Preview row, so its title sits in a different view; only
            // rows 2 to 4, the locked ones, may be grey.
            TextView title = (TextView) row(i).findViewById(i == 1 ? R.id.tvSettingSingle : R.id.tvSetting);
            assertEquals(i >= 2 && i <= 4, title.getCurrentTextColor() == Color.GRAY);
        }
    }

    @Test
    public void themeRowStoresTheChosenThemeAndCancelChangesNothing() {
        click(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Select Theme", shadowOf(dialog).getTitle());
        ListView themes = (ListView) dialog.findViewById(R.id.lv);
        assertEquals(15, themes.getAdapter().getCount());
        assertEquals("Teal", themes.getAdapter().getItem(14));
        // Position 1 is Dark: choosing it writes four colour values, closes the dialog and
        // refreshes the Theme row's subtitle.
        themes.performItemClick(null, 1, 1);
        assertFalse(dialog.isShowing());
        Prefs prefs = new Prefs(activity);
        assertEquals("#121212", prefs.getPrefs(Prefs.popupColor, null));
        assertEquals("#ffffff", prefs.getPrefs(Prefs.textColor, null));
        assertEquals("#ffffff", prefs.getPrefs(Prefs.smallTextColor, null));
        assertEquals("white", prefs.getPrefs(Prefs.iconColor, null));
        assertEquals("Theme|Dark", text(0));

        click(0);
        dialog = ShadowDialog.getLatestDialog();
        // Cancel closes the dialog without touching the stored theme, which stays Dark from the
        // first pick.
        dialog.findViewById(R.id.bCancelDialog).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Dark", prefs.getPrefs(Prefs.themeName, null));
    }

    @Test
    public void previewRowStartsThePopupAndRestartsARunningOne() {
        click(1);
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(ShowIncomingCall.class.getName(), started.getComponent().getClassName());
        assertEquals("", started.getStringExtra("phonenumber"));
        assertEquals("Lollipop Call", started.getStringExtra("callername"));

        // With the flag set, the click stops the running popup service first and then starts it
        // again.
        MainActivity.isServiceRunning = true;
        click(1);
        assertEquals(ShowIncomingCall.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertNotNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void lockedRowsOpenTheFullVersionAndRateOpensThisOne() {
        // Rows 2 to 4 all open the same store page for the full version, while Rate App opens the
        // page for this package.
        for (int i = 2; i <= 4; i++) {
            Intent store = click(i);
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals(Uri.parse(FULL), store.getData());
        }
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.quarovan.lollipopcall"), click(5).getData());
    }

    @Test
    public void feedbackAndContactSendMail() {
        Intent feedback = click(6);
        assertEquals("mailto:support@app.example", feedback.getDataString());
        assertEquals("Feedback for Lollipop Call!", feedback.getStringExtra(Intent.EXTRA_SUBJECT));
        // Feedback and Contact Us send to the same address and differ only in the subject.
        Intent contact = click(7);
        assertEquals("mailto:support@app.example", contact.getDataString());
        assertEquals("Lollipop Call!", contact.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void menuOpensTheAdSettingsAndTheTerms() {
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals(2, menu.size());

        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings1)));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The flags are compared as an exact set, so adding or dropping any flag fails here.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS, settings.getFlags());

        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings2)));
        Intent terms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertTrue(terms.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("http://ciamedia.com/terms-conditions/", terms.getDataString());
        // Nothing else is left queued, so the two selections started no further activities.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
