/*
 * SQLiteCursorLoader that runs the given query and arguments through the helper and carries a tag
 * object set by the caller, which the loader itself never reads.
 */
package com.brimevan.android.libraries;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import com.commonsware.cwac.loaderex.SQLiteCursorLoader;

public class DataCursorLoader extends SQLiteCursorLoader {
    private Object tag;

    public DataCursorLoader(Context cntxt, SQLiteOpenHelper sqlOpenHelper, String query, String[] args) {
        super(cntxt, sqlOpenHelper, query, args);
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
