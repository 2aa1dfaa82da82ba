package com.inet.pdfview.function.cmds;

import java.util.List;

/**
 * Copy.
 */
public class CopyCmd extends PSCmd
{
    private static final long serialVersionUID = -123456789L;

    CopyCmd( List<Double> argList ) {
        super( argList );
    }

    /**
     *
     * ob1 ob2…obn n copy → ob1 ob2…obn ob1 ob2…obn
     * Duplicates the top n elements on the operand stack, where n is a positive integer.
     *
     * @see com.inet.pdfview.function.cmds.PSCmd#exec(java.util.List)
     */
    @Override
    public List<Double> exec( List<Double> list ) {
        list = prepareArgumentList( list );
        if( list == null ) {
            throw new IllegalStateException( "Copy Command Arguments are not specified" );
        }
        // size counts only the elements below n, since n itself is the top element.
        int size = list.size() - 1;
        if( size <= 0 ) {
            throw new IllegalStateException( "Invalid Copy command arguments size: 0"  );
        }
        Double n = list.get( size );
        if( n <= 0 ) {
            throw new IllegalStateException( "Invalid Copy command arguments n: < 0"  );
        }
        list.remove( size );
        if( n > size ) {
            throw new IllegalStateException( "Invalid Copy command arguments n > list size" );
        }

        // Copies the n elements just below n, keeping their order; [a, b, c, 2] becomes [a, b, c,
        // b, c]. The bound is the old size, so new items are not copied again.
        for(int i = (int) (size - n); i < size; i++)
        {
            list.add(list.get(i));
        }

        return list;
    }

}
