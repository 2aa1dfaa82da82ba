package com.inet.pdfview.command;

import com.inet.pdfview.PDFParser;
import com.inet.pdfview.PDFRenderer;
import com.inet.pdfview.PDFTextFormat;
import com.inet.pdfview.font.CharCharMap;
import com.inet.pdfview.font.PDFFont;
import com.inet.pdfview.font.PDFFontToUnicodeMap;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Drawing the given text from <code>PDFDrawSimpleTextCmd</code> or <code>PDFDrawTextCmds</code>
 */
public class PDFDrawTextCmd extends PDFCmd
{
    private PDFTextFormat textFormat;
    private String text;
    private AffineTransform textTransform;
    private double[] charWidths;
    private double[] kerning;

    private boolean isTwoBytes;
    private boolean isAlreadyTwoBytePerChars;

    private boolean rendering;

    public PDFDrawTextCmd(
            PDFTextFormat textFormat,
            PDFTextFormat.TextWrapper textWrapper,
            boolean isTwoBytes,
            double[] charWidths,
            double[] kerning,
            boolean rendering)
    {
        this.textFormat = textFormat;
        this.rendering = rendering;
        this.text = textWrapper.getText();
        this.isTwoBytes = isTwoBytes;
        // Copied so later changes to the format's transform don't move text that was already
        // recorded.
        this.textTransform = (AffineTransform)textFormat.getTransform().clone();
        this.charWidths = charWidths;
        this.kerning = kerning;
        this.isAlreadyTwoBytePerChars = textWrapper.isTwoByteChars();
    }

    /**
     * Returns the text to be shown for this text command.
     * @return the text
     */
    public String toString()
    {
        PDFFont font = textFormat.getFont();
        // Decodes with forDrawString false to get the text content. execute passes true and may
        // get a different string.
        return font.decodeText( text, isAlreadyTwoBytePerChars, false ).content;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.inet.pdfview.command.PDFCmd#execute(com.inet.pdfview.PDFRenderer)
     */
    @Override
    public void execute( PDFRenderer renderer )
    {
        // Commands built with rendering false still keep their text for toString and getText, but
        // draw nothing.
        if (!rendering) {
            return;
        }
        PDFFont font = textFormat.getFont();
        String decoded = font.decodeText( text, isAlreadyTwoBytePerChars, true ).content;
        // Spacing is passed in units of the font size, e.g. char spacing 2 at font size 10 gives
        // 0.2. Word spacing is dropped for two-byte text.
        renderer.drawString( font, decoded, textFormat.getExtendedMatrix(),
                textFormat.getCharSpacing() / textFormat.getFontSize(), isTwoBytes ? 0f : textFormat.getWordSpacing() / textFormat.getFontSize(), isVisible() );
    }

    /**
     * changes is null when every input char produced exactly one output char. isValidMapping is
     * false once any CMAP lookup returned a negative count.
     */
    public static class UnicodeConvertResult
    {
        private final String content;
        private final List<PDFDrawTextCmds.ContentModification> changes;
        private final boolean isValidMapping;

        public UnicodeConvertResult( String content, List<PDFDrawTextCmds.ContentModification> changes )
        {
            this( content, changes, true );
        }

        public UnicodeConvertResult( String content, List<PDFDrawTextCmds.ContentModification> changes, boolean isValidMapping )
        {
            this.content = content;
            this.changes = changes;
            this.isValidMapping = isValidMapping;
        }

        public String getContent()
        {
            return content;
        }

        public boolean isValidMapping()
        {
            return isValidMapping;
        }

        public List<PDFDrawTextCmds.ContentModification> getChanges()
        {
            return changes;
        }
    }

    /**
     * Decode the given text with the given font.
     * 
     * @param map PDF font to Unicode map
     * @param string the original font text string
     * @param bigendian false if it is little endian or true in case of big endian
     * @param isAlreadyTwoByteChars the calling function decode chars always to two byte chars <code>true</code> or single byte chars (a <code>String</code>
     * implementation using UTF-16 will assume two byte chars.
     * @param extraCharacters A ToUnicode map can be defined for symbolic fonts the referring character are more matching then the target character.
     * @return the decoded string or the given string if no map is given.
     */
    public static String getUnicodeString(PDFFontToUnicodeMap map, String string, boolean bigendian, boolean isAlreadyTwoByteChars, CharCharMap extraCharacters)
    {
        return getUnicodeStringDiff( map, string, bigendian, isAlreadyTwoByteChars, true, extraCharacters ).content;
    }

    /**
     * Decode the given text with the given font.
     * 
     * @param map PDF font to Unicode map
     * @param string the original font text string
     * @param bigendian false if it is little endian or true in case of big endian
     * @param isAlreadyTwoByteChars the calling function decode chars always to two byte chars <code>true</code> or single byte chars (a <code>String</code>
     * implementation using UTF-16 will assume two byte chars.
     * @param forDrawString If <code>true</code> the text is calculated to draw it, if <code>false</code> to get the text content.
     * @param extraCharacters A ToUnicode map can be defined for symbolic fonts the referring character are more matching then the target character.
     * @return the decoded string information.
     */
    public static UnicodeConvertResult getUnicodeStringDiff( PDFFontToUnicodeMap map, String string, boolean bigendian, boolean isAlreadyTwoByteChars, boolean forDrawString, CharCharMap extraCharacters )
    {
        if( map == null )
        {
            // With no map, only extraCharacters applies. Character.MAX_VALUE from the map means
            // "no replacement", and a new String is built only if something changed.
            if( extraCharacters != null )
            {
                char[] chars = string.toCharArray();
                boolean change = false;
                for( int i = 0; i < chars.length; i++ )
                {
                    char replacement = extraCharacters.get( chars[i] );
                    if( replacement != Character.MAX_VALUE )
                    {
                        chars[i] = replacement;
                        change = true;
                    }
                }
                if( change )
                {
                    string = new String( chars );
                }
            }
            return new UnicodeConvertResult( string, null );
        } else if( map.getType() == PDFFontToUnicodeMap.CMAP )
        {
            boolean valid = true;
            List<PDFDrawTextCmds.ContentModification> changes = null;
            StringBuilder strBuilder = new StringBuilder( string.length() );
            int[][] spaceRanges = map.getSpaceRanges();
            if( spaceRanges == null )
            {
                // A CMAP map without code space ranges is rejected outright, not decoded.
                throw new IllegalArgumentException( "space ranges not defined" );
            }

            boolean isOneByteCode = map.hasCharacterCodes( 1 );
            boolean isTwoByteCode = map.hasCharacterCodes( 2 );
            // a valid PDF should have either one byte or two byte char codes
            if( isTwoByteCode && isOneByteCode )
            {
                // A map with both code sizes is treated as neither, which also suppresses the
                // warning below.
                isTwoByteCode = isOneByteCode = false;
            }
            
            /* Warn about a UTF16 string (two char per symbol) combined with one byte char codes,
             * which can result in an invalid glyph mapping. */
            if( isOneByteCode && isAlreadyTwoByteChars )
            {
                // Warning only; decoding continues with the same map.
                PDFParser.LOGGER.warn( "Invalid character code byte count: " + 1 );
            }
            for( int i = 0; i < string.length(); i++ )
            {
                char ch = string.charAt( i );
                char extra;
                // An extra character wins over the CMAP and never records a ContentModification,
                // because it always yields one char.
                if( extraCharacters != null && ( extra = extraCharacters.get( ch ) ) != Character.MAX_VALUE )
                {
                    strBuilder.append( extra );
                } else
                {
                    // The return value is the number of chars appended. A negative value marks the
                    // mapping invalid, but its magnitude still counts as the length.
                    int adds = map.addUnicodeValues( ch, strBuilder, forDrawString );
                    valid &= adds >= 0;
                    // Any count other than 1 is recorded, e.g. a ligature giving 2 chars at index
                    // 3 adds (3, 2), and a char giving nothing adds (i, 0).
                    if( Math.abs( adds ) != 1 )
                    {
                        if( changes == null )
                        {
                            changes = new ArrayList<>();
                        }
                        changes.add( new PDFDrawTextCmds.ContentModification( i, Math.abs( adds ) ) );
                    }
                }
            }
            if( changes != null )
            {
                // Entries are created in ascending index order; the sort applies
                // ContentModification's own ordering.
                Collections.sort( changes );
            }
            return new UnicodeConvertResult( strBuilder.toString(), changes, valid );
        } else if( map.getType() == PDFFontToUnicodeMap.TABLE )
        {
            // The TABLE branch never records changes and ignores the count, so its result is
            // always valid with null changes.
            List<PDFDrawTextCmds.ContentModification> changes = null;
            StringBuilder strBuilder = new StringBuilder( string.length() );
            for( int i = 0; i < string.length(); i++ )
            {
                char ch = string.charAt( i );
                map.addUnicodeValues( ch, strBuilder, forDrawString );
            }
            return new UnicodeConvertResult( strBuilder.toString(), changes );
        }
        // Any other map type returns the input unchanged.
        return new UnicodeConvertResult( string, null );
    }

    /**
     * Text which was already be shown.
     * @return the text
     */
    public String getText()
    {
        return text;
    }

    /**
     * Get the text format.
     * @return the format of the text
     */
    public PDFTextFormat getTextFormat()
    {
        return textFormat;
    }

    /**
     * Returns true if the character code array is stored as two byte elements per char.
     * If the character code array has variable number of bytes per chat, than there is no
     * way to determine the individual char locations from the character code array and a font.
     * @return if chars are stored in two bytes in the code array 
     */
    public boolean isAlreadyTwoBytePerChars()
    {
        return isAlreadyTwoBytePerChars;
    }

    /**
     * Get the kerning.
     * @return the kerning for each character
     */
    public double[] getKerning()
    {
        return kerning;
    }

    /**
     * Get the char width.
     * @return the width for each character.
     */
    public double[] getCharWidths()
    {
        return charWidths;
    }

    /**
     * Get if the text should be drawn as two byte or one byte each.
     * @return <code>true</code> if the text should be drawn as two bytes per character 
     */
    public boolean isTwoBytes()
    {
        return isTwoBytes;
    }

    /**
     * Get the text transformation and the global transformation combined.
     * @param renderer the renderer with the current transformation
     * @return the transformation of the text and the global transformation combined
     */
    public AffineTransform getTextTransform( PDFRenderer renderer )
    {
        AffineTransform at = new AffineTransform( textTransform );
        // preConcatenate applies the text transform first and the renderer's transform after it.
        // The copy keeps textTransform itself unchanged.
        at.preConcatenate(renderer.getTransform());
        return at;
    }
}
