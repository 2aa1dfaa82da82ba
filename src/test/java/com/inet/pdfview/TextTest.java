package com.inet.pdfview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.cache.PersistenceKey;
import com.inet.pdfview.command.PDFDrawTextCmds;
import com.inet.pdfview.data.ArrayBuffer;
import com.inet.pdfview.font.NullFont;
import com.inet.pdfview.font.PDFFont;
import com.inet.pdfview.font.PDFGlyph;
import com.inet.report.encode.Decoder2;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/**
 * Text drawn with the standard 14 fonts: the text operators, the text state and the rendering modes.
 */
public class TextTest {

    /** The font resource F1: Helvetica, not embedded, without /Widths */
    private static final String HELVETICA = "/Font << /F1 5 0 R >>";

    /**
     * Object 5 of every page built here.
     */
    private static final String F1        = "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>";

    /**
     * Renders the page of a PDF at one pixel per point.
     */
    private static BufferedImage render( PDFFile file ) throws Exception {
        PDFPage page = file.getPage( 0 );
        return TestPDF.render( page, 1 );
    }

    /**
     * Renders a 200 x 100 page with the font F1.
     */
    private static BufferedImage render( String content ) throws Exception {
        return render( TestPDF.open( page( content ), null ) );
    }

    private static byte[] page( String content ) {
        // Objects 1 to 5; the page is 200 by 100 points.
        return TestPDF.build( "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                              "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] /Resources << " + HELVETICA + " >> /Contents 4 0 R >>",
                              TestPDF.stream( "", content ), F1 );
    }

    /**
     * Returns the x of each run of columns with ink (non-white pixels) left to right.
     */
    private static List<Integer> inkRuns( BufferedImage image ) {
        // A run starts at a column with ink that follows one without; a single non-white pixel
        // makes a column ink.
        List<Integer> runs = new ArrayList<>();
        boolean inRun = false;
        for( int x = 0; x < image.getWidth(); x++ ) {
            boolean ink = false;
            // Stops at the first ink pixel of the column.
            for( int y = 0; y < image.getHeight() && !ink; y++ ) {
                ink = (image.getRGB( x, y ) & 0xFFFFFF) != 0xFFFFFF;
            }
            if( ink && !inRun ) {
                runs.add( x );
            }
            inRun = ink;
        }
        return runs;
    }

    @Test
    public void helveticaLineThroughTheDecoderPlugin() {
        byte[] pdf = page( "BT /F1 50 Tf 10 30 Td (HHHH) Tj ET" );
        Decoder2 decoder = TestPDF.decoder( pdf );
        BufferedImage image = TestPDF.draw( decoder ); // 4/3 pixel per point
        // four H of 0.722 em with their left stems at 0.077 em: from 10 + 3.9 to 10 + 4 * 36.1 = 154.4 points
        List<Integer> runs = inkRuns( image );
        assertEquals( 4, runs.size(), "one run of columns for each H: " + runs );
        // (10 + 3.9) * 4/3 = 18.5 pixels, within one.
        assertEquals( 18, runs.get( 0 ), 1 );
        // An H advances 0.722 * 50 = 36.1 points, or 48.1 pixels.
        assertEquals( 48, runs.get( 1 ) - runs.get( 0 ), 1 );
        // The last H ends by 154.4 points, or 205.9 pixels, so there is nothing from column 206
        // on.
        assertTrue( inkRuns( image.getSubimage( 206, 0, image.getWidth() - 206, image.getHeight() ) ).isEmpty(), "ink beyond the text" );
    }

    @Test
    public void tjNumbersAndHorizontalScalingMoveTheNextGlyph() throws Exception {
        // I is 0.278 em wide: 5.6 at size 20
        assertGap( 6, "BT /F1 20 Tf 10 40 Td (II) Tj ET" );
        // -1000 moves by one em (20) more
        assertGap( 26, "BT /F1 20 Tf 10 40 Td [(I) -1000 (I)] TJ ET" );
        // 200 % doubles the advance
        assertGap( 11, "BT /F1 20 Tf 200 Tz 10 40 Td (II) Tj ET" );
    }

    /**
     * Renders two glyphs and checks the distance between their runs of ink.
     */
    private static void assertGap( int gap, String content ) throws Exception {
        List<Integer> runs = inkRuns( render( content ) );
        assertEquals( 2, runs.size(), content + ": " + runs );
        // The tolerance of one pixel absorbs rounding, e.g. 5.6 is checked as 6 and 11.2 as 11.
        assertEquals( gap, runs.get( 1 ) - runs.get( 0 ), 1, content + ": " + runs );
    }

    @Test
    public void renderModeThreeDrawsNothing() throws Exception {
        // Mode 3 neither fills nor strokes, so the glyphs leave no ink.
        assertTrue( inkRuns( render( "BT /F1 50 Tf 3 Tr 10 30 Td (HHHH) Tj ET" ) ).isEmpty() );
    }

    @Test
    public void renderModeSevenClipsAtET() throws Exception {
        BufferedImage image = render( "BT /F1 100 Tf 7 Tr 10 10 Td (H) Tj ET 1 0 0 rg 0 0 200 100 re f" );
        // the left stem of H spans 0.077 to 0.172 em; above the bar the H is open
        assertEquals( 0xFF0000, image.getRGB( 22, 25 ) & 0xFFFFFF );
        // Column 50 is between the stems and column 150 beyond the glyph; both are clipped away
        // and stay white.
        assertEquals( 0xFFFFFF, image.getRGB( 50, 25 ) & 0xFFFFFF );
        assertEquals( 0xFFFFFF, image.getRGB( 150, 25 ) & 0xFFFFFF );
    }

    @Test
    public void generatedTrueTypeLoadsInJava() throws Exception {
        List<byte[]> generated = new ArrayList<>();
        // The fourth argument receives the bytes of each font generated while drawing.
        PDFFile file = new PDFFile( ArrayBuffer.wrap( page( "BT /F1 50 Tf 10 30 Td (H) Tj ET" ) ), "test.pdf", null,
                                    ( Font font, byte[] data, java.util.Map<Character, char[]> cmap, PersistenceKey key ) -> generated.add( data ),
                                    null );
        render( file );
        // One Helvetica resource yields exactly one generated font.
        assertEquals( 1, generated.size() );
        Font font = Font.createFont( Font.TRUETYPE_FONT, new ByteArrayInputStream( generated.get( 0 ) ) );
        assertTrue( font.canDisplay( 'H' ) );
        // A non empty outline shows the H has contours, not only a cmap entry.
        assertFalse( font.createGlyphVector( new FontRenderContext( null, false, false ), "H" ).getOutline().getBounds2D().isEmpty() );
    }

    /**
     * Opens a PDF with a listener, hands its first page to the caller and draws it.
     *
     * @return the arguments of each call of addTextElement
     */
    public static List<Object[]> textElements( byte[] pdf, Consumer<PDFPage> change ) throws Exception {
        List<Object[]> elements = new ArrayList<>();
        // Every method but doRead returns null, which is valid only for void and object results; a
        // listener method with a primitive result would throw NullPointerException here.
        ParserListener listener = (ParserListener)Proxy.newProxyInstance( ParserListener.class.getClassLoader(), new Class<?>[] { ParserListener.class }, ( proxy, method, args ) -> {
            if( method.getName().equals( "addTextElement" ) ) {
                // Kept as passed: index 3 is the text, 6 the char widths, 7 the kerning.
                elements.add( args );
            }
            // all elements, the text in Unicode
            return method.getName().equals( "doRead" ) ? args[0] != ParserListener.ELEMENT_TYPE.textNoCharMapping : null;
        } );
        PDFPage page = new PDFFile( ArrayBuffer.wrap( pdf ), "test.pdf", null, null, listener ).getPage( 0 );
        // The change is applied before drawing, so it can alter the page's commands.
        change.accept( page );
        TestPDF.render( page, 1 );
        return elements;
    }

    @Test
    public void shorterActualTextKeepsTheTotalWidthAndKerning() throws Exception {
        byte[] pdf = page( "BT /F1 10 Tf 10 40 Td [(abc) -500 (d)] TJ ET" );
        Object[] drawn = textElements( pdf, page -> {} ).get( 0 );
        Object[] actual = textElements( pdf, page -> {
            for( int i = 0; i < page.getCommandCount(); i++ ) {
                if( page.getCommand( i ) instanceof PDFDrawTextCmds cmds ) {
                    cmds.setActualText( "xyz" );
                }
            }
        } ).get( 0 );
        assertEquals( "xyz", actual[3] );
        // One width per char of the actual text: three, where four glyphs were drawn.
        assertEquals( 3, ((double[])actual[6]).length );
        // The widths and the kerning are spread over the new chars without changing their sums.
        assertEquals( Arrays.stream( (double[])drawn[6] ).sum(), Arrays.stream( (double[])actual[6] ).sum(), 1e-9, "widths" );
        assertEquals( Arrays.stream( (double[])drawn[7] ).sum(), Arrays.stream( (double[])actual[7] ).sum(), 1e-9, "kerning" );
    }

    @Test
    public void glyphsOfAFontWithoutValidMappingAtTheGivenPosition() {
        // every code is a box of one em
        PDFFont boxes = new NullFont( "Boxes" ) {
            @Override
            public PDFGlyph getGlyph( char src, String name, boolean isTwoByteChar ) {
                // A box from 0 to 1 em with an advance of 1 em; at size 10 it is a 10 pixel
                // square.
                return new PDFGlyph( src, name, new GeneralPath( new Rectangle2D.Float( 0, 0, 1, 1 ) ), new Point2D.Float( 1, 0 ) );
            }
        };
        BufferedImage image = new BufferedImage( 100, 100, BufferedImage.TYPE_INT_RGB );
        Graphics2D g = image.createGraphics();
        g.setColor( Color.WHITE );
        g.fillRect( 0, 0, 100, 100 );
        g.setColor( Color.BLACK );
        // a text with a non spacing mark: two boxes of 10 pixels, from x 50 and up from the baseline at y 60
        BidiRenderer.drawStringOriginalOrder( g, new Font( Font.SANS_SERIF, Font.PLAIN, 10 ), boxes, "a\u0301", 50, 60 );
        // The two boxes touch, so they form one run from x 50.
        assertEquals( List.of( 50 ), inkRuns( image ) );
        // Black at x 65 puts the second box at 60 to 70, after the first; y 55 is above the
        // baseline, and y 65 below it stays white.
        assertEquals( Color.BLACK.getRGB(), image.getRGB( 65, 55 ) );
        assertEquals( Color.WHITE.getRGB(), image.getRGB( 65, 65 ) );
    }
}
