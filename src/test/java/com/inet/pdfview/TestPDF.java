package com.inet.pdfview;

import com.inet.pdfview.data.ArrayBuffer;
import com.inet.pdfview.error.PDFParseException;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.PictureProperties;
import com.inet.report.encode.Decoder2;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.encode.pdf.PDFDecoderPlugin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;

/**
 * Builds small PDF files for tests. Object bodies are PDF syntax; chars 0-255 stand for bytes.
 */
public class TestPDF {

    /**
     * Builds a PDF with a correct cross reference table.
     *
     * @param objects objects[i] is the body of object i+1; object 1 is the catalog
     * @return the file
     */
    public static byte[] build( String... objects ) {
        // No trailer entries beyond /Size and /Root.
        return buildWithTrailer( "", objects );
    }

    /**
     * Builds a PDF with a correct cross reference table and more trailer entries.
     *
     * @param trailerEntries more entries of the trailer, e.g. "/Encrypt 5 0 R /ID [(a) (a)]"
     * @param objects objects[i] is the body of object i+1; object 1 is the catalog
     * @return the file
     */
    public static byte[] buildWithTrailer( String trailerEntries, String... objects ) {
        StringBuilder pdf = new StringBuilder( "%PDF-1.7\n" );
        // Object 0 is the head of the free list with generation 65535; every entry is exactly 20
        // bytes (10 digit offset, space, 5 digit generation, space, type, space, newline).
        StringBuilder xref = new StringBuilder( "xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n" );
        for( int i = 0; i < objects.length; i++ ) {
            // The offset is taken before the object is appended, so it points at "i 0 obj"; chars
            // equal bytes because the file is encoded as ISO-8859-1.
            xref.append( String.format( "%010d 00000 n \n", pdf.length() ) );
            pdf.append( i + 1 ).append( " 0 obj\n" ).append( objects[i] ).append( "\nendobj\n" );
        }
        // startxref must point at the "xref" keyword, which directly follows the last object.
        int start = pdf.length();
        // /Size counts object 0 too, e.g. 9 for eight objects.
        pdf.append( xref ).append( "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R " + trailerEntries + " >>\nstartxref\n" )
           .append( start ).append( "\n%%EOF\n" );
        // ISO-8859-1 writes each char 0-255 as the byte of the same value, so strings can carry
        // binary data.
        return pdf.toString().getBytes( StandardCharsets.ISO_8859_1 );
    }

    /**
     * Builds a PDF with one A4 page: catalog 1, pages 2, page 3, content stream 4, more objects from 5 on.
     *
     * @param resources the entries of the page's resource dictionary, e.g. "/Font << /F1 5 0 R >>"
     * @param content the content stream
     * @param moreObjects the bodies of the objects 5, 6, ...
     * @return the file
     */
    public static byte[] onePage( String resources, String content, String... moreObjects ) {
        String[] objects = new String[4 + moreObjects.length];
        objects[0] = "<< /Type /Catalog /Pages 2 0 R >>";
        objects[1] = "<< /Type /Pages /Kids [3 0 R] /Count 1 >>";
        // 595 x 842 points is A4.
        objects[2] = "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << " + resources + " >> /Contents 4 0 R >>";
        objects[3] = stream( "", content );
        System.arraycopy( moreObjects, 0, objects, 4, moreObjects.length );
        return build( objects );
    }

    /**
     * Returns a stream object body with a correct /Length.
     *
     * @param entries more entries of the stream dictionary, e.g. "/Filter /ASCIIHexDecode"
     * @param data the data
     * @return the body
     */
    public static String stream( String entries, String data ) {
        // /Length counts the data only, not the newline before endstream; it is also the byte
        // count, as each char becomes one byte.
        return "<< /Length " + data.length() + " " + entries + " >>\nstream\n" + data + "\nendstream";
    }

    /**
     * Opens a PDF.
     *
     * @param pdf the file
     * @param password the user password or null
     * @return the opened file
     * @throws PDFParseException if it can't be opened
     */
    public static PDFFile open( byte[] pdf, String password ) throws PDFParseException {
        return new PDFFile( ArrayBuffer.wrap( pdf ), "test.pdf", password );
    }

    /**
     * Renders a page on white.
     *
     * @param page the page
     * @param scale the pixels per point
     * @return the image
     * @throws InterruptedException if interrupted while it draws
     */
    public static BufferedImage render( PDFPage page, int scale ) throws InterruptedException {
        // The page size is truncated to whole points before scaling.
        BufferedImage image = new BufferedImage( (int)page.getWidth() * scale, (int)page.getHeight() * scale, BufferedImage.TYPE_INT_RGB );
        Graphics2D g = image.createGraphics();
        // A white background makes any non-white pixel count as ink.
        g.setColor( Color.WHITE );
        g.fillRect( 0, 0, image.getWidth(), image.getHeight() );
        PDFRenderer renderer = new PDFRenderer( page, g, new Rectangle( 0, 0, image.getWidth(), image.getHeight() ), null );
        renderer.run();
        renderer.waitForFinish();
        return image;
    }

    /**
     * Registers the decoder plug-in as the report server does and creates the decoder whose magic matches the data.
     *
     * @param data the document
     * @return the decoder
     */
    public static Decoder2 decoder( byte[] data ) {
        ServerPluginManager spm = new ServerPluginManager();
        PDFDecoderPlugin plugin = new PDFDecoderPlugin();
        plugin.init( spm );
        plugin.registerExtension( spm );
        DecoderFactory factory = spm.getSingleInstance( DecoderFactory.class );
        // null when the data is not a document this plug-in accepts.
        return factory.matches( data ) ? factory.createDecoder( data, 0, data.length ) : null;
    }

    /**
     * Draws the decoder's current page at 96 dpi on white, as the start example does.
     *
     * @param decoder the decoder
     * @return the image
     */
    public static BufferedImage draw( Decoder2 decoder ) {
        int width = decoder.getWidth();
        int height = decoder.getHeight();
        // Width and height are in 1/1440 inch: a 200 point page is 4000 units, and 4000 * 96 /
        // 1440 = 266 pixels, or 4/3 pixel per point. Multiplying first keeps the fraction until
        // the division.
        BufferedImage image = new BufferedImage( width * 96 / 1440, height * 96 / 1440, BufferedImage.TYPE_INT_RGB );
        Graphics2D g = image.createGraphics();
        g.setColor( Color.WHITE );
        g.fillRect( 0, 0, image.getWidth(), image.getHeight() );
        decoder.draw( g, new PictureProperties( width, height ), 0, 0 );
        g.dispose();
        return image;
    }
}
