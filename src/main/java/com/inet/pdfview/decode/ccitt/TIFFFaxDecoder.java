package com.inet.pdfview.decode.ccitt;

import com.inet.pdfview.error.PDFParseException;

import java.util.Arrays;

/**
 * Decoder for CCITT fax data: group 3 one-dimensional (modified Huffman, ITU-T T.4), group 3 two-dimensional (T.4,
 * K &gt; 0) and group 4 (ITU-T T.6). The rows are written as packed 1-bit rows, the first pixel in the highest bit of a
 * byte, 1 for black.
 */
public class TIFFFaxDecoder {

    /** The codes of the white runs 0 to 63, then the make-up codes of 64 to 1728, space separated. */
    private static final String WHITE_CODES = "00110101 000111 0111 1000 1011 1100 1110 1111 10011 10100 00111 01000 001000 "
        + "000011 110100 110101 101010 101011 0100111 0001100 0001000 0010111 0000011 0000100 0101000 0101011 0010011 "
        + "0100100 0011000 00000010 00000011 00011010 00011011 00010010 00010011 00010100 00010101 00010110 00010111 "
        + "00101000 00101001 00101010 00101011 00101100 00101101 00000100 00000101 00001010 00001011 01010010 01010011 "
        + "01010100 01010101 00100100 00100101 01011000 01011001 01011010 01011011 01001010 01001011 00110010 00110011 "
        + "00110100 11011 10010 010111 0110111 00110110 00110111 01100100 01100101 01101000 01100111 011001100 011001101 "
        + "011010010 011010011 011010100 011010101 011010110 011010111 011011000 011011001 011011010 011011011 010011000 "
        + "010011001 010011010 011000 010011011";

    /** The codes of the black runs 0 to 63, then the make-up codes of 64 to 1728. */
    private static final String BLACK_CODES = "0000110111 010 11 10 011 0011 0010 00011 000101 000100 0000100 0000101 "
        + "0000111 00000100 00000111 000011000 0000010111 0000011000 0000001000 00001100111 00001101000 00001101100 "
        + "00000110111 00000101000 00000010111 00000011000 000011001010 000011001011 000011001100 000011001101 "
        + "000001101000 000001101001 000001101010 000001101011 000011010010 000011010011 000011010100 000011010101 "
        + "000011010110 000011010111 000001101100 000001101101 000011011010 000011011011 000001010100 000001010101 "
        + "000001010110 000001010111 000001100100 000001100101 000001010010 000001010011 000000100100 000000110111 "
        + "000000111000 000000100111 000000101000 000001011000 000001011001 000000101011 000000101100 000001011010 "
        + "000001100110 000001100111 0000001111 000011001000 000011001001 000001011011 000000110011 000000110100 "
        + "000000110101 0000001101100 0000001101101 0000001001010 0000001001011 0000001001100 0000001001101 "
        + "0000001110010 0000001110011 0000001110100 0000001110101 0000001110110 0000001110111 0000001010010 "
        + "0000001010011 0000001010100 0000001010101 0000001011010 0000001011011 0000001100100 0000001100101";

    /** The make-up codes of 1792 to 2560 that both colours share. */
    private static final String EXTENDED_MAKEUP_CODES = " 00000001000 00000001100 00000001101 000000010010 000000010011 "
        + "000000010100 000000010101 000000010110 000000010111 000000011100 000000011101 000000011110 000000011111";

    /** The two-dimensional mode codes: vertical -3 to 3 (values 0 to 6), pass (7) and horizontal (8). */
    private static final String MODE_CODES = "0000010 000010 010 1 011 000011 0000011 0001 001";

    private static final int PASS = 7, HORIZONTAL = 8;

    /**
     * The leading space of EXTENDED_MAKEUP_CODES separates it from the last code of the colour's
     * list, so the extended values continue right after that colour's make-up codes.
     */
    private static final int[] WHITE = tree( WHITE_CODES + EXTENDED_MAKEUP_CODES );

    private static final int[] BLACK = tree( BLACK_CODES + EXTENDED_MAKEUP_CODES );

    private static final int[] MODES = tree( MODE_CODES );

    private final int fillOrder;

    private final int width;

    private byte[] data;

    /**
     * A bit index into data; it is a long so that 8 × the data length can't overflow.
     */
    private long bitPos;

    /**
     * The number of bits in data; bits at or behind it read as 0.
     */
    private long limit;

    /** The changing elements of the reference row and of the current row, each followed by 3 times the width. */
    private int[] ref, cur;

    /**
     * The number of changing elements stored in cur for the row being decoded.
     */
    private int count;

    /**
     * Set by the first EOL. From then on, aligned rows also look for EOLs before aligning.
     */
    private boolean eolSeen;

    /**
     * Creates a decoder.
     *
     * @param fillOrder the bit order of the compressed data: 1 = highest bit first, 2 = lowest bit first (TIFF FillOrder)
     * @param width the number of pixels in a row
     * @param height the number of rows of the image (the decode methods receive the rows to decode)
     */
    public TIFFFaxDecoder( int fillOrder, int width, int height ) {
        this.fillOrder = fillOrder;
        this.width = width;
    }

    /**
     * Decodes group 3 data with two-dimensional coding (K &gt; 0): every row starts with an optional EOL and a tag bit
     * that tells whether it is coded one- (1) or two-dimensionally (0).
     *
     * @param buffer receives the rows, (startX + width + 7) / 8 bytes each; must be zero
     * @param compData the compressed data
     * @param startX the pixel offset of the decoded pixels in each row of the buffer
     * @param height the number of rows to decode
     * @param tiffT4Options the TIFF T4Options; bit 2 (value 4): the rows start on byte boundaries
     * @throws PDFParseException if the data holds an invalid code
     */
    public void decode2D( byte[] buffer, byte[] compData, int startX, int height, long tiffT4Options ) throws PDFParseException {
        // Any positive K behaves the same here, so 1 stands for all of them.
        decode( buffer, compData, startX, height, 1, ( tiffT4Options & 4 ) != 0 );
    }

    /**
     * Decodes group 4 data (ITU-T T.6).
     *
     * @param buffer receives the rows, (startX + width + 7) / 8 bytes each; must be zero
     * @param compData the compressed data
     * @param startX the pixel offset of the decoded pixels in each row of the buffer
     * @param height the number of rows to decode
     * @param tiffT6Options the TIFF T6Options; uncompressed mode (bit 1) is not supported, so none is read
     * @param encodedByteAlign true if every row starts on a byte boundary
     * @throws PDFParseException if the data holds an invalid code
     */
    public void decodeT6( byte[] buffer, byte[] compData, int startX, int height, long tiffT6Options, boolean encodedByteAlign ) throws PDFParseException {
        // -1 selects group 4: every row is two-dimensional, with no tag bits.
        decode( buffer, compData, startX, height, -1, encodedByteAlign );
    }

    private void decode( byte[] buffer, byte[] compData, int startX, int height, int k, boolean byteAlign ) throws PDFParseException {
        start( compData );
        // Bits per buffer row, rounded up to whole bytes, e.g. startX 0 and width 10 give 2 bytes
        // = 16 bits.
        long stride = ( startX + width + 7 ) / 8 * 8L;
        // When the data ends early the loop stops, and the remaining rows stay zero, that is,
        // white.
        for( int y = 0; y < height && nextRow( k, byteAlign ); y++ ) {
            fillRow( buffer, y * stride + startX );
        }
    }

    /**
     * Starts decoding new data with an all-white reference row.
     *
     * @param compData the compressed data
     */
    void start( byte[] compData ) {
        data = compData;
        limit = compData.length * 8L;
        bitPos = 0;
        // 2 × width + 8 entries: at most 2 × width + 5 changes, then the three width sentinels.
        ref = new int[2 * width + 8];
        cur = new int[ref.length];
        // cur becomes the reference of the first row. Only width values means no change, an
        // all-white row.
        Arrays.fill( cur, width );
        count = 0;
        eolSeen = false;
    }

    /**
     * Decodes the next row. The data ends at its end, at an EOFB or RTC (two EOLs), or with a row cut off by the end.
     *
     * @param k the K of the CCITTFaxDecode filter: &lt; 0 group 4, 0 group 3 one-dimensional, &gt; 0 group 3 with tag bits
     * @param byteAlign true if every row starts on a byte boundary (or its EOL ends on one)
     * @return false if the data has ended
     * @throws PDFParseException if the data holds an invalid code
     */
    boolean nextRow( int k, boolean byteAlign ) throws PDFParseException {
        // The previous row becomes the reference, and the old reference array is reused for the
        // new row.
        int[] row = ref;
        ref = cur;
        cur = row;
        count = 0;
        int eols = 0;
        // aligned rows without EOLs may start with zeros that look like an EOL ending on a byte boundary
        while( ( eolSeen || !byteAlign ) && eol( byteAlign ) ) {
            eols++;
        }
        if( byteAlign ) {
            // Rounds up to the next byte boundary, e.g. bit 13 becomes 16.
            bitPos = ( bitPos + 7 ) & ~7L;
            while( eol( false ) ) {
                eols++;
            }
        }
        // The tag bit is read only for K > 0, and 0 means two-dimensional.
        boolean twoD = k < 0 || ( k > 0 && bit() == 0 );
        // Two EOLs mark the end of the data (RTC or EOFB), as does an EOL right after a tag bit
        // for K > 0. Only zero bits left also ends it.
        if( eols > 1 || ( k > 0 && eol( false ) ) || firstOne() >= limit ) {
            return false;
        }
        try {
            if( twoD ) {
                decode2DRow();
            } else {
                // Runs alternate between white and black, starting with white; a first run of 0
                // starts the row with black.
                for( int a0 = 0, color = 0; a0 < width; color ^= 1 ) {
                    a0 += run( color );
                    addChange( a0 );
                }
            }
        } catch( PDFParseException ex ) {
            // A bad code read past the end of the data is a row cut off by the end, not an error.
            if( bitPos > limit ) {
                return false;
            }
            throw ex;
        }
        // Three sentinels let decode2DRow read ref[r + 1] and beyond without meeting stale
        // changes.
        cur[count] = cur[count + 1] = cur[count + 2] = width;
        return true;
    }

    /**
     * Decodes a two-dimensionally coded row against the reference row (T.4 4.2, T.6 2.2).
     */
    private void decode2DRow() throws PDFParseException {
        int r = 0;
        // a0 starts at -1, before the first pixel, so a change at pixel 0 can still be b1.
        for( int a0 = -1, color = 0; a0 < width; ) {
            // The search resumes one entry back, since after a vertical mode to the left, a0 can
            // lie before the previous b1.
            if( r > 0 ) {
                r--;
            }
            // Even indexes are changes to black and odd ones to white. b1 is the first change
            // right of a0 whose parity equals the current colour, that is, a change away from it.
            while( ref[r] <= a0 || ( r & 1 ) != color ) {
                r++;
            }
            int mode = code( MODES );
            if( mode == PASS ) {
                // Pass mode moves a0 to b2. The colour stays, and no change is recorded.
                a0 = ref[r + 1];
            } else if( mode == HORIZONTAL ) {
                // Horizontal mode reads two runs, first in the current colour and then in the
                // other. An a0 of -1 counts as 0.
                int a1 = Math.max( a0, 0 ) + run( color );
                addChange( a1 );
                a0 = a1 + run( color ^ 1 );
                addChange( a0 );
            } else {
                // Vertical mode puts a1 at b1 + mode - 3, e.g. mode 4 is one pixel right of b1,
                // and the colour flips.
                a0 = ref[r] + mode - 3;
                addChange( a0 );
                color ^= 1;
            }
        }
    }

    private void addChange( int pos ) throws PDFParseException {
        // Rejects changes outside the row, changes going backwards and changes past the room left
        // before the sentinels. This also stops rows that never reach the width.
        if( pos > width || ( count > 0 && pos < cur[count - 1] ) || pos < 0 || count == cur.length - 3 ) {
            throw new PDFParseException( "Invalid CCITT fax data" );
        }
        cur[count++] = pos;
    }

    /**
     * Reads a run length: make-up codes followed by one terminating code.
     */
    private int run( int color ) throws PDFParseException {
        int length = 0;
        int value;
        // Values of 64 and above are make-up codes and more codes follow; a value below 64 is the
        // terminating code.
        while( ( value = code( color == 0 ? WHITE : BLACK ) ) >= 64 ) {
            // A make-up value v adds (v - 63) × 64 pixels, e.g. 64 adds 64, 90 adds 1728 and 91
            // adds 1792.
            length += ( value - 63 ) * 64;
        }
        return length + value;
    }

    /**
     * Reads the next code of the given tree and returns its value.
     */
    private int code( int[] tree ) throws PDFParseException {
        int node = 0;
        do {
            // One bit per step. Behind the data bit() gives 0, so a cut-off code fails or ends at
            // a leaf with bitPos past limit.
            node = tree[node + bit()];
            if( node == 0 ) {
                throw new PDFParseException( "Invalid CCITT fax code" );
            }
        } while( node > 0 );
        // Leaves hold ~value, so ~ gives the value back, e.g. ~(-1) = 0.
        return ~node;
    }

    /**
     * Consumes an EOL (at least 11 zero bits and a one bit) if it comes next.
     *
     * @param byteAlign true if the EOL must end on a byte boundary
     * @return true if an EOL was consumed
     */
    private boolean eol( boolean byteAlign ) {
        long one = firstOne();
        // At least 11 zeros must come before the one. When aligned, the one must be the last bit
        // of a byte, e.g. bit 15.
        if( one >= limit || one - bitPos < 11 || ( byteAlign && ( one & 7 ) != 7 ) ) {
            return false;
        }
        bitPos = one + 1;
        eolSeen = true;
        return true;
    }

    private long firstOne() {
        long pos = bitPos;
        while( pos < limit && bit( pos ) == 0 ) {
            pos++;
        }
        return pos;
    }

    private int bit() {
        return bit( bitPos++ );
    }

    /**
     * Returns the bit at a position of the data, 0 behind its end.
     */
    private int bit( long pos ) {
        if( pos >= limit ) {
            return 0;
        }
        int shift = (int)( pos & 7 );
        // Fill order 2 reads the lowest bit of each byte first.
        return data[(int)( pos >> 3 )] >> ( fillOrder == 2 ? shift : 7 - shift ) & 1;
    }

    /**
     * Sets the black pixels of the current row.
     *
     * @param buffer the target
     * @param offset the bit offset of the row's first pixel in the target
     */
    void fillRow( byte[] buffer, long offset ) {
        for( int i = 0; i < count; i += 2 ) {
            for( long p = offset + cur[i]; p < offset + cur[i + 1]; p++ ) {
                // Sets the pixels from each even change up to the next change, which are the black
                // runs, highest bit first. With an odd count, the last black run ends at the width
                // sentinel.
                buffer[(int)( p >> 3 )] |= (byte)( 0x80 >> ( p & 7 ) );
            }
        }
    }

    /**
     * Builds a decoding tree from space separated codes whose values are their indexes. Each node takes two entries,
     * the child for bit 0 and for bit 1: a positive child is the index of a node, a negative one a leaf holding ~value,
     * 0 means no code.
     */
    private static int[] tree( String codes ) {
        int[] tree = new int[1024];
        // Entries 0 and 1 are the root, so every node index is positive and even.
        int free = 2;
        String[] list = codes.split( " " );
        for( int value = 0; value < list.length; value++ ) {
            int node = 0;
            String code = list[value];
            // All bits but the last create or follow inner nodes; the last bit holds the leaf.
            for( int i = 0; i < code.length() - 1; i++ ) {
                int slot = node + code.charAt( i ) - '0';
                if( tree[slot] == 0 ) {
                    tree[slot] = free;
                    free += 2;
                }
                node = tree[slot];
            }
            // ~value is negative even for value 0 (~0 = -1), so leaves differ from node indexes
            // and from the empty slot 0.
            tree[node + code.charAt( code.length() - 1 ) - '0'] = ~value;
        }
        return tree;
    }
}
