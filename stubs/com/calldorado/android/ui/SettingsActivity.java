/*
 * Stand-in for the Calldorado ad SDK's settings screen, which MainActivity's menu opens: a plain
 * empty screen.
 */
package com.calldorado.android.ui;

import android.app.Activity;

public class SettingsActivity extends Activity {
}
