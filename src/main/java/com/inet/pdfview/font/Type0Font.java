package com.inet.pdfview.font;

import com.inet.pdfview.CacheAccess;
import com.inet.pdfview.PDFObject;
import com.inet.pdfview.PDFXref;
import com.inet.pdfview.decrypt.PDFDecrypter;
import com.inet.pdfview.error.PDFParseException;

import java.awt.Font;

import javax.annotation.Nullable;

/**
 * This class represent a PDF Font of the type type0font.
 *
 */
public class Type0Font extends PDFFont {

    private static final boolean DYNAMIC_PARENT = true;

    private PDFFont[] fonts;

    private PDFFontToUnicodeMap toUnicodeMap;

    private boolean isIdentityEncoding;

    private PDFCMap cmap;

    private Font awtFont;

    /**
     * Create a new Type0 font.
     *
     * @param baseFont  the base font name (used if no font is assigned)
     * @param fontObj   the PDFObject holding the descendant fonts)
     * @param descriptor the PDF font descriptor
     * @param toUnicodeMap the ToUnicode map, can be <code>null</code>
     * @param decryptor the decrypter, <code>null</code> if no decryption is used
     * @param fontGenerationListener the font glyph generation notification
     * @param encodingObj the encoding name of the predefined CMap encodings (as spezified in chapter 9.7.5.2), otherwise
     * the stream
     * @param encoding the encoding mapped to the font for loading the base encoding
     * @throws PDFParseException Throwed if a parsing exception is found
     */
    public Type0Font( String baseFont, PDFObject fontObj, PDFFontDescriptor descriptor,
            PDFFontToUnicodeMap toUnicodeMap, @Nullable PDFDecrypter decryptor, CacheAccess fontGenerationListener,
            PDFObject encodingObj, PDFFontEncoding encoding ) throws PDFParseException {
        super( baseFont, descriptor, encodingObj == null ? null : encodingObj.getStringValue() );
        // Each entry of /DescendantFonts is loaded, but getGlyph only draws with the first.
        PDFObject[] descendantFonts = fontObj.getDictRef( "DescendantFonts" ).getArray();
        fonts = new PDFFont[descendantFonts.length];
        boolean isCIDType1C = false;
        if( encodingObj != null ) {
            // 9.7.5.2 Predefined CMap
            isIdentityEncoding = "Identity-H".equals( encodingObj.getStringValue() )
                || "Identity-V".equals( encodingObj.getStringValue() );
        }

        // Null for a predefined CMap other than the identity ones; getGlyph then uses the code
        // itself as the CID.
        cmap = PDFCMap.getCMap( encodingObj, decryptor );
        PDFXref xRef = fontObj.getRefValue();

        for( int i = 0; i < descendantFonts.length; i++ ) {
            fonts[i] = getFont( descendantFonts[i], DYNAMIC_PARENT ? this : null, null, decryptor, toUnicodeMap,
                    fontGenerationListener, this );
            // The descendant outline font gets the reference of this Type0 dictionary.
            if( fonts[i] instanceof OutlineFont oFont && xRef != null ) {
                oFont.setCombinedKey( xRef );
            }
            // The non-short-circuit & asks every descendant; one invalid mapping makes the whole
            // font invalid.
            setHasValidMapping( isValidMapping() & fonts[i].isValidMapping() );
            PDFFont.Subtype subtype = fonts[i].getSubtype();
            if( subtype == PDFFont.Subtype.CIDFontType0 && fonts[i] instanceof CIDFontType0 cidfont ) {
                // With several CIDFontType0 descendants, the last one decides.
                isCIDType1C = cidfont.isCIDType1C();
            }

            if( toUnicodeMap == null ) {
                // The first descendant map found is also passed to the later descendants through
                // getFont.
                toUnicodeMap = fonts[i].getUnicodeMapping();
            }
        }

        if( toUnicodeMap == null && encoding != null ) {
            // Only when neither the font nor a descendant has a ToUnicode map is one built from
            // the encoding; a CID-keyed CFF then turns off AWT drawing.
            toUnicodeMap = CidMapFactory.getUnicodeMapping( encodingObj, encoding );
            if (isCIDType1C) {
                setTRY_AWT(false);
            }
        }

        this.toUnicodeMap = toUnicodeMap;
        setCacheAccess( fontGenerationListener );
    }

    /**
     * Return a descendant fonts.
     *
     * @param fontID the fontID
     * @return the descedant font
     */
    public PDFFont getDescendantFont( int fontID ) {
        return fonts[fontID];
    }

    /**
     * Return the count of descendant fonts.
     *
     * @return the count of descedant fonts
     */
    public int getDescendantCount() {
        return fonts.length;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PDFGlyph getGlyph( char src, String name, boolean isTwoByteChar ) {
        // The code becomes a CID through the CMap; the descendant gets false since the CID is
        // already resolved.
        return getDescendantFont( 0 ).getGlyph( cmap != null ? cmap.map( src ) : src, name, false );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PDFFontToUnicodeMap getUnicodeMapping() {
        return toUnicodeMap;
    }

    /**
     * Set the ToUnicode map.
     *
     * @param map the ToUnicode map
     */
    public void setUnicodeMapping( PDFFontToUnicodeMap map ) {
        toUnicodeMap = map;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getStyle() {
        int result = -1;
        for( PDFFont font : fonts ) {
            int subStyle = font.getStyle();
            if( subStyle > 0 ) {
                // Styles are OR-ed: bold (1) and italic (2) give 3. Plain (0) descendants don't
                // count, so an all-plain font gives -1.
                result = result >= 0 ? result | subStyle : subStyle;
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Font getAWTFont() {
        if( awtFont != null ) {
            return awtFont;
        }

        // Only a CIDFontType2 result is cached; other descendants are asked again on each call.
        if( isTRY_AWT() ) {
            PDFFont f = getDescendantFont( 0 );
            if( f instanceof CIDFontType2 cidFont2 ) {
                // The parent is set before the refresh, so the refreshed AWT font is built with
                // this Type0 font as parent.
                cidFont2.setParent( this );
                cidFont2.refreshAWTFont();
                awtFont = cidFont2.getAWTFont();
                return awtFont;
            } else {
                return f.getAWTFont();
            }
        }

        return null;
    }

    /**
     * Get the CMap of the /Encoding: it splits strings into codes and maps the codes to CIDs.
     *
     * @return the CMap, null if the encoding is a predefined CMap other than Identity-H and Identity-V
     */
    public PDFCMap getCMap() {
        return cmap;
    }

    /**
     * Check if an identity encoding is set.
     *
     * @return true if an identity encoding is set
     */
    boolean isIdentityEncoding() {
        return isIdentityEncoding;
    }
}
