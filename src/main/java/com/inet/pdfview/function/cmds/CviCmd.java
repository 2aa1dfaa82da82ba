package com.inet.pdfview.function.cmds;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Implement concrete PS-function CvI operator. <br />
 * Converts the top element of the argument list to integer form by eliminating the fractional part
 * of the number. Values that are already integers stay unchanged.
 * <br />
 */
public class CviCmd extends PSCmd
{
    private static final long serialVersionUID = 2884104105915445670L;

    /**
     *
     * Constructor
     *
     * @param argList argument list
     */
    public CviCmd( @Nullable List<Double> argList ) {
        super( argList );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Double> exec( @Nullable List<Double> list ) {
        list = prepareArgumentList( list );
        if( list == null ) {
            throw new IllegalStateException( "Dvi Command Arguments are not specified" );
        }

        // intValue cuts the fraction toward zero: -1.7 gives -1.0 and 2.9 gives 2.0. Values beyond
        // the int range become Integer.MIN_VALUE or Integer.MAX_VALUE.
        list.set( list.size() - 1, (double)list.get( list.size() - 1 ).intValue() );
        return list;
    }

}
