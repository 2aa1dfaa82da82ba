package com.inet.pdfview.decode;

import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.pdfview.PDFObject;
import com.inet.pdfview.data.ArrayBuffer;
import com.inet.pdfview.data.IDataBuffer;
import com.inet.pdfview.decode.ccitt.CCITTFaxG31DDecodeInputStream;
import com.inet.pdfview.decode.ccitt.FillOrderChangeInputStream;
import com.inet.pdfview.decode.ccitt.TIFFFaxDecoder;
import com.inet.pdfview.error.PDFParseException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decode the CCITT compressed image.
 */
public class CCITTDecode
{
    private IDataBuffer buf;

    /**
     * Constructor.
     *
     * @param buf the compressed data buffer.
     */
    public CCITTDecode( IDataBuffer buf )
    {
        super();
        this.buf = buf;
    }

    /**
     * Decode the buffer and return it.
     *
     * @param dict {@link PDFObject}
     * @param buf buffer with the encoded data
     * @param params {@link PDFObject}
     * @return the buffer containing the decoded data
     * @throws PDFParseException if decoding fails
     */
    protected static IDataBuffer decode( PDFObject dict, IDataBuffer buf, PDFObject params ) throws PDFParseException
    {
        CCITTDecode me = new CCITTDecode( buf );
        PDFObject obj;
        // The row width in pixels used when the decode parameters give no /Columns.
        int len = 1728;
        int rows = -1;

        // params is null when the stream has no decode parameter dictionary; every key then keeps
        // its default.
        obj = params != null ? params.getDictRef( "Columns" ) : null;
        if( obj != null )
        {
            len = obj.getIntValue();
        }

        // The row count comes from the stream dictionary, not from the decode parameters.
        obj = dict.getDictRef( "Height" );
        if( obj != null )
        {
            rows = obj.getIntValue();
        }

        boolean blackIs1 = false;
        obj = params != null ? params.getDictRef( "BlackIs1" ) : null;
        if( obj != null )
        {
            blackIs1 = obj.getBooleanValue();
        }

        boolean encodedByteAlign = false;
        obj = params != null ? params.getDictRef( "EncodedByteAlign" ) : null;
        if( obj != null )
        {
            encodedByteAlign = obj.getBooleanValue();
        }

        int k = 0;
        if( params != null )
        {
            obj = params.getDictRef( "K" );
            if( obj != null )
            {
                k = obj.getIntValue();
            }
        }

        return me.doDecode( len, rows, k, encodedByteAlign, blackIs1 );
    }

    /**
     * Start the decoding.
     *
     * @param cols the number of cols.
     * @param rows the number of rows.
     * @param k determines which type of ccitt encoding was used.
     * @param encodedByteAlign Determine is the data was encoded with a 1D codec with byte alignment.
     * @param blackis1 If true 1 bits in the decoded image mean black.
     * @return the buffer containing the decoded data.
     * @throws PDFParseException if decoding fails or the decoded size exceeds the limit
     */
    private IDataBuffer doDecode( int cols, int rows, int k, boolean encodedByteAlign, boolean blackis1 ) throws PDFParseException
    {
        // Bytes of the packed 1-bit output, each row rounded up to whole bytes, e.g. 1728 columns
        // and 100 rows give 216 × 100 = 21600. The product is computed as long so it can't
        // overflow before the limit check.
        long arraySizeLong = ( (long)cols + 7L ) / 8L * rows;
        DecodeGuard.checkAllocation( "CCITTFaxDecode", arraySizeLong );
        int arraySize = (int)arraySizeLong;

        TIFFFaxDecoder faxDecoder = new TIFFFaxDecoder( 1, cols, rows );
        long tiffOptions = encodedByteAlign ? 4 : 0; // T4Options bit 2: byte-aligned rows

        byte[] compressed = new byte[buf.limit()];
        buf.get( compressed );
        byte[] decompressed = null;

        if( k == 0 )
        {
            try
            {
                final InputStream in;
                in = new CCITTFaxG31DDecodeInputStream( new FastByteArrayInputStream( compressed ), cols, rows, encodedByteAlign );
                // The one-dimensional stream hands out bytes lowest pixel first; reversing them
                // again gives the highest-bit-first order that the two-dimensional paths write.
                InputStream fillOrderStream = new FillOrderChangeInputStream( in );
                decompressed = toByteArray( fillOrderStream );
                fillOrderStream.close();
            }
            catch( IOException ex )
            {
                // A limit failure from toByteArray arrives wrapped in an IOException; it is
                // rethrown as it is so callers still recognise it as a limit failure.
                if( ex.getCause() instanceof PDFParseException pdfParseException && DecodeGuard.isLimitExceeded( pdfParseException ) )
                    throw pdfParseException;
                throw PDFParseException.create( ex );
            }
        }
        else if( k > 0 )
        {
            // The buffer must start all zero, because the decoder only sets black bits.
            decompressed = new byte[arraySize];
            //Read Group 3, 2-Dimensional
            faxDecoder.decode2D( decompressed, compressed, 0, rows, tiffOptions );
        }
        else if( k < 0 )
        {
            decompressed = new byte[arraySize];
            //Read Group 4
            faxDecoder.decodeT6( decompressed, compressed, 0, rows, tiffOptions, encodedByteAlign );
        }

        // The decoders write 1 for black; without BlackIs1 the result must have 0 for black, so
        // every bit is flipped.
        if( !blackis1 )
        {
            invertBitmap( decompressed );
        }

        return ArrayBuffer.wrap( decompressed );
    }

    private static void invertBitmap( byte[] bufferData )
    {
        int c = bufferData.length;
        for( int i = 0; i < c; i++ )
        {
            // This also flips the padding bits at the end of each row.
            bufferData[i] = (byte)( ~bufferData[i] & 0xff );
        }
    }

    /**
     * helper for CCITTFaxG31DDecodeInputStream
     */
    private byte[] toByteArray( InputStream in ) throws IOException
    {
        FastByteArrayOutputStream output = new FastByteArrayOutputStream();
        final byte[] buffer = new byte[8192];

        for( ; ; )
        {
            final int count = in.read( buffer );
            if( count < 0 )
                break;
            try
            {
                // The check runs before every write, so the output never grows past the limit. Its
                // exception is wrapped because this read loop may only throw IOException.
                DecodeGuard.checkWrite( "CCITTFaxDecode", output.size(), count );
            }
            catch( PDFParseException e )
            {
                throw new IOException( e );
            }
            output.write( buffer, 0, count );
        }
        return output.toByteArray();
    }
}
