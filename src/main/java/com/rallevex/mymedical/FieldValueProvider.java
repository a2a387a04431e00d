/*
 * Describes the fields of a form held by a RecordSource: names, labels, whether a field is a
 * header or a reference, the keyboard input type for editing it, and the choices offered for it.
 * Choices merge a string-array resource with values already stored in database columns named by
 * "table.column" paths. The database results are cached per field, so each field's columns are
 * queried once until initCaches runs again. Names and labels are also fetched lazily, once. Every
 * method taking rowInd ignores it, and results depend only on the field index.
 */
package com.rallevex.mymedical;

import android.content.Context;
import android.database.Cursor;
import android.text.InputType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class FieldValueProvider {
  private String[] names;
  private String[] labels;
  /**
   * There is one slot per schema column. A slot stays null until that field's database values
   * load, and an empty array is a cached result meaning no values.
   */
  private String[][] valueCache;
  private RecordSource schema;
  private Context context;

  public FieldValueProvider(Context context, RecordSource schema) {

    this.context = context;
    this.schema = schema;

    initCaches();
  }

  public int getFieldCount(int rowInd) {
    return getNames().length;
  }

  private String[] getNames() {
    if (names == null) {
      names = schema.getColumnNames();
    }
    return names;
  }

  protected void initCaches() {
    valueCache = new String[schema.getColumnNames().length][];
  }

  public String getName(int rowInd, int fieldInd) {
    return getNames()[fieldInd];
  }

  public String getLabel(int rowInd, int fieldInd) {
    if (labels == null) {
      labels = schema.getTitleArray();
    }
    return labels[fieldInd];
  }

  public String getTableName(int rowInd) {
    return schema.getInstanceName();
  }

  public String getTitle() {
    return schema.getTitle();
  }

  public boolean isEditable(int rowInd, int fieldInd) {
    return !isHeader(rowInd, fieldInd);
  }

  /**
   * Headers, entry type 8, are never editable and always report having options.
   */
  public boolean isHeader(int rowInd, int fieldInd) {
    return schema.getEntryType(fieldInd) == 8;
  }

  public boolean isReference(int rowInd, int fieldInd) {
    return schema.getEntryType(fieldInd) == 2;
  }

  public int getInputType(int rowInd, int fieldInd) {
    return toInputType(schema.getEntryType(fieldInd));
  }

  /**
   * Maps a schema entry type code to Android InputType flags. Codes not listed fall back to
   * single-line sentence text.
   */
  public static int toInputType(int displayType) {
    int inputType;
    switch (displayType) {
      case 2:
        // Multi-line text with sentence capitalization and auto-correct
        inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
            | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        break;
      case 4:
        // Text with capitalized words
        inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
        break;
      case 8:
        // Date and time
        inputType = InputType.TYPE_CLASS_DATETIME;
        break;
      case 16:
        // E-mail address
        inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        break;
      case 32:
        // Phone number
        inputType = InputType.TYPE_CLASS_PHONE;
        break;
      default:
        // Text with sentence capitalization and auto-correct
        inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
            | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        break;
    }

    return inputType;
  }

  /**
   * A positive resource id answers true without touching the database. Otherwise the columns are
   * loaded and cached, and the answer is whether any non-empty value exists.
   */
  public boolean hasOptions(int rowInd, int fieldInd) {
    if (!isHeader(rowInd, fieldInd)) {
      int code = schema.getOptionsResId(fieldInd);

      String[] userOptions = schema.getUserOptions(fieldInd);

      if (code > 0) {
        return true;
      }

      if (userOptions == null) {
        return false;
      }

      return loadOptionsFromDb(userOptions, fieldInd).length > 0;
    } else {
      return true;
    }
  }

  public String[] getOptions(int rowInd, int fieldInd) {
    String[] options = null;

    // Get the code for string array resource
    int code = schema.getOptionsResId(fieldInd);

    // Get the "table.column" paths for user-generated values
    String[] userOptions = schema.getUserOptions(fieldInd);

    String[] userStrings;
    String[] resString;

    if (userOptions != null) {
      // Load the strings in the columns to which the field refers
      userStrings = loadOptionsFromDb(userOptions, fieldInd);
    } else {
      userStrings = null;
    }

    if (code > 0) {
      resString = context.getResources().getStringArray(code);
    } else {
      resString = null;
    }

    // Database values come first, followed by the resource entries. With neither source the result
    // is null.
    if (userStrings != null && resString != null) {
      options = new String[userStrings.length + resString.length];
      System.arraycopy(userStrings, 0, options, 0, userStrings.length);
      System.arraycopy(resString, 0, options, userStrings.length, resString.length);
    } else if (userStrings != null) {
      options = userStrings;
    } else if (resString != null) {
      options = resString;
    }

    // Sort and remove duplicates
    if (userStrings != null && userStrings.length > 0) {
      List<String> list = Arrays.asList(options);
      Set<String> set = new TreeSet<String>(list);
      List<String> outlist = new ArrayList<String>(set);

      options = outlist.toArray(new String[0]);
    }

    return options;
  }

  private String[] loadOptionsFromDb(String[] options, int fieldInd) {
    String[] returnee;
    if (valueCache[fieldInd] != null) {
      returnee = valueCache[fieldInd];
    } else {
      ArrayList<String> values = new ArrayList<String>(); // start with list being length 0

      if (options != null) {
        for (String optionPath : options) {
          // Each path must contain a dot. Only the text before the first dot and the text between
          // the first and second dots are used.
          String[] optionStrings = optionPath.split("\\.");
          String instance = optionStrings[0];
          String column = optionStrings[1];

          LocalStoreDatabase db = LocalStoreDatabase.getInstance();
          Cursor cursor = db.queryNotNull(instance, column);
          if (cursor.getCount() > 0) {
            String[] newValues = new String[cursor.getCount()];
            while (cursor.moveToNext()) {
              String value = cursor.getString(0);
              // Cursor positions run from 0 to count-1, so each row fills its own slot.
              newValues[cursor.getPosition()] = value;
            }
            values.addAll(Arrays.asList(newValues));
          }
          cursor.close();
        }
      }

      // Removes every empty string, so blank stored values are never offered. Duplicates across
      // columns are left for getOptions to drop.
      values.removeAll(Arrays.asList(""));

      returnee = new String[values.size()];
      values.toArray(returnee);
      valueCache[fieldInd] = returnee;
    }

    return returnee;
  }
}
