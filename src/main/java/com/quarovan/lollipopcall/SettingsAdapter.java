/*
 * Feeds MainActivity's settings list from two index-aligned arrays, settings for titles and
 * subsettings for second lines, and takes its row count from settings. The constructor replaces
 * row 0's subtitle with the stored theme name, or Light if none is stored. getView inflates a
 * single-line layout when the subtitle is empty and a two-line layout otherwise.
 */
package com.quarovan.lollipopcall;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class SettingsAdapter extends BaseAdapter{

    String [] settings = {Languages.English.theme, Languages.English.preview, Languages.English.homedisable, Languages.English.position, Languages.English.language,
            Languages.English.rateApp, Languages.English.feedback, Languages.English.contact};
    /**
     * An empty string selects the single-line layout, as for preview at index 1.
     */
    String [] subsettings = {Languages.English.light, "", Languages.English.positionsub, Languages.English.positionsub,
                             Languages.English.positionsub, Languages.English.rate, Languages.English.feedbackapp, "support@app.example", ""};
    Context context;

    public SettingsAdapter(Context context) {
        this.context = context;

        Prefs prefs = new Prefs(context);
        subsettings[0] = prefs.getPrefs(Prefs.themeName, "Light");

    }
    
    @Override
    public int getCount() {
        return settings.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the row index itself as the item rather than a data object.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView;

        if (subsettings[position].equals("")) {
            rowView = inflater.inflate(R.layout.setting_list_item_single, null);

            TextView tvSetting = (TextView) rowView.findViewById(R.id.tvSettingSingle);
            tvSetting.setText(settings[position]);

        } else {

            rowView = inflater.inflate(R.layout.settings_list_item, null);
            TextView tvSetting = (TextView) rowView.findViewById(R.id.tvSetting);
            TextView tvSubSetting = (TextView) rowView.findViewById(R.id.tvSubSetting);

            // Grey out the entries locked to the full version
            if (position == 2 || position == 3 || position == 4) {
                tvSetting.setTextColor(Color.GRAY);
                tvSubSetting.setTextColor(Color.GRAY);
            }

            tvSetting.setText(settings[position]);
            tvSubSetting.setText(subsettings[position]);
        }

        return rowView;

    }
}
