/*
 * Writes the field dialog's inputs back into one field of an identity when its button is pressed:
 * the name as typed, each range bound parsed as a number or cleared, and the units parsed from
 * comma-separated text. The identity is the object the dialog was built with, so the edits land
 * wherever that object is shared.
 */
package com.rallevex.mymedical;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

final class FieldSaveListener implements DialogInterface.OnClickListener {

    final TestFieldDialogFragment fragment;

    private final TestIdentity identity;

    private final EditText nameText;
    private final EditText rangeLowText;
    private final EditText rangeHighText;
    private final EditText unitsText;

    private final int fieldIndex;

    FieldSaveListener(TestFieldDialogFragment fragment, EditText nameText,
            TestIdentity identity, int fieldIndex, EditText rangeLowText,
            EditText rangeHighText, EditText unitsText) {

        this.fragment = fragment;
        this.nameText = nameText;
        this.identity = identity;
        this.fieldIndex = fieldIndex;
        this.rangeLowText = rangeLowText;
        this.rangeHighText = rangeHighText;
        this.unitsText = unitsText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String name = nameText.getText().toString();
        identity.setFieldName(name, fieldIndex);

        // Blank or non-numeric text makes Double.valueOf throw, which clears the bound instead of
        // keeping the old value.
        try {
            Double rangeLow = Double.valueOf(rangeLowText.getText().toString());
            identity.setRangeLow(rangeLow, fieldIndex);
        } catch (NumberFormatException ignored) {
            identity.setRangeLow(null, fieldIndex);
        }

        try {
            Double rangeHigh = Double.valueOf(rangeHighText.getText().toString());
            identity.setRangeHigh(rangeHigh, fieldIndex);
        } catch (NumberFormatException ignored) {
            identity.setRangeHigh(null, fieldIndex);
        }

        String unitsString = unitsText.getText().toString();
        List<String> unitsList = new ArrayList<String>();
        // Pieces are trimmed and empty ones dropped, so "mg, , g " becomes [mg, g].
        String [] unitKeys = unitsString.split(",");
        for (String unit : unitKeys) {
            unit = unit.trim();
            if (unit.length() > 0)
                unitsList.add(unit);
        }

        // No units at all is stored as null, not as an empty array.
        String[] units = null;
        if (unitsList.size() > 0)
            units = unitsList.toArray(new String[0]);
        identity.setUnits(units, fieldIndex);

        // The editor fragment is told only when the dialog has one.
        if (fragment.editorFragment != null)
            fragment.editorFragment.clearLastField();
    }

}
