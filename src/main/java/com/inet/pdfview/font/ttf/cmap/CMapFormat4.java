package com.inet.pdfview.font.ttf.cmap;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A character to glyph mapping of the 'cmap' table in the form of format 4: segments of consecutive character codes
 * that map either by adding a delta to the code or through an array of glyph ids. Subtables of the formats 0, 6 and
 * 12 are read into this form too (format 12 for the codes up to 0xFFFE), so that every mapping is looked up and
 * written the same way.
 */
public class CMapFormat4 {

    /**
     * Format 12 stores the language as 32 bits; only its low 16 bits are kept.
     */
    private final short language;

    /** the segments, sorted by their start code */
    private final List<Segment> segments = new ArrayList<>();

    /**
     * Create an empty mapping.
     * @param language the language of the subtable, 0 if it does not depend on a language
     */
    public CMapFormat4( short language ) {
        this.language = language;
    }

    /**
     * Read a subtable of the format 0, 4, 6 or 12.
     * @param data the data of the 'cmap' table
     * @param offset the offset of the subtable in it
     * @return the mapping, or null if the subtable has another format
     */
    public static CMapFormat4 read( ByteBuffer data, int offset ) {
        int format = data.getChar( offset );
        // Format 12 has a 32-bit length before the language, so its language is at offset 8.
        // Formats 0, 4 and 6 keep it at offset 4.
        CMapFormat4 cmap = new CMapFormat4( format == 12 ? (short)data.getInt( offset + 8 ) : data.getShort( offset + 4 ) );
        switch( format ) {
            case 0:
                // Format 0: 256 one-byte glyph ids for the codes 0 to 255, starting at offset 6.
                cmap.insert( 0, glyphArray( data, offset + 6, 256, 1 ), (short)0 );
                break;
            case 6:
                // Format 6: first code at offset 6, entry count at 8, ids from 10. An entry count
                // of 0 would give a segment that ends before it starts.
                if( data.getChar( offset + 8 ) > 0 ) {
                    cmap.insert( data.getChar( offset + 6 ), glyphArray( data, offset + 10, data.getChar( offset + 8 ), 2 ), (short)0 );
                }
                break;
            case 12:
                for( int i = 0, n = data.getInt( offset + 12 ); i < n; i++ ) {
                    int group = offset + 16 + 12 * i;
                    int start = data.getInt( group );
                    // The end is read unsigned and capped at 0xFFFE, because 0xFFFF is left to the
                    // closing segment added below.
                    int end = (int)Math.min( data.getInt( group + 4 ) & 0xFFFFFFFFL, 0xFFFE );
                    // This drops groups that start above 0x7FFFFFFF (negative as int) or above the
                    // cap.
                    if( start >= 0 && start <= end ) {
                        // The delta is startGlyphId - start, cut to 16 bits; map adds it modulo
                        // 65536. Example: start 0x41, glyph 3 gives delta -62, and code 0x42 maps
                        // to 0x42 - 62 = 4.
                        cmap.insertSegment( (short)start, (short)end, (short)(data.getInt( group + 8 ) - start) );
                    }
                }
                break;
            case 4:
                // The table stores segCountX2 (twice the segment count).
                int segCount = data.getChar( offset + 6 ) / 2;
                int ends = offset + 14;
                // The 2 skips the reservedPad word after the endCode array.
                int starts = ends + 2 * segCount + 2;
                int deltas = starts + 2 * segCount;
                int rangeOffsets = deltas + 2 * segCount;
                for( int i = 0; i < segCount; i++ ) {
                    int start = data.getChar( starts + 2 * i );
                    int end = data.getChar( ends + 2 * i );
                    short delta = data.getShort( deltas + 2 * i );
                    int rangeOffset = data.getChar( rangeOffsets + 2 * i );
                    if( end < start ) {
                        continue;
                    }
                    if( rangeOffset == 0 ) {
                        cmap.insertSegment( (short)start, (short)end, delta );
                    } else {
                        // An idRangeOffset counts from the address of its own entry, not from the
                        // start of the subtable.
                        cmap.insert( start, glyphArray( data, rangeOffsets + 2 * i + rangeOffset, end - start + 1, 2 ), delta );
                    }
                }
                break;
            default:
                return null;
        }
        // A format 4 subtable brings its own 0xFFFF segment. Delta 1 maps 0xFFFF to (0xFFFF + 1) &
        // 0xFFFF = 0, the missing glyph.
        if( format != 4 ) { // the closing segment that format 4 requires
            cmap.insertSegment( (short)0xFFFF, (short)0xFFFF, (short)1 );
        }
        return cmap;
    }

    /**
     * Read glyph ids, 0 for those beyond the data.
     * @param data the data
     * @param offset the offset of the first id
     * @param count the number of ids
     * @param size the size of an id: 1 or 2 bytes
     * @return the glyph ids
     */
    private static char[] glyphArray( ByteBuffer data, int offset, int count, int size ) {
        char[] glyphs = new char[count];
        for( int i = 0; i < count; i++ ) {
            int pos = offset + size * i;
            // Ids past the buffer limit stay 0 instead of throwing. The limit is that of the whole
            // buffer, not of the subtable.
            if( pos + size <= data.limit() ) {
                glyphs[i] = size == 1 ? (char)(data.get( pos ) & 0xFF) : data.getChar( pos );
            }
        }
        return glyphs;
    }

    /**
     * Add a segment whose codes map to the glyph code + idDelta (modulo 65536).
     * @param startCode the first code of the segment (unsigned)
     * @param endCode the last code of the segment (unsigned)
     * @param idDelta the delta to add to the code
     */
    public void insertSegment( short startCode, short endCode, short idDelta ) {
        insert( new Segment( startCode & 0xFFFF, endCode & 0xFFFF, null, idDelta ) );
    }

    /**
     * Add a segment that maps through an array of glyph ids.
     * @param start the first code
     * @param glyphs the glyph ids of the codes from start on
     * @param delta added to every glyph id that is not 0
     */
    private void insert( int start, char[] glyphs, short delta ) {
        insert( new Segment( start, start + glyphs.length - 1, glyphs, delta ) );
    }

    /**
     * Insert a segment at the place of its start code.
     * @param segment the segment
     */
    private void insert( Segment segment ) {
        int i = segments.size();
        // Walks back from the end, so segments added in code order cost no shifting. A segment
        // with an equal start goes after the existing one.
        while( i > 0 && segments.get( i - 1 ).start > segment.start ) {
            i--;
        }
        segments.add( i, segment );
    }

    /**
     * Get the glyph of a character code.
     * @param code the character code
     * @return the glyph id, 0 (the missing glyph) if the code is not mapped
     */
    public int map( char code ) {
        int low = 0;
        int high = segments.size() - 1;
        // The search needs the segments sorted by start and not overlapping, so that the ends
        // ascend too.
        while( low < high ) { // find the first segment that ends at or after the code
            int mid = (low + high) >>> 1;
            if( segments.get( mid ).end < code ) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        // This is only reached when there are no segments: high starts at -1 and low stays 0.
        if( low >= segments.size() ) {
            return 0;
        }
        Segment segment = segments.get( low );
        // The code may lie in a gap before the segment or after the last end.
        if( code < segment.start || code > segment.end ) {
            return 0;
        }
        if( segment.glyphs == null ) {
            // The delta is sign-extended. Example: code 0x42 + (-62) = 4.
            return (code + segment.delta) & 0xFFFF;
        }
        int glyph = segment.glyphs[code - segment.start];
        // An id of 0 stays 0, so an unmapped entry does not turn into the delta.
        return glyph == 0 ? 0 : (glyph + segment.delta) & 0xFFFF;
    }

    /**
     * Write this mapping as a format 4 subtable.
     * @return the subtable, from position 0 to the limit
     */
    public ByteBuffer toByteBuffer() {
        int segCount = segments.size();
        int arrayLength = 0;
        for( Segment segment : segments ) {
            arrayLength += segment.glyphs == null ? 0 : segment.glyphs.length;
        }
        // 14 header bytes plus the 2-byte reservedPad. Each segment has 4 words (end, start,
        // delta, rangeOffset) and each id takes 2 bytes. Example: 2 segments and 3 ids give 16 +
        // 16 + 6 = 38.
        int length = 16 + 8 * segCount + 2 * arrayLength;
        // searchRange = 2 * power, entrySelector = log2(power), rangeShift = 2 * segCount -
        // searchRange. Example: 5 segments give 8, 2 and 2. The max avoids highestOneBit(0) = 0
        // when there are no segments.
        int power = Integer.highestOneBit( Math.max( segCount, 1 ) );
        ByteBuffer buf = ByteBuffer.allocate( length );
        buf.putShort( (short)4 ).putShort( (short)length ).putShort( language ).putShort( (short)(2 * segCount) );
        buf.putShort( (short)(2 * power) ).putShort( (short)Integer.numberOfTrailingZeros( power ) ).putShort( (short)(2 * segCount - 2 * power) );
        for( Segment segment : segments ) {
            buf.putShort( (short)segment.end );
        }
        buf.putShort( (short)0 ); // reservedPad
        for( Segment segment : segments ) {
            buf.putShort( (short)segment.start );
        }
        for( Segment segment : segments ) {
            buf.putShort( segment.delta );
        }
        int arrayPos = 0;
        for( int i = 0; i < segCount; i++ ) {
            char[] glyphs = segments.get( i ).glyphs;
            // the offset from this idRangeOffset entry to the glyph ids of the segment
            buf.putShort( (short)(glyphs == null ? 0 : 2 * (segCount - i + arrayPos)) );
            arrayPos += glyphs == null ? 0 : glyphs.length;
        }
        for( Segment segment : segments ) {
            if( segment.glyphs != null ) {
                for( char glyph : segment.glyphs ) {
                    buf.putChar( glyph );
                }
            }
        }
        // The position goes back to 0. The limit stays at the capacity, which equals length.
        return buf.rewind();
    }

    /**
     * Codes start to end, mapped by delta or through glyphs.
     */
    private static class Segment {

        private final int start;

        private final int end;

        /**
         * null for a delta segment; otherwise it holds end - start + 1 ids.
         */
        private final char[] glyphs;

        private final short delta;

        private Segment( int start, int end, char[] glyphs, short delta ) {
            this.start = start;
            this.end = end;
            this.glyphs = glyphs;
            this.delta = delta;
        }
    }
}
