package com.inet.pdfview.font.cidcff;

/**
 * This class is used to save the font dict index. It represents FDSelect
 * structures within .CFF font program (FDArray - Format 0).
 *
 */
public class FontDictSelector {

    /**
     * The IDs of font dicts
     */
    private int[] fontDictIds;

    /**
     * Create a new FontDictSelector
     *
     * @param nglyphs
     *            the count of glyphs
     */
    public FontDictSelector( int nglyphs ) {
        // The size is fixed here, and every entry starts at 0. A glyph that is never set therefore
        // reads as font dict 0.
        fontDictIds = new int[nglyphs];
    }

    /**
     * Return FontDict id for a given glyph.
     *
     * @param glyph
     *            the glyph index
     * @return the FontDict id
     */
    public int getFontDictId( int glyph ) {
        // glyph must lie in 0 to nglyphs - 1, or an ArrayIndexOutOfBoundsException is thrown.
        return fontDictIds[glyph];
    }

    /**
     * Set one font dict value for a glyph.
     *
     * @param glyphIndex
     *            the glyph index
     * @param fontDictId
     *            the value of FontDict id
     */
    public void setFontDict( int glyphIndex, int fontDictId ) {
        fontDictIds[glyphIndex] = fontDictId;
    }

    /**
     * Set one font dict value for group of glyphs.
     *
     * @param firstGlyphIndex
     *            the initial index
     * @param startIndexOfTheNextGroup
     *            the index of the next group
     * @param fontDictIndex
     *            the index
     */
    public void setFontDict( int firstGlyphIndex, int startIndexOfTheNextGroup,
            int fontDictIndex ) {
        // The end is exclusive, so first 3 and next 7 set glyphs 3 to 6. If first is not below
        // next, nothing is written.
        for( int i = firstGlyphIndex; i < startIndexOfTheNextGroup; i++ ) {
            fontDictIds[i] = fontDictIndex;
        }
    }
}
