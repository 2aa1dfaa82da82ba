package com.inet.pdfview.font;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.error.PDFParseException;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A font that is not embedded: one of the standard 14 fonts, or another font drawn with a standard face. The outlines
 * come from an installed face of the same kind (sans, serif or monospaced in the font's style; Symbol and
 * ZapfDingbats through their encodings to Unicode), placed with the font's /Widths or else the widths of the standard
 * 14 fonts.
 */
public class BuiltinFont extends OutlineFont {

    /** The installed families for each kind of face, the best first; the logical family last */
    private static final String[][]                   FAMILIES  = {
                    { "Liberation Sans", "Nimbus Sans", "Nimbus Sans L", "Arial", "Helvetica", "DejaVu Sans", Font.SANS_SERIF },
                    { "Liberation Serif", "Nimbus Roman", "Nimbus Roman No9 L", "Times New Roman", "DejaVu Serif", Font.SERIF },
                    { "Liberation Mono", "Nimbus Mono PS", "Nimbus Mono L", "Courier New", "DejaVu Sans Mono", Font.MONOSPACED },
                    { "DejaVu Sans", "Symbola", "Noto Sans Symbols", Font.SANS_SERIF } };

    /**
     * This uses the identity transform with fractional metrics, so advances are not rounded to
     * whole pixels.
     */
    private static final FontRenderContext            FRC       = new FontRenderContext( null, false, true );

    /** The size of the faces: outlines come in fixed point pixels, fine enough at this size, and are scaled to 1 */
    private static final int                          SIZE      = 1000;

    /** The advance widths of the standard 14 fonts by font name and glyph name, in 1/1000 em */
    private static final Map<String, Map<String, Integer>> WIDTHS = new HashMap<>();

    static {
        String[] names = null;
        // A line starting with "@" names the glyph columns for the lines after it. Every other
        // line is a font name followed by its widths in those columns, with "-" for a glyph it
        // lacks. The first line must be an "@" line.
        for( String[] line : FontSupport.readResource( "widths.txt" ) ) {
            if( line[0].equals( "@" ) ) {
                names = line;
                continue;
            }
            Map<String, Integer> widths = new HashMap<>();
            for( int i = 1; i < line.length; i++ ) {
                if( !line[i].equals( "-" ) ) {
                    widths.put( names[i], Integer.valueOf( line[i] ) );
                }
            }
            WIDTHS.put( line[0], widths );
        }
    }

    private static List<String>        installed;

    /** The face for the characters that the font's face lacks */
    private static Font                fallback;

    private final Font                 face;

    private final Map<String, Integer> standardWidths;

    private final boolean              hasWidths;

    /**
     * Creates a font that is not embedded.
     *
     * @param baseFont the /BaseFont name
     * @param fontObj the font dictionary
     * @param descriptor the font descriptor
     * @param toUnicode the ToUnicode map, can be null
     * @param encoding the name of the /Encoding, can be null
     * @param cid true if the codes are CIDs (a CID font or a Type0 font), which have no simple font encoding
     * @throws PDFParseException if the font dictionary can't be read
     */
    public BuiltinFont( String baseFont, PDFObject fontObj, PDFFontDescriptor descriptor, PDFFontToUnicodeMap toUnicode,
                        String encoding, boolean cid ) throws PDFParseException {
        super( baseFont, fontObj, descriptor, encoding );
        setUnicodeMapping( toUnicode );
        // CID codes get no simple encoding, so getWidth falls back to the face for them.
        if( !cid ) {
            setEncoding( new PDFFontEncoding( baseFont, fontObj.getDictRef( "Encoding" ) ) );
        }
        // Only the presence of /Widths is checked. When it is present, all widths come from it.
        hasWidths = fontObj.getDictRef( "Widths" ) != null;
        String standard = getStandardName( baseFont );
        standardWidths = WIDTHS.get( standard );
        // The kind indexes FAMILIES: 0 sans, 1 serif, 2 monospaced, 3 symbols.
        int kind;
        if( standard == null ) {
            // With no descriptor the flags are 0, which selects sans. Fixed pitch wins over serif.
            int flags = descriptor == null ? 0 : descriptor.getFlags();
            kind = (flags & PDFFontDescriptor.FIXED_PITCH) != 0 ? 2 : (flags & PDFFontDescriptor.SERIF) != 0 ? 1 : 0;
        } else {
            // Symbol and ZapfDingbats fall through to the symbol families.
            kind = standard.startsWith( "Times" ) ? 1 : standard.startsWith( "Courier" ) ? 2 : standard.startsWith( "Helvetica" ) ? 0 : 3;
        }
        // The installed list and the fallback are shared static state that is filled lazily.
        synchronized( FAMILIES ) {
            // Symbol faces are always plain, because a bold or italic style would not match the
            // symbol families.
            face = new Font( findFamily( FAMILIES[kind] ), kind == 3 ? Font.PLAIN : getStyle(), SIZE );
            if( fallback == null ) {
                fallback = new Font( findFamily( FAMILIES[3] ), Font.PLAIN, SIZE );
            }
        }
    }

    /**
     * Returns the name of the standard 14 font that a font name stands for: the names themselves, with a subset
     * prefix, and their common aliases (Arial, TimesNewRoman, CourierNew with ",Bold"-like or "-BoldMT"-like styles).
     *
     * @param baseFont the /BaseFont name
     * @return the standard name, null if the font is none of the 14
     */
    static String getStandardName( String baseFont ) {
        // Without a '+', indexOf gives -1 and the whole name is kept. Example: "ABCDEF+Arial,Bold"
        // becomes "Arial,Bold", which maps to "Helvetica-Bold".
        String name = baseFont.substring( baseFont.indexOf( '+' ) + 1 );
        // These are checked before the style words, because they have no styled variants.
        if( name.startsWith( "Symbol" ) ) {
            return "Symbol";
        }
        if( name.startsWith( "ZapfDingbats" ) ) {
            return "ZapfDingbats";
        }
        boolean bold = name.contains( "Bold" );
        boolean italic = name.contains( "Italic" ) || name.contains( "Oblique" );
        if( name.startsWith( "Times" ) ) {
            return "Times-" + (bold ? italic ? "BoldItalic" : "Bold" : italic ? "Italic" : "Roman");
        }
        String family = name.startsWith( "Courier" ) ? "Courier" : name.startsWith( "Helvetica" ) || name.startsWith( "Arial" ) ? "Helvetica" : null;
        if( family == null ) {
            return null;
        }
        // Example: "Arial-BoldItalicMT" becomes "Helvetica-BoldOblique", and "CourierNew" becomes
        // "Courier".
        return bold || italic ? family + "-" + (bold ? "Bold" : "") + (italic ? "Oblique" : "") : family;
    }

    /**
     * Returns the first installed family of a list, the last (a logical family) if none is installed. Call it
     * synchronized on FAMILIES.
     */
    private static String findFamily( String[] families ) {
        // The family list is read once per JVM, so fonts installed later are not seen.
        if( installed == null ) {
            installed = Arrays.asList( GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames() );
        }
        for( String family : families ) {
            if( installed.contains( family ) ) {
                return family;
            }
        }
        return families[families.length - 1];
    }

    /**
     * Returns the width of a code: from /Widths if the font has them, else the standard width of its glyph, else the
     * width of the installed face.
     */
    @Override
    public float getWidth( char code, String glyphName ) {
        if( hasWidths ) {
            return super.getWidth( code, glyphName );
        }
        // Without a glyph name, the name comes from the encoding, if there is one.
        String name = glyphName != null || getEncoding() == null ? glyphName : getEncoding().getName( code );
        Integer width = standardWidths != null && name != null ? standardWidths.get( name ) : null;
        if( width != null ) {
            // Example: a standard width of 556 gives 0.556.
            return width / 1000f;
        }
        char unicode = mapCharacter( code, false );
        Font font = getFace( unicode );
        // A character that neither face can draw has width 0.
        return font == null ? 0 : font.createGlyphVector( FRC, new char[] { unicode } ).getGlyphMetrics( 0 ).getAdvanceX() / SIZE;
    }

    @Override
    protected GeneralPath getOutline( String name, float width ) {
        Character unicode = AdobeCharNames.getCharBasedOnAdobeName( name );
        return unicode == null ? null : getOutlineOfChar( unicode, width );
    }

    @Override
    protected GeneralPath getOutline( char code, float width ) {
        return getOutlineOfChar( mapCharacter( code, false ), width );
    }

    /**
     * Returns the face that draws a character: the font's face, else the fallback face; null if neither has it.
     */
    private Font getFace( char unicode ) {
        return face.canDisplay( unicode ) ? face : fallback.canDisplay( unicode ) ? fallback : null;
    }

    /**
     * Returns the outline of a character in the installed face, y up, narrowed to the width if it is wider, else centered in it.
     */
    private GeneralPath getOutlineOfChar( char unicode, float width ) {
        Font font = getFace( unicode );
        if( font == null ) {
            return null;
        }
        GlyphVector vector = font.createGlyphVector( FRC, new char[] { unicode } );
        float advance = vector.getGlyphMetrics( 0 ).getAdvanceX() / SIZE;
        AffineTransform at = new AffineTransform();
        // Example: for a width of 0.6 and an advance of 0.5, the glyph shifts right by 0.05. For a
        // width of 0.4, it is scaled by 0.8. A width of 0 or less keeps the natural advance.
        if( width > advance ) {
            at.translate( (width - advance) / 2, 0 );
        } else if( width > 0 ) {
            at.scale( width / advance, 1 );
        }
        // This is applied to the points first, so the steps above work in em units. The negative y
        // turns Java2D's downward y axis into PDF's upward one.
        at.scale( 1.0 / SIZE, -1.0 / SIZE );
        return new GeneralPath( at.createTransformedShape( vector.getOutline() ) );
    }
}
