package com.rallevex.mymedical;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.method.KeyListener;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

/**
 * Adapter positions list added rows first, at 0..addedRows.size()-1, followed by the cursor rows
 * that are not deleted.
 */
public class ItemListAdapter extends BaseAdapter implements OnItemViewChangeListener {
	Fragment fragment;

	Cursor cursor;
	FieldValueProvider fieldDescriptors = null;
	RecordSource table;
	long entityId;

	private List addedRows;
	private SparseArray editedValues;
	private BitSet deletedRows;
	private boolean inlineMode;

	private TextView focusedView;
	boolean editMode;

	public ItemListAdapter(Fragment fragment, RecordSource table, long entityId) {
		this.fragment = fragment;
		this.table = table;
		this.entityId = entityId;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
		inlineMode = prefs.getBoolean("pref_key_inline_mode", ResourceUtils.getResources().getBoolean(R.bool.inline_mode_default_value));
	}

	/**
	 * Recreates the field descriptors and reloads the cursor.
	 */
	public final void reset() {
		fieldDescriptors = createFieldDescriptors();
		loadCursor();
	}

	public final Context getContext() {
		return fragment.getActivity();
	}

	public final RecordSource getTable() {
		return table;
	}

	/**
	 * Creates the appropriate view for a row, so that derived classes may
	 * modify the layout of rows.
	 * @param rowCount
	 */
	ItemView createRowView(int rowCount) { return new ItemView(getContext(), rowCount); }
	FieldValueProvider createFieldDescriptors() { return new FieldValueProvider(getContext(), table); }
	
	final FieldValueProvider getFieldDescriptors() {
		return fieldDescriptors;
	}

	/**
	 * Returns true if the specified position corresponds to a newly added row.
	 * @param position
	 * @return
	 */
	protected final boolean isAddedRow(int position) {
		return position < addedRows.size();
	}

	/**
	 * Returns the cursor position corresponding to a specific listhost row.
	 * @param externalPosition
	 * @return the corresponding cursor position, or a negative value if this is an added row.
	 */
	protected int toCursorPosition(int externalPosition) {
		// Example: with 2 added rows and deleted cursor rows {1,3}, external 4 gives 2, then bit 1
		// gives 3, then bit 3 gives 4. Added rows return a negative value, such as -2 for external
		// 0.
		int position = externalPosition-addedRows.size();
		if (position < 0) {
			return position;
		}
		
		// skip over deleted cursor rows
		for (int i = deletedRows.nextSetBit(0); i >= 0; i = deletedRows.nextSetBit(i + 1)) {
			if (i > position) {
				break;
			}
			position++;
		}
		return position;
	}

	/**
	 * Submits an open field editor dialog and, in edit mode, applies the
	 * pending changes and reloads the cursor.
	 */
	public final void discardChanges() {
		TextInputDialog dialogFragment = (TextInputDialog) fragment.getFragmentManager().findFragmentByTag("FieldEditorDialogFragment");
		// An open editor dialog is submitted first, so its value is included when the changes are
		// applied.
		if ( dialogFragment != null ) {
			dialogFragment.submit();
			dialogFragment.dismissAllowingStateLoss();
		}

		if (editMode) {
			setFocusedView(null);
			applyChanges();
			notifyDataSetChanged();
		}
	}

	/**
	 * Closes the cursor.
	 */
	public final void closeCursor() {
		if ((cursor != null) && !cursor.isClosed()) {
			cursor.close();
		}
	}
	
	/**
	 * Loads the cursor and clears all pending changes.
	 */
	public final void loadCursor() {
		if (cursor != null) {
			cursor.close();
		}
		cursor = queryCursor();
		// Pending edits, inserts and deletes are dropped here.
		fieldDescriptors.initCaches();
		addedRows = new ArrayList();
		editedValues = new SparseArray();
		// deletedRows and editedValues are keyed by raw cursor positions, so both are reset
		// whenever the cursor is replaced.
		deletedRows = new BitSet(cursor.getCount());
	}
	
	/**
	 * Override to pass in a custom cursor.
	 * @return
	 */
	public Cursor queryCursor() {
		return LocalStoreDatabase.getInstance().queryRecords(table, entityId);
	}
	
	public boolean tracksElementCounts() {
		return true;
	}
	
	/**
	 * Sets the view to edit mode or view-only mode.
	 */
	public final void setEditMode(boolean editMode) {
		if (this.editMode != editMode) {
			this.editMode = editMode;
			if (!this.editMode) {
				// clear focus (to close soft keyboards etc)
				setFocusedView(null);
				saveChanges();
			} else {
				boolean hasRows = getCount() > 0;
				// Entering edit mode on an empty list adds one blank row to edit.
				if (!hasRows) addRow();
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Returns the number of rows.
	 * @return
	 */
	@Override
	public int getCount() {
		// Example: 5 cursor rows, 1 added and 2 deleted give a count of 4.
		return cursor.getCount() + addedRows.size() - deletedRows.cardinality();
	}

	/**
	 * Returns the cursor positioned at entry or its corresponding ContentValues instance in case of a new entry.
	 */
	@Override
	public Object getItem(int position) {
		Object result = null;
		if (isAddedRow(position)) result = addedRows.get(position);
		else {
			position = toCursorPosition(position);
			cursor.moveToPosition(position);
			result = cursor;
		}
		return result;
	}

	/**
	 * Returns the ID of the specified item, if it's an entity from the source table, or the temporary ID of a pending entry.
	 */
	@Override
	public long getItemId(int position) {
		long result;
		Object item = getItem(position);
		if (item == cursor) {
			int idCol = cursor.getColumnIndex("_id");
			result = cursor.getLong(idCol);
		} else {
			result = ((ContentValues) item).getAsLong("_id"); 
		}
		return result;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = createView(position);
		}
		bindRow(position, (ItemView) convertView);
		
		return convertView;
	}

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * Creates a new row holding a temporary negative ID.
	 */
	public ContentValues createTempRow() {
		// The id is the negated current time, so it is negative. getItemId returns it for rows
		// that are not yet stored.
		long tempId = 0L-System.currentTimeMillis();
		ContentValues contentValues = new ContentValues();
		contentValues.put("_id", tempId);
		return contentValues;
	}

	public boolean allowsEmptyFields() {
		return false;
	}
	public boolean isRowAddable() {
		return true;
	}
	public boolean isRowDeletable() { return true; }
	public boolean isRowEditable() { return true; }

	/**
	 * Adds and selects a blank row.
	 */
	public final void addRow() {
		// leave current row being edited
		setFocusedView(null);
		addedRows.add(createTempRow());
		notifyDataSetChanged();
	}

	/**
	 * Deletes the row at the specified position.
	 */
	public final void deleteRow(int position) {
		if (isAddedRow(position)) {
			addedRows.remove(position);
		} else {
			position = toCursorPosition(position);
			deletedRows.set(position);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Sets the value of the specified string field for the given item.
	 */
	protected void setStringValue(int position, int rowId, String value) {
		
		fieldDescriptors.isHeader(position, rowId);
		
		String field = fieldDescriptors.getName(position, rowId);
		getRowValues(position, true).put(field, value);
	}
	
	protected final void setLongValue(int position, int rowId, Long value, Integer dateElements) {
		fieldDescriptors.isHeader(position, rowId);
		
		ContentValues rowValues = getRowValues(position, true);
		String column = fieldDescriptors.getName(position, rowId);
		rowValues.put(column, value);

		if (tracksElementCounts()) {
			// The element count goes into the companion column "<name>Elements", for example
			// "startElements" for "start".
			column += "Elements";
			rowValues.put(column, dateElements);
		}
	}

	/**
	 * Returns a content value for a specific row, or null if this row has no edits.
	 * 
	 * @param position
	 * @param create
	 * @return
	 */
	protected final ContentValues getRowValues(int position, boolean create) {
		ContentValues result;
		if (isAddedRow(position)) {
			// Added rows always return their own ContentValues, whatever the value of create.
			result = (ContentValues) addedRows.get(position);
		} else {
			int cursorPosition = toCursorPosition(position);
			// Edits to cursor rows are stored by cursor position and created only on demand.
			result = (ContentValues) editedValues.get(cursorPosition);
			if (result != null) return result;
			if (create) {
				result = new ContentValues();
				editedValues.put(cursorPosition, result);
			}
		}
		return result;
	}

	/**
	 * Returns the value for the given ContentValues and column. Will NOT return
	 * null if the cursor holds a non-null value for the row.
	 * 
	 * @param values
	 * @param column
	 * @return
	 */
	protected final String getStringField(int cursorPosition, ContentValues values, String column) {
		String result = null;
		if (values != null) {
			result = values.getAsString(column);
		}
		// A null in values counts as no edit and falls back to the cursor. Added rows (negative
		// position) never read the cursor.
		if (cursorPosition >= 0 && result == null) {
			cursor.moveToPosition(cursorPosition);
			
			int columnIndex = cursor.getColumnIndex(column);
			if (!cursor.isNull(columnIndex)) {
				result = cursor.getString(columnIndex);
			}
		}
		return result;
	}

	/**
	 * Returns the millis and date elements for the given ContentValues and column,
	 * falling back to the cursor for values missing from the ContentValues.
	 * 
	 * @param cursorPosition
	 * @param values
	 * @param column
	 * @return
	 */
	protected final DateValue getLongField(int cursorPosition, ContentValues values, String column) {
		Long longValue = null;
		Integer dateValue = null;
		if (values != null) {
			longValue = values.getAsLong(column);
			if (tracksElementCounts()) {
				dateValue = values.getAsInteger(column+"Elements");
			}
		}
		// The millis and the element count each fall back to the cursor independently.
		if (cursorPosition >= 0 && (longValue == null || dateValue == null)) {
			cursor.moveToPosition(cursorPosition);
			
			if (longValue == null) {
				int longIndex = cursor.getColumnIndex(column);
				if (!cursor.isNull(longIndex)) {
					longValue = cursor.getLong(longIndex);
				}
			}
			if (dateValue == null && tracksElementCounts()) {
				int dateIndex = cursor.getColumnIndex(column+"Elements");
				if (!cursor.isNull(dateIndex)) {
					dateValue = cursor.getInt(dateIndex);
				}
			}
		}
		return new DateValue(longValue, dateValue);
	}
	
	/**
	 * returns the displayed value for the specified row and column.
	 * @param position
	 * @param column
	 * @return
	 */
	protected String getDisplayValue (int position, int column){
		String field = fieldDescriptors.getName(position, column);
		ContentValues values = getRowValues(position, false);
		int cursorPosition = toCursorPosition(position);
		
		boolean useDateTimeFormat = fieldDescriptors.isHeader(position, column);
		if (useDateTimeFormat) {
			return getLongField(cursorPosition, values, field).format();
		} else {
			return getStringField(cursorPosition, values, field);
		}
	}
	
	/**
	 * Saves all edits to entities.
	 */
	public void saveChanges() {
		applyChanges();
	}

	/**
	 * Applies all pending changes (deletes, inserts and updates).
	 */
	private void applyChanges() {
		// All three passes use raw cursor positions. loadCursor must run after them, because it
		// replaces the cursor and clears the pending state.
		for (int i = deletedRows.nextSetBit(0); i >= 0; i = deletedRows.nextSetBit(i+1)) {
			cursor.moveToPosition(i);
			int idIndex = cursor.getColumnIndex("_id");
			deleteItem(cursor.getLong(idIndex));
		}

		for (Iterator iterator = addedRows.iterator(); iterator.hasNext();) {
			ContentValues item = (ContentValues) iterator.next();
			insertItem(item);
		}

		for (int p = 0; p < editedValues.size(); p++) {
			int position = editedValues.keyAt(p);
			cursor.moveToPosition(position);
			ContentValues item = (ContentValues) editedValues.get(position);
			updateItem(item, cursor);
		}
		
		loadCursor();
		Context context = fragment.getActivity();
		android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.rallevex.mymedical.action.updateitems"));
	}

	/**
	 * Deletes the item with the specified ID.
	 * 
	 * @param id
	 * @return 
	 */
	public boolean deleteItem(long id) {
		return LocalStoreDatabase.getInstance().deleteRecord(id, table);
	}

	/**
	 * Inserts the specified item.
	 * @param values
	 */
	public long insertItem(ContentValues values) {
		// This removes the temporary negative id, so the store assigns the real one. The passed
		// ContentValues is modified.
		values.remove("_id");
		return LocalStoreDatabase.getInstance().insertRecord(table, entityId, values);
	}

	/**
	 * Updates the item the cursor is positioned at with the given values.
	 * 
	 * @param newData
	 * @param oldData
	 */
	public void updateItem(ContentValues newData, Cursor oldData) {
		long id = oldData.getLong(oldData.getColumnIndex("_id"));
		LocalStoreDatabase.getInstance().updateRecord(id, table, newData);
	}

	/**
	 * Called when the contents of the view need to be set up for the specified
	 * position. Can be called repeatedly, e.g. when re-using a view after
	 * display of an item has changed.
	 * 
	 * @param position
	 * @param containerView
	 */
	public void bindRow(int position, ItemView containerView) {
		// This lets the listener callbacks recover the adapter position from itemView.getId(). It
		// must be set on every bind, because views are recycled.
		containerView.setId(position);
		containerView.setMenuViewVisible(editMode);

		boolean editable = editMode;
		boolean allowNil = allowsEmptyFields();
		
		int rowCount = fieldDescriptors.getFieldCount(position);
		
		for (int i = 0; i < rowCount; i++) {
			String value = getDisplayValue(position, i);
			if (value == null) value = "";
			// Empty fields are hidden only outside edit mode, and only when allowsEmptyFields() is
			// false.
			containerView.setRowVisible(i, 
					allowNil || editable || value.length() > 0);
			containerView.setButtonVisible(i, editable && 
					fieldDescriptors.hasOptions(position, i));

			ItemEditText textView = containerView.getValueView(i);
			containerView.setValue(i, value);
			containerView.getValueView(i).setBackgroundDrawable(editable ? textView.defaultBackground : null);
		}
	}

	public View createView(int position) {
		int rowCount = fieldDescriptors.getFieldCount(position);

		ItemView tile = createRowView(rowCount);
		tile.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		tile.setOnItemViewChangeListener(this);

		String tableName = fieldDescriptors.getTableName(position);
		tile.setTitle(tableName);

		tile.setOnCreateContextMenuListener(fragment);
		tile.setLongClickable(false);

		EditText textView;
		
		for (int i = 0; i < rowCount; i++) {
			TextView keyView = tile.getLabel(i);
			String rowLabel = fieldDescriptors.getLabel(position, i);
			keyView.setText(rowLabel);
			keyView.setSingleLine(false);

			textView = tile.getValueView(i);
			if (!fieldDescriptors.isEditable(position, i)) {
				textView.setKeyListener(null);
			}
			
			int inputType = fieldDescriptors.getInputType(position, i);
			textView.setInputType(inputType);
			
			// The key listener is stored in the tag and removed. setFocusedView puts it back only
			// for the field currently being edited.
			textView.setTag(textView.getKeyListener());
			textView.setKeyListener(null);
			// work around default EditText behavior: setKeyListener makes the field focusable again
			textView.setFocusable(false);
		}
		return tile;
	}

	
	protected final void showQuickFill(final TextView textView, final int position, int rowId, boolean multiSelect) {
		
		String rowLabel = fieldDescriptors.getLabel(position, rowId);

		String[] options = fieldDescriptors.getOptions(position, rowId);
		if (options != null && options.length > 0) {
			ChoiceDialogFragment dialog = ChoiceDialogFragment.newInstanceWithOptions(rowLabel, options, multiSelect, getQuickFillArgs(position, rowId));
			dialog.setListener(new DetailTextListener(this, textView, position, rowId));
			dialog.show(fragment.getFragmentManager(), "quickFillFragment");
		}
	}

	/**
	 * Override to provide arguments for the quick fill dialog specific to certain
	 * fields of the table.
	 */
	protected Bundle getQuickFillArgs(int position, int rowId) { return null; }

	
	protected void setValueAndStore(TextView valueView, int position, int rowId, String value) {
		setStringValue(position, rowId, value);

		// make sure we don't run into an exception from calling setText(null)
		if (value == null) value = "";
		valueView.setText(value);
	}
	
	@Override
	public void onButtonClick(int position, ImageButton button, ItemView itemView) {
		// itemView's id is the adapter position. position is the field index within the row.
		int itemPosition = itemView.getId();
		
		ItemEditText valueView = itemView.getValueView(position);
		
		boolean isHeader = fieldDescriptors.isHeader(itemPosition, position);
		if (isHeader) {
			DateValue value = getLongField(toCursorPosition(itemPosition), getRowValues(itemPosition, false), fieldDescriptors.getName(itemPosition, position));
			DateElementsDialog dialog = DateElementsDialog.newInstance(value.elements);
			dialog.setListener(new IntValueTextListener(this, itemPosition, position, value, valueView));
			dialog.show(fragment.getFragmentManager(), "DateTimeAttributesFragment");
			return;
		}
		
		showQuickFill(valueView, itemPosition, position, false);
	}


	@Override
	public final void onFocusLost(int position, TextView v, ItemView itemView) {
		int itemPosition = itemView.getId();
		
		fieldDescriptors.isEditable(itemPosition, position);
		
		// Empty text is stored as null.
		String value = v.getText().length() > 0 ? v.getText().toString() : null;
		setStringValue(itemPosition, position, value);

		if (v == focusedView) setFocusedView(v);
	}

	/**
	 * Saves typed text to the content value.
	 */
	@Override
	public final void onTextChanged(int position, TextView v, ItemView itemView) {
		int itemPosition = itemView.getId();

		String value = v.getText().length() > 0 ? v.getText().toString() : null;
		setStringValue(itemPosition, position, value);
	}

	@Override
	public void onTextClick(final int position, final TextView v, ItemView itemView) {
		if (!editMode) return;
		
		int rowId = itemView.getId();
		
		boolean isHeader = fieldDescriptors.isHeader(rowId, position);

		if (!isHeader) {
			if (inlineMode) {
				setFocusedView(v);
			} else {
				TextInputDialog dialog = TextInputDialog.newInstance(fieldDescriptors.getLabel(rowId, position), v.getText().toString(),
						fieldDescriptors.getInputType(rowId, position));
				dialog.setListener(new StringValueTextListener(this, rowId, position, v));
				dialog.show(fragment.getFragmentManager(), "FieldEditorDialogFragment");
			}
		} else {
			setFocusedView(null);
			
			DateValue fallbackValue = getLongField(toCursorPosition(rowId), getRowValues(rowId, false), fieldDescriptors.getName(rowId, position));
			// When no element count is stored, the most recent elements are used as the default.
			if (fallbackValue.elements == null && tracksElementCounts()) {
				fallbackValue.elements = DateValue.getMostRecentDateElements(fragment.getActivity());
			}
			
			final Integer dateElements = fallbackValue.elements;
			PickerDialogFragment dialog = PickerDialogFragment.newInstance(fallbackValue.millis, 0);
			dialog.setCallback(new DateTimeSelectionListener(this, fallbackValue, rowId, position, dateElements, v));
			dialog.show(fragment.getFragmentManager(), "DateTimeDialogFragment");
		}
	}

	public final void deleteItemAt(int position) {
		ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(
				R.string.prompt_delete_item_title, R.string.prompt_delete_item_message);
		dialog.setListener(new DeleteRowConfirmListener(this, position));
		dialog.show(fragment.getFragmentManager(), "DeleteItemFragment");
	}

	public final void clearFocus() {
		setFocusedView(null);
	}

	private void setFocusedView(TextView v) {
		final TextView currentView = focusedView;
		focusedView = v;

		// deselect current view first
		if (currentView != null && currentView != v) {
			
			currentView.setKeyListener(null);
			currentView.setFocusable(false);
			
			if (v == null) {
				InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
			}
		}

		if (v != null) {
			v.setFocusableInTouchMode(true);
			// This restores the key listener that createView stored in the tag.
			v.setKeyListener((KeyListener) v.getTag());
			v.requestFocus();
			
			InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
		}

	}
}
