package com.inet.pdfview.decode.ccitt;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reverses the order of the bits in every byte of a stream (the change between TIFF fill order 1 and 2).
 */
public class FillOrderChangeInputStream extends InputStream {

    private final InputStream in;

    /**
     * Creates the stream.
     *
     * @param in the stream to read
     */
    public FillOrderChangeInputStream( InputStream in ) {
        this.in = in;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read() throws IOException {
        int b = in.read();
        // -1 passes through. Otherwise, e.g. 0x01 becomes 0x80: reversing the int moves the low
        // byte to the top, and >>> 24 brings it back.
        return b < 0 ? b : Integer.reverse( b ) >>> 24;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        in.close();
    }
}
