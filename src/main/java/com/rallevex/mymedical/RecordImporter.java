package com.rallevex.mymedical;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Base64;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Imports a record that has been exported in the HYX format.
 */
public final class RecordImporter extends RecordExporter {
    private InputStream input;

    /**
     * The current row that we're operating upon.
     */
    private Pair currentTable;

    /**
     * Cache of sqlite column names for the case of a valid table.
     */
    private Set validColumns;

    /**
     * Whether the record that we're importing already exists, and if we
     * should merge duplicates.
     */
    private boolean hasExistingRecord = false;

    /**
     * Whether a single match candidate is taken as the existing record
     * without any further checks.
     */
    private boolean preferSingleMatch;

    /**
     * Possible record ids that should be searched for matches. Can be null.
     */
    private ArrayList matchCandidates;

    /**
     * The record id associated with the patient. Once determined, it's used
     * for the rest of the record to associate every row with the one patient.
     */
    private long recordId = NO_RECORD_ID;
    /**
     * Sentinel for no record yet. It equals what SQLiteDatabase.insert returns on failure.
     */
    private static long NO_RECORD_ID = -1;

    /**
     * Mapping of test identity keys (encoded as testName///testGroup///schema)
     * to TestIdentity row _id values.
     */
    private Map testIdentityIds = new HashMap();

    /**
     * Mapping of filerep filenames to their FileRep row _ids.
     */
    private Map filerepIds = new HashMap();

    /**
     * Pending joins, from filenames to lists of (table, row id) pairs.
     */
    private Map pendingJoins = new HashMap();

    public RecordImporter(Context context) {
        super(context);
    }

    /**
     * Getter for valid column names. Used for both checks on table names
     * and column names.
     *
     * @return set of valid columns, where a column is Table.Column, plus
     *          the table names themselves
     */
    private Set validColumnNames() {
        // Built once per importer from the raw model resource, then reused for every lookup.
        if (validColumns == null) {
            validColumns = new HashSet();

            final InputStream modelStream = ResourceUtils.getResources().openRawResource(R.raw.model);
            final JsonArrayReader modelLoader = new JsonArrayReader(modelStream);
            final JSONArray modelTables = modelLoader.parseArray();

            int tblCount = modelTables.length();
            for (int i = 0; i < tblCount; ++i) {
                final JSONObject tbl = modelTables.optJSONObject(i);
                final JSONArray columns = tbl.optJSONArray("Columns");
                final String tblName = tbl.optString("Table");
                // No file can name these tables as headers. Their rows are written only through
                // joinMediaToFileReps and resolveTestIdentity.
                if (tblName.equals("FileRepJoin") ||
                        tblName.equals("TestIdentity")) {
                    continue; // skip -- handled internally
                }

                final int colCount = columns.length();
                for (int j = 0; j < colCount; ++j) {
                    String col = columns.optString(j);
                    // Model column entries may carry a type after the name. Only the part before
                    // the first space is kept, so "weight REAL" becomes "weight".
                    int spaceIdx = col.indexOf(' ');
                    if (spaceIdx >= 0)
                        col = col.substring(0, spaceIdx); // trim to first space
                    validColumns.add(tblName + "." + col);
                }

                // also support standard fields
                validColumns.add(tblName);
                // These standard fields are accepted for every model table.
                validColumns.add(tblName + ".priority");
                validColumns.add(tblName + ".syncID");
                validColumns.add(tblName + ".tags");
                validColumns.add(tblName + ".flags");
            }
        }

        // support reserved SQL columns, that we never actually put in the database
        validColumns.add("Test.testName");
        validColumns.add("Test.testGroup");
        validColumns.add("Test.testSchema");
        return validColumns;
    }

    /**
     * Checks whether a given table is a valid recognized table from the model.
     *
     * @param tbl the name of the table
     * @return true if valid and recognized, else false
     */
    private boolean isValidTable(final String tbl) {
        // A bare table name matches because each table name is added to the set on its own.
        return validColumnNames().contains(tbl);
    }

    /**
     * Checks whether a given column is a recognized column of the given
     * table from the model.
     *
     * @param tbl the table name for the column
     * @param col the column name
     * @return true if allowed, else false
     */
    private boolean isValidColumn(final String tbl, final String col) {
        return validColumnNames().contains(tbl + "." + col);
    }

    /**
     * The returns the patient identifier. This identifier
     * points to the record that we've imported.
     */
    public final long importFile(final Uri src)
            throws IOException, IllegalAccessException {
        try {
            final InputStream in = new BufferedInputStream(
                    new FileInputStream(src.getPath()));

            input = in;
            parseStream();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }

        return recordId;
    }

    /** Parses word for word. Relatively slow. */
    private void parseStream()
            throws IOException, IllegalAccessException {
        // Every row and join is written in one transaction. An exception escaping parseStream
        // skips setTransactionSuccessful, so nothing is kept. SQLExceptions from single inserts
        // are caught in flushCurrentRow and do not abort.
        final SQLiteDatabase db = LocalStoreDatabase.getInstance().getWritableDatabase();
        db.beginTransaction();

        try {
            currentTable = new Pair("Patient", new ContentValues());

            int bufSize = 8192;
            byte[] buf = new byte[bufSize];
            int bufIdx = 0;
            byte[] currKey = null;

            int inc;
            // while we can read some elements at a time
            while ((inc = input.read()) != -1) {
                // Tokens are Base64 and end with ':', a character outside the Base64 alphabet.
                // "K:V:" stores value V under column K in the current row. "K::" (a key followed
                // by an empty value) switches to table K.
                if (inc == ':') {
                    // A ':' with an empty buffer and no pending key, such as a stray second ':'
                    // after a value, is ignored.
                    if (bufIdx == 0) {
                        // a key followed by an empty value is a table header
                        if (currKey != null) {
                            // The implicit Patient row is flushed when the first table header
                            // arrives, so recordId is set before any other table is written. Any
                            // keys before that header belong to Patient, and all patient data must
                            // come before the first header.
                            if (currentTable != null) {
                                // flush previous row and reset state
                                flushCurrentRow();
                                currentTable = null;
                            }

                            byte[] decoded = Base64.decode(currKey, 0);
                            String table = new String(decoded);
                            // double check that it's a valid table before switching to it --
                            // important since column names correspond to tables
                            if (isValidTable(table)) {
                                // An unknown table leaves currentTable null. storeColumnValue then
                                // drops every column until the next valid header, and that header
                                // skips the flush.
                                currentTable = new Pair(table, new ContentValues());
                            }

                            currKey = null;
                        }
                        continue;
                    }

                    // first part: storing a new key that will be associated with values
                    if (currKey == null) {
                        currKey = new byte[bufIdx];
                        System.arraycopy(buf, 0, currKey, 0, bufIdx);
                    }

                    // second part: the value for the stored key
                    else {
                        storeColumnValue(currKey, buf, bufIdx);
                        currKey = null;
                    }

                    bufIdx = 0;
                    continue;
                }

                // grow the buffer before it fills up, lest we write past its size
                if ((bufIdx + 1) >= bufSize) {
                    byte[] newBuf = new byte[bufSize * 2];
                    System.arraycopy(buf, 0, newBuf, 0, bufSize);
                    buf = newBuf;
                    bufSize = buf.length;
                }

                // add to buffer and try to parse value of key
                buf[bufIdx++] = (byte) inc;
            }

            // done while looping, so cleanup -- if there's anything remaining,
            // then it's a valid value; the last row is flushed whether or not its last value
            // ended with ':'
            if (bufIdx > 0 && currKey != null) {
                storeColumnValue(currKey, buf, bufIdx);
            }
            if (currentTable != null) {
                flushCurrentRow();
            }

            // add join to media files
            joinMediaToFileReps();

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Iterates over pending media joins -- from a filename to a list
     * of media rows -- and inserts the necessary tuples for the media join.
     */
    private void joinMediaToFileReps() {
        final SQLiteDatabase db = LocalStoreDatabase.getInstance().getWritableDatabase();

        // loop over pending joins
        Set pendingEntrySet = pendingJoins.entrySet();
        Iterator pendingIter = pendingEntrySet.iterator();
        while (pendingIter.hasNext()) {
            Map.Entry entry = (Map.Entry) pendingIter.next();

            String filename = (String) entry.getKey();
            List joins = (List) entry.getValue();

            // if the filerep exists, then create the mapping between filereps and media
            if (filerepIds.containsKey(filename)) {
                long filerepid = (Long) filerepIds.get(filename);

                // insert join for each corresponding media id
                ListIterator joinIter = joins.listIterator();
                while (joinIter.hasNext()) {
                    Pair currPair = (Pair) joinIter.next();
                    ContentValues values = new ContentValues();
                    values.put("filerep_id", filerepid);
                    values.put("media_id", (Long) currPair.second);
                    values.put("media_table", (String) currPair.first);
                    db.insert("FileRepJoin", null, values);
                }
            }
        }
    }

    /**
     * Attempts to store a key, value pair in the current row.
     *
     * @param currKey the key to assign
     * @param buf     the raw buffer containing the binary value contents
     * @param bufSize the size of the buffer
     * @return        true if stored into a regular column, else false
     */
    private boolean storeColumnValue(final byte[] currKey, final byte[] buf, final int bufSize) {
        boolean stored = false;

        if (currentTable != null) {
            // decode column name and parse value from stored binary value
            byte[] decoded = Base64.decode(currKey, 0);
            String column = new String(decoded);
            byte[] currVal = Base64.decode(buf, 0, bufSize, 0);

            // A row may carry several fileReps. Each is keyed by the row's current value count, so
            // keys never collide. For example, with three values already stored the key is
            // "fileReps3". These keys never count as a stored column.
            if (column.equals("fileReps")) {
                // add indexed fileRep column
                ((ContentValues) currentTable.second)
                        .put("fileReps" + ((ContentValues) currentTable.second)
                                .size(), currVal);
            }

            else if (isValidColumn((String) currentTable.first, column)) {
                ((ContentValues) currentTable.second).put(column,
                        currVal);
                stored = true;
            }
        }

        return stored;
    }

    /** Write contents of current row back to database. */
    private boolean flushCurrentRow()
            throws IllegalAccessException {
        final SQLiteDatabase db = LocalStoreDatabase.getInstance().getWritableDatabase();

        if (currentTable == null)
            throw new IllegalAccessException("current MUST be nonnull here");

        final boolean isPatient;
        final boolean isFileRep;
        final String tbl = (String) currentTable.first;
        final ContentValues values = (ContentValues) currentTable.second;
        final ContentValues rowValues = new ContentValues();
        final List repeatedFileReps = new ArrayList();

        // loop over entries, parsing them out into their respective column types,
        // and collecting the filenames of the fileReps columns
        Set entrySet = values.valueSet();
        Iterator iter = entrySet.iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();

            String key = (String) entry.getKey();
            byte[] byteVal = (byte[]) entry.getValue();

            // The indexed fileReps keys hold filenames. They are kept out of the row's columns and
            // become pending joins to the inserted row.
            if (key.startsWith("fileReps")) {
                String assoc = new String(byteVal);
                repeatedFileReps.add(assoc);
            }

            else {
                // column types: 1 = text, 2 = integer, 3 = blob, 4 = date
                switch (columnTypeOf(tbl, key)) {
                    case 1:
                        rowValues.put(key, new String(byteVal));
                        break;
                    case 2:
                        try {
                            rowValues.put(key, Long.valueOf(new String(byteVal)));
                        } catch (NumberFormatException e) {
                        }
                        break;
                    case 4:
                        Long longVal = parseDate(new String(byteVal));
                        rowValues.put(key, longVal);
                        break;
                    case 3:
                        rowValues.put(key, byteVal);
                        break;
                }
            }
        }

        // flush this set of key, value pairs to the database
        isPatient = tbl.equals("Patient");
        isFileRep = tbl.equals("FileRep");
        boolean shouldInsert;

        if (isPatient) {
            shouldInsert = true;
        } else if (isFileRep) {
            // filereps without a filename have no file attached, so reject them
            shouldInsert = rowValues.getAsString("filename") != null;
        } else {
            // every other row type needs to have a recordID associated
            if (recordId == NO_RECORD_ID)
                throw new IllegalAccessException("cannot insert values because recordID unspecified");

            rowValues.put("record_id", recordId);
            shouldInsert = true;

            // tests also need a test identity id
            if (tbl.equals("Test")) {
                // A Test row whose identity cannot be resolved is not inserted.
                shouldInsert = resolveTestIdentity(rowValues, values);
            }
        }

        // merge if duplicate patient
        boolean isOneToOne;

        if (shouldInsert) {
            if (isPatient) {
                // always try to merge duplicate records if at all possible
                recordId = findExistingRecordId(rowValues);
                hasExistingRecord = recordId != NO_RECORD_ID;

                // update if it has the same ID number
                if (hasExistingRecord) {
                    // force it to merge by updating instead of inserting
                    if (rowValues.size() > 0) {
                        db.update(tbl, rowValues,
                                "_id = ?", new String[]{String.valueOf(recordId)});
                    }
                    shouldInsert = false;
                } else {
                    // in case we don't have that for one, fill in generic name
                    if (!rowValues.containsKey("patientTitle")) {
                        rowValues.put("patientTitle",
                                ResourceUtils.getResources().getString(R.string.new_record));
                    }
                }
            }

            // if it's a one-to-one row, delete the old entry first and overwrite
            else if (hasExistingRecord) {
                // These tables hold one row per record. When merging, the existing row is deleted
                // and replaced by the incoming one instead of being checked for duplicates.
                isOneToOne = tbl.equals("PowerOfAttorney") || tbl.equals("Eyesight");
                if (isOneToOne) {
                    db.delete(
                            tbl, "record_id = ?", new String[]{String.valueOf(recordId)});
                } else {
                    // we have to do a manual search of the database to check if it's
                    // a duplicate.
                    shouldInsert = !hasDuplicateRow(tbl, rowValues, db);
                }
            }
        }

        // initiate insert and then queue any meta fileReps for this row
        if (shouldInsert) {
            long lastID;

            try {
                // insertOrThrow lets a failed row be skipped by the catch below while the import
                // goes on. For Patient, recordId then stays NO_RECORD_ID.
                lastID = db.insertOrThrow(tbl, null, rowValues);
                if (isPatient) {
                    recordId = lastID;
                }

                // join the file to the patient record and remember its row id
                if (isFileRep) {
                    String filename =
                            rowValues.getAsString("filename");
                    // Every FileRep is joined to the patient row. filerepIds keeps the last row id
                    // seen for each filename, so a repeated filename overwrites the earlier entry.
                    addPendingJoin(filename, new Pair("Patient", Long.valueOf(recordId)));
                    // serialize association with internal database row
                    filerepIds.put(filename, lastID);
                }

                else if (!isPatient) {
                    // join every meta file rep of this row to the inserted row
                    Pair primary = new Pair(tbl, Long.valueOf(lastID));
                    Iterator metaIter = repeatedFileReps.iterator();
                    while (metaIter.hasNext()) {
                        String metaStr = (String) metaIter.next();
                        addPendingJoin(metaStr, primary);
                    }
                }
            } catch (SQLException e) {
            }
        }

        // Always true. Rows that are skipped or fail to insert are not reported to the caller.
        return true;
    }

    private void addPendingJoin(final String filename, Pair pair) {
        List joins = (List) pendingJoins.get(filename);
        if (joins == null) {
            joins = new ArrayList();
            pendingJoins.put(filename, joins);
        }
        joins.add(pair);
    }

    /**
     * Attempt to parse and build a TestIdentity from any values that we've gleaned
     * from the file row. These include the test name, the test group,
     * and the plist data comprising the schema.
     *
     * Looks the identity up in the TestIdentity table with a SELECT query,
     * and adds it if it's not already present.
     *
     * @param rowValues the parsed column values. The testName, testSchema, and
     *                testGroup columns are removed, if successful, and
     *                replaced by the identity id.
     * @param values  the raw binary column values of the row
     * @return a boolean indicating if the identity was resolved successfully
     */
    private boolean resolveTestIdentity(ContentValues rowValues, ContentValues values) {
        boolean success = false;

        String testName;
        String testGroup;
        String testSchema;
        String testKey;

        testName = rowValues.getAsString("testName");
        testGroup = rowValues.getAsString("testGroup");
        testSchema = rowValues.getAsString("testSchema");

        // testName and testGroup are required. testSchema may be null, and the cache key then
        // contains "null".
        if (testName != null && testGroup != null) {
            // parse the plist test values into JSON
            byte[] byteTestValues = values.getAsByteArray("testValues");
            if (byteTestValues != null) {
                try {
                    final com.dd.plist.NSArray testArr = (com.dd.plist.NSArray) com.dd.plist.PropertyListParser.parse(byteTestValues);
                    final JSONArray serializedVals = TestIdentity.unitsToJson(testArr);
                    // On success the Test row stores the values as JSON text. On failure it keeps
                    // what flushCurrentRow parsed.
                    rowValues.put("testValues", serializedVals.toString());
                } catch (Exception e) {
                    // fail without invalidating the other columns
                }
            }

            testKey = testName + "///" + testGroup + "///" + testSchema;
            Long recordId = (Long) testIdentityIds.get(testName);
            if (recordId == null) {
                // parse the plist constructing a TestIdentity object, adding a
                // new TestIdentity row if needed
                com.dd.plist.NSObject testSchemaObj = null;
                try {
                    byte[] schemabytes = values.getAsByteArray("testSchema");

                    testSchemaObj = com.dd.plist.PropertyListParser.parse(schemabytes);
                } catch (Exception e) {
                }

                // Only a schema that parses to this type yields an identity. Otherwise the method
                // returns false and the Test row is dropped.
                if (testSchemaObj != null) {
                    if (testSchemaObj instanceof com.dd.plist.NSArray) {
                        final TestIdentity identity = new TestIdentity(
                            testName, testGroup, (com.dd.plist.NSArray) testSchemaObj);

                        // the schema is stored in the database as JSON
                        String serialized = null;
                        try {
                            serialized = identity.toJson().toString();
                        } catch (JSONException e) {
                        }

                        final SQLiteDatabase db = LocalStoreDatabase.getInstance().getWritableDatabase();

                        final Cursor matchCursor = db.rawQuery(
                            "SELECT _id FROM TestIdentity WHERE testName = ? AND testGroup = ? AND testSchema = ? LIMIT 1",
                            new String[] { testName, testGroup, serialized });

                        if (matchCursor.moveToFirst()) {
                            recordId = Long.valueOf(
                                    matchCursor.getLong(0));
                        }
                        matchCursor.close();

                        // insert into TestIdentity if not already in there,
                        // and assign whatever the resulting rowid was.
                        if (recordId == null) {
                            final ContentValues identityValues = new ContentValues();
                            identityValues.put("testName", testName);
                            identityValues.put("testGroup", testGroup);
                            identityValues.put("testSchema", serialized);
                            // db.insert returns -1 on failure. The check below then keeps -1 from
                            // being linked and the Test row is dropped.
                            recordId = Long.valueOf(db.insert(
                                    "TestIdentity", null, identityValues));
                        }

                        // cache the row id and link it to the row
                        if (recordId >= 0) {
                            testIdentityIds.put(testKey, recordId);
                            rowValues.put("identity_id", recordId);

                            // i.e., we're done with the test identity stuff,
                            // so let's remove all of them.
                            rowValues.remove("testName");
                            rowValues.remove("testGroup");
                            rowValues.remove("testSchema");

                            success = true;
                        }
                    }
                }
            }
        }

        return success;
    }

    /** Setter for preferSingleMatch. */
    public final void setPreferSingleMatch(final boolean b) {
        this.preferSingleMatch = b;
    }

    /**
     * Setter for the match candidates. This can be null, in which case
     * no existing record is matched.
     *
     * @param b the list of candidates. It might be zero length, though
     */
    public final void setMatchCandidates(final ArrayList b) {
        this.matchCandidates = b;
    }

    /**
     * Attempts to find an existing record id among the match candidates for
     * the "Patient" table, based first on the patient name. In the event of
     * no matching name, we try to match against the patientTitle field.
     *
     * @param rowValues the set of column values we're attempting to verify
     * @return        the record ID matching the patient, or NO_RECORD_ID
     *                if none matching the parameters are found.
     */
    private long findExistingRecordId(ContentValues rowValues) {
        long recordId = NO_RECORD_ID;

        // With no candidates the import always creates a new patient record.
        if (matchCandidates == null || matchCandidates.size() == 0)
            return recordId;

        // With preferSingleMatch set, a lone candidate is taken as the existing record without
        // comparing any patient fields.
        if (matchCandidates.size() == 1 && preferSingleMatch)
            return (Long) matchCandidates.get(0);

        final SQLiteDatabase db = LocalStoreDatabase.getInstance().getReadableDatabase();

        final String name = rowValues.getAsString("name");
        final String title = rowValues.getAsString("patientTitle");

        // first perform heuristic search on name
        if (name != null && name.length() > 0) {
            final Cursor nameCursor = db.rawQuery(
                "SELECT _id FROM Patient WHERE name = ?",
                new String[] { name });

            while (nameCursor.moveToNext()) {
                final long currId =  nameCursor.getLong(
                    nameCursor.getColumnIndex("_id"));
                // contains() boxes currId to a Long, so candidates must be Long objects to match.
                // The cast in the single-match case requires the same.
                if (matchCandidates.contains(currId)) {
                    recordId = currId;
                    break;
                }
            }
            nameCursor.close();
        }

        // still haven't hit matches, so resort to raw title comparisons
        if (recordId == NO_RECORD_ID && title != null &&
                title.length() > 0 && !title.equals("")) {
            // Generic titles such as the new-record default are shared by many records. They match
            // only an existing record with no name, and only when the incoming name is empty too.
            boolean isGeneric = title.equals(ResourceUtils.getString(R.string.new_record)) ||
                    title.equals(ResourceUtils.getString(R.string.my_information));

            if (!isGeneric) {
                // title is not generic
                final Cursor titleCursor = db.rawQuery(
                    "SELECT _id FROM Patient WHERE patientTitle = ?",
                    new String[] { title });

                while (titleCursor.moveToNext()) {
                    final long currId = titleCursor.getLong(
                        titleCursor.getColumnIndex("_id"));
                    if (matchCandidates.contains(currId)) {
                        recordId = currId;
                        break;
                    }
                }

                titleCursor.close();
            } else {
                // generic title, so only match records without a name
                if (name == null || name.length() == 0) {
                    final Cursor nullTitleCursor = db.rawQuery(
                        "SELECT _id FROM Patient WHERE patientTitle = ? AND name IS NULL",
                        new String[] { title });

                    while (nullTitleCursor.moveToNext()) {
                        final long currId = nullTitleCursor.getLong(
                            nullTitleCursor.getColumnIndex("_id"));
                        if (matchCandidates.contains(currId)) {
                            recordId = currId;
                            break;
                        }
                    }

                    nullTitleCursor.close();
                }
            }
        }

        return recordId;
    }

    /**
     * Checks whether, in the given table, a row matches all of the given
     * columns, with all of its other columns (except the ignored ones)
     * being null.
     *
     * @param tbl     the table to check in
     * @param rowValues the values to check
     * @param db      the database connection
     * @return        true if a row matched all of these columns
     */
    private static boolean hasDuplicateRow(final String tbl,
                                           final ContentValues rowValues,
                                           final SQLiteDatabase db) {
        // A copy is used so removing the ignored keys leaves the caller's values intact.
        final ContentValues values = new ContentValues(rowValues);
        // whitelist: keys we don't care about matching
        final String[] whitelist = {
            "_id",
            "priority",
            "eventID",
            "thumbnail",
            "syncID",
            "tags",
            "flags"
        };
        for (String excluded : whitelist)
            values.remove(excluded);

        final StringBuilder whereClause = new StringBuilder();
        final String[] whereArgs = new String[values.size()];
        final String[] keys = new String[values.size()];
        int whereIdx = 0;
        Set entrySet = values.valueSet();
        Iterator valueIter = entrySet.iterator();
        while (valueIter.hasNext()) {
            Map.Entry entry = (Map.Entry) valueIter.next();

            if (whereClause.length() > 0)
                whereClause.append(" AND ");
            keys[whereIdx] = (String) entry.getKey();
            whereArgs[whereIdx] = String.valueOf(entry.getValue());
            whereClause.append(keys[whereIdx] + " = ?");
            ++whereIdx;
        }

        // now that we have a query filled over basic column names,
        // make sure that there isn't another row with the same columns
        // but with different information.
        boolean isDuplicate = false;
        // record_id is always among the values for non-FileRep rows, so the WHERE clause is never
        // empty and matches stay within one record.
        final Cursor cursor = db.query(tbl, null,
                whereClause.toString(), whereArgs, null, null, null);
        final ArrayList colNameList = new ArrayList(
            Arrays.asList(cursor.getColumnNames()));
        // The columns left are those neither ignored nor matched. An existing row counts as a
        // duplicate only if all of them are NULL. Incoming {record_id, name} matches a row that
        // has only that name set, but not one that also has other data.
        colNameList.removeAll(Arrays.asList(whitelist));
        colNameList.removeAll(Arrays.asList(keys));

        // cache indices of the remaining columns
        final int[] colNames = new int[colNameList.size()];
        int colIdx = 0;
        final Iterator nameIter = colNameList.iterator();
        while (nameIter.hasNext())
            colNames[colIdx++] = cursor.getColumnIndex((String) nameIter.next());

        // a matching row is only a duplicate if all of its remaining
        // columns are null
        while (cursor.moveToNext()) {
            // Reset for each candidate row. The loop stops at the first row whose remaining
            // columns are all NULL.
            isDuplicate = true;
            for (int colNameIdx : colNames)
                isDuplicate &= cursor.isNull(colNameIdx);
            if (isDuplicate)
                break;
        }

        cursor.close();
        return isDuplicate;
    }

    /**
     * Updates any filenames recently attached to duplicate filereps to
     * have a new generated name, so we don't overwrite them.
     *
     * @return a map from old filenames -> updated filenames
     */
    public final Map updateDuplicateFileNames() {
        // Depends on filerepIds, which is filled only by importFile, so call this after an import
        // on the same instance.
        Set entrySet = filerepIds.entrySet();
        int rowIdx = 0;

        final int NUM_ROWS = entrySet.size();
        String[] rowIdTxt = new String[NUM_ROWS];
        String[] filenames = new String[NUM_ROWS];
        String[] filePlaceholders = new String[NUM_ROWS];
        Iterator allRowsIter = entrySet.iterator();
        while (allRowsIter.hasNext()) {
            Map.Entry rowEntry = (Map.Entry) allRowsIter.next();
            rowIdTxt[rowIdx] = Long.toString(((Long) rowEntry.getValue()).longValue());
            filenames[rowIdx] = (String) rowEntry.getKey();
            filePlaceholders[rowIdx] = "?";
            ++rowIdx;
        }
        // The argument order follows the placeholders: filenames fill the IN list and row ids fill
        // the NOT IN list. With two entries the query reads "IN (?,?) AND _id NOT IN (?,?)" with
        // args [f1, f2, id1, id2].
        final String[] selectionArgs = new String[NUM_ROWS * 2];
        System.arraycopy(filenames, 0, selectionArgs, 0, NUM_ROWS);
        System.arraycopy(rowIdTxt, 0, selectionArgs, NUM_ROWS, NUM_ROWS);

        // find other FileRep rows that use one of the imported filenames
        final SQLiteDatabase db = LocalStoreDatabase.getInstance().getWritableDatabase();
        final String joinFilePlaceholders = ArrayUtils.join(filePlaceholders, ",");
        final String qry =
            "SELECT filename FROM FileRep WHERE filename IN " +
            "(" + joinFilePlaceholders + ") " +
            "AND _id NOT IN " +
            "(" + joinFilePlaceholders + ")";
        final Cursor cursor = db.rawQuery(qry, selectionArgs);

        final List duplicates = new ArrayList(NUM_ROWS);

        while (cursor.moveToNext())
            duplicates.add(cursor.getString(0));
        cursor.close();

        // now loop over all of these duplicates, and give the imported
        // filerep a new name
        final Map updatedFilenames = new HashMap();
        Iterator dupIter = duplicates.iterator();
        while (dupIter.hasNext()) {
            final String duplicatedFilename = (String) dupIter.next();
            // The imported row is renamed and the row that already held the name keeps it. Only
            // renames that changed exactly one row are reported.
            if (filerepIds.containsKey(duplicatedFilename)) {
                final long oldId = (Long) filerepIds.get(duplicatedFilename);
                final String ext = FileUtils.getExtension(duplicatedFilename);
                final String newFilename = FileUtils.generateFileName(ext);

                final ContentValues newValues = new ContentValues();
                newValues.put("filename", newFilename);
                final int affected = db.update(
                        "FileRep",
                        newValues,
                        "_id = ?",
                        new String[] { Long.toString(oldId) });

                if (affected == 1) {
                    updatedFilenames.put(duplicatedFilename, newFilename);
                }
            }
        }

        return updatedFilenames;
    }
}
