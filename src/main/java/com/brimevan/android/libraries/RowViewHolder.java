/*
 * Looks up one list row's child views once by resource ID and keeps them in public fields, along
 * with the equalizer image's background animation. The passed view must contain iv_equ with an
 * AnimationDrawable background; other IDs may be absent and leave their fields null.
 */
package com.brimevan.android.libraries;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevan.android.R;

public class RowViewHolder {
    public ViewGroup rootView;
    public LinearLayout rootLine;
    public ImageView dragAndDropTouchView;
    public ImageView coverImage;
    public ImageView specialCoverImage;
    public TextView primaryText;
    public TextView secondaryText;
    public ImageView equalizerImage;
    public ImageView equalizerPausedImage;
    public ImageView addToPlaylistImage;
    public AnimationDrawable equalizerAnimation;
    public TextView viewMoreText;

    /**
     * findViewById also checks the passed view itself, so the rootView field can be the argument
     * when its own ID is root_view.
     */
    public RowViewHolder(View rootView) {
        this.rootView = (ViewGroup) rootView.findViewById(R.id.root_view);
        this.rootLine = (LinearLayout) rootView.findViewById(R.id.root_line);
        this.dragAndDropTouchView = (ImageView) rootView.findViewById(R.id.draganddrop_touchview);
        this.coverImage = (ImageView) rootView.findViewById(R.id.iv_cover);
        this.specialCoverImage = (ImageView) rootView.findViewById(R.id.iv_special_cover);
        this.primaryText = (TextView) rootView.findViewById(R.id.tv_primary);
        this.viewMoreText = (TextView) rootView.findViewById(R.id.tv_view_more);
        this.secondaryText = (TextView) rootView.findViewById(R.id.tv_secondary);
        this.equalizerImage = (ImageView) rootView.findViewById(R.id.iv_equ);
        this.equalizerPausedImage = (ImageView) rootView.findViewById(R.id.iv_equ_paused);
        this.addToPlaylistImage = (ImageView) rootView.findViewById(R.id.iv_add_to_playlist);

        // Dereferenced without a null check, so a layout lacking iv_equ throws
        // NullPointerException here. A background that is not an AnimationDrawable throws
        // ClassCastException.
        this.equalizerAnimation = (AnimationDrawable) this.equalizerImage.getBackground();
    }
}
