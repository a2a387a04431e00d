/*
 * Helpers for naming, locating and copying attachment files. copyUriToFile turns a content or file
 * Uri into a path, names the copy with a random UUID plus the source extension, and writes it into
 * the private directory from getAttachmentFile, closing its streams with closeQuietly.
 */
package com.rallevex.mymedical;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

public final class FileUtils {
	
	/**
	 * Returns the text after the last dot of the file name, or empty when it has no dot. "a.b.pdf"
	 * gives "pdf", "name." gives "" and "a.b/name" gives "".
	 */
	public static String getExtension(String filename) {
		String result = "";
		int fileExtIndex = filename.lastIndexOf('.');
		if(fileExtIndex > filename.lastIndexOf('/') && fileExtIndex < filename.length()) {
			result = filename.substring(fileExtIndex + 1);
		}
		return result;
	}
	
	public static String generateFileName(String extension) {
		if(extension == null) {
			throw new IllegalArgumentException("filename extension cannot be null");
		}
		// Example: extension "pdf" gives the upper-case 36-character UUID followed by ".pdf"; an
		// empty extension still leaves the trailing dot.
		String uuid = UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
		return uuid + "." + extension;
	}
	
	public static File getCacheFile(String extension, Context context) {
		String fileName = FileUtils.generateFileName(extension);
		File result = null;
		// getExternalCacheDir returns null when external storage is unavailable, and then so does
		// this method; only the directory is created, never the file.
		File cacheDir = context.getExternalCacheDir();
		if(cacheDir != null) {
			if(!cacheDir.exists()) { cacheDir.mkdirs(); }
			result = new File(cacheDir, fileName);
		}
		return result;
	}
	
	public static File getAttachmentFile(Context context, String fileName) {
		String dbName = "localstore.db";
		int dbExtIndex = dbName.lastIndexOf('.');
		// "localstore.db" gives the directory name "localstore.attachments"; getDir creates it in
		// private app storage if it is missing.
		String dirName = (dbExtIndex >= 0 ? dbName.substring(0, dbExtIndex) + ".attachments" : dbName);
		return new File(context.getDir(dirName, Context.MODE_PRIVATE), fileName);
	}

	public static File copyUriToFile(Context context, Uri sourceUri) throws IOException {
		File destFile = null;
		FileOutputStream output = null;
		String sourceFileName = null;
		// For a content Uri, the path is read from the MediaStore DATA column; if no row comes
		// back, the name stays null.
		if(sourceUri.getScheme().equalsIgnoreCase("content")) {
			ContentResolver cr = context.getContentResolver();
			Cursor cursor = null;
			if(sourceUri != null) {
				String columnFile = MediaStore.Images.Media.DATA;
				String[] result = { columnFile };
				cursor = cr.query(sourceUri, result, null, null, null);
				if(cursor != null && cursor.moveToFirst()) {
					int fileIndex = cursor.getColumnIndex(result[0]);
					sourceFileName = cursor.getString(fileIndex);
				}
				if(cursor != null) {
					cursor.close();
				}
			}
		}
		else if(sourceUri.getScheme().equalsIgnoreCase("file")) {
			sourceFileName = sourceUri.getPath();
		}
		if(sourceFileName != null) {
			String fileExt = FileUtils.getExtension(sourceFileName);
			String fileName = FileUtils.generateFileName(fileExt);
			destFile = FileUtils.getAttachmentFile(context, fileName);
			FileInputStream input = null;
			try {
				input = new FileInputStream(sourceFileName);
				output = new FileOutputStream(destFile);
				// Copies in 4 KB chunks. An IOException from opening, reading or writing
				// propagates after both streams are closed in finally.
				byte[] buffer = new byte[4096];
				int count = 0;
				while((count = input.read(buffer)) != -1) {
					output.write(buffer, 0, count);
				}
			}
			finally {
				FileUtils.closeQuietly(input);
				FileUtils.closeQuietly(output);
			}
		}
		return destFile;
	}
	
	public static void closeQuietly(Closeable cl) {
		if(cl != null) {
			// Close failures are swallowed, so cleanup never replaces an exception that is already
			// in flight.
			try { cl.close(); }
			catch(IOException ex) { String message = "close exception: " + ex.getStackTrace(); }
		}
	}
}
