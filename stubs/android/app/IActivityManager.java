/*
 * Declarations of the hidden task calls that TaskUtil and ShowIncomingCall make and that
 * android-all 15 no longer has. They are only here to compile: at run time the platform's own
 * IActivityManager is loaded.
 */
package android.app;

import android.os.RemoteException;

public interface IActivityManager {

    void moveTaskToFront(int task) throws RemoteException;

    void moveTaskBackwards(int task) throws RemoteException;

    void moveTaskToBack(int task) throws RemoteException;
}
