/*
 * Turns a one-byte character code into a glyph name by looking up a glyph index in the given table
 * and passing it to FontSupport. That name is then turned into a Unicode value through
 * AdobeCharNames. For the reverse direction, a name-to-code map is built lazily on the first call.
 */
package com.inet.pdfview.font;

import com.inet.pdfview.PDFParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Character mapping for a WIN_ANSI, STANDARD_ANSI, MAC_ROMAN, SYMBOLIC font.
 */
public class LatinCharMapper implements ICharMapper {

    /**
     * A mapping from encoded value to charGlyph index of font.
     */
    private int[] srcCodeToCharIndex;
    private List<Character> missingCode;
    private final int size;

    /**
     * needed to reverse text extraction.
     */
    private Map<String, Character> nameToSrcCode;

    LatinCharMapper(int[] srcCodeToCharIndex) {
        this.srcCodeToCharIndex = srcCodeToCharIndex;
        size = srcCodeToCharIndex.length;
    }

    @Override
    public String getCharName(char src) {
        // Codes at or past the end of the table have no entry, so they yield null here and 0 from
        // the Unicode lookup.
        if (src >= size) {
            return null;
        }
        int charID = srcCodeToCharIndex[src];
        return FontSupport.getName(charID);
    }

    @Override
    public int getUnicodeValue(char src) {
        if (src >= size) {
            return 0;
        }
        String adobeName = getCharName(src);
        Character chr = AdobeCharNames.getCharBasedOnAdobeName(adobeName);
        if (chr == null) {
            // Each unmappable code is logged only once per mapper instance, and the list is
            // created only when the first such code appears.
            if (missingCode == null) {
                missingCode = new ArrayList<>();
            }
            if (!missingCode.contains(src)) {
                missingCode.add(src);
                PDFParser.LOGGER.warn("src=0x" + Integer.toHexString(src) + " is not contained in encoding");
            }
            return 0;
        }
        return chr;
    }

    @Override
    public char getCharCode(String charName) {
        // The map is built once from the whole table. When two codes share a glyph name, the
        // higher code overwrites the lower one and wins.
        if (nameToSrcCode == null) {
            nameToSrcCode = new HashMap<>();
            for (char src = 0; src < srcCodeToCharIndex.length; src++) {
                int charID = srcCodeToCharIndex[src];
                String chName = FontSupport.getName(charID);
                nameToSrcCode.put(chName, src);
            }
        }
        Character srcCode = nameToSrcCode.get(charName);
        if (srcCode != null) {
            return srcCode;
        }
        // An unknown name returns 0, which callers cannot tell apart from a real mapping to code
        // 0.
        return 0;
    }
}
