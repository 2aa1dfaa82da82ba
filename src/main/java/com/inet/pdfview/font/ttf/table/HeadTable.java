package com.inet.pdfview.font.ttf.table;

/**
 * The 'head' table: global information about the font such as the units per em, the bounding box of all glyphs and
 * the format of the 'loca' table.
 */
public class HeadTable extends TrueTypeTable {

    /**
     * Create a head table of version 1.0 with the magic number, "baseline at y=0" and "left sidebearing at x=0" set.
     */
    public HeadTable() {
        // The head table is 54 bytes.
        super( 0x68656164, 54 ); // 'head'
        getBuffer().putInt( 0, 0x00010000 );
        getBuffer().putInt( 12, 0x5F0F3CF5 );
        // The value 3 sets flag bits 0 and 1.
        getBuffer().putShort( 16, (short)3 );
        getBuffer().putShort( 48, (short)2 ); // fontDirectionHint: left to right with neutrals
    }

    /**
     * Set the revision of the font.
     * @param revision the revision as 16.16 fixed number
     */
    public void setFontRevision( int revision ) {
        // The value 0x00010000 is 1.0, and 0x00018000 is 1.5.
        getBuffer().putInt( 4, revision );
    }

    /**
     * Get the design units per em.
     * @return units per em, 16 to 16384
     */
    public int getUnitsPerEm() {
        // Read unsigned. setUnitsPerEm takes a short, so values above 32767 pass as negative
        // shorts with the same bits.
        return getBuffer().getChar( 18 );
    }

    /**
     * Set the design units per em.
     * @param unitsPerEm units per em
     */
    public void setUnitsPerEm( short unitsPerEm ) {
        getBuffer().putShort( 18, unitsPerEm );
    }

    /**
     * Set the minimum x of all glyph bounding boxes.
     * @param xMin the value in font units
     */
    public void setXMin( short xMin ) {
        // xMin, yMin, xMax and yMax are consecutive shorts at offsets 36 to 42.
        getBuffer().putShort( 36, xMin );
    }

    /**
     * Set the minimum y of all glyph bounding boxes.
     * @param yMin the value in font units
     */
    public void setYMin( short yMin ) {
        getBuffer().putShort( 38, yMin );
    }

    /**
     * Set the maximum x of all glyph bounding boxes.
     * @param xMax the value in font units
     */
    public void setXMax( short xMax ) {
        getBuffer().putShort( 40, xMax );
    }

    /**
     * Set the maximum y of all glyph bounding boxes.
     * @param yMax the value in font units
     */
    public void setYMax( short yMax ) {
        getBuffer().putShort( 42, yMax );
    }

    /**
     * Set the style bits: 1 bold, 2 italic.
     * @param macStyle the style bits
     */
    public void setMacStyle( short macStyle ) {
        getBuffer().putShort( 44, macStyle );
    }

    /**
     * Set the smallest readable size in pixels.
     * @param ppem the size
     */
    public void setLowestRecPPem( short ppem ) {
        getBuffer().putShort( 46, ppem );
    }

    /**
     * Get the format of the 'loca' table.
     * @return 0 for short offsets, 1 for long offsets
     */
    public short getIndexToLocFormat() {
        // LocaTable reads this value in its constructor, so it must be set before the loca table
        // is created.
        return getBuffer().getShort( 50 );
    }

    /**
     * Set the format of the 'loca' table.
     * @param format 0 for short offsets, 1 for long offsets
     */
    public void setIndexToLocFormat( short format ) {
        getBuffer().putShort( 50, format );
    }
}
