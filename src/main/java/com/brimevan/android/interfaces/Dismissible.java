/*
 * Single-method callback that DialogQueue and TipManager register on their dialogs.
 */
package com.brimevan.android.interfaces;

public interface Dismissible {
	public abstract void dismiss();
}
