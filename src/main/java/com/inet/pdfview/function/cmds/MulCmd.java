/*
 * Implements multiplication, replacing the two topmost values with their product.
 */
package com.inet.pdfview.function.cmds;

import java.util.List;

/**
 * Mul.
 */
public class MulCmd extends PSCmd
{

    private static final long serialVersionUID = 2884104105915445670L;

    /**
     *
     * Constructor
     *
     * @param argList argument list
     */
    public MulCmd( List<Double> argList  ) {
        super( argList );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Double> exec( List<Double> list ) {
        list = prepareArgumentList( list );
        if( list == null ) {
            throw new IllegalStateException( "Mul Command Arguments are not specified" );
        }

        int size = list.size();
        if( size < 2 ) {
            throw new IllegalStateException( "Invalid Mul command arguments size: " + size );
        }

        Double first = list.get( size - 2 );
        Double second = list.get( size - 1 );

        // Removes last element
        list.set( size - 2,  first * second );
        // The product already sits in the lower slot, so removing the top element from the list
        // itself finishes the step without a subList view; for example [2, 3, 4] becomes [2, 12].
        list.remove(  size - 1 );
        return list;
    }
}
