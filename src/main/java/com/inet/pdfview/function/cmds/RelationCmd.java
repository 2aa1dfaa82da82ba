package com.inet.pdfview.function.cmds;

import java.util.List;

/**
 * Base for relation commands.
 */
public abstract class RelationCmd extends PSCmd
{
    private static final long serialVersionUID = -8495738066163655749L;

    RelationCmd( List<Double> argList ) {
        super( argList );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Double> exec( List<Double> list ) {
        list = prepareArgumentList( list );
        if( list == null ) {
            throw new IllegalStateException( "Relation Command Arguments are not specified" );
        }

        int size = list.size();
        if( size < 2 ) {
            throw new IllegalStateException( "Invalid Relation command arguments size: " + size );
        }

        // first is the element below the top and second is the top, so subclasses compare lower
        // against top; 3 5 lt gives 1.
        double first = list.get( size - 2 ).doubleValue();
        double second = list.get( size - 1 ).doubleValue();

        // Removes last element
        list = list.subList( 0, size - 1 );

        double res = getResult( first, second );

        // The 1 or 0 result replaces the lower operand, leaving the stack one shorter; [3, 5]
        // becomes [1] for lt.
        list.set( size - 2, res );

        return list;
    }

    /**
    *
    * @param first first operand
    * @param second second operand
    * @return result, 1 for true and 0 for false
    */
   abstract double getResult( double first, double second );
}
