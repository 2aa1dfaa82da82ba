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
 * Executes one path operation: fills, strokes and/or clips the shape according to the style bits,
 * which may be combined.
 */
public class PDFShapeCmd extends PDFCmd
{
    /**
     * stroke the shape.
     */
    public final static int STROKE = 1;

    /**
     * fill the shape.
     */
    public final static int FILL = 2;

    /**
     * fill and stroke the shape.
     */
    public final static int BOTH = STROKE | FILL;

    /**
     * clip next actions.
     */
    public final static int CLIP = 4;

    private Shape gp; //the path to draw
    private Shape clipPath;

    private int style; //operation to be drawn
    private boolean glyphShape;
    private int pageIndex;

    /**
     * construct this command.
     *
     * @param gp the path for this shape
     * @param style the operation to do with this shape
     * @param fromGlyph true, if this shape was created on rendering a text. This is important for annotation of an selectable text
     * @param pageIndex the page index, or a negative value to use the page index of the renderer
     */
    public PDFShapeCmd( Shape gp, int style, boolean fromGlyph, int pageIndex )
    {
        // The drawn shape also serves as the clip path.
        this( gp, gp, style, fromGlyph, pageIndex );
    }

    /**
     * construct this command.
     *
     * @param gp the path for this shape
     * @param clipPath the clip path
     * @param style the operation to do with this shape
     * @param fromGlyph true, if this shape was created on rendering a text. This is important for annotation of an selectable text
     * @param pageIndex the page index, or a negative value to use the page index of the renderer
     */
    public PDFShapeCmd( Shape gp, Shape clipPath, int style, boolean fromGlyph, int pageIndex )
    {
        this.pageIndex = pageIndex;
        this.gp = gp;
        this.clipPath = clipPath;
        this.style = style;
        this.glyphShape = fromGlyph;
    }

    @Override
    public String toString()
    {
        String s = "";
        if( ( style & STROKE ) > 0 )
            s += "STROKE ";
        if( ( style & FILL ) > 0 )
            s += "FILL ";
        if( ( style & CLIP ) > 0 )
            s += "CLIP ";

        return "Shape{ shape=" + ( gp == null ? gp : gp.getBounds() ) + ", clip=" + ( clipPath == null ? clipPath : clipPath.getBounds() ) + ", style=" + s.toString() + " }";
    }

    @Override
    public void execute( PDFRenderer renderer )
    {
        Rectangle2D rect = null;

        Paint fillP = null;
        Paint strokeP = null;
        BasicStroke stroke = null;

        // A negative index is replaced on the first execute and stored, so later executes keep
        // that first page index.
        if( pageIndex < 0 )
        {
            pageIndex = renderer.getPageIndex();
        }

        if( ( style & FILL ) != 0 )
        {
            PDFPaint fillPaint = renderer.getCurrentState().getFillPaint();
            if( fillPaint != null )
            {
                fillP = fillPaint.getPaint( renderer );
            }
            if( gp != null )
            {
                BlendComposite fillComposite = renderer.getCurrentState().getFillComposite();
                rect = renderer.drawShapeFilled( gp, isVisible(), fillComposite );
                // A fully transparent fill reports no fill paint to the listener, although the
                // shape was still drawn.
                if( fillComposite.getAlpha() == 0f )
                {
                    fillP = null;
                }
            }
        }

        if( ( style & STROKE ) != 0 )
        {
            PDFPaint strokePaint = renderer.getCurrentState().getStrokePaint();
            if( strokePaint != null )
            {
                strokeP = strokePaint.getPaint( renderer );
            }
            AffineTransform at = renderer.getTransform();

            // Line width grows with the length of the transformed x unit vector. For example,
            // scaleX 3 and shearY 4 give factor 5, so width 2 becomes 10.
            if( at.getScaleX() == 1.0d && at.getScaleY() == 1.0d )
            {
                stroke = renderer.getCurrentState().getStroke();
            }
            else
            {
                // scale the line width with the current transformation
                double factor = Math.sqrt( at.getScaleX() * at.getScaleX() + at.getShearY() * at.getShearY() );
                BasicStroke s = renderer.getCurrentState().getStroke();
                stroke = new BasicStroke( (float)( s.getLineWidth() * factor ), s.getEndCap(), s.getLineJoin(), s.getMiterLimit(), s.getDashArray(), s.getDashPhase() );

            }

            BlendComposite strokeComposite = renderer.getCurrentState().getStrokeComposite();
            Rectangle2D strokeRect = renderer.drawShapeStroked( gp, isVisible(), strokeComposite );
            if( rect == null )
            {
                rect = strokeRect;
            }
            else
            {
                // The reported area covers both the filled and the stroked bounds.
                rect = rect.createUnion( strokeRect );
            }
            if( strokeComposite.getAlpha() == 0f )
            {
                strokeP = null;
            }
        }

        // Only drawn, non-glyph and non-skipped shapes reach the listener. The bounds are
        // recomputed from the transformed path, and the offset is their top-left corner.
        if( rect != null && !glyphShape && !isSkip() && ( style & ( STROKE | FILL ) ) != 0 )
        {
            AffineTransform at = renderer.getTransform();
            Shape shape = PDFRenderer.createTransformedShape( gp, at );
            rect = shape.getBounds2D();
            Point2D.Double offset = new Point2D.Double( rect.getX(), rect.getY() );
            renderer.notifyNewShapeElement( false, pageIndex, offset, shape, stroke, strokeP, fillP );
        }

        // The clip is applied after drawing, so it limits only later commands and not this shape.
        if( ( style & CLIP ) != 0 )
        {
            renderer.clip( clipPath );
        }
    }

    /**
     * Return the operation to be drawn
     *
     * @return the operation to be drawn
     */
    public int getStyle()
    {
        return style;
    }

    /**
     * Return the shape to be drawn
     *
     * @return the shape to be drawn
     */
    public Shape getPath()
    {
        return gp;
    }

    /**
     * Return the clip path
     *
     * @return the clip path
     */
    public Shape getClipPath()
    {
        return clipPath;
    }

}
