/*
 * Drives the app through Robolectric to attach files to records and items, then checks what the
 * database and the attachment folder hold. Files come from a camera capture, a gallery answered by
 * HostProviders, a file picker and the record's own documents. Each file is counted per record
 * through the DOCUMENTS_PHOTOS section. The tray helpers find the thumbnail buttons of one item
 * row, so tests can count and open that item's files. Deleting a file, or a whole record, must
 * also remove the stored copy from disk.
 */
package com.rallevex.mymedical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DocumentsTest extends AppTestBase {

	/**
	 * Walks the view tree depth first and adds each ImageButton whose tag is a Long to the one
	 * shared list, which it returns. Any other ViewGroup is searched child by child.
	 */
	static List<ImageButton> tray(View view, List<ImageButton> found) {
		if (view instanceof ImageButton && view.getTag() instanceof Long) {
			found.add((ImageButton) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				tray(((ViewGroup) view).getChildAt(i), found);
			}
		}
		return found;
	}

	/**
	 * Settles pending work first so the row at position shows its current thumbnails, then
	 * collects them into a fresh list.
	 */
	static List<ImageButton> tray(Activity items, int position) {
		settle();
		return tray(row(items, position), new ArrayList<ImageButton>());
	}

	/**
	 * Counts through the documents section, which these tests expect to include files attached to
	 * the record's items as well.
	 */
	static int files(long record) {
		return count(RecordSource.DOCUMENTS_PHOTOS, record);
	}

	/**
	 * Reads the filename of the first file row for the record without checking moveToFirst, so
	 * call it only once a file exists.
	 */
	static String attachmentName(long record) {
		Cursor c = LocalStoreDatabase.getInstance().queryFileReps(null, record);
		c.moveToFirst();
		String name = c.getString(c.getColumnIndex("filename"));
		c.close();
		return name;
	}

	@Test
	public void attachPhotosToAnItemAndOpenThemFromItsTray() throws Exception {
		HostProviders.install();
		withCamera();
		MainActivity main = startMain();
		long record = firstRecordId();
		insert(RecordSource.ALLERGIES, record, "allergen", "Peanuts");
		RecordSummaryActivity summary = openFirstRecord(main);
		tapSection(summary, RecordSource.ALLERGIES);
		org.robolectric.android.controller.ActivityController<ItemsActivity> section = org.robolectric.Robolectric
			.buildActivity(ItemsActivity.class, shadowOf(summary).getNextStartedActivity()).setup().visible();
		// Turning the screen twice leaves one hidden file chooser.
		section.recreate();
		section.recreate();
		ItemsActivity items = section.get();
		// Counts every fragment carrying the chooser's tag after both recreations; null entries in
		// the manager's list are skipped.
		int choosers = 0;
		for (android.support.v4.app.Fragment f : items.getSupportFragmentManager().getFragments()) {
			if (f != null && "fileRepsFragment".equals(f.getTag())) choosers++;
		}
		assertEquals(1, choosers);
		// Edit mode is switched on before the row's context menu is used, and switched off again
		// once both photos are in and before the counts are read.
		clickMenu(items, R.id.menu_item_edit);

		contextMenu(items, 0, R.id.menu_item_add_file);
		choose(items, "addFileRepFragment", "Take a photo");
		// Peeks, so the intent stays queued, and writes a red picture to the file Uri the app
		// handed to the camera.
		Intent capture = shadowOf(items).peekNextStartedActivityForResult().intent;
		picture(new File(((Uri) capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath()), Color.RED);
		answer(items, Activity.RESULT_OK, null);

		contextMenu(items, 0, R.id.menu_item_add_file);
		choose(items, "addFileRepFragment", "Choose a photo");
		File picked = picture(new File(items.getCacheDir(), "gallery.jpg"), Color.BLUE);
		// HostProviders.Gallery resolves this content Uri to the blue file just written.
		answer(items, Activity.RESULT_OK, new Intent().setData(HostProviders.galleryPicture(picked)));
		clickMenu(items, R.id.menu_item_edit);

		assertEquals(2, files(record));
		assertTrue(FileUtils.getAttachmentFile(items, attachmentName(record)).length() > 0);
		List<ImageButton> thumbnails = tray(items, 0);
		assertEquals(2, thumbnails.size());

		// A second item takes a file that the record already has.
		insert(RecordSource.ALLERGIES, record, "allergen", "Pollen");
		items.finish();
		items = openSection(summary, RecordSource.ALLERGIES);
		clickMenu(items, R.id.menu_item_edit);
		contextMenu(items, 1, R.id.menu_item_add_file);
		choose(items, "addFileRepFragment", "Choose from documents & photos");
		// The grid is measured and laid out by hand so it creates child views; without layout,
		// getChildAt(0) would give null and there would be nothing to click.
		GridView grid = (GridView) items.findViewById(R.id.filereps_grid);
		grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 1080, 1920);
		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		idle();
		clickMenu(items, R.id.menu_item_edit);
		// Choosing an existing file links it to the second item without adding a copy, so the
		// record still has two files while the second tray shows one.
		assertEquals(2, files(record));
		assertEquals(1, tray(items, 1).size());

		// After a change each tray shows its own files, and one of the second item's files is deleted.
		clickMenu(items, R.id.menu_item_edit);
		contextMenu(items, 1, R.id.menu_item_add_file);
		choose(items, "addFileRepFragment", "Choose a photo");
		// The same gallery picture is added again as a new file, so afterwards each item has two
		// thumbnails.
		answer(items, Activity.RESULT_OK, new Intent().setData(HostProviders.galleryPicture(picked)));
		clickMenu(items, R.id.menu_item_edit);
		assertEquals(2, tray(items, 0).size());
		assertEquals(2, tray(items, 1).size());
		tray(items, 1).get(1).performClick();
		FileRepViewActivity second = follow(items, FileRepViewActivity.class);
		clickMenu(second, R.id.menu_item_delete);
		confirm(second, "deleteFileFragment");
		// The viewer's result code is passed back to the items screen, as the framework would do
		// on return.
		answer(items, shadowOf(second).getResultCode(), null);
		assertEquals(2, tray(items, 0).size());
		assertEquals(1, tray(items, 1).size());

		// Open the first file from the tray: view, share, caption, then delete it from the item.
		tray(items, 0).get(0).performClick();
		FileRepViewActivity view = follow(items, FileRepViewActivity.class);
		clickMenu(view, R.id.menu_item_view_file);
		confirm(view, "viewFileFragment");
		Intent viewer = shadowOf(view).getNextStartedActivity();
		// The viewer is started through a chooser, so the real intent is in EXTRA_INTENT, and its
		// data path must name a non-empty file.
		Uri shown = ((Intent) viewer.getParcelableExtra(Intent.EXTRA_INTENT)).getData();
		assertTrue(new File(shown.getPath()).length() > 0);
		clickMenu(view, R.id.menu_item_share);
		// Share also goes through a chooser, this one started for a result; the inner send intent
		// must be typed as JPEG.
		Intent send = shadowOf(view).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", send.getType());
		// The caption is tapped and typed. Finishing the viewer is expected to give result code 2,
		// and reopening the file below shows the caption was kept.
		view.captionView.performClick();
		view.captionView.setText("Allergy test");
		view.finish();
		assertEquals(2, shadowOf(view).getResultCode());

		tray(items, 0).get(0).performClick();
		view = follow(items, FileRepViewActivity.class);
		assertEquals("Allergy test", view.captionView.getText().toString());
		clickMenu(view, R.id.menu_item_delete);
		confirm(view, "deleteFileFragment");
		// Deleting finishes the viewer by itself; its result is then handed to the items screen.
		assertTrue(view.isFinishing());
		answer(items, shadowOf(view).getResultCode(), null);
		assertEquals(1, tray(items, 0).size());
		// Three files remain: the red, the blue and the second gallery copy. So a delete started
		// from a tray takes the file off the item but keeps it on the record.
		assertEquals(3, files(record));
	}

	@Test
	public void documentsSectionAddsOpensAndDeletesFiles() throws Exception {
		MainActivity main = startMain();
		long record = firstRecordId();
		RecordSummaryActivity summary = openFirstRecord(main);
		File scan = TestsTest.write("scan.pdf", "%PDF-1.4 insurance card");
		// The stored copy must keep the .pdf extension and the same byte length as the picked
		// file.
		FileRepsActivity documents = addDocument(summary, scan);
		assertEquals(1, files(record));
		File stored = FileUtils.getAttachmentFile(documents, attachmentName(record));
		assertTrue(stored.getName().endsWith(".pdf"));
		assertEquals(scan.length(), stored.length());

		GridView grid = (GridView) documents.findViewById(R.id.filereps_grid);
		grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 1080, 1920);
		assertEquals(1, grid.getCount());
		// The PDF's grid cell is a TextView with a non-empty label.
		assertTrue(((TextView) grid.getChildAt(0)).getText().length() > 0);
		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		FileRepViewActivity view = follow(documents, FileRepViewActivity.class);
		clickMenu(view, R.id.menu_item_delete);
		confirm(view, "deleteFileFragment");
		answer(documents, shadowOf(view).getResultCode(), null);
		// After the delete, no file row remains, the stored copy is gone from disk and the grid's
		// adapter is empty.
		assertEquals(0, files(record));
		assertFalse(stored.exists());
		assertEquals(0, grid.getAdapter().getCount());

		// A small photo taken sideways gets an upright thumbnail.
		File photo = picture(new File(documents.getCacheDir(), "side.jpg"), Color.RED);
		android.media.ExifInterface exif = new android.media.ExifInterface(photo.getPath());
		// EXIF orientation 6 means a 90-degree rotation, so the thumbnail has to be turned to
		// stand upright.
		exif.setAttribute(android.media.ExifInterface.TAG_ORIENTATION, "6");
		exif.saveAttributes();
		clickMenu(documents, R.id.menu_item_add);
		choose(documents, "addFileRepFragment", "Choose a file");
		pickFile(documents, photo);
		// The thumbnail is read straight from the FileRep table; since the PDF was deleted, the
		// first row is this photo.
		Cursor c = LocalStoreDatabase.getInstance().getReadableDatabase().rawQuery("SELECT thumbnail FROM FileRep", null);
		c.moveToFirst();
		byte[] thumbnail = c.getBlob(0);
		c.close();
		android.graphics.Bitmap upright = android.graphics.BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
		// Upright here means taller than wide: 30 pixels by 40.
		assertEquals(30, upright.getWidth());
		assertEquals(40, upright.getHeight());
	}

	@Test
	public void deletingARecordDeletesItsFiles() throws Exception {
		MainActivity main = startMain();
		clickMenu(main, R.id.menu_item_add_record);
		confirm(main, "createRecordConfirmationDialogFragment");
		long record = firstRecordId();
		RecordSummaryActivity summary = openFirstRecord(main);
		FileRepsActivity documents = addDocument(summary, TestsTest.write("note.txt", "hello"));
		File stored = FileUtils.getAttachmentFile(documents, attachmentName(record));
		assertTrue(stored.exists());
		// The documents screen is finished so the delete runs from the record summary.
		documents.finish();

		clickMenu(summary, R.id.menu_item_record_delete);
		// The ticked confirm is needed; RecordsTest shows that OK without the tick keeps the
		// record.
		confirmTicked(summary, "deleteRecordConfirmationDialogFragment");
		assertFalse(stored.exists());
	}
}
