package com.inet.pdfview.decode;

import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.pdfview.PDFObject;
import com.inet.pdfview.PDFParser;
import com.inet.pdfview.data.IDataBuffer;
import com.inet.pdfview.error.PDFParseException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * The FlateDecode filter: zlib/deflate data, with the predictor of the decode parameters.
 */
class FlateDecode {

    /**
     * Decodes the data. Damaged or cut data gives what could be decoded.
     *
     * @param dict the stream dictionary
     * @param buf the encoded data
     * @param params the decode parameters, can be null
     * @return the decoded data
     * @throws IOException if the decoded data exceeds the limit
     * @throws PDFParseException if the parameters can't be read
     */
    static IDataBuffer decode( PDFObject dict, IDataBuffer buf, PDFObject params ) throws IOException, PDFParseException {
        FastByteArrayOutputStream bytes = new FastByteArrayOutputStream();
        // Writes pass through the guard, so output beyond the limit fails with an IOException;
        // bytes keeps only what passed.
        OutputStream out = DecodeGuard.limit( bytes, "FlateDecode" );
        Inflater inflater = new Inflater();
        inflater.setInput( PDFStreamDecoder.toBytes( buf ) );
        byte[] chunk = new byte[8192];
        try {
            while( !inflater.finished() ) {
                int count = inflater.inflate( chunk );
                // No output and no input left means the data is cut off. A preset dictionary is
                // never supplied either. Without this break the loop would not end.
                if( count == 0 && (inflater.needsInput() || inflater.needsDictionary()) ) {
                    break; // cut data
                }
                out.write( chunk, 0, count );
            }
        } catch( DataFormatException ex ) {
            // Damaged data is only logged; what was inflated so far still goes to the predictor.
            PDFParser.LOGGER.warn( "Damaged FlateDecode data: " + ex.getMessage() );
        } finally {
            // Frees the native zlib memory, also after an error.
            inflater.end();
        }
        return Predictor.decode( bytes.toByteArray(), params );
    }
}
