// Stand-in for i-net's base library (com.inet.lib.io): an input stream over a byte array.
package com.inet.lib.io;

import java.io.ByteArrayInputStream;

/**
 * An input stream that reads a byte array.
 */
public class FastByteArrayInputStream extends ByteArrayInputStream {

    /**
     * @param data the bytes to read; not copied
     */
    public FastByteArrayInputStream( byte[] data ) {
        super( data );
    }
}
