// Stand-in for i-net's error library (com.inet.error): keeps the error code classes and finds codes by number.
package com.inet.error;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps the registered error code enums so that a code can be found by its number.
 */
public class ErrorCodeHelper {

    private static final Set<Class<? extends ErrorCode>> CODES = new CopyOnWriteArraySet<>();

    private ErrorCodeHelper() {
    }

    /**
     * @param codes an enum of error codes
     */
    public static void register( Class<? extends ErrorCode> codes ) {
        CODES.add( codes );
    }

}
