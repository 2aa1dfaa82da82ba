/*
 * Implements roll: the top value j and the count n beneath it are popped, then the n values below
 * them are rotated j places, with positive j moving values toward the top.
 */
package com.inet.pdfview.function.cmds;

import java.util.List;

/**
 * RollCmd.
 */
public class RollCmd extends PSCmd
{
    private static final long serialVersionUID = -2047832367885280930L;

    RollCmd( List<Double> argList ) {
        super( argList );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Double> exec( List<Double> list ) {
        list = prepareArgumentList( list );
        if( list == null ) {
            throw new IllegalStateException( "Roll command arguments are not specified" );
        }
        int size = list.size();
        if( size < 2 ) {
            throw new IllegalStateException( "Invalid Roll command arguments size: " + size );
        }

        int j = (int)Math.round( list.get( size - 1 ).doubleValue() );
        int n = (int)Math.round( list.get( size - 2 ).doubleValue() );

        // Removes the last two elements
        list = list.subList( 0, size - 2 );
        size = list.size();

        // basePos is the position of the first of the n rolled values; a count larger than the
        // remaining stack is rejected.
        int basePos = size - n;
        if( basePos < 0 ) {
            throw new IllegalArgumentException( "invalid roll count " + n + "in stack of " + size + "elements" );
        }
        if( n == 0 ) {
            return list;
        }

        Double[] arr = new Double[n];
        for( int i = 0; i < n; i++ ) {
            // Each new slot i takes the old value at (i - j) mod n; for example [a, b, c] with n =
            // 3 and j = 1 draws from old positions 2, 0, 1, giving [c, a, b].
            arr[i] = list.get( basePos + getRelativeIndex( -j + i, n ) );
        }
        for( int i = 0; i < n; i++ ) {
            list.set( basePos + i, arr[i] );
        }

        return list;
    }

    private static int getRelativeIndex( int index, int count ) {
        // Java's % keeps the sign of the dividend, so -1 % 3 is -1, and the loop adds count to
        // land in 0..count-1, here 2.
        index %= count;
        while( index < 0 ) {
            index += count;
        }
        return index;
    }
}
