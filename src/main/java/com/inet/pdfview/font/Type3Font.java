package com.inet.pdfview.font;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.PDFPage;
import com.inet.pdfview.PDFParser;
import com.inet.pdfview.command.PDFCmd;
import com.inet.pdfview.command.PDFFillPaintCmd;
import com.inet.pdfview.command.PDFImageCmd;
import com.inet.pdfview.command.PDFShapeCmd;
import com.inet.pdfview.command.PDFStrokePaintCmd;
import com.inet.pdfview.error.PDFParseException;

import java.awt.Font;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Type 3 font: its glyphs are content streams (/CharProcs) in glyph space, which /FontMatrix maps to text space. The
 * content parser turns a glyph procedure into commands; those of a glyph that starts with d1 (uncoloured) lose their
 * colour commands so that they draw with the current colour, a glyph with d0 keeps its own colours; shapes and images
 * in glyphs are marked as such. The text is drawn by these commands, not by a Java font.
 */
public class Type3Font extends PDFFont {

    /**
     * The first d0 or d1 that stands as a word in the procedure decides whether the glyph is
     * coloured (d0) or uncoloured (d1).
     */
    private static final Pattern           FIRST_OPERATOR = Pattern.compile( "\\bd([01])\\b" );

    private final AffineTransform          fontMatrix;

    private final Rectangle2D              bbox;

    private final Map<String, PDFObject>   charProcs;

    private final Map<String, PDFObject>   resources;

    private final PDFObject                fontObj;

    private final int                      firstChar;

    private final double[]                 widths;

    private final Map<String, List<PDFCmd>> glyphs         = new HashMap<>();

    private double                         measuredHeight;

    /**
     * Creates a Type 3 font.
     *
     * @param baseFont the name of the font
     * @param fontObj the font dictionary
     * @param descriptor the font descriptor, can be null
     * @param resources the resources of the content that uses the font, for glyph procedures if the font has no
     *            /Resources; can be null
     * @param toUnicode the ToUnicode map, can be null
     * @throws PDFParseException if the font dictionary can't be read
     */
    public Type3Font( String baseFont, PDFObject fontObj, PDFFontDescriptor descriptor, Map<String, PDFObject> resources,
                      PDFFontToUnicodeMap toUnicode ) throws PDFParseException {
        super( baseFont, descriptor, null );
        this.fontObj = fontObj;
        setUnicodeMapping( toUnicode );
        setEncoding( new PDFFontEncoding( baseFont, fontObj.getDictRef( "Encoding" ) ) );
        double[] m = getNumbers( fontObj.getDictRef( "FontMatrix" ) );
        // Without a six-number /FontMatrix, 1000 glyph units make one em; for example, a width of
        // 500 becomes 0.5 in text space.
        fontMatrix = m.length == 6 ? new AffineTransform( m ) : new AffineTransform( 0.001, 0, 0, 0.001, 0, 0 );
        double[] b = getNumbers( fontObj.getDictRef( "FontBBox" ) );
        // Corners are put in order, so [0 10 100 -20] gives x 0, y -20, width 100, height 30; a
        // box with no extent in either direction gives null.
        bbox = b.length == 4 && (b[2] != b[0] || b[3] != b[1]) ? new Rectangle2D.Double( Math.min( b[0], b[2] ), Math.min( b[1], b[3] ),
                        Math.abs( b[2] - b[0] ), Math.abs( b[3] - b[1] ) ) : null;
        PDFObject procs = fontObj.getDictRef( "CharProcs" );
        charProcs = procs != null ? procs.getDictionary() : new HashMap<>();
        PDFObject res = fontObj.getDictRef( "Resources" );
        // The font's own /Resources take precedence over those of the content that uses the font.
        this.resources = res != null ? res.getDictionary() : resources;
        PDFObject first = fontObj.getDictRef( "FirstChar" );
        // Without /FirstChar, the first entry of /Widths belongs to code 0.
        firstChar = first != null ? first.getIntValue() : 0;
        widths = getNumbers( fontObj.getDictRef( "Widths" ) );
    }

    /**
     * Returns the numbers of an array.
     */
    private static double[] getNumbers( PDFObject array ) throws PDFParseException {
        // Anything that is not an array gives an empty result, so callers check the length instead
        // of null.
        PDFObject[] items = array != null && array.getType() == PDFObject.ARRAY ? array.getArray() : new PDFObject[0];
        double[] numbers = new double[items.length];
        for( int i = 0; i < items.length; i++ ) {
            numbers[i] = items[i].getDoubleValue();
        }
        return numbers;
    }

    /**
     * @return the /FontMatrix: glyph space to text space
     */
    public AffineTransform getFontMatrix() {
        return fontMatrix;
    }

    /**
     * @return the /FontBBox in glyph space, null if the font has none or an empty one
     */
    public Rectangle2D getBbox() {
        return bbox;
    }

    /**
     * @return the height of the /FontBBox in glyph space, 0 without one
     */
    public int getDesignHeight() {
        return bbox == null ? 0 : (int)Math.round( bbox.getHeight() );
    }

    /**
     * @return the height in glyph space of all glyphs together, as their procedures fill and stroke; at least 1
     */
    public synchronized double getMeasuredHeight() {
        // 0 marks "not measured yet"; the result is never below 1, so the glyphs are measured only
        // once.
        if( measuredHeight == 0 ) {
            Rectangle2D bounds = null;
            for( String name : charProcs.keySet() ) {
                for( PDFCmd cmd : getGlyphCommands( name ) ) {
                    // Only filled or stroked paths count; images and other commands do not change
                    // the height.
                    if( cmd instanceof PDFShapeCmd shape && shape.getPath() != null ) {
                        Rectangle2D shapeBounds = shape.getPath().getBounds2D();
                        bounds = bounds == null ? shapeBounds : bounds.createUnion( shapeBounds );
                    }
                }
            }
            measuredHeight = Math.max( 1, bounds == null ? 0 : bounds.getHeight() );
        }
        return measuredHeight;
    }

    /**
     * Returns the drawing commands of the glyph procedure of a code, in glyph space. A glyph that starts with d1 has
     * no colour commands.
     *
     * @param code the character code
     * @return the commands, empty if the code has no glyph procedure
     */
    public List<PDFCmd> getGlyphCommands( char code ) {
        String name = getEncoding().getName( code );
        // A code without a glyph name gets a new empty list and is not cached.
        return name == null ? new ArrayList<>() : getGlyphCommands( name );
    }

    /**
     * Returns the drawing commands of a glyph procedure, parsed at the first call.
     */
    private synchronized List<PDFCmd> getGlyphCommands( String name ) {
        // Each name is parsed once and its list is cached, even when empty or when parsing failed.
        // The lock is the font itself, the same one getMeasuredHeight holds.
        return glyphs.computeIfAbsent( name, key -> {
            List<PDFCmd> cmds = new ArrayList<>();
            PDFObject proc = charProcs.get( key );
            try {
                byte[] content = proc != null ? proc.getStream() : null;
                if( content == null ) {
                    return cmds;
                }
                // A page of its own collects the commands of this one procedure.
                PDFPage page = new PDFPage( new Rectangle2D.Double(), 0 );
                new PDFParser( page, content, resources, getCacheAccess(), fontObj.getOwner() ).go( true );
                Matcher matcher = FIRST_OPERATOR.matcher( new String( content, StandardCharsets.ISO_8859_1 ) );
                // A procedure with neither d0 nor d1 counts as coloured and keeps its colour
                // commands.
                boolean uncoloured = matcher.find() && matcher.group( 1 ).equals( "1" );
                for( int i = 0; i < page.getCommandCount(); i++ ) {
                    PDFCmd cmd = page.getCommand( i );
                    if( cmd instanceof PDFImageCmd image ) {
                        // Images and shapes are created again with the flag that marks them as
                        // glyph content.
                        cmds.add( new PDFImageCmd( image.getImage(), true ) );
                    } else if( cmd instanceof PDFShapeCmd shape ) {
                        cmds.add( new PDFShapeCmd( shape.getPath(), shape.getClipPath(), shape.getStyle(), true, -1 ) );
                    } else if( !uncoloured || !(cmd instanceof PDFFillPaintCmd || cmd instanceof PDFStrokePaintCmd) ) {
                        cmds.add( cmd );
                    }
                }
            } catch( PDFParseException ex ) {
                // A failed parse leaves the list empty; it stays cached, so the glyph draws
                // nothing and the warning is logged once per name.
                PDFParser.LOGGER.warn( "Glyph " + key + " of Type 3 font " + getBaseFont() + " can't be read: " + ex.getMessage() );
            }
            return cmds;
        } );
    }

    /**
     * Returns the glyph of a code: no outline (the glyph procedure draws it), its /Widths advance in text space.
     */
    @Override
    public PDFGlyph getGlyph( char src, String name, boolean isTwoByteChar ) {
        // Codes below /FirstChar or beyond the end of /Widths get an advance of 0.
        int index = src - firstChar;
        double width = index >= 0 && index < widths.length ? widths[index] : 0;
        // deltaTransform ignores the translation of the /FontMatrix; a width of 500 with the
        // default matrix gives the advance (0.5, 0).
        Point2D advance = fontMatrix.deltaTransform( new Point2D.Double( width, 0 ), null );
        return new PDFGlyph( src, name, new GeneralPath(), new Point2D.Float( (float)advance.getX(), (float)advance.getY() ) );
    }

    /**
     * @return null: the glyph procedures draw the text
     */
    @Override
    public Font getAWTFont() {
        return null;
    }

    /**
     * A Type 3 font whose glyph advances are divided by a scale, for a font size multiplied by it.
     */
    public static class Type3FontScaled extends PDFFont {

        private final Type3Font font;

        private final double    scale;

        /**
         * Creates a scaled view of a Type 3 font.
         *
         * @param font the font
         * @param scale the factor of the font size
         */
        public Type3FontScaled( Type3Font font, double scale ) {
            // Encoding, Unicode map, subtype and cache come from the wrapped font, so codes map
            // the same way.
            super( font.getBaseFont(), font.getDescriptor(), font.getEncodingType() );
            this.font = font;
            this.scale = scale;
            setEncoding( font.getEncoding() );
            setUnicodeMapping( font.getUnicodeMapping() );
            setSubtype( font.getSubtype() );
            setCacheAccess( font.getCacheAccess() );
        }

        @Override
        public PDFGlyph getGlyph( char src, String name, boolean isTwoByteChar ) {
            PDFGlyph glyph = font.getGlyph( src, name, isTwoByteChar );
            Point2D advance = glyph.getAdvance();
            // The outline is kept and only the advance is divided; for example, scale 2 turns 0.5
            // into 0.25, which gives the same distance at twice the font size.
            return new PDFGlyph( src, name, glyph.getShape(), new Point2D.Float( (float)(advance.getX() / scale), (float)(advance.getY() / scale) ) );
        }

        @Override
        public Font getAWTFont() {
            return null;
        }
    }
}
