/*
 * Lists the keys that may appear under the Layout owner. Each constant carries its dictionary key,
 * whether child elements inherit it, the expected value type and an applicability rule. LOOKUP
 * maps each key back to its constant, and forKey() uses it. The rules decide whether an attribute
 * takes effect on a node. Some rules test only the node's type or layout level. Others read
 * attribute values already resolved for the node, such as Placement or WritingMode.
 */
package com.inet.pdfview.structure;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Attributes of the Layout owner for structure elements.
 */
public enum StructureLayoutAttribute {

    /**
     * Arguments: dictionary key, inheritable, expected value type, applicability rule.
     */
    PLACEMENT("Placement", false, ValueType.NAME, Applicability.ANY),
    WRITING_MODE("WritingMode", true, ValueType.NAME, Applicability.ANY),
    BACKGROUND_COLOR("BackgroundColor", false, ValueType.COLOR, Applicability.ANY),
    BORDER_COLOR("BorderColor", false, ValueType.COLOR_OR_COLOR_ARRAY, Applicability.ANY),
    BORDER_STYLE("BorderStyle", true, ValueType.NAME_OR_NAME_ARRAY, Applicability.ANY),
    COLOR("Color", true, ValueType.COLOR, Applicability.ANY),
    PADDING("Padding", false, ValueType.NUMBER_OR_NUMBER_ARRAY, Applicability.ANY),
    SPACE_BEFORE("SpaceBefore", false, ValueType.NUMBER, Applicability.BLOCK_OR_NON_INLINE),
    SPACE_AFTER("SpaceAfter", false, ValueType.NUMBER, Applicability.BLOCK_OR_NON_INLINE),
    START_INDENT("StartIndent", true, ValueType.NUMBER, Applicability.BLOCK_OR_NON_INLINE),
    END_INDENT("EndIndent", true, ValueType.NUMBER, Applicability.BLOCK_OR_NON_INLINE),
    TEXT_INDENT("TextIndent", true, ValueType.NUMBER, Applicability.BLOCK_TEXT),
    TEXT_ALIGN("TextAlign", true, ValueType.NAME, Applicability.BLOCK_TEXT),
    BBOX("BBox", false, ValueType.RECTANGLE, Applicability.BBOX_TARGETS),
    WIDTH("Width", false, ValueType.NUMBER, Applicability.WIDTH_HEIGHT_TARGETS),
    HEIGHT("Height", false, ValueType.NUMBER, Applicability.WIDTH_HEIGHT_TARGETS),
    BLOCK_ALIGN("BlockAlign", true, ValueType.NAME, Applicability.TABLE_CELLS),
    INLINE_ALIGN("InlineAlign", true, ValueType.NAME, Applicability.TABLE_CELLS),
    T_BORDER_STYLE("TBorderStyle", true, ValueType.NAME_OR_NAME_ARRAY, Applicability.TABLE_CELLS),
    T_PADDING("TPadding", true, ValueType.NUMBER_OR_NUMBER_ARRAY, Applicability.TABLE_CELLS),
    BASELINE_SHIFT("BaselineShift", false, ValueType.NUMBER, Applicability.INLINE_OR_TEXT_CONTAINER),
    LINE_HEIGHT("LineHeight", true, ValueType.NUMBER, Applicability.INLINE_OR_TEXT_CONTAINER),
    TEXT_DECORATION_TYPE("TextDecorationType", true, ValueType.NAME, Applicability.INLINE_OR_TEXT_CONTAINER),
    TEXT_POSITION("TextPosition", true, ValueType.NAME, Applicability.INLINE_OR_TEXT_CONTAINER),
    TEXT_DECORATION_COLOR("TextDecorationColor", true, ValueType.COLOR, Applicability.INLINE_OR_TEXT_CONTAINER),
    TEXT_DECORATION_THICKNESS("TextDecorationThickness", true, ValueType.NUMBER, Applicability.INLINE_OR_TEXT_CONTAINER),
    GLYPH_ORIENTATION_VERTICAL("GlyphOrientationVertical", true, ValueType.INTEGER_OR_NAME, Applicability.VERTICAL_TEXT),
    RUBY_ALIGN("RubyAlign", true, ValueType.NAME, Applicability.RUBY),
    RUBY_POSITION("RubyPosition", true, ValueType.NAME, Applicability.RUBY),
    COLUMN_COUNT("ColumnCount", false, ValueType.INTEGER, Applicability.GROUPING),
    COLUMN_WIDTH("ColumnWidth", false, ValueType.NUMBER_OR_NUMBER_ARRAY, Applicability.GROUPING),
    COLUMN_GAP("ColumnGap", false, ValueType.NUMBER_OR_NUMBER_ARRAY, Applicability.GROUPING);

    /**
     * Filled by the static block below, which runs after all constants exist, so values() is
     * complete.
     */
    private static final Map<String, StructureLayoutAttribute> LOOKUP = new HashMap<>();

    static {
        for (StructureLayoutAttribute attribute : values()) {
            LOOKUP.put(attribute.key, attribute);
        }
    }

    /**
     * Describes only the expected form of a value; no checking against it is done here.
     */
    public enum ValueType {
        NAME,
        INTEGER,
        NUMBER,
        COLOR,
        RECTANGLE,
        INTEGER_OR_NAME,
        NUMBER_OR_NUMBER_ARRAY,
        NAME_OR_NAME_ARRAY,
        COLOR_OR_COLOR_ARRAY
    }

    public enum Applicability {
        ANY {
            @Override
            public boolean appliesTo(StructureTreeNode node, StructureLayoutAttributes attributes) {
                return true;
            }
        },
        BLOCK_OR_NON_INLINE {
            @Override
            public boolean appliesTo(StructureTreeNode node, StructureLayoutAttributes attributes) {
                // Holds for block-level nodes and for any node whose Placement is not Inline. A
                // missing Placement (null) counts as not Inline, so it is true; only a non-block
                // node with Placement Inline gives false.
                return node.isBlockLevelForLayout() || !"Inline".equals(attributes.getPlacement());
            }
        },
        BLOCK_TEXT {
            @Override
            public boolean appliesTo(StructureTreeNode node, StructureLayoutAttributes attributes) {
                // Needs both conditions, unlike the BLOCK_OR_NON_INLINE rule, which accepts
                // either.
                return node.isBlockLevelForLayout() && node.containsTextForLayout();
            }
        },
        BBOX_TARGETS {
            @Override
            public boolean appliesTo(StructureTreeNode node, StructureLayoutAttributes attributes) {
                // Matches by raw type names; WIDTH_HEIGHT_TARGETS differs by adding table cells
                // and dropping Artifact.
                return node.isAnyType("Figure", "Form", "Formula", "Artifact", "Table");
            }
        },
        WIDTH_HEIGHT_TARGETS {
            @Override
            public boolean appliesTo(StructureTreeNode node, StructureLayoutAttributes attributes) {
                return node.isAnyType("Figure", "Form", "Formula", "Table", "TH", "TD");
            }
        },
        TABLE_CELLS {
            @Override
            public boolean appliesTo(StructureTreeNode node, StructureLayoutAttributes attributes) {
                return node.isAnyType("TH", "TD");
            }
        },
        INLINE_OR_TEXT_CONTAINER {
            @Override
            public boolean appliesTo(StructureTreeNode node, StructureLayoutAttributes attributes) {
                return node.isInlineLevelForLayout() || node.containsTextForLayout();
            }
        },
        GROUPING {
            @Override
            public boolean appliesTo(StructureTreeNode node, StructureLayoutAttributes attributes) {
                // Depends on the normalized base type rather than on a list of names.
                return node.getType().getBaseType() == StructureType.BaseType.Grouping;
            }
        },
        VERTICAL_TEXT {
            @Override
            public boolean appliesTo(StructureTreeNode node, StructureLayoutAttributes attributes) {
                String writingMode = attributes.getWritingMode();
                // Example: TbRl starts with Tb and LrTb ends with Tb, so both match; LrBt does
                // not, and an unset WritingMode is false.
                return writingMode != null && (writingMode.startsWith("Tb") || writingMode.endsWith("Tb"));
            }
        },
        RUBY {
            @Override
            public boolean appliesTo(StructureTreeNode node, StructureLayoutAttributes attributes) {
                return node.isAnyType("RB", "RT", "RP");
            }
        };

        /**
         * Takes the node's resolved Layout attributes as well, because some rules read values like
         * Placement or WritingMode from them.
         */
        public abstract boolean appliesTo(StructureTreeNode node, StructureLayoutAttributes attributes);
    }

    @Nonnull
    private final String key;

    /**
     * True for attributes whose value may pass from a parent element to its children.
     */
    private final boolean inheritable;

    @Nonnull
    private final ValueType valueType;

    @Nonnull
    private final Applicability applicability;

    StructureLayoutAttribute(@Nonnull String key, boolean inheritable, @Nonnull ValueType valueType,
                             @Nonnull Applicability applicability) {
        this.key = key;
        this.inheritable = inheritable;
        this.valueType = valueType;
        this.applicability = applicability;
    }

    /**
     * @return the PDF dictionary key
     */
    public @Nonnull String getKey() {
        return key;
    }

    /**
     * @return {@code true} when the attribute is inherited
     */
    public boolean isInheritable() {
        return inheritable;
    }

    /**
     * @return the expected value type
     */
    public @Nonnull ValueType getValueType() {
        return valueType;
    }

    /**
     * @return the applicability rule
     */
    public @Nonnull Applicability getApplicability() {
        return applicability;
    }

    /**
     * Returns the enum value for a PDF key.
     *
     * @param key the PDF key
     * @return the matching enum value or {@code null}
     */
    public static @Nullable StructureLayoutAttribute forKey(@Nonnull String key) {
        // Case-sensitive; returns null for any key not defined by a constant.
        return LOOKUP.get(key);
    }
}
