package com.inet.pdfview.font;

import com.inet.pdfview.CacheAccess;
import com.inet.pdfview.PDFObject;
import com.inet.pdfview.PDFTextFormat;
import com.inet.pdfview.PDFXref;
import com.inet.pdfview.command.PDFDrawTextCmd;
import com.inet.pdfview.decrypt.PDFDecrypter;
import com.inet.pdfview.error.PDFParseException;
import com.inet.pdfview.font.otf.OTFFactory;

import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A font of a PDF file: the base of all font kinds, and the factory that creates them from font dictionaries.
 */
public abstract class PDFFont {

    /**
     * The kinds of fonts, by the /Subtype of the font dictionary.
     */
    public enum Subtype {
        /** no font */
        None,
        /** a composite font */
        Type0,
        /** a Type 1 font */
        Type1,
        /** a multiple master font */
        MMType1,
        /** a font of glyph procedures */
        Type3,
        /** a TrueType font */
        TrueType,
        /** a CID font with CFF or Type 1 glyphs */
        CIDFontType0,
        /** a CID font with TrueType glyphs */
        CIDFontType2
    }

    private final String                 baseFont;

    private final String                 encodingType;

    /**
     * Keyed by code alone, so the glyph name and two-byte flag of the first request decide the
     * cached glyph.
     */
    private final Map<Character, PDFGlyph> glyphCache = new HashMap<>();

    private PDFFontDescriptor            descriptor;

    private PDFFontEncoding              encoding;

    private PDFFontToUnicodeMap          unicodeMapping;

    private Subtype                      subtype      = Subtype.Type1;

    private PDFFont                      parent;

    /**
     * Not read for a font with a parent; mapCharacter uses the parent's map instead.
     */
    private CharCharMap                  extraCharacters;

    private CacheAccess                  cacheAccess;

    /**
     * Stays true until a caller clears it.
     */
    private boolean                      validMapping = true;

    private boolean                      tryAwt       = true;

    /**
     * Creates a font.
     *
     * @param baseFont the /BaseFont name
     * @param descriptor the font descriptor, can be null
     * @param encodingType the name of the /Encoding, can be null
     */
    protected PDFFont( String baseFont, PDFFontDescriptor descriptor, String encodingType ) {
        this.baseFont = baseFont;
        this.descriptor = descriptor;
        this.encodingType = encodingType;
    }

    /**
     * Returns the font of a font dictionary, from the file's font cache or newly created by its /Subtype and font file.
     *
     * @param fontObj the font dictionary
     * @param parent the font to set as parent of the new font (the Type0 font of a CID font), can be null
     * @param resources the resources of the font's glyph procedures (Type 3), can be null
     * @param decrypter the decrypter of the file, can be null
     * @param toUnicode the ToUnicode map of the Type0 font for a CID font, can be null
     * @param cacheAccess the cache, also told of generated fonts, can be null
     * @param type0 the Type0 font a CID font descends from, else null
     * @return the font
     * @throws PDFParseException if the font dictionary can't be read
     */
    public static PDFFont getFont( PDFObject fontObj, PDFFont parent, Map<String, PDFObject> resources,
                                   PDFDecrypter decrypter, PDFFontToUnicodeMap toUnicode, CacheAccess cacheAccess,
                                   PDFFont type0 ) throws PDFParseException {
        PDFXref ref = fontObj.getRefValue();
        FontCache fontCache = fontObj.getFontCache();
        // Without a reference or a font cache the map is a throwaway, so the font is built again
        // on every call and never shared.
        Map<PDFXref, PDFFont> fonts = ref != null && fontCache != null ? fontCache.getPDFFonts() : new HashMap<>();
        // Locking the shared map makes concurrent requests for one reference build its font only
        // once.
        synchronized( fonts ) {
            PDFFont font = fonts.get( ref );
            if( font != null ) {
                return font;
            }
            PDFObject obj = fontObj.getDictRef( "BaseFont" );
            // A missing /BaseFont falls back to "Helvetica".
            String baseFont = obj != null ? obj.getStringValue() : "Helvetica";
            obj = fontObj.getDictRef( "Subtype" );
            // A missing or unknown /Subtype counts as Type1. The name must match an enum constant
            // exactly.
            Subtype subtype = Subtype.Type1;
            for( Subtype type : Subtype.values() ) {
                if( obj != null && type.name().equals( obj.getStringValue() ) ) {
                    subtype = type;
                }
            }
            obj = fontObj.getDictRef( "FontDescriptor" );
            // There is always a descriptor, so the font file checks below need no null test.
            PDFFontDescriptor descriptor = obj != null ? new PDFFontDescriptor( obj, baseFont ) : new PDFFontDescriptor( baseFont );
            obj = fontObj.getDictRef( "ToUnicode" );
            // The font's own ToUnicode stream replaces the map passed in from the Type0 font.
            if( obj != null && obj.getType() == PDFObject.STREAM ) {
                toUnicode = new PDFFontToUnicodeMap( obj.getStream( null, decrypter, false ) );
            }
            PDFObject encodingObj = fontObj.getDictRef( "Encoding" );
            // A dictionary /Encoding gives no type name here, but it still reaches PDFFontEncoding
            // through encodingObj.
            String encodingType = encodingObj != null && encodingObj.getType() == PDFObject.NAME ? encodingObj.getStringValue() : null;

            // Type0, CIDFontType2, Type3 and CIDFontType0 fonts and embedded TrueType, Type 1 and CFF fonts get their
            // classes by the subtype and the font file.
            // Fonts that are not embedded: an OpenType font of the caller's folders (OTFPool.init) or an installed face
            // of the name (not for the two-byte codes of Type0 fonts), else a standard face.
            if( subtype == Subtype.Type0 ) {
                font = new Type0Font( baseFont, fontObj, descriptor, toUnicode, decrypter, cacheAccess, encodingObj, new PDFFontEncoding( baseFont, encodingObj ) );
            } else if( subtype == Subtype.CIDFontType2 ) {
                font = new CIDFontType2( baseFont, fontObj, descriptor, decrypter, toUnicode, encodingType );
            } else if( subtype == Subtype.TrueType && (descriptor.getFontFile2() != null || descriptor.getFontFile3() != null) ) {
                font = new TTFFont( baseFont, fontObj, descriptor, decrypter, toUnicode, encodingType );
            } else if( subtype == Subtype.Type3 ) {
                font = new Type3Font( baseFont, fontObj, descriptor, resources, toUnicode );
            } else if( subtype == Subtype.CIDFontType0 ) {
                // Without FontFile3, CIDFontType0B is used.
                font = descriptor.getFontFile3() != null ? new CIDFontType0( baseFont, fontObj, descriptor, encodingType, decrypter, toUnicode )
                                : new CIDFontType0B( baseFont, fontObj, descriptor, toUnicode, encodingType );
            } else if( descriptor.getFontFile() != null ) {
                font = new Type1Font( baseFont, fontObj, descriptor, encodingType, decrypter, toUnicode );
            } else if( descriptor.getFontFile3() != null ) {
                font = new Type1CFont( baseFont, fontObj, descriptor, encodingType, decrypter, toUnicode );
            }
            // Only fonts with no class yet get here, never Type0, and only for names that
            // BuiltinFont.getStandardName doesn't resolve.
            if( font == null && subtype != Subtype.Type0 && BuiltinFont.getStandardName( baseFont ) == null ) {
                font = OTFFactory.getInstance().getOTFFont( baseFont, fontObj, descriptor, decrypter, toUnicode, encodingType );
                if( font == null ) {
                    // The subset prefix is cut, so "ABCDEF+Arial" looks up "Arial". With no '+',
                    // indexOf gives -1 and the whole name is kept.
                    font = TTFBasedFont.getTTBasedFont( baseFont.substring( baseFont.indexOf( '+' ) + 1 ), descriptor, encodingType );
                }
                if( font != null ) {
                    // Only these substitute fonts get their encoding set here.
                    font.setEncoding( new PDFFontEncoding( baseFont, encodingObj ) );
                }
            }
            if( font == null ) {
                // Last resort for every font still without a class. It is flagged when the
                // dictionary is a Type0 font.
                font = new BuiltinFont( baseFont, fontObj, descriptor, toUnicode, encodingType, subtype == Subtype.Type0 );
            }
            // The subtype is kept as read, so a substitute still reports the subtype of the
            // dictionary.
            font.setSubtype( subtype );
            font.setCacheAccess( cacheAccess );
            // A null parent changes nothing.
            if( parent != null ) {
                font.setParent( parent );
            }
            // With a throwaway map this entry is lost after the call.
            fonts.put( ref, font );
            return font;
        }
    }

    /**
     * Returns the glyph of a code.
     *
     * @param src the character code
     * @param name the glyph name of the code, can be null
     * @param isTwoByteChar true if the code is a two-byte code
     * @return the glyph, null if the font has none
     */
    public abstract PDFGlyph getGlyph( char src, String name, boolean isTwoByteChar );

    /**
     * @return the Java font that draws the characters of {@link #decodeText(String, boolean, boolean)}, null if there
     *         is none
     */
    public abstract Font getAWTFont();

    /**
     * Returns the glyphs of a text, from the glyph cache or {@link #getGlyph(char, String, boolean)}.
     *
     * @param text the character codes, one char each
     * @return the glyphs of the codes that have one
     */
    public List<PDFGlyph> getGlyphs( PDFTextFormat.TextWrapper text ) {
        String codes = text.getText();
        List<PDFGlyph> glyphs = new ArrayList<>( codes.length() );
        for( int i = 0; i < codes.length(); i++ ) {
            char code = codes.charAt( i );
            // Codes without a glyph aren't cached, so they are asked for again on every call. They
            // are also left out of the list, which can be shorter than the text.
            PDFGlyph glyph = glyphCache.get( code );
            if( glyph == null ) {
                glyph = getGlyph( code, encoding != null ? encoding.getName( code ) : null, text.isTwoByteChars() );
                if( glyph == null ) {
                    continue;
                }
                glyphCache.put( code, glyph );
            }
            glyphs.add( glyph );
        }
        return glyphs;
    }

    /**
     * @return the cache of the glyphs by code
     */
    public Map<Character, PDFGlyph> getGlyphCache() {
        return glyphCache;
    }

    /**
     * Empties the glyph cache.
     */
    public void clearCache() {
        glyphCache.clear();
    }

    /**
     * Maps a code to a character: for drawing to the character of the code in the Java font (the extra characters
     * first), else to its Unicode character by the ToUnicode map or the encoding.
     *
     * @param src the character code
     * @param forDrawString true for the character that {@link #getAWTFont()} draws
     * @return the character; the code itself if nothing maps it, '\uffff' if it maps beyond the BMP
     */
    public char mapCharacter( char src, boolean forDrawString ) {
        // A CID font uses its parent's extra characters, never its own.
        CharCharMap extra = parent != null ? parent.getExtraCharacters() : extraCharacters;
        if( forDrawString && extra != null ) {
            char ch = extra.get( src );
            if( ch != '\uffff' ) {
                return ch;
            }
        }
        PDFFontToUnicodeMap map = getUnicodeMapping();
        // A negative value means the ToUnicode map has no entry for the code.
        int unicode = map != null ? map.getUnicodeValue( src ) : -1;
        if( unicode >= 0 ) {
            return unicode > 0xFFFF ? '\uffff' : (char)unicode;
        }
        Character ch = encoding != null ? encoding.getCharFromEncoding( src ) : null;
        // When neither map knows the code, the code itself is returned.
        return ch != null ? ch : src;
    }

    /**
     * Maps each code of a text with {@link #mapCharacter(char, boolean)}.
     *
     * @param text the character codes
     * @param forDrawString true for the characters that {@link #getAWTFont()} draws
     * @return the characters
     */
    public String mapExtraCharacters( String text, boolean forDrawString ) {
        char[] chars = text.toCharArray();
        for( int i = 0; i < chars.length; i++ ) {
            chars[i] = mapCharacter( chars[i], forDrawString );
        }
        return new String( chars );
    }

    /**
     * Decodes the codes of a text: for drawing to the characters of {@link #getAWTFont()}, else to its Unicode text.
     *
     * @param text the character codes, one char each
     * @param isTwoByteChars true if the codes are two-byte codes
     * @param forDrawString true for the characters that {@link #getAWTFont()} draws
     * @return the text, with the places where a code became other than one character
     */
    public PDFDrawTextCmd.UnicodeConvertResult decodeText( String text, boolean isTwoByteChars, boolean forDrawString ) {
        PDFFontToUnicodeMap map = getUnicodeMapping();
        // Only Unicode text with a ToUnicode map is converted as a whole, which can turn one code
        // into several characters. Otherwise each code becomes one character and no places are
        // returned.
        if( !forDrawString && map != null ) {
            return PDFDrawTextCmd.getUnicodeStringDiff( map, text, false, isTwoByteChars, null, this );
        }
        return new PDFDrawTextCmd.UnicodeConvertResult( mapExtraCharacters( text, forDrawString ), null );
    }

    /**
     * @return the Java font style: a combination of {@link Font#BOLD} and {@link Font#ITALIC}
     */
    public int getStyle() {
        // Without a descriptor the style is plain.
        return descriptor != null ? descriptor.calculateStyle() : Font.PLAIN;
    }

    /**
     * @return true if the descriptor flags the font as symbolic
     */
    public boolean isSymbolic() {
        return descriptor != null && (descriptor.getFlags() & PDFFontDescriptor.SYMBOLIC) != 0;
    }

    /**
     * @return the /BaseFont name
     */
    public String getBaseFont() {
        return baseFont;
    }

    /**
     * @return the name of the /Encoding, null if it is none
     */
    public String getEncodingType() {
        return encodingType;
    }

    /**
     * @return the font descriptor, can be null
     */
    public PDFFontDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * @param descriptor the font descriptor
     */
    public void setDescriptor( PDFFontDescriptor descriptor ) {
        this.descriptor = descriptor;
    }

    /**
     * @return the encoding of a simple font, can be null
     */
    public PDFFontEncoding getEncoding() {
        return encoding;
    }

    /**
     * @param encoding the encoding of a simple font
     */
    public void setEncoding( PDFFontEncoding encoding ) {
        this.encoding = encoding;
    }

    /**
     * @return the ToUnicode map, can be null
     */
    public PDFFontToUnicodeMap getUnicodeMapping() {
        return unicodeMapping;
    }

    /**
     * @param map the ToUnicode map
     */
    protected void setUnicodeMapping( PDFFontToUnicodeMap map ) {
        unicodeMapping = map;
    }

    /**
     * @return the kind of the font
     */
    public Subtype getSubtype() {
        return subtype;
    }

    /**
     * @param subtype the kind of the font
     */
    public void setSubtype( Subtype subtype ) {
        this.subtype = subtype;
    }

    /**
     * @return the font this font belongs to (the Type0 font of a CID font), can be null
     */
    public PDFFont getParent() {
        return parent;
    }

    /**
     * @param parent the font this font belongs to
     */
    public void setParent( PDFFont parent ) {
        this.parent = parent;
    }

    /**
     * @return the characters that stand for codes in the Java font instead of their Unicode character, can be null
     */
    public CharCharMap getExtraCharacters() {
        return extraCharacters;
    }

    /**
     * @param extraCharacters the characters that stand for codes in the Java font, by code
     */
    public void setExtraCharacters( CharCharMap extraCharacters ) {
        this.extraCharacters = extraCharacters;
    }

    /**
     * @return the cache, can be null
     */
    public CacheAccess getCacheAccess() {
        return cacheAccess;
    }

    /**
     * @param cacheAccess the cache, also told of generated fonts
     */
    public void setCacheAccess( CacheAccess cacheAccess ) {
        this.cacheAccess = cacheAccess;
    }

    /**
     * @return false if the codes of the font have no reliable Unicode text
     */
    public boolean isValidMapping() {
        return validMapping;
    }

    /**
     * @param validMapping false if the codes of the font have no reliable Unicode text
     */
    public void setHasValidMapping( boolean validMapping ) {
        this.validMapping = validMapping;
    }

    /**
     * @return true if the text is to be drawn with a Java font
     */
    public boolean isTRY_AWT() {
        return tryAwt;
    }

    /**
     * @param tryAwt true if the text is to be drawn with a Java font
     */
    public void setTRY_AWT( boolean tryAwt ) {
        this.tryAwt = tryAwt;
    }

    @Override
    public String toString() {
        // Example: "Type1Font{Helvetica}".
        return getClass().getSimpleName() + "{" + baseFont + "}";
    }
}
