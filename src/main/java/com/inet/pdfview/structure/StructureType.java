package com.inet.pdfview.structure;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Standard structure types and their base type.
 */
public enum StructureType {

  // Grouping elements
  Document( BaseType.Grouping ),
  Part( BaseType.Grouping ),
  Art( BaseType.Grouping ),
  Sect( BaseType.Grouping ),
  Div( BaseType.Grouping ),
  BlockQuote( BaseType.Grouping ),
  Caption( BaseType.Grouping ),
  TOC( BaseType.Grouping ),
  TOCI( BaseType.Grouping ),
  Index( BaseType.Grouping ),
  NonStruct( BaseType.Grouping ),
  Private( BaseType.Grouping ),
  Figure( BaseType.Grouping ),
  Formula( BaseType.Grouping ),
  Form( BaseType.Grouping ),
  StructTreeRoot( BaseType.Grouping ),

  // Block Level Elements
  P( BaseType.Block ),
  H( BaseType.Block ),
  H1( BaseType.Block ),
  H2( BaseType.Block ),
  H3( BaseType.Block ),
  H4( BaseType.Block ),
  H5( BaseType.Block ),
  H6( BaseType.Block ),
  L( BaseType.Block ),
  Lbl( BaseType.Block ),
  LI( BaseType.Block ),
  LBody( BaseType.Block ),
  Table( BaseType.Block ),
  TR( BaseType.Block ),
  TH( BaseType.Block ),
  TD( BaseType.Block ),
  TBody( BaseType.Block ),
  THead( BaseType.Block ),
  TFoot( BaseType.Block ),

  // Inline Level Elements
  Span( BaseType.Inline ),
  Quote( BaseType.Inline ),
  Note( BaseType.Inline ),
  Reference( BaseType.Inline ),
  BibEntry( BaseType.Inline ),
  Code( BaseType.Inline ),
  Link( BaseType.Inline ),
  Annot( BaseType.Inline ),
  Ruby( BaseType.Inline ),
  Warichu( BaseType.Inline ),
  RB( BaseType.Inline ),
  RT( BaseType.Inline ),
  RP( BaseType.Inline ),
  Footnote( BaseType.Inline ),
  Endnote( BaseType.Inline ),

  /**
   * The artifact element gets its own type as it has some specific behavior and is important during the layout process.
   */
  Artifact( BaseType.Grouping );

  /**
   * Filled once in the static block from all constants and only read afterwards; every constant,
   * including Artifact and StructTreeRoot, can be looked up by name.
   */
  private static final Map<String, StructureType> lcMap;

  static {
    lcMap = new HashMap<>();
    for( StructureType type : values() ) {
      // Keys are the constant names in lower case, so getType matches "h1" and "H1" alike, and
      // renaming a constant changes which type strings are recognised.
      lcMap.put( type.name().toLowerCase(), type );
    }
  }

  /**
   * Static types.
   */
  public enum BaseType {
    /** Normal structure hierarchy block are part of the structure tree, but does not affect the reading order on their own. */
    Grouping,
    /** Block level elements are normally layouted vertically */
    Block,
    /** Inline level elements are normally layouted horizontally */
    Inline
  }

  /**
   * Returns the {@link StructureType} for the given standard type name.
   *
   * @param typeString Standard structure type or null.
   * @return Standard structure type or {@link #Private}. Never null.
   */
  public static @Nonnull StructureType getType( String typeString ) {
    // A null name maps straight to Private; an unknown name gets null from the map and falls
    // through to Private on the next line.
    StructureType type = typeString != null ? lcMap.get( typeString.toLowerCase() ) : Private;
    return type != null ? type : Private;
  }

  //--------------------------------------------------------------------------
  // Object implementation
  //--------------------------------------------------------------------------

  private BaseType baseType;

  /**
   * Each constant fixes its base type at declaration; it is never reassigned afterwards.
   */
  StructureType( BaseType baseType ) {
    this.baseType = baseType;
  }

  /**
   * Return the static type this element derived from.
   *
   * @return the static base type
   */
  public BaseType getBaseType() {
    return baseType;
  }
}
