/*
 * Lets SQLite queries return TestValuesCursor instances, so rows expose their JSON test values as
 * extra columns.
 */
package com.rallevex.mymedical;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.os.Build;

/**
 * Creates test value cursors, using the constructor that fits the platform
 * version.
 * 
 */
public final class TestCursorFactory
        implements SQLiteDatabase.CursorFactory {

    @Override
    public final Cursor newCursor(
            SQLiteDatabase db,
            SQLiteCursorDriver masterQuery, 
            String editTable, 
            SQLiteQuery query) {

        // Below Honeycomb (API 11) only the constructor taking the database exists; from API 11
        // on, the three-argument constructor is used.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB 
                   ? new TestValuesCursor(db, masterQuery, editTable, query) 
                   : new TestValuesCursor(masterQuery, editTable, query);
    }

}
