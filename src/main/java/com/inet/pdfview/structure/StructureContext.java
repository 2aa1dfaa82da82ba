package com.inet.pdfview.structure;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Thin semantic facade over a structure tree node.
 */
public final class StructureContext {

    /**
     * Every getter reads through to the node at call time. Nothing is cached here, so values
     * always follow the node.
     */
    private final StructureTreeNode node;

    /**
     * Package-private, so contexts are only created inside this package.
     */
    StructureContext(@Nonnull StructureTreeNode node) {
        this.node = node;
    }

    /**
     * @return the normalized type
     */
    public @Nonnull StructureType getType() {
        return node.getType();
    }

    /**
     * @return the raw type string
     */
    public @Nullable String getTypeString() {
        return node.getTypeString();
    }

    /**
     * @return the element language
     */
    public @Nullable String getLanguage() {
        return node.getLanguage();
    }

    /**
     * @return the alternate description
     */
    public @Nullable String getAlt() {
        return node.getAlt();
    }

    /**
     * @return the replacement text
     */
    public @Nullable String getActualText() {
        return node.getActualText();
    }

    /**
     * @return the title
     */
    public @Nullable String getTitle() {
        return node.getTitle();
    }

    /**
     * @return the page index
     */
    public int getPageIndex() {
        return node.getPageIndex();
    }

    /**
     * @return the semantic order
     */
    public int getSemanticOrder() {
        return node.getSemanticOrder();
    }

    /**
     * @return {@code true} for synthetic nodes
     */
    public boolean isSynthetic() {
        return node.isSynthetic();
    }

    /**
     * @return the parent semantic context
     */
    public @Nullable StructureContext getParent() {
        // Returns null for a node without a parent. Otherwise it returns whatever context the
        // parent node hands out, not a new wrapper built here.
        StructureTreeNode parent = node.getParent();
        return parent != null ? parent.getContext() : null;
    }

    /**
     * @return the locally declared attributes only
     */
    public @Nonnull ResolvedStructureAttributes getLocalAttributes() {
        // Holds only what this element declares itself. The effective variants below come from the
        // node and may differ.
        return node.getLocalResolvedAttributes();
    }

    /**
     * @return the effective structure attributes for this element
     */
    public @Nonnull ResolvedStructureAttributes getEffectiveAttributes() {
        return node.getEffectiveResolvedAttributes();
    }

    /**
     * @return the locally declared Layout attributes
     */
    public @Nonnull StructureLayoutAttributes getLocalLayoutAttributes() {
        return node.getLocalLayoutAttributes();
    }

    /**
     * @return the effective Layout attributes
     */
    public @Nonnull StructureLayoutAttributes getEffectiveLayoutAttributes() {
        return node.getEffectiveLayoutAttributes();
    }

    /**
     * @return the locally declared Table attributes
     */
    public @Nonnull StructureTableAttributes getLocalTableAttributes() {
        return node.getLocalTableAttributes();
    }

    /**
     * @return the effective Table attributes
     */
    public @Nonnull StructureTableAttributes getEffectiveTableAttributes() {
        return node.getEffectiveTableAttributes();
    }
}
