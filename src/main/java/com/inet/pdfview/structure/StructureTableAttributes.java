package com.inet.pdfview.structure;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.error.PDFParseException;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Typed read access over the raw (unresolved) Table attribute entries of a structure
 * tree node, with applicability-aware lookup.
 */
public final class StructureTableAttributes {

	private final StructureTreeNode node;

	/** only attributes with a known key */
	@Nonnull
	private final Map<StructureTableAttribute, PDFObject> rawValues;

	/** attributes to inherit from, may be null */
	private final StructureTableAttributes inheritedAttributes;

	/** whether inheritable attributes without own value are looked up in the inherited attributes */
	private final boolean inherit;

	StructureTableAttributes(@Nonnull StructureTreeNode node, @Nonnull Map<String, PDFObject> values) {
		this(node, values, null, false);
	}

	StructureTableAttributes(@Nonnull StructureTreeNode node, @Nonnull Map<String, PDFObject> values,
			@Nullable StructureTableAttributes inheritedAttributes, boolean inherit) {
		this.node = node;
		this.inheritedAttributes = inheritedAttributes;
		this.inherit = inherit;
		// Keys unknown to StructureTableAttribute are dropped, so only ColSpan and RowSpan can be
		// stored.
		if (values.isEmpty()) {
			rawValues = Collections.emptyMap();
		} else {
			Map<StructureTableAttribute, PDFObject> known = new EnumMap<>(StructureTableAttribute.class);
			for (Map.Entry<String, PDFObject> e : values.entrySet()) {
				StructureTableAttribute attribute = StructureTableAttribute.forKey(e.getKey());
				if (attribute != null) {
					known.put(attribute, e.getValue());
				}
			}
			// Copying out of the EnumMap keeps the enum order. The stored map is unmodifiable.
			this.rawValues = known.isEmpty() ? Collections.emptyMap()
					: Collections.unmodifiableMap(new LinkedHashMap<>(known));
		}
	}

	/**
	 * Raw value of a table attribute. If the attribute is not declared and it is inheritable, the
	 * inherited attributes are asked when inheritance is enabled.
	 * 
	 * @param attribute the table attribute
	 * @return raw PDF value, or null
	 */
	public @Nullable PDFObject getRaw(@Nonnull StructureTableAttribute attribute) {
		// Applicability is checked first, so a ColSpan on a node that is not TH or TD reads as
		// absent.
		if (!appliesTo(attribute)) {
			// an attribute that does not apply to this node is treated as absent, the raw entry is ignored
			return null;
		}
		PDFObject value = rawValues.get(attribute);
		if (value != null) {
			return value;
		}
		if (inherit && attribute.isInheritable() && inheritedAttributes != null) {
			// Unlike the layout attributes, the ancestor is asked through getRaw(), so the
			// ancestor's applicability also applies. With the current constants this branch is
			// never taken, because none is inheritable.
			return inheritedAttributes.getRaw(attribute);
		}
		return null;
	}

	/**
	 * If an attribute is defined by this collection or one of its inheritance steps.
	 * 
	 * @param attribute the attribute
	 * @return true, if the attribute is defined
	 */
	public boolean isDefined(@Nonnull StructureTableAttribute attribute) {
		return getRaw(attribute) != null;
	}

	/**
	 * The defined attributes. With inheritance enabled the inherited values are already applied here.
	 * 
	 * @return collection of the defined attributes
	 */
	public @Nonnull Map<StructureTableAttribute, PDFObject> getDefinedAttributes() {
		// No own values and no inheritance means the empty map can be returned as is.
		if (!inherit && rawValues.isEmpty()) {
			return rawValues;
		}
		Map<StructureTableAttribute, PDFObject> defined = new EnumMap<>(StructureTableAttribute.class);
		for (StructureTableAttribute attribute : StructureTableAttribute.values()) {
			PDFObject value = getRaw(attribute);
			if (value != null) {
				defined.put(attribute, value);
			}
		}
		return defined.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(defined);
	}

	/**
	 * Attribute as integer value.
	 * 
	 * @param key the table attribute
	 * @return the value, or null
	 */
	public @Nullable Integer getInteger(@Nonnull StructureTableAttribute key) {
		PDFObject value = getRaw(key);
		if (value == null) {
			return null;
		}
		try {
			value = value.dereference();
			// Only numbers are accepted. Any other type, or a parse failure, reads as undefined.
			if (value.getType() == PDFObject.NUMBER) {
				return value.getIntValue();
			}
		} catch (PDFParseException e) {
			// treated as not defined
		}
		return null;
	}

	/**
	 * If the attribute applies to the owning node.
	 * 
	 * @param key the table attribute
	 * @return true, if the attribute is applicable to this node
	 */
	public boolean appliesTo(@Nonnull StructureTableAttribute key) {
		return key.getApplicability().appliesTo(node, this);
	}

}
