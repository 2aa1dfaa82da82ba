/*
 * Tests that parse PDF files built in memory or in a temp folder and check what the parser makes
 * of them. They cover a page tree with inherited entries, objects found only through a
 * cross-reference stream and a compressed object stream, alone and in a hybrid file, and a later
 * update that overrides objects. They also cover recovery when offsets or startxref are wrong,
 * input rejected with invalidPDF, and reading a page offset hint table.
 */
package com.inet.pdfview;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.inet.pdfview.error.PDFParseException;
import com.inet.pdfview.error.PDFParserErrorCode;
import com.inet.persistence.RandomAccessRead;

import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Opens files: page tree, cross reference streams and object streams, incremental updates, rebuilt tables, errors.
 */
public class PDFFileTest {

    @Test
    public void parseFileReadsPageTree( @TempDir Path dir ) throws Exception {
        File file = dir.resolve( "tree.pdf" ).toFile();
        // Objects are numbered 1 to 6 in order; page 3 inherits MediaBox and Resources from the
        // root, pages 5 and 6 inherit /Rotate -270 from Pages 4.
        Files.write( file.toPath(), TestPDF.build( "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 3 /MediaBox [0 0 595 842] /Resources << /Font << >> >> >>",
                "<< /Type /Page /Parent 2 0 R >>",
                "<< /Type /Pages /Parent 2 0 R /Kids [5 0 R 6 0 R] /Count 2 /Rotate -270 >>",
                "<< /Type /Page /Parent 4 0 R /CropBox [-10 -10 300 400] >>",
                "<< /Type /Page /Parent 4 0 R /MediaBox [200 100 0 0] /Rotate 0 /Resources << >> >>" ) );
        PDFFile pdf = PDFMainParser.parseFile( file, false, false );
        assertEquals( 3, pdf.getNumPages() );
        PDFPage first = pdf.getPage( 0 );
        assertEquals( 595, first.getWidth() );
        assertEquals( 842, first.getHeight() );
        assertEquals( "[Font]", first.getResources().keySet().toString() );
        PDFPage second = pdf.getPage( 1 );
        // The CropBox [-10 -10 300 400] is cut to the inherited MediaBox [0 0 595 842], giving x 0
        // to 300 and y 0 to 400.
        assertEquals( new Rectangle2D.Double( 0, 0, 300, 400 ), second.getBBox() );
        // -270 degrees becomes 90, so width and height swap to 400 by 300.
        assertEquals( 90, second.getRotation() );
        assertEquals( 400, second.getWidth() );
        assertEquals( 300, second.getHeight() );
        PDFPage third = pdf.getPage( 2 );
        // The reversed corners [200 100 0 0] come out as 0 0 200 100; the page's own /Rotate 0 and
        // empty Resources override the inherited ones.
        assertEquals( new Rectangle2D.Double( 0, 0, 200, 100 ), third.getBBox() );
        assertEquals( 0, third.getRotation() );
        assertEquals( 0, third.getResources().size() );
        assertNull( pdf.getPage( 3 ) );
        assertEquals( 3, PDFMainParser.parseFile( new RandomAccessRead( file ), "tree.pdf", false, false, null ).getNumPages() );
    }

    @Test
    public void xrefStreamWithObjectStreamAndHybrid() throws Exception {
        String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                        "<< /Type /Page /MediaBox [0 0 300 200] >>" };
        StringBuilder header = new StringBuilder();
        StringBuilder body = new StringBuilder();
        for( int i = 0; i < objects.length; i++ ) {
            // Each header pair is the object number and its offset from the start of the bodies,
            // e.g. "1 0 2 34" since the first object is 33 chars plus a space.
            header.append( i + 1 ).append( ' ' ).append( body.length() ).append( ' ' );
            body.append( objects[i] ).append( ' ' );
        }
        // an old copy of object 3 that only a rebuilt table would take
        StringBuilder pdf = new StringBuilder( "%PDF-1.5\n3 0 obj << /Type /Page /MediaBox [0 0 1 1] >> endobj\n" );
        int objStm = pdf.length();
        pdf.append( "4 0 obj\n" ).append( TestPDF.stream( "/Type /ObjStm /N 3 /First " + header.length() + " /Filter /FlateDecode",
                                                          deflate( header.toString() + body ) ) ).append( "\nendobj\n" );
        int xref = pdf.length();
        // /W [1 2 1]; /Index [0 2 2 4]: object 0 free, 1-3 in the object stream, 4 and 5 at their offsets
        char[] rows = { 0, 0, 0, 255, 2, 0, 4, 0, 2, 0, 4, 1, 2, 0, 4, 2, 1, (char)(objStm >> 8), (char)(objStm & 0xFF), 0, 1, (char)(xref >> 8), (char)(xref & 0xFF), 0 };
        pdf.append( "5 0 obj\n" ).append( TestPDF.stream( "/Type /XRef /Size 6 /W [1 2 1] /Index [0 2 2 4] /Root 1 0 R", new String( rows ) ) )
           .append( "\nendobj\n" );
        int table = pdf.length();
        // a hybrid file: the table marks the objects of the object stream free, /XRefStm gives them
        String hybrid = pdf + "xref\n0 6\n" + "0000000000 65535 f \n".repeat( 4 ) + String.format( "%010d 00000 n \n%010d 00000 n \n", objStm, xref )
                        + "trailer\n<< /Size 6 /Root 1 0 R /XRefStm " + xref + " >>\nstartxref\n" + table + "\n%%EOF\n";
        // The first variant has only the xref stream, with startxref pointing at object 5.
        for( String data : new String[] { pdf + "startxref\n" + xref + "\n%%EOF\n", hybrid } ) {
            PDFFile file = TestPDF.open( data.getBytes( StandardCharsets.ISO_8859_1 ), null );
            assertEquals( 1, file.getNumPages() );
            assertEquals( 300, file.getPage( 0 ).getWidth() );
            // Width 300 and reference 3 0 show that object 3 came from the object stream, not from
            // the old 1 by 1 copy written plainly.
            assertEquals( new PDFXref( 3, 0 ), file.getPage( 0 ).getPageObject().getRefValue() );
        }
    }

    @Test
    public void incrementalUpdateWins() throws Exception {
        String base = new String( TestPDF.onePage( "", "0 0 m" ), StandardCharsets.ISO_8859_1 );
        // The number after "startxref" and its newline (10 chars) is the base file's table offset,
        // which /Prev of the update points to.
        String prev = base.substring( base.lastIndexOf( "startxref" ) + 10 ).split( "\\s" )[0];
        StringBuilder pdf = new StringBuilder( base );
        int page = pdf.length();
        pdf.append( "3 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 100 50] >>\nendobj\n" );
        int xref = pdf.length();
        // Subsection 3 2 gives object 3 in use at its new offset and object 4 free with generation
        // 1.
        pdf.append( "xref\n3 2\n" ).append( String.format( "%010d 00000 n \n", page ) ).append( "0000000000 00001 f \n" )
           .append( "trailer\n<< /Size 5 /Root 1 0 R /Prev " + prev + " >>\nstartxref\n" + xref + "\n%%EOF\n" );
        PDFFile file = TestPDF.open( pdf.toString().getBytes( StandardCharsets.ISO_8859_1 ), null );
        assertEquals( 100, file.getPage( 0 ).getWidth() );
        assertNull( file.getObject( new PDFXref( 4, 0 ) ) ); // freed by the update
        // Object 2 is not in the update, so it still comes from the base table through /Prev.
        assertEquals( "<< /Type /Pages /Kids [ 3 0 R ] /Count 1 >>", file.getObject( new PDFXref( 2, 0 ) ).toString() );
    }

    @Test
    public void rebuildsDamagedTable() throws Exception {
        String good = new String( TestPDF.onePage( "", "0 0 m" ), StandardCharsets.ISO_8859_1 );
        int startxref = good.lastIndexOf( "startxref" );
        // every offset is wrong, startxref is right
        String shifted = good.substring( 0, startxref ).replace( "%PDF-1.7\n", "%PDF-1.7\n       " ) + "startxref\n"
                        + (Integer.parseInt( good.substring( startxref + 10 ).split( "\\s" )[0] ) + 7) + "\n%%EOF\n";
        // cut after the trailer: no startxref
        String cut = good.substring( 0, startxref );
        for( String pdf : new String[] { shifted, cut } ) {
            PDFFile file = TestPDF.open( pdf.getBytes( StandardCharsets.ISO_8859_1 ), null );
            assertEquals( 1, file.getNumPages() );
            // Both damaged files must still yield the page and its content.
            assertEquals( "0 0 m", new String( file.getPage( 0 ).getPageObject().getDictRef( "Contents" ).getStream() ) );
        }
    }

    @Test
    public void notAPdfEndsInException() {
        byte[] good = TestPDF.onePage( "", "0 0 m" );
        // Empty input, text that contains the header marker, and the first half of a valid file.
        byte[][] bad = { {}, "Text that mentions %PDF- but is no PDF".getBytes(), java.util.Arrays.copyOf( good, good.length / 2 ) };
        for( byte[] pdf : bad ) {
            PDFParseException ex = assertThrows( PDFParseException.class, () -> TestPDF.open( pdf, null ) );
            assertEquals( PDFParserErrorCode.invalidPDF, ex.getErrorCode() );
            // The exception must carry a message, not just the error code.
            assertFalse( ex.getMessage().isBlank() );
        }
    }

    @Test
    public void hintTableReadsEachItemOfThePageEntries() {
        // page offset hint table header: 8 bits each for the object count, page length, shared object count, id and numerator
        byte[] table = new byte[36 + 5];
        // Only these width bytes are set; all other header values stay 0.
        for( int field : new int[] { 9, 15, 29, 31, 33 } ) {
            table[field] = 8;
        }
        // one page of 5 objects and 200 bytes with one shared object reference (id 0, numerator 0)
        table[36] = 5;
        // 200 is stored as the signed byte -56, but as 8 unsigned bits it reads as 200; the last
        // two bytes, id and numerator, stay 0.
        table[37] = (byte)200;
        table[38] = 1;
        // Passing means every item of the one page entry was read within the 41 bytes.
        assertDoesNotThrow( new PDFHintTable( table, 1, 0, 0, 0, 0, 0 )::parse );
    }

    private static String deflate( String data ) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the deflater finishes the compressed stream before the bytes are read; without
        // it the output would be incomplete.
        try( DeflaterOutputStream deflater = new DeflaterOutputStream( out ) ) {
            deflater.write( data.getBytes( StandardCharsets.ISO_8859_1 ) );
        }
        // ISO-8859-1 keeps one char per compressed byte, so the data reaches the stream unchanged.
        return out.toString( StandardCharsets.ISO_8859_1 );
    }
}
