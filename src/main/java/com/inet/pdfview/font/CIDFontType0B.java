package com.inet.pdfview.font;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.error.PDFParseException;

/**
 * An instance of the type 0 CID font - CID-keyed font with Type1 glypes.
 *
 */
public class CIDFontType0B extends BuiltinFont {

    /**
     * Widths come from the /W and /DW entries of the font dictionary rather than from the built-in
     * font metrics.
     */
    private CIDFontWidthDelegate widthDelegate;

    /**
     * Create a new font instance.
     *
     * @param basefont
     *            the name of the base font
     * @param fontObj
     *            the PDF object to get additional font information
     * @param descriptor
     *            the descriptor of the font
     * @param destination
     *            reference to the destination toUnicode map to unify unicode
     *            maps per encoding
     * @param encoding
     *            the encoding of the PDF( PDFDocEncoding, Identity-H,
     *            Identity-V, MacRomanEncoding, MacExpertEncoding or
     *            WinAnsiEncoding) or null for default
     * @throws PDFParseException
     *             if the data could not parsed
     */
    public CIDFontType0B(String basefont, PDFObject fontObj,
            PDFFontDescriptor descriptor, PDFFontToUnicodeMap destination,
            String encoding) throws PDFParseException {
        super(basefont, fontObj, descriptor, destination, encoding, true);
        this.widthDelegate = new CIDFontWidthDelegate(fontObj);
    }

    @Override
    public float getWidth(char code, String glyphName) {
        return widthDelegate.getWidth(code, glyphName);
    }

    @Override
    public int getDefaultWidth() {
        return widthDelegate.getDefaultWidth();
    }

}
