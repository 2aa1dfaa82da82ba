// Stand-in for i-net's base library (com.inet.lib.io): an unsynchronized output stream into a growing byte array.
package com.inet.lib.io;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.Objects;

/**
 * An output stream that collects the written bytes in memory. Not thread safe.
 */
public class FastByteArrayOutputStream extends OutputStream {

    private static final int MAX_ARRAY_SIZE = Integer.MAX_VALUE - 8;

    private byte[] buffer = new byte[256];

    private int count;

    /**
     * Creates an empty stream.
     */
    public FastByteArrayOutputStream() {
    }

    /**
     * @param b the byte to write, its low 8 bits
     */
    @Override
    public void write( int b ) {
        ensureCapacity( count + 1L );
        buffer[count++] = (byte)b;
    }

    /**
     * @param b the bytes
     * @param off the first byte to write
     * @param len the number of bytes to write
     */
    @Override
    public void write( byte[] b, int off, int len ) {
        Objects.checkFromIndexSize( off, len, b.length );
        ensureCapacity( (long)count + len );
        System.arraycopy( b, off, buffer, count, len );
        count += len;
    }

    /**
     * @return the number of bytes written
     */
    public long size() {
        return count;
    }

    /**
     * @return a copy of the bytes written
     */
    public byte[] toByteArray() {
        return Arrays.copyOf( buffer, count );
    }

    private void ensureCapacity( long needed ) {
        if( needed <= buffer.length ) {
            return;
        }
        if( needed > MAX_ARRAY_SIZE ) {
            throw new OutOfMemoryError( "More than " + MAX_ARRAY_SIZE + " bytes" );
        }
        buffer = Arrays.copyOf( buffer, (int)Math.min( MAX_ARRAY_SIZE, Math.max( needed, 2L * buffer.length ) ) );
    }
}
