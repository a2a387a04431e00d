/*
 * An ArchiveException subtype that keeps its own reference to the reporting archiver.
 */
package com.rallevex.mymedical;

public final class ArchiveLimitException extends ArchiveException {

	final AttachmentArchiver archiver;
	
	public ArchiveLimitException(final AttachmentArchiver archiver) {
		super(archiver);
		this.archiver = archiver;
	}

}
