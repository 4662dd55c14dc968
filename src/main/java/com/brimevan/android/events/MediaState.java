/*
 * Holds a Media together with its playing and muted flags, all in public fields.
 */
package com.brimevan.android.events;

import com.brimevan.android.models.Media;

public class MediaState {
	public Media media;
	public boolean playing, muted;

	public MediaState(Media media, boolean playing, boolean muted) {
		this.media = media;
		this.playing = playing;
		this.muted = muted;
	}
}
