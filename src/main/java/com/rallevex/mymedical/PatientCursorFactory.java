/*
 * Makes every query run through this factory return a PatientCursor, so its computed columns are
 * available to callers.
 */
package com.rallevex.mymedical;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.os.Build;

/**
 * Cursor factory for creating a custom cursor
 *
 */
public final class PatientCursorFactory implements SQLiteDatabase.CursorFactory {

    @Override
    public Cursor newCursor(final SQLiteDatabase db, final SQLiteCursorDriver driver,
            final String editTable, final SQLiteQuery query) {
        // Before Honeycomb only the constructor that takes the database exists. From API 11 on,
        // the driver-only constructor is used.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? new PatientCursor(db,
                driver, editTable, query) : new PatientCursor(driver, editTable, query);
    }
}
