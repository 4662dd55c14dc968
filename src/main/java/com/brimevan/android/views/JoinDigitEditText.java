package com.brimevan.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

//  edit text for digit based input that keeps the caret at the end
public class JoinDigitEditText extends EditText {

    public JoinDigitEditText(Context context) {
        super(context);
        initialize();
    }

    public JoinDigitEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public JoinDigitEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {

    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {

        int keyCode = event.getKeyCode();

        // Back drops focus before the IME sees the key. The key still goes on
        // to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            clearFocus();
        }

        return super.dispatchKeyEventPreIme(event);
    }

    /**
     * Taps and arrow moves snap back to the end, so digits are only added or removed there.
     */
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {

        //  forces the selection to maintain the caret at the end of the input

        setSelection(getText().length());
    }
}
