// Stand-in for i-net's error library (com.inet.error): a checked exception that carries an error code.
package com.inet.error;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * A checked exception with an {@link ErrorCode}.
 */
public class BaseException extends Exception {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    /**
     * Builds the message from the error code and the parameters, e.g. "general (102000): a, b".
     * @param errorCode the error code
     * @param cause the cause or null
     * @param parameters the message parameters
     */
    public BaseException( ErrorCode errorCode, Throwable cause, Object... parameters ) {
        super( buildMessage( errorCode, parameters ), cause );
        this.errorCode = errorCode;
    }

    /**
     * @param errorCode the error code
     * @param cause the cause or null
     * @param message the message
     */
    public BaseException( ErrorCode errorCode, Throwable cause, String message ) {
        super( message, cause );
        this.errorCode = errorCode;
    }

    /**
     * Takes the message from the cause.
     * @param cause the cause
     * @param errorCode the error code
     */
    public BaseException( Throwable cause, ErrorCode errorCode ) {
        super( cause == null ? buildMessage( errorCode )
                        : cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause );
        this.errorCode = errorCode;
    }

    /**
     * @return the error code
     */
    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static String buildMessage( ErrorCode errorCode, Object... parameters ) {
        StringBuilder message = new StringBuilder();
        if( errorCode != null ) {
            message.append( errorCode ).append( " (" ).append( errorCode.getErrorCodeNumber() ).append( ')' );
        }
        if( parameters != null && parameters.length > 0 ) {
            if( message.length() > 0 ) {
                message.append( ": " );
            }
            message.append( Arrays.stream( parameters ).map( String::valueOf ).collect( Collectors.joining( ", " ) ) );
        }
        return message.toString();
    }
}
