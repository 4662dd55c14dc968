/*
 * Holds upload settings: a private enabled flag read only through isEnabled, plus a public
 * priority, default id, title and timestamp.
 */
package com.brimevan.android.events;

import com.brimevan.android.libraries.MessageConstants;

public class UploadState {
	private boolean enabled;
	
	public int priority;
	public int defaultId;
	public String title;
	public long timestamp;
	
	public UploadState() {
		this(false);
	}
	
	/**
	 * The shorter constructors leave priority at 0, defaultId at MessageType.TEXT, title null and
	 * timestamp 0.
	 */
	public UploadState(boolean enabled) {
		this.enabled = enabled;
		this.priority = 0;
		this.defaultId = MessageConstants.MessageType.TEXT;
	}
	
	public UploadState(boolean enabled, int priority, String title, int defaultId, long timestamp) {
		this.enabled = enabled;
		this.priority = priority;
		this.title = title;
		this.defaultId = defaultId;
		this.timestamp = timestamp;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
}
