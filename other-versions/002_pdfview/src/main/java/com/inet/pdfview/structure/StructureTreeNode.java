package com.inet.pdfview.structure;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.error.PDFParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Single node of the structure tree which represents the content of a page
 */
public class StructureTreeNode {

  /**
   * Pairs a marked-content id with the page it belongs to. The page index is -1 when the page
   * could not be resolved.
   */
  public static class MCID {

    private int id;

    private int pageIndex;

    public MCID( int id, int pageIndex ) {
      this.id = id;
      this.pageIndex = pageIndex;
    }

    public int getPageIndex() {
      return pageIndex;
    }

    public int getId() {
      return id;
    }
  }

  private List<StructureTreeNode> children = new ArrayList<>();

  private StructureTreeNode       parent;

  private List<MCID>              mcids    = null;

  private String                  lang     = null;

  private int pageIndex = -1;

  private String type = null;

  /**
   * the structure type of the given StructureNode
   */
  @Nonnull
  private StructureType           structureType;
  private String                  actualText  = null;
  /**
   * the alternate text of the given StructureNode
   */
  private String                  alt  = null;
  /**
   * the title of the given StructureNode
   */
  private String                  title  = null;

  /**
   * Create a node from the given structure element and collect its MCIDs.
   *
   * @param content the structure element on construction
   * @param roleMap role map
   * @throws PDFParseException if the element is malformed
   */
  public StructureTreeNode( PDFObject content, Map<String, String> roleMap ) throws PDFParseException {
    // "S" takes precedence over "Type". If neither entry exists, the type stays null and is passed
    // on like that.
    PDFObject type = content.getDictRef( "S" );
    if( type != null ) {
      this.type = type.dereference().getStringValue();
    } else {
      type = content.getDictRef( "Type" );
      if( type != null ) {
        this.type = type.dereference().getStringValue();
      }
    }
    // Only one lookup is made. A custom role that maps to another custom role is not followed
    // further.
    if( roleMap != null ) {
      String standardRole = roleMap.get( this.type );
      if( standardRole != null ) {
        this.type = standardRole;
      }
    }
    this.structureType = StructureType.getType( this.type );
    PDFObject pageRef = content.getDictRef( "Pg" );
    // This must run before "K" is read, because plain-number MCIDs take the node's pageIndex. A
    // "Pg" without a "Parent" leaves the index at -1.
    if( pageRef != null && pageRef.getDictRef( "Parent" ) != null ) {
      pageIndex = getDocumentPageIndex( pageRef );
    }

    //Collect node content
    PDFObject kEntry = content.getDictRef( "K" );
    // "K" holds either a single item or an array of items. Both forms go through addPotentialMCID.
    if( kEntry != null ) {
      kEntry = kEntry.dereference();
      if( kEntry.getType() == PDFObject.ARRAY ) {
        PDFObject[] entries = kEntry.getArray();
        for( PDFObject entry : entries ) {
          addPotentialMCID( entry );
        }
      } else {
        addPotentialMCID( kEntry );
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

  private void addPotentialMCID( PDFObject source ) throws PDFParseException {
    source = source.dereference();
    // A bare number is an MCID on the node's own page.
    if( source.getType() == PDFObject.NUMBER ) {
      if( mcids == null ) {
        mcids = new ArrayList<>();
      }
      mcids.add( new MCID( source.getIntValue(), pageIndex ) );
    } else if( source.getType() == PDFObject.DICTIONARY ) {
      PDFObject sType = source.getDictRef( "Type" );
      // Only marked-content references ("MCR") are collected here. Any other dictionary is
      // skipped.
      if( sType != null && sType.getType() == PDFObject.NAME && "MCR".equals( sType.getStringValue() ) ) {
        // Check for custom page
        int customPageIndex = pageIndex;
        PDFObject pageRef = source.getDictRef( "Pg" );
        // Determine the custom page index
        if( pageRef != null ) {
          PDFObject parent = pageRef.getDictRef( "Parent" );
          if( parent != null ) {
            customPageIndex = getDocumentPageIndex( pageRef );
          }
        }
        // The list is created before the MCID entry is checked. A reference without a numeric MCID
        // therefore leaves an empty, non-null list.
        if( mcids == null ) {
          mcids = new ArrayList<>();
        }
        PDFObject mcid = source.getDictRef( "MCID" );
        if( mcid != null && mcid.getType() == PDFObject.NUMBER ) {
          mcids.add( new MCID( mcid.getIntValue(), customPageIndex ) );
        }
      }
    }
  }

  /*
   * The index of the page in the document: the pages before it among the kids of its parent, and so on up the page tree
   */
  private static int getDocumentPageIndex( PDFObject page ) throws PDFParseException {
    // Sums the pages in front of the page at every level of the tree. Each preceding kid adds its
    // "Count", or 1 if it has none. Example: second kid of node N (+1), where N follows a node
    // with Count 5 and one other kid (+5 +1), gives 7.
    int index = 0;
    for( PDFObject parent = page.getDictRef( "Parent" ); parent != null; page = parent, parent = parent.getDictRef( "Parent" ) ) {
      PDFObject[] kids = parent.getDictRef( "Kids" ).getArray();
      int i = 0;
      // Kids are matched by object identity after dereferencing. If no kid matches, the loop runs
      // to the end and -1 is returned.
      for( ; i < kids.length && kids[i].dereference() != page; i++ ) {
        PDFObject count = kids[i].getDictRef( "Count" );
        index += count != null ? count.getIntValue() : 1;
      }
      if( i == kids.length ) {
        return -1;
      }
    }
    return index;
  }

  /**
   * Sets the back link only. The child is not removed from any previous parent's list.
   */
  void addChild( StructureTreeNode child ) {
    children.add( child );
    child.parent = this;
  }

  /**
   * this is the text contained in an element with a text, if this the text is maybe distributed over more MCIDs
   * @return the text of the node
   */
  public @Nullable String getActualText() {
    return actualText;
  }

  public int getPageIndex() {
    return pageIndex;
  }

  /**
   *
   * @return the type string of the element
   */
  public String getTypeString() {
    return type;
  }

  /**
   *
   * @return the title of the element if available
   */
  public @Nullable String getTitle() {
    return title;
  }

  /**
   *
   * @return the alternate text of the element if available
   */
  public @Nullable String getAlt() {
    return alt;
  }

  /**
   * maps some structure types to the base set
   *
   * @return the structure type
   */
  public @Nonnull StructureType getType() {
    return structureType;
  }

  /**
   * the MCIDs to be selected on this node
   *
   * @return the mcids or <code>null</code> if no ids are enclosed
   */
  public List<MCID> getMCID() {
    // Returns the live internal list, or null when "K" held no MCID at all.
    return mcids;
  }

  /**
   *
   * @return the language of this or a parent node otherwise null
   */
  public @Nullable String getLanguage() {
    StructureTreeNode localParent = getParent();
    // Walks up the parent chain until a node with its own "Lang" is found.
    return lang != null ? lang : localParent != null ? localParent.getLanguage() : null;
  }

  /**
   *
   * @return the parent or null if root
   */
  public @Nullable StructureTreeNode getParent() {
    return parent;
  }

  /**
   * the list of all child structure elements
   *
   * @return the children
   */
  public List<StructureTreeNode> getChildren() {
    return children;
  }
}
