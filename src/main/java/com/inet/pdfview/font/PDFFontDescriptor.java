package com.inet.pdfview.font;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.error.PDFParseException;

import java.awt.Font;

/**
 * The font descriptor of a font: flags, metrics and the embedded font file.
 */
public class PDFFontDescriptor {

    /** flag: all glyphs have the same width */
    public static final int FIXED_PITCH = 1;

    /** flag: glyphs have serifs */
    public static final int SERIF       = 2;

    /** flag: glyphs outside the Adobe standard Latin character set */
    public static final int SYMBOLIC    = 4;

    /** flag: glyphs are italic */
    public static final int ITALIC      = 1 << 6;

    /** flag: bold glyphs even at small sizes */
    public static final int FORCE_BOLD  = 1 << 18;

    private final String    fontName;

    private int             flags;

    private float           ascent;

    private float           descent;

    private float           italicAngle;

    private float           missingWidth;

    private float           fontWeight;

    private PDFObject       fontFile;

    private PDFObject       fontFile2;

    private PDFObject       fontFile3;

    /**
     * Creates the descriptor of a font that has none, with the flags its name implies (serif for Times, fixed pitch
     * for Courier, symbolic for Symbol and ZapfDingbats, italic).
     *
     * @param fontName the /BaseFont name
     */
    public PDFFontDescriptor( String fontName ) {
        // A null name becomes "" so the contains() checks here and the toLowerCase() in
        // calculateStyle never see null.
        this.fontName = fontName == null ? "" : fontName;
        String name = this.fontName;
        // These are case-sensitive substring tests, so "Courier-BoldOblique" gets both FIXED_PITCH
        // and ITALIC. Bold has no flag here; calculateStyle finds it in the name.
        if( name.contains( "Courier" ) ) {
            flags |= FIXED_PITCH;
        }
        if( name.contains( "Times" ) ) {
            flags |= SERIF;
        }
        if( name.contains( "Symbol" ) || name.contains( "Dingbats" ) ) {
            flags |= SYMBOLIC;
        }
        if( name.contains( "Italic" ) || name.contains( "Oblique" ) ) {
            flags |= ITALIC;
        }
    }

    /**
     * Reads a font descriptor dictionary.
     *
     * @param descriptor the dictionary
     * @param fontName the /BaseFont name of the font
     * @throws PDFParseException if the dictionary can't be read
     */
    public PDFFontDescriptor( PDFObject descriptor, String fontName ) throws PDFParseException {
        this.fontName = fontName == null ? "" : fontName;
        // Every missing number entry reads as 0, so a dictionary without /Flags sets no flag. The
        // cast drops any fraction.
        flags = (int)number( descriptor, "Flags" );
        ascent = number( descriptor, "Ascent" );
        descent = number( descriptor, "Descent" );
        italicAngle = number( descriptor, "ItalicAngle" );
        missingWidth = number( descriptor, "MissingWidth" );
        fontWeight = number( descriptor, "FontWeight" );
        // Each of the three font files stays null when its entry is absent. Nothing here checks
        // that only one is present.
        fontFile = descriptor.getDictRef( "FontFile" );
        fontFile2 = descriptor.getDictRef( "FontFile2" );
        fontFile3 = descriptor.getDictRef( "FontFile3" );
    }

    /**
     * Returns a number entry, 0 if it is missing.
     */
    private static float number( PDFObject descriptor, String key ) throws PDFParseException {
        // The descriptor must not be null. A present entry that is not a number goes to
        // getFloatValue as it is.
        PDFObject value = descriptor.getDictRef( key );
        return value == null ? 0 : value.getFloatValue();
    }

    /**
     * Returns the style of the font from the flags, the weight, the italic angle and the name.
     *
     * @return a combination of {@link Font#BOLD} and {@link Font#ITALIC}
     */
    public int calculateStyle() {
        int style = Font.PLAIN;
        // Lowercasing makes these name tests case-insensitive, unlike the constructor's tests.
        String name = fontName.toLowerCase();
        // A weight of 600 or more counts as bold; a missing /FontWeight reads as 0 and does not.
        if( (flags & FORCE_BOLD) != 0 || fontWeight >= 600 || name.contains( "bold" ) ) {
            style |= Font.BOLD;
        }
        // Any nonzero italic angle counts as italic, whatever its sign.
        if( (flags & ITALIC) != 0 || italicAngle != 0 || name.contains( "italic" ) || name.contains( "oblique" ) ) {
            style |= Font.ITALIC;
        }
        return style;
    }

    /**
     * @return the flags, see the constants
     */
    public int getFlags() {
        return flags;
    }

    /**
     * @return the ascent in 1/1000 em, 0 if unknown
     */
    public float getAscent() {
        return ascent;
    }

    /**
     * @return the descent in 1/1000 em (negative), 0 if unknown
     */
    public float getDescent() {
        return descent;
    }

    /**
     * @return the width of glyphs missing in /Widths, in 1/1000 em
     */
    public float getMissingWidth() {
        return missingWidth;
    }

    /**
     * @return the embedded Type 1 font program (/FontFile), or null
     */
    public PDFObject getFontFile() {
        return fontFile;
    }

    /**
     * @return the embedded TrueType font program (/FontFile2), or null
     */
    public PDFObject getFontFile2() {
        return fontFile2;
    }

    /**
     * @return the embedded font program of the type in its /Subtype (/FontFile3), or null
     */
    public PDFObject getFontFile3() {
        return fontFile3;
    }
}
