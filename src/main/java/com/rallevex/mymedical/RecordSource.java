/*
 * Lists each record category the app keeps and reads its metadata from a JSON array in a raw
 * resource. That metadata covers table name, columns, per-attribute entry types and options, and
 * resource names for titles. Titles, "_instance", "_none" and "_titles" strings are resolved by
 * name through Resources.getIdentifier. Sorting comes from per-source preferences, falling back to
 * a built-in default per category.
 */
package com.rallevex.mymedical;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Pair;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public enum RecordSource {
  /**
   * The declaration order differs from the numbers. Each constant's number picks its entry in the
   * sources JSON and is the suffix of its preference keys.
   */
  GENERAL_INFORMATION (0),
  CURRENT_MEDICATIONS (1),
  PAST_MEDICATIONS (12),
  PRESCRIPTIONS (16),
  DIETARY_SUPPLEMENTS (17),
  TESTS (15),
  ALLERGIES(4),
  IMMUNIZATIONS(7),
  SURGICAL_PROCEDURES (2),
  DIAGNOSES(6),
  EPISODES_INJURIES(18),
  HOSPITALIZATIONS (14),
  EMERGENCY_CONTACTS (10),
  PHYSICIANS (5),
  OFFICE_VISITS (8),
  UPCOMING_TESTS (19),
  FAMILY_HISTORY (3),
  HEALTH_INSURANCE (11),
  ASSISTIVE_DEVICES (21),
  EYESIGHT (20),
  ADVANCE_DIRECTIVES (9),
  DOCUMENTS_PHOTOS (13);

  private final int sourceIndex;
  private RecordSource(int index) {
    this.sourceIndex = index;
  }
  public final int getIndex() {
    return sourceIndex;
  }

  /**
   * Cached on first use from MyMedicalApplication and shared by every constant.
   */
  private static Context appContext;
  private static Context getAppContext() {
    if (appContext == null) {
      appContext = MyMedicalApplication.getAppContext();
    }
    return appContext;
  }
  /**
   * Parsed at most once per process from R.raw.sources and shared by all constants. Each metadata
   * lookup below goes through it.
   */
  private static JSONArray sourceJson;
  private static JSONArray getSourcesJson() {
    if (sourceJson == null) {
      InputStream inStream = getAppContext().getResources().openRawResource(R.raw.sources);

      sourceJson = new JsonArrayReader(inStream).parseArray();
    }

    return sourceJson;
  }

  private JSONObject getSourceObject() {
    JSONArray array = getSourcesJson();
    // The lookup is by sourceIndex, not ordinal; e.g. TESTS, declared sixth, reads element 15.
    return array.optJSONObject(getIndex());
  }
  private String getResourceName() {
    return getSourceObject().optString("Resource");
  }

  public final String getTableName() {
    return getSourceObject().optString("TableName");
  }

  public final String[] getColumnNames() {
    JSONArray array = getSourceObject().optJSONArray("ColumnNames");
    String[] names = new String[array.length()];
    for (int i = 0; i < array.length(); i++) {
      names[i] = array.optString(i);
    }
    return names;
  }

  /**
   * Resolves the JSON "Resource" name to a string resource in the app package at call time.
   */
  public final String getTitle() {
    Resources resources = getAppContext().getResources();
    return resources.getString(
        resources.getIdentifier(getResourceName(), "string",
            getAppContext().getPackageName()));
  }

  public final String getInstanceName() {
    Resources resources = getAppContext().getResources();
    // Adds the "_instance" suffix to the resource name; getNoneName below uses "_none" the same
    // way.
    String resourceName = getResourceName() + "_instance";
    int resourceID = resources.getIdentifier(resourceName, "string",
        getAppContext().getPackageName());
    return resources.getString(resourceID);
  }

  public final String getNoneName() {
    Resources resources = getAppContext().getResources();
    String resourceName = getResourceName() + "_none";
    int resourceID = resources.getIdentifier(resourceName, "string",
        getAppContext().getPackageName());
    return resources.getString(resourceID);
  }

  /**
   * Returns null when the source has no "<Resource>_titles" array, since getIdentifier then gives
   * 0.
   */
  public final String[] getTitleArray() {
    Resources resources = getAppContext().getResources();
    String resourceName = getResourceName() + "_titles";
    int resourceID = resources.getIdentifier(resourceName, "array",
        getAppContext().getPackageName());

    String[] titles = null;
    if (resourceID > 0) {
      titles = resources.getStringArray(resourceID);
    }
    return titles;
  }

  private JSONObject getAttribute(int index) {
    JSONArray array = getSourceObject().optJSONArray("Attributes");
    return array.optJSONObject(index);
  }

  public final int getEntryType(int index) {
    return getAttribute(index).optInt("EntryType");
  }
  /**
   * Accepts "UserOptions" as either a JSON array or a single string. A non-empty string becomes a
   * one-element array, and a missing or empty value returns null.
   */
  public final String[] getUserOptions(int index) {
    JSONObject attribute = getAttribute(index);
    JSONArray array = attribute.optJSONArray("UserOptions");
    if (array == null) {
      String optionStr = attribute.optString("UserOptions");
      if (optionStr.length() > 0) {
        array = new JSONArray();
        array.put(optionStr);
      }
    }
    String[] options = null;
    if (array != null) {
      options = new String[array.length()];
      for (int i = 0; i < array.length(); i++) {
        options[i] = array.optString(i);
      }
    }
    return options;
  }
  /**
   * getIdentifier gives 0 when no array resource has the "Options" name.
   */
  public final int getOptionsResId(int index) {
    String optionsName = getAttribute(index).optString("Options");
    if (optionsName != null) {
      return getAppContext().getResources().getIdentifier(optionsName,
          "array", getAppContext().getPackageName());
    } else {
      return 0;
    }
  }

  @SuppressWarnings("unchecked")
  public final List<Pair<Integer, Boolean>> getSortOptions(Context context) {
    Pair<Integer, Boolean> defaultSort = getDefaultSort();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    int sortIndex = prefs.getInt("pref_key_sort_index_"
        + sourceIndex, defaultSort.first);
    boolean ascends = prefs.getBoolean(
        "pref_key_sort_ascends_" + sourceIndex,
        defaultSort.second);

    // Only the primary index is checked against the column count; e.g. a stored 9 with 5 columns
    // becomes 0.
    if (sortIndex < 0 || sortIndex >= getColumnNames().length) {
      sortIndex = 0;
    }
    Pair<Integer, Boolean> sortOption = new Pair(sortIndex, ascends);
    List<Pair<Integer, Boolean>> sortOptions =
        new ArrayList<Pair<Integer, Boolean>>();
    sortOptions.add(sortOption);
    // Example: IMMUNIZATIONS with saved index 0 ascending gives [(0, true), (1, false)].
    // PRESCRIPTIONS with its default index 3 gives [(3, true), (0, true)].
    if (sortIndex == 0) {
      if (this == IMMUNIZATIONS) {
        sortOptions.add(new Pair<Integer, Boolean>(1, false));
      }
      if (this == CURRENT_MEDICATIONS || this == PAST_MEDICATIONS ||
          this == DIETARY_SUPPLEMENTS) {
        sortOptions.add(new Pair<Integer, Boolean>(3, false));
      }
    } else {
      if (ArrayUtils.contains(new RecordSource[]{
          CURRENT_MEDICATIONS, PAST_MEDICATIONS,
          ALLERGIES, PHYSICIANS, IMMUNIZATIONS, PRESCRIPTIONS,
          DIETARY_SUPPLEMENTS, SURGICAL_PROCEDURES,
          OFFICE_VISITS, HOSPITALIZATIONS
      }, this)) {
        sortOptions.add(new Pair<Integer, Boolean>(0, true));
      }
    }

    return sortOptions;
  }

  /**
   * Every source not listed sorts by column 0 ascending. Dated categories sort by column 0
   * descending, PRESCRIPTIONS by column 3 ascending, and IMMUNIZATIONS and TESTS by column 1
   * descending.
   */
  public final Pair<Integer, Boolean> getDefaultSort() {
    Pair<Integer, Boolean> defaultSort;
    switch (this) {
      default:
        defaultSort = new Pair<Integer, Boolean>(0, true);
        break;
      case SURGICAL_PROCEDURES:
      case DIAGNOSES:
      case EPISODES_INJURIES:
      case HOSPITALIZATIONS:
      case OFFICE_VISITS:
      case UPCOMING_TESTS:
        defaultSort = new Pair<Integer, Boolean>(0, false);
        break;
      case PRESCRIPTIONS:
        defaultSort = new Pair<Integer, Boolean>(3, true);
        break;
      case IMMUNIZATIONS:
      case TESTS:
        defaultSort = new Pair<Integer, Boolean>(1, false);
        break;
    }
    return defaultSort;
  }
}
