package com.inet.pdfview.font;

import com.inet.pdfview.CacheAccess;
import com.inet.pdfview.PDFObject;
import com.inet.pdfview.decrypt.PDFDecrypter;
import com.inet.pdfview.error.PDFParseException;

import java.awt.Font;

import javax.annotation.Nullable;

/**
 * This class is a wrapper for a type0 composite font and its descendant fonts.
 * 
 */
public class Type0Font extends PDFFont {

    /**
     * we use only dynamic parents for composite fonts
     */
    private static final boolean DYNAMIC_PARENT = true;

    /**
     * the descendant fonts
     */
    private PDFFont[] fonts;

    private PDFFontToUnicodeMap toUnicodeMap;

    private boolean isIdentityEncoding;
    
    private Font awtFont;

    /**
     * creates a Type0Font font
     * 
     * @param baseFont
     *            the base font name
     * @param fontObj
     *            the font
     * @param descriptor
     *            the font descriptor impelements the style flags
     * @param toUnicodeMap
     *            A custom Unicode encoding if available
     * @param decryptor
     *            the decrypter
     * @param encoding the encoding
     */
    public Type0Font(String baseFont, final PDFObject fontObj, PDFFontDescriptor descriptor, PDFFontToUnicodeMap toUnicodeMap, @Nullable PDFDecrypter decryptor,
                     CacheAccess fontGenerationListener, PDFObject encodingObj, PDFFontEncoding encoding)
            throws PDFParseException {
        super(baseFont,descriptor, encodingObj==null ? null : encodingObj.getStringValue());

        final PDFObject[] descendantFonts = fontObj.getDictRef("DescendantFonts").getArray();
        fonts = new PDFFont[descendantFonts.length];
        boolean isCIDType1C = false;
        if(encodingObj!=null) {
            isIdentityEncoding = "Identity-H".equals(encodingObj.getStringValue()) || "Identity-V".equals(encodingObj.getStringValue());
        }

        for (int i = 0; i < descendantFonts.length; i++) {
            fonts[i] = getFont(descendantFonts[i], this, null, decryptor, toUnicodeMap, fontGenerationListener, this);
            setHasValidMapping(isValidMapping() & fonts[i].isValidMapping());
            final PDFFont.Subtype subtype = fonts[i].getSubtype();
            if (subtype == PDFFont.Subtype.CIDFontType0) {
                if (fonts[i] instanceof CIDFontType0 ){
                    CIDFontType0 cidfont = (CIDFontType0)fonts[i];
                    isCIDType1C = cidfont.isCIDType1C();
                }
            }
            if(toUnicodeMap==null) {
                toUnicodeMap = fonts[i].getUnicodeMapping();
            }
        }
        if (toUnicodeMap == null && encoding != null) {
            toUnicodeMap = CidMapFactory.getUnicodeMapping(encodingObj, encoding);
            if (isCIDType1C) {
                setTRY_AWT(false);
            }
        }
        this.toUnicodeMap=toUnicodeMap;
        setCacheAccess(fontGenerationListener);
    }

    /**
     * get a specified descendant font
     *
     * @param fontID the index of the font in the array of DescendantFonts
     *
     * @return the descendant font
     */
    public PDFFont getDescendantFont(int fontID) {
        return fonts[fontID];
    }

    /**
     * get the number of the descendant fonts
     *
     * @return the number of the descendant fonts
     */
    public int getDescendantCount() {
        return fonts.length;
    }

    /**
     * get the PDFGlyph for the given PDF id. This method use only the first
     * font of the descendant fonts
     * 
     * @param src
     *            PDF id of the character
     * @param name
     *            name of the glyph or null
     * @return the PDFGlyph
     */
    @Override
    public PDFGlyph getGlyph(char src, String name, boolean isTwoByteChar) {
        return getDescendantFont(0).getGlyph(src, name, false);
    }

    @Override
    public PDFFontToUnicodeMap getUnicodeMapping() {
        return toUnicodeMap;
    }

    public void setUnicodeMapping(PDFFontToUnicodeMap map) {
        this.toUnicodeMap = map;
    }

    @Override
    public int getStyle() {
        int result = -1;
        for (PDFFont font : fonts) {
            int subStyle = font.getStyle();
            if (subStyle > 0) {
                result = result >= 0 ? result | subStyle : subStyle;
            }
        }
        return result;
    }

    @Override
    public Font getAWTFont() {
        if (awtFont != null) {
            return awtFont;
        }
        if (isTRY_AWT()) {
            PDFFont f = getDescendantFont(0);
            if(f instanceof CIDFontType2) {
                CIDFontType2 cidFont2=(CIDFontType2)f;
                if(DYNAMIC_PARENT) {
                    cidFont2.setParent(this);
                    cidFont2.refreshAWTFont();
                }
                awtFont = cidFont2.getAWTFont();
                return awtFont;
            }
            return f.getAWTFont();
        }
        return null;
    }

    /**
     * check if the font uses an identity encoding
     * 
     * @return true if the encoding is identity
     */
    boolean isIdentityEncoding() {
        return isIdentityEncoding;
    }
   
}
