package com.rallevex.mymedical;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A cursor implementation that fakes columns for each test result value in a
 * JSON-formatted array, exposing an indexed column "__testValue__X" for each
 * value where X is the array index.
 * 
 */
public final class TestValuesCursor extends SQLiteCursor {

    /**
     * Shared by every cursor as the empty result, so callers must not add to the returned list.
     */
    private static final List<String> EMPTY_LIST = 
            new ArrayList<String>(0);
    /**
     * Keyed by row position. Each row's JSON is parsed once for this cursor and then reused for
     * every virtual column.
     */
    private SparseArray<List<String>> valueCache = 
            new SparseArray<List<String>>();

    public TestValuesCursor(
            SQLiteDatabase db,
            SQLiteCursorDriver driver,
            String editTable, 
            SQLiteQuery query) {

        super(db, driver, editTable, query);
    }

    /**
     * Used from API 11 on. TestCursorFactory picks the other constructor below that level.
     */
    @TargetApi(11)
    public TestValuesCursor(
            SQLiteCursorDriver driver,
            String editTable,
            SQLiteQuery query) {

        super(driver, editTable, query);
    }

    /**
     * Gets a specific column from the value JSON array.
     * 
     * @param index The desired column.
     * @return The column contents, or <code>null</code> if the column cannot be
     * found.
     */
    private String getTestValue(int index) {
        List<String> values = valueCache.get(getPosition());
        if (values == null) {
            values = getTestValues();
            valueCache.put(getPosition(), values);
        }

        // An index past the end of the stored array reads as null rather than failing.
        return index < values.size() ? values.get(index) : null;
    }
    
    /**
     * Gets all test values from JSON array.
     * 
     * @return A list of values, empty if the array does not exist or cannot
     * be parsed.
     */
    public final List<String> getTestValues() {
        // "testValues" lacks the virtual prefix, so the override below passes it straight to the
        // real columns.
        String jsonString = getString(getColumnIndex("testValues"));
        if (jsonString == null) {
            return EMPTY_LIST;
        }

        try {
            JSONArray jsonArray = new JSONArray(jsonString);

            int length = jsonArray.length();
            List<String> values = new ArrayList<String>(length);
            for (int i = 0; i < length; ++i) {
                // optString turns non-string elements into their string form.
                values.add(jsonArray.optString(i));
            }
            return values;
        } catch (JSONException e) {
            return EMPTY_LIST;
        }
    }

    // next several override methods delegate to values in the selected JSON
    // value list

    @Override
    public final int getColumnIndex(String columnName) {
        // The prefix is 13 characters long, and the length check requires a suffix after it. With
        // 5 real columns, "__testValue__2" maps to index 7, so virtual indexes start right after
        // the real ones.
        if (!columnName.startsWith("__testValue__") || columnName.length() <= 13) {
            return super.getColumnIndex(columnName);
        }

        String valueStr = columnName.substring(13);
        try {
            int valueNum = Integer.parseInt(valueStr);
            return valueNum + getColumnCount();
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                    "cannot parse test value column name: " + columnName);
        }
    }

    @Override
    public final String getColumnName(int columnIndex) {
        // Reverses getColumnIndex: with 5 real columns, index 7 gives "__testValue__2".
        int baseColCount = getColumnCount();
        return columnIndex >= baseColCount
                    ? columnNameForIndex(columnIndex - baseColCount)
                    : super.getColumnName(columnIndex);
    }

    @Override
    public final String getString(int columnIndex) {
        int baseColCount = getColumnCount();
        return columnIndex >= baseColCount 
                    ? getTestValue(columnIndex - baseColCount) 
                            : super.getString(columnIndex);
    }

    @Override
    public final byte[] getBlob(int columnIndex) {
        // Virtual columns have no blob form and read as null.
        return columnIndex >= getColumnCount() ? null
                : super.getBlob(columnIndex);
    }

    @Override
    public final double getDouble(int columnIndex) {
        // Virtual columns have no numeric form, so this and the getters below return 0 for them.
        return columnIndex >= getColumnCount() ? 0 : super
                .getDouble(columnIndex);
    }

    @Override
    public final float getFloat(int columnIndex) {
        return columnIndex >= getColumnCount() ? 0 : super
                .getFloat(columnIndex);
    }

    @Override
    public final int getInt(int columnIndex) {
        return columnIndex >= getColumnCount() ? 0 : super.getInt(columnIndex);
    }

    @Override
    public final long getLong(int columnIndex) {
        return columnIndex >= getColumnCount() ? 0 : super.getLong(columnIndex);
    }

    @Override
    public final short getShort(int columnIndex) {
        return columnIndex >= getColumnCount() ? 0 : super
                .getShort(columnIndex);
    }

    @Override
    public final boolean isNull(int columnIndex) {
        int baseColCount = getColumnCount();
        // A virtual column is null when the row has no testValues or when the index is past the
        // end of its array.
        return columnIndex >= baseColCount 
                    ? (super.isNull(getColumnIndex("testValues")) 
                                || getTestValue(columnIndex - baseColCount) 
                                        == null)
                    : super.isNull(columnIndex);
    }

    @TargetApi(11) 
    @Override
    public final int getType(int columnIndex) {
        return columnIndex >= getColumnCount() ? FIELD_TYPE_STRING
                : super.getType(columnIndex);
    }

    // following static methods are used for creating or converting to and 
    // from a list of test values and the equivalent list for queries

    public static String columnNameForIndex(int valueIndex) {
        return "__testValue__" + valueIndex;
    }

    /**
     * Returns null when none of the indexed keys is present. The counter counts present keys, not
     * nulls. Missing or null entries become "" so that later values keep their positions. For
     * example, with fieldCount 3 and keys 0 and 2 holding "a" and "c", the result is ["a","","c"].
     */
    private static String buildTestValuesJson(
            ContentValues data, 
            int fieldCount) {

        // first values must be in order, use indexed fields for jsonArray
        JSONArray jsonArray = new JSONArray();
        int nulls = 0;
        for (int valueIndex = 0; valueIndex < fieldCount; valueIndex++) {
            String fieldName = columnNameForIndex(valueIndex);
            String value = null;
            if (data.containsKey(fieldName)) {
                value = data.getAsString(fieldName);
                ++nulls;
            }
            if (value == null) {
                value = "";
            }
            jsonArray.put(value);
        }

        return nulls == 0 ? null : jsonArray.toString();
    }

    /**
     * Packs the value cells in a JSON array.
     * 
     * @param data The ContentValues that contains the data for the row.
     * @param fieldCount The field count of the test identity to which the row
     * belongs.
     */
    public static void packTestValues(ContentValues data, int fieldCount) {

        // When no indexed key is present, data is left unchanged.
        String jsonString = buildTestValuesJson(data, fieldCount);
        if (jsonString == null) {
            return;
        }

        data.put("testValues", jsonString);

        // clean out existing un-packed values
        for (int index = 0; index < fieldCount; ++index) {
            String columnName = columnNameForIndex(index);
            if (data.containsKey(columnName)) {
                data.remove(columnName);
            }
        }
    }

    /**
     * Converts a list of test values to a ContentValues object with
     * JSON-encoded values.
     * @param testValues The list of values.
     * @return The ContentValues object, or <code>null</code> if the list is
     * empty. 
     */
    public static ContentValues fromTestValues(List<String> testValues) {

        // An empty list yields no keys and therefore a null result.
        ContentValues data = new ContentValues();
        for (int i = 0, testValuesSize = testValues.size(); i < testValuesSize;
                ++i) {

            data.put(columnNameForIndex(i), testValues.get(i));
        }

        String jsonString = buildTestValuesJson(data, data.size());
        if (jsonString == null) {
            return null;
        }

        // Drops the indexed keys, leaving testValues as the only entry.
        data.clear();
        data.put("testValues", jsonString);
        return data;
    }

}
