package com.inet.pdfview.font;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The code tables of the simple font encodings (ISO 32000 Annex D) and of the built-in encodings of Symbol and
 * ZapfDingbats. The encodings are arrays of indexes into one list of glyph names.
 */
public class FontSupport {

    /** The glyph names; index 0 is ".notdef" */
    private static final List<String>         NAMES     = new ArrayList<>();

    /** The encodings by name, each the name indexes of the codes 0 to 255 */
    private static final Map<String, int[]>   ENCODINGS = new HashMap<>();

    static {
        // Maps a name to its index in NAMES, so each glyph name is stored once and all encodings
        // share the same index for it.
        Map<String, Integer> indexes = new HashMap<>();
        NAMES.add( ".notdef" );
        // A "." in the resource marks an unused code. It maps to index 0, which getName(String,
        // char) turns into null.
        indexes.put( ".", 0 );
        for( String[] line : readResource( "encodings.txt" ) ) {
            int[] codes = new int[256];
            for( int i = 0; i < codes.length; i++ ) {
                // line[0] is the encoding name and the 256 names for codes 0 to 255 follow it. A
                // shorter line fails the class initialization.
                String name = line[i + 1];
                // New names get the next index in order of first appearance, so NAMES.get(index)
                // always returns the name that produced that index.
                codes[i] = indexes.computeIfAbsent( name, key -> {
                    NAMES.add( key );
                    return NAMES.size() - 1;
                } );
            }
            ENCODINGS.put( line[0], codes );
        }
    }

    /**
     * Reads a resource of this package: lines of words separated by blanks; lines starting with '#' are comments.
     *
     * @param name the file name
     * @return the lines as words
     */
    static List<String[]> readResource( String name ) {
        List<String[]> lines = new ArrayList<>();
        try( InputStream in = FontSupport.class.getResourceAsStream( name ) ) {
            BufferedReader reader = new BufferedReader( new InputStreamReader( in, StandardCharsets.US_ASCII ) );
            for( String line; (line = reader.readLine()) != null; ) {
                if( !line.isEmpty() && line.charAt( 0 ) != '#' ) {
                    // Words are split at single blanks, so two blanks in a row yield an empty word
                    // and shift all following codes by one.
                    lines.add( line.split( " " ) );
                }
            }
        } catch( IOException ex ) {
            // Thrown from the static initializer, this makes the class unusable.
            throw new UncheckedIOException( ex );
        }
        return lines;
    }

    /**
     * Returns an encoding as indexes into the glyph names, see {@link #getName(int)}.
     *
     * @param name StandardEncoding, WinAnsiEncoding, MacRomanEncoding, Symbol or ZapfDingbats
     * @return the name indexes of the codes 0 to 255
     */
    static int[] getEncoding( String name ) {
        // Null for an encoding name not in the resource. The caller must not change the returned
        // array, because it is shared.
        return ENCODINGS.get( name );
    }

    /**
     * Returns a glyph name.
     *
     * @param index the index of the name, as the encodings hold it
     * @return the name
     */
    public static String getName( int index ) {
        return NAMES.get( index );
    }

    /**
     * Returns the glyph name of a code in an encoding, null for an unused code.
     */
    private static String getName( String encoding, char code ) {
        // Codes from 256 up have no entry and are treated like an unused code.
        int index = code < 256 ? ENCODINGS.get( encoding )[code] : 0;
        return index == 0 ? null : NAMES.get( index );
    }

    /**
     * Returns the Unicode value of a code in an encoding.
     */
    private static int getUnicode( String encoding, char code ) {
        Character ch = AdobeCharNames.getCharBasedOnAdobeName( getName( encoding, code ) );
        return ch == null ? 0 : ch;
    }

    /**
     * @param code a code of the built-in encoding of the Symbol font
     * @return its glyph name, null for an unused code
     */
    public static String getCharNameFromSymbolEncoding( char code ) {
        return getName( "Symbol", code );
    }

    /**
     * @param code a code of the built-in encoding of the Symbol font
     * @return its Unicode value, 0 for an unused code
     */
    public static int getUnicodeFromSymbolEncoding( char code ) {
        return getUnicode( "Symbol", code );
    }

    /**
     * @param code a code of the built-in encoding of the ZapfDingbats font
     * @return its glyph name, null for an unused code
     */
    public static String getCharNameFromZapfDingbatsEncoding( char code ) {
        return getName( "ZapfDingbats", code );
    }

    /**
     * @param code a code of the built-in encoding of the ZapfDingbats font
     * @return its Unicode value, 0 for an unused code
     */
    public static int getUnicodeFromZapfDingbatsEncoding( char code ) {
        return getUnicode( "ZapfDingbats", code );
    }

    /**
     * @param code a code of MacRomanEncoding
     * @return its Unicode character, the code itself for an unused code
     */
    public static char getUnicodeFromMacEncoding( char code ) {
        int unicode = getUnicode( "MacRomanEncoding", code );
        // An unused code or a code without an Adobe name maps to itself, e.g. 0x41 stays 'A' if
        // its name is unknown.
        return unicode == 0 ? code : (char)unicode;
    }
}
