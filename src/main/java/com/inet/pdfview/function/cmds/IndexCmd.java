/*
 * Implements index: the top value n is replaced by a copy of the element n places below it,
 * counting from 0 just under n, so the stack size stays the same.
 */
package com.inet.pdfview.function.cmds;

import java.util.List;

/**
 * Index.
 */
public class IndexCmd extends PSCmd
{
    private static final long serialVersionUID = -8506345955368124867L;

    IndexCmd( List<Double> argList ) {
        super( argList );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Double> exec( List<Double> list ) {
        list = prepareArgumentList( list );
        if( list == null ) {
            throw new IllegalStateException( "Index command arguments are not specified" );
        }

        int size = list.size();
        if( size < 2 ) {
            throw new IllegalStateException( "Invalid Index command arguments size: " + size );
        }

        int n = (int)Math.round( list.get( size - 1 ).doubleValue() );
        // At least n + 1 values must lie beneath n; for example [a, b, c, 2] reads position 4 - 2
        // - 2 = 0 and becomes [a, b, c, a].
        if( size < n + 2 ) {
            throw new IllegalStateException( "Invalid Index command arguments size: " + size + "; n=" + n );
        }

        double indexedElement = list.get( size - 2 - n ).doubleValue();
        list.set( size - 1, indexedElement );
        return list;
    }

}
