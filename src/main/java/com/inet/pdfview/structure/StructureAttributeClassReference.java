package com.inet.pdfview.structure;

import javax.annotation.Nonnull;

/**
 * Reference to an attribute class from a structure element.
 */
public final class StructureAttributeClassReference {

    @Nonnull
    private final String className;

    /**
     * Stored as given; no range check is applied to the revision.
     */
    private final int revision;

    /**
     * Creates an attribute class reference.
     *
     * @param className the attribute class name
     * @param revision the class revision
     */
    public StructureAttributeClassReference(@Nonnull String className, int revision) {
        this.className = className;
        this.revision = revision;
    }

    /**
     * @return the attribute class name
     */
    public @Nonnull String getClassName() {
        return className;
    }

    /**
     * @return the class revision
     */
    public int getRevision() {
        return revision;
    }
}
