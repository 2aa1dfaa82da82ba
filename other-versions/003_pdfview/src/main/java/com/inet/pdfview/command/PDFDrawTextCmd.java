package com.inet.pdfview.command;

import com.inet.pdfview.PDFPaint;
import com.inet.pdfview.PDFParser;
import com.inet.pdfview.PDFRenderer;
import com.inet.pdfview.PDFTextFormat;
import com.inet.pdfview.ParserListener;
import com.inet.pdfview.command.PDFDrawTextCmds.ContentModification;
import com.inet.pdfview.font.CharCharMap;
import com.inet.pdfview.font.PDFFont;
import com.inet.pdfview.font.PDFFontToUnicodeMap;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * draw text on the renderer
 */
public class PDFDrawTextCmd extends PDFCmd {

    private PDFTextFormat textFormat;

    private String text;

    private AffineTransform textTransform;

    private double[] charWidths;

    private double[] kerning;

    private boolean isTwoBytes;

    private boolean isAlreadyTwoBytePerChars;

    private boolean rendering;

    private ParserListener listener;

    /**
     * create a text draw command
     *
     * @param textFormat
     *            the text format
     * @param textWrapper
     *            the text
     * @param isTwoBytes
     *            true if the codes are two-byte codes
     * @param charWidths
     *            the characterwidths
     * @param kerning
     *            a array with kerning values per character
     * @param rendering
     *            called by the renderer
     */
    public PDFDrawTextCmd(PDFTextFormat textFormat, PDFTextFormat.TextWrapper textWrapper, boolean isTwoBytes,
            double[] charWidths, double[] kerning, boolean rendering) {
        this.textFormat = textFormat;
        this.rendering = rendering;
        text = textWrapper.getText();
        this.isTwoBytes = isTwoBytes;
        // Cloned so that later changes to the text format's matrix do not move text already
        // recorded in this command.
        textTransform = (AffineTransform)textFormat.getTransform().clone();
        this.charWidths = charWidths;
        this.kerning = kerning;
        isAlreadyTwoBytePerChars = textWrapper.isTwoByteChars();
        listener = textWrapper.getListener();
    }

    @Override
    public String toString() {
        PDFFont font = textFormat.getFont();
        return font.decodeText(text, isAlreadyTwoBytePerChars, false).content;
    }

    /**
     * draw the text
     *
     * @param renderer
     *            draws the graphic
     */
    @Override
    public void execute(PDFRenderer renderer) {
        PDFFont font = textFormat.getFont();
        // Without an AWT font nothing is drawn, not even the transparent pass.
        if (font.getAWTFont() == null) {
            // do not draw invisible.
            return;
        }
        String decoded = font.decodeText(text, isAlreadyTwoBytePerChars, true).content;

        PDFPaint fillPaint = renderer.getCurrentState().getFillPaint();
        PDFPaint strokePaint = renderer.getCurrentState().getStrokePaint();

        // When not rendering, the text still goes through drawString but with fully transparent
        // paints, so nothing becomes visible. The original paints are put back right after the
        // call.
        if (!rendering) {
            renderer.setFillPaint(new PDFPaint(new Color(0, 0, 0, 0)));
            renderer.setStrokePaint(new PDFPaint(new Color(0, 0, 0, 0)));
        }
        // Spacing is divided by the font size to scale it into the extended matrix; for example
        // char spacing 2 at size 10 gives 0.2. Word spacing is dropped for two-byte codes, since
        // PDF applies it only to the single-byte code 32.
        renderer.drawString(font, decoded, textFormat.getExtendedMatrix(),
                textFormat.getCharSpacing() / textFormat.getFontSize(), isTwoBytes ? 0
                        : textFormat.getWordSpacing() / textFormat.getFontSize(), isVisible());
        if (!rendering) {
            renderer.setFillPaint(fillPaint);
            renderer.setStrokePaint(strokePaint);
        }
    }

    /**
     * convert the input to a unicode string
     *
     * @param map
     *            the unicodemap. If null the original String is returned.
     * @param string
     *            the input to convert
     * @param bigendian
     *            byte order to use
     * @param isAlreadyTwoByteChars
     *            true if input is already a unicode string
     * @param extraCharacters
     *            substution map of extra characters used. May be null
     * @return the unicode result or the original input if map is null.
     */
    public static String getUnicodeString(PDFFontToUnicodeMap map, String string, boolean bigendian,
            boolean isAlreadyTwoByteChars, CharCharMap extraCharacters) {
        return getUnicodeStringDiff(map, string, bigendian, isAlreadyTwoByteChars, true, extraCharacters).getContent();
    }

    /**
     * convert the input to a unicode string
     *
     * @param map
     *            the unicodemap. If null the original String is returned.
     * @param string
     *            the input to convert
     * @param bigendian
     *            byte order to use
     * @param isAlreadyTwoByteChars
     *            true if input is already a unicode string
     * @param forDrawString
     *            true, if this string should be used for string, false for search, etc.
     * @param extraCharacters
     *            substution map of extra characters used. May be null
     * @return the unicode result or the original input if map is null.
     */
    public static UnicodeConvertResult getUnicodeStringDiff(PDFFontToUnicodeMap map, String string, boolean bigendian,
            boolean isAlreadyTwoByteChars, boolean forDrawString, CharCharMap extraCharacters) {
        // Without a map, only the extra-character substitution is applied. A result of
        // Character.MAX_VALUE means no substitution for that char.
        if (map == null) {
            if (extraCharacters != null) {
                char[] chars = string.toCharArray();
                boolean change = false;
                for (int i = 0; i < chars.length; i++) {
                    char replacement = extraCharacters.get(chars[i]);
                    if (replacement != Character.MAX_VALUE) {
                        chars[i] = replacement;
                        change = true;
                    }
                }
                // A new string is built only if at least one char was replaced.
                if (change) {
                    string = new String(chars);
                }
            }
            return new UnicodeConvertResult(string, null);
        }
        if (map.getType() == PDFFontToUnicodeMap.CMAP) {
            boolean valid = true;
            List<ContentModification> changes = null;
            StringBuilder strBuilder = new StringBuilder(string.length());
            int[][] spaceRanges = map.getSpaceRanges();
            if (spaceRanges == null) {
                // A CMap map must define space ranges; otherwise the conversion fails with an
                // exception.
                throw new IllegalArgumentException("space ranges not defined");
            }
            boolean isOneByteCode = map.hasCharacterCodes(1);
            boolean isTwoByteCode = map.hasCharacterCodes(2);
            // If both 1- and 2-byte codes are present, neither flag is kept and the default path
            // is used.
            if (isTwoByteCode && isOneByteCode) {
                isTwoByteCode = false;
                isOneByteCode = false; //if both flag are set, do not guess a choice and use default path
            }

            // Only logs a warning; the conversion still goes on.
            if (isOneByteCode && isAlreadyTwoByteChars) {
                PDFParser.LOGGER.warn("Invalid character code byte count: 1");
            }

            for (int i = 0; i < string.length(); i++) {
                char ch = string.charAt(i);
                char extra;
                // Extra characters take precedence over the map and never record a
                // ContentModification.
                if (extraCharacters != null && (extra = extraCharacters.get(ch)) != Character.MAX_VALUE) {
                    strBuilder.append(extra);
                } else {
                    // A negative count marks an invalid mapping, and one such char makes the whole
                    // result invalid. The absolute value is the number of chars appended. Anything
                    // other than 1, such as 2 for a ligature or 0, is recorded with its input
                    // index, e.g. (i, 2).
                    int adds = map.addUnicodeValues(ch, strBuilder, forDrawString);
                    valid &= adds >= 0;
                    if (Math.abs(adds) != 1) {
                        if (changes == null) {
                            changes = new ArrayList<PDFDrawTextCmds.ContentModification>();
                        }
                        changes.add(new ContentModification(i, Math.abs(adds)));
                    }
                }
            }
            if(changes != null) {
                // Sorted by ContentModification's own ordering so consumers get them in that
                // order.
                Collections.sort(changes);
            }
            return new UnicodeConvertResult(strBuilder.toString(), changes, valid);
        } else if (map.getType() == PDFFontToUnicodeMap.TABLE) {
            List<ContentModification> changes = null;
            StringBuilder strBuilder = new StringBuilder(string.length());
            for (int i = 0; i < string.length(); i++) {
                char ch = string.charAt(i);
                // For TABLE maps the appended count is not inspected. The changes stay null and
                // the result counts as valid.
                map.addUnicodeValues(ch, strBuilder, forDrawString);
            }
            return new UnicodeConvertResult(strBuilder.toString(), changes);
        }
        // Any other map type returns the input unchanged.
        return new UnicodeConvertResult(string, null);
    }

    /**
     * save content
     */
    public static class UnicodeConvertResult {

        private final String content;

        private final List<ContentModification> changes;

        private final boolean isValidMapping;


        /**
         * enhanced unicode result defined all content modification
         * @param content the unicode string
         * @param changes list of all content modification
         */
        public UnicodeConvertResult(String content, List<ContentModification> changes) {
            // The two-argument form always marks the mapping as valid.
            this(content, changes, true);
        }

        /**
         * enhanced unicode result defined all content modification
         * @param content the unicode string
         * @param changes list of all content modification
         * @param isValidMapping is a valid mapping defined
         */
        public UnicodeConvertResult(String content, List<ContentModification> changes, boolean isValidMapping) {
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
         * is this an valid mapping (in case PDF mapping is invalid all mapping will be the character to unicode
         * @return the isValidMapping
         */
        public boolean isValidMapping() {
            return isValidMapping;
        }

        /**
         * @return the changes
         */
        public List<ContentModification> getChanges() {
            return changes;
        }

    }

    /**
     * @return the text
     */
    public String getText() {
        return text;
    }

    /**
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
     * @return the charWidths
     */
    public double[] getCharWidths() {
        return charWidths;
    }

    /**
     * @return the isTwoBytes
     */
    public boolean isTwoBytes() {
        return isTwoBytes;
    }

    /**
     * @param renderer the active renderer
     * @return the textTransform
     */
    public AffineTransform getTextTransform(PDFRenderer renderer) {
        // Works on a copy, so the stored text transform is not changed. preConcatenate applies the
        // renderer's transform after the text transform.
        AffineTransform at = new AffineTransform(textTransform);
        at.preConcatenate(renderer.getTransform());
        return at;
    }
}
