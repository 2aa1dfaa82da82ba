package com.inet.pdfview.font;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.PDFParser;
import com.inet.pdfview.data.IDataBuffer;
import com.inet.pdfview.decrypt.PDFDecrypter;
import com.inet.pdfview.error.PDFParseException;
import com.inet.pdfview.font.ttf.TrueTypeFont;
import com.inet.pdfview.font.ttf.cmap.CMapFormat4;
import com.inet.pdfview.font.ttf.glyph.Glyf;
import com.inet.pdfview.font.ttf.table.CmapTable;
import com.inet.pdfview.font.ttf.table.GlyfTable;
import com.inet.pdfview.font.ttf.table.HeadTable;
import com.inet.pdfview.font.ttf.table.MaxpTable;
import com.inet.pdfview.font.ttf.table.PostTable;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A TrueType font: a simple font (/Subtype /TrueType) and the base of CIDFontType2. The glyphs come from the embedded
 * font program (/FontFile2, or /FontFile3 of /Subtype /OpenType with TrueType outlines). A simple font finds the glyph
 * of a code as ISO 32000 9.6.6.4 says: a nonsymbolic font by the glyph name of its encoding through the (3,1) cmap or
 * the glyph names of the 'post' table, else by the code through the (1,0) cmap; a symbolic font by the code through
 * the (3,0) cmap (also in the range 0xF000 to 0xF2FF), else through the (1,0) cmap. A font that is not embedded takes
 * its glyphs from an installed Java font of its name.
 */
public class TTFFont extends OutlineFont {

    /**
     * A size-1 font's glyph vector outline is in em units; fractional metrics keep the coordinates
     * unrounded.
     */
    private static final FontRenderContext FRC = new FontRenderContext( null, false, true );

    /** the embedded font program, null if the font is not embedded or its program can't be read */
    private TrueTypeFont trueTypeFont;

    private GlyfTable glyphs;

    private PostTable post;

    private float unitsPerEm = 1000;

    private int numGlyphs;

    private CMapFormat4 unicodeCmap;

    private CMapFormat4 symbolCmap;

    private CMapFormat4 macCmap;

    private Map<Character, Character> glyphToUnicode;

    private Font javaFont;

    /**
     * Create a TrueType font.
     * @param baseName the /BaseFont name
     * @param fontObj the font dictionary
     * @param descriptor the font descriptor, can be null
     * @param decryptor the decrypter of the file, null if it is not encrypted
     * @param toUnicode the ToUnicode map, can be null
     * @param encodingType the name of the /Encoding, can be null
     * @throws PDFParseException if the font dictionary can't be read
     */
    public TTFFont( String baseName, PDFObject fontObj, PDFFontDescriptor descriptor, PDFDecrypter decryptor,
                    PDFFontToUnicodeMap toUnicode, String encodingType ) throws PDFParseException {
        super( baseName, fontObj, descriptor, encodingType );
        setUnicodeMapping( toUnicode );
        PDFObject type = fontObj.getDictRef( "Subtype" );
        PDFObject encoding = fontObj.getDictRef( "Encoding" );
        // A symbolic font without /Encoding gets no encoding, so its codes go straight to the
        // (3,0) and (1,0) cmaps.
        if( type != null && "TrueType".equals( type.getStringValue() ) && (encoding != null || !isSymbolic()) ) {
            setEncoding( new PDFFontEncoding( baseName, encoding ) );
        }
        // /FontFile2 is preferred; /FontFile3 is read only when there is no /FontFile2.
        PDFObject file = descriptor == null ? null : descriptor.getFontFile2();
        if( file == null && descriptor != null ) {
            file = descriptor.getFontFile3();
        }
        // Without font data the font stays unembedded and draws with getGlyphFromJavaFont.
        IDataBuffer data = file == null ? null : file.getStreamBuffer( null, decryptor );
        if( data != null ) {
            try {
                readFont( TrueTypeFont.parseFont( data ) );
            } catch( IOException e ) {
                // An unreadable program only logs; trueTypeFont stays null, as for a font that is
                // not embedded.
                PDFParser.LOGGER.warn( "Embedded font of " + baseName + " can't be read: " + e.getMessage() );
            }
        }
    }

    /**
     * Take the tables of the font program that the glyph look-up needs.
     * @param font the font program
     */
    private void readFont( TrueTypeFont font ) {
        HeadTable head = font.getTable( "head" );
        MaxpTable maxp = font.getTable( "maxp" );
        trueTypeFont = font;
        glyphs = font.getTable( "glyf" );
        post = font.getTable( "post" );
        // A unitsPerEm of zero or below would make the outline scale infinite, so 1000 is used
        // instead.
        unitsPerEm = head.getUnitsPerEm() > 0 ? head.getUnitsPerEm() : 1000;
        // Read unsigned so that fonts with up to 65535 glyphs keep a positive count.
        numGlyphs = maxp.getNumGlyphsUnsigned();
        CmapTable cmap = font.getTable( "cmap" );
        if( cmap != null ) {
            unicodeCmap = cmap.getCMap( (short)3, (short)1 );
            // Without a (3,1) cmap, the first Unicode-platform cmap of encodings 0 to 4 takes its
            // place.
            for( short encoding = 0; unicodeCmap == null && encoding <= 4; encoding++ ) {
                unicodeCmap = cmap.getCMap( (short)0, encoding );
            }
            symbolCmap = cmap.getCMap( (short)3, (short)0 );
            macCmap = cmap.getCMap( (short)1, (short)0 );
        }
    }

    /**
     * Get the embedded font program.
     * @return the font program, null if the font is not embedded
     */
    public TrueTypeFont getTrueTypeFont() {
        return trueTypeFont;
    }

    /**
     * Get the font program that draws the glyphs.
     * @return the embedded font program, null if the glyphs come from an installed Java font
     */
    public Object getNativeFont() {
        return trueTypeFont;
    }

    /**
     * Set the ToUnicode map.
     * @param map the map
     */
    public void setUnicodeMap( PDFFontToUnicodeMap map ) {
        setUnicodeMapping( map );
    }

    @Override
    protected GeneralPath getOutline( String name, float width ) {
        Character unicode = AdobeCharNames.getCharBasedOnAdobeName( name );
        // Glyph 0 (.notdef) counts as no glyph here and in the code look-up below.
        int glyph = unicode != null && unicodeCmap != null ? unicodeCmap.map( unicode ) : 0;
        if( glyph == 0 && post != null ) {
            // A name missing from 'post' gives a negative id, which becomes 0, meaning no glyph.
            glyph = Math.max( post.getGlyphId( name ), 0 );
        }
        return glyph == 0 ? null : getOutline( glyph, width );
    }

    @Override
    protected GeneralPath getOutline( char code, float width ) {
        int glyph = 0;
        if( !isSymbolic() && unicodeCmap != null ) {
            // Without an encoding the code itself is taken as the Unicode character.
            Character unicode = getEncoding() != null ? getEncoding().getCharFromEncoding( code ) : Character.valueOf( code );
            glyph = unicode != null ? unicodeCmap.map( unicode ) : 0;
        }
        // high takes 0, 0xF000, 0xF100 and 0xF200; code 0x41 tries 0x0041, 0xF041, 0xF141 and
        // 0xF241, stopping at the first glyph found.
        for( int high = 0; glyph == 0 && symbolCmap != null && high <= 0xF200; high += high == 0 ? 0xF000 : 0x100 ) {
            glyph = symbolCmap.map( (char)(high + code) );
        }
        if( glyph == 0 && macCmap != null ) {
            glyph = macCmap.map( code );
        }
        // A symbolic font found in neither the (3,0) nor the (1,0) cmap still tries the code as
        // Unicode.
        if( glyph == 0 && unicodeCmap != null && isSymbolic() ) {
            glyph = unicodeCmap.map( code );
        }
        return glyph == 0 ? null : getOutline( glyph, width );
    }

    /**
     * Get the outline of a glyph of the embedded font program.
     * @param glyphId the glyph id
     * @param width the width of the glyph in text space, not used: the outline keeps the glyph's own size
     * @return the outline in text space units (one unit is the em), y upwards; empty for a glyph without contours,
     *         null if the font has no such glyph
     */
    public GeneralPath getOutline( int glyphId, float width ) {
        // Glyph 0 passes this check; only ids outside the 'maxp' count give null.
        if( glyphs == null || glyphId < 0 || glyphId >= numGlyphs ) {
            return null;
        }
        Glyf glyph = glyphs.getGlyph( glyphId );
        // A glyph without contours gives an empty path, not null, so callers can tell it from a
        // missing glyph.
        GeneralPath path = glyph == null ? new GeneralPath() : glyph.getOutline( glyphs );
        // With 2048 units per em, a point at x 1024 ends at 0.5.
        path.transform( AffineTransform.getScaleInstance( 1 / unitsPerEm, 1 / unitsPerEm ) );
        return path;
    }

    /**
     * Get the outline of a code from the installed Java font of the font's name (or a sans serif font), for a font
     * that is not embedded.
     * @param src the code
     * @param isTwoByteChars true if the code is a two-byte code
     * @return the outline of the Unicode character of the code in text space units, y upwards; null if the Java font
     *         has no glyph for it
     */
    public GeneralPath getGlyphFromJavaFont( char src, boolean isTwoByteChars ) {
        char unicode = mapCharacter( src, false );
        if( javaFont == null ) {
            // A subset prefix such as "ABCDEF+" is cut off; without '+', indexOf gives -1 and the
            // whole name is kept.
            String name = getBaseFont().substring( getBaseFont().indexOf( '+' ) + 1 );
            javaFont = TTFBasedFont.getAWTFontBasedOnPhysicalFont( new Font( name, getStyle(), 1 ), name, getStyle(), 1 );
            // If no installed font matches, sans serif draws the glyph.
            javaFont = javaFont != null ? javaFont : new Font( Font.SANS_SERIF, getStyle(), 1 );
        }
        if( !javaFont.canDisplay( unicode ) ) {
            return null;
        }
        // Java glyph space grows y downwards; the flip makes y point upwards as in PDF text space.
        return new GeneralPath( AffineTransform.getScaleInstance( 1, -1 ).createTransformedShape(
                        javaFont.createGlyphVector( FRC, new char[] { unicode } ).getOutline() ) );
    }

    /**
     * Get the Unicode characters of the glyphs: from the Unicode cmap of the embedded font program, and for the glyphs
     * that it does not map from the glyph names of the 'post' table.
     * @return the characters by glyph id, null if the font is not embedded
     */
    public synchronized Map<Character, Character> getGlyphToUnicodeMap() {
        // Built once and cached; synchronized so that concurrent callers don't build two maps.
        if( glyphToUnicode == null && trueTypeFont != null ) {
            glyphToUnicode = new HashMap<>();
            // Counting down makes the lowest code that maps to a glyph the last one put, so it
            // wins; code 0 and 0xFFFF are never tried.
            for( int code = 0xFFFE; unicodeCmap != null && code > 0; code-- ) { // the lowest code wins
                int glyph = unicodeCmap.map( (char)code );
                if( glyph > 0 ) {
                    glyphToUnicode.put( (char)glyph, (char)code );
                }
            }
            // The names of 'post' only fill glyphs the cmap left out (putIfAbsent); ids stop at
            // 0xFFFF because the keys are chars.
            for( int glyph = 1; post != null && glyph < numGlyphs && glyph <= 0xFFFF; glyph++ ) {
                String name = post.getGlyphName( glyph );
                Character unicode = name != null ? AdobeCharNames.getCharBasedOnAdobeName( name ) : null;
                if( unicode != null ) {
                    glyphToUnicode.putIfAbsent( (char)glyph, unicode );
                }
            }
        }
        return glyphToUnicode;
    }

    /**
     * Get the last glyph that has a Unicode character (see {@link #getGlyphToUnicodeMap()}); for a CID font with the
     * identity CIDToGIDMap the last CID with one.
     * @return the glyph id, -1 if there is none
     */
    public int getLastCodeFromCMap() {
        Map<Character, Character> map = getGlyphToUnicodeMap();
        // -1 both for a font that is not embedded and for one with no mapped glyph.
        return map == null || map.isEmpty() ? -1 : map.keySet().stream().mapToInt( Character::charValue ).max().getAsInt();
    }
}
