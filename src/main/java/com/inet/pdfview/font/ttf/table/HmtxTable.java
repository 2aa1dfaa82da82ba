package com.inet.pdfview.font.ttf.table;

import com.inet.pdfview.data.IDataBuffer;

import java.nio.ByteBuffer;

/**
 * The 'hmtx' table: the advance width and the left side bearing of each glyph. The last glyphs may share the
 * advance width of the last long entry and store only their left side bearing.
 */
public class HmtxTable extends TrueTypeTable {

    /**
     * Advance widths are kept as int so that unsigned 16-bit widths stay positive.
     */
    private final int[] advances;

    private final short[] leftSideBearings;

    private int numOfLongHorMetrics;

    /**
     * Create a table of long entries for all glyphs, all values 0.
     * @param numGlyphs the number of glyphs
     */
    public HmtxTable( int numGlyphs ) {
        super( 0x686D7478 ); // 'hmtx'
        advances = new int[numGlyphs];
        leftSideBearings = new short[numGlyphs];
        numOfLongHorMetrics = numGlyphs;
    }

    /**
     * Create a table to read, with the number of long entries of hhea.
     * @param hhea the hhea table of the font
     * @param maxp the maxp table of the font with the number of glyphs
     */
    public HmtxTable( HheaTable hhea, MaxpTable maxp ) {
        this( maxp.getNumGlyphsUnsigned() );
        // The cap keeps a too-large hhea count from reading more long entries than there are
        // glyphs.
        numOfLongHorMetrics = Math.min( hhea.getNumOfLongHorMetrics(), advances.length );
    }

    /**
     * Get the advance width of a glyph.
     * @param glyphId the glyph id
     * @return the advance width in font units, 0 for a glyph id out of range
     */
    public int getAdvance( int glyphId ) {
        return glyphId >= 0 && glyphId < advances.length ? advances[glyphId] : 0;
    }

    /**
     * Set the advance width of a glyph.
     * @param glyphId the glyph id
     * @param advance the advance width in font units (unsigned)
     */
    public void setAdvanceWidth( int glyphId, short advance ) {
        // The mask turns a negative short into its unsigned width, 0 to 65535.
        advances[glyphId] = advance & 0xFFFF;
    }

    /**
     * Set the left side bearing of a glyph.
     * @param glyphId the glyph id
     * @param leftSideBearing the left side bearing in font units
     */
    public void setLeftSideBearing( int glyphId, short leftSideBearing ) {
        leftSideBearings[glyphId] = leftSideBearing;
    }

    @Override
    public void setData( IDataBuffer data ) {
        // A long entry needs 4 bytes and a short entry 2. Reading stops when the data runs out,
        // and the remaining glyphs keep 0.
        for( int i = 0; i < advances.length && data.remaining() >= (i < numOfLongHorMetrics ? 4 : 2); i++ ) {
            // Glyphs after the long entries repeat the last long advance. With no long entries,
            // every advance is 0.
            advances[i] = i < numOfLongHorMetrics ? data.getChar() : advances[Math.max( numOfLongHorMetrics - 1, 0 )];
            leftSideBearings[i] = data.getShort();
        }
    }

    @Override
    public ByteBuffer toByteBuffer() {
        ByteBuffer buf = ByteBuffer.allocate( getLength() );
        for( int i = 0; i < advances.length; i++ ) {
            if( i < numOfLongHorMetrics ) {
                // Only the low 16 bits are written, which reads back as the unsigned width.
                buf.putShort( (short)advances[i] );
            }
            buf.putShort( leftSideBearings[i] );
        }
        return buf.rewind();
    }

    @Override
    public int getLength() {
        // Each long entry takes 4 bytes and each short entry 2. For example, 10 glyphs with 8 long
        // entries give 2*8 + 2*10 = 36 bytes.
        return 2 * numOfLongHorMetrics + 2 * advances.length;
    }
}
