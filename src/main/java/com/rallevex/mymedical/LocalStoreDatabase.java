/*
 * Keeps the app's medical records in one SQLite database, opened writable once and shared through
 * getInstance. On first creation each table is built from a JSON model resource with an _id key;
 * most also get sync columns and a record_id foreign key to Patient that cascades on delete, and
 * version 1 files are upgraded to 2 in place. Record queries use RecordSource for the table name
 * and the user's sort options, and files live in FileRep, linked to a patient or any record
 * through FileRepJoin rows holding the target id and table name. Some single-row queries insert an
 * empty row when none exists.
 */
package com.rallevex.mymedical;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import java.io.InputStream;
import java.sql.BatchUpdateException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LocalStoreDatabase extends SQLiteOpenHelper {
	
	/**
	 * Created on the first getInstance call from the application context and reused after that.
	 */
	private static LocalStoreDatabase sInstance;
	public static LocalStoreDatabase getInstance() {
		if (sInstance == null)
			sInstance = new LocalStoreDatabase(MyMedicalApplication.getAppContext());
		return sInstance;
	}
	
	private final SQLiteDatabase mDatabase;
	private Context mContext;
	
	private LocalStoreDatabase(Context context) {
		// File "localstore.db" at schema version 2; opening an older file runs onUpgrade.
		super(context, "localstore.db", null, 2);
		mContext = context;
		// mContext must be set first: getWritableDatabase may run onCreate, which reads the model
		// resource through mContext.
		mDatabase = getWritableDatabase();
	}
	
	/**
	 * Builds an ORDER BY list from the sort options, where each pair gives a column index and an
	 * ascending flag. For example, options (2, true) and (7, false) over five column names give
	 * column 2 with "ASC" and column 0 with "DESC".
	 */
	private final String buildOrderClause(RecordSource rs) {
		List<Pair<Integer, Boolean>> sortOrder = rs.getSortOptions(mContext);
		
		int n = sortOrder.size();
		
		String[] colNames = rs.getColumnNames();
		
		String[] orderClauses = new String[n];
		
		for (int i = 0; i < n; i++) {
			Pair<Integer, Boolean> sortOption = sortOrder.get(i);
			int columnIndex = sortOption.first;
			boolean sortAscending = sortOption.second;
			// An index outside the column names falls back to the first column instead of
			// throwing.
			columnIndex = (columnIndex >= 0 && columnIndex < colNames.length) ? columnIndex : 0;
			orderClauses[i] = colNames[columnIndex] + " " + (sortAscending ? "ASC" : "DESC");
		}

		return ArrayUtils.join(orderClauses, ", ");
	}
	
	public final int countRecords(RecordSource rs, long patientID) {
		
		// These sources have no row count here and report -1.
		if (rs == RecordSource.GENERAL_INFORMATION ||
			rs == RecordSource.ADVANCE_DIRECTIVES ||
			rs == RecordSource.EYESIGHT ||
			rs == RecordSource.TESTS)
			return -1;
		
		final Cursor c;
		
		// Documents and photos are the file reps linked to the patient itself.
		if (rs == RecordSource.DOCUMENTS_PHOTOS)
			c = queryFileReps(null, patientID);
		else
			c = queryRecords(rs, patientID);
		
		// The count needs the full query to run; the cursor is closed before returning.
		final int count = c.getCount();
		c.close();
		
		return count;
	}
	
	/**
	 * Returns only the given column for rows where it has a value; table and colName go into the
	 * SQL text as identifiers, not as bound arguments.
	 */
	public final Cursor queryNotNull(String table, String colName) {
		return mDatabase.query(
				table,
				new String[] { colName },
				colName + " IS NOT NULL",
				null, null, null, null);
	}
	
	public final Cursor queryRecords(RecordSource rs, long patientID) {
		final String table = rs.getTableName();
		String selection = "record_id = ?";
		String[] selectionArgs = new String[] { String.valueOf(patientID) };
		final String orderBy = buildOrderClause(rs);
		
		if (rs == RecordSource.CURRENT_MEDICATIONS)
			selection += " AND isCurrent = 1";
		else if (rs == RecordSource.PAST_MEDICATIONS)
			selection += " AND (isCurrent != 1 OR isCurrent IS NULL)";
		
		return mDatabase.query(table, null, selection, selectionArgs, null, null, orderBy);
	}
	
	public final long insertRecord(RecordSource rs, long patientID, ContentValues values) {
		final String table = rs.getTableName();
		// A null values creates an empty row holding only record_id; a passed-in ContentValues
		// gets record_id added to it. Returns the new row id, or -1 on failure.
		if (values == null) {
			values = new ContentValues();
		}
		values.put("record_id", patientID);
		return mDatabase.insert(table, null, values);
	}
	
	public final boolean deleteRecord(long rowID, RecordSource rs) {
		final String table = rs.getTableName();
		final int deleted = mDatabase.delete(table, "_id = ?", new String[] { String.valueOf(rowID) });
		// Only when a row was deleted are its file links removed; the FileRep rows themselves
		// stay.
		if (deleted > 0) {
			String[] whereArgsJoin = new String[] { String.valueOf(rowID), rs.getTableName() };
			mDatabase.delete("FileRepJoin", "media_id = ? AND media_table = ?", whereArgsJoin);
			return true;
		}
		return false;
	}
	
	public final void updateRecord(long recordID, RecordSource rs, ContentValues values) {
		final String table = rs.getTableName();
		mDatabase.update(table, values, "_id = ?", new String[] { String.valueOf(recordID) });
	}
	
	public final Cursor queryPatients() {
		return mDatabase.query("Patient",
				new String[] { "_id", "patientTitle", "patientPhoto" },
				null, null, null, null, "patientTitle ASC");
	}
	
	public final long insertPatient(String name) {
		final ContentValues values = new ContentValues();
		values.put("patientTitle", name);
		// Returns the new patient's _id, or -1 if the insert fails.
		return mDatabase.insert("Patient", null, values);
	}
	
	public final boolean deletePatient(long patientID) {
		final int deleted = mDatabase.delete("Patient", "_id = ?", new String[] { String.valueOf(patientID) });
		if (deleted > 0) {
			// Delete any file reps associated with the patient record.
			String[] sqlArgs = new String[] { String.valueOf(patientID), "Patient" };
			// FileRepJoin has no foreign key to Patient, so its patient links still exist here;
			// deleting the FileRep rows then cascades to those links through filerep_id.
			mDatabase.execSQL("DELETE FROM FileRep WHERE _id IN (" +
					"SELECT filerep_id FROM FileRepJoin " +
					"WHERE media_id = ? AND media_table = ?)", sqlArgs);
			return true;
		}
		return false;
	}
	
	public final Cursor queryPatient(long patientID) {
		// At most one row; the cursor is already on it when the id exists.
		Cursor c = mDatabase.queryWithFactory(new PatientCursorFactory(), false,
				"Patient", null, "_id = ?", new String[] { String.valueOf(patientID) }, null, null, null, "1");
		c.moveToFirst();
		return c;
	}
	
	public final Cursor queryAdvanceDirectivesWithPatient(long patientID) {
		
		final Cursor existing = mDatabase.query(RecordSource.ADVANCE_DIRECTIVES.getTableName(), null,
				"record_id = ?", new String[] { String.valueOf(patientID) }, null, null, null, "1");
		if (!existing.moveToFirst()) {
			// Make sure a PowerOfAttorney record exists for the patient so
			// that the join below also returns the patient fields.
			insertRecord(RecordSource.ADVANCE_DIRECTIVES, patientID, null);
		}
		existing.close();
		
		// Returns every PowerOfAttorney column plus the patient's livingWill and codeStatus; the
		// SQL names PowerOfAttorney directly, so ADVANCE_DIRECTIVES must map to that table for the
		// insert above to match.
		final Cursor c = mDatabase.rawQuery(
                "SELECT a.*, p.livingWill, p.codeStatus FROM Patient p " +
                "INNER JOIN PowerOfAttorney a ON p._id = a.record_id " +
                "WHERE p._id = ? LIMIT 1",
                new String[]{ String.valueOf(patientID)}
		);
		c.moveToFirst();
		
		return c;
	}

	public final Cursor queryEyesight(long patientID) {
		
		Cursor c = mDatabase.query(RecordSource.EYESIGHT.getTableName(),
				null, "record_id = ?", new String[] { String.valueOf(patientID) }, null, null, null, "1");
		
		if (!c.moveToFirst()) {
			// No Eyesight record for the patient yet, so insert an empty one
			insertRecord(RecordSource.EYESIGHT, patientID, null);
			// The first cursor is empty, so it is closed and the query rerun to pick up the new
			// row.
			c.close();
			c = mDatabase.query(RecordSource.EYESIGHT.getTableName(),
					null, "record_id = ?", new String[] { String.valueOf(patientID) }, null, null, null, "1");
			c.moveToFirst();
		}
		
		return c;
	}

	public final Cursor queryTestIdentities() {
		// Only identities with name, group and schema set are listed, by group then name.
		return mDatabase.query("TestIdentity", null,
				"testName IS NOT NULL AND testGroup IS NOT NULL AND testSchema IS NOT NULL",
				null, null, null, "testGroup ASC, testName ASC");
	}
	
	public final Cursor queryTestIdentityByName(String testName) {
		// A name can match several identities with different groups or schemas.
		return mDatabase.query("TestIdentity", null,
				"testName = ? AND testGroup IS NOT NULL AND testSchema IS NOT NULL",
				new String[] { testName },
				null, null, "testGroup ASC, testName ASC");
	}
	
	public final Cursor queryTestIdentitiesForRecord(long patientID) {
		// Lists the complete identities that have at least one Test row for the patient.
		return mDatabase.rawQuery(
				"SELECT s.* FROM TestIdentity s" +
				" WHERE s._id IN (SELECT t.identity_id FROM Test t WHERE t.record_id = ? )" +
				" AND testName IS NOT NULL AND testGroup IS NOT NULL AND testSchema IS NOT NULL" +
				" ORDER BY s.testGroup ASC, s.testName ASC",
				new String[] { String.valueOf(patientID) });
	}
	
	public final long findOrInsertTestIdentity(String name, String group, String schema) {
		// See if a test identity with the given name, group and schema exists. If not,
		// create a new one. Return the test ID.
		long testIntakeID;
		
		Cursor c = mDatabase.query("TestIdentity", null,
				"testName = ? AND testGroup = ? AND testSchema = ?",
				new String[]{ name, group, schema }, null, null, null);
		
		// With no match a new identity is inserted and its row id, or -1 on failure, is returned;
		// with several matches the first row's _id is used.
		if (c.getCount() == 0) {
			ContentValues values = new ContentValues(3);
			values.put("testName", name);
			values.put("testGroup", group);
			values.put("testSchema", schema);
			testIntakeID = mDatabase.insert("TestIdentity", null, values);
		}
		else {
			c.moveToFirst();
			testIntakeID = c.getLong(c.getColumnIndex("_id"));
		}
		c.close();
		
		return testIntakeID;
	}
	
	public final boolean updateTestIdentity(long id, String name, String group, String schema) {
		ContentValues values = new ContentValues(3);
		values.put("testName", name);
		values.put("testGroup", group);
		values.put("testSchema", schema);
		
		// True when at least one row changed.
		return mDatabase.update("TestIdentity", values, "_id = ?", new String[] { String.valueOf(id) }) > 0;
	}
	
	public final boolean deleteTestIdentity(long id) {
		return mDatabase.delete("TestIdentity", "_id = ?", new String[] { String.valueOf(id) }) > 0;
	}
	
	public final Cursor queryTestsForIdentity(long testIdentityID, boolean selectJustID) {
		// With selectJustID only _id is fetched; null selects every column.
		final String[] sel = selectJustID ? new String[] { "_id" } : null;
		return mDatabase.queryWithFactory(new TestCursorFactory(), false,
				"Test", sel, "identity_id = ?", new String[] { String.valueOf(testIdentityID) },
				null, null, null, null);
	}
	
	public final Cursor queryTestsForRecord(long patientID, long testIdentityID, boolean withDateOnly) {
		String selection = "identity_id = ? AND record_id = ?";
		String orderBy;
		
		// withDateOnly keeps only dated tests in ascending date order and ignores the user's sort
		// options.
		if (withDateOnly) {
			selection += " AND testDate IS NOT NULL";
			orderBy = "testDate ASC";
		}
		else {
			orderBy = buildOrderClause(RecordSource.TESTS);
		}
		
		return mDatabase.queryWithFactory(new TestCursorFactory(), false,
				"Test", null, selection, new String[] { String.valueOf(testIdentityID), String.valueOf(patientID) }, null, null, orderBy, null);
	}
	
	public final Cursor queryFileReps(RecordSource sourceTable, long sourceID) {
		// A null source means files linked to the patient itself, stored under the table name
		// "Patient"; results come newest first by creationDate.
		final String sourceTableName = sourceTable == null ? "Patient" : sourceTable.getTableName();
		return mDatabase.rawQuery(
				"SELECT f._id, f.caption, f.filename, f.creationDate " +
				"FROM FileRep f INNER JOIN FileRepJoin j ON f._id = j.filerep_id " +
				"WHERE media_id = ? AND media_table = ? " +
				"ORDER BY f.creationDate DESC",
				new String[] { String.valueOf(sourceID), sourceTableName });
	}
	
	public final Cursor queryFileRep(long filerepID, boolean selectThumbnail) {
		// selectThumbnail fetches only the thumbnail column; the cursor is placed on the row.
		final String[] sel = selectThumbnail ? new String[] { "thumbnail" } : null;
		final Cursor c = mDatabase.query("FileRep", sel,
				"_id = ?", new String[] { String.valueOf(filerepID) }, null, null, null);
		c.moveToFirst();
		return c;
	}
	
	public final long insertFileRepJoin(long sourceID, RecordSource sourceTable, long filerepID) {
		// media_id and media_table together identify the linked row in any table; a null source
		// links to a patient.
		final String sourceTableName = sourceTable == null ? "Patient" : sourceTable.getTableName();
		final ContentValues values = new ContentValues(3);
		values.put("filerep_id", filerepID);
		values.put("media_id", sourceID);
		values.put("media_table", sourceTableName);
		return mDatabase.insert("FileRepJoin", null, values);
	}
	
	/**
	 * Moves every link of one record to a new id; sourceTable must be non-null. Returns true when
	 * any link changed.
	 */
	public final boolean updateFileRepJoin(long oldSourceID, long newSourceID, RecordSource sourceTable) {
		final ContentValues values = new ContentValues(1);
		values.put("media_id", newSourceID);
		return mDatabase.update("FileRepJoin", values, "media_id = ? AND media_table = ?",
				new String[] { String.valueOf(oldSourceID), sourceTable.getTableName() }) > 0;
	}
	
	public final long insertFileRep(ContentValues values, long patientID, long sourceID, RecordSource sourceTable) {
		// The FileRep row and its links are written in one transaction. A failed FileRep insert
		// throws BatchUpdateException only to skip setTransactionSuccessful, so endTransaction
		// rolls back and -1 is returned. For example, patientID 5 with a null sourceTable gives
		// one link, (5, "Patient"); a negative patientID skips the patient link.
		mDatabase.beginTransaction();
		try {
			long filerepID = mDatabase.insert("FileRep", null, values);
			if (filerepID < 0)
				throw new BatchUpdateException();
			
			// Associate the file with the patient and record.
			if (patientID >= 0)
				insertFileRepJoin(patientID, null, filerepID);
			if (sourceTable != null)
				insertFileRepJoin(sourceID, sourceTable, filerepID);
			mDatabase.setTransactionSuccessful();
			return filerepID;
		}
		catch (BatchUpdateException e) {
			return -1;
		}
		finally {
			mDatabase.endTransaction();
		}
	}
	
	public final boolean deleteFileRep(long filerepID) {
		// Its FileRepJoin rows go with it through the filerep_id foreign key with ON DELETE
		// CASCADE.
		return mDatabase.delete("FileRep", "_id = ?", new String[] { String.valueOf(filerepID) }) > 0;
	}
	
	public final boolean deleteFileRepJoin(long filerepID, long sourceID, RecordSource sourceTable) {
		// Removes one link, leaving the FileRep row and its other links.
		return mDatabase.delete("FileRepJoin", "filerep_id = ? AND media_id = ? AND media_table = ?",
				new String[] { String.valueOf(filerepID), String.valueOf(sourceID), sourceTable.getTableName() }) > 0;
	}
	
	@Override
	public final void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		if (!db.isReadOnly())
		{
			// Enable foreign key constraints
			db.execSQL("PRAGMA foreign_keys = ON;");
		}
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		
		// One transaction so a failing statement leaves no partial schema.
		db.beginTransaction();
		try {
			final InputStream in = mContext.getResources().openRawResource(R.raw.model);
			// The model is an array of objects, each with a "Table" name and a "Columns" array of
			// strings.
			final JSONArray model = new JsonArrayReader(in).parseArray();
			final int nTables = model.length();
			
			for (int i = 0; i < nTables; i++) {
				
				final JSONObject table = model.optJSONObject(i);
				
				final String tableName = table.optString("Table");
				final JSONArray colArray = table.optJSONArray("Columns");
				final int nColumns = colArray.length();
				
				final String[] columnTypes = new String[nColumns];

				for (int j = 0; j < nColumns; j++) {
					final String colName = colArray.optString(j);
					// Each string is a column definition, either a bare name or a name with a
					// type; createTable adds TEXT to bare names.
					columnTypes[j] = colName;
				}
				
				createTable(db, tableName, columnTypes);
			}
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
	}
	
	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldv, int newv) {
		// Only the step from version 1 to 2 is handled; any other pair of versions changes
		// nothing.
		if (oldv == 1 && newv == 2) {
			db.beginTransaction();
			try {
				// Columns added here without a type get no declared type, unlike createTable,
				// which makes bare names TEXT.
				db.execSQL("ALTER TABLE Patient ADD COLUMN emergencyInstructions");
				db.execSQL("ALTER TABLE Patient ADD COLUMN codeStatus");
				db.execSQL("ALTER TABLE Prescription ADD COLUMN cost TEXT");
				db.execSQL("ALTER TABLE Prescription ADD COLUMN expirationDate INTEGER");
				db.execSQL("ALTER TABLE Prescription ADD COLUMN expirationDateElements INTEGER");
				db.execSQL("ALTER TABLE Physician ADD COLUMN practice TEXT");
				db.execSQL("ALTER TABLE Medication ADD COLUMN administrationRoute TEXT");
				db.execSQL("ALTER TABLE Immunization ADD COLUMN administeredBy TEXT");
				db.execSQL("ALTER TABLE Immunization ADD COLUMN dose TEXT");
				db.execSQL("ALTER TABLE Immunization ADD COLUMN expirationDate INTEGER");
				db.execSQL("ALTER TABLE Immunization ADD COLUMN expirationDateElements INTEGER");
				db.execSQL("ALTER TABLE Immunization ADD COLUMN lot TEXT");
				db.execSQL("ALTER TABLE Immunization ADD COLUMN manufacturer TEXT");
				db.execSQL("ALTER TABLE FamilyMedicalHistory ADD COLUMN name TEXT");
				db.execSQL("ALTER TABLE FamilyMedicalHistory ADD COLUMN dateOfBirth INTEGER");
				db.execSQL("ALTER TABLE FamilyMedicalHistory ADD COLUMN dateOfBirthElements INTEGER");
				db.execSQL("ALTER TABLE FamilyMedicalHistory ADD COLUMN dateOfDeath INTEGER");
				db.execSQL("ALTER TABLE FamilyMedicalHistory ADD COLUMN dateOfDeathElements INTEGER");
				
				// Add new tables. Like the createTable() function ensures,
				// these tables have syncID, flags, and tags columns.
				createTable(db, "Symptom", new String[] {
					"onset INTEGER",
					"onsetElements INTEGER",
					"symptomDescription",
					"location",
					"severity",
					"additional"
				});
				createTable(db, "AssistiveDevice", new String[] {
					"type",
					"beganUsing INTEGER",
					"beganUsingElements INTEGER",
					"stoppedUsing INTEGER",
					"stoppedUsingElements INTEGER",
					"manufacturer",
					"purpose",
					"serial",
					"supplier",
					"additional"
				});
				
				// Add syncable columns to all of the existing tables.
				String[] tables = { "FileRep", "Patient", "Medication", "Surgery",
						"FamilyMedicalHistory", "Allergy", "Physician", "Diagnosis",
						"Immunization", "Visit", "PowerOfAttorney", "EmergencyContact",
						"HealthInsurance", "Hospitalization", "TestIdentity", "Test",
						"UpcomingTest", "Prescription", "Supplement", "Illness", "Eyesight" };
				// Each listed table gets the same four sync columns and _SyncID index that
				// createTable gives new tables; FileRepJoin is not in the list.
				for (String t : tables) {
					db.execSQL("ALTER TABLE " + t + " ADD COLUMN syncID TEXT");
					db.execSQL("ALTER TABLE " + t + " ADD COLUMN priority INTEGER");
					db.execSQL("ALTER TABLE " + t + " ADD COLUMN flags INTEGER");
					db.execSQL("ALTER TABLE " + t + " ADD COLUMN tags INTEGER");
					db.execSQL("CREATE INDEX " + t + "_SyncID ON " + t + "(syncID)");
				}
				
				// Copy old lifeSupport to codeStatus.
				db.execSQL("UPDATE Patient SET codeStatus = lifeSupport");
				
				db.setTransactionSuccessful();
			}
			finally {
				db.endTransaction();
			}
		}
	}
	
	/**
	 * Column strings come first, then _id and a key layout picked by table name. For example,
	 * {"onset INTEGER", "location"} starts the list with "onset INTEGER, location TEXT, ".
	 */
	private void createTable(SQLiteDatabase db, String tableName, String[] columnTypes) {
		// We add these extra columns for syncing.
		// Every table will have these columns except for the FileRepJoin which won't ever be synced.
		String syncColumns = ArrayUtils.join(new String[] { "syncID TEXT", "priority INTEGER", "flags INTEGER", "tags INTEGER" }, ", ");

		// Assemble SQL query.
		final StringBuilder createQuery = new StringBuilder();
		createQuery.append("CREATE TABLE " + tableName + " (");
		
		String createIndex = null;
		
		for (String col : columnTypes) {
			createQuery.append(col);
			if (!col.contains(" ")) { // if not fully specified
				createQuery.append(" TEXT");
			}
			createQuery.append(", ");
		}
		
		// These three tables hold no record_id, so no cascade from Patient removes their rows.
		if (tableName.equals("Patient") || tableName.equals("FileRep") || tableName.equals("TestIdentity")) {
			// Special tables without a parent.
			createQuery.append("_id INTEGER, " + syncColumns + ", PRIMARY KEY(_id ASC)");
		}
		else if (tableName.equals("FileRepJoin")) {
			// An index table that is not synced.
			createQuery.append("_id INTEGER, PRIMARY KEY(_id ASC), FOREIGN KEY(filerep_id) REFERENCES FileRep(_id) ON DELETE CASCADE");
			createIndex = "CREATE INDEX FileRepJoin_FileRepID ON " + tableName + "(filerep_id)";
		}
		else {
			// Tables with the record_id column
			createQuery.append("_id INTEGER, record_id INTEGER, " + syncColumns + ", PRIMARY KEY(_id ASC), FOREIGN KEY(record_id) REFERENCES Patient(_id) ON DELETE CASCADE");
			createIndex = "CREATE INDEX " + tableName + "_RecordID ON " + tableName + "(record_id)";
		}
		
		createQuery.append(")");
		String query = createQuery.toString();
		
		// Create the tables.
		db.execSQL(query);
		
		if (createIndex != null) {
			db.execSQL(createIndex);
		}
		
		// Create the indexes on some tables.
		if (tableName.equals("Test")) {
			// Test is also indexed on identity_id, which queryTestsForIdentity and
			// queryTestsForRecord filter on.
			createIndex = "CREATE INDEX Test_IdentityID ON " + tableName + "(identity_id)";
			db.execSQL(createIndex);
		}
		
		if (!tableName.equals("FileRepJoin")) {
			// FileRepJoin is skipped because it has no syncID column.
			createIndex = "CREATE INDEX " + tableName + "_SyncID ON " + tableName + "(syncID)";
			db.execSQL(createIndex);
		}
	}
}
