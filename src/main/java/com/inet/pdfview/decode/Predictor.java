/*
 * Undoes the row prediction of FlateDecode and LZWDecode data after decompression. Predictor 2
 * adds each sample to the same component of the pixel on its left, in place in the given array.
 * Predictors 10 and up read a type byte before each row and rebuild it into a new array from the
 * bytes to the left, above and above-left. Values below 2 return the data unchanged.
 */
package com.inet.pdfview.decode;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.data.ArrayBuffer;
import com.inet.pdfview.data.IDataBuffer;
import com.inet.pdfview.error.PDFParseException;

import java.util.Arrays;

/**
 * The predictors of FlateDecode and LZWDecode: /Predictor 2 (TIFF) and 10..15 (PNG, a filter type byte per row),
 * with /Colors, /BitsPerComponent and /Columns.
 */
class Predictor {

    /**
     * Reverses the prediction.
     *
     * @param data the data after decompression
     * @param params the decode parameters, can be null
     * @return the original data
     * @throws PDFParseException if the parameters can't be read
     */
    static IDataBuffer decode( byte[] data, PDFObject params ) throws PDFParseException {
        int predictor = PDFStreamDecoder.intParam( params, "Predictor", 1 );
        if( predictor < 2 ) {
            return ArrayBuffer.wrap( data );
        }
        int colors = Math.max( 1, PDFStreamDecoder.intParam( params, "Colors", 1 ) );
        int bpc = PDFStreamDecoder.intParam( params, "BitsPerComponent", 8 );
        int columns = Math.max( 1, PDFStreamDecoder.intParam( params, "Columns", 1 ) );
        // Bytes of one row, without the PNG type byte: 3 colors of 8 bits and 100 columns give
        // 300.
        int rowLength = (colors * bpc * columns + 7) / 8;
        if( predictor == 2 ) {
            // Only whole rows are undone; a trailing partial row stays as it is.
            for( int row = 0; row + rowLength <= data.length; row += rowLength ) {
                // Sample i adds sample i - colors, the same component of the left pixel; setSample
                // masks the sum, so with 4 bits 9 + 9 stores 2.
                for( int i = colors; i < colors * columns; i++ ) {
                    setSample( data, row, i, bpc, getSample( data, row, i, bpc ) + getSample( data, row, i - colors, bpc ) );
                }
            }
            return ArrayBuffer.wrap( data );
        }
        // Below 8 bits per pixel the left byte is the one just before.
        int bpp = Math.max( 1, colors * bpc / 8 ); // bytes per pixel, the distance to the left byte
        // One output row for each started input row of rowLength + 1 bytes: rowLength 3 and 9
        // bytes give (9 + 3) / 4 = 3 rows, 9 bytes, of which 6 are written and the rest trimmed at
        // the end.
        byte[] out = new byte[(data.length + rowLength) / (rowLength + 1) * rowLength];
        int o = 0;
        for( int in = 0; in < data.length; in += rowLength + 1 ) {
            int type = data[in];
            // A cut last row yields only the bytes it holds.
            int length = Math.min( rowLength, data.length - in - 1 );
            for( int i = 0; i < length; i++, o++ ) {
                int left = i >= bpp ? out[o - bpp] & 0xFF : 0;
                // o runs on across rows, so o - rowLength is the same byte of the previous decoded
                // row; in the first row up and upLeft are 0.
                int up = o >= rowLength ? out[o - rowLength] & 0xFF : 0;
                int upLeft = i >= bpp && o >= rowLength ? out[o - rowLength - bpp] & 0xFF : 0;
                int value = data[in + 1 + i] & 0xFF;
                switch( type ) {
                    case 1:
                        value += left;
                        break;
                    case 2:
                        value += up;
                        break;
                    case 3:
                        value += (left + up) / 2;
                        break;
                    case 4:
                        int p = left + up - upLeft;
                        int pa = Math.abs( p - left );
                        int pb = Math.abs( p - up );
                        int pc = Math.abs( p - upLeft );
                        // Paeth: whichever of left, up and upLeft is nearest p, ties going to
                        // left, then up.
                        value += pa <= pb && pa <= pc ? left : pb <= pc ? up : upLeft;
                        break;
                    default: // 0: none
                }
                // The cast keeps the sum modulo 256.
                out[o] = (byte)value;
            }
        }
        return ArrayBuffer.wrap( o == out.length ? out : Arrays.copyOf( out, o ) );
    }

    private static int getSample( byte[] data, int row, int index, int bpc ) {
        if( bpc == 16 ) {
            // 16-bit samples are two bytes, high byte first.
            return (data[row + 2 * index] & 0xFF) << 8 | data[row + 2 * index + 1] & 0xFF;
        }
        int bit = index * bpc;
        // Narrower samples are packed from the high bits: 4 bits at index 1 give bit 4, shift 0,
        // the low nibble.
        return (data[row + bit / 8] & 0xFF) >> 8 - bpc - bit % 8 & (1 << bpc) - 1;
    }

    private static void setSample( byte[] data, int row, int index, int bpc, int value ) {
        if( bpc == 16 ) {
            data[row + 2 * index] = (byte)(value >> 8);
            data[row + 2 * index + 1] = (byte)value;
            return;
        }
        int bit = index * bpc;
        int shift = 8 - bpc - bit % 8;
        int mask = (1 << bpc) - 1;
        data[row + bit / 8] = (byte)(data[row + bit / 8] & ~(mask << shift) | (value & mask) << shift);
    }
}
