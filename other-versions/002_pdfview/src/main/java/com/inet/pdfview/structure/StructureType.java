/*
 * Groups named structure element types into three base kinds (grouping, block or inline) and turns
 * a type string into its constant regardless of case. Each constant fixes its BaseType when it is
 * built. A static map, filled once from the lowercased constant names, backs getType, which falls
 * back to Private for null or unknown input.
 */
package com.inet.pdfview.structure;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Base structure types.
 */
public enum StructureType {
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
  StructTreeRoot( BaseType.Grouping ),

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

  Span( BaseType.Inline ),
  Quote( BaseType.Inline ),
  Note( BaseType.Inline ),
  Reference( BaseType.Inline ),
  BibEntry( BaseType.Inline ),
  Code( BaseType.Inline ),
  Link( BaseType.Inline ),
  Annot( BaseType.Inline ),

  //Ruby, Warichu and Footnote are handled as inline
  Ruby( BaseType.Inline ),
  Warichu( BaseType.Inline ),
  Footnote( BaseType.Inline ),
  Endnote( BaseType.Inline );

  public static enum BaseType {
    Grouping,
    Block,
    Inline;
  }

  /**
   * Keys are lowercased constant names, so "toci" maps to TOCI; the map is filled only in the
   * static block below.
   */
  private static final Map<String, StructureType> lcMap = new HashMap<>();

  private BaseType                                baseType;

  static {
    // This loop can call values() safely because enum constants are created before later static
    // fields and blocks.
    for( StructureType type : values() ) {
      lcMap.put( type.name().toLowerCase(), type );
    }
  }

  /**
   * maps the type-string by case insensitive matching
   *
   * @param typeString the type-string (may be <code>null</code>)
   * @return the matching StructureType
   */
  public static @Nonnull StructureType getType( String typeString ) {
    // The input is lowercased the same way, so "h1" and "H1" both give H1; a null input skips the
    // lookup and gives Private.
    StructureType type = typeString != null ? lcMap.get( typeString.toLowerCase() ) : Private;
    // An unrecognised string such as "Aside" also gives Private, so the result is never null.
    return type != null ? type : Private;
  }

  private StructureType( BaseType baseType ) {
    this.baseType = baseType;
  }

  public BaseType getBaseType() {
    return baseType;
  }

}
