package com.inet.pdfview.function;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.inet.pdfview.PDFXref;
import com.inet.pdfview.TestPDF;

import org.junit.jupiter.api.Test;

/**
 * Functions: sampled interpolation, stitching bounds, PostScript calculator programs.
 */
public class PDFFunctionTest {

    /**
     * Creates the function of object 2 of a PDF.
     */
    private static PDFFunction function( String body ) throws Exception {
        return PDFFunction.getFunction( TestPDF.open( TestPDF.build( "<< /Type /Catalog >>", body ), null ).getObject( new PDFXref( 2, 0 ) ), null, null );
    }

    @Test
    public void sampledFunctionInterpolatesBetweenSamples() throws Exception {
        // a 2x2 grid of 16 bit samples: 0 and 1 on one diagonal, 1 and 0 on the other
        PDFFunction f = function( TestPDF.stream( "/FunctionType 0 /Domain [0 1 0 1] /Range [0 1] /Size [2 2] /BitsPerSample 16",
                        "\u0000\u0000\u00ff\u00ff\u00ff\u00ff\u0000\u0000" ) );
        assertArrayEquals( new float[] { 0.5f }, f.calculate( new float[] { 0.5f, 0.5f } ), 1e-5f );
        assertArrayEquals( new float[] { 0.25f }, f.calculate( new float[] { 0.25f, 0 } ), 1e-5f );
        assertArrayEquals( new float[] { 0.75f }, f.calculate( new float[] { 0, 0.75f } ), 1e-5f );
        assertArrayEquals( new float[] { 0 }, f.calculate( new float[] { 3, 1 } ), 1e-5f ); // clipped to the domain
    }

    @Test
    public void stitchingFunctionSwitchesAtBound() throws Exception {
        PDFFunction f = function( "<< /FunctionType 3 /Domain [0 2] /Bounds [0.5] /Encode [0 1 0 1] /Functions ["
                        + "<< /FunctionType 2 /Domain [0 1] /C0 [0] /C1 [1] >> << /FunctionType 2 /Domain [0 1] /C0 [1] /C1 [0] /N 2 >>"
                        + "] >>" );
        assertArrayEquals( new float[] { 0, 0.5f, 2 }, f.getSubDomains() );
        assertArrayEquals( new float[] { 0.5f }, f.calculate( new float[] { 0.25f } ), 1e-5f );
        assertArrayEquals( new float[] { 1 }, f.calculate( new float[] { 0.5f } ), 1e-5f );
        assertArrayEquals( new float[] { 0.75f }, f.calculate( new float[] { 1.25f } ), 1e-5f ); // 1 - 0.5^2
    }

    @Test
    public void postScriptIfElseAndRoll() throws Exception {
        PDFFunction f = function( TestPDF.stream( "/FunctionType 4 /Domain [0 1] /Range [0 1 0 1 0 1]",
                        "{ dup 0.5 lt { 2 mul dup 1 exch sub exch 0 } { 2 mul 1 sub dup 1 exch sub exch 0 3 1 roll } ifelse }" ) );
        assertArrayEquals( new float[] { 0.5f, 0.5f, 0 }, f.calculate( new float[] { 0.25f } ), 1e-5f );
        assertArrayEquals( new float[] { 0, 0.5f, 0.5f }, f.calculate( new float[] { 0.75f } ), 1e-5f );
    }

    @Test
    public void postScriptFloorCviModEq() throws Exception {
        // an 8x8 checkerboard: cvi converts only the top value, floor, mod and eq have no class of their own
        PDFFunction f = function( TestPDF.stream( "/FunctionType 4 /Domain [0 1 0 1] /Range [0 1 0 1 0 1]",
                        "{ 8 mul floor cvi exch 8 mul floor cvi add 2 mod 0 eq { 1 0.5 0 } { 0 0.3 0.8 } ifelse }" ) );
        assertArrayEquals( new float[] { 1, 0.5f, 0 }, f.calculate( new float[] { 0.05f, 0.05f } ), 1e-5f );
        assertArrayEquals( new float[] { 0, 0.3f, 0.8f }, f.calculate( new float[] { 0.2f, 0.05f } ), 1e-5f );
    }

    @Test
    public void postScriptCommentBeforeIndentedLine() throws Exception {
        PDFFunction f = function( TestPDF.stream( "/FunctionType 4 /Domain [0 1] /Range [0 1]",
                        "{\n% halve the input\n    2 div\n}" ) );
        assertArrayEquals( new float[] { 0.25f }, f.calculate( new float[] { 0.5f } ), 1e-5f );
        // a comment ends at a carriage return too
        f = function( TestPDF.stream( "/FunctionType 4 /Domain [0 1] /Range [0 1]", "{\r% halve the input\r    2 div\r}" ) );
        assertArrayEquals( new float[] { 0.25f }, f.calculate( new float[] { 0.5f } ), 1e-5f );
    }
}
