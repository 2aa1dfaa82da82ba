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
 * Command for a filling and/or stroking of a shape.
 */
public class PDFShapeCmd extends PDFCmd {

    /**
     * Constant for an instruction, where the generated line must be stroked.
     */
    public static final int STROKE = 1;

    /**
     * Constant for an instruction, where the generated line must be filled.
     */
    public static final int FILL = 2;

    /**
     * Constant for an instruction, where the generated line must be filled and stroked.
     */
    public static final int BOTH = 3;

    /**
     * Constant for an instruction, where a path is set to the clipping path.
     */
    public static final int CLIP = 4;

    private Shape gp;

    private int style;

    private boolean glyphShape;

    private int pageIndex;

    /**
     * Creates a new {@code PDFShapeCmd} with given parameter.
     *
     * @param gp       shape that has to be filled or stroked
     * @param style    indicates if to fill or stroke
     * @param fromGlyph indicates if the path is from a text glyph (for the parser interface)
     * @param pageIndex the page number
     */
    public PDFShapeCmd( Shape gp, int style, boolean fromGlyph, int pageIndex )
    {
        this.pageIndex = pageIndex;
        this.gp = gp;
        this.style = style;
        this.glyphShape = fromGlyph;
    }

    /**
     * @return string representation of this object
     */
    @Override
    public String toString()
    {
        String s = "";
        if( ( style & STROKE ) > 0 )
        {
            s += "STROKE ";
        }
        if( ( style & FILL ) > 0 )
        {
            s += "FILL ";
        }
        if( ( style & CLIP ) > 0 )
        {
            s += "CLIP ";
        }
        return "Shape{ " + "shape=" + ( gp == null ? gp : gp.getBounds() ) + ", style=" + s.toString() + " }";
    }

    /**
     * @param state {@code PDFRenderer}
     */
    @Override
    public void execute( PDFRenderer state )
    {
        Rectangle2D rect = null;
        Paint fillP = null;
        Paint strokeP = null;
        BasicStroke stroke = null;
        if( pageIndex < 0 )
        {
            pageIndex = state.getPageIndex();
        }
        if( ( style & FILL ) != 0 )
        {
            PDFPaint fillPaint = state.getCurrentState().getFillPaint();
            if( fillPaint != null )
            {
                fillP = fillPaint.getPaint( state );
            }
            if( gp != null )
            {
                BlendComposite composite = state.getCurrentState().getFillComposite();
                rect = state.drawShapeFilled( gp, isVisible(), composite );
                // alpha=0 => don't show the shape
                if( composite.getAlpha() == 0 )
                {
                    fillP = null;
                }
            }
        }
        if( ( style & STROKE ) != 0 )
        {
            PDFPaint strokePaint = state.getCurrentState().getStrokePaint();
            if( strokePaint != null )
            {
                strokeP = strokePaint.getPaint( state );
            }
            AffineTransform at = state.getTransform();
            // in case of a scaled image the stroke must be scaled for the final size
            if( at.getScaleX() == 1 && at.getScaleY() == 1 )
            {
                // no scaling => it is saved as BasicStroke. If a scaled image uses the shape it is handled different
                stroke = state.getCurrentState().getStroke();
            }
            else
            {
                double factor = Math.sqrt( at.getScaleX() * at.getScaleX() + at.getShearY() * at.getShearY() );
                BasicStroke s = state.getCurrentState().getStroke();
                stroke = new BasicStroke( (float)( s.getLineWidth() * factor ), s.getEndCap(), s.getLineJoin(),
                        s.getMiterLimit(), s.getDashArray(), s.getDashPhase() );
            }

            BlendComposite composite = state.getCurrentState().getStrokeComposite();

            Rectangle2D r = state.drawShapeStroked( gp, isVisible(), composite );
            if( rect == null )
            {
                rect = r;
            }
            else
            {
                rect = rect.createUnion( r );
            }
            // alpha=0 => don't show the shape
            if( composite.getAlpha() == 0 )
            {
                strokeP = null;
            }
        }
        if( rect != null && !glyphShape && !isSkip() )
        {
            if( ( style & ( FILL | STROKE ) ) != 0 )
            {
                AffineTransform at = state.getTransform();
                Shape shape = PDFRenderer.createTransformedShape( gp, at );
                rect = shape.getBounds2D();
                Point2D.Double offset = new Point2D.Double( rect.getX(), rect.getY() );
                state.notifyNewShapeElement( false, pageIndex, offset, shape, stroke, strokeP, fillP );
            }
        }
        if( ( style & CLIP ) != 0 )
        {
            Shape clipShape = state.clip( gp );
            if( gp == null || clipShape == null )
            {
                state.notifyNewShapeElement( true, pageIndex, null, null, null, null, null );
                return;
            }
            rect = clipShape.getBounds2D();
            Point2D.Double offset = new Point2D.Double( rect.getX(), rect.getY() );
            state.notifyNewShapeElement( true, pageIndex, offset, clipShape, null, null, null );
        }
    }

    public void executeAdditionalClip( PDFRenderer state )
    {
        if( ( style & CLIP ) != 0 )
        {
            Point2D.Double offset = null;
            if( gp != null )
            {
                Rectangle2D rect = gp.getBounds2D();
                offset = new Point2D.Double( rect.getX(), rect.getY() );
                state.notifyNewShapeElement( true, pageIndex, offset, null, null, null, null );
            }
            state.notifyNewShapeElement( ( style & CLIP ) != 0, pageIndex, offset, gp, null, null, null );
        }
    }

    /**
     * Gets the style of the path.
     *
     * @return style of the path
     */
    public int getStyle()
    {
        return style;
    }

    /**
     * @return the path
     */
    public Shape getPath()
    {
        return gp;
    }

}
