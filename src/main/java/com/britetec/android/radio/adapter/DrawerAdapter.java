/*
 * Binds DrawerItems to drawer rows whose icons are tinted in the theme colour. The row whose icon
 * is R.drawable.animation gets a view type of its own. On every bind, its ImageView is registered
 * with AppUtils.setPlayingIcon. The drawable id stored as the icon's tag lets a rebind skip
 * setImageResource when the row still shows the same icon.
 */
package com.britetec.android.radio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.britetec.android.radio.model.DrawerItem;
import com.britetec.android.radio.util.AppUtils;
import com.ispl.android.radio.R;

import java.util.List;

/**
 * Rows of the navigation drawer, with icons in the theme colour. The Now playing row's icon is
 * handed to AppUtils, so that MainActivity.setPlayingAnimation can animate it.
 */
public class DrawerAdapter extends ArrayAdapter<DrawerItem> {

    public DrawerAdapter(Context context, List<DrawerItem> items) {
        super(context, 0, items);
    }

    /**
     * The Now playing row has a view type of its own, so its view, and the animation on it, is
     * never handed to another row.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The type must stay in the range 0 to getViewTypeCount() - 1: 1 for the animation row and
        // 0 for every other row.
        return getItem(position).getIcon() == R.drawable.animation ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.custom_category_listview_row, null);
        }
        DrawerItem item = getItem(position);

        TextView titleTextView = (TextView) convertView.findViewById(R.id.category_name_textview);
        titleTextView.setTypeface(AppUtils.getTypeface());
        titleTextView.setText(item.getTitle());

        // The image is set again only when the row shows another item, so a running animation
        // survives a refresh.
        ImageView iconImageView = (ImageView) convertView.findViewById(R.id.category_imageview);
        // A fresh view has a null tag, so the first bind always sets the image. After that, the
        // image is reloaded only when the drawable id differs.
        if (!Integer.valueOf(item.getIcon()).equals(iconImageView.getTag())) {
            iconImageView.setImageResource(item.getIcon());
            iconImageView.setTag(item.getIcon());
        }
        // The tint is applied on every bind, so a new theme colour shows once notifyDataSetChanged
        // redraws the rows.
        iconImageView.setColorFilter(AppUtils.getThemeColor());
        if (item.getIcon() == R.drawable.animation) {
            // Because registration happens on every bind, AppUtils always holds the most recently
            // bound Now playing view.
            AppUtils.setPlayingIcon(iconImageView);
        }
        return convertView;
    }
}
