/*
 * An ArchiveException subtype holding the archiver in its own field besides the base one.
 */
package com.rallevex.mymedical;

public final class ArchiveStreamException extends ArchiveException {

	final AttachmentArchiver archiver;
	
	public ArchiveStreamException(AttachmentArchiver archiver) {
		super(archiver);
		this.archiver = archiver;
	}

}
