/*
 * Merges several PDFDrawTextCmd chunks into one text element for the renderer. execute first runs
 * every chunk on the renderer, then joins their text, character widths and kerning in chunk order,
 * and passes the result to addText. addText either substitutes the override text set by
 * setActualText, resizing the width and kerning arrays to its length, or decodes the raw text with
 * the first chunk's font, branching on the font class. In both cases it hands the result to
 * renderer.notifyNewTextElement. The override text is cleared after every non-empty execution, and
 * the stored clip is applied only after the text has been reported, so setActualText and setClip
 * must be called before execute.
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
 * A draw text command that includes many draw text commands. 
 */
public class PDFDrawTextCmds extends PDFCmd {
    
    // the list of text commands to process
    private List<PDFDrawTextCmd> textCommands = new ArrayList<PDFDrawTextCmd>();

    // override text that replaces the decoded text of the commands
    private String actualText;
    
    // clip that is applied after the text was added
    private Shape clip;

    /**
     * The stored clip is not used until the end of execute, after the text element has been
     * reported, so the text itself is not cut by it.
     */
    public void setClip(Shape clip) {
        this.clip = clip;
    }

    @Nullable
    public Shape getClip() {
        return clip;
    }

    /**
     * Executes all text commands.
     * Take the text elements (already decodes as unicode) and add the content to the current page,
     * which is the general flow of the page
     *
     * @param renderer This field must be set.
     */
    @Override
    public void execute(PDFRenderer renderer) {
        // With no chunks, execute returns here, so neither the clip nor the reset of actualText
        // takes effect.
        if (textCommands.isEmpty()) {
            return;
        }
        // The first chunk alone supplies the text format, font and text transform for the whole
        // merged element.
        PDFDrawTextCmd first = textCommands.get( 0);
        
        PDFTextFormat textFormat = first.getTextFormat();
        
        // Bit 2 of the mode selects a fill paint and bit 1 a stroke paint: mode 3 yields both,
        // mode 2 only fill, mode 1 only stroke, and mode 0 neither.
        int mode = textFormat.getMode();
        Paint fillPaint =  (mode & 2) != 0 ?  getPaint(renderer.getCurrentState().getFillPaint(), renderer) : null;
        Paint strokePaint = (mode & 1) != 0 ? getPaint( renderer.getCurrentState().getStrokePaint(), renderer) : null;
        // A composite alpha of zero drops the paint, so invisible text reaches the renderer
        // without that paint.
        if ( fillPaint!=null && renderer.getCurrentState().getFillComposite().getAlpha()==0) {
            fillPaint = null; // skip text with alpha 0
        }
        if ( strokePaint!=null && renderer.getCurrentState().getStrokeComposite().getAlpha()==0) {
            strokePaint = null; // skip text with alpha 0
        }
        
        
        // Every chunk executes on the renderer before any merged data is gathered from it.
        for( PDFDrawTextCmd cmd: textCommands ) {
            cmd.execute(renderer);
        }
        
        StringBuilder sb = new StringBuilder();
        int charWidthLength = 0;
        int kerninglength = 0;
        // This first pass only sums the array lengths, so the merged arrays can be allocated at
        // their exact size before copying.
        for( PDFDrawTextCmd cmd: textCommands ) {
            sb.append( cmd.getText());
            charWidthLength += cmd.getCharWidths().length;
            if( cmd.getKerning() != null && cmd.getKerning().length > 0) {
                kerninglength += cmd.getKerning().length;
            }
        }
        double[] charWidths = new double[ charWidthLength];
        double[] kerning = new double[ Math.max(kerninglength, 0)];
        int indexCharWidth = 0;
        int indexKerning = 0;
        // Chunks without kerning add nothing to the merged kerning array, so it can be shorter
        // than the width array.
        for( PDFDrawTextCmd cmd: textCommands ) {
            double[] cmdCharWidths = cmd.getCharWidths();
            System.arraycopy(cmdCharWidths, 0, charWidths, indexCharWidth, cmdCharWidths.length );
            indexCharWidth += cmdCharWidths.length;
            double[] cmdKerning = cmd.getKerning() != null ? Arrays.copyOf( cmd.getKerning(),  cmd.getKerning().length) : new double[0];
            if ( cmdKerning.length > 0) {
                System.arraycopy(cmdKerning, 0, kerning, indexKerning, cmdKerning.length );
                indexKerning += cmdKerning.length;
            }
        }
        
        // The transform is taken after every chunk has executed.
        AffineTransform textTransform = first.getTextTransform(renderer);
        
        // add the text to the page-flow;
        if ( !isSkip() ) {
            // An empty merged kerning array is passed on as null.
            addText( first, sb.toString(), textTransform, fillPaint, strokePaint, charWidths, kerning.length==0 ? null : kerning, renderer);
        }
        // to reset possible text-override
        actualText = null;
        // the clip can be set after text even with the same TJ command.
        if(clip != null) {
            // The clip is wrapped in a new GeneralPath, so the renderer is given its own path
            // object rather than the stored shape.
            renderer.clip( new GeneralPath( clip ) );
        }
    }
    
    private Paint getPaint( PDFPaint paint, PDFRenderer render) {
        return paint != null ? paint.getPaint(render) : null;
    }
    
    /**
     * Stretches or shrinks an array to len entries while keeping its sum. It returns the same
     * array when the input is null or already has length len. Growing [2,4] to 3 gives
     * [1.33,2.67,2]: the copied values are scaled by 2/3 and the new slot gets 6/3. Shrinking
     * [1,2,3] to 2 spreads the cut-off 3 evenly and gives [2.5,3.5]. For kerning, the last input
     * value is kept in the last output slot and is excluded from that redistribution.
     */
    private double[] resize( double[] in, int len, boolean isKerning) {
        if( in == null || len == in.length ) {
            return in;
        }
        double[] out = new double[ len];
        if( in.length == 0 || len == 0 ) {
            return out;
        }
        // factor is the ratio of input length to output length and is below 1 when the array
        // grows.
        double factor = in.length / (double)len;
        System.arraycopy( in, 0, out, 0, Math.min( len, in.length ));
        int inlen = in.length;
        if( isKerning ) {
            // modify right-most area
            out[len-1] = in[inlen-1];
            if( len > inlen ) {
                out[inlen-1] = 0;
            }
            len--;
            inlen--;
        }
        if( len > in.length ) {
            // input is smaller, scale and add extra
            double total = 0;
            for( int i=0; i<inlen; i++ ) {
                total += in[i];
            }
            // If the input sums to zero, the copied values and the zero padding are left as they
            // are.
            if( total != 0.0 ) {
                for( int i=0; i<inlen; i++ ) {
                    out[i] *= factor;
                }
                for( int i=inlen; i<len; i++ ) {
                    out[i] = total / len;
                }
            }
        } else {
            // input is larger, sum up extra and distribute to other entries
            double cutOff = 0;
            for( int i=len; i<inlen; i++ ) {
                cutOff += in[i];
            }
            if( cutOff != 0.0 ) {
                for( int i=0; i<len; i++ ) {
                    out[i] += cutOff / len;
                }
            }
        }
        return out;
    }

    /**
     * add a new command that should be executed in combination with this draw-text command
     * @param cmd the drawTextCommand
     */
    public void addCommand( @Nonnull PDFDrawTextCmd cmd) {
        textCommands.add( cmd );
    }

    /**
     * This method adds the text to the page. 
     * 
     * @param text the text
     * @param textTransform the text transform
     * @param fillPaint the fill paint
     * @param charWidths array of character widths
     */
    private void addText( PDFDrawTextCmd baseCommand, String text, final AffineTransform textTransform,
                          final Paint fillPaint, final Paint strokePaint, double[] charWidths, double[] kerning,  final PDFRenderer renderer ) {
        // Format, font, size and the two-byte flag all come from the first chunk of the merged
        // text.
        final PDFTextFormat textFormat = baseCommand.getTextFormat();
        final boolean isTwoBytesPerChar = baseCommand.isAlreadyTwoBytePerChars();
        PDFFont font = textFormat.getFont();
        float fontSize = textFormat.getFontSize();

        // Starts out true when the font has either a unicode map or an encoding; the font branches
        // below may lower it or replace it.
        boolean hasUnicodemapping = font.getUnicodeMapping() != null || font.getEncoding() !=null;

        // Override text skips all font decoding, and the widths and kerning are only resized when
        // the lengths differ.
        if( actualText != null ) {
            if ( actualText.length() != text.length() ) {
                kerning = resize( kerning, actualText.length(), true );
                charWidths = resize( charWidths, actualText.length(), false );
            }
            text = actualText;
        } else {
            // at last, if we have a listener and this listener is not interested in the raw chars,
            // we do not need the text-values
            if ( baseCommand.getListener() != null && baseCommand.getListener().doRead( ParserListener.ELEMENT_TYPE.textNoCharMapping )) {
                hasUnicodemapping=false;
            } else {

                PDFFontToUnicodeMap map = font.getUnicodeMapping();
                // Type1 fonts decode through their unicode map when one exists, and otherwise map
                // the chars by the encoding type name.
                if ( font instanceof Type1Font ) {
                    if(map != null) {
                        PDFDrawTextCmd.UnicodeConvertResult result = font.decodeText(text, isTwoBytesPerChar, false);
                        text = result.getContent();
                        hasUnicodemapping &= result.isValidMapping();
                        if ( result.getChanges() != null ) {
                            // Decoding can change the number of chars, so widths and kerning are
                            // realigned to the decoded text.
                            AdjustResult adjustResult = adjustCharData(charWidths, kerning, result);
                            kerning = adjustResult.kerning;
                            charWidths = adjustResult.charWidths;
                        }

                    } else {
                        String encType = ((Type1Font)font).getEncodingType();
                        if("WinAnsiEncoding".equals( encType )) {
                            text = font.mapExtraCharacters( text, false);
                        } else if("MacRomanEncoding".equals( encType )) {
                            // MacRoman text is converted one char at a time, while every other
                            // encoding type goes through mapExtraCharacters.
                            text = encodeCharsFromMac(text);
                        } else {
                            text = font.mapExtraCharacters( text, false);
                        }
                    }
                } else if ( font instanceof Type3Font ) {
                    if(map != null) {
                        PDFDrawTextCmd.UnicodeConvertResult result = PDFDrawTextCmd.getUnicodeStringDiff( map, text, false, isTwoBytesPerChar, true, null );
                        text = result.getContent();
                        hasUnicodemapping &= result.isValidMapping();
                        if ( result.getChanges() != null ) {
                            AdjustResult adjustResult = adjustCharData(charWidths, kerning, result);
                            kerning = adjustResult.kerning;
                            charWidths = adjustResult.charWidths;
                        }
                    } else {
                        PDFFontEncoding enc = font.getEncoding();
                        if(enc != null) {
                            // With no unicode map, an encoding is used only if it maps every char,
                            // as getStringFromEncoding returns the input unchanged otherwise.
                            text = getStringFromEncoding(enc, text);
                        }
                    }

                    Type3Font type3Font = (Type3Font) font;
                    double scale;
                    // Sizes below 1, or exactly 1 with a text matrix y-scale below 1, use the
                    // measured height directly (capped by the design height when a bbox exists).
                    // Other sizes use the ratio of design to measured height, so a design height
                    // 0.5 against a measured height of 1 with size 12 gives scale 0.5 and size 6.
                    if (fontSize < 1 || (fontSize == 1 && Math.abs(textTransform.getScaleY()) < 1.0) ) {
                        // this handle the special case if the font scale is <1 (or 1 and the text matrix is also not higher 1)
                        if (type3Font.getBbox() != null) {
                            scale = Math.min( type3Font.getDesignHeight(), type3Font.getMeasuredHeight() );
                        } else {
                            scale = type3Font.getMeasuredHeight();
                        }
                    } else {
                        if ( type3Font.getDesignHeight() != 0) {
                            // use the design - height (from <d0> and/or bbox)
                            scale = type3Font.getDesignHeight()/ type3Font.getMeasuredHeight();
                        } else {
                            // the designHeight, from bbox and d0 is unknown, so use the measured value
                            scale = type3Font.getMeasuredHeight();
                        }

                    }
                    fontSize = (float) (fontSize * scale);
                    // The Type3 font is wrapped so that the renderer receives it together with the
                    // scale already applied to fontSize.
                    font = new Type3Font.Type3FontScaled( type3Font, scale );
                } else if (font instanceof OTFBasedOnAwt) {
                    if (map != null) {
                        PDFDrawTextCmd.UnicodeConvertResult
                                result = PDFDrawTextCmd.getUnicodeStringDiff(map, text, false, isTwoBytesPerChar, true, null);
                        text = result.getContent();
                        // Unlike the other branches, no null check on the changes is made here,
                        // because adjustCharData itself returns the arrays untouched when there
                        // are none.
                        AdjustResult adjustResult = adjustCharData(charWidths, kerning, result);
                        kerning = adjustResult.kerning;
                        charWidths = adjustResult.charWidths;
                    } else {
                        PDFFontEncoding encoding = font.getEncoding();
                        if (encoding != null) {
                            text = getStringFromEncoding(encoding, text);
                        } else {
                            PDFDrawTextCmd.UnicodeConvertResult result = font.decodeText(text, isTwoBytesPerChar, false);
                            text = result.getContent();
                            AdjustResult adjustResult = adjustCharData(charWidths, kerning, result);
                            kerning = adjustResult.kerning;
                            charWidths = adjustResult.charWidths;
                        }
                    }
                } else {
                    PDFDrawTextCmd.UnicodeConvertResult result = font.decodeText( text, isTwoBytesPerChar, false );
                    text = result.getContent();
                    // For all other fonts the mapping flag is replaced by the font's own validity,
                    // not combined with the earlier value.
                    hasUnicodemapping = font.isValidMapping();
                    if ( result.getChanges() != null ) {
                        AdjustResult adjustResult = adjustCharData(charWidths, kerning, result);
                        kerning = adjustResult.kerning;
                        charWidths = adjustResult.charWidths;
                    }
                }
            }
        }
        // The renderer is always given a non-null string, empty if decoding produced none.
        if ( text == null ) {
            text = "";
        }
        
        renderer.notifyNewTextElement(font, fontSize, textTransform, text, fillPaint, strokePaint, charWidths, kerning, hasUnicodemapping);
    }

    private String encodeCharsFromMac( String string ) {
        // Null and empty input both give an empty string.
        if( string == null || string.length() == 0) {
            return new String();
        }
        StringBuilder strBuilder = new StringBuilder();
        for( int i = 0; i < string.length(); i++ ) {
            char ch = string.charAt( i );
            ch = FontSupport.getUnicodeFromMacEncoding( ch );
            strBuilder.append( ch );
        }
        return strBuilder.toString();
    }

    /**
     * All or nothing: if any char has no mapping in the encoding, the whole input string is
     * returned unchanged.
     */
    private String getStringFromEncoding( PDFFontEncoding encoding, String string ) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < string.length(); i++) {
            char ch = string.charAt( i );
            Character uChar = encoding.getCharFromEncoding( ch );
            if(uChar == null) {
                return string;
            } else {
                sb.append( uChar.charValue() );
            }
        }
        return sb.toString();
    }

    /**
     * Realigns widths and kerning after decoding changed char counts. Each modification replaces
     * the source char at index with inserted output chars, so the arrays grow by inserted-1 per
     * change. The changes are walked in ascending index order, the order compareTo defines. For
     * widths [10,20,30] and a change {index 1, inserted 2}, the result is [10,10,10,30]: the
     * char's width of 20 is split evenly over the two slots. Without changes or without widths,
     * the inputs are returned as they are.
     */
    private AdjustResult adjustCharData( double[] charWidths, double[] kerning, PDFDrawTextCmd.UnicodeConvertResult result ) {
        if ( result.getChanges() != null && charWidths != null ) {
            int totalAdds=0;
            for (ContentModification mod : result.getChanges()) {
                // A removal (inserted 0) lowers the total by one, a one-to-one mapping leaves it
                // unchanged, and an expansion to 3 chars adds 2.
                totalAdds +=mod.inserted-1;
            }
            double[] newCharWidth = new double[charWidths.length+totalAdds];
            double[] newKerning = kerning!=null ? new double[kerning.length+totalAdds] : null;
            int sourceIndex = 0;
            int targetIndex = 0;
            for (ContentModification mod : result.getChanges()) {
                int len = mod.index - sourceIndex;
                // When a char is removed and a next char exists, its width is moved onto that next
                // char so the total advance is kept. Once output has been written and kerning
                // exists, the width goes to the next char's kerning instead. Either way the input
                // arrays are modified in place.
                if ( mod.inserted == 0 && charWidths.length > mod.index+1) {
                    if ( kerning != null && targetIndex > 0) {
                        kerning[mod.index+1] += kerning[mod.index]+charWidths[mod.index];
                    } else {
                        charWidths[mod.index+1] +=charWidths[mod.index];
                    }
                }
                // Copies the unchanged run of chars that lies before this modification.
                if (len > 0){
                    System.arraycopy(charWidths, sourceIndex, newCharWidth, targetIndex, len );
                    if ( kerning != null ) {
                        System.arraycopy(kerning, sourceIndex, newKerning, targetIndex, len );
                    }
                    targetIndex +=len;
                    sourceIndex +=len;
                }
                // An expanded char's width is split evenly over its replacements, and its kerning
                // goes only to the first of them.
                if ( mod.inserted > 1) {
                    double value = charWidths[sourceIndex]/mod.inserted;
                    for (int i = 0; i < mod.inserted; i++) {
                        newCharWidth[targetIndex+i] = value;
                    }
                    if ( newKerning != null && kerning !=null ) {
                        newKerning[targetIndex] = kerning[mod.index];
                    }
                }
                // The modified source char is consumed, and the target moves past its replacements
                // (none for a removal).
                sourceIndex++;
                targetIndex +=mod.inserted;
            }
            // Copies the unchanged chars after the last modification.
            if (sourceIndex < charWidths.length) {
                System.arraycopy(charWidths, sourceIndex, newCharWidth, targetIndex, charWidths.length-sourceIndex );
                if ( kerning != null ) {
                    System.arraycopy(kerning, sourceIndex, newKerning, targetIndex, charWidths.length-sourceIndex );
                }
            }
            return new AdjustResult(newCharWidth, newKerning);
        } else {
            return new AdjustResult(charWidths, kerning);
        }
    }

    /**
     * Holds the two realigned arrays, since adjustCharData must return both at once.
     */
    private static class AdjustResult {
        private double[] charWidths;
        private double[] kerning;

        public AdjustResult(double[] charWidths, double[] kerning) {
            this.charWidths = charWidths;
            this.kerning = kerning;
        }
    }

    /**
     * Sets an override text that is used instead of the decoded text of the commands.
     * It is reset after the next execution.
     */
    public void setActualText(String actualText) {
        this.actualText = actualText;
    }

    /**
     * Get the override text for this text, perhaps it comes from marked-content (ActualText)
     */
    public String getActualText() {
        return actualText;
    }
    
    /**
     * Describes one decoding change: index is the position of the source char and inserted is how
     * many output chars replace it (0 removes it). Ordering is by index alone.
     */
    public static class ContentModification implements Comparable<ContentModification>{

        private int index;
        private int inserted;
        public ContentModification( int index, int inserted ) {
            this.index=index;
            this.inserted = inserted;
        }
        @Override
        public int compareTo( ContentModification o ) {
            return index - o.index;
        }
        
    }

    /**
     * Returns the live list, so callers can change the chunks this command merges.
     */
    public List<PDFDrawTextCmd> getTextCommands() {
        return textCommands;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        for (PDFDrawTextCmd cmd: textCommands){
            b.append(cmd.getText());
        }
        // Concatenates the raw text of all chunks, and reports the first chunk's font, or "no
        // content" when there are no chunks.
        return "DrawTextCmds{" +
                " text='" +  b + '\'' +
                ", font=" + (textCommands.size()>0 ? textCommands.get( 0 ).getTextFormat().getFont() : "no content") +
                " chunks=" + textCommands.size() +
                " }";
    }

    /**
     * overwritten, to notify the lower-level commands, too.
     */
    @Override
    public void setIsVisible(boolean isVisible) {
        // Visibility is also passed down to every chunk, because execute runs the chunks
        // themselves on the renderer.
        super.setIsVisible( isVisible );
        for (PDFDrawTextCmd cmd : textCommands ) {
            cmd.setIsVisible( isVisible );
        }
    }
}
