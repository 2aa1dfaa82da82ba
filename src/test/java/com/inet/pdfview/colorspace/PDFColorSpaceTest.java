/*
 * Checks colour space conversions against known colours: a Separation with a PostScript tint
 * function drawn on a page, an Indexed space named through a resource dictionary, Lab, CMYK, and
 * an ICCBased space with a real profile and one whose profile cannot be read. Most tests parse
 * object bodies through a built PDF and hand the resulting objects to PDFColorSpace.getColorSpace.
 */
package com.inet.pdfview.colorspace;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inet.pdfview.PDFFile;
import com.inet.pdfview.PDFPage;
import com.inet.pdfview.PDFRenderer;
import com.inet.pdfview.PDFXref;
import com.inet.pdfview.TestPDF;

import java.awt.Rectangle;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Colour spaces: conversions of known colours, lookups, fallbacks.
 */
public class PDFColorSpaceTest {

    /**
     * Opens a PDF whose objects from 2 on are the given bodies.
     */
    private static PDFFile open( String... bodies ) throws Exception {
        // Object 1 is a bare catalog, so the given bodies become objects 2, 3 and on, which is why
        // the tests fetch them from PDFXref( 2, 0 ) upward.
        String[] objects = new String[bodies.length + 1];
        objects[0] = "<< /Type /Catalog >>";
        System.arraycopy( bodies, 0, objects, 1, bodies.length );
        return TestPDF.open( TestPDF.build( objects ), null );
    }

    @Test
    public void separationWithPostScriptTintIsRendered() throws Exception {
        String tint = TestPDF.stream( "/FunctionType 4 /Domain [0 1] /Range [0 1 0 1 0 1]",
                        "{ dup 0.8 mul 1 exch sub exch 0.3 mul 1 exch sub 1 3 1 roll }" ); // t -> 1, 1-0.8t, 1-0.3t
        PDFPage page = TestPDF.open( TestPDF.onePage( "/ColorSpace << /Pink [/Separation /HotPink /DeviceRGB 5 0 R] >>",
                        "/Pink cs 0 0 100 100 re f 0.5 scn 100 0 100 100 re f", tint ), null ).getPage( 0 );
        BufferedImage image = new BufferedImage( 595, 842, BufferedImage.TYPE_INT_RGB );
        PDFRenderer renderer = new PDFRenderer( page, image.createGraphics(), new Rectangle( 0, 0, 595, 842 ), null );
        renderer.run();
        renderer.waitForFinish();
        // The page is 842 points high and drawn at one pixel per point, so image row 792 is y 50
        // of the page, inside both squares; with the tint function, tint 1 gives (1, 0.2, 0.7),
        // about ff 33 b3, and scn 0.5 gives (1, 0.6, 0.85), about ff 99 d9.
        assertEquals( 0xff33b3, image.getRGB( 50, 792 ) & 0xFFFFFF ); // the initial tint 1
        assertEquals( 0xff99d9, image.getRGB( 150, 792 ) & 0xFFFFFF );
    }

    @Test
    public void indexedLooksUpColourOfResourceName() throws Exception {
        PDFFile pdf = open( "/CS0", "<< /CS0 [/Indexed /DeviceRGB 1 <ff000000ff00>] >>" );
        // The name /CS0 in object 2 is resolved through the ColorSpace entry of the resource map,
        // object 3, into an Indexed space whose hival 1 gives two RGB entries; the default
        // component selects entry 0.
        PDFColorSpace cs = PDFColorSpace.getColorSpace( pdf.getObject( new PDFXref( 2, 0 ) ), Map.of( "ColorSpace", pdf.getObject( new PDFXref( 3, 0 ) ) ) );
        assertEquals( 0xff0000, cs.toRGB( cs.getDefaultComponents() ) );
        assertEquals( 0x00ff00, cs.toRGB( new float[] { 1 } ) );
        assertEquals( 0x00ff00, cs.toRGB( new float[] { 7 } ) ); // clipped to hival
    }

    @Test
    public void labAndCmykConvertKnownColours() throws Exception {
        PDFColorSpace lab = PDFColorSpace.getColorSpace( open( "[/Lab << /WhitePoint [0.9642 1 0.8249] >>]" ).getObject( new PDFXref( 2, 0 ) ), null );
        assertEquals( 0xff0000, lab.toRGB( new float[] { 54.29f, 80.80f, 69.89f } ) ); // sRGB red in D50 Lab
        assertEquals( 0x777777, lab.toRGB( new float[] { 50, 0, 0 } ) );
        PDFColorSpace cmyk = PDFColorSpace.getColorSpace( 4 );
        assertEquals( 0x00ffff, cmyk.toRGB( new float[] { 1, 0, 0, 0 } ) );
        // These expectations fit one minus min(1, colourant + k) per channel: green is 1 - (0.25 +
        // 0.5) = 0.25, or 0x40, and blue clips to 0.
        assertEquals( 0x804000, cmyk.toRGB( new float[] { 0, 0.25f, 0.75f, 0.5f } ) );
        assertEquals( 0x000000, cmyk.toRGB( cmyk.getDefaultComponents() ) );
    }

    @Test
    public void iccBasedUsesProfileOrFallsBackToN() throws Exception {
        String srgb = new String( ICC_Profile.getInstance( ColorSpace.CS_sRGB ).getData(), StandardCharsets.ISO_8859_1 );
        PDFFile pdf = open( "[/ICCBased 3 0 R]", TestPDF.stream( "/N 3", srgb ), "[/ICCBased 5 0 R]", TestPDF.stream( "/N 4", "no profile" ) );
        PDFColorSpace icc = PDFColorSpace.getColorSpace( pdf.getObject( new PDFXref( 2, 0 ) ), null );
        assertEquals( ColorSpace.TYPE_RGB, icc.getColorSpace().getType() );
        assertArrayEquals( new float[] { 1, 0, 0 }, icc.getColorSpace().toRGB( new float[] { 1, 0, 0 } ), 0.01f );
        // Object 5 holds no valid profile, so the space falls back on its /N of 4, and these four
        // components convert as the CMYK values above do, giving ff00ff.
        PDFColorSpace broken = PDFColorSpace.getColorSpace( pdf.getObject( new PDFXref( 4, 0 ) ), null );
        assertEquals( 0xff00ff, broken.toRGB( new float[] { 0, 1, 0, 0 } ) );
    }
}
