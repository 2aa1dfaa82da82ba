package com.inet.pdfview.function.cmds;

import java.util.List;

/**
 * Le.
 */
public class LeCmd extends RelationCmd
{

    private static final long serialVersionUID = 8906713676304518186L;

    LeCmd( List<Double> argList ) {
        super( argList );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    double getResult( double first, double second ) {
        return first <= second ? 1 : 0;
    }


}
