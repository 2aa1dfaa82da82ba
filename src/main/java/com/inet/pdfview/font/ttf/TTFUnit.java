package com.inet.pdfview.font.ttf;

/**
 * Conversion between the text space of a glyph (1 = one em) and the design units of the TrueType fonts that are
 * generated from glyph outlines (4096 units per em, as in their head table).
 */
public class TTFUnit {

    private static final int UNITS_PER_EM = 4096;

    private TTFUnit() {
    }

    /**
     * Convert a length in em to font design units.
     * @param value the length, 1 is one em
     * @return the length in units, limited to the range of a short
     */
    public static short toUnits( double value ) {
        // For example, 0.5 em gives 2048 units; 10 em would be 40960 and is limited to 32767.
        return (short)Math.max( Short.MIN_VALUE, Math.min( Short.MAX_VALUE, Math.round( value * UNITS_PER_EM ) ) );
    }
}
