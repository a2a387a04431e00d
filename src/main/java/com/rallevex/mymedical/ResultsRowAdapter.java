/*
 * Extends a record's field layout with the result fields of one test identity, placing them after
 * row 0 and shifting the base rows down. Each row-based query first asks isExtraRow. Identity rows
 * answer from the identity's field names and units. Other rows are mapped back to their base row
 * by toFieldIndex before the superclass answers.
 */
package com.rallevex.mymedical;

import android.content.Context;

public final class ResultsRowAdapter extends FieldValueProvider {

    TestIdentity identity;

    public ResultsRowAdapter(Context context, RecordSource table, TestIdentity identity) {
        super(context, table);
        this.identity = identity;
    }

    // Rows 1..fieldCount hold the identity's own result fields.
    final boolean isExtraRow(int rowPos) {
        return rowPos > 0 && rowPos <= identity.getFieldCount();
    }

    /**
     * With 3 identity fields, row 0 stays base row 0, rows 1 to 3 are identity fields, and row 4
     * maps back to base row 1.
     */
    private int toFieldIndex(int rowPos) {
        if (rowPos > identity.getFieldCount())
            rowPos -= identity.getFieldCount();
        return rowPos;
    }

    @Override
    public final int getFieldCount(int section) {
        // The section's total row count is its base rows plus one row per identity field.
        return super.getFieldCount(section) + identity.getFieldCount();
    }

    @Override
    public final String getName(int section, int rowPos) {
        // Identity rows are named by TestValuesCursor's column name for their field index, which
        // is rowPos minus one.
        return isExtraRow(rowPos) ?
                TestValuesCursor.columnNameForIndex(rowPos - 1) :
                super.getName(section, toFieldIndex(rowPos));
    }

    @Override
    public final String getLabel(int section, int rowPos) {
        return isExtraRow(rowPos) ?
                this.identity.getFieldName(rowPos - 1) :
                super.getLabel(section, toFieldIndex(rowPos));
    }

    @Override
    public final String getTableName(int section) {
        // The table name and the title both come from the identity's name.
        return identity.getName();
    }

    @Override
    public final String getTitle() {
        return identity.getName();
    }

    @Override
    public final boolean isHeader(int section, int rowPos) {
        return isExtraRow(rowPos) ? false : super.isHeader(section, toFieldIndex(rowPos));
    }

    @Override
    public final boolean isReference(int section, int rowPos) {
        // An identity row with a units list offers choices and is not a reference; an identity row
        // without units is a reference.
        return isExtraRow(rowPos) ?
                !hasOptions(section, rowPos) :
                super.isReference(section, toFieldIndex(rowPos));
    }

    @Override
    public final int getInputType(int section, int rowPos) {
        if (isExtraRow(rowPos)) {
            // A row with units uses input type code 64 and one without uses code 2, each converted
            // by toInputType.
            if (hasOptions(section, rowPos))
                return toInputType(64);
            return toInputType(2);
        }
        return super.getInputType(section, toFieldIndex(rowPos));
    }

    @Override
    public final boolean hasOptions(int section, int rowPos) {
        if (isExtraRow(rowPos)) {
            String[] units = identity.getUnits(rowPos - 1);
            // A null or empty units list means the row has no options.
            return units != null && units.length > 0;
        } else {
            return super.hasOptions(section, toFieldIndex(rowPos));
        }
    }

    @Override
    public final String[] getOptions(int section, int rowPos) {
        return isExtraRow(rowPos) ?
                identity.getUnits(rowPos - 1) :
                super.getOptions(section, toFieldIndex(rowPos));
    }

}
