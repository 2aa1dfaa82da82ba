package com.inet.pdfview.font.otf;

import com.inet.cache.MemoryStoreMap;
import com.inet.pdfview.PDFParser;
import com.inet.pdfview.data.FileBuffer;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * The pool for managing open type fonts
 *
 */
public class OTFPool {

    /**
     * The parameter file is the directory being listed, not the entry. The extension is matched
     * regardless of case.
     */
    private static final FilenameFilter OTF_FILTER = (file, name) -> file.isDirectory()
            && name.toLowerCase().endsWith( ".otf" );

    /**
     * The signature of a Open Type font
     */
    public static final byte[] OTF_LABEL = new byte[] { 'O', 'T', 'T', 'O' };

    private final static MemoryStoreMap<String, OTFInfo> fontInfos =
            new MemoryStoreMap<String, OTFInfo>( 30 * 60, true );

    private final static Map<String,String> cachedFiles = new ConcurrentHashMap<>();

    static {
        // When a font name times out, its file is removed from cachedFiles, so the next init reads
        // that file again.
        fontInfos.addTimeoutListener( ( key, value ) -> cachedFiles.remove( value.getFontPath() ) );
    }

    /**
     * Initialize the Open Type font pool. This will read out the font directories
     * and extract short information. This information contains if the font is a Type1C font,
     * as well as the font names.
     *
     * @param fontDirs the directories used to store open type fonts.
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Caller must check it")
    public synchronized void init( String[] fontDirs ) {
        for( String fontDirPath: fontDirs ) {
            if( fontDirPath == null || fontDirPath.isEmpty() ) {
                continue;
            }

            // A trailing separator lets the directory and the file name be joined by
            // concatenation.
            if( !fontDirPath.endsWith( "/" ) && !fontDirPath.endsWith( "\\" ) ) {
                fontDirPath = fontDirPath + "/";
            }

            File fontdir = new File( fontDirPath );
            String[] fontFilePaths = fontdir.list( OTF_FILTER );
            // File.list gives null for a missing or unreadable directory.
            if( fontFilePaths == null ) {
                continue;
            }
            for( String fontFilePath : fontFilePaths ) {
                FileBuffer fb = null;
                try {
                    fontFilePath = fontDirPath + fontFilePath;
                    // Files read before are skipped unless their entry has timed out.
                    if( cachedFiles.containsKey( fontFilePath ) ) {
                        continue;
                    }
                    fb = new FileBuffer( new File( fontFilePath ) );
                    OTFInfo fontInfo = readFontInfo( fb, fontFilePath );
                    if( fontInfo == null ) {
                        continue;
                    }
                    List<String> fontNames = fontInfo.getFontNames( fb );
                    for( String fontName : fontNames ) {
                        if( fontName != null ) {
                            // The same OTFInfo is stored under every full name the file declares.
                            fontInfos.put( fontName, fontInfo );
                        }
                    }
                    // A file is marked only after it was read; files without an OTTO signature or
                    // CFF table are read again on each init.
                    cachedFiles.put( fontFilePath, fontFilePath );
                } catch( Exception ex ) {
                    PDFParser.LOGGER.error( ex );
                } finally {
                    if( fb != null ) {
                        try {
                            fb.close();
                        } catch( Exception e ) {
                        }
                    }

                }
            }
        }
    }

    /**
     * Read out the font information located in the open type file.
     *
     * @param fb the file buffer providing the OpenType file
     * @param fontFilePath the path and file name that is required for further handling
     * @return the OTF information, or null
     * @throws IOException if reading fail from buffer
     */
    private @Nullable OTFInfo readFontInfo( FileBuffer fb, String fontFilePath ) throws IOException {

        byte[] label = new byte[4];
        fb.get( label );
        if( !Arrays.equals( label, OTF_LABEL ) ) {
            if( PDFParser.LOGGER.isDebug() ) {
                PDFParser.LOGGER.debug( "Invalid signature of Open Type font: " + new String( label ) );
            }
            return null;
        }

        OTFInfo fontInfo = new OTFInfo( fontFilePath );

        // The table count follows the signature directly.
        fontInfo.setNumberTables( fb.getShort() );

        // searchRange, entrySelector and rangeShift (6 bytes) are skipped, so the table records
        // start at offset 12.
        fb.position( fb.position() + 6 );
        fontInfo.readTableRecords( fb );

        // Only fonts with CFF outlines are pooled.
        if( !fontInfo.isType1CFont() ) {
            return null;
        }

        return fontInfo;
    }

    /**
     * Get font information for a font name.
     *
     * @param fontName the font name
     * @return the font information
     */
    public synchronized final @Nonnull OTFInfo getFontInfo( String fontName ) {
        // An unknown or expired name gives null from the map; getOTFFont checks for that.
        return fontInfos.get( fontName );
    }

}
