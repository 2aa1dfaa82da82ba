package com.inet.pdfview.font;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * A glyph of a font: its outline in text space units (1 = the font size, y up) and its advance.
 */
public class PDFGlyph {

    /**
     * This is the code from the PDF string, not a Unicode value.
     */
    private final char        src;

    private final String      name;

    private final GeneralPath shape;

    private final Point2D     advance;

    /**
     * Creates a glyph.
     *
     * @param src the character code in the PDF string
     * @param name the glyph name, can be null
     * @param shape the outline, can be null
     * @param advance the displacement to the next glyph
     */
    public PDFGlyph( char src, String name, GeneralPath shape, Point2D.Float advance ) {
        this.src = src;
        this.name = name;
        this.shape = shape;
        // The point is stored as given, so later changes to the caller's point show in getAdvance.
        this.advance = advance;
    }

    /**
     * @return the character code in the PDF string
     */
    public char getChar() {
        return src;
    }

    /**
     * @return the glyph name, can be null
     */
    public String getName() {
        return name;
    }

    /**
     * @return the outline, can be null
     */
    public GeneralPath getShape() {
        return shape;
    }

    /**
     * @return the displacement to the next glyph
     */
    public Point2D getAdvance() {
        return advance;
    }
}
