package com.inet.pdfview.command;

import com.inet.pdfview.GraphicsState;
import com.inet.pdfview.PDFRenderer;

import java.awt.geom.AffineTransform;

/**
 * Concatenates a matrix to the current transformation matrix (the operator cm, and the /Matrix of a form).
 */
public class PDFTransformCmd extends PDFCmd {

    private final AffineTransform matrix;

    /**
     * Creates the command.
     *
     * @param matrix the matrix from the new user space to the current one
     */
    public PDFTransformCmd( AffineTransform matrix ) {
        this.matrix = matrix;
    }

    @Override
    public void execute( PDFRenderer renderer ) {
        GraphicsState state = renderer.getCurrentState();
        // Works on a copy so the matrix object returned by getXForm is never changed in place.
        AffineTransform xform = new AffineTransform( state.getXForm() );
        // concatenate applies matrix to points first. Example: with a current scale of 2 and
        // matrix translate(10,0), user point (1,0) becomes (11,0) and then (22,0).
        xform.concatenate( matrix );
        state.setXform( xform );
    }

    @Override
    public String toString() {
        return "Transform{ matrix=" + matrix + " }";
    }
}
