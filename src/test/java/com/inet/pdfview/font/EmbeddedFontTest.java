package com.inet.pdfview.font;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.inet.pdfview.PDFFile;
import com.inet.pdfview.PDFXref;
import com.inet.pdfview.TestPDF;
import com.inet.pdfview.data.ArrayBuffer;
import com.inet.pdfview.font.ttf.TrueTypeFont;
import com.inet.pdfview.font.ttf.cmap.CMapFormat4;
import com.inet.pdfview.font.ttf.table.CmapTable;
import com.inet.pdfview.font.ttf.table.GlyfTable;

import com.inet.report.PictureProperties;
import com.inet.report.encode.Decoder2;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * Embedded TrueType fonts, Type0 fonts and their CMaps and widths.
 */
public class EmbeddedFontTest {

    /**
     * A fixed system path; without the file the tests are skipped, not failed.
     */
    private static final File DEJAVU = new File( "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf" );

    /**
     * The machine's DejaVu Sans, read.
     */
    private static TrueTypeFont dejaVu() throws Exception {
        assumeTrue( DEJAVU.exists(), "DejaVu Sans is not installed" );
        return TrueTypeFont.parseFont( ArrayBuffer.wrap( Files.readAllBytes( DEJAVU.toPath() ) ) );
    }

    /**
     * The bounds of a glyph of a font in em units.
     */
    private static Rectangle2D bounds( TrueTypeFont font, char unicode ) {
        GlyfTable glyphs = font.getTable( "glyf" );
        Rectangle2D box = glyphs.getGlyph( font.<CmapTable>getTable( "cmap" ).getCMap( (short)3, (short)1 ).map( unicode ) ).getOutline( glyphs ).getBounds2D();
        // Font units are divided by 2048, so the bounds are in em only for a font with 2048 units
        // per em.
        return new Rectangle2D.Double( box.getX() / 2048, box.getY() / 2048, box.getWidth() / 2048, box.getHeight() / 2048 );
    }

    /**
     * Opens a PDF whose object 2 is the dictionary of a font, 3 its descriptor, 4 the font file and 5... more objects.
     */
    private static PDFFile pdf( String font, int flags, byte[] fontFile, String... more ) throws Exception {
        String[] objects = new String[4 + more.length];
        objects[0] = "<< /Type /Catalog >>";
        objects[1] = font;
        // Flags 32 marks the font nonsymbolic, 4 symbolic.
        objects[2] = "<< /Type /FontDescriptor /FontName /F /Flags " + flags + " /FontFile2 4 0 R >>";
        // ISO-8859-1 keeps each byte as one char, so the font file survives unchanged.
        objects[3] = TestPDF.stream( "", new String( fontFile, StandardCharsets.ISO_8859_1 ) );
        System.arraycopy( more, 0, objects, 4, more.length );
        return TestPDF.open( TestPDF.build( objects ), null );
    }

    private static PDFFont font( PDFFile file, int obj ) throws Exception {
        return PDFFont.getFont( file.getObject( new PDFXref( obj, 0 ) ), null, null, null, null, null, null );
    }

    private static Rectangle2D glyph( PDFFont font, int code ) {
        return font.getGlyphs( new com.inet.pdfview.PDFTextFormat.TextWrapper( String.valueOf( (char)code ), false, null ) ).get( 0 ).getShape().getBounds2D();
    }

    /**
     * The decoder plug-in draws an "I" of an embedded TrueType font as a simple font, as an Identity-H Type0 font and
     * as a Type0 font whose embedded CMap has one-byte codes: ink in the middle of each stem, none between them.
     */
    @Test
    public void decoderDrawsSimpleAndType0TrueTypeText() throws Exception {
        TrueTypeFont dejaVu = dejaVu();
        // The glyph id becomes the two-byte code of the Identity-H font.
        int gid = dejaVu.<CmapTable>getTable( "cmap" ).getCMap( (short)3, (short)1 ).map( 'I' );
        String content = "BT /T 60 Tf 10 20 Td (I) Tj ET BT /C 60 Tf 110 20 Td <" + String.format( "%04X", gid ) + "> Tj ET"
                         + " BT /D 60 Tf 150 20 Td (II) Tj ET";
        // One-byte codes; code 0x49 ('I') maps to CID gid, and with the Identity CIDToGIDMap the
        // CID is the glyph.
        String cmap = "begincmap 1 begincodespacerange <00> <FF> endcodespacerange 1 begincidchar <49> " + gid + " endcidchar endcmap";
        // Objects 5, 6 and 10 are the three fonts. Both Type0 fonts share the CIDFont 7, the
        // descriptor 8 and the font file 9.
        byte[] pdf = TestPDF.build( "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] /Resources << /Font << /T 5 0 R /C 6 0 R /D 10 0 R >> >> /Contents 4 0 R >>",
                        TestPDF.stream( "", content ),
                        "<< /Type /Font /Subtype /TrueType /BaseFont /F /FirstChar 73 /LastChar 73 /Widths [295] /Encoding /WinAnsiEncoding /FontDescriptor 8 0 R >>",
                        "<< /Type /Font /Subtype /Type0 /BaseFont /F /Encoding /Identity-H /DescendantFonts [7 0 R] >>",
                        "<< /Type /Font /Subtype /CIDFontType2 /BaseFont /F /FontDescriptor 8 0 R /CIDToGIDMap /Identity >>",
                        "<< /Type /FontDescriptor /FontName /F /Flags 32 /FontFile2 9 0 R >>",
                        TestPDF.stream( "", new String( Files.readAllBytes( DEJAVU.toPath() ), StandardCharsets.ISO_8859_1 ) ),
                        "<< /Type /Font /Subtype /Type0 /BaseFont /F /Encoding 11 0 R /DescendantFonts [7 0 R] >>",
                        TestPDF.stream( "/Type /CMap", cmap ) );
        Decoder2 decoder = TestPDF.decoder( pdf );
        BufferedImage image = new BufferedImage( 200, 100, BufferedImage.TYPE_INT_RGB ); // 1 pixel per point
        Graphics2D g = image.createGraphics();
        g.setColor( Color.WHITE );
        g.fillRect( 0, 0, 200, 100 );
        g.scale( 72.0 / 96, 72.0 / 96 ); // the decoder draws at 96 dpi
        decoder.draw( g, new PictureProperties( decoder.getWidth(), decoder.getHeight() ), 0, 0 );
        Rectangle2D stem = bounds( dejaVu, 'I' );
        // Glyph em units times size 60 give points, which here are pixels.
        int x = (int)(60 * stem.getCenterX());
        // Flips to image rows: 100 minus the baseline 20 minus the stem centre height.
        int y = 100 - 20 - (int)(60 * stem.getCenterY());
        assertEquals( 0, image.getRGB( 10 + x, y ) & 0xFFFFFF );
        assertEquals( 0, image.getRGB( 110 + x, y ) & 0xFFFFFF );
        assertEquals( 0, image.getRGB( 150 + x, y ) & 0xFFFFFF );
        assertEquals( 0xFFFFFF, image.getRGB( 60, y ) & 0xFFFFFF );
    }

    /**
     * A nonsymbolic simple font finds its glyphs by the names of its encoding through the (3,1) cmap (format 4), the
     * composite Ä with its dieresis.
     */
    @Test
    public void nonsymbolicFontByGlyphNameAndCompositeGlyph() throws Exception {
        TrueTypeFont dejaVu = dejaVu();
        PDFFont font = font( pdf( "<< /Type /Font /Subtype /TrueType /BaseFont /F /Encoding /WinAnsiEncoding /FontDescriptor 3 0 R >>",
                                  32, Files.readAllBytes( DEJAVU.toPath() ) ), 2 );
        // WinAnsi 0xE9 and 0x80 must reach é and € through their glyph names and the (3,1) cmap.
        assertEquals( bounds( dejaVu, '\u00e9' ), glyph( font, 0xE9 ) );
        assertEquals( bounds( dejaVu, '\u20ac' ), glyph( font, 0x80 ) );
        Rectangle2D aUmlaut = glyph( font, 0xC4 );
        assertEquals( bounds( dejaVu, '\u00c4' ), aUmlaut );
        // More than 0.1 em above A's top proves the dieresis component is drawn, not just the base
        // A.
        assertTrue( aUmlaut.getMaxY() > bounds( dejaVu, 'A' ).getMaxY() + 0.1 );
    }

    /**
     * After refreshAWTFont the next getAWTFont generates a font anew, and the font keeps the one it had.
     */
    @Test
    public void refreshedAwtFontKeepsTheStoredOne() throws Exception {
        // Called only so the test is skipped without the font.
        dejaVu();
        OutlineFont font = (OutlineFont)font( pdf( "<< /Type /Font /Subtype /TrueType /BaseFont /F /FirstChar 65 /LastChar 66 /Widths [684 686] /Encoding /WinAnsiEncoding /FontDescriptor 3 0 R >>",
                                                   32, Files.readAllBytes( DEJAVU.toPath() ) ), 2 );
        Font stored = font.getAWTFont();
        font.refreshAWTFont();
        // The first call after refreshAWTFont returns a new font. It is not stored, so the
        // following call returns the earlier one again.
        assertNotSame( stored, font.getAWTFont() );
        assertSame( stored, font.getAWTFont() );
    }

    /**
     * A symbolic font without encoding maps its codes through the (3,0) cmap, there in the range 0xF000.
     */
    @Test
    public void symbolicFontThroughThe30Cmap() throws Exception {
        TrueTypeFont dejaVu = dejaVu();
        int a = dejaVu.<CmapTable>getTable( "cmap" ).getCMap( (short)3, (short)1 ).map( 'A' );
        CMapFormat4 symbol = new CMapFormat4( (short)0 );
        // idDelta a - 0xF061 maps code 0xF061 to glyph a, modulo 65536.
        symbol.insertSegment( (short)0xF061, (short)0xF061, (short)(a - 0xF061) );
        // Format 4 must end with the 0xFFFF segment; delta 1 wraps it to glyph 0.
        symbol.insertSegment( (short)0xFFFF, (short)0xFFFF, (short)1 );
        CmapTable cmap = new CmapTable();
        cmap.addCMap( (short)3, (short)0, symbol );
        dejaVu.addTable( cmap );
        // Symbolic and without /Encoding, code 'a' (0x61) is looked up as 0xF061.
        PDFFont font = font( pdf( "<< /Type /Font /Subtype /TrueType /BaseFont /F /FontDescriptor 3 0 R >>", 4, dejaVu.writeFont() ), 2 );
        assertEquals( bounds( dejaVu(), 'A' ), glyph( font, 'a' ) );
    }

    /**
     * A Type0 font with an embedded CMap (cidrange, cidchar) over a CIDFontType2 whose CIDToGIDMap stream maps the CIDs to
     * glyphs.
     */
    @Test
    public void type0FontWithCMapAndCidToGidMap() throws Exception {
        TrueTypeFont dejaVu = dejaVu();
        CMapFormat4 unicode = dejaVu.<CmapTable>getTable( "cmap" ).getCMap( (short)3, (short)1 );
        // Two bytes per CID, high byte first: CID 0 to glyph 0, CID 1 to B, CID 2 to W.
        String cidToGid = "\0\0" + (char)(unicode.map( 'B' ) >> 8) + (char)unicode.map( 'B' ) + (char)(unicode.map( 'W' ) >> 8) + (char)unicode.map( 'W' );
        String cmap = "/CIDInit /ProcSet findresource begin 12 dict begin begincmap\n"
                      + "1 begincodespacerange <0000> <FFFF> endcodespacerange\n"
                      + "1 begincidrange <0100> <0101> 1 endcidrange\n1 begincidchar <0200> 2 endcidchar\nendcmap end end";
        // /W gives CID 1 width 700 and CID 2 width 1000; all other CIDs get /DW 0.
        PDFFile file = pdf( "<< /Type /Font /Subtype /CIDFontType2 /BaseFont /F /FontDescriptor 3 0 R /DW 0 /W [1 [700 1000]] /CIDToGIDMap 6 0 R >>",
                            4, Files.readAllBytes( DEJAVU.toPath() ),
                            "<< /Type /Font /Subtype /Type0 /BaseFont /F /Encoding 7 0 R /DescendantFonts [2 0 R] >>",
                            TestPDF.stream( "", cidToGid ), TestPDF.stream( "/Type /CMap", cmap ) );
        // Object 5 is the first of the extra objects; 6 is the CIDToGIDMap and 7 the CMap.
        PDFFont type0 = font( file, 5 );
        assertEquals( bounds( dejaVu, 'B' ), glyph( type0, 0x100 ) );
        assertEquals( bounds( dejaVu, 'W' ), glyph( type0, 0x101 ) );
        assertEquals( bounds( dejaVu, 'W' ), glyph( type0, 0x200 ) );
        // Code 0x200 is CID 2, width 1000 / 1000 = 1.0.
        assertEquals( 1.0, type0.getGlyphs( new com.inet.pdfview.PDFTextFormat.TextWrapper( "\u0200", true, null ) ).get( 0 ).getAdvance().getX() );
    }

    /**
     * A CMap with codespace ranges of one and two bytes, cidrange and cidchar, and the CIDs of Identity-H through
     * usecmap for the codes it does not map.
     */
    @Test
    public void cmapWithCodespaceCidrangeAndUsecmap() throws Exception {
        PDFCMap cmap = new PDFCIDMap( ("/Identity-H usecmap\n2 begincodespacerange <00> <80> <8140> <FFFF> endcodespacerange\n"
                                       + "1 begincidrange <8140> <8142> 100 endcidrange\n1 begincidchar <41> 7 endcidchar\n")
                                      .getBytes( StandardCharsets.ISO_8859_1 ) );
        // 0x8141 is the second code of the range starting at CID 100.
        assertEquals( 101, cmap.map( (char)0x8141 ) );
        assertEquals( 7, cmap.map( 'A' ) );
        // Not in this CMap, so Identity-H from usecmap makes the CID equal to the code.
        assertEquals( 0x9000, cmap.map( (char)0x9000 ) );
        // 0x41 lies in the one-byte range 00-80.
        assertEquals( 1, cmap.getCodeLength( new byte[] { 0x41, (byte)0x81 }, 0 ) );
        // 0x81 is above 80, so with 0x40 it forms the two-byte code 0x8140.
        assertEquals( 2, cmap.getCodeLength( new byte[] { 0x41, (byte)0x81, 0x40 }, 1 ) );
    }

    /**
     * The hex codes of a CMap may have white space between their digits.
     */
    @Test
    public void cmapHexCodesWithWhiteSpace() throws Exception {
        // Spaces and newlines inside the hex are skipped: <81 40> is 0x8140 and <00 41> is 0x0041,
        // 'A'.
        PDFCIDMap cmap = new PDFCIDMap( "1 begincidrange <81 40> <81\n42> 100 endcidrange\n1 begincidchar <00 41> 7 endcidchar\n"
                                        .getBytes( StandardCharsets.ISO_8859_1 ) );
        assertEquals( 101, cmap.map( (char)0x8141 ) );
        assertEquals( 7, cmap.map( 'A' ) );
        assertTrue( cmap.hasTwoByteKeyValue() );
    }

    /**
     * /W with both forms (c [w1 w2] and cfirst clast w) and /DW for the other CIDs.
     */
    @Test
    public void cidWidthsOfBothFormsAndDefault() throws Exception {
        PDFFile file = TestPDF.open( TestPDF.build( "<< /Type /Catalog >>", "<< /DW 500 /W [1 [100 200] 10 12 300] >>" ), null );
        CIDFontWidthDelegate widths = new CIDFontWidthDelegate( file.getObject( new PDFXref( 2, 0 ) ) );
        // Widths are divided by 1000. 1 [100 200] gives CID 2 200; 10 12 300 covers CIDs 10 to 12;
        // other CIDs take /DW 500.
        assertEquals( 0.2f, widths.getWidth( (char)2, null ) );
        assertEquals( 0.3f, widths.getWidth( (char)12, null ) );
        assertEquals( 0.5f, widths.getWidth( (char)3, null ) );
        assertTrue( widths.contains( (char)11 ) );
        assertFalse( widths.contains( (char)13 ) );
    }
}
