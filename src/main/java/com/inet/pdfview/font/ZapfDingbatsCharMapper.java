/*
 * Maps ZapfDingbats character codes to glyph names and Unicode values by delegating both lookups
 * to FontSupport; looking up a code from a glyph name is not supported.
 */
package com.inet.pdfview.font;

/**
 * the char mapper for the ZapfDingbats font type.
 */
public class ZapfDingbatsCharMapper implements ICharMapper {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCharName( char src ) {
        return FontSupport.getCharNameFromZapfDingbatsEncoding( src );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getUnicodeValue( char src ) {
        return FontSupport.getUnicodeFromZapfDingbatsEncoding( src );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public char getCharCode( String charName ) {
        // Returns 0 for every glyph name.
        return 0;
    }

}
