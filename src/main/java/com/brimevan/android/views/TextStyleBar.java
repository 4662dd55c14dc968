/*
 * Toolbar for styling overlay text, built from a layout with a done button, a font button and a
 * row of colour swatches. It talks to the rest of the app only through bus events:
 * TextEditDoneEvent for done, CountHolder with the chosen font index, and TextValue with the
 * colour string. The action-bar height is resolved before the swatches are built, because it sets
 * their square size.
 */
package com.brimevan.android.views;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevan.android.R;
import com.brimevan.android.events.TextEditDoneEvent;
import com.brimevan.android.events.CountHolder;
import com.brimevan.android.events.TextValue;
import com.brimevan.android.libraries.BusHolder;

public class TextStyleBar extends LinearLayout {
    /**
     * ARGB hex strings. Each one is parsed for a swatch background and stored as its tag, and the
     * tag string is what gets posted.
     */
    private static final String[] COLOR_VALUES = {"#FFFFFFFF", "#FF000000", "#FF505050", "#FF808080", "#FFBBBBBB", "#FF9BE2FF", "#FF00A4E3", "#FF2181F7", "#FF0049A3", "#FF6D3E91", "#FFA25BD9", "#FFFF94E2", "#FFF361B8", "#FFDF0084", "#FFC60046", "#FF9E0B0F", "#FFFF000A", "#FFFC3D39", "#FFFF7875", "#FFFFBA7C", "#FFFF7E37", "#FFF26522", "#FFCB4100", "#FF4E2702", "#FF754C24", "#FF946F49", "#FFC69C6D", "#FFFFEA75", "#FFFFE400", "#FFFFCC00", "#FFFFBA00", "#FF008435", "#FF00A651", "#FF8DC63F", "#FFC3EF6F"};
    /**
     * Font preview images, cycled through in order by the font button.
     */
    private static final int FONT_RESOURCES[] = {R.drawable.font_r_con, R.drawable.font_r_thin, R.drawable.font_blackout, R.drawable.font_lobster, R.drawable.font_val};
    private TextView doneButton;
    private ImageView fontsButton;
    private ViewGroup colorsWrapper;
    /**
     * Stays 0 if actionBarSize cannot be resolved, which would make the swatches zero-sized.
     */
    private float toolbarHeight;
    /**
     * Counts taps and keeps growing; only its remainder modulo the font count is used.
     */
    private int fontIndex = 0;

    public TextStyleBar(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.view_text_bar, this);
        doneButton = (TextView) findViewById(R.id.tv_done);
        fontsButton = (ImageView) findViewById(R.id.iv_fonts);
        colorsWrapper = (ViewGroup) findViewById(R.id.colors_wrapper);

        // Initialise toolbar height
        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            toolbarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        // Must come after toolbarHeight is set, since the swatch size is taken from it.
        populateColorSwatches(context);
        doneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BusHolder.getBus().post(new TextEditDoneEvent());
            }
        });
        fontsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With five fonts, the first tap gives index 1, and the fifth tap gives 5 % 5 = 0,
                // wrapping back to the first font.
                int fontResourceIndex = ++fontIndex % FONT_RESOURCES.length;
                ((ImageView) v).setImageResource(FONT_RESOURCES[fontResourceIndex]);
                BusHolder.getBus().post(new CountHolder(fontResourceIndex));
            }
        });

        doneButton.setBackgroundColor(Color.BLACK);
        fontsButton.setBackgroundColor(Color.BLACK);
    }

    private void populateColorSwatches(Context context) {
        // One square params object, one toolbar height on each side, is shared by every swatch.
        LayoutParams params = new LayoutParams((int) toolbarHeight, (int) toolbarHeight);
        OnClickListener colorClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts the swatch's colour string taken from its tag.
                BusHolder.getBus().post(new TextValue(v.getTag().toString()));
            }
        };
        for (int i = 0, length = COLOR_VALUES.length; i < length; i++) {
            View colorSwatch = new View(context);
            colorSwatch.setLayoutParams(params);
            colorSwatch.setBackgroundColor(Color.parseColor(COLOR_VALUES[i]));
            colorSwatch.setTag(COLOR_VALUES[i]);
            colorSwatch.setOnClickListener(colorClickListener);
            colorSwatch.setContentDescription(getResources().getString(R.string.speak_color_picker));
            colorsWrapper.addView(colorSwatch);
        }
    }
}
