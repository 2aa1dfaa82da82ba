package com.inet.pdfview.function;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.PDFXref;
import com.inet.pdfview.decrypt.PDFDecrypter;
import com.inet.pdfview.error.PDFParseException;

/**
 * Sampled function: a table of samples over a grid of /Size points, interpolated multilinearly between them.
 */
public class FunctionType0 extends PDFFunction {

    private static final long serialVersionUID = 6424311585553003236L;

    /** /Size: the number of samples in each input dimension */
    private int[]             size;

    /** /Encode: maps each input from the domain to the sample index range */
    private float[]           encode;

    /** the decoded samples, the outputs of one grid point after each other, the first dimension varying fastest */
    private float[]           samples;

    /**
     * Creates a function of type 0.
     */
    protected FunctionType0() {
        super( 0 );
    }

    @Override
    protected void parse( PDFObject obj, PDFDecrypter decrypter, PDFXref ref ) throws PDFParseException {
        float[] sizes = toFloats( obj.getDictRef( "Size" ) );
        PDFObject bpsObj = obj.getDictRef( "BitsPerSample" );
        int bps = bpsObj == null ? 0 : bpsObj.getIntValue();
        // The value of one sample is built in a long, which holds up to 32 bits.
        if( sizes == null || bps < 1 || bps > 32 ) {
            throw new PDFParseException( "Sampled function without valid /Size or /BitsPerSample" );
        }
        int m = sizes.length;
        int n = getNumOutputs();
        size = new int[m];
        int count = n;
        for( int i = 0; i < m; i++ ) {
            // A size below 1 counts as 1, so the grid is never empty. count = n * product of the
            // sizes, e.g. Size [2 3] with 3 outputs gives 18 samples.
            size[i] = Math.max( 1, (int)sizes[i] );
            count *= size[i];
        }
        encode = toFloats( obj.getDictRef( "Encode" ) );
        if( encode == null ) {
            encode = new float[2 * m];
            for( int i = 0; i < m; i++ ) {
                // The default Encode is [0, Size-1] for each input.
                encode[2 * i + 1] = size[i] - 1;
            }
        }
        float[] decode = toFloats( obj.getDictRef( "Decode" ) );
        byte[] data = obj.getStream( ref, decrypter, false );
        // The largest sample value, e.g. 255 for 8 bits. It maps to the upper decode bound.
        double max = Math.pow( 2, bps ) - 1;
        samples = new float[count];
        long bitPos = 0;
        for( int s = 0; s < count; s++ ) {
            long value = 0;
            for( int b = 0; b < bps; b++, bitPos++ ) {
                int byteIndex = (int)(bitPos >> 3);
                // Bits are read most significant first. Bits beyond missing or short data read as
                // 0 instead of failing.
                int bit = data != null && byteIndex < data.length ? (data[byteIndex] >> (7 - (int)(bitPos & 7))) & 1 : 0;
                value = (value << 1) | bit;
            }
            // The outputs of one grid point are stored one after the other, so s % n is the output
            // index.
            int j = s % n;
            // Without /Decode the samples are decoded to /Range.
            float min = decode != null ? decode[2 * j] : getRange( 2 * j );
            float maxOut = decode != null ? decode[2 * j + 1] : getRange( 2 * j + 1 );
            samples[s] = (float)(min + value * (maxOut - min) / max);
        }
    }

    @Override
    protected void doFunction( float[] inputs, int inputOffset, float[] outputs, int outputOffset ) {
        int m = size.length;
        int n = getNumOutputs();
        int[] stride = new int[m];
        float[] frac = new float[m];
        int base = 0;
        for( int i = 0, s = 1; i < m; s *= size[i], i++ ) {
            float e = interpolate( inputs[inputOffset + i], getDomain( 2 * i ), getDomain( 2 * i + 1 ), encode[2 * i], encode[2 * i + 1] );
            e = Math.max( 0, Math.min( size[i] - 1, e ) );
            // index is at most size-2, so index+1 exists. At the upper end, e = size-1 gives frac
            // 1. With size 1, index and frac are both 0.
            int index = Math.max( 0, Math.min( (int)e, size[i] - 2 ) );
            frac[i] = e - index;
            // The first dimension varies fastest. Size [2 3] gives strides 1 and 2.
            stride[i] = s;
            base += index * s;
        }
        for( int j = 0; j < n; j++ ) {
            outputs[outputOffset + j] = 0;
        }
        // sum the samples at the 2^m corners of the cell around the point, each weighted by its nearness
        for( int corner = 0; corner < (1 << m); corner++ ) {
            float weight = 1;
            int index = base;
            for( int i = 0; i < m; i++ ) {
                if( (corner & (1 << i)) != 0 ) {
                    weight *= frac[i];
                    index += stride[i];
                } else {
                    weight *= 1 - frac[i];
                }
            }
            // Skipping zero weights keeps the corner past the grid from being read when frac is 0,
            // e.g. for a size of 1.
            for( int j = 0; weight != 0 && j < n; j++ ) {
                outputs[outputOffset + j] += weight * samples[index * n + j];
            }
        }
    }
}
