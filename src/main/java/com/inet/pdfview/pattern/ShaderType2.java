package com.inet.pdfview.pattern;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.PDFPaint;
import com.inet.pdfview.decrypt.PDFDecrypter;
import com.inet.pdfview.error.PDFParseException;
import com.inet.pdfview.function.PDFFunction;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Shader for Type2 = Axial Patterns: the colour varies along the axis from the start to the end point and is
 * constant on the lines perpendicular to it.
 */
public class ShaderType2 extends PDFShader {

    private static final long serialVersionUID = 6357237011592405235L;

    /**
     * The number of steps in which the function is sampled along the axis.
     */
    private static final int SAMPLES = 64;

    /**
     * Start and end point of the axis, in shading space
     */
    private Point2D gradStart, gradEnd;

    /**
     * The values of t at the start and the end of the axis
     */
    private float minT, maxT = 1;

    /**
     * When true the colour of the start point continues before it, otherwise nothing is painted there
     */
    private boolean extendStart;

    /**
     * When true the colour of the end point continues behind it, otherwise nothing is painted there
     */
    private boolean extendEnd;

    /**
     * All functions for interpolation
     */
    private PDFFunction[] functions;

    /**
     * Default constructor of type 2
     */
    public ShaderType2() {
        super( 2 );
    }

    @Override
    public void parse( PDFObject shadingObj, PDFDecrypter decrypter, AffineTransform transform, Paint smask,
                       boolean isAlphaChannel ) throws PDFParseException {
        PDFObject coordsObj = shadingObj.getDictRef( "Coords" );
        // Checked before the four coordinates are indexed below.
        if( coordsObj == null || coordsObj.getArray().length != 4 ) {
            throw new PDFParseException( "ShaderType2: /Coords must hold 4 numbers" );
        }
        float[] coords = toFloats( coordsObj );
        gradStart = new Point2D.Float( coords[0], coords[1] );
        gradEnd = new Point2D.Float( coords[2], coords[3] );

        PDFObject domainObj = shadingObj.getDictRef( "Domain" );
        if( domainObj != null ) {
            float[] domain = toFloats( domainObj );
            // Without /Domain t runs from 0 to 1.
            minT = domain[0];
            maxT = domain[1];
        }

        functions = readFunctions( shadingObj, decrypter );
        if( functions == null ) {
            throw new PDFParseException( "ShaderType2: No function defined!" );
        }

        PDFObject extendObj = shadingObj.getDictRef( "Extend" );
        if( extendObj != null ) {
            PDFObject[] extendArray = extendObj.getArray();
            extendStart = extendArray[0].getBooleanValue();
            extendEnd = extendArray[1].getBooleanValue();
        }
    }

    @Override
    public PDFPaint getPaint() {
        // Equal points give no axis; LinearGradientPaint also rejects equal start and end points.
        if( gradStart.equals( gradEnd ) ) {
            return null; // no axis, nothing to paint
        }
        // sample the function along the axis, one transparent stop more at each end that is not extended
        int first = extendStart ? 0 : 1;
        // SAMPLES + 1 colour stops from 0 to 1, plus one transparent stop at each end that is not
        // extended: 67 stops with neither end extended, 65 with both.
        float[] fractions = new float[SAMPLES + 1 + first + ( extendEnd ? 0 : 1 )];
        Color[] colors = new Color[fractions.length];
        float[] tValues = new float[SAMPLES + 1];
        for( int i = 0; i <= SAMPLES; i++ ) {
            fractions[first + i] = (float)i / SAMPLES;
            // t runs evenly over the domain: with /Domain [0 2], sample 32 of 64 gets t = 1.
            tValues[i] = minT + ( maxT - minT ) * i / SAMPLES;
        }
        System.arraycopy( getCalculatedColor( tValues, getColorSpace(), functions ), 0, colors, first, tValues.length );
        if( !extendStart ) {
            // This transparent stop keeps fraction 0, as the first sample does; normalize moves
            // them apart. The paint repeats its end colours beyond the axis, so before the start
            // it stays transparent.
            colors[0] = TRANSPARENT;
        }
        if( !extendEnd ) {
            // Same fraction as the last sample; normalize moves that sample to 0.9999 so that this
            // transparent stop ends the gradient.
            fractions[fractions.length - 1] = 1;
            colors[colors.length - 1] = TRANSPARENT;
        }
        // normalize is needed because LinearGradientPaint demands strictly increasing fractions.
        return PDFPaint.getPaint( new LinearGradientPaint( gradStart, gradEnd, normalize( fractions ), colors ) );
    }
}
