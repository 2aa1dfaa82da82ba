/*
 * Feeds PDF syntax to PDFParser and checks each object read in turn: strings, names, numbers,
 * references, arrays, dictionaries and keywords, then indirect objects with streams. Each read
 * starts where the last stopped, so the assertions follow the input order.
 */
package com.inet.pdfview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.inet.pdfview.data.ArrayBuffer;
import com.inet.pdfview.error.PDFParseException;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Reads the tokens and objects of the PDF syntax.
 */
public class PDFParserTest {

    /**
     * ISO-8859-1 turns each char into one byte; with null as the second argument a reference has
     * no file to resolve against.
     */
    private static PDFParser parser( String data ) {
        return new PDFParser( ArrayBuffer.wrap( data.getBytes( StandardCharsets.ISO_8859_1 ) ), null );
    }

    @Test
    public void readsObjects() throws Exception {
        PDFParser parser = parser( "(a\\(b\\)c\\n\\101\\0613 (x) y\\\nz\r\n)<48 65 6c6C 6> <FEFF00e4> /Na#6De#20x#zz -.5 +3 4. 12 0 R 7 0 "
                        + "[1 (s)]<</K/V/E>>% comment\ntrue null op" );
        // Octal \101 is A, \061 is 1 with the following 3 kept as text, a backslash before a
        // newline drops both, balanced (x) stays and the closing CRLF reads as one newline.
        assertEquals( "a(b)c\nA13 (x) yz\n", parser.readObject().getStringValue() );
        // Hex whitespace is skipped, case may mix, and the odd last digit 6 is padded to 60, the
        // backquote.
        assertEquals( "Hell`", parser.readObject().getStringValue() );
        assertEquals( "\u00e4", parser.readObject().getStringValue() );
        PDFObject name = parser.readObject();
        assertEquals( PDFObject.NAME, name.getType() );
        // #6D gives m and #20 a space, while #zz is no hex pair and stays as written.
        assertEquals( "Name x#zz", name.getStringValue() );
        assertEquals( -0.5, parser.readObject().getDoubleValue() );
        assertEquals( 3, parser.readObject().getIntValue() );
        assertEquals( 4, parser.readObject().getDoubleValue() );
        PDFObject ref = parser.readObject();
        assertEquals( new PDFXref( 12, 0 ), ref.getRefValue() );
        assertEquals( PDFObject.NULL, ref.getType() ); // no file: resolves to null
        assertEquals( 7, parser.readObject().getIntValue() );
        assertEquals( 0, parser.readObject().getIntValue() );
        assertEquals( "[ 1 (s) ]", parser.readObject().toString() );
        // The key /E has no value and is dropped.
        assertEquals( "<< /K /V >>", parser.readObject().toString() );
        assertEquals( true, parser.readObject().getBooleanValue() );
        assertEquals( PDFObject.NULL, parser.readObject().getType() );
        assertEquals( PDFObject.KEYWORD, parser.readObject().getType() );
        assertNull( parser.readObject() );
    }

    @Test
    public void readsStreamsAndIndirectObjects() throws Exception {
        // a wrong /Length: the data ends before "endstream"
        PDFParser parser = parser( "5 1 obj << /Length 99 >> stream\r\nab\r\ncd\r\nendstream endobj 6 0 obj << /Length 2 >> stream\nxyendstream" );
        PDFObject obj = parser.readIndirectObject();
        assertEquals( new PDFXref( 5, 1 ), obj.getRefValue() );
        // /Length 99 runs past the data, so the stream ends at endstream, less the CRLF before it.
        assertEquals( "ab\r\ncd", new String( obj.getStream( null, null, false ), StandardCharsets.ISO_8859_1 ) );
        assertEquals( "endobj", parser.readKeyword() );
        assertEquals( "xy", new String( parser.readIndirectObject().getStream( null, null, false ), StandardCharsets.ISO_8859_1 ) );
        assertNull( parser( "x 0 obj" ).readIndirectObject() );
        assertThrows( PDFParseException.class, () -> parser( "[1 2 << /A" ).readObject() );
    }
}
