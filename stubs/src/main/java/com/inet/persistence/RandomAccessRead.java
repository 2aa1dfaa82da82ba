// Stand-in for i-net's persistence library (com.inet.persistence): random read access to a file.
package com.inet.persistence;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads a file at any position.
 */
public class RandomAccessRead implements Closeable {

    private final RandomAccessFile file;

    /**
     * @param file the file to read
     * @throws IOException if the file cannot be opened
     */
    public RandomAccessRead( File file ) throws IOException {
        this.file = new RandomAccessFile( file, "r" );
    }

    /**
     * @return the length of the file in bytes
     * @throws IOException on a read error
     */
    public long length() throws IOException {
        return file.length();
    }

    /**
     * @param position the position of the next read, from the file start
     * @throws IOException on a read error
     */
    public void seek( long position ) throws IOException {
        file.seek( position );
    }

    /**
     * @return the next byte, 0 to 255, or -1 at the end of the file
     * @throws IOException on a read error
     */
    public int read() throws IOException {
        return file.read();
    }

    /**
     * Reads until the array is full or the file ends.
     * @param b the array to fill
     * @return the number of bytes read, or -1 at the end of the file
     * @throws IOException on a read error
     */
    public int read( byte[] b ) throws IOException {
        return read( b, 0, b.length );
    }

    /**
     * Reads until len bytes are read or the file ends.
     * @param b the array to fill
     * @param off where to put the first byte
     * @param len the number of bytes to read
     * @return the number of bytes read, or -1 if the file ended before the first
     * @throws IOException on a read error
     */
    public int read( byte[] b, int off, int len ) throws IOException {
        int total = 0;
        while( total < len ) {
            int n = file.read( b, off + total, len - total );
            if( n < 0 ) {
                return total == 0 ? -1 : total;
            }
            total += n;
        }
        return total;
    }

    /**
     * @return the next two bytes as a big-endian char
     * @throws IOException on a read error or at the end of the file
     */
    public char readChar() throws IOException {
        return file.readChar();
    }

    /**
     * Closes the file.
     * @throws IOException on a close error
     */
    @Override
    public void close() throws IOException {
        file.close();
    }
}
