package com.rallevex.mymedical;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Spanned;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

/**
 * fragment for presenting the list of items of a record section
 */
public class ItemListFragment extends SherlockListFragment {

  @Override
  public void onStart() {
    super.onStart();
    // in two-pane mode the host must be a PasswordLockActivity, or this cast throws
    // ClassCastException
    if (MyMedicalApplication.isTwoPane) {
      ((PasswordLockActivity)getActivity()).enforceLock();
    }
    }
  
  @Override
  public void onStop () {
    
    super.onStop();
    
    if (MyMedicalApplication.isTwoPane) {
      // paired with enforceLock in onStart, so that the lock can apply again when the screen
      // returns
      PasswordLockActivity.notifyBackgrounded();
    }
    
  }
  
  /** the current table model */
  private ItemListAdapter adapter = null;

  /** factory method for creating a new instance of this fragment using the provided parameters.
   *  
   * @param args the fragment arguments
   * 
   * @return the new instance of this fragment
   */
  public static ItemListFragment newInstance (final Bundle args) {

    // determine the fragment class to create
    String itemName = args.getString("com.rallevex.mymedical.intent_item_id");
    // the item id argument must be the exact name of a RecordSource constant; an unknown name
    // throws IllegalArgumentException
    RecordSource type = RecordSource.valueOf(RecordSource.class, itemName);
    ItemListFragment fragment = null;
    switch (type) {
      case GENERAL_INFORMATION:
        fragment = new GeneralInfoFragment();
        break;
      case PRESCRIPTIONS:
        fragment = new PrescriptionsFragment();
        break;
      case ADVANCE_DIRECTIVES:
        fragment = new AdvanceDirectivesFragment();
        break;
      case CURRENT_MEDICATIONS:
      case PAST_MEDICATIONS:
        fragment = new MedicationListFragment();
        break;
      case EMERGENCY_CONTACTS:
      case PHYSICIANS:
        fragment = new ContactPickerFragment();
        break;
      case OFFICE_VISITS:
        fragment = new OfficeVisitsFragment();
        break;
      case TESTS:
        fragment = new TestResultsFragment();
        break;
      case IMMUNIZATIONS:
        fragment = new ImmunizationsFragment();
        break;
      case UPCOMING_TESTS:
        fragment = new UpcomingTestsFragment();
        break;
      case FAMILY_HISTORY:
        fragment = new VitalStatisticsFragment();
        break;
      case EYESIGHT:
        fragment = new EyesightFragment();
        break;
      default:
        // every section not listed above uses AttachFileRepFragment
        fragment = new AttachFileRepFragment();
        break;
    }
    // the same bundle is kept, so it must also hold the record id that getRecordId reads
    fragment.setArguments(args);
    
    return fragment;
    
  }
  
  /**
   * @return the ID of the record to be shown on this screen
   */
    public final long getRecordId () {
      // returns 0 if the key is absent
      return getArguments().getLong("com.rallevex.mymedical.intent_record_id");
      }

    /**
     * @return the type of item shown on this screen
     */
    public final RecordSource getItemType() {
      String typeName = getArguments().getString("com.rallevex.mymedical.intent_item_id");
    return RecordSource.valueOf(RecordSource.class, typeName);
  }

  /** in editing mode */
  boolean editing = false;


  /**
   * @return the adapter object
   */
  public final ItemListAdapter getAdapter () {

    // the adapter is created lazily and reset only once, on first use
    if (adapter == null) {
      adapter = this.createAdapter();
      adapter.reset();
    }
    
    return adapter;
    
  }

  /**
   * @return the adapter object for handling the display
   */
  public ItemListAdapter createAdapter () {
    long recordID = getRecordId();
    RecordSource itemId = getItemType();
    return new ItemListAdapter(this, itemId, recordID);
  }

  @Override
  public void onSaveInstanceState (final Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // restored in onActivityCreated so edit mode survives recreation
    savedInstanceState.putBoolean("isEditing", editing);
  }

  @Override
  public void onPause() {
    super.onPause();
    if (adapter != null) {
      // changes not yet stored are written whenever the fragment pauses
      adapter.discardChanges();
    }
  }

  @Override
  public void onDestroy () {
    super.onDestroy();
    if (adapter != null) {
      // the cursor is closed only if the adapter was ever created
      adapter.closeCursor();
    }
  }

  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    
    super.onActivityCreated(savedInstanceState);
    
    // if using two-pane, use a subtitle, otherwise use the title for the label
    ActionBar actionBar = getSherlockActivity().getSupportActionBar();
    if (MyMedicalApplication.isTwoPane) {
      actionBar.setSubtitle(getItemType().getTitle());
    } else {
      actionBar.setTitle(getItemType().getTitle());
    }

    setHasOptionsMenu(true);

    // if we get a callback with a previous activity state to restore, then do it here
    setupList();   
    // edit mode is restored only after setupList, so the adapter already backs the list when
    // setEditing switches its mode
    if (savedInstanceState != null) {
      editing = savedInstanceState.getBoolean("isEditing");
      if (editing) {
        setEditing(editing);
      }
    }
    
  }

  @Override
  public void onCreateOptionsMenu (final Menu menu, MenuInflater inflater) {

    // clear the menu and add the base items
    menu.clear();
    super.onCreateOptionsMenu(menu, inflater);
    // the add item exists only when rows are addable; onPrepareOptionsMenu allows for it being
    // absent
    if (getAdapter().isRowAddable()) {
      MenuItem addMenuItem = menu.add(Menu.NONE, R.id.menu_item_add, 0, R.string.add);
      addMenuItem.setIcon(R.drawable.ic_add);
      addMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }
    MenuItem editMenuItem = menu.add(Menu.NONE, R.id.menu_item_edit, 0, R.string.edit);
    editMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    SubMenu subMenu = menu.addSubMenu(Menu.NONE, R.id.item_list_submenu, 0, R.string.options);
    subMenu.getItem().setIcon(R.drawable.ic_wrench);
    subMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    addSecondaryMenuItems(subMenu);
  }

  /**
   * add additional subclass-specific menu items
   */
  public void addSecondaryMenuItems (Menu menu) {

    // add the items organized as a submenu
    MenuItem exportMenuItem = menu.add(Menu.CATEGORY_CONTAINER, R.id.menu_item_export, 0, R.string.share);
    exportMenuItem.setIcon(R.drawable.ic_share);
    if (getAdapter().isRowAddable()) {
      MenuItem sortMenuItem = menu.add(Menu.CATEGORY_CONTAINER, R.id.menu_item_sort, 0, R.string.sort);
      sortMenuItem.setIcon(R.drawable.ic_sort);
    }

  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {

    super.onPrepareOptionsMenu(menu);
    // the edit item is always added in onCreateOptionsMenu, so this lookup does not return null
    MenuItem mmi = menu.findItem(R.id.menu_item_edit);
    mmi.setTitle(editing ? R.string.done : R.string.edit);

    // only display the add button while editing
    MenuItem addItem = menu.findItem(R.id.menu_item_add);
    if (addItem != null) {
      addItem.setVisible(editing);
    }
    // sharing and sorting are hidden while editing
    menu.findItem(R.id.item_list_submenu).setVisible(!editing);
    
  }
  
  @Override
  public boolean onOptionsItemSelected (final MenuItem item) {
    
    switch (item.getItemId()) {
      
      case R.id.menu_item_edit:
        setEditing(!editing);
        return true;

      case R.id.menu_item_add:
        getAdapter().addRow();
        return true;
      
      case R.id.menu_item_export:
        Spanned msg = getExportText(); 

        long rowID = getRecordId();
        // the patient cursor is closed as soon as the title has been read
        Cursor cursor = LocalStoreDatabase.getInstance().queryPatient(rowID);
        String description = cursor.getString(cursor.getColumnIndex("patientTitle"));
        cursor.close();
        FieldValueProvider desc = getAdapter().getFieldDescriptors();
        // the subject reads as "<patient title> - <section title>"
        String subj = description + " - " + desc.getTitle();
        
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_SUBJECT, subj);
        // the text is passed as a Spanned to match the text/html type
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(Intent.createChooser(intent, ResourceUtils.getString(R.string.share)));
        return true;
      
      case R.id.menu_item_sort:
        final SortDialogFragment sortDlgFrag = SortDialogFragment.newInstance(getItemType().name());
        // the dialog reports its result back to this fragment; it is added through the activity's
        // fragment manager with no visible container
        sortDlgFrag.sortListener = this;
        getActivity().getSupportFragmentManager().beginTransaction()
          .add(sortDlgFrag, "SortingDialogFragment").commit();
        return true;
      
      default:
        return super.onOptionsItemSelected(item);
    }
    
  }

  @Override
  public void onCreateContextMenu (final ContextMenu menu,
       final View view,
       final ContextMenu.ContextMenuInfo menuInfo) {

    // add a 'Delete' item if in edit mode
    if (getAdapter().isRowEditable()) {
      // delete is offered only when rows are editable; focus is cleared in either case
      menu.add(Menu.NONE, R.id.menu_item_delete, 0, R.string.delete);
    }
    getAdapter().clearFocus();
    
  }

  /**
   * @param item the menu item
   * 
   * @return whether the selection was handled
   */
  @Override
  public boolean onContextItemSelected(android.view.MenuItem item) {
    
    boolean superResult;
    switch (item.getItemId()) {

      // if we are to delete the row, then continue to present the dialog
      case R.id.menu_item_delete:
        // the menu info must be an ItemContextMenuInfo, whose position selects the row to delete
        ItemContextMenuInfo menuInfo = (ItemContextMenuInfo)item.getMenuInfo();
        getAdapter().deleteItemAt(menuInfo.position);
        superResult = true;
        break;
      
      default:
        superResult = super.onContextItemSelected(item);
      
    }
    return superResult;
    
  }
 
  /**
   * construct the list adapter for viewing/editing the element list
   */
  public void setupList() {
  
    // set up interaction and attach the adapter 
    ListView listView = getListView();
    // list rows contain editable views, so children may take focus before the list itself
    listView.setItemsCanFocus(true);
    listView.setDescendantFocusability(android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS);
    listView.setBackgroundResource(R.color.mm_standard_background);
    listView.setDivider(null);
  
    View emptyView = createEmptyView();
    if (emptyView != null) {
      ((ViewGroup)listView.getParent()).addView(emptyView);
      listView.setEmptyView(emptyView);
    }
    
    setListAdapter(getAdapter());
    
  }

protected View createEmptyView() {
    String elementName = getItemType().getNoneName();
    View emptyView = getActivity().getLayoutInflater().inflate(R.layout.no_items_view, getListView(), false);
    TextView textView = (TextView) emptyView.findViewById(R.id.no_items_header);
    textView.setText(elementName); 
    textView = (TextView) emptyView.findViewById(R.id.no_items_subheader);
    textView.setText(R.string.press_edit_to_add_data);
    // starts hidden; once set as the empty view, the list shows or hides it as the adapter changes
    emptyView.setVisibility(View.GONE);
    return emptyView;
  }

  /**
   * @param flag whether to set this in editing mode
   */
  public final void setEditing(final boolean flag) {
    
    editing = flag;
    // the menu is rebuilt so the edit title and item visibility follow the new mode
    getActivity().supportInvalidateOptionsMenu();
    getAdapter().setEditMode(flag);
    
  }
  

  /**
   * update the list of elements based on the contents of the record store
   */
  public final void refreshAdapter() {

    // the cursor is reloaded before the list is told its data changed
    getAdapter().loadCursor();
    getAdapter().notifyDataSetChanged();
    
  }
  
  public Spanned getExportText() {
    return RecordTextFormatter.formatSection(getRecordId(), getItemType());
  }

}
