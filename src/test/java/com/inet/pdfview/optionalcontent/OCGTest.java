/*
 * Checks OCG.isVisible on files holding the groups A (object 3) and B (object 4), with the default
 * configuration and membership dictionaries given per test. Each case's results are joined into
 * one string, so a single assertion shows every value.
 */
package com.inet.pdfview.optionalcontent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inet.pdfview.PDFFile;
import com.inet.pdfview.PDFXref;
import com.inet.pdfview.TestPDF;

import org.junit.jupiter.api.Test;

/**
 * The states of optional content groups in the default configuration and the rules of membership dictionaries.
 */
public class OCGTest {

    /**
     * Opens a file with the groups A (3) and B (4), the configuration given and the membership dictionaries 5, 6, ...
     */
    private static PDFFile open( String config, String... ocmds ) throws Exception {
        // Index i holds object i + 1, so the first membership dictionary lands at index 4 and
        // becomes object 5.
        String[] objects = new String[4 + ocmds.length];
        objects[0] = "<< /Type /Catalog /Pages 2 0 R /OCProperties << /OCGs [3 0 R 4 0 R] /D << " + config + " >> >> >>";
        objects[1] = "<< /Type /Pages /Kids [] /Count 0 >>";
        objects[2] = "<< /Type /OCG /Name (A) >>";
        objects[3] = "<< /Type /OCG /Name (B) >>";
        System.arraycopy( ocmds, 0, objects, 4, ocmds.length );
        return TestPDF.open( TestPDF.build( objects ), null );
    }

    private static boolean visible( PDFFile file, int id ) throws Exception {
        return OCG.isVisible( file.getObject( new PDFXref( id, 0 ) ) );
    }

    @Test
    public void offListAndBaseState() throws Exception {
        // A is in the ON list and B in the OFF list.
        PDFFile file = open( "/ON [3 0 R] /OFF [4 0 R]" );
        assertEquals( "true false", visible( file, 3 ) + " " + visible( file, 4 ) );
        // With BaseState OFF, A is in neither list and falls back to off, while the ON list turns
        // B on.
        file = open( "/BaseState /OFF /ON [4 0 R]" );
        assertEquals( "false true", visible( file, 3 ) + " " + visible( file, 4 ) );
    }

    @Test
    public void membershipPoliciesAndExpressions() throws Exception {
        // Only B is off. Traced: 5 AnyOn gives 1, 6 AllOn gives 0, 7 AnyOff gives 1, 8 AllOff of B
        // gives 1, 9 Not B gives 1, 10 A And (B Or Not A) gives 0. 11 gives 1 because its VE
        // decides the result; its OCGs alone (AnyOn of B) would give 0.
        PDFFile file = open( "/OFF [4 0 R]", //
                             "<< /Type /OCMD /OCGs [3 0 R 4 0 R] >>", // 5: AnyOn by default
                             "<< /Type /OCMD /OCGs [3 0 R 4 0 R] /P /AllOn >>", //
                             "<< /Type /OCMD /OCGs [3 0 R 4 0 R] /P /AnyOff >>", //
                             "<< /Type /OCMD /OCGs 4 0 R /P /AllOff >>", //
                             "<< /Type /OCMD /VE [/Not 4 0 R] >>", // 9
                             "<< /Type /OCMD /VE [/And 3 0 R [/Or 4 0 R [/Not 3 0 R]]] >>", //
                             "<< /Type /OCMD /VE [/Or 4 0 R 3 0 R] /OCGs 4 0 R >>" );
        StringBuilder result = new StringBuilder();
        for( int id = 5; id <= 11; id++ ) {
            result.append( visible( file, id ) ? '1' : '0' );
        }
        assertEquals( "1011101", result.toString() );
    }
}
