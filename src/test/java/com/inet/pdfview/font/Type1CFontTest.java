package com.inet.pdfview.font;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.data.ArrayBuffer;

import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class Type1CFontTest {

    /** Type 2: rmoveto, two rlineto, return: a right triangle of the given size */
    private static byte[] triangle( int size ) {
        // Operands from -107 to 107 take one byte as v + 139, so size must not exceed 107; 100
        // gives the byte 239.
        return new byte[] { (byte)139, (byte)139, 21, (byte)(139 + size), (byte)139, 5, (byte)139, (byte)(139 + size), 5, 11 };
    }

    /** Type 2: a callsubr of a biased number (as a 16 bit operand), then endchar */
    private static byte[] callSubr( int number ) {
        // Byte 28 starts a 16 bit operand, so negative and large biased numbers fit; the operand
        // is followed by callsubr (10) and endchar (14).
        return new byte[] { 28, (byte)(number >> 8), (byte)number, 10, 14 };
    }

    /**
     * Local subroutine numbers are biased by 107 below 1240 subroutines and by 1131 from 1240 on.
     */
    @Test
    void subroutineBias() throws Exception {
        // 3 subroutines use bias 107, 1240 use bias 1131, so both sides of the threshold are
        // tested.
        for( int count : new int[] { 3, 1240 } ) {
            byte[][] subrs = new byte[count][];
            Arrays.fill( subrs, new byte[] { 11 } );
            // Only the last subroutine draws; the others just return, so a wrong bias that still
            // hits a valid number gives empty bounds.
            subrs[count - 1] = triangle( 100 );
            int bias = count < 1240 ? 107 : 1131;
            // Glyph 0 is a bare endchar. Glyph 1 calls the last subroutine by its biased number: 2
            // - 107 = -105 for 3 subroutines, 1239 - 1131 = 108 for 1240.
            Type1CFont font = load( false, new byte[][] { { 14 }, callSubr( count - 1 - bias ) }, subrs );
            // 100 units at the default CFF FontMatrix of 0.001 give 0.1.
            assertEquals( new Rectangle2D.Float( 0, 0, 0.1f, 0.1f ), font.readGlyph( 1 ).getBounds2D(), "subroutines: " + count );
        }
    }

    /**
     * A CID-keyed font with two font DICTs: FDSelect gives glyph 2 the second, whose own local subroutine draws it;
     * the charset maps the CIDs 10 and 20 to the glyphs 1 and 2.
     */
    @Test
    void cidKeyedWithTwoFontDicts() throws Exception {
        // With a single local subroutine the bias is 107, so -107 calls subroutine 0 of whichever
        // font DICT the glyph belongs to.
        byte[] glyph = callSubr( -107 );
        // Glyphs 1 and 2 run the same charstring; only their font DICT, and so their local
        // subroutine, differs.
        Type1CFont font = load( true, new byte[][] { { 14 }, glyph, glyph }, new byte[][] { triangle( 50 ) }, new byte[][] { triangle( 100 ) } );
        assertTrue( font.isCIDType1C() );
        // CID 10 is glyph 1 in font DICT 0, whose triangle is 50 units: 50 * 0.001 = 0.05.
        assertEquals( new Rectangle2D.Float( 0, 0, 0.05f, 0.05f ), font.getOutline( (char)10, 0 ).getBounds2D() );
        assertEquals( new Rectangle2D.Float( 0, 0, 0.1f, 0.1f ), font.getOutline( (char)20, 0 ).getBounds2D() );
    }

    /**
     * Builds a CFF font: header, Name, Top DICT, String and global subroutine INDEXes, CharStrings; for a CID-keyed
     * font a charset (CIDs 10, 20, ...), an FDSelect (the last glyph in the last font DICT) and the FDArray; then one
     * Private DICT with its local subroutines per font DICT.
     */
    private static Type1CFont load( boolean cid, byte[][] glyphs, byte[][]... subrs ) throws Exception {
        int fdCount = subrs.length;
        byte[] charStrings = index( glyphs );
        ByteArrayOutputStream charset = new ByteArrayOutputStream();
        charset.write( 0 );
        for( int gid = 1; gid < glyphs.length; gid++ ) {
            // Format 0 charset: 2 bytes per glyph from glyph 1 on; the high byte is 0, so gid * 10
            // must stay below 256.
            charset.writeBytes( new byte[] { 0, (byte)(gid * 10) } );
        }
        // FDSelect format 3 with 2 ranges and a sentinel: glyphs 0 up to length - 2 use font DICT
        // 0, the last glyph uses the last font DICT.
        byte[] fdSelect = { 3, 0, 2, 0, 0, 0, 0, (byte)(glyphs.length - 1), (byte)(fdCount - 1), 0, (byte)glyphs.length };
        // CID Top DICT: ROS 17 + charset 6 + FDArray 7 + FDSelect 7 + CharStrings 6 = 43 bytes;
        // otherwise CharStrings 6 + Private 11 = 17.
        int topSize = cid ? 43 : 17;
        int pos = 4 + 8 + (7 + topSize) + 2 + 2; // header, Name INDEX, Top DICT INDEX, String INDEX, global subroutines
        int charStringsAt = pos;
        pos += charStrings.length;
        int charsetAt = pos;
        int fdSelectAt = pos += cid ? charset.size() : 0;
        int fdArrayAt = pos += cid ? fdSelect.length : 0;
        // FDArray INDEX: 3 header bytes, one more offset than font DICTs, and 11 bytes per font
        // DICT.
        pos += cid ? 3 + (fdCount + 1) * 2 + 11 * fdCount : 0;
        byte[][] fontDicts = new byte[fdCount][];
        ByteArrayOutputStream privates = new ByteArrayOutputStream();
        for( int i = 0; i < fdCount; i++ ) {
            // Each font DICT points at its Private DICT by size 6 and absolute offset. The Private
            // DICTs are packed one after another behind everything else.
            fontDicts[i] = concat( op( 6 ), op( pos + privates.size() ), new byte[] { 18 } );
            // The Private DICT is only Subrs (19) at offset 6, which is relative to the Private
            // DICT, so its INDEX follows right after its 6 bytes.
            privates.writeBytes( concat( op( 6 ), new byte[] { 19 }, index( subrs[i] ) ) );
        }
        // Operators: 12 30 is ROS, 15 charset, 12 36 FDArray, 12 37 FDSelect, 17 CharStrings.
        byte[] top = cid ? concat( op( 391 ), op( 392 ), op( 0 ), new byte[] { 12, 30 }, op( charsetAt ), new byte[] { 15 },
                        op( fdArrayAt ), new byte[] { 12, 36 }, op( fdSelectAt ), new byte[] { 12, 37 }, op( charStringsAt ), new byte[] { 17 } )
                        : concat( op( charStringsAt ), new byte[] { 17 }, Arrays.copyOf( fontDicts[0], 11 ) );
        // Header version 1.0, size 4, offset size 2. The String and global subroutine INDEXes are
        // bare zero counts, because index() would write an offset array even for no items.
        byte[] cff = concat( new byte[] { 1, 0, 4, 2 }, index( new byte[] { 'T' } ), index( top ), new byte[] { 0, 0, 0, 0 }, charStrings,
                        cid ? charset.toByteArray() : new byte[0], cid ? fdSelect : new byte[0], cid ? index( fontDicts ) : new byte[0],
                        privates.toByteArray() );
        return new Type1CFont( "Test", new PDFObject( new HashMap<>(), null ), null, null, null, ArrayBuffer.wrap( cff ) );
    }

    /** A DICT operand as 32 bit integer */
    private static byte[] op( int value ) {
        // Operand 29 always takes 5 bytes, so the offsets computed before the DICTs are built stay
        // valid.
        return new byte[] { 29, (byte)(value >> 24), (byte)(value >> 16), (byte)(value >> 8), (byte)value };
    }

    /** An INDEX with 2-byte offsets */
    private static byte[] index( byte[]... items ) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes( new byte[] { (byte)(items.length >> 8), (byte)items.length, 2 } );
        int offset = 1;
        // count + 1 offsets, starting at 1: items of 2 and 3 bytes give the offsets 1, 3 and 6.
        // The data must stay below 64 KiB.
        for( int i = 0; i <= items.length; i++ ) {
            out.writeBytes( new byte[] { (byte)(offset >> 8), (byte)offset } );
            offset += i < items.length ? items[i].length : 0;
        }
        Arrays.stream( items ).forEach( out::writeBytes );
        return out.toByteArray();
    }

    private static byte[] concat( byte[]... parts ) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Arrays.stream( parts ).forEach( out::writeBytes );
        return out.toByteArray();
    }
}
