package com.inet.pdfview;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;

/**
 * This class wrapes the JAVA java.awt.Paint class.
 */
public class PDFPaint {

    private Paint mainPaint;

    public PDFPaint( Paint p ) {
        this.mainPaint = p;
    }

    /**
     * gets the PDFPaint for a java.awt.Paint
     */
    public static PDFPaint getPaint( Paint p ) {
        // Each call creates a new wrapper.
        return new PDFPaint( p );
    }

    /**
     * fills the shape s on Graphics g with the Paint from this PDFPaint
     * @param state the state of the renderer
     * @param g the graphics to use
     * @param s the Shape to fill
     * @see java.awt.Shape
     */
    public void fill( PDFRenderer state, Graphics2D g, Shape s ) {
        // Leaves this paint set on g afterwards; the previous paint is not restored.
        g.setPaint( getPaint( state ) );
        g.fill( s );
    }

    /**
     * The renderer state is ignored; the wrapped paint is always returned.
     */
    public Paint getPaint( @SuppressWarnings("unused") PDFRenderer state ) {
        return this.mainPaint;
    }

}
