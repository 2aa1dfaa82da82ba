package com.inet.pdfview.decode;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.data.ArrayBuffer;
import com.inet.pdfview.data.IDataBuffer;

import java.io.ByteArrayOutputStream;

/**
 * The ASCIIHexDecode filter: pairs of hex digits up to '&gt;'; white space is ignored.
 */
class ASCIIHexDecode {

    /**
     * Decodes the data. A last single digit counts as followed by 0.
     *
     * @param dict the stream dictionary
     * @param buf the encoded data
     * @param params the decode parameters, not used
     * @return the decoded data
     */
    static IDataBuffer decode( PDFObject dict, IDataBuffer buf, PDFObject params ) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int high = -1;
        for( byte b : PDFStreamDecoder.toBytes( buf ) ) {
            // Everything after '>' is ignored, even further hex digits.
            if( b == '>' ) {
                break;
            }
            // Bytes that aren't hex digits, white space included, give -1 and are skipped; both
            // letter cases are accepted.
            int digit = Character.digit( b, 16 );
            if( digit < 0 ) {
                continue;
            }
            if( high < 0 ) {
                high = digit;
            } else {
                out.write( high << 4 | digit );
                high = -1;
            }
        }
        // An odd number of digits pads the last one with 0, e.g. "A>" decodes to the single byte
        // 0xA0.
        if( high >= 0 ) {
            out.write( high << 4 );
        }
        return ArrayBuffer.wrap( out.toByteArray() );
    }
}
