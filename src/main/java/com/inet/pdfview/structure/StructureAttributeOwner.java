/*
 * Gives each attribute-owner name an object, sharing one instance per standard name. The standard
 * names are registered into a static map while the class initializes, and of() returns the
 * registered instance or else a new non-standard instance on every call. Equality and hashing use
 * only the name, so two custom owners created from the same name are equal and collapse to one key
 * when attributes are grouped by owner.
 */
package com.inet.pdfview.structure;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Owner namespace of an attribute object.
 */
public final class StructureAttributeOwner {

    /**
     * Must be declared before the constants below: static initializers run top to bottom, and
     * registerStandard would otherwise put into a null map.
     */
    private static final Map<String, StructureAttributeOwner> STANDARD_OWNERS = new HashMap<>();

    @Nonnull
    public static final StructureAttributeOwner LAYOUT = registerStandard("Layout");

    @Nonnull
    public static final StructureAttributeOwner LIST = registerStandard("List");

    @Nonnull
    public static final StructureAttributeOwner TABLE = registerStandard("Table");

    @Nonnull
    public static final StructureAttributeOwner PRINT_FIELD = registerStandard("PrintField");

    @Nonnull
    public static final StructureAttributeOwner XML_1_00 = registerStandard("XML-1.00");

    @Nonnull
    public static final StructureAttributeOwner HTML_3_20 = registerStandard("HTML-3.20");

    @Nonnull
    public static final StructureAttributeOwner HTML_4_01 = registerStandard("HTML-4.01");

    @Nonnull
    public static final StructureAttributeOwner OEB_1_00 = registerStandard("OEB-1.00");

    @Nonnull
    public static final StructureAttributeOwner RTF_1_05 = registerStandard("RTF-1.05");

    @Nonnull
    public static final StructureAttributeOwner CSS_1_00 = registerStandard("CSS-1.00");

    @Nonnull
    public static final StructureAttributeOwner CSS_2_00 = registerStandard("CSS-2.00");

    @Nonnull
    public static final StructureAttributeOwner USER_PROPERTIES = registerStandard("UserProperties");

    @Nonnull
    private final String name;

    private final boolean standard;

    private StructureAttributeOwner(@Nonnull String name, boolean standard) {
        this.name = name;
        this.standard = standard;
    }

    /**
     * Runs only during class initialization, once for each constant.
     */
    private static @Nonnull StructureAttributeOwner registerStandard(@Nonnull String name) {
        StructureAttributeOwner owner = new StructureAttributeOwner(name, true);
        STANDARD_OWNERS.put(name, owner);
        return owner;
    }

    /**
     * Resolves an owner name to a known standard owner when available.
     *
     * @param name the owner name
     * @return the standard owner or a custom owner instance
     */
    public static @Nonnull StructureAttributeOwner of(@Nonnull String name) {
        StructureAttributeOwner owner = STANDARD_OWNERS.get(name);
        // The lookup is case-sensitive; any unregistered name, including a different spelling of a
        // standard one, becomes a non-standard owner.
        return owner != null ? owner : new StructureAttributeOwner(name, false);
    }

    /**
     * @return the owner name as stored in PDF
     */
    public @Nonnull String getName() {
        return name;
    }

    /**
     * @return {@code true} for standard PDF owner namespaces
     */
    public boolean isStandard() {
        return standard;
    }

    /**
     * The standard flag is ignored, which is consistent because a name can only map to one
     * standard instance.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof StructureAttributeOwner) {
            StructureAttributeOwner other = (StructureAttributeOwner) obj;
            return Objects.equals(name, other.name);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
