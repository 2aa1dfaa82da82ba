package com.inet.pdfview.command;

import com.inet.pdfview.PDFPaint;
import com.inet.pdfview.PDFRenderer;
import com.inet.pdfview.PDFTextFormat;
import com.inet.pdfview.ParserListener;
import com.inet.pdfview.font.FontSupport;
import com.inet.pdfview.font.PDFFont;
import com.inet.pdfview.font.PDFFontEncoding;
import com.inet.pdfview.font.PDFFontToUnicodeMap;
import com.inet.pdfview.font.Type1Font;
import com.inet.pdfview.font.Type3Font;
import com.inet.pdfview.font.otf.OTFBasedOnAwt;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implements the graphic output of a Tj Command.
 */
public class PDFDrawTextCmds extends PDFCmd
{

    /**
     * Position and count of characters changed by a unicode conversion.
     */
    public static class ContentModification implements Comparable<ContentModification>
    {
        private int index;

        /**
         * The number of output chars that replace one source char. 0 merges it into the next char
         * and 1 is a plain replacement.
         */
        private int inserted;

        /**
         * @param index Index.
         * @param inserted Number inserted.
         */
        public ContentModification( int index, int inserted )
        {
            this.index = index;
            this.inserted = inserted;
        }

        @Override
        public int compareTo( ContentModification o )
        {
            // Orders by source index, ascending.
            return index - o.index;
        }
    }

    /**
     * The text commands.
     */
    private List<PDFDrawTextCmd> textCommands = new ArrayList<>( );

    /**
     * The override string.
     */
    private String actualText;

    private Shape clip;

    /**
     * Set a clip
     * 
     * @param clip the clip to remove after this text
     */
    public void setClip( Shape clip )
    {
        this.clip = clip;
    }

    /**
     * @return the clip
     */
    @Nullable
    public Shape getClip()
    {
        return clip;
    }

    /**
     * Create a default object.
     */
    public PDFDrawTextCmds( )
    {
        super( );
    }

    /**
     * execute this command on state.
     * <p>
     * {@inheritDoc}
     */
    @Override
    public void execute( PDFRenderer renderer )
    {
        if( textCommands.isEmpty() )
        {
            return;
        }
        PDFDrawTextCmd first = textCommands.get( 0 );
        int mode = first.getTextFormat().getMode();
        // Only the first chunk's format is used for the whole group. Bit 2 of its mode enables
        // fill and bit 1 enables stroke.
        Paint fillPaint = (mode & 2) != 0 ? getPaint( renderer.getCurrentState().getFillPaint(), renderer ) : null;
        Paint strokePaint = (mode & 1) != 0 ? getPaint( renderer.getCurrentState().getStrokePaint(), renderer ) : null;
        // if there is a alpha channel, with a opacity of 0, it should not paint anything
        if( fillPaint != null && (renderer.getCurrentState().getFillComposite().getAlpha() == 0 ))
        {
            fillPaint = null;
        }
        if( strokePaint != null && (renderer.getCurrentState().getStrokeComposite().getAlpha() == 0 ))
        {
            strokePaint = null;
        }
        // execute the commands to grant the the order of layer commands
        for( PDFDrawTextCmd cmd : textCommands )
        {
            cmd.execute( renderer );
        }
        // fill text and char data
        StringBuilder sb = new StringBuilder();
        int charWidthLength = 0;
        int kerninglength = 0;
        for( PDFDrawTextCmd cmd : textCommands )
        {
            sb.append( cmd.getText() );
            // Every chunk must supply char widths; kerning may be null or empty.
            charWidthLength += cmd.getCharWidths().length;
            if( cmd.getKerning() != null && cmd.getKerning().length > 0 )
            {
                kerninglength += cmd.getKerning().length;
            }
        }
        double[] charWidths = new double[charWidthLength];
        double[] kerning = new double[Math.max( kerninglength, 0 )];
        int ic = 0;
        int ik = 0;
        for( PDFDrawTextCmd cmd : textCommands )
        {
            double[] cmdCharWidths = cmd.getCharWidths();
            System.arraycopy( cmdCharWidths, 0, charWidths, ic, cmdCharWidths.length );
            ic += cmdCharWidths.length;
            double[] cmdKerning = cmd.getKerning() != null ? Arrays.copyOf( cmd.getKerning(), cmd.getKerning().length ) : new double[0];
            if( cmdKerning.length > 0 )
            {
                System.arraycopy( cmdKerning, 0, kerning, ik, cmdKerning.length );
                ik += cmdKerning.length;
            }
        }
        AffineTransform textTransform = first.getTextTransform( renderer );
        if( !isSkip() )
        {
            // An empty kerning array is passed as null.
            addText( first, sb.toString(), textTransform, fillPaint, strokePaint, charWidths, kerning.length == 0 ? null : kerning, renderer );
        }
        // actualText applies to one execution only; a later execute uses the decoded text.
        actualText = null;
        if( clip != null )
        {
            // The clip is applied after the text has been emitted, so it does not affect this
            // text.
            renderer.clip( new GeneralPath( clip ) );
        }
    }

    private Paint getPaint( PDFPaint paint, PDFRenderer state )
    {
        return paint != null ? paint.getPaint( state ) : null;
    }

    /**
     * A null input, or one already of length len, is returned as is. An empty input or a len of 0
     * gives zeros. For kerning, the last value always moves to the last slot.
     */
    private double[] resize( double[] in, int len, boolean isKerning )
    {
        if( in == null || len == in.length )
        {
            return in;
        }
        double[] out = new double[len];
        if( in.length == 0 || len == 0 )
        {
            // sorry, this is our best guess
            return out;
        }
        double factor = (double)in.length / len;
        System.arraycopy( in, 0, out, 0, Math.min( len, in.length ) );
        int inlen = in.length;
        if( isKerning )
        {
            out[len - 1] = in[inlen - 1];
            // Example: kerning [1,0,2] grown to 4 becomes [1,0,0,2].
            if( len > inlen )
            {
                // we need to move the last kerning from the last entry to the first new free char
                out[inlen - 1] = 0;
            }
            len--;
            inlen--;
        }
        // Growing scales the kept widths by in.length/len and gives each new slot total/len.
        // Example: [6,6] to 3 gives factor 2/3, so [4,4,4].
        if( len > in.length )
        {
            // adjust the position of all characters to match the expanded widths
            double total = 0;
            //add up total widths
            for( int i = 0; i < inlen; i++ )
            {
                total += in[i];
            }
            if( total == 0 )
            {
                // we can not help
                return out;
            }
            for( int i = 0; i < inlen; i++ )
            {
                out[i] = out[i] * factor;
            }
            for( int i = inlen; i < len; i++ )
            {
                out[i] = total / len;
            }
        }
        else
        {
            // cut of all unused characters
            double cutOff = 0;
            // Shrinking spreads the dropped widths over the kept ones. Example: [3,3,3] to 2 gives
            // [4.5,4.5].
            for( int i = len; i < inlen; i++ )
            {
                cutOff += in[i];
            }
            if( cutOff == 0 )
            {
                return out;
            }
            for( int i = 0; i < len; i++ )
            {
                out[i] += cutOff / len;
            }

        }
        return out;
    }

    /**
     * Add a new text command. The order of the commands is important for messages and to be sure of the correct kerning
     *
     * @param cmd command, not null
     */
    public void addCommand( @Nonnull PDFDrawTextCmd cmd )
    {
        textCommands.add( cmd );
    }

    /**
     * Add the final generated text element to the current renderer.
     *
     * @param baseCommand the first text command, provides format and listener
     * @param text the text
     * @param textTransform the transform
     * @param fillPaint the fill paint
     * @param strokePaint the stroke paint
     * @param charWidths char width or null
     * @param kerning kerning after char or null
     * @param renderer the render
     */
    private void addText( PDFDrawTextCmd baseCommand, String text, AffineTransform textTransform, Paint fillPaint, Paint strokePaint, double[] charWidths, double[] kerning, PDFRenderer renderer )
    {
        // got text from Operator-Instruction Tj
        PDFTextFormat textFormat = baseCommand.getTextFormat();
        boolean isTwoBytesPerChar = baseCommand.isAlreadyTwoBytePerChars();
        PDFFont font = textFormat.getFont();
        float fontSize = textFormat.getFontSize();
        // default true, but if no to-unicode / encoding mapping or the mapping returns invalid text, then this value gets/should be set to false
        boolean hasUnicodemapping = font.getUnicodeMapping() != null || font.getEncoding() != null;
        // Replacement text wins over any decoding, and the char data is stretched or shrunk to its
        // length.
        if( actualText != null )
        {
            if( actualText.length() != text.length() )
            {
                kerning = resize( kerning, actualText.length(), true );
                charWidths = resize( charWidths, actualText.length(), false );
            }
            text = actualText;
        }
        else if( baseCommand.getListener() != null && baseCommand.getListener().doRead( ParserListener.ELEMENT_TYPE.textNoCharMapping ) )
        {
            hasUnicodemapping = false;
        }
        else
        {
            PDFFontToUnicodeMap map = font.getUnicodeMapping();
            if( font instanceof Type1Font )
            {
                if( map != null )
                {
                    PDFDrawTextCmd.UnicodeConvertResult result = font.decodeText( text, isTwoBytesPerChar, false );
                    text = result.getContent();
                    hasUnicodemapping &= result.isValidMapping();
                    if( result.getChanges() != null )
                    {
                        AdjustResult adjustResult = adjustCharData( charWidths, kerning, result );
                        kerning = adjustResult.kerning;
                        charWidths = adjustResult.charWidths;
                    }
                }
                else
                {
                    String encType = ((Type1Font)font).getEncodingType();
                    if( "WinAnsiEncoding".equals( encType ) )
                    {
                        text = font.mapExtraCharacters( text, false );
                    }
                    else if( "MacRomanEncoding".equals( encType ) )
                    {
                        text = encodeCharsFromMac( text );
                    }
                    else
                    {
                        text = font.mapExtraCharacters( text, false );
                    }
                }
            }
            else if( font instanceof Type3Font )
            {
                if( map != null )
                {
                    PDFDrawTextCmd.UnicodeConvertResult result = PDFDrawTextCmd.getUnicodeStringDiff( map, text, false, isTwoBytesPerChar, null, font );
                    text = result.getContent();
                    hasUnicodemapping &= result.isValidMapping();
                    if( result.getChanges() != null )
                    {
                        AdjustResult adjustResult = adjustCharData( charWidths, kerning, result );
                        kerning = adjustResult.kerning;
                        charWidths = adjustResult.charWidths;
                    }
                }
                else
                {
                    // no cmap, but maybe an encoding table
                    PDFFontEncoding enc = font.getEncoding();
                    if( enc != null )
                    {
                        text = getStringFromEncoding( enc, text );
                    }
                }
                // the char/font is scaled to the text size. Calculate the transform to the original font size.
                double scale;
                Type3Font type3Font = (Type3Font)font;
                // Example: design height 10 and measured height 5 give scale 2, so fontSize 12
                // becomes 24. A design height of 0 falls back to the measured height.
                if( fontSize < 1 || (fontSize == 1 && Math.abs( textTransform.getScaleY() ) < 1) )
                {
                    // we have no matrix scale so we use the bbox (for example LaTeX PK Type3 Fonts)
                    if( type3Font.getBbox() != null )
                    {
                        scale = Math.min( type3Font.getDesignHeight(), type3Font.getMeasuredHeight() );
                    }
                    else
                    {
                        scale = type3Font.getMeasuredHeight();
                    }
                }
                else
                {
                    scale = type3Font.getDesignHeight() == 0 ? type3Font.getMeasuredHeight() : type3Font.getDesignHeight() / type3Font.getMeasuredHeight();
                }
                fontSize = (float)Math.abs( fontSize * scale );
                // The scaled wrapper replaces the font, so the listener receives it along with the
                // adjusted size.
                font = new Type3Font.Type3FontScaled( type3Font, scale );
            }
            else if( font instanceof OTFBasedOnAwt )
            {
                // we always use the cmap if we already have a mapping
                if( map != null )
                {
                    PDFDrawTextCmd.UnicodeConvertResult result = PDFDrawTextCmd.getUnicodeStringDiff( map, text, false, isTwoBytesPerChar, null, font );
                    text = result.getContent();
                    // adjustCharData returns its inputs unchanged when there are no changes. This
                    // branch never alters hasUnicodemapping.
                    AdjustResult adjustResult = adjustCharData( charWidths, kerning, result );
                    kerning = adjustResult.kerning;
                    charWidths = adjustResult.charWidths;
                }
                else
                {
                    PDFFontEncoding encoding = font.getEncoding();
                    if( encoding != null )
                    {
                        text = getStringFromEncoding( encoding, text );
                    }
                    else
                    {
                        PDFDrawTextCmd.UnicodeConvertResult result = font.decodeText( text, isTwoBytesPerChar, false );
                        text = result.getContent();
                        AdjustResult adjustResult = adjustCharData( charWidths, kerning, result );
                        kerning = adjustResult.kerning;
                        charWidths = adjustResult.charWidths;
                    }
                }
            }
            else
            {
                PDFDrawTextCmd.UnicodeConvertResult result = font.decodeText( text, isTwoBytesPerChar, false );
                text = result.getContent();
                // This assigns rather than combines, so the font's own flag overrides the encoding
                // check above.
                hasUnicodemapping = font.isValidMapping();
                if( result.getChanges() != null )
                {
                    AdjustResult adjustResult = adjustCharData( charWidths, kerning, result );
                    kerning = adjustResult.kerning;
                    charWidths = adjustResult.charWidths;
                }
            }
        }

        // This is checked again after all branches, so the flag is forced false whatever path set
        // it.
        if( baseCommand.getListener() != null && baseCommand.getListener().doRead( ParserListener.ELEMENT_TYPE.textNoCharMapping ) )
        {
            hasUnicodemapping = false;
        }
        if( text == null )
        {
            // we have to send at least an empty string
            text = "";
        }
        renderer.notifyNewTextElement( font, fontSize, textTransform, text, fillPaint, strokePaint, charWidths, kerning, hasUnicodemapping );
    }

    private String encodeCharsFromMac( String string )
    {
        // Each char is mapped on its own; null or empty input gives an empty string.
        if( (string != null) && (string.length() != 0) )
        {
            StringBuilder strBuilder = new StringBuilder();

            char ch;
            for( int i = 0; i < string.length(); i++ )
            {
                ch = string.charAt( i );
                ch = FontSupport.getUnicodeFromMacEncoding( ch );
                strBuilder.append( ch );
            }
            return strBuilder.toString();
        }
        else
        {
            return new String();
        }
    }

    private String getStringFromEncoding( PDFFontEncoding encoding, String string )
    {
        StringBuilder sb = new StringBuilder();

        for( int i = 0; i < string.length(); i++ )
        {
            char ch = string.charAt( i );
            Character uChar = encoding.getCharFromEncoding( ch );
            if( uChar == null )
            {
                // All or nothing: one unmapped char returns the input string unchanged.
                return string;
            }
            else
            {
                sb.append( uChar.charValue() );
            }
        }
        return sb.toString();
    }

    private static class AdjustResult
    {
        private double[] charWidths;

        private double[] kerning;

        /**
         * @param charWidths char width or null
         * @param kerning kerning after char or null
         */
        public AdjustResult( double[] charWidths, double[] kerning )
        {
            this.charWidths = charWidths;
            this.kerning = kerning;
        }
    }

    /**
     * This method adjusts the widths of a char if a ligature was converted.
     * <p>
     * one to many: Original width is taken and divided through count, kerning is kept
     * <p>
     * many to one: Original widths are added and set as width of first char, other chars width is 0,
     * original kerning is taken as kerning for first char.
     *
     * @param charWidths char width or null
     * @param kerning kerning after char or null
     * @param result position of changed char(s) and count
     * @return new arrays containing adjusted values.
     */
    private AdjustResult adjustCharData( double[] charWidths, double[] kerning, PDFDrawTextCmd.UnicodeConvertResult result )
    {
        // if a ligature had been converted
        if( result.getChanges() != null && charWidths != null )
        {
            int totalAdds = 0;
            for( ContentModification mod : result.getChanges() )
            {
                // Each change adds inserted - 1 entries, so a merge (0) shrinks the arrays by one.
                totalAdds += mod.inserted - 1;
            }
            double[] newCharWidth = new double[charWidths.length + totalAdds];
            double[] newKerning = kerning != null ? new double[kerning.length + totalAdds] : null;
            int sourceIndex = 0;
            int targetIndex = 0;
            for( ContentModification mod : result.getChanges() )
            {
                // all unchanged char data before the change
                int len = mod.index - sourceIndex;
                // many to one: all added widths are present at the first char, other chars width is 0
                // but only if there are additional kerning values
                if( mod.inserted == 0 && charWidths.length > mod.index+1 )
                {
                    if(kerning != null && targetIndex > 0 )
                    {
                        kerning[mod.index+1] += kerning[mod.index] + charWidths[mod.index];
                    }
                    else
                    {
                        charWidths[mod.index + 1] += charWidths[mod.index];
                    }
                }
                if( len > 0 )
                {
                    System.arraycopy( charWidths, sourceIndex, newCharWidth, targetIndex, len );
                    if( kerning != null )
                    {
                        System.arraycopy( kerning, sourceIndex, newKerning, targetIndex, len );
                    }
                    targetIndex += len;
                    sourceIndex += len;
                }
                // one to many: width is taken and divided through count, kerning is kept
                if( mod.inserted > 1 )
                {
                    double value = charWidths[sourceIndex] / mod.inserted;
                    for( int i = 0; i < mod.inserted; i++ )
                    {
                        newCharWidth[targetIndex + i] = value;
                    }
                    if( newKerning != null && kerning != null )
                    {
                        // The original kerning stays on the first of the split chars; the others
                        // get 0.
                        newKerning[targetIndex] = kerning[mod.index];
                    }
                }
                // skip the changed source char and the inserted target chars
                sourceIndex++;
                targetIndex += mod.inserted;
            }
            // the rest
            if( sourceIndex < charWidths.length )
            {
                System.arraycopy( charWidths, sourceIndex, newCharWidth, targetIndex, charWidths.length - sourceIndex );
                if( kerning != null )
                {
                    // The kerning copy uses the charWidths length, so kerning must be at least as
                    // long as charWidths.
                    System.arraycopy( kerning, sourceIndex, newKerning, targetIndex, charWidths.length - sourceIndex );
                }
            }
            return new AdjustResult( newCharWidth, newKerning );
        }
        return new AdjustResult( charWidths, kerning );
    }

    /**
     * Sets the Actual Text
     *
     * @param actualText Actual Text to set.
     */
    public void setActualText( String actualText )
    {
        this.actualText = actualText;
    }

    /**
     * @return actual text or null
     */
    public String getActualText()
    {
        return actualText;
    }

    /**
     * Commands used to draw this text
     *
     * @return List of all commands, not null
     */
    public List<PDFDrawTextCmd> getTextCommands()
    {
        return textCommands;
    }

    @Override
    public String toString()
    {
        StringBuilder b = new StringBuilder();
        for( PDFDrawTextCmd cmd : textCommands )
        {
            b.append( cmd.getText() );
        }
        return "DrawTextCmds{ text='" + b + "', font=" + (( textCommands.size() > 0) ? textCommands.get( 0 ).getTextFormat().getFont() : "no content") + " chunks=" + textCommands.size()+" }";
    }

    @Override
    public void setIsVisible( boolean isVisible )
    {
        super.setIsVisible( isVisible );
        // set this flag to all internal commands
        for( PDFDrawTextCmd cmd : textCommands )
        {
            // Visibility is pushed to every chunk, so they all match this group.
            cmd.setIsVisible( isVisible );
        }
    }
}
