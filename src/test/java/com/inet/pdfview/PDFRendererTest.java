package com.inet.pdfview;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * Content streams parsed into commands and drawn: the graphics state stack, fill rules, forms and page rotation.
 */
public class PDFRendererTest {

    private static final int WHITE = 0xFFFFFF;

    private static final int RED   = 0xFF0000;

    private static final int GREEN = 0x00FF00;

    private static final int BLUE  = 0x0000FF;

    private static final int BLACK = 0;

    /**
     * Renders the first page of a PDF at one pixel per point.
     */
    static BufferedImage render( byte[] pdf ) throws Exception {
        PDFPage page = TestPDF.open( pdf, null ).getPage( 0 );
        return TestPDF.render( page, 1 );
    }

    /**
     * A one-page PDF with the given MediaBox, page entries, resources and content.
     */
    private static byte[] page( String mediaBox, String pageEntries, String resources, String content, String... moreObjects ) {
        String[] objects = new String[4 + moreObjects.length];
        objects[0] = "<< /Type /Catalog /Pages 2 0 R >>";
        objects[1] = "<< /Type /Pages /Kids [3 0 R] /Count 1 >>";
        objects[2] = "<< /Type /Page /Parent 2 0 R /MediaBox [" + mediaBox + "] " + pageEntries + " /Resources << " + resources
                     + " >> /Contents 4 0 R >>";
        objects[3] = TestPDF.stream( "", content );
        System.arraycopy( moreObjects, 0, objects, 4, moreObjects.length );
        return TestPDF.build( objects );
    }

    private static void assertPixel( int rgb, BufferedImage image, int x, int y ) {
        // The mask drops the alpha byte.
        assertEquals( Integer.toHexString( rgb ), Integer.toHexString( image.getRGB( x, y ) & 0xFFFFFF ), "pixel " + x + "," + y );
    }

    @Test
    public void nestedSaveRestoreRestoresColorAndClip() throws Exception {
        BufferedImage image = render( page( "0 0 100 100", "", "", "1 0 0 rg\n" //
                                            + "q 0 0 1 rg 0 0 50 100 re W n\n" // blue, clip to the left half
                                            + "  q 0 1 0 rg 0 0 100 50 re W n Q\n" // green, clip to the bottom half: undone
                                            + "  0 0 100 100 re f\n" //
                                            + "Q\n" //
                                            + "50 0 50 50 re f" ) );
        // Image rows count from the top. Pixel (75,75) is user (75,25), inside the last red
        // square, which the restored red and unclipped state allow.
        assertPixel( BLUE, image, 25, 25 );
        assertPixel( BLUE, image, 25, 75 );
        assertPixel( RED, image, 75, 75 );
        assertPixel( WHITE, image, 75, 25 );
    }

    @Test
    public void evenOddAndNonzeroFill() throws Exception {
        String square = "%1$d 10 m %2$d 10 l %2$d 90 l %1$d 90 l h ";
        String ring = String.format( square, 10, 90 ) + String.format( square, 30, 70 ) + "f\n" //
                      + String.format( square, 110, 190 ) + String.format( square, 130, 170 ) + "f*";
        BufferedImage image = render( page( "0 0 200 100", "", "", ring ) );
        // Both squares wind the same way, so nonzero fills the hole and even-odd leaves it white.
        assertPixel( BLACK, image, 50, 50 );
        assertPixel( WHITE, image, 150, 50 );
        assertPixel( BLACK, image, 120, 50 );
    }

    @Test
    public void formMatrixAndBBoxClip() throws Exception {
        String form = TestPDF.stream( "/Type /XObject /Subtype /Form /BBox [0 0 10 10] /Matrix [2 0 0 2 0 0]", "0 0 1 rg 0 0 100 100 re f" );
        // The 10-point BBox, scaled by 2 and moved by 20, covers user 20 to 40 on both axes.
        BufferedImage image = render( page( "0 0 100 100", "", "/XObject << /X 5 0 R >>", "q 1 0 0 1 20 20 cm /X Do Q 0 0 5 5 re f",
                                            form ) );
        assertPixel( BLUE, image, 35, 65 ); // user (35,35): in the BBox only when scaled by the matrix
        assertPixel( WHITE, image, 45, 55 ); // outside the clip
        // Pixel (2,97) is user (2,2), filled in the default black.
        assertPixel( BLACK, image, 2, 97 ); // after the form: its colour and transform are gone
        // a /Matrix that can't be read leaves the form out, and Q restores the state from before q
        form = TestPDF.stream( "/Type /XObject /Subtype /Form /BBox [0 0 10 10] /Matrix 6 0 R", "0 0 1 rg 0 0 100 100 re f" );
        // Object 6 is an array that is never closed.
        image = render( page( "0 0 100 100", "", "/XObject << /X 5 0 R >>", "q 1 0 0 rg /X Do Q 0 0 5 5 re f", form, "[2 0 0 2 0 0" ) );
        assertPixel( BLACK, image, 2, 97 );
    }

    @Test
    public void rotate90TurnsThePageClockwise() throws Exception {
        BufferedImage image = render( page( "0 0 200 100", "/Rotate 90", "", "1 0 0 rg 0 0 20 20 re f 0 0 1 rg 0 80 20 20 re f" ) );
        // The 200 x 100 page turns into 100 wide and 200 high.
        assertEquals( 100, image.getWidth() );
        assertEquals( 200, image.getHeight() );
        assertPixel( RED, image, 10, 10 ); // the bottom left corner comes to the top left
        assertPixel( BLUE, image, 90, 10 ); // the top left corner comes to the top right
    }

    @Test
    public void unknownOperatorsMissingFontAndInlineDataHoldingEIArePassedOver() throws Exception {
        BufferedImage image = render( page( "0 0 100 100", "", "", "BT /F1 12 Tf 10 10 Td (text) Tj ET /Tag BMC EMC foo\n" //
                                            + "0 1 0 rg BI /W 9 /H 1 /BPC 8 /CS /G ID  EIx 1 0 0 rg\nEI\n" // the data holds " EI"
                                            + "0 0 100 100 re f" ) );
        // Green stays only if the bytes up to the newline EI, "1 0 0 rg" among them, are taken as
        // image data. The missing font F1 and "foo" must not stop the page either.
        assertPixel( GREEN, image, 50, 50 );
    }
}
