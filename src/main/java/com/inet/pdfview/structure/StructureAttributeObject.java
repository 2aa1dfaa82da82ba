package com.inet.pdfview.structure;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.error.PDFParseException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Raw structure attribute object.
 */
public final class StructureAttributeObject {

    /**
     * Owner and namespace are held in their own fields and are left out of the attribute map.
     */
    private static final String KEY_OWNER = "O";

    private static final String KEY_NAMESPACE = "NS";

    @Nonnull
    private final StructureAttributeOwner owner;

    @Nonnull
    private final Map<String, PDFObject> attributes;

    private final PDFObject namespace;

    /**
     * Creates an attribute object from a PDF dictionary.
     *
     * @param source the PDF dictionary value
     * @throws PDFParseException if the object is not a dictionary or stream or misses the owner key
     */
    public StructureAttributeObject(PDFObject source) throws PDFParseException {
        // Indirect references are resolved first, so both the type check and the key lookups work
        // on the real object.
        PDFObject resolved = source.dereference();
        int type = resolved.getType();
        if (type != PDFObject.DICTIONARY && type != PDFObject.STREAM) {
            throw new PDFParseException("Attribute object must be a dictionary or stream: " + resolved);
        }
        PDFObject ownerObject = resolved.getDictRef(KEY_OWNER);
        if (ownerObject == null) {
            throw new PDFParseException("Missing owner in attribute object: " + resolved);
        }
        // A missing owner fails construction. Callers that read several objects, such as the class
        // map parser, catch this per entry.
        this.owner = StructureAttributeOwner.of(ownerObject.getStringValue());
        // NS is optional, so the namespace may be null.
        this.namespace = resolved.getDictRef(KEY_NAMESPACE);

        // The insertion-ordered copy keeps the dictionary's iteration order. The map structure is
        // a snapshot, while the PDFObject values are shared with the source.
        Map<String, PDFObject> copy = new LinkedHashMap<>();
        for (Map.Entry<String, PDFObject> entry : resolved.getDictionary().entrySet()) {
            String key = entry.getKey();
            if (!KEY_OWNER.equals(key) && !KEY_NAMESPACE.equals(key)) {
                copy.put(key, entry.getValue());
            }
        }
        this.attributes = Collections.unmodifiableMap(copy);
    }

    /**
     * @return the owner namespace
     */
    public @Nonnull StructureAttributeOwner getOwner() {
        return owner;
    }

    /**
     * @return the optional namespace object
     */
    public @Nullable PDFObject getNamespace() {
        return namespace;
    }

    /**
     * @return the raw attributes for this object
     */
    public @Nonnull Map<String, PDFObject> getAttributes() {
        return attributes;
    }

    /**
     * Returns a single raw attribute.
     *
     * @param name the attribute key
     * @return the raw PDF object
     */
    public @Nullable PDFObject getAttribute(@Nonnull String name) {
        return attributes.get(name);
    }
}
