/*
 * Shows a dialog for editing one field of a test identity, pre-filled from that field, and saves
 * the edits through FieldSaveListener when its button is pressed. newInstance stores the identity
 * and field index in the arguments. When an editor fragment is set or found, its identity is used
 * instead, so the edits change the identity the editor shows.
 */
package com.rallevex.mymedical;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public final class TestFieldDialogFragment extends BaseDialogFragment {

    /**
     * Set by the caller or found in onCreateDialog; FieldSaveListener notifies it after saving.
     */
    public TestEditorFragment editorFragment;

    public static TestFieldDialogFragment newInstance(TestIdentity identity, int fieldIndex) {
        Bundle args = new Bundle();
        args.putParcelable("identity", identity);
        // Fragment arguments are kept by the fragment manager, so these values survive the
        // dialog's re-creation.
        args.putInt("fieldIndex", fieldIndex);

        TestFieldDialogFragment fragment = new TestFieldDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A null parent is passed because the AlertDialog supplies the container when it sets the
        // view.
        View dialog = getActivity().getLayoutInflater().inflate(
                R.layout.test_field_dialog, null);
        builder.setView(dialog);

        // A dialog re-created with its activity finds the editor again and edits its identity.
        if (editorFragment == null)
            editorFragment = (TestEditorFragment) getFragmentManager().findFragmentById(R.id.test_editor_fragment);
        TestIdentity identity = editorFragment != null ? editorFragment.identity
                : (TestIdentity) getArguments().getParcelable("identity");
        int fieldIndex = getArguments().getInt("fieldIndex");

        EditText nameText = (EditText) dialog.findViewById(R.id.field_name_text);
        EditText rangeLowText = (EditText) dialog.findViewById(R.id.field_range_low_text);
        EditText rangeHighText = (EditText) dialog.findViewById(R.id.field_range_high_text);
        EditText unitsText = (EditText) dialog.findViewById(R.id.field_units_text);

        nameText.setText(identity.getFieldName(fieldIndex));
        Double rangeLow = identity.getRangeLow(fieldIndex);
        if (rangeLow != null)
            rangeLowText.setText(String.valueOf(rangeLow));
        Double rangeHigh = identity.getRangeHigh(fieldIndex);
        if (rangeHigh != null)
            rangeHighText.setText(String.valueOf(rangeHigh));
        String[] units = identity.getUnits(fieldIndex);
        // Units are joined with ", ", which FieldSaveListener splits on commas and trims, so
        // unchanged text saves the same list.
        if (units != null && units.length > 0)
            unitsText.setText(ArrayUtils.join(units, ", "));

        builder.setNeutralButton(R.string.ok, new FieldSaveListener(this, nameText, identity,
                fieldIndex, rangeLowText, rangeHighText, unitsText));

        return applyDialogStyle(builder.create());
    }

}
