/*
 * Groups a run of text chunks (PDFDrawTextCmd) and turns them into one text element for the
 * renderer. execute takes fill and stroke paints from the renderer's current state according to
 * the first chunk's text mode, runs every chunk, then joins their strings, character widths and
 * kerning into single arrays. addText converts the joined string to Unicode in a way chosen by the
 * font kind, or replaces it with the actual text, and reshapes the width and kerning arrays with
 * resize or adjustCharData so they follow the new text length. After reporting, the actual text is
 * cleared and an optional clip is applied to the renderer.
 */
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
 * Command if a text is added to the target.
 *
 */
public class PDFDrawTextCmds extends PDFCmd {

    /**
     * Chunks in the order they were added; the first one supplies the text format, transform, font
     * and listener for the whole joined element.
     */
    private List<PDFDrawTextCmd> textCommands = new ArrayList<PDFDrawTextCmd>();

    /**
     * Replacement text used by addText instead of the decoded string; execute resets it to null,
     * so a value set here affects only the next execution.
     */
    private String actualText;

    /**
     * Optional clip, applied to the renderer at the end of execute, after the text has been
     * reported.
     */
    private Shape clip;

    public void setClip( Shape clip )
    {
        this.clip = clip;
    }

    public @Nullable Shape getClip()
    {
        return clip;
    }

    @Override
    public void execute( PDFRenderer renderer )
    {
        // With no chunks, nothing is reported and the stored clip is not applied either.
        if( textCommands.isEmpty() )
            return;
        PDFDrawTextCmd first = textCommands.get( 0 );
        // join the text and send it to the renderer

        int mode = first.getTextFormat().getMode();
        Paint fillPaint = null;
        Paint strokePaint = null;
        // Only the text mode of the first chunk decides which paints are looked up; a paint whose
        // mode bit is not set stays null.
        if( ( mode & PDFTextFormat.FILL ) != 0 )
        {
            fillPaint = getPaint( renderer.getCurrentState().getFillPaint(), renderer );
        }
        if( ( mode & PDFTextFormat.STROKE ) != 0 )
        {
            strokePaint = getPaint( renderer.getCurrentState().getStrokePaint(), renderer );
        }
        // A fully transparent composite reports the text without that paint, even though the paint
        // itself is set in the state.
        if( fillPaint != null && renderer.getCurrentState().getFillComposite().getAlpha() == 0 )
        {
            fillPaint = null;
        }
        if( strokePaint != null && renderer.getCurrentState().getStrokeComposite().getAlpha() == 0 )
        {
            strokePaint = null;
        }

        // Every chunk runs its own execute before the joined element is built, also when this
        // command is skipped.
        for( PDFDrawTextCmd cmd : textCommands )
        {
            cmd.execute( renderer );
        }

        // concatenate text and widths
        StringBuilder sb = new StringBuilder();
        // Each chunk must supply a width array, since its length is read without a null check;
        // kerning may be null or empty and then adds nothing.
        int charWidthLength = 0, kerninglength = 0;
        for( PDFDrawTextCmd cmd : textCommands )
        {
            sb.append( cmd.getText() );
            charWidthLength += cmd.getCharWidths().length;
            if( cmd.getKerning() != null && cmd.getKerning().length > 0 )
            {
                kerninglength += cmd.getKerning().length;
            }
        }

        double[] charWidths = new double[charWidthLength];
        // Stays zero-length when no chunk has kerning, and is then passed on as null.
        double[] kerning = new double[Math.max( kerninglength, 0 )];
        int indexCharWidth = 0;
        int indexKerning = 0;
        for( PDFDrawTextCmd cmd : textCommands )
        {
            double[] cmdCharWidths = cmd.getCharWidths();
            System.arraycopy( cmdCharWidths, 0, charWidths, indexCharWidth, cmdCharWidths.length );
            indexCharWidth += cmdCharWidths.length;

            // A chunk without kerning contributes no entries, so the joined kerning array can be
            // shorter than the joined width array and its entries no longer line up with later
            // chunks' widths.
            double[] cmdKerning = cmd.getKerning() != null ? Arrays.copyOf( cmd.getKerning(), cmd.getKerning().length ) : new double[0];
            if( cmdKerning.length > 0 )
            {
                System.arraycopy( cmdKerning, 0, kerning, indexKerning, cmdKerning.length );
                indexKerning += cmdKerning.length;
            }
        }

        // The first chunk's transform positions the whole joined text.
        AffineTransform textTransform = first.getTextTransform( renderer );
        // A skipped command still executes its chunks and applies its clip but reports no text
        // element.
        if( !isSkip() )
        {
            addText( first, sb.toString(), textTransform, fillPaint, strokePaint, charWidths,
                    kerning.length == 0 ? null : kerning, renderer );
        }
        actualText = null;

        if( clip != null )
        {
            // The clip is wrapped in a new GeneralPath, so the renderer receives a new path object
            // rather than the stored shape.
            renderer.clip( new GeneralPath( clip ) );
        }
    }

    /**
     * Null-safe lookup; a missing PDFPaint gives a null Paint.
     */
    private Paint getPaint( PDFPaint paint, PDFRenderer state )
    {
        return paint != null ? paint.getPaint( state ) : null;
    }

    /**
     * Scales the distribution of the given set of double(s) to the given length.
     */
    private double[] resize( double[] in, int len, boolean isKerning )
    {
        // A null array or one already at the target length is returned as is, not copied.
        if( in == null || len == in.length )
        {
            return in;
        }
        double[] out = new double[len];
        // Nothing to distribute: an empty input gives an all-zero array of the new length, a zero
        // length an empty one.
        if( in.length == 0 || len == 0 )
            return out;
        // Factor of old to new length, used only when growing. Example growing {2,4} to length 4
        // without kerning: copy gives {2,4,0,0}, total 6, scaled by 0.5 gives {1,2}, and the two
        // new slots get 6/4 = 1.5 each, so the result is {1,2,1.5,1.5} with the same sum 6.
        double factor = in.length / (double)len;
        System.arraycopy( in, 0, out, 0, Math.min( len, in.length ) );
        int inlen = in.length;
        // For kerning the last value stays in the last slot, and its old slot is zeroed when
        // growing; the lengths are then reduced by one so the redistribution below leaves that
        // last entry out.
        if( isKerning )
        {
            out[len - 1] = in[inlen - 1];
            if( len > inlen )
            {
                out[inlen - 1] = 0;
            }
            len--;
            inlen--;
        }
        if( len > in.length )
        {
            double total = 0;
            for( int i = 0; i < inlen; i++ )
            {
                total += in[i];
            }
            if( total != 0 )
            {
                for( int i = 0; i < inlen; i++ )
                {
                    out[i] *= factor;
                }
                for( int i = inlen; i < len; i++ )
                {
                    out[i] = total / len;
                }
            }
        }
        else
        {
            // Shrinking spreads the dropped tail evenly over the kept entries. Example {2,4,6} to
            // length 2: copy gives {2,4}, cut off 6, each gets 3, result {5,7}, sum still 12.
            double cutOff = 0;
            for( int i = len; i < inlen; i++ )
            {
                cutOff += in[i];
            }
            if( cutOff != 0 )
            {
                for( int i = 0; i < len; i++ )
                {
                    out[i] += cutOff / len;
                }
            }
        }
        return out;
    }

    public void addCommand( @Nonnull PDFDrawTextCmd cmd )
    {
        textCommands.add( cmd );
    }

    /**
     * @param fillPaint Paint of the text fill area.
     * @param strokePaint Paint of the text stroke.
     */
    private void addText( PDFDrawTextCmd baseCommand, String text, AffineTransform trans, Paint fillPaint,
            Paint strokePaint, double[] charWidths, double[] kerning, PDFRenderer renderer )
    {
        // The first chunk decides text format, byte width per character, font and font size for
        // the joined text.
        PDFTextFormat textFormat = baseCommand.getTextFormat();
        boolean isTwoBytesPerChar = baseCommand.isAlreadyTwoBytePerChars();

        PDFFont font = textFormat.getFont();
        float fontSize = textFormat.getFontSize();
        // Starts true if the font has a Unicode map or an encoding; the branches below may clear
        // it, and the other-fonts branch replaces it.
        boolean hasUnicodemapping = font.getUnicodeMapping() != null || font.getEncoding() != null;

        // With actual text no font decoding runs; widths and kerning are only resized to its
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
        else
        {
            // A listener that asks for textNoCharMapping keeps the raw string and marks the
            // element as having no mapping.
            if( baseCommand.getListener() != null
                    && baseCommand.getListener().doRead( ParserListener.ELEMENT_TYPE.textNoCharMapping ) )
            {
                hasUnicodemapping = false;
            }
            else
            {
                PDFFontToUnicodeMap map = font.getUnicodeMapping();
                // Type1 fonts decode through the font when a Unicode map exists, otherwise by
                // encoding name.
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
                        // apply encoding
                        String encType = ( (Type1Font)font ).getEncodingType();
                        // WinAnsi and any other named encoding both go through mapExtraCharacters;
                        // only MacRoman maps each character through FontSupport.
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
                        PDFDrawTextCmd.UnicodeConvertResult result = PDFDrawTextCmd.getUnicodeStringDiff( map, text, false,
                                isTwoBytesPerChar, null, font );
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
                        PDFFontEncoding enc = font.getEncoding();
                        if( enc != null )
                        {
                            text = getStringFromEncoding( enc, text );
                        }
                    }
                    Type3Font type3Font = (Type3Font)font;
                    double scale;
                    // A font size below 1, or exactly 1 with a vertical scale below 1 in
                    // magnitude, uses a height itself as the scale (the smaller of design and
                    // measured height when a bounding box exists). Otherwise the scale is design
                    // height divided by measured height, e.g. size 12 with heights 1000 and 500
                    // gives scale 2 and size 24; a zero design height uses the measured height.
                    if( fontSize < 1 || fontSize == 1 && Math.abs( trans.getScaleY() ) < 1 )
                    {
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
                        scale = type3Font.getDesignHeight() != 0 ? type3Font.getDesignHeight() / type3Font.getMeasuredHeight()
                                : type3Font.getMeasuredHeight();
                    }
                    fontSize = (float)Math.abs( fontSize * scale );
                    // The font is replaced by a scaled wrapper with the same factor that was
                    // applied to the font size.
                    font = new Type3Font.Type3FontScaled( (Type3Font)font, scale );
                }
                else if( font instanceof OTFBasedOnAwt )
                {
                    // For these fonts adjustCharData is called even without changes (it then
                    // returns the arrays unchanged), and the mapping flag is not updated from the
                    // decode result.
                    if( map != null )
                    {
                        PDFDrawTextCmd.UnicodeConvertResult result = PDFDrawTextCmd.getUnicodeStringDiff( map, text, false,
                                isTwoBytesPerChar, null, font );
                        text = result.getContent();
                        AdjustResult adjustResult = adjustCharData( charWidths, kerning, result );
                        kerning = adjustResult.kerning;
                        charWidths = adjustResult.charWidths;
                    }
                    else
                    {
                        PDFFontEncoding enc = font.getEncoding();
                        if( enc != null )
                        {
                            text = getStringFromEncoding( enc, text );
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
                    // For all other fonts the mapping flag is replaced by the font's own validity
                    // check, not combined with the earlier value.
                    PDFDrawTextCmd.UnicodeConvertResult result = font.decodeText( text, isTwoBytesPerChar, false );
                    text = result.getContent();
                    hasUnicodemapping = font.isValidMapping();
                    if( result.getChanges() != null )
                    {
                        AdjustResult adjustResult = adjustCharData( charWidths, kerning, result );
                        kerning = adjustResult.kerning;
                        charWidths = adjustResult.charWidths;
                    }
                }
            }
        }
        // Checked again so that text from the actual-text path is also reported without mapping
        // when the listener asks for it.
        if( baseCommand.getListener() != null
                && baseCommand.getListener().doRead( ParserListener.ELEMENT_TYPE.textNoCharMapping ) )
        {
            hasUnicodemapping = false;
        }
        // The renderer always receives a non-null string.
        if( text == null )
        {
            text = "";
        }
        renderer.notifyNewTextElement( font, fontSize, trans, text, fillPaint, strokePaint, charWidths, kerning,
                hasUnicodemapping );
    }

    private String encodeCharsFromMac( String string )
    {
        // Null or empty input gives an empty string.
        if( string == null || string.length() == 0 )
        {
            return new String();
        }
        StringBuilder strBuilder = new StringBuilder();
        for( int i = 0; i < string.length(); i++ )
        {
            char ch = string.charAt( i );
            ch = FontSupport.getUnicodeFromMacEncoding( ch );
            strBuilder.append( ch );
        }
        return strBuilder.toString();
    }

    private String getStringFromEncoding( PDFFontEncoding encoding, String string )
    {
        StringBuilder sb = new StringBuilder();
        for( int i = 0; i < string.length(); i++ )
        {
            char ch = string.charAt( i );
            // One character without an entry in the encoding makes the method return the whole
            // original string unchanged, not a partial result.
            Character uChar = encoding.getCharFromEncoding( ch );
            if( uChar == null )
            {
                return string;
            }
            sb.append( uChar.charValue() );
        }
        return sb.toString();
    }

    /**
     * Rebuilds widths and kerning so each source character that decoded to mod.inserted characters
     * gets that many entries. Each change alters the length by inserted - 1: inserted 3 adds two
     * entries, inserted 0 removes one. Returns the given arrays unchanged when there are no
     * changes or no widths.
     */
    private AdjustResult adjustCharData( double[] charWidths, double[] kerning, PDFDrawTextCmd.UnicodeConvertResult result )
    {
        if( result.getChanges() != null && charWidths != null )
        {
            // incremental change of array length
            int totalAdds = 0;
            // Changes are consumed in list order and must ascend by index; the gap to the previous
            // change is what gets copied as is.
            for( ContentModification mod : result.getChanges() )
            {
                totalAdds += mod.inserted - 1;
            }
            double[] newCharWidth = new double[charWidths.length + totalAdds];
            double[] newKerning = kerning != null ? new double[kerning.length + totalAdds] : null;
            int sourceIndex = 0;
            int targetIndex = 0;
            for( ContentModification mod : result.getChanges() )
            {
                // copy array region ahead of modification
                int len = mod.index - sourceIndex;
                // A dropped character followed by another one moves its width onto the next
                // character, into the next kerning value together with its own kerning when
                // kerning exists and something has already been written, otherwise into the next
                // width. This writes into the caller's arrays.
                if( mod.inserted == 0 && charWidths.length > mod.index + 1 )
                {
                    // a char (and the width of the char) is missing => add the
                    // char width to the next
                    if( kerning != null && targetIndex > 0 )
                    {
                        kerning[mod.index + 1] += kerning[mod.index] + charWidths[mod.index];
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
                // split the modification value and move to the new array
                if( mod.inserted > 1 )
                {
                    // The source width is split evenly, e.g. width 9 with three inserted
                    // characters gives 3, 3, 3; only the first new slot receives the source
                    // character's kerning.
                    double value = charWidths[sourceIndex] / mod.inserted;
                    for( int i = 0; i < mod.inserted; i++ )
                    {
                        newCharWidth[targetIndex + i] = value;
                    }
                    if( newKerning != null && kerning != null )
                    {
                        newKerning[targetIndex] = kerning[mod.index];
                    }
                }
                sourceIndex++;
                targetIndex += mod.inserted;
            }
            // copy remaining data
            if( sourceIndex < charWidths.length )
            {
                System.arraycopy( charWidths, sourceIndex, newCharWidth, targetIndex, charWidths.length - sourceIndex );
                if( kerning != null )
                {
                    System.arraycopy( kerning, sourceIndex, newKerning, targetIndex, charWidths.length - sourceIndex );
                }
            }
            return new AdjustResult( newCharWidth, newKerning );
        }
        return new AdjustResult( charWidths, kerning );
    }

    /**
     * Applies only to the next execute, which clears it.
     */
    public void setActualText( String actualText )
    {
        this.actualText = actualText;
    }

    public String getActualText()
    {
        return actualText;
    }

    /**
     * Returns the live list, so changes through it affect the next execute.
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
        return "DrawTextCmds{ " + "text='" + b + '\'' + ", font="
                + ( textCommands.size() > 0 ? textCommands.get( 0 ).getTextFormat().getFont() : "no content" )
                + " chunks=" + textCommands.size() + " }";
    }

    /**
     * Defines a modification in the text content.
     */
    public static class ContentModification implements Comparable<ContentModification>
    {
        /**
         * Position of the character in the text before decoding; adjustCharData reads widths and
         * kerning at this index.
         */
        private int index;

        /**
         * Number of characters that replace the one at index: 0 drops it, more than 1 expands it.
         */
        private int inserted;

        /**
         * Modification in the text content.
         * 
         * @param index the index in the text before.
         * @param inserted the number of character added after this index.
         */
        public ContentModification( int index, int inserted )
        {
            this.index = index;
            this.inserted = inserted;
        }

        /**
         * Orders by index through subtraction, giving ascending positions as adjustCharData
         * expects.
         */
        @Override
        public int compareTo( ContentModification o )
        {
            return index - o.index;
        }
    }

    /**
     * Holds the two arrays produced by adjustCharData so addText can take both back from one call.
     */
    private static class AdjustResult
    {
        private double[] charWidths;

        private double[] kerning;

        public AdjustResult( double[] charWidths, double[] kerning )
        {
            this.charWidths = charWidths;
            this.kerning = kerning;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setIsVisible( boolean isVisible )
    {
        // The visibility is passed to every chunk, so the chunks run inside execute with the same
        // visibility as this command.
        super.setIsVisible( isVisible );
        for( PDFDrawTextCmd cmd : textCommands )
        {
            cmd.setIsVisible( isVisible );
        }
    }
}
