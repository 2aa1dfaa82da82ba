package com.inet.pdfview;

import com.inet.pdfview.command.PDFCompositeCmd;
import com.inet.shared.utils.BlendComposite;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

/**
 * This is an instance of the current graphics state.  Each PDF command examines
 * this object to figure out what to do.
 */
public class GraphicsState {

    private Shape cliprgn;
    private Shape cliprgnG;
    private BasicStroke stroke;
    private PDFPaint strokePaint;
    private PDFPaint fillPaint;
    private LinkedList<PDFCompositeCmd.PDFBlendComposite> fillComposites = new LinkedList<>();
    private LinkedList<PDFCompositeCmd.PDFBlendComposite> strokeComposites = new LinkedList<>();
    /**
     * Returned while no composite has been added.
     */
    private BlendComposite defaultComposite = BlendComposite.getInstance( BlendComposite.BlendingMode.NORMAL );

    private AffineTransform xform;
    private PDFGroup group;

    private float currentFillAlpha = 1.0f;
    private BufferedImage currentFillMask;
    private float currentStrokeAlpha = 1.0f;
    private BufferedImage currentStrokeMask;

    private int layer;

    /**
     * Create a default GraphicsState
     */
    GraphicsState( AffineTransform xform ) {
        stroke = new BasicStroke( 1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER );

        strokePaint = PDFPaint.getPaint( Color.black );
        // Fill and stroke share one paint instance until either is set.
        fillPaint = strokePaint;
        this.xform = xform;
    }

    /**
     * Create a copy of the GraphicsState. The given layer number is stored in this state.
     * 
     * @param layer the layer number
     */
    public GraphicsState copy( int layer ) {
        // Stored on this state, not on the copy; the copy keeps layer 0 until it is copied in
        // turn.
        this.layer = layer;
        // The transform, composite lists, stroke and group are new objects for the copy. Clips,
        // paints and masks are shared references.
        GraphicsState cState = new GraphicsState( (AffineTransform)xform.clone() );
        cState.cliprgn = cliprgn;
        cState.cliprgnG = cliprgnG;
        cState.strokePaint = strokePaint;
        cState.fillPaint = fillPaint;
        cState.fillComposites = new LinkedList<>( fillComposites );
        cState.strokeComposites = new LinkedList<>( strokeComposites );
        cState.stroke = new BasicStroke( stroke.getLineWidth(), stroke.getEndCap(), stroke.getLineJoin(), stroke.getMiterLimit(), stroke.getDashArray(), stroke.getDashPhase() );
        cState.group = group != null ? (PDFGroup)group.clone() : null;
        cState.currentFillAlpha = currentFillAlpha;
        cState.currentFillMask = currentFillMask;
        cState.currentStrokeAlpha = currentStrokeAlpha;
        cState.currentStrokeMask = currentStrokeMask;
        return cState;
    }

    /**
     * Get the layer in which this state was created
     * @return the layer
     */
    public int getLayerNr() {
        return layer;
    }

    /**
     * Get the clip used by this state.
     * @return the clip
     */
    public Shape getClip() {
        return cliprgn;
    }

    /**
     * Set the clip used by this state
     * @param clip the clip
     */
    public void setClip( Shape clip ) {
        cliprgn = clip;
    }

    /**
     * Get the paint used to fill shapes by this state
     * @return the paint used to fill shapes
     */
    public PDFPaint getFillPaint() {
        return fillPaint;
    }

    /**
     * Get the paint used to stroke shapes by this state
     * @return the paint used to stroke shapes
     */
    public PDFPaint getStrokePaint() {
        return strokePaint;
    }

    /**
     * Get the composite used to fill shapes by this state
     * @return the composite used to fill shapes
     */
    public BlendComposite getFillComposite() {
        if( fillComposites.isEmpty() ) {
            return defaultComposite;
        }
        return mergeComposite( true );
    }

    /**
     * Get the composite used to stroke shapes by this state
     * @return the composite used to stroke shapes
     */
    public BlendComposite getStrokeComposite() {
        if( strokeComposites.isEmpty() ) {
            return defaultComposite;
        }
        return mergeComposite( false );
    }

    /**
     * Set the clip used for the Graphics2D
     *
     * @param g the graphics which provides the clip
     */
    public void setClipFromGraphics( Graphics2D g ) {
        cliprgnG = g != null ? g.getClip() : null;
    }

    /**
     * Get the clip which is used for the Graphics2D
     *
     * @return cliprgnG the clip which is used for the Graphics2D
     */
    public Shape getClipGraphics() {
        return cliprgnG;
    }

    /**
     * Create the composite from the mode of the last composite and the current alpha and mask.
     * @param isFill true if fill composites, otherwise stroke composites
     * @return the composite
     */
    private BlendComposite mergeComposite( boolean isFill ) {
        LinkedList<PDFCompositeCmd.PDFBlendComposite> composites = isFill ? fillComposites : strokeComposites;
        float alpha = isFill ? currentFillAlpha : currentStrokeAlpha;
        BufferedImage mask = isFill ? currentFillMask : currentStrokeMask;
        BlendComposite reference = composites.getLast();
        // The mode comes from the last composite, while alpha and mask are the latest defined
        // values, possibly from earlier composites. A negative alpha is used as its absolute
        // value: -0.5 gives 0.5.
        BlendComposite derive = new BlendComposite( reference.getMode(), Math.abs( alpha ), mask );
        // Blend modes are kept only inside a group whose color space is RGB; otherwise NORMAL is
        // used.
        if( mapToNormal() ) {
            derive = derive.derive( BlendComposite.BlendingMode.NORMAL );
        }
        return derive;
    }

    /**
     * Set the paint used to stroke shapes.
     * @param strokePaint the paint used to stroke shapes
     */
    public void setStrokePaint( PDFPaint strokePaint ) {
        this.strokePaint = strokePaint;
    }

    /**
     * Set the paint used to fill shapes.
     * @param fillPaint the paint used to fill shapes
     */
    public void setFillPaint( PDFPaint fillPaint ) {
        this.fillPaint = fillPaint;
    }

    /**
     * Set the stroke used by this state
     * @param stroke the basic stroke
     */
    public void setStroke( BasicStroke stroke ) {
        this.stroke = stroke;
    }

    /**
     * Get the stroke used by this state
     * @return the basic stroke
     */
    public BasicStroke getStroke() {
        return stroke;
    }

    /**
     * Adds a new composite to this state.
     * @param composite the composite which must be added
     * @param isFill true if fill paint must be set, otherwise false
     */
    public void addComposite( PDFCompositeCmd.PDFBlendComposite composite, boolean isFill ) {
        LinkedList<PDFCompositeCmd.PDFBlendComposite> listComposite = isFill ? fillComposites : strokeComposites;
        listComposite.addLast( composite );
        // Alpha and mask change only when the composite defines them; otherwise earlier values
        // stay in effect.
        if( composite.hasDefinedAlphaValue() ) {
            if( isFill ) {
                currentFillAlpha = composite.getAlpha();
            } else {
                currentStrokeAlpha = composite.getAlpha();
            }
        }
        if( composite.hasDefinedMaskValue() ) {
            if( isFill ) {
                currentFillMask = composite.getMask();
            } else {
                currentStrokeMask = composite.getMask();
            }
        }
    }

    /**
     * Set the AffineTransform for this state
     * @param xform the AffineTransform
     */
    public void setXform( AffineTransform xform ) {
        this.xform = xform;
    }

    /**
     * Get the AffineTransform for this state
     * @return the AffineTransform
     */
    public AffineTransform getXForm() {
        return xform;
    }

    /**
     * Set the transparency group for this state
     * @param group the PDFGroup associated with this state
     */
    public void setGroup( PDFGroup group ) {
        this.group = group;
    }

    /**
     * Checks if a mapping to normal BlendingMode is required. This is the case if there is no group or the color
     * space of the group is not of type RGB.
     *
     * @return true if the mapping is required, otherwise false
     */
    private boolean mapToNormal() {
        if( group == null ) {
            return true;
        }
        ColorSpace colorSpace = group.getColorspace().getColorSpace();
        return colorSpace.getType() != ColorSpace.TYPE_RGB;
    }

    /**
     * Clear all composites in the list.
     */
    public void clearCompositeList() {
        // Also resets alpha to 1 and masks to null, so that getFillComposite and
        // getStrokeComposite return the default composite again.
        fillComposites = new LinkedList<>();
        strokeComposites = new LinkedList<>();
        currentFillAlpha = 1.0f;
        currentFillMask = null;
        currentStrokeAlpha = 1.0f;
        currentStrokeMask = null;
    }
}
