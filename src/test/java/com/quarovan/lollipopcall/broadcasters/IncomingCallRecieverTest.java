package com.quarovan.lollipopcall.broadcasters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.quarovan.lollipopcall.services.ShowIncomingCall;
import com.quarovan.lollipopcall.stubs.ContactsStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallRecieverTest {

    Application app;

    @Before
    public void setUp() {
        // Both flags are static and the tests change them, so they are reset before each test.
        IncomingCallReciever.isServiceRunning = false;
        IncomingCallReciever.outGoing = false;
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        ContentValues ann = new ContentValues();
        ann.put("display_name", "Ann");
        ann.put("number", "5551234");
        app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, ann);
    }

    void phone(String state, String number) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent started() {
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void ringingStartsThePopupWithTheContactsNameElseTheNumber() {
        ActivityManager.RunningTaskInfo mail = new ActivityManager.RunningTaskInfo();
        mail.baseActivity = mail.topActivity = new ComponentName("com.example.mail", "Inbox");
        // A non-phone app is made the only running task before the calls ring.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(mail));

        phone(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        Intent popup = started();
        assertEquals(ShowIncomingCall.class.getName(), popup.getComponent().getClassName());
        assertEquals("5551234", popup.getStringExtra("phonenumber"));
        assertEquals("Ann", popup.getStringExtra("callername"));
        // Advances the main looper's clock by three seconds, running any delayed work, before the
        // next ring.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        phone(TelephonyManager.EXTRA_STATE_RINGING, "5559999");
        // 5559999 matches no contact, so the caller name falls back to the number itself.
        assertEquals("5559999", started().getStringExtra("callername"));

        IncomingCallReciever.isServiceRunning = true;
        phone(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        // While the popup is flagged as running, a new ring starts nothing.
        assertNull(started());
    }

    @Test
    public void offhookStartsNothingAndIdleStopsOnlyARunningPopup() {
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        // An idle state with no popup running stops nothing.
        assertNull(shadowOf(app).getNextStoppedService());

        IncomingCallReciever.isServiceRunning = true;
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, "5551234");
        assertNull(started());
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        // Off-hook alone starts nothing, and the idle state that follows stops the running popup.
        assertEquals(ShowIncomingCall.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void afterAnOutgoingCallStatesAreIgnoredUntilIdle() {
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
        shadowOf(Looper.getMainLooper()).idle();
        // An outgoing call sets outGoing, and ringing is then ignored until an idle state clears
        // the flag; the next ring shows the popup again.
        assertTrue(IncomingCallReciever.outGoing);
        phone(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        assertNull(started());

        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertFalse(IncomingCallReciever.outGoing);
        phone(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        assertEquals("Ann", started().getStringExtra("callername"));
    }
}
