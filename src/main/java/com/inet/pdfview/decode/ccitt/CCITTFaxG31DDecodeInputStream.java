package com.inet.pdfview.decode.ccitt;

import com.inet.pdfview.error.PDFParseException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Decodes CCITT group 3 one-dimensional data (modified Huffman, ITU-T T.4) row by row. Each row takes
 * (columns + 7) / 8 bytes, 1 bits are black, and the first pixel of a byte is its lowest bit (TIFF fill order 2);
 * {@link FillOrderChangeInputStream} turns this into the usual order.
 */
public class CCITTFaxG31DDecodeInputStream extends InputStream {

    private final TIFFFaxDecoder decoder;

    private final int rows;

    private final boolean encodedByteAlign;

    private final byte[] row;

    private int pos;

    private int rowCount;

    /**
     * Reads the compressed data.
     *
     * @param in the compressed data; read to its end here
     * @param columns the number of pixels in a row
     * @param rows the number of rows, or a negative value to decode until the data ends
     * @param encodedByteAlign true if every row starts on a byte boundary (or its EOL ends on one)
     * @throws IOException if reading the data fails
     */
    public CCITTFaxG31DDecodeInputStream( InputStream in, int columns, int rows, boolean encodedByteAlign ) throws IOException {
        decoder = new TIFFFaxDecoder( 1, columns, rows );
        // All input is read at once, because the decoder works on a byte array.
        decoder.start( in.readAllBytes() );
        this.rows = rows;
        this.encodedByteAlign = encodedByteAlign;
        row = new byte[( columns + 7 ) / 8];
        // With pos at the row end, the first read decodes a row.
        pos = row.length;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read() throws IOException {
        if( pos == row.length ) {
            try {
                // With a negative row count rowCount never equals it, so decoding runs until
                // nextRow reports the end. K 0 selects one-dimensional coding.
                if( rowCount == rows || !decoder.nextRow( 0, encodedByteAlign ) ) {
                    return -1;
                }
            } catch( PDFParseException ex ) {
                throw new IOException( ex );
            }
            rowCount++;
            // fillRow only sets black bits, so the row is cleared first.
            Arrays.fill( row, (byte)0 );
            decoder.fillRow( row, 0 );
            pos = 0;
        }
        // Reverses the bits of the byte so the lowest bit holds the first pixel; 1 bits stay
        // black.
        return Integer.reverse( row[pos++] ) >>> 24;
    }
}
