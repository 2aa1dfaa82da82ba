package com.inet.pdfview.font.otf;

import com.inet.pdfview.data.FileBuffer;

import java.awt.Font;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class for storing OTF information.
 *
 */
public class OTFInfo {

    private String fontPath; //path + file name
    private int numTables; //number in OTF Header named table records
    private Map<OTFTABLE, TableLocation> tables = new HashMap<>(); //save table offset and length
    private Font awtFont; //save the AWT font of the file that may be used in different threads

    OTFInfo( String fontPath ) {
        this.fontPath = fontPath;
    }

    /**
     * numTables records of 16 bytes each follow: tag, checksum, offset, length.
     */
    void readTableRecords( FileBuffer fb ) throws IOException {
        for( int i = 0; i < numTables; i++ ) {
            readTableRecord( fb );
        }
    }

    private void readTableRecord( FileBuffer fb ) throws IOException {

        byte[] tblname = new byte[4];
        fb.get( tblname );
        String tableName = new String( tblname ).replace( '/', '_' ); //can contain '/' that can't be part of enum type
        fb.position( fb.position() + 4 ); //read but don't need checksum
        int offset = fb.getInt();
        int length = fb.getInt();
        try {
            // Tags are upper-cased and trimmed first, so "OS/2" becomes OS_2 and "CFF " becomes
            // CFF. valueOf throws for an unknown tag instead of returning null.
            OTFTABLE otfTable = OTFTABLE.valueOf( tableName.toUpperCase().trim() );
            if( otfTable != null ) {
                TableLocation loc = new TableLocation( offset, length );
                tables.put( otfTable, loc );
            }
        } catch( IllegalArgumentException e ) {
            //if table name not in enum, we can ignore
        }
    }

    @Nonnull
    List<String> getFontNames( FileBuffer fb ) {
        List<String> fontNames = new ArrayList<>();
        String fontName = null;
        // The font must have a name table, since its location is used without a check.
        TableLocation nameLocation = tables.get( OTFTABLE.NAME );
        int tablePosition = nameLocation.getOffset();
        fb.position( tablePosition + 2 ); //don't need format
        // Count and storage offset are unsigned 16-bit values.
        int namesCount = fb.getShort() & 0xFFFF;
        int storagePos = fb.getShort() & 0xFFFF;
        for( int i = 0; i < namesCount; i++ ) {
            // Each name record has 12 bytes: platform, encoding, language, name ID, length and
            // offset.
            int platform = fb.getShort(); //Platform ID
            int enc = fb.getShort(); //Platform-specific encoding ID
            fb.getShort(); //language ID, not needed
            int nameId = fb.getShort();
            switch( nameId ) {
                // Name ID 4 is the full font name.
                case 4:
                    int length = fb.getShort() & 0xFFFF;
                    int nameOffset = fb.getShort() & 0xFFFF;
                    // The mark saves the position of the next record; reset returns to it after
                    // reading the string.
                    fb.mark();
                    // The string lies at table offset + storage offset + record offset; for
                    // example, 1000 + 100 + 20 = 1120.
                    int namePosition = tablePosition + storagePos + nameOffset;
                    // These platforms store names as 16-bit characters; all others are read as
                    // single bytes.
                    if( (platform == 0) //Unicode
                            || (platform == 3) /*Windows*/ || (platform == 2 /*iso*/ && enc == 1 /*iso-10646*/) ) {
                        fontName = readUnicodeString( namePosition, length, fb );
                    } else {
                        fontName = readByteString1252( namePosition, length, fb );
                    }
                    if( !fontNames.contains( fontName ) ) {
                        fontNames.add( fontName ); //can exist more than one fontname for same font
                    }
                    fb.reset();
                    break;
                default:
                    fb.position( fb.position() + 4 ); //don't need rest record values
                    break;
            }

        }
        return fontNames;
    }

    private String readUnicodeString( int offset, int length, FileBuffer fb ) {
        StringBuilder builder = new StringBuilder();
        // The length is in bytes and each character takes 2; an odd last byte is dropped.
        length = length / 2;
        fb.position( offset );
        for( int k = 0; k < length; k++ ) {
            builder.append( fb.getChar() );
        }
        return builder.toString();
    }

    private String readByteString1252( int offset, int length, FileBuffer fb ) {
        byte[] tmp = new byte[length];
        try {
            fb.position( offset );
            fb.get( tmp );
            return new String( tmp, "ISO-8859-1" ); //ISO-8859-1 CP1252
        } catch( Exception e ) {
            throw new RuntimeException( "can't read string: " + e.getMessage() );
        }
    }

    void setNumberTables( short numTables ) {
        this.numTables = numTables;
    }

    String getFontPath() {
        return fontPath;
    }

    /**
     * Get the AWT {@link Font} of the file.
     *
     * @return the font
     */
    @Nullable Font getAWTFont() {
        return awtFont;
    }

    void setAWTFont( Font awtFont ) {
        this.awtFont = awtFont;
    }

    /**
     * Get if the font is a Cff Type1 font
     *
     * @return true, if it is
     */
    boolean isType1CFont() {
        return tables.containsKey( OTFTABLE.CFF );
    }
}
