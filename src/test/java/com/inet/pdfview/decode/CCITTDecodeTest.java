package com.inet.pdfview.decode;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.PDFParser;
import com.inet.pdfview.data.ArrayBuffer;
import com.inet.pdfview.error.PDFParseException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Decodes hand-coded CCITT fax strips of 16 pixels a row: all white, or black from pixel 4 to 11.
 */
public class CCITTDecodeTest {

    /**
     * With BlackIs1 a set bit is black: 0x0F 0xF0 sets pixels 4 to 11 of 16, the run of eight.
     */
    private static final byte[] WHITE_ROW = { 0, 0 }, RUN_ROW = { 0x0F, (byte)0xF0 };

    /** Group 4: V0 / H(white 4, black 8) V0 / V0 V0 V0 / P V0. */
    private static final String GROUP4 = "1 001 1011 000101 1 111 0001 1";

    private static byte[] decode( String params, int rows, byte[] data ) throws PDFParseException {
        // The row count goes into the stream dictionary as /Height; the fax parameters go in as a
        // separate DecodeParms object.
        return PDFStreamDecoder.toBytes( CCITTDecode.decode( object( "<< /Height " + rows + " >>" ), ArrayBuffer.wrap( data ), object( params ) ) );
    }

    @Test
    public void group4() throws PDFParseException {
        // Row one V0 against the white reference line, row two the run, row three three V0 over
        // the run, row four P over the run, leaving white.
        assertArrayEquals( concat( WHITE_ROW, RUN_ROW, RUN_ROW, WHITE_ROW ), decode( "<< /K -1 /Columns 16 /BlackIs1 true >>", 4, bits( GROUP4 ) ) );
    }

    @Test
    public void group3OneDimensionalEndsAtRtc() throws PDFParseException {
        // An EOL is eleven zeros and a one; 101010 is a white run of 16, 1011 white 4, 000101
        // black 8.
        String eol = "000000000001 ";
        byte[] data = bits( eol + "101010 " + eol + "1011 000101 1011 " + eol + "101010 " + eol + eol + eol );
        // without BlackIs1, 0 is black; the RTC ends the data after three of four rows
        assertArrayEquals( invert( concat( WHITE_ROW, RUN_ROW, WHITE_ROW ) ), decode( "<< /K 0 /Columns 16 /EndOfLine true >>", 4, data ) );
    }

    @Test
    public void group3TwoDimensionalWithByteAlignedRows() throws PDFParseException {
        // tag 1: one-dimensional row; tag 0: rows coded against the row above (V0 V0 V0, then P V0)
        byte[] data = bits( "1 1011 000101 1011 0 0111 0000 000011 00" );
        // Each coded row starts on a byte boundary: after tag and codes the first row has 15 bits
        // and gets one fill bit, the second has 4 and gets four.
        assertArrayEquals( concat( RUN_ROW, RUN_ROW, WHITE_ROW ), decode( "<< /K 1 /Columns 16 /BlackIs1 true /EncodedByteAlign true >>", 3, data ) );
    }

    /**
     * Two bytes of GROUP4 hold its first 16 bits, that is rows one and two and only the first V0
     * of row three.
     */
    @Test
    public void invalidCodeFailsAndCutDataEnds() throws PDFParseException {
        // an extension code (uncompressed mode) is not supported
        assertThrows( PDFParseException.class, () -> decode( "<< /K -1 /Columns 16 >>", 1, bits( "0000001111" ) ) );
        // cut inside the third row: the rows decoded before stay, the rest is white
        assertArrayEquals( concat( WHITE_ROW, RUN_ROW, WHITE_ROW, WHITE_ROW ),
                           decode( "<< /K -1 /Columns 16 /BlackIs1 true >>", 4, Arrays.copyOf( bits( GROUP4 ), 2 ) ) );
    }

    private static PDFObject object( String pdf ) throws PDFParseException {
        return new PDFParser( ArrayBuffer.wrap( pdf.getBytes( StandardCharsets.ISO_8859_1 ) ), null ).readObject();
    }

    /** Packs a string of 0 and 1 (spaces ignored) into bytes, highest bit first, padded with 0. */
    private static byte[] bits( String code ) {
        // Each bit i goes to byte i / 8 at bit 7 - i % 8. For example "101" gives 0xA0, and the
        // byte count rounds up.
        String b = code.replace( " ", "" );
        byte[] data = new byte[( b.length() + 7 ) / 8];
        for( int i = 0; i < b.length(); i++ ) {
            data[i / 8] |= ( b.charAt( i ) - '0' ) << ( 7 - i % 8 );
        }
        return data;
    }

    private static byte[] concat( byte[]... rows ) {
        // Every row must be exactly two bytes, the 16 pixels of these strips.
        byte[] all = new byte[rows.length * 2];
        for( int i = 0; i < rows.length; i++ ) {
            System.arraycopy( rows[i], 0, all, 2 * i, 2 );
        }
        return all;
    }

    private static byte[] invert( byte[] data ) {
        // Changes the array in place and returns the same array.
        for( int i = 0; i < data.length; i++ ) {
            data[i] = (byte)~data[i];
        }
        return data;
    }
}
