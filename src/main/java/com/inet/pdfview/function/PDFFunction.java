package com.inet.pdfview.function;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.PDFXref;
import com.inet.pdfview.decrypt.PDFDecrypter;
import com.inet.pdfview.error.PDFParseException;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A PDF function (ISO 32000-1, 7.10): maps m input values to n output values. The inputs are clipped to the
 * /Domain, the outputs to the /Range.
 */
public abstract class PDFFunction implements Serializable {

    private static final long serialVersionUID = 3270964125931412781L;

    /** the function type: 0, 2, 3 or 4 */
    private final int         type;

    /** /Domain: min and max of each input, null for an array of functions */
    private float[]           domain;

    /** /Range: min and max of each output, null if not given */
    private float[]           range;

    /**
     * Creates a function.
     *
     * @param type the function type: 0, 2, 3 or 4
     */
    protected PDFFunction( int type ) {
        this.type = type;
    }

    /**
     * Creates the function of a function dictionary or stream, or of an array of functions with one output each
     * (the outputs of the array's functions become the outputs of the result).
     *
     * @param obj the function dictionary, stream or array
     * @param decrypter the decrypter of the file, can be null
     * @param ref the reference of the object if it is direct in another one, for decryption; can be null
     * @return the function
     * @throws PDFParseException if the function is invalid
     */
    public static PDFFunction getFunction( PDFObject obj, PDFDecrypter decrypter, PDFXref ref ) throws PDFParseException {
        // The object's own reference replaces the given one, so the data is decrypted with the
        // reference of the object that holds it.
        obj = obj.dereference();
        if( obj.getRefValue() != null ) {
            ref = obj.getRefValue();
        }
        // The array has no domain of its own. Each part clips its inputs when FunctionArray calls
        // calculate on it.
        if( obj.getType() == PDFObject.ARRAY ) {
            PDFObject[] array = obj.getArray();
            PDFFunction[] parts = new PDFFunction[array.length];
            for( int i = 0; i < parts.length; i++ ) {
                parts[i] = getFunction( array[i], decrypter, ref );
            }
            return new FunctionArray( parts );
        }
        PDFObject typeObj = obj.getDictRef( "FunctionType" );
        PDFFunction function;
        // A missing /FunctionType counts as -1 and ends in the exception below.
        switch( typeObj == null ? -1 : typeObj.getIntValue() ) {
            case 0:
                function = new FunctionType0();
                break;
            case 2:
                function = new FunctionType2();
                break;
            case 3:
                function = new FunctionType3();
                break;
            case 4:
                function = new FunctionType4();
                break;
            default:
                throw new PDFParseException( "Invalid function type: " + typeObj );
        }
        function.domain = toFloats( obj.getDictRef( "Domain" ) );
        function.range = toFloats( obj.getDictRef( "Range" ) );
        // /Domain is needed by every type. Types 0 and 4 also need /Range, because their output
        // count comes from it.
        if( function.domain == null || (function.range == null && (function.type == 0 || function.type == 4)) ) {
            throw new PDFParseException( "Function of type " + function.type + " without /Domain or /Range" );
        }
        function.parse( obj, decrypter, ref );
        return function;
    }

    /**
     * Reads an array of numbers.
     *
     * @param array the array, can be null
     * @return the numbers, null if the array is null
     */
    public static float[] toFloats( PDFObject array ) {
        if( array == null ) {
            return null;
        }
        PDFObject[] elements = array.getArray();
        float[] values = new float[elements.length];
        for( int i = 0; i < values.length; i++ ) {
            values[i] = elements[i].getFloatValue();
        }
        return values;
    }

    /**
     * Maps x from the interval [xmin, xmax] to [ymin, ymax].
     *
     * @param x the value
     * @param xmin the start of the source interval
     * @param xmax the end of the source interval
     * @param ymin the start of the target interval
     * @param ymax the end of the target interval
     * @return the mapped value
     */
    static float interpolate( float x, float xmin, float xmax, float ymin, float ymax ) {
        // Equal source bounds give ymin, avoiding a division by zero. Example: 0.5 from [0, 1] to
        // [0, 10] gives 5.
        return xmax == xmin ? ymin : ymin + (x - xmin) * (ymax - ymin) / (xmax - xmin);
    }

    /**
     * Calculates the function: clips the inputs to the domain, calculates and clips the outputs to the range.
     *
     * @param inputs the input values, at least as many as the function has
     * @return the output values
     */
    public float[] calculate( float[] inputs ) {
        // The number of inputs comes from the domain: inputs beyond it are ignored, and fewer fail
        // with an index exception. The caller's array is never modified.
        float[] in = domain == null ? inputs.clone() : new float[domain.length / 2];
        for( int i = 0; domain != null && i < in.length; i++ ) {
            // Example: domain [0 1] clips 1.5 to 1.
            in[i] = Math.max( domain[2 * i], Math.min( domain[2 * i + 1], inputs[i] ) );
        }
        float[] outputs = new float[getNumOutputs()];
        doFunction( in, 0, outputs, 0 );
        // Clipping happens after the calculation, so doFunction may produce values outside /Range.
        checkOutput( outputs, 0 );
        return outputs;
    }

    /**
     * Calculates the function without clipping.
     *
     * @param inputs the input values
     * @param inputOffset the index of the first input value
     * @param outputs receives the output values
     * @param outputOffset the index of the first output value
     */
    protected abstract void doFunction( float[] inputs, int inputOffset, float[] outputs, int outputOffset );

    /**
     * Reads the type specific entries of the function.
     *
     * @param obj the function dictionary or stream
     * @param decrypter the decrypter of the file, can be null
     * @param ref the reference of the object, for decryption
     * @throws PDFParseException if the function is invalid
     */
    protected abstract void parse( PDFObject obj, PDFDecrypter decrypter, PDFXref ref ) throws PDFParseException;

    /**
     * Returns a bound of the domain.
     *
     * @param index 2*i for the minimum of input i, 2*i+1 for its maximum
     * @return the bound
     */
    public float getDomain( int index ) {
        return domain[index];
    }

    /**
     * Returns the bounds of the subdomains in which the function is defined by one piece: the domain of a function
     * with one input, unless it is a stitching function.
     *
     * @return the bounds, in ascending order
     */
    public float[] getSubDomains() {
        // The domain array itself is returned, not a copy.
        return domain;
    }

    /**
     * Returns a bound of the range.
     *
     * @param index 2*j for the minimum of output j, 2*j+1 for its maximum
     * @return the bound
     */
    float getRange( int index ) {
        return range[index];
    }

    /**
     * Returns the number of outputs.
     *
     * @return the number of outputs
     */
    int getNumOutputs() {
        // Types 0 and 4 always have a range, since getFunction rejects them without one. Types
        // without a required range override this.
        return range.length / 2;
    }

    /**
     * Clips the outputs to the range, if there is one.
     *
     * @param outputs the output values
     * @param outputOffset the index of the first output value
     */
    void checkOutput( float[] outputs, int outputOffset ) {
        // Without /Range the outputs are left as they are.
        for( int i = 0; range != null && i < range.length / 2; i++ ) {
            outputs[outputOffset + i] = Math.max( range[2 * i], Math.min( range[2 * i + 1], outputs[outputOffset + i] ) );
        }
    }

    /**
     * An array of functions with one output each, used as one function.
     */
    private static class FunctionArray extends PDFFunction {

        private static final long   serialVersionUID = -2519574407452806478L;

        private final PDFFunction[] parts;

        /**
         * Creates the function.
         *
         * @param parts the functions
         */
        FunctionArray( PDFFunction[] parts ) {
            // -1 marks the array; it is no PDF function type.
            super( -1 );
            this.parts = parts;
        }

        @Override
        protected void doFunction( float[] inputs, int inputOffset, float[] outputs, int outputOffset ) {
            // Every part gets all the inputs from the offset on, and clips them to its own domain
            // through calculate.
            float[] in = Arrays.copyOfRange( inputs, inputOffset, inputs.length );
            for( int i = 0; i < parts.length; i++ ) {
                // Only the first output of each part is used.
                outputs[outputOffset + i] = parts[i].calculate( in )[0];
            }
        }

        @Override
        protected void parse( PDFObject obj, PDFDecrypter decrypter, PDFXref ref ) {
            // the parts are parsed by getFunction
        }

        @Override
        int getNumOutputs() {
            return parts.length;
        }

        @Override
        public float[] getSubDomains() {
            // The subdomains of the first part stand for the whole array.
            return parts[0].getSubDomains();
        }
    }
}
