/*
 * Reads a PDF structure tree into linked StructureTreeNode objects plus an index from parent-tree
 * key and marked-content ID to node, then answers lookups while pages are parsed. The factory runs
 * the private constructor, which flattens the ParentTree number tree with parseTree, crawls the
 * element hierarchy with crawlStructure into a map keyed by object reference, and joins the two
 * into mcidMap. During parsing, startPage sets currentParent from the page dictionary, and
 * getNodeForMCID resolves a marked-content ID against it. getSwitchCommand turns each change of
 * current node into a command listing the nodes to leave and to enter, keeping the last node in
 * recentParserNode between calls.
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
import java.util.Set;

/**
 * This class provides the access tree of a PDF file.
 */
public class StructureTreeHandler {

  private static final String KEY_TYPE = "Type";

  private static final String KEY_STRUCT_PARENTS = "StructParents";

  private static final String KEY_STRUCT_PARENT = "StructParent";

  private static final String KEY_CLASS_MAP = "ClassMap";

  private static final String KEY_PARENT_TREE = "ParentTree";

  private static final String KEY_MAP_NUMS = "Nums";

  private static final String KEY_MAP_KIDS = "Kids";

  private static final String KEY_MARKED_CONTENT_REF = "MCR";

  private static final String KEY_OBJECT_REF = "OBJR";

  private static final String KEY_KIDS = "K";

  /**
   * Key of the mcidMap entry that getNodeForMCID tries when the page's own entry has no match; it
   * holds data only if the ParentTree has a Nums key of -1.
   */
  private static final Integer UNDEFINED_PAGE = -1;

  private Map<String, Map<String, PDFObject>> classMap;

  private Map<String, String> roleMap;

  /**
   * Starts empty so that a handler whose constructor stops early for lack of a ParentTree returns
   * null from every lookup instead of failing.
   */
  private Map<Integer, Map<Integer, StructureTreeNode>> mcidMap = new HashMap<Integer, Map<Integer, StructureTreeNode>>();

  private ParserListener listener;

  /**
   * Last node passed to getSwitchCommand; it starts as null, so the first command has an empty
   * list of nodes to leave.
   */
  private StructureTreeNode recentParserNode;

  /**
   * Set by startPage; when null, getNodeForMCID uses the page index as the parent-tree key.
   */
  private Integer currentParent;

  /**
   * Factory method to create a StructureTreeHandler
   * @param root the PDFObject of the root PDFDoc. It may actually be the parent of the direct PDF root dictionary
   * @param listener the listener that will get the PDFSwitchStructureElement commands
   * @return the handler. null if no access tree is present in the doc
   * @throws PDFParseException
   */
  public static StructureTreeHandler buildStructureTree( PDFObject root, ParserListener listener )
      throws PDFParseException {
    PDFObject structTreeRoot = root.getDictRef( "StructTreeRoot" );
    if (structTreeRoot != null) {
      StructureTreeHandler handler = new StructureTreeHandler( structTreeRoot );
      // The listener is set after construction, so getSwitchCommand returns null for handlers that
      // were built without one.
      handler.listener = listener;
      return handler;
    }
    return null;
  }

  /**
   * Build the map of objects that are used to build the node tree.
   * 
   * @param structTreeRoot
   * @throws PDFParseException
   */
  private StructureTreeHandler( PDFObject structTreeRoot ) throws PDFParseException {
    PDFObject parentTreeRef = structTreeRoot.getDictRef( KEY_PARENT_TREE );
    if (parentTreeRef == null) {
      // With no ParentTree, roleMap and classMap stay null and mcidMap stays empty.
      return;
    }

    Map<Integer, PDFXref[]> parentTree = parseTree( parentTreeRef );

    PDFObject roleMapObj = structTreeRoot.getDictRef( "RoleMap" );
    if (roleMapObj != null && roleMapObj.getType() == PDFObject.DICTIONARY) {
      roleMap = new HashMap<String, String>();
      Map<String, PDFObject> dict = roleMapObj.getDictionary();
      for( Map.Entry<String, PDFObject> e : dict.entrySet() ) {
        // Maps custom structure type names to standard ones; each StructureTreeNode constructor
        // replaces its type with the value found here.
        roleMap.put( e.getKey(), e.getValue().getStringValue() );
      }
    }
    PDFObject classMap = structTreeRoot.getDictRef( KEY_CLASS_MAP );
    if (classMap != null) {
      classMap = classMap.dereference();
      if (classMap.getType() == PDFObject.DICTIONARY) {
        this.classMap = new HashMap<String, Map<String, PDFObject>>();
        for( Map.Entry<String, PDFObject> e : classMap.getDictionary().entrySet() ) {
          this.classMap.put( e.getKey(), e.getValue().getDictionary() );
        }
      }
    }

    Map<PDFXref, StructureTreeNode> refMap = new HashMap<PDFXref, StructureTreeNode>();
    // Runs only after roleMap is filled, because every StructureTreeNode built during the crawl
    // reads roleMap in its constructor.
    crawlStructure( structTreeRoot, null, refMap );

    mcidMap = new HashMap<Integer, Map<Integer, StructureTreeNode>>();
    // The position in each parent-tree array is the marked-content ID, so key 3 holding [A, null,
    // B] becomes the sub-map {0: A, 2: B}; null entries and references unknown to the crawl leave
    // gaps.
    for( Map.Entry<Integer, PDFXref[]> e : parentTree.entrySet() ) {
      Map<Integer, StructureTreeNode> subMap = new HashMap<Integer, StructureTreeNode>();
      for( int i = 0; i < e.getValue().length; i++ ) {
        PDFXref ref = e.getValue()[i];
        if (ref != null) {
          StructureTreeNode treeNode = refMap.get( ref );
          if (treeNode != null) {
            subMap.put( i, treeNode );
          } else {
            PDFParser.LOGGER.warn( "Missing referenced object " + ref );
          }
        }
      }
      mcidMap.put( e.getKey(), subMap );
    }
  }

  private Map<Integer, PDFXref[]> parseTree( PDFObject parentTree ) throws PDFParseException {
    return parseTree( parentTree, new HashSet<PDFXref>() );
  }

  private Map<Integer, PDFXref[]> parseTree( PDFObject parentTree, Set<PDFXref> visited ) throws PDFParseException {
    Map<Integer, PDFXref[]> tree = new HashMap<Integer, PDFXref[]>();
    PDFXref treeRef = parentTree.getRefValue();
    // The visited set stops endless recursion on cyclic Kids; direct objects have no reference and
    // are not tracked.
    if (treeRef != null && !visited.add( treeRef )) {
      PDFParser.LOGGER.warn( "Repeated node in ParentTree: " + treeRef );
      return tree;
    }
    parentTree = parentTree.dereference();
    PDFObject kids = parentTree.getDictRef( KEY_MAP_KIDS );
    if (kids != null) {
      PDFObject[] kidsArray = kids.dereference().getArray();
      for( PDFObject kid : kidsArray ) {
        Map<Integer, PDFXref[]> subTree = parseTree( kid, visited );
        // Kids are merged in order, so a key in a later kid overwrites an earlier one.
        tree.putAll( subTree );
      }
    }
    PDFObject nums = parentTree.getDictRef( KEY_MAP_NUMS );
    if (nums != null) {
      PDFObject[] numsArray = nums.dereference().getArray();
      // Nums holds key/value pairs; a trailing unpaired element is ignored, so a length of 5
      // yields 2 pairs.
      for( int i = 0; i < numsArray.length / 2; i++ ) {
        Integer key = numsArray[i * 2].getIntValue();
        PDFObject value = numsArray[i * 2 + 1];
        // A duplicate key is only logged; the put below still replaces the earlier value.
        if (tree.containsKey( key )) {
          PDFParser.LOGGER.warn( "Duplicate entry in ParentTree: " + key );
        }
        if (value.getType() == PDFObject.ARRAY) {
          PDFObject[] objectArray = value.getArray();
          PDFXref[] xrefs = new PDFXref[objectArray.length];
          for( int j = 0; j < xrefs.length; j++ ) {
            xrefs[j] = objectArray[j].getRefValue();
          }
          tree.put( key, xrefs );
        } else {
          // A single reference is wrapped as a one-element array, so it is found under
          // marked-content ID 0; a direct value yields a null entry that the constructor skips.
          tree.put( key, new PDFXref[] { value.getRefValue() } );
        }
      }
    }
    return tree;
  }

  /**
   * Get the PDFSwitchStructureElement command for the listener (see ParserListener). null is
   * returned if no PDFSwitchStructureElement command must be generated or if no listener is registered
   * 
   * @param node the new current node
   * @return the PDFSwitchStructureElement command
   */
  public PDFSwitchStructureElement getSwitchCommand( StructureTreeNode node ) {
    // Nodes are compared by identity; asking for the current node again produces no command.
    if (node != recentParserNode && listener != null) {
      List<StructureTreeNode> endPath = getPath( recentParserNode );
      List<StructureTreeNode> startPath = getPath( node );
      int common = 0;
      int max = Math.min( endPath.size(), startPath.size() );
      // Counts the shared prefix of the two root-first paths: from [R, A, B, D] to [R, C] the
      // common length is 1, so the nodes left are [D, B, A] after reversal, deepest first, and the
      // node entered is [C].
      while( common < max && endPath.get( common ) == startPath.get( common ) ) {
        common++;
      }
      // subList returns views of the path lists, so they are copied into separate lists before one
      // is reversed and both go into the command.
      endPath = new ArrayList<>( endPath.subList( common, endPath.size() ) );
      startPath = new ArrayList<>( startPath.subList( common, startPath.size() ) );
      Collections.reverse( endPath );
      // Updated before returning so the next call measures its change from this node.
      recentParserNode = node;
      return new PDFSwitchStructureElement( node, endPath, startPath );
    }
    return null;
  }

  private List<StructureTreeNode> getPath( StructureTreeNode node ) {
    List<StructureTreeNode> path = new ArrayList<StructureTreeNode>();
    while( node != null ) {
      // Collected from the node up to the root and then reversed, so index 0 is the root; a null
      // node gives an empty path.
      path.add( path.size(), node );
      node = node.getParent();
    }
    Collections.reverse( path );
    return path;
  }

  /**
   * Get the node of the access tree for a marked content ID and the page
   * 
   * @param mcid the ID
   * @param pageIndex the page index
   * @return the node. Return null if the node could not be detected
   */
  public StructureTreeNode getNodeForMCID( int mcid, int pageIndex ) {
    // A parent-tree key from the page dictionary takes precedence over the page index.
    Integer parent = currentParent != null ? currentParent : pageIndex;
    Map<Integer, StructureTreeNode> pageMap = mcidMap.get( parent );
    StructureTreeNode result = null;
    Integer mcidObj = mcid;
    if (pageMap != null) {
      result = pageMap.get( mcidObj );
    }
    if (result != null) {
      return result;
    }
    // Tried only when the page's own entry has no node for this ID.
    pageMap = mcidMap.get( UNDEFINED_PAGE );
    if (pageMap != null) {
      return pageMap.get( mcidObj );
    }
    return null;
  }

  private StructureTreeNode crawlStructure( PDFObject structTreeRoot, StructureTreeNode parent,
                                            Map<PDFXref, StructureTreeNode> refMap )
      throws PDFParseException {
    PDFObject node = structTreeRoot.dereference();
    // The node is built before the duplicate check and dropped if the reference was already
    // crawled.
    StructureTreeNode newNode = new StructureTreeNode( node, roleMap );
    PDFXref ref = structTreeRoot.getRefValue();
    if (ref == null) {
      PDFObject type = node.getDictRef( KEY_TYPE );
      if (type == null || !KEY_OBJECT_REF.equals( type.getStringValue() )) {
        PDFParser.LOGGER.warn( "Reference required for " + node );
      }
    } else {
      StructureTreeNode current = refMap.get( ref );
      // A reference reached twice returns its first node and is not attached a second time, which
      // also ends cycles in the element tree.
      if (current != null) {
        return current;
      }
      // Only referenced elements enter refMap; a direct dictionary cannot be found from the
      // ParentTree, and a warning is logged unless it is an OBJR.
      refMap.put( ref, newNode );
    }
    if (parent != null) {
      parent.addChild( newNode );
    }
    PDFObject children = node.getDictRef( KEY_KIDS );
    if (children != null) {
      PDFObject deref = children.dereference();
      if (deref.getType() == PDFObject.ARRAY) {
        PDFObject[] array = deref.getArray();
        for( PDFObject childRef : array ) {
          PDFObject child = childRef.dereference();
          if (child.getType() == PDFObject.DICTIONARY) {
            PDFObject type = child.getDictRef( KEY_TYPE );
            // Only untyped or StructElem kids become child nodes; MCR and OBJR dictionaries and
            // integer kids are skipped, since the node constructor reads MCR and integer entries
            // as marked-content IDs.
            if (type == null || "StructElem".equals( type.getStringValue() )) {
              crawlStructure( childRef, newNode, refMap );
            } else {
              String typeString = type.getStringValue();
              if (!KEY_MARKED_CONTENT_REF.equals( typeString ) && !KEY_OBJECT_REF.equals( typeString )) {
                PDFParser.LOGGER.warn( "Unhandled reference: " + child );
              }
            }
          } else if (child.getType() != PDFObject.NUMBER) {
            PDFParser.LOGGER.warn( "Unhandled reference: " + child );
          }
        }
      } else if (deref.getType() == PDFObject.DICTIONARY) {
        // A single dictionary in K is crawled without the Type check applied to array members.
        crawlStructure( children, newNode, refMap );
      } else if (deref.getType() != PDFObject.NUMBER) {
        PDFParser.LOGGER.warn( "Unhandled reference: " + deref );
      }
    }
    return newNode;
  }

  /**
   * Set the page the parser is on.
   * 
   * @param pageObj the PDF object of the page
   * @throws PDFParseException
   */
  public void startPage( PDFObject pageObj ) throws PDFParseException {
    // Cleared first so that a page without either entry does not inherit the previous page's key.
    currentParent = null;
    PDFObject structParent = pageObj.getDictRef( KEY_STRUCT_PARENT );
    if (structParent != null) {
      if (structParent.getType() == PDFObject.NUMBER) {
        currentParent = structParent.getIntValue();
      } else {
        PDFParser.LOGGER.warn( "Unexpected type for " + KEY_STRUCT_PARENT + ": " + structParent.dereference() );
      }
    }
    // Read after StructParent, so when both entries are numbers, StructParents wins.
    PDFObject structParents = pageObj.getDictRef( KEY_STRUCT_PARENTS );
    if (structParents != null) {
      if (structParents.getType() == PDFObject.NUMBER) {
        currentParent = structParents.getIntValue();
      } else {
        PDFParser.LOGGER.warn( "Unexpected type for " + KEY_STRUCT_PARENTS + ": " + structParents.dereference() );
      }
    }
  }
}
