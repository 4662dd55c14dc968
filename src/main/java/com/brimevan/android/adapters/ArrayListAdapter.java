/*
 * Keeps a list of comparable items behind a list-view adapter. The list given to the constructor
 * is used as is, and null gives a new empty ArrayList. Each method that changes the list
 * afterwards calls notifyDataSetChanged, which also notifies the wrapped adapter when one is set.
 * addItem re-sorts the list when sortOnAdd is true, while add at a position and swapItems put
 * items exactly where asked.
 */
package com.brimevan.android.adapters;

import android.widget.BaseAdapter;

import com.brimevan.android.libraries.StateListener;
import com.nhaarman.listviewanimations.util.Insertable;
import com.nhaarman.listviewanimations.util.Swappable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ArrayListAdapter<T extends Comparable> extends BaseAdapter implements StateListener, Insertable<T>, Swappable {

    private final List<T> items;
    // Adapter that is notified together with this one on data changes
    private BaseAdapter wrappedAdapter;
    protected boolean sortOnAdd = true;

    protected ArrayListAdapter() {
        this(null);
    }

    protected ArrayListAdapter(List<T> items) {
        if (items != null) {
            this.items = items;
        } else {
            this.items = new ArrayList<>();
        }
    }

    /**
     * Returns null instead of throwing for a position outside 0..size-1, so getItem also yields
     * null for such a position.
     */
    public T getItemAt(final int position) {
        if (items == null || position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    @Override
    public void swapItems(int positionOne, int positionTwo) {
        // List.set returns the element it replaced, so the old value at positionOne is held in
        // first and then written into positionTwo.
        T first = items.set(positionOne, getItemAt(positionTwo));
        items.set(positionTwo, first);
        notifyDataSetChanged();
    }

    @Override
    public void add(final int position, final T item) {
        items.add(position, item);
        notifyDataSetChanged();
    }

    public boolean addItem(final T item) {
        boolean notify = items.add(item);
        // Sorting by natural order after appending means the new item's final index is only known
        // afterwards; e.g. adding 2 to [1, 3] gives [1, 2, 3].
        if (sortOnAdd) {
            Collections.sort(items);
        }
        notifyDataSetChanged();
        return notify;
    }

    public T removeItemAt(final int index) {
        T temp = items.remove(index);
        notifyDataSetChanged();
        return temp;
    }

    /**
     * Returns the backing list itself, so changes made through it do not notify any adapter.
     */
    public List<T> getItems() {
        return items;
    }

    public boolean clearItems() {
        // Calling removeAll with the list itself empties it, and returns true only when the list
        // held at least one item.
        boolean notify = items.removeAll(items);
        notifyDataSetChanged();
        return notify;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(final int i) {
        return getItemAt(i);
    }

    @Override
    public long getItemId(final int i) {
        // Ids are the positions themselves, so an item's id changes whenever it moves.
        return i;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (wrappedAdapter != null) {
            wrappedAdapter.notifyDataSetChanged();
        }
    }
}
