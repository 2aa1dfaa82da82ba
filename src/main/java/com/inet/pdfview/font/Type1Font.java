package com.inet.pdfview.font;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.PDFParser;
import com.inet.pdfview.decrypt.PDFDecrypter;
import com.inet.pdfview.error.PDFParseException;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An embedded Type 1 font (/FontFile). The clear-text part gives the /FontMatrix and the built-in /Encoding; the
 * eexec-encrypted part holds the /Subrs and /CharStrings, whose Type 1 charstrings become the outlines.
 */
public class Type1Font extends OutlineFont {

    private static final int          EEXEC_KEY      = 55665;

    private static final int          CHARSTRING_KEY = 4330;

    private static final Pattern      FONT_MATRIX    = Pattern.compile( "/FontMatrix\\s*[\\[{]([^\\]}]*)" );

    private static final Pattern      ENCODING_ENTRY = Pattern.compile( "dup\\s+(\\d+)\\s*/([^\\s/\\[\\]{}()<>]+)\\s+put" );

    private final Map<String, byte[]> charStrings    = new HashMap<>();

    private byte[][]                  subrs          = new byte[0][];

    private AffineTransform           fontMatrix     = new AffineTransform( 0.001, 0, 0, 0.001, 0, 0 );

    /** The built-in encoding by code, null for StandardEncoding */
    private String[]                  builtinEncoding;

    private final boolean             hasPdfEncoding;

    /** The read position in the decrypted private part */
    private int                       pos;

    /**
     * Creates an embedded Type 1 font.
     *
     * @param baseFont the /BaseFont name
     * @param fontObj the font dictionary
     * @param descriptor the font descriptor with the /FontFile
     * @param encoding the name of the /Encoding, can be null
     * @param decrypter the decrypter of the file, can be null
     * @param toUnicode the ToUnicode map, can be null
     * @throws PDFParseException if the font dictionary or the font file can't be read
     */
    public Type1Font( String baseFont, PDFObject fontObj, PDFFontDescriptor descriptor, String encoding,
                      PDFDecrypter decrypter, PDFFontToUnicodeMap toUnicode ) throws PDFParseException {
        super( baseFont, fontObj, descriptor, encoding );
        setUnicodeMapping( toUnicode );
        PDFObject fontFile = descriptor.getFontFile();
        PDFObject length1 = fontFile.getDictRef( "Length1" );
        try {
            readFont( fontFile.getStream( null, decrypter, false ), length1 != null ? length1.getIntValue() : -1 );
        } catch( RuntimeException ex ) {
            PDFParser.LOGGER.warn( "Type 1 font " + baseFont + " can't be read: " + ex );
        }
        PDFObject encodingObj = fontObj.getDictRef( "Encoding" );
        hasPdfEncoding = encodingObj != null;
        // readFont must run before this, because it sets builtinEncoding. The PDF encoding is used
        // when the dictionary has one or when the font uses StandardEncoding.
        if( hasPdfEncoding || builtinEncoding == null ) {
            setEncoding( new PDFFontEncoding( baseFont, encodingObj ) );
        }
    }

    /**
     * Reads the font program: the clear-text part, then the encrypted part after "eexec".
     *
     * @param data the font file
     * @param length1 the length of the clear-text part, -1 if unknown
     */
    private void readFont( byte[] data, int length1 ) {
        // ISO-8859-1 maps each byte to exactly one char, so indexes found in text are also valid
        // byte offsets into data.
        String text = new String( data, StandardCharsets.ISO_8859_1 );
        int eexec = text.indexOf( "eexec" );
        String clear = eexec < 0 ? text : text.substring( 0, eexec );
        Matcher matrix = FONT_MATRIX.matcher( clear );
        if( matrix.find() ) {
            // The matrix needs at least six numbers; fewer throw, and the constructor catches
            // that.
            String[] values = matrix.group( 1 ).trim().split( "\\s+" );
            double[] m = new double[6];
            for( int i = 0; i < 6; i++ ) {
                m[i] = Double.parseDouble( values[i] );
            }
            fontMatrix = new AffineTransform( m );
        }
        int enc = clear.indexOf( "/Encoding" );
        // 9 is the length of "/Encoding". White space after it is skipped before checking for
        // StandardEncoding.
        if( enc >= 0 && !clear.startsWith( "StandardEncoding", enc + 9 + countSpaces( clear, enc + 9 ) ) ) {
            builtinEncoding = new String[256];
            Matcher matcher = ENCODING_ENTRY.matcher( clear ).region( enc, clear.length() );
            while( matcher.find() ) {
                int code = Integer.parseInt( matcher.group( 1 ) );
                // The regex allows only digits, so codes are non-negative. Codes of 256 and above
                // are ignored. A digit string too long for an int throws, and the constructor
                // catches that.
                if( code < 256 ) {
                    builtinEncoding[code] = matcher.group( 2 );
                }
            }
        }
        if( eexec < 0 ) {
            return;
        }
        // 5 is the length of "eexec".
        int start = eexec + 5;
        int end = start + countSpaces( text, start );
        // Length1 is the exact start when the binary part begins with a byte that looks like white space
        start = length1 >= start && length1 <= end ? length1 : end;
        boolean hex = isHex( data, start );
        readPrivate( hex ? decrypt( fromHex( data, start ), 0, EEXEC_KEY, 4 ) : decrypt( data, start, EEXEC_KEY, 4 ) );
    }

    /**
     * Returns the number of white space characters at a position.
     */
    private static int countSpaces( String text, int start ) {
        int i = start;
        while( i < text.length() && Character.isWhitespace( text.charAt( i ) ) ) {
            i++;
        }
        return i - start;
    }

    /**
     * Returns whether the encrypted part is in hexadecimal form: its first four bytes are hex digits.
     */
    private static boolean isHex( byte[] data, int start ) {
        for( int i = start; i < start + 4; i++ ) {
            // Bytes of 128 and above are negative and never count as hex digits.
            if( i >= data.length || Character.digit( data[i], 16 ) < 0 ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Decodes hexadecimal digits from a position to the end, skipping white space.
     */
    private static byte[] fromHex( byte[] data, int start ) {
        // The buffer is an upper bound, trimmed to the decoded count. A trailing odd digit is
        // dropped, and decoding stops at the first byte that is neither hex nor white space.
        byte[] bytes = new byte[(data.length - start) / 2];
        int count = 0;
        int high = -1;
        for( int i = start; i < data.length; i++ ) {
            int digit = Character.digit( data[i], 16 );
            if( digit >= 0 ) {
                if( high < 0 ) {
                    high = digit;
                } else {
                    bytes[count++] = (byte)(high << 4 | digit);
                    high = -1;
                }
            } else if( !Character.isWhitespace( data[i] ) ) {
                break;
            }
        }
        return Arrays.copyOf( bytes, count );
    }

    /**
     * Decrypts the Type 1 encryption (eexec or charstring) and drops the random leading bytes.
     *
     * @param data the encrypted bytes
     * @param start the first encrypted byte
     * @param key the start key: 55665 for eexec, 4330 for charstrings
     * @param skip the count of leading bytes to drop (4, or lenIV)
     * @return the plain bytes
     */
    static byte[] decrypt( byte[] data, int start, int key, int skip ) {
        int r = key;
        // Math.max keeps the length at zero when the data is shorter than start + skip. For
        // example, 10 bytes from 0 with skip 4 give 6.
        byte[] plain = new byte[Math.max( data.length - start - skip, 0 )];
        for( int i = start; i < data.length; i++ ) {
            int c = data[i] & 0xFF;
            if( i - start >= skip ) {
                plain[i - start - skip] = (byte)(c ^ (r >> 8));
            }
            // The key advances with the cipher byte, not the plain byte. With the eexec key 55665,
            // the first byte is XORed with 55665 >> 8 = 217.
            r = ((c + r) * 52845 + 22719) & 0xFFFF;
        }
        return plain;
    }

    /**
     * Reads /lenIV, the /Subrs entries "dup index length RD binary NP" and the /CharStrings entries
     * "/name length RD binary ND" up to their "end" from the decrypted private part.
     */
    private void readPrivate( byte[] priv ) {
        int lenIV = 4;
        boolean inCharStrings = false;
        pos = 0;
        for( String token; (token = nextToken( priv )) != null; ) {
            if( token.equals( "/lenIV" ) ) {
                lenIV = Integer.parseInt( nextToken( priv ) );
            } else if( token.equals( "/Subrs" ) ) {
                // The /Subrs count sizes the array; dup entries with a larger index are ignored.
                subrs = new byte[Integer.parseInt( nextToken( priv ) )][];
            } else if( token.equals( "/CharStrings" ) ) {
                inCharStrings = true;
                nextToken( priv ); // the count
            } else if( inCharStrings && token.startsWith( "/" ) ) {
                charStrings.put( token.substring( 1 ), readCharString( priv, lenIV ) );
            } else if( inCharStrings && token.equals( "end" ) ) {
                return;
            } else if( !inCharStrings && subrs.length > 0 && token.equals( "dup" ) ) {
                int start = pos;
                String index = nextToken( priv );
                if( index != null && index.matches( "\\d+" ) && Integer.parseInt( index ) < subrs.length ) {
                    subrs[Integer.parseInt( index )] = readCharString( priv, lenIV );
                } else {
                    // When dup isn't followed by a valid index, the position rewinds so the next
                    // token is read normally.
                    pos = start;
                }
            }
        }
    }

    /**
     * Reads "length RD binary" at the read position and decrypts the charstring.
     */
    private byte[] readCharString( byte[] priv, int lenIV ) {
        int length = Integer.parseInt( nextToken( priv ) );
        nextToken( priv ); // RD or -|
        // The pre-increment skips the single separator after RD. The binary can't be read with
        // nextToken, because its first byte may look like white space.
        int start = ++pos;
        pos += length;
        byte[] cs = Arrays.copyOfRange( priv, start, pos );
        // A lenIV of -1 marks unencrypted charstrings.
        return lenIV < 0 ? cs : decrypt( cs, 0, CHARSTRING_KEY, lenIV );
    }

    /**
     * Returns the next PostScript token: a name with its slash, a number or a keyword; null at the end.
     */
    private String nextToken( byte[] data ) {
        while( pos < data.length && Character.isWhitespace( data[pos] ) ) {
            pos++;
        }
        if( pos >= data.length ) {
            return null;
        }
        int start = pos++;
        // Brackets and braces are one-character tokens. A leading slash stays in the token, so
        // "/a/b" yields "/a" and then "/b".
        if( "[]{}".indexOf( data[start] ) < 0 ) {
            while( pos < data.length && !Character.isWhitespace( data[pos] ) && "[]{}()<>/".indexOf( data[pos] ) < 0 ) {
                pos++;
            }
        }
        return new String( data, start, pos - start, StandardCharsets.ISO_8859_1 );
    }

    /**
     * Returns the glyph name of a code in StandardEncoding.
     *
     * @param code the code
     * @return the name, null for an unused code
     */
    static String getStandardName( int code ) {
        // Index 0 marks an unused code.
        int index = code >= 0 && code < 256 ? FontSupport.getEncoding( "StandardEncoding" )[code] : 0;
        return index == 0 ? null : FontSupport.getName( index );
    }

    @Override
    protected GeneralPath getOutline( String name, float dx ) {
        GeneralPath path = getGlyphPath( name, false );
        if( path != null ) {
            // Charstrings are in glyph units; the default matrix maps 500 units to 0.5.
            path.transform( fontMatrix );
        }
        return path;
    }

    @Override
    protected GeneralPath getOutline( char code, float dx ) {
        String name = hasPdfEncoding ? getEncoding().getName( code ) : null;
        // This falls back to the built-in encoding or StandardEncoding when the PDF encoding gives
        // no known glyph. The code < 256 check bounds the array.
        if( (name == null || !charStrings.containsKey( name )) && code < 256 ) {
            name = builtinEncoding != null ? builtinEncoding[code] : getStandardName( code );
        }
        return name == null ? null : getOutline( name, dx );
    }

    /**
     * Runs the charstring of a glyph.
     *
     * @param name the glyph name
     * @param component true for a part of a seac glyph, which can't be a seac glyph itself
     * @return the outline in glyph space, null if the font has no such glyph
     */
    private GeneralPath getGlyphPath( String name, boolean component ) {
        byte[] code = name != null ? charStrings.get( name ) : null;
        if( code == null ) {
            return null;
        }
        // A fresh state for each glyph; seac components get their own.
        CharString cs = new CharString( component );
        try {
            cs.run( code );
        } catch( RuntimeException ex ) {
            PDFParser.LOGGER.warn( "Glyph " + name + " of Type 1 font " + getBaseFont() + " can't be read: " + ex );
        }
        // After a failure the outline drawn so far is still returned.
        return cs.path;
    }

    /**
     * The state of a Type 1 charstring run: the operand stack, the current point and the flex points.
     */
    private class CharString extends CharStringPath {

        /**
         * At most 48 operands; more throw, which getGlyphPath logs.
         */
        private final double[]        stack   = new double[48];

        private int                   sp;

        /** the PostScript stack of the OtherSubrs, read by pop */
        private final double[]        psStack = new double[48];

        private int                   psp;

        private double                sbx;

        private boolean               done;

        /** the flex points, null outside of a flex */
        private List<double[]>        flex;

        private double                flexX, flexY;

        /** true for a part of a seac glyph */
        private final boolean         component;

        /** the subroutine nesting depth */
        private int                   depth;

        CharString( boolean component ) {
            this.component = component;
        }

        /**
         * Interprets a charstring (or a subroutine) until its end, return or endchar.
         */
        private void run( byte[] code ) {
            // Operand encoding: 32..246 gives v - 139 (139 is 0). 247..250 gives (v - 247) * 256 +
            // next + 108 (247, 0 is 108). 251..254 gives the negative of the same. 255 gives a
            // signed 4-byte big-endian int.
            for( int i = 0; i < code.length && !done; ) {
                int v = code[i++] & 0xFF;
                if( v >= 32 ) {
                    if( v <= 246 ) {
                        stack[sp++] = v - 139;
                    } else if( v <= 250 ) {
                        stack[sp++] = ((v - 247) << 8) + (code[i++] & 0xFF) + 108;
                    } else if( v <= 254 ) {
                        stack[sp++] = -((v - 251) << 8) - (code[i++] & 0xFF) - 108;
                    } else {
                        stack[sp++] = (code[i] << 24) | ((code[i + 1] & 0xFF) << 16) | ((code[i + 2] & 0xFF) << 8) | (code[i + 3] & 0xFF);
                        i += 4;
                    }
                    continue;
                }
                if( v == 12 ) {
                    // Escaped operators become 32 + the second byte. They can't collide with
                    // one-byte operators, which are all below 32.
                    v = 32 + (code[i++] & 0xFF);
                }
                switch( v ) {
                    case 13: // hsbw
                        // The side bearing becomes the start point, and sbx is kept for seac. The
                        // width is ignored.
                        sbx = x = stack[0];
                        y = 0;
                        break;
                    case 32 + 7: // sbw
                        sbx = x = stack[0];
                        y = stack[1];
                        break;
                    case 21: // rmoveto
                        moveTo( stack[0], stack[1] );
                        break;
                    case 22: // hmoveto
                        moveTo( stack[0], 0 );
                        break;
                    case 4: // vmoveto
                        moveTo( 0, stack[0] );
                        break;
                    case 5: // rlineto
                        lineTo( stack[0], stack[1] );
                        break;
                    case 6: // hlineto
                        lineTo( stack[0], 0 );
                        break;
                    case 7: // vlineto
                        lineTo( 0, stack[0] );
                        break;
                    case 8: // rrcurveto
                        curveTo( stack[0], stack[1], stack[2], stack[3], stack[4], stack[5] );
                        break;
                    case 30: // vhcurveto
                        curveTo( 0, stack[0], stack[1], stack[2], stack[3], 0 );
                        break;
                    case 31: // hvcurveto
                        curveTo( stack[0], 0, stack[1], stack[2], 0, stack[3] );
                        break;
                    case 9: // closepath
                        closePath();
                        break;
                    case 10: // callsubr
                        // Only the index is popped, and continue keeps the other operands for the
                        // subroutine. Indexes out of range, missing entries and nesting deeper
                        // than 10 are skipped silently.
                        int subr = (int)stack[--sp];
                        if( subr >= 0 && subr < subrs.length && subrs[subr] != null && depth < 10 ) {
                            depth++;
                            run( subrs[subr] );
                            depth--;
                        }
                        continue;
                    case 11: // return
                        // This ends only the current run() call. endchar sets the shared done
                        // flag, so it also stops every caller.
                        return;
                    case 14: // endchar
                        done = true;
                        break;
                    case 32 + 6: // seac
                        seac();
                        break;
                    case 32 + 12: // div
                        // div replaces its two operands with the quotient, which stays on the
                        // stack for the next operator.
                        sp--;
                        stack[sp - 1] /= stack[sp];
                        continue;
                    case 32 + 16: // callothersubr
                        callOtherSubr( (int)stack[sp - 1], (int)stack[sp - 2] );
                        continue;
                    case 32 + 17: // pop
                        // pop pushes 0 when no OtherSubr result is left.
                        stack[sp++] = psp > 0 ? psStack[--psp] : 0;
                        continue;
                    case 32 + 33: // setcurrentpoint
                        x = stack[0];
                        y = stack[1];
                        break;
                    default: // hstem, vstem, dotsection, hstem3, vstem3: hints
                }
                // Operators that break clear the stack. Those that continue leave their results
                // for the next operator.
                sp = 0;
            }
        }

        /**
         * Runs an OtherSubr: 0 ends a flex, 1 starts it, 2 adds a flex point, 3 replaces hints; the arguments of the
         * others go to the PostScript stack for the following pops.
         */
        private void callOtherSubr( int othersubr, int count ) {
            // This drops the othersubr number, the count and the arguments. Afterwards sp indexes
            // the first argument.
            sp -= 2 + count;
            psp = 0; // pop reads the results of the last call only
            switch( othersubr ) {
                case 0:
                    // A complete flex has seven points. The first is the reference point; points 1
                    // to 6 are the control and end points of the two curves.
                    if( flex != null && flex.size() == 7 ) {
                        // The curves start from the point saved by othersubr 1, because the moves
                        // inside the flex only shifted x and y.
                        x = flexX;
                        y = flexY;
                        start();
                        double[] p = new double[12];
                        for( int i = 0; i < 12; i++ ) {
                            p[i] = flex.get( i / 2 + 1 )[i % 2];
                        }
                        path.curveTo( p[0], p[1], p[2], p[3], p[4], p[5] );
                        path.curveTo( p[6], p[7], p[8], p[9], x = p[10], y = p[11] );
                    }
                    flex = null;
                    // OtherSubr 0 has the arguments height, end x and end y. The two pops that
                    // follow return end x and then end y, which setcurrentpoint uses.
                    psStack[psp++] = stack[sp + 2];
                    psStack[psp++] = stack[sp + 1];
                    return;
                case 1:
                    flex = new ArrayList<>();
                    flexX = x;
                    flexY = y;
                    return;
                case 2:
                    if( flex != null ) {
                        flex.add( new double[] { x, y } );
                    }
                    return;
                default:
                    // The arguments are pushed in reverse, so the first pop returns the first
                    // argument.
                    for( int i = count - 1; i >= 0; i-- ) {
                        psStack[psp++] = stack[sp + i];
                    }
            }
        }

        /**
         * seac: a base and an accent glyph of StandardEncoding, the accent moved by adx - asb + sbx and ady.
         */
        private void seac() {
            // Components skip seac, so a seac glyph can't recurse into itself.
            if( component ) {
                return;
            }
            // The seac operands are asb, adx, ady, bchar and achar. The accent shift is adx - asb
            // + sbx, e.g. 200 - 10 + 30 = 220.
            GeneralPath base = getGlyphPath( getStandardName( (int)stack[3] ), true );
            GeneralPath accent = getGlyphPath( getStandardName( (int)stack[4] ), true );
            if( base != null ) {
                path.append( base, false );
            }
            if( accent != null ) {
                accent.transform( AffineTransform.getTranslateInstance( stack[1] - stack[0] + sbx, stack[2] ) );
                path.append( accent, false );
            }
            // The glyph ends with seac.
            done = true;
        }

        /**
         * rmoveto inside a flex only moves the current point, without closing the subpath.
         */
        @Override
        void moveTo( double dx, double dy ) {
            // Points inside a flex are collected by othersubr 2, so the move must not start a
            // subpath.
            if( flex == null ) {
                super.moveTo( dx, dy );
            } else {
                x += dx;
                y += dy;
            }
        }
    }
}
