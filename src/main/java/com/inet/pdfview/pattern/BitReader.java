package com.inet.pdfview.pattern;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads values of any bit width, most significant bit first, from a stream, across byte boundaries. Used for the
 * packed vertex and patch data of the mesh shadings.
 */
public class BitReader {

    private final InputStream in;

    private int current;

    private int bitsLeft;

    /**
     * Create a reader over the given stream.
     *
     * @param in the packed data
     */
    public BitReader( InputStream in ) {
        this.in = in;
    }

    /**
     * Read an unsigned value of the given number of bits.
     *
     * @param bits the number of bits, 1 to 31
     * @return the value
     * @throws EOFException if the data ends before the value
     * @throws IOException if the stream fails
     */
    public int read( int bits ) throws IOException {
        // Widths up to 31 bits fit an int without a sign; readUnsignedInt and readDecoded return
        // long and double for wider values.
        return (int)readBits( bits );
    }

    /**
     * Read an unsigned big-endian value of whole bytes.
     *
     * @param bytes the number of bytes, 1 to 4
     * @return the value
     * @throws EOFException if the data ends before the value
     * @throws IOException if the stream fails
     */
    public long readUnsignedInt( int bytes ) throws IOException {
        return readBits( bytes * 8 );
    }

    /**
     * Read an unsigned value and map it linearly from 0 … 2^bits-1 onto the range min … max, as the /Decode
     * array of a mesh shading says.
     *
     * @param bits the number of bits, 1 to 32
     * @param min the value of 0
     * @param max the value of the largest number of that width
     * @return the decoded value
     * @throws EOFException if the data ends before the value
     * @throws IOException if the stream fails
     */
    public double readDecoded( int bits, double min, double max ) throws IOException {
        // The long shift lets bits be 32 without overflow. Example: 8 bits, min 0 and max 1 turn
        // 255 into 1.0 and 128 into about 0.502.
        return min + readBits( bits ) * ( max - min ) / ( ( 1L << bits ) - 1 );
    }

    /**
     * Skip the rest of the current byte, so that the next value starts at a byte boundary.
     */
    public void align() {
        // The rest of the current byte is dropped and the next read fetches a new byte. On a byte
        // boundary nothing is lost.
        bitsLeft = 0;
    }

    private long readBits( int bits ) throws IOException {
        long value = 0;
        while( bits > 0 ) {
            if( bitsLeft == 0 ) {
                current = in.read();
                if( current < 0 ) {
                    throw new EOFException();
                }
                bitsLeft = 8;
            }
            // Take as many bits as are needed, but no more than the current byte still holds.
            // Reading 12 bits takes all 8 of one byte, then the high 4 of the next, whose low 4
            // stay for the following read.
            int n = Math.min( bits, bitsLeft );
            bitsLeft -= n;
            // The mask has at most 8 bits, so the int shift cannot overflow.
            value = ( value << n ) | ( ( current >> bitsLeft ) & ( ( 1 << n ) - 1 ) );
            bits -= n;
        }
        return value;
    }
}
