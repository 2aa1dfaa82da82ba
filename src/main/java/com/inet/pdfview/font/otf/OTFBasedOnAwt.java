/*
 * Wraps an AWT font that has already been loaded as a PDF font. The constructor stores the font,
 * style and ToUnicode map it is given. getGlyph turns one character at a time into a vector
 * outline plus a horizontal advance measured at size 1. The other methods return the stored values
 * unchanged.
 */
package com.inet.pdfview.font.otf;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.decrypt.PDFDecrypter;
import com.inet.pdfview.font.PDFFont;
import com.inet.pdfview.font.PDFFontDescriptor;
import com.inet.pdfview.font.PDFFontToUnicodeMap;
import com.inet.pdfview.font.PDFGlyph;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * Open Type font
 * underlaying font is based on AWT font
 *
 */
public class OTFBasedOnAwt extends PDFFont {

    /**
     * Outlines and advances are measured at this point size, so dividing by it gives widths per
     * unit of font size.
     */
    private static final int FONT_SIZE = 1;
    private int fontStyle = 0;
    private Font awtFont;
    private PDFFontToUnicodeMap toUnicodeMap;

    /**
     * The obj and decryptor arguments are accepted but not kept.
     */
    OTFBasedOnAwt( String baseFont, PDFObject obj, PDFFontDescriptor descriptor, PDFDecrypter decryptor,
            PDFFontToUnicodeMap toUnicodeMap, Font awtFont, int fontStyle, String encodingType ) {
        super( baseFont, descriptor, encodingType );
        this.toUnicodeMap = toUnicodeMap;
        this.awtFont = awtFont;
        this.fontStyle = fontStyle;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PDFGlyph getGlyph( char src, String name, boolean isTwoByteChar ) {
        // Uses no transform and no antialiasing, with fractional metrics on, so advance widths are
        // not rounded to whole pixels.
        FontRenderContext frc = new FontRenderContext( null, false, true );

        String str = Character.toString( src );
        // Scaling by (1, -1) flips the outline vertically, turning AWT's downward y axis into
        // PDF's upward one.
        Shape glyphShape = new TextLayout( str, getAWTFont(), frc ).getOutline( AffineTransform.getScaleInstance( 1,
                -1 ) );
        GeneralPath gp = new GeneralPath( glyphShape );

        double advanceX = getAWTFont().getStringBounds( str, frc ).getWidth();
        float advanceX_fe = (float)advanceX / FONT_SIZE;

        Point2D.Float advance = new Point2D.Float( advanceX_fe, 0 );

        PDFGlyph glyph = new PDFGlyph( src, name, gp, advance );

        return glyph;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getStyle() {
        return fontStyle;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PDFFontToUnicodeMap getUnicodeMapping() {
        return toUnicodeMap;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Font getAWTFont() {
        return awtFont;
    }

}
