/*
 * Records a clip from either a rectangle or an arbitrary shape and, when executed, passes the
 * renderer a GeneralPath built from it; rectangles with negative sizes are normalized first.
 */
package com.inet.pdfview.command;

import com.inet.pdfview.PDFRenderer;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

/**
 * command clipping area
 */
public class PDFClipCommand extends PDFCmd {

	/**
	 * Set only by the rectangle constructor; while it is null, execute uses the shape instead.
	 */
	private Rectangle2D rect;
	private Shape clip;

    /**
     * generate clip
     * @param rect clipping bounds
     */
    public PDFClipCommand(Rectangle2D rect) {
        this.rect = rect;
    }

    /**
     * generate clip
     * @param clip clipping shape
     */
    public PDFClipCommand(Shape clip) {
    	this.clip = clip;
    }

    /**
     * clip the graphic
     *
     * @param renderer
     *            draws the graphic
     */
    @Override
    public void execute(PDFRenderer renderer) {
        if(rect == null) {
            renderer.clip(new GeneralPath(clip));
        } else {
	        double x = rect.getX();
	        double y = rect.getY();
	        double h = rect.getHeight();
	        double w = rect.getWidth();
	        // Flips negative extents so the rectangle has positive size, e.g. y=10, h=-4 becomes
	        // y=6, h=4.
	        if (rect.getHeight() < 0) {
	            y += h;
	            h = -h;
	        }
	        if (rect.getWidth() < 0) {
	            x += w;
	            w = -w;
	        }
	        // This local hides the clip field.
	        Rectangle2D clip = new Rectangle2D.Double(x, y, w, h);
	
	        GeneralPath generalPath = new GeneralPath(clip);
	        renderer.clip(generalPath);
        }
    }

}
