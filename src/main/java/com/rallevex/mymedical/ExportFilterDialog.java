/*
 * Shows a multi-choice list of record types to include in an export. Each tick is stored at once
 * in default preferences under a key built from the type's index, and a type with no stored value
 * counts as included. The OK button only runs neutralListener.
 */
package com.rallevex.mymedical;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public final class ExportFilterDialog extends BaseDialogFragment implements DialogInterface.OnMultiChoiceClickListener {
  public static ExportFilterDialog newInstance() {
    return new ExportFilterDialog();
  }

  /**
   * Rebuilds the list in enum order on each call, so dialog positions and the array in onClick
   * line up.
   */
  private static RecordSource[] getExportableTypes() {
    RecordSource[] all = RecordSource.values();
    List<RecordSource> result = new ArrayList<RecordSource>();
    for (RecordSource type : all) {
      // Photos of documents are not offered for export.
      if (type != RecordSource.DOCUMENTS_PHOTOS)
        result.add(type);
    }
    return result.toArray(new RecordSource[0]);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.filter);
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

    RecordSource[] sources = getExportableTypes();
    String[] names = new String[sources.length];
    boolean[] flags = new boolean[sources.length];
    int i = 0;
    for (RecordSource value : sources) {
      names[i] = value.getTitle();
      // Unset keys read as true, so a new type starts out exported.
      flags[i] = pref.getBoolean("pref_key_exported_" + value.getIndex(), true);
      i++;
    }
    builder.setMultiChoiceItems(names, flags, this);
    // neutralListener must be assigned before the dialog is created, because the builder keeps the
    // value it has at this point.
    builder.setNeutralButton(R.string.ok, neutralListener);
    return applyDialogStyle(builder.create());
  }

  public DialogInterface.OnClickListener neutralListener;

  @Override
  public void onClick(DialogInterface dialog, int which, boolean isChecked) {
    // which is a position in the shown list, which skips DOCUMENTS_PHOTOS, so it is mapped back
    // through the same filtered array and not RecordSource.values().
    RecordSource source = getExportableTypes()[which];
    source.name();
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
    String exportKey = "pref_key_exported_" + source.getIndex();
    pref.edit().putBoolean(exportKey, isChecked).commit();
  }
}
