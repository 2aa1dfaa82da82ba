package com.inet.pdfview.command;

import com.inet.pdfview.PDFPaint;
import com.inet.pdfview.PDFRenderer;

/**
 * This command is used to set the stroke paint.
 */
public class PDFStrokePaintCmd extends PDFCmd {

    final private PDFPaint paint;

    /**
     * Creates a new command using the specified PDFPaint object.
     *
     * @param paint The Paint.
     */
    public PDFStrokePaintCmd( PDFPaint paint ) {
        this.paint = paint;
    }

    /**
     * Sets the stroke paint on the renderer.
     *
     * @param renderer This field must be set.
     */
    @Override
    public void execute( PDFRenderer renderer ) {
        renderer.setStrokePaint( paint );
    }

    public PDFPaint getPaint() {
        return paint;
    }

    @Override
    public String toString() {
        return "StrokePaint{ paint=" + (paint != null ? paint.getPaint( (PDFRenderer)null ) : "null") + " }";
    }
}
