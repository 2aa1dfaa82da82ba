package com.inet.pdfview.command;

import com.inet.pdfview.PDFParser;
import com.inet.pdfview.PDFRenderer;
import com.inet.pdfview.PDFTextFormat;
import com.inet.pdfview.ParserListener;
import com.inet.pdfview.font.CharCharMap;
import com.inet.pdfview.font.PDFFont;
import com.inet.pdfview.font.PDFFontToUnicodeMap;
import com.inet.pdfview.font.Type3Font;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * draw a string
 */
public class PDFDrawTextCmd extends PDFCmd {

    /**
     * The format of the text.
     */
    private PDFTextFormat textFormat;

    /**
     * The text to draw.
     */
    private String text;

    /**
     * The transformation parameter for the text, which are needed by task.
     */
    private AffineTransform textTransform;

    /**
     * The width of the chars
     */
    private double[] charWidths;

    /**
     * The interchar kerning width of the chars
     */
    private double[] kerning;

    /**
     * is a 2byte length
     */
    private boolean isTwoBytes;

    /**
     * String is already split into 2bytes per char
     */
    private boolean isAlreadyTwoBytePerChars;

    /**
     * rendering mode for the text
     */
    private boolean rendering;

    /**
     * parser listener of the text
     */
    private ParserListener listener;

    /**
     * 
     * @param textFormat
     * @param textWrapper
     * @param isTwoBytes true if the codes are two-byte codes
     * @param charWidths
     * @param kerning
     * @param rendering false to draw the text invisible
     */
    public PDFDrawTextCmd( PDFTextFormat textFormat, PDFTextFormat.TextWrapper textWrapper, boolean isTwoBytes, double[] charWidths, double[] kerning, boolean rendering ) {
        this.textFormat = textFormat;
        this.rendering = rendering;
        this.text = textWrapper.getText();
        this.isTwoBytes = isTwoBytes;
        // A copy, so later changes to the transform of the shared text format do not move this
        // command's text.
        textTransform = (AffineTransform)textFormat.getTransform().clone();
        this.charWidths = charWidths;
        this.kerning = kerning;
        this.isAlreadyTwoBytePerChars = textWrapper.isTwoByteChars();
        this.listener = textWrapper.getListener();
    }

    @Override
    public String toString() {
        PDFFont font = textFormat.getFont();
        return "DrawText{ text=" + font.decodeText( text, isAlreadyTwoBytePerChars, false ).content + ", font=" + textFormat.getFont() + " }";
    }

    /**
     * Draw the text
     * @param renderer the renderer to draw with
     */
    @Override
    public void execute( PDFRenderer renderer ) {
        PDFFont font = textFormat.getFont();
        // Type 3 glyphs are drawn from their glyph commands, so they need no AWT font and are
        // handled before that check.
        if( font instanceof Type3Font type3 ) {
            drawType3Glyphs( renderer, type3 );
            return;
        }
        if( font.getAWTFont() == null ) {
            return; // either it is not yet parsed or it should not be called with a rendering mode 3 - for a type 3 font
        }
        String decoded = font.decodeText( text, isAlreadyTwoBytePerChars, true ).content;
        // Invisible text still goes through drawString, but inside a saved state with fill and
        // stroke alpha 0. The pop restores the previous composites.
        if( !rendering ) {
            renderer.push();
            PDFCompositeCmd cmd = new PDFCompositeCmd( "drawText" );
            cmd.setAlphaFill( 0 );
            cmd.setAlphaStroke( 0 );
            cmd.execute( renderer );
        }
        // Spacing is divided by the font size, e.g. character spacing 2 at size 10 gives 0.2. Word
        // spacing is always 0 for two-byte codes.
        renderer.drawString( font, decoded, textFormat.getExtendedMatrix(), textFormat.getCharSpacing() / textFormat.getFontSize(), isTwoBytes ? 0 : (textFormat.getWordSpacing() / textFormat.getFontSize()), isVisible());
        if( !rendering ) {
            renderer.pop();
        }
    }

    /**
     * Draws the text of a Type 3 font (unless it is invisible): the commands of each glyph procedure, in a saved state,
     * with glyph space mapped by the font matrix, the font size, the rise and the text matrix at the glyph's position.
     */
    private void drawType3Glyphs( PDFRenderer renderer, Type3Font font ) {
        // Mode 0 has neither the FILL nor the STROKE bit set, so there is nothing to paint.
        if( !isVisible() || textFormat.getMode() == 0 ) {
            return;
        }
        double x = 0;
        for( int i = 0; i < text.length(); i++ ) {
            // A glyph point passes through the font matrix, the glyph matrix, the advance x and
            // then the text transform, in that order.
            AffineTransform at = new AffineTransform( textTransform );
            at.translate( x, 0 );
            at.concatenate( textFormat.getGlyphMatrix() );
            at.concatenate( font.getFontMatrix() );
            // Each glyph runs in its own saved state, so state changes from one glyph's commands
            // do not reach the next glyph or the caller.
            renderer.push();
            new PDFTransformCmd( at ).execute( renderer );
            for( PDFCmd cmd : font.getGlyphCommands( text.charAt( i ) ) ) {
                cmd.execute( renderer );
            }
            renderer.pop();
            // Requires at least one char width for each character of the text.
            x += charWidths[i];
        }
    }

    /**
     * Get a background text for the string content for copy and paste if the font provides a character encoding or even
     * is encoded itself (e.g. OpenType).
     * 
     * @param map the ToUnicode map, may be null
     * @param string to decode
     * @param bigendian currently not used
     * @param isAlreadyTwoByteChars true if the text has already be parsed to be a 2byte string
     * @param extraCharacters additional character map
     * @param font if not present then just the handling of the ToUnicode will be applied
     * @return decoded string
     */
    public static String getUnicodeString( PDFFontToUnicodeMap map, String string, boolean bigendian, boolean isAlreadyTwoByteChars, CharCharMap extraCharacters, @Nullable PDFFont font ) {
        return getUnicodeStringDiff( map, string, bigendian, isAlreadyTwoByteChars, extraCharacters, font ).content;
    }

    /**
     * Get a background text for the string content for copy and paste if the font provides a character encoding or even
     * is encoded itself (e.g. OpenType). In addition list the changes differences inside the generated content string.
     * 
     * @param map the ToUnicode map, may be null
     * @param string to decode
     * @param bigendian currently not used
     * @param isAlreadyTwoByteChars true if the text has already be parsed to be a 2byte string
     * @param extraCharacters additional character map
     * @param font if not present then just the handling of the ToUnicode will be applied
     * @return decoded string with its changes
     */
    public static UnicodeConvertResult getUnicodeStringDiff( PDFFontToUnicodeMap map, String string, boolean bigendian, boolean isAlreadyTwoByteChars, CharCharMap extraCharacters, @Nullable PDFFont font ) {
        // Without a ToUnicode map only the extra character map applies. The string is copied only
        // if at least one character was replaced.
        if( map == null ) {
            if( extraCharacters != null ) {
                char[] chars = string.toCharArray();
                boolean change = false;
                for( int i = 0; i < chars.length; i++ ) {
                    char replacement = extraCharacters.get( chars[i] );
                    // '\uffff' marks a character without replacement
                    if( replacement != '\uffff' ) {
                        chars[i] = replacement;
                        change = true;
                    }
                }
                if( change ) {
                    string = new String( chars );
                }
            }
            return new UnicodeConvertResult( string, null );
        } else if( map.getType() == PDFFontToUnicodeMap.CMAP ) {
            boolean valid = true;
            List<PDFDrawTextCmds.ContentModification> changes = null;
            StringBuilder strBuilder = new StringBuilder( string.length() );
            int[][] spaceRanges = map.getSpaceRanges();
            if( spaceRanges == null ) {
                // The CMAP path cannot decode without space ranges, so it fails instead of
                // returning undecoded text.
                throw new IllegalArgumentException( "space ranges not defined" );
            }
            boolean isOneByteCode = map.hasCharacterCodes( 1 );
            boolean isTwoByteCode = map.hasCharacterCodes( 2 );
            // Codes defined for both byte counts give no usable limit, so both flags are cleared.
            if( isTwoByteCode && isOneByteCode ) {
                // if the definition range does not make sense then don't use them as a 1 byte or 2 byte limitation 
                isTwoByteCode = false;
                isOneByteCode = false;
            }
            if( isOneByteCode && isAlreadyTwoByteChars ) {
                // Logged once per call, before the loop, not once per character.
                PDFParser.LOGGER.warn( "Invalid character code byte count: 1" ); // only log this hint once per string
            }
            for( int i = 0; i < string.length(); i++ ) {
                char ch = string.charAt( i );
                char extra;
                // The extra character map takes precedence over the ToUnicode map.
                if( extraCharacters != null && (extra = extraCharacters.get( ch )) != '\uffff' ) {
                    strBuilder.append( extra );
                } else {
                    // The magnitude of adds is the count of characters appended for ch, and a
                    // negative sign marks an invalid mapping.
                    int adds = map.addUnicodeValues( ch, strBuilder, font );
                    valid &= adds >= 0;
                    // Only length changes are recorded: 0 means the code was dropped, and 2 or
                    // more means it expanded.
                    if( Math.abs( adds ) != 1 ) {
                        if( changes == null ) {
                            changes = new ArrayList<PDFDrawTextCmds.ContentModification>();
                        }
                        changes.add( new PDFDrawTextCmds.ContentModification( i, Math.abs( adds ) ) );
                    }
                }
            }
            if( changes != null ) {
                // adjustCharData relies on the changes being in ascending index order.
                Collections.sort( changes );
            }
            return new UnicodeConvertResult( strBuilder.toString(), changes, valid );
        } else if( map.getType() == PDFFontToUnicodeMap.TABLE ) {
            List<PDFDrawTextCmds.ContentModification> changes = null;
            StringBuilder strBuilder = new StringBuilder( string.length() );
            for( int i = 0; i < string.length(); i++ ) {
                char ch = string.charAt( i );
                // The count is ignored here, so no changes are recorded and the result always
                // counts as a valid mapping.
                map.addUnicodeValues( ch, strBuilder, font );
            }
            return new UnicodeConvertResult( strBuilder.toString(), changes );
        } else {
            // Other map types leave the string unchanged.
            return new UnicodeConvertResult( string, null );
        }
    }

    /**
     * Decoded text together with its length changes. The change list is null when no change was
     * recorded.
     */
    public static class UnicodeConvertResult {

        private final String content;

        private final List<PDFDrawTextCmds.ContentModification> changes;

        private final boolean isValidMapping;

        /**
         * Defaults to a valid mapping.
         */
        public UnicodeConvertResult( String content, List<PDFDrawTextCmds.ContentModification> changes ) {
            this( content, changes, true );
        }

        public UnicodeConvertResult( String content, List<PDFDrawTextCmds.ContentModification> changes, boolean isValidMapping ) {
            this.content = content;
            this.changes = changes;
            this.isValidMapping = isValidMapping;
        }

        /**
         * @return the content
         */
        public String getContent() {
            return content;
        }

        /**
         * @return the isValidMapping
         */
        public boolean isValidMapping() {
            return isValidMapping;
        }

        /**
         * @return the changes
         */
        public List<PDFDrawTextCmds.ContentModification> getChanges() {
            return changes;
        }

    }

    /**
     * if the text should be searched then the wrapped text is needed
     * 
     * @return the text
     */
    public String getText() {
        return text;
    }

    /**
     * get PDFTextFormat for font tanformation
     * 
     * @return the textFormat
     */
    public PDFTextFormat getTextFormat() {
        return textFormat;
    }

    /**
     * @return the isAlreadyTwoBytePerChars
     */
    public boolean isAlreadyTwoBytePerChars() {
        return isAlreadyTwoBytePerChars;
    }

    /**
     * @return the kerning
     */
    public double[] getKerning() {
        return kerning;
    }

    /**
     * @return the listener
     */
    public ParserListener getListener() {
        return listener;
    }

    /**
     * @return the char widths
     */
    public double[] getCharWidths() {
        return charWidths;
    }

    /**
     * @return true if the codes are two-byte codes
     */
    public boolean isTwoBytes() {
        return isTwoBytes;
    }

    /**
     * @return a copy of the text transformation concatenated with the current transformation of the renderer
     */
    public AffineTransform getTextTransform( PDFRenderer renderState ) {
        // Works on a new instance, so the stored text transform never changes.
        AffineTransform at = new AffineTransform( textTransform );
        // the current transformation of the state (CTM) include all transformations (even outer once)
        at.preConcatenate( renderState.getTransform() );
        return at;
    }

}
