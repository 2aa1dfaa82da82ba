package com.inet.pdfview.font;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.PDFParser;
import com.inet.pdfview.data.IDataBuffer;
import com.inet.pdfview.decrypt.PDFDecrypter;
import com.inet.pdfview.error.PDFParseException;

import java.awt.geom.GeneralPath;

/**
 * A CIDFontType0 is a compact font format (Type 1C) font where the glyph index of
 * the characters in the PDF document are CID indexes and not GIDs. Therefore, a
 * mapping of CID to GID is necessary.
 *
 */
public class CIDFontType0 extends Type1CFont {

    /**
     * Widths come from the /W and /DW entries of the CID font dictionary, not from the Type1C font
     * data.
     */
    private CIDFontWidthDelegate widthDelegate;
    /**
     * The CIDToGIDMap or null if not set
     */
    int[] cidToGlyph;

    /**
     * Create a new font instance.
     *
     * @param basefont the name of the base font.
     * @param src
     *            the PDF object to get additional font information
     * @param descriptor
     *            the descriptor of the font
     * @param encoding
     *            the encoding of the PDF( PDFDocEncoding, Identity-H,
     *            Identity-V, MacRomanEncoding, MacExpertEncoding or
     *            WinAnsiEncoding) or null for default
     * @param decrypter
     *            the decrypter to decrypt streams
     * @param destination
     *            reference to the destination toUnicode map to unify unicode
     *            maps per encoding
     * @throws PDFParseException
     *            if the data could not parsed
     */
    public CIDFontType0(String basefont, PDFObject src, PDFFontDescriptor descriptor,
            String encoding, PDFDecrypter decrypter, PDFFontToUnicodeMap destination)
            throws PDFParseException {
        super(basefont, src, descriptor, encoding, decrypter, destination);
        this.widthDelegate = new CIDFontWidthDelegate(src);
        // The superclass constructor gets the given encoding; clearing it afterwards makes the
        // export range methods below take their limits from the glyph names when the font is
        // CID-keyed.
        this.encoding = null;
    }

    /**
     * Create a new font instance.
     *
     * @param basefont the name of the base font.
     * @param src
     *            the PDF object to get additional font information
     * @param descriptor
     *            the descriptor of the font
     * @param encoding
     *            the encoding of the PDF( PDFDocEncoding, Identity-H,
     *            Identity-V, MacRomanEncoding, MacExpertEncoding or
     *            WinAnsiEncoding) or null for default
     * @param destination
     *            reference to the destination toUnicode map to unify unicode
     *            maps per encoding
     * @param file
     *            the readed font data
     * @throws PDFParseException
     *            if the data could not parsed
     */
    public CIDFontType0(String basefont, PDFObject src, PDFFontDescriptor descriptor,
            String encoding, PDFFontToUnicodeMap destination, IDataBuffer file)
            throws PDFParseException {
        super(basefont, src, descriptor, encoding, destination, file);
        this.widthDelegate = new CIDFontWidthDelegate(src);
        this.encoding = null;
    }

    @Override
    public float getWidth(char code, String glyphName) {
        return widthDelegate.getWidth(code, glyphName);
    }

    @Override
    protected GeneralPath getOutline(char src, float width) {
        // With a CIDToGIDMap the CID is turned into a GID here. If reading the glyph fails, the
        // error is only logged and the code falls through to the lookup below.
        if (cidToGlyph != null) {
            try {
                int glyph;
                if (src < cidToGlyph.length) {
                    glyph = cidToGlyph[src];
                } else {
                    glyph = src;  // CIDs outside of the map are used as glyph index directly
                }
                return super.readGlyph(glyph);
            } catch (Exception ex) {
                PDFParser.LOGGER.error(ex);
            }
        }
        // For a font that is not CID-keyed, the code is replaced by its entry in glyphnames. A
        // code past the end of that array is passed on unchanged.
        if (!isCIDType1C() && glyphnames.length > src) {
            src = (char) glyphnames[src];
        }
        return super.getOutline(src, width);
    }

    @Override
    public int getFirstCharForFontExportToTrueType() {
        int superFirst = super.getFirstCharForFontExportToTrueType();
        if (isCIDType1C() && encoding == null && glyphnames != null) {
            // The font is a naked CIDFont without encoding information, but we use the glyph name index
            // so use get min/max of the glyph names to produce a font table
            int minCode = Integer.MAX_VALUE;
            for (int i = 0; i < glyphnames.length; i++) {
                minCode = Math.min(minCode, glyphnames[i]);
            }

            if (minCode < superFirst) {
                return minCode;
            }
        }
        return superFirst;
    }

    @Override
    public int getLastCharForFontExportToTrueType() {
        int superLast = super.getLastCharForFontExportToTrueType();
        if (isCIDType1C() && encoding == null && glyphnames != null) {
            // The font is a naked CIDFont without encoding information, but we use the glyph name index
            // so use get min/max of the glyph names to produce a font table
            int maxCode = 0;
            for (int i = 0; i < glyphnames.length; i++) {
                maxCode = Math.max(maxCode, glyphnames[i]);
            }

            if (maxCode > superLast) {
                return maxCode;
            }
        }
        return superLast;
    }

    @Override
    public int getDefaultWidth() {
        return widthDelegate.getDefaultWidth();
    }

    /**
     * Set the CIDToGIDMap. A identity array of length 2 byte for every entry
     * with the index as character code.
     *
     * @param cidToGidMap
     *            the map, represent a length 2 byte character array
     */
    void setCidToGidMap(IDataBuffer cidToGidMap) {
        // A null map keeps cidToGlyph as it was, which is null unless it was set before.
        if (cidToGidMap == null) {
            return;
        }
        // Two bytes per CID, and an odd trailing byte is ignored. For example, a limit of 7 gives
        // 3 entries, and byte 6 is never read.
        int cidArraySize = cidToGidMap.limit() / 2;
        this.cidToGlyph = new int[cidArraySize];
        for (int i = 0; i < cidArraySize; i++) {
            char gid = cidToGidMap.getChar(2 * i);
            this.cidToGlyph[i] = gid;
        }
    }

}
