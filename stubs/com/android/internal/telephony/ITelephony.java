/*
 * Declarations of the hidden telephony calls that the app makes and that android-all 15 no longer
 * has. They are only here to compile: at run time the platform's own ITelephony is loaded.
 */
package com.android.internal.telephony;

import android.os.RemoteException;

public interface ITelephony {

    void endCall() throws RemoteException;

    void answerRingingCall() throws RemoteException;

    void silenceRinger() throws RemoteException;
}
