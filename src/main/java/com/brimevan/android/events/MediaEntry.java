/*
 * Bundles a path, an int kind and a Media object into one public holder.
 */
package com.brimevan.android.events;

import com.brimevan.android.models.Media;

public class MediaEntry {
	public String path;
	public int kind;
	public Media media;

	public MediaEntry(String path, int kind, Media media) {
		this.path = path;
		this.kind = kind;
		this.media = media;
	}
}
