/*
 * Tests the ShowIncomingCall popup service under Robolectric: how it draws the caller, places its
 * window, reacts to its three buttons and releases what it holds. start() builds the service with
 * a number and a caller name, runs onCreate and one onStartCommand, and idles the main looper
 * before returning the instance, whose fields the tests read directly. A contacts provider
 * subclass records every cursor it returns, so a test can check that all were closed. An empty
 * number with the app name as caller is the preview case, which behaves differently from a real
 * call on answer, mute and dismiss.
 */
package com.quarovan.lollipopcall.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.quarovan.lollipopcall.Languages;
import com.quarovan.lollipopcall.MainActivity;
import com.quarovan.lollipopcall.Prefs;
import com.quarovan.lollipopcall.R;
import com.quarovan.lollipopcall.broadcasters.IncomingCallReciever;
import com.quarovan.lollipopcall.stubs.ContactsStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ShowIncomingCallTest {

    Application app;
    long annId;

    @Before
    public void setUp() {
        // The service sets both running flags and they are static, so each test starts with them
        // cleared.
        MainActivity.isServiceRunning = false;
        IncomingCallReciever.isServiceRunning = false;
        app = RuntimeEnvironment.getApplication();
        // AsyncTasks run inline on the calling thread, so background work the service starts has
        // finished when start() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // The cursor list is static and outlives a test, so it is emptied before any queries are
        // counted.
        Contacts.cursors.clear();
        annId = addContact("Ann", "5551234", true);
    }

    public static class Contacts extends ContactsStandIn {
        static List<Cursor> cursors = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            cursors.add(cursor);
            return cursor;
        }
    }

    /**
     * The id is read from the last segment of the returned contact URI, e.g. a URI ending in /2
     * gives 2. With photo set, a Data row of the Photo mimetype pointing at that id is added as
     * well.
     */
    long addContact(String name, String number, boolean photo) {
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        contact.put("number", number);
        long id = Long.parseLong(app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact).getLastPathSegment());
        if (photo) {
            ContentValues data = new ContentValues();
            data.put("contact_id", id);
            data.put("mimetype", ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, data);
        }
        return id;
    }

    /**
     * Set by start() and kept so a test can destroy the service it last started.
     */
    ServiceController<ShowIncomingCall> controller;

    ShowIncomingCall start(String number, String name) {
        Intent intent = new Intent(app, ShowIncomingCall.class).putExtra("phonenumber", number).putExtra("callername", name);
        // Uses start flags 0 and start id 1; idling afterwards runs whatever the service posted to
        // the main looper during start-up.
        controller = Robolectric.buildService(ShowIncomingCall.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Returns the views currently added to the window manager, read through its shadow.
     */
    List<View> windows() {
        ShadowWindowManagerImpl shadow = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return shadow.getViews();
    }

    /**
     * Index 0 of the compound drawables is the left one, the button's icon, and the shadow reports
     * the resource it was loaded from.
     */
    static int icon(Button b) {
        return shadowOf(b.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    @Test
    public void popupShowsTheCallerInTheThemeAtTheStoredOffset() {
        Prefs prefs = new Prefs(app);
        prefs.setPrefs(Prefs.position, "120");
        prefs.setPrefs(Prefs.popupColor, "#121212");
        prefs.setPrefs(Prefs.textColor, "#ffffff");
        prefs.setPrefs(Prefs.smallTextColor, "#aaaaaa");
        prefs.setPrefs(Prefs.iconColor, "white");
        // The stored position 120 becomes the window's y offset and the popup colour its
        // background, and the icon colour "white" selects the _w drawables.
        ShowIncomingCall popup = start("555 1234", "Ann");

        assertEquals(Arrays.asList((View) popup.mView), windows());
        assertEquals(120, ((WindowManager.LayoutParams) popup.mView.getLayoutParams()).y);
        assertEquals(0xff121212, ((ColorDrawable) popup.mView.findViewById(R.id.callDialog).getBackground()).getColor());
        assertEquals("Ann", popup.tvCallername.getText().toString());
        assertEquals(0xffffffff, popup.tvCallername.getCurrentTextColor());
        assertEquals(R.drawable.dismiss_w, icon(popup.bDismiss));
        assertEquals(R.drawable.answer_w, icon(popup.bAnswer));
        assertEquals(R.drawable.mute_w, icon(popup.bMute));
        // The ImageView got the photo URI; the stand-in serves no image bytes, so it says it can't open it.
        assertEquals("Unable to open content: content://com.android.contacts/contacts/" + annId + "/photo",
                ShadowLog.getLogsForTag("ImageView").get(0).msg);
    }

    @Test
    public void photoOnlyForAContactWithAPhotoRow() {
        long bob = addContact("Bob", "5550000", false);
        // Bob has no photo row, so getPhotoUri gives null, while Ann's id gives her contact's
        // photo URI.
        FetchPhoto fetch = new FetchPhoto(app, null, "5550000");
        assertNull(fetch.getPhotoUri(bob));
        assertEquals(Uri.parse("content://com.android.contacts/contacts/" + annId + "/photo"), fetch.getPhotoUri(annId));

        ShowIncomingCall popup = start("5550000", "Bob");
        // Without a photo, the default user drawable is shown.
        assertEquals(R.drawable.user, shadowOf(popup.ivCallerImage.getDrawable()).getCreatedFromResId());
        // The lookups above and the popup together open four cursors, and every one must be closed
        // afterwards.
        assertEquals(4, Contacts.cursors.size());
        for (Cursor cursor : Contacts.cursors)
            assertTrue(cursor.isClosed());
    }

    @Test
    public void timeFollowsThe12Or24HourSetting() {
        // Uses the default 12-hour format. The shown time passes if it equals the time taken just
        // before or just after, so a minute changing during the test does not fail it.
        String before = new SimpleDateFormat("h:mm a", Locale.US).format(new Date());
        String shown = start("", "Lollipop Call").tvCurrentTime.getText().toString();
        String after = new SimpleDateFormat("h:mm a", Locale.US).format(new Date());
        assertTrue(shown, shown.equals(before) || shown.equals(after));

        // With the system setting at 24 hours, the format becomes "H:mm " with a trailing space.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        before = new SimpleDateFormat("H:mm ", Locale.US).format(new Date());
        shown = start("", "Lollipop Call").tvCurrentTime.getText().toString();
        after = new SimpleDateFormat("H:mm ", Locale.US).format(new Date());
        assertTrue(shown, shown.equals(before) || shown.equals(after));
    }

    @Test
    public void previewAnswerSwitchesToTheCallAndStartsTheTimer() {
        ShowIncomingCall popup = start("", "Lollipop Call");
        // No icon colour is stored, so the plain drawables are used, and the preview takes no wake
        // lock.
        assertEquals(R.drawable.dismiss, icon(popup.bDismiss));
        assertEquals(R.drawable.user, shadowOf(popup.ivCallerImage.getDrawable()).getCreatedFromResId());
        assertNull(ShadowPowerManager.getLatestWakeLock());

        // Answering relabels the three buttons for a call in progress and starts the timer at
        // 00:00; finishing the countdown timer once advances it to 00:01.
        popup.bAnswer.performClick();
        assertEquals("END CALL", popup.bDismiss.getText().toString());
        assertEquals("SPEAKER", popup.bAnswer.getText().toString());
        assertEquals("PHONE", popup.bMute.getText().toString());
        assertEquals(R.drawable.end, icon(popup.bDismiss));
        assertEquals("00:00", popup.tvCurrentTime.getText().toString());
        shadowOf(popup.cdt).invokeFinish();
        assertEquals("00:01", popup.tvCurrentTime.getText().toString());
    }

    @Test
    public void timerRollsOverMinutesAndHours() {
        ShowIncomingCall popup = start("", "Lollipop Call");
        popup.sec = 59;
        // turnOnTimer shows the current count and then advances it by a second. Here 00:59 is
        // shown first, then the seconds roll over into 01:00; from 59:59 the next step rolls into
        // an hour and switches to the hh:mm:ss form 01:00:00.
        popup.turnOnTimer();
        assertEquals("00:59", popup.tvCurrentTime.getText().toString());
        popup.turnOnTimer();
        assertEquals("01:00", popup.tvCurrentTime.getText().toString());
        popup.min = 59;
        popup.sec = 59;
        popup.turnOnTimer();
        popup.turnOnTimer();
        assertEquals("01:00:00", popup.tvCurrentTime.getText().toString());
    }

    @Test
    public void previewMuteReadsDismissThenCloses() {
        ShowIncomingCall popup = start("", "Lollipop Call");
        // In the preview, the first mute click only relabels the button to DISMISS and the second
        // stops the service, while dismiss stops it at once.
        popup.bMute.performClick();
        assertEquals("DISMISS", popup.bMute.getText().toString());
        assertFalse(shadowOf(popup).isStoppedBySelf());
        popup.bMute.performClick();
        assertTrue(shadowOf(popup).isStoppedBySelf());

        popup = start("", "Lollipop Call");
        popup.bDismiss.performClick();
        assertTrue(shadowOf(popup).isStoppedBySelf());
    }

    @Test
    public void answeringACallSendsTheHeadsetHookThenSpeakerAndPhoneWork() {
        ActivityManager.RunningTaskInfo dialer = new ActivityManager.RunningTaskInfo();
        dialer.id = 7;
        dialer.baseActivity = dialer.topActivity = new ComponentName("com.android.dialer", "Dialer");
        // A dialer task with id 7 is running while a real call is answered.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(dialer));
        ShowIncomingCall popup = start("5551234", "Ann");

        popup.bAnswer.performClick();
        // Answering a real call first broadcasts a media-button intent carrying a headset-hook key
        // event.
        Intent hook = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_BUTTON, hook.getAction());
        assertEquals(KeyEvent.KEYCODE_HEADSETHOOK, ((KeyEvent) hook.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode());
        assertEquals("SPEAKER", popup.bAnswer.getText().toString());

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Each further answer click flips the speakerphone and swaps the button's icon.
        popup.bAnswer.performClick();
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(R.drawable.mute, icon(popup.bAnswer));
        popup.bAnswer.performClick();
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(R.drawable.speaker, icon(popup.bAnswer));

        // After answering, the mute button, now labelled PHONE, closes the popup.
        popup.bMute.performClick();
        assertTrue(shadowOf(popup).isStoppedBySelf());
    }

    @Test
    public void muteOnACallSilencesTheRingerFor200Ms() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        ShowIncomingCall popup = start("5551234", "Ann");
        // Mute on a real call sets the ringer silent, and 200 ms later on the main looper the
        // earlier vibrate mode is back.
        popup.bMute.performClick();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }

    @Test
    public void rejectOnACallClosesThePopupWithoutTheHiddenEndCall() {
        ShowIncomingCall popup = start("5551234", "Ann");
        // Even with the hidden endCall unavailable, dismiss still stops the popup.
        popup.bDismiss.performClick();
        assertTrue(shadowOf(popup).isStoppedBySelf());
    }

    @Test
    public void theSystemDoesNotRestartThePopupWithoutItsIntent() {
        Intent intent = new Intent(app, ShowIncomingCall.class).putExtra("phonenumber", "").putExtra("callername", "Lollipop Call");
        ShowIncomingCall popup = Robolectric.buildService(ShowIncomingCall.class).create().get();
        // Called directly on a created service. START_NOT_STICKY means the system does not
        // recreate the service after killing it unless a start is still pending.
        assertEquals(Service.START_NOT_STICKY, popup.onStartCommand(intent, 0, 1));
    }

    @Test
    public void positionModeDragsThePopupAndStoresTheOffset() {
        // A caller name equal to the English position text puts the popup into drag mode.
        ShowIncomingCall popup = start("", Languages.English.positionCaller);
        View banner = popup.mView.findViewById(R.id.callDialog);
        long t = SystemClock.uptimeMillis();
        banner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        banner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 140, 0));
        // Moving the touch from y 100 to 140, which is 40 px down, leaves the window's y offset at
        // 40.
        assertEquals(40, ((WindowManager.LayoutParams) popup.mView.getLayoutParams()).y);
        banner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 140, 0));
        // Releasing the touch stores the offset as a string, and a fresh popup started after
        // destroy opens at that offset.
        assertEquals("40", new Prefs(app).getPrefs(Prefs.position, null));

        controller.destroy();
        assertEquals(40, ((WindowManager.LayoutParams) start("", "Lollipop Call").mView.getLayoutParams()).y);
    }

    @Test
    public void closingReleasesEverything() {
        ShowIncomingCall popup = start("5551234", "Ann");
        // While shown, both running flags are set and the wake lock is held. Answering starts the
        // timer, so destroy also has a running timer to cancel.
        assertTrue(MainActivity.isServiceRunning && IncomingCallReciever.isServiceRunning);
        assertTrue(popup.wakeLock.isHeld());
        popup.bAnswer.performClick();
        controller.destroy();
        // Destroying releases the wake lock, cancels the timer, removes the window and clears both
        // flags.
        assertFalse(popup.wakeLock.isHeld());
        assertTrue(shadowOf(popup.cdt).isCancelled());
        assertTrue(windows().isEmpty());
        assertFalse(MainActivity.isServiceRunning || IncomingCallReciever.isServiceRunning);
    }
}
