/*
 * Extends an SQLite cursor with three computed, read-only columns placed just past the real ones.
 * Two give yes/no text for isOrganDonor and hasKnownAllergies, and the third gives a BMI from
 * height and weight. getColumnIndex, getColumnName, getString, isNull and getType all agree on the
 * same slots (getColumnCount, +1 and +2), so callers can read them like stored columns. The static
 * helpers reverse this before saving: stripDerivedColumns drops the BMI and turns yes/no text back
 * into 1 or 0.
 */
package com.rallevex.mymedical;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

/**
 * Calculated fields cursor
 *
 */
public final class PatientCursor extends SQLiteCursor {

    public PatientCursor(final SQLiteDatabase db, final SQLiteCursorDriver driver,
            final String editTable, final SQLiteQuery query) {
        super(db, driver, editTable, query);
    }

    @TargetApi(11)
    public PatientCursor(final SQLiteCursorDriver driver, final String editTable,
            final SQLiteQuery query) {
        super(driver, editTable, query);
    }

    @Override
    public int getColumnIndex(final String columnName) {
        int index;

        // Example: with 10 real columns, the three computed names map to 10, 11 and 12.
        // getColumnCount isn't raised, so loops bounded by it never reach them.
        if (columnName.equals("isOrganDonorYesNoValue")) {
            index = getColumnCount();
        }
        else if (columnName.equals("hasKnownAllergiesYesNoValue")) {
            index = getColumnCount() + 1;
        }
        else if (columnName.equals("bmi")) {
            index = getColumnCount() + 2;
        }
        else {
            index = super.getColumnIndex(columnName);
        }

        return index;
    }

    @Override
    public String getColumnName(final int columnIndex) {
        String columnName;
        final int index1 = getColumnCount();
        final int index2 = index1 + 1;
        final int index3 = index1 + 2;

        if (columnIndex == index1) {
            columnName = "isOrganDonorYesNoValue";
        }
        else if (columnIndex == index2) {
            columnName = "hasKnownAllergiesYesNoValue";
        }
        else if (columnIndex == index3) {
            columnName = "bmi";
        }
        else {
            columnName = super.getColumnName(columnIndex);
        }

        return columnName;
    }

    private static String getYesNoText(final int expr) {
        // Any positive stored value reads as yes; zero and negative values read as no.
        final int textId = expr >  0 ? R.string.yes : R.string.no;
        return ResourceUtils.getString(textId);
    }

    @Override
    public String getString(final int columnIndex) {
        String value;
        final int index1 = getColumnCount();
        final int index2 = index1 + 1;
        final int index3 = index1 + 2;

        if (columnIndex == index1) {
            // The text is derived from the stored flag column, which is looked up by name on each
            // call.
            value = getYesNoText(getInt(getColumnIndex("isOrganDonor")));
        }
        else if (columnIndex == index2) {
            value = getYesNoText(getInt(getColumnIndex("hasKnownAllergies")));
        }
        else if (columnIndex == index3) {
            final String height = getString(getColumnIndex("height"));
            final String weight = getString(getColumnIndex("weight"));
            // Height and weight are read as strings and handed to the formatter, which produces
            // the BMI text.
            value = MeasurementFormatter.computeBmi(height, weight);
        }
        else {
            value = super.getString(columnIndex);
        }

        return value;
    }

    @Override
    public boolean isNull(final int columnIndex) {
        boolean isNull;
        int index = columnIndex;

        final int count = getColumnCount();
        final int index1 = count;
        final int index2 = index1 + 1;

        // yes/no columns are null when their source columns are
        for (;;) {
            // Redirects a computed yes/no index to its source column. The loop ends at the else
            // once the index is a real column.
            if (index == index1) {
                index = getColumnIndex("isOrganDonor");
            }
            else if (index == index2) {
                index = getColumnIndex("hasKnownAllergies");
            }
            else {
                break;
            }
        }

        final int index3 = count + 2;

        // BMI counts as null when either input is null or the formatter returns no text.
        if (index == index3) {
            isNull = isNull(getColumnIndex("height")) || isNull(getColumnIndex("weight"))
                    || getString(index) == null;
        }
        else if (super.getCount() == 0) {
            isNull = true;
        }
        else {
            isNull = super.isNull(index);
        }

        return isNull;
    }

    @TargetApi(11)
    @Override
    public int getType(final int columnIndex) {
        // All computed columns report a string type; indexes below the real count keep their
        // stored type.
        if (columnIndex >= getColumnCount()) {
            return Cursor.FIELD_TYPE_STRING;
        }
        else {
            return super.getType(columnIndex);
        }
    }

    private static void convertYesNo(final ContentValues values, final String column) {
        // Example: isOrganDonorYesNoValue holding the localized yes text becomes isOrganDonor 1,
        // any other text becomes 0, and null stays null. The text key is then removed, so only the
        // real column is written.
        final String valueColumn = new StringBuilder(column).append("YesNoValue").toString();

        if (values.containsKey(valueColumn)) {
            final String value = values.getAsString(valueColumn);

            values.put(column, value != null ?
                    (value == null ? false : value.equals(ResourceUtils.getString(R.string.yes))) ? 1 : 0 : null);
            values.remove(valueColumn);
        }
    }

    /**
     * Call before writing cursor-derived values back to the table, since bmi only exists as a
     * computed column of this cursor.
     */
    public static void stripDerivedColumns(final ContentValues values) {
        values.remove("bmi");

        convertYesNo(values, "isOrganDonor");
        convertYesNo(values, "hasKnownAllergies");
    }

    public static void setPatientTitle(final ContentValues values, final String title) {
        final String name = values.getAsString("name");

        if (name != null) {
            // Only fills a title that is empty or still begins with the new-record text, so a
            // title the user set is kept. A null name leaves values unchanged.
            if (title == null || title.length() == 0 || title.startsWith(ResourceUtils.getString(R.string.new_record))) {
                final int firstSpaceIndex = name.indexOf(" ");
                String patientSummary;

                // Example: the name A B gives patientSummary A; a name without a space is used
                // whole.
                if (firstSpaceIndex >= 0) {
                    patientSummary = name.substring(0, firstSpaceIndex);
                }
                else {
                    patientSummary = name;
                }

                values.put("patientTitle", ResourceUtils.getResources()
                        .getString(R.string.info_with_name, patientSummary));
            }
        }
    }
}
