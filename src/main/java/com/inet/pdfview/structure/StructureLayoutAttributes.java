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
 * Typed read access over the raw (unresolved) layout attribute entries of a structure tree node.
 */
public final class StructureLayoutAttributes {

	/**
	 * Default placement names, used by getPlacement() when none is declared or the declared value
	 * is not a name.
	 */
	static final String PLACEMENT_BLOCK = "Block";

	static final String PLACEMENT_INLINE = "Inline";

	/** owning node, used for the default placement and the applicability checks */
	private final StructureTreeNode node;

	/** only attributes with a known key */
	@Nonnull
	private final Map<StructureLayoutAttribute, PDFObject> rawValues;

	/** attributes to inherit from, may be null */
	private final StructureLayoutAttributes inheritedAttributes;

	/** whether inheritable attributes without own value are looked up in the inherited attributes */
	private final boolean inherit;

	StructureLayoutAttributes(@Nonnull StructureTreeNode node, @Nonnull Map<String, PDFObject> values) {
		this(node, values, null, false);
	}

	StructureLayoutAttributes(@Nonnull StructureTreeNode node, @Nonnull Map<String, PDFObject> values,
			@Nullable StructureLayoutAttributes inheritedAttributes, boolean inherit) {
		this.node = node;
		this.inheritedAttributes = inheritedAttributes;
		this.inherit = inherit;
		// Keys unknown to StructureLayoutAttribute are dropped here, so no getter or
		// getDefinedAttributes() ever reports them.
		if (values.isEmpty()) {
			rawValues = Collections.emptyMap();
		} else {
			Map<StructureLayoutAttribute, PDFObject> known = new EnumMap<>(StructureLayoutAttribute.class);
			for (Map.Entry<String, PDFObject> e : values.entrySet()) {
				StructureLayoutAttribute attribute = StructureLayoutAttribute.forKey(e.getKey());
				if (attribute != null) {
					known.put(attribute, e.getValue());
				}
			}
			// Copying out of the EnumMap keeps the enum declaration order. The stored map is never
			// modifiable.
			this.rawValues = known.isEmpty() ? Collections.emptyMap()
					: Collections.unmodifiableMap(new LinkedHashMap<>(known));
		}
	}

	/**
	 * Raw value of a layout attribute. If the attribute is not declared and it is inheritable, the
	 * inherited attributes are asked when inheritance is enabled.
	 * 
	 * @param attribute the layout attribute
	 * @return raw PDF value, or null
	 */
	public @Nullable PDFObject getRaw(@Nonnull StructureLayoutAttribute attribute) {
		// Applicability is checked before the own value and before inheritance. An attribute that
		// does not apply to this node is therefore never inherited into it either.
		if (!appliesTo(attribute)) {
			// an attribute that does not apply to this node is treated as absent, the raw entry is ignored
			return null;
		}
		PDFObject value = rawValues.get(attribute);
		if (value != null) {
			return value;
		}
		// Inheritance needs all three conditions. The ancestor is asked via getInheritedRaw(), so
		// the ancestor's own applicability is not checked.
		if (inherit && attribute.isInheritable() && inheritedAttributes != null) {
			return inheritedAttributes.getInheritedRaw(attribute);
		}
		return null;
	}

	/**
	 * Raw value that a descendant inherits: an ancestor passes its value on even where the attribute does not apply
	 * to the ancestor itself.
	 */
	private @Nullable PDFObject getInheritedRaw(@Nonnull StructureLayoutAttribute attribute) {
		// Walks up the chain until the first own value. A level without inherit ends the walk with
		// its own value or null. isInheritable() is not rechecked here, because getRaw() already
		// did.
		PDFObject value = rawValues.get(attribute);
		return value != null || !inherit || inheritedAttributes == null ? value : inheritedAttributes.getInheritedRaw(attribute);
	}

	/**
	 * If an attribute is defined by this collection or one of its inheritance steps.
	 * 
	 * @param attribute the layout attribute
	 * @return true, if the attribute is defined
	 */
	public boolean isDefined(@Nonnull StructureLayoutAttribute attribute) {
		// This follows getRaw(), so non-applicable attributes are never defined and the Placement
		// default does not count.
		return getRaw(attribute) != null;
	}

	/**
	 * The defined attributes. With inheritance enabled the inherited values are already applied here.
	 * The default {@code Placement} is not applied here, use {@link #getPlacement()} for a resolved value.
	 * 
	 * @return collection of the defined attributes
	 */
	public @Nonnull Map<StructureLayoutAttribute, PDFObject> getDefinedAttributes() {
		// Shortcut: no own values and no inheritance means nothing can be defined. Otherwise every
		// enum value is probed, including its applicability check.
		if (!inherit && rawValues.isEmpty()) {
			return rawValues;
		}
		Map<StructureLayoutAttribute, PDFObject> defined = new EnumMap<>(StructureLayoutAttribute.class);
		for (StructureLayoutAttribute attribute : StructureLayoutAttribute.values()) {
			PDFObject value = getRaw(attribute);
			if (value != null) {
				defined.put(attribute, value);
			}
		}
		// The result is in enum order and unmodifiable.
		return defined.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(defined);
	}

	/**
	 * Placement attribute of the node. If not declared, an inline level node is {@code Inline},
	 * anything else {@code Block}.
	 * 
	 * @return placement name
	 */
	public @Nonnull String getPlacement() {
		// getNameInternal() is used rather than getName(), because getName(PLACEMENT) calls back
		// into this method.
		String placement = getNameInternal(StructureLayoutAttribute.PLACEMENT);
		// A declared Placement that is not a name or string also falls back to the node-dependent
		// default.
		return placement != null ? placement : (node.isInlineLevelForLayout() ? PLACEMENT_INLINE : PLACEMENT_BLOCK);
	}

	/**
	 * WritingMode attribute of the node.
	 * 
	 * @return the writing mode, may be null
	 */
	public @Nullable String getWritingMode() {
		return getName(StructureLayoutAttribute.WRITING_MODE);
	}

	/**
	 * Attribute as name. Returns null if the value is not a name or string.
	 * 
	 * @param key the layout attribute
	 * @return the value, or null
	 */
	public @Nullable String getName(@Nonnull StructureLayoutAttribute key) {
		// For Placement the result is never null, because the default is applied.
		if (key == StructureLayoutAttribute.PLACEMENT) {
			return getPlacement(); // the default placement depends on the node
		}
		return getNameInternal(key);
	}

	/**
	 * Attribute as array of names. A single name is wrapped into a single-element array.
	 * 
	 * @param key the layout attribute
	 * @return the value, or null
	 */
	public @Nullable String[] getNameArray(@Nonnull StructureLayoutAttribute key) {
		// One non-name element, an empty array or a parse failure all yield null rather than a
		// partial result.
		PDFObject value = getRaw(key);
		if (value == null) {
			return null;
		}
		try {
			value = value.dereference();
			int type = value.getType();
			if (type == PDFObject.NAME || type == PDFObject.STRING) {
				return new String[] { value.getStringValue() };
			} else if (type == PDFObject.ARRAY) {
				PDFObject[] array = value.getArray();
				String[] stringArray = new String[array.length];
				for (int i = 0; i < array.length; i++) {
					PDFObject nv = array[i].dereference();
					type = nv.getType();
					if (type == PDFObject.NAME || type == PDFObject.STRING) {
						stringArray[i] = nv.getStringValue();
					} else {
						return null;
					}
				}
				return stringArray.length > 0 ? stringArray : null;
			} else {
				return null;
			}
		} catch (PDFParseException e) {
			return null;
		}
	}

	private @Nullable String getNameInternal(@Nonnull StructureLayoutAttribute key) {
		PDFObject value = getRaw(key);
		if (value == null) {
			return null;
		}
		try {
			value = value.dereference();
			int type = value.getType();
			if (type == PDFObject.NAME || type == PDFObject.STRING) {
				return value.getStringValue();
			}
		} catch (PDFParseException e) {
			// treated as not defined
		}
		return null;
	}

	/**
	 * Attribute as number.
	 * 
	 * @param key the layout attribute
	 * @return the value, or null
	 */
	public @Nullable Double getNumber(@Nonnull StructureLayoutAttribute key) {
		// Only a direct or referenced number is accepted. An array, even with a single number,
		// gives null.
		PDFObject value = getRaw(key);
		if (value == null) {
			return null;
		}
		try {
			value = value.dereference();
			if (value.getType() == PDFObject.NUMBER) {
				return value.getDoubleValue();
			}
		} catch (PDFParseException e) {
			// treated as not defined
		}
		return null;
	}

	/**
	 * Attribute as integer value.
	 * 
	 * @param key the layout attribute
	 * @return the value, or null
	 */
	public @Nullable Integer getInteger(@Nonnull StructureLayoutAttribute key) {
		PDFObject value = getRaw(key);
		if (value == null) {
			return null;
		}
		try {
			value = value.dereference();
			if (value.getType() == PDFObject.NUMBER) {
				return value.getIntValue();
			}
		} catch (PDFParseException e) {
			// treated as not defined
		}
		return null;
	}

	/**
	 * Attribute as number array. A single number is wrapped into a single-element array.
	 * 
	 * @param key the layout attribute
	 * @return the value, or null
	 */
	public double @Nullable [] getNumberArray(@Nonnull StructureLayoutAttribute key) {
		PDFObject value = getRaw(key);
		if (value == null) {
			return null;
		}
		try {
			value = value.dereference();
			if (value.getType() == PDFObject.NUMBER) {
				return new double[] { value.getDoubleValue() };
			} else if (value.getType() == PDFObject.ARRAY) {
				PDFObject[] array = value.getArray();
				double[] doubleArray = new double[array.length];
				for (int i = 0; i < array.length; i++) {
					// Elements are not type-checked here. Any PDFParseException while reading one
					// makes the whole result null. An empty array gives an empty result, unlike
					// getNameArray().
					doubleArray[i] = array[i].dereference().getDoubleValue();
				}
				return doubleArray;
			}
		} catch (PDFParseException e) {
			// treated as not defined
		}
		return null;
	}

	/**
	 * Attribute as rectangle (4 numbers as MediaBox).
	 * 
	 * @param key the layout attribute
	 * @return the value, or null
	 */
	public double @Nullable [] getRectangle(@Nonnull StructureLayoutAttribute key) {
		double[] r = getNumberArray(key);
		// Exactly four numbers are required, for example [10 20 110 220]. A single number or any
		// other count gives null.
		return r != null && r.length == 4 ? r : null;
	}

	/**
	 * Attribute as RGB color value.
	 * 
	 * @param key the layout attribute
	 * @return the value, or null
	 */
	public float @Nullable [] getColor(@Nonnull StructureLayoutAttribute key) {
		PDFObject value = getRaw(key);
		if (value == null) {
			return null;
		}
		try {
			value = value.dereference();
			// Only a three-element array of numbers is accepted. A single number, or an array of
			// colours, gives null.
			if (value.getType() == PDFObject.ARRAY) {
				PDFObject[] array = value.getArray();
				if (array.length != 3) {
					return null;
				}
				return toColorTriplet(array);
			}
		} catch (PDFParseException e) {
			// treated as not defined
		}
		return null;
	}

	/**
	 * Attribute as array of RGB color values. A plain RGB value is wrapped into a
	 * single-element array.
	 * 
	 * @param key the layout attribute
	 * @return the value, or null
	 */
	public float @Nullable [][] getColorArray(@Nonnull StructureLayoutAttribute key) {
		PDFObject value = getRaw(key);
		if (value == null) {
			return null;
		}
		try {
			value = value.dereference();
			if (value.getType() != PDFObject.ARRAY) {
				return null;
			}
			PDFObject[] array = value.getArray();
			// A three-element all-number array is read as one colour, so [1 0 0] gives one entry.
			// [[1 0 0] [0 1 0]] gives two entries. Every element must then be a three-number
			// array, or the whole result is null.
			if (array.length == 3 && isNumberArray(array)) {
				// plain RGB triplet
				return new float[][] { toColorTriplet(array) };
			}
			float[][] colors = new float[array.length][];
			for (int i = 0; i < array.length; i++) {
				PDFObject rgb = array[i].dereference();
				if (rgb.getType() != PDFObject.ARRAY) {
					return null;
				}
				colors[i] = toColorTriplet(rgb.getArray());
				if (colors[i] == null) {
					return null;
				}
			}
			return colors.length > 0 ? colors : null;
		} catch (PDFParseException e) {
			return null;
		}
	}

	private float @Nullable [] toColorTriplet(@Nonnull PDFObject[] array) throws PDFParseException {
		// Wrong length or non-numbers give null instead of an exception. Values are narrowed to
		// float without any range check.
		if (array.length == 3 && isNumberArray(array)) {
			return new float[] { (float) array[0].dereference().getDoubleValue(),
					(float) array[1].dereference().getDoubleValue(), (float) array[2].dereference().getDoubleValue() };
		}
		return null;
	}

	private boolean isNumberArray(@Nonnull PDFObject[] array) throws PDFParseException {
		// An empty array counts as numeric, so callers check the length of 3 first.
		for (PDFObject o : array) {
			if (o.dereference().getType() != PDFObject.NUMBER) {
				return false;
			}
		}
		return true;
	}

	/**
	 * If the layout attribute applies to the owning node.
	 * 
	 * @param attribute the layout attribute
	 * @return true, if the attribute is applicable to this node
	 */
	public boolean appliesTo(@Nonnull StructureLayoutAttribute attribute) {
		// getRaw() calls this before every lookup, so an applicability rule that reads from this
		// collection must not ask for the same attribute again.
		return attribute.getApplicability().appliesTo(node, this);
	}

}
