/*
 * Implements ifelse: the top three values are a 0 or 1 condition, a true-branch index and a
 * false-branch index. getIndex picks one index, the three values are popped, and the chosen
 * expression from the parser runs on what is left.
 */
package com.inet.pdfview.function.cmds;

import com.inet.pdfview.function.PSCmdParser;

import java.util.List;

/**
 * IfElse command: runs one of two referenced expressions depending on the condition.
 */
public class IfElseCmd extends PSCmd
{
    private static final long serialVersionUID = -6376050849464128202L;
    private PSCmdParser cmdParser;

    /**
     *
     * @param argList argument list
     * @param cmdParser command parser
     */
    IfElseCmd( List<Double> argList, PSCmdParser cmdParser ) {
        super( argList );
        this.cmdParser = cmdParser;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Double> exec( List<Double> list ) throws IllegalStateException {
        list = prepareArgumentList( list );
        if( list == null ) {
            throw new IllegalStateException( "IfElse command arguments are not specified" );
        }

        int size = list.size();
        if( size < 3 ) {
            throw new IllegalStateException( "Invalid IfElse command arguments size: " + size );
        }
        // The index must be read before truncation, because getIndex looks at the last three
        // elements of the full list.
        int index = getIndex( list );

        list = list.subList( 0, size - 3 );

        list = cmdParser.getExpression( index ).exec( list );

        return list;
    }

    /**
     * Reads the condition third from the top; 1 selects the middle value and 0 selects the top
     * value, both rounded. For example [5, 1, 4, 7] yields 4 and [5, 0, 4, 7] yields 7.
     */
    int getIndex( List<Double> list ) throws IllegalStateException  {
        int size = list.size();
        double first = list.get( size - 3 ).doubleValue();
        double second = list.get( size - 2 ).doubleValue();
        double third = list.get( size - 1 ).doubleValue();

        int index;

        if( first != 0 && first != 1 ) {
            throw new IllegalStateException( " boolean value is not defined " );
        }

        if( first == 0 ) {
            index = (int)Math.round( third );
        } else {
            index = (int)Math.round( second );
        }

        return index;
    }
}
