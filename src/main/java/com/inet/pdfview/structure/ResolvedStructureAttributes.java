/*
 * Merges the attribute objects of one structure node into a single key-to-value map per owner and
 * keeps Layout and Table views built over those maps. resolve() walks the objects in list order,
 * so a key repeated under the same owner ends up with the value from the last object that sets it.
 * Both factories copy their inputs into unmodifiable collections before the private constructors
 * store them. The getters only read the stored state, so an instance does not change after it is
 * built.
 */
package com.inet.pdfview.structure;

import com.inet.pdfview.PDFObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Raw merged structure attributes grouped by owner.
 */
public final class ResolvedStructureAttributes {

    /**
     * Source objects in the order they were given, as an unmodifiable copy or an empty list when
     * resolve() received none.
     */
    @Nonnull
    private final List<StructureAttributeObject> attributeObjects;

    /**
     * Owners appear in the order of their first object; within an owner, a key keeps the position
     * of its first occurrence even after a later object overwrites its value.
     */
    @Nonnull
    private final Map<StructureAttributeOwner, Map<String, PDFObject>> attributesByOwner;

    @Nonnull
    private final StructureLayoutAttributes layoutAttributes;

    @Nonnull
    private final StructureTableAttributes tableAttributes;

    private ResolvedStructureAttributes(@Nonnull StructureTreeNode node,
                                        @Nonnull List<StructureAttributeObject> attributeObjects,
                                        @Nonnull Map<StructureAttributeOwner, Map<String, PDFObject>> attributesByOwner) {
        // An owner with no objects gets an empty map, so each view is always built over a non-null
        // map.
        this(node, attributeObjects, attributesByOwner,
                new StructureLayoutAttributes(node, attributesByOwner.get(StructureAttributeOwner.LAYOUT) != null
                        ? attributesByOwner.get(StructureAttributeOwner.LAYOUT) : Collections.emptyMap()),
                new StructureTableAttributes(node, attributesByOwner.get(StructureAttributeOwner.TABLE) != null
                        ? attributesByOwner.get(StructureAttributeOwner.TABLE) : Collections.emptyMap()));
    }

    /**
     * Stores its arguments without copying; the static factories do the defensive copies before
     * calling it.
     */
    private ResolvedStructureAttributes(@Nonnull StructureTreeNode node,
                                        @Nonnull List<StructureAttributeObject> attributeObjects,
                                        @Nonnull Map<StructureAttributeOwner, Map<String, PDFObject>> attributesByOwner,
                                        @Nonnull StructureLayoutAttributes layoutAttributes,
                                        @Nonnull StructureTableAttributes tableAttributes) {
        this.attributeObjects = attributeObjects;
        this.attributesByOwner = attributesByOwner;
        this.layoutAttributes = layoutAttributes;
        this.tableAttributes = tableAttributes;
    }

    public static @Nonnull ResolvedStructureAttributes resolve(@Nonnull StructureTreeNode node,
                                                               @Nonnull List<StructureAttributeObject> objects) {
        // With no objects there is nothing to merge, so both views are built over empty maps.
        if (objects.isEmpty()) {
            return new ResolvedStructureAttributes(node, Collections.emptyList(), Collections.emptyMap());
        }
        // Owners compare by name, so separately created custom owners with the same name share one
        // entry. Example: Layout{Placement=Block, Width=10}, Table{RowSpan=2},
        // Layout{Placement=Inline} gives Layout={Placement=Inline, Width=10} and
        // Table={RowSpan=2}.
        Map<StructureAttributeOwner, Map<String, PDFObject>> perOwner = new LinkedHashMap<>();
        for (StructureAttributeObject attributeObject : objects) {
            Map<String, PDFObject> ownerValues = perOwner.get(attributeObject.getOwner());
            if (ownerValues == null) {
                ownerValues = new LinkedHashMap<>();
                perOwner.put(attributeObject.getOwner(), ownerValues);
            }
            ownerValues.putAll(attributeObject.getAttributes());
        }
        // Each merged map is copied again into an unmodifiable wrapper, so the mutable maps used
        // while merging are never exposed.
        Map<StructureAttributeOwner, Map<String, PDFObject>> immutable = new LinkedHashMap<>();
        for (Map.Entry<StructureAttributeOwner, Map<String, PDFObject>> entry : perOwner.entrySet()) {
            immutable.put(entry.getKey(), Collections.unmodifiableMap(new LinkedHashMap<>(entry.getValue())));
        }
        return new ResolvedStructureAttributes(node, Collections.unmodifiableList(new ArrayList<>(objects)),
                Collections.unmodifiableMap(immutable));
    }

    /**
     * The Layout and Table views are taken from the caller as given and are not rebuilt from
     * attributesByOwner.
     */
    public static @Nonnull ResolvedStructureAttributes fromMaps(@Nonnull StructureTreeNode node,
                                                                @Nonnull List<StructureAttributeObject> attributeObjects,
                                                                @Nonnull Map<StructureAttributeOwner, Map<String, PDFObject>> attributesByOwner,
                                                                @Nonnull StructureLayoutAttributes layoutAttributes,
                                                                @Nonnull StructureTableAttributes tableAttributes) {
        Map<StructureAttributeOwner, Map<String, PDFObject>> immutable = new LinkedHashMap<>();
        for (Map.Entry<StructureAttributeOwner, Map<String, PDFObject>> entry : attributesByOwner.entrySet()) {
            immutable.put(entry.getKey(), Collections.unmodifiableMap(new LinkedHashMap<>(entry.getValue())));
        }
        return new ResolvedStructureAttributes(node, Collections.unmodifiableList(new ArrayList<>(attributeObjects)),
                Collections.unmodifiableMap(immutable), layoutAttributes, tableAttributes);
    }

    public @Nonnull List<StructureAttributeObject> getAttributeObjects() {
        return attributeObjects;
    }

    /**
     * Returns an empty map rather than null when the owner has no attributes.
     */
    public @Nonnull Map<String, PDFObject> getAttributes(@Nonnull StructureAttributeOwner owner) {
        Map<String, PDFObject> attributes = attributesByOwner.get(owner);
        return attributes != null ? attributes : Collections.emptyMap();
    }

    public @Nonnull Map<StructureAttributeOwner, Map<String, PDFObject>> getAttributesByOwner() {
        return attributesByOwner;
    }

    /**
     * Null when either the owner or the key is absent.
     */
    public @Nullable PDFObject getAttribute(@Nonnull StructureAttributeOwner owner, @Nonnull String name) {
        return getAttributes(owner).get(name);
    }

    public @Nonnull StructureLayoutAttributes getLayoutAttributes() {
        return layoutAttributes;
    }

    public @Nonnull StructureTableAttributes getTableAttributes() {
        return tableAttributes;
    }
}
