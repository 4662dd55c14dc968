/*
 * TextWatcher that ignores the before and during callbacks and, after each change, hands its
 * listener the watched EditText and the full text as a String.
 */
package com.brimevan.android.views;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Reports the whole text of an EditText after each change.
 */
public class ClearTextWatcher implements TextWatcher {

    public interface OnTextChangedListener {
        void onTextChanged(EditText view, String text);
    }

    private final EditText view;
    private final OnTextChangedListener listener;

    public ClearTextWatcher(EditText view, OnTextChangedListener listener) {
        this.view = view;
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Passing the view lets one listener serve several fields; toString takes a copy of the
        // text at this moment.
        listener.onTextChanged(view, s.toString());
    }
}
