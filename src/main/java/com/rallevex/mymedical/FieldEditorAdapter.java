/*
 * Lists a test identity's result fields, one row per field, with the field name and a summary of
 * its range and units. Each row's delete button removes its field from the identity and redraws
 * the list. Rows are recycled, so the button's listener is attached once at inflation, while its
 * tag, visibility and texts are reset on every bind.
 */
package com.rallevex.mymedical;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public final class FieldEditorAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private TestIdentity identity;

    public FieldEditorAdapter(Context context, TestIdentity identity) {
        this.context = context;
        this.identity = identity;
    }

    public final void setIdentity(TestIdentity identity) {
        // Only a different identity object triggers a redraw.
        if (this.identity != identity) {
            this.identity = identity;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return identity.getFieldCount();
    }

    @Override
    public Object getItem(int position) {
        // The item is just its position; rows read field data from the identity directly.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.field_list_row, parent, false);

            // One listener, this adapter, serves every row; onClick learns which field to remove
            // from the button's tag.
            row.findViewById(R.id.field_delete_button).setOnClickListener(this);
        }

        View deleteButton = row.findViewById(R.id.field_delete_button);
        // The tag is set again on each bind because a recycled row may have shown another
        // position.
        deleteButton.setTag(position);
        // The last row's button is hidden, so the last field cannot be deleted from this list.
        deleteButton.setVisibility(position == identity.getFieldCount() - 1 ? View.GONE : View.VISIBLE);

        ((TextView) row.findViewById(R.id.field_name_text)).setText(identity.getFieldName(position));

        Double rangeLow = identity.getRangeLow(position);
        Double rangeHigh = identity.getRangeHigh(position);
        StringBuilder attributes = new StringBuilder();
        // Both bounds give the range label and "low<separator>high"; a single bound gives the low
        // or high label with that value, printed by String.valueOf, so 5 shows as "5.0".
        if (rangeLow != null && rangeHigh != null) {
            attributes.append(ResourceUtils.getString(R.string.range)).append(": ")
                    .append(String.valueOf(rangeLow))
                    .append(ResourceUtils.getString(R.string.range_separator))
                    .append(String.valueOf(rangeHigh));
        } else if (rangeLow != null) {
            attributes.append(ResourceUtils.getString(R.string.low)).append(": ")
                    .append(String.valueOf(rangeLow));
        } else if (rangeHigh != null) {
            attributes.append(ResourceUtils.getString(R.string.high)).append(": ")
                    .append(String.valueOf(rangeHigh));
        }

        String[] units = identity.getUnits(position);
        if (units != null) {
            String unitsString = ArrayUtils.join(units, ", ");
            // Units get "; " and the units label only after range text; with no bounds the joined
            // units stand alone, e.g. "mg, g".
            if (attributes.length() > 0)
                attributes.append("; ").append(ResourceUtils.getString(R.string.units)).append(": ");
            attributes.append(unitsString);
        }

        ((TextView) row.findViewById(R.id.field_attributes_text)).setText(attributes.toString());

        return row;
    }

    @Override
    public void onClick(View v) {
        // The tag was set from an int position, so it unboxes to the index of the field to remove.
        identity.removeField((Integer) v.getTag());
        notifyDataSetChanged();
    }

}
