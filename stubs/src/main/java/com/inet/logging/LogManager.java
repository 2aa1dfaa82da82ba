// Stand-in for i-net's logging library (com.inet.logging): hands out loggers over java.util.logging.
package com.inet.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out {@link Logger}s by name, one per name.
 */
public class LogManager {

    private static final String APPLICATION = "Application";

    private static final Map<String, Logger> LOGGERS = new ConcurrentHashMap<>();

    private LogManager() {
    }

    /**
     * @return the general logger of the application
     */
    public static Logger getApplicationLogger() {
        return getLogger( APPLICATION );
    }

    /**
     * @param name the name of the logger, also the name of the java.util.logging logger it writes to
     * @return the logger of that name
     */
    public static Logger getLogger( String name ) {
        return LOGGERS.computeIfAbsent( name, key -> new Logger( java.util.logging.Logger.getLogger( key ) ) );
    }
}
