package com.inet.pdfview.font;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.PDFPage;
import com.inet.pdfview.PDFPaint;
import com.inet.pdfview.PDFRenderer;
import com.inet.pdfview.TestPDF;
import com.inet.pdfview.command.PDFFillPaintCmd;
import com.inet.pdfview.command.PDFPopCmd;
import com.inet.pdfview.command.PDFPushCmd;
import com.inet.pdfview.command.PDFTransformCmd;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class Type3FontTest {

    /**
     * A d0 glyph keeps its own colour; a d1 glyph loses it and draws with the current fill (blue). The advances come
     * from /Widths through /FontMatrix.
     */
    @Test
    void colouredAndUncolouredGlyphs() throws Exception {
        byte[] pdf = TestPDF.onePage( "/Font << /F1 5 0 R >>", "",
                        "<< /Type /Font /Subtype /Type3 /FontBBox [0 0 10 10] /FontMatrix [0.1 0 0 0.1 0 0] /CharProcs << /a 6 0 R /b 7 0 R >>"
                                        + " /Encoding << /Differences [97 /a /b] >> /FirstChar 97 /LastChar 98 /Widths [10 5] >>",
                        TestPDF.stream( "", "10 0 d0 1 0 0 rg 0 0 10 10 re f" ),
                        TestPDF.stream( "", "10 0 0 0 10 10 d1 0 1 0 rg 0 0 10 10 re f" ) );
        PDFObject fontObj = TestPDF.open( pdf, null ).getPage( 0 ).getResources().get( "Font" ).getDictRef( "F1" );
        Type3Font font = new Type3Font( "F1", fontObj, null, null, null );
        assertEquals( 0.5, font.getGlyph( 'b', null, false ).getAdvance().getX(), 1e-9 );
        PDFPage page = new PDFPage( new Rectangle2D.Double( 0, 0, 20, 10 ), 0 );
        page.addCommand( new PDFFillPaintCmd( new PDFPaint( Color.BLUE ) ) );
        page.addCommand( new PDFTransformCmd( AffineTransform.getScaleInstance( 10, 10 ) ) );
        page.addCommand( new PDFTransformCmd( font.getFontMatrix() ) );
        page.addCommand( new PDFPushCmd() );
        font.getGlyphCommands( 'a' ).forEach( page::addCommand );
        page.addCommand( new PDFPopCmd() );
        page.addCommand( new PDFTransformCmd( AffineTransform.getTranslateInstance( 10, 0 ) ) );
        font.getGlyphCommands( 'b' ).forEach( page::addCommand );
        page.finish();
        BufferedImage image = new BufferedImage( 20, 10, BufferedImage.TYPE_INT_RGB );
        new PDFRenderer( page, image.createGraphics(), new Rectangle2D.Double( 0, 0, 20, 10 ), null ).go( true );
        assertEquals( Color.RED.getRGB(), image.getRGB( 5, 5 ) );
        assertEquals( Color.BLUE.getRGB(), image.getRGB( 15, 5 ) );
    }
}
