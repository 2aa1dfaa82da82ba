/*
 * Implements the abs stack operator. After prepareArgumentList appends any fixed arguments, it
 * replaces the top value with its absolute value in place, so the stack keeps its size.
 */
package com.inet.pdfview.function.cmds;

import java.util.List;

/**
 * Abs.
 */
public class AbsCmd extends PSCmd
{
    private static final long serialVersionUID = 1688044061801612477L;

    /**
     * Constructor.
     *
     * @param argList argument list
     */
    AbsCmd( List<Double> argList ) {
        super( argList );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Double> exec( List<Double> list ) {
        list = prepareArgumentList( list );
        if( list == null ) {
            throw new IllegalStateException( "Abs Command Arguments are not specified" );
        }

        int size = list.size();
        if( size < 1 ) {
            throw new IllegalStateException( "Invalid Abs command arguments size: " + size );
        }

        // The top of the stack is the last element; for example [2, -3.5] becomes [2, 3.5].
        double top = list.get( size - 1 ).doubleValue();
        list.set( size - 1, Math.abs( top ) );
        return list;
    }

}
