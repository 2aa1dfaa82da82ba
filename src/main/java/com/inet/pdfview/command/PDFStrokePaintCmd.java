package com.inet.pdfview.command;

import com.inet.pdfview.PDFPaint;
import com.inet.pdfview.PDFRenderer;

/**
 * Command if paint for stroking is changed.
 */
public class PDFStrokePaintCmd extends PDFCmd {

    private final PDFPaint paint;

    /**
     * Command if paint for stroking is changed.
     * 
     * @param paint the paint
     */
    public PDFStrokePaintCmd( PDFPaint paint )
    {
        this.paint = paint;
    }

    @Override
    public void execute( PDFRenderer renderer )
    {
        renderer.setStrokePaint( paint );
    }

    /**
     * @return the paint
     */
    public PDFPaint getPaint()
    {
        return paint;
    }

    @Override
    public String toString()
    {
        // A null paint prints as "null"; otherwise the cast picks the PDFRenderer overload of
        // getPaint, which is called here without a renderer.
        return "StrokePaint{ " + "paint=" + ( paint != null ? paint.getPaint( (PDFRenderer)null ) : "null" ) + " }";
    }
}
