package com.inet.pdfview.function.cmds;

import java.util.List;

/**
 * Lt.
 */
public class LtCmd extends RelationCmd
{
    private static final long serialVersionUID = -2058925596147009595L;

    LtCmd( List<Double> argList ) {
        super( argList );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    double getResult( double first, double second ) {
        return first < second ? 1 : 0;
    }

}
