// Stand-in for the i-net report engine's decoder registry entry (com.inet.report.encode.DecoderFactory).
package com.inet.report.encode;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Tells which data a decoder reads, by its first bytes, and creates decoders for such data.
 */
public class DecoderFactory {

    /**
     * The kind of data a decoder reads.
     */
    public enum DataType {
        /** A document with pages, such as a PDF. */
        DOCUMENT,
        /** A single image. */
        IMAGE
    }

    private final Class<? extends Decoder2> decoderClass;

    private final List<MagicCondition> conditions;

    /**
     * @param decoderClass the decoder, with a public no-argument constructor
     * @param dataType the kind of data (the stand-in has no use for it)
     * @param extension the file extension of the data, without dot (the stand-in has no use for it)
     * @param conditions the first bytes the data may start with
     */
    public DecoderFactory( Class<? extends Decoder2> decoderClass, DataType dataType, String extension,
                           MagicCondition... conditions ) {
        this.decoderClass = decoderClass;
        this.conditions = List.of( conditions );
    }

    /**
     * @param data the data
     * @return true if the data starts as one of the conditions asks
     */
    public boolean matches( byte[] data ) {
        for( MagicCondition condition : conditions ) {
            if( condition.matches( data, 0, data.length ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates a new decoder that reads the given bytes.
     * @param data the bytes that hold the data
     * @param offset where the data starts
     * @param length the number of bytes
     * @return the decoder
     * @throws IllegalStateException if the decoder class cannot be instantiated
     */
    public Decoder2 createDecoder( byte[] data, int offset, int length ) {
        Decoder2 decoder;
        try {
            decoder = decoderClass.getDeclaredConstructor().newInstance();
        } catch( ReflectiveOperationException e ) {
            throw new IllegalStateException( "Cannot create decoder " + decoderClass.getName(), e );
        }
        decoder.buffer = data;
        decoder.offset = offset;
        decoder.length = length;
        return decoder;
    }

    /**
     * The bytes some data starts with, written URL-encoded: "%25PDF" stands for the bytes "%PDF".
     */
    public static class MagicCondition {

        private final byte[] magic;

        /**
         * @param magic the URL-encoded first bytes, in ISO-8859-1
         */
        public MagicCondition( String magic ) {
            this.magic = URLDecoder.decode( magic, StandardCharsets.ISO_8859_1 ).getBytes( StandardCharsets.ISO_8859_1 );
        }

        /**
         * @param data the bytes that hold the data
         * @param offset where the data starts
         * @param length the number of bytes
         * @return true if the data starts with this condition's bytes
         */
        public boolean matches( byte[] data, int offset, int length ) {
            if( length < magic.length ) {
                return false;
            }
            for( int i = 0; i < magic.length; i++ ) {
                if( data[offset + i] != magic[i] ) {
                    return false;
                }
            }
            return true;
        }
    }
}
