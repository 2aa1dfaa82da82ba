package com.inet.pdfview.command;

import com.inet.pdfview.PDFPaint;
import com.inet.pdfview.PDFRenderer;
import com.inet.shared.utils.BlendComposite;

import java.awt.BasicStroke;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * This command is used to fill, stroke or clip a shape object.
 */
public class PDFShapeCmd extends PDFCmd {
    public static final int STROKE = 1;
    public static final int FILL = 2;
    public static final int BOTH = STROKE | FILL;
    public static final int CLIP = 4;

    private Shape gp;
    private int style;
    private boolean glyphShape;
    private final int pageIndex;

    /**
     * Creates a new command using the specified Shape object.
     *
     * @param gp The shape.
     * @param style Alternate drawing style.
     */
    public PDFShapeCmd( Shape gp, int style, boolean fromGlyph, int pageIndex ) {
        this.pageIndex = pageIndex;
        this.gp = gp;
        this.style = style;
        this.glyphShape = fromGlyph;
    }

    @Override
    public String toString() {
        String s = "";
        if( ( style & STROKE ) > 0 ) {
            s += "STROKE ";
        }
        if( ( style & FILL ) > 0 ) {
            s += "FILL ";
        }
        if((style & CLIP) > 0 ) {
            s += "CLIP ";
        }
        return "Shape{ shape=" + gp + ", style=" + s.toString() + " }";
    }

    /**
     * Draws and/or clips the shape with the renderer.
     *
     * @param renderer This field must be set.
     */
    @Override
    public void execute( PDFRenderer renderer ) {
        Rectangle2D rect = null;
        Paint fillP = null;
        Paint strokeP = null;
        BasicStroke stroke = null;

        if( ( style & FILL ) != 0 ) {
            PDFPaint fillPaint = renderer.getCurrentState().getFillPaint();
            if( fillPaint != null ) {
                fillP = fillPaint.getPaint( renderer );
            }

            if( gp != null ) {
                BlendComposite fillComposite = renderer.getCurrentState().getFillComposite();
                rect = renderer.drawShapeFilled( gp, isVisible(), fillComposite );
                if ( fillComposite.getAlpha() == 0 ) {
                    fillP = null; // skip shape with alpha 0
                }
            }
        }

        if( ( style & STROKE ) != 0 ) {
            PDFPaint strokePaint = renderer.getCurrentState().getStrokePaint();
            if( strokePaint != null ) {
                strokeP = strokePaint.getPaint( renderer );
            }
            AffineTransform at = renderer.getTransform();
            if (at.getScaleX() == 1.0 && at.getScaleY() == 1.0) {
                stroke = renderer.getCurrentState().getStroke();
            } else {
                // scale the line width by the length of the transformed x-axis unit vector
                double factor = Math.sqrt( at.getScaleX()*at.getScaleX()+at.getShearY()*at.getShearY() );
                BasicStroke s = renderer.getCurrentState().getStroke();
                stroke = new BasicStroke( (float)(s.getLineWidth()*factor), s.getEndCap(), s.getLineJoin(), s.getMiterLimit(), s.getDashArray(), s.getDashPhase() );
            }
            BlendComposite strokeComposite = renderer.getCurrentState().getStrokeComposite();
            Rectangle2D strokeRect = renderer.drawShapeStroked( gp, isVisible(), strokeComposite );

            if (rect == null) {
                rect = strokeRect;
            } else {
            rect = rect.createUnion( strokeRect );
            }
            if ( strokeComposite.getAlpha() == 0 ) {
                strokeP = null; // skip shape with alpha 0
            }
        }

        if ( rect !=null && !glyphShape && !isSkip() && ((style & BOTH) != 0 )) {
            AffineTransform at = renderer.getTransform();

            Shape shape = PDFRenderer.createTransformedShape( gp, at );
            rect = shape.getBounds2D();
            Point2D.Double offset = new Point2D.Double(rect.getX(), rect.getY());
            renderer.notifyNewShapeElement( false, pageIndex, offset, shape, stroke, strokeP, fillP );
        }
        if( ( style & CLIP) != 0 ) {
            Shape clipShape = renderer.clip( gp );
            if(gp != null && clipShape != null) {
                rect = clipShape.getBounds2D();
                Point2D.Double offset = new Point2D.Double( rect.getX(), rect.getY() );

                renderer.notifyNewShapeElement( true, pageIndex, offset, clipShape, null, null, null );
            } else {
                // clip was clipped out, notify that too, without an offset
                renderer.notifyNewShapeElement( true, pageIndex, null, null, null, null, null );
            }
        }

    }

    /**
     * This creates a new clip-element
     *
     * @param renderer the renderer to execute
     */
    public void executeAdditionalClip( PDFRenderer renderer ) {
        if( ( style & CLIP) != 0 ) {
            // add clip only after the shape (gp)
            Point2D.Double offset = null;
            if(gp != null ) {
                Rectangle2D rect = gp.getBounds2D();
                offset = new Point2D.Double( rect.getX(), rect.getY() );
                // as well as add a clip-rect before this clipShape
                renderer.notifyNewShapeElement( true, pageIndex, offset, null, null, null, null );
            }
            renderer.notifyNewShapeElement( ( style & CLIP) != 0, pageIndex, offset, gp, null, null, null );
        }
    }

    public int getStyle() {
        return style;
    }

    public Shape getPath() {
        return gp;
    }

}
