/*
 * Lists tip kinds, each tied to a string resource for its text, with chained setters that attach
 * an icon, a badge and an anchor view.
 */
package com.brimevan.android.models;

import android.view.View;

import com.brimevan.android.R;

public enum TipType {

    INBOX_SEND_MUSIC(R.string.tip_send),
    INBOX_ADD_TO_PLAYLIST(R.string.tip_add_to_playlist),
    INBOX_LOVE_IT(R.string.tip_love),
    INBOX_SHARE(R.string.tip_share),
    /**
     * Shares its text resource with INBOX_ADD_TO_PLAYLIST.
     */
    CREATE_ADD_TO_PLAYLIST(R.string.tip_add_to_playlist),
    CREATE_SEND_IT(R.string.tip_send_it),
    PREVIEW_EDIT_IMAGE(R.string.tip_edit),
    PREVIEW_ADD_TEXT(R.string.tip_add),
    PREVIEW_SEND_TO(R.string.tip_send_to);

    /**
     * Enum constants are single shared instances, so the with* setters change state seen by every
     * later use of the same constant until overwritten. iconResId and badgeResId stay 0 until set.
     */
    public int textResId;
    public int iconResId;
    public int badgeResId;

    /**
     * Keeps its view reference across all uses of the constant until replaced.
     */
    public View anchorView;

    TipType(int text) {
        textResId = text;
    }

    /**
     * Returns the same constant so calls can be chained, for example
     * withIconResId(a).withAnchorView(v).
     */
    public TipType withIconResId(int iconResId) {
        this.iconResId = iconResId;
        return this;
    }

    public TipType withAnchorView(View anchorView) {
        this.anchorView = anchorView;
        return this;
    }

    public TipType withBadgeResId(int badgeResId) {
        this.badgeResId = badgeResId;
        return this;
    }
}
