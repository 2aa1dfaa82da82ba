package com.inet.pdfview.font.ttf;

import com.inet.pdfview.data.IDataBuffer;
import com.inet.pdfview.font.FontCache;
import com.inet.pdfview.font.ttf.table.CmapTable;
import com.inet.pdfview.font.ttf.table.GlyfTable;
import com.inet.pdfview.font.ttf.table.HeadTable;
import com.inet.pdfview.font.ttf.table.HheaTable;
import com.inet.pdfview.font.ttf.table.HmtxTable;
import com.inet.pdfview.font.ttf.table.LocaTable;
import com.inet.pdfview.font.ttf.table.MaxpTable;
import com.inet.pdfview.font.ttf.table.NameTable;
import com.inet.pdfview.font.ttf.table.OS2Table;
import com.inet.pdfview.font.ttf.table.PostTable;
import com.inet.pdfview.font.ttf.table.TrueTypeTable;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A TrueType or OpenType font file: the offset table, the table directory and the tables. It reads a font file and
 * writes one from its tables, with the directory sorted by tag, each table padded to 4 bytes, the table checksums and
 * head.checkSumAdjustment.
 */
public class TrueTypeFont {

    private static final int TAG_CFF = 0x43464620; // 'CFF '

    private static final int TAG_HEAD = 0x68656164; // 'head'

    private static final int TAG_LOCA = 0x6C6F6361; // 'loca'

    /** the tables by tag, in the order of the tags as unsigned numbers, which the directory needs */
    private final Map<Integer, TrueTypeTable> tables = new TreeMap<>( Integer::compareUnsigned );

    /**
     * The default version is 0x00010000, the TrueType outline version.
     */
    private int sfntVersion = 0x00010000;

    /**
     * Create a font without tables.
     * @param fontCache the font cache of the document; reading and writing the tables does not use it
     */
    public TrueTypeFont( FontCache fontCache ) {
    }

    /**
     * Read a font file: the tables head, maxp, hhea, hmtx, loca, glyf, cmap, name, OS/2 and post by their classes, all
     * other tables (CFF among them) as raw data.
     * @param data the font file, from its current position
     * @return the font
     * @throws IOException if it is no TrueType or OpenType font or a table is broken
     */
    public static TrueTypeFont parseFont( IDataBuffer data ) throws IOException {
        // The slice makes the directory offsets relative to the current position, where the font
        // starts.
        IDataBuffer file = data.slice();
        TrueTypeFont font = new TrueTypeFont( null );
        try {
            font.sfntVersion = file.getInt();
            if( font.sfntVersion != 0x00010000 && font.sfntVersion != 0x74727565 && font.sfntVersion != 0x4F54544F ) { // 'true', 'OTTO'
                throw new IOException( "No TrueType or OpenType font, version " + Integer.toHexString( font.sfntVersion ) );
            }
            // The table count is an unsigned 16-bit value.
            int numTables = file.getChar();
            Map<Integer, IDataBuffer> raw = new HashMap<>();
            for( int i = 0; i < numTables; i++ ) {
                // The table records are 16 bytes each and follow the 12-byte offset table.
                file.position( 12 + 16 * i );
                int tag = file.getInt();
                file.getInt(); // checksum
                int offset = file.getInt();
                int length = file.getInt();
                if( offset < 0 || length < 0 || offset + length > file.limit() ) {
                    throw new IOException( "Table " + tagName( tag ) + " lies outside of the font" );
                }
                // The duplicate leaves the file's limit as it is; the slice gives the table a
                // buffer that starts at 0.
                IDataBuffer table = file.duplicate();
                table.limit( offset + length );
                table.position( offset );
                // For a repeated tag, the later record replaces the earlier one.
                raw.put( tag, table.slice() );
            }
            // The order matters: hmtx needs hhea and maxp, loca needs maxp and head, and glyf
            // needs loca.
            HeadTable head = font.read( new HeadTable(), raw );
            MaxpTable maxp = font.read( new MaxpTable(), raw );
            if( head == null || maxp == null ) {
                throw new IOException( "The font has no head or maxp table" );
            }
            HheaTable hhea = font.read( new HheaTable(), raw );
            if( hhea != null ) {
                font.read( new HmtxTable( hhea, maxp ), raw );
            }
            if( raw.containsKey( TAG_LOCA ) ) {
                LocaTable loca = font.read( new LocaTable( maxp, head ), raw );
                font.read( new GlyfTable( loca, maxp.getNumGlyphsUnsigned() ), raw );
            }
            font.read( new CmapTable(), raw );
            font.read( new NameTable(), raw );
            font.read( new OS2Table(), raw );
            font.read( new PostTable(), raw );
            // Tables without a class of their own are kept as raw data, so writeFont writes them
            // back unchanged.
            for( Map.Entry<Integer, IDataBuffer> entry : raw.entrySet() ) {
                TrueTypeTable table = new TrueTypeTable( entry.getKey() );
                table.setData( entry.getValue() );
                font.addTable( table );
            }
        } catch( RuntimeException e ) {
            throw new IOException( "Invalid TrueType font: " + e, e );
        }
        return font;
    }

    /**
     * Read a table if the font has it and add it.
     * @param table the empty table
     * @param raw the data of the tables not read yet, by tag; the table's data is removed
     * @return the table or null if the font has none of its tag
     */
    private <T extends TrueTypeTable> T read( T table, Map<Integer, IDataBuffer> raw ) {
        // Removing the data leaves raw holding only the tables not read yet.
        IDataBuffer data = raw.remove( table.getTag() );
        if( data == null ) {
            return null;
        }
        table.setData( data );
        addTable( table );
        return table;
    }

    /**
     * The name of a tag.
     * @param tag the tag
     * @return the 4 characters
     */
    private static String tagName( int tag ) {
        return new String( ByteBuffer.allocate( 4 ).putInt( tag ).array(), StandardCharsets.ISO_8859_1 );
    }

    /**
     * Add a table or replace the table of the same tag.
     * @param table the table
     */
    public void addTable( TrueTypeTable table ) {
        tables.put( table.getTag(), table );
    }

    /**
     * Get a table.
     * @param tag the name of the table, e.g. "cmap" or "OS/2"
     * @return the table (of the class for its tag if it was read) or null if the font has none of this tag
     */
    @SuppressWarnings( "unchecked" )
    public <T extends TrueTypeTable> T getTable( String tag ) {
        // The tag must have 4 characters; for example, "cmap" becomes 0x636D6170.
        return (T)tables.get( ByteBuffer.wrap( tag.getBytes( StandardCharsets.ISO_8859_1 ) ).getInt() );
    }

    /**
     * Whether the outlines are in a CFF table (an OpenType font with PostScript outlines).
     * @return true if the font has a 'CFF ' table
     */
    public boolean isCFF() {
        return tables.containsKey( TAG_CFF );
    }

    /**
     * Write the font file.
     * @return the bytes of the font
     */
    public byte[] writeFont() {
        Map<Integer, byte[]> data = new TreeMap<>( Integer::compareUnsigned );
        for( TrueTypeTable table : tables.values() ) { // 'glyf' comes before 'loca' and sets its offsets
            ByteBuffer buf = table.toByteBuffer();
            // Tables whose buffer is null are left out of the file.
            if( buf != null ) {
                byte[] bytes = new byte[buf.limit()];
                // The absolute get reads from 0 whatever the buffer's position is.
                buf.get( 0, bytes );
                data.put( table.getTag(), bytes );
            }
        }
        int numTables = data.size();
        int size = 12 + 16 * numTables;
        for( byte[] bytes : data.values() ) {
            // Each table is padded to 4 bytes; for example, 53 bytes take 56.
            size += (bytes.length + 3) & ~3;
        }
        // For example, 9 tables give power 8, searchRange 128, entrySelector 3 and rangeShift 16.
        int power = Integer.highestOneBit( Math.max( numTables, 1 ) );
        ByteBuffer font = ByteBuffer.allocate( size );
        font.putInt( sfntVersion ).putShort( (short)numTables ).putShort( (short)(16 * power) )
            .putShort( (short)Integer.numberOfTrailingZeros( power ) ).putShort( (short)(16 * (numTables - power)) );
        int offset = 12 + 16 * numTables;
        int headOffset = -1;
        for( Map.Entry<Integer, byte[]> entry : data.entrySet() ) {
            byte[] bytes = entry.getValue();
            if( entry.getKey() == TAG_HEAD ) {
                headOffset = offset;
                // This changes the byte array that is written, so the head checksum and the font
                // checksum both see 0 there.
                ByteBuffer.wrap( bytes ).putInt( 8, 0 ); // checkSumAdjustment is 0 for the checksums
            }
            font.putInt( entry.getKey() ).putInt( checksum( bytes ) ).putInt( offset ).putInt( bytes.length );
            // The padding stays zero because allocate fills the buffer with zeros.
            font.put( offset, bytes );
            offset += (bytes.length + 3) & ~3;
        }
        if( headOffset >= 0 ) {
            // checkSumAdjustment is 0xB1B0AFBA minus the checksum of the whole font with the field
            // at 0; int arithmetic wraps like the unsigned 32-bit sum.
            font.putInt( headOffset + 8, 0xB1B0AFBA - checksum( font.array() ) );
        }
        return font.array();
    }

    /**
     * The checksum of a table or a font: the sum of its big-endian 32-bit words, the last one padded with zeros.
     * @param data the data
     * @return the checksum
     */
    private static int checksum( byte[] data ) {
        int sum = 0;
        for( int i = 0; i < data.length; i++ ) {
            // Byte i is shifted by 24 - 8 * (i mod 4), so the bytes 00 01 00 00 give 0x00010000; a
            // short last word counts as zero-padded, and overflow wraps.
            sum += (data[i] & 0xFF) << (24 - 8 * (i & 3));
        }
        return sum;
    }
}
