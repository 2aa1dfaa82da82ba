package com.inet.pdfview.decode;

import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.pdfview.PDFObject;
import com.inet.pdfview.data.ArrayBuffer;
import com.inet.pdfview.data.IDataBuffer;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The ASCII85Decode filter: groups of 5 chars '!'..'u' for 4 bytes, 'z' for 4 zero bytes, up to "~&gt;".
 */
class ASCII85Decode {

    /**
     * Decodes the data. White space is ignored; a last partial group gives one byte less than its chars.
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
        OutputStream out = DecodeGuard.limit( bytes, "ASCII85Decode" );
        long group = 0;
        int count = 0;
        // An optional leading "<~" is skipped, and the first '~' ends the data.
        for( int i = in.length > 1 && in[0] == '<' && in[1] == '~' ? 2 : 0; i < in.length && in[i] != '~'; i++ ) {
            int c = in[i] & 0xFF;
            // 'z' counts only at a group start; inside a group it is ignored like white space.
            if( c == 'z' && count == 0 ) {
                out.write( new byte[4] );
            } else if( c >= '!' && c <= 'u' ) {
                // Five base-85 digits reach 85^5 - 1 = 4437053124, more than an int holds.
                group = group * 85 + c - '!';
                if( ++count == 5 ) {
                    write( out, group, 4 );
                    group = 0;
                    count = 0;
                }
            }
        }
        // A partial group of n chars is padded with 'u' (84) and gives n - 1 bytes; a single
        // leftover char gives none.
        if( count > 1 ) {
            for( int i = count; i < 5; i++ ) {
                group = group * 85 + 84;
            }
            write( out, group, count - 1 );
        }
        return ArrayBuffer.wrap( bytes.toByteArray() );
    }

    /**
     * Writes the first bytes of a 4 byte group, high byte first.
     */
    private static void write( OutputStream out, long group, int count ) throws IOException {
        for( int i = 0; i < count; i++ ) {
            // Shifts 24, 16, 8, 0 put the high byte first; write keeps only the low 8 bits.
            out.write( (int)(group >> 24 - 8 * i) );
        }
    }
}
