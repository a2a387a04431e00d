package com.rallevex.mymedical;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles exporting of record data into a file of Base64-encoded
 * fields, each introduced by "::".
 * 
 * Column type codes used here: 1 = text, 2 = integer, 3 = blob, 4 = date.
 */
public class RecordExporter {
	/**
	 * An Android context for performing file operations.
	 */
	private Context context;

	/**
	 * A cache of serialized blobs for test schemas.
	 */
	private Map schemaBlobs;

	/**
	 * The output pipe.
	 */
	private OutputStream output;

	/**
	 * Maps column names to their type codes.
	 */
    private Map columnTypes;
    
    /**
     * The format used to write dates.
     */
    private DateFormat dateFormat;

    /**
     * Creates a new RecordExporter object.
     * 
     * @param context
     *            An Android context.
     */
	public RecordExporter(Context context) {
		// Dates are written in UTC with minute precision, and Locale.US keeps the digits ASCII on
		// every device. For example, 0 ms gives "1970-01-01 00:00"; seconds are lost.
		this.context = context;
		schemaBlobs = new HashMap();
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    
    /**
     * Gets the type code of a column. The first call builds a mapping of
     * column names, so that all subsequent calls are faster.
     * 
     * @return Returns the type code (1 text, 2 integer, 3 blob, 4 date).
     */
    public final int columnTypeOf(String table, String column) {
    	// The model resource is parsed once per exporter and keyed as "Table.column". For example,
    	// "birthDate INTEGER" in Patient is stored as "Patient.birthDate" with type 4, and
    	// "record_id INTEGER" gets type 2.
    	if (this.columnTypes == null) {
	        this.columnTypes = new HashMap();
			InputStream stream = 
        		ResourceUtils.getResources().openRawResource(R.raw.model);
			JSONArray json = new JsonArrayReader(stream).parseArray();
			JSONObject tableObject;
	        JSONArray columns;
	        String tableName;
	        String columnName;
	        int type;
			for (int i = 0; i < json.length(); i++) {
				tableObject = json.optJSONObject(i);
				columns = tableObject.optJSONArray("Columns");
				tableName = tableObject.optString("Table");
				for (int j = 0; j < columns.length(); j++) {
					columnName = columns.optString(j);
					type = 1;
					// The 5 and 8 below are the lengths of " BLOB" and " INTEGER". Columns with
					// neither suffix stay type 1.
					if (columnName.endsWith(" BLOB")) {
							type = 3;
							columnName = columnName.substring(0, 
								columnName.length() - 5);
					} else if (columnName.endsWith(" INTEGER")) {
						columnName = columnName.substring(0, 
								columnName.length() - 8);
						// other INTEGER columns hold dates
						type = columnName.endsWith("_id") ||
								columnName.endsWith("Elements") ||
								columnName.equals("priority") ||
								columnName.equals("syncID") ||
								columnName.equals("tags") ||
								columnName.equals("flags") ||
								columnName.equals("isCurrent") ||
								columnName.equals("isOrganDonor") ||
								columnName.equals("hasKnownAllergies") ?
								2 : 4;
					}
					this.columnTypes.put(tableName + "." + columnName, type);
				}
			}
		}
    	// Columns not in the model default to text.
    	int type = columnTypes.containsKey(table + "." + column) ?
    			((Integer) columnTypes.get(table + "." + column)).intValue() :
    			1;
    	return type;
    }

    /**
     * Exports a patient record into a temporary file.
     * 
     * @param recordId
     *            The record ID for the data to export.
     * @param includeMedia
     *            If true, include the record's media file entries in the
     *            export.
     * @return Returns a URI to the exported record.
     */
    public final Uri exportRecord(long recordId, boolean includeMedia)
    		throws IOException {
    	File cacheFile = FileUtils.getCacheFile("tmp", context);
    	if (cacheFile == null) {
    		throw new FileNotFoundException();
    	}
		// writeField writes to this field, so it must be assigned before writeRecord runs.
		output = null;
		try {
			output = new BufferedOutputStream(new FileOutputStream(cacheFile));
			writeRecord(recordId, includeMedia);
			// Flush runs inside the try so its failure propagates; only a failure of close is
			// ignored.
			output.flush();
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException ignore) {
				}
			}
		}
		return Uri.fromFile(cacheFile);
	}
    
    private void writeRecord(long recordId, boolean includeMedia) throws IOException {
        String table;
        SQLiteDatabase db = LocalStoreDatabase.getInstance()
				.getReadableDatabase();
		InputStream stream = 
        		ResourceUtils.getResources().openRawResource(R.raw.model);
		JSONArray json = new JsonArrayReader(stream).parseArray();
		JSONObject entry;
		JSONArray columns;
		int patientIndex = -1;
		
		for (int i = 0; patientIndex == -1 && i < json.length(); i++) {
			entry = json.optJSONObject(i);
			table = entry.optString("Table");
			if (table.equals("Patient")) {
				patientIndex = i;
			}
		}
		entry = json.optJSONObject(patientIndex);
		
        // Move the patient table to the front of the list
        try {
            // Swaps Patient into the first slot. Patient rows carry no table marker, so their
            // fields come before any "::<table>" marker.
            json.put(patientIndex, json.optJSONObject(0));
            json.put(0, entry);
        } catch (JSONException e) {
        }

        int columnCount;
		Cursor cursor;
		String[] names;
		for (int i = 0; i < json.length(); i++) {
			entry = json.optJSONObject(i);
            table = entry.optString("Table");
			columns = entry.optJSONArray("Columns");
			// FileRepJoin and TestIdentity are never exported as tables; identity data is folded
			// into each Test row instead.
			if (table.equals("FileRepJoin") || 
					table.equals("TestIdentity") ||
					(table.equals("FileRep") && !includeMedia)) {
                continue;
            }
            if (table.equals("FileRep")) {
                // Only files joined to this patient row through media_table "Patient" are
                // selected.
                cursor = db.rawQuery("SELECT * FROM FileRep f INNER JOIN FileRepJoin j "
                        + "ON f._id = j.filerep_id WHERE media_id = ? AND media_table = ?",
                        new String[] {String.valueOf(recordId), "Patient"});
            } else if (table.equals("Patient")) {
                cursor = db.rawQuery("SELECT * FROM " + table + " WHERE _id = ?",
                        new String[] {String.valueOf(recordId)});
                // exactly one patient row is expected for this id
                cursor.getCount();
            } else {
                // Every other table is filtered by its record_id column.
                cursor = db.rawQuery("SELECT * FROM " + table + " WHERE record_id = ?",
                        new String[] {String.valueOf(recordId)});
            }
            
            columnCount = columns.length();
            names = new String[columnCount];
            
            for (int j = 0; j < columnCount; j++) {
            	names[j] = columns.optString(j);
            	
            	// Cut off any type designations at the end; for 'FileRep BLOB', we end
            	// up with 'FileRep'.
            	int space = names[j].indexOf(' ');
            	if (space >= 0) {
            		names[j] = names[j].substring(0, space);
            	}
            }
            
            writeTable(cursor, table, names);
            cursor.close();
        }
    }
    
    /**
     * Writes out all records for a given table.
     * 
     */
    private void writeTable(Cursor cursor, String table, String[] columns)
    		throws IOException {
    	String testSchema;
		byte[] testSchemaBlob;
		
		byte[] testData;
		JSONArray testSchemaJSON;
    	int colcount = columns.length;
    	boolean patient = table.equals("Patient");
        boolean test = table.equals("Test");
        int recordIdIndex = cursor.getColumnIndex("record_id");
        boolean hasRecordID = recordIdIndex >= 0;
        
		com.dd.plist.NSArray plist;
        while (cursor.moveToNext()) {
			// Each non-patient row starts with "::" and the Base64 table name. For example, "Test"
			// is written as "::VGVzdA==", followed by that row's fields.
			if (!patient && table.length() > 0) {
				output.write(':');
				output.write(':');
				output.write(Base64.encode(table.getBytes(), Base64.NO_WRAP));
			}
        	
        	for (int i = 0; i < colcount; i++) {
        		String column = columns[i];
        		int type = columnTypeOf(table, column);
        		
        		// Munge test data table values from JSON to binary PLIST
				if (test && column.equals("identity_id")) {
					// Look up test name, group, and schema from test identity table
					long identityID = cursor.getLong(
						cursor.getColumnIndex(column));
					Cursor identity = 
						LocalStoreDatabase.getInstance().getReadableDatabase().
							rawQuery("SELECT * FROM TestIdentity WHERE _id = ?", 
								new String[] {String.valueOf(identityID)});
					
					if (identity.moveToFirst()) {
						int nameIndex = identity.getColumnIndex("testName");
						int groupIndex = identity.getColumnIndex("testGroup");
						int schemaIndex = identity.getColumnIndex("testSchema");
						String testName = null;
						String testGroup = null;
						
						if (!identity.isNull(nameIndex)) {
							testName = identity.getString(nameIndex);
							writeField("testName".getBytes(), testName.getBytes());
						}
						if (!identity.isNull(groupIndex)) {
							testGroup = identity.getString(groupIndex);
							writeField("testGroup".getBytes(), testGroup.getBytes());
						}
						if (!identity.isNull(schemaIndex)) {
							testSchema = identity.getString(schemaIndex);
							// The cache is keyed only by the schema text. A cached blob therefore
							// carries the name and group of the first row that built it. Failed
							// serializations are not cached and are retried on later rows.
							if (schemaBlobs.containsKey(testSchema)) {
								testSchemaBlob = (byte[]) schemaBlobs.get(testSchema);
							} else {
								try {
									testSchemaJSON = new JSONArray(testSchema);
								} catch (JSONException err) {
									// unparsable schema: build the identity without one
									testSchemaJSON = null;
								}
								
								plist = new TestIdentity(testName, testGroup, testSchemaJSON).toJsonNode();
								
								ByteArrayOutputStream byteStream = new ByteArrayOutputStream(256);
								testSchemaBlob = null;
								try {
									com.dd.plist.BinaryPropertyListWriter.write(byteStream, plist);
									testSchemaBlob = byteStream.toByteArray();
									schemaBlobs.put(testSchema, testSchemaBlob);
								} catch (IOException err) {
									// schema is skipped if it cannot be serialized
								}
							}
							if (testSchemaBlob != null) {
								writeField("testSchema".getBytes(), testSchemaBlob);
							}
						}
					}
					identity.close();
				} else if (test && column.equals("testValues")) {
					int testValuesIndex = cursor.getColumnIndex(column);
					if (!cursor.isNull(testValuesIndex)) {
						testSchema = cursor.getString(testValuesIndex);
						try {
							plist = TestIdentity.unitsFromJson(new JSONArray(testSchema));
							ByteArrayOutputStream byteStream = new ByteArrayOutputStream(256);
							com.dd.plist.BinaryPropertyListWriter.write(byteStream, plist);
							testData = byteStream.toByteArray();
							writeField(column.getBytes(), testData);
						} catch (JSONException err) {
							// test values that are not valid JSON are skipped
						} catch (IOException err) {
							// test values that cannot be serialized are skipped
						}
					}
				} else {
					writeColumn(cursor, column, type);
				}
        	}
        	
			// Write out some common values
			writeColumn(cursor, "priority", 2);
			writeColumn(cursor, "syncID", 2);
			writeColumn(cursor, "tags", 2);
			writeColumn(cursor, "flags", 2);
			
			// Write out file-rep fields for the table row
			if (hasRecordID) {
				// Holds the row's own _id, which is matched against media_id.
				long recordId = cursor.getLong(
					cursor.getColumnIndex("_id"));
				Cursor filerep = 
					LocalStoreDatabase.getInstance().getReadableDatabase().
						rawQuery("SELECT filename FROM FileRep f INNER JOIN FileRepJoin j "
							+ "ON f._id = j.filerep_id WHERE media_id = ? AND media_table = ?",
							 new String[] {
							 String.valueOf(recordId), table});
				
				while (filerep.moveToNext()) {
					int filenameIndex = filerep.getColumnIndex("filename");
					if (!filerep.isNull(filenameIndex)) {
						String filename = filerep.getString(filenameIndex);
						writeField("fileReps".getBytes(), filename.getBytes());
					}
				}
				filerep.close();
			}
        }
    }
    
    /**
     * A null value writes nothing. Text and numbers are encoded with the platform default charset,
     * and blobs are written as raw bytes.
     */
    private void writeColumn(Cursor cursor, String column, int type) 
    		throws IOException {
    	int index = cursor.getColumnIndex(column);
    	byte[] value = null;
    	
    	if (!cursor.isNull(index)) {
			if (type == 1) {
				value = cursor.getString(index).getBytes();
			} else if (type == 2) {
				value = String.valueOf(cursor.getLong(index)).getBytes();
			} else if (type == 4) {
				long date = cursor.getLong(index);
				// For example, 86400000 gives "1970-01-02 00:00".
				value = dateFormat.format(new Date(date)).getBytes();
			} else if (type == 3) {
				value = cursor.getBlob(index);
			}
		}

        if (value != null) {
        	writeField(column.getBytes(), value);
        }
	}
	
	/**
	 * Reverses the date format used for export, to minute precision in UTC. Returns null if the
	 * text does not parse.
	 */
	protected final Long parseDate(String string) {
		Long parsed = null;
        try {
			parsed = dateFormat.parse(string).getTime();
		} catch (ParseException e) {
		}
		return parsed;
	}
	
    /**
     * Empty names or values are omitted, so empty strings and zero-length blobs leave no trace.
     * The Base64 alphabet has no ':', so the "::" and ":" separators stay unambiguous.
     */
    private void writeField(byte[] name, byte[] value) throws IOException {
    	if (name.length > 0 && value.length > 0) {		
			output.write(':');
			output.write(':');
			output.write(Base64.encode(name, Base64.NO_WRAP));
			output.write(':');
			output.write(Base64.encode(value, Base64.NO_WRAP));
    	}
	}
}
