/*
 * Holds the icon, title and type views looked up once from an inflated item layout, so callers can
 * reuse them without repeating the findViewById lookups.
 */
package com.brimevan.android.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimevan.android.R;

public class ItemViewHolder {
    public ImageView icon;
    public TextView title;
    public TextView type;

    public ItemViewHolder(View view) {
        icon = (ImageView)view.findViewById(R.id.image);
        title = (TextView)view.findViewById(R.id.tv_title);
        type = (TextView)view.findViewById(R.id.tv_type);
    }
}
