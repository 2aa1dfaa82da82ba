package com.inet.pdfview.decode;

import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.pdfview.PDFObject;
import com.inet.pdfview.data.ArrayBuffer;
import com.inet.pdfview.data.IDataBuffer;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The RunLengthDecode filter: a length byte 0..127 copies the next 1..128 bytes, 129..255 repeats the next byte
 * 257 - length times, 128 ends the data.
 */
class RunLengthDecode {

    /**
     * Decodes the data.
     *
     * @param dict the stream dictionary
     * @param buf the encoded data
     * @param params the decode parameters, not used
     * @return the decoded data
     * @throws IOException if the decoded data exceeds the limit
     */
    static IDataBuffer decode( PDFObject dict, IDataBuffer buf, PDFObject params ) throws IOException {
        byte[] in = PDFStreamDecoder.toBytes( buf );
        FastByteArrayOutputStream bytes = new FastByteArrayOutputStream();
        OutputStream out = DecodeGuard.limit( bytes, "RunLengthDecode" );
        for( int i = 0; i < in.length; ) {
            int length = in[i++] & 0xFF;
            // 128 ends the data even if more bytes follow.
            if( length == 128 ) {
                break;
            }
            if( length < 128 ) {
                // A copy run that the end of the data cuts off copies only what is left.
                int count = Math.min( length + 1, in.length - i );
                out.write( in, i, count );
                i += count;
            } else if( i < in.length ) {
                byte b = in[i++];
                // Writes 257 - length bytes, e.g. 255 gives 2 and 129 gives 128.
                for( int k = length; k < 257; k++ ) {
                    out.write( b );
                }
            }
        }
        return ArrayBuffer.wrap( bytes.toByteArray() );
    }
}
