package com.rallevex.mymedical;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Imports rows of spreadsheet cells as tests saved into the local database.
 * 
 * <p>The data structure assumed by this class is:
 * 
 * <ul>
 * <li>Blocks of rows are separated by blank rows</li>
 * <li>A block starts with a row of one or two cells holding the test name
 * and group</li>
 * <li>The next row names the fields; the date and note columns are
 * recognized by their names</li>
 * <li>All following rows of the block are rows of values</li>
 * </ul>
 */
public final class SpreadsheetImporter {

    /**
     * Stored as the record_id of every test row this importer inserts.
     */
    private long recordId;

    /**
     * Counts across all calls to importRows on this instance and is never reset.
     */
    private int insertedCount;


    public SpreadsheetImporter(long recordId) {
        this.insertedCount = 0;
        this.recordId = recordId;
    }

    /**
     * Reads rows until the reader is exhausted and inserts the tests found
     * into the database.
     * @param rows The source of rows.
     * @return The number of tests inserted by this importer.
     * @throws IOException If reading a row fails.
     */
    final int importRows(CsvReader rows) throws IOException {
        LocalStoreDatabase localStoreHelper = LocalStoreDatabase.getInstance();
        SQLiteDatabase db = localStoreHelper.getWritableDatabase();
        int colDate, colNote;
        TestIdentity currentIdentity = new TestIdentity(null, null);
        colDate = colNote = -1;
        // Runs until readNext returns null. Each row's meaning depends on the state left by
        // earlier rows in the same block.
        for (String rawValues[] = null; (rawValues = rows.readNext()) != null; ) {

            List<String> values = new ArrayList<String>(rawValues.length);

            // trim the cells, dropping null cells and trailing empty ones
            for (int i = rawValues.length - 1; i >= 0; --i) {
                if (rawValues[i] != null == false) {
                    continue;
                }
                String trimmed = rawValues[i].trim();
                if (trimmed.length() > 0 || values.size() > 0) {
                    values.add(0, trimmed);
                }
            }

            // A blank row ends the block, so the next non-blank row is read as a new identity.
            if (values.size() == 0) {
                currentIdentity = new TestIdentity(null, null);
                colDate = colNote = -1;
                continue;
            }

            // While no name is set, every row is treated as an identity row. A row of three or
            // more cells, or one whose first cell is empty, leaves the name null, so the following
            // row is tried as an identity again.
            if (currentIdentity.getName() == null) {

                // expect an identity -- one or two columns only
                if (values.size() < 3) {

                    // split name and group, turning missing group into the
                    // "other" group
                    if (values.get(0).length() > 0) {
                        currentIdentity.setName(values.get(0));
                    }
                    if (values.size() > 1 && values.get(1).length() > 0) {
                        currentIdentity.setGroup(values.get(1));
                    } else {
                        currentIdentity.setGroup(ResourceUtils
                                .getString(R.string.other));
                    }
                }
            } else if (currentIdentity.getFieldCount() == 0) {

                // build field names and schema
                for (int i = 0; i < values.size(); ++i) {

                    // these are the fixed, non-test columns
                    if (values.get(i).equals(ResourceUtils.getString(
                            R.string.date))) {

                        colDate = i;
                        continue;
                    }
                    if (values.get(i).equals(ResourceUtils.getString(
                            R.string.note))) {

                        colNote = i;
                        continue;
                    }

                    // use field index if field is empty
                    if (values.get(i).length() == 0) {
                        currentIdentity
                                .addEmptyField(ResourceUtils
                                        .getResources()
                                        .getString(
                                                R.string.field_index, 
                                                i));
                        continue;
                    }

                    // otherwise use full value of field cell
                    currentIdentity.addEmptyField(values.get(i));
                }

                currentIdentity.cleanFields();
                String schema = null;
                try {
                    schema = currentIdentity.toJson().toString();
                } catch (JSONException ignored) {
                }
                
                // check for an existing identity and insert if one does not
                // yet exist
                String query = "SELECT _id FROM TestIdentity "
                            + "WHERE testName = ? AND testGroup = ? "
                                    + "AND testSchema = ? "
                            + "LIMIT 1";
                // Reuses an identity with the same name, group and schema, so importing the same
                // block twice does not duplicate the identity.
                Cursor cur = db.rawQuery(
                        query,
                        new String[] { currentIdentity.getName(), 
                                       currentIdentity.getGroup(), 
                                       schema });
                if (cur.moveToFirst()) {
                    currentIdentity.setIdentifier(cur.getLong(0));
                } else {
                    ContentValues identityData = new ContentValues();
                    identityData.put("testName", currentIdentity.getName());
                    identityData.put("testGroup", currentIdentity.getGroup());
                    identityData.put("testSchema", schema);
                    // SQLiteDatabase.insert returns -1 on failure. That fails the check below, so
                    // all value rows of this block are skipped.
                    currentIdentity.setIdentifier(
                            db.insert(
                                    "TestIdentity", 
                                    null, 
                                    identityData));
                }
                cur.close();

            } else if (currentIdentity.getIdentifier() >= 0) {
                List<String> testValues = new ArrayList<String>();
                ContentValues data = new ContentValues();
                data.put("identity_id", 
                        currentIdentity.getIdentifier());
                data.put("record_id", recordId);

                // insert an actual test record
                int i = 0;
                for (String value : values) {
                    if (i == colDate) {
                        // A cell that no format can parse leaves testDate unset, and its text is
                        // not stored anywhere.
                        DateValue dateVal = parseDate(value);
                        if (dateVal != null) {
                            data.put("testDate", 
                                    dateVal.millis);
                            data.put("testDateElements", 
                                    dateVal.elements);
                        }
                    } else if (i == colNote) {
                        data.put("testNote", value);
                    } else {
                        testValues.add(value);
                    }
                    ++i;
                }

                // The remaining cells are stored in column order. There may be fewer of them than
                // fields, because trailing empty cells were dropped.
                data.put("testValues", new JSONArray(
                        testValues).toString());

                // This local shadows the recordId field. It holds the new row id, or -1 if the
                // insert failed.
                long recordId = db.insert(
                        "Test", 
                        null, 
                        data);
                if (recordId >= 0) {
                    ++insertedCount;
                }
            }
        }

        return insertedCount;
    }

    /**
     * Date-time formats are tried before date-only ones. DateFormat.parse(String) may stop before
     * the end of the text, so a date-only format could accept a date-time string and lose its
     * time. In the default locale, a match here sets elements to 2, while a date-only match keeps
     * 1.
     */
    private static DateValue parseDate(String value) {
        DateFormat[] dateTimeFormats = new DateFormat[] {
            DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG),
            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM),
            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM),
            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT),
            DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT),
            DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM),
        };
        DateValue dateVal = null;
        for (DateFormat f : dateTimeFormats) {
            if ((dateVal = parseDateWith(value, f)) != null) {
                dateVal.elements = 2;
                break;
            }
        }

        if (dateVal == null) {
            DateFormat[] dateFormats = new DateFormat[] {
                DateFormat.getDateInstance(DateFormat.LONG),
                DateFormat.getDateInstance(DateFormat.MEDIUM),
                DateFormat.getDateInstance(DateFormat.MEDIUM),
                DateFormat.getDateInstance(DateFormat.SHORT),
            };
            for (DateFormat f : dateFormats) {
                if ((dateVal = parseDateWith(value, f)) != null) {
                    break;
                }
            }
        }

        return dateVal;
    }

    /**
     * Returns null when this format rejects the text, so the caller can try the next format.
     */
    private static DateValue parseDateWith(String value, DateFormat format) {
        try {
            long millis = DateValue.toUtcOffsetMillis(
                    format.parse(value).getTime());
            return new DateValue(millis, 1);
        } catch (ParseException e) {
            /* do nothing */
        }

        return null;
    }

}
