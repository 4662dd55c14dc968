/*
 * Looks up a list row's child views by id once and keeps them in public fields, along with the
 * equalizer icon's background animation.
 */
package com.brimevan.android.libraries;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimevan.android.R;

public class ListItemViewHolder
{
	public ViewGroup rootView;
	public TextView indexView;
	public TextView primaryTextView;
	public TextView durationView;
	public ImageView equalizerIcon;
	public ImageView equalizerPausedIcon;
	public AnimationDrawable equalizerAnimation;

	public ListItemViewHolder(View view)
	{
		rootView = (ViewGroup) view.findViewById(R.id.artist_root_view);
        indexView = (TextView) view.findViewById(R.id.tv_index);
        primaryTextView = (TextView) view.findViewById(R.id.tv_primary);
        durationView = (TextView) view.findViewById(R.id.tv_duration);
        equalizerIcon = (ImageView) view.findViewById(R.id.iv_equ);
        equalizerPausedIcon = (ImageView) view.findViewById(R.id.iv_equ_paused);
        // The iv_equ view must exist and its background must be an AnimationDrawable; otherwise
        // this line throws and no holder is built.
        equalizerAnimation = (AnimationDrawable) equalizerIcon.getBackground();
	}
}
