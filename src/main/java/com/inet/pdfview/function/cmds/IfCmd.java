/*
 * Implements if: the top value is an expression index and the value beneath it is a 0 or 1
 * condition. Both are popped, and when the condition is 1 the expression obtained from the parser
 * runs on the remaining stack.
 */
package com.inet.pdfview.function.cmds;

import com.inet.pdfview.function.PSCmdParser;

import java.util.List;

/**
 * If command: runs the referenced expression when the condition is true.
 */
public class IfCmd extends PSCmd
{
    private static final long serialVersionUID = 5999115070604678032L;
    private PSCmdParser cmdParser;

    IfCmd( List<Double> argList, PSCmdParser cmdParser ) {
        super( argList );
        this.cmdParser = cmdParser;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Double> exec( List<Double> list ) {
        list = prepareArgumentList( list );
        if( list == null ) {
            throw new IllegalStateException( "If command arguments are not specified" );
        }

        int size = list.size();
        if( size < 2 ) {
            throw new IllegalStateException( "Invalid If command arguments size: " + size );
        }

        double first = list.get( size - 2 ).doubleValue();
        double second = list.get( size - 1 ).doubleValue();

        // Both operands are dropped before branching, so the expression sees only the values
        // beneath them.
        list = list.subList( 0, size - 2 );

        if( first != 0 && first != 1 ) {
            throw new IllegalStateException( " boolean value is not defined " );
        }

        if( first != 0 ) {

            // The index is stored as a double and rounded, so 2.0 selects expression 2; with
            // condition 0 the shortened stack is returned unchanged.
            int index = (int)Math.round( second );
            list = cmdParser.getExpression( index ).exec( list );
        }


        return list;
    }
}
