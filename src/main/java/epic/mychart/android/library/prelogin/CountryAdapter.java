/*
 * Shows one row per country code, with the country's display name and its flag, both looked up
 * through LocaleUtil. The same list is handed to ArrayAdapter, so the row count and the positions
 * passed to getView come from it.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.LocaleUtil;

import java.util.ArrayList;

/**
 * Displays flags and country name
 */

public class CountryAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final ArrayList<String> countryCodes;

    public CountryAdapter(Context context, ArrayList<String> countryCodes) {
        super(context, R.layout.wp_web_server_countries, countryCodes);

        this.context = context;
        this.countryCodes = countryCodes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing parent with false gives the row the parent's layout params without attaching it,
        // because the list attaches the returned view. convertView is never reused, so a new row
        // is inflated on every call.
        View rowView = inflater.inflate(R.layout.wp_web_server_countries, parent, false);
        TextView countryLabel = (TextView) rowView.findViewById(R.id.wp_countryLabel);
        ImageView countryFlag = (ImageView) rowView.findViewById(R.id.wp_countryFlag);

        // The list calls getView only with positions from 0 to size minus 1.
        String currentCode = countryCodes.get(position);
        countryLabel.setText(LocaleUtil.getCountryDisplayName(currentCode));
        countryFlag.setImageResource(LocaleUtil.getFlagResource(currentCode));

        return rowView;
    }
}
