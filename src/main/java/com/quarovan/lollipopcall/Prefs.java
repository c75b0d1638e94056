/*
 * Wraps one private SharedPreferences file named prefsKey and stores strings under the public key
 * constants. setPrefs commits on every call; getPrefs returns defValue when the key is absent.
 */
package com.quarovan.lollipopcall;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {

    /**
     * The keys are non-final statics; renaming one leaves values saved under the old name unread.
     */
    public static String popupColor = "popupColor";
    public static String textColor = "textColor";
    public static String smallTextColor = "smallTextColor";
    public static String themeName = "themeName";
    public static String iconColor = "iconColor";
    public static String position = "position";
    String prefsKey = "prefsKey";

    SharedPreferences prefs;

    public Prefs(Context context) {

        prefs = context.getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
    }

    public void setPrefs(String key, String value) {

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();

    }

    public String getPrefs(String key, String defValue) {

        return prefs.getString(key,defValue);

    }


}
