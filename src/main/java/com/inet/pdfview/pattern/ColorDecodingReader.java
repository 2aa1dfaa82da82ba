package com.inet.pdfview.pattern;

import com.inet.pdfview.colorspace.PDFColorSpace;
import com.inet.pdfview.function.PDFFunction;

import java.awt.Color;
import java.io.IOException;

/**
 * Reads the colours of mesh points from packed shading data: either one parametric value t that the shading's
 * /Function turns into colour components, or all the components of the shading's colour space, each mapped through
 * its range of the /Decode array.
 */
public class ColorDecodingReader {

    private final BitReader reader;

    private final int bitsPerComponent;

    private final double[] decode;

    private final PDFColorSpace colorSpace;

    private final PDFFunction[] functions;

    /**
     * Create a reader of colours.
     *
     * @param reader the packed data
     * @param bitsPerComponent the /BitsPerComponent of the shading
     * @param decode the ranges of the values, min and max of each (the /Decode array without the coordinate ranges)
     * @param colorSpace the colour space of the shading
     * @param functions the functions of the shading or null
     */
    ColorDecodingReader( BitReader reader, int bitsPerComponent, double[] decode, PDFColorSpace colorSpace,
                         PDFFunction[] functions ) {
        this.reader = reader;
        this.bitsPerComponent = bitsPerComponent;
        this.decode = decode;
        this.colorSpace = colorSpace;
        this.functions = functions;
    }

    /**
     * Read the next colour.
     *
     * @return the colour
     * @throws IOException if the data ends or fails
     */
    public Color read() throws IOException {
        // One value per min max pair: a single t with a function, otherwise each colour component.
        // They are read from the shared BitReader right where the previous value ended.
        float[] values = new float[decode.length / 2];
        for( int i = 0; i < values.length; i++ ) {
            values[i] = (float)reader.readDecoded( bitsPerComponent, decode[2 * i], decode[2 * i + 1] );
        }
        // The values already lie in their /Decode ranges; toColor runs them through the functions,
        // if there are any, and then the colour space.
        return PDFShader.toColor( values, colorSpace, functions );
    }
}
