/*
 * An MMEditText that also posts a CommentEditClosedEvent to the shared bus when Back arrives
 * before the IME, and can report whether its text leaves at most 100 pixels of its width free.
 */
package com.brimevan.android.views;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.brimevan.android.events.CommentEditClosedEvent;
import com.brimevan.android.libraries.BusHolder;

public class CommentEditText extends MMEditText {

    public CommentEditText(Context context) {
        super(context);
    }

    public CommentEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommentEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Measures the whole text with the view's paint and compares it with the view width in pixels.
     * Overflowing text also returns true: width 500 with text 420 leaves 80, so true; text 300
     * leaves 200, so false.
     */
    public boolean isTextFitting() {
        TextPaint paint = getPaint();
        String text = getText().toString();
        float textWidth = paint.measureText(text);

        if ((getWidth() - textWidth) <= 100) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        int keyCode = event.getKeyCode();

        // Back drops focus and reports the close before the IME sees the key.
        // The key still goes on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            clearFocus();
            // MMEditText.dispatchKeyEventPreIme also clears focus on Back, so clearFocus runs
            // twice, with the event posted in between.
            BusHolder.getBus().post(new CommentEditClosedEvent());
        }

        return super.dispatchKeyEventPreIme(event);
    }
}
