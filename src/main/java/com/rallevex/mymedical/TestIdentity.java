/*
 * Holds a test definition made of an identifier, a name, a group and an ordered list of fields,
 * where each field is a Bundle with a name, an optional high and low range bound and optional unit
 * strings. Fields are built from a JSONArray, a plist NSArray, another instance or a Parcel, and
 * written back through toJson, toJsonNode and writeToParcel, all using the keys "FieldName",
 * "RangeHigh", "RangeLow" and "Units". The per-field getters and setters all go through
 * getFieldBundle, so any field index must be below getFieldCount. cleanFields drops unnamed
 * fields, puts each range in order and strips blank units.
 */
package com.rallevex.mymedical;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestIdentity implements Parcelable, Comparable {
    /**
     * Stays 0 unless set through setIdentifier, copied from another instance or read from a
     * Parcel.
     */
    private long identifier;
    private String name;
    private String group;
    /**
     * One Bundle per field, kept in insertion order; a value that is absent is a missing key in
     * the Bundle, not a stored null.
     */
    private ArrayList schema;
    
    /**
     * Orders by group, then name, then identifier. For example, two tests in group "Blood" named
     * "Iron" with ids 3 and 7 compare as -1. The schema plays no part here, while equals ignores
     * the identifier.
     */
    public int compareTo(Object obj) {
        TestIdentity another = (TestIdentity)obj;
        
        int res = group.compareTo(another.group);
        if (res == 0) {
            res = name.compareTo(another.name);
        }    
        if (res == 0) {
            // Comparing the ids directly, rather than subtracting them, keeps the result in -1..1
            // with no long-to-int overflow.
            if (identifier == another.identifier) {
                res = 0;
            } else if (identifier > another.identifier) {
                res = 1;
            } else {
                res = -1;
            }
        }        
        
        return res;
    }

    /**
     * Starts with an empty schema and identifier 0. Name and group are stored as given.
     */
    public TestIdentity(String name, String group) {
        this.name = name;
        this.group = group;
        this.schema = new ArrayList();
    }

    /**
     * Adds a single field with no range and no units. A null fieldName throws
     * IllegalArgumentException through addEmptyField.
     */
    public TestIdentity(String name, String group, String fieldName) {
        this(name, group);
        addEmptyField(fieldName);
    }

    /**
     * Each field Bundle is cloned, so calling a setter on one instance's field leaves the other
     * instance's field unchanged.
     */
    public TestIdentity(TestIdentity source) {
        identifier = source.identifier;
        name = source.name;
        group = source.group;
        schema = new ArrayList(source.schema.size());
        for (Bundle bundle : (ArrayList<Bundle>)source.schema) {
            this.schema.add((Bundle)bundle.clone());
        }
    }

    /**
     * Each element is read with the opt methods, so missing keys give defaults instead of
     * exceptions.
     */
    public TestIdentity(String name, String group, JSONArray fieldsJson) {
        this(name, group);
        int count = fieldsJson.length();
        for (int i = 0; i < count; ++i) {
            JSONObject fieldJson = fieldsJson.optJSONObject(i);
            // Gives "" when the key is missing, and cleanFields later removes such a field.
            String fieldName = fieldJson.optString("FieldName");
            // optDouble returns NaN when the key is missing or not numeric. The next lines turn
            // NaN into null, so addField stores no range key.
            Double rangeHigh = fieldJson.optDouble("RangeHigh");
            Double rangeLow = fieldJson.optDouble("RangeLow");
            JSONArray unitsJson = fieldJson.optJSONArray("Units");
            rangeHigh = Double.isNaN(rangeHigh) ? null : rangeHigh;
            rangeLow = Double.isNaN(rangeLow) ? null : rangeLow;
            String[] units = null;
            // A present but empty units array reaches addField, which stores nothing for it, so
            // getUnits returns null for that field.
            if (unitsJson != null) {
                int cc = unitsJson.length();
                units = new String[cc];
                for (int j = 0; j < cc; ++j) {
                    // A non-string entry becomes its text, for example 5 becomes "5".
                    units[j] = unitsJson.optString(j);
                }
            }
            addField(fieldName, rangeHigh, rangeLow, units);
        }
    }
    
	/**
	 * Entries that are not com.dd.plist.NSDictionary are skipped. Unit entries that are not com.dd.plist.NSString become "",
	 * which keeps the array length equal to the source count.
	 */
	public TestIdentity(String name, String group, com.dd.plist.NSArray fields) {
		this(name, group);
		int count = fields.count();
		for (int i = 0; i < count; ++i) {
		    com.dd.plist.NSObject schemaField = fields.objectAtIndex(i);
		    if (schemaField instanceof com.dd.plist.NSDictionary) {
		        com.dd.plist.NSDictionary fieldObj = (com.dd.plist.NSDictionary)schemaField;
		        com.dd.plist.NSObject jsonFieldName = fieldObj.objectForKey("FieldName");
		        com.dd.plist.NSObject jsonRangeHigh = fieldObj.objectForKey("RangeHigh");
		        com.dd.plist.NSObject jsonRangeLow = fieldObj.objectForKey("RangeLow");
		        com.dd.plist.NSObject jsonUnits = fieldObj.objectForKey("Units");
		        
		        // The "" default means every field built here has a name string, even when
		        // FieldName is absent or is not an NSString.
		        String fieldName = "";
		        if (jsonFieldName instanceof com.dd.plist.NSString) {
		            fieldName = ((com.dd.plist.NSString)jsonFieldName).toString();
		        }
		        
		        Double rangeHigh = null;
		        if (jsonRangeHigh instanceof com.dd.plist.NSNumber) {
		            rangeHigh = Double.valueOf(((com.dd.plist.NSNumber)jsonRangeHigh).doubleValue());
		        }
		        
		        Double rangeLow = null;
		        if (jsonRangeLow instanceof com.dd.plist.NSNumber) {
		            rangeLow = Double.valueOf(((com.dd.plist.NSNumber)jsonRangeLow).doubleValue());
		        }
		        
		        String[] units = null;
		        if (jsonUnits instanceof com.dd.plist.NSArray) {
		            com.dd.plist.NSArray unitsNode = (com.dd.plist.NSArray)jsonUnits;
		            int cc = unitsNode.count();
		            units = new String[cc];
		            for (int j = 0; j < cc; ++j) {
		                com.dd.plist.NSObject unit = unitsNode.objectAtIndex(j);
		                if (unit instanceof com.dd.plist.NSString) {
		                    units[j] = unit.toString();
		                } else {
		                    units[j] = "";
		                }
		            }
		        }
		        
		        addField(fieldName, rangeHigh, rangeLow, units);
		    }
		}
	}
	
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TestIdentity)) {
            return false;
        }
        TestIdentity that = (TestIdentity)o;
        
        if (this.name == null || this.group == null) {
            return false;
        }
        if (!this.name.equals(that.name)) {
            return false;
        }
        if (!this.group.equals(that.group)) {
            return false;
        }
        
        // Fields are compared by position, so the same fields in a different order are unequal.
        int count = this.schema.size();
        if (count != that.schema.size()) {
            return false;
        }
        
        for (int i = 0; i < count; ++i) {
            Bundle thisSchema = (Bundle)this.schema.get(i);
            Bundle thatSchema = (Bundle)that.schema.get(i);
            
            Set<String> keys = thisSchema.keySet();
            Set<String> thatKeys = thatSchema.keySet();

            if (!keys.equals(thatKeys)) {
                return false;
            }
            
            for (String key : keys) {
                Object thisObj = thisSchema.get(key);
                Object thatObj = thatSchema.get(key);
                
                // String[] equality is by reference, so both arrays are turned into text first.
                // For example, two separate {"mg","g"} arrays both become "[mg, g]" and match.
                if (thisObj instanceof String[] && thatObj instanceof String[]) {
                    thisObj = Arrays.toString((String[])thisObj);
                    thatObj = Arrays.toString((String[])thatObj);
                }
                // A key that maps to null in either field makes the two objects unequal.
                if (thisObj == null || thatObj == null || !thisObj.equals(thatObj)) {
                    return false;
                }
            }
            
        }
        
        
        return true;
    }    
    
    @Override
    public int hashCode() {
        // Uses only name, group and field count. equals checks all three, so equal objects hash
        // alike.
        int result = 17;
        result = 31 * result + (name == null ? 0 : name.hashCode());
        result = 31 * result + (group == null ? 0 : group.hashCode());
        // Bundles hash by instance, so only the field count of the schema is hashed, as equals
        // compares the fields by content.
        result = 31 * result + (schema == null ? 0 : schema.size());
        return result;
    }

    public final long getIdentifier() {
        return identifier;
    }

    public final void setIdentifier(long value) {
        identifier = value;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String value) {
        name = value;
    }

    public final String getGroup() {
        return group;
    }

    public final void setGroup(String value) {
        group = value;
    }

    
    public final int getFieldCount() {
        return schema.size();
    }
    
    /**
     * Returns null when the field has no FieldName key.
     */
    public final String getFieldName(int fieldIndex) {
        return getFieldBundle(fieldIndex).getString("FieldName");
    }
    
    public final void setFieldName(String value, int fieldIndex) {
        getFieldBundle(fieldIndex).putString("FieldName", value);
    }

    public final Double getRangeHigh(int fieldIndex) {
        Double result = null;
        Bundle fieldBundle = getFieldBundle(fieldIndex);
        // getDouble alone would return 0.0 for a missing key, so containsKey is what separates "no
        // bound" from a bound of 0.0.
        if (fieldBundle.containsKey("RangeHigh")) {
            result = Double.valueOf(fieldBundle.getDouble("RangeHigh"));
        }
        return result;
    }
    
    public final void setRangeHigh(Double value, int fieldIndex) {
        Bundle fieldBundle = getFieldBundle(fieldIndex);
        // Removing the key, rather than storing anything, lets getRangeHigh report null
        // afterwards.
        if (value == null) {
            fieldBundle.remove("RangeHigh");
        } else {
            fieldBundle.putDouble("RangeHigh", value);
        }
    }

    public final Double getRangeLow(int fieldIndex) {
        Double result = null;
        Bundle fieldBundle = getFieldBundle(fieldIndex);
        if (fieldBundle.containsKey("RangeLow")) {
            result = Double.valueOf(fieldBundle.getDouble("RangeLow"));
        }
        return result;
    }
    
    public final void setRangeLow(Double value, int fieldIndex) {
        Bundle fieldBundle = getFieldBundle(fieldIndex);
        if (value == null) {
            fieldBundle.remove("RangeLow");
        } else {
            fieldBundle.putDouble("RangeLow", value);
        }
    }

    /**
     * Returns null when the field has no Units key.
     */
    public final String[] getUnits(int fieldIndex) {
        return getFieldBundle(fieldIndex).getStringArray("Units");
    }
    
    public final void setUnits(String[] value, int fieldIndex) {
        Bundle fieldBundle = getFieldBundle(fieldIndex);
        // Same rule as setRangeHigh: null clears the units, as a field read back from JSON has none.
        if (value == null) {
            fieldBundle.remove("Units");
        } else {
            fieldBundle.putStringArray("Units", value);
        }
    }
    
    /**
     * Rejects null but accepts "", and cleanFields removes a field named "".
     */
    public final void addEmptyField(String fieldName) {
        if (fieldName == null) {
            throw new IllegalArgumentException("schema field name mustn't be null");
        }
        addField(fieldName, null, null, null);
    }
    
    /**
     * The capacity of 4 covers the four possible keys. An empty units array is not stored, so null
     * and empty both read back as null.
     */
    private void addField(String fieldName, Double rangeHigh, Double rangeLow, String[] units) {
        Bundle field = new Bundle(4);
        field.putString("FieldName", fieldName);
        if (rangeHigh != null) {
            field.putDouble("RangeHigh", rangeHigh);
        }
        if (rangeLow != null) {
            field.putDouble("RangeLow", rangeLow);
        }
        if (units != null && units.length > 0) {
            field.putStringArray("Units", units);
        }
        schema.add(field);
    }
    
    /**
     * Fields after fieldIndex shift down by one, so indexes held by callers become stale.
     */
    public final void removeField(int fieldIndex) {
        schema.remove(fieldIndex);
    }
    
    private Bundle getFieldBundle(int fieldIndex) {
        return (Bundle)schema.get(fieldIndex);
    }
  
    /**
     * Unnamed fields are only collected during the loop and removed after it. This keeps the
     * loop's indexes and its fixed count valid.
     */
    public final void cleanFields() {
        ArrayList<Integer> fieldsToDelete = new ArrayList<Integer>();
        int count = schema.size();
        for (int i = 0; i < count; ++i) {
            String fieldName = getFieldName(i);
            if (fieldName == null || fieldName.length() == 0) {
                fieldsToDelete.add(Integer.valueOf(i));                
            } else {
                Double rangeHigh = getRangeHigh(i);
                Double rangeLow = getRangeLow(i);
                if (rangeHigh != null && rangeLow != null) {
                    // Swaps the bounds: for example, a field with high 3.5 and low 7.0 ends up
                    // with high 7.0 and low 3.5.
                    if (rangeHigh < rangeLow) {
                        setRangeHigh(rangeLow, i);
                        setRangeLow(rangeHigh, i);
                    }
                }
                String[] units = getUnits(i);
                if (units != null) {                    
                    List<String> unitsList = new ArrayList<String>(Arrays.asList(units));
                    Iterator<String> iterator = unitsList.iterator();
                    while (iterator.hasNext()) {
                        // The trim is used only for the blank test, and kept entries stay
                        // untrimmed. For example, {" mg ", " ", "g"} becomes {" mg ", "g"}.
                        String unit = iterator.next().trim();
                        if (unit == null || unit.length() == 0) {
                            iterator.remove();
                        }
                    }
                    // The units are rewritten only when something was removed. If every unit was
                    // blank, an empty array is stored, and getUnits then returns an empty array
                    // rather than null.
                    if (unitsList.size() != units.length) {
                        setUnits(unitsList.toArray(new String[0]), i);
                    }
                }
            }
        }
        count = fieldsToDelete.size();
        // Removing from the highest index down keeps the lower indexes valid. Deleting 1 and then
        // 3 in ascending order would instead remove what was originally at index 4.
        for (int i = count - 1; i >= 0; --i) {
            removeField(fieldsToDelete.get(i).intValue());
        }
    }

    /**
     * Every field is written with all four put calls. org.json drops a key whose value is null, so
     * absent ranges and units are left out, and the JSON constructor reads them back as absent.
     */
    public final JSONArray toJson()
            throws JSONException {
        JSONArray schema = new JSONArray();
        int count = this.schema.size();
        for (int i = 0; i < count; ++i) {
            JSONObject fieldJson = new JSONObject();
            fieldJson.put("FieldName", getFieldName(i));
            fieldJson.put("RangeHigh", getRangeHigh(i));
            fieldJson.put("RangeLow", getRangeLow(i));
            JSONArray unitsJson = null;
            String[] units = getUnits(i);
            if (units != null) {
                unitsJson = new JSONArray();
                for (String unit : units) {
                    unitsJson.put(unit);
                }
            }
            fieldJson.put("Units", unitsJson);
            schema.put(fieldJson);
        }
        return schema;
    }

    /**
     * The result holds one dictionary per field in schema order. A null name is written as "", and
     * ranges and units are added only when present.
     */
    public final com.dd.plist.NSArray toJsonNode() {
        int count = schema.size();
        com.dd.plist.NSArray result = new com.dd.plist.NSArray(count);
        for (int i = 0; i < count; ++i) {
            com.dd.plist.NSDictionary schemaField = new com.dd.plist.NSDictionary();

            String fieldName = getFieldName(i);
            if (fieldName == null) {
                fieldName = "";
            }
            schemaField.put("FieldName", fieldName);

            Double rangeHigh = getRangeHigh(i);
            if (rangeHigh != null) {
                schemaField.put("RangeHigh", rangeHigh);
            }

            Double rangeLow = getRangeLow(i);
            if (rangeLow != null) {
                schemaField.put("RangeLow", rangeLow);
            }

            String[] units = getUnits(i);
            if (units != null) {
                // Units are written exactly as stored, without the blank filtering that
                // cleanFields does.
                int unitsQty = units.length;
                com.dd.plist.NSArray unitsNode = new com.dd.plist.NSArray(unitsQty);
                for (int j = 0; j < unitsQty; ++j) {
                    unitsNode.setValue(j, new com.dd.plist.NSString(units[j]));
                }
                schemaField.put("Units", unitsNode);
            }

            result.setValue(i, schemaField);
        }

        return result;
    }
    
    /**
     * optString turns non-string entries into text and missing ones into "", so the result always
     * has the same length as the input.
     */
    public static com.dd.plist.NSArray unitsFromJson(JSONArray jsonUnits) {
        int count = jsonUnits.length();
        com.dd.plist.NSArray result = new com.dd.plist.NSArray(count); 
        for (int i = 0; i < count; ++i) {
            String unit = jsonUnits.optString(i);
            result.setValue(i, new com.dd.plist.NSString(unit));
        }
        return result;
    }
    
    /**
     * Every entry is cast to com.dd.plist.NSString; any other entry type throws ClassCastException.
     */
    public static JSONArray unitsToJson(com.dd.plist.NSArray jsonNode) {
        int count = jsonNode.count();
        JSONArray result = new JSONArray();
        for (int i = 0; i < count; ++i) {
            com.dd.plist.NSObject unit = jsonNode.objectAtIndex(i);
            result.put(((com.dd.plist.NSString)unit).toString());
        }
        return result;
    }
    
    
    /**
     * The schema is rendered through toJson with an indent of 3. A JSONException gives fallback
     * text instead of propagating.
     */
    public String toString() {
        StringBuilder result = new StringBuilder();

        result.append("id: " + identifier + "\n");
        result.append("name: " + name + "\n");
        result.append("group: " + group + "\n");
        
        try {
            result.append("schema: " + "\n" + toJson().toString(3) + "\n");
        } catch (JSONException e) {
            result.append("schema representation unavailable");
        }
        
        return result.toString();
    }
    
    //////////////////////////////////
    // Parcelable Implementation
    //////////////////////////////////
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor: long, name, group, then the typed list of
     * Bundles.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(identifier);
        out.writeString(name);
        out.writeString(group);
        out.writeTypedList(schema);
    }

    /**
     * Android reads this static field named CREATOR to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new TestIdentityCreator();

    public TestIdentity(Parcel p) {
        // Chaining here creates the empty schema list that readTypedList fills. The null name and
        // group are then replaced by the values read from the Parcel.
        this((String)null, (String)null);

        identifier = p.readLong();
        name = p.readString();
        group = p.readString();
        p.readTypedList(schema, Bundle.CREATOR);
    }
}
