package com.inet.pdfview.font;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inet.pdfview.TestPDF;
import com.inet.pdfview.TextTest;
import com.inet.report.PictureProperties;
import com.inet.report.encode.Decoder2;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class Type3FontTest {

    /**
     * Builds a page with the Type 3 font F1: the glyph a (d0, red) and b (d1), each a square of the font's box.
     */
    private static byte[] type3( String content ) {
        // Differences [97 /a /b] maps code 97 to /a and 98 to /b. /a sets red after d0; /b sets
        // green after d1, which must be ignored.
        return TestPDF.onePage( "/Font << /F1 5 0 R >>", content,
                        "<< /Type /Font /Subtype /Type3 /FontBBox [0 0 1000 1000] /FontMatrix [0.001 0 0 0.001 0 0]"
                                        + " /CharProcs << /a 6 0 R /b 7 0 R >> /Encoding << /Differences [97 /a /b] >>"
                                        + " /FirstChar 97 /LastChar 98 /Widths [1000 1000] >>",
                        TestPDF.stream( "", "1000 0 d0 1 0 0 rg 0 0 1000 1000 re f" ),
                        TestPDF.stream( "", "1000 0 0 0 1000 1000 d1 0 1 0 rg 0 0 1000 1000 re f" ) );
    }

    /**
     * A Type 3 text through the decoder plug-in: the d0 glyph keeps its own colour (red), the d1 glyph loses it and
     * draws with the current fill (blue), placed by the first glyph's /Widths through /FontMatrix and the font size.
     */
    @Test
    void colouredAndUncolouredGlyphsThroughTheDecoderPlugin() {
        byte[] pdf = type3( "0 0 1 rg BT /F1 100 Tf 100 500 Td (ab) Tj ET" );
        Decoder2 decoder = TestPDF.decoder( pdf );
        // twips to pixels at 96 dpi: 4/3 pixel per point; the glyphs fill 100 to 200 and 200 to 300 points
        BufferedImage image = new BufferedImage( decoder.getWidth() * 96 / 1440, decoder.getHeight() * 96 / 1440, BufferedImage.TYPE_INT_RGB );
        decoder.draw( image.createGraphics(), new PictureProperties( decoder.getWidth(), decoder.getHeight() ), 0, 0 );
        // 842 is the A4 page height in points. The glyphs span y 500 to 600 at size 100, so 550 is
        // their middle, flipped for the image.
        int y = (842 - 550) * 4 / 3;
        assertEquals( Color.RED.getRGB(), image.getRGB( 150 * 4 / 3, y ) );
        assertEquals( Color.BLUE.getRGB(), image.getRGB( 250 * 4 / 3, y ) );
        // At 350 points both glyphs are passed; the new image is still black there.
        assertEquals( Color.BLACK.getRGB(), image.getRGB( 350 * 4 / 3, y ) );
    }

    /**
     * The listener is told the font size of a Type 3 text: a size of 1 under a text matrix that scales it up is
     * scaled like any other size.
     */
    @Test
    void fontSizeOneUnderALargeTextMatrix() throws Exception {
        // Tf 1 under a scale of 100 and Tf 2 under a scale of 50; index 1 of the element is its
        // font size.
        float one = (Float)TextTest.textElements( type3( "BT /F1 1 Tf 100 0 0 100 100 500 Tm (a) Tj ET" ), page -> {} ).get( 0 )[1];
        float two = (Float)TextTest.textElements( type3( "BT /F1 2 Tf 50 0 0 50 100 500 Tm (a) Tj ET" ), page -> {} ).get( 0 )[1];
        assertEquals( two, 2 * one, 1e-6 );
    }
}
