/*
 * An EditText that shows a clear icon as its right compound drawable only while it has text, and
 * empties the field when a touch ends over that icon. init sets padding and takes the right
 * drawable from XML or falls back to search_clear. It then hides the icon and installs this view
 * both as its own touch listener and, through a ClearTextWatcher, as the text-change callback that
 * toggles the icon. setOnTouchListener is overridden to store the caller's listener, and onTouch
 * forwards to it touches outside the icon area.
 */
package com.brimevan.android.views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.brimevan.android.R;
import com.brimevan.android.libraries.LayoutUtils;
import com.brimevan.android.libraries.MessengerUtils;

import java.util.Locale;

/**
 * EditText which has a clear (x) button.
 * Use setListener to be notified when the button was clicked.
 */
public class ClearableEditText extends EditText implements View.OnTouchListener,
        ClearTextWatcher.OnTextChangedListener {

    private Drawable clearIcon;
    private OnClearListener clearListener;
    private View.OnTouchListener userTouchListener;
    /**
     * Pixels of slack added to the touch x, so taps a little left of the icon still count as
     * clearing.
     */
    private int clearButtonRadius;

    public ClearableEditText(Context context) {
        super(context);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        clearButtonRadius =
                (int) getContext().getResources().getDimension(R.dimen.clear_button_radius);

        applyRtlGravity();

        // Arguments are left, top, right, bottom; the 8 and 0 are raw pixels.
        setPadding(
                (int) getContext().getResources().getDimension(R.dimen.clear_button_padding),
                8, (int) getContext().getResources().getDimension(R.dimen.clear_button_padding), 0);

        // Index 2 of the compound drawables is the right one.
        clearIcon = getCompoundDrawables()[2];
        if (clearIcon == null) {
            clearIcon = getResources().getDrawable(R.drawable.search_clear);
        }
        // setCompoundDrawables uses the drawable's own bounds, so they must be set before the icon
        // is shown.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());

        setClearIconVisible(false);
        // super is called directly because this class's override only stores the listener.
        super.setOnTouchListener(this);
        addTextChangedListener(new ClearTextWatcher(this, this));
    }

    private void applyRtlGravity() {
        // Before Jelly Bean, text is right-aligned for the listed Hebrew and Arabic language
        // codes.
        if (!MessengerUtils.isJellyBeanOrLater()) {
            Locale locale = Locale.getDefault();
            if (locale != null) {
                String lang = locale.getLanguage();
                if (lang != null &&
                        (lang.equalsIgnoreCase("he") ||
                                lang.equalsIgnoreCase("iw_il") ||
                                lang.equalsIgnoreCase("iw") ||
                                lang.equalsIgnoreCase("ar"))) {
                    setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                }
            }
        }
    }

    @Override
    public void onTextChanged(EditText view, String text) {
        setClearIconVisible(!TextUtils.isEmpty(text));
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    /**
     * Detect soft keyboard 'back' button clicks.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setCursorVisible(false);
        }
        // Returning false lets the back key continue through normal handling.
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean consumed = true;
        setCursorVisible(true);
        // For width 400, right padding 16, an icon 48 wide and radius 10, the icon edge is 336; x
        // up to 326 goes to the user listener, and beyond that the field clears on ACTION_UP.
        if (getCompoundDrawables()[2] == null ||
                (event.getX() + clearButtonRadius <=
                                getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth()
                )
                ) {
            // With no user listener the event is reported as not consumed.
            consumed =
                    userTouchListener != null && userTouchListener.onTouch(v, event);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            setText("");
            if (clearListener != null) {
                clearListener.onClear();
            }
        }

        return consumed;
    }

    protected void setClearIconVisible(boolean visible) {
        // The presence of the right drawable is the visibility state, so no separate flag is kept.
        boolean wasVisible = (getCompoundDrawables()[2] != null);
        if (visible != wasVisible) {
            Drawable x = visible ? clearIcon : null;

            setCompoundDrawables(getCompoundDrawables()[0],
                    getCompoundDrawables()[1], x, getCompoundDrawables()[3]);
            // Runs only when the icon is being hidden.
            if (x == null && !visible) {
                LayoutUtils.refreshInput(getContext(), this, true);
            }
        }
    }

    public void setListener(OnClearListener listener) {
        this.clearListener = listener;
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
        // Stored rather than registered, so this view's own onTouch stays installed and decides
        // when to call it.
        this.userTouchListener = listener;
    }


    public interface OnClearListener {
        void onClear();
    }
}
