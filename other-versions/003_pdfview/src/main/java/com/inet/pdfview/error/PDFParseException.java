package com.inet.pdfview.error;

import com.inet.error.BaseException;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Exception to define general parse errors
 */
public class PDFParseException extends BaseException {

  /**
   * @param errorCode  the error code to use
   * @param parameters the parameter definition for this error
   */
  public PDFParseException(@Nonnull PDFParserErrorCode errorCode, Object... parameters) {
    super(errorCode, null, parameters);
  }

  /**
   * @param errorCode  the error code to use
   * @param cause      the cause of the error
   * @param parameters the parameter definition for this error
   */
  public PDFParseException(@Nonnull PDFParserErrorCode errorCode, Throwable cause, Object... parameters) {
    super(errorCode, cause, parameters);
  }

  /**
   * @param msg the message
   */
  public PDFParseException(String msg) {
    super(PDFParserErrorCode.general, null, msg);
  }

  /**
   * @param message the message
   * @param cause   the cause
   */
  public PDFParseException(String message, Throwable cause) {
    super(PDFParserErrorCode.general, cause, message);
  }

  /**
   * @param cause the cause
   */
  public PDFParseException(Throwable cause) {
    super(cause, PDFParserErrorCode.general);
  }

  /**
   * Create a PDFParseException in any case. If ex is already a PDFParseException the ex will be returned.
   *
   * @param ex the cause of the PDFParseException
   * @return a valid PDFParseException.
   */
  public static PDFParseException create(@Nullable final Throwable ex) {
    if (ex == null) {
      return new PDFParseException("NullPointerException");
    }
    if (ex instanceof PDFParseException) {
      return (PDFParseException)ex;
    }
    if (ex instanceof IOException) {
      return new PDFParseException(ex);
    }
    return new PDFParseException(ex);
  }

}
