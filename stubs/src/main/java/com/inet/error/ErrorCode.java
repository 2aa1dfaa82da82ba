// Stand-in for i-net's error library (com.inet.error): a numbered error code, usually an enum constant.
package com.inet.error;

/**
 * A numbered error code.
 */
public interface ErrorCode {

    /**
     * @return the number of the error code
     */
    int getErrorCodeNumber();
}
