package com.inet.pdfview.font;

import java.util.HashMap;
import java.util.Map;

/**
 * Glyph names to Unicode: the names of the Adobe Glyph List For New Fonts and of the standard encodings, and the
 * rules of the Adobe Glyph List Specification for the names "uniXXXX", "uXXXX" to "uXXXXXX" and suffixes after a
 * period.
 */
public class AdobeCharNames {

    private static final Map<String, Character> NAMES = new HashMap<>();

    static {
        // Each line of the resource holds a glyph name and its code in hexadecimal.
        for( String[] line : FontSupport.readResource( "glyphlist.txt" ) ) {
            NAMES.put( line[0], (char)Integer.parseInt( line[1], 16 ) );
        }
    }

    /**
     * Returns the character of a glyph name.
     *
     * @param name the glyph name, can be null
     * @return the character, null if the name is null or has none (or one beyond the Basic Multilingual Plane)
     */
    public static Character getCharBasedOnAdobeName( String name ) {
        if( name == null ) {
            return null;
        }
        Character ch = NAMES.get( name );
        if( ch != null ) {
            return ch;
        }
        // A suffix after a period is dropped, for example "a.sc" becomes "a". A leading period, as
        // in ".notdef", is kept.
        int dot = name.indexOf( '.' );
        if( dot > 0 ) {
            return getCharBasedOnAdobeName( name.substring( 0, dot ) );
        }
        // This is checked before the "u" rule, which would read "uni0041" as "ni0041" and fail.
        // Example: "uni0041" gives 0x41.
        if( name.startsWith( "uni" ) && name.length() == 7 ) {
            return parseHex( name.substring( 3 ) );
        }
        // Four to six digits. A six-digit value such as "u1F600" is above 0xFFFF and gives null.
        if( name.startsWith( "u" ) && name.length() >= 5 && name.length() <= 7 ) {
            return parseHex( name.substring( 1 ) );
        }
        return null;
    }

    /**
     * Parses the hexadecimal digits of a code point.
     */
    private static Character parseHex( String digits ) {
        try {
            int value = Integer.parseInt( digits, 16 );
            // Surrogate values are rejected because a lone char can't stand for them.
            return value >= 0 && value <= 0xFFFF && (value < 0xD800 || value > 0xDFFF) ? (char)value : null;
        } catch( NumberFormatException ex ) {
            return null;
        }
    }
}
