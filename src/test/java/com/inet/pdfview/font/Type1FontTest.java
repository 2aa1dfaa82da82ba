/*
 * Tests the Type 1 font reader on font programs built in memory. charString turns readable
 * operator text into charstring bytes, and encrypt applies Type 1 encryption, with key 4330 for
 * charstrings and 55665 for the private part. load puts a clear-text header and the encrypted part
 * into the FontFile stream of a one-page PDF, then builds Type1Font from its font dictionary. The
 * tests compare glyph bounds and path segments, which the 0.001 font matrix scales.
 */
package com.inet.pdfview.font;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.TestPDF;

import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class Type1FontTest {

    /** The operators by name; 12 x as 12 << 8 | x */
    private static final Map<String, Integer> OPS = new HashMap<>();

    static {
        // Names and codes alternate in the split array; for example seac is 3072 + 6 and
        // setcurrentpoint is 3072 + 33.
        String[] ops = ("rlineto 5 closepath 9 callsubr 10 return 11 hsbw 13 endchar 14 rmoveto 21 seac 3078 callothersubr 3088 "
                        + "pop 3089 setcurrentpoint 3105").split( " " );
        for( int i = 0; i < ops.length; i += 2 ) {
            OPS.put( ops[i], Integer.valueOf( ops[i + 1] ) );
        }
    }

    /** A square 100 units wide as /A, an accent square 50 wide as /acute */
    private static final String[] GLYPHS = { "A", "0 500 hsbw 0 0 rmoveto 100 0 rlineto 0 100 rlineto -100 0 rlineto closepath endchar",
                    "acute", "0 300 hsbw 0 0 rmoveto 50 0 rlineto 0 50 rlineto -50 0 rlineto closepath endchar" };

    /**
     * A known block: the first eexec bytes of a URW font decrypt to its private dictionary. Then the same font program
     * with binary and with hex eexec: the decrypted /CharStrings give the glyph /A.
     */
    @Test
    void decryptsBinaryAndHexEexec() throws Exception {
        byte[] known = java.util.HexFormat.of().parseHex( "d9d66f633b846a989b9974b0179fc6cc445bc38efafb1c60" );
        // Decrypting with the eexec key 55665 and skipping the 4 leading bytes must give the
        // expected clear text of the known block.
        assertEquals( "dup /Private 14 dict", latin1( Type1Font.decrypt( known, 0, 55665, 4 ) ) );
        // Raw bytes and two hex digits per byte must both decode to the same glyph.
        for( boolean hex : new boolean[] { false, true } ) {
            Type1Font font = load( hex, GLYPHS );
            // The 100-unit square, scaled by 0.001, is 0.1 by 0.1; it is found both by glyph name
            // and by code 'A' through StandardEncoding.
            assertEquals( new Rectangle2D.Float( 0, 0, 0.1f, 0.1f ), font.getOutline( "A", 0 ).getBounds2D() );
            assertEquals( new Rectangle2D.Float( 0, 0, 0.1f, 0.1f ), font.getOutline( 'A', 0 ).getBounds2D() );
        }
    }

    /**
     * seac puts /acute (StandardEncoding 194) over /A, moved by adx - asb and ady. A flex (OtherSubrs 1 called in
     * Subrs 0, then 2 and 0 with seven rmoveto points) becomes two curves from (0,0) through (50,80) to (100,0), without
     * the reference point.
     */
    @Test
    void seacAndFlex() throws Exception {
        // Aacute's seac takes asb 10, adx 210, ady 300, base 65 (A) and accent 194, so the 50-unit
        // accent moves by 210 - 10 = 200 and by 300. It then reaches 250 and 350, giving bounds of
        // 0.25 and 0.35.
        Type1Font font = load( false, GLYPHS[0], GLYPHS[1], GLYPHS[2], GLYPHS[3], "Aacute", "0 500 hsbw 10 210 300 65 194 seac",
                        "B", "0 600 hsbw 0 0 rmoveto 0 callsubr 50 0 rmoveto 0 2 callothersubr -50 40 rmoveto "
                                        + "0 2 callothersubr 25 40 rmoveto 0 2 callothersubr 25 0 rmoveto 0 2 callothersubr "
                                        + "25 0 rmoveto 0 2 callothersubr 25 -40 rmoveto 0 2 callothersubr 0 -40 rmoveto "
                                        + "0 2 callothersubr 50 100 0 3 0 callothersubr pop pop setcurrentpoint closepath endchar" );
        Rectangle2D bounds = font.getOutline( "Aacute", 0 ).getBounds2D();
        assertEquals( 0.25, bounds.getMaxX(), 1e-6 );
        assertEquals( 0.35, bounds.getMaxY(), 1e-6 );
        StringBuilder segments = new StringBuilder();
        double[] point = new double[6];
        // B's flex points run from (0,0) through the reference (50,0), then (0,40), (25,80),
        // (50,80), (75,80), (100,40) and (100,0); callothersubr 0 ends the flex at (100,0).
        for( PathIterator it = font.getOutline( "B", 0 ).getPathIterator( null ); !it.isDone(); it.next() ) {
            int type = it.currentSegment( point );
            // Each segment type is recorded, and for cubic curves also the end point, multiplied
            // by 1000 to undo the 0.001 matrix.
            segments.append( type ).append( type == PathIterator.SEG_CUBICTO ? "(" + Math.round( point[4] * 1000 ) + "," + Math.round( point[5] * 1000 ) + ")" : "" ).append( ' ' );
        }
        // The reference point leaves no segment, so the path is a moveto, two curves built from
        // the six points after it, and a close.
        assertEquals( "0 3(50,80) 3(100,0) 4 ", segments.toString() );
    }

    /**
     * Builds a Type 1 font program with the glyphs (name, charstring pairs), embeds it in a PDF and loads it.
     */
    private static Type1Font load( boolean hex, String... glyphs ) throws Exception {
        // Subrs 0 runs callothersubr 1 with no arguments, which starts the flex; the four leading
        // bytes that encrypt adds match /lenIV 4.
        String subr = latin1( encrypt( charString( "0 1 callothersubr return" ), 4330 ) ); // Subrs 0 starts a flex
        // Each entry gives its byte count before RD. ISO-8859-1 maps every byte to one char, so
        // the string length equals the byte count.
        StringBuilder priv = new StringBuilder( "dup /Private 8 dict dup begin /lenIV 4 def /Subrs 1 array\ndup 0 " + subr.length() + " RD "
                        + subr + " NP\nND\n2 index /CharStrings " + glyphs.length / 2 + " dict dup begin\n" );
        for( int i = 0; i < glyphs.length; i += 2 ) {
            String cs = latin1( encrypt( charString( glyphs[i + 1] ), 4330 ) );
            priv.append( '/' ).append( glyphs[i] ).append( ' ' ).append( cs.length() ).append( " RD " ).append( cs ).append( " ND\n" );
        }
        // The whole private part, including the closefile line, is eexec-encrypted with 55665.
        byte[] encrypted = encrypt( priv.append( "end end\nmark currentfile closefile\n" ).toString().getBytes( StandardCharsets.ISO_8859_1 ), 55665 );
        StringBuilder body = new StringBuilder();
        for( byte b : encrypted ) {
            // Hex mode writes two lowercase digits per byte, and binary mode writes the byte
            // itself as a Latin-1 char.
            body.append( hex ? String.format( "%02x", b & 0xFF ) : latin1( new byte[] { b } ) );
        }
        String clear = "%!PS-AdobeFont-1.0: Test\n/FontMatrix [0.001 0 0 0.001 0 0] readonly def\n/Encoding StandardEncoding def\ncurrentfile eexec\n";
        // /Length1 covers the clear header and /Length2 the eexec body, both counted in chars at
        // one per byte, or two per byte in hex.
        byte[] pdf = TestPDF.onePage( "/Font << /F1 5 0 R >>", "",
                        "<< /Type /Font /Subtype /Type1 /BaseFont /Test /FontDescriptor 6 0 R >>",
                        "<< /Type /FontDescriptor /FontName /Test /Flags 32 /FontFile 7 0 R >>",
                        TestPDF.stream( "/Length1 " + clear.length() + " /Length2 " + body.length() + " /Length3 0", clear + body ) );
        // The font dictionary comes back through the page resources as /F1, which refers to object
        // 5.
        PDFObject fontObj = TestPDF.open( pdf, null ).getPage( 0 ).getResources().get( "Font" ).getDictRef( "F1" );
        return new Type1Font( "Test", fontObj, new PDFFontDescriptor( fontObj.getDictRef( "FontDescriptor" ), "Test" ), null, null, null );
    }

    /**
     * Encodes a charstring written as numbers and operator names.
     */
    private static byte[] charString( String code ) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for( String token : code.split( " " ) ) {
            Integer op = OPS.get( token );
            if( op != null ) {
                // Operators above 255 are escape operators, written as 12 followed by the low
                // byte.
                if( op > 255 ) {
                    out.write( 12 );
                }
                out.write( op & 0xFF );
            } else {
                int v = Integer.parseInt( token );
                // Numbers from -107 to 107 take one byte, v + 139; larger ones, such as 194, 210
                // and 300 in seac, use 255 and a 32-bit big-endian integer.
                if( v >= -107 && v <= 107 ) {
                    out.write( v + 139 );
                } else {
                    out.write( 255 );
                    out.writeBytes( new byte[] { (byte)(v >> 24), (byte)(v >> 16), (byte)(v >> 8), (byte)v } );
                }
            }
        }
        return out.toByteArray();
    }

    /**
     * Type 1 encryption with four leading zero bytes.
     */
    private static byte[] encrypt( byte[] plain, int key ) {
        byte[] cipher = new byte[plain.length + 4];
        int r = key;
        for( int i = 0; i < cipher.length; i++ ) {
            // The first four plain bytes are zeros; each cipher byte is the plain byte XOR the
            // high byte of r.
            int c = (i < 4 ? 0 : plain[i - 4] & 0xFF) ^ (r >> 8);
            cipher[i] = (byte)c;
            // The next r depends on the cipher byte just written, so each byte's encryption
            // depends on all the bytes before it.
            r = ((c + r) * 52845 + 22719) & 0xFFFF;
        }
        return cipher;
    }

    private static String latin1( byte[] bytes ) {
        return new String( bytes, StandardCharsets.ISO_8859_1 );
    }
}
