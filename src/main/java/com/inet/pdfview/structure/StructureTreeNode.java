package com.inet.pdfview.structure;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.PDFParser;
import com.inet.pdfview.PDFXref;
import com.inet.pdfview.error.PDFParseException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A node of the document structure tree.
 */
public class StructureTreeNode {

  private List<@Nonnull StructureTreeNode> children = new ArrayList<>();

  private StructureTreeNode parent;

  /**
   * Stays null until K yields a number or an MCR dictionary, so getMCID may return null.
   */
  private List<MCID> mcids = null;

  private String lang = null;

  /**
   * -1 means no page is known, either because Pg is absent or because it is not in the page index
   * map.
   */
  private int pageIndex = -1;

  private int revision = 0;

  private String type = null;

  @Nonnull
  private StructureType structureType;

  private String actualText = null;

  private String alt = null;

  private String title = null;

  @Nonnull
  private List<StructureAttributeObject> attributes = Collections.emptyList();

  @Nonnull
  private List<StructureAttributeClassReference> attributeClasses = Collections.emptyList();

  /**
   * Placeholder resolved from an empty list. It is replaced by resolveLocalAttributes.
   */
  @Nonnull
  private ResolvedStructureAttributes localAttributes = ResolvedStructureAttributes.resolve( this, Collections.emptyList() );

  /**
   * Null means not yet computed, or invalidated by resolveLocalAttributes.
   */
  private ResolvedStructureAttributes effectiveAttributes;

  private StructureContext context;

  /**
   * Stays negative until an order is set, and isSynthetic depends on that.
   */
  private int semanticOrder = -1;

  /**
   * Create the node.
   *
   * @param content information about the node.
   * @param roleMap The role map. Can be null.
   * @throws PDFParseException if some structure element doesn't follow the specification.
   */
  public StructureTreeNode( PDFObject content, Map<String, String> roleMap ) throws PDFParseException {
    // With an empty page map, every page index resolves to -1.
    this( content, roleMap, Collections.emptyMap() );
  }

  /**
   * Create the node.
   *
   * @param content information about the node.
   * @param roleMap The role map. Can be null.
   * @param pageIndexMap Maps indirect page references to document page indexes.
   * @throws PDFParseException if some structure element doesn't follow the specification.
   */
  public StructureTreeNode( PDFObject content, Map<String, String> roleMap, @Nonnull Map<PDFXref, Integer> pageIndexMap )
      throws PDFParseException {
    // S takes precedence. Type is only used when S is missing.
    PDFObject type = content.getDictRef( "S" );
    if( type != null ) {
      this.type = type.dereference().getStringValue();
    } else {
      type = content.getDictRef( "Type" );
      if( type != null ) {
        this.type = type.dereference().getStringValue();
      }
    }
    if( roleMap != null ) {
      // The role map is looked up only once, so a chain of custom roles is not followed further.
      // The mapped name also replaces the raw name returned by getTypeString.
      String standardRole = roleMap.get( this.type );
      if( standardRole != null ) {
        this.type = standardRole;
      }
    }
    structureType = StructureType.getType( this.type );
    PDFObject revisionObject = content.getDictRef( "R" );
    // A missing or non-numeric R leaves the revision at 0.
    if( revisionObject != null && revisionObject.getType() == PDFObject.NUMBER ) {
      revision = revisionObject.getIntValue();
    }
    // Both attribute parsers run after R is read, because attribute objects are filtered against
    // this element's revision.
    parseAttributeObjects( content );
    parseAttributeClasses( content );
    // The page index must be resolved before the K entry is read, because bare numeric MCIDs take
    // this page and MCR dictionaries fall back to it. If this moved below the K loop, those MCIDs
    // would get -1.
    pageIndex = resolvePageIndex( content.getDictRef( "Pg" ), pageIndexMap );

    PDFObject kEntry = content.getDictRef( "K" );
    if( kEntry != null ) {
      kEntry = kEntry.dereference();
      if( kEntry.getType() == PDFObject.ARRAY ) {
        PDFObject[] entries = kEntry.getArray();
        for( PDFObject entry : entries ) {
          addPotentialMCID( entry, pageIndexMap );
        }
      } else {
        addPotentialMCID( kEntry, pageIndexMap );
      }
    }

    PDFObject langObject = content.getDictRef( "Lang" );
    if( langObject != null ) {
      lang = langObject.getStringValue();
    }

    PDFObject actualTextObj = content.getDictRef( "ActualText" );
    if( actualTextObj != null ) {
      actualText = actualTextObj.getStringValue();
    }

    PDFObject altTextObj = content.getDictRef( "Alt" );
    if( altTextObj != null ) {
      alt = altTextObj.getStringValue();
    }

    PDFObject titleTextObj = content.getDictRef( "T" );
    if( titleTextObj != null ) {
      title = titleTextObj.getStringValue();
    }
  }

  /**
   * Create a structure element that is not part of the document structure tree.
   *
   * @param structureType Type of node to create.
   * @return Created node.
   */
  public static @Nonnull StructureTreeNode createSynthetic( @Nonnull StructureType structureType ) {
    return new StructureTreeNode( structureType );
  }

  /**
   * Return whether this node has been created by an extraction method and thus does not correspond to a PDF structure element.
   *
   * @return Whether this node is synthetic.
   */
  public boolean isSynthetic() {
    // A parsed node that was never added as a child and never given an order also counts as
    // synthetic.
    return parent == null && semanticOrder < 0;
  }

  /**
   * Synthetic nodes keep every default: no MCIDs, page -1, revision 0, no attributes, and the
   * empty local resolution.
   */
  private StructureTreeNode( @Nonnull StructureType structureType ) {
    type = structureType.name();
    this.structureType = structureType;
  }

  private void addPotentialMCID( PDFObject source, @Nonnull Map<PDFXref, Integer> pageIndexMap ) throws PDFParseException {
    source = source.dereference();
    // A bare integer is an MCID on the element's page with no separate stream.
    if( source.getType() == PDFObject.NUMBER ) {
      if( mcids == null ) {
        mcids = new ArrayList<>();
      }
      mcids.add( new MCID( source.getIntValue(), pageIndex, null ) );
    } else if( source.getType() == PDFObject.DICTIONARY ) {
      PDFObject sType = source.getDictRef( "Type" );
      // Only marked-content reference dictionaries add an MCID here. Every other dictionary in K
      // is ignored by this method.
      if( sType != null && sType.getType() == PDFObject.NAME && "MCR".equals( sType.getStringValue() ) ) {
        int customPageIndex = pageIndex;
        PDFObject pageRef = source.getDictRef( "Pg" );
        if( pageRef != null ) {
          int resolvedPageIndex = resolvePageIndex( pageRef, pageIndexMap );
          // A Pg the map does not know keeps the element's own page.
          if( resolvedPageIndex >= 0 ) {
            customPageIndex = resolvedPageIndex;
          }
        }
        PDFXref streamRef = null;
        PDFObject stream = source.getDictRef( "Stm" );
        if( stream != null ) {
          streamRef = stream.getRefValue();
        }
        // The list is created even when the MCR has no numeric MCID. Such a node then has an empty
        // but non-null list, and containsTextForLayout reports true for it.
        if( mcids == null ) {
          mcids = new ArrayList<>();
        }
        PDFObject mcid = source.getDictRef( "MCID" );
        if( mcid != null && mcid.getType() == PDFObject.NUMBER ) {
          mcids.add( new MCID( mcid.getIntValue(), customPageIndex, streamRef ) );
        }
      }
    }
  }

  /**
   * Returns -1 when Pg is absent, is not an indirect reference, or is not a key in the map.
   */
  private int resolvePageIndex( PDFObject pageRef, @Nonnull Map<PDFXref, Integer> pageIndexMap ) {
    if( pageRef == null ) {
      return -1;
    }
    PDFXref ref = pageRef.getRefValue();
    Integer index = ref != null ? pageIndexMap.get( ref ) : null;
    return index != null ? index : -1;
  }

  /**
   * The A entry is either a single attribute object or an array in which each object may be
   * followed by its revision number. For example, [<<d1>> 1 <<d2>>] gives d1 revision 1 and d2
   * revision 0. Only objects whose revision equals the element's R are kept.
   */
  private void parseAttributeObjects( PDFObject content ) throws PDFParseException {
    PDFObject attributesObject = content.getDictRef( "A" );
    if( attributesObject == null ) {
      return;
    }
    attributesObject = attributesObject.dereference();
    if( attributesObject.getType() == PDFObject.ARRAY ) {
      PDFObject[] entries = attributesObject.getArray();
      List<StructureAttributeObject> parsed = new ArrayList<>();
      for( int i = 0; i < entries.length; i++ ) {
        PDFObject attributeSource = entries[i];
        PDFObject candidate = attributeSource.dereference();
        if( !isAttributeObject( candidate ) ) {
          PDFParser.LOGGER.warn( "Unexpected structure attribute object: " + candidate );
          continue;
        }
        int attributeRevision = 0;
        // A number after an object is consumed as that object's revision. A number anywhere else
        // is logged and skipped as unexpected.
        if( i + 1 < entries.length ) {
          PDFObject next = entries[i + 1].dereference();
          if( next.getType() == PDFObject.NUMBER ) {
            attributeRevision = next.getIntValue();
            i++;
          }
        }
        if( attributeRevision == revision ) {
          try {
            parsed.add( new StructureAttributeObject( attributeSource ) );
          } catch( PDFParseException e ) {
            PDFParser.LOGGER.warn( "Unable to read attributes of StructElem '" + type + "': " + e.getMessage() );
          }
        }
      }
      // If nothing is kept, the shared empty list stays in place.
      if( !parsed.isEmpty() ) {
        attributes = Collections.unmodifiableList( parsed );
      }
    } else if( isAttributeObject( attributesObject ) ) {
      // A single, unpaired object has revision 0, so it only applies to elements with R equal to
      // 0.
      if( revision == 0 ) {
        try {
          attributes = Collections.singletonList( new StructureAttributeObject( attributesObject ) );
        } catch( PDFParseException e ) {
          PDFParser.LOGGER.warn( "Unable to read attributes of StructElem '" + type + "': " + e.getMessage() );
        }
      }
    } else {
      PDFParser.LOGGER.warn( "Unexpected A entry: " + attributesObject );
    }
  }

  /**
   * The C entry is a class name or an array of names, each optionally followed by a revision.
   * Unlike attribute objects, all class references are kept here; the revision filter is applied
   * later, in resolveLocalAttributes.
   */
  private void parseAttributeClasses( PDFObject content ) throws PDFParseException {
    PDFObject classObject = content.getDictRef( "C" );
    if( classObject == null ) {
      return;
    }
    classObject = classObject.dereference();
    if( isClassNameObject( classObject ) ) {
      attributeClasses = Collections.singletonList( new StructureAttributeClassReference( classObject.getStringValue(), 0 ) );
    } else if( classObject.getType() == PDFObject.ARRAY ) {
      PDFObject[] entries = classObject.getArray();
      List<StructureAttributeClassReference> parsed = new ArrayList<>();
      for( int i = 0; i < entries.length; i++ ) {
        PDFObject candidate = entries[i].dereference();
        if( !isClassNameObject( candidate ) ) {
          PDFParser.LOGGER.warn( "Unexpected structure attribute class: " + candidate );
          continue;
        }
        int classRevision = 0;
        if( i + 1 < entries.length ) {
          PDFObject next = entries[i + 1].dereference();
          if( next.getType() == PDFObject.NUMBER ) {
            classRevision = next.getIntValue();
            i++;
          }
        }
        parsed.add( new StructureAttributeClassReference( candidate.getStringValue(), classRevision ) );
      }
      if( !parsed.isEmpty() ) {
        attributeClasses = Collections.unmodifiableList( parsed );
      }
    } else {
      PDFParser.LOGGER.warn( "Unexpected C entry: " + classObject );
    }
  }

  private boolean isAttributeObject( PDFObject source ) throws PDFParseException {
    int type = source.getType();
    return type == PDFObject.DICTIONARY || type == PDFObject.STREAM;
  }

  private boolean isClassNameObject( PDFObject source ) throws PDFParseException {
    int type = source.getType();
    return type == PDFObject.NAME || type == PDFObject.STRING;
  }

  /**
   * This sets the back link that isSynthetic, getLanguage and attribute inheritance rely on. The
   * child is not removed from any previous parent.
   */
  void addChild( @Nonnull StructureTreeNode child ) {
    children.add( child );
    child.parent = this;
  }

  /**
   * Returns the replacement text for this structure element and the content elements of its children.
   */
  public @Nullable String getActualText() {
    return actualText;
  }

  /**
   * Returns the index of the page with which the structure element is associated (first page index is 0).
   */
  public int getPageIndex() {
    return pageIndex;
  }

  /**
   * Gets the type of the structure node as the PDF name.
   *
   * @return the type of the structure node.
   */
  public String getTypeString() {
    return type;
  }

  /**
   * Returns the structure attribute revision number, or 0 when no explicit <code>R</code> entry exists.
   *
   * @return the structure element revision number.
   */
  public int getRevision() {
    return revision;
  }

  /**
   * Returns the title of the structure element.
   *
   * @return the title or null when no title exists.
   */
  public @Nullable String getTitle() {
    return title;
  }

  /**
   * Returns the description of the structure element.
   *
   * @return the description or null when no description exists.
   */
  public @Nullable String getAlt() {
    return alt;
  }

  /**
   * Gets the structure type of the node.<br>
   * In contrast to {@link #getTypeString()} it is ensured that the result can be treated as the standard {@link StructureType}.
   *
   * @return not null
   */
  public @Nonnull StructureType getType() {
    return structureType;
  }

  /**
   * Returns the MCID referring to the page or data stream content if this StructElem represents a marked-content sequence.
   *
   * @return the MCIDs.
   */
  public List<MCID> getMCID() {
    return mcids;
  }

  /**
   * @return the direct attribute objects carried by this structure element.
   */
  public @Nonnull List<StructureAttributeObject> getAttributes() {
    return attributes;
  }

  /**
   * @return the direct attribute class references carried by this structure element.
   */
  public @Nonnull List<StructureAttributeClassReference> getAttributeClasses() {
    return attributeClasses;
  }

  /**
   * Returns fully resolved local attributes from referenced classes and direct attribute objects.
   */
  public @Nonnull ResolvedStructureAttributes getLocalResolvedAttributes() {
    return localAttributes;
  }

  /**
   * Returns fully resolved local Layout attributes.
   */
  public @Nonnull StructureLayoutAttributes getLocalLayoutAttributes() {
    return localAttributes.getLayoutAttributes();
  }

  /**
   * Returns fully resolved local Table attributes.
   */
  public @Nonnull StructureTableAttributes getLocalTableAttributes() {
    return localAttributes.getTableAttributes();
  }

  /**
   * Returns inherited attributes combined with local attributes. Local declarations override parent declarations.
   */
  public @Nonnull ResolvedStructureAttributes getEffectiveResolvedAttributes() {
    // Computed lazily and cached, and the computation pulls in the parent's effective attributes
    // recursively. resolveLocalAttributes clears only this node's cache, not the caches of
    // descendants. So all nodes should have their local attributes resolved, and children linked,
    // before any effective attributes are requested.
    if( effectiveAttributes == null ) {
      StructureTreeNode localParent = getParent();
      StructureLayoutAttributes inheritedLayout = localParent != null ? localParent.getEffectiveLayoutAttributes() : null;
      StructureLayoutAttributes effectiveLayout = new StructureLayoutAttributes( this,
          localAttributes.getAttributes( StructureAttributeOwner.LAYOUT ), inheritedLayout, true );
      StructureTableAttributes inheritedTable = localParent != null ? localParent.getEffectiveTableAttributes() : null;
      StructureTableAttributes effectiveTable = new StructureTableAttributes( this,
          localAttributes.getAttributes( StructureAttributeOwner.TABLE ), inheritedTable, true );
      // Owners other than Layout and Table are copied from the local attributes unchanged, and
      // empty ones are dropped. Layout and Table are then replaced by their merged values, so they
      // come after the other owners in this map.
      Map<StructureAttributeOwner, Map<String, PDFObject>> attributesByOwner = new LinkedHashMap<>();
      for( Map.Entry<StructureAttributeOwner, Map<String, PDFObject>> entry : localAttributes.getAttributesByOwner().entrySet() ) {
        if( entry.getKey() != StructureAttributeOwner.LAYOUT && entry.getKey() != StructureAttributeOwner.TABLE
            && !entry.getValue().isEmpty() ) {
          attributesByOwner.put( entry.getKey(), entry.getValue() );
        }
      }
      Map<StructureLayoutAttribute, PDFObject> effectiveLayoutValues = effectiveLayout.getDefinedAttributes();
      if( !effectiveLayoutValues.isEmpty() ) {
        Map<String, PDFObject> layoutOwner = new LinkedHashMap<>();
        for( Map.Entry<StructureLayoutAttribute, PDFObject> entry : effectiveLayoutValues.entrySet() ) {
          // The merged values are stored under each attribute's PDF key, which is the same key
          // form the other owners use.
          layoutOwner.put( entry.getKey().getKey(), entry.getValue() );
        }
        attributesByOwner.put( StructureAttributeOwner.LAYOUT, layoutOwner );
      }
      Map<StructureTableAttribute, PDFObject> effectiveTableValues = effectiveTable.getDefinedAttributes();
      if( !effectiveTableValues.isEmpty() ) {
        Map<String, PDFObject> tableOwner = new LinkedHashMap<>();
        for( Map.Entry<StructureTableAttribute, PDFObject> entry : effectiveTableValues.entrySet() ) {
          tableOwner.put( entry.getKey().getKey(), entry.getValue() );
        }
        attributesByOwner.put( StructureAttributeOwner.TABLE, tableOwner );
      }
      effectiveAttributes = ResolvedStructureAttributes.fromMaps( this, localAttributes.getAttributeObjects(), attributesByOwner,
          effectiveLayout, effectiveTable );
    }
    return effectiveAttributes;
  }

  /**
   * Returns inherited Layout attributes combined with local Layout attributes. Local declarations override parent declarations.
   */
  public @Nonnull StructureLayoutAttributes getEffectiveLayoutAttributes() {
    return getEffectiveResolvedAttributes().getLayoutAttributes();
  }

  /**
   * Returns inherited Table attributes combined with local Table attributes. Local declarations override parent declarations.
   */
  public @Nonnull StructureTableAttributes getEffectiveTableAttributes() {
    return getEffectiveResolvedAttributes().getTableAttributes();
  }

  /**
   * @return the semantic ancestor and reading context of this structure element.
   */
  public @Nonnull StructureContext getContext() {
    // Created once and cached. It is not reset when the tree changes afterwards.
    if( context == null ) {
      context = new StructureContext( this );
    }
    return context;
  }

  /**
   * Lang is inherited from the nearest ancestor that sets it, found by walking up the parent
   * chain.
   */
  public @Nullable String getLanguage() {
    StructureTreeNode localParent = getParent();
    return lang != null ? lang : localParent != null ? localParent.getLanguage() : null;
  }

  public @Nullable StructureTreeNode getParent() {
    return parent;
  }

  public List<@Nonnull StructureTreeNode> getChildren() {
    return children;
  }

  /**
   * Attributes from matching classes go into the list before the element's direct attribute
   * objects. With no handler, only the direct objects are resolved. The effective cache is reset
   * because it is derived from the local attributes.
   */
  void resolveLocalAttributes( StructureTreeHandler handler ) {
    List<StructureAttributeObject> resolved = new ArrayList<>();
    if( handler != null ) {
      for( StructureAttributeClassReference classRef : attributeClasses ) {
        if( classRef.getRevision() == revision ) {
          resolved.addAll( handler.getClassAttributes( classRef.getClassName() ) );
        }
      }
    }
    resolved.addAll( attributes );
    localAttributes = ResolvedStructureAttributes.resolve( this, resolved );
    effectiveAttributes = null;
  }

  /**
   * Figure, Form and Formula count as inline only inside a parent that contains text. A root
   * element of these types is never inline.
   */
  boolean isInlineLevelForLayout() {
    if( structureType.getBaseType() == StructureType.BaseType.Inline ) {
      return true;
    }
    if( isAnyType( "Figure", "Form", "Formula" ) ) {
      StructureTreeNode localParent = getParent();
      return localParent != null && localParent.containsTextForLayout();
    }
    return false;
  }

  /**
   * The inline check comes first, so a Figure placed inside text is not also treated as a block.
   */
  boolean isBlockLevelForLayout() {
    return !isInlineLevelForLayout()
        && (structureType.getBaseType() == StructureType.BaseType.Block || isAnyType( "Figure", "Form", "Formula", "Table", "Artifact" ));
  }

  /**
   * A non-null MCID list counts as text even when it is empty.
   */
  boolean containsTextForLayout() {
    return mcids != null
        || structureType.getBaseType() == StructureType.BaseType.Block
        || structureType.getBaseType() == StructureType.BaseType.Inline;
  }

  /**
   * The match is case-insensitive against the role-mapped type. A null type never matches.
   */
  boolean isAnyType( String... names ) {
    if( type == null ) {
      return false;
    }
    for( String name : names ) {
      if( name.equalsIgnoreCase( type ) ) {
        return true;
      }
    }
    return false;
  }

  /**
   * @return zero based semantic order index. Value is negative for not displayed elements.
   */
  public int getSemanticOrder() {
    return semanticOrder;
  }

  void setSemanticOrder( int semanticOrder ) {
    this.semanticOrder = semanticOrder;
  }

  @Override
  public String toString() {
    // The revision suffix is only appended when R is nonzero.
    return structureType + " o" + semanticOrder + " p" + pageIndex + (revision != 0 ? " R:" + revision : "");
  }

  /**
   * A reference to a marked-content sequence. The page index is the zero based page of the structure element or marked-content
   * reference.
   */
  public static class MCID {

    private int id;

    private int pageIndex;

    private PDFXref streamRef;

    /**
     * Create an MCID on a normal page content stream.
     *
     * @param id The MCID.
     * @param pageIndex The 0-based index of the content stream.
     */
    public MCID( int id, int pageIndex ) {
      this( id, pageIndex, null );
    }

    /**
     * Create an MCID.
     *
     * @param id The MCID.
     * @param pageIndex The 0-based index of the content stream.
     * @param streamRef The PDFXref to the stream or null when it's a normal page.
     */
    public MCID( int id, int pageIndex, PDFXref streamRef ) {
      this.id = id;
      this.pageIndex = pageIndex;
      this.streamRef = streamRef;
    }

    /**
     * Returns the 0-based index of the content stream.
     *
     * @return the page index.
     */
    public int getPageIndex() {
      return pageIndex;
    }

    /**
     * Returns the marked-content sequence values.
     *
     * @return the marked-content sequence values.
     */
    public int getId() {
      return id;
    }

    /**
     * Returns the references object for the stream or null if on a normal page.
     *
     * @return the object for the stream or null if on a normal page
     */
    public PDFXref getStreamRef() {
      return streamRef;
    }
  }
}
