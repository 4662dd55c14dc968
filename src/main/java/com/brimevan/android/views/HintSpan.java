/*
 * A TextAppearanceSpan subclass that adds only its own type, passing each argument unchanged to
 * the parent constructor.
 */
package com.brimevan.android.views;

import android.content.res.ColorStateList;
import android.text.style.TextAppearanceSpan;

public class HintSpan extends TextAppearanceSpan {

    public HintSpan (String typefaceFamily, int style, int textSize, ColorStateList textColor, ColorStateList linkColor) {
        super(typefaceFamily, style, textSize, textColor, linkColor);
    }
}
