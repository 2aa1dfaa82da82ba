package com.inet.pdfview.command;

import com.inet.pdfview.PDFRenderer;

import java.awt.BasicStroke;

/**
 * Sets the line width, cap, join, miter limit and dash pattern (the operators w J j M d, and those entries of gs).
 */
public class PDFStrokeCmd extends PDFCmd {

    private final BasicStroke stroke;

    /**
     * Creates the command.
     *
     * @param stroke the stroke in user space
     */
    public PDFStrokeCmd( BasicStroke stroke ) {
        this.stroke = stroke;
    }

    @Override
    public void execute( PDFRenderer renderer ) {
        // BasicStroke is immutable, so the state can hold the same instance this command keeps.
        renderer.getCurrentState().setStroke( stroke );
    }

    @Override
    public String toString() {
        // Only the width is shown. Cap, join, miter limit and dash are left out.
        return "Stroke{ width=" + stroke.getLineWidth() + " }";
    }
}
