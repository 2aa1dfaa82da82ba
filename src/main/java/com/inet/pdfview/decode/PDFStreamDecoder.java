package com.inet.pdfview.decode;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.PDFParser;
import com.inet.pdfview.data.ArrayBuffer;
import com.inet.pdfview.data.IDataBuffer;
import com.inet.pdfview.error.PDFParseException;

import java.io.IOException;

/**
 * Decodes the data of a stream through the filters of its dictionary.
 */
public class PDFStreamDecoder {

    private PDFStreamDecoder() {
    }

    /**
     * Applies the filters of /Filter with their /DecodeParms (or /F and /DP of an inline image) in order. The data of
     * DCTDecode, JPXDecode and JBIG2Decode is returned as it is before that filter: the image code
     * decodes it.
     *
     * @param dict the stream or inline image dictionary
     * @param raw the data, already decrypted
     * @return the decoded data; empty if it would exceed the limit of {@link DecodeGuard}
     * @throws PDFParseException if a filter is unknown or the data can't be decoded
     */
    public static IDataBuffer decodeStream( PDFObject dict, IDataBuffer raw ) throws PDFParseException {
        PDFObject filter = dict.getDictRef( "Filter" );
        PDFObject parms = dict.getDictRef( "DecodeParms" );
        // /F and /DP are the inline image keys; they are used only when /Filter is absent.
        if( filter == null ) {
            filter = dict.getDictRef( "F" );
            parms = dict.getDictRef( "DP" );
        }
        if( filter == null ) {
            return raw;
        }
        PDFObject[] filters = filter.getArray();
        // Without parameters every filter gets null below.
        PDFObject[] params = parms == null ? new PDFObject[0] : parms.getArray();
        IDataBuffer buf = raw;
        try {
            for( int i = 0; i < filters.length; i++ ) {
                // A shorter /DecodeParms array leaves the later filters without parameters, and
                // entries that aren't dictionaries are treated as absent.
                PDFObject param = i < params.length ? params[i].dereference() : null;
                param = param != null && param.getType() == PDFObject.DICTIONARY ? param : null;
                String name = filters[i].getStringValue();
                // String.valueOf turns a null name into "null", which reaches the error below
                // instead of throwing a NullPointerException.
                switch( String.valueOf( name ) ) {
                    case "FlateDecode":
                    case "Fl":
                        buf = FlateDecode.decode( dict, buf, param );
                        break;
                    case "LZWDecode":
                    case "LZW":
                        buf = LZWDecode.decode( dict, buf, param );
                        break;
                    case "ASCIIHexDecode":
                    case "AHx":
                        buf = ASCIIHexDecode.decode( dict, buf, param );
                        break;
                    case "ASCII85Decode":
                    case "A85":
                        buf = ASCII85Decode.decode( dict, buf, param );
                        break;
                    case "RunLengthDecode":
                    case "RL":
                        buf = RunLengthDecode.decode( dict, buf, param );
                        break;
                    case "Crypt":
                        break; // the data is decrypted before
                    case "CCITTFaxDecode":
                    case "CCF":
                        buf = CCITTDecode.decode( dict, buf, param );
                        break;
                    case "DCTDecode":
                    case "DCT":
                    case "JPXDecode":
                    case "JBIG2Decode":
                        // Any filters after an image codec are not applied here.
                        return buf; // decoded by the image code
                    default:
                        throw new PDFParseException( "Unsupported stream filter: " + name );
                }
            }
            return buf;
        } catch( IOException | PDFParseException ex ) {
            // A limit error can arrive directly or wrapped in an IOException by a stream; both are
            // unwrapped so the limit check sees them.
            PDFParseException failure = ex instanceof PDFParseException pe ? pe
                            : ex.getCause() instanceof PDFParseException cause ? cause : PDFParseException.create( ex );
            // Only an exceeded limit is tolerated: it gives empty data and a warning instead of an
            // exception.
            if( !DecodeGuard.isLimitExceeded( failure ) ) {
                throw failure;
            }
            PDFParser.LOGGER.warn( DecodeGuard.createWarningMessage( failure ) );
            return ArrayBuffer.wrap( new byte[0] );
        }
    }

    /**
     * Returns the bytes from the position to the limit of a buffer, without changing its position.
     *
     * @param buf the buffer
     * @return the bytes; the backing array itself if it holds exactly these bytes
     */
    public static byte[] toBytes( IDataBuffer buf ) {
        // No copy is made in this case, so callers must not modify the returned array, because the
        // buffer shares it.
        if( buf.hasArray() && buf.arrayOffset() == 0 && buf.position() == 0 && buf.remaining() == buf.array().length ) {
            return buf.array();
        }
        byte[] data = new byte[buf.remaining()];
        // Reading from a duplicate keeps the buffer's position.
        buf.duplicate().get( data );
        return data;
    }

    /**
     * Returns an integer entry of the decode parameters.
     *
     * @param params the parameters, can be null
     * @param key the name of the entry
     * @param defaultValue the value if the entry is missing
     * @return the value
     * @throws PDFParseException if the entry can't be read
     */
    static int intParam( PDFObject params, String key, int defaultValue ) throws PDFParseException {
        PDFObject obj = params == null ? null : params.getDictRef( key );
        return obj == null ? defaultValue : obj.getIntValue();
    }
}
