/*
 * Raised when the bytes copied into the archive differ from the file's length.
 */
package com.rallevex.mymedical;

public final class FileSizeMismatchException extends ArchiveException {

	final AttachmentArchiver archiver;
	
	public FileSizeMismatchException(AttachmentArchiver archiver) {
		super(archiver);
		this.archiver = archiver;
	}

}
