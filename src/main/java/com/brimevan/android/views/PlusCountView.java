/*
 * Overlay sticker that shows a "+N" label. It passes a new TextView to BaseOverlayView as its
 * content view and styles it; setCount rebuilds the label.
 */
package com.brimevan.android.views;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

public class PlusCountView extends BaseOverlayView {

    public String label = "";

    public PlusCountView(int initialCount, Context context, int textColor, int textSize, int stickerWidth) {
        super(new TextView(context), stickerWidth, context);

        TextView countTextView = (TextView)contentView;
        countTextView.setTextColor(textColor);
        // The size is taken as raw pixels, not sp.
        countTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        setCount(initialCount);
    }

    public void setCount(int count) {
        // For example, a count of 3 gives "+3", which is kept in label and shown in the TextView.
        label = "+" + count;
        ((TextView)contentView).setText(label);
    }
}
