/*
 * Carries a conversation id, a body and a count. Constructing one also sets SHOULD_RELOAD_MESSAGES
 * to true in the shared preferences.
 */
package com.brimevan.android.events;

import com.brimevan.android.libraries.Prefs;

public class MessageReloadRequest {
	public String conversationId;
	public String body;
	public Integer count;
			
	public MessageReloadRequest(String conversationId, String body, int count) {
		this.conversationId = conversationId;
		this.body = body;
		this.count = count;
		// commit writes the flag synchronously on the constructing thread.
		Prefs.getPrefs().edit().putBoolean("SHOULD_RELOAD_MESSAGES", true).commit();
    }
}
