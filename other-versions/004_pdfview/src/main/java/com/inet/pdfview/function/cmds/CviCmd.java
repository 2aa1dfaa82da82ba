/*
 * Implements the 'cvi' command by mapping each prepared argument to its integer part, kept as a
 * double in a new list.
 */
package com.inet.pdfview.function.cmds;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Command 'cvi'
 */
public class CviCmd extends PSCmd {

  private static final long serialVersionUID = 2884104105915445670L;

  public CviCmd( List<Double> argList ) {
    super( argList );
  }

  @Override
  public List<Double> exec( List<Double> list ) {
    list = prepareArgumentList( list );
    if( list == null ) {
      throw new IllegalStateException( "Dvi Command Arguments are not specified" );
    }

    // intValue truncates toward zero, so -2.7 becomes -2.0; NaN becomes 0 and out-of-range values
    // clamp to the int limits.
    return list.stream().map( d -> (double)d.intValue() ).collect( Collectors.toCollection( ArrayList::new ) );
  }
}
