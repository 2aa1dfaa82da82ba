package com.inet.pdfview;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * Marked content in content streams: optional content that is off hides its content.
 */
public class MarkedContentTest {

    /**
     * A page whose catalog has the optional content groups A (5, on) and B (6, off) and the membership dictionary
     * 7 (all of A and B on); the page resources name them /A, /B and /All.
     */
    private static byte[] optionalContent( String content, String... moreObjects ) {
        String[] objects = new String[7 + moreObjects.length];
        objects[0] = "<< /Type /Catalog /Pages 2 0 R /OCProperties << /OCGs [5 0 R 6 0 R] /D << /OFF [6 0 R] >> >> >>";
        objects[1] = "<< /Type /Pages /Kids [3 0 R] /Count 1 >>";
        objects[2] = "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 100 100] /Contents 4 0 R /Resources << "
                     + "/Properties << /A 5 0 R /B 6 0 R /All 7 0 R >> /XObject << /FA 8 0 R /FB 9 0 R >> >> >>";
        objects[3] = TestPDF.stream( "", content );
        objects[4] = "<< /Type /OCG /Name (A) >>";
        objects[5] = "<< /Type /OCG /Name (B) >>";
        objects[6] = "<< /Type /OCMD /OCGs [5 0 R 6 0 R] /P /AllOn >>";
        // Extra objects are numbered from 8 on, which makes the two forms /FA 8 and /FB 9.
        System.arraycopy( moreObjects, 0, objects, 7, moreObjects.length );
        return TestPDF.build( objects );
    }

    private static String pixels( BufferedImage image, int... xy ) {
        StringBuilder result = new StringBuilder();
        for( int i = 0; i < xy.length; i += 2 ) {
            // Image rows count down from the top of the 100-point page, so user y 5 is row 94.
            result.append( String.format( "%06x ", image.getRGB( xy[i], 99 - xy[i + 1] ) & 0xFFFFFF ) );
        }
        return result.toString().trim();
    }

    @Test
    public void hiddenOptionalContent() throws Exception {
        String form = TestPDF.stream( "/Type /XObject /Subtype /Form /BBox [0 0 100 100] /OC %s", "1 0 0 rg 0 0 100 100 re f" );
        BufferedImage image = PDFRendererTest.render( optionalContent(
            "/OC /A BDC 0 1 0 rg 0 0 10 10 re f /OC /B BDC 10 0 10 10 re f EMC EMC\n" // on, and off nested in it
            + "/OC << /Type /OCG >> BDC /OC /B BDC 0 0 1 rg EMC 20 0 10 10 re f EMC\n" // a colour set while hidden applies
            + "/OC /All BDC 30 0 10 10 re f EMC\n" //
            + "q 0.5 0 0 0.5 40 0 cm /FB Do Q q 0.1 0 0 0.1 60 0 cm /FA Do Q", //
            String.format( form, "5 0 R" ), String.format( form, "6 0 R" ) ) );
        // At x 35 the group B is off, so /AllOn is false. At x 45 the form is hidden by its own
        // /OC of B. At x 65 the form FA, scaled to 10 points at 60, shows.
        assertEquals( "00ff00 ffffff 0000ff ffffff ffffff ff0000", pixels( image, 5, 5, 15, 5, 25, 5, 35, 5, 45, 5, 65, 5 ) );
    }
}
