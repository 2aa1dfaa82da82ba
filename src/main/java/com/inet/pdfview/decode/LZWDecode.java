package com.inet.pdfview.decode;

import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.pdfview.PDFObject;
import com.inet.pdfview.data.IDataBuffer;
import com.inet.pdfview.error.PDFParseException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * The LZWDecode filter: codes of 9 to 12 bits, with /EarlyChange and the predictor of the decode parameters.
 */
class LZWDecode {

    private static final int CLEAR = 256;

    private static final int EOD   = 257;

    /**
     * Decodes the data up to the end code, the end of the data or an invalid code.
     *
     * @param dict the stream dictionary
     * @param buf the encoded data
     * @param params the decode parameters, can be null
     * @return the decoded data
     * @throws IOException if the decoded data exceeds the limit
     * @throws PDFParseException if the parameters can't be read
     */
    static IDataBuffer decode( PDFObject dict, IDataBuffer buf, PDFObject params ) throws IOException, PDFParseException {
        // 1 widens the codes one code early; 0 widens them when the table reaches the power of
        // two.
        int earlyChange = PDFStreamDecoder.intParam( params, "EarlyChange", 1 );
        byte[] in = PDFStreamDecoder.toBytes( buf );
        FastByteArrayOutputStream bytes = new FastByteArrayOutputStream();
        OutputStream out = DecodeGuard.limit( bytes, "LZWDecode" );
        // 4096 entries cover the 12-bit code space; entries 256 and 257 stay null for the clear
        // and end codes.
        byte[][] table = new byte[4096][];
        for( int i = 0; i < 256; i++ ) {
            table[i] = new byte[] { (byte)i };
        }
        int next = EOD + 1;
        int codeLength = 9;
        byte[] previous = null;
        int bitBuffer = 0;
        int bits = 0;
        for( int pos = 0;; ) {
            while( bits < codeLength && pos < in.length ) {
                // Bits are taken highest first. Bits shifted out at the top are already consumed,
                // since only the lowest bits are read.
                bitBuffer = bitBuffer << 8 | in[pos++] & 0xFF;
                bits += 8;
            }
            // Fewer bits than a code are left: that is padding, and decoding ends.
            if( bits < codeLength ) {
                break;
            }
            bits -= codeLength;
            int code = bitBuffer >> bits & (1 << codeLength) - 1;
            if( code == CLEAR ) {
                next = EOD + 1;
                codeLength = 9;
                // After a clear code the next code adds no table entry.
                previous = null;
                continue;
            }
            byte[] entry;
            // The end code also fails this test, because its table entry is null.
            if( code < next && table[code] != null ) {
                entry = table[code];
            } else if( code == next && previous != null ) {
                entry = append( previous, previous[0] );
            } else {
                break; // the end code or an invalid code
            }
            out.write( entry );
            // Once the table is full, codes are still decoded but no new entries are added.
            if( previous != null && next < table.length ) {
                table[next++] = append( previous, entry[0] );
            }
            previous = entry;
            // E.g. with EarlyChange 1 the width becomes 10 bits when next reaches 511, not 512. It
            // never exceeds 12.
            if( next + earlyChange >= 1 << codeLength && codeLength < 12 ) {
                codeLength++;
            }
        }
        return Predictor.decode( bytes.toByteArray(), params );
    }

    private static byte[] append( byte[] data, byte b ) {
        byte[] result = Arrays.copyOf( data, data.length + 1 );
        result[data.length] = b;
        return result;
    }
}
