package com.inet.pdfview.error;

import com.inet.error.BaseException;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * exception class
 */
public class PDFParseException extends BaseException
{
    /**
     * Create an exception with given message
     * 
     * @param errorCode the errorCode
     * @param parameters the message parameters
     */
    public PDFParseException( @Nonnull PDFParserErrorCode errorCode, Object... parameters )
    {
        // No cause is given; the parameters fill the message of the error code.
        super( errorCode, null, parameters );
    }

    /**
     * Create an exception with given message
     *
     * @param errorCode the errorCode
     * @param cause the cause
     * @param parameters the message parameters
     */
    public PDFParseException( @Nonnull PDFParserErrorCode errorCode, Throwable cause, Object... parameters )
    {
        super( errorCode, cause, parameters );
    }

    /**
     * Create an exception with given message
     * 
     * @param msg the error message
     */
    public PDFParseException( String msg )
    {
        // The message is passed as the only parameter of the general error code.
        super( PDFParserErrorCode.general, null, msg );
    }

    /**
     * Create an exception with given message and another exception which will be
     * wrapped in it.
     * 
     * @param message the error message
     * @param e the exception to wrap
     */
    public PDFParseException( String message, Throwable e )
    {
        super( PDFParserErrorCode.general, e, message );
    }

    /**
     * Create an general error for an exception
     * 
     * @param e the exception to get the message from
     */
    public PDFParseException( Throwable e )
    {
        // The message is taken from the given exception, per the class's own contract.
        super( e, PDFParserErrorCode.general);
    }

    /**
     * Create a correct exception. If no exception is given an exception with the message "NullPointerException" is
     * created. If the exception is already a PDFParseException it is returned. All other exceptions are wrapped in a
     * PDFParseException. The created exception can be safely thrown as PDFParseException.
     *
     * @param ex the exception to wrap in a PDFParseException or null to create a independent exception
     * @return the correct PDFParseException
     */
    public static PDFParseException create(@Nullable Throwable ex)
    {
        // A null cause still yields a throwable exception instead of a NullPointerException at the
        // caller.
        if (ex == null)
        {
            return new PDFParseException( "NullPointerException" );
        }
        // The same instance is returned, so its stack trace and cause are kept when it is thrown
        // again.
        if (ex instanceof PDFParseException)
        {
            return (PDFParseException)ex;
        }
        if (ex instanceof IOException)
        {
            return new PDFParseException( ex );
        }
        return new PDFParseException( ex );
    }

    /**
     * If this exception is caused by a {@link InterruptedException} you should originate a interrupt of the current
     * Thread.
     * <pre>
     * if (e.isInterrupted())
     * {
     *     Thread.currentThread().interrupt();
     * }
     * </pre>
     *
     * @return true if the cause is a InterruptedException.
     */
    public boolean isInterrupted()
    {
        // Only the direct cause is checked. An InterruptedException nested deeper in the cause
        // chain returns false.
        return getCause() != null && getCause() instanceof InterruptedException;
    }
}
