package com.inet.pdfview.font.ttf.table;

import com.inet.pdfview.PDFParser;
import com.inet.pdfview.data.IDataBuffer;
import com.inet.pdfview.font.ttf.glyph.Glyf;

import java.nio.ByteBuffer;

/**
 * The 'glyf' table: the outlines of the glyphs, located through the 'loca' table. Writing the table sets the offsets
 * of the loca table, so the glyf table must be written first.
 */
public class GlyfTable extends TrueTypeTable {

    private final LocaTable loca;

    /**
     * Indexed by glyph id. A null entry is an empty glyph with no outline bytes.
     */
    private final Glyf[] glyphs;

    /**
     * Create a table without glyphs.
     * @param loca the loca table of the font
     * @param numGlyphs the number of glyphs
     */
    public GlyfTable( LocaTable loca, int numGlyphs ) {
        super( 0x676C7966 ); // 'glyf'
        this.loca = loca;
        glyphs = new Glyf[numGlyphs];
    }

    /**
     * Get a glyph.
     * @param glyphId the glyph id
     * @return the glyph, or null if it is empty or the id out of range
     */
    public Glyf getGlyph( int glyphId ) {
        return glyphId >= 0 && glyphId < glyphs.length ? glyphs[glyphId] : null;
    }

    /**
     * Set a glyph.
     * @param glyphId the glyph id
     * @param glyph the glyph, null for an empty glyph
     */
    public void setGlyph( int glyphId, Glyf glyph ) {
        // An id outside 0 to numGlyphs - 1 throws.
        glyphs[glyphId] = glyph;
    }

    @Override
    public void setData( IDataBuffer data ) {
        for( int i = 0; i < glyphs.length; i++ ) {
            int offset = loca.getOffset( i );
            int size = loca.getSize( i );
            // Empty glyphs, and glyphs whose range runs past the data, stay null. A glyph that
            // fails to parse is logged and left null, so the rest of the table still loads.
            if( size > 0 && offset + size <= data.limit() ) {
                byte[] bytes = new byte[size];
                data.position( offset );
                data.get( bytes );
                try {
                    glyphs[i] = new Glyf( bytes );
                } catch( RuntimeException e ) {
                    PDFParser.LOGGER.warn( "Invalid data of glyph " + i + ": " + e );
                }
            }
        }
    }

    /**
     * Round a length up to the alignment of the glyphs: 4 bytes, or 2 for short loca offsets (which store the half).
     * @param length the length
     * @return the padded length
     */
    private int padded( int length ) {
        int alignment = loca.isLongFormat() ? 4 : 2;
        // For example, length 13 becomes 16 with 4-byte alignment and 14 with 2-byte alignment.
        return (length + alignment - 1) / alignment * alignment;
    }

    @Override
    public int getLength() {
        int length = 0;
        for( Glyf glyph : glyphs ) {
            // The glyph length is masked so that lengths from 32768 to 65535 count as positive.
            length += glyph == null ? 0 : padded( glyph.getLength() & 0xFFFF );
        }
        return length;
    }

    @Override
    public ByteBuffer toByteBuffer() {
        ByteBuffer buf = ByteBuffer.allocate( getLength() );
        for( int i = 0; i < glyphs.length; i++ ) {
            // Every glyph gets an offset. An empty glyph shares it with the next glyph, which
            // gives size 0.
            loca.setOffset( i, buf.position() );
            if( glyphs[i] != null ) {
                buf.put( glyphs[i].toByteBuffer().array() );
                // Padding bytes stay zero from the allocation.
                buf.position( padded( buf.position() ) );
            }
        }
        // The extra entry marks the end of the last glyph, which equals the table length.
        loca.setOffset( glyphs.length, buf.position() );
        return buf.rewind();
    }
}
