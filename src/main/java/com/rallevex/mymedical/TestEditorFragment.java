/*
 * Edits a test identity (its name, group and list of fields), starting either from a test passed
 * in the intent or from default strings. The working identity survives recreation through saved
 * state, is shown in a header and a field list, and can be replaced by a preset. Clicking a field
 * opens a dialog for it, and clearLastField keeps one blank field at the end for new entries.
 * buildIdentity hands the activity a finished identity, with an empty name, group or field list
 * filled with defaults.
 */
package com.rallevex.mymedical;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;

import java.util.Set;
import java.util.TreeSet;

public class TestEditorFragment extends SherlockListFragment implements TestSelectionListener {

	/**
	 * The working identity that the list and dialogs change, visible within the package.
	 */
	TestIdentity  identity;
	/**
	 * The test being edited, or null when adding a new one; it decides the title and which header
	 * controls are shown.
	 */
	private TestIdentity sourceIdentity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Saved state wins over the intent, so edits survive recreation such as rotation.
		if (savedInstanceState != null) {
			identity = savedInstanceState.getParcelable("identity");
			sourceIdentity = savedInstanceState.getParcelable("sourceIdentity");
		} else {
			Intent intent = getActivity().getIntent();

			// Is this a edit or an add?
			sourceIdentity = intent.getParcelableExtra("sourceTestIdentity");
			
			if (sourceIdentity != null)
			{
				// Edits go to a new TestIdentity built from the source rather than to the source
				// object itself.
				identity = new TestIdentity(sourceIdentity);
			}
			else
			{
				// Initialize with default values.
				identity = new TestIdentity(ResourceUtils.getString(R.string.test), ResourceUtils.getString(R.string.other), ResourceUtils.getString(R.string.result));
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putParcelable("identity", identity);
		outState.putParcelable("sourceIdentity", sourceIdentity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String title = null;
		
		if (sourceIdentity != null)
			title = getResources().getString(R.string.edit_name, sourceIdentity.getName());
		else
			title = getResources().getString(R.string.new_test);

		getSherlockActivity().getSupportActionBar().setTitle(title);

		// The header is inflated with the list as parent for layout but is not attached, then
		// added as a non-selectable header, so it takes list position 0.
		View header = getActivity().getLayoutInflater().inflate(R.layout.test_editor_list_header, getListView(), false);
		getListView().addHeaderView(header, null, false);
		Button choosePresetButton = (Button)getActivity().findViewById(R.id.choose_preset_button);
		View testEditorDisclaimer = getActivity().findViewById(R.id.test_editor_disclaimer);

		// Editing hides presets and shows the disclaimer; adding does the opposite and wires up
		// the preset button.
		if (sourceIdentity != null)
		{
			choosePresetButton.setVisibility(View.GONE);
			testEditorDisclaimer.setVisibility(View.VISIBLE);
		}
		else
		{
			testEditorDisclaimer.setVisibility(View.GONE);
			choosePresetButton.setVisibility(View.VISIBLE);
			choosePresetButton.setOnClickListener(new PresetsClickListener(this));
		}

		getTestNameText().addTextChangedListener(new NameTextWatcher(this));
		getTestGroupText().addTextChangedListener(new ValueTextWatcher(this));
		// Add group options.  Keep a collection of existing groups.
		
		Set<String> groups = new TreeSet<String>();
		// A TreeSet sorts the groups and drops duplicates, so Blood, Urine, Blood gives Blood and
		// Urine.
		Cursor cursor = LocalStoreDatabase.getInstance().queryTestIdentities();
		int testGroupIndex = cursor.getColumnIndex("testGroup");
		
		while(cursor.moveToNext()) {
			String group = cursor.getString(testGroupIndex);
			
			groups.add(group);
		}
		
		cursor.close();
		ImageButton groupOptionsButton = (ImageButton)getActivity().findViewById(R.id.test_group_options_button);
		
		// With no stored tests there are no groups to offer, so the button is hidden.
		if (groups.size() == 0)
		{
			groupOptionsButton.setVisibility(View.GONE);
		}
		else
		{
			groupOptionsButton.setVisibility(View.VISIBLE);
			groupOptionsButton.setOnClickListener(new GroupClickListener(this, groups));
		}
		
		setListAdapter(new FieldEditorAdapter(getActivity(), identity));
		// The same object is passed in here, so it is not copied, but a trailing empty field is
		// still appended for entry when it has none.
		setIdentity(identity);
	}

	public final TestIdentity getSourceIdentity() {
		return sourceIdentity;
	}
	
	public final TestIdentity buildIdentity() {
		// cleanFields and the defaults below act on a new TestIdentity built from the working one,
		// not on the working object.
		final TestIdentity result = new TestIdentity(identity);
		
		result.cleanFields();
	
		// If cleaning leaves no fields, one empty field named with the result string is added, so
		// the returned test has at least one field.
		if (result.getFieldCount() == 0)
		{
			result.addEmptyField(ResourceUtils.getString(R.string.result));
		}

		final String testName = result.getName();
		
		// A null or empty name becomes the default test string, and a missing group becomes the
		// other string below.
		if (testName == null || testName.length() == 0)
		{
			result.setName(ResourceUtils.getString(R.string.test));
		}

		final String group = result.getGroup();

		if (group == null || group.length() == 0)
		{
			result.setGroup(ResourceUtils.getString(R.string.other));
		}
		
		return result;
	}
	
	private EditText getTestNameText() { return (EditText)getActivity().findViewById(R.id.edit_test_name_text); }
	final EditText getTestGroupText() { return (EditText)getActivity().findViewById(R.id.edit_test_group_text); }

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The row id is passed as the field index, and the dialog gets this fragment through its
		// editorFragment field.
		TestFieldDialogFragment dialog = TestFieldDialogFragment.newInstance(identity, (int)id);
		dialog.editorFragment = this;
		dialog.show(getActivity().getSupportFragmentManager(), "TestFieldDialogFragment");
	}

	public final void clearLastField() {
		// At least one field is expected here. If the last field is still blank, no row is added,
		// so there is at most one blank at the end.
		final String lastName = identity.getFieldName(identity.getFieldCount()-1);
		
		// append a new empty field once the last one has been filled in
		if ( !(lastName == null || lastName.length() == 0))
			identity.addEmptyField("");
		
		((FieldEditorAdapter)getListAdapter()).notifyDataSetChanged();
	}
	
	private void setIdentity(TestIdentity newIdentity) {
		// A preset from onTestSelected is a different object, so a new TestIdentity is built from
		// it; the working identity passed from onActivityCreated is kept as it is.
		if (identity != newIdentity)
			identity = new TestIdentity(newIdentity);

		// Name and group are pushed into the text fields, and the adapter is pointed at the same
		// identity, so the header and the list show one object.
		getTestNameText().setText(identity.getName());
		getTestGroupText().setText(identity.getGroup());
		((FieldEditorAdapter)getListAdapter()).setIdentity(identity);
		// A restored identity already ends with the empty field for entry, and gets no second one.
		clearLastField();
	}

	/**
	 * The chosen preset comes back through onTestSelected, since this fragment is the dialog's
	 * listener.
	 */
	public final void showPresets() {
		TemplateDialogFragment dialog = new TemplateDialogFragment();
		dialog.setListener(this);
		dialog.show(getActivity().getSupportFragmentManager(), "TestPresetsFragment");
	}

	@Override
	public final void onTestSelected(TestIdentity newIdentity) {
		setIdentity(newIdentity);
	}
}
