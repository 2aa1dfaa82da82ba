/*
 * Drives the Decoder2 plug-in over generated PDFs. A two-page file is drawn one page per draw
 * call, and the reported size changes to each page's size; isFinished turns true only after the
 * last page. Drawing past the end, or drawing a file with no objects, gives an image with a red
 * message that hasRed detects.
 */
package com.inet.report.encode.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.pdfview.TestPDF;
import com.inet.report.PictureProperties;
import com.inet.report.encode.Decoder2;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The decoder plug-in as the report server (and the start example) uses it.
 */
public class PDFDecoderTest {

    /**
     * A pixel counts as red when its red channel is above 200 and green below 100; blue is
     * ignored. Returns at the first match, and an image with no such pixel gives false.
     */
    private static boolean hasRed( BufferedImage image ) {
        for( int y = 0; y < image.getHeight(); y++ ) {
            for( int x = 0; x < image.getWidth(); x++ ) {
                int rgb = image.getRGB( x, y );
                if( (rgb >> 16 & 0xFF) > 200 && (rgb >> 8 & 0xFF) < 100 ) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void drawsEachPageInItsSizeThenEndOfPages() {
        byte[] pdf = TestPDF.build( "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R 5 0 R] /Count 2 >>",
                                    "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 150] /Contents 4 0 R >>",
                                    TestPDF.stream( "", "0 1 0 rg 0 0 150 150 re f" ),
                                    "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 90 180] /Contents 6 0 R >>",
                                    TestPDF.stream( "", "0 0 1 rg 0 90 90 90 re f" ) );
        Decoder2 decoder = TestPDF.decoder( pdf );
        assertNotNull( decoder, "the magic matches" );
        assertTrue( decoder.isMultiPage() );
        // The sizes are in twips, 20 per point: 300 × 20 = 6000 and 150 × 20 = 3000.
        assertEquals( 6000, decoder.getWidth() );
        assertEquals( 3000, decoder.getHeight() );
        BufferedImage page1 = TestPDF.draw( decoder );
        assertEquals( 0x00FF00, page1.getRGB( 100, 100 ) & 0xFFFFFF ); // the left half is green
        assertEquals( 0xFFFFFF, page1.getRGB( 300, 100 ) & 0xFFFFFF );
        // Drawing page 1 moves the decoder on, so the size queries below already return page 2's
        // size.
        assertFalse( decoder.isFinished() );

        // 90 × 20 = 1800 and 180 × 20 = 3600.
        assertEquals( 1800, decoder.getWidth() );
        assertEquals( 3600, decoder.getHeight() );
        BufferedImage page2 = TestPDF.draw( decoder );
        // The fill spans PDF y 90 to 180, and PDF y grows upward, so it is the top half of the
        // image.
        assertEquals( 0x0000FF, page2.getRGB( 60, 60 ) & 0xFFFFFF ); // the top half is blue
        assertEquals( 0xFFFFFF, page2.getRGB( 60, 180 ) & 0xFFFFFF );
        assertTrue( decoder.isFinished() );

        // This draw comes after the last page, so the end-of-pages message is expected instead of
        // page content.
        BufferedImage image = new BufferedImage( 200, 100, BufferedImage.TYPE_INT_RGB );
        decoder.draw( image.createGraphics(), new PictureProperties( 3000, 1500 ), 0, 0 );
        assertTrue( hasRed( image ), "the End of pages message" );
    }

    @Test
    public void brokenDocumentGivesTheErrorImage() {
        // The header alone lets the decoder be created; the broken body shows only when drawing.
        Decoder2 decoder = TestPDF.decoder( "%PDF-1.4\nno objects here\n".getBytes( StandardCharsets.ISO_8859_1 ) );
        assertNotNull( decoder, "the magic matches" );
        BufferedImage image = TestPDF.draw( decoder );
        assertTrue( hasRed( image ), "the error message" );
        assertTrue( decoder.isFinished() );
    }
}
