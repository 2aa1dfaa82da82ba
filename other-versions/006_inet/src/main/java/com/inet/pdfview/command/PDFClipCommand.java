package com.inet.pdfview.command;

import com.inet.pdfview.PDFRenderer;

import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

/**
 * PDF Clip command, clips with the given rectangle.
 * Negative width or height are normalized before clipping.
 * 
 */
public class PDFClipCommand extends PDFCmd
{

    private final Rectangle2D rect;

    /**
     * Constructor
     * 
     * @param rect the rectangle to be drawn as a clipping rect
     */
    public PDFClipCommand( Rectangle2D rect )
    {
        this.rect = rect;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.pdfview.command.PDFCmd#execute(com.inet.pdfview.PDFRenderer)
     */
    @Override
    public void execute( PDFRenderer state )
    {

        double x = rect.getX();
        double y = rect.getY();
        double h = rect.getHeight();
        double w = rect.getWidth();

        if( rect.getHeight() < 0 )
        {
            y += h;
            h = -h;
        }
        if( rect.getWidth() < 0 )
        {
            x += w;
            w = -w;
        }

        Rectangle2D clip = new Rectangle2D.Double( x, y, w, h );
        GeneralPath generalPath = new GeneralPath( clip );

        state.clip( generalPath );
    }
}
