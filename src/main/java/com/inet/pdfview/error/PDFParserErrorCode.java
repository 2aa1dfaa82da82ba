package com.inet.pdfview.error;

import com.inet.error.ErrorCode;
import com.inet.error.ErrorCodeHelper;

 /**
 * ID for an exception in the PDF parser
 *
 */
public enum PDFParserErrorCode implements ErrorCode
{
    /**
     * These numbers are what getErrorCodeNumber returns for each constant. Each constant needs its
     * own number.
     */
    general(102000),
    invalidPDF(102001),
    invalidPassword(102002);

    private final int code;

    /*
    The following block will register this class to the ErrorCodeHelper by using the static concept
    that static blocks will be invoked during static class initialising. So, the call is executed
    exactly once.
    */

    static
    {
        // This runs during class initialization, before any constant's error code is used.
        ErrorCodeHelper.register( PDFParserErrorCode.class );
    }


    PDFParserErrorCode( int code )
    {
        this.code = code;
    }

    public int getErrorCodeNumber()
    {
        return this.code;
    }
}
