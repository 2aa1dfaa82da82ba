package com.inet.pdfview.structure;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Typed representation of the Table attribute owner ({@code /O /Table}).
 * <p>
 * Each attribute also carries its inheritance and applicability
 * properties.
 */
public enum StructureTableAttribute {

	/**
	 * Neither attribute is inheritable, so StructureTableAttributes never consults ancestors for
	 * them.
	 */
	COL_SPAN("ColSpan", false, ValueType.INTEGER, Applicability.TABLE_CELLS),
	ROW_SPAN("RowSpan", false, ValueType.INTEGER, Applicability.TABLE_CELLS);

	public enum ValueType {
		INTEGER
	}

	public enum Applicability {
		/**
		 * applicable to table cell (TD and TH)
		 */
		TABLE_CELLS {

			@Override
			public boolean appliesTo(StructureTreeNode node, StructureTableAttributes attributes) {
				// The attribute collection parameter is not used. Only the node's type decides.
				return node.isAnyType("TH", "TD");
			}
		};

		public abstract boolean appliesTo(StructureTreeNode structureObject, StructureTableAttributes attributes);
	}

	/**
	 * Filled once in the static block after all constants exist. Lookup is an exact,
	 * case-sensitive key match, and unknown keys give null.
	 */
	private static final Map<String, StructureTableAttribute> LOOKUP = new HashMap<>();

	static {
		for (StructureTableAttribute v : values()) {
			LOOKUP.put(v.key, v);
		}
	}

	@Nonnull
	private final String key;

	private final boolean inheritable;

	@Nonnull
	private final ValueType valueType;

	@Nonnull
	private final Applicability applicability;

	/**
	 * Each key must be unique, because a second constant with the same key would replace the first
	 * in LOOKUP.
	 */
	StructureTableAttribute(@Nonnull String key, boolean inheritable, @Nonnull ValueType valueType, @Nonnull Applicability applicability) {
		this.key = key;
		this.inheritable = inheritable;
		this.valueType = valueType;
		this.applicability = applicability;
	}

	/**
	 * The PDF dictionary key of the attribute.
	 * 
	 * @return the PDF dictionary key
	 */
	public @Nonnull String getKey() {
		return key;
	}

	/**
	 * If the attribute is inherited by descendants without own value.
	 * 
	 * @return true, if the attribute is inheritable
	 */
	public boolean isInheritable() {
		return inheritable;
	}

	/**
	 * The common value type of the attribute.
	 * 
	 * @return the common value type
	 */
	public @Nonnull ValueType getValueType() {
		return valueType;
	}

	/**
	 * The applicability of this attribute in the current structure object.
	 * 
	 * @return applicability of this attribute
	 */
	public @Nonnull Applicability getApplicability() {
		return applicability;
	}

	/**
	 * Lookup by PDF dictionary key.
	 * 
	 * @param key the PDF dictionary key
	 * @return the matching attribute, or null
	 */
	public static @Nullable StructureTableAttribute forKey(@Nonnull String key) {
		return LOOKUP.get(key);
	}
}
