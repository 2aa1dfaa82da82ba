package com.inet.pdfview.font;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.pdfview.PDFFile;
import com.inet.pdfview.PDFXref;
import com.inet.pdfview.TestPDF;

import org.junit.jupiter.api.Test;

/**
 * Embedded TrueType fonts, Type0 fonts and their CMaps and widths.
 */
public class EmbeddedFontTest {

    /**
     * /W with both forms (c [w1 w2] and cfirst clast w) and /DW for the other CIDs.
     */
    @Test
    public void cidWidthsOfBothFormsAndDefault() throws Exception {
        PDFFile file = TestPDF.open( TestPDF.build( "<< /Type /Catalog >>", "<< /DW 500 /W [1 [100 200] 10 12 300] >>" ), null );
        CIDFontWidthDelegate widths = new CIDFontWidthDelegate( file.getObject( new PDFXref( 2, 0 ) ) );
        assertEquals( 0.2f, widths.getWidth( (char)2, null ) );
        assertEquals( 0.3f, widths.getWidth( (char)12, null ) );
        assertEquals( 0.5f, widths.getWidth( (char)3, null ) );
        assertTrue( widths.contains( (char)11 ) );
        assertFalse( widths.contains( (char)13 ) );
    }
}
