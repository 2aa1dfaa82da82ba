/*
 * Greater-than test for RelationCmd: yields 1 only when the lower operand exceeds the top one, so
 * [3, 3] gives [0] and [4, 3] gives [1].
 */
package com.inet.pdfview.function.cmds;

import java.util.List;

/**
 * Gt.
 */
public class GtCmd extends RelationCmd
{
    private static final long serialVersionUID = 1751285245960554184L;

    GtCmd( List<Double> argList ) {
        super( argList );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    double getResult( double first, double second ) {
        return first > second ? 1 : 0;
    }

}
