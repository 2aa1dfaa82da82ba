package com.inet.pdfview.decode;

import com.inet.pdfview.data.IDataBuffer;

import java.io.InputStream;

/**
 * An InputStream over the bytes of an {@link IDataBuffer} from its position to its limit. The buffer's own position
 * does not change.
 */
public class DataBufferInputStream extends InputStream {

    private final IDataBuffer data;

    /**
     * Creates the stream.
     *
     * @param data the bytes to read
     */
    public DataBufferInputStream( IDataBuffer data ) {
        // Reading from a duplicate leaves the position of the caller's buffer unchanged.
        this.data = data.duplicate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read() {
        // The mask maps bytes to 0..255, so -1 only ever marks the end.
        return data.hasRemaining() ? data.get() & 0xFF : -1;
    }
}
