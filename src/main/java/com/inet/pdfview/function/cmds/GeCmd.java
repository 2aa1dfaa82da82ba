/*
 * Greater-or-equal test for RelationCmd: yields 1 when the lower operand is at least the top one,
 * else 0, so [3, 3] gives [1].
 */
package com.inet.pdfview.function.cmds;

import java.util.List;

/**
 * Ge.
 */
public class GeCmd extends RelationCmd
{

    private static final long serialVersionUID = 1886545479385663145L;

    GeCmd( List<Double> argList ) {
        super( argList );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    double getResult( double first, double second ) {
        return first >= second ? 1 : 0;
    }

}
