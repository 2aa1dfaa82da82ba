/*
 * Builds a tree of structure nodes from a document's StructTreeRoot and resolves marked content
 * IDs on a page to the node that owns them. The constructor reads the RoleMap and ClassMap first.
 * It then crawls the element hierarchy, indexing each node by its object reference. Finally it
 * turns the flattened ParentTree into a map from parent key and MCID to node. During rendering,
 * startPage selects the page's parent key, getNodeForMCID looks a node up under that key, and
 * getSwitchCommand compares it with the last node handed out to tell which elements to close and
 * which to open.
 */
package com.inet.pdfview.structure;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.PDFParser;
import com.inet.pdfview.PDFXref;
import com.inet.pdfview.ParserListener;
import com.inet.pdfview.command.PDFSwitchStructureElement;
import com.inet.pdfview.error.PDFParseException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Helper class to handle PDF structure tree.
 */
public class StructureTreeHandler {

  private static final String KEY_TYPE          = "Type";
  private static final String KEY_STRUCT_PARENTS= "StructParents";
  private static final String KEY_STRUCT_PARENT = "StructParent";
  private static final String KEY_CLASS_MAP    = "ClassMap";
  private static final String KEY_PARENT_TREE  = "ParentTree";
  private static final String KEY_MAP_NUMS     = "Nums";
  private static final String KEY_MAP_KIDS     = "Kids";

  private static final String KEY_MARKED_CONTENT_REF = "MCR";
  private static final String KEY_OBJECT_REF         = "OBJR";
  private static final String KEY_KIDS               = "K";
  /**
   * Parent tree key that getNodeForMCID searches when the current key yields no node.
   */
  private static final Integer UNDEFINED_PAGE        = -1;

  private Map<String, Map<String, PDFObject>>    classMap;
  /**
   * Maps custom role names to standard ones; it is passed to every StructureTreeNode, so it must
   * be filled before crawlStructure runs.
   */
  private Map<String, String>                    roleMap;
  /*
   * Outer key is the page index, inner key the MCID enclosed on this index
   */
  private Map<Integer, Map<Integer, StructureTreeNode>> mcidMap        = new HashMap<>();
  /**
   * Set only by buildStructureTree; while it is null, getSwitchCommand always returns null.
   */
  private ParserListener                         listener;

  /**
   * Node from the last returned switch command; it starts as null, so the first switch closes
   * nothing.
   */
  private StructureTreeNode recentParserNode;
  /**
   * Parent tree key of the current page, set by startPage; when it is null, lookups use the page
   * index instead.
   */
  private Integer                                currentParent;

  /**
   * Build the tree of structure elements on each page.
   *
   * @param root the root reference of the document
   * @param listener the PDF parser Listener
   * @return the structure tree handler
   * @throws PDFParseException if parsing fails
   */
  public static StructureTreeHandler buildStructureTree( PDFObject root, ParserListener listener ) throws PDFParseException {
    // Returns null when the document has no structure tree, so callers must check the result.
    PDFObject structTreeRoot = root.getDictRef( StructureType.StructTreeRoot.name() );
    if( structTreeRoot != null ) {
      StructureTreeHandler handler = new StructureTreeHandler( structTreeRoot );
      handler.listener = listener;
      return handler;
    }
    return null;
  }

  private StructureTreeHandler( PDFObject structTreeRoot ) throws PDFParseException {
    PDFObject parentTreeRef = structTreeRoot.getDictRef( KEY_PARENT_TREE );
    if( parentTreeRef == null ) {
      // Without a ParentTree, mcidMap keeps its empty initial map and roleMap stays null, so every
      // MCID lookup returns null.
      return;
    }
    Map<Integer, PDFXref[]> parentTree = parseTree( parentTreeRef );
    PDFObject roleMapObj = structTreeRoot.getDictRef( "RoleMap" );
    if( roleMapObj != null && roleMapObj.getType() == PDFObject.DICTIONARY ) {
      roleMap = new HashMap<>();
      Map<String, PDFObject> dict = roleMapObj.getDictionary();
      for( Entry<String, PDFObject> e : dict.entrySet() ) {
        roleMap.put( e.getKey(), e.getValue().getStringValue() );
      }
    }
    PDFObject clazzMap = structTreeRoot.getDictRef( KEY_CLASS_MAP );
    if( clazzMap != null ) {
      clazzMap = clazzMap.dereference();
      if( clazzMap.getType() == PDFObject.DICTIONARY ) {
        classMap = new HashMap<>();
        for( Entry<String, PDFObject> e : clazzMap.getDictionary().entrySet() ) {
          classMap.put( e.getKey(), e.getValue().getDictionary() );
        }
      }
    }
    Map<PDFXref, StructureTreeNode> refMap = new HashMap<>();
    // Runs after the RoleMap is read because each node resolves its role while it is being
    // constructed.
    crawlStructure( structTreeRoot, null, refMap );

    mcidMap = new HashMap<>();
    //collect all StructureTreeNodes
    for( Entry<Integer, PDFXref[]> e : parentTree.entrySet() ) {
      Map<Integer, StructureTreeNode> subMap = new HashMap<>();
      for( int i = 0; i < e.getValue().length; i++ ) {
        PDFXref ref = e.getValue()[i];
        if( ref != null ) {
          StructureTreeNode treeNode = refMap.get( ref );
          if( treeNode != null ) {
            subMap.put( i, treeNode );
          } else {
            PDFParser.LOGGER.warn( "Missing referenced object " + ref );
          }
        }
      }
      mcidMap.put( e.getKey(), subMap );
    }
  }

  private @Nonnull Map<Integer, PDFXref[]> parseTree( PDFObject parentTree ) throws PDFParseException {
    return parseTree( parentTree, new HashSet<>() );
  }

  /**
   * Flattens a number tree by merging all Kids first and then this node's Nums, so a duplicate key
   * in Nums overwrites the value taken from a kid.
   */
  private @Nonnull Map<Integer, PDFXref[]> parseTree( PDFObject parentTree, Set<PDFXref> visited ) throws PDFParseException {
    PDFXref treeRef = parentTree.getRefValue();
    // Only indirect objects carry a reference, so cycles are detected only through references;
    // direct objects are never recorded in the visited set.
    if( treeRef != null && !visited.add( treeRef ) ) {
      PDFParser.LOGGER.warn( "Recursive reference in ParentTree: " + treeRef );
      return new HashMap<>();
    }
    parentTree = parentTree.dereference();
    Map<Integer, PDFXref[]> tree = new HashMap<>();
    PDFObject kids = parentTree.getDictRef( KEY_MAP_KIDS );
    if( kids != null ) {
      PDFObject[] kidsArray = kids.dereference().getArray();
      for( PDFObject kid : kidsArray ) {
        Map<Integer, PDFXref[]> subTree = parseTree( kid, visited );
        tree.putAll( subTree );
      }
    }
    PDFObject nums = parentTree.getDictRef( KEY_MAP_NUMS );
    if( nums != null ) {
      PDFObject[] numsArray = nums.dereference().getArray();
      // Nums holds key/value pairs, so [0 a 1 b] gives two pairs; an odd trailing element is
      // ignored.
      for( int i = 0; i < numsArray.length / 2; i++ ) {
        Integer key = numsArray[i * 2].getIntValue();
        PDFObject value = numsArray[i * 2 + 1];
        if( tree.containsKey( key ) ) {
          PDFParser.LOGGER.warn( "Duplicate entry in ParentTree: " + key );
        }
        // An array value lists nodes by MCID, while any other value is wrapped as a one-element
        // array and is found under MCID 0.
        if( value.getType() == PDFObject.ARRAY ) {
          PDFObject[] objectArray = value.getArray();
          PDFXref[] xrefs = new PDFXref[objectArray.length];
          for( int j = 0; j < xrefs.length; j++ ) {
            xrefs[j] = objectArray[j].getRefValue();
          }
          tree.put( key, xrefs );
        } else {
          tree.put( key, new PDFXref[]{ value.getRefValue() } );
        }
      }
    }
    return tree;
  }

  /**
   * Both paths run from the root, and their shared prefix is cut off. For example, a previous path
   * R,A,B and a new path R,A,C,D share two nodes, so the end path is [B], reversed to close
   * innermost first, and the start path is [C,D]. recentParserNode changes only when a command is
   * returned.
   */
  public PDFSwitchStructureElement getSwitchCommand( @Nonnull StructureTreeNode node ) {
    if( node != recentParserNode && listener != null ) {
      List<StructureTreeNode> endPath = getPath( recentParserNode );
      List<StructureTreeNode> startPath = getPath( node );
      int max = Math.min( endPath.size(), startPath.size() );
      int common = 0;
      while( common < max && endPath.get( common ) == startPath.get( common ) ) {
        common++;
      }
      endPath = new ArrayList<>( endPath.subList( common, endPath.size() ) );
      startPath = new ArrayList<>( startPath.subList( common, startPath.size() ) );
      Collections.reverse( endPath );
      this.recentParserNode = node;
      return new PDFSwitchStructureElement( node, endPath, startPath );
    }
    return null;
  }

  /**
   * Collects the nodes from the given one up through its parents and reverses them so the root
   * comes first; a null node gives an empty list.
   */
  private List<StructureTreeNode> getPath( StructureTreeNode node ) {
    List<StructureTreeNode> path = new ArrayList<>();
    while( node != null ) {
      path.add( path.size(), node );
      node = node.getParent();
    }
    Collections.reverse( path );
    return path;
  }

  public StructureTreeNode getNodeForMCID( int mcid, int pageIndex ) {
    // The key from the page's StructParents takes precedence over the page index.
    Integer parent = currentParent != null ? currentParent : pageIndex;
    //get the map for the current page
    // pageindex is not viable when some pages may have to tree roots
    // but it can be a parameter for the mcid of the page where a possible n parent exists
    Map<Integer, StructureTreeNode> pageMap = mcidMap.get( parent );
    // get the node for the mcid
    StructureTreeNode result = null;
    Integer mcidObj = Integer.valueOf( mcid );
    if( pageMap != null ) {
      result = pageMap.get( mcidObj );
    }
    if( result != null ) {
      return result;
    }
    //check the undefined pages
    pageMap = mcidMap.get( UNDEFINED_PAGE );
    // Entries stored under key -1 serve as a fallback for any page.
    return pageMap != null ? pageMap.get( mcidObj ) : null;
  }

  /*
   * Creates the node for the given structure element, registers it by its reference
   * and crawls its structure element kids recursively
   */
  private StructureTreeNode crawlStructure( PDFObject structTreeRoot, StructureTreeNode parent, Map<PDFXref, StructureTreeNode> refMap )
      throws PDFParseException {
    // Builds one node per element, registers it by reference and attaches it under the given
    // parent before descending into its kids.
    PDFObject node = structTreeRoot.dereference();
    StructureTreeNode newNode = new StructureTreeNode( node, roleMap );
    //Add reference
    PDFXref ref = structTreeRoot.getRefValue();
    // Elements without a reference are never added to refMap, so the ParentTree cannot resolve
    // them; the warning is skipped for OBJR dictionaries.
    if( ref == null ) {
      PDFObject type = node.getDictRef( "Type" );
      if( type == null || !KEY_OBJECT_REF.equals( type.getStringValue() ) ) {
        PDFParser.LOGGER.warn( "Reference required for " + node );
      }
    } else {
      // An element reached a second time returns the existing node without being added to this
      // parent again, so it keeps the parent that reached it first.
      StructureTreeNode current = refMap.get( ref );
      if( current != null ) {
        //references may be contained in several K arrays or dictionaries
        return current;
      }
      refMap.put( ref, newNode );
    }

    if( parent != null ) {
      parent.addChild( newNode );
    }

    // Parse kids
    PDFObject children = node.getDictRef( KEY_KIDS );
    if( children != null ) {
      PDFObject deref = children.dereference();
      if( deref.getType() == PDFObject.ARRAY ) {
        PDFObject[] array = deref.getArray();
        for( PDFObject childRef : array ) {
          PDFObject child = childRef.dereference();
          if( child.getType() == PDFObject.DICTIONARY ) {
            PDFObject type = child.getDictRef( KEY_TYPE );
            // A dictionary with no Type counts as a structure element. Passing childRef instead of
            // the dereferenced child keeps the reference needed for registration.
            if( type == null || "StructElem".equals( type.getStringValue() ) ) {
              // Retrieve the actual object
              crawlStructure( childRef, newNode, refMap );
            } else {
              String typeString = type.getStringValue();
              // MCR and OBJR kids are content references rather than elements, so they are skipped
              // without a warning.
              if( !KEY_MARKED_CONTENT_REF.equals( typeString ) && !KEY_OBJECT_REF.equals( typeString ) ) {
                // Ignore any other object
                PDFParser.LOGGER.warn( "Unhandled reference: " + child );
              }
            }
          } else if( child.getType() != PDFObject.NUMBER ) {
            // Numeric kids are MCIDs collected by the StructureTreeNode constructor, so only other
            // kinds are reported.
            PDFParser.LOGGER.warn( "Unhandled reference: " + child );
          }
        }
      } else if( deref.getType() == PDFObject.DICTIONARY ) {
        // DICT is a StructElem
        crawlStructure( children, newNode, refMap );
      } else if( deref.getType() != PDFObject.NUMBER ) {
        PDFParser.LOGGER.warn( "Unhandled reference: " + deref );
      }
    }
    return newNode;
  }

  public void startPage( PDFObject pageObj ) throws PDFParseException {
    // Reset on every page so that a key from the previous page does not carry over.
    currentParent = null;
    PDFObject structParent = pageObj.getDictRef( KEY_STRUCT_PARENT );
    if( structParent != null ) {
      if( structParent.getType() == PDFObject.NUMBER ) {
        currentParent = structParent.getIntValue();
      } else {
        PDFParser.LOGGER.warn( "Unexpected type for " + KEY_STRUCT_PARENT + ": " + structParent.dereference() );
      }
    }
    PDFObject structParents = pageObj.getDictRef( KEY_STRUCT_PARENTS );
    if( structParents != null ) {
      if( structParents.getType() == PDFObject.NUMBER ) {
        // Read after StructParent, so when both are numbers StructParents wins.
        currentParent = structParents.getIntValue();
      } else {
        // A value that is not a direct number, such as an indirect reference, is logged and
        // ignored, leaving currentParent unchanged.
        PDFParser.LOGGER.warn( "Unexpected type for " + KEY_STRUCT_PARENTS + ": " + structParents.dereference() );
      }
    }
  }
}
