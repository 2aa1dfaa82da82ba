package com.inet.pdfview.function;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.PDFXref;
import com.inet.pdfview.decrypt.PDFDecrypter;
import com.inet.pdfview.error.PDFParseException;

/**
 * Exponential interpolation function: one input x, the outputs C0 + x^N * (C1 - C0).
 */
public class FunctionType2 extends PDFFunction {

    private static final long serialVersionUID = -2213720186722011839L;

    /** /C0: the outputs at x = 0 */
    private float[]           c0;

    /** /C1: the outputs at x = 1 */
    private float[]           c1;

    /** /N: the exponent */
    private float             exponent;

    /**
     * Creates a function of type 2.
     */
    protected FunctionType2() {
        super( 2 );
    }

    @Override
    protected void parse( PDFObject obj, PDFDecrypter decrypter, PDFXref ref ) throws PDFParseException {
        c0 = toFloats( obj.getDictRef( "C0" ) );
        c1 = toFloats( obj.getDictRef( "C1" ) );
        // Without /C0 and /C1 the function has one output, running from 0 to 1.
        c0 = c0 != null ? c0 : new float[] { 0 };
        c1 = c1 != null ? c1 : new float[] { 1 };
        PDFObject n = obj.getDictRef( "N" );
        exponent = n == null ? 1 : n.getFloatValue();
    }

    @Override
    protected void doFunction( float[] inputs, int inputOffset, float[] outputs, int outputOffset ) {
        // Math.pow gives NaN for a negative input with a non-integer exponent, and Infinity for 0
        // with a negative one.
        double factor = Math.pow( inputs[inputOffset], exponent );
        for( int j = 0; j < c0.length; j++ ) {
            outputs[outputOffset + j] = (float)(c0[j] + factor * (c1[j] - c0[j]));
        }
    }

    @Override
    int getNumOutputs() {
        // The output count comes from /C0, since /Range is optional for this type.
        return c0.length;
    }
}
