/*
 * Shows a sort dialog for one record source. It has single-choice sort titles and an ascending
 * toggle in a custom header, both starting from the saved preferences or the source's default
 * sort. The column listener and the toggle listener write into one shared editor, and the OK
 * listener commits it and then refreshes sortListener, if that is set.
 */
package com.rallevex.mymedical;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.View;
import android.widget.ToggleButton;

public final class SortDialogFragment extends BaseDialogFragment {
  public ItemListFragment sortListener;
  public static SortDialogFragment newInstance(String sourceName) {
    Bundle args = new Bundle();

    args.putString("sourceName", sourceName);

    SortDialogFragment fragment = new SortDialogFragment();

    fragment.setArguments(args);

    return fragment;
  }

  @SuppressLint("InflateParams")
  @Override
  public final Dialog onCreateDialog(Bundle savedInstanceState) {
    String sourceName = getArguments().getString("sourceName");
    // The argument must be the exact name of a RecordSource constant.
    RecordSource source = RecordSource.valueOf(RecordSource.class, sourceName);
    int sourceIndex = source.getIndex();
    SharedPreferences prefs =
        PreferenceManager.getDefaultSharedPreferences(getActivity());

    // One editor is shared by all three listeners, so choices stay pending and are only saved when
    // OK commits them.
    SharedPreferences.Editor editor = prefs.edit();

    Pair<Integer, Boolean> defaultSort = source.getDefaultSort();
    // These are the same keys and defaults that RecordSource.getSortOptions reads, so the dialog
    // opens on the order the list uses.
    int sortIndex = prefs.getInt("pref_key_sort_index_"
        + sourceIndex, defaultSort.first);
    boolean ascends = prefs.getBoolean(
        "pref_key_sort_ascends_" + sourceIndex,
        defaultSort.second);
    String[] sortTitles = source.getTitleArray();
    // Only the upper bound is checked; e.g. a saved index of 4 with three titles shows the first
    // title as checked.
    if (sortIndex >= sortTitles.length) {
      sortIndex = 0;
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    SortChoiceListener sortChoiceListener =
        new SortChoiceListener(this, editor, sourceIndex);

    builder.setSingleChoiceItems(sortTitles, sortIndex,
        sortChoiceListener);

    View header = getActivity().getLayoutInflater().inflate(
        R.layout.sorting_dialog_header, null);
    ToggleButton ascendToggle =
        (ToggleButton) header.findViewById(R.id.sort_ascending_toggle_button);
    ascendToggle.setChecked(ascends);

    ascendToggle.setOnCheckedChangeListener(new SortAscendingListener(this, editor,
        sourceIndex));
    builder.setCustomTitle(header);

    builder.setNeutralButton(R.string.ok, new SortDoneListener(this, editor));

    return applyDialogStyle(builder.create());
  }
}
