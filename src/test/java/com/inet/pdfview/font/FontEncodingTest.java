/*
 * Tests how font encodings, glyph names and ToUnicode CMaps turn character codes into Unicode.
 * PDFFontEncoding is built from a base font name and an optional /Encoding object that object
 * reads from a tiny PDF. AdobeCharNames resolves single glyph names. PDFFontToUnicodeMap parses
 * CMap bytes and appends the Unicode text for each code.
 */
package com.inet.pdfview.font;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.inet.pdfview.PDFFile;
import com.inet.pdfview.PDFObject;
import com.inet.pdfview.PDFXref;
import com.inet.pdfview.TestPDF;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Codes to glyph names and Unicode: the encodings, /Differences, glyph names and ToUnicode CMaps.
 */
public class FontEncodingTest {

    /**
     * Reads object 2 of a file whose object 1 is a catalog.
     */
    private static PDFObject object( String body ) throws Exception {
        PDFFile file = TestPDF.open( TestPDF.build( "<< /Type /Catalog >>", body ), null );
        // The body becomes object 2 after the catalog, so it is read back through the reference 2
        // 0.
        return file.getObject( new PDFXref( 2, 0 ) );
    }

    @Test
    public void differencesOverWinAnsi() throws Exception {
        PDFFontEncoding encoding = new PDFFontEncoding( "Times-Bold", object(
                        "<< /Type /Encoding /BaseEncoding /WinAnsiEncoding /Differences [65 /Z /Y 128 /Lslash /uni20AC] >>" ) );
        // /Differences starts at code 65, so /Z replaces A and the next name, /Y, replaces B; C at
        // 67 keeps its WinAnsi value.
        assertEquals( 'Z', encoding.getCharFromEncoding( 'A' ) );
        assertEquals( 'Y', encoding.getCharFromEncoding( 'B' ) );
        assertEquals( 'C', encoding.getCharFromEncoding( 'C' ) );
        // A number restarts the run at 128: /Lslash gives U+0141, and /uni20AC at 129 gives the
        // euro sign by its hex digits.
        assertEquals( '\u0141', encoding.getCharFromEncoding( (char)128 ) );
        assertEquals( '\u20AC', encoding.getCharFromEncoding( (char)129 ) );
        assertEquals( '\u00E9', encoding.getCharFromEncoding( (char)0xE9 ) ); // WinAnsi
        assertEquals( "Lslash", encoding.getName( (char)128 ) );
        // The test expects null for code 1, which neither WinAnsi nor the differences map.
        assertNull( encoding.getCharFromEncoding( (char)1 ) );
    }

    @Test
    public void builtInEncodings() throws Exception {
        // no /Encoding: StandardEncoding, where 0xE9 is Oslash; Symbol and ZapfDingbats have their own
        assertEquals( '\u00D8', new PDFFontEncoding( "Helvetica", null ).getCharFromEncoding( (char)0xE9 ) );
        assertEquals( '\u03B1', new PDFFontEncoding( "Symbol", null ).getCharFromEncoding( 'a' ) );
        assertEquals( '\u2605', new PDFFontEncoding( "ZapfDingbats", null ).getCharFromEncoding( 'H' ) );
        // MacRoman puts é at 0x8E, where WinAnsi has it at 0xE9.
        assertEquals( '\u00E9', new PDFFontEncoding( "Helvetica", object( "/MacRomanEncoding" ) ).getCharFromEncoding( (char)0x8E ) );
    }

    @Test
    public void glyphNameRules() {
        // Names resolve through the list (the fi ligature), through the uni and u prefixes with
        // hex digits, and by dropping a suffix after the dot; a u-name beyond U+FFFF and an
        // unknown name give null.
        assertEquals( '\uFB01', AdobeCharNames.getCharBasedOnAdobeName( "fi" ) );
        assertEquals( '\u0416', AdobeCharNames.getCharBasedOnAdobeName( "uni0416" ) );
        assertEquals( '\u0416', AdobeCharNames.getCharBasedOnAdobeName( "u0416" ) );
        assertEquals( 'a', AdobeCharNames.getCharBasedOnAdobeName( "a.sc" ) );
        assertNull( AdobeCharNames.getCharBasedOnAdobeName( "u1F600" ) ); // beyond the BMP
        assertNull( AdobeCharNames.getCharBasedOnAdobeName( "g123" ) );
    }

    @Test
    public void toUnicodeBfrangeWithArray() {
        // The first bfrange maps codes 1 to 3 one by one to the array entries, the third being a
        // surrogate pair. The second bfrange adds the offset from 0x10 to 0x0061, so 0x12 gives
        // 0x63, which is c.
        PDFFontToUnicodeMap map = new PDFFontToUnicodeMap( ( "/CIDInit /ProcSet findresource begin 12 dict begin begincmap\n"
                        + "1 begincodespacerange <0000> <FFFF> endcodespacerange\n"
                        + "2 beginbfrange <0001> <0003> [<0041> <00660069> <D83DDE00>] <0010> <0012> <0061> endbfrange\n"
                        + "1 beginbfchar <0020> <0020> endbfchar endcmap" ).getBytes( StandardCharsets.ISO_8859_1 ) );
        StringBuilder text = new StringBuilder();
        // The return value is the number of chars appended: 1 for A, 2 for fi and 2 for the
        // surrogate pair.
        assertEquals( 1, map.addUnicodeValues( (char)1, text, (PDFFont)null ) );
        assertEquals( 2, map.addUnicodeValues( (char)2, text, (PDFFont)null ) );
        assertEquals( 2, map.addUnicodeValues( (char)3, text, (PDFFont)null ) );
        assertEquals( 1, map.addUnicodeValues( (char)0x12, text, (PDFFont)null ) );
        // Unmapped code 0x50 returns -1, yet the code itself is still appended as the final P of
        // the text.
        assertEquals( -1, map.addUnicodeValues( (char)0x50, text, (PDFFont)null ) );
        assertEquals( "Afi\uD83D\uDE00c\u0050", text.toString() );
        // getUnicodeValue combines the surrogate pair into the code point U+1F600.
        assertEquals( 0x1F600, map.getUnicodeValue( (char)3 ) );
        // The range spans all mapped codes, from 1 up to the bfchar code 0x20.
        assertEquals( 1, map.getMinChar() );
        assertEquals( 0x20, map.getMaxChar() );
        assertEquals( true, map.hasCharacterCodes( 2 ) );
    }
}
