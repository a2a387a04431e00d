/*
 * Base failure for archive building, carrying the archiver that failed.
 */
package com.rallevex.mymedical;

public class ArchiveException extends Exception {
	final AttachmentArchiver archiver;

	public ArchiveException(final AttachmentArchiver archiver) {
		super();
		this.archiver = archiver;
	}
}
