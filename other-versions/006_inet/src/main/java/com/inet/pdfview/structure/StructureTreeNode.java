package com.inet.pdfview.structure;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.error.PDFParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The basis item of the structure tree.
 */
public class StructureTreeNode {

    /**
     * An MCID reference.
     */
    public static class MCID {
        private int id;
        private int pageIndex;

        public MCID(int id, int pageIndex) {
            super();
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


    private List<StructureTreeNode> children = new ArrayList<StructureTreeNode>();
    private StructureTreeNode parent;
    private List<MCID> mcids = null;
    private String lang = null;
    /**
     * Remains -1 without a Pg that has a Parent, or when the page is not found in its parent's
     * Kids.
     */
    private int pageIndex = -1;
    private String type = null;
    private StructureType structureType;
    private String actualText = null;

    /**
     * Create a new tree node based on the given object. Does not yet build the parent relation.
     * @param content The base object to build up the node.
     * @param roleMap Mapping of specific names to the structure types. Is allowed to be null.
     * @throws PDFParseException if the object can not be read
     */
    public StructureTreeNode(PDFObject content, Map<String,String> roleMap)  throws PDFParseException {

        // get the type
        PDFObject type = content.getDictRef("S");
        // S takes precedence over Type.
        if (type != null){
            this.type = type.dereference().getStringValue();
        } else {
            type = content.getDictRef("Type");
            if (type != null){
                this.type = type.dereference().getStringValue();
            }
        }

        // get standard role
        if (roleMap != null){
            // Mapped only once; the mapped name is not looked up again.
            String standardRole = roleMap.get(this.type);
            if (standardRole != null){
                this.type = standardRole;
            }
        }

        structureType = StructureType.getType(this.type);

        // Computed before K is read, so that bare integer MCIDs get this element's page.
        PDFObject pageRef = content.getDictRef("Pg");
        if (pageRef != null && pageRef.getDictRef("Parent") != null ){
            pageIndex = getDocumentPageIndex(pageRef);
        }

        // there is also an option to see the marked content as part of this structure (like KIDS)
        PDFObject kEntry = content.getDictRef("K");
        if (kEntry != null){
            kEntry = kEntry.dereference();
            if (kEntry.getType() == PDFObject.ARRAY){
                PDFObject[] entries = kEntry.getArray();
                for (PDFObject entry : entries) {
                    addPotentialMCID(entry);
                }
            } else {
                addPotentialMCID(kEntry);
            }
        }

        // get language
        PDFObject langObject = content.getDictRef("Lang");
        if ( langObject != null ){
            this.lang = langObject.getStringValue();
        }

        // element can provide an actual text
        PDFObject actualTextObj = content.getDictRef("ActualText");
        if ( actualTextObj != null ){
            this.actualText = actualTextObj.getStringValue();
        }

    }

    private void addPotentialMCID(PDFObject source) throws PDFParseException {
        source = source.dereference();
        if (source.getType() == PDFObject.NUMBER) {
            if (mcids == null) {
                mcids = new ArrayList<>();
            }
            mcids.add(new MCID(source.getIntValue(), pageIndex));
        } else if (source.getType() == PDFObject.DICTIONARY) {
            PDFObject sType = source.getDictRef("Type");
            if (sType != null && sType.getType() == PDFObject.NAME && "MCR".equals(sType.getStringValue())) {
                // An MCR's own Pg overrides the element's page.
                int customPageIndex = pageIndex;
                PDFObject pageRef = source.getDictRef("Pg");
                if (pageRef != null) {
                    PDFObject parent = pageRef.getDictRef("Parent");
                    if ( parent != null) {
                        customPageIndex = getDocumentPageIndex(pageRef);
                    }
                }

                // Created even when MCID is missing or not a number, so getMCID can return an
                // empty list. It returns null only when no MCID entry was seen.
                if (mcids == null) {
                    mcids = new ArrayList<>();
                }
                PDFObject mcid = source.getDictRef("MCID");
                if (mcid != null && mcid.getType() == PDFObject.NUMBER) {
                    mcids.add(new MCID(mcid.getIntValue(), customPageIndex));
                }
            }
        }
    }

    /**
     * The index of the page in the document: the pages before it among the kids of its parent, and so on up the page tree.
     * @param page the page object
     * @return the index, -1 if the page is not among the kids of its parent
     * @throws PDFParseException if an object can not be read
     */
    private static int getDocumentPageIndex(PDFObject page) throws PDFParseException {
        int index = 0;
        // Climbs the page tree, adding at each level the pages in preceding siblings: Count for
        // intermediate nodes and 1 for leaves. For parent kids [node with Count 3, P], P gets
        // index 3.
        for (PDFObject parent = page.getDictRef("Parent"); parent != null; page = parent, parent = parent.getDictRef("Parent")) {
            PDFObject[] kids = parent.getDictRef("Kids").getArray();
            int i = 0;
            // Kids are matched by identity of the dereferenced object.
            for (; i < kids.length && kids[i].dereference() != page; i++) {
                PDFObject count = kids[i].getDictRef("Count");
                index += count != null ? count.getIntValue() : 1;
            }
            if (i == kids.length) {
                return -1;
            }
        }
        return index;
    }

    void addChild(StructureTreeNode child) {
        children.add(child);
        child.parent = this;
    }

    public String getActualText(){
        return actualText;
    }

    public int getPageIndex(){
        return pageIndex;
    }

    public String getTypeString(){
        return type;
    }

    public StructureType getType() {
        return structureType;
    }

    public List<MCID> getMCID() {
        return mcids;
    }

    public String getLanguage() {
        // Inherits Lang from the nearest ancestor that has one; null if none does.
        return lang!=null||parent==null?lang:parent.getLanguage();
    }

    public StructureTreeNode getParent() {
        return parent;
    }

    public List<StructureTreeNode> getChildren() {
        return children;
    }
}
