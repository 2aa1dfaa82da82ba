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
 * The graphics state of the Renderer.
 */
public class GraphicsState {

    //  current clip region set by W command
    private Shape cliprgn;

    //  current clip region set by Graphics
    private Shape cliprgnG;

    // all basic stroke settings
    private BasicStroke stroke;

    //  current stroke colour
    private PDFPaint strokePaint;

    //  current fill colour
    private PDFPaint fillPaint;

    // the Graphics2D composites for filling and stroking
    private LinkedList<PDFCompositeCmd.PDFBlendComposite> fillComposites = new LinkedList<PDFCompositeCmd.PDFBlendComposite>();

    private LinkedList<PDFCompositeCmd.PDFBlendComposite> strokeComposites = new LinkedList<PDFCompositeCmd.PDFBlendComposite>();

    // used if the list for composites is empty. It is the default composite with NORMAL mode
    private BlendComposite defaultComposite = BlendComposite.getInstance( BlendComposite.BlendingMode.NORMAL );

    /**
     * the AffineTransform of this state
     */
    private AffineTransform xform;

    /**
     * the corresponding group to the xform of this state
     */
    private PDFGroup group;

    // current fill aplha value
	private float currentFillAlpha = -1;

    // current fill mask values
	private BufferedImage currentFillMask = null;

    //  current stroke aplha value
	private float currentStrokeAlpha = -1;

    //  current stroke mask values
	private BufferedImage currentStrokeMask = null;

    /**
     * The layer number set by the last call of copy.
     */
	private int layer;

    /**
     * Initializes the state with a default stroke and black paint.
     */
    GraphicsState(AffineTransform xform) {
        // Cap 0 and join 0 are BasicStroke.CAP_BUTT and JOIN_MITER, so a new state strokes 1-unit
        // lines with butt caps and miter joins.
        this.stroke = new BasicStroke(1, 0, 0);
        this.strokePaint = PDFPaint.getPaint(Color.black);
        // Fill and stroke start as the same black PDFPaint instance until either setter replaces
        // one of them.
        this.fillPaint = this.strokePaint;

        this.xform = xform;
    }

    /**
     * Coppies the current State inkl. all parameters and sets the layer number of this state.
     * @param layer the layer number for this GraphicsState
     * @return the copy of the current state
     */
    public GraphicsState copy(int layer) {
        // The layer number is stored on this source state, not on the returned copy; getLayerNr
        // reports the value of the last copy call.
        this.layer = layer;

        // The transform is cloned so that transforming the copy cannot change this state's matrix.
        GraphicsState cState = new GraphicsState((AffineTransform) this.xform.clone());

        // Clip shapes and paints are shared by reference, so only reassignment, not mutation,
        // keeps the two states apart.
        cState.cliprgn = this.cliprgn;
        cState.cliprgnG = this.cliprgnG;

        cState.strokePaint = this.strokePaint;
        cState.fillPaint = this.fillPaint;
        // New lists so that addComposite or clearCompositeList on the copy leaves this state's
        // lists intact; the composite entries themselves are shared.
        cState.fillComposites = new LinkedList<PDFCompositeCmd.PDFBlendComposite>( this.fillComposites );
        cState.strokeComposites = new LinkedList<PDFCompositeCmd.PDFBlendComposite>( this.strokeComposites );
        // Rebuilt from this stroke's own parameters so the copy holds its own stroke instance.
        cState.stroke = new BasicStroke( this.stroke.getLineWidth(), this.stroke.getEndCap(),
                                        this.stroke.getLineJoin(), this.stroke.getMiterLimit(),
                                        this.stroke.getDashArray(), this.stroke.getDashPhase() );
        // The group is cloned rather than shared; a null group stays null.
        cState.group = this.group != null ? (PDFGroup) this.group.clone() : null;

        cState.currentFillAlpha = this.currentFillAlpha;
        cState.currentFillMask = this.currentFillMask;
        cState.currentStrokeAlpha = this.currentStrokeAlpha;
        cState.currentStrokeMask = this.currentStrokeMask;

        return cState;
    }

    public int getLayerNr() {
        return layer;
    }

    public Shape getClip() {
        return cliprgn;
    }

    public void setClip( Shape clip ) {
        this.cliprgn = clip;
    }

    public PDFPaint getFillPaint() {
        return fillPaint;
    }

    public PDFPaint getStrokePaint() {
        return strokePaint;
    }

    /**
     * With no composite added, NORMAL mode is used and no alpha or mask is applied.
     */
    public BlendComposite getFillComposite() {
        if( fillComposites.isEmpty() ) {
            return defaultComposite;
        } else {
            return mergeComposite( true );
        }
    }

    public BlendComposite getStrokeComposite() {
        if( strokeComposites.isEmpty() ) {
            return defaultComposite;
        } else {
            return mergeComposite( false );
        }
    }

    public void setClipFromGraphics( Graphics2D g ) {
        this.cliprgnG = g != null ? g.getClip() : null;
    }

    public Shape getClipGraphics() {
        return this.cliprgnG;
    }

    /**
     * Takes the blend mode from the most recently added composite and the alpha and mask from the
     * latest ones that defined them. The unset alpha -1 becomes Math.abs(-1) = 1, so it draws
     * fully opaque.
     */
    private BlendComposite mergeComposite( boolean isFill ) {
        LinkedList<PDFCompositeCmd.PDFBlendComposite> composites = isFill ? fillComposites : strokeComposites;
        float alpha = isFill ? currentFillAlpha : currentStrokeAlpha;
        BufferedImage mask = isFill ? currentFillMask : currentStrokeMask;

        BlendComposite reference = composites.getLast();
        BlendComposite derive = new BlendComposite( reference.getMode(), Math.abs( alpha ), mask );
        // Outside an RGB group, or with no group at all, the mode is forced back to NORMAL.
        if( mapToNormal() ) {
            derive = derive.derive( BlendComposite.BlendingMode.NORMAL );
        }
        return derive;
    }

    public void setStrokePaint( PDFPaint strokePaint ) {
        this.strokePaint = strokePaint;
    }

    public void setFillPaint( PDFPaint fillPaint ) {
        this.fillPaint = fillPaint;
    }

    public void setStroke( BasicStroke stroke ) {
        this.stroke = stroke;
    }

    public BasicStroke getStroke() {
        return stroke;
    }

    /**
     * Alpha and mask change only when the composite defines them; otherwise the previous values
     * carry over to later composites.
     */
    public void addComposite( PDFCompositeCmd.PDFBlendComposite composite, boolean isFill ) {
        LinkedList<PDFCompositeCmd.PDFBlendComposite> listComposite;
        if( isFill ) {
            listComposite = fillComposites;
        } else {
            listComposite = strokeComposites;
        }
        listComposite.addLast( composite );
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
    
    public void setXform(AffineTransform xform) {
        this.xform = xform;
    }
    
    public AffineTransform getXForm() {
        return xform;
    }
    
    public void setGroup(PDFGroup group) {
        this.group = group;
    }

    /**
     * True when there is no group or the group's colour space is not RGB.
     */
    private boolean mapToNormal() {
        if( group == null ) {
            return true;
        }
        ColorSpace colorSpace = group.getColorspace().getColorSpace();
        return colorSpace.getType() != ColorSpace.TYPE_RGB;
    }

    /**
     * Resets the alpha to the -1 "unset" marker, which mergeComposite turns into 1, and drops both
     * masks.
     */
    public void clearCompositeList() {
        fillComposites = new LinkedList<PDFCompositeCmd.PDFBlendComposite>();
        strokeComposites = new LinkedList<PDFCompositeCmd.PDFBlendComposite>();
        this.currentFillAlpha = -1;
        this.currentFillMask = null;
        this.currentStrokeAlpha = -1;
        this.currentStrokeMask = null;
    }
}
