/*
 * Implements subtraction, popping the top value and subtracting it from the value beneath, so the
 * stack shrinks by one.
 */
package com.inet.pdfview.function.cmds;

import java.util.List;

/**
 * Sub command.
 */
public class SubCmd extends PSCmd {

    private static final long serialVersionUID = 4436082861353749340L;

    /**
     *
     * Constructor.
     *
     * @param argList argument list
     */
    public SubCmd( List<Double> argList  ) {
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

        // Operand order matters: [10, 4] gives first 10 and second 4 and ends as [6], not [-6].
        double first = list.get( size - 2 ).doubleValue();
        double second = list.get( size - 1 ).doubleValue();

        // Removes last element
        list = list.subList( 0, size - 1 );
        // Writing through the subList view at index size - 2 also updates the caller's backing
        // list.
        list.set( size - 2, first - second );
        return list;
    }
}
