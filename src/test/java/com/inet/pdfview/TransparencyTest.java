package com.inet.pdfview;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * Transparency: constant alpha, blend modes, soft masks and transparency groups, parsed and drawn.
 */
public class TransparencyTest {

    /**
     * Renders the A4 page of a PDF over white at the given number of pixels per point.
     */
    private static BufferedImage render( byte[] pdf, int scale ) throws Exception {
        PDFPage page = TestPDF.open( pdf, null ).getPage( 0 );
        return TestPDF.render( page, scale );
    }

    /**
     * Asserts the colour at a point of the page (PDF user space, y up) within rounding.
     */
    private static void assertColor( int r, int g, int b, BufferedImage image, int scale, int x, int y ) {
        // PDF y goes up and image rows go down: at scale 1 on A4, y 50 is row 842 - 1 - 50 = 791.
        Color c = new Color( image.getRGB( x * scale, image.getHeight() - 1 - y * scale ) );
        // Two levels per channel cover the rounding of half values.
        assertTrue( Math.abs( c.getRed() - r ) <= 2 && Math.abs( c.getGreen() - g ) <= 2 && Math.abs( c.getBlue() - b ) <= 2,
                    "at " + x + "," + y + ": expected " + r + "," + g + "," + b + " but was " + c );
    }

    @Test
    public void fillAlphaHalfRedOverWhite() throws Exception {
        BufferedImage image = render( TestPDF.onePage( "/ExtGState << /A 5 0 R >>", "/A gs 1 0 0 rg 0 0 100 100 re f", "<< /ca 0.5 >>" ), 1 );
        // Half red over white: green and blue are 0.5 * 255 = 127.5, which rounds to 128.
        assertColor( 255, 128, 128, image, 1, 50, 50 );
    }

    @Test
    public void multiplyAndBlendModeKeptByLaterGs() throws Exception {
        // the first known name of a /BM array counts; a gs without /BM keeps it
        byte[] pdf = TestPDF.onePage( "/ExtGState << /M 5 0 R /A 6 0 R >>",
                                      "1 0.5 0 rg 0 0 100 100 re f /M gs /A gs 0.5 0.5 1 rg 0 0 50 100 re f", //
                                      "<< /BM [/Unknown /Multiply] >>", "<< /ca 1 >>" );
        BufferedImage image = render( pdf, 1 );
        // Multiplying (1, 0.5, 0) by (0.5, 0.5, 1) gives (0.5, 0.25, 0), i.e. 128, 64, 0.
        assertColor( 128, 64, 0, image, 1, 25, 50 );
        // The right half keeps the first fill unblended.
        assertColor( 255, 128, 0, image, 1, 75, 50 );
    }

    @Test
    public void luminositySoftMaskAndNone() throws Exception {
        // the mask is white on its left half and black (the default backdrop) elsewhere; it lies in the user space of the gs
        String mask = TestPDF.stream( "/Type /XObject /Subtype /Form /BBox [0 0 100 100] /Group << /S /Transparency /CS /DeviceGray >>",
                                      "1 g 0 0 50 100 re f" );
        // The cm shifts the user space of the gs by 10, so the white half of the mask covers page
        // x 10 to 60: red shows at 55, nothing at 65.
        byte[] pdf = TestPDF.onePage( "/ExtGState << /SM 5 0 R /N 6 0 R >>",
                                      "1 0 0 1 10 10 cm /SM gs 1 0 0 rg 0 0 100 100 re f /N gs 0 0 1 rg 0 110 100 50 re f", //
                                      "<< /SMask << /S /Luminosity /G 7 0 R >> >>", "<< /SMask /None >>", mask );
        BufferedImage image = render( pdf, 2 );
        assertColor( 255, 0, 0, image, 2, 55, 60 );
        assertColor( 255, 255, 255, image, 2, 65, 60 );
        assertColor( 0, 0, 255, image, 2, 90, 140 ); // no mask after /SMask /None
    }

    @Test
    public void groupsAreCompositedAsAWhole() throws Exception {
        // red and then blue overlap: in the isolated group the page's ca 0.5 applies to the whole group, in the knockout
        // group with ca 0.5 inside the blue replaces the red
        String content = "1 0 0 rg 0 0 50 50 re f 0 0 1 rg 25 0 50 50 re f";
        byte[] pdf = TestPDF.onePage( "/ExtGState << /A 5 0 R >> /XObject << /I 6 0 R /K 7 0 R >>",
                                      "q /A gs /I Do Q q 1 0 0 1 0 100 cm /K Do Q", //
                                      "<< /ca 0.5 >>",
                                      TestPDF.stream( "/Subtype /Form /BBox [0 0 100 100] /Group << /S /Transparency /I true >>", content ),
                                      TestPDF.stream( "/Subtype /Form /BBox [0 0 100 100] /Group << /S /Transparency /K true >> "
                                                      + "/Resources << /ExtGState << /A 5 0 R >> >>", "/A gs " + content ) );
        BufferedImage image = render( pdf, 1 );
        // Red alone at half alpha over white: 255, 128, 128.
        assertColor( 255, 128, 128, image, 1, 10, 25 );
        // In the overlap only blue remains, at half alpha: 128, 128, 255. Half blue over half red
        // would give a different colour.
        assertColor( 128, 128, 255, image, 1, 40, 25 );
        // The knockout group, drawn 100 points higher, gives the same colours because its blue
        // replaces its red instead of blending over it.
        assertColor( 255, 128, 128, image, 1, 10, 125 );
        assertColor( 128, 128, 255, image, 1, 40, 125 );
    }
}
