package com.inet.pdfview;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Images drawn through the renderer: each test page is 32 x 32 points, drawn at one pixel per point, with the image
 * in the whole page.
 */
public class PDFImageTest {

    private static final String FULL_PAGE = "q 32 0 0 32 0 0 cm /Im Do Q";

    /**
     * Renders a 32 x 32 page on white.
     */
    private static BufferedImage render( String resources, String content, String... moreObjects ) throws Exception {
        String[] objects = new String[4 + moreObjects.length];
        objects[0] = "<< /Type /Catalog /Pages 2 0 R >>";
        objects[1] = "<< /Type /Pages /Kids [3 0 R] /Count 1 >>";
        objects[2] = "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 32 32] /Resources << " + resources + " >> /Contents 4 0 R >>";
        objects[3] = TestPDF.stream( "", content );
        System.arraycopy( moreObjects, 0, objects, 4, moreObjects.length );
        PDFPage page = TestPDF.open( TestPDF.build( objects ), null ).getPage( 0 );
        return TestPDF.render( page, 1 );
    }

    /** Renders a page that draws the image object 5 over the whole page, after the content before. */
    private static BufferedImage renderImage( String before, String imageObject, String... moreObjects ) throws Exception {
        String[] objects = new String[1 + moreObjects.length];
        objects[0] = imageObject;
        System.arraycopy( moreObjects, 0, objects, 1, moreObjects.length );
        return render( "/XObject << /Im 5 0 R >>", before + FULL_PAGE, objects );
    }

    private static String latin1( byte[] data ) {
        return new String( data, StandardCharsets.ISO_8859_1 );
    }

    private static void assertPixel( int rgb, BufferedImage image, int x, int y ) {
        assertPixel( rgb, 0, image, x, y );
    }

    private static void assertPixel( int rgb, int tolerance, BufferedImage image, int x, int y ) {
        int actual = image.getRGB( x, y );
        for( int shift = 0; shift < 24; shift += 8 ) {
            if( Math.abs( (actual >> shift & 0xFF) - (rgb >> shift & 0xFF) ) > tolerance ) {
                assertEquals( Integer.toHexString( rgb ), Integer.toHexString( actual & 0xFFFFFF ), "pixel " + x + "," + y );
            }
        }
    }

    @Test
    public void flateRGBImageFillsTheUnitSquareTopRowFirst() throws Exception {
        ByteArrayOutputStream flate = new ByteArrayOutputStream();
        try( DeflaterOutputStream out = new DeflaterOutputStream( flate ) ) {
            out.write( new byte[] { (byte)255, 0, 0, 0, (byte)255, 0, 0, 0, (byte)255, 0, 0, 0 } ); // red green / blue black
        }
        BufferedImage page = renderImage( "", TestPDF.stream( "/Type /XObject /Subtype /Image /Width 2 /Height 2 /ColorSpace /DeviceRGB "
                                                             + "/BitsPerComponent 8 /Filter /FlateDecode", latin1( flate.toByteArray() ) ) );
        assertPixel( 0xFF0000, page, 8, 8 );
        assertPixel( 0xFF0000, page, 15, 8 ); // scaled up without /Interpolate: sharp
        assertPixel( 0x00FF00, page, 24, 8 );
        assertPixel( 0x0000FF, page, 8, 24 );
        assertPixel( 0x000000, page, 24, 24 );
    }

    @Test
    public void inlineStencilMaskWithDecode10PaintsTheOnesInTheFillColour() throws Exception {
        // 2 x 2, rows padded to a byte: 10 / 01; with /D [1 0] the 1 bits paint
        BufferedImage page = render( "", "0 0 1 rg q 32 0 0 32 0 0 cm BI /W 2 /H 2 /IM true /D [1 0] ID \u0080\u0040 EI Q" );
        assertPixel( 0x0000FF, page, 8, 8 );
        assertPixel( 0xFFFFFF, page, 24, 8 );
        assertPixel( 0xFFFFFF, page, 8, 24 );
        assertPixel( 0x0000FF, page, 24, 24 );
    }

    @Test
    public void colourKeyMaskLeavesOutTheSamplesInItsRanges() throws Exception {
        BufferedImage page = renderImage( "0 0 1 rg 0 0 32 32 re f ", TestPDF.stream( "/Type /XObject /Subtype /Image /Width 2 /Height 1 "
                                          + "/ColorSpace /DeviceRGB /BitsPerComponent 8 /Mask [0 10 245 255 0 10]", "\u00ff\u0000\u0000\u0005\u00fa\u0005" ) );
        assertPixel( 0xFF0000, page, 8, 16 );
        assertPixel( 0x0000FF, page, 24, 16 ); // the nearly pure green is masked: the blue background shows
    }

    @Test
    public void softMaskGivesTheAlpha() throws Exception {
        BufferedImage page = renderImage( "0 0 1 rg 0 0 32 32 re f ", TestPDF.stream( "/Type /XObject /Subtype /Image /Width 1 /Height 1 "
                                          + "/ColorSpace /DeviceRGB /BitsPerComponent 8 /SMask 6 0 R", "\u00ff\u0000\u0000" ),
                                          TestPDF.stream( "/Type /XObject /Subtype /Image /Width 2 /Height 1 /ColorSpace /DeviceGray "
                                                          + "/BitsPerComponent 8", "\u00ff\u0080" ) );
        assertPixel( 0xFF0000, page, 8, 16 );
        assertPixel( 0x80007F, 1, page, 24, 16 ); // the larger mask: half red over blue
    }

    @Test
    public void indexedTwoBitImageWithPaddedRows() throws Exception {
        // 3 x 2 of 2 bits, each row padded to a byte: 0 1 2 / 2 1 0; 3 colours, so the indices are not scaled to the table
        BufferedImage page = renderImage( "", TestPDF.stream( "/Type /XObject /Subtype /Image /Width 3 /Height 2 /BitsPerComponent 2 "
                                          + "/ColorSpace [/Indexed /DeviceRGB 2 <FF0000 00FF00 0000FF>] /Filter /ASCIIHexDecode", "18 90>" ) );
        int[] colours = { 0xFF0000, 0x00FF00, 0x0000FF };
        for( int x = 0; x < 3; x++ ) {
            assertPixel( colours[x], page, x * 32 / 3 + 5, 8 );
            assertPixel( colours[2 - x], page, x * 32 / 3 + 5, 24 );
        }
    }

    @Test
    public void ccittGroup4Strip() throws Exception {
        // 16 x 4: white / black from pixel 4 to 11 / the same / white (V0 / H(white 4, black 8) V0 / V0 V0 V0 / P V0)
        String bits = "1001101100010111110001100000000";
        byte[] data = new byte[4];
        for( int i = 0; i < bits.length(); i++ ) {
            data[i / 8] |= (bits.charAt( i ) - '0') << (7 - i % 8);
        }
        BufferedImage page = renderImage( "", TestPDF.stream( "/Type /XObject /Subtype /Image /Width 16 /Height 4 /ColorSpace /DeviceGray "
                                          + "/BitsPerComponent 1 /Filter /CCITTFaxDecode /DecodeParms << /K -1 /Columns 16 >>", latin1( data ) ) );
        assertPixel( 0xFFFFFF, page, 12, 4 );
        assertPixel( 0x000000, page, 12, 12 );
        assertPixel( 0xFFFFFF, page, 4, 12 );
        assertPixel( 0x000000, page, 20, 20 );
        assertPixel( 0xFFFFFF, page, 28, 20 );
        assertPixel( 0xFFFFFF, page, 12, 28 );
    }

    @Test
    public void cmykJpeg() throws Exception {
        WritableRaster cmyk = Raster.createInterleavedRaster( DataBuffer.TYPE_BYTE, 16, 16, 4, null );
        for( int y = 0; y < 16; y++ ) {
            for( int x = 0; x < 16; x++ ) {
                cmyk.setPixel( x, y, x < 8 ? new int[] { 255, 0, 0, 0 } : new int[] { 0, 0, 255, 0 } ); // cyan | yellow
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageWriter writer = ImageIO.getImageWritersByFormatName( "jpeg" ).next();
        try( ImageOutputStream out = ImageIO.createImageOutputStream( jpeg ) ) {
            writer.setOutput( out );
            writer.write( null, new IIOImage( cmyk, null, null ), null );
        }
        BufferedImage page = renderImage( "", TestPDF.stream( "/Type /XObject /Subtype /Image /Width 16 /Height 16 /ColorSpace /DeviceCMYK "
                                          + "/BitsPerComponent 8 /Filter /DCTDecode", latin1( jpeg.toByteArray() ) ) );
        assertPixel( 0x00FFFF, 8, page, 8, 16 );
        assertPixel( 0xFFFF00, 8, page, 24, 16 );
    }
}
