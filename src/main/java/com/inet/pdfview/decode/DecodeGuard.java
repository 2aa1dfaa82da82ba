/*
 * Enforces one upper bound on decoded stream sizes, re-reading it from a system property on every
 * check so later checks see a changed property. Decoders call checkAllocation before creating a
 * fixed-size buffer, call checkWrite before appending bytes, or wrap their output in limit() so
 * every write is checked against the bytes already buffered. A violation raises a private
 * PDFParseException subclass, which wrapped streams rethrow as the cause of an IOException.
 * Callers then use isLimitExceeded to recognize it and createWarningMessage to describe it.
 */
package com.inet.pdfview.decode;

import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.pdfview.error.PDFParseException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Shared guard for decoded PDF stream limits.
 * <p>
 * This class provides a hard upper bound for in-memory decode steps to abort expansion before the decoded
 * output exceeds the configured limit.
 */
public final class DecodeGuard
{
    /**
     * System property used to override the maximum allowed decoded stream size in bytes.
     */
    public static final String PROPERTY_MAX_DECODED_STREAM_BYTES = "com.inet.pdfview.maxDecodedStreamBytes";

    /**
     * Default maximum allowed decoded stream size.
     */
    public static final long DEFAULT_MAX_DECODED_STREAM_BYTES = 1024L * 1024L * 1024L;

    private DecodeGuard()
    {
    }

    /**
     * Falls back to the 1 GiB default when the property is unset, blank, not a number, zero or
     * negative; for example "-5" yields 1073741824.
     */
    public static long getMaxDecodedStreamBytes()
    {
        String value = System.getProperty( PROPERTY_MAX_DECODED_STREAM_BYTES );
        if( value == null || value.isBlank() )
            return DEFAULT_MAX_DECODED_STREAM_BYTES;
        try
        {
            long parsed = Long.parseLong( value.trim() );
            return parsed > 0 ? parsed : DEFAULT_MAX_DECODED_STREAM_BYTES;
        }
        catch( NumberFormatException e )
        {
            return DEFAULT_MAX_DECODED_STREAM_BYTES;
        }
    }

    public static void checkDecodedSize( String step, long decodedSize ) throws PDFParseException
    {
        long limit = getMaxDecodedStreamBytes();
        // A size equal to the limit passes; only a strictly larger size throws.
        if( decodedSize > limit )
        {
            throw new DecodeLimitExceededException( step, decodedSize, limit );
        }
    }

    public static void checkWrite( String step, long currentSize, long bytesToWrite ) throws PDFParseException
    {
        // negative values or an overflowing sum are treated as exceeding the limit
        if( bytesToWrite < 0 || currentSize < 0 || currentSize > Long.MAX_VALUE - bytesToWrite )
        {
            // All three cases report Long.MAX_VALUE as the requested size, because the real sum
            // may not fit in a long.
            throw new DecodeLimitExceededException( step, Long.MAX_VALUE, getMaxDecodedStreamBytes() );
        }
        checkDecodedSize( step, currentSize + bytesToWrite );
    }

    public static void checkAllocation( String step, long allocationSize ) throws PDFParseException
    {
        // Sizes above Integer.MAX_VALUE fail even under a larger configured limit, since Java
        // arrays are int-indexed. A checked size can therefore be cast to int without truncation.
        if( allocationSize < 0 || allocationSize > Integer.MAX_VALUE )
        {
            throw new DecodeLimitExceededException( step, allocationSize, getMaxDecodedStreamBytes() );
        }
        checkDecodedSize( step, allocationSize );
    }

    /**
     * Bytes already in target count toward the limit, because each write is checked against
     * target.size().
     */
    public static OutputStream limit( FastByteArrayOutputStream target, String step )
    {
        return new LimitedOutputStream( target, step );
    }

    public static boolean isLimitExceeded( PDFParseException exception )
    {
        // Lets callers tell a size-limit failure apart from other parse errors, for example after
        // taking it from an IOException's cause.
        return exception instanceof DecodeLimitExceededException;
    }

    public static String createWarningMessage( PDFParseException exception )
    {
        // Step, limit and requested size are only available when the exception came from this
        // class; any other exception gets the generic text.
        if( exception instanceof DecodeLimitExceededException limitException )
            return "Skipping decoded stream because filter chain output exceeded the configured safety limit of "
                + limitException.getLimit() + " bytes after " + limitException.getStep()
                + " (requested " + limitException.getRequestedSize() + " bytes).";
        return "Skipping decoded stream because filter chain output exceeded the configured safety limit.";
    }

    private static final class LimitedOutputStream extends OutputStream
    {
        private final FastByteArrayOutputStream target;

        private final String step;

        private LimitedOutputStream( FastByteArrayOutputStream target, String step )
        {
            this.target = target;
            this.step = step;
        }

        @Override
        public void write( int b ) throws IOException
        {
            try
            {
                // The check runs before the byte is stored, so target never grows past the limit.
                checkWrite( step, target.size(), 1 );
                target.write( b );
            }
            catch( PDFParseException e )
            {
                // OutputStream.write may only throw IOException, so the limit error travels as its
                // cause.
                throw new IOException( e );
            }
        }

        @Override
        public void write( byte[] b, int off, int len ) throws IOException
        {
            try
            {
                // A negative len fails the check and surfaces as the limit error, not as a write
                // error.
                checkWrite( step, target.size(), len );
                target.write( b, off, len );
            }
            catch( PDFParseException e )
            {
                throw new IOException( e );
            }
        }
    }

    /**
     * Being private, this type can only be detected from outside through isLimitExceeded.
     */
    private static final class DecodeLimitExceededException extends PDFParseException
    {
        private final String step;

        private final long requestedSize;

        private final long limit;

        private DecodeLimitExceededException( String step, long requestedSize, long limit )
        {
            super( "Decoded stream output exceeded the configured safety limit of " + limit
                + " bytes after " + step + " (requested " + requestedSize + " bytes)." );
            this.step = step;
            this.requestedSize = requestedSize;
            this.limit = limit;
        }

        private String getStep()
        {
            return step;
        }

        private long getRequestedSize()
        {
            return requestedSize;
        }

        private long getLimit()
        {
            return limit;
        }
    }
}
