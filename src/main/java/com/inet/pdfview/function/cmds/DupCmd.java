/*
 * Implements dup, pushing a second copy of the top value so the stack grows by one.
 */
package com.inet.pdfview.function.cmds;

import java.util.List;

/**
 * DupCmd.
 */
public class DupCmd extends PSCmd
{
    private static final long serialVersionUID = -3222085475732863527L;

    /**
     *
     * Constructor.
     *
     * @param argList argument list
     */
    DupCmd( List<Double> argList ) {
        super( argList );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Double> exec( List<Double> list ) {
        list = prepareArgumentList( list );
        if( list == null ) {
            throw new IllegalStateException( "Dup Command Arguments are not specified" );
        }

        int size = list.size();
        if( size == 0 ) {
            throw new IllegalStateException( "Invalid Dup command arguments size: 0" );
        }

        // The same Double reference is appended; for example [4, 7] becomes [4, 7, 7], while an
        // empty stack has already been rejected above.
        list.add( list.get( size - 1 ) );

        return list;
    }
}
