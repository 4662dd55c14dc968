/*
 * Builds the bubble in onCreateView, showing one of two arrows, then places its window in onStart
 * from the anchor's position on screen. setTip must be called before the dialog is shown: without
 * a tip the bubble has no text or arrow and keeps the default window position. Every dismissal, by
 * tap or otherwise, reaches the dismiss callback.
 */
package com.brimevan.android.views;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevan.android.R;
import com.brimevan.android.interfaces.Dismissible;
import com.brimevan.android.models.TipType;

/**
 * A first-run tip bubble beside its anchor view. The tip's badgeResId is the arrow side (Gravity.TOP
 * puts the bubble below the anchor) and iconResId the arrow's horizontal gravity. A tap dismisses it.
 */
public class TipDialog extends DialogFragment {
    private TipType tip;
    private Dismissible dismissCallback;

    public TipDialog() {
        super();
    }

    public void setTip(TipType tip) {
        this.tip = tip;
    }

    public void setDismissCallback(Dismissible dismissCallback) {
        this.dismissCallback = dismissCallback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A transparent window background leaves only the bubble from the layout visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));

        View v = inflater.inflate(R.layout.dialog_tip, container, false);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        if (tip != null) {
            ((TextView) v.findViewById(R.id.tv_tip)).setText(tip.textResId);
            // A bubble below the anchor uses the top arrow, pointing up at it; one above uses the
            // bottom arrow.
            View arrow = v.findViewById(isBelowAnchor() ? R.id.tv_tip_arrow_top : R.id.tv_tip_arrow_bottom);
            ((LinearLayout.LayoutParams) arrow.getLayoutParams()).gravity = horizontalGravity();
            arrow.setVisibility(View.VISIBLE);
        }
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Without an anchor or a dialog there is nothing to place against, and the window keeps
        // its default position.
        if (tip == null || tip.anchorView == null || getDialog() == null) return;

        View anchor = tip.anchorView;
        View root = anchor.getRootView();
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);

        Window window = getDialog().getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        int horizontal = horizontalGravity();
        // The vertical gravity picks the edge y counts from: the top when the bubble sits below
        // the anchor, the bottom when it sits above.
        wlp.gravity = horizontal | (isBelowAnchor() ? Gravity.TOP : Gravity.BOTTOM);
        // With a 1920 px tall root and an anchor at top 1500, 100 px tall, y is 1600 below the
        // anchor, or 420 from the bottom edge above it.
        wlp.y = isBelowAnchor() ? location[1] + anchor.getHeight() : root.getHeight() - location[1];
        if (horizontal == Gravity.LEFT) {
            wlp.x = location[0];
        } else if (horizontal == Gravity.RIGHT) {
            // Distance from the right edge to the anchor's right edge: anchor at x 800, 200 wide,
            // in a 1080 root gives 80.
            wlp.x = root.getWidth() - location[0] - anchor.getWidth();
        } else {
            // For centred gravity x is an offset from the screen centre: anchor at x 100, 200
            // wide, in a 1080 root gives 200 - 540 = -340.
            wlp.x = location[0] + anchor.getWidth() / 2 - root.getWidth() / 2;
        }
        wlp.windowAnimations = R.style.TipAnimation;
        // Drops the dim behind the dialog and lets the window use the whole screen, so the offsets
        // match the screen coordinates from getLocationOnScreen.
        wlp.flags = (wlp.flags & ~WindowManager.LayoutParams.FLAG_DIM_BEHIND) | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        window.setAttributes(wlp);
    }

    private boolean isBelowAnchor() {
        return tip.badgeResId == Gravity.TOP;
    }

    private int horizontalGravity() {
        // Only the horizontal bits are kept; a tip without any gets a centred bubble.
        int gravity = tip.iconResId & Gravity.HORIZONTAL_GRAVITY_MASK;
        return gravity != 0 ? gravity : Gravity.CENTER_HORIZONTAL;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Lets TipManager show the next tip
        if (dismissCallback != null)
            dismissCallback.dismiss();
    }
}
