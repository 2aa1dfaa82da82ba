package com.inet.pdfview.font;

/**
 * the char mapper for the Symbol font type.
 */
public class SymbolCharMapper implements ICharMapper {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCharName( char src ) {
        // Both lookups use the Symbol encoding from FontSupport, not the standard Latin encoding.
        return FontSupport.getCharNameFromSymbolEncoding( src );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getUnicodeValue( char src ) {
        return FontSupport.getUnicodeFromSymbolEncoding( src );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public char getCharCode( String charName ) {
        // Every name maps to 0, whatever is passed.
        return 0;
    }

}
