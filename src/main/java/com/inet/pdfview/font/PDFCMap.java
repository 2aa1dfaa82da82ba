package com.inet.pdfview.font;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.PDFParser;
import com.inet.pdfview.decrypt.PDFDecrypter;
import com.inet.pdfview.error.PDFParseException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The CMap of a Type0 font's /Encoding: it splits the bytes of a string into character codes by its codespace ranges
 * and maps each code to a CID. This class is the predefined Identity-H / Identity-V CMap (two-byte codes that are
 * their own CIDs) and the base of the CMaps read from a stream, which can use another CMap (usecmap) for the codes they
 * don't map themselves.
 */
public class PDFCMap {

    /**
     * Shared instance with the default two-byte codespace. Every code is its own CID, and no
     * fallback is asked.
     */
    private static final PDFCMap IDENTITY = new PDFCMap() {
        @Override
        public char map( char src ) {
            return src;
        }
    };

    /**
     * DOTALL lets a block span lines. The reluctant match ends each block at its own end marker.
     */
    private static final Pattern CODESPACE = Pattern.compile( "begincodespacerange(.*?)endcodespacerange", Pattern.DOTALL );

    private static final Pattern HEX_PAIR = Pattern.compile( "<([0-9a-fA-F\\s]*)>\\s*<([0-9a-fA-F\\s]*)>" );

    /**
     * "/Identity-H usecmap" captures "Identity-H".
     */
    private static final Pattern USECMAP = Pattern.compile( "/(\\S+)\\s+usecmap" );

    /** the deepest chain of CMaps that use other CMaps */
    private static final int MAX_DEPTH = 8;

    /** the codespace ranges: low code, high code, number of bytes */
    private final List<int[]> codespaceRanges = new ArrayList<>();

    /**
     * Fallback for the codes this map doesn't map itself. A /UseCMap entry overrides the one read
     * from the stream text.
     */
    private PDFCMap useCMap;

    /**
     * Get the CMap of a Type0 font's /Encoding.
     * @param encoding the name of a predefined CMap or a CMap stream
     * @param decrypter the decrypter of the file, null if it is not encrypted
     * @return the CMap, null if there is none or it is a predefined CMap other than Identity-H and Identity-V
     * @throws PDFParseException if the stream can't be read
     */
    public static PDFCMap getCMap( PDFObject encoding, PDFDecrypter decrypter ) throws PDFParseException {
        return getCMap( encoding, decrypter, 0 );
    }

    private static PDFCMap getCMap( PDFObject encoding, PDFDecrypter decrypter, int depth ) throws PDFParseException {
        if( encoding == null ) {
            return null;
        }
        if( encoding.getType() == PDFObject.STREAM ) {
            // Depths 0 to 8 are allowed, so a chain of more than nine stream CMaps, or any loop,
            // fails.
            if( depth > MAX_DEPTH ) {
                throw new PDFParseException( "CMaps use each other in a loop" );
            }
            PDFCMap cmap = new PDFCIDMap( encoding, decrypter );
            PDFObject use = encoding.getDictRef( "UseCMap" );
            // readHeader has already run in the constructor. Without /UseCMap the result of its
            // usecmap operator is kept.
            cmap.useCMap = use != null ? getCMap( use, decrypter, depth + 1 ) : cmap.useCMap;
            return cmap;
        }
        return getPredefined( encoding.getStringValue() );
    }

    private static PDFCMap getPredefined( String name ) {
        if( "Identity-H".equals( name ) || "Identity-V".equals( name ) ) {
            return IDENTITY;
        }
        PDFParser.LOGGER.debug( "The predefined CMap " + name + " is not supported" );
        return null;
    }

    /**
     * Create a CMap without codespace ranges; it uses two-byte codes.
     */
    PDFCMap() {
        codespaceRanges.add( new int[] { 0, 0xFFFF, 2 } );
    }

    /**
     * Read the codespace ranges and the usecmap operator of a CMap stream.
     * @param source the text of the stream
     */
    void readHeader( byte[] source ) {
        // ISO-8859-1 turns each byte into exactly one char, so no byte sequence can break the
        // matching.
        String text = new String( source, StandardCharsets.ISO_8859_1 );
        Matcher block = CODESPACE.matcher( text );
        if( block.find() ) {
            // Cleared only when a block exists. A block without a valid pair leaves no ranges, and
            // every code then has length 4.
            codespaceRanges.clear();
            do {
                Matcher range = HEX_PAIR.matcher( block.group( 1 ) );
                while( range.find() ) {
                    String low = range.group( 1 ).replaceAll( "\\s", "" );
                    String high = range.group( 2 ).replaceAll( "\\s", "" );
                    // More than eight digits would overflow an int. The byte count is (digits + 1)
                    // / 2, so "<00><80>" gives 1 and "<8140><9FFC>" gives 2.
                    if( !low.isEmpty() && low.length() <= 8 && low.length() == high.length() ) {
                        codespaceRanges.add( new int[] { Integer.parseUnsignedInt( low, 16 ), Integer.parseUnsignedInt( high, 16 ), (low.length() + 1) / 2 } );
                    }
                }
            } while( block.find() );
        }
        Matcher use = USECMAP.matcher( text );
        if( use.find() ) {
            useCMap = getPredefined( use.group( 1 ) );
        }
    }

    /**
     * Get the CID of a character code.
     * @param src the character code
     * @return the CID, 0 if the CMap does not map the code
     */
    public char map( char src ) {
        return useCMap != null ? useCMap.map( src ) : 0;
    }

    /**
     * Get the length of the character code that starts at a position of a string: the shortest codespace range that
     * the bytes match byte by byte; the shortest range of all if none matches.
     * @param bytes the bytes of the string
     * @param pos the position of the code
     * @return the number of bytes of the code, 1 to 4
     */
    public int getCodeLength( byte[] bytes, int pos ) {
        int shortest = 4;
        // Shorter lengths are tried first. With the two ranges above, 0x41 is a one-byte code. The
        // bytes 0x81 0x40 fail the one-byte range and match the two-byte one.
        for( int n = 1; n <= 4; n++ ) {
            for( int[] range : codespaceRanges ) {
                if( range[2] == n ) {
                    shortest = Math.min( shortest, n );
                    // A range that would run past the end of the bytes can't match, but it still
                    // counts for the shortest length.
                    if( pos + n <= bytes.length && matches( range, bytes, pos ) ) {
                        return n;
                    }
                }
            }
        }
        return shortest;
    }

    /**
     * Whether each byte of a code lies between the bytes of the range's low and high code at its place.
     */
    private static boolean matches( int[] range, byte[] bytes, int pos ) {
        int n = range[2];
        for( int i = 0; i < n; i++ ) {
            // Each byte is compared on its own, most significant first. For <8140><9FFC>, the
            // bytes 0x90 0x30 are rejected although 0x9030 lies between 0x8140 and 0x9FFC.
            int shift = 8 * (n - 1 - i);
            int b = bytes[pos + i] & 0xFF;
            if( b < ((range[0] >>> shift) & 0xFF) || b > ((range[1] >>> shift) & 0xFF) ) {
                return false;
            }
        }
        return true;
    }
}
