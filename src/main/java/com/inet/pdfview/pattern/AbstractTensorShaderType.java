package com.inet.pdfview.pattern;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.PDFPaint;
import com.inet.pdfview.decrypt.PDFDecrypter;
import com.inet.pdfview.error.PDFParseException;
import com.inet.pdfview.function.PDFFunction;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

/**
 * The base of the patch mesh shadings (type 6 = Coons patches, type 7 = tensor-product patches): reads the patches
 * of the stream with their edge flags and paints them with a {@link TensorProductMeshGradient}.
 */
public abstract class AbstractTensorShaderType extends PDFShader {

    private static final long serialVersionUID = 3305744929373446178L;

    /**
     * Collects the patches that parse reads; every call to parse adds to it.
     */
    private final TensorProductMeshGradient gradient = new TensorProductMeshGradient();

    /**
     * Create a patch mesh shader.
     */
    protected AbstractTensorShaderType() {
        super( 6 ); // or 7: the type is not kept
    }

    @Override
    public void parse( PDFObject shadingObj, PDFDecrypter decrypter, AffineTransform transform, Paint smask,
                       boolean isAlphaChannel ) throws PDFParseException {
        PDFFunction[] functions = readFunctions( shadingObj, decrypter );
        int bitsPerFlag = shadingObj.getDictRef( "BitsPerFlag" ).getIntValue();
        int bitsPerCoordinate = shadingObj.getDictRef( "BitsPerCoordinate" ).getIntValue();
        int bitsPerComponent = shadingObj.getDictRef( "BitsPerComponent" ).getIntValue();
        // With a /Function every vertex colour is one parametric value t; without one it is one
        // value per component of the colour space.
        int numberOfComponents = functions != null ? 1 : getColorSpace().getNumComponents();
        PDFObject decodeObj = shadingObj.getDictRef( "Decode" );
        float[] decode = decodeObj == null ? new float[0] : toFloats( decodeObj );
        // The /Decode holds xmin xmax ymin ymax, then one min max pair per colour value. With a
        // function that is at least 6 numbers, and at least 10 for three components without one. A
        // missing /Decode gives an empty array and always fails here.
        if( decode.length < 4 + 2 * numberOfComponents ) {
            throw new PDFParseException( "Patch mesh shading: invalid /Decode " + decodeObj );
        }
        double[] pointDecode = { decode[0], decode[1], decode[2], decode[3] };
        double[] colorDecode = new double[2 * numberOfComponents];
        for( int i = 0; i < colorDecode.length; i++ ) {
            colorDecode[i] = decode[4 + i];
        }

        byte[] data = shadingObj.getStream( shadingObj.getRefValue(), decrypter, true );
        BitReader reader = new BitReader( new ByteArrayInputStream( data ) );
        PointDecodingReader pointReader = new PointDecodingReader( reader, bitsPerCoordinate, pointDecode );
        ColorDecodingReader colorReader = new ColorDecodingReader( reader, bitsPerComponent, colorDecode,
                                                                   getColorSpace(), functions );
        // Null until the first patch is read; a patch with a non-zero edge flag takes its shared
        // edge from these.
        Point2D.Double[][] prevPoints = null;
        Color[] prevColors = null;
        try {
            while( true ) {
                int edgeFlag = reader.read( bitsPerFlag );
                // A non-zero flag reuses an edge of the previous patch, so the first patch must
                // have flag 0.
                if( prevPoints == null && edgeFlag != 0 ) {
                    throw new PDFParseException( "Patch mesh shading: the first patch has the edge flag " + edgeFlag );
                }
                // New arrays for every patch: the previous patch keeps its arrays as prevPoints
                // and prevColors, and the gradient keeps them in its patch.
                Point2D.Double[][] points = new Point2D.Double[4][4];
                Color[] colors = new Color[4];
                readPatch( pointReader, colorReader, edgeFlag, points, colors, prevPoints, prevColors );
                // Added only after readPatch returned, so a patch whose data ends in the middle
                // never reaches the gradient.
                gradient.addPatch( new TensorProductMeshGradient.Patch( points, colors ) );
                prevPoints = points;
                prevColors = colors;
                reader.align(); // each patch starts at a byte boundary
            }
        } catch( EOFException e ) {
            // end of the data; a patch cut short is left out
        } catch( IOException | IllegalArgumentException e ) {
            throw PDFParseException.create( e );
        }
    }

    /**
     * Read one patch: its points (those of the shared edge are taken from the previous patch when the edge flag is
     * not 0) and its four corner colours.
     *
     * @param pointReader the reader of the points
     * @param colorReader the reader of the colours
     * @param edgeFlag the edge flag of the patch
     * @param points receives the 4x4 control points; those a Coons patch lacks stay null
     * @param colors receives the colours of the corners p00, p03, p33, p30
     * @param prevPoints the points of the previous patch or null
     * @param prevColors the colours of the previous patch or null
     * @throws IOException if the data ends or fails
     */
    protected abstract void readPatch( PointDecodingReader pointReader, ColorDecodingReader colorReader, int edgeFlag,
                                       Point2D.Double[][] points, Color[] colors, Point2D.Double[][] prevPoints,
                                       Color[] prevColors ) throws IOException;

    @Override
    public PDFPaint getPaint() {
        return PDFPaint.getPaint( gradient );
    }
}
