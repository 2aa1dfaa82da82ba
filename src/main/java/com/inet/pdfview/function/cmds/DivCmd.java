/*
 * Implements division: pops the divisor from the top and the dividend beneath it, then pushes the
 * quotient, shrinking the stack by one.
 */
package com.inet.pdfview.function.cmds;

import java.util.List;

/**
 * Div command.
 */
public class DivCmd extends PSCmd
{

    /**
     *
     * Constructor.
     *
     * @param argList argument list
     */
    public DivCmd( List<Double> argList ) {
        super( argList );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Double> exec( List<Double> list ) {
        list = prepareArgumentList( list );
        if( list == null ) {
            throw new IllegalStateException( "Sub command arguments are not specified" );
        }

        int size = list.size();
        if( size < 2 ) {
            throw new IllegalStateException( "Invalid Sub command arguments size: " + size );
        }

        double first = list.get( size - 2 ).doubleValue();
        double second = list.get( size - 1 ).doubleValue();
        // A zero divisor raises an exception instead of producing an infinite or NaN value; for
        // example [6, 0] throws, while [6, 4] becomes [1.5].
        if( second == 0 ) {
            throw new IllegalStateException( "Zero devisor found" );
        }

        // Removes last element
        list = list.subList( 0, size - 1 );
        list.set( size - 2, first / second );
        return list;
    }
}
