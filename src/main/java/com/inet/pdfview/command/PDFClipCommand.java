/*
 * Turns a stored rectangle into a clip on the renderer, narrowing later drawing: the rectangle is
 * first normalized to positive width and height, then wrapped in a path and passed to the
 * renderer's clip.
 */
package com.inet.pdfview.command;

import com.inet.pdfview.PDFRenderer;

import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

/**
 * clip drawn areas from now on to these settings
 */
public class PDFClipCommand extends PDFCmd {

    private Rectangle2D rect;

    public PDFClipCommand(Rectangle2D rect) {
        this.rect = rect;
    }

    /* (non-Javadoc)
     * @see com.inet.pdfview.command.PDFCmd#execute(com.inet.pdfview.PDFRenderer)
     */
    @Override
    public void execute(PDFRenderer state) {
        double x = rect.getX();
        double y = rect.getY();
        double h = rect.getHeight();
        double w = rect.getWidth();
        // prevent negative height or width
        if (rect.getHeight() < 0) {
            // A negative size is flipped so the origin moves to the other edge, e.g. y=10, h=-4
            // becomes y=6, h=4, covering the same span.
            y += h;
            h = -h;
        }
        if (rect.getWidth() < 0) {
            x += w;
            w = -w;
        }
        Rectangle2D clip = new Rectangle2D.Double(x, y, w, h);
        GeneralPath generalPath = new GeneralPath(clip);
        state.clip(generalPath);
    }

    @Override
    public String toString() {
        return "Clip{ rect=" + rect + " }";

    }

}
