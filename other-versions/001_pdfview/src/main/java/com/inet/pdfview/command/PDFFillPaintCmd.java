package com.inet.pdfview.command;

import com.inet.pdfview.PDFPaint;
import com.inet.pdfview.PDFRenderer;

/**
 * This command is used to set the fill paint.
 */
public class PDFFillPaintCmd extends PDFCmd {

    final private PDFPaint paint;

    /**
     * Creates a new command using the specified PDFPaint object.
     *
     * @param paint The paint.
     */
    public PDFFillPaintCmd( PDFPaint paint ) {
        this.paint = paint;
    }

    /**
     * Sets the fill paint on the renderer.
     *
     * @param renderer This field must be set.
     */
    @Override
    public void execute( PDFRenderer renderer ) {
        renderer.setFillPaint( paint );
    }

    public PDFPaint getPaint() {
        return paint;
    }

    @Override
    public String toString() {
        return "FillPaint{ paint=" + (paint != null ? paint.getPaint( (PDFRenderer)null ) : "null") + " }";
    }
}
