// Stand-in for i-net's shared library (com.inet.shared.bidi): right-to-left text helpers over java.text.Bidi.
package com.inet.shared.bidi;

import java.text.Bidi;

/**
 * Detects right-to-left text and turns visual order (as text is stored in a PDF) back into logical order.
 */
public class BidiString {

    private static final String MIRRORED = "()[]{}<>\u00AB\u00BB\u2039\u203A";

    private BidiString() {
    }

    /**
     * @param text the text
     * @return true if the text has characters that are written right to left
     */
    public static boolean hasRightToLeftChars( String text ) {
        char[] chars = text.toCharArray();
        if( !Bidi.requiresBidi( chars, 0, chars.length ) ) {
            return false;
        }
        return !new Bidi( text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT ).isLeftToRight();
    }

    /**
     * Reverses the Unicode bidi reordering: for text in visual order returns the logical order which the bidi
     * algorithm (for example in java.awt.font.TextLayout) displays as the given text. Mirrored brackets in
     * right-to-left runs are swapped back.
     * @param text the text in visual order
     * @return the text in logical order
     */
    public static String reorderReverse( String text ) {
        int length = text.length();
        Bidi bidi = new Bidi( text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT );
        if( bidi.isLeftToRight() ) {
            return text;
        }
        byte[] levels = new byte[length];
        Integer[] visualToLogical = new Integer[length];
        for( int i = 0; i < length; i++ ) {
            levels[i] = (byte)bidi.getLevelAt( i );
            visualToLogical[i] = i;
        }
        // visualToLogical[v] becomes the logical index that is shown at visual index v
        Bidi.reorderVisually( levels, 0, visualToLogical, 0, length );
        char[] logical = new char[length];
        for( int v = 0; v < length; v++ ) {
            int l = visualToLogical[v];
            char c = text.charAt( v );
            logical[l] = ( levels[l] & 1 ) != 0 ? mirror( c ) : c;
        }
        return new String( logical );
    }

    private static char mirror( char c ) {
        int index = MIRRORED.indexOf( c );
        if( index < 0 ) {
            return c;
        }
        return MIRRORED.charAt( index ^ 1 );
    }
}
