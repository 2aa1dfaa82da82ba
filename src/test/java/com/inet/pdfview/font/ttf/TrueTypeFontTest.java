/*
 * Builds a one-glyph TrueType font from an outline, checks its whole-file checksum, draws it
 * through java.awt.Font and parses it back to compare the glyph bounds. The tables are linked only
 * by the glyph ids handed out in one loop. Further tests check that GlyfConversionMap adds a
 * square for a map of empty glyphs, and that a DejaVu Sans file, where present, reads and writes
 * back.
 */
package com.inet.pdfview.font.ttf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.inet.pdfview.data.ArrayBuffer;
import com.inet.pdfview.font.ttf.cmap.CMapFormat4;
import com.inet.pdfview.font.ttf.glyph.Glyf;
import com.inet.pdfview.font.ttf.glyph.GlyfConversionMap;
import com.inet.pdfview.font.ttf.glyph.GlyfSimpleDyn;
import com.inet.pdfview.font.ttf.table.CmapTable;
import com.inet.pdfview.font.ttf.table.GlyfTable;
import com.inet.pdfview.font.ttf.table.HeadTable;
import com.inet.pdfview.font.ttf.table.HheaTable;
import com.inet.pdfview.font.ttf.table.HmtxTable;
import com.inet.pdfview.font.ttf.table.LocaTable;
import com.inet.pdfview.font.ttf.table.MaxpTable;
import com.inet.pdfview.font.ttf.table.NameTable;
import com.inet.pdfview.font.ttf.table.OS2Table;
import com.inet.pdfview.font.ttf.table.PostTable;
import com.inet.pdfview.font.ttf.table.TrueTypeTable;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TrueTypeFontTest {

    /**
     * Build a font of one square glyph for 'A' the way OutlineFont.createFont does, load it in Java and draw it; read
     * it back through TrueTypeFont.
     */
    @Test
    void writtenFontLoadsAndDraws() throws Exception {
        // The outline is in em fractions: x 0.1 to 0.9, y 0 to 0.7. The curve's control points all
        // lie on x = 0.9, so the right edge stays straight and the bounds stay a plain box.
        GeneralPath square = new GeneralPath();
        square.moveTo( 0.1, 0 );
        square.lineTo( 0.9, 0 );
        square.curveTo( 0.9, 0.3, 0.9, 0.4, 0.9, 0.7 );
        square.lineTo( 0.1, 0.7 );
        square.closePath();
        GlyfConversionMap glyfMap = new GlyfConversionMap();
        glyfMap.add( 'A', square, 1.0 );
        glyfMap.ensureMissingCharExists();

        // Read only after ensureMissingCharExists, since that call can add a glyph and every table
        // below is sized by this count.
        int count = glyfMap.size();
        HmtxTable hmtx = new HmtxTable( count );
        LocaTable loca = new LocaTable( count, true );
        GlyfTable glyf = new GlyfTable( loca, count );
        CMapFormat4 cmap = new CMapFormat4( (short)0 );
        // Glyph ids follow the entrySet order, so hmtx, glyf and cmap agree only because they are
        // all filled in this one loop.
        int glyphId = 0;
        for( Map.Entry<Character, GlyfSimpleDyn> entry : glyfMap.entrySet() ) {
            char code = entry.getKey();
            glyf.setGlyph( glyphId, entry.getValue() );
            hmtx.setAdvanceWidth( glyphId, TTFUnit.toUnits( entry.getValue().getAdvanceWidth() ) );
            hmtx.setLeftSideBearing( glyphId, entry.getValue().getMinX() );
            // The delta is taken before glyphId is incremented, so code + delta is the glyph id
            // modulo 65536; for example, code 65 at id 1 gives a delta of -64.
            cmap.insertSegment( (short)code, (short)code, (short)(glyphId++ - code) );
        }
        // A cmap format 4 table must end with a segment for 0xFFFF; its delta of 1 wraps 0xFFFF to
        // glyph 0.
        cmap.insertSegment( (short)0xFFFF, (short)0xFFFF, (short)1 );
        HeadTable head = new HeadTable();
        // The read-back bounds below show the outlines are in units of 4096 per em, so this value
        // has to match them.
        head.setUnitsPerEm( (short)4096 );
        head.setXMin( (short)glyfMap.getXMin() );
        head.setYMin( (short)glyfMap.getYMin() );
        head.setXMax( (short)glyfMap.getXMax() );
        head.setYMax( (short)glyfMap.getYMax() );
        // In TrueType, indexToLocFormat 1 means 32-bit loca offsets, so it must agree with how the
        // loca table above is written.
        head.setIndexToLocFormat( (short)1 );
        HheaTable hhea = new HheaTable();
        // One long metric per glyph gives every glyph its own advance width and bearing.
        hhea.setNumOfLongHorMetrics( (short)count );
        hhea.setAscent( (short)3000 );
        hhea.setDescent( (short)-1000 );
        MaxpTable maxp = new MaxpTable();
        maxp.setNumGlyphs( (short)count );
        maxp.setMaxPoints( (short)glyfMap.getMaxPointNum() );
        maxp.setMaxContours( (short)glyfMap.getMaxContourNum() );
        NameTable name = new NameTable();
        // Platform 3, encoding 1, language 0x0409 is Windows Unicode US English; name id 2 is the
        // subfamily, and ids 0 to 6 hold the family and the other basic names.
        for( short id = 0; id <= 6; id++ ) {
            name.addRecord( (short)3, (short)1, (short)0x0409, id, id == 2 ? "Regular" : "SquareTest" );
        }
        CmapTable cmapTable = new CmapTable();
        cmapTable.addCMap( (short)3, (short)1, cmap );
        TrueTypeFont font = new TrueTypeFont( null );
        for( TrueTypeTable table : new TrueTypeTable[] { head, hmtx, name, cmapTable, hhea, glyf, loca, maxp, new PostTable(),
                new OS2Table() } ) {
            font.addTable( table );
        }
        byte[] ttf = font.writeFont();

        int sum = 0; // with head.checkSumAdjustment the whole font sums up to 0xB1B0AFBA
        // getInt reads big-endian 32-bit words and throws if fewer than 4 bytes remain, so this
        // relies on the written font being padded to a multiple of 4; int overflow wraps just like
        // the unsigned sum.
        for( ByteBuffer buf = ByteBuffer.wrap( ttf ); buf.hasRemaining(); ) {
            sum += buf.getInt();
        }
        assertEquals( 0xB1B0AFBA, sum );

        Font awtFont = Font.createFont( Font.TRUETYPE_FONT, new ByteArrayInputStream( ttf ) ).deriveFont( 50f );
        // A new TYPE_INT_RGB image is black and its Graphics draws in white by default, so glyph
        // pixels read 0xFFFFFF and empty ones read 0.
        BufferedImage image = new BufferedImage( 60, 60, BufferedImage.TYPE_INT_RGB );
        Graphics2D g = image.createGraphics();
        g.setFont( awtFont );
        g.drawString( "A", 0, 50 );
        g.dispose();
        assertEquals( 0xFFFFFF, image.getRGB( 25, 35 ) & 0xFFFFFF ); // inside the square: 10..45 x 15..50
        assertEquals( 0, image.getRGB( 25, 10 ) & 0xFFFFFF );       // above it

        TrueTypeFont read = TrueTypeFont.parseFont( ArrayBuffer.wrap( ttf ) );
        int a = read.<CmapTable>getTable( "cmap" ).getCMap( (short)3, (short)1 ).map( 'A' );
        GlyfTable readGlyf = read.getTable( "glyf" );
        // The expected box is the square's em coordinates times 4096 with the fractions dropped:
        // 0.1 gives 409, 0.9 gives 3686 and 0.7 gives 2867.
        assertEquals( new Rectangle2D.Double( 409, 0, 3686 - 409, 2867 ), readGlyf.getGlyph( a ).getOutline( readGlyf ).getBounds2D() );
    }

    /**
     * A map of empty glyphs, the missing char among them, gets a filled square for the first free char.
     */
    @Test
    void squareForEmptyGlyphsOnly() {
        GlyfConversionMap glyfMap = new GlyfConversionMap();
        glyfMap.add( '\0', new GeneralPath(), 0.5 );
        glyfMap.add( ' ', new GeneralPath(), 0.25 );
        // true reports that a glyph was added; both given glyphs are empty paths, so neither
        // counts as the missing-char glyph.
        assertTrue( glyfMap.ensureMissingCharExists() );
        assertEquals( 3, glyfMap.size() );
        // Four comes from the added square's corners; the empty glyphs have no points.
        assertEquals( 4, glyfMap.getMaxPointNum() );
    }

    /**
     * Read a font of this machine: cmap format 4, post names, a composite glyph; and write it back.
     */
    @Test
    void readsAndWritesDejaVuSans() throws Exception {
        File file = new File( "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf" );
        // Skips the test rather than failing it on machines without this font.
        assumeTrue( file.isFile() );
        TrueTypeFont font = TrueTypeFont.parseFont( ArrayBuffer.wrap( Files.readAllBytes( file.toPath() ) ) );
        CMapFormat4 cmap = font.<CmapTable>getTable( "cmap" ).getCMap( (short)3, (short)1 );
        PostTable post = font.getTable( "post" );
        // The post glyph name and the Windows cmap must lead to the same glyph id for 'A'.
        assertEquals( post.getGlyphId( "A" ), cmap.map( 'A' ) );
        assertEquals( "Adieresis", post.getGlyphName( cmap.map( '\u00c4' ) ) );

        GlyfTable glyf = font.getTable( "glyf" );
        Glyf aUmlaut = glyf.getGlyph( cmap.map( '\u00c4' ) );
        // A negative contour count marks a composite TrueType glyph.
        assertTrue( aUmlaut.getNumContours() < 0 );
        // the components, placed by their offsets, fill the bounding box of the composite glyph
        assertEquals( new Rectangle2D.Double( aUmlaut.getMinX(), aUmlaut.getMinY(), aUmlaut.getMaxX() - aUmlaut.getMinX(),
                                              aUmlaut.getMaxY() - aUmlaut.getMinY() ), aUmlaut.getOutline( glyf ).getBounds2D() );

        Font written = Font.createFont( Font.TRUETYPE_FONT, new ByteArrayInputStream( font.writeFont() ) );
        assertEquals( "DejaVu Sans", written.getFamily() );
        assertTrue( written.canDisplay( '\u00c4' ) );
    }
}
