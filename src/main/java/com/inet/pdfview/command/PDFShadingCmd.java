package com.inet.pdfview.command;

import com.inet.pdfview.GraphicsState;
import com.inet.pdfview.PDFPaint;
import com.inet.pdfview.PDFRenderer;
import com.inet.pdfview.pattern.PDFShader;

import java.awt.Shape;
import java.awt.geom.NoninvertibleTransformException;

/**
 * Paints a shading over the current clip, in the current user space (the operator sh); a shading with a /BBox
 * only inside its box.
 */
public class PDFShadingCmd extends PDFCmd {

    private final PDFPaint paint;

    private final Shape bbox;

    /**
     * Create the command.
     *
     * @param shader the shading to paint
     */
    public PDFShadingCmd( PDFShader shader ) {
        paint = shader.getPaint();
        bbox = shader.getBBox();
    }

    @Override
    public void execute( PDFRenderer renderer ) {
        GraphicsState state = renderer.getCurrentState();
        Shape area = bbox;
        if( area == null ) {
            try {
                // The clip is mapped through the inverse of the renderer transform so the area is
                // in the same user space as the shading. Without a /BBox the whole clip is
                // painted.
                area = renderer.getTransform().createInverse().createTransformedShape( state.getClip() );
            } catch( NoninvertibleTransformException e ) {
                return; // a user space without area shows nothing
            }
        }
        PDFPaint fillPaint = state.getFillPaint();
        // The fill paint is swapped only for this one fill and then put back, so later fill
        // commands keep the paint that was set before.
        state.setFillPaint( paint );
        renderer.drawShapeFilled( area, isVisible(), state.getFillComposite() );
        state.setFillPaint( fillPaint );
    }
}
