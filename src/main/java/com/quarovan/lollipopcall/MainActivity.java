/*
 * Shows the settings list and handles row taps by index. Theme opens a colour-picker dialog,
 * preview starts the ShowIncomingCall service with sample extras, the three locked rows and rate
 * open Play Store pages, and feedback and contact open mail intents. Before building the UI,
 * onCreate writes a window location into the calldorado preferences and then starts Calldorado. A
 * chosen theme is saved through Prefs as five string keys, and a new SettingsAdapter is then
 * attached so row 0 shows the stored name.
 */
package com.quarovan.lollipopcall;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.quarovan.lollipopcall.services.ShowIncomingCall;
import com.calldorado.Calldorado;
import com.calldorado.android.ui.SettingsActivity;

public class MainActivity extends ActionBarActivity {

    ListView lvSettings;
    SettingsAdapter adapter;
    Prefs prefs;
    /**
     * Row indices in the order of SettingsAdapter.settings; the click listener compares positions
     * with them, so reordering that array means changing these too.
     */
    int THEME = 0;
    int PREVIEW = 1;
    int HOME = 2;
    int POSITION = 3;
    int LANGUAGE = 4;
    int RATE = 5;
    int FEEDBACK = 6;
    int CONTACT = 7;
    int ABOUT = 8;
    /**
     * Subtracted from the display height in onCreate; for a display 1920 pixels tall the stored
     * location is 1920 - 50 = 1870.
     */
    int wic = 50;
    int heightDisplay;
    /**
     * Static, so it is shared by all instances. When it is true, preview stops the service before
     * starting it again, so the new intent reaches a fresh instance.
     */
    public static boolean isServiceRunning = false;

    // Initialize Calldorado
    private void initializeCalldorado() {
        // Called from onCreate only after the calldorado location prefs have been committed.
        Calldorado.startCalldorado(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        heightDisplay = size.y;

        // Uses a preferences file separate from the one Prefs opens. commit writes synchronously,
        // so the values are stored before startCalldorado runs.
        SharedPreferences preference = getSharedPreferences("calldorado", MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();

        editor.putInt("cfgWindowLastWICLocation", heightDisplay - wic);
        editor.putBoolean("cfgWindowLastLocationSetFromWIC", true);
        editor.commit();

        initializeCalldorado();

        prefs = new Prefs(this);

        lvSettings = (ListView) findViewById(R.id.lvSettings);

        adapter = new SettingsAdapter(this);
        lvSettings.setAdapter(adapter);

        // The ifs are independent, but the index constants are distinct, so at most one branch
        // runs per tap.
        lvSettings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (position == THEME) {
                    themeDialog();
                }

                if (position == PREVIEW) {
                    // The preview uses an empty phone number and a fixed caller name.
                    Intent call = new Intent(MainActivity.this, ShowIncomingCall.class);
                    call.putExtra("phonenumber", "");
                    call.putExtra("callername", "Lollipop Call");

                    if (!isServiceRunning) {
                        startService(call);
                    } else {
                        stopService(call);
                        startService(call);
                    }
                }

                // Matches the three rows that SettingsAdapter greys out.
                if (position == HOME || position == POSITION || position == LANGUAGE) {
                    // Go to Google Play full version
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.quarovan.lollipopcallup"));
                    startActivity(i);
                }

                if (position == RATE) {
                    // Go to Google Play free version
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.quarovan.lollipopcall"));
                    startActivity(i);
                }

                if (position == FEEDBACK) {
                    // Send feedback email
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:support@app.example"));
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback for Lollipop Call!");
                    intent.putExtra(Intent.EXTRA_TEXT, "");
                    startActivity(intent);
                }

                if (position == CONTACT) {
                    // Send contact email
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:support@app.example"));
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Lollipop Call!");
                    intent.putExtra(Intent.EXTRA_TEXT, "");
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * The order of the list built here sets the index passed to themeDialogSelector, so it must
     * match the order of every array there.
     */
    public void themeDialog() {
        // Get the custom dialog ready
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog);
        dialog.setTitle("Select Theme");
        dialog.show();

	    /* Dialog controls */
        String [] list = new String[] {Languages.English.light, Languages.English.dark, Languages.English.amber, Languages.English.bluegrey,
                Languages.English.brown, Languages.English.cyan, Languages.English.deeporange, Languages.English.deeppurple, Languages.English.green,
                Languages.English.indigo, Languages.English.lightblue, Languages.English.lime, Languages.English.pink, Languages.English.purple,
                Languages.English.teal};

        // Setup dialog Listview
        final ListView lv = (ListView) dialog.findViewById(R.id.lv);

        final ArrayAdapter<String> adapter = new ArrayAdapter<String> (this, android.R.layout.simple_list_item_1, android.R.id.text1,
               list);

        // Assign adapter and itemclick for dialog ListView
        lv.setAdapter(adapter);
        // Applies the chosen theme, then closes the dialog.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                themeDialogSelector(position);
                dialog.cancel();
            }
        });

        Button bCancel = (Button) dialog.findViewById(R.id.bCancelDialog);
        bCancel.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    /**
     * position indexes five parallel 15-entry arrays; for example, position 2 stores #ffc107,
     * black text, #686969 small text, Amber and black icons. The 15-row dialog keeps the index
     * within range.
     */
    public void themeDialogSelector(int position) {

        String [] colorCodes = {"#ffffff", "#121212", "#ffc107", "#607d8b", "#795548", "#00bcd4", "#ff5722", "#673ab7", "#259b24", "#3f51b5",
                "#03a9f4", "#cddc39", "#e91e63", "#9c27b0", "#009688"     };
        String [] textColors = {"#000000", "#ffffff", "#000000", "#ffffff", "#ffffff", "#ffffff", "#ffffff", "#ffffff", "#ffffff", "#ffffff",
                "#ffffff", "#000000", "#ffffff", "#ffffff", "#ffffff"};
        String [] smallTextColors = {"#686969", "#ffffff", "#686969", "#ffffff", "#ffffff", "#ffffff", "#ffffff", "#ffffff", "#ffffff", "#ffffff",
                "#ffffff", "#686969", "#ffffff", "#ffffff", "#ffffff"};
        String [] themeNames = {Languages.English.light, Languages.English.dark, Languages.English.amber, Languages.English.bluegrey, Languages.English.brown,
                Languages.English.cyan, Languages.English.deeporange, Languages.English.deeppurple, Languages.English.green, Languages.English.indigo,
                Languages.English.lightblue, Languages.English.lime, Languages.English.pink, Languages.English.purple, Languages.English.teal};
        String [] icons = {"black", "white", "black", "white", "white", "white", "white", "white", "white", "white", "white", "black", "white", "white", "white"};

        // Each setPrefs commits on its own, so this makes five synchronous writes.
        prefs.setPrefs(Prefs.popupColor, colorCodes[position]);
        prefs.setPrefs(Prefs.textColor, textColors[position]);
        prefs.setPrefs(Prefs.smallTextColor, smallTextColors[position]);
        prefs.setPrefs(Prefs.themeName, themeNames[position]);
        prefs.setPrefs(Prefs.iconColor, icons[position]);

        // The adapter is rebuilt because SettingsAdapter reads the stored theme name only in its
        // constructor.
        adapter = new SettingsAdapter(this);
        lvSettings.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_settings1:

                Intent i = new Intent(MainActivity.this, SettingsActivity.class);
                // Starts the library settings screen in a new task, clears any activities above
                // it, and keeps it out of recents.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(i);
                return true;

            case R.id.action_settings2:

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // Limits the match to activities that accept browsable links.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse("http://ciamedia.com/terms-conditions/"));
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
