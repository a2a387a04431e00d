package com.rallevex.mymedical;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import java.io.InputStream;

import org.json.JSONArray;

/**
 * Drug name field value provider that adds the prescription drug names from a raw resource
 *
 */
public final class DrugNameColumnSource extends FieldValueProvider {

    /**
     * Initializes an instance of FieldValueProvider using the specified context and table.
     *
     * @param context the context that the field value provider is being used within
     * @param table   the record source to use for fetching the values
     */
    public DrugNameColumnSource(final Context context, final RecordSource table) {
        super(context, table);
    }

    /**
     * Column 0 always offers a pick list, even when the base provider has no options for it.
     */
    @Override
    public boolean hasOptions(final int rowOffset, final int column) {
        if (column == 0) {
            return true;
        }
        else {
            return super.hasOptions(rowOffset, column);
        }
    }

    @Override
    public String[] getOptions(final int rowOffset, final int column) {
        final String[] options = super.getOptions(rowOffset, column);
        final String fieldName = getName(rowOffset, column);

        // Only the drugName field gets the bundled list; every other field returns the base
        // options unchanged.
        if (fieldName.equals("drugName")) {
            final Resources r = ResourceUtils.getResources();
            final InputStream resourceStream = r.openRawResource(R.raw.prescription_drugs);
            final JsonArrayReader reader = new JsonArrayReader(resourceStream);

            final JSONArray jsonOptions = reader.parseArray();

            String[] combinedOptions = options;

            if (jsonOptions != null) {
                final String[] moreOptions = new String[jsonOptions.length()];

                for (int i = 0, len = jsonOptions.length(); i < len; i++) {
                    moreOptions[i] = jsonOptions.optString(i);
                }

                // Base options come first, then the resource names, and getListBundle counts that
                // leading block as frozen rows. Example: 3 base options and 200 resource names
                // give 203 entries with FROZEN_ROW_COUNT 3.
                combinedOptions = new String[options.length + moreOptions.length];
                System.arraycopy(options, 0, combinedOptions, 0, options.length);
                System.arraycopy(moreOptions, 0, combinedOptions, options.length, moreOptions.length);
            }

            // The raw resource is opened and parsed again on every call for this field.
            FileUtils.closeQuietly(resourceStream);

            return combinedOptions;
        }
        else {
            return options;
        }
    }

    /**
     * Marks the list as indexed and reports how many leading rows come from the base provider;
     * null base options count as 0 frozen rows.
     */
    public Bundle getListBundle(final int rowOffset, final int column) {
        final String[] options = super.getOptions(rowOffset, column);

        final Bundle autoFillArgs = new Bundle();
        autoFillArgs.putBoolean("IS_LIST_INDEXED", true);
        autoFillArgs.putInt("FROZEN_ROW_COUNT", options == null ? 0 : options.length);
        return autoFillArgs;
    }
}
