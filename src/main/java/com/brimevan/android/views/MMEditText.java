/*
 * EditText that drops focus on Back and on the IME Done action, and reports focus changes to an
 * optional FocusListener. onFocusChanged forwards each change after the base class has handled it.
 * Done reports false at once, then clears focus on a later pass of the message queue. init is an
 * empty hook run by every constructor, which subclasses can override.
 */
package com.brimevan.android.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

public class MMEditText extends EditText {

    public interface FocusListener {
        public void onFocusChanged2(boolean hasFocus);
    }

    /**
     * Null by default, and then focus changes and Done report nothing.
     */
    protected FocusListener focusListener;

    public MMEditText(Context context) {
        super(context);
        init();
    }

    public MMEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MMEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {

    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {

        int keyCode = event.getKeyCode();

        // Back drops focus before the IME sees the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            clearFocus();
        }

        // The key still goes on to the base dispatch after focus is dropped.
        return super.dispatchKeyEventPreIme(event);
    }

    @Override
    public void onEditorAction(int action) {
        super.onEditorAction(action);

        // Without a listener, Done clears no focus here. With one, false is sent directly, and the
        // posted clearFocus triggers onFocusChanged, which sends false again if the field still
        // had focus.
        if (action == EditorInfo.IME_ACTION_DONE) {
            if (focusListener != null) {
                focusListener.onFocusChanged2(false);
                this.post(new Runnable() {
                    @Override
                    public void run() {
                        clearFocus();
                    }
                });
            }
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // The base call runs first, so the listener sees the view already in its new focus state.
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        if (focusListener != null) {
            focusListener.onFocusChanged2(focused);
        }
    }

    public void setListener(FocusListener listener) {
        focusListener = listener;
    }
}
