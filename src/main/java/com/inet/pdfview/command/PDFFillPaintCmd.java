package com.inet.pdfview.command;

import com.inet.pdfview.PDFPaint;
import com.inet.pdfview.PDFRenderer;

/**
 * Command if paint for filling is changed.
 */
public class PDFFillPaintCmd extends PDFCmd {

    private final PDFPaint paint;

    /**
     * Command if paint for filling is changed.
     * 
     * @param paint the paint
     */
    public PDFFillPaintCmd( PDFPaint paint )
    {
        this.paint = paint;
    }

    @Override
    public void execute( PDFRenderer renderer )
    {
        renderer.setFillPaint( paint );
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
        return "FillPaint{ " + "paint=" + ( paint != null ? paint.getPaint( (PDFRenderer)null ) : "null" ) + " }";
    }

}
