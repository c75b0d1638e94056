/*
 * Handles phone-state broadcasts. On ringing it looks up the caller's contact name, falling back
 * to the raw number, brings the present task to the front several times, and starts
 * ShowIncomingCall with the number and name. On answer it repeats the moves to the front, and on
 * idle it stops the service and clears the outgoing flag. While the static outGoing flag is set,
 * it ignores every state except idle.
 */
package com.quarovan.lollipopcall.broadcasters;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.quarovan.lollipopcall.Prefs;
import com.quarovan.lollipopcall.services.ShowIncomingCall;
import com.quarovan.lollipopcall.util.TaskUtil;

public class IncomingCallReciever extends BroadcastReceiver {
    /**
     * Static, so it is shared by every receiver instance; OutGoingCallReciever sets it to true and
     * an idle state resets it.
     */
    public static boolean outGoing = false;
    public static boolean isServiceRunning = false;

    int ringerState = 10;

    private Runnable moveTask;
    Prefs prefs;
    Handler mHandler;

    public IncomingCallReciever() {
        // The no-argument Handler binds to the Looper of the constructing thread, so the delayed
        // moves run on that thread.
        mHandler = new Handler();
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.i("TAG", "state");
        Log.i("TAG", "outGoing " + outGoing);
        prefs = new Prefs(context);
        if (!outGoing) {
            String state = intent.getExtras().getString("state");
            String incomingNumber = intent.getStringExtra("incoming_number");

            String callerName = getContactName(context, incomingNumber);
            // A number with no contact match, or a null cursor, gives null, so the number itself
            // becomes the displayed name.
            if (callerName == null) {
                callerName = incomingNumber;
            }
            Log.e("TAG", "number: " + incomingNumber + ", Name:- " + callerName);
            if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
                moveTaskToFrontRepeatedly(context);
                Intent in = new Intent(context, ShowIncomingCall.class);
                in.putExtra("phonenumber", incomingNumber);
                in.putExtra("callername", callerName);
                // isServiceRunning keeps a repeated ringing broadcast from starting
                // ShowIncomingCall a second time.
                if (!isServiceRunning) context.startService(in);
            } else if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                Log.i("TAG", "Call Chuk li");
                // Answering reschedules the same seven delayed moves, on top of any still pending
                // from the ringing state.
                moveTaskToFrontRepeatedly(context);
            } else if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
                Log.i("TAG", "Call band kar di");
                Intent in = new Intent(context, ShowIncomingCall.class);
                // The service is only stopped when the flag says it is running.
                if (isServiceRunning) context.stopService(in);
                outGoing = false;
                Log.i("TAG", "outoing" + outGoing);
            }
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equalsIgnoreCase(intent.getStringExtra("state"))) {
            // the outgoing call has ended, so later incoming calls are handled again
            outGoing = false;
        }
    }

    /**
     * Moves the task to the front now and again after 200, 400, 600, 700, 1000, 2000 and 3000 ms.
     */
    void moveTaskToFrontRepeatedly(final Context context) {
        // The task info is captured once, so every delayed run moves that same task.
        final ActivityManager.RunningTaskInfo info = TaskUtil.getPresentTaskInfo(context);
        TaskUtil.moveTaskToFront(context, info);
        moveTask = new Runnable() {
            @Override
            public void run() {
                TaskUtil.moveTaskToFront(context, info);
            }
        };
        // One Runnable is posted seven times and each post runs once. A ringing broadcast and then
        // an off-hook broadcast 500 ms later leave moves pending until 3500 ms.
        mHandler.postDelayed(moveTask, 200);
        mHandler.postDelayed(moveTask, 400);
        mHandler.postDelayed(moveTask, 600);
        mHandler.postDelayed(moveTask, 700);
        mHandler.postDelayed(moveTask, 1000);
        mHandler.postDelayed(moveTask, 2000);
        mHandler.postDelayed(moveTask, 3000);
    }

    public String getContactName(Context context, String phoneNumber) {
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri
                .withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(phoneNumber));
        // Only the display name column is requested, and only the first matching row is read.
        Cursor cursor = cr.query(uri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (cursor == null) {
            return null;
        }
        String contactName = null;
        if (cursor.moveToFirst()) {
            contactName = cursor.getString(cursor
                    .getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return contactName;
    }
}
