/*
 * Static helpers for the soft keyboard, focus, global layout listeners and display sizes. The
 * keyboard helpers go through UiUtils or the InputMethodManager; the layout listener helpers go to
 * the view's current ViewTreeObserver; the size helpers read the context's resources, and the two
 * bar heights look up platform dimension resources by name.
 */
package com.brimevan.android.libraries;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

public class LayoutUtils {

    /**
     * Focus is requested before showing the keyboard so it attaches to this view.
     */
    public static void setKeyboardVisible(Context context, View view, boolean visible) {
        if (visible) {
            // The keyboard serves only the focused view.
            view.requestFocus();
            UiUtils.showKeyboard(context, view);
        } else {
            UiUtils.hideKeyboard(context, view);
        }
    }

    /**
     * Disabling also drops focus and hides the keyboard, so no keyboard stays open for a view that
     * can no longer take input.
     */
    public static void setFocusEnabled(Context context, View view, boolean enabled) {
        view.setFocusable(enabled);
        view.setFocusableInTouchMode(enabled);
        if (!enabled) {
            view.clearFocus();
            UiUtils.hideKeyboard(context, view);
        }
    }

    /** Makes the keyboard pick up the view's changed state. */
    public static void refreshInput(Context context, View view, boolean restart) {
        // restartInput makes the input method reread the view's input settings; with restart false
        // nothing happens.
        if (restart) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.restartInput(view);
        }
    }

    public static void addOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    public static void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    /**
     * Both names lead to the same ViewTreeObserver call, so a listener added through one can be
     * removed through either.
     */
    public static void addGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        addOnGlobalLayoutListener(view, listener);
    }

    public static void removeGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        removeOnGlobalLayoutListener(view, listener);
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    /**
     * Returns the same metrics object as getDisplayMetrics.
     */
    public static DisplayMetrics getScreenMetrics(Context context) {
        return getDisplayMetrics(context);
    }

    public static int getStatusBarHeight(Context context) {
        return getSystemDimension(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return getSystemDimension(context, "navigation_bar_height");
    }

    private static int getSystemDimension(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "dimen", "android");
        // getIdentifier returns 0 when the platform defines no dimension of that name, and the
        // height is then reported as 0 pixels.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
