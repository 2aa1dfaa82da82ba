package com.inet.pdfview.font;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.PDFParser;
import com.inet.pdfview.data.ArrayBuffer;
import com.inet.pdfview.data.IDataBuffer;
import com.inet.pdfview.decrypt.PDFDecrypter;
import com.inet.pdfview.error.PDFParseException;
import com.inet.pdfview.font.cidcff.FontDict;
import com.inet.pdfview.font.cidcff.FontDictSelector;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An embedded CFF font (/FontFile3 with /Type1C, /CIDFontType0C, or /OpenType with a 'CFF ' table): the header, the
 * INDEXes, the Top and Private DICTs, the charset and the encoding, and the Type 2 charstrings that become the
 * outlines. A CID-keyed font has a Private DICT per font DICT of its FDArray, chosen for each glyph by its FDSelect.
 */
public class Type1CFont extends OutlineFont {

    /** The standard strings of CFF by SID */
    private static final String[]      STANDARD_STRINGS;

    /** The glyph names of the expert encoding by code, "." for none */
    private static final String[]      EXPERT_ENCODING;

    static {
        List<String[]> lines = FontSupport.readResource( "cff.txt" );
        // The first entry of each line is dropped, so index 0 of each array is SID 0 or code 0.
        STANDARD_STRINGS = Arrays.copyOfRange( lines.get( 0 ), 1, lines.get( 0 ).length );
        EXPERT_ENCODING = Arrays.copyOfRange( lines.get( 1 ), 1, lines.get( 1 ).length );
    }

    /** The glyph index of each code by the font's own encoding; null for a CID font, whose codes are CIDs */
    protected int[]                    encoding;

    /** The SID (name-keyed font) or the CID (CID-keyed font) of each glyph index, by the charset */
    protected int[]                    glyphnames;

    private final byte[]               data;

    /** The INDEXes read so far, by their offset: the offsets of their elements and of their end */
    private final Map<Integer, int[]>  indexes    = new HashMap<>();

    private final Map<String, Integer> glyphByName = new HashMap<>();

    /** The glyph index of each SID or CID, made at the first use */
    private Map<Integer, Integer>      glyphById;

    private int                        charStrings;

    /** The place and bias of the global subroutines */
    private final FontDict             globalSubrs = new FontDict();

    private FontDict[]                 fontDicts  = { new FontDict() };

    private FontDictSelector           fontDictSelector;

    private boolean                    cidKeyed;

    private boolean                    hasPdfEncoding;

    /** The FontMatrix of each font DICT: that of the Top DICT, times that of the font DICT of a CID-keyed font */
    private AffineTransform[]          fontMatrices;

    /**
     * Creates an embedded CFF font from the /FontFile3 of its descriptor.
     *
     * @param baseFont the /BaseFont name
     * @param fontObj the font dictionary
     * @param descriptor the font descriptor with the /FontFile3
     * @param encoding the name of the /Encoding, can be null
     * @param decrypter the decrypter of the file, can be null
     * @param toUnicode the ToUnicode map, can be null
     * @throws PDFParseException if the font dictionary or the font file can't be read
     */
    public Type1CFont( String baseFont, PDFObject fontObj, PDFFontDescriptor descriptor, String encoding,
                       PDFDecrypter decrypter, PDFFontToUnicodeMap toUnicode ) throws PDFParseException {
        this( baseFont, fontObj, descriptor, encoding, toUnicode,
              ArrayBuffer.wrap( descriptor.getFontFile3().getStream( null, decrypter, false ) ) );
    }

    /**
     * Creates a CFF font from its data.
     *
     * @param baseFont the /BaseFont name
     * @param fontObj the font dictionary
     * @param descriptor the font descriptor, can be null
     * @param encoding the name of the /Encoding, can be null
     * @param toUnicode the ToUnicode map, can be null
     * @param file the CFF data
     * @throws PDFParseException if the font dictionary can't be read
     */
    public Type1CFont( String baseFont, PDFObject fontObj, PDFFontDescriptor descriptor, String encoding,
                       PDFFontToUnicodeMap toUnicode, IDataBuffer file ) throws PDFParseException {
        super( baseFont, fontObj, descriptor, encoding );
        setUnicodeMapping( toUnicode );
        // Reads the whole buffer from position 0 up to its limit.
        IDataBuffer buf = file.duplicate().rewind();
        byte[] bytes = new byte[buf.limit()];
        buf.get( bytes );
        data = getCFFTable( bytes );
        boolean standardEncoding = false;
        try {
            standardEncoding = readFont();
        } catch( RuntimeException ex ) {
            PDFParser.LOGGER.warn( "CFF font " + baseFont + " can't be read: " + ex );
            // An empty charset makes getGlyphPath, and so every outline look-up, return null for a
            // font that failed to read.
            glyphnames = new int[0];
        }
        PDFObject encodingObj = fontObj.getDictRef( "Encoding" );
        PDFObject subtype = fontObj.getDictRef( "Subtype" );
        hasPdfEncoding = encodingObj != null;
        // && binds tighter than ||: /Encoding present, or the standard built-in encoding outside a
        // CIDFontType0.
        if( hasPdfEncoding || standardEncoding && (subtype == null || !"CIDFontType0".equals( subtype.getStringValue() )) ) {
            setEncoding( new PDFFontEncoding( baseFont, encodingObj ) );
        }
    }

    /**
     * Returns the CFF data of a font file: the file itself, or the 'CFF ' table of an OpenType font.
     */
    private static byte[] getCFFTable( byte[] file ) {
        // OpenType: numTables at byte 4, then 16-byte table records from byte 12 with tag,
        // checksum, offset and length. Without a 'CFF ' table the whole file is used.
        if( file.length > 12 && new String( file, 0, 4, StandardCharsets.ISO_8859_1 ).equals( "OTTO" ) ) {
            ByteBuffer otf = ByteBuffer.wrap( file );
            for( int i = 0, p = 12; i < otf.getShort( 4 ); i++, p += 16 ) {
                if( otf.getInt( p ) == 0x43464620 ) { // 'CFF '
                    return Arrays.copyOfRange( file, otf.getInt( p + 8 ), otf.getInt( p + 8 ) + otf.getInt( p + 12 ) );
                }
            }
        }
        return file;
    }

    /**
     * Reads the INDEXes, DICTs, charset and encoding of the first font of the CFF data.
     *
     * @return true if the font uses the standard encoding
     */
    private boolean readFont() {
        // Byte 2 of the header is its size, where the Name INDEX starts; the Top DICT INDEX
        // follows it. Only the first font of the set is read.
        int[] topDicts = getIndex( getIndexEnd( data[2] & 0xFF ) ); // after the header and the Name INDEX
        // The end of the Top DICT INDEX is the String INDEX, followed by the global subroutines
        // INDEX.
        int stringIndex = topDicts[topDicts.length - 1];
        globalSubrs.setSubrOffset( getIndexEnd( stringIndex ) );
        // getIndex gives count + 1 offsets, so this passes the number of global subroutines.
        globalSubrs.setSubrBias( getIndex( globalSubrs.getSubrOffset() ).length - 1 );
        Map<Integer, double[]> top = readDict( topDicts[0], topDicts[1] );
        // Operator 17 is CharStrings; a Top DICT without it throws here, and the constructor
        // catches it.
        charStrings = (int)top.get( 17 )[0];
        int glyphCount = getIndex( charStrings ).length - 1;
        AffineTransform topMatrix = top.containsKey( 1207 ) ? new AffineTransform( top.get( 1207 ) )
                        : new AffineTransform( 0.001, 0, 0, 0.001, 0, 0 );
        // 1230 is ROS (12 30); 1236 and 1237 below are FDArray and FDSelect.
        cidKeyed = top.containsKey( 1230 );
        if( cidKeyed ) {
            int[] fdArray = getIndex( (int)top.get( 1236 )[0] );
            fontDicts = new FontDict[fdArray.length - 1];
            fontMatrices = new AffineTransform[fontDicts.length];
            for( int i = 0; i < fontDicts.length; i++ ) {
                Map<Integer, double[]> fontDict = readDict( fdArray[i], fdArray[i + 1] );
                fontDicts[i] = readFontDict( fontDict );
                double[] matrix = fontDict.get( 1207 );
                // without a FontMatrix in the Top DICT, that of the font DICT replaces the default
                fontMatrices[i] = new AffineTransform( top.containsKey( 1207 ) || matrix == null ? topMatrix : new AffineTransform() );
                if( matrix != null ) {
                    fontMatrices[i].concatenate( new AffineTransform( matrix ) );
                }
            }
            fontDictSelector = readFontDictSelector( (int)top.get( 1237 )[0], glyphCount );
        } else {
            fontDicts[0] = readFontDict( top );
            fontMatrices = new AffineTransform[] { topMatrix };
        }
        // Operator 15 is charset; offsets 0 to 2 are the predefined charsets.
        glyphnames = readCharset( top.containsKey( 15 ) ? (int)top.get( 15 )[0] : 0, glyphCount );
        if( cidKeyed ) {
            // A CID-keyed font gets no name map and no encoding; its codes are CIDs.
            return false;
        }
        // Counting down lets the lowest glyph index win for a name used twice.
        for( int gid = glyphCount - 1; gid >= 0; gid-- ) {
            String name = getString( glyphnames[gid], stringIndex );
            if( name != null ) {
                glyphByName.put( name, gid );
            }
        }
        // Operator 16 is Encoding; 0 is the standard and 1 the expert encoding, any other value an
        // offset.
        int offset = top.containsKey( 16 ) ? (int)top.get( 16 )[0] : 0;
        encoding = new int[256];
        if( offset <= 1 ) {
            for( int code = 0; code < 256; code++ ) {
                String name = offset == 0 ? Type1Font.getStandardName( code ) : EXPERT_ENCODING[code];
                // Names the font lacks map to glyph 0, which getOutline treats as no glyph.
                encoding[code] = glyphByName.getOrDefault( name, 0 );
            }
            return offset == 0;
        }
        int format = data[offset] & 0xFF;
        int count = data[offset + 1] & 0xFF;
        int p = offset + 2;
        // The high bit only flags supplements. Format 0 lists one code per glyph from glyph 1 on;
        // format 1 has ranges of a first code and a count of further codes.
        if( (format & 0x7F) == 0 ) {
            for( int gid = 1; gid <= count; gid++ ) {
                encoding[data[p++] & 0xFF] = gid;
            }
        } else {
            for( int i = 0, gid = 1; i < count; i++, p += 2 ) {
                // The range (65, 2) gives codes 65, 66 and 67 the next three glyph indexes; codes
                // stop at 255.
                for( int code = data[p] & 0xFF, last = Math.min( code + (data[p + 1] & 0xFF), 255 ); code <= last; code++ ) {
                    encoding[code] = gid++;
                }
            }
        }
        if( (format & 0x80) != 0 ) { // supplements: code and SID
            // A count byte, then three bytes per supplement: a code and the SID of its glyph name.
            for( int i = data[p++] & 0xFF; i > 0; i--, p += 3 ) {
                encoding[data[p] & 0xFF] = glyphByName.getOrDefault( getString( getCard16( p + 1 ), stringIndex ), 0 );
            }
        }
        return false;
    }

    /**
     * Reads the Private DICT of a Top DICT or a font DICT of the FDArray: its place, its local subroutines and their
     * bias.
     */
    private FontDict readFontDict( Map<Integer, double[]> dict ) {
        FontDict fontDict = new FontDict();
        // Private is size then offset; the Subrs offset (operator 19) counts from the start of the
        // Private DICT.
        double[] priv = dict.get( 18 );
        if( priv != null ) {
            int base = (int)priv[1];
            fontDict.setSizeOfPrivateDict( (int)priv[0] );
            fontDict.setLocationOfPrivateDict( base );
            double[] subrs = readDict( base, base + (int)priv[0] ).get( 19 );
            if( subrs != null ) {
                fontDict.setSubrOffset( base + (int)subrs[0] );
                fontDict.setSubrBias( getIndex( base + (int)subrs[0] ).length - 1 );
            }
        }
        return fontDict;
    }

    /**
     * Reads the FDSelect (format 0 or 3) of a CID-keyed font.
     */
    private FontDictSelector readFontDictSelector( int offset, int glyphCount ) {
        FontDictSelector selector = new FontDictSelector( glyphCount );
        // Format 0 has one font DICT byte per glyph. Format 3 has a range count, then ranges of a
        // first glyph (2 bytes) and a font DICT (1 byte).
        if( data[offset] == 0 ) {
            for( int gid = 0; gid < glyphCount; gid++ ) {
                selector.setFontDict( gid, data[offset + 1 + gid] & 0xFF );
            }
        } else {
            int p = offset + 3;
            for( int i = getCard16( offset + 1 ); i > 0; i--, p += 3 ) {
                // A range ends at the first glyph of the next range, or of the sentinel after the
                // last one, capped at glyphCount.
                selector.setFontDict( getCard16( p ), Math.min( getCard16( p + 3 ), glyphCount ), data[p + 2] & 0xFF );
            }
        }
        return selector;
    }

    /**
     * Reads the charset: the SID or CID of each glyph. The predefined charsets 1 and 2 (expert) are not read.
     */
    private int[] readCharset( int offset, int glyphCount ) {
        int[] ids = new int[glyphCount];
        if( offset <= 2 ) {
            // The identity mapping is right for ISOAdobe, where glyph i has SID i.
            Arrays.setAll( ids, gid -> gid );
            return ids;
        }
        int format = data[offset] & 0xFF;
        int p = offset + 1;
        // Glyph 0 is .notdef and is not in the charset; its id stays 0.
        for( int gid = 1; gid < glyphCount; ) {
            int first = getCard16( p );
            if( format == 0 ) {
                ids[gid++] = first;
                p += 2;
                continue;
            }
            // Format 1 counts the further ids in one byte and format 2 in two; a range covers left
            // + 1 glyphs.
            int left = format == 1 ? data[p + 2] & 0xFF : getCard16( p + 2 );
            p += format == 1 ? 3 : 4;
            for( int i = 0; i <= left && gid < glyphCount; i++ ) {
                ids[gid++] = first + i;
            }
        }
        return ids;
    }

    /**
     * Returns a string by its SID: a standard string or one of the String INDEX.
     */
    private String getString( int sid, int stringIndex ) {
        if( sid < STANDARD_STRINGS.length ) {
            return STANDARD_STRINGS[sid];
        }
        int[] strings = getIndex( stringIndex );
        int i = sid - STANDARD_STRINGS.length;
        // An SID past the String INDEX gives null, so that glyph gets no name.
        return i + 1 < strings.length ? new String( data, strings[i], strings[i + 1] - strings[i], StandardCharsets.ISO_8859_1 ) : null;
    }

    /**
     * Returns an INDEX: the offsets of its elements in the data and, last, the offset of its end.
     *
     * @param offset the offset of the INDEX
     * @return count + 1 offsets
     */
    private int[] getIndex( int offset ) {
        // Cached by offset, since INDEXes such as the String INDEX and the subroutines are read
        // again and again.
        return indexes.computeIfAbsent( offset, start -> {
            int count = getCard16( start );
            if( count == 0 ) {
                // An empty INDEX is only its two-byte count, so it ends at start + 2.
                return new int[] { start + 2 };
            }
            int offSize = data[start + 2];
            // Offsets are 1-based from the byte before the data: start 100, count 2, offSize 1
            // puts the offsets at 103 to 105 and the first element at 105 + 1 = 106.
            int base = start + 2 + (count + 1) * offSize;
            int[] offsets = new int[count + 1];
            for( int i = 0; i <= count; i++ ) {
                int value = 0;
                for( int b = 0, p = start + 3 + i * offSize; b < offSize; b++ ) {
                    value = value << 8 | (data[p + b] & 0xFF);
                }
                offsets[i] = base + value;
            }
            return offsets;
        } );
    }

    /**
     * Returns the offset after an INDEX.
     */
    private int getIndexEnd( int offset ) {
        int[] offsets = getIndex( offset );
        return offsets[offsets.length - 1];
    }

    private int getCard16( int p ) {
        return (data[p] & 0xFF) << 8 | (data[p + 1] & 0xFF);
    }

    /**
     * Reads a DICT: the operands of each operator, by the operator (escaped operators 12 x as 1200 + x).
     */
    private Map<Integer, double[]> readDict( int start, int end ) {
        Map<Integer, double[]> dict = new HashMap<>();
        // 48 is the operand limit of a DICT; more operands throw, and the constructor catches it.
        double[] operands = new double[48];
        int count = 0;
        for( int p = start; p < end; ) {
            int b = data[p++] & 0xFF;
            if( b <= 21 ) {
                int op = b == 12 ? 1200 + (data[p++] & 0xFF) : b;
                // Each operator gets its own copy of its operands; an operator that appears again
                // replaces the earlier one.
                dict.put( op, Arrays.copyOf( operands, count ) );
                count = 0;
            } else if( b == 30 ) {
                // Nibbles 0 to 9 are digits; a to e are '.', 'E', 'E-', reserved and '-'; f ends
                // the number. Bytes E2 A2 5F read -2.25.
                StringBuilder real = new StringBuilder();
                for( boolean more = true; more; p++ ) {
                    for( int nibble : new int[] { (data[p] & 0xFF) >> 4, data[p] & 0xF } ) {
                        if( nibble == 0xF ) {
                            more = false;
                            break;
                        }
                        real.append( nibble <= 9 ? String.valueOf( nibble ) : new String[] { ".", "E", "E-", "", "-" }[nibble - 10] );
                    }
                }
                operands[count++] = Double.parseDouble( real.toString() );
            } else if( b == 28 ) {
                // 28 is a signed 16-bit operand; 29 a 32-bit one, which the int shift keeps
                // signed.
                operands[count++] = (short)getCard16( p );
                p += 2;
            } else if( b == 29 ) {
                operands[count++] = getCard16( p ) << 16 | getCard16( p + 2 );
                p += 4;
            } else {
                // 32 to 246 give -107 to 107; 247 to 250 give 108 to 1131 (247 0 is 108); 251 to
                // 254 give -108 to -1131.
                operands[count++] = b <= 246 ? b - 139
                                : b <= 250 ? ((b - 247) << 8) + (data[p++] & 0xFF) + 108 : -((b - 251) << 8) - (data[p++] & 0xFF) - 108;
            }
        }
        return dict;
    }

    /**
     * @return true if the font is CID-keyed (its Top DICT has a ROS)
     */
    public boolean isCIDType1C() {
        return cidKeyed;
    }

    /**
     * Returns the outline of a glyph in text space.
     *
     * @param glyph the glyph index
     * @return the outline, null if the font has no such glyph
     */
    public GeneralPath readGlyph( int glyph ) {
        GeneralPath path = getGlyphPath( glyph, false );
        if( path != null ) {
            // The matrix of the glyph's own font DICT maps glyph space to text space; with the
            // default, 1000 units become 1.
            path.transform( fontMatrices[getFontDictId( glyph )] );
        }
        return path;
    }

    /**
     * Returns the index of the font DICT of a glyph: by the FDSelect of a CID-keyed font, else 0.
     */
    private int getFontDictId( int glyph ) {
        return fontDictSelector != null ? fontDictSelector.getFontDictId( glyph ) : 0;
    }

    @Override
    protected GeneralPath getOutline( String name, float dx ) {
        Integer glyph = glyphByName.get( name );
        return glyph == null ? null : readGlyph( glyph );
    }

    @Override
    protected GeneralPath getOutline( char code, float dx ) {
        if( encoding == null ) {
            // Built once from the charset; counting down lets the lowest glyph index win for a CID
            // used twice.
            if( glyphById == null ) {
                Map<Integer, Integer> glyphs = new HashMap<>();
                for( int glyph = glyphnames.length - 1; glyph >= 0; glyph-- ) {
                    glyphs.put( glyphnames[glyph], glyph );
                }
                glyphById = glyphs;
            }
            Integer glyph = glyphById.get( (int)code );
            return glyph == null ? null : readGlyph( glyph );
        }
        // A PDF /Encoding is looked up by glyph name first; otherwise, or if the name is missing,
        // the built-in encoding is used for codes below 256.
        Integer glyph = hasPdfEncoding ? glyphByName.get( getEncoding().getName( code ) ) : null;
        if( glyph == null && code < 256 ) {
            glyph = encoding[code];
        }
        return glyph != null && glyph > 0 ? readGlyph( glyph ) : null;
    }

    /**
     * Runs the charstring of a glyph.
     *
     * @param glyph the glyph index
     * @param component true for a part of an accented glyph, which can't be an accented glyph itself
     * @return the outline in glyph space, null if the font has no such glyph
     */
    private GeneralPath getGlyphPath( int glyph, boolean component ) {
        // After a failed read the charset is empty, so every glyph gives null.
        if( glyph < 0 || glyph >= glyphnames.length ) {
            return null;
        }
        CharString cs = new CharString( fontDicts[getFontDictId( glyph )], component );
        try {
            int[] offsets = getIndex( charStrings );
            // A broken charstring is only logged; what it drew before the error is kept.
            cs.run( offsets[glyph], offsets[glyph + 1], 0 );
        } catch( RuntimeException ex ) {
            PDFParser.LOGGER.warn( "Glyph " + glyph + " of CFF font " + getBaseFont() + " can't be read: " + ex );
        }
        return cs.path;
    }

    /**
     * The state of a Type 2 charstring run: the argument stack, the current point and the stem count.
     */
    private class CharString extends CharStringPath {

        /**
         * 48 is the argument stack limit of Type 2 charstrings.
         */
        private final double[]    stack = new double[48];

        private final FontDict    fontDict;

        private int               sp;

        private int               stems;

        private boolean           widthRead;

        private boolean           done;

        /** true for a part of an accented glyph */
        private final boolean     component;

        CharString( FontDict fontDict, boolean component ) {
            this.fontDict = fontDict;
            this.component = component;
        }

        /**
         * Interprets a charstring or a subroutine until its end, return or endchar.
         *
         * @param start the offset of the first byte
         * @param end the offset after the last byte
         * @param depth the subroutine nesting depth
         */
        private void run( int start, int end, int depth ) {
            for( int i = start; i < end && !done; ) {
                int v = data[i++] & 0xFF;
                if( v >= 32 || v == 28 ) {
                    if( v == 28 ) {
                        stack[sp++] = (short)getCard16( i );
                        i += 2;
                    } else if( v <= 246 ) {
                        stack[sp++] = v - 139;
                    } else if( v <= 250 ) {
                        stack[sp++] = ((v - 247) << 8) + (data[i++] & 0xFF) + 108;
                    } else if( v <= 254 ) {
                        stack[sp++] = -((v - 251) << 8) - (data[i++] & 0xFF) - 108;
                    } else {
                        // 255 is a 16.16 fixed number: 0x00018000 is 1.5.
                        stack[sp++] = (getCard16( i ) << 16 | getCard16( i + 2 )) / 65536.0;
                        i += 4;
                    }
                    continue;
                }
                if( v == 12 ) {
                    // Escaped operators 12 x become 32 + x, past the one-byte operators 0 to 31:
                    // flex (12 35) is 67.
                    v = 32 + (data[i++] & 0xFF);
                }
                int a = 0; // the first argument, after a width
                switch( v ) {
                    case 1: // hstem
                    case 3: // vstem
                    case 18: // hstemhm
                    case 23: // vstemhm
                        // Stems take pairs of arguments, so an odd count holds a width first; the
                        // stem count sets the length of the hint masks.
                        a = width( sp % 2 );
                        stems += sp / 2;
                        break;
                    case 19: // hintmask
                    case 20: // cntrmask
                        a = width( sp % 2 );
                        stems += sp / 2;
                        // The mask has one bit per stem, rounded up to bytes: 9 stems take 2
                        // bytes. Arguments just before the mask are implicit vstems and count as
                        // well.
                        i += (stems + 7) / 8;
                        break;
                    case 21: // rmoveto
                        // rmoveto takes two arguments, and the move to x or y one, so one extra
                        // argument is the width.
                        a = width( sp > 2 ? 1 : 0 );
                        moveTo( stack[a], stack[a + 1] );
                        break;
                    case 22: // hmoveto
                        a = width( sp > 1 ? 1 : 0 );
                        moveTo( stack[a], 0 );
                        break;
                    case 4: // vmoveto
                        a = width( sp > 1 ? 1 : 0 );
                        moveTo( 0, stack[a] );
                        break;
                    case 5: // rlineto
                        for( ; a + 1 < sp; a += 2 ) {
                            lineTo( stack[a], stack[a + 1] );
                        }
                        break;
                    case 6: // hlineto
                    case 7: // vlineto
                        for( boolean horizontal = v == 6; a < sp; a++, horizontal = !horizontal ) {
                            lineTo( horizontal ? stack[a] : 0, horizontal ? 0 : stack[a] );
                        }
                        break;
                    case 8: // rrcurveto
                    case 24: // rcurveline
                        // rcurveline draws the curves of six arguments, then a line for the two
                        // that are left.
                        for( ; a + 5 < sp; a += 6 ) {
                            curveTo( a );
                        }
                        if( a + 1 < sp ) {
                            lineTo( stack[a], stack[a + 1] );
                        }
                        break;
                    case 25: // rlinecurve
                        // rlinecurve draws lines until six arguments are left for the closing
                        // curve.
                        for( ; a + 7 < sp; a += 2 ) {
                            lineTo( stack[a], stack[a + 1] );
                        }
                        curveTo( a );
                        break;
                    case 26: // vvcurveto
                    case 27: // hhcurveto
                        // An odd count puts a first extra delta (dx1 for vvcurveto, dy1 for
                        // hhcurveto) into the first curve only.
                        double d1 = sp % 2 == 1 ? stack[a++] : 0;
                        for( ; a + 3 < sp; a += 4, d1 = 0 ) {
                            if( v == 26 ) {
                                curveTo( d1, stack[a], stack[a + 1], stack[a + 2], 0, stack[a + 3] );
                            } else {
                                curveTo( stack[a], d1, stack[a + 1], stack[a + 2], stack[a + 3], 0 );
                            }
                        }
                        break;
                    case 30: // vhcurveto
                    case 31: // hvcurveto
                        for( boolean horizontal = v == 31; a + 3 < sp; a += 4, horizontal = !horizontal ) {
                            // The fifth argument is used only when exactly five are left, that is
                            // by the last curve.
                            double last = sp - a == 5 ? stack[a + 4] : 0;
                            if( horizontal ) {
                                curveTo( stack[a], 0, stack[a + 1], stack[a + 2], last, stack[a + 3] );
                            } else {
                                curveTo( 0, stack[a], stack[a + 1], stack[a + 2], stack[a + 3], last );
                            }
                        }
                        break;
                    case 10: // callsubr
                    case 29: // callgsubr
                        FontDict dict = v == 10 ? fontDict : globalSubrs;
                        // The subroutine number is popped and biased; an invalid number or a
                        // nesting over 10 skips the call.
                        int subr = dict.getSubrIndex( (int)stack[--sp] );
                        int[] subrs = dict.getSubrOffset() > 0 ? getIndex( dict.getSubrOffset() ) : new int[0];
                        if( subr >= 0 && subr + 1 < subrs.length && depth < 10 ) {
                            run( subrs[subr], subrs[subr + 1], depth + 1 );
                        }
                        // continue skips the stack clearing, so arguments pushed before the call
                        // stay for the subroutine and after its return.
                        continue;
                    case 11: // return
                        return;
                    case 14: // endchar
                        // endchar takes 0 or 4 arguments; 1 or 5 means a width first. Four
                        // arguments form an accented glyph, never read inside a component, so it
                        // can't recurse.
                        a = width( sp == 1 || sp == 5 ? 1 : 0 );
                        if( sp - a == 4 && !component ) {
                            seac( a );
                        }
                        closePath();
                        // done ends the loop of every nesting level, not only the current one.
                        done = true;
                        break;
                    case 32 + 35: // flex
                        curveTo( a );
                        curveTo( a + 6 );
                        break;
                    case 32 + 34: // hflex
                        curveTo( stack[0], 0, stack[1], stack[2], stack[3], 0 );
                        curveTo( stack[4], 0, stack[5], -stack[2], stack[6], 0 );
                        break;
                    case 32 + 36: // hflex1
                        curveTo( stack[0], stack[1], stack[2], stack[3], stack[4], 0 );
                        // The last dy brings the second curve back to the starting y.
                        curveTo( stack[5], 0, stack[6], stack[7], stack[8], -(stack[1] + stack[3] + stack[7]) );
                        break;
                    case 32 + 37: // flex1
                        double dx = stack[0] + stack[2] + stack[4] + stack[6] + stack[8];
                        double dy = stack[1] + stack[3] + stack[5] + stack[7] + stack[9];
                        curveTo( stack[0], stack[1], stack[2], stack[3], stack[4], stack[5] );
                        // The axis with the larger total delta takes the last argument; the other
                        // axis returns to the start.
                        boolean horizontal = Math.abs( dx ) > Math.abs( dy );
                        curveTo( stack[6], stack[7], stack[8], stack[9], horizontal ? stack[10] : -dx, horizontal ? -dy : stack[10] );
                        break;
                    default: // arithmetic and storage operators are not supported
                }
                // Every operator but the subroutine calls clears the stack, also the unsupported
                // ones.
                sp = 0;
            }
        }

        /**
         * Marks the width as read: at the first stack-clearing operator an extra first argument is the width.
         *
         * @param extra 1 if the operator has an extra argument
         * @return the index of the first argument after the width
         */
        private int width( int extra ) {
            // Only the first stack-clearing operator can carry a width.
            if( widthRead ) {
                return 0;
            }
            widthRead = true;
            return extra;
        }

        /**
         * endchar with four arguments: a base and an accent glyph of the standard encoding, the accent moved by
         * adx and ady.
         */
        private void seac( int a ) {
            Integer base = glyphByName.get( Type1Font.getStandardName( (int)stack[a + 2] ) );
            Integer accent = glyphByName.get( Type1Font.getStandardName( (int)stack[a + 3] ) );
            if( base != null ) {
                path.append( getGlyphPath( base, true ), false );
            }
            if( accent != null ) {
                GeneralPath accentPath = getGlyphPath( accent, true );
                // The base glyph stays at the origin; only the accent moves by adx and ady.
                accentPath.transform( AffineTransform.getTranslateInstance( stack[a], stack[a + 1] ) );
                path.append( accentPath, false );
            }
        }

        /**
         * A curve with the six arguments from an index of the stack.
         */
        private void curveTo( int a ) {
            curveTo( stack[a], stack[a + 1], stack[a + 2], stack[a + 3], stack[a + 4], stack[a + 5] );
        }
    }
}
