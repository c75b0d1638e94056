/*
 * Sets the shared outGoing flag on every broadcast it gets, so IncomingCallReciever ignores states
 * until idle.
 */
package com.quarovan.lollipopcall.broadcasters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class OutGoingCallReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        IncomingCallReciever.outGoing = true;
        Log.i("TAG", "out");
    }
}
