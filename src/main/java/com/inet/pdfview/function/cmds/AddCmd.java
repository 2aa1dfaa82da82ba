/*
 * Implements the add operator, popping the two topmost values and pushing their sum, so the stack
 * shrinks by one.
 */
package com.inet.pdfview.function.cmds;

import java.util.List;

/**
 * Add.
 */
public class AddCmd extends PSCmd
{
    private static final long serialVersionUID = 4890112064242752556L;

    /**
     * Constructor.
     *
     * @param argList argument list
     */
    AddCmd( List<Double> argList ) {
        super( argList );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Double> exec( List<Double> list ) {
        list = prepareArgumentList( list );
        if( list == null ) {
            throw new IllegalStateException( "Add Command Arguments are not specified" );
        }

        int size = list.size();
        if( size < 2 ) {
            throw new IllegalStateException( "Invalid Add command arguments size: " + size );
        }

        // The second operand is the top; for example [1, 2, 3] gives first 2 and second 3 and ends
        // as [1, 5].
        double first = list.get( size - 2 ).doubleValue();
        double second = list.get( size - 1 ).doubleValue();

        // Removes last element
        list = list.subList( 0, size - 1 );
        // Index size - 2 is the last slot of the shortened subList view, and writing through the
        // view also changes the backing list.
        list.set( size - 2, first + second );
        return list;
    }
}
