package com.inet.pdfview.font;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Unicode text of character codes: a /ToUnicode CMap (codespace ranges, bfchar and bfrange, also with arrays) or
 * a table of Unicode values by code.
 */
public class PDFFontToUnicodeMap {

    /** {@link #getType()} of a map read from a ToUnicode CMap */
    public static final int CMAP  = 0;

    /** {@link #getType()} of a map built from a table */
    public static final int TABLE = 4;

    private final int                    type;

    private final Map<Character, String> map   = new HashMap<>();

    private final List<int[]>            spaceRanges = new ArrayList<>();

    private int                          minChar     = -1;

    private int                          maxChar     = -1;

    /**
     * Creates a map from a table.
     *
     * @param unicodes the Unicode value of each code, 0 for none
     */
    public PDFFontToUnicodeMap( int[] unicodes ) {
        type = TABLE;
        // Codes above 0xFFFF are skipped because the map keys are chars.
        for( int code = 0; code < unicodes.length && code <= 0xFFFF; code++ ) {
            if( unicodes[code] > 0 ) {
                // Character.toChars gives a surrogate pair for a supplementary code point, so one
                // code can map to two chars.
                put( code, new String( Character.toChars( unicodes[code] ) ) );
            }
        }
    }

    /**
     * Reads a ToUnicode CMap.
     *
     * @param cmap the data of the CMap stream
     */
    public PDFFontToUnicodeMap( byte[] cmap ) {
        type = CMAP;
        // ISO-8859-1 turns each byte into exactly one char, so any byte sequence decodes without
        // loss.
        List<String> tokens = tokenize( new String( cmap, StandardCharsets.ISO_8859_1 ) );
        for( int i = 0; i < tokens.size(); i++ ) {
            switch( tokens.get( i ) ) {
                case "begincodespacerange":
                    // Pairs of hex tokens are read until the first non-hex token, such as the end
                    // keyword. The loop leaves i on that token, and the outer i++ steps past it.
                    for( i++; i + 1 < tokens.size() && isHex( tokens.get( i ) ); i += 2 ) {
                        String low = tokens.get( i );
                        // The byte length comes from the digit count: "<0000" has 5 characters, so
                        // (5 - 1) / 2 = 2 bytes.
                        spaceRanges.add( new int[] { hexValue( low ), hexValue( tokens.get( i + 1 ) ), (low.length() - 1) / 2 } );
                    }
                    break;
                case "beginbfchar":
                    for( i++; i + 1 < tokens.size() && isHex( tokens.get( i ) ); i += 2 ) {
                        put( hexValue( tokens.get( i ) ), text( tokens.get( i + 1 ) ) );
                    }
                    break;
                case "beginbfrange":
                    for( i++; i + 2 < tokens.size() && isHex( tokens.get( i ) ); i += 3 ) {
                        int low = hexValue( tokens.get( i ) );
                        // high is capped at 0xFFFF because the map keys are chars.
                        int high = Math.min( hexValue( tokens.get( i + 1 ) ), 0xFFFF );
                        if( "[".equals( tokens.get( i + 2 ) ) ) {
                            // i moves to the first array element. Elements map to low, low+1 and
                            // so on; elements past high are still consumed but ignored.
                            i += 3;
                            for( int code = low; i < tokens.size() && !"]".equals( tokens.get( i ) ); code++, i++ ) {
                                if( code <= high ) {
                                    put( code, text( tokens.get( i ) ) );
                                }
                            }
                            // From the "]", backing up two lets the loop's i += 3 land on the
                            // token just after the "]".
                            i -= 2; // the "]"
                        } else {
                            // each code adds its offset to the last character of the destination
                            char[] dst = text( tokens.get( i + 2 ) ).toCharArray();
                            // With destination <0041> and codes 20 to 22, the codes map to "A",
                            // "B" and "C". An unknown glyph name gives an empty destination, and
                            // the whole range is skipped.
                            for( int code = low; code <= high && dst.length > 0; code++ ) {
                                put( code, new String( dst ) );
                                dst[dst.length - 1]++;
                            }
                        }
                    }
                    break;
                default:
            }
        }
    }

    /**
     * Splits CMap syntax into hex strings (with their '&lt;'), brackets and other words.
     */
    private static List<String> tokenize( String text ) {
        List<String> tokens = new ArrayList<>();
        for( int i = 0; i < text.length(); ) {
            char ch = text.charAt( i );
            int end;
            if( ch == '<' ) {
                // A hex token keeps its '<' but not its '>', and whitespace inside it is removed.
                // A '<' with no '>' runs to the end of the text.
                end = text.indexOf( '>', i );
                end = end < 0 ? text.length() : end;
                tokens.add( text.substring( i, end ).replaceAll( "\\s", "" ) );
                end++;
            } else if( ch == '[' || ch == ']' ) {
                tokens.add( String.valueOf( ch ) );
                end = i + 1;
            } else if( ch == '%' ) {
                // A comment runs to the end of its line and produces no token.
                end = text.indexOf( '\n', i );
                end = end < 0 ? text.length() : end;
            } else if( ch <= ' ' ) {
                end = i + 1;
            } else {
                // '/' is not a delimiter, so a glyph name keeps its leading slash; text() strips
                // it.
                for( end = i + 1; end < text.length() && "<>[]% \t\r\n\f".indexOf( text.charAt( end ) ) < 0; end++ ) {
                    // a word
                }
                tokens.add( text.substring( i, end ) );
            }
            i = end;
        }
        return tokens;
    }

    private static boolean isHex( String token ) {
        return token.startsWith( "<" );
    }

    private static int hexValue( String token ) {
        // "<>" gives 0. Content that is not hex, or a value beyond int range, makes parseInt throw
        // NumberFormatException.
        return token.length() > 1 ? Integer.parseInt( token.substring( 1 ), 16 ) : 0;
    }

    /**
     * Decodes a destination: a hex string of UTF-16BE text or a glyph name.
     */
    private static String text( String token ) {
        if( !isHex( token ) ) {
            // The leading '/' is dropped before the lookup. An unknown name gives "", which put
            // ignores.
            Character ch = AdobeCharNames.getCharBasedOnAdobeName( token.substring( 1 ) );
            return ch == null ? "" : ch.toString();
        }
        // Every 4 hex digits form one UTF-16 unit, rounding up. "<00410042" gives 2 chars, and a
        // short last group such as "<041" gives one char, 0x41.
        char[] chars = new char[(token.length() - 1 + 3) / 4];
        for( int i = 0; i < chars.length; i++ ) {
            int end = Math.min( 5 + 4 * i, token.length() );
            chars[i] = (char)Integer.parseInt( token.substring( 1 + 4 * i, end ), 16 );
        }
        return new String( chars );
    }

    private void put( int code, String text ) {
        // An empty text adds no mapping and leaves minChar and maxChar unchanged.
        if( text.isEmpty() ) {
            return;
        }
        map.put( (char)code, text );
        // -1 means no code is mapped yet, so the first code sets minChar directly.
        minChar = minChar < 0 ? code : Math.min( minChar, code );
        maxChar = Math.max( maxChar, code );
    }

    /**
     * @return {@link #CMAP} or {@link #TABLE}
     */
    public int getType() {
        return type;
    }

    /**
     * @return the codespace ranges of the CMap, each {low, high, number of bytes}; empty for a table
     */
    public int[][] getSpaceRanges() {
        return spaceRanges.toArray( new int[0][] );
    }

    /**
     * Tells whether the codespace ranges have codes of the given length.
     *
     * @param bytes the number of bytes of a code
     * @return true if a range has codes of that length
     */
    public boolean hasCharacterCodes( int bytes ) {
        for( int[] range : spaceRanges ) {
            if( range[2] == bytes ) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the smallest code with a mapping, -1 if none
     */
    public int getMinChar() {
        return minChar;
    }

    /**
     * @return the largest code with a mapping, -1 if none
     */
    public int getMaxChar() {
        return maxChar;
    }

    /**
     * Returns the Unicode code point of a code, the first if it maps to several characters.
     *
     * @param code the character code
     * @return the code point, -1 if the code has no mapping
     */
    public int getUnicodeValue( char code ) {
        String text = map.get( code );
        // codePointAt joins a surrogate pair into one code point.
        return text == null || text.isEmpty() ? -1 : text.codePointAt( 0 );
    }

    /**
     * Appends the Unicode text of a code.
     *
     * @param code the character code
     * @param text the text to append to
     * @param keepUnmapped true to append the code itself if it has no mapping
     */
    public void addUnicodeValues( char code, StringBuilder text, boolean keepUnmapped ) {
        String mapped = map.get( code );
        if( mapped != null ) {
            text.append( mapped );
        } else if( keepUnmapped ) {
            // The raw code is appended as a char.
            text.append( code );
        }
    }

    /**
     * Appends the Unicode text of a code; a code without mapping appends the character that the font gives it.
     *
     * @param code the character code
     * @param text the text to append to
     * @param font the font for codes without mapping, can be null to append the code itself
     * @return the number of characters appended, negative if the code has no mapping
     */
    public int addUnicodeValues( char code, StringBuilder text, PDFFont font ) {
        String mapped = map.get( code );
        if( mapped == null ) {
            // The return is -1 even though a character was appended, so callers can tell the
            // fallback from a mapping.
            text.append( font == null ? code : font.mapCharacter( code, false ) );
            return -1;
        }
        text.append( mapped );
        return mapped.length();
    }

    /**
     * Reads the number that stands before a keyword, as in "2 beginbfchar".
     *
     * @param source the CMap text
     * @param pos the position of the keyword
     * @param keyword the keyword
     * @return the number, 0 if there is none
     */
    public static int getPreviousNumber( String source, int pos, String keyword ) {
        int end = pos;
        // Whitespace is skipped backwards, then digits are collected. For "2 beginbfchar" with pos
        // on 'b' the result is 2. A sign is not read.
        while( end > 0 && Character.isWhitespace( source.charAt( end - 1 ) ) ) {
            end--;
        }
        int start = end;
        while( start > 0 && Character.isDigit( source.charAt( start - 1 ) ) ) {
            start--;
        }
        return start < end ? Integer.parseInt( source.substring( start, end ) ) : 0;
    }
}
