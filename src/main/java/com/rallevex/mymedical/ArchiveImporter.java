package com.rallevex.mymedical;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Imports an archive file consisting of one or more record serializations and/or attachment
 * files.
 */
public final class ArchiveImporter extends AttachmentArchiver {
    ArrayList recordIds;
    private InputStream input;
    private int flags;
    long[] existingRecordIds;
    /**
     * Tracks temp files which we create if the attachment already exists in the attachments
     * directory.
     */
    private Map tempFiles = new HashMap( );

    /**
     * Initializes an archive importer which can import a serialization of several items.
     * 
     * @param context
     *            the caller's context
     * @param flags
     *            flags to indicate how deserializations should be imported.
     */
    public ArchiveImporter ( Context context , int flags ) {
        super( context );
        this.flags = flags;
    }

    public ArchiveImporter ( Context context ) {
        this( context , 0 );
    }

    /**
     * Imports the file archive at the specified location.
     * 
     * @param uri
     *            the file to import
     * @return the imported record IDs, or null if no record was imported
     * @throws FileSizeMismatchException
     * @throws ArchiveLimitException
     */
    public final long[] importFromUri ( final Uri uri ) throws FileSizeMismatchException ,
            ArchiveLimitException {
        if ( uri == null ) {
            throw new ArchiveLimitException( this );
        }

        File file = new File( uri.getPath( ) );
        try {
            // open the archive file input stream
            if ( uri.toString( ).startsWith( "content://" ) ) {
                input = new BufferedInputStream( context.getContentResolver( ).openInputStream(
                        uri ) );
            } else {
                input = new BufferedInputStream( new FileInputStream( file ) );
            }

            // do actual import
            long[] recordIds = importItems( );
            return recordIds;
        } catch ( FileNotFoundException e ) {
            throw new ArchiveLimitException( this );
        } catch ( IOException e ) {
            throw new ArchiveLimitException( this );
        } finally {
            if ( input != null ) {
                try {
                    input.close( );
                } catch ( IOException e ) {
                    throw new ArchiveLimitException( this );
                }
            }
        }
    }

    /**
     * Reads the manifest from the specified feed and returns a count of the records contained in
     * the file. Non-record items are not counted.
     * 
     * @param feed
     *            an URI to a local file
     * @return the number of records in the specified file
     */
    public final int countRecords ( final Uri feed ) {
        int recordCount = 0;
        /* avoid nullpointer */
        if ( feed != null ) {
            File file = new File( feed.getPath( ) );

            try {
                // open the archive file input stream
                if ( feed.toString( ).startsWith( "content://" ) ) {
                    input = new BufferedInputStream( context.getContentResolver( )
                            .openInputStream( feed ) );
                } else {
                    input = new BufferedInputStream( new FileInputStream( file ) );
                }

                // get the length of the manifest
                ByteBuffer manifestLenBytes = readBytes( 8 );
                long manifestLen = manifestLenBytes.getLong( );

                // read the manifest
                com.dd.plist.NSArray manifest = readManifest( ( int ) manifestLen );

                // iterate over items in manifest
                int itemsInManifest = manifest.count( );
                for ( int i = 0 ; i < itemsInManifest ; i++ ) {
                    // get the datatype
                    com.dd.plist.NSDictionary manifestItem = ( com.dd.plist.NSDictionary ) manifest.objectAtIndex( i );
                    com.dd.plist.NSString dataTypeString = ( com.dd.plist.NSString ) manifestItem.objectForKey( "dataType" );
                    String dataType = dataTypeString.toString( );

                    if ( dataType.equals( "recordSerialization" ) ) {
                        recordCount++ ;
                    }
                }
            } catch ( Exception e ) {
                // errors are ignored; the records counted so far are returned
            } finally {
                if ( input != null ) {
                    try {
                        input.close( );
                    } catch ( IOException e ) {
                        // do nothing
                    }
                }
            }
        }
        return recordCount;
    }

    private ByteBuffer readBytes ( int byteLen ) throws IOException {
        byte[] buf = new byte[byteLen];
        new DataInputStream( input ).readFully( buf , 0 , byteLen );

        // wrap in byte buffer which has big-endian ordering
        ByteBuffer bbFileLen = ByteBuffer.wrap( buf , 0 , byteLen );
        bbFileLen.order( ByteOrder.BIG_ENDIAN );

        return bbFileLen;
    }

    private long[] importItems ( ) throws FileSizeMismatchException , IOException {
        RecordImporter recordImporter;
        List importedRecordIds = new ArrayList( );
        Map fileNames = new HashMap( );

        // get the length of the manifest
        ByteBuffer manifestLenBytes = readBytes( 8 );
        long manifestLen = manifestLenBytes.getLong( );

        // read the manifest
        com.dd.plist.NSArray manifest = readManifest( ( int ) manifestLen );

        // iterate over items in manifest
        int itemsInManifest = manifest.count( );
        for ( int i = 0 ; i < itemsInManifest ; i++ ) {
            // get the datatype
            com.dd.plist.NSDictionary manifestItem = ( com.dd.plist.NSDictionary ) manifest.objectAtIndex( i );
            com.dd.plist.NSObject dataTypeValue = manifestItem.objectForKey( "dataType" );

            // get the length, falling back to the entry with an empty key
            com.dd.plist.NSObject itemLengthValue = manifestItem.objectForKey( "fileSize" );
            if ( itemLengthValue == null ) {
                itemLengthValue = ( com.dd.plist.NSNumber ) manifestItem.objectForKey( "" );
            }

            if ( dataTypeValue == null || ! ( dataTypeValue instanceof com.dd.plist.NSString )
                    || itemLengthValue == null || ! ( itemLengthValue instanceof com.dd.plist.NSNumber ) ) {
                continue;
            }

            // assign dataType and itemLength based on parsed values
            String dataType = ( ( com.dd.plist.NSString ) dataTypeValue ).toString( );
            long itemLength = ( ( com.dd.plist.NSNumber ) itemLengthValue ).longValue( );

            if ( dataType.equals( "recordSerialization" ) ) {
                // get temp file for record serialization
                File file = FileUtils.getCacheFile( "tmp" , context );

                // write the record file
                writeStream( itemLength , file );

                // process the record file using the recordImporter
                recordImporter = new RecordImporter( context );
                // flag 4: restore mode; flag 2: prefer a single match
                if ( ( flags & 4 ) == 0 ) {
                    recordImporter.setMatchCandidates( recordIds );
                    recordImporter.setPreferSingleMatch( ( flags & 2 ) > 0 );
                }
                try {
                    long recordId = recordImporter.importFile( Uri.fromFile( file ) );

                    if ( recordId >= 0 ) {
                        importedRecordIds.add( Long.valueOf( recordId ) );
                        // update global list of unused record IDs accordingly
                        if ( recordIds != null ) {
                            recordIds.remove( Long.valueOf( recordId ) );
                        }

                        // save conflicting filename rejigs for later
                        fileNames.putAll( recordImporter.updateDuplicateFileNames( ) );
                    }
                } catch ( IllegalAccessException e ) {
                    throw new FileSizeMismatchException( this );
                } finally {
                    file.delete( );
                }

            } else if ( dataType.equals( "attachedFile" ) ) {
                // get the filename
                com.dd.plist.NSObject filenameValue = manifestItem.objectForKey( "fileName" );

                // throw an exception if there was no filename
                if ( filenameValue == null || ! ( filenameValue instanceof com.dd.plist.NSString ) ) {
                    throw new FileSizeMismatchException( this );
                }

                String filename = ( ( com.dd.plist.NSString ) filenameValue ).toString( );

                // the attachment name must be a single file name inside the attachments directory
                if ( ! isPlainFileName( filename ) ) {
                    throw new FileSizeMismatchException( this );
                }

                // copy the attached file to the filesystem
                copyAttachment( itemLength , filename );
            }
        }

        moveTempFiles( fileNames );

        // read checksum and compare
        ByteBuffer checksumBytes = readBytes( 4 );
        int readChecksum = checksumBytes.getInt( );
        int generatedChecksum = ( int ) checksum.getValue( );
        if ( readChecksum != generatedChecksum ) {
            throw new FileSizeMismatchException( this );
        }

        // copy the long values into the array and return it
        if ( importedRecordIds.size( ) != 0 ) {
            long[] importedRecordIdValues = new long[importedRecordIds.size( )];
            Iterator irit = importedRecordIds.iterator( );
            int irc = 0;
            while ( irit.hasNext( ) ) {
                importedRecordIdValues[irc] = ( ( Long ) irit.next( ) ).longValue( );
                irc++ ;
            }

            // if restore mode was used, and any existing records were present, delete them
            if ( ( flags & 4 ) > 0 && existingRecordIds != null ) {
                for ( long id : existingRecordIds ) {
                    RecordSummaryFragment.deleteRecordFiles( context , id );
                }
            }

            return importedRecordIdValues;
        }

        // return null if no record IDs were found
        return null;
    }

    /**
     * Reads the manifest from the current file pointer location, which is presumed to be at the
     * start of the manifest.
     * 
     * @param manifestLen
     *            the length of the manifest
     * @return the manifest
     * @throws FileSizeMismatchException
     * @throws IOException
     */
    private com.dd.plist.NSArray readManifest ( int manifestLen ) throws FileSizeMismatchException ,
            IOException {
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream baos = new ByteArrayOutputStream( buffer.length );

        try {
            while ( manifestLen > 0 ) {
                int readlen = input.read( buffer , 0 , Math.min( buffer.length , manifestLen ) );
                if ( readlen == -1 ) {
                    // in this case, the file size ended short of what was specified in the
                    // import file
                    throw new FileSizeMismatchException( this );
                }
                manifestLen -= readlen;
                baos.write( buffer , 0 , readlen );
                checksum.update( buffer , 0 , readlen );
            }

            baos.flush( );
        } finally {
            baos.close( );
        }

        // parse the manifest
        byte[] jsonBytes = baos.toByteArray( );
        com.dd.plist.NSArray serialArray = null;
        try {
            serialArray = ( com.dd.plist.NSArray ) com.dd.plist.PropertyListParser.parse( jsonBytes );
        } catch ( Exception e ) {
            throw new FileSizeMismatchException( this );
        }

        // throw an exception if parsing failed
        if ( serialArray == null ) {
            throw new FileSizeMismatchException( this );
        }

        return serialArray;
    }

    /**
     * Copies the attachment of the specified filename from the import stream to the attachments
     * directory.
     * 
     * @param fileSize
     *            the size of the file
     * @param filename
     *            the name the file should have
     * @return the file that was copied or moved
     * @throws FileSizeMismatchException
     */
    private File copyAttachment ( long fileSize , String filename ) throws FileSizeMismatchException {
        // does a file exist already with this filename?
        File file = FileUtils.getAttachmentFile( context , filename );
        if ( file.exists( ) ) {
            // do not overwrite the existing file; write it to a temporary location instead
            file = FileUtils.getAttachmentFile( context , filename + ".dup."
                    + System.currentTimeMillis( ) );
            if ( file == null ) {
                // no temp file could be created; the data is read and discarded
            } else {
                tempFiles.put( filename , file );
            }
        }

        try {
            writeStream( fileSize , file );
            return file;
        } catch ( FileSizeMismatchException e ) {
            // attempt to delete the file since it could not be copied
            if ( file != null ) {
                file.delete( );
            }

            // rethrow exception
            throw e;
        }
    }

    /**
     * Writes the next items in the stream to the specified file. The archive file position read
     * head should be in the position of the beginning of file content block.
     * 
     * @param fileSize
     *            the number of bytes to read
     * @param file
     *            the file to write the stream to, or null to discard
     * @throws FileSizeMismatchException
     */
    private void writeStream ( long fileSize , final File file ) throws FileSizeMismatchException {
        OutputStream os = null;

        try {
            // open the file output stream if a file was supplied
            if ( file != null ) {
                os = new BufferedOutputStream( new FileOutputStream( file ) );
            }

            byte[] buffer = new byte[4096];
            while ( fileSize > 0 ) {
                int readLen;
                try {
                    readLen = input.read( buffer , 0 , ( int ) Math.min( buffer.length , fileSize ) );
                    // in this case, the file size ended short of what was specified in the import
                    // file
                    if ( readLen == -1 ) {
                        throw new FileSizeMismatchException( this );
                    }

                    fileSize -= readLen;

                    // write data from import stream to file output stream
                    if ( os != null ) {
                        os.write( buffer , 0 , readLen );
                    }

                    // update checksum
                    checksum.update( buffer , 0 , readLen );
                } catch ( IOException e ) {
                    throw new FileSizeMismatchException( this );
                }
            }

            if ( os != null ) {
                os.flush( );
            }
        } catch ( IOException e ) {
            throw new FileSizeMismatchException( this );
        } finally {
            if ( os != null ) {
                try {
                    os.close( );
                } catch ( IOException e ) {
                    throw new FileSizeMismatchException( this );
                }
            }
        }
    }

    /**
     * Moves any temp files which were stored under any filename clashes to their destination
     * locations.
     * 
     * @param fileNames
     *            a map of original file names and their ultimate files
     */
    private void moveTempFiles ( Map fileNames ) {
        for ( Iterator mapit = fileNames.entrySet( ).iterator( ) ; mapit.hasNext( ) ; ) {
            Map.Entry entry = ( Map.Entry ) mapit.next( );
            String originalName = ( String ) entry.getKey( );
            String finalName = ( String ) entry.getValue( );

            File tempFile = ( File ) tempFiles.get( originalName );
            if ( tempFile == null || ! isPlainFileName( finalName ) ) {
                continue;
            }

            File moveTo = FileUtils.getAttachmentFile( context , finalName );
            if ( tempFile.renameTo( moveTo ) ) {
                // tempfile was moved to the final destination
            }

            // we have processed this item, so we can remove it from the list
            tempFiles.remove( originalName );
        }

        // process unused temp files and delete them
        for ( Iterator tempit = tempFiles.values( ).iterator( ) ; tempit.hasNext( ) ; ) {
            File unused = ( File ) tempit.next( );

            unused.delete( );
        }
    }

    /**
     * Checks that the name denotes a single file without any directory components.
     * 
     * @param name
     *            the file name to check
     * @return true if the name has no directory components
     */
    private static boolean isPlainFileName ( String name ) {
        return name != null && name.length( ) > 0 && ! name.equals( "." ) && ! name.equals( ".." )
                && name.indexOf( '/' ) < 0 && name.indexOf( '\\' ) < 0
                && new File( name ).getName( ).equals( name );
    }

}
