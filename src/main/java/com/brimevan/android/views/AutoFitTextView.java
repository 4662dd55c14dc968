/*
 * Passes the view's text size and line limits to an AutofitHelper as they change, so the helper
 * can refit the text; the helper is created at the end of each constructor.
 */
package com.brimevan.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brimevan.android.libraries.AutofitHelper;

/**
 * A TextView that shrinks its text to fit its lines through AutofitHelper.
 */
public class AutoFitTextView extends TextView {

    private AutofitHelper helper;

    public AutoFitTextView(Context context) {
        super(context);
        // Every constructor ends in init, so the helper exists before any caller can use the view.
        init(null, 0);
    }

    public AutoFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public AutoFitTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        helper = AutofitHelper.create(this, attrs, defStyle);
    }

    @Override
    public void setTextSize(int unit, float size) {
        // The base size is set first; the helper then gets the same unit and size as its raw size.
        super.setTextSize(unit, size);
        // The helper is null while TextView's constructor runs.
        if (helper != null) helper.setRawTextSize(unit, size);
    }

    @Override
    public void setLines(int lines) {
        // The helper keeps its own line limit, so each way of changing the count must pass it on.
        super.setLines(lines);
        if (helper != null) helper.setMaxLines(lines);
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        if (helper != null) helper.setMaxLines(maxLines);
    }
}
