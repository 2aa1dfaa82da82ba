package com.inet.pdfview.pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.inet.pdfview.PDFFile;
import com.inet.pdfview.PDFPage;
import com.inet.pdfview.PDFRenderer;
import com.inet.pdfview.PDFXref;
import com.inet.pdfview.TestPDF;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Shadings through the content parser and renderer, and their rules: axial extension, mesh data, the bit reader.
 */
public class ShadingTest {

    /**
     * Renders an A4 page with the given resources, content and objects 5, 6, … at one pixel per point.
     */
    private static BufferedImage render( String resources, String content, String... moreObjects ) throws Exception {
        PDFPage page = TestPDF.open( TestPDF.onePage( resources, content, moreObjects ), null ).getPage( 0 );
        return TestPDF.render( page, 1 );
    }

    /**
     * Paints the shading written as object 5 of a file, at the given scale, on a white image.
     */
    private static BufferedImage paint( String shading, int width, int height, double scale ) throws Exception {
        PDFFile file = TestPDF.open( TestPDF.onePage( "", "", shading ), null );
        // The transform is identity and there are no resources, so the shading's own coordinates
        // are image pixels before the scale.
        PDFShader shader = PDFShader.getShader( file.getObject( new PDFXref( 5, 0 ) ), Map.of(), new AffineTransform() );
        BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
        Graphics2D g = image.createGraphics();
        g.setColor( Color.WHITE );
        g.fillRect( 0, 0, width, height );
        g.scale( scale, scale );
        g.setPaint( shader.getPaint().getPaint( (PDFRenderer)null ) );
        g.fillRect( 0, 0, width, height );
        g.dispose();
        return image;
    }

    private static void assertColor( int expectedRGB, BufferedImage image, int x, int y ) {
        Color expected = new Color( expectedRGB );
        Color actual = new Color( image.getRGB( x, y ) );
        String message = "at " + x + "," + y + ": " + actual;
        // A tolerance of 20 per channel allows for gradient steps and antialiasing.
        assertEquals( expected.getRed(), actual.getRed(), 20, message );
        assertEquals( expected.getGreen(), actual.getGreen(), 20, message );
        assertEquals( expected.getBlue(), actual.getBlue(), 20, message );
    }

    @Test
    public void radialShadingWithSh() throws Exception {
        String radial = "<< /ShadingType 3 /ColorSpace /DeviceRGB /Coords [50 50 0 50 50 40] /Function << "
                        + "/FunctionType 2 /Domain [0 1] /C0 [1 0 0] /C1 [0 0 1] /N 1 >> >>";
        // At one pixel per point, page y becomes 842 - y; the centre (50,50) is near pixel
        // (51,791).
        BufferedImage image = render( "/Shading << /S 5 0 R >>", "q 10 10 80 80 re W n /S sh Q", radial );
        assertColor( 0xFF0000, image, 51, 791 ); // centre: start colour
        assertColor( 0x0000FF, image, 88, 792 ); // rim: end colour
        // Pixel (12,830) is page (12,12), about 53 from the centre, so it lies beyond the radius
        // of 40 but inside the clip.
        assertColor( 0xFFFFFF, image, 12, 830 ); // outside the circle: no extension
    }

    @Test
    public void shadingPatternInPatternSpace() throws Exception {
        // the pattern matrix places the gradient at page x 50 … 100; the shape is drawn after a cm
        String pattern = "<< /PatternType 2 /Matrix [1 0 0 1 50 0] /Shading << /ShadingType 2 /ColorSpace "
                        + "/DeviceRGB /Coords [0 0 50 0] /Function << /FunctionType 2 /Domain [0 1] /C0 [1 0 0] "
                        + "/C1 [0 0 1] /N 1 >> /Extend [true true] >> >>";
        // The cm moves the square to page x 50..100. The pattern keeps its own matrix, so the
        // gradient also covers 50..100 and is not moved by a further 50.
        BufferedImage image = render( "/Pattern << /P 5 0 R >>", "q 1 0 0 1 50 0 cm /Pattern cs /P scn 0 0 50 100 re f Q",
                                      pattern );
        assertColor( 0xFF0000, image, 51, 792 );
        assertColor( 0x0000FF, image, 98, 792 );
        assertColor( 0xFFFFFF, image, 40, 792 );
    }

    @Test
    public void radialShadingPattern() throws Exception {
        // the pattern matrix turns the shading by 45 degrees around its centre at page (50,50): the circle keeps its size
        String radial = "<< /ShadingType 3 /ColorSpace /DeviceRGB /Coords [0 0 0 0 0 40] /Function << "
                        + "/FunctionType 2 /Domain [0 1] /C0 [1 0 0] /C1 [0 0 1] /N 1 >> >>";
        // 0.7071 is cos 45 and sin 45; a pure rotation keeps the radius at 40.
        BufferedImage image = render( "/Pattern << /P 5 0 R >>", "/Pattern cs /P scn 0 0 100 100 re f",
                                      "<< /PatternType 2 /Matrix [0.7071 0.7071 -0.7071 0.7071 50 50] /Shading " + radial + " >>" );
        assertColor( 0xFF0000, image, 52, 792 ); // centre: start colour
        assertColor( 0x0000FF, image, 88, 792 ); // rim: end colour
        // x 95 is 45 from the centre, beyond the radius of 40.
        assertColor( 0xFFFFFF, image, 95, 792 ); // outside the circle

        // without a renderer the pattern paint stays where the transform given to the shader put it
        PDFFile file = TestPDF.open( TestPDF.onePage( "", "", radial ), null );
        PDFShader shader = PDFShader.getShader( file.getObject( new PDFXref( 5, 0 ) ), Map.of(),
                                                AffineTransform.getTranslateInstance( 50, 50 ) );
        RadialGradientPaint paint = (RadialGradientPaint)shader.getPatternPaint().getPaint( (PDFRenderer)null );
        assertEquals( new Point2D.Double( 50, 50 ), paint.getCenterPoint() );
        assertEquals( 40, paint.getRadius() );
    }

    @Test
    public void axialExtend() throws Exception {
        String axial = "<< /ShadingType 2 /ColorSpace /DeviceRGB /Coords [10 0 30 0] /Function << /FunctionType 2 "
                        + "/Domain [0 1] /C0 [1 0 0] /C1 [0 0 1] /N 1 >> %s >>";
        BufferedImage image = paint( String.format( axial, "" ), 40, 1, 1 );
        assertColor( 0xFFFFFF, image, 5, 0 );
        assertColor( 0xFF0000, image, 11, 0 );
        // x 20 is halfway between 10 and 30, so red and blue are at half strength.
        assertColor( 0x7F007F, image, 20, 0 );
        assertColor( 0x0000FF, image, 29, 0 );
        assertColor( 0xFFFFFF, image, 35, 0 );

        image = paint( String.format( axial, "/Extend [true true]" ), 40, 1, 1 );
        assertColor( 0xFF0000, image, 5, 0 );
        assertColor( 0x0000FF, image, 35, 0 );
    }

    @Test
    public void triangleMeshVertexColors() throws Exception {
        // 2 bit flags: each vertex of 42 bits is padded to 6 bytes
        String mesh = TestPDF.stream( "/ShadingType 4 /ColorSpace /DeviceRGB /BitsPerCoordinate 8 /BitsPerComponent 8 "
                        + "/BitsPerFlag 2 /Decode [0 40 0 40 0 1 0 1 0 1] /Filter /ASCIIHexDecode",
                                      "00003fc00000 3fc0003fc000 003fc0003fc0>" );
        BufferedImage image = paint( mesh, 40, 40, 1 );
        assertColor( 0xFF0000, image, 0, 0 );
        assertColor( 0x00FF00, image, 38, 0 );
        assertColor( 0x0000FF, image, 0, 38 );
        // (30,30) has x + y = 60 > 40, outside the triangle.
        assertColor( 0xFFFFFF, image, 30, 30 );
    }

    @Test
    public void coonsPatchesWithEdgeFlag2() throws Exception {
        // patch 1 covers 0..30 x 0..30, patch 2 continues at its right edge (flag 2) up to x = 60
        String mesh = TestPDF.stream( "/ShadingType 6 /ColorSpace /DeviceRGB /BitsPerCoordinate 8 /BitsPerComponent 8 "
                        + "/BitsPerFlag 8 /Decode [0 255 0 255 0 1 0 1 0 1] /Filter /ASCIIHexDecode",
                                      "000000000a0014001e0a1e141e1e1e1e141e0a1e0014000a00ff000000ff000000ffffffff "
                                      + "02280032003c003c0a3c143c1e321e281e000000ffff00>" );
        // At scale 4 the 240 by 120 image covers 60 by 30 shading units, so pixel 2 is about 0.5
        // and pixel 237 is about 59.25.
        BufferedImage image = paint( mesh, 240, 120, 4 );
        assertColor( 0xFF0000, image, 2, 2 );      // patch 1 at (0,0)
        assertColor( 0x00FF00, image, 2, 117 );    // patch 1 at (0,30)
        // Flag 2 takes over an edge of the previous patch, and with it the corner colours.
        assertColor( 0x0000FF, image, 122, 117 );  // shared corner (30,30), colour taken over
        assertColor( 0xFFFFFF, image, 122, 2 );    // shared corner (30,0)
        assertColor( 0x000000, image, 237, 2 );    // patch 2 at (60,0)
        assertColor( 0xFFFF00, image, 237, 117 );  // patch 2 at (60,30)
    }

    @Test
    public void bitReaderAcrossBytes() throws Exception {
        BitReader reader = new BitReader( new ByteArrayInputStream( new byte[] { (byte)0xAB, (byte)0xCD, (byte)0xEF } ) );
        // 0xAB 0xCD 0xEF read from the top bit: 4 bits A, then 8 bits BC, then 3 bits of D (1101),
        // which is 6.
        assertEquals( 0xA, reader.read( 4 ) );
        assertEquals( 0xBC, reader.read( 8 ) );
        assertEquals( 6, reader.read( 3 ) );
        // align() drops the one bit left of 0xD, so the next read starts at 0xEF.
        reader.align();
        assertEquals( 0xEF, reader.readUnsignedInt( 1 ) );
        // All three bytes are used up.
        assertThrows( EOFException.class, () -> reader.read( 1 ) );
    }
}
