/*
 * Exercises the record screens in Robolectric: adding, renaming and deleting records, and the
 * summary's section list with item counts. It also covers the record photo from camera, gallery
 * and delete, the password check before a private section, and the two-pane tablet layout. Results
 * are read back from LocalStoreDatabase or from the views. The photo test runs with native
 * graphics so decoded pixels keep their real colours.
 */
package com.rallevex.mymedical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

public class RecordsTest extends AppTestBase {

	@Test
	public void addRecordFromTheMenuListsIt() {
		MainActivity main = startMain();
		clickMenu(main, R.id.menu_item_add_record);
		confirm(main, "createRecordConfirmationDialogFragment");
		ListView records = list(main);
		// Footer views are subtracted so only record rows count: the default record plus the new
		// one.
		assertEquals(2, records.getCount() - records.getFooterViewsCount());
		assertEquals("My information", ((TextView) records.getChildAt(0).findViewById(R.id.record_row_name_text)).getText().toString());
		assertEquals("New record", ((TextView) records.getChildAt(1).findViewById(R.id.record_row_name_text)).getText().toString());
	}

	@Test
	public void summaryShowsAllSectionsWithCounts() {
		MainActivity main = startMain();
		long record = firstRecordId();
		insert(RecordSource.ALLERGIES, record, "allergen", "Peanuts");
		insert(RecordSource.ALLERGIES, record, "allergen", "Penicillin");
		RecordSummaryActivity summary = openFirstRecord(main);
		ListView sections = list(summary);
		// The header row is left out, leaving 22 rows; rows are indexed by RecordSource order.
		assertEquals(22, sections.getCount() - sections.getHeaderViewsCount());
		// The looper is run and the list fetched again before row views are read, so the counts of
		// the two inserted allergies are shown.
		idle();
		list(summary);
		// A section's row is its enum ordinal shifted past the header rows.
		int row = RecordSource.ALLERGIES.ordinal() + sections.getHeaderViewsCount();
		TextView label = (TextView) sections.getChildAt(row).findViewById(R.id.summary_row_item_text);
		TextView count = (TextView) sections.getChildAt(row).findViewById(R.id.summary_row_item_count);
		assertEquals("Allergies", label.getText().toString());
		assertEquals("2", count.getText().toString());
		// The header takes no tap.
		tapRow(sections, 0);
		assertNull(org.robolectric.Shadows.shadowOf(summary).getNextStartedActivity());
	}

	@Test
	public void renameRecordAndEmptyNameGivesDefault() {
		MainActivity main = startMain();
		RecordSummaryActivity summary = openFirstRecord(main);
		Button name = (Button) summary.findViewById(R.id.record_name_text);
		name.performClick();
		typeAndOk(summary, "RenameRecordDialogFragment", "Grandma");
		assertEquals("Grandma", name.getText().toString());
		name.performClick();
		// An empty name falls back to the default title, both on the button and in the stored
		// patientTitle column.
		typeAndOk(summary, "RenameRecordDialogFragment", "");
		assertEquals("New record", name.getText().toString());
		// The cursor is read without moveToFirst, so queryPatient must hand it back already on the
		// patient's row.
		Cursor c = LocalStoreDatabase.getInstance().queryPatient(firstRecordId());
		assertEquals("New record", c.getString(c.getColumnIndex("patientTitle")));
		c.close();
	}

	@Test
	public void deleteRecordNeedsTheTick() {
		MainActivity main = startMain();
		clickMenu(main, R.id.menu_item_add_record);
		confirm(main, "createRecordConfirmationDialogFragment");
		RecordSummaryActivity summary = openFirstRecord(main);
		clickMenu(summary, R.id.menu_item_record_delete);
		android.app.Dialog confirm = dialog(summary, "deleteRecordConfirmationDialogFragment");
		// Pressing OK without the tick leaves both records in place.
		press(confirm, DialogInterface.BUTTON_POSITIVE);
		Cursor c = LocalStoreDatabase.getInstance().queryPatients();
		assertEquals(2, c.getCount());
		c.close();
		confirmTicked(summary, "deleteRecordConfirmationDialogFragment");
		c = LocalStoreDatabase.getInstance().queryPatients();
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void recordPhotoTakeChooseAndDelete() throws Exception {
		HostProviders.install();
		withCamera();
		MainActivity main = startMain();
		RecordSummaryActivity summary = openFirstRecord(main);
		android.widget.ImageButton image = (android.widget.ImageButton) summary.findViewById(R.id.record_image);

		image.performClick();
		choose(summary, "recordImageFragment", "Take a photo");
		// The capture intent is peeked so it stays queued, and the red picture is written to its
		// output file before the result is answered.
		android.content.Intent capture = org.robolectric.Shadows.shadowOf(summary).peekNextStartedActivityForResult().intent;
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		android.net.Uri output = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		picture(new java.io.File(output.getPath()), android.graphics.Color.RED);
		answer(summary, android.app.Activity.RESULT_OK, null);
		android.graphics.Bitmap red = android.graphics.BitmapFactory.decodeByteArray(photo(), 0, photo().length);
		// Pixel (5,5) must be strongly red and weakly blue, so the camera file replaced any
		// earlier photo.
		assertTrue(android.graphics.Color.red(red.getPixel(5, 5)) > 200);
		assertTrue(android.graphics.Color.blue(red.getPixel(5, 5)) < 60);

		image.performClick();
		choose(summary, "recordImageFragment", "Choose a photo");
		java.io.File picked = picture(new java.io.File(summary.getCacheDir(), "gallery.jpg"), android.graphics.Color.BLUE);
		answer(summary, android.app.Activity.RESULT_OK, new android.content.Intent().setData(HostProviders.galleryPicture(picked)));
		android.graphics.Bitmap blue = android.graphics.BitmapFactory.decodeByteArray(photo(), 0, photo().length);
		assertTrue(android.graphics.Color.blue(blue.getPixel(5, 5)) > 200);
		assertTrue(android.graphics.Color.red(blue.getPixel(5, 5)) < 60);

		image.performClick();
		// A picked photo that cannot be read leaves the stored one.
		choose(summary, "recordImageFragment", "Choose a photo");
		// The gallery path names a file that was never written.
		answer(summary, android.app.Activity.RESULT_OK, new android.content.Intent()
			.setData(HostProviders.galleryPicture(new java.io.File(summary.getCacheDir(), "missing.jpg"))));
		assertNotNull(photo());

		image.performClick();
		choose(summary, "recordImageFragment", "Delete photo");
		// Deleting leaves the patientPhoto column null.
		assertEquals(null, photo());
	}

	private static byte[] photo() {
		// Reads the photo blob from the unmoved cursor; a record without a photo gives null.
		Cursor c = LocalStoreDatabase.getInstance().queryPatient(firstRecordId());
		byte[] blob = c.getBlob(c.getColumnIndex("patientPhoto"));
		c.close();
		return blob;
	}

	@Test
	public void privateSectionAsksForThePasswordFirst() {
		// A password is set and the allergies section is marked private under its index key; the
		// diagnoses section is not marked and opens without asking.
		setPreference("pref_key_password", "secret");
		android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
			.edit().putBoolean("pref_key_privacy_" + RecordSource.ALLERGIES.getIndex(), true).commit();
		MainActivity main = startMain();
		RecordSummaryActivity summary = openFirstRecord(main);
		openSection(summary, RecordSource.DIAGNOSES);
		tapSection(summary, RecordSource.ALLERGIES);
		AuthenticationActivity auth = follow(summary, AuthenticationActivity.class);
		EditText field = (EditText) auth.findViewById(R.id.authentication_field);
		// The field is checked on each text change, with no button: a wrong password keeps the
		// screen open and the right one finishes it.
		field.setText("wrong");
		assertFalse(auth.isFinishing());
		field.setText("secret");
		assertTrue(auth.isFinishing());
		// After the answer, the summary starts the items screen, whose intent names the section by
		// its enum name.
		answer(summary, 553, null);
		ItemsActivity items = follow(summary, ItemsActivity.class);
		assertEquals("ALLERGIES", items.getIntent().getStringExtra("com.rallevex.mymedical.intent_item_id"));
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
	public void tabletShowsSectionsBesideTheRecordsPane() {
		MainActivity main = startMain();
		assertTrue(MyMedicalApplication.isTwoPane);
		android.view.View records = main.findViewById(R.id.records_list_fragment_container);
		// On a tablet the records pane starts at weight 0. The records button slides it open, and
		// the animation is run past its end by hand so the weight reaches 1.
		assertEquals(0f, ((android.widget.LinearLayout.LayoutParams) records.getLayoutParams()).weight, 0f);
		main.findViewById(R.id.records_button).performClick();
		android.view.animation.Animation slide = main.findViewById(R.id.master_container).getAnimation();
		slide.setStartTime(0);
		slide.getTransformation(1000, new android.view.animation.Transformation());
		assertEquals(1f, ((android.widget.LinearLayout.LayoutParams) records.getLayoutParams()).weight, 0f);

		ListView sections = list(main.getSupportFragmentManager().findFragmentByTag("SummaryFragment").getView()
			.findViewById(android.R.id.list));
		// The tapped section decides the fragment: allergies puts an AttachFileRepFragment under
		// the items tag, documents a FileRepsFragment, and tests replace the summary pane itself.
		tapRow(sections, RecordSource.ALLERGIES.ordinal() + sections.getHeaderViewsCount());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("ItemsFragment") instanceof AttachFileRepFragment);
		tapRow(sections, RecordSource.DOCUMENTS_PHOTOS.ordinal() + sections.getHeaderViewsCount());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("ItemsFragment") instanceof FileRepsFragment);
		tapRow(sections, RecordSource.TESTS.ordinal() + sections.getHeaderViewsCount());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("SummaryFragment") instanceof TestsSummaryFragment);
	}
}
