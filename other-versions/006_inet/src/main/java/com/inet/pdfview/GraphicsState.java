package com.inet.pdfview;

import com.inet.pdfview.command.PDFCompositeCmd;
import com.inet.shared.utils.BlendComposite;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Shape;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

/**
 * A single rendering stage. Each PDF element might modify current rendering state($q,$Q,gs) or start a new one($q).<br>
 * GraphicsState implements Cloneable to allow duplication with clone() method.<br>
 */
public class GraphicsState implements Cloneable {
    
    private Shape               cliprgn;
    
    private BasicStroke         stroke;
    
    private PDFPaint            strokePaint;
    
    private PDFPaint            fillPaint;
    
    /**
     * Composites are only appended. mergeComposite reads just the last entry's blend mode, and the
     * alpha and mask come from the separate current* fields below.
     */
    private LinkedList<PDFCompositeCmd.PDFBlendComposite> fillComposites = new LinkedList<PDFCompositeCmd.PDFBlendComposite>();

    private LinkedList<PDFCompositeCmd.PDFBlendComposite> strokeComposites = new LinkedList<PDFCompositeCmd.PDFBlendComposite>();

    /**
     * Returned whenever the matching composite list is empty, so no alpha or mask is applied in
     * that case.
     */
    private BlendComposite defaultComposite = BlendComposite.getInstance(BlendComposite.BlendingMode.NORMAL); 
    
    // the matrix that maps from default user space (dpi dependent) to
    // the current user space on the page
    private AffineTransform     xform;
    
    // Transparency group support. This object contains attribute(s) of the transparency group. May be null.
    private PDFGroup            group;
    
    // Transparency support. This fields contain alpha settings of constant shape and opacity.
    private float currentFillAlpha = -1;
    private BufferedImage currentFillMask = null;
    private float currentStrokeAlpha = -1;
    private BufferedImage currentStrokeMask = null;
    
    /**
     * Construct the default render state with a coordinate system transform.
     * 
     * @param xform the affine transform that maps from the user space to the device
     */
    GraphicsState( AffineTransform xform ) {
        // PENDING: does the pdf spec say what the default stroke is?
        stroke = new BasicStroke( 1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER );
        // Fill and stroke start out with the same paint object. The setters replace the reference
        // and never mutate the paint, so sharing is harmless.
        strokePaint = PDFPaint.getPaint( Color.black );
        fillPaint = strokePaint;
        this.xform = xform;
    }
    
    /**
     * Create a new GraphicsState that is the clone of this one.
     * 
     * @return the copy
     */
    @Override
    public Object clone() {
        // The transform and stroke get new objects and the group is cloned. The composite lists
        // are copied, so addComposite on the clone leaves this state's lists alone. Clip shapes,
        // paints and masks are shared by reference.
        GraphicsState cState = new GraphicsState( (AffineTransform) xform.clone() );
        cState.cliprgn = cliprgn;
        cState.cliprgnG = cliprgnG;
        cState.strokePaint = strokePaint;
        cState.fillPaint = fillPaint;
        cState.fillComposites = new LinkedList<PDFCompositeCmd.PDFBlendComposite>( fillComposites );
        cState.strokeComposites = new LinkedList<PDFCompositeCmd.PDFBlendComposite>( strokeComposites );
        // Rebuilt from its getters so the clone's stroke is a separate object. Dash array and
        // phase are carried over.
        cState.stroke = new BasicStroke( stroke.getLineWidth(), stroke.getEndCap(), stroke.getLineJoin(),
                stroke.getMiterLimit(), stroke.getDashArray(), stroke.getDashPhase() );
        cState.group = group == null ? null : (PDFGroup)group.clone();
        cState.currentFillAlpha = currentFillAlpha;
        cState.currentFillMask = currentFillMask;
        cState.currentStrokeAlpha = currentStrokeAlpha;
        cState.currentStrokeMask = currentStrokeMask;
        return cState;
    }
    
    /**
     * Get the current clip shape
     * 
     * @return the clip
     */
    public Shape getClip() {
        return cliprgn;
    }
    
    /**
     * Set the clip shape
     * 
     * @param clip the clip
     */
    public void setClip( Shape clip ) {
        cliprgn = clip;
    }
    
    /**
     * Get the current fill paint
     * 
     * @return the paint
     */
    public PDFPaint getFillPaint() {
        return fillPaint;
    }
    
    /**
     * Get the current stroke paint
     * 
     * @return the paint
     */
    public PDFPaint getStrokePaint() {
        return strokePaint;
    }
    
    /**
     * Get the current transparency mode for fill operation.
     * 
     * @return the composite
     */
    public BlendComposite getFillComposite() {
        // addComposite always appends, so an empty list means nothing was set since construction
        // or the last clearCompositeList.
        if (fillComposites.isEmpty()) {
            return defaultComposite;
        }else {
           return mergeComposite(true);
        }
        
    }
    
    /**
     * Get the current transparency mode for stroke operation.
     * 
     * @return the composite
     */
    public BlendComposite getStrokeComposite() {
        if (strokeComposites.isEmpty()) {
            return defaultComposite;
        }else {
           return mergeComposite(false);
        }
    }

    /**
     * Current clipping region.
     * 
     * @param cliprgn the clip
     */
    public void setCliprgn( Shape cliprgn ) {
        this.cliprgn = cliprgn;
    }
    
    /**
     * Sets the second clipping region.
     * 
     * @param cliprgnG the clip
     */
    public void setCliprgnG( Shape cliprgnG ) {
        this.cliprgnG = cliprgnG;
    }
    
    public Shape getCliprgn() {
        return cliprgn;
    }

    public Shape getCliprgnG() {
        return cliprgnG;
    }

    /**
     * A second clip kept apart from cliprgn. setClip and setCliprgn both write cliprgn, not this
     * field.
     */
    private Shape cliprgnG;

    /**
     * Precondition: the selected list is non-empty, because getLast throws on an empty LinkedList.
     * Both getters check this first.
     */
    private BlendComposite mergeComposite(boolean fill){

        BlendComposite result;
        LinkedList<PDFCompositeCmd.PDFBlendComposite> composites;
        float currentAlpha;
        BufferedImage currentMask;

        if (fill) {
            composites = fillComposites;
            currentAlpha = currentFillAlpha;
            currentMask = currentFillMask;
        } else {
            composites = strokeComposites;
            currentAlpha = currentStrokeAlpha;
            currentMask = currentStrokeMask;
        }

        // Alpha starts as -1 for "not set", and Math.abs turns it into 1.0, fully opaque. A set
        // alpha stays in force even when later composites don't define one.
        result = composites.getLast().derive(Math.abs(currentAlpha));
        // Without a group, or with a group whose color space is not RGB, every blend mode is
        // replaced by NORMAL.
        if (mapToNormal()) {
            result = result.derive(BlendComposite.BlendingMode.NORMAL);
        }
        // The mask may be null when no composite defined one since the last reset.
        result.setMaskImage(currentMask);
        return result;
    }
    
    /**
     * Set the Paint to use for all stroking operations.
     * 
     * @param strokePaint the paint
     */
    public void setStrokePaint( PDFPaint strokePaint ) {
        this.strokePaint = strokePaint;
    }
    
    /**
     * Set the Paint to use for all filling operations.
     * 
     * @param fillPaint the paint
     */
    public void setFillPaint( PDFPaint fillPaint ) {
        this.fillPaint = fillPaint;
    }
    
    /**
     * Set the stroke used for stroking operations.
     * 
     * @param stroke the stroke to be used for the operation
     */
    public void setStroke( BasicStroke stroke ) {
        this.stroke = stroke;
    }
    
    public BasicStroke getStroke() {
        return stroke;
    }

    /**
     * Adds the composite to the fill or stroke composite list and
     * updates the current alpha and mask if the composite defines them.
     * @param composite the composite
     * @param isFill true for the fill composites, false for the stroke composites
     */
    public void addComposite(PDFCompositeCmd.PDFBlendComposite composite, boolean isFill) {

        // Appended even when it defines neither alpha nor mask, so its blend mode still becomes
        // the active one.
        LinkedList<PDFCompositeCmd.PDFBlendComposite> listComposite = isFill ? fillComposites : strokeComposites;
        listComposite.addLast(composite);

        if(composite.hasDefinedAlphaValue()){
            if(isFill){
                currentFillAlpha = composite.getAlpha();
            }else{
                currentStrokeAlpha = composite.getAlpha();
            }
        }

        if(composite.hasDefinedMaskValue()){
            if(isFill){
                currentFillMask = composite.getMask();
            }else{
                currentStrokeMask = composite.getMask();
            }
        }
    }

    /**
     * Sets the matrix that maps from default user space (dpi dependent) to
     * the current user space on the page
     */
    public void setXform( AffineTransform xform ) {
        this.xform = xform;
    }
    
    /**
     * Get the matrix that maps from default user space (dpi dependent) to
     * the current user space on the page
     */
    public AffineTransform getXForm() {
        return xform;
    }

    // Transparency support
    /**
     * Sets a transparency group to the graphics state.
     */
    public void setGroup( PDFGroup group ) {
        this.group = group;
    }

    /**
     * Changes blending mode by specification of transparency group color space.
     */
    private boolean mapToNormal() {
        if ( group == null ) {
            return true;
        }
        ColorSpace colorSpace = group.getColorspace().getColorSpace();
        // unless the group color space is RGB, maps to NORMAL
        return colorSpace.getType() != ColorSpace.TYPE_RGB;
    }

    public void clearCompositeList() {
        fillComposites = new LinkedList<PDFCompositeCmd.PDFBlendComposite>();
        strokeComposites = new LinkedList<PDFCompositeCmd.PDFBlendComposite>();
        // Back to -1 so mergeComposite again yields alpha 1.0.
        currentFillAlpha = -1;
        currentFillMask = null;
        currentStrokeAlpha = -1;
        currentStrokeMask = null;
    }
}
