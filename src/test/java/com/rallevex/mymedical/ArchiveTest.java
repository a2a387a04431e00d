/*
 * Tests exporting, archiving and restoring records by driving the app through the helpers of
 * AppTestBase. Each test seeds rows and attachment files straight into LocalStoreDatabase, starts
 * MainActivity with an action or a VIEW intent, and checks the outcome through the intents the
 * activities started, the dialogs they showed, toasts and the stored rows. archiveAll produces an
 * archive of every record, and restoreWith feeds such a file back in with one of the choices
 * offered in the restore list dialog.
 */
package com.rallevex.mymedical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ArchiveTest extends AppTestBase {

	static int records() {
		Cursor c = LocalStoreDatabase.getInstance().queryPatients();
		int n = c.getCount();
		c.close();
		return n;
	}

	/**
	 * Creates a record with the given title and one allergy row, and returns the new record id.
	 */
	static long addRecord(String title, String allergen) {
		long id = LocalStoreDatabase.getInstance().insertPatient(title);
		insert(RecordSource.ALLERGIES, id, "allergen", allergen);
		return id;
	}

	/**
	 * Writes the bytes to the attachment file of that name first, then adds a file row for the
	 * record that names it, so both the row and its file exist; returns the id that insertFileRep
	 * gives.
	 */
	static long attach(android.content.Context context, long record, String name, byte[] bytes) throws Exception {
		FileOutputStream out = new FileOutputStream(FileUtils.getAttachmentFile(context, name));
		out.write(bytes);
		out.close();
		ContentValues values = new ContentValues();
		values.put("filename", name);
		values.put("creationDate", 0L);
		return LocalStoreDatabase.getInstance().insertFileRep(values, record, -1, null);
	}

	/** Archives all records through the ARCHIVE action and returns the file that would be shared. */
	static File archiveAll() {
		MainActivity main = startMain(new Intent("com.rallevex.mymedical.intent.action.ARCHIVE"));
		// settle lets the background archiving finish; the share chooser is then the activity
		// started for a result, its EXTRA_INTENT is the send intent, and the archive path comes
		// from that intent's EXTRA_STREAM.
		settle();
		Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		return new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}

	static MainActivity restoreWith(Intent intent, String choice) {
		MainActivity main = startMain(intent);
		idle();
		choose(main, "RestoreArchiveFragment", choice);
		// Waits for the chosen restore to finish, so callers can read the records and dialogs it
		// leaves.
		settle();
		return main;
	}

	@Test
	public void exportRecordAsFilteredText() {
		MainActivity main = startMain();
		insert(RecordSource.ALLERGIES, firstRecordId(), "allergen", "Peanuts");
		RecordSummaryActivity summary = openFirstRecord(main);
		clickMenu(summary, R.id.menu_item_record_export);
		ExportActivity export = follow(summary, ExportActivity.class);
		TextView text = (TextView) export.findViewById(R.id.export_text);
		assertTrue(text.getText().toString().contains("Peanuts"));
		clickMenu(export, R.id.menu_item_export);
		Intent send = shadowOf(export).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("My information", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Peanuts"));

		clickMenu(export, R.id.menu_item_filter);
		// dialog fails the test when no fragment with this tag is shown.
		android.app.AlertDialog filter = (android.app.AlertDialog) dialog(export, "exportFilterFragment");
		ListView sections = filter.getListView();
		// Each row of the filter list is tapped once; after the neutral button, the test expects
		// no section left to export.
		for (int i = 0; i < sections.getCount(); i++) {
			sections.performItemClick(null, i, i);
		}
		press(filter, DialogInterface.BUTTON_NEUTRAL);
		assertEquals("Nothing to export", text.getText().toString());
	}

	@Test
	public void archiveOneRecordAndSaveIt() throws Exception {
		MainActivity main = startMain();
		long record = firstRecordId();
		insert(RecordSource.ALLERGIES, record, "allergen", "Peanuts");
		attach(main, record, "card.txt", "insurance".getBytes("UTF-8"));
		RecordSummaryActivity summary = openFirstRecord(main);
		clickMenu(summary, R.id.menu_item_record_archive);
		settle();
		Intent chooser = shadowOf(summary).getNextStartedActivityForResult().intent;
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		File archive = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(archive.getName().endsWith(".mymedicalarchive"));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("My information"));
		// The chooser's first extra choice saves to a file through FileChooserActivity, with its
		// flag l set.
		Intent save = ((Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))[0];
		assertEquals(FileChooserActivity.class.getName(), save.getComponent().getClassName());
		assertTrue(save.getBooleanExtra(FileChooserActivity.l, false));

		File target = new File(android.os.Environment.getExternalStorageDirectory(), "backup.mymedicalarchive");
		ArrayList<File> picked = new ArrayList<File>();
		picked.add(target);
		// The size is read before the result arrives, because afterwards the archive file is
		// expected to be gone and its length would read as 0.
		long size = archive.length();
		// Returning the picked target as the chooser's result writes the archive there; equal
		// lengths and the vanished archive show it was written out and then deleted.
		shadowOf(summary).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(FileChooserActivity.n, picked));
		assertEquals(size, target.length());
		assertFalse(archive.exists());
	}

	@Test
	public void restoreAllRecordsInEachMode() throws Exception {
		MainActivity first = startMain();
		long grandma = addRecord("Grandma", "Penicillin");
		attach(first, grandma, "will.txt", "living will".getBytes("UTF-8"));
		File archive = archiveAll();
		// Two records after adding Grandma means the app already held one record of its own.
		assertEquals(2, records());

		// From the chooser that the UNARCHIVE action opens.
		MainActivity main = startMain(new Intent("com.rallevex.mymedical.intent.action.UNARCHIVE"));
		// The UNARCHIVE action opens the file chooser, answered here with the archive, before the
		// restore choice is offered.
		pickFile(main, archive);
		choose(main, "RestoreArchiveFragment", "Add to existing records");
		settle();
		dialog(main, "RestoreSucceededDialogFragment");
		// Adding to existing records restores both archived records beside the originals, giving
		// 4, and Grandma's one document now appears twice across all records.
		assertEquals(4, records());
		assertEquals(2, count(RecordSource.DOCUMENTS_PHOTOS, grandma) + countFilesOfOthers(grandma));

		// Replacing leaves only the two archived records; the first patient row is expected to be
		// Grandma with her allergy, and her attachment file comes back with its 11 bytes.
		restoreWith(new Intent(Intent.ACTION_VIEW, Uri.fromFile(archive)), "Replace existing records");
		assertEquals(2, records());
		Cursor c = LocalStoreDatabase.getInstance().queryPatients();
		c.moveToFirst();
		assertEquals("Grandma", c.getString(c.getColumnIndex("patientTitle")));
		long restored = c.getLong(c.getColumnIndex("_id"));
		c.close();
		assertEquals("Penicillin", stored(RecordSource.ALLERGIES, restored, 0, "allergen"));
		Cursor files = LocalStoreDatabase.getInstance().queryFileReps(null, restored);
		files.moveToFirst();
		File will = FileUtils.getAttachmentFile(main, files.getString(files.getColumnIndex("filename")));
		files.close();
		assertEquals("living will".length(), will.length());
	}

	/**
	 * Sums document rows of every record except the given one; added to that record's own count,
	 * it gives the total across all records.
	 */
	static int countFilesOfOthers(long grandma) {
		int n = 0;
		Cursor c = LocalStoreDatabase.getInstance().queryPatients();
		while (c.moveToNext()) {
			long id = c.getLong(c.getColumnIndex("_id"));
			if (id != grandma) {
				n += count(RecordSource.DOCUMENTS_PHOTOS, id);
			}
		}
		c.close();
		return n;
	}

	@Test
	public void restoreOneRecordAsNewOrMerged() throws Exception {
		MainActivity main = startMain();
		long record = firstRecordId();
		RecordSummaryActivity summary = openFirstRecord(main);
		// The document goes in through the screens: the add menu, the "Choose a file" entry and a
		// picked file.
		addDocument(summary, TestsTest.write("card.txt", "insurance"));
		File archive = archiveAll();
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(archive));
		// Adding the single archived record back as new gives two records sharing two document
		// rows.
		restoreWith(view, "Add as a new record");
		assertEquals(2, records());
		assertEquals(2, count(RecordSource.DOCUMENTS_PHOTOS, record) + countFilesOfOthers(record));
		insert(RecordSource.ALLERGIES, firstRecordId(), "allergen", "Dust");
		// Merging into My information keeps two records, even though an allergy was added to the
		// first one just before.
		restoreWith(view, "Merge with My information");
		assertEquals(2, records());
		// A file that the app attached is found again, not copied a second time.
		assertEquals(2, count(RecordSource.DOCUMENTS_PHOTOS, record) + countFilesOfOthers(record));

		// A record whose last value ends with its separator keeps its last row.
		StringBuilder text = new StringBuilder();
		// Each token is Base64-encoded without line breaks and followed by a colon, so the text
		// also ends with a colon after the last token.
		for (String token : new String[] {"", "", "patientTitle", "Jane", "", "Allergy", "", "allergen", "Dust"}) {
			text.append(android.util.Base64.encodeToString(token.getBytes(), android.util.Base64.NO_WRAP)).append(':');
		}
		File serialized = TestsTest.write("record.txt", text.toString());
		// importFile returns the new record's id; one allergy row there shows the last value
		// survived the trailing colon.
		long jane = new RecordImporter(main).importFile(Uri.fromFile(serialized));
		assertEquals(1, count(RecordSource.ALLERGIES, jane));
	}

	@Test
	public void damagedOrForeignFilesAreRefused() throws Exception {
		startMain();
		File archive = archiveAll();
		// Reads the last byte and writes it back with every bit flipped, so exactly one byte
		// differs and the length stays the same.
		RandomAccessFile raf = new RandomAccessFile(archive, "rw");
		raf.seek(raf.length() - 1);
		int last = raf.read();
		raf.seek(raf.length() - 1);
		raf.write(last ^ 0xFF);
		raf.close();
		MainActivity main = restoreWith(new Intent(Intent.ACTION_VIEW, Uri.fromFile(archive)), "Add as a new record");
		// A damaged archive must end in the restore-failed dialog.
		dialog(main, "RestoreFailedDialogFragment");

		File notes = TestsTest.write("notes.txt", "not an archive");
		// A file that is not an archive is refused at start with a toast instead of the restore
		// choice.
		startMain(new Intent(Intent.ACTION_VIEW, Uri.fromFile(notes)));
		assertEquals("This file cannot be opened.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void largeArchiveAsksWhetherToIncludeFiles() throws Exception {
		MainActivity main = startMain();
		// The 20,000,000-byte attachment makes archiving ask the size question before it goes on.
		attach(main, firstRecordId(), "scan.bin", new byte[20000000]);
		MainActivity archiving = startMain(new Intent("com.rallevex.mymedical.intent.action.ARCHIVE"));
		settle();
		android.app.Dialog question = dialog(archiving, "FileSizeExceededDialogFragment");
		// The negative answer is expected to leave that file out, so the archive stays under
		// 1,000,000 bytes.
		press(question, DialogInterface.BUTTON_NEGATIVE);
		settle();
		Intent chooser = shadowOf(archiving).getNextStartedActivityForResult().intent;
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		File archive = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(archive.length() < 1000000);
	}
}
