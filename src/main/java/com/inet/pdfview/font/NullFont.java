package com.inet.pdfview.font;

import java.awt.Font;

/**
 * A Font that provides no data. In some broken PDF files a font object is referenced that is not
 * defined.
 *
 * <pre>
 *      &lt;&lt;/Type/Font/Subtype/Type0/tpf 275 0 R&gt;&gt;
 * </pre>
 *
 * The object 275 is not defined.
 *
 */
public class NullFont extends PDFFont {

    /**
     * Creates an instance of this type.
     *
     * @param name the name of the font
     */
    public NullFont(String name) {
        super(name, new PDFFontDescriptor(name), null);
        setSubtype(Subtype.None);
        setHasValidMapping(false);
    }

    /**
     * No glyph exists for any character, so callers must handle a null result.
     */
    @Override
    public PDFGlyph getGlyph(char src, String name, boolean isTwoByteChar) {
        return null;
    }

    @Override
    public int getStyle() {
        return 0;
    }

    @Override
    public PDFFontToUnicodeMap getUnicodeMapping() {
        return null;
    }

    @Override
    public Font getAWTFont() {
        return null;
    }

    /**
     * The descriptor is fixed when the font is built, so replacing it is rejected.
     */
    @Override
    public void setDescriptor(PDFFontDescriptor descriptor) {
        throw new IllegalStateException();
    }

    /**
     * Setting an encoding is rejected too, since this font holds no data.
     */
    @Override
    public void setEncoding(PDFFontEncoding encoding) {
        throw new IllegalStateException();
    }

}
