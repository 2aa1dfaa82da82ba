// Stand-in for i-net's base library (com.inet.lib.util): checks on file paths.
package com.inet.lib.util;

/**
 * Helpers for file paths.
 */
public class IOFunctions {

    private IOFunctions() {
    }

    /**
     * @param path a file path or name, with '/' or '\' as separators
     * @return true if the path has a ".." segment, so that it could lead out of its directory
     */
    public static boolean isPathTraversal( String path ) {
        if( path == null ) {
            return false;
        }
        for( String segment : path.split( "[/\\\\]" ) ) {
            if( segment.equals( ".." ) ) {
                return true;
            }
        }
        return false;
    }
}
