package com.inet.pdfview.font;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.decrypt.PDFDecrypter;
import com.inet.pdfview.error.PDFParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A map between character code and CID value. The map does not support negative values for CID.
 *
 * @see PDFFontToUnicodeMap
 *
 */
public class PDFCIDMap extends PDFCMap {

    /**
     * the map is the character code mapped to the CID value
     */
    private CharCharMap map;

    /**
     * flag to indicate that some CID value was defined with two byte
     */
    private boolean hasTwoByteKeyValue;

    /**
     * True when the stream can't be read or when the parsed map holds no entries. Parser.parse
     * sets it for both constructors.
     */
    private boolean isEmpty;

    public PDFCIDMap(PDFObject obj, PDFDecrypter decryptor) throws PDFParseException {
        byte[] arr = obj.getStream(obj.getRefValue(), decryptor, false);
        // Without stream data readHeader is skipped, so the default two-byte codespace stays and
        // every code goes to the base class mapping.
        if (arr == null) {
            map = new CharCharMap();
            isEmpty = true;
        } else {
            // Only ASCII keywords and digits are read here, so this UTF-8 text and the ISO-8859-1
            // text of readHeader agree on everything parsed.
            Parser parser = new Parser(new String(arr, StandardCharsets.UTF_8));
            map = parser.parse();
            hasTwoByteKeyValue = parser.hasTwoByteKeyValue;
            readHeader(arr);
        }
    }

    /**
     * Create an instance from the given stream data.
     *
     * @param arr the Stream as byte array.
     * @throws java.io.IOException in case of a problem with byte stream
     */
    public PDFCIDMap(byte[] arr) throws IOException {
        final Parser parser = new Parser(new String(arr, "UTF-8"));
        map = parser.parse();
        hasTwoByteKeyValue = parser.hasTwoByteKeyValue;
        readHeader(arr);
    }

    public boolean isEmpty() {
        return isEmpty;
    }

    @Override
    public char map(char src) {
        final char dst = map.get(src);
        return dst == '\uffff' ? super.map(src) : dst;
    }

    /**
     * Get flag to indicate that some CID value was defined with two byte.
     *
     * @return true if CID is defined with 4 digit hex value
     */
    public boolean hasTwoByteKeyValue() {
        // Only source codes written with exactly four hex digits set this. Destination CIDs and
        // decimal values never do.
        return hasTwoByteKeyValue;
    }

    /**
     * A parsing engine for the CID mapping.
     */
    private class Parser {

        /**
         * The referenced stream of the CID map as a string
         */
        private String source;
        /**
         * The pointer of current position in the source string
         */
        private int position;
        /**
         * the length of the hex digits of the last parsed integer value
         */
        private int lastHexDigitLength;

        /**
         * Some constant value in a CMap definition
         */
        private static final String BEGINCIDRANGE = "begincidrange";
        private static final String ENDCIDRANGE = "endcidrange";
        private static final String BEGINCIDCHAR = "begincidchar";
        private static final String ENDCIDCHAR = "endcidchar";

        /**
         * Copied to the outer field by the constructors after parse.
         */
        private boolean hasTwoByteKeyValue;

        /**
         * Creates an instance of this type.
         *
         * @param source character mapping as string
         */
        public Parser(String source) {
            this.source = source;
        }

        /**
         * Parse the CID map.
         * <pre>
         * Parsing the CID map, sample.
         * 1 begincidrange
         * &lt;0024&gt;&lt;002b&gt;2
         * endcidrange
         * 1 begincidchar
         * &lt;0029&gt;10
         * endcidchar
         * </pre>
         *
         * @return the map with the character code (key of the map) with the CID value (value of the
         *         map).
         */
        private CharCharMap parse() {

            final CharCharMap map = new CharCharMap();

            // the start position of the search for the first look up table (LUT)
            int fromPos = 0;
            int startpos;
            // Each begincidrange block takes the count written before its keyword, then reads that
            // many triples of start code, end code and first CID.
            while ((startpos = source.indexOf(BEGINCIDRANGE, fromPos)) != -1) {
                int numberOfRanges = PDFFontToUnicodeMap.getPreviousNumber(source, startpos, BEGINCIDRANGE);
                position = startpos + BEGINCIDRANGE.length();
                for (int i = 0; i < numberOfRanges; i++) {
                    int startSrc = readInteger();
                    hasTwoByteKeyValue = hasTwoByteKeyValue || lastHexDigitLength == 4;
                    int endSrc = readInteger();
                    hasTwoByteKeyValue = hasTwoByteKeyValue || lastHexDigitLength == 4;
                    int startDst = readInteger();
                    // Example: <0024><002b>2 puts codes 0x24 to 0x2B at CIDs 2 to 9. An end below
                    // the start puts nothing, and the char casts keep only the low 16 bits.
                    int rangeLength = Math.min(endSrc - startSrc, Character.MAX_VALUE);
                    for (int j = 0; j <= rangeLength; j++) {
                        map.put((char)(startSrc + j), (char)(startDst + j));
                    }
                }
                // The next block is searched from this end marker. A block without one fails the
                // whole map.
                fromPos = source.indexOf(ENDCIDRANGE, startpos);
                if (fromPos == -1) {
                    throw new RuntimeException("invalid map: cannot find '" + ENDCIDRANGE + "' in " + source);
                }
            }

            // the start position of the search for the first look up table (LUT)
            fromPos = 0;
            int numberOfCidChars = 0;
            // Single mappings are read after all ranges, so they override a range for the same
            // code whatever their order in the stream.
            while ((startpos = source.indexOf(BEGINCIDCHAR, fromPos)) != -1) {
                numberOfCidChars = PDFFontToUnicodeMap.getPreviousNumber(source, startpos, BEGINCIDCHAR);
                position = startpos + BEGINCIDCHAR.length();
                for (int i = 0; i < numberOfCidChars; i++) {
                    int src = readInteger();
                    hasTwoByteKeyValue = hasTwoByteKeyValue || lastHexDigitLength == 4;
                    int dst = readInteger();
                    map.put((char)src, (char)dst);
                }
                fromPos = source.indexOf(ENDCIDCHAR, startpos);
                if (fromPos == -1) {
                    throw new RuntimeException("invalid map: cannot find '" + ENDCIDCHAR + "' in " + source);
                }
            }

            // Sets the outer map's flag, not a field of the parser.
            isEmpty = map.isEmpty();
            return map;
        }

        /**
         * Read an integer value. Input can be a hex or integer value.
         *
         * @return the character code as integer
         */
        private int readInteger() {
            // Stays 0 for a decimal value, so only hex values can set the two-byte flag.
            lastHexDigitLength = 0;
            char ch;
            do {
                // Running out of text before a token throws StringIndexOutOfBoundsException.
                ch = source.charAt(position++);
            } while (Character.isWhitespace(ch));
            final StringBuilder strBuilder = new StringBuilder();
            if (ch == '<') {
                while (position < source.length()) {
                    ch = source.charAt(position++);
                    // Whitespace inside the brackets is dropped, so "<00 24>" gives "0024", four
                    // digits. The first other character must be '>'.
                    if (!((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f') || (ch >= 'A' && ch <= 'F'))
                            && !Character.isWhitespace(ch)) {
                        break;
                    }
                    if (!Character.isWhitespace(ch)) {
                        strBuilder.append(ch);
                    }
                }
                if (ch != '>') {
                    throw new IllegalStateException("hex value is not defined");
                }
                String digits = strBuilder.toString();
                lastHexDigitLength = digits.length();
                // Empty brackets, or a hex value above 7FFFFFFF, throw NumberFormatException.
                return Integer.parseInt(digits, 16);
            }
            if (Character.isDigit(ch)) {
                strBuilder.append(ch);
                while (position < source.length()) {
                    // The character that ends the digits is consumed as well.
                    ch = source.charAt(position++);
                    if (Character.isDigit(ch)) {
                        strBuilder.append(ch);
                    } else {
                        break;
                    }
                }
                return Integer.parseInt(strBuilder.toString());
            }
            throw new IllegalStateException("Invalid token " + ch + " at position " + position);
        }

    }

    /**
     * Searches only this map, without the fallback. Returns the key at the first index that holds
     * the CID, or the CID itself if no code maps to it.
     */
    public int reverseMap(char chr) {
        final char[] values = map.getValues();
        for (int i = 0; i < values.length; i++) {
            if (values[i] == chr) {
                return map.getKeys()[i];
            }
        }
        return chr;
    }
}
