/*
 * Implements pop, discarding the top value by returning a view of every element except the last;
 * for example [1, 2, 3] becomes [1, 2], and an empty stack is rejected.
 */
package com.inet.pdfview.function.cmds;

import java.util.List;

/**
 * Pop.
 */
public class PopCmd extends PSCmd
{

    private static final long serialVersionUID = 6820303756055916497L;

    /**
     * Constructor.
     *
     * @param argList argument list
     */
    public PopCmd( List<Double> argList ) {
        super( argList );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Double> exec( List<Double> list ) {
        list = prepareArgumentList( list );
        if( list == null ) {
            throw new IllegalStateException( "Pop command arguments are not specified" );
        }

        int size = list.size();
        if( size < 1 ) {
            throw new IllegalStateException( "Invalid Pop command arguments size: " + size );
        }

        // Removes last element
        list = list.subList( 0, size - 1 );
        // The returned subList shares storage with the list that was passed in, so later changes
        // to one show in the other.
        return list;
    }

}
