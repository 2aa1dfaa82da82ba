/*
 * Writes a fixed twelve-byte array into an array-backed buffer and into files, then reads ints,
 * shorts, single bytes and slices back, checking big-endian order and the positions each read
 * leaves behind.
 */
package com.inet.pdfview.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inet.persistence.RandomAccessRead;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reads known bytes back through the data buffers.
 */
public class DataBufferTest {

    private static final byte[] DATA = { 0x25, 0x50, 0x44, 0x46, 0x2D, 0x31, 0x2E, 0x37, (byte)0xFF, 0x01, 0x02, 0x03 };

    @Test
    public void arrayBufferReadsBigEndian() {
        // The window starts at offset 4 and is 8 bytes long, so relative reads begin at DATA[4];
        // getInt consumes four bytes and getShort the next two, 0xFF then 0x01, which gives a
        // negative short.
        IDataBuffer buf = ArrayBuffer.wrap( DATA, 4, 8 );
        assertEquals( 8, buf.remaining() );
        assertEquals( 0x2D312E37, buf.getInt() );
        assertEquals( (short)0xFF01, buf.getShort() );
        assertEquals( 0x02, buf.get() );
        assertEquals( 0x50, ArrayBuffer.wrap( DATA ).get( 1 ) );
    }

    @Test
    public void randomAccessBufferReadsFile( @TempDir Path dir ) throws Exception {
        File file = dir.resolve( "a.pdf" ).toFile();
        Files.write( file.toPath(), DATA );
        RandomAccessRead source = new RandomAccessRead( file );
        RandomAccessBuffer buf = new RandomAccessBuffer( source );
        assertEquals( DATA.length, buf.limit() );
        assertEquals( 0x25504446, buf.getInt() );
        buf.position( 8 );
        IDataBuffer slice = buf.slice();
        assertEquals( 4, slice.remaining() );
        assertEquals( (byte)0xFF, slice.get() );
        // The three later bytes 1, 2 and 3 are positive, so shifting them needs no masking, and
        // Java evaluates the operands left to right.
        assertEquals( 0x01020300 >> 8, ( slice.get() << 16 ) | ( slice.get() << 8 ) | slice.get() );
        buf.close();
    }

    @Test
    public void fileBufferReadsByIndexAfterClose( @TempDir Path dir ) throws Exception {
        File file = dir.resolve( "a.pdf" ).toFile();
        Files.write( file.toPath(), DATA );
        FileBuffer buf = new FileBuffer( file );
        // Reads by index must still work after close, and a second close must not throw.
        buf.close();
        assertEquals( 0x50, buf.get( 1 ) );
        assertEquals( 0x2D31, buf.getChar( 4 ) );
        buf.close();
    }
}
