/*
 * Stand-in for the Calldorado ad SDK's entry point, which MainActivity starts. The ad SDK is not
 * rebuilt here: starting it does nothing.
 */
package com.calldorado;

import android.content.Context;

public class Calldorado {

    public static void startCalldorado(Context context) {
    }
}
