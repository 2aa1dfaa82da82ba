package com.inet.pdfview.decode.ccitt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.inet.pdfview.error.PDFParseException;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

/**
 * Decodes hand-coded CCITT fax strips of 16 pixels a row: all white, or black from pixel 4 to 11.
 */
public class CCITTFaxDecodeTest {

    private static final byte[] WHITE_ROW = { 0, 0 }, RUN_ROW = { 0x0F, (byte)0xF0 };

    /** Group 4: V0 / H(white 4, black 8) V0 / V0 V0 V0 / P V0. */
    private static final String GROUP4 = "1 001 1011 000101 1 111 0001 1";

    @Test
    public void group4() throws PDFParseException {
        byte[] rows = new byte[8];
        new TIFFFaxDecoder( 1, 16, 4 ).decodeT6( rows, bits( GROUP4 ), 0, 4, 0, false );
        assertArrayEquals( concat( WHITE_ROW, RUN_ROW, RUN_ROW, WHITE_ROW ), rows );
    }

    @Test
    public void group3OneDimensionalEndsAtRtc() throws Exception {
        String eol = "000000000001 ";
        byte[] data = bits( eol + "101010 " + eol + "1011 000101 1011 " + eol + "101010 " + eol + eol + eol );
        // the decoder packs the first pixel into the lowest bit, the fill order change turns it around
        byte[] rows = new FillOrderChangeInputStream( new CCITTFaxG31DDecodeInputStream( new ByteArrayInputStream( data ), 16, -1, false ) ).readAllBytes();
        assertArrayEquals( concat( WHITE_ROW, RUN_ROW, WHITE_ROW ), rows );
    }

    @Test
    public void group3TwoDimensionalWithByteAlignedRows() throws PDFParseException {
        // tag 1: one-dimensional row; tag 0: rows coded against the row above (V0 V0 V0, then P V0)
        byte[] data = bits( "1 1011 000101 1011 0 0111 0000 000011 00" );
        byte[] rows = new byte[6];
        new TIFFFaxDecoder( 1, 16, 3 ).decode2D( rows, data, 0, 3, 4 );
        assertArrayEquals( concat( RUN_ROW, RUN_ROW, WHITE_ROW ), rows );
    }

    @Test
    public void invalidCodeFailsAndCutDataEnds() throws PDFParseException {
        byte[] rows = new byte[8];
        // an extension code (uncompressed mode) is not supported
        assertThrows( PDFParseException.class, () -> new TIFFFaxDecoder( 1, 16, 1 ).decodeT6( rows, bits( "0000001111" ), 0, 1, 0, false ) );
        // cut inside the third row: the rows decoded before stay, the rest is white
        new TIFFFaxDecoder( 1, 16, 4 ).decodeT6( rows, java.util.Arrays.copyOf( bits( GROUP4 ), 2 ), 0, 4, 0, false );
        assertArrayEquals( concat( WHITE_ROW, RUN_ROW, WHITE_ROW, WHITE_ROW ), rows );
    }

    /** Packs a string of 0 and 1 (spaces ignored) into bytes, highest bit first, padded with 0. */
    private static byte[] bits( String code ) {
        String b = code.replace( " ", "" );
        byte[] data = new byte[( b.length() + 7 ) / 8];
        for( int i = 0; i < b.length(); i++ ) {
            data[i / 8] |= ( b.charAt( i ) - '0' ) << ( 7 - i % 8 );
        }
        return data;
    }

    private static byte[] concat( byte[]... rows ) {
        byte[] all = new byte[rows.length * 2];
        for( int i = 0; i < rows.length; i++ ) {
            System.arraycopy( rows[i], 0, all, 2 * i, 2 );
        }
        return all;
    }
}
