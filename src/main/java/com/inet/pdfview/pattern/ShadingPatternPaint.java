package com.inet.pdfview.pattern;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.PDFPaint;
import com.inet.pdfview.PDFParser;
import com.inet.pdfview.PDFRenderer;
import com.inet.pdfview.error.PDFParseException;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * A shading pattern (PatternType 2) as fill or stroke paint: its shading is painted in pattern space, which the
 * pattern's /Matrix maps onto the default space of the content that selects the pattern, whatever the transform of
 * the shapes filled with it.
 */
public class ShadingPatternPaint extends PDFPaint {

    private final PDFObject shadingObj;

    private final Map<String, PDFObject> resources;

    /** from pattern space to the user space in which the pattern was selected */
    private final AffineTransform patternToUser;

    /** the transform from pattern space to device space of the shader below */
    private AffineTransform toDevice;

    private PDFShader shader;

    private PDFPaint paint;

    private ShadingPatternPaint( PDFObject shadingObj, Map<String, PDFObject> resources, AffineTransform patternToUser ) {
        // There is no fixed paint; the Java paint is made in getPaint for the transform in effect
        // at that time.
        super( null );
        this.shadingObj = shadingObj;
        this.resources = resources;
        this.patternToUser = patternToUser;
    }

    /**
     * Create the paint of a pattern that scn or SCN selects. Only shading patterns are painted; a tiling pattern
     * (PatternType 1) is left out with a log line and paints nothing.
     *
     * @param patternObj the pattern dictionary or stream
     * @param resources the resources of the content, for named colour spaces of the shading
     * @param ctm the current transformation matrix when the pattern is selected, from user space to the default space
     *            of the content
     * @return the paint
     * @throws PDFParseException if the pattern is invalid
     */
    public static PDFPaint getPaint( PDFObject patternObj, Map<String, PDFObject> resources, AffineTransform ctm )
                    throws PDFParseException {
        patternObj = patternObj.dereference();
        PDFObject typeObj = patternObj.getDictRef( "PatternType" );
        PDFObject shadingObj = patternObj.getDictRef( "Shading" );
        // Only PatternType 2 with a Shading entry is painted. A missing type, any other type or a
        // missing shading yields the transparent paint.
        if( typeObj == null || typeObj.getIntValue() != 2 || shadingObj == null ) {
            PDFParser.LOGGER.warn( "Pattern type " + typeObj + " is not supported, it paints nothing" );
            return PDFPaint.getPaint( PDFShader.TRANSPARENT );
        }
        AffineTransform patternToUser;
        try {
            // The inverse CTM takes the default space of the content back to the user space at
            // selection time. A singular CTM has no inverse, and the pattern then paints nothing.
            patternToUser = ctm.createInverse();
        } catch( NoninvertibleTransformException e ) {
            return PDFPaint.getPaint( PDFShader.TRANSPARENT );
        }
        PDFObject matrixObj = patternObj.getDictRef( "Matrix" );
        if( matrixObj != null ) {
            float[] matrix = PDFShader.toFloats( matrixObj );
            // concatenate applies Matrix first, so a point goes from pattern space to default
            // space to the selection user space.
            patternToUser.concatenate( new AffineTransform( matrix ) );
        }
        return new ShadingPatternPaint( shadingObj, resources, patternToUser );
    }

    /**
     * {@inheritDoc} The shading is read anew when the transform to device space changes.
     */
    @Override
    public Paint getPaint( @Nullable PDFRenderer state ) {
        // Without a renderer state this returns null, not the transparent paint.
        if( state == null ) {
            return null;
        }
        AffineTransform transform = state.getTransform();
        // Pattern-to-device transform: the current user-to-device transform applied after
        // patternToUser.
        transform.concatenate( patternToUser );
        // The shading is parsed only when this transform differs from the last one. toDevice
        // starts as null, so the first call always parses.
        if( !transform.equals( toDevice ) ) {
            toDevice = transform;
            try {
                shader = PDFShader.getShader( shadingObj, resources, transform );
            } catch( PDFParseException e ) {
                PDFParser.LOGGER.warn( e );
                shader = null;
            }
            paint = shader == null ? null : shader.getPatternPaint();
        }
        return paint == null ? PDFShader.TRANSPARENT : paint.getPaint( state );
    }

    /**
     * {@inheritDoc} The /Background of the shading is painted first.
     */
    @Override
    public void fill( PDFRenderer state, Graphics2D g, Shape s ) {
        // getPaint must come first because it sets shader, whose Background is checked next.
        Paint shading = getPaint( state );
        if( shader != null && shader.getBackground() != null ) {
            g.setPaint( shader.getBackground() );
            g.fill( s );
        }
        g.setPaint( shading );
        g.fill( s );
    }
}
