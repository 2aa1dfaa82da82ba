/*
 * Builds an in-memory structure tree from the catalog's StructTreeRoot and uses it while page
 * content is parsed to find the structure node for each marked-content id. It also reports, as
 * PDFSwitchStructureElement commands, which structure elements end and start when the current node
 * changes. The constructor fills the document-wide lookups once: the parent tree keyed map, the
 * per-stream MCID map and the page index map. Per page, callers run startPage, then
 * pushContentContext and popContentContext around nested content streams, and call getNodeForMCID
 * before getSwitchCommand. The last two share per-page state: the recent node, a content version
 * counter and the set of already reported nodes, all reset by startPage.
 */
package com.inet.pdfview.structure;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.PDFParser;
import com.inet.pdfview.PDFXref;
import com.inet.pdfview.ParserListener;
import com.inet.pdfview.command.PDFSwitchStructureElement;
import com.inet.pdfview.error.PDFParseException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Parse and evaluate structure information and generate
 * {@link PDFSwitchStructureElement}
 * references if needed.
 *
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

    private static final String KEY_PAGES = "Pages";

    private static final String KEY_PAGE = "Page";

    /**
     * Sentinel page index -1 for a node with no known page; also used as a last-resort key into
     * mcidMap in getNodeForMCID. It is boxed, so comparisons with int values unbox it.
     */
    private static final Integer UNDEFINED_PAGE = -1;

    /**
     * Result of mergePageIndex when a subtree touches two different known pages;
     * getUniqueKnownPage stops walking as soon as it sees it.
     */
    private static final int MIXED_PAGE = -2;

    /**
     * Class name to parsed attribute objects; stays null when the ClassMap is absent or not a
     * dictionary, and getClassAttributes then answers with an empty list.
     */
    private Map<String, List<StructureAttributeObject>> classMap = null;

    /**
     * Custom structure type name to the string value it maps to; null without a RoleMap
     * dictionary. It is handed to every StructureTreeNode constructor, so it must be filled before
     * crawlStructure runs.
     */
    private Map<String, String> roleMap;

    /**
     * The MCID map, which maps the parent tree keys to the StructTreeNode
     * objects accessible via the MCID id.
     * In order to get the values you need to call the
     * {@link #getNodeForMCID(int, int)}
     * function.
     */
    private Map<Integer, Map<Integer, StructureTreeNode>> mcidMap = new HashMap<Integer, Map<Integer, StructureTreeNode>>();

    /**
     * Stream-owned MCIDs keyed by the referenced PDF stream. These are resolved
     * before page-level parent tree keys because MCIDs are only local to the
     * content stream where they are referenced.
     */
    private Map<PDFXref, Map<Integer, StructureTreeNode>> streamMcidMap = new HashMap<PDFXref, Map<Integer, StructureTreeNode>>();

    /**
     * Map page objects to their document page indices according to the document
     * page tree.
     */
    @Nonnull
    private Map<PDFXref, Integer> pageIndexMap = Collections.emptyMap();

    /**
     * The parser listener; switch commands are only generated if it is set.
     */
    private ParserListener listener;

    /** The last node of the path, which was returned by the switch command. */
    private StructureTreeNode recentParserNode;

    /** Preserve the semantic child order while parsing structure references. */
    private int nextSemanticOrder;

    /**
     * Change version for nodes in the structure tree. This is used to avoid
     * exporting subtrees without MCIDs, unless they changed after the previous
     * page switch.
     */
    private int contentVersion;

    /**
     * Identity-keyed: the last contentVersion at which the node or any of its descendants was
     * resolved by getNodeForMCID; nodes never resolved read as 0.
     */
    private final Map<StructureTreeNode, Integer> nodeContentVersion = new IdentityHashMap<StructureTreeNode, Integer>();

    /**
     * The node's content version at the moment it was last emitted in a start or end event;
     * shouldReportSkippedSubtree compares against it.
     */
    private final Map<StructureTreeNode, Integer> reportedContentVersion = new IdentityHashMap<StructureTreeNode, Integer>();

    /**
     * Nodes emitted in any start or end event since the current page started; identity-based like
     * the two maps above.
     */
    private final Set<StructureTreeNode> reportedNodes = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Fallback parent tree key, returned by getCurrentParentTreeKey when no context on the stack
     * carries a key; set by startPage and kept in step by push and pop.
     */
    private Integer currentParent;

    /**
     * Used as a stack: push and peek work on the front, so iterating walks from the innermost
     * content stream out to the page context at the bottom.
     */
    private final Deque<ContentContext> contentContextStack = new ArrayDeque<ContentContext>();

    /**
     * Evaluate parsing the structure node of the StructTreeRoot.
     *
     * @param root the document catalog object
     * @param listener the listener
     * @return the {@link StructureTreeHandler}, or null if the document has no
     * marked structural information.
     * @throws PDFParseException
     */
    public static StructureTreeHandler buildStructureTree(PDFObject root, ParserListener listener) throws PDFParseException {
        // Documents without a StructTreeRoot get no handler, so callers must handle a null result.
        PDFObject structTreeRoot = root.getDictRef("StructTreeRoot");
        if (structTreeRoot != null) {
            StructureTreeHandler handler = new StructureTreeHandler(root, structTreeRoot);
            // Set after construction; while it is null getSwitchCommand returns null and never
            // moves recentParserNode.
            handler.listener = listener;
            return handler;
        }
        return null;
    }

    private StructureTreeHandler(PDFObject root, PDFObject structTreeRoot) throws PDFParseException {
        PDFObject parentTreeRef = structTreeRoot.getDictRef(KEY_PARENT_TREE);
        // Without a ParentTree the handler keeps empty MCID maps, an empty page index map and null
        // role and class maps, so every MCID lookup yields null.
        if (parentTreeRef == null) {
            return; // nothing to do here
        }
        Map<Integer, PDFXref[]> parentTree = parseTree(parentTreeRef);
        // Must come before crawlStructure, because each StructureTreeNode receives this map when
        // it is created.
        pageIndexMap = parsePageIndexMap(root.getDictRef(KEY_PAGES));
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
            // Dereferenced so an indirect ClassMap also works; any non-dictionary value leaves
            // classMap null.
            classMap = classMap.dereference();
            if (classMap.getType() == PDFObject.DICTIONARY) {
                this.classMap = new HashMap<>();
                for (Entry<String, PDFObject> e : classMap.getDictionary().entrySet()) {
                    this.classMap.put(e.getKey(), parseClassAttributes(e.getValue()));
                }
            }
        }
        // Collects every indirectly referenced structure element by its reference; it also lets
        // crawlStructure return an already built node instead of building a second one.
        Map<PDFXref, StructureTreeNode> refMap = new HashMap<>();
        // The StructTreeRoot itself is crawled as the top node with no parent, and gets semantic
        // order 0 when no node was built before.
        crawlStructure(structTreeRoot, null, refMap);
        mcidMap = new HashMap<Integer, Map<Integer, StructureTreeNode>>();
        // Each parent tree array index becomes the MCID: key 3 with entries for refs r10, none,
        // r12 yields the sub-map 0 to node(r10) and 2 to node(r12). A key whose entries all fail
        // to resolve still gets an empty sub-map.
        for (Entry<Integer, PDFXref[]> e : parentTree.entrySet()) {
            Map<Integer, StructureTreeNode> subMap = new HashMap<>();
            for (int i = 0; i < e.getValue().length; i++) {
                PDFXref ref = e.getValue()[i];
                if (ref != null) {
                    StructureTreeNode treeNode = refMap.get(ref);
                    if (treeNode != null) {
                        subMap.put(i, treeNode);
                    } else {
                        // Unresolved references are logged and left out, so that MCID falls
                        // through to the later lookups in getNodeForMCID.
                        PDFParser.LOGGER.warn("Missing referenced object " + ref);
                    }
                }
            }
            mcidMap.put(e.getKey(), subMap);
        }
    }

    private @Nonnull Map<Integer, PDFXref[]> parseTree(PDFObject parentTree) throws PDFParseException {
        // The set holds the references on the current recursion path only, for cycle detection.
        return parseTree(parentTree, new HashSet<PDFXref>());
    }

    private @Nonnull Map<Integer, PDFXref[]> parseTree(PDFObject parentTree, @Nonnull Set<PDFXref> path) throws PDFParseException {
        // The reference is read before dereferencing; a node already on the path is a cycle and
        // contributes nothing.
        PDFXref nodeRef = parentTree.getRefValue();
        if (nodeRef != null && !path.add(nodeRef)) {
            PDFParser.LOGGER.warn("Cyclic reference in ParentTree: " + nodeRef);
            return new HashMap<Integer, PDFXref[]>();
        }
        parentTree = parentTree.dereference();
        Map<Integer, PDFXref[]> tree = new HashMap<Integer, PDFXref[]>();
        // Kids are merged first, so a key in this node's own Nums later replaces a key from a kid.
        PDFObject kids = parentTree.getDictRef(KEY_MAP_KIDS);
        if (kids != null) { // recursive
            PDFObject[] kidsArray = kids.dereference().getArray();
            for (PDFObject kid : kidsArray) {
                Map<Integer, PDFXref[]> subTree = parseTree(kid, path);
                tree.putAll(subTree);
            }
        }
        PDFObject nums = parentTree.getDictRef(KEY_MAP_NUMS);
        if (nums != null) { // fill in our content
            PDFObject[] numsArray = nums.dereference().getArray();
            // Nums is a flat list of key, value pairs; an odd trailing element is ignored, e.g.
            // length 5 gives two pairs.
            for (int i = 0; i < numsArray.length / 2; i++) {
                @SuppressWarnings("boxing")
                Integer key = numsArray[i * 2].getIntValue();
                PDFObject value = numsArray[i * 2 + 1];
                // The duplicate is only logged; the put below still replaces the earlier entry.
                if (tree.containsKey(key)) {
                    PDFParser.LOGGER.warn("Duplicate entry in ParentTree: " + key);
                }
                if (value.getType() == PDFObject.ARRAY) {// Seite um mehrere
// MCID, StructParent
                    // // einer
                    // Seite
// zugeordnet
                    PDFObject[] objectArray = value.getArray();
                    // One slot per array element, in order; an element without a reference leaves
                    // a null slot, which the constructor skips.
                    PDFXref[] xrefs = new PDFXref[objectArray.length];
                    for (int j = 0; j < xrefs.length; j++) {
                        xrefs[j] = objectArray[j].getRefValue();
                    }
                    tree.put(key, xrefs);
                } else {// Seitennummer und StructParent=MCID
                    // A single value is stored as a one-element array, so it is found under MCID 0
                    // of its key.
                    tree.put(key, new PDFXref[] { value.getRefValue() });
                }
            }
        }
        if (nodeRef != null) {
            // Removed again on the way out, so a node shared by two branches is not taken for a
            // cycle.
            path.remove(nodeRef);
        }
        return tree;
    }

    /**
     * Compute the {@link PDFSwitchStructureElement} for the given node.
     *
     * @param node
     *            of the structure tree to jump to.
     * @return the change of the structure tree.
     */
    public PDFSwitchStructureElement getSwitchCommand(@Nullable StructureTreeNode node) {
        // Passes -1 as the page, so skipped-subtree filtering only keeps nodes whose own page
        // index is also -1.
        return getSwitchCommand(node, UNDEFINED_PAGE);
    }

    /**
     * Get the recent parser element
     * 
     * @return node
     */
    public StructureTreeNode getRecentParserNode() {
        return recentParserNode;
    }

    /**
     * Compute the {@link PDFSwitchStructureElement} for the given node.
     *
     * @param node
     *            of the structure tree to jump to.
     * @param pageIndex
     *            of the page currently rendered.
     * @return the change of the structure tree.
     */
    public PDFSwitchStructureElement getSwitchCommand(@Nullable StructureTreeNode node, int pageIndex) {
        // Nothing to do when the node is unchanged; recentParserNode only moves when a command is
        // built.
        if (node != recentParserNode && listener != null) {
            // Both paths run root first; counting the shared prefix by identity gives the depth
            // where they part, e.g. end R,A,B and start R,A,C give common 2.
            List<@Nonnull StructureTreeNode> endPath = getPath(recentParserNode);
            List<@Nonnull StructureTreeNode> startPath = getPath(node);
            int max = Math.min(endPath.size(), startPath.size());
            int common = 0;
            while (common < max && endPath.get(common) == startPath.get(common)) {
                common++;
            }
            // With a synthetic node on either side the command carries only the two path tails,
            // the nodes to close innermost first and the nodes to open outermost first, and no
            // skipped siblings.
            if ((recentParserNode == null && node == null) || isSyntheticNode(recentParserNode) || isSyntheticNode(node)) {
                endPath = new ArrayList<>(endPath.subList(common, endPath.size()));
                startPath = new ArrayList<>(startPath.subList(common, startPath.size()));
                Collections.reverse(endPath);
                recentParserNode = node;
                return new PDFSwitchStructureElement(endPath, startPath);
            }
            recentParserNode = node;
            // Otherwise an ordered event list is built that also reports siblings passed over
            // between the two positions.
            return new PDFSwitchStructureElement(createSwitchEvents(endPath, startPath, common, pageIndex));
        }
        return null;
    }

    private @Nonnull List<PDFSwitchStructureElement.@Nonnull StructureEvent> createSwitchEvents(@Nonnull List<@Nonnull StructureTreeNode> endPath, @Nonnull List<@Nonnull StructureTreeNode> startPath, int common, int pageIndex) {
        List<PDFSwitchStructureElement.@Nonnull StructureEvent> events = new ArrayList<>();

        // Closes nodes from the innermost up to the parting depth. For end R,A,B,X and start
        // R,A,C: end X, then report B's children after X; end B, with no skipped children at the
        // parting depth itself.
        for (int depth = endPath.size() - 1; depth >= common; depth--) {
            @Nonnull
            StructureTreeNode node = endPath.get(depth);
            addEndEvent(events, node);

            if (depth > common && depth > 0) {
                addSkippedChildren(events, endPath.get(depth - 1), node, null, pageIndex);
            }
        }

        // Opens nodes from the parting depth down; in the example C is opened after A's children
        // between B and C are reported.
        for (int depth = common; depth < startPath.size(); depth++) {
            @Nonnull
            StructureTreeNode node = startPath.get(depth);

            if (depth > 0) {
                @Nonnull
                StructureTreeNode parent = startPath.get(depth - 1);
                // Only at the parting depth does the previous sibling bound the range; deeper
                // levels pass null and report every child before the opened node.
                StructureTreeNode after = getPreviousChildForSwitch(endPath, common, depth);
                addSkippedChildren(events, parent, after, node, pageIndex);
            }

            addStartEvent(events, node);
        }

        return events;
    }

    private StructureTreeNode getPreviousChildForSwitch(@Nonnull List<StructureTreeNode> endPath, int common, int depth) {
        // Needs a shared ancestor (common above 0) and a closed node at that depth; otherwise
        // null.
        if (depth == common && common > 0 && endPath.size() > common) {
            return endPath.get(common);
        }
        return null;
    }

    /**
     * Reports children of parent strictly between after and before, a null bound meaning the list
     * start or end; a bound not among the children, or an empty range such as adjacent siblings,
     * reports nothing.
     */
    private void addSkippedChildren(@Nonnull List<PDFSwitchStructureElement.StructureEvent> events, @Nonnull StructureTreeNode parent, StructureTreeNode after, StructureTreeNode before, int pageIndex) {
        List<@Nonnull StructureTreeNode> children = parent.getChildren();
        int start = 0;
        if (after != null) {
            start = children.indexOf(after);
            if (start < 0) {
                return;
            }
            start++;
        }
        int end = children.size();
        if (before != null) {
            end = children.indexOf(before);
            if (end < 0) {
                return;
            }
        }
        if (start < 0 || end < 0 || start >= end) {
            return;
        }

        // True when at least one side of the range is a node on the switch path, which
        // isSkippedChildLikelyOnPage uses when no sibling page is known.
        boolean hasCurrentPageBoundary = after != null || before != null;
        for (int i = start; i < end; i++) {
            @Nonnull
            StructureTreeNode child = children.get(i);
            // Subtrees already reported are only repeated if their content version rose since
            // then.
            if (shouldReportSkippedSubtree(child)) {
                boolean includeUndefinedPage = isSkippedChildLikelyOnPage(children, i, pageIndex, hasCurrentPageBoundary);
                addSubtree(events, child, pageIndex, includeUndefinedPage);
            }
        }
    }

    private @Nonnull Map<PDFXref, Integer> parsePageIndexMap(PDFObject pagesRoot) throws PDFParseException {
        // No Pages entry means every node keeps an unknown page index.
        if (pagesRoot == null) {
            return Collections.emptyMap();
        }
        Map<PDFXref, Integer> result = new HashMap<>();
        // The one-element array is a counter shared through the recursion, so leaves are numbered
        // 0, 1, 2 in page tree order.
        collectPageIndices(pagesRoot, result, new int[] { 0 });
        return result.isEmpty() ? Collections.emptyMap() : result;
    }

    private void collectPageIndices(PDFObject pageTreeNode, @Nonnull Map<PDFXref, Integer> result, int[] nextPageIndex) throws PDFParseException {
        collectPageIndices(pageTreeNode, result, nextPageIndex, new HashSet<PDFXref>());
    }

    private void collectPageIndices(PDFObject pageTreeNode, @Nonnull Map<PDFXref, Integer> result, int[] nextPageIndex, @Nonnull Set<PDFXref> path) throws PDFParseException {
        PDFObject type = pageTreeNode.getDictRef(KEY_TYPE);
        // A Type Page leaf takes the next index; the counter advances even without a reference, so
        // later pages keep their positions.
        if (type != null && KEY_PAGE.equals(type.getStringValue())) {
            PDFXref ref = pageTreeNode.getRefValue();
            if (ref != null) {
                result.put(ref, nextPageIndex[0]);
            }
            nextPageIndex[0]++;
            return;
        }

        PDFObject kids = pageTreeNode.getDictRef(KEY_MAP_KIDS);
        // A node that is neither a page nor has Kids is skipped and does not consume an index.
        if (kids == null) {
            return;
        }
        PDFXref nodeRef = pageTreeNode.getRefValue();
        // Only intermediate nodes with a reference are checked for cycles; a cyclic branch is
        // logged and skipped.
        if (nodeRef != null && !path.add(nodeRef)) {
            PDFParser.LOGGER.warn("Cyclic reference in page tree: " + nodeRef);
            return;
        }
        for (PDFObject kid : kids.getArray()) {
            collectPageIndices(kid, result, nextPageIndex, path);
        }
        if (nodeRef != null) {
            // Popped after the kids, so the same node may appear in separate branches.
            path.remove(nodeRef);
        }
    }

    private void addSubtree(@Nonnull List<PDFSwitchStructureElement.StructureEvent> events, @Nonnull StructureTreeNode node, int pageIndex, boolean includeUndefinedPage) {
        // Children are visited even when the node itself is left out, so on-page descendants of an
        // off-page node are still reported, just not wrapped in its events.
        boolean includeNode = isNodeOnPage(node, pageIndex, includeUndefinedPage);
        if (includeNode) {
            addStartEvent(events, node);
        }
        for (StructureTreeNode child : node.getChildren()) {
            addSubtree(events, child, pageIndex, includeUndefinedPage);
        }
        if (includeNode) {
            addEndEvent(events, node);
        }
    }

    private void addStartEvent(@Nonnull List<PDFSwitchStructureElement.StructureEvent> events, @Nonnull StructureTreeNode node) {
        events.add(PDFSwitchStructureElement.StructureEvent.start(node));
        // Every emitted event records the node's current version, so an unchanged node is not
        // reported again as a skipped subtree on this page.
        markNodeReported(node);
    }

    private void addEndEvent(@Nonnull List<PDFSwitchStructureElement.StructureEvent> events, @Nonnull StructureTreeNode node) {
        events.add(PDFSwitchStructureElement.StructureEvent.end(node));
        markNodeReported(node);
    }

    private boolean shouldReportSkippedSubtree(@Nonnull StructureTreeNode node) {
        // A node never reported on this page is always reported.
        if (!reportedNodes.contains(node)) {
            return true;
        }
        Integer reportedVersion = reportedContentVersion.get(node);
        int lastReportedVersion = reportedVersion != null ? reportedVersion : 0;
        // Reported again only if content was used after the last report, e.g. reported at version
        // 3 and used at version 5.
        return getContentVersion(node) > lastReportedVersion;
    }

    private void markNodeReported(@Nonnull StructureTreeNode node) {
        reportedNodes.add(node);
        reportedContentVersion.put(node, getContentVersion(node));
    }

    private int getContentVersion(@Nonnull StructureTreeNode node) {
        Integer version = nodeContentVersion.get(node);
        return version != null ? version : 0;
    }

    private boolean isNodeOnPage(@Nonnull StructureTreeNode node, int pageIndex, boolean includeUndefinedPage) {
        int nodePageIndex = node.getPageIndex();
        // includeUndefinedPage additionally lets nodes with page -1 through.
        return nodePageIndex == pageIndex || (includeUndefinedPage && nodePageIndex == UNDEFINED_PAGE);
    }

    private boolean isSkippedChildLikelyOnPage(@Nonnull List<@Nonnull StructureTreeNode> siblings, int index, int pageIndex, boolean hasCurrentPageBoundary) {
        // A subtree with one known page decides directly; a mixed subtree gives -2 and so matches
        // no page index other than -2.
        int subtreePage = getUniqueKnownPage(siblings.get(index));
        if (subtreePage != UNDEFINED_PAGE) {
            return subtreePage == pageIndex;
        }

        // Otherwise the nearest siblings with a known or mixed page on each side decide.
        int previousPage = findNearestKnownSiblingPage(siblings, index - 1, -1);
        int nextPage = findNearestKnownSiblingPage(siblings, index + 1, 1);
        // For page 4: previous 4 with next 4 or unknown is on the page; previous 4 with next 5 is
        // not.
        if (previousPage == pageIndex) {
            return nextPage == pageIndex || nextPage == UNDEFINED_PAGE;
        }
        // Nothing known before but the current page after counts as on the page too.
        if (previousPage == UNDEFINED_PAGE && nextPage == pageIndex) {
            return true;
        }
        // With no known page on either side, only a range bounded by the switch path counts as on
        // the page.
        return previousPage == UNDEFINED_PAGE && nextPage == UNDEFINED_PAGE && hasCurrentPageBoundary;
    }

    private int findNearestKnownSiblingPage(@Nonnull List<@Nonnull StructureTreeNode> siblings, int index, int step) {
        // Walks by step, -1 or 1, until a sibling with a known or mixed page or the list end; a
        // start index of -1 or size returns -1 at once.
        for (int i = index; i >= 0 && i < siblings.size(); i += step) {
            int page = getUniqueKnownPage(siblings.get(i));
            if (page != UNDEFINED_PAGE) {
                return page;
            }
        }
        return UNDEFINED_PAGE;
    }

    private int getUniqueKnownPage(@Nonnull StructureTreeNode node) {
        // Merges the node's own page, its MCID pages and, recursively, its children's pages: node
        // -1, MCIDs on page 2 and a child on page 3 give 2, then -2.
        int result = node.getPageIndex();
        List<StructureTreeNode.MCID> mcids = node.getMCID();
        if (mcids != null) {
            for (StructureTreeNode.MCID mcid : mcids) {
                result = mergePageIndex(result, mcid.getPageIndex());
                if (result == MIXED_PAGE) {
                    return MIXED_PAGE;
                }
            }
        }
        for (StructureTreeNode child : node.getChildren()) {
            int childPage = getUniqueKnownPage(child);
            result = mergePageIndex(result, childPage);
            if (result == MIXED_PAGE) {
                return MIXED_PAGE;
            }
        }
        return result;
    }

    private int mergePageIndex(int current, int next) {
        // Unknown pages are neutral; two different known pages become MIXED_PAGE.
        if (next == UNDEFINED_PAGE) {
            return current;
        }
        if (current == UNDEFINED_PAGE) {
            return next;
        }
        return current == next ? current : MIXED_PAGE;
    }

    private boolean isSyntheticNode(StructureTreeNode node) {
        return node != null && node.isSynthetic();
    }

    /**
     * Return the path from the root down to the input node.
     */
    private @Nonnull List<@Nonnull StructureTreeNode> getPath(StructureTreeNode node) {
        List<@Nonnull StructureTreeNode> path = new ArrayList<>();
        while (node != null) {
            // Appends while climbing to the root, then reverses, so the list runs root first and
            // ends with the node; null gives an empty list.
            path.add(path.size(), node);
            node = node.getParent();
        }
        Collections.reverse(path);
        return path;
    }

    /**
     * Return the StructTreeNode for a given MCID on a page.
     *
     * @param mcid
     *            of the StructTreeNode
     * @param pageIndex
     *            of the page
     * @return StructTreeNode for the MCID on the page.
     */
    public StructureTreeNode getNodeForMCID(int mcid, int pageIndex) {
        @SuppressWarnings("boxing")
        @Nonnull
        Integer mcidObj = mcid;
        // MCIDs are local to their content stream, so the innermost stream's own map wins; the
        // page context pushed by startPage has no stream reference.
        PDFXref streamRef = getCurrentStreamRef();
        if (streamRef != null) {
            StructureTreeNode streamResult = getNodeForStreamMCID(streamRef, mcidObj);
            if (streamResult != null) {
                markContentUsed(streamResult);
                return streamResult;
            }
        }
        // Otherwise the innermost parent tree key, then currentParent, and finally the page index
        // is used as the mcidMap key.
        Integer parent = getCurrentParentTreeKey();
        if (parent == null) {
            parent = pageIndex;
        }
        Map<Integer, StructureTreeNode> pageMap = mcidMap.get(parent);
        StructureTreeNode result = null;
        if (pageMap != null) {
            result = pageMap.get(mcidObj);
        }
        if (result != null) {
            // Each hit bumps the content version along the node's ancestor chain, which lets
            // already reported subtrees be reported again.
            markContentUsed(result);
            return result;
        }
        // Last resort: entries stored in the parent tree under key -1.
        pageMap = mcidMap.get(UNDEFINED_PAGE);
        result = pageMap != null ? pageMap.get(mcidObj) : null;
        if (result != null) {
            markContentUsed(result);
        }
        return result;
    }

    private StructureTreeNode getNodeForStreamMCID(@Nonnull PDFXref streamRef, @Nonnull Integer mcid) {
        Map<Integer, StructureTreeNode> streamMap = streamMcidMap.get(streamRef);
        return streamMap != null ? streamMap.get(mcid) : null;
    }

    private PDFXref getCurrentStreamRef() {
        // peek on an empty deque yields null, so no stream is assumed.
        ContentContext context = contentContextStack.peek();
        return context != null ? context.streamRef : null;
    }

    private Integer getCurrentParentTreeKey() {
        // Walks from the innermost context outward, so a nested stream's own key overrides its
        // page's key.
        for (ContentContext context : contentContextStack) {
            if (context.parentTreeKey != null) {
                return context.parentTreeKey;
            }
        }
        return currentParent;
    }

    private void markContentUsed(@Nullable StructureTreeNode node) {
        // Pre-increment, so the first use on a page gets version 1, above the 0 that nodes without
        // an entry read as; the node and all its ancestors share it.
        Integer version = ++contentVersion;
        while (node != null) {
            nodeContentVersion.put(node, version);
            node = node.getParent();
        }
    }

    /**
     * Crawl the Structure Tree and create the StructTreeNodes
     *
     * @param structElement
     *            the structure element to crawl
     * @param parent
     *            of the StructureNode, might be null
     * @param refMap
     *            a Map to fill, which map the PDFObject to the StructureNode
     * @return the structElement as {@link StructureTreeNode} object
     * @throws PDFParseException
     */
    private StructureTreeNode crawlStructure(PDFObject structElement, StructureTreeNode parent, Map<PDFXref, StructureTreeNode> refMap) throws PDFParseException {
        // The element is dereferenced for its content, but the reference is taken from the
        // original object, so an inline element has none.
        PDFObject node = structElement.dereference();
        StructureTreeNode newNode = new StructureTreeNode(node, roleMap, pageIndexMap);
        // Numbers are handed out in crawl order before the duplicate check, so a repeated
        // reference still uses one up.
        newNode.setSemanticOrder(nextSemanticOrder++);
        PDFXref ref = structElement.getRefValue();
        // Inline elements are not in refMap, so the parent tree cannot point to them; they are
        // warned about unless of Type OBJR and still become children.
        if (ref == null) {
            PDFObject type = node.getDictRef(KEY_TYPE);
            if (type == null || !KEY_OBJECT_REF.equals(type.getStringValue())) {
                PDFParser.LOGGER.warn("Reference required for " + node);
            }
        } else {
            StructureTreeNode current = refMap.get(ref);
            // A reference already crawled returns its node without attaching it to this parent
            // again, which also stops cycles in K.
            if (current != null) {
                return current;
            }
            refMap.put(ref, newNode);
        }
        if (parent != null) {
            parent.addChild(newNode);
        }
        // Registered before the children are crawled, so stream maps fill in pre-order, and a
        // later node with the same stream and MCID replaces an earlier one.
        registerStreamMCIDs(newNode);
        // At this point the constructor has already filled classMap and roleMap on the handler
        // passed in.
        newNode.resolveLocalAttributes(this);

        PDFObject children = node.getDictRef(KEY_KIDS);
        if (children != null) {
            PDFObject deref = children.dereference();
            if (deref.getType() == PDFObject.ARRAY) {
                PDFObject[] array = deref.getArray();
                for (PDFObject childRef : array) {
                    PDFObject child = childRef.dereference();
                    if (child.getType() == PDFObject.DICTIONARY) {
                        PDFObject type = child.getDictRef(KEY_TYPE);
                        // Dictionaries without a Type or of Type StructElem are crawled with the
                        // original entry so their reference is kept.
                        if (type == null || "StructElem".equals(type.getStringValue())) {
                            crawlStructure(childRef, newNode, refMap);
                        } else {
                            String typeString = type.getStringValue();
                            // Marked-content and object references are accepted without becoming
                            // child nodes here.
                            if (KEY_MARKED_CONTENT_REF.equals(typeString) || KEY_OBJECT_REF.equals(typeString)) {
                                // OK
                            } else {
                                PDFParser.LOGGER.warn("Unhandled reference: " + child);
                            }
                        }
                    } else if (child.getType() != PDFObject.NUMBER) {
                        PDFParser.LOGGER.warn("Unhandled reference: " + child);
                    }
                }
            } else if (deref.getType() == PDFObject.DICTIONARY) {
                // A single dictionary K is crawled as the only child.
                crawlStructure(children, newNode, refMap);
            } else if (deref.getType() != PDFObject.NUMBER) {
                PDFParser.LOGGER.warn("Unhandled reference: " + deref);
            }
        }
        return newNode;
    }

    /**
     * Must be called for each new page.
     *
     * @param pageObj the page object
     * @throws PDFParseException
     */
    public void startPage(@Nonnull PDFObject pageObj) throws PDFParseException {
        // Per-page state is reset first, then the stack gets a single base context holding the
        // page's own key and no stream.
        resetPageState();
        contentContextStack.clear();
        currentParent = getParentTreeKey(pageObj);
        contentContextStack.push(new ContentContext(currentParent, null));
    }

    /**
     * Must be called when a content stream is pushed onto the command stack.
     *
     * @param streamObject the stream object being processed.
     * @throws PDFParseException
     */
    public void pushContentContext(@Nonnull PDFObject streamObject) throws PDFParseException {
        // The stream's own key may be null; currentParent then keeps the value of the nearest
        // outer context that has one.
        Integer parentTreeKey = getParentTreeKey(streamObject);
        PDFXref streamRef = streamObject.getRefValue();
        contentContextStack.push(new ContentContext(parentTreeKey, streamRef));
        currentParent = getCurrentParentTreeKey();
    }

    /**
     * Must be called when a content stream is popped from the command stack.
     */
    public void popContentContext() {
        // Popping an empty stack is tolerated; once the stack is empty currentParent becomes null.
        if (!contentContextStack.isEmpty()) {
            contentContextStack.pop();
        }
        currentParent = contentContextStack.isEmpty() ? null : getCurrentParentTreeKey();
    }

    /**
     * Read the parent tree key (StructParent or StructParents) of the object.
     *
     * @param object
     *            the object, can be a page or stream
     * @return the parent tree key or null if not set
     * @throws PDFParseException
     */
    private Integer getParentTreeKey(@Nonnull PDFObject object) throws PDFParseException {
        Integer result = null;
        // StructParents is read after StructParent, so it wins when both are numbers; a
        // non-numeric value is only logged.
        PDFObject structParent = object.getDictRef(KEY_STRUCT_PARENT);
        if (structParent != null) {
            if (structParent.getType() == PDFObject.NUMBER) {
                result = structParent.getIntValue();
            } else {
                PDFParser.LOGGER.warn("Unexpected type for StructParent: " + structParent.dereference());
            }
        }
        PDFObject structParents = object.getDictRef(KEY_STRUCT_PARENTS);
        if (structParents != null) {
            if (structParents.getType() == PDFObject.NUMBER) {
                result = structParents.getIntValue();
            } else {
                PDFParser.LOGGER.warn("Unexpected type for StructParents: " + structParents.dereference());
            }
        }
        return result;
    }

    private void resetPageState() {
        // The MCID maps are document-wide and stay; only switch tracking is cleared, so the first
        // switch on a page opens from the root.
        recentParserNode = null;
        contentVersion = 0;
        nodeContentVersion.clear();
        reportedContentVersion.clear();
        reportedNodes.clear();
    }

    /**
     * Only MCIDs tied to a stream reference are indexed here; the rest are found through the
     * parent tree.
     */
    private void registerStreamMCIDs(@Nonnull StructureTreeNode node) {
        List<StructureTreeNode.MCID> mcids = node.getMCID();
        if (mcids == null) {
            return;
        }
        for (StructureTreeNode.MCID mcid : mcids) {
            PDFXref streamRef = mcid.getStreamRef();
            if (streamRef == null) {
                continue;
            }
            Map<Integer, StructureTreeNode> streamMap = streamMcidMap.get(streamRef);
            if (streamMap == null) {
                streamMap = new HashMap<Integer, StructureTreeNode>();
                streamMcidMap.put(streamRef, streamMap);
            }
            streamMap.put(mcid.getId(), node);
        }
    }

    /**
     * Immutable pair of one content level's parent tree key and stream reference; either may be
     * null.
     */
    private static final class ContentContext {

        private final Integer parentTreeKey;

        private final PDFXref streamRef;

        private ContentContext(Integer parentTreeKey, PDFXref streamRef) {
            this.parentTreeKey = parentTreeKey;
            this.streamRef = streamRef;
        }
    }

    /**
     * Read the class attributes defined in the <code>ClassMap</code> for the
     * given class name.
     *
     * @param className
     *            the class name in the structure element.
     * @return attribute objects defined by the class.
     */
    public @Nonnull List<StructureAttributeObject> getClassAttributes(@Nonnull String className) {
        // Both a missing ClassMap and an unknown class name give an empty list.
        if (classMap == null) {
            return Collections.emptyList();
        }
        List<StructureAttributeObject> attributes = classMap.get(className);
        return attributes != null ? attributes : Collections.emptyList();
    }

    private @Nonnull List<StructureAttributeObject> parseClassAttributes(PDFObject classValue) throws PDFParseException {
        classValue = classValue.dereference();
        // An array holds several attribute objects; each dictionary or stream entry is parsed, and
        // failures or other types are logged and skipped.
        if (classValue.getType() == PDFObject.ARRAY) {
            List<StructureAttributeObject> attributes = new ArrayList<>();
            for (PDFObject entry : classValue.getArray()) {
                PDFObject deref = entry.dereference();
                int type = deref.getType();
                if (type == PDFObject.DICTIONARY || type == PDFObject.STREAM) {
                    try {
                        attributes.add(new StructureAttributeObject(entry));
                    } catch (PDFParseException e) {
                        PDFParser.LOGGER.warn("Unable to read attributes of structure class: " + e.getMessage());
                    }
                } else {
                    PDFParser.LOGGER.warn("Unexpected ClassMap entry: " + deref);
                }
            }
            // An empty result becomes the shared empty list; otherwise it is wrapped read-only.
            return attributes.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(attributes);
        }
        int type = classValue.getType();
        // A single dictionary or stream is one attribute object; anything else gives an empty
        // list.
        if (type != PDFObject.DICTIONARY && type != PDFObject.STREAM) {
            PDFParser.LOGGER.warn("Unexpected ClassMap value: " + classValue);
            return Collections.emptyList();
        }
        try {
            return Collections.singletonList(new StructureAttributeObject(classValue));
        } catch (PDFParseException e) {
            // A parse failure is logged and turns into an empty list rather than failing the
            // constructor.
            PDFParser.LOGGER.warn("Unable to read attributes of structure class: " + e.getMessage());
            return Collections.emptyList();
        }
    }
}
