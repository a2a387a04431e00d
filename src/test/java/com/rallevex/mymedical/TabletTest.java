/*
 * Runs the tablet cases in a landscape sw600dp configuration, where MainActivity holds the records
 * list, a SummaryFragment and an ItemsFragment. The helpers read the sections list and the shown
 * record id from the SummaryFragment, and tapPopupItem drives the latest PopupMenu.
 * lockDelayRunOut sets PasswordLockActivity.backgroundSince to 0 by reflection, so the next lock
 * check finds the delay long passed.
 */
package com.rallevex.mymedical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

/** The jobs that take another path on a tablet, where the records, summary and items share one screen. */
@Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
public class TabletTest extends AppTestBase {

	/**
	 * Section rows follow the list's headers, so callers add getHeaderViewsCount to a RecordSource
	 * ordinal to tap a section.
	 */
	static ListView sections(MainActivity main) {
		return list(main.getSupportFragmentManager().findFragmentByTag("SummaryFragment").getView()
			.findViewById(android.R.id.list));
	}

	static long shownRecord(MainActivity main) {
		// Reads the fragment's recordId field directly; the cast fails if the tag holds another
		// fragment type.
		return ((RecordSummaryFragment) main.getSupportFragmentManager().findFragmentByTag("SummaryFragment")).recordId;
	}

	/**
	 * Calls the popup's listener with the item instead of tapping a view, then idles so the chosen
	 * action runs.
	 */
	static void tapPopupItem(int id) {
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
		idle();
	}

	@Test
	public void addAndDeleteRecordsFromThePanes() {
		MainActivity main = startMain();
		main.findViewById(R.id.add_record_button).performClick();
		confirm(main, "createRecordConfirmationDialogFragment");
		Cursor c = LocalStoreDatabase.getInstance().queryPatients();
		// One record existed at start, so adding one makes two, and the new record is the one
		// shown.
		assertEquals(2, c.getCount());
		c.close();
		long added = shownRecord(main);
		assertTrue(added != firstRecordId());
		// The records list's header takes no tap.
		tapRow(list(main), 0);
		// The tap on the header leaves the added record shown.
		assertEquals(added, shownRecord(main));

		// The action bar's custom view opens the record popup that holds the delete item.
		main.getSupportActionBar().getCustomView().performClick();
		tapPopupItem(R.id.menu_item_record_delete);
		confirmTicked(main, "deleteRecordConfirmationDialogFragment");
		c = LocalStoreDatabase.getInstance().queryPatients();
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void passwordInTheItemsPaneCoversSectionsAndGuardsRecordDeletion() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putString("pref_key_password", "secret")
			.putBoolean("pref_key_privacy_" + RecordSource.ALLERGIES.getIndex(), true).commit();
		// The timer is reset before the activity starts and the delay is run out after it starts,
		// so the first tap on the private section meets the lock.
		PasswordLockActivity.resetLockTimer();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
		MainActivity main = controller.get();
		lockDelayRunOut();
		ListView sections = sections(main);
		tapRow(sections, RecordSource.ALLERGIES.ordinal() + sections.getHeaderViewsCount());
		// The lock appears inline: the items pane holds an AuthenticationFragment, and typing the
		// full password replaces it with the section's AttachFileRepFragment.
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("ItemsFragment") instanceof AuthenticationFragment);
		((EditText) main.findViewById(R.id.authentication_field)).setText("secret");
		idle();
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("ItemsFragment") instanceof AttachFileRepFragment);

		// Back after the lock delay, the section that the password opened is covered again.
		controller.pause().stop();
		// Runs the delay out while the activity is stopped, so the restart counts as a return
		// after the delay.
		lockDelayRunOut();
		controller.restart().resume();
		idle();
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("ItemsFragment") instanceof AuthenticationFragment);

		// Deleting a record asks for the password, then deletes the record shown, and the section
		// waiting behind the inline password opens.
		PasswordLockActivity.resetLockTimer();
		main.findViewById(R.id.add_record_button).performClick();
		confirm(main, "createRecordConfirmationDialogFragment");
		long added = shownRecord(main);
		lockDelayRunOut();
		main.getSupportActionBar().getCustomView().performClick();
		tapPopupItem(R.id.menu_item_record_delete);
		// Answers the password request with result 553, the code the password screen returns in
		// SettingsTest. The added record stays shown and the items pane holds a
		// GeneralInfoFragment before deletion is confirmed.
		answer(main, 553, null);
		assertEquals(added, shownRecord(main));
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("ItemsFragment") instanceof GeneralInfoFragment);
		confirmTicked(main, "deleteRecordConfirmationDialogFragment");
		Cursor c = LocalStoreDatabase.getInstance().queryPatients();
		assertEquals(1, c.getCount());
		c.close();
	}

	/** The lock delay has run out since the app went to the background. */
	static void lockDelayRunOut() {
		try {
			// backgroundSince is stored as a long, hence the 0L; setStatic's checked exceptions
			// are rethrown unchecked so that callers need no throws clause.
			setStatic(PasswordLockActivity.class, "backgroundSince", 0L);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void importTestsFromTheOverflowButtonThenEditAndDeleteTheTypeShown() throws Exception {
		MainActivity main = startMain();
		ListView sections = sections(main);
		tapRow(sections, RecordSource.TESTS.ordinal() + sections.getHeaderViewsCount());
		ViewGroup tools = (ViewGroup) main.getSupportActionBar().getCustomView();
		// Child 1 of the action bar's tools is the overflow button; the first item of its popup
		// starts FileChooserActivity.
		View overflow = tools.getChildAt(1);
		overflow.performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		popup.getMenu().performIdentifierAction(popup.getMenu().getItem(0).getItemId(), 0);
		idle();
		assertEquals(FileChooserActivity.class.getName(),
			shadowOf(main).peekNextStartedActivityForResult().intent.getComponent().getClassName());
		// The first line gives the type name and its group, the second the field names, and each
		// later line holds one result.
		pickFile(main, TestsTest.write("labs.csv", "Cholesterol,Blood\nDate,LDL,HDL\n\"Jan 5, 2012\",150,45\n"));
		sections = sections(main);
		tapRow(sections, 2);

		// The results pane follows an edit of its type: the new fields, one range header, the stored values.
		Button edit = (Button) tools.getChildAt(0);
		// In edit mode, tapping the type's row opens editIdentityFragment, where Edit starts
		// TestEditorActivity.
		edit.performClick();
		tapRow(sections(main), 2);
		choose(main, "editIdentityFragment", "Edit");
		TestEditorActivity editor = follow(main, TestEditorActivity.class);
		// HDL, with a low limit of 40, becomes field 0 and LDL field 1. The editor's result is
		// then passed back to the main screen.
		TestsTest.addField(editor, 0, "HDL", "40", "", "");
		TestsTest.addField(editor, 1, "LDL", "", "", "");
		clickMenu(editor, R.id.menu_item_done);
		answer(main, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		ListView results = list(main.getSupportFragmentManager().findFragmentByTag("ItemsFragment").getView()
			.findViewById(android.R.id.list));
		// The pane shows one range header and one result row. That row lists HDL first, with its
		// stored value of 45, because values move with their field names.
		assertEquals(1, results.getHeaderViewsCount());
		assertEquals(1, results.getCount() - 1);
		ItemView row = (ItemView) results.getChildAt(1);
		assertEquals("HDL", row.getLabel(1).getText().toString());
		assertEquals("45", row.getValueView(1).getText().toString());

		// And a deletion of its type.
		edit.performClick();
		tapRow(sections(main), 2);
		choose(main, "editIdentityFragment", "Delete");
		confirmTicked(main, "deleteTestsFragment");
		results = list(main.getSupportFragmentManager().findFragmentByTag("ItemsFragment").getView()
			.findViewById(android.R.id.list));
		// After the type is deleted, the results pane has no rows beyond its headers.
		assertEquals(0, results.getCount() - results.getHeaderViewsCount());
	}
}
