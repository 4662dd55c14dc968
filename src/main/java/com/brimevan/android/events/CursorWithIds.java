/*
 * Pairs a Cursor with a set of string ids, storing both references as given.
 */
package com.brimevan.android.events;

import android.database.Cursor;

import java.util.HashSet;

public class CursorWithIds {
	public HashSet<String> ids;
	public Cursor cursor;
		
	public CursorWithIds(HashSet<String> ids, Cursor cursor) {
		this.ids = ids;
		this.cursor = cursor;
	}
}
