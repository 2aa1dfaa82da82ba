package com.inet.pdfview;

import com.inet.pdfview.command.PDFDrawTextCmd;
import com.inet.pdfview.command.PDFDrawTextCmds;
import com.inet.pdfview.command.PDFShapeCmd;
import com.inet.pdfview.error.PDFParseException;
import com.inet.pdfview.font.PDFCMap;
import com.inet.pdfview.font.PDFFont;
import com.inet.pdfview.font.PDFGlyph;
import com.inet.pdfview.font.Type0Font;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.List;

/**
 * The text state of the content parser (ISO 32000 9.3): character and word spacing, horizontal scaling, leading,
 * font and size, rendering mode and rise, and within BT … ET the text matrix and the text line matrix. It turns the
 * text-showing operators into text commands.
 */
public class PDFTextFormat {

    /** {@link #getMode()} bit: the glyphs are stroked */
    public static final int STROKE      = 1;

    /** {@link #getMode()} bit: the glyphs are filled */
    public static final int FILL        = 2;

    private float           charSpacing;

    private float           wordSpacing;

    /**
     * Stored as a fraction, so Tz 100 is 1.
     */
    private float           horizontalScaling = 1;

    private float           leading;

    private PDFFont         font;

    private float           fontSize;

    private int             renderMode;

    private float           rise;

    private AffineTransform textMatrix  = new AffineTransform();

    private AffineTransform lineMatrix  = new AffineTransform();

    /** The glyph outlines of the clip rendering modes since BT, in user space; null if none */
    private GeneralPath     clip;

    /**
     * Creates a copy of the state, for a text command.
     */
    PDFTextFormat copy() {
        // The matrices are copied so that later Td, Tm or glyph advances don't move a command's
        // saved start. The font is shared. The clip is not copied.
        PDFTextFormat copy = new PDFTextFormat();
        copy.charSpacing = charSpacing;
        copy.wordSpacing = wordSpacing;
        copy.horizontalScaling = horizontalScaling;
        copy.leading = leading;
        copy.font = font;
        copy.fontSize = fontSize;
        copy.renderMode = renderMode;
        copy.rise = rise;
        copy.textMatrix = new AffineTransform( textMatrix );
        copy.lineMatrix = new AffineTransform( lineMatrix );
        return copy;
    }

    /**
     * Tells whether a character is white space that Java does not draw with the glyph of a font, so that a generated
     * font can't map a glyph to it. The plain space is drawn and is no such character.
     *
     * @param ch the character
     * @return true if it is
     */
    public static boolean isWhiteSpaceChar( char ch ) {
        return ch != ' ' && Character.isWhitespace( ch );
    }

    /**
     * BT: starts a text object.
     */
    public void begin() {
        // Both matrices start as identity at every BT, and clip outlines from an earlier text
        // object are dropped.
        textMatrix = new AffineTransform();
        lineMatrix = new AffineTransform();
        clip = null;
    }

    /**
     * ET: ends a text object.
     *
     * @return the glyph outlines to add to the clip (rendering modes 4 to 7), in user space; null if none
     */
    public GeneralPath end() {
        // The clip is handed out once and then cleared.
        GeneralPath result = clip;
        clip = null;
        return result;
    }

    /**
     * @param charSpacing Tc, in unscaled text space units
     */
    public void setCharSpacing( float charSpacing ) {
        this.charSpacing = charSpacing;
    }

    /**
     * @param wordSpacing Tw, in unscaled text space units
     */
    public void setWordSpacing( float wordSpacing ) {
        this.wordSpacing = wordSpacing;
    }

    /**
     * @param percent Tz, the horizontal scaling in percent
     */
    public void setHorizontalScaling( float percent ) {
        // For example, 50 percent becomes 0.5.
        horizontalScaling = percent / 100;
    }

    /**
     * @param leading TL, in unscaled text space units
     */
    public void setLeading( float leading ) {
        this.leading = leading;
    }

    /**
     * Tf: sets the font and its size.
     *
     * @param font the font
     * @param fontSize the size
     */
    public void setFont( PDFFont font, float fontSize ) {
        this.font = font;
        this.fontSize = fontSize;
    }

    /**
     * @param renderMode Tr, 0 to 7
     */
    public void setRenderMode( int renderMode ) {
        this.renderMode = renderMode;
    }

    /**
     * @param rise Ts, in unscaled text space units
     */
    public void setRise( float rise ) {
        this.rise = rise;
    }

    /**
     * Td: moves to the start of the next line, offset from the start of the current line.
     *
     * @param tx the horizontal offset
     * @param ty the vertical offset
     */
    public void moveLine( float tx, float ty ) {
        // The offset is applied in line-matrix space, so it is scaled and rotated by the current
        // line matrix. The text matrix restarts at the new line and loses any glyph advance.
        lineMatrix.translate( tx, ty );
        textMatrix = new AffineTransform( lineMatrix );
    }

    /**
     * T*: moves to the start of the next line, by the leading.
     */
    public void nextLine() {
        // With a leading of 12, this moves by (0, -12), which is downward in text space.
        moveLine( 0, -leading );
    }

    /**
     * Tm: sets the text matrix and the text line matrix.
     *
     * @param matrix the six numbers a b c d e f
     */
    public void setMatrix( double[] matrix ) {
        // Two separate instances, so glyph advances on the text matrix leave the line matrix
        // unchanged.
        textMatrix = new AffineTransform( matrix );
        lineMatrix = new AffineTransform( matrix );
    }

    /**
     * Tj, TJ, ' and ": shows strings and adds their commands to the page: the text (drawn if the rendering mode
     * fills it), the glyph outlines to stroke, and the outlines to clip with at ET. Moves the text matrix by the
     * glyph widths, the spacing and the numbers between the strings (in thousandths of text space).
     *
     * @param items the strings and numbers of TJ, or the one string of the other operators
     * @param page the page to add the commands to
     * @param listener the listener of the file, can be null
     * @throws PDFParseException if an operand can't be read
     */
    public void showText( PDFObject[] items, PDFPage page, ParserListener listener ) throws PDFParseException {
        // Before any Tf, the text is dropped and the text matrix does not move.
        if( font == null ) {
            return;
        }
        boolean twoByte = font.getSubtype() == PDFFont.Subtype.Type0;
        boolean fill = (getMode() & FILL) != 0;
        boolean stroke = (getMode() & STROKE) != 0;
        // Outlines are collected only for stroking or for the clip modes 4 to 7.
        GeneralPath outlines = stroke || renderMode >= 4 ? new GeneralPath() : null;
        PDFDrawTextCmds commands = new PDFDrawTextCmds();
        double kerning = 0;
        for( PDFObject item : items ) {
            if( item.getType() == PDFObject.NUMBER ) {
                // TJ numbers are thousandths of text space and are subtracted. For example, 100 at
                // size 10 and scaling 1 moves -1.0. The offset also accumulates as kerning for the
                // next string's first glyph.
                double offset = -item.getDoubleValue() / 1000 * fontSize * horizontalScaling;
                textMatrix.translate( offset, 0 );
                kerning += offset;
                continue;
            }
            byte[] bytes = item.getBytes();
            if( bytes == null ) {
                continue;
            }
            StringBuilder codes = new StringBuilder();
            PDFCMap cmap = font instanceof Type0Font ? ((Type0Font)font).getCMap() : null;
            for( int i = 0; i < bytes.length; ) {
                // A Type0 CMap decides each code's length. Otherwise codes are 2 bytes for Type0
                // and 1 byte for other fonts. The end is clipped, so a short last code takes the
                // remaining bytes.
                int end = Math.min( bytes.length, i + (cmap != null ? cmap.getCodeLength( bytes, i ) : twoByte ? 2 : 1) );
                int code = 0;
                for( ; i < end; i++ ) {
                    // Big-endian: bytes 0x01 0x02 give 0x0102 = 258.
                    code = code << 8 | bytes[i] & 0xFF;
                }
                codes.append( (char)code );
            }
            // The state is copied before the advances, so the command starts at the string's
            // origin.
            PDFTextFormat state = copy();
            double[] widths = new double[codes.length()];
            double[] kernings = new double[codes.length()];
            for( int i = 0; i < codes.length(); i++ ) {
                char code = codes.charAt( i );
                List<PDFGlyph> glyphs = font.getGlyphs( new TextWrapper( String.valueOf( code ), twoByte, null ) );
                PDFGlyph glyph = glyphs.isEmpty() ? null : glyphs.get( 0 );
                // The outline is placed by the text matrix and the glyph matrix, in user space
                // without the CTM.
                if( outlines != null && glyph != null && glyph.getShape() != null ) {
                    AffineTransform at = new AffineTransform( textMatrix );
                    at.concatenate( getGlyphMatrix() );
                    outlines.append( glyph.getShape().getPathIterator( at ), false );
                }
                // A missing glyph has width 0, but Tc and Tw still apply.
                double width = glyph == null ? 0 : glyph.getAdvance().getX() * fontSize;
                // Word spacing applies only to single-byte code 32. For example, advance 0.5, size
                // 10, Tc 1, Tw 2 and scaling 1 give (5 + 1 + 2) * 1 = 8.
                widths[i] = (width + charSpacing + (!twoByte && code == ' ' ? wordSpacing : 0)) * horizontalScaling;
                // Pending TJ kerning goes on the first code of the string only.
                kernings[i] = i == 0 ? kerning : 0;
                textMatrix.translate( widths[i], 0 );
            }
            kerning = 0;
            commands.addCommand( new PDFDrawTextCmd( state, new TextWrapper( codes.toString(), twoByte, listener ), twoByte, widths, kernings, fill ) );
        }
        // The command group is added even when no string produced a command.
        page.addCommand( commands );
        if( stroke ) {
            // Stroked outlines come as their own shape command after the text.
            page.addCommand( new PDFShapeCmd( outlines, PDFShapeCmd.STROKE, true, -1 ) );
        }
        // Modes 4 to 7 add to the clip that ET hands out. outlines is never null here.
        if( renderMode >= 4 ) {
            if( clip == null ) {
                clip = new GeneralPath();
            }
            clip.append( outlines, false );
        }
    }

    /**
     * @return the matrix from glyph space (1 = the font size) to text space: size, horizontal scaling and rise
     */
    public AffineTransform getGlyphMatrix() {
        // For example, size 12 at 50 percent gives (6, 0, 0, 12, 0, rise).
        return new AffineTransform( fontSize * horizontalScaling, 0, 0, fontSize, 0, rise );
    }

    /**
     * @return the text matrix
     */
    public AffineTransform getTransform() {
        // Returns the live matrix, not a copy.
        return textMatrix;
    }

    /**
     * @return the text rendering matrix without the CTM: from glyph space (1 = the font size) to user space
     */
    public AffineTransform getExtendedMatrix() {
        AffineTransform at = new AffineTransform( textMatrix );
        at.concatenate( getGlyphMatrix() );
        return at;
    }

    /**
     * @return the font, null before Tf
     */
    public PDFFont getFont() {
        return font;
    }

    /**
     * @return the font size
     */
    public float getFontSize() {
        return fontSize;
    }

    /**
     * @return Tc, in unscaled text space units
     */
    public float getCharSpacing() {
        return charSpacing;
    }

    /**
     * @return Tw, in unscaled text space units
     */
    public float getWordSpacing() {
        return wordSpacing;
    }

    /**
     * @return how the glyphs are painted: {@link #FILL}, {@link #STROKE}, both or neither (invisible or clip only)
     */
    public int getMode() {
        // Modes 4 to 7 paint like 0 to 3. Modes 3 and 7 paint nothing, and negative modes also
        // fall to 0.
        switch( renderMode % 4 ) {
            case 0:
                return FILL;
            case 1:
                return STROKE;
            case 2:
                return FILL | STROKE;
            default:
                return 0;
        }
    }

    /**
     * A text of a text command: the character codes (one char each) and the listener to tell about it.
     */
    public static class TextWrapper {

        private final String         text;

        private final boolean        twoByteChars;

        private final ParserListener listener;

        /**
         * Creates a text.
         *
         * @param text the character codes, one char each
         * @param twoByteChars true if the codes are two-byte codes
         * @param listener the listener of the file, can be null
         */
        public TextWrapper( String text, boolean twoByteChars, ParserListener listener ) {
            this.text = text;
            this.twoByteChars = twoByteChars;
            this.listener = listener;
        }

        /**
         * @return the character codes, one char each
         */
        public String getText() {
            return text;
        }

        /**
         * @return true if the codes are two-byte codes
         */
        public boolean isTwoByteChars() {
            return twoByteChars;
        }

        /**
         * @return the listener of the file, can be null
         */
        public ParserListener getListener() {
            return listener;
        }
    }
}
