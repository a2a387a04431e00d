/*
 * Marks failures to set up the archive destination or an exported record file.
 */
package com.rallevex.mymedical;

public final class ArchiveCreateException extends ArchiveException {

	final AttachmentArchiver archiver;
	
	public ArchiveCreateException(AttachmentArchiver archiver) {
		super(archiver);
		this.archiver = archiver;
	}

}
