package com.rallevex.mymedical;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import android.view.Window;
import android.widget.ListView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Drives the app from its start as a person does: taps rows, menu items and dialog buttons, and
 * follows the activities it starts. Static state that the app keeps for its process is cleared
 * before each test, as a new process would have it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@Before
	public void newProcess() throws Exception {
		setStatic(LocalStoreDatabase.class, "sInstance", null);
		setStatic(RecordSource.class, "appContext", null);
		setStatic(RecordSource.class, "sourceJson", null);
		setStatic(ResourceUtils.class, "resources", null);
		setStatic(PasswordLockActivity.class, "activeCount", 0);
		setStatic(PasswordLockActivity.class, "backgroundSince", 0L);
		BitmapUtils.blankDrawable = null;
		MyMedicalApplication.isTwoPane = false;
	}

	static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	static MainActivity startMain() {
		return Robolectric.buildActivity(MainActivity.class).setup().visible().get();
	}

	static MainActivity startMain(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup().visible().get();
	}

	static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** Starts the activity that the given one asked for last. */
	static <T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
			throw new AssertionError("expected " + expected.getSimpleName() + ", got " + intent);
		}
		return Robolectric.buildActivity(expected, intent).setup().visible().get();
	}

	static ListView list(Activity activity) {
		return list(activity.findViewById(android.R.id.list));
	}

	static ListView list(View view) {
		ListView list = (ListView) view;
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 1080, 20000);
		return list;
	}

	/** Taps a row; as on a screen, a row that the list does not enable takes no tap. */
	static void tapRow(ListView list, int position) {
		if (list.getAdapter().isEnabled(position)) list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
			list.getItemIdAtPosition(position));
		idle();
	}

	static RecordSummaryActivity openFirstRecord(MainActivity main) {
		tapRow(list(main), 0);
		return follow(main, RecordSummaryActivity.class);
	}

	/** Taps a section's row in the record summary. */
	static void tapSection(RecordSummaryActivity summary, RecordSource source) {
		ListView sections = list(summary);
		tapRow(sections, source.ordinal() + sections.getHeaderViewsCount());
	}

	static ItemsActivity openSection(RecordSummaryActivity summary, RecordSource source) {
		tapSection(summary, source);
		return follow(summary, ItemsActivity.class);
	}

	/** Builds the options menu as the window would. */
	static MenuBuilder optionsMenu(Activity activity) {
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** Taps the options menu item with the given id. */
	static void clickMenu(Activity activity, int id) {
		MenuBuilder menu = optionsMenu(activity);
		MenuItem item = menu.findItem(id);
		if (item == null || !item.isVisible()) {
			throw new AssertionError("no menu item " + activity.getResources().getResourceEntryName(id));
		}
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		idle();
	}

	/** Taps the options menu item with the given title, as the window would invoke it. */
	static void clickMenu(final Activity activity, String title) {
		MenuBuilder menu = optionsMenu(activity);
		menu.setCallback(new MenuBuilder.Callback() {
			@Override
			public boolean onMenuItemSelected(MenuBuilder m, MenuItem item) {
				return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
			}

			@Override
			public void onMenuModeChange(MenuBuilder m) {
			}
		});
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				menu.performItemAction(menu.getItem(i), 0);
				idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	static Dialog dialog(FragmentActivity activity, String tag) {
		idle();
		DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		if (fragment == null) {
			throw new AssertionError("no dialog " + tag);
		}
		return fragment.getDialog();
	}

	static void press(Dialog dialog, int which) {
		((AlertDialog) dialog).getButton(which).performClick();
		idle();
	}

	static void confirm(FragmentActivity activity, String tag) {
		press(dialog(activity, tag), DialogInterface.BUTTON_POSITIVE);
	}

	/** Picks the entry with the given text in a list dialog. */
	static void choose(FragmentActivity activity, String tag, String item) {
		AlertDialog dialog = (AlertDialog) dialog(activity, tag);
		ListView items = dialog.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (item.equals(items.getAdapter().getItem(i).toString())) {
				shadowOf(dialog).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError(item + " is not offered in " + tag);
	}

	/** The first text field in a view tree, such as a dialog's. */
	static android.widget.EditText editText(View view) {
		if (view instanceof android.widget.EditText) {
			return (android.widget.EditText) view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				android.widget.EditText found = editText(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static void typeAndOk(FragmentActivity activity, String tag, String text) {
		Dialog dialog = dialog(activity, tag);
		editText(dialog.getWindow().getDecorView()).setText(text);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	/** The row views of a section's list, laid out. */
	static ItemView row(Activity activity, int position) {
		ListView list = list(activity);
		return (ItemView) list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	/** Taps a field of an item in edit mode and types into it. */
	static void type(Activity activity, int position, int field, String text) {
		ItemEditText value = row(activity, position).getValueView(field);
		value.performClick();
		value.setText(text);
		idle();
	}

	/** Opens an item's menu from its menu button and taps the entry with the given id. */
	static void contextMenu(Activity activity, int position, int id) {
		ItemView row = row(activity, position);
		if (row.getMenuButton().getVisibility() != View.VISIBLE) {
			throw new AssertionError("the item's menu button is hidden");
		}
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row.createContextMenu(menu);
		MenuItem item = menu.findItem(id);
		if (item == null) {
			throw new AssertionError("no context menu item " + activity.getResources().getResourceEntryName(id));
		}
		activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
		idle();
	}

	static String stored(RecordSource source, long recordId, int position, String column) {
		Cursor c = LocalStoreDatabase.getInstance().queryRecords(source, recordId);
		c.moveToPosition(position);
		String value = c.getString(c.getColumnIndex(column));
		c.close();
		return value;
	}

	/** Answers the activity that the given one started for a result, as the other app would. */
	static void answer(Activity from, int resultCode, Intent data) {
		Intent request = shadowOf(from).getNextStartedActivityForResult().intent;
		shadowOf(from).receiveResult(request, resultCode, data);
		idle();
	}

	/** Answers the file chooser that the activity opened with the given file, as a person picks it. */
	static void pickFile(Activity from, java.io.File file) {
		java.util.ArrayList<java.io.File> picked = new java.util.ArrayList<java.io.File>();
		picked.add(file);
		answer(from, Activity.RESULT_OK,
			new Intent().putExtra(group.pals.android.lib.ui.filechooser.FileChooserActivity.n, picked));
	}

	/** Opens Documents & photos from the record summary and adds a file picked in the chooser. */
	static FileRepsActivity addDocument(RecordSummaryActivity summary, java.io.File file) {
		tapSection(summary, RecordSource.DOCUMENTS_PHOTOS);
		FileRepsActivity documents = follow(summary, FileRepsActivity.class);
		clickMenu(documents, R.id.menu_item_add);
		choose(documents, "addFileRepFragment", "Choose a file");
		pickFile(documents, file);
		return documents;
	}

	/** Ticks the box of a destructive confirmation and confirms. */
	static void confirmTicked(FragmentActivity activity, String tag) {
		Dialog dialog = dialog(activity, tag);
		((android.widget.CheckBox) dialog.findViewById(R.id.destructive_checkbox)).setChecked(true);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	static void setPreference(String key, String value) {
		android.preference.PreferenceManager.getDefaultSharedPreferences(
			org.robolectric.RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
	}

	/** A small JPEG picture, as a camera or gallery would leave it. */
	static java.io.File picture(java.io.File file, int color) throws java.io.IOException {
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		file.getParentFile().mkdirs();
		java.io.FileOutputStream out = new java.io.FileOutputStream(file);
		bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	static void withCamera() {
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
			.setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true);
	}

	/** Lets background loaders finish and runs what they post to the main thread. */
	static void settle() {
		for (int i = 0; i < 25; i++) {
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		idle();
	}

	static long firstRecordId() {
		Cursor c = LocalStoreDatabase.getInstance().queryPatients();
		c.moveToFirst();
		long id = c.getLong(c.getColumnIndex("_id"));
		c.close();
		return id;
	}

	static long insert(RecordSource source, long recordId, String... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			values.put(pairs[i], pairs[i + 1]);
		}
		return LocalStoreDatabase.getInstance().insertRecord(source, recordId, values);
	}

	static int count(RecordSource source, long recordId) {
		return LocalStoreDatabase.getInstance().countRecords(source, recordId);
	}
}
