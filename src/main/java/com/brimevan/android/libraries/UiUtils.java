/*
 * Static UI helpers: banners routed through the shared DialogQueue, animated visibility changes,
 * banner text and icon binding, keyboard show and hide, and alert dialogs. They also include a
 * rate-dialog gate kept in Prefs counters. The gate counts a login on each call and shows the
 * dialog only after enough logins, enough time since the first call, a show interval since the
 * last showing, and a new major version.
 */
package com.brimevan.android.libraries;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimevan.android.R;
import com.brimevan.android.dialogs.DialogQueue;
import com.brimevan.android.views.NotificationBannerDialog;
import com.brimevan.android.views.RateDialog;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.Calendar;

public class UiUtils {

    public static void showNotificationDialog(
            Activity activity,
            int unreadCount,
            String message,
            int messageType,
            long previewId,
            FragmentManager fragmentManager) {

        // DialogQueue shows the banner and, 700 ms later, dismisses the older queued banners.
        NotificationBannerDialog dialog = NotificationBannerDialog.newInstance(message, unreadCount, messageType, previewId);
        DialogQueue.getInstance().showDialog(activity, fragmentManager, dialog);
    }

    /**
     * Animation id 0 sets visibility at once; otherwise visibility changes only when each view's
     * animation ends, so the view keeps its old state while it animates. Null views are skipped.
     */
    public static void setVisibilityAnimated(Context context, int animation, final int visibility, final View... views) {
        // return on nulls
        if (views == null || views.length == 0) return;

        for (final View view : views) {
            if (animation != 0) {
                // One Animation per view, each with a listener bound to its own view.
                Animation anim = AnimationUtils.loadAnimation(context, animation);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation anim) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation anim) {

                    }

                    @Override
                    public void onAnimationEnd(Animation anim) {
                        if (view != null) {
                            view.setVisibility(visibility);
                        }
                    }
                });
                if (view != null) {
                    view.startAnimation(anim);
                }
            }
            else if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }

    /**
     * Sets the text and icon for a banner; both views are left untouched when unread is 0 or less
     * or the type is at or beyond typeLimit. More than one unread gives the aggregate text with
     * the count, whatever the type; a single unread picks the text by type. Example: unread 3,
     * type 2 gives the aggregate text with 3 and the multiple icon.
     */
    public static void bindBanner(Context context, int unread, String message, int messageType, TextView viewBanner, ImageView viewIcon) {

        // default icon
        int resIcon = R.drawable.note_multiple;

        // only bind for unread messages of a known type
        if (unread <= 0 || messageType >= MessageConstants.MessageType.typeLimit) return;

        String banner = "";
        if (unread > 1) {
            banner = String.format(context.getResources().getString(R.string.banner_aggregate), unread);
            // Before KitKat the note19 set replaces each icon.
            resIcon = !MessengerUtils.isKitKatOrLater() ? R.drawable.note19_multiple : resIcon;
        } else {
            switch (messageType) {
                case 2:
                    banner = context.getResources().getString(R.string.banner_comment, message);
                    resIcon = MessengerUtils.isKitKatOrLater() ? R.drawable.note_comment : R.drawable.note19_comment;
                    break;

                case 3:
                    banner = context.getResources().getString(R.string.banner_love, message);
                    resIcon = MessengerUtils.isKitKatOrLater() ? R.drawable.note_love : R.drawable.note19_love;
                    break;

                case 4:
                    banner = context.getResources().getString(R.string.banner_friend_joined, message);
                    resIcon = MessengerUtils.isKitKatOrLater() ? R.drawable.note_join : R.drawable.note19_join;
                    break;

                // icon only, no banner text
                case 5:
                    // The banner stays empty, so the text view keeps whatever it showed before.
                    resIcon = !MessengerUtils.isKitKatOrLater() ? R.drawable.note19_multiple : resIcon;
                    break;

                default:
                    banner = context.getResources().getString(R.string.banner_new_message, message);
                    resIcon = !MessengerUtils.isKitKatOrLater() ? R.drawable.note19_multiple : resIcon;
            }
        }
        if (viewBanner != null && !TextUtils.isEmpty(banner)) {
            // Html.fromHtml lets the resource strings use HTML markup.
            viewBanner.setText(Html.fromHtml(banner));
        }

        // smaller text and a left margin before KitKat
        if (viewBanner != null && !MessengerUtils.isKitKatOrLater()) {
            viewBanner.setTextSize(14);
            // The cast needs the banner's parent to be a FrameLayout; any other layout throws
            // ClassCastException.
            FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) viewBanner.getLayoutParams();
            // 35 dp in pixels: at density 2.0 that is 70 px.
            layout.leftMargin = (int) (35 * context.getResources().getDisplayMetrics().density);
            viewBanner.setLayoutParams(layout);
        }
        if (viewIcon != null) {
            viewIcon.setImageResource(resIcon);
        }
    }

    /***
     * Hide the keyboard if it is visible
     * @param v The View requesting to hide the keyboard
     */
    public static void hideKeyboard(Context context, View v) {
        // A null view does nothing; the keyboard is hidden through the view's window token.
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /***
     * Show an alert dialog
     * @param c The context to instantiate the dialog with
     * @param title The title of the dialog (text or null)
     * @param message The dialog message (text or null)
     * @param positiveText The positive button text (text or null)
     * @param positiveListener The positive button listener (null if none)
     * @param negativeText The negative button text (text or null)
     * @param negativeListener The negative button listener (null if none)
     */
    public static void showAlertDialog(Context c, String title, String message, String positiveText, DialogInterface.OnClickListener positiveListener, String negativeText, DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }

        // A button is added only when both its text and its listener are given; the dialog is
        // shown even with no content.
        if (!TextUtils.isEmpty(positiveText) && positiveListener != null) {
            builder.setPositiveButton(positiveText, positiveListener);
        }

        if (!TextUtils.isEmpty(negativeText) && negativeListener != null) {
            builder.setNegativeButton(negativeText, negativeListener);
        }

        builder.show();
    }

    /***
     * Show the rate dialog once enough logins and time have passed,
     * at most once per app major version.
     */
    public static void maybeShowRateDialog(FragmentManager fm) {
        // Each call counts as one login.
        long currentTime = Calendar.getInstance().getTimeInMillis();
        long lastDay = Prefs.getLongPref("rate_last_day_milis", 0L);
        // no last day stored yet, store the current time
        if (lastDay <= 0) {
            // Only the first call stores it; the local lastDay stays 0 on that call, so that call
            // passes the time check below.
            Prefs.setLongPref("rate_last_day_milis", currentTime);
        }

        // count logins
        int lastLoginCount = Prefs.getIntegerPref("rate_last_login", 0);
        lastLoginCount = lastLoginCount + 1;
        Prefs.setIntegerPref("rate_last_login", lastLoginCount);

        int loginsNeeded = Integer.valueOf(Prefs.getStringPref("rate.login.count", String.valueOf(3L)));
        // Prefs hold seconds, and multiplying by 1000 gives milliseconds. Defaults are 3 logins
        // and 172800 s, which is 2 days.
        long logindays = Long.valueOf(Prefs.getStringPref("rate.login.interval", String.valueOf(172800L))) * 1000L;

        if (lastLoginCount >= loginsNeeded) {

            // Measured from the time stored on the first call, which the code here never updates.
            if ((currentTime - lastDay) >= logindays) {

                // -1 when never shown and 0 after a failed attempt; neither takes the interval
                // branch.
                long daysLogin = Prefs.getLongPref("rate_days_login",  -1);

                // the dialog was shown before
                if (daysLogin > 0) {

                    // time elapsed since then
                    long difference = currentTime - daysLogin;

                    // The default show interval is 864000 s, or 10 days. Example: shown 3 days ago
                    // gives a difference of 3 days, under 10, so the code stores daysLogin +
                    // difference, which equals currentTime, and returns. The stored time thus
                    // moves to now on each call inside the interval.
                    if (difference < Long.valueOf(Prefs.getStringPref("rate.show.interval", String.valueOf(864000L))) * 1000L) {
                        // show interval not yet passed, store the time and wait
                        daysLogin = daysLogin + difference;
                        Prefs.setLongPref("rate_days_login", daysLogin);
                        return;
                    }
                }

                int lastVersion = Prefs.getIntegerPref("rate_last_version", 0);
                int version = 1;
                try {
                    // Takes the first character of the version text, 3 here; on failure the
                    // version stays 1. Only one digit is read.
                    version = Integer.valueOf("3.2.4".substring(0, 1));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Shown only once per major version number.
                if (lastVersion != version) {

                    try {
                        RateDialog fragment = new RateDialog();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.add(fragment, "ratedialog");
                        // Allowing state loss lets the commit go through after the activity has
                        // saved its state, at the cost of losing the fragment on restore.
                        ft.commitAllowingStateLoss();

                        // remember when and for which version the dialog was shown
                        Prefs.setLongPref("rate_days_login", currentTime);
                        Prefs.setIntegerPref("rate_last_version", version);

                    } catch (Exception e) {
                        // Reset so a later call can try again: version 0 differs from any real
                        // version, and daysLogin 0 skips the interval check.
                        Prefs.setLongPref("rate_days_login",  0L);
                        Prefs.setIntegerPref("rate_last_version", 0);
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Null-safe clearFocus.
     */
    public static void clearViewFocus(View v) {
        if (v != null) {
            v.clearFocus();
        }
    }

    public static void moveCursorToEnd(EditText et) {
        // Puts the caret after the last character; a null EditText or empty text is skipped.
        if (et != null && !TextUtils.isEmpty(et.getText().toString())) {
            et.setSelection(et.getText().length());
        }
    }

    public static void showKeyboard(Context context, View v) {
        // v is passed on as given, without a null check.
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, 0);
    }
}
