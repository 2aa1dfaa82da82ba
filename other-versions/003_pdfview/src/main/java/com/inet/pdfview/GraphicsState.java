package com.inet.pdfview;

import com.inet.pdfview.command.PDFCompositeCmd.PDFBlendComposite;
import com.inet.shared.utils.BlendComposite;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Shape;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

/**
 * This class handles everything related to the graphic state
 */
public class GraphicsState {

    /** the clippingpath, save seperately for the styles Paint and Glyphs */
    private Shape cliprgn, cliprgnG;

    /** the current stroke, its width, dash types etc. */
    private BasicStroke stroke;

    /** the paint used for the stroke color/tiling patterns etc. */
    private PDFPaint strokePaint;

    /** the paint used for the fill color/tiling patterns etc. */
    private PDFPaint fillPaint;

    /** 
     * the current PDFBlendComposite's, also we need to save are parts of the PDFBlendComposite
     * because not every PDFBlendComposite sets every attribute.
     */
    private LinkedList<PDFBlendComposite> fillComposites = new LinkedList<PDFBlendComposite>();
    /**
     * Composites are appended in the order they are set. The last one decides the blending mode.
     */
    private LinkedList<PDFBlendComposite> strokeComposites = new LinkedList<PDFBlendComposite>();

    /** the defaultComposite used if not any alpha value is specified */
    private BlendComposite defaultComposite = BlendComposite.getInstance( BlendComposite.BlendingMode.NORMAL );

    /** the current transformation */
    private AffineTransform xform;

    /** the current group */
    private PDFGroup group;

    /** 
     * the alpha value of the last fill composite that defined one, -1 if none was defined
     */
    private float currentFillAlpha = -1;

    /**
     * Mask of the last fill composite that defined one. It stays set until clearCompositeList.
     */
    private BufferedImage currentFillMask = null;

    /** the same like currentFillAlpha but this field is for the stroke composites */
    private float currentStrokeAlpha = -1;

    private BufferedImage currentStrokeMask = null;

    private int layer;

    GraphicsState( AffineTransform xform ) {
        // Defaults are width 1, butt caps and miter joins. Fill and stroke start out sharing the
        // same black paint.
        stroke = new BasicStroke( 1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER );
        strokePaint = PDFPaint.getPaint( Color.black );
        // todo paint ersthen mit fill, dann mit stroke
        fillPaint = strokePaint;
        this.xform = xform;
    }

    public GraphicsState copy( int layer ) {
        // The layer number is stored on this state, not on the returned copy.
        this.layer = layer;
        // The transform, composite lists, stroke and group are duplicated, so changing the copy
        // leaves them unchanged here. Clip shapes, paints and masks are shared by reference.
        final GraphicsState cState = new GraphicsState( (AffineTransform)xform.clone() );
        cState.cliprgn = cliprgn;
        cState.cliprgnG = cliprgnG;
        cState.strokePaint = strokePaint;
        cState.fillPaint = fillPaint;
        cState.fillComposites = new LinkedList<PDFBlendComposite>( fillComposites );
        cState.strokeComposites = new LinkedList<PDFBlendComposite>( strokeComposites );
        cState.stroke = new BasicStroke( stroke.getLineWidth(), stroke.getEndCap(), stroke.getLineJoin(),
                stroke.getMiterLimit(), stroke.getDashArray(), stroke.getDashPhase() );

        cState.group = group != null ? (PDFGroup)group.clone() : null;

        cState.currentFillAlpha = currentFillAlpha;
        cState.currentFillMask = currentFillMask;
        cState.currentStrokeAlpha = currentStrokeAlpha;
        cState.currentStrokeMask = currentStrokeMask;

        return cState;
    }

    public int getLayerNr() {
        return layer;
    }

    public Shape getClip() {
        return cliprgn;
    }

    public void setClip( Shape shape ) {
        this.cliprgn = shape;
    }

    public PDFPaint getFillPaint() {
        return fillPaint;
    }

    public PDFPaint getStrokePaint() {
        return strokePaint;
    }

    public BlendComposite getFillComposite() {
        if( fillComposites.isEmpty() ) {
            return defaultComposite;
        }
        return mergeComposite( true );
    }

    public BlendComposite getStrokeComposite() {
        if( strokeComposites.isEmpty() ) {
            return defaultComposite;
        }
        return mergeComposite( false );
    }

    public void setCliprgn( Shape shape ) {
        this.cliprgn = shape;
    }

    public void setCliprgnG( Shape shape ) {
        this.cliprgnG = shape;
    }

    public Shape getCliprgn() {
        return this.cliprgn;
    }

    public Shape getCliprgnG() {
        return this.cliprgnG;
    }

    /**
     * get the merged composite for the style Stroke or Fill
     * @param isFill
     * {@code true} if the merged Composite for the style Fill is requested
     * {@code false} if the merged Composite for the style Stroke is requested
     * @return the merged {@code BlendComposite} for the specified style
     */
    private BlendComposite mergeComposite( boolean isFill ) {

        LinkedList<PDFBlendComposite> composites = isFill ? fillComposites : strokeComposites;
        float alpha = isFill ? currentFillAlpha : currentStrokeAlpha;
        BufferedImage mask = isFill ? currentFillMask : currentStrokeMask;

        // A stored alpha of -1 means none was defined, and Math.abs turns it into 1.0, fully
        // opaque. Alpha and mask come from the last composite that defined them, which may not be
        // the last in the list.
        BlendComposite derive = composites.getLast().derive( Math.abs( alpha ) );
        // Falls back to the normal blending mode unless an RGB group is active.
        if( mapToNormal() ) {
            derive = derive.derive( BlendComposite.BlendingMode.NORMAL );
        }
        // The mask may be null when no composite defined one.
        derive.setMaskImage( mask );
        return derive;

    }

    public void setStrokePaint( PDFPaint paint ) {
        this.strokePaint = paint;
    }

    public void setFillPaint( PDFPaint paint ) {
        this.fillPaint = paint;
    }

    public void setStroke( BasicStroke stroke ) {
        this.stroke = stroke;
    }

    public BasicStroke getStroke() {
        return stroke;
    }

    public void addComposite( PDFBlendComposite composite, boolean isFill ) {
        LinkedList<PDFBlendComposite> listComposite = isFill ? fillComposites : strokeComposites;
        listComposite.addLast( composite );
        // Alpha and mask persist: a later composite without its own value keeps the earlier one.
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

    public void setXform( AffineTransform xform ) {
        this.xform = xform;
    }

    public AffineTransform getXForm() {
        return xform;
    }

    public void setGroup( PDFGroup group ) {
        this.group = group;
    }

    /**
     * map the BlendingMode to normal when:
     * - there is no group
     * - the colorspace of the group is not an RGB color space
     * @return {@code true} if we need to map now
     */
    private boolean mapToNormal() {
        if( group == null ) {
            return true;
        }
        ColorSpace colorSpace = group.getColorspace().getColorSpace();
        return colorSpace.getType() != ColorSpace.TYPE_RGB;
    }

    /**
     * Afterwards both getters return defaultComposite again.
     */
    public void clearCompositeList() {
        this.fillComposites = new LinkedList<PDFBlendComposite>();
        this.strokeComposites = new LinkedList<PDFBlendComposite>();
        currentFillAlpha = -1;
        currentFillMask = null;
        currentStrokeAlpha = -1;
        currentStrokeMask = null;
    }
}
