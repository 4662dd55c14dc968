/*
 * Shows a short-lived banner at the top of the screen for incoming messages. newInstance stores
 * the contact name, unopened count, message type and message id as fragment arguments.
 * onCreateView reads them back, fills the banner through UiUtils.bindBanner and wires three exits:
 * the close area, a tap that opens the messages tab, and a timer. onActivityCreated later pins the
 * window to the top and sizes it to a status-bar strip plus one action bar. Every dismissal
 * reaches onDismiss, which tells the optional Dismissible owner.
 */
package com.brimevan.android.views;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.brimevan.android.MMApplication;
import com.brimevan.android.R;
import com.brimevan.android.activities.LibraryActivity;
import com.brimevan.android.interfaces.Dismissible;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.MessengerUtils;
import com.brimevan.android.libraries.Session;
import com.brimevan.android.libraries.UiUtils;

public class NotificationBannerDialog extends DialogFragment {
    /**
     * Assigned in onCreateView from the message-type argument.
     */
    public int count;
    /**
     * Read from the arguments in onCreateView and forwarded to LibraryActivity when the banner is
     * tapped.
     */
    public long messageId;
    /**
     * Optional; onDismiss checks it for null before calling it.
     */
    private Dismissible dismissCallback;

    public NotificationBannerDialog() {
        super();
    }

    /**
     * Values go into the arguments Bundle rather than fields, so they are still there if the
     * fragment is re-created by the framework.
     */
    public static NotificationBannerDialog newInstance(String contactName, int unopenedMessageCount, int messageType, long messageId) {
        NotificationBannerDialog f = new NotificationBannerDialog();
        Bundle args = new Bundle();
        args.putString(IntentConstants.extraContactName, contactName);
        args.putInt(IntentConstants.extraMessageCount, unopenedMessageCount);
        args.putInt(IntentConstants.extraMessageType, messageType);
        args.putLong(IntentConstants.extraMessageId, messageId);
        f.setArguments(args);
        return f;
    }

    public void setDismissCallback(Dismissible dismissCallback) {
        this.dismissCallback = dismissCallback;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The dialog can be null when the fragment is not shown as a dialog, so the window setup
        // is skipped then.
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            window.setGravity(Gravity.TOP);

            // A translucent status bar lets the banner draw over the status bar area from KitKat
            // on.
            if (MessengerUtils.isKitKatOrLater()) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
            WindowManager.LayoutParams wlp = window.getAttributes();

            // Allow clickable stuff
            if (MessengerUtils.canDrawOverlay(getContext())) {
                // The overlay window type is only used when overlay permission is granted:
                // TYPE_APPLICATION_OVERLAY from Android O, TYPE_PHONE before.
                wlp.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE;
            }

            // Get dynamic heights
            int rmcHeightDp = 25;
            float scale = getResources().getDisplayMetrics().density;
            // For example, at density 2.0 the 25dp strip is ceil(50) = 50px, and a 56dp action bar
            // resolves to 112px, so the window height becomes 162px.
            int offsetPixels = (int) Math.ceil(rmcHeightDp * scale);
            // A pixel fallback, used only when actionBarSize cannot be resolved from the theme.
            int navigationHeight = 50;

            // Initialise toolbar height
            TypedValue tv = new TypedValue();
            // The attribute is resolved against the application theme, not the dialog's style.
            if (MMApplication.getInstance().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
                navigationHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());

            // Set heights
            wlp.height = offsetPixels + navigationHeight;
            wlp.windowAnimations = R.style.DialogAnimation;
            wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
            wlp.gravity = Gravity.TOP;
            wlp.y = 0;
            // The edited attributes take effect only when they are passed back to the window here.
            window.setAttributes(wlp);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Removes the dialog title so the banner layout fills the window.
        setStyle(STYLE_NO_TITLE, R.style.NotificationDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // A transparent window background leaves only the inflated banner visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));

        final View v = inflater.inflate(R.layout.view_notification_banner, container, false);
        final RobotoTextView mRobotoTextView = (RobotoTextView) v.findViewById(R.id.nbv_title);
        final ImageView iv_cover = (ImageView) v.findViewById(R.id.iv_cover);

        String contactName = getArguments().getString(IntentConstants.extraContactName);
        int unopenedMessageCount = getArguments().getInt(IntentConstants.extraMessageCount, 0);
        int messageType = getArguments().getInt(IntentConstants.extraMessageType, 0);
        // count takes the message-type value here.
        count = messageType;
        messageId = getArguments().getLong(IntentConstants.extraMessageId);

        // bindBanner fills the title view and cover image from the count, contact name and type.
        UiUtils.bindBanner(getActivity(), unopenedMessageCount, contactName, messageType, mRobotoTextView, iv_cover);

        View popupButtonWrapper = v.findViewById(R.id.close_wrapper);
        popupButtonWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        /**
         * Launch the activity if the banner is clicked.
         */
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CLEAR_TOP brings an existing LibraryActivity forward, closing activities above
                // it, and the extras select the messages tab and the message to show.
                startActivity(new Intent(MMApplication.getInstance(), LibraryActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra(IntentConstants.extraPage, LibraryActivity.LibraryTab.MESSAGES)
                        .putExtra(IntentConstants.extraMessageId, messageId));
                dismiss();
            }
        });

        // Dismiss the dialog after a delay
        Handler dismissTimer = new Handler();
        // Auto-dismiss after Session.DEBOUNCE_MILLIS. By the time the timer fires, dismiss may
        // throw, for example after the host's state has been saved, so the exception is printed
        // and ignored.
        dismissTimer.postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }, Session.DEBOUNCE_MILLIS);

        // Lets touches outside the banner fall through to the windows behind it instead of being
        // consumed.
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        return v;
    }

    /**
     * Runs however the banner was closed: close area, banner tap or timer.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Notify its owner to take action
        if (dismissCallback != null)
            dismissCallback.dismiss();
    }
}
