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

/**
 * Cares about all handling and parsing of the structure tree of the pdf file.
 */
public class StructureTreeHandler {

    private static final String KEY_TYPE              = "Type";
    /**
     * The page entry holding the key into the parent tree.
     */
    private static final String KEY_STRUCT_PARENTS    = "StructParents";
    /**
     * The entry holding the key into the parent tree.
     */
    private static final String KEY_STRUCT_PARENT     = "StructParent";
    /**
     * The entry defining the class map dictionary of the structure tree root.
     */
    private static final String KEY_CLASS_MAP         = "ClassMap";
    /**
     * The entry in the StructTreeRoot from which to get a tree like structure to get the mapping between StructParent id
     * and xref of the parent.
     */
    private static final String KEY_PARENT_TREE       = "ParentTree";
    /**
     * The entry from which to get a mapping between StructParent id and xref of the parent.
     */
    private static final String KEY_MAP_NUMS          = "Nums";
    /**
     * The entry from which to get a list of associated child trees.
     */
    private static final String KEY_MAP_KIDS          = "Kids";

    /**
     * MCR entry type.
     */
    private static final String KEY_MARKED_CONTENT_REF = "MCR";
    /**
     * OBJR entry type.
     */
    private static final String KEY_OBJECT_REF       = "OBJR";
    /**
     * The key to the Kid of an object.
     */
    private static final String KEY_KIDS             = "K";

    /**
     * Fallback key into mcidMap, used by getNodeForMCID when the page's own key gives no node. It
     * matches only parent tree entries stored under -1.
     */
    private static final Integer            UNDEFINED_PAGE = Integer.valueOf(-1);

    /**
     * Table of class names to their attribute dictionaries.
     */
    private Map<String, Map<String, PDFObject>> classMap;

    /**
     * Stays null when the StructTreeRoot has no RoleMap dictionary; it is passed as is to every
     * StructureTreeNode.
     */
    private Map<String, String> roleMap;

    /**
     * Transformed table of objects referenced in the parent tree, keyed by the StructParent id and then by the index
     * of the item in the parent tree array.
     */
    private Map<Integer, Map<Integer, StructureTreeNode>> mcidMap = new HashMap<Integer, Map<Integer,StructureTreeNode>>();

    private ParserListener        listener;

    /**
     * Node of the last switch command. It is null before the first switch, so the first command
     * has an empty end path.
     */
    private StructureTreeNode recentParserNode;

    /**
     * Parent tree key of the page being parsed, set by startPage. When null, getNodeForMCID uses
     * the page index as the key.
     */
    private Integer currentParent;

    /**
     * Returns null when the catalog has no StructTreeRoot. The listener is set after construction;
     * while it is null, getSwitchCommand always returns null.
     */
    public static StructureTreeHandler buildStructureTree(PDFObject root, ParserListener listener) throws PDFParseException {
        PDFObject structTreeRoot = root.getDictRef("StructTreeRoot");
        if (structTreeRoot != null) {
            StructureTreeHandler handler = new StructureTreeHandler(structTreeRoot);
            handler.listener = listener;
            return handler;
        }
        return null;
    }

    private StructureTreeHandler(PDFObject structTreeRoot) throws PDFParseException {
        PDFObject parentTreeRef = structTreeRoot.getDictRef(KEY_PARENT_TREE);
        // Without a ParentTree the handler keeps the empty mcidMap from its initializer and null
        // class and role maps, so every MCID lookup returns null.
        if (parentTreeRef == null) {
            return;
        }

        Map<Integer, PDFObject[]> parentTree = parseTree(parentTreeRef);

        // get role-mapping
        PDFObject roleMapObj = structTreeRoot.getDictRef("RoleMap");
        if (roleMapObj != null && roleMapObj.getType() == PDFObject.DICTIONARY) {
            roleMap = new HashMap<String, String>();
            Map<String, PDFObject> dict = roleMapObj.getDictionary();
            for (Entry<String, PDFObject> e : dict.entrySet()) {
                roleMap.put(e.getKey(), e.getValue().getStringValue());
            }
        }

        PDFObject classMap = structTreeRoot.getDictRef(KEY_CLASS_MAP);
        if (classMap != null) {
            classMap = classMap.dereference();
            if (classMap.getType() == PDFObject.DICTIONARY) {
                this.classMap = new HashMap<String, Map<String, PDFObject>>();
                for (Entry<String, PDFObject> e : classMap.getDictionary().entrySet()) {
                    this.classMap.put(e.getKey(), e.getValue().getDictionary());
                }
            }
        }

        // Only indirect structure elements enter refMap, so only those can be found from parent
        // tree entries.
        Map<PDFXref, StructureTreeNode> refMap = new HashMap<PDFXref, StructureTreeNode>();
        // Must run after roleMap is filled, because every StructureTreeNode maps its type through
        // roleMap when it is constructed.
        crawlStructure(structTreeRoot, null, refMap);

        // build structure tree
        mcidMap = new HashMap<Integer, Map<Integer, StructureTreeNode>>();
        for (Entry<Integer, PDFObject[]> e : parentTree.entrySet()) {

            Map<Integer, StructureTreeNode> subMap = new HashMap<Integer, StructureTreeNode>();

            // The array position is the key. For a page array it is the MCID: [A, 5, B] with A and
            // B references gives 0 -> A and 2 -> B. A direct entry leaves a gap at its index.
            for (int i = 0; i < e.getValue().length; i++) {
                PDFObject entryObj = e.getValue()[i];
                PDFXref ref = entryObj.getRefValue();
                if (ref != null) {
                    StructureTreeNode treeNode = refMap.get(ref);

                    if (treeNode != null) {
                        subMap.put(i, treeNode);
                    } else {
                        PDFParser.LOGGER.warn("Missing referenced object " + entryObj.dereference());
                    }

                }
            }

            // Stored even when empty, so the key exists but resolves no node and the
            // UNDEFINED_PAGE fallback applies.
            mcidMap.put(e.getKey(), subMap);

        }

    }

    private Map<Integer, PDFObject[]> parseTree(PDFObject parentTree) throws PDFParseException {
        return parseTree(parentTree, new HashSet<PDFXref>());
    }

    private Map<Integer, PDFObject[]> parseTree(PDFObject parentTree, Set<PDFXref> visited) throws PDFParseException {
        PDFXref treeRef = parentTree.getRefValue();
        // Stops cycles among Kids. A reference seen again contributes nothing, even when it is
        // only shared between branches. Direct nodes are not tracked.
        if (treeRef != null && !visited.add(treeRef)) {
            PDFParser.LOGGER.warn("Recursive reference in ParentTree: " + treeRef);
            return new HashMap<Integer, PDFObject[]>();
        }
        parentTree = parentTree.dereference();
        Map<Integer, PDFObject[]> tree = new HashMap<Integer, PDFObject[]>();

        // parse KIDS
        PDFObject kids = parentTree.getDictRef(KEY_MAP_KIDS);
        if (kids != null) {
            PDFObject[] kidsArray = kids.dereference().getArray();
            for (PDFObject kid : kidsArray) {
                // simply add all children of a subtree
                Map<Integer, PDFObject[]> subTree = parseTree(kid, visited);
                // Later kids silently overwrite keys from earlier kids. Only Nums entries are
                // checked for duplicates.
                tree.putAll(subTree);
            }
        }

        // parse NUMS
        PDFObject nums = parentTree.getDictRef(KEY_MAP_NUMS);
        if (nums != null) {
            PDFObject[] numsArray = nums.dereference().getArray();
            // Nums holds key/value pairs, and a trailing unpaired element is ignored. For example,
            // [0 a 1 b 7] reads two pairs.
            for (int i = 0; i < numsArray.length / 2; i++) {
                Integer key = numsArray[i * 2].getIntValue();
                PDFObject value = numsArray[i * 2 + 1];
                if (tree.containsKey(key)) {
                    PDFParser.LOGGER.warn("Duplicate entry in ParentTree: " + key);
                }
                // A single value, such as the element for an object's StructParent, is wrapped so
                // that it is found at index 0.
                if (value.getType() == PDFObject.ARRAY) {
                    tree.put(key, value.getArray());
                } else {
                    tree.put(key, new PDFObject[] { value });
                }
            }
        }

        return tree;
    }

    /**
     * Calculate the structure elements start and end elements to switch from a parser to the other.
     * @param node The start node to switch to.
     * @return The command or null of no switch is needed.
     */
    public PDFSwitchStructureElement getSwitchCommand(StructureTreeNode node) {
        // Nodes are compared by identity. When no command is returned, recentParserNode is left
        // unchanged.
        if (node != recentParserNode && listener != null) {

            List<StructureTreeNode> endPath = getPath(recentParserNode);
            List<StructureTreeNode> startPath = getPath(node);

            int max = Math.min(endPath.size(), startPath.size());

            // Length of the shared prefix from the root. For end [root, A, B] and start [root, A,
            // C], common is 2, giving end [B] and start [C].
            int common = 0;
            while (common < max && endPath.get(common) == startPath.get(common)) {
                common++;
            }

            endPath = new ArrayList<>(endPath.subList(common, endPath.size()));
            startPath = new ArrayList<>(startPath.subList(common, startPath.size()));
            // Reversed so that open elements are ended innermost first.
            Collections.reverse(endPath);
            // Node may be null; then startPath is empty and every open element is ended.
            recentParserNode = node;

            return new PDFSwitchStructureElement(endPath, startPath);
        } else {
            return null;
        }
    }

    /**
     * Walk up the tree from the given node to the tree root and return the list of nodes.
     * @param node The node from which to start the walk.
     * @return List of nodes in a way so the root is the first element and the given node the last in the list.
     */
    private List<StructureTreeNode> getPath(StructureTreeNode node) {
        List<StructureTreeNode> path = new ArrayList<StructureTreeNode>();
        while (node != null) {
            path.add(path.size(), node);
            node = node.getParent();
        }
        Collections.reverse(path);
        return path;
    }

    /**
     * Get the structure node for a marked content id.
     * @param mcid The id of the marked content.
     * @param pageIndex The index of the page on which the BDC operator occurred.
     * @return The node corresponding to the id or null when not found.
     */
    public StructureTreeNode getNodeForMCID(int mcid, int pageIndex) {
        // The key from the page dictionary takes precedence. The page index is used only when
        // startPage found no key.
        Integer parent = currentParent!=null?currentParent:Integer.valueOf(pageIndex);
        Map<Integer, StructureTreeNode> pageMap = mcidMap.get(parent);
        StructureTreeNode result = null;
        Integer mcidObj = Integer.valueOf(mcid);
        if ( pageMap != null) {
            result = pageMap.get(mcidObj);
        }

        if (result != null) {
            return result;
        }

        // Fallback for marked content that the page's own entry does not resolve.
        pageMap = mcidMap.get(UNDEFINED_PAGE);
        return pageMap != null ? pageMap.get(mcidObj) : null;
    }

    private StructureTreeNode crawlStructure(PDFObject structTreeRoot, StructureTreeNode parent, Map<PDFXref, StructureTreeNode> refMap)
            throws PDFParseException {
        PDFObject node = structTreeRoot.dereference();
        StructureTreeNode newNode = new StructureTreeNode(node, roleMap);
        PDFXref ref = structTreeRoot.getRefValue();

        // A direct element never enters refMap and cannot be reached from the parent tree; only
        // OBJR dictionaries are expected here.
        if (ref == null) {
            PDFObject type = node.getDictRef(KEY_TYPE);
            if (type == null || !KEY_OBJECT_REF.equals(type.getStringValue())) {
                PDFParser.LOGGER.warn("Reference required for "+node);
            }
        } else {
            // An element reached again returns its first node and is not added to the second
            // parent, so each node keeps exactly one parent.
            StructureTreeNode current = refMap.get(ref);
            if (current != null) {
                // can happen if the same element is referenced in more than one place
                return current;
            }

            // Registered before the children are crawled, so a cycle back to this element ends at
            // the early return.
            refMap.put(ref, newNode);
        }

        if (parent != null) {
            parent.addChild(newNode);
        }

        // K may be an array, a single dictionary or an integer MCID. Numbers are MCIDs read by the
        // node constructor, so they raise no warning.
        PDFObject children = node.getDictRef(KEY_KIDS);
        if (children != null) {
            PDFObject deref = children.dereference();
            if (deref.getType() == PDFObject.ARRAY) {
                PDFObject[] array = deref.getArray();
                for (PDFObject childRef : array) {
                    PDFObject child = childRef.dereference();
                    if (child.getType() == PDFObject.DICTIONARY) {
                        PDFObject type = child.getDictRef(KEY_TYPE);
                        // A missing Type is treated as a structure element. MCR and OBJR
                        // dictionaries never become nodes.
                        if (type == null || "StructElem".equals(type.getStringValue())) {
                            // build the node and crawl all child elements (own structure elements)
                            crawlStructure(childRef, newNode, refMap);
                        } else {
                            String typeString = type.getStringValue();
                            // this should give us all parts which have an entry which belongs to the node
                            if (!KEY_MARKED_CONTENT_REF.equals(typeString) && !KEY_OBJECT_REF.equals(typeString)) {
                                PDFParser.LOGGER.warn("Unhandled reference: " + child);
                            }
                        }
                    } else if (child.getType() != PDFObject.NUMBER) {
                        PDFParser.LOGGER.warn("Unhandled reference: " + child);
                    }
                }
            } else if (deref.getType() == PDFObject.DICTIONARY) {
                // build the node and crawl all child elements (own structure elements)
                crawlStructure(children, newNode, refMap);
            } else if (deref.getType() != PDFObject.NUMBER) {
                PDFParser.LOGGER.warn("Unhandled reference: " + deref);
            }
        }

        return newNode;
    }

    /**
     * Reset first so that a key does not carry over from the previous page. StructParents is read
     * last and wins when both entries exist.
     */
    public void startPage(PDFObject pageObj) throws PDFParseException {
        currentParent = null;
        PDFObject structParent = pageObj.getDictRef(KEY_STRUCT_PARENT);
        if (structParent != null) {
            if (structParent.getType() == PDFObject.NUMBER) {
                currentParent = Integer.valueOf(structParent.getIntValue());
            } else {
                PDFParser.LOGGER.warn("Unexpected type for StructParent: "+structParent.dereference());
            }
        }
        PDFObject structParents = pageObj.getDictRef(KEY_STRUCT_PARENTS);
        if (structParents != null) {
            if (structParents.getType() == PDFObject.NUMBER) {
                currentParent = Integer.valueOf(structParents.getIntValue());
            } else {
                PDFParser.LOGGER.warn("Unexpected type for StructParents: "+structParents.dereference());
            }
        }
    }

}
