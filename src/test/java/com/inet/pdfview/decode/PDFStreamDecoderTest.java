/*
 * Parses a stream dictionary with PDFParser and runs raw bytes through PDFStreamDecoder, checking
 * filter chains, PNG and TIFF predictors, LZW, ASCII85, RunLength, image filters that pass data
 * on, and an unknown filter that fails.
 */
package com.inet.pdfview.decode;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.inet.pdfview.PDFParser;
import com.inet.pdfview.data.ArrayBuffer;
import com.inet.pdfview.error.PDFParseException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Decodes data through the stream filters and predictors.
 */
public class PDFStreamDecoderTest {

    private static byte[] decode( String dict, byte[] data ) throws PDFParseException {
        PDFParser parser = new PDFParser( ArrayBuffer.wrap( dict.getBytes( StandardCharsets.ISO_8859_1 ) ), null );
        return PDFStreamDecoder.toBytes( PDFStreamDecoder.decodeStream( parser.readObject(), ArrayBuffer.wrap( data ) ) );
    }

    private static byte[] deflate( byte[] data ) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the deflater finishes the zlib stream; without the close the output would lack
        // its last block and checksum.
        try( DeflaterOutputStream deflater = new DeflaterOutputStream( out ) ) {
            deflater.write( data );
        }
        return out.toByteArray();
    }

    @Test
    public void hexThenFlateWithPngPredictor() throws Exception {
        // rows of 3 bytes with the PNG filter types Sub, Up, Average and Paeth
        byte[] png = { 1, 1, 1, 1, 2, 1, 1, 1, 3, 0, 0, 0, 4, 1, 1, 1 };
        byte[] hex = (HexFormat.of().formatHex( deflate( png ) ) + " >").getBytes( StandardCharsets.ISO_8859_1 );
        // Each 4-byte row is a type byte and three data bytes: Sub turns 1 1 1 into 1 2 3, Up adds
        // that row to give 2 3 4, Average adds (left + up) / 2 to zeros for 1 2 3, and Paeth adds
        // 1 to predictions of 1, 2 and 3. The null entry belongs to the hex filter.
        assertArrayEquals( new byte[] { 1, 2, 3, 2, 3, 4, 1, 2, 3, 2, 3, 4 },
                           decode( "<< /Filter [/ASCIIHexDecode /FlateDecode] /DecodeParms [null << /Predictor 12 /Columns 3 >>] >>", hex ) );
    }

    @Test
    public void flateWithTiffPredictor() throws Exception {
        byte[] data = deflate( new byte[] { 10, 20, 1, 2, 5, 6, 1, 1 } );
        // Two rows of two pixels with two colours each: every sample adds the same colour of the
        // pixel to its left, so 1 2 becomes 11 22, and the second row starts again from 5 6.
        assertArrayEquals( new byte[] { 10, 20, 11, 22, 5, 6, 6, 7 },
                           decode( "<< /Filter /FlateDecode /DecodeParms << /Predictor 2 /Colors 2 /Columns 2 >> >>", data ) );
    }

    @Test
    public void lzw() throws Exception {
        // the example of the PDF specification, 7.4.4.2
        byte[] data = HexFormat.of().parseHex( "800B6050220C0C8501" );
        assertEquals( "-----A---B", new String( decode( "<< /Filter /LZWDecode >>", data ), StandardCharsets.ISO_8859_1 ) );
    }

    @Test
    public void ascii85AndRunLength() throws Exception {
        assertEquals( "Man \0\0\0\0ab", new String( decode( "<< /Filter /ASCII85Decode >>", "9jqo^ z\n@:B~>".getBytes() ), StandardCharsets.ISO_8859_1 ) );
        byte[] runs = { 2, 'a', 'b', 'c', (byte)254, 'x', (byte)128, 'z' };
        // Length byte 2 copies the next three bytes, 254 repeats x 257 - 254 = 3 times, and 128
        // ends the data, so z is dropped.
        assertEquals( "abcxxx", new String( decode( "<< /Filter /RunLengthDecode >>", runs ), StandardCharsets.ISO_8859_1 ) );
    }

    @Test
    public void imageFiltersPassAndUnknownFails() throws Exception {
        // After the hex step, DCTDecode leaves the bytes as they are, so the text comes back
        // unchanged.
        assertEquals( "jpeg", new String( decode( "<< /Filter [/AHx /DCTDecode] >>", "6a706567>".getBytes() ) ) );
        assertThrows( PDFParseException.class, () -> decode( "<< /Filter /Foo >>", new byte[1] ) );
    }
}
