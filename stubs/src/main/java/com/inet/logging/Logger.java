// Stand-in for i-net's logging library (com.inet.logging): a logger that hands on to java.util.logging.
package com.inet.logging;

import java.util.logging.Level;

/**
 * A logger that writes through a {@link java.util.logging.Logger}: debug is FINE, info INFO, warn WARNING and
 * error SEVERE.
 */
public class Logger {

    private final java.util.logging.Logger target;

    /**
     * @param target the java.util.logging logger to write to
     */
    Logger( java.util.logging.Logger target ) {
        this.target = target;
    }

    /**
     * @return true if debug messages are written
     */
    public boolean isDebug() {
        return target.isLoggable( Level.FINE );
    }

    /**
     * @param message the debug message
     */
    public void debug( String message ) {
        target.log( Level.FINE, message );
    }

    /**
     * @param error the error to write as debug message, with its stack trace
     */
    public void debug( Throwable error ) {
        log( Level.FINE, error );
    }

    /**
     * @param message the warning
     */
    public void warn( String message ) {
        target.log( Level.WARNING, message );
    }

    /**
     * @param error the error to write as warning, with its stack trace
     */
    public void warn( Throwable error ) {
        log( Level.WARNING, error );
    }

    /**
     * @param message the error message
     */
    public void error( String message ) {
        target.log( Level.SEVERE, message );
    }

    /**
     * @param error the error, written with its stack trace
     */
    public void error( Throwable error ) {
        log( Level.SEVERE, error );
    }

    private void log( Level level, Throwable error ) {
        if( target.isLoggable( level ) ) {
            target.log( level, String.valueOf( error ), error );
        }
    }
}
