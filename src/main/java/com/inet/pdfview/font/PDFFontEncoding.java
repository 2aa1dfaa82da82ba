package com.inet.pdfview.font;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.error.PDFParseException;

import java.util.HashMap;
import java.util.Map;

/**
 * The encoding of a simple font: a base encoding (StandardEncoding, WinAnsiEncoding, MacRomanEncoding, or the
 * built-in encoding of Symbol or ZapfDingbats) changed by the /Differences of an encoding dictionary.
 */
public class PDFFontEncoding {

    /** StandardEncoding */
    public static final int STANDARD      = 0;

    /** WinAnsiEncoding */
    public static final int WIN_ANSI      = 1;

    /** MacRomanEncoding */
    public static final int MAC_ROMAN     = 2;

    /** the built-in encoding of the Symbol font */
    public static final int SYMBOL        = 3;

    /** the built-in encoding of the ZapfDingbats font */
    public static final int ZAPF_DINGBATS = 4;

    private final int                    type;

    private final ICharMapper            base;

    private final Map<Character, String> differences = new HashMap<>();

    /**
     * Creates the encoding of a simple font.
     *
     * @param baseFont the /BaseFont of the font; Symbol and ZapfDingbats have their own built-in encoding, the other
     *            fonts StandardEncoding
     * @param encoding the /Encoding of the font: a name, a dictionary with /BaseEncoding and /Differences, or null
     * @throws PDFParseException if the dictionary can't be read
     */
    public PDFFontEncoding( String baseFont, PDFObject encoding ) throws PDFParseException {
        // baseFont must not be null. The font name picks the default base encoding, and a known
        // /BaseEncoding name below overrides it.
        int type = baseFont.contains( "Symbol" ) ? SYMBOL : baseFont.contains( "Dingbats" ) ? ZAPF_DINGBATS : STANDARD;
        // A name /Encoding is itself the base; for a dictionary the base is its /BaseEncoding,
        // which can be absent.
        PDFObject baseName = encoding;
        if( encoding != null && encoding.getType() == PDFObject.DICTIONARY ) {
            baseName = encoding.getDictRef( "BaseEncoding" );
            PDFObject diffs = encoding.getDictRef( "Differences" );
            if( diffs != null ) {
                // In /Differences a number sets the next code, and each name takes the current
                // code and advances it. [32 /space /exclam] maps 32 and 33. Names before any
                // number start at code 0.
                int code = 0;
                for( PDFObject item : diffs.getArray() ) {
                    if( item.getType() == PDFObject.NUMBER ) {
                        code = item.getIntValue();
                    } else if( item.getType() == PDFObject.NAME ) {
                        // The cast keeps only the low 16 bits of the code.
                        differences.put( (char)code++, item.getStringValue() );
                    }
                }
            }
        }
        if( baseName != null && baseName.getType() == PDFObject.NAME ) {
            switch( baseName.getStringValue() ) {
                case "StandardEncoding":
                    type = STANDARD;
                    break;
                case "WinAnsiEncoding":
                    type = WIN_ANSI;
                    break;
                case "MacRomanEncoding":
                    type = MAC_ROMAN;
                    break;
                // The type taken from the font name stays.
                default: // MacExpertEncoding and unknown names: the font's own encoding
            }
        }
        this.type = type;
        switch( type ) {
            case SYMBOL:
                base = new SymbolCharMapper();
                break;
            case ZAPF_DINGBATS:
                base = new ZapfDingbatsCharMapper();
                break;
            default:
                // Every type other than SYMBOL and ZAPF_DINGBATS uses a Latin table, with
                // StandardEncoding as the fallback.
                base = new LatinCharMapper( FontSupport.getEncoding( type == WIN_ANSI ? "WinAnsiEncoding"
                                : type == MAC_ROMAN ? "MacRomanEncoding" : "StandardEncoding" ) );
        }
    }

    /**
     * @return the base encoding: {@link #STANDARD}, {@link #WIN_ANSI}, {@link #MAC_ROMAN}, {@link #SYMBOL} or
     *         {@link #ZAPF_DINGBATS}
     */
    public int getType() {
        return type;
    }

    /**
     * Returns the glyph name of a code.
     *
     * @param code the character code
     * @return the name, null for an unused code
     */
    public String getName( char code ) {
        // /Differences takes precedence over the base encoding.
        String name = differences.get( code );
        if( name == null ) {
            name = base.getCharName( code );
        }
        // ".notdef" counts as an unused code.
        return ".notdef".equals( name ) ? null : name;
    }

    /**
     * Returns the Unicode character of a code.
     *
     * @param code the character code
     * @return the character, null if the code has none
     */
    public Character getCharFromEncoding( char code ) {
        String name = differences.get( code );
        if( name != null ) {
            // A name from /Differences never falls back to the base encoding, even when the Adobe
            // name lookup finds no character.
            return AdobeCharNames.getCharBasedOnAdobeName( name );
        }
        if( getName( code ) == null ) {
            return null;
        }
        int unicode = base.getUnicodeValue( code );
        // Zero and negative values mean no character. Values above 0xFFFF don't fit in one char,
        // so they also give null.
        return unicode > 0 && unicode <= 0xFFFF ? (char)unicode : null;
    }
}
