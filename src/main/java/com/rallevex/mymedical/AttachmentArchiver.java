/*
 * Packs exported record files and attachment files into one archive in the external cache
 * directory and returns its file Uri. getAttachmentFiles and getStoredFiles build, per record id,
 * the two file lists that createArchive takes. createArchive writes a binary plist describing each
 * nonempty file, streams the files through appendFile in the same order, and ends with a CRC32
 * from the shared checksum field.
 */
package com.rallevex.mymedical;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

public class AttachmentArchiver {
	/**
	 * Fed by the metadata bytes and every appended file; never reset, so it covers all bytes fed
	 * since construction.
	 */
	protected CRC32 checksum;
	protected Context context;
	/**
	 * Opened by createArchive; appendFile writes into it, so it only works during createArchive.
	 */
	private OutputStream outputStream;
	private File archiveFile;
	
	static void deleteFiles(List<File> files) {
		for (File f : files) {
			f.delete();
		}
	}

	public AttachmentArchiver(Context context) {
		super();
		this.context = context;
		this.checksum = new CRC32();
	}

	/*
	 * Archive layout: 8-byte big-endian metadata length, the serialized metadata,
	 * the raw contents of every file, then a 4-byte big-endian CRC32 over all of it.
	 */
	final Uri createArchive(List<File> recordFiles,
			List<File> attachmentFiles) throws ArchiveException {
		// Null when external storage is unavailable, aborting before any file is written.
		archiveFile = context.getExternalCacheDir();
		if (archiveFile == null) throw new ArchiveCreateException(this);
		String archiveFileBaseName = ResourceUtils.getString(R.string.archive_file_name);
		archiveFileBaseName += ".mymedicalarchive";
		archiveFile = new File(archiveFile, archiveFileBaseName);
		archiveFile.delete();
		
		try {
			outputStream = new BufferedOutputStream(
					new FileOutputStream(archiveFile));
		} catch (FileNotFoundException e) {
			throw new ArchiveCreateException(this);
		}
		try {
			byte[] jsonBytes = serializeMetadata(recordFiles, attachmentFiles);
			
			// Eight-byte big-endian length: 300 metadata bytes give 00 00 00 00 00 00 01 2C. The
			// prefix is not checksummed.
			ByteBuffer bb = ByteBuffer.allocate(Long.SIZE / 8);
			bb.order(ByteOrder.BIG_ENDIAN);
			byte[] lengthBytes = bb.putLong(jsonBytes.length).array();
			
			outputStream.write(lengthBytes);
			outputStream.write(jsonBytes);
			this.checksum.update(jsonBytes);
		
			// Same order as serializeMetadata, records then attachments; zero-length files add
			// neither an entry nor bytes, so entries and data stay aligned.
			for (File f : recordFiles) {
				appendFile(f);
			}
			if (attachmentFiles != null) {
				for (File f : attachmentFiles) {
					appendFile(f);
				}
			}
			
			// The CRC fits in 32 bits, so the cast loses nothing: 0x89ABCDEF becomes a negative
			// int yet is written as 89 AB CD EF.
			int integralChecksum = (int) checksum.getValue();
			
			bb = ByteBuffer.allocate(Integer.SIZE / 8);
			bb.order(ByteOrder.BIG_ENDIAN);
			byte[] checksumBytes = bb.putInt(integralChecksum).array();
			outputStream.write(checksumBytes);
			
			outputStream.flush();
		} catch (IOException e) {
			// FileSizeMismatchException is not an IOException and escapes unwrapped.
			throw new ArchiveException(this);
		} finally {
			try {
				// An exception from close replaces any exception already propagating from the try
				// block.
				if (outputStream != null) outputStream.close();
			} catch (IOException e) {
				throw new ArchiveException(this);
			}
		}
		return Uri.fromFile(archiveFile);
	}

	private byte[] serializeMetadata(List<File> recordFiles, List<File> attachmentFiles)
			throws ArchiveException {
		List<NSDictionary> entryList = new ArrayList<NSDictionary>();
		
		for (File f : recordFiles) {
			final long len = f.length();
			if (len > 0) {
				NSDictionary fileEntry = new NSDictionary();
				fileEntry.put("dataType", "recordSerialization");
				fileEntry.put("fileSize", len);
				entryList.add(fileEntry);
			}
		}
		if (attachmentFiles != null) {
			for (File f : attachmentFiles) {
				final long len = f.length();
				if (len > 0) {
					NSDictionary fileEntry = new NSDictionary();
					fileEntry.put("dataType", "attachedFile");
					fileEntry.put("fileSize", len);
					fileEntry.put("fileName", Uri.fromFile(f).getLastPathSegment());
					entryList.add(fileEntry);
				}
			}
		}
		
		NSArray metadata = new NSArray(entryList.size());
		int numElements = metadata.count();
		for (int i = 0; i < numElements; i++) {
			metadata.setValue(i, entryList.get(i));
		}
		byte[] rv;
		try {
			rv = BinaryPropertyListWriter.writeToArray(metadata);
		} catch (IOException e) {
			throw new ArchiveException(this);
		}
		return rv;
	}

	/**
	 * Copies the file in 4 KB reads into both the output and the checksum, then compares the byte
	 * total with the length taken before reading; a file that grew or shrank meanwhile fails.
	 */
	private void appendFile(File file) throws FileSizeMismatchException, IOException {
		InputStream inputStream = null;
		try {
			long expectedLength = file.length();
			inputStream = new BufferedInputStream(new FileInputStream(file));
			long readTotal = 0;
			int readLength;
			final int buffInt = 1024 * 4;
			final byte[] buffer = new byte[buffInt];
			while (true) {
				readLength = inputStream.read(buffer);
				if (readLength >= 0) {
					outputStream.write(buffer, 0, readLength);
					this.checksum.update(buffer, 0, readLength);
					readTotal += readLength;
				} else {
					break;
				}
			}
			if (expectedLength != readTotal) {
				throw new FileSizeMismatchException(this);
			}
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
	}
	
	/**
	 * Exports each record through RecordExporter and returns one file per id, in id order; the
	 * first failure aborts the whole list.
	 */
	final List<File> getAttachmentFiles(long[] recordIds, boolean includeAttachments)
			throws ArchiveException {
		List<File> fileList = new ArrayList<File>();
		for (long id : recordIds) {
			RecordExporter exporter = new RecordExporter(context);
			try {
				Uri uri = exporter.exportRecord(id, includeAttachments);
				fileList.add(new File(uri.getPath()));
			} catch (FileNotFoundException e) {
				throw new ArchiveCreateException(this);
			} catch (IOException e) {
				throw new ArchiveException(this);
			}
		}
		return fileList;
	}
	
	/**
	 * Collects attachment files for each record from its file-rep rows, skipping null filenames;
	 * an id with no rows adds nothing.
	 */
	final List<File> getStoredFiles(long[] recordIds) {
		List<File> rv = new ArrayList<File>();
		for (long id : recordIds) {
			LocalStoreDatabase db = LocalStoreDatabase.getInstance();
			Cursor c = db.queryFileReps(null, id);
			int fnIdx = c.getColumnIndex("filename");
			while (c.moveToNext()) {
				if (!c.isNull(fnIdx)) {
					String filename = c.getString(fnIdx);
					File file = FileUtils.getAttachmentFile(context, filename);
					rv.add(file);
				}
			}
			c.close();
		}
		return rv;
	}
}
