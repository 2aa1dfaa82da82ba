package com.inet.pdfview.structure;

import java.util.HashMap;
import java.util.Map;

/**
 * The list of standard structure types for the structure tree.
 */
public enum StructureType {

    Document   (BaseType.Grouping),
    Part       (BaseType.Grouping),
    Art        (BaseType.Grouping),
    Sect       (BaseType.Grouping),
    Div        (BaseType.Grouping),
    BlockQuote (BaseType.Grouping),
    Caption    (BaseType.Grouping),
    TOC        (BaseType.Grouping),
    TOCI       (BaseType.Grouping),
    Index      (BaseType.Grouping),
    NonStruct  (BaseType.Grouping),
    Private    (BaseType.Grouping),
    Figure     (BaseType.Grouping),
    StructTreeRoot (BaseType.Grouping),

    P        (BaseType.Block),
    H        (BaseType.Block),
    H1       (BaseType.Block),
    H2       (BaseType.Block),
    H3       (BaseType.Block),
    H4       (BaseType.Block),
    H5       (BaseType.Block),
    H6       (BaseType.Block),
    L        (BaseType.Block),
    Lbl      (BaseType.Block),
    LI       (BaseType.Block),
    LBody    (BaseType.Block),
    Table    (BaseType.Block),
    TR       (BaseType.Block),
    TH       (BaseType.Block),
    TD       (BaseType.Block),
    TBody    (BaseType.Block),
    THead    (BaseType.Block),
    TFoot    (BaseType.Block),

    Span        (BaseType.Inline),
    Quote       (BaseType.Inline),
    Note        (BaseType.Inline),
    Reference   (BaseType.Inline),
    BibEntry    (BaseType.Inline),
    Code        (BaseType.Inline),
    Link        (BaseType.Inline),
    Annot       (BaseType.Inline),
    Ruby        (BaseType.Inline),
    Warichu     (BaseType.Inline),
    Footnote    (BaseType.Inline),
    Endnote     (BaseType.Inline)
    ;

    /**
     * The base type of the structure.
     */
    public enum BaseType {
        /** The structure nodes which are only for grouping.*/
        Grouping,
        /** The structure nodes which are belongs to a block of content.*/
        Block,
        /** The structure nodes which are belongs to a text range in a text block.*/
        Inline
    }

    /**
     * Name based map to make it easier to parse the string of the structure tree object.
     */
    private static final Map<String, StructureType> lcMap = new HashMap<String, StructureType>();


    static {
        for (StructureType type : StructureType.values()) {
            lcMap.put(type.name().toLowerCase(), type);
        }
    }

    /**
     * Locates the type that corresponds to the given string. Case is ignored in this method.
     * @param typeString The name of the type.
     * @return The type or {@link StructureType#Private} if the name is unknown or missing.
     */
    public static StructureType getType(String typeString) {
        StructureType type = typeString != null ? lcMap.get(typeString.toLowerCase()) : null;
        return type != null ? type : Private;
    }

    private BaseType baseType;

    /**
     * New instance for a type in the structure list.
     * @param baseType Basic type of structure which is used results to decide if a structure is to handle a text, a layout
     *            block or has an other special role.
     */
    private StructureType(BaseType baseType) {
        this.baseType = baseType;
    }

    /**
     * Get the basic type for the structure.
     * @return the baseType
     */
    public BaseType getBaseType() {
        return baseType;
    }

}
