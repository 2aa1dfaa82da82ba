package com.inet.report.encode.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.pdfview.TestPDF;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.PictureProperties;
import com.inet.report.encode.Decoder2;
import com.inet.report.encode.DecoderFactory;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The decoder plug-in as the report server (and the start example) uses it.
 */
public class PDFDecoderTest {

    /**
     * Registers the plug-in and creates the decoder whose magic matches the data.
     */
    private static Decoder2 decoder( byte[] data ) {
        ServerPluginManager spm = new ServerPluginManager();
        PDFDecoderPlugin plugin = new PDFDecoderPlugin();
        plugin.init( spm );
        plugin.registerExtension( spm );
        DecoderFactory factory = spm.getSingleInstance( DecoderFactory.class );
        assertTrue( factory.matches( data ) );
        return factory.createDecoder( data, 0, data.length );
    }

    /**
     * Draws the current page at 96 dpi as the start example does.
     */
    private static BufferedImage draw( Decoder2 decoder ) {
        int width = decoder.getWidth();
        int height = decoder.getHeight();
        BufferedImage image = new BufferedImage( width * 96 / 1440, height * 96 / 1440, BufferedImage.TYPE_INT_RGB );
        Graphics2D g = image.createGraphics();
        g.setColor( Color.WHITE );
        g.fillRect( 0, 0, image.getWidth(), image.getHeight() );
        decoder.draw( g, new PictureProperties( width, height ), 0, 0 );
        g.dispose();
        return image;
    }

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
        Decoder2 decoder = decoder( pdf );
        assertTrue( decoder.isMultiPage() );
        assertEquals( 6000, decoder.getWidth() );
        assertEquals( 3000, decoder.getHeight() );
        BufferedImage page1 = draw( decoder );
        assertEquals( 0x00FF00, page1.getRGB( 100, 100 ) & 0xFFFFFF ); // the left half is green
        assertEquals( 0xFFFFFF, page1.getRGB( 300, 100 ) & 0xFFFFFF );
        assertFalse( decoder.isFinished() );

        assertEquals( 1800, decoder.getWidth() );
        assertEquals( 3600, decoder.getHeight() );
        BufferedImage page2 = draw( decoder );
        assertEquals( 0x0000FF, page2.getRGB( 60, 60 ) & 0xFFFFFF ); // the top half is blue
        assertEquals( 0xFFFFFF, page2.getRGB( 60, 180 ) & 0xFFFFFF );
        assertTrue( decoder.isFinished() );

        BufferedImage image = new BufferedImage( 200, 100, BufferedImage.TYPE_INT_RGB );
        decoder.draw( image.createGraphics(), new PictureProperties( 3000, 1500 ), 0, 0 );
        assertTrue( hasRed( image ), "the End of pages message" );
    }

    @Test
    public void brokenDocumentGivesTheErrorImage() {
        Decoder2 decoder = decoder( "%PDF-1.4\nno objects here\n".getBytes( StandardCharsets.ISO_8859_1 ) );
        BufferedImage image = draw( decoder );
        assertTrue( hasRed( image ), "the error message" );
        assertTrue( decoder.isFinished() );
    }
}
