/*
 * Decodes a PDF held in the inherited buffer, offset and length, and renders it one page per draw
 * call. The PDFFile is parsed lazily by openPage, which also records the page count. pageIndex
 * advances after each successful draw, and isFinished reports when it reaches that count.
 * pageWidth and pageHeight cache the current page's size in twips, with -1 meaning unknown, so
 * getWidth and getHeight open the page when needed. reset rewinds to the first page without
 * parsing the file again, and draw paints an error image instead of throwing.
 */
package com.inet.report.encode.pdf;

import com.inet.cache.PersistenceKey;
import com.inet.font.truetype.SessionFontFactoryCache;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.pdfview.PDFFile;
import com.inet.pdfview.PDFPage;
import com.inet.pdfview.PDFRenderer;
import com.inet.pdfview.data.ArrayBuffer;
import com.inet.pdfview.data.IDataBuffer;
import com.inet.pdfview.error.PDFParseException;
import com.inet.pdfview.font.FontGenerationListener;
import com.inet.report.PictureProperties;
import com.inet.report.encode.Decoder2;
import com.inet.report.encode.ErrDecoder;
import com.inet.report.util.UnitUtils;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.Map;

public class PDFDecoder extends Decoder2 {

    /**
     * Parsed document, created once in openPage and kept across reset.
     */
    private transient PDFFile pdfFile;

    /**
     * Zero-based index of the page to draw next; only draw advances it and only reset sets it back
     * to 0.
     */
    private transient int pageIndex;

    /**
     * Page count, set when pdfFile is parsed; before that it is 0, so isFinished returns true
     * until openPage has run.
     */
    private transient int pageCount;

    /**
     * Width of the page at pageIndex in twips, or -1 when not yet measured.
     */
    private transient int pageWidth = -1;

    private transient int pageHeight = -1;

    @Override
    public boolean isFinished() {
        return pageIndex >= pageCount;
    }

    @Override
    public void reset() {
        // pdfFile is kept, so rewinding does not parse the document again.
        pageIndex = 0;
        pageWidth = pageHeight = -1;
    }

    @Override
    public Point draw( Graphics2D g, PictureProperties blob, int maxWidth, int maxHeight ) {
        try {
            // A null page means no page exists at pageIndex, so an error image the size of the
            // blob is drawn and its pixel size is returned in twips.
            PDFPage page = openPage();
            if( page == null ) {
                Image image = new ErrDecoder( "End of pages" ).getImage( (int)UnitUtils.twipsToPixels( blob.getWidth() ),
                                                                         (int)UnitUtils.twipsToPixels( blob.getHeight() ) );
                g.drawImage( image, 0, 0, null );
                return new Point( UnitUtils.pixelToTwips( image.getWidth( null ) ), UnitUtils.pixelToTwips( image.getHeight( null ) ) );
            }

            // Refreshes the cache with the size of the page about to be drawn.
            pageWidth = toTwips( page.getWidth() );
            pageHeight = toTwips( page.getHeight() );
            // Page size goes in as twips; for example, a 612 x 792 point page is 12240 x 15840
            // twips.
            Point2D.Double scaling = getScaling( blob, toTwips( page.getWidth() ), toTwips( page.getHeight() ) );
            // Scaled size is rounded up before getUsedHeight weighs it against maxHeight.
            int usedHeight = getUsedHeight( blob, (int)Math.ceil( toTwips( page.getHeight() ) * scaling.y ), maxHeight );
            int usedWidth = getUsedWidth( blob, (int)Math.ceil( toTwips( page.getWidth() ) * scaling.x ), maxWidth );
            Point drawPosition = getDrawPosition( blob, toTwips( page.getWidth() * scaling.x ), toTwips( page.getHeight() * scaling.y ),
                                                  maxWidth, maxHeight );
            // The target area is in pixels: the position is converted from twips, and the size
            // from scaled points through pointsToPixels.
            Rectangle rectangle = new Rectangle( (int)UnitUtils.twipsToPixels( drawPosition.x ),
                                                 (int)UnitUtils.twipsToPixels( drawPosition.y ), pointsToPixels( page.getWidth()
                                                                                                                 * scaling.x ),
                                                 pointsToPixels( page.getHeight() * scaling.y ) );

            // let's paint the page
            PDFRenderer renderer = new PDFRenderer( page, g, rectangle, null );
            // Waiting for the renderer ensures the page is fully painted into g before the index
            // advances.
            renderer.run();
            renderer.waitForFinish();
            pageIndex++;
            pageWidth = pageHeight = -1; // getWidth and getHeight give the size of the next page
            return new Point( usedWidth, usedHeight );

        } catch( Exception e ) {
            // Any failure, parse errors included, is shown as an error image carrying the
            // exception message.
            Image image = new ErrDecoder( e.getMessage() ).getImage( (int)UnitUtils.twipsToPixels( blob.getWidth() ),
                                                                     (int)UnitUtils.twipsToPixels( blob.getHeight() ) );
            g.drawImage( image, 0, 0, null );
            return new Point( UnitUtils.pixelToTwips( image.getWidth( null ) ), UnitUtils.pixelToTwips( image.getHeight( null ) ) );
        }
    }

    /**
     * Opens the current page from the pdf
     * 
     * @return the current page, or null if there is none
     * @throws PDFParseException on problem parsing the pdf
     */
    private synchronized PDFPage openPage() throws PDFParseException {
        // Parsing happens on first use only; the synchronized method keeps concurrent callers from
        // parsing twice.
        if( pdfFile == null ) {
            // open the pdf
            IDataBuffer buffer = ArrayBuffer.wrap( this.buffer, offset, length );
            // Each font generated while reading the embedded PDF is registered as a temporary
            // font.
            pdfFile = new PDFFile( buffer, "", null, new FontGenerationListener() {

                @Override
                public void fontGenerated( Font font, byte[] fontFileData, Map<Character, char[]> cmapAddition, PersistenceKey key ) {
                    Logger log = LogManager.getApplicationLogger();
                    if( log.isDebug() ) {
                        log.debug( "PDFDecoder.getPage().new FontGenerationListener() {...}.fontGenerated() " + font.getName()
                                   + "  bytes:" + fontFileData.length );
                    }

                    try {
                        // A registration failure is logged and swallowed so rendering can
                        // continue.
                        SessionFontFactoryCache.addTempFont( font, fontFileData, cmapAddition );
                    } catch( IOException e ) {
                        log.error( "Unable to register font from embedded PDF document '" + font.getName()
                                   + "' for font embedding" );
                        log.debug( e );
                    }
                }
            }, null );
            pageCount = pdfFile.getNumPages();
        }
        PDFPage page = pdfFile.getPage( pageIndex );
        // Fills the cache only when it is empty, so the size stays that of pageIndex until draw or
        // reset clears it.
        if( pageWidth == -1 && page != null ) {
            pageWidth = toTwips( page.getWidth() );
            pageHeight = toTwips( page.getHeight() );
        }
        return page;
    }

    @Override
    public int getWidth() {
        try {
            // If no page is left, the cache stays -1 and -1 is returned; a parse failure returns
            // 2000 instead.
            if( pageWidth == -1 ) {
                this.openPage();
            }
            return pageWidth;
        } catch( PDFParseException e ) {
            return 2000;
        }
    }

    @Override
    public int getHeight() {
        try {
            // Same as getWidth: -1 past the last page, 2000 when parsing fails.
            if( pageHeight == -1 ) {
                this.openPage();
            }
            return pageHeight;
        } catch( PDFParseException e ) {
            return 2000;
        }
    }

    private static int toTwips( double points ) {
        // For example, 72 points * 20 = 1440 twips; any fraction is truncated.
        return (int)( points * 20 );
    }

    private static int pointsToPixels( double points ) {
        // Points are converted to pixels through twips, then truncated to an int.
        return (int)UnitUtils.twipsToPixels( UnitUtils.pointsToTwips( points ) );
    }

    @Override
    public boolean isMultiPage() {
        // Tells the caller that successive draw calls produce successive pages.
        return true;
    }
}
