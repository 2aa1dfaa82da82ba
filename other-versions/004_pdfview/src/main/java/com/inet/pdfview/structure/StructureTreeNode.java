package com.inet.pdfview.structure;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.error.PDFParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A node of the access tree of a PDF document. This node may be either a standard node or a marked content object.
 * 
 */
public class StructureTreeNode {

  private List<StructureTreeNode> children = new ArrayList<StructureTreeNode>();

  private StructureTreeNode parent;

  private List<MCID> mcids = null;

  private String lang = null;

  private int pageIndex = -1;

  private String type = null;

  private StructureType structureType;

  private String actualText = null;

  private String alt = null;

  private String title = null;

  /**
   * Creates a StructureTreeNode.
   * 
   * @param content the dictionary from which this node should be created. all references have been resolved
   * @param roleMap role map
   * @throws PDFParseException 
   */
  public StructureTreeNode( PDFObject content, Map<String, String> roleMap ) throws PDFParseException {
    // S takes precedence over Type. For example, an MCR dictionary has no S, so its type becomes
    // "MCR".
    PDFObject type = content.getDictRef( "S" );
    if (type != null) {
      this.type = type.dereference().getStringValue();
    } else {
      type = content.getDictRef( "Type" );
      if (type != null) {
        this.type = type.dereference().getStringValue();
      }
    }

    // Applied once and not followed further, so a role mapped to another custom role stays custom.
    if (roleMap != null) {
      String standardRole = roleMap.get( this.type );
      if (standardRole != null) {
        this.type = standardRole;
      }
    }
    structureType = StructureType.getType( this.type );
    // Must come before K is parsed, because plain number MCIDs take this pageIndex. Pg is only
    // used when it has a Parent.
    PDFObject pageRef = content.getDictRef( "Pg" );
    if (pageRef != null && pageRef.getDictRef( "Parent" ) != null) {
      pageIndex = getDocumentPageIndex( pageRef );
    }

    PDFObject kEntry = content.getDictRef( "K" );
    if (kEntry != null) {
      kEntry = kEntry.dereference();
      if (kEntry.getType() == PDFObject.ARRAY) {
        PDFObject[] entries = kEntry.getArray();
        for( PDFObject entry : entries ) {
          addPotentialMCID( entry );
        }
      } else {
        addPotentialMCID( kEntry );
      }
    }
    PDFObject langObject = content.getDictRef( "Lang" );
    if (langObject != null) {
      lang = langObject.getStringValue();
    }

    PDFObject actualTextObj = content.getDictRef( "ActualText" );
    if( actualTextObj != null ) {
      actualText = actualTextObj.getStringValue();
    }
    PDFObject altTextObj = content.getDictRef(  "Alt" );
    if( altTextObj != null ) {
      alt = altTextObj.getStringValue();
    }
    PDFObject titleTextObj = content.getDictRef( "T" );
    if( titleTextObj != null ) {
      title = titleTextObj.getStringValue();
    }
 }

  /**
   * Try to add a PDF reference as an MCID (marked content ID)
   * 
   * @param source
   * @throws PDFParseException 
   */
  private void addPotentialMCID( PDFObject source ) throws PDFParseException {
    // A bare number is an MCID on this node's page. An MCR dictionary may name its own page.
    source = source.dereference();
    if (source.getType() == PDFObject.NUMBER) {
      if (mcids == null) {
        mcids = new ArrayList<MCID>();
      }
      mcids.add( new MCID( source.getIntValue(), pageIndex ) );
    } else if (source.getType() == PDFObject.DICTIONARY) {
      PDFObject sType = source.getDictRef( "Type" );
      if (sType != null && sType.getType() == PDFObject.NAME && "MCR".equals( sType.getStringValue() )) {
        int customPageIndex = pageIndex;
        PDFObject pageRef = source.getDictRef( "Pg" );
        // The MCR's own Pg overrides the node's page, but only when that page has a Parent.
        if (pageRef != null) {
          PDFObject parent = pageRef.getDictRef( "Parent" );
          if( parent != null ) {
            customPageIndex = getDocumentPageIndex( pageRef );
          }
        }

        // The list is created even when the MCID entry is missing or not a number, so getMCID can
        // return an empty list instead of null.
        if (mcids == null) {
          mcids = new ArrayList<MCID>();
        }
        PDFObject mcid = source.getDictRef( "MCID" );
        if (mcid != null && mcid.getType() == PDFObject.NUMBER) {
          mcids.add( new MCID( mcid.getIntValue(), customPageIndex ) );
        }
      }
    }
  }

  /**
   * The index of the page in the document: the pages before it among the kids of its parent, and so on up the page tree.
   * 
   * @param page the page object
   * @return the index, -1 if the page is not among the kids of its parent
   * @throws PDFParseException 
   */
  private static int getDocumentPageIndex( PDFObject page ) throws PDFParseException {
    int index = 0;
    // Walks up the page tree and adds the pages that precede each level's kid. Subtrees count by
    // their Count, leaves count as 1. For example, with root kids [Pages(Count 3), X], X gets
    // index 3.
    for( PDFObject parent = page.getDictRef( "Parent" ); parent != null; page = parent, parent = parent.getDictRef( "Parent" ) ) {
      PDFObject[] kids = parent.getDictRef( "Kids" ).getArray();
      int i = 0;
      // Kids are compared by identity with the dereferenced object one level below.
      for( ; i < kids.length && kids[i].dereference() != page; i++ ) {
        PDFObject count = kids[i].getDictRef( "Count" );
        index += count != null ? count.getIntValue() : 1;
      }
      // The page was not found among its parent's kids, so no index can be formed.
      if (i == kids.length) {
        return -1;
      }
    }
    return index;
  }

  /**
   * This sets the back link used by getPath and getLanguage. The handler's refMap keeps a node
   * from being added twice.
   */
  void addChild( StructureTreeNode child ) {
    children.add( child );
    child.parent = this;
  }

  /**
   * An optional replacement of the text of this node
   * @return the text or null
   */
  @Nullable
  public String getActualText() {
    return actualText;
  }

  /**
   * Get the page index.
   * 
   * @return the page index or -1 if no page is defined
   */
  public int getPageIndex() {
    return pageIndex;
  }

  /**
   * Get the string representation of the type of this node.
   * 
   * @return string representation of the type
   */
  public String getTypeString() {
    return type;
  }

  /**
   * A title for the text of the node
   * 
   * @return the title or null
   */
  @Nullable
  public String getTitle() {
    return title;
  }

  /**
   * Gets the alternative text.
   *
   * @return the alternative which is a description of the node.
   */
  @Nullable
  public String getAlt() {
    return alt;
  }

  /**
   * Get the enum of the type of this node
   * 
   * @return the enum. This value will not be null.
   */
  @Nonnull
  public StructureType getType() {
    return structureType;
  }

  /**
   * Returns a list of the marked content IDs of this node
   * 
   * @return list of IDs
   */
  public List<MCID> getMCID() {
    return mcids;
  }

  /**
   * Get the language as BCP 47 <br>
   * (see https://www.w3.org/International/articles/language-tags/
   * and https://tools.ietf.org/html/bcp47)
   * 
   * @return the language. Return null if language is not defined
   */
  @Nullable
  public String getLanguage() {
    // Lang is inherited, so the nearest ancestor that defines it decides the result.
    return lang != null ? lang : (getParent() != null ? getParent().getLanguage() : null);
  }

  /**
   * Get the parent node
   * 
   * @return the parent node. Return null if no parent is available
   */
  @Nullable
  public StructureTreeNode getParent() {
    return parent;
  }

  /**
   * Get a list of the children nodes.
   * 
   * @return the list
   */
  public List<StructureTreeNode> getChildren() {
    return children;
  }

  /**
   * A Marked Content Identifier. This is the connection between the marked content block on a page contained in the
   * PDF file and the StructureTreeNode. A valid ID contains the Id of the marked content block and the page on which the
   * block is located.
   * 
   */
  public static class MCID {

    private int id;

    private int pageIndex;

    /**
     * Create a new ID object
     * 
     * @param id the ID
     * @param pageIndex the page index
     */
    public MCID( int id, int pageIndex ) {
      this.id = id;
      this.pageIndex = pageIndex;
    }

    /**
     * Get the page index
     * 
     * @return the index
     */
    public int getPageIndex() {
      return pageIndex;
    }

    /**
     * Get the id
     * 
     * @return the id
     */
    public int getId() {
      return id;
    }

  }

}
