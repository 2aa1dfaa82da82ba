package com.inet.pdfview.font.ttf.table;

/**
 * The 'hhea' table: the metrics for horizontal layout and the number of long entries in 'hmtx'.
 */
public class HheaTable extends TrueTypeTable {

    /**
     * Create a hhea table of version 1.0.
     */
    public HheaTable() {
        // The hhea table is 36 bytes, and the version is stored as 16.16 fixed.
        super( 0x68686561, 36 ); // 'hhea'
        getBuffer().putInt( 0, 0x00010000 );
    }

    /**
     * Get the typographic ascent.
     * @return distance from the baseline to the highest ascender in font units
     */
    public short getAscent() {
        return getBuffer().getShort( 4 );
    }

    /**
     * Set the typographic ascent.
     * @param ascent the value in font units
     */
    public void setAscent( short ascent ) {
        getBuffer().putShort( 4, ascent );
    }

    /**
     * Get the typographic descent.
     * @return distance from the baseline to the lowest descender in font units, usually negative
     */
    public short getDescent() {
        return getBuffer().getShort( 6 );
    }

    /**
     * Set the typographic descent.
     * @param descent the value in font units, usually negative
     */
    public void setDescent( short descent ) {
        getBuffer().putShort( 6, descent );
    }

    /**
     * Get the typographic line gap.
     * @return the value in font units
     */
    public short getLineGap() {
        return getBuffer().getShort( 8 );
    }

    /**
     * Set the maximum advance width.
     * @param advanceWidthMax the value in font units
     */
    public void setAdvanceWidthMax( short advanceWidthMax ) {
        // The field is unsigned, and the short carries its bit pattern.
        getBuffer().putShort( 10, advanceWidthMax );
    }

    /**
     * Set the minimum left side bearing.
     * @param value the value in font units
     */
    public void setMinLeftSideBearing( short value ) {
        getBuffer().putShort( 12, value );
    }

    /**
     * Set the minimum right side bearing.
     * @param value the value in font units
     */
    public void setMinRightSideBearing( short value ) {
        getBuffer().putShort( 14, value );
    }

    /**
     * Set the maximum extent: left side bearing + (xMax - xMin).
     * @param value the value in font units
     */
    public void setXMaxExtent( short value ) {
        // For example, left side bearing 10, xMin 10 and xMax 510 give 510.
        getBuffer().putShort( 16, value );
    }

    /**
     * Set the rise of the caret slope (1 with run 0 is vertical).
     * @param value the rise
     */
    public void setCaretSlopeRise( short value ) {
        // The caret slope run at offset 20 is not set here, so a vertical caret needs a rise of 1.
        getBuffer().putShort( 18, value );
    }

    /**
     * Get the number of advance width / left side bearing pairs in 'hmtx'.
     * @return the number of long metrics
     */
    public int getNumOfLongHorMetrics() {
        // Read unsigned. HmtxTable caps it at the glyph count.
        return getBuffer().getChar( 34 );
    }

    /**
     * Set the number of advance width / left side bearing pairs in 'hmtx'.
     * @param count the number of long metrics
     */
    public void setNumOfLongHorMetrics( short count ) {
        // This must match the long entry count that HmtxTable writes, which is every glyph for a
        // table created by glyph count.
        getBuffer().putShort( 34, count );
    }
}
