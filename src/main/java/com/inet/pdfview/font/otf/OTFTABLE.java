package com.inet.pdfview.font.otf;

/**
 * A container class for the names of Open Type tables that have an
 * influence of our algorithms.
 *
 */
public enum OTFTABLE {

    /**
     * OpenType table tags are exactly four characters, so the padded name is needed to match.
     */
    NAME( "name" ), CFF( "CFF " ); //space is required by "CFF "

    private String tableName;

    OTFTABLE( String tableName ) {
        this.tableName = tableName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return tableName;
    }
}
