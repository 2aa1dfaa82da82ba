/*
 * Checks that convert turns named and decimal character references into characters, and that an
 * ampersand not starting a reference passes through unchanged.
 */
package com.inet.pdfview.decrypt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Converts numeric and named character references.
 */
public class NamedCharacterConverterTest {

    @Test
    public void shortReferences() {
        assertEquals( "a<b>c \u03c0 \t", NamedCharacterConverter.convert( "a&lt;b&gt;c &pi; &#9;" ) );
    }

    @Test
    public void bareAmpersandBeforeReference() {
        assertEquals( "R & D \u00a9 2024", NamedCharacterConverter.convert( "R & D &copy; 2024" ) );
    }
}
