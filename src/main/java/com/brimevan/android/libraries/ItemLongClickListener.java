/*
 * Starts a drag in a DynamicListView when one of its rows is long-pressed.
 */
package com.brimevan.android.libraries;

import android.view.View;
import android.widget.AdapterView;

import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;

public class ItemLongClickListener
implements AdapterView.OnItemLongClickListener
{
	private final DynamicListView listView;

	public ItemLongClickListener(DynamicListView listView)
	{
		this.listView = listView;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> listView, View view, int position, long id)
	{
		// The adapter position includes header views, so they are subtracted before startDragging.
		// Returning true consumes the long press even when there is no list.
		if (this.listView != null)
		{
			int offset = this.listView.getHeaderViewsCount();
			this.listView.startDragging(position - offset);
		}
		return true;
	}
}
