/*
 * Supplies the refill date field, title and description for prescription events. It also swaps in
 * a RefillDateAdapter for the list.
 */
package com.rallevex.mymedical;

import java.util.ArrayList;
import java.util.List;

/**
 * View/Edit prescription refill fragment
 *
 */
public final class PrescriptionsFragment extends EventItemFragment {

    @Override
    public ItemListAdapter createAdapter() {
        // super looks up the record's name for the event titles.
        super.createAdapter();
        // The adapter built by the superclass is discarded; only the side effect of that call is
        // kept.
        return new RefillDateAdapter(this, getItemType(), getRecordId());
    }

    @Override
    protected String getDateFieldName() {
        return "refillDate";
    }

    @Override
    protected String getTitle(final int cursorPosition) {
        final String drugName = ((EventListAdapter) getAdapter()).getEventField(
                cursorPosition, "drugName");

        String message = null;

        // Without a drug name there is no title, even when a contact name is set.
        if (drugName != null) {
            if (contactName != null) {
                message = ResourceUtils.getResources().getString(R.string.event_prescription_refill_name_patient,
                        drugName, contactName);
            }
            else {
                message = ResourceUtils.getResources().getString(R.string.event_prescription_refill_name, drugName);
            }
        }

        return message;
    }

    @Override
    protected String getDescription(final int cursorPosition) {
        final FieldValueProvider fieldDescriptors = getAdapter().getFieldDescriptors();
        final List<String> descList = new ArrayList<String>();

        final String[] fieldNames = new String[] {
                "refillNumber", "numberOfRefills", "prescribingPhysician", "pharmacy", "pharmacyPhone"
        };

        // Walks the fields in provider order, so description lines follow the field layout, not
        // the order of fieldNames.
        for (int i = 0, len = fieldDescriptors.getFieldCount(cursorPosition); i < len; i++) {
            final String fieldName = fieldDescriptors.getName(cursorPosition, i);

            if (ArrayUtils.contains(fieldNames, fieldName)) {
                final String fieldValue = ((EventListAdapter) getAdapter()).getEventField(
                        cursorPosition, fieldName);

                // Empty fields are skipped. Each kept field becomes one line of the form label:
                // value.
                if (fieldValue != null) {
                    final String fieldLabel =  fieldDescriptors.getLabel(cursorPosition, i);
                    descList.add(new StringBuilder(fieldLabel).append(": ").append(fieldValue).toString());
                }
            }
        }

        // Example: if only refillNumber 2 and a pharmacy are set, the result is two lines joined
        // by a newline. If none are set, the description is null.
        final String description = descList.size() > 0 ? ArrayUtils.join(
                descList.toArray(new String[0]), "\n") : null;
        return description;
    }
}
