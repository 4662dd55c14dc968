/*
 * AutoFitTextView that replaces its typeface with a font file from the app assets, chosen by an
 * integer XML attribute. Each constructor calls loadStyleAttributes after super, which reads the
 * attribute and hands it to applyTypefaceStyle. 1, 2 and 3 pick the Bold, Medium and Light files,
 * and 0 or any other value picks Regular. In the layout editor preview the typeface is left
 * unchanged.
 */
package com.brimevan.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.brimevan.android.R;

@SuppressWarnings("unused")
public class RobotoAutoFitTextView extends AutoFitTextView {

    public RobotoAutoFitTextView(Context context) {
        super(context);
        loadStyleAttributes(null, context);
    }

    public RobotoAutoFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadStyleAttributes(attrs, context);
    }

    public RobotoAutoFitTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadStyleAttributes(attrs, context);
    }

    /**
     * For 0, the Regular file gets the current typeface's style, so an XML bold (style 1) stays
     * bold. Any other value sets the file with its own style, dropping bold or italic from XML,
     * and an unknown value like 7 also loads Regular this way.
     */
    public void applyTypefaceStyle(int typefaceStyle) {
        String typefaceName = "Roboto-Regular.ttf";
        switch (typefaceStyle) {
            case 1:
                typefaceName = "Roboto-Bold.ttf";
                break;
            case 2:
                typefaceName = "Roboto-Medium.ttf";
                break;
            case 3:
                typefaceName = "Roboto-Light.ttf";
                break;
        }

        //  with no typeface attribute set, keep the style (bold / italic) of the current typeface

        if (typefaceStyle == 0) {
            Typeface typeface = getTypeface();
            // Integer lets null stand for a missing typeface, and null then falls back to 0,
            // normal.
            Integer style = null;
            if (typeface != null) {
                style = typeface.getStyle();
            }
            if (style == null) {
                style = 0;
            }
            if (!isInEditMode()) {
                // A new Typeface is read from assets on every call, with no caching here.
                setTypeface(Typeface.createFromAsset(this.getContext().getAssets(), typefaceName), style);
            }
        } else {
            if (!isInEditMode()) {
                setTypeface(Typeface.createFromAsset(this.getContext().getAssets(), typefaceName));
            }
        }
    }

    /**
     * Reads index 0 of R.styleable.RobotoTextView. Missing attrs or an unset attribute mean 0:
     * Regular with the current style kept. This runs after super, so getTypeface reflects XML
     * styling.
     */
    public void loadStyleAttributes(AttributeSet attrs, Context context) {
        int typeface = 0;
        if (attrs != null) {
            // The TypedArray is recycled once read so it can be reused.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RobotoTextView);
            if (a != null) {
                if (a.hasValue(0)) {
                    typeface = a.getInt(0, 0);
                }
                a.recycle();
            }
        }
        applyTypefaceStyle(typeface);
    }
}
