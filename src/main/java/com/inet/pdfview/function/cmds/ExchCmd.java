/*
 * Implements exch by swapping the two topmost values in place, leaving the stack size unchanged.
 */
package com.inet.pdfview.function.cmds;

import java.util.List;

/**
 *
 * The exch operator exchanges the top two elements on the operand stack.
 *
 */
public class ExchCmd extends PSCmd
{
    private static final long serialVersionUID = -5294960425191836616L;

    ExchCmd( List<Double> argList ) {
        super( argList );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Double> exec( List<Double> list ) {
        list = prepareArgumentList( list );
        if( list == null ) {
            throw new IllegalStateException( "Exch Command Arguments are not specified" );
        }

        int size = list.size();
        if( size < 2 ) {
            throw new IllegalStateException( "Invalid Exch command arguments size: " + size );
        }

        // The lower value is held in tmp before its slot is overwritten, otherwise it would be
        // lost; for example [1, 2, 3] becomes [1, 3, 2].
        Double tmp = list.get( size - 2 );
        list.set( size - 2, list.get( size - 1 ) );
        list.set( size - 1, tmp );

        return list;
    }
}
