/*
 * Implements idty, which leaves the stack as it is apart from appending any fixed arguments. It
 * fails when both the stack and the fixed arguments are absent, because prepareArgumentList then
 * returns null.
 */
package com.inet.pdfview.function.cmds;

import java.util.List;

/**
 * Identity command: returns the prepared argument list unchanged.
 */
public class IdtyCmd extends PSCmd
{

    private static final long serialVersionUID = -2955397056946571463L;

    IdtyCmd( List<Double> argList ) {
        super( argList );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Double> exec( List<Double> list ) {
        list = prepareArgumentList( list );
        if( list == null ) {
            throw new IllegalStateException( "Idty command arguments are not specified" );
        }
        return list;
    }
}
