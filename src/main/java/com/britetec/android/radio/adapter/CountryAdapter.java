/*
 * Binds Country items to rows of the shared category row layout, each showing a name and a flag.
 * The country whose selected flag is set, as AppUtils.loadCountries marks it from the saved
 * preference, gets a theme-coloured background and white text.
 */
package com.britetec.android.radio.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.britetec.android.radio.model.Country;
import com.britetec.android.radio.util.AppUtils;
import com.ispl.android.radio.R;

import java.util.List;

/**
 * Countries with their flags; the selected one is marked in the theme colour.
 */
public class CountryAdapter extends ArrayAdapter<Country> {

    public CountryAdapter(Context context, List<Country> countries) {
        // The layout resource is 0 because getView inflates its own row layout and never uses the
        // one ArrayAdapter would.
        super(context, 0, countries);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.custom_category_listview_row, null);
        }
        Country country = getItem(position);

        TextView nameTextView = (TextView) convertView.findViewById(R.id.category_name_textview);
        nameTextView.setTypeface(AppUtils.getTypeface());
        nameTextView.setText(country.getName());

        ImageView flagImageView = (ImageView) convertView.findViewById(R.id.category_imageview);
        flagImageView.setImageResource(country.getIcon());

        // Both branches set the background and text colour, because a recycled row may still carry
        // the colours of the selected country it showed before.
        if (country.isSelected()) {
            convertView.setBackgroundColor(AppUtils.getThemeColor());
            nameTextView.setTextColor(Color.WHITE);
        } else {
            convertView.setBackgroundColor(Color.WHITE);
            nameTextView.setTextColor(Color.BLACK);
        }
        return convertView;
    }
}
