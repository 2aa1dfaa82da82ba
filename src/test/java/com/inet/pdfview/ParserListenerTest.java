/*
 * Opens small hand-built PDFs with a listener that appends each event it is told about to a text
 * log, draws the first page and compares the log with the expected sequence. The tests cover
 * tagged content with role-mapped and inherited structure, artifacts and unmarked runs,
 * annotations with their form fields, widget flags, and text set in OpenType fonts from a folder
 * given to the font pool. Recorder is the shared listener; tests subclass it anonymously to log
 * something else for one kind of event. draw reads the log only after the renderer has finished.
 */
package com.inet.pdfview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.cache.image.SerializableImage;
import com.inet.pdfview.control.ControlData;
import com.inet.pdfview.data.ArrayBuffer;
import com.inet.pdfview.decrypt.PDFDecrypter;
import com.inet.pdfview.error.PDFParseException;
import com.inet.pdfview.font.PDFFont;
import com.inet.pdfview.font.otf.OTFFactory;
import com.inet.pdfview.structure.StructureContext;
import com.inet.pdfview.structure.StructureLayoutAttribute;
import com.inet.pdfview.structure.StructureType;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * A ParserListener handed to PDFFile is told about the pages as they are drawn: their content, structure,
 * annotations and form fields.
 */
public class ParserListenerTest {

    /**
     * Writes the events it is told about, in the order they come.
     */
    private static class Recorder implements ParserListener {

        /**
         * Grows across all events of one draw; each test builds a new Recorder, so the log starts
         * empty.
         */
        private final StringBuilder log = new StringBuilder();

        @Override
        public void startPage( PDFPage page ) {
            // The first entry has no leading space; each later entry adds its own.
            log.append( "page" );
        }

        @Override
        public void addTextElement( PDFFont font, float fontSize, AffineTransform transform, String text, Paint fillPaint, Paint strokePaint,
                                    double[] charWidths, double[] kerning, boolean hasUnicodeMapping, boolean isVisible ) {
            // Keeps only the decoded text in quotes; font, size, transform and paints are not
            // checked.
            log.append( " '" ).append( text ).append( '\'' );
        }

        @Override
        public void addShapeElement( boolean fill, int windingRule, Point2D location, Shape shape, BasicStroke pen, Paint fillPaint,
                                     Paint strokePaint ) {
            // Fills and strokes log the same word; shape, winding rule and pen are not recorded.
            log.append( " shape" );
        }

        @Override
        public void addImageElement( SerializableImage image, PDFImageMeta metaData, AffineTransform transform, Shape clip, int bgColor,
                                     boolean isInterpolate ) {
            log.append( " image" );
        }

        @Override
        public void addAnnotationElement( PDFObject annotation, PDFPage page, PDFDecrypter decrypter, CacheAccess cache )
                        throws PDFParseException {
            // The /Subtype name, such as Link or Widget, tells the annotations apart in the log.
            log.append( " annot " ).append( annotation.getDictRef( "Subtype" ).getStringValue() );
        }

        @Override
        public void addControl( ControlData data ) {
            // Written as fieldtype name=value, so a widget's entry shows the field data it was
            // reported with.
            log.append( " control " ).append( data.getFieldType() ).append( ' ' ).append( data.getFieldName() ).append( '=' )
               .append( data.getFieldValue() );
        }

        @Override
        public void setCrystalReportsExport( boolean crystalExport ) {
        }

        @Override
        public void startStructureElement( StructureType type, String language, String alternativeText, String actualText ) {
            // Only this four-argument form writes a start tag; the alternate text follows the type
            // in parentheses, while language and actual text are left out.
            log.append( " <" ).append( type ).append( alternativeText == null ? "" : "(" + alternativeText + ")" );
        }

        /**
         * Logs nothing; start tags come only from the four-argument form.
         */
        @Override
        public void startStructureElement( StructureType type ) {
        }

        @Override
        public void endStructureElement( StructureType type ) {
            // The end tag repeats the type, so the nesting can be read off the log.
            log.append( " >" ).append( type );
        }

        @Override
        public void startUntaggedContent() {
            // Square brackets mark a run of content that belongs to no structure element.
            log.append( " [" );
        }

        @Override
        public void endUntaggedContent() {
            log.append( " ]" );
        }
    }

    /**
     * Opens a PDF with the listener and draws its first page.
     */
    private static String draw( byte[] pdf, Recorder listener ) throws Exception {
        // The listener is handed to the file, not to the renderer; the page taken from that file
        // reports to it while drawn.
        PDFPage page = new PDFFile( ArrayBuffer.wrap( pdf ), "test.pdf", null, null, listener ).getPage( 0 );
        Graphics2D g = new BufferedImage( 100, 100, BufferedImage.TYPE_INT_RGB ).createGraphics();
        PDFRenderer renderer = new PDFRenderer( page, g, new Rectangle( 0, 0, 100, 100 ), null );
        renderer.run();
        // Waiting here puts the end of drawing before the log is read.
        renderer.waitForFinish();
        return listener.log.toString();
    }

    /**
     * A tagged page: a Document with a heading (by the role map) and a paragraph, an artifact and unmarked content.
     */
    private static byte[] tagged( String content ) {
        // Objects are numbered from 1 in argument order, as the references inside assume.
        // ParentTree entry 0 lists elements 7 and 8, so with /StructParents 0 on the page MCID 0
        // belongs to the Title element and MCID 1 to the P element; the RoleMap sends Title to H1.
        return TestPDF.build( "<< /Type /Catalog /Pages 2 0 R /MarkInfo << /Marked true >> /StructTreeRoot 5 0 R >>", //
                              "<< /Type /Pages /Kids [3 0 R] /Count 1 >>", //
                              "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 100 100] /StructParents 0 /Contents 4 0 R "
                                              + "/Resources << /Font << /F 9 0 R >> >> >>", //
                              TestPDF.stream( "", content ), //
                              "<< /Type /StructTreeRoot /K 6 0 R /ParentTree << /Nums [0 [7 0 R 8 0 R]] >> /RoleMap << /Title /H1 >> >>",
                              "<< /Type /StructElem /S /Document /P 5 0 R /K [7 0 R 8 0 R] >>", //
                              "<< /Type /StructElem /S /Title /P 6 0 R /Pg 3 0 R /K 0 /Alt (heading) >>", //
                              "<< /Type /StructElem /S /P /P 6 0 R /Pg 3 0 R /K [1] >>", //
                              "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>" );
    }

    @Test
    public void taggedPage() throws Exception {
        // Octal \344 is byte 228, ä in WinAnsiEncoding. The log shows the types of the structure
        // elements found by MCID, with Title mapped to H1 and its /Alt in parentheses.
        String log = draw( tagged( "/H1 << /MCID 0 >> BDC BT /F 12 Tf 10 80 Td (Report \\344) Tj ET EMC\n"
                                   + "/P << /MCID 1 >> BDC BT /F 12 Tf 10 60 Td (Body) Tj ET EMC" ), new Recorder() );
        assertEquals( "page <StructTreeRoot <Document <H1(heading) 'Report ä' >H1 <P 'Body' >P >Document >StructTreeRoot", log );
    }

    @Test
    public void artifactsAndUnmarkedContent() throws Exception {
        String log = draw( tagged( "/Artifact BMC 0 0 9 9 re f EMC 0 0 1 1 re f\n" // an artifact and unmarked content: one run
                                   + "/H1 << /MCID 0 >> BDC 0 0 2 2 re f /Artifact BMC 0 0 3 3 re f EMC EMC\n" //
                                   + "/P << /MCID 1 >> BDC EMC 0 0 4 4 re f" ), new Recorder() );
        // The artifact and the unmarked fill before the first marked content share one bracketed
        // run; the artifact nested in H1 gets its own run inside H1; the fill after P's empty
        // marked content still lands inside P, in a run just before >P.
        assertEquals( "page [ shape shape ] <StructTreeRoot <Document <H1(heading) shape [ shape ] >H1 <P [ shape ] >P >Document >StructTreeRoot",
                      log );
    }

    @Test
    public void annotationsLastAndFormFields() throws Exception {
        // Annotations follow the page content, in /Annots order. Object 6 is both the text field
        // and its widget; widget 8 has no field entries itself and reports the /FT, /T and /V of
        // its parent 7.
        String log = draw( TestPDF.build( "<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [6 0 R 7 0 R] >> >>", //
                                          "<< /Type /Pages /Kids [3 0 R] /Count 1 >>", //
                                          "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 100 100] /Contents 4 0 R /Annots [5 0 R 6 0 R 8 0 R] >>",
                                          TestPDF.stream( "", "0 0 5 5 re f" ), //
                                          "<< /Type /Annot /Subtype /Link /Rect [0 0 9 9] /A << /S /URI /URI (https://example.com/) >> >>",
                                          "<< /Type /Annot /Subtype /Widget /FT /Tx /T (name) /V (Alice) /Rect [0 0 9 9] >>", // field and widget
                                          "<< /FT /Btn /T (agree) /V /Yes /Kids [8 0 R] >>", //
                                          "<< /Type /Annot /Subtype /Widget /Parent 7 0 R /AS /Yes /Rect [0 0 9 9] >>" ), new Recorder() );
        assertEquals( "page shape annot Link annot Widget control Tx name=Alice annot Widget control Btn agree=Yes", log );
    }

    @Test
    public void fieldPrintedButHiddenOnScreen() throws Exception {
        StringBuilder visible = new StringBuilder();
        // /F 36 is 32 + 4, the annotation flag bits NoView and Print.
        draw( TestPDF.build( "<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [5 0 R] >> >>", //
                             "<< /Type /Pages /Kids [3 0 R] /Count 1 >>", //
                             "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 100 100] /Contents 4 0 R /Annots [5 0 R] >>", //
                             TestPDF.stream( "", "" ), //
                             "<< /Type /Annot /Subtype /Widget /FT /Tx /T (name) /F 36 /Rect [0 0 9 9] >>" ), // Print and NoView
              new Recorder() {
                  @Override
                  public void addControl( ControlData data ) {
                      // Records only the two visibility flags in place of the usual control entry.
                      visible.append( data.getFlags().isVisibleOnScreen() ).append( ' ' ).append( data.getFlags().isVisibleOnPrint() );
                  }
              } );
        assertEquals( "false true", visible.toString() );
    }

    @Test
    public void layoutAttributeInheritedFromAGroupingElement() throws Exception {
        Recorder listener = new Recorder() {
            // Routes the context's effective TextAlign into the alternate-text slot of the
            // four-argument method, so the log shows it in parentheses; a null value, as for the
            // Sect, prints nothing.
            @Override
            public void startStructureElement( StructureContext context ) {
                // the effective TextAlign in place of the alternate text
                super.startStructureElement( context.getType(), null,
                                             context.getEffectiveLayoutAttributes().getName( StructureLayoutAttribute.TEXT_ALIGN ), null );
            }
        };
        // TextAlign does not apply to the Sect itself, but its paragraph inherits it
        String log = draw( TestPDF.build( "<< /Type /Catalog /Pages 2 0 R /StructTreeRoot 5 0 R >>", //
                                          "<< /Type /Pages /Kids [3 0 R] /Count 1 >>", //
                                          "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 100 100] /StructParents 0 /Contents 4 0 R >>",
                                          TestPDF.stream( "", "/P << /MCID 0 >> BDC 0 0 5 5 re f EMC" ), //
                                          "<< /Type /StructTreeRoot /K 6 0 R /ParentTree << /Nums [0 [7 0 R]] >> >>", //
                                          "<< /Type /StructElem /S /Sect /P 5 0 R /K 7 0 R /A << /O /Layout /TextAlign /Center >> >>",
                                          "<< /Type /StructElem /S /P /P 6 0 R /Pg 3 0 R /K 0 >>" ), listener );
        assertEquals( "page <StructTreeRoot <Sect <P(Center) shape >P >Sect >StructTreeRoot", log );
    }

    @Test
    public void openTypeFontOfTheCallersFolder() throws Exception {
        // The folder goes to the pool of OTFFactory.getInstance(); the Type1 font below has no
        // embedded program, and the log expects an OTFBasedOnAwt font for it.
        OTFFactory.getInstance().getPool().init( new String[] { "/usr/share/fonts/opentype/urw-base35" } ); // fonts-urw-base35
        Recorder listener = new Recorder() {
            @Override
            public void addTextElement( PDFFont font, float fontSize, AffineTransform transform, String text, Paint fillPaint,
                                        Paint strokePaint, double[] charWidths, double[] kerning, boolean hasUnicodeMapping,
                                        boolean isVisible ) {
                // Logs the simple class name of the font in place of the text, so the expected log
                // checks which PDFFont class drew each H.
                super.addTextElement( font, fontSize, transform, font.getClass().getSimpleName(), fillPaint, strokePaint, charWidths,
                                      kerning, hasUnicodeMapping, isVisible );
            }
        };
        // filled, then stroked by the glyph outlines: each H stands on its baseline (y 40, then y 90)
        byte[] pdf = TestPDF.build( "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                                    "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 100 100] /Resources << /Font << /F 5 0 R >> >> /Contents 4 0 R >>",
                                    TestPDF.stream( "", "BT /F 40 Tf 10 60 Td (H) Tj 1 Tr 0 -50 Td (H) Tj ET" ),
                                    "<< /Type /Font /Subtype /Type1 /BaseFont /C059-Bold >>" );
        // 10 60 Td puts the first baseline at PDF y 60, image row 100 - 60 = 40; 0 -50 Td moves it
        // to y 10, row 90, and 1 Tr switches the second H to stroking.
        BufferedImage image = TestPDF.render( new PDFFile( ArrayBuffer.wrap( pdf ), "test.pdf", null, null, listener ).getPage( 0 ), 1 );
        assertEquals( "page 'OTFBasedOnAwt' 'OTFBasedOnAwt'", listener.log.toString() );
        // ink[y] turns true when any pixel in row y is not white; the mask drops the alpha byte of
        // getRGB.
        boolean[] ink = new boolean[100];
        for( int y = 0; y < 100; y++ ) {
            for( int x = 0; x < 100; x++ ) {
                ink[y] |= (image.getRGB( x, y ) & 0xFFFFFF) != 0xFFFFFF;
            }
        }
        // Rows 15 and 35 lie above the first baseline at 40, and rows 65 and 85 above the second
        // at 90, within the height of each H.
        for( int y : new int[] { 15, 35, 65, 85 } ) {
            assertTrue( ink[y], "no ink in row " + y );
        }
        // Row 5 is above the first glyph, 50 between the two and 95 below the second baseline, so
        // no ink falls outside the two glyph bands.
        for( int y : new int[] { 5, 50, 95 } ) {
            assertFalse( ink[y], "ink in row " + y );
        }
    }

    @Test
    public void openTypeFontOfTheCallersFolderForEachDocument() throws Exception {
        // Same pool setup as the test above; two documents are then opened in turn.
        OTFFactory.getInstance().getPool().init( new String[] { "/usr/share/fonts/opentype/urw-base35" } ); // fonts-urw-base35
        // two documents with the same font name: the first maps H to A by its ToUnicode map, the second has none
        for( String[] doc : new String[][] { { " /ToUnicode 6 0 R", "page 'A'" }, { "", "page 'H'" } } ) {
            // doc[0] is the extra font entry and doc[1] the expected log; a new Recorder per
            // document keeps the logs apart.
            Recorder listener = new Recorder() {
                @Override
                public boolean doRead( ELEMENT_TYPE type ) {
                    // Asks the reader to skip elements of type textNoCharMapping and to read every
                    // other type.
                    return type != ELEMENT_TYPE.textNoCharMapping;
                }
            };
            // Stream object 6 maps code 0x48 (H) to U+0041 (A); both documents carry it, but only
            // the first font points to it through /ToUnicode.
            byte[] pdf = TestPDF.onePage( "/Font << /F 5 0 R >>", "BT /F 40 Tf 10 60 Td (H) Tj ET",
                                          "<< /Type /Font /Subtype /Type1 /BaseFont /C059-Roman" + doc[0] + " >>",
                                          TestPDF.stream( "", "1 beginbfchar <48> <0041> endbfchar" ) );
            TestPDF.render( new PDFFile( ArrayBuffer.wrap( pdf ), "test.pdf", null, null, listener ).getPage( 0 ), 1 );
            // The second document, with the same /BaseFont name, still logs 'H', so the first
            // document's ToUnicode map does not carry over to it.
            assertEquals( doc[1], listener.log.toString() );
        }
    }
}
