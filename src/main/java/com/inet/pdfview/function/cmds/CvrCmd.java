/*
 * Implements cvr, which only appends any fixed arguments because every stack value is already a
 * double; there is no null check, so a null stack with no fixed arguments comes back as null.
 */
package com.inet.pdfview.function.cmds;

import java.util.List;

/**
 * CvrCmd.
 */
public class CvrCmd extends PSCmd
{
    private static final long serialVersionUID = 7310216838264629503L;

    /**
    *
    * @param argList argument list
    */
   CvrCmd( List<Double> argList ) {
       super( argList );
   }

   @Override
   public List<Double> exec( List<Double> list ) {
       list = prepareArgumentList( list );
       return list;
   }

}
