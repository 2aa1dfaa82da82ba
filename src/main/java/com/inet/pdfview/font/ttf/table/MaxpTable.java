package com.inet.pdfview.font.ttf.table;

/**
 * The 'maxp' table: the number of glyphs and the memory needs of the font.
 */
public class MaxpTable extends TrueTypeTable {

    /**
     * Create a maxp table of version 1.0 (for glyf outlines) with 2 zones.
     */
    public MaxpTable() {
        // The 32 bytes are the version 1.0 layout used with glyf outlines.
        super( 0x6D617870, 32 ); // 'maxp'
        getBuffer().putInt( 0, 0x00010000 );
        // Offset 14 holds maxZones.
        getBuffer().putShort( 14, (short)2 );
    }

    /**
     * Get the number of glyphs.
     * @return the number, 0 to 65535
     */
    public int getNumGlyphsUnsigned() {
        return getBuffer().getChar( 4 );
    }

    /**
     * Set the number of glyphs.
     * @param numGlyphs the number, unsigned
     */
    public void setNumGlyphs( short numGlyphs ) {
        // Counts above 32767 pass as negative shorts. getNumGlyphsUnsigned reads them back
        // unsigned.
        getBuffer().putShort( 4, numGlyphs );
    }

    /**
     * Set the maximum number of points of a simple glyph.
     * @param maxPoints the number
     */
    public void setMaxPoints( short maxPoints ) {
        getBuffer().putShort( 6, maxPoints );
    }

    /**
     * Set the maximum number of contours of a simple glyph.
     * @param maxContours the number
     */
    public void setMaxContours( short maxContours ) {
        getBuffer().putShort( 8, maxContours );
    }
}
