/*
 * Groups text draw commands so they are drawn one by one but reported as a single text element.
 * execute first draws every child command, then joins their raw strings, character widths and
 * kerning arrays, and turns the joined text into Unicode according to the font kind of the first
 * command, or replaces it with the ActualText string. When a mapping adds or drops characters,
 * adjustCharData or resize reshapes the width and kerning arrays to the new text length before
 * notifyNewTextElement hands everything to the renderer. setActualText and setClip must be called
 * before execute: the ActualText is cleared at the end of each execute, and the clip is applied
 * only after the text is reported.
 */
package com.inet.pdfview.command;

import com.inet.pdfview.PDFPaint;
import com.inet.pdfview.PDFRenderer;
import com.inet.pdfview.PDFTextFormat;
import com.inet.pdfview.ParserListener;
import com.inet.pdfview.command.PDFDrawTextCmd.UnicodeConvertResult;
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
 * store all TextCommands
 */
public class PDFDrawTextCmds extends PDFCmd {

    /**
     * Kept in the order added; the first entry supplies the text format, font, render mode and
     * transform for the whole group.
     */
    private List<PDFDrawTextCmd> textCommands = new ArrayList<PDFDrawTextCmd>();

    /**
     * Replaces the decoded text of the next execute only, since execute sets it back to null.
     */
    private String actualText;

    /**
     * Applied to the renderer after the text is drawn and reported, so it does not clip this
     * group's own text.
     */
    private Shape clip;

    /**
     * set the clip shape
     *
     * @param clip set a clip area
     */
    public void setClip(Shape clip) {
        this.clip = clip;
    }

    /**
     * get the clip shape
     *
     * @return a clip area, or null
     */
    @Nullable
    public Shape getClip() {
        return clip;
    }

    /**
     * draw the text of all commands in this group
     *
     * @param renderer
     *            draws the graphic
     */
    @Override
    public void execute(PDFRenderer renderer) {
        // An empty group draws and reports nothing, and it also neither applies the clip nor
        // clears actualText.
        if (textCommands.isEmpty()) {
            return;
        }
        PDFDrawTextCmd first = textCommands.get(0);
        // Bit value 2 of the mode enables the fill paint and bit value 1 the stroke paint, so mode
        // 3 keeps both, mode 1 keeps only stroke and mode 0 keeps neither.
        int mode = first.getTextFormat().getMode();
        Paint fillPaint = (mode & 2) != 0 ? getPaint(renderer.getCurrentState().getFillPaint(), renderer) : null;
        Paint strokePaint = (mode & 1) != 0 ? getPaint(renderer.getCurrentState().getStrokePaint(), renderer) : null;
        // A composite alpha of zero makes that paint count as absent in the report, even though
        // the children still draw with it.
        if (fillPaint != null && renderer.getCurrentState().getFillComposite().getAlpha() == 0) {
            fillPaint = null;
        }
        if (strokePaint != null && renderer.getCurrentState().getStrokeComposite().getAlpha() == 0) {
            strokePaint = null;
        }

        // Each child draws with its own format and spacing; only the report that follows is
        // merged.
        for (PDFDrawTextCmd cmd : textCommands) {
            cmd.execute(renderer);
        }

        StringBuilder sb = new StringBuilder();
        int charWidthLength = 0;
        int kerninglength = 0;
        // getCharWidths is dereferenced without a check, so every command must carry a width
        // array; null or empty kerning arrays are left out of the total.
        for (PDFDrawTextCmd cmd : textCommands) {
            sb.append(cmd.getText());
            charWidthLength += cmd.getCharWidths().length;
            if (cmd.getKerning() != null && cmd.getKerning().length > 0) {
                kerninglength += cmd.getKerning().length;
            }
        }
        double[] charWidths = new double[charWidthLength];
        double[] kerning = new double[Math.max(kerninglength, 0)];
        int indexCharWidth = 0;
        int indexKerning = 0;
        for (PDFDrawTextCmd cmd : textCommands) {
            double[] charWidths2 = cmd.getCharWidths();
            System.arraycopy(charWidths2, 0, charWidths, indexCharWidth, charWidths2.length);
            indexCharWidth += charWidths2.length;

            // Commands without kerning add nothing here, so the joined kerning array is shorter
            // than the joined widths whenever some but not all commands have kerning.
            double[] kerning2 = cmd.getKerning() != null ? Arrays.copyOf(cmd.getKerning(), cmd.getKerning().length) : new double[0];
            if (kerning2.length > 0) {
                System.arraycopy(kerning2, 0, kerning, indexKerning, kerning2.length);
                indexKerning += kerning2.length;
            }
        }
        // Text matrix of the first command with the renderer transform applied after it.
        AffineTransform textTransform = first.getTextTransform(renderer);
        // The report is left out when the group is marked to skip, and an empty kerning array is
        // passed on as null.
        if (!isSkip()) {
            addText(first, sb.toString(), textTransform, fillPaint, strokePaint, charWidths, kerning.length == 0 ? null
                    : kerning, renderer);
        }

        actualText = null;
        if (clip != null) {
            renderer.clip(new GeneralPath(clip));
        }
    }

    /**
     * resolve the AWT paint of a PDF paint
     *
     * @param paint the PDF paint, may be null
     * @param state the active renderer
     * @return the paint or null
     */
    private Paint getPaint(PDFPaint paint, PDFRenderer state) {
        return paint != null ? paint.getPaint(state) : null;
    }

    /**
     * Stretches or shrinks an array to len entries while keeping its total. For widths [2,4] grown
     * to 4: factor 0.5 scales the copied values to [1,2], and the new slots get 6/4, giving
     * [1,2,1.5,1.5], which still sums to 6. For [1,2,3] shrunk to 2: the cut value 3 is spread as
     * 1.5 over each entry, giving [2.5,3.5]. A null input, or one already of length len, is
     * returned unchanged; an empty input or len 0 gives all zeros.
     */
    private double[] resize(double[] in, int len, boolean isKerning) {
        if (in == null || len == in.length) {
            return in;
        }
        double[] out = new double[len];
        if (in.length != 0 && len != 0) {
            double factor = (double)in.length / len;
            System.arraycopy(in, 0, out, 0, Math.min(len, in.length));
            int inlen = in.length;
            // For kerning the last value stays in the last slot, and the redistribution below runs
            // over the entries before it.
            if (isKerning) {
                out[len - 1] = in[inlen - 1];
                if (len > inlen) {
                    out[inlen - 1] = 0;
                }
                len--;
                inlen--;
            }

            if (len > in.length) {
                // expand
                double total = 0;
                for (int i = 0; i < inlen; i++) {
                    total += in[i];
                }
                // With a zero total the new slots stay zero.
                if (total != 0) {
                    for (int i = 0; i < inlen; i++) {
                        out[i] *= factor;
                    }
                    for (int i = inlen; i < len; i++) {
                        out[i] = total/len;
                    }
                }
            } else {
                // collapse
                double cutOff = 0;
                for (int i = len; i < inlen; i++) {
                    cutOff += in[i];
                }

                if (cutOff != 0) {
                    for (int i = 0; i < len; i++) {
                        out[i] += cutOff/len;
                    }
                }
            }
        }
        return out;
    }

    /**
     * add a text command the this group
     *
     * @param cmd
     *            a text
     */
    public void addCommand(@Nonnull PDFDrawTextCmd cmd) {
        // The order of calls sets the order of the joined text, widths and kerning.
        textCommands.add(cmd);
    }

    /**
     * Works out the final text, font, size and per-character metrics for the group and reports
     * them to the renderer; baseCommand only supplies the format, the font and the two-byte flag.
     */
    private void addText(PDFDrawTextCmd baseCommand, String text, AffineTransform textTransform, Paint fillPaint,
            Paint strokePaint, double[] charWidths, double[] kerning, PDFRenderer renderer) {
        PDFTextFormat textFormat = baseCommand.getTextFormat();
        boolean isTwoBytesPerChar = baseCommand.isAlreadyTwoBytePerChars();

        PDFFont font = textFormat.getFont();
        float fontSize = textFormat.getFontSize();
        // Starts as true when the font has either a Unicode map or an encoding; the branches below
        // may clear it.
        boolean hasUnicodemapping = font.getUnicodeMapping() != null || font.getEncoding() != null;
        // ActualText wins over any font mapping; the widths and kerning are resized to its length,
        // keeping the last kerning value in place.
        if (actualText != null) {
            // The /ActualText can spend one other text, we need to resize the
            // kerning to match this text
            if (actualText.length() != text.length()) {
                kerning = resize(kerning, actualText.length(), true);
                charWidths = resize(charWidths, actualText.length(), false);
            }
            text = actualText;
        } else if (baseCommand.getListener() != null
                && baseCommand.getListener().doRead(ParserListener.ELEMENT_TYPE.textNoCharMapping)) {
            // The listener asked for text without character mapping, so the raw codes are reported
            // and flagged as unmapped.
            hasUnicodemapping = false;
        } else {
            PDFFontToUnicodeMap map = font.getUnicodeMapping();
            // Type1 fonts with a map use the font's own decoding; without a map the text is
            // converted according to the encoding name, where only MacRoman uses its own table and
            // every other name goes through mapExtraCharacters.
            if (font instanceof Type1Font) {
                if (map != null) {
                    UnicodeConvertResult result = font.decodeText(text, isTwoBytesPerChar, false);
                    text = result.getContent();
                    hasUnicodemapping &= result.isValidMapping();
                    if (result.getChanges() != null) {
                        AdjustResult adjustResult = adjustCharData(charWidths, kerning, result);
                        kerning = adjustResult.kerning;
                        charWidths = adjustResult.charWidths;
                    }
                } else {
                    String encType = ((Type1Font)font).getEncodingType();

                    if("WinAnsiEncoding".equals(encType)) {
                        text = font.mapExtraCharacters(text, false);
                    } else if("MacRomanEncoding".equals(encType)) {
                        text = encodeCharsFromMac(text);
                    } else {
                        text = font.mapExtraCharacters(text, false);
                    }
                }
            } else if (font instanceof Type3Font) {
                if (map != null) {
                    // Converted with forDrawString true and no extra-character map; a mapping that
                    // returns a negative count clears hasUnicodemapping.
                    UnicodeConvertResult result = PDFDrawTextCmd.getUnicodeStringDiff(map, text, false, isTwoBytesPerChar, true, null);
                    text = result.getContent();
                    hasUnicodemapping &= result.isValidMapping();
                    if (result.getChanges() != null) {
                        AdjustResult adjustResult = adjustCharData(charWidths, kerning, result);
                        kerning = adjustResult.kerning;
                        charWidths = adjustResult.charWidths;
                    }
                } else {
                    PDFFontEncoding enc = font.getEncoding();
                    if (enc != null) {
                        text = getStringFromEncoding(enc, text);
                    }
                }
                // scale the Type3 font by its design and measured height
                double scale;
                // special scaling when the fontSize < 1, or 1 with a text matrix scale < 1
                if (fontSize < 1 || (fontSize == 1 && Math.abs(textTransform.getScaleY()) < 1)) {
                    if (((Type3Font)font).getBbox() != null) {
                        scale = Math.min(((Type3Font)font).getDesignHeight(), ((Type3Font)font).getMeasuredHeight());
                    } else {
                        scale = ((Type3Font)font).getMeasuredHeight();
                    }
                } else {
                    // For example a design height of 0.8 and a measured height of 0.5 give scale
                    // 1.6, so a size of 12 becomes 19.2; a design height of 0 falls back to the
                    // measured height alone.
                    if (((Type3Font)font).getDesignHeight() != 0) {
                        scale = ((Type3Font)font).getDesignHeight() / ((Type3Font)font).getMeasuredHeight();
                    } else {
                        scale = ((Type3Font)font).getMeasuredHeight();
                    }
                }
                fontSize *= scale;
                // The scaled wrapper, not the original font, is what the renderer receives.
                font = new Type3Font.Type3FontScaled(((Type3Font)font), scale);
            } else if (font instanceof OTFBasedOnAwt) {
                if (map != null) {
                    UnicodeConvertResult result = PDFDrawTextCmd.getUnicodeStringDiff(map, text, false, isTwoBytesPerChar, true, null);
                    text = result.getContent();
                    // Called even when there are no changes; adjustCharData then returns the
                    // arrays unchanged.
                    AdjustResult adjustResult = adjustCharData(charWidths, kerning, result);
                    kerning = adjustResult.kerning;
                    charWidths = adjustResult.charWidths;
                } else {
                    PDFFontEncoding encoding = font.getEncoding();
                    if(encoding != null) {
                        // With an encoding but no map, no width adjustment is made, because
                        // getStringFromEncoding keeps the length.
                        text = getStringFromEncoding(encoding, text);
                    } else {
                        UnicodeConvertResult result = font.decodeText(text, isTwoBytesPerChar, false);
                        text = result.getContent();
                        AdjustResult adjustResult = adjustCharData(charWidths, kerning, result);
                        kerning = adjustResult.kerning;
                        charWidths = adjustResult.charWidths;
                    }
                }
            } else {
                UnicodeConvertResult result = font.decodeText(text, isTwoBytesPerChar, false);
                text = result.getContent();
                // For the remaining fonts the flag comes only from the font, overriding the
                // earlier check of map and encoding.
                hasUnicodemapping = font.isValidMapping();
                if (result.getChanges() != null) {
                    AdjustResult adjustResult = adjustCharData(charWidths, kerning, result);
                    kerning = adjustResult.kerning;
                    charWidths = adjustResult.charWidths;
                }
            }
        }
        // The renderer always receives a non-null string.
        if(text == null) {
        	text = "";
        }
        renderer.notifyNewTextElement(font, fontSize, textTransform, text, fillPaint, strokePaint, charWidths, kerning, hasUnicodemapping);
    }

    /**
     * create a string with (character changed) MacRoman symbol encoding from PDF.
     *
     * @param string the string to convert
     * @return the converted String, or an empty String if the input is null or empty
     */
    private String encodeCharsFromMac(String string) {
        // Each character is translated by itself, so the result has the same length and the widths
        // stay aligned.
        if(string == null || string.length() == 0) {
            return new String();
        }

        StringBuilder strBuilder = new StringBuilder();
        for(int i=0; i<string.length(); i++) {
            char ch = string.charAt(i);
            ch = FontSupport.getUnicodeFromMacEncoding(ch);
            strBuilder.append(ch);
        }
        return strBuilder.toString();
    }

    /**
     * create String with characters from embedded file
     *
     * @param encoding
     *            the encoding to use
     * @param string
     *            to modify
     * @return the modify string or the parameter string if an error occured.
     */
    private String getStringFromEncoding(PDFFontEncoding encoding, String string) {
        // Either every character maps or none does: the first character without a mapping makes
        // the method return the input string unchanged.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < string.length(); i++) {
            char ch = string.charAt(i);
            Character uChar = encoding.getCharFromEncoding(ch);
            if (uChar == null) {
                return string;
            } else {
                sb.append(uChar.charValue());
            }
        }
        return sb.toString();
    }

    /**
     * Holds the two adjusted arrays returned together by adjustCharData.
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
     * combine charWidth and kerning correct
     *
     * @param charWidths
     *            the charWidths
     * @param kerning
     *            the kerning
     * @param result
     *            the mapping result with the change data
     */
    private AdjustResult adjustCharData(double[] charWidths, double[] kerning, UnicodeConvertResult result) {
        // Expects changes sorted by index, as getUnicodeStringDiff produces them. For widths
        // [10,20,30] and a change (1,2): totalAdds is 1, the width 20 is split into two entries of
        // 10, and the result is [10,10,10,30]. For a change (1,0) the width 20 is first added to
        // the next character, giving [10,50]. The input arrays may be modified in place.
        if (result.getChanges() == null || charWidths == null) {
            // only resource without changed data can be used.
            // code need no other unicode map.
            return new AdjustResult(charWidths, kerning);
        }

        int totalAdds = 0;

        for (ContentModification mod : result.getChanges()) {
            // Each modification grows the array by inserted minus one, so a dropped character
            // (inserted 0) shrinks it by one.
            totalAdds += mod.inserted - 1;
        }
        double[] newCharWidth = new double[charWidths.length + totalAdds];
        double[] newKerning = kerning != null ? new double[kerning.length + totalAdds] : null;

        int sourceIndex = 0;
        int targetIndex = 0;
        for (ContentModification mod : result.getChanges()) {
            int len = mod.index - sourceIndex;
            //Resync charwidth, if change data have filter more than the one character
            if(mod.inserted == 0) {
                // A dropped character passes its width on to the next one, into that character's
                // kerning when kerning exists and something has already been copied, else into its
                // width; a dropped last character just loses its width.
                if(charWidths.length > mod.index + 1) {
                    if (kerning != null && targetIndex > 0) {
                        kerning[mod.index+1] += kerning[mod.index] + charWidths[mod.index];
                    } else {
                        charWidths[mod.index+1] += charWidths[mod.index];
                    }
                }
            }
            if(len > 0) {
                System.arraycopy(charWidths, sourceIndex, newCharWidth, targetIndex, len);
                if (kerning != null) {
                    System.arraycopy(kerning, sourceIndex, newKerning, targetIndex, len);
                }
                targetIndex += len;
                sourceIndex += len;
            }
            if (mod.inserted > 1) {
                // resync the charWidth
                double value = charWidths[sourceIndex] / mod.inserted;
                for (int i = 0; i < mod.inserted; i++) {
                    newCharWidth[targetIndex + i] = value;
                }
                if (newKerning != null && kerning != null) {
                    newKerning[targetIndex] = kerning[mod.index];
                }
            }
            sourceIndex++;
            targetIndex += mod.inserted;
        }
        // Copies the unchanged tail after the last modification; kerning is copied with the width
        // count, so it must be at least as long as the widths.
        if (sourceIndex < charWidths.length) {
            System.arraycopy(charWidths, sourceIndex, newCharWidth, targetIndex, charWidths.length - sourceIndex);
            if (kerning != null) {
                System.arraycopy(kerning, sourceIndex, newKerning, targetIndex, charWidths.length - sourceIndex);
            }
        }

        return new AdjustResult(newCharWidth, newKerning);
    }

    /**
     * the actualText string for this command
     *
     * @param actualText the text
     */
    public void setActualText(String actualText) {
        // Takes effect on the next execute only, which then reports this string in place of the
        // decoded text.
        this.actualText = actualText;
    }

    /**
     * get the assigned actualText string
     *
     * @return the actualText
     */
    public String getActualText() {
        return actualText;
    }

    /**
     * the text command in this group
     *
     * @return the textCommands
     */
    public List<PDFDrawTextCmd> getTextCommands() {
        // Returns the live list, so changes to it change what execute draws and reports.
        return textCommands;
    }

    /**
     * basic representation of this command
     */
    @Override
    public String toString() {
        // Joins the decoded text of each child, and names the first child's font or "no content".
        StringBuilder b = new StringBuilder();
        for (PDFDrawTextCmd cmd : textCommands) {
            if (b.length() > 0) {
                b.append(", ");
            }
            b.append(cmd.toString());
        }
        return super.toString() + " (" + b + ", Font=" + (textCommands.size() > 0 ? textCommands.get(0).getTextFormat().getFont()
                : "no content") + ")";
    }

    /**
     * a unicode map will modify the current conent. Every change will store with that change data
     */
    public static class ContentModification implements Comparable<ContentModification> {

        /**
         * Position in the source string of the character whose mapping did not give exactly one
         * output character.
         */
        private int index;

        /**
         * Number of output characters produced for that position; 0 means the character was
         * dropped.
         */
        private int inserted;

        /**
         * the change data of one unicode modification
         *
         * @param index
         *            the index where are modification apply
         * @param inserted
         *            how much character inserted
         */
        public ContentModification(int index, int inserted) {
            this.index = index;
            this.inserted = inserted;
        }

        @Override
        public int compareTo(ContentModification o) {
            // Sorts by ascending index; indices come from string positions, so the subtraction
            // stays in range.
            return index - o.index;
        }
    }

    @Override
    public void setIsVisible(boolean isVisible) {
        // Passed on to every child, because each child reads its own visibility when it calls
        // drawString.
        super.setIsVisible(isVisible);
        for (PDFDrawTextCmd cmd : textCommands) {
            cmd.setIsVisible(isVisible);
        }
    }
}
