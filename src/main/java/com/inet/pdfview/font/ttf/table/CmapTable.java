package com.inet.pdfview.font.ttf.table;

import com.inet.pdfview.PDFParser;
import com.inet.pdfview.data.IDataBuffer;
import com.inet.pdfview.font.ttf.cmap.CMapFormat4;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The 'cmap' table: the mappings from character codes to glyph ids, one for each platform and encoding. All of them
 * are written in format 4.
 */
public class CmapTable extends TrueTypeTable {

    /** the mappings by platform id (high 16 bits) and encoding id (low 16 bits), in the order the table needs */
    private final Map<Integer, CMapFormat4> cmaps = new TreeMap<>();

    /**
     * Create an empty cmap table.
     */
    public CmapTable() {
        super( 0x636D6170 ); // 'cmap'
    }

    /**
     * Add or replace the mapping of a platform and encoding.
     * @param platformId the platform: 0 Unicode, 1 Macintosh, 3 Windows
     * @param encodingId the encoding of the platform, e.g. 1 for Windows Unicode BMP, 0 for Windows symbol
     * @param cmap the mapping
     */
    public void addCMap( short platformId, short encodingId, CMapFormat4 cmap ) {
        // The encoding is masked so that a negative short does not spread sign bits into the
        // platform half. The TreeMap then orders entries by platform, then encoding.
        cmaps.put( (platformId << 16) | (encodingId & 0xFFFF), cmap );
    }

    /**
     * Get the mapping of a platform and encoding.
     * @param platformId the platform
     * @param encodingId the encoding of the platform
     * @return the mapping or null if the font has none for them
     */
    public CMapFormat4 getCMap( short platformId, short encodingId ) {
        return cmaps.get( (platformId << 16) | (encodingId & 0xFFFF) );
    }

    @Override
    public void setData( IDataBuffer data ) {
        super.setData( data );
        ByteBuffer buf = getBuffer();
        // The header has the version at 0 and the unsigned record count at 2. Each 8-byte record
        // holds platform, encoding and a subtable offset from the table start.
        for( int i = 0, count = buf.getChar( 2 ); i < count; i++ ) {
            int record = 4 + 8 * i;
            int offset = buf.getInt( record + 4 );
            CMapFormat4 cmap = CMapFormat4.read( buf, offset );
            if( cmap == null ) {
                // Unsupported subtables are dropped, so they are not written back.
                PDFParser.LOGGER.debug( "cmap subtable of format " + (int)buf.getChar( offset ) + " is not supported" );
            } else {
                addCMap( buf.getShort( record ), buf.getShort( record + 2 ), cmap );
            }
        }
    }

    @Override
    public ByteBuffer toByteBuffer() {
        List<ByteBuffer> subtables = cmaps.values().stream().map( CMapFormat4::toByteBuffer ).toList();
        // Subtables start after the 4-byte header and all 8-byte records, for example at 20 with
        // two subtables.
        int offset = 4 + 8 * subtables.size();
        int length = offset + subtables.stream().mapToInt( ByteBuffer::limit ).sum();
        ByteBuffer buf = ByteBuffer.allocate( length );
        buf.putShort( (short)0 ).putShort( (short)subtables.size() );
        int i = 0;
        // keySet and values iterate in the same key order, so record i points to subtable i.
        for( int key : cmaps.keySet() ) {
            buf.putShort( (short)(key >> 16) ).putShort( (short)key ).putInt( offset );
            offset += subtables.get( i++ ).limit();
        }
        subtables.forEach( buf::put );
        return buf.rewind();
    }

    @Override
    public int getLength() {
        // This builds the whole table just to measure it.
        return toByteBuffer().limit();
    }
}
