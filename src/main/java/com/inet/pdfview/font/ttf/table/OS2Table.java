package com.inet.pdfview.font.ttf.table;

/**
 * The 'OS/2' table: metrics and classification of the font as Windows uses them.
 */
public class OS2Table extends TrueTypeTable {

    /**
     * Create an OS/2 table of version 4 for a regular font of normal weight and width that may be embedded.
     */
    public OS2Table() {
        // 96 bytes is the size of a version 4 table. Every field not set below stays 0.
        super( 0x4F532F32, 96 ); // 'OS/2'
        getBuffer().putShort( 0, (short)4 );
        getBuffer().putShort( 4, (short)400 ); // usWeightClass
        getBuffer().putShort( 6, (short)5 ); // usWidthClass
        // Bit 6. The italic and bold bits stay clear, in line with the weight of 400.
        getBuffer().putShort( 62, (short)0x40 ); // fsSelection: REGULAR
        getBuffer().putShort( 92, (short)' ' ); // usBreakChar
    }

    /**
     * Set the average advance width of the glyphs that are not empty.
     * @param width the width in font units
     */
    public void setxAvgCharWidth( short width ) {
        getBuffer().putShort( 2, width );
    }

    /**
     * Set the lowest character code of the font.
     * @param index the code, 0 to 0xFFFF
     */
    public void setUsFirstCharIndex( int index ) {
        // Only the low 16 bits are stored.
        getBuffer().putShort( 64, (short)index );
    }

    /**
     * Set the highest character code of the font.
     * @param index the code, 0 to 0xFFFF
     */
    public void setUsLastCharIndex( int index ) {
        getBuffer().putShort( 66, (short)index );
    }

    /**
     * Set the typographic ascender.
     * @param value the value in font units
     */
    public void setsTypoAscender( int value ) {
        getBuffer().putShort( 68, (short)value );
    }

    /**
     * Set the typographic descender.
     * @param value the value in font units
     */
    public void setsTypoDescender( int value ) {
        // Signed; usually negative, unlike usWinDescent.
        getBuffer().putShort( 70, (short)value );
    }

    /**
     * Set the typographic line gap.
     * @param value the value in font units
     */
    public void setsTypoLineGap( int value ) {
        getBuffer().putShort( 72, (short)value );
    }

    /**
     * Set the ascent for clipping on Windows.
     * @param value the value in font units, positive
     */
    public void setUsWinAscent( int value ) {
        // Unsigned 16-bit field; the cast keeps values up to 0xFFFF.
        getBuffer().putShort( 74, (short)value );
    }

    /**
     * Set the descent for clipping on Windows.
     * @param value the value in font units, positive below the baseline
     */
    public void setUsWinDescent( int value ) {
        getBuffer().putShort( 76, (short)value );
    }
}
