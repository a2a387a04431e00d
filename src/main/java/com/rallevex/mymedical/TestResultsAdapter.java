/*
 * Stores and shows the result rows of one test identity in a record, querying by record and
 * identity id and tagging new rows with that id. Field labels and unit options come from a
 * ResultsRowAdapter, and writes pass through TestValuesCursor.packTestValues. Typed values are
 * reformatted with the chosen unit before they are stored. Each identity field shown in a row is
 * colored by whether it lies within the field's range.
 */
package com.rallevex.mymedical;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.widget.TextView;

/**
 * Cursor adapter for the results of one test identity within one record. Each result field is
 * stored under its TestValuesCursor column name.
 */
public final class TestResultsAdapter extends MediaListAdapter {

    private final TestIdentity identity;
    /**
     * The id is copied at construction, so later changes to the identity's identifier do not alter
     * queries or new rows.
     */
    private final long identityId;

    public TestResultsAdapter(Fragment fragment, RecordSource table, long entityId,
            TestIdentity identity) {
        super(fragment, table, entityId);

        identityId = identity.getIdentifier();
        this.identity = identity;
    }

    @Override
    final FieldValueProvider createFieldDescriptors() {
        // bindRow later casts fieldDescriptors to this type.
        return new ResultsRowAdapter(fragment.getActivity(), table, identity);
    }

    @Override
    public final Cursor queryCursor() {
        return LocalStoreDatabase.getInstance().queryTestsForRecord(entityId, identityId, false);
    }

    @Override
    public final ContentValues createTempRow() {
        ContentValues temp = super.createTempRow();
        // The identity id links a new row to this test type so that queryCursor finds it.
        temp.put("identity_id", identityId);
        return temp;
    }

    @Override
    public final long insertItem(ContentValues restrictedValues) {
        // New rows are packed with the identity's field count before the superclass inserts them.
        TestValuesCursor.packTestValues(restrictedValues, identity.getFieldCount());
        return super.insertItem(restrictedValues);
    }

    @Override
    public final void updateItem(ContentValues restrictedValues, Cursor adapterItem) {
        int fieldCount = identity.getFieldCount();

        // Counts how many of the identity's fields this update touches; when it touches none, the
        // values reach the superclass unpacked.
        int partialCount = 0;
        for (int fieldIndex = 0; fieldIndex < fieldCount; fieldIndex++) {
            String fieldKey = TestValuesCursor.columnNameForIndex(fieldIndex);
            if (restrictedValues.containsKey(fieldKey))
                partialCount++;
        }

        // A partial update is completed with the stored values of the other fields.
        if (partialCount > 0) {
            for (int fieldIndex = 0; fieldIndex < fieldCount; fieldIndex++) {
                String field = TestValuesCursor.columnNameForIndex(fieldIndex);
                if (!restrictedValues.containsKey(field)) {
                    String oldValue = adapterItem.getString(adapterItem.getColumnIndex(field));
                    // A stored null is not copied, so that field stays absent from the values.
                    if (oldValue != null)
                        restrictedValues.put(field, oldValue);
                }
            }

            TestValuesCursor.packTestValues(restrictedValues, fieldCount);
        }

        super.updateItem(restrictedValues, adapterItem);
    }

    @Override
    public final void bindRow(final int rowID, ItemView rowView) {
        super.bindRow(rowID, rowView);

        ResultsRowAdapter adapter = (ResultsRowAdapter) fieldDescriptors;
        // The count is taken with rowID as the section and covers the base rows plus one per
        // identity field.
        int count = adapter.getFieldCount(rowID);
        for (int i = 0; i < count; i++) {
            String value = getDisplayValue(rowID, i);
            // Text that does not parse as a number gives null and is never flagged.
            Float floatValue = MeasurementFormatter.parseFloat(value);

            boolean outOfRange = false;
            if (floatValue != null) {
                double fieldValue = floatValue.floatValue();
                // Only identity rows, positions 1 up to the field count, are checked, and position
                // i reads the bounds of field i minus one.
                if (adapter.isExtraRow(i)) {
                    int fieldIndex = i - 1;
                    Double rangeLow = adapter.identity.getRangeLow(fieldIndex);
                    Double rangeHigh = adapter.identity.getRangeHigh(fieldIndex);
                    // A missing bound is not checked; with low 3.5 and high 5.0, a value of 5.2 is
                    // flagged and 3.5 is not.
                    outOfRange = (rangeLow != null && fieldValue < rangeLow)
                            || (rangeHigh != null && fieldValue > rangeHigh);
                }
            }

            TextView vv = rowView.getValueView(i);
            vv.setTextColor(outOfRange ?
                    ResourceUtils.getResources().getColor(R.color.test_result_outside_range_highlight) :
                    Color.BLACK);
        }
    }

    private static String formatCompoundUnits(String value, String singleUnit, String subUnit,
            boolean addSpaces) {

        String space = (addSpaces ? " " : "");
        // Splitting on runs of non-word characters makes "5 11" and an already formatted 5'11"
        // both give ["5", "11"], so they reformat alike.
        String[] split = value.split("\\W+");
        // One part gets the main unit, and two parts also get the sub-unit; feet and inches use no
        // spaces, so "5 11" becomes 5'11", and three or more parts are left as typed.
        if (split.length == 1 || split.length == 2) {
            value = split[0] + space + singleUnit;
        }
        if (split.length == 2) {
            value += space + split[1] + space + subUnit;
        }

        return value;
    }

    @Override
    protected final void setValueAndStore(TextView view, int rowID, int fieldIndex, String unit) {
        String value = view.getText().toString();
        value = formatValueWithUnit(value, unit);
        // The typed text is replaced by its unit-formatted form before the superclass stores it.
        super.setValueAndStore(view, rowID, fieldIndex, value);
    }

    protected static String formatValueWithUnit(String value, String unit) {
        // Compound units are recognized by comparing with the localized abbreviations; any other
        // unit replaces the previous unit suffix.
        if (unit.equals(ResourceUtils.getString(R.string.feet_inches_abbrev))) {
            value = formatCompoundUnits(value, "'", "\"", false);
        } else if (unit.equals(ResourceUtils.getString(R.string.stones_pounds_abbrev))) {
            value = formatCompoundUnits(value,
                    ResourceUtils.getString(R.string.stones_abbrev),
                    ResourceUtils.getString(R.string.pounds_abbrev),
                    true);
        } else if (unit.equals(ResourceUtils.getString(R.string.pounds_ounces_abbrev))) {
            value = formatCompoundUnits(value,
                    ResourceUtils.getString(R.string.pounds_abbrev),
                    ResourceUtils.getString(R.string.ounces_abbrev),
                    true);
        } else {
            // Every unit except the percentage one is set off by a leading space.
            if (!unit.equals(ResourceUtils.getString(R.string.percentage_unit)))
                unit = " " + unit;

            // Strip the previous unit before appending the new one.
            String ot = ResourceUtils.getString(R.string.percentage_unit);
            int otLastCharPos = 0;
            if (value.endsWith(ot)) {
                otLastCharPos = ot.length();
            } else {
                // Otherwise everything from the last space onward is taken as the old unit, so
                // "120 mg" with unit "kg" becomes "120" plus " kg", while "120" with no space
                // keeps all its text.
                int spacePos = value.lastIndexOf(' ');
                if (spacePos >= 0)
                    otLastCharPos = value.length() - spacePos;
            }
            value = value.substring(0, value.length() - otLastCharPos) + unit;
        }
        // Trimming drops the leading space when the value part was empty.
        return value.trim();
    }

}
