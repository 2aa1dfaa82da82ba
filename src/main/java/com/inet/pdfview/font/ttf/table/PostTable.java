package com.inet.pdfview.font.ttf.table;

import com.inet.pdfview.data.IDataBuffer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The 'post' table: PostScript information (italic angle, underline, fixed pitch) and, in the formats 1 and 2, the
 * PostScript names of the glyphs. A new table is of format 3, without names.
 */
public class PostTable extends TrueTypeTable {

    /** the 258 glyph names of the standard Macintosh character set, in their order */
    private static final String[] MAC_GLYPH_NAMES = ( ".notdef .null nonmarkingreturn space exclam quotedbl numbersign "
            + "dollar percent ampersand quotesingle parenleft parenright asterisk plus comma hyphen period slash zero one two "
            + "three four five six seven eight nine colon semicolon less equal greater question at A B C D E F G H I J K L M N "
            + "O P Q R S T U V W X Y Z bracketleft backslash bracketright asciicircum underscore grave a b c d e f g h i j k l "
            + "m n o p q r s t u v w x y z braceleft bar braceright asciitilde Adieresis Aring Ccedilla Eacute Ntilde "
            + "Odieresis Udieresis aacute agrave acircumflex adieresis atilde aring ccedilla eacute egrave ecircumflex "
            + "edieresis iacute igrave icircumflex idieresis ntilde oacute ograve ocircumflex odieresis otilde uacute ugrave "
            + "ucircumflex udieresis dagger degree cent sterling section bullet paragraph germandbls registered copyright "
            + "trademark acute dieresis notequal AE Oslash infinity plusminus lessequal greaterequal yen mu partialdiff "
            + "summation product pi integral ordfeminine ordmasculine Omega ae oslash questiondown exclamdown logicalnot "
            + "radical florin approxequal Delta guillemotleft guillemotright ellipsis nonbreakingspace Agrave Atilde Otilde OE "
            + "oe endash emdash quotedblleft quotedblright quoteleft quoteright divide lozenge ydieresis Ydieresis fraction "
            + "currency guilsinglleft guilsinglright fi fl daggerdbl periodcentered quotesinglbase quotedblbase perthousand "
            + "Acircumflex Ecircumflex Aacute Edieresis Egrave Iacute Icircumflex Idieresis Igrave Oacute Ocircumflex apple "
            + "Ograve Uacute Ucircumflex Ugrave dotlessi circumflex tilde macron breve dotaccent ring cedilla hungarumlaut "
            + "ogonek caron Lslash lslash Scaron scaron Zcaron zcaron brokenbar Eth eth Yacute yacute Thorn thorn minus "
            + "multiply onesuperior twosuperior threesuperior onehalf onequarter threequarters franc Gbreve gbreve Idotaccent "
            + "Scedilla scedilla Cacute cacute Ccaron ccaron dcroat" ).split( " " );

    /** the names by glyph id; empty if the table has none */
    private String[] glyphNames = new String[0];

    /**
     * Create a post table of format 3.0 (no glyph names), upright, not of fixed pitch.
     */
    public PostTable() {
        // 32 bytes is the header alone. Italic angle at 4, underline position and thickness at 8
        // and 10, isFixedPitch at 12.
        super( 0x706F7374, 32 ); // 'post'
        // Version 3.0 as 16.16 fixed point.
        getBuffer().putInt( 0, 0x00030000 );
    }

    /**
     * Set whether the font is of fixed pitch.
     * @param isFixedPitch 0 for proportional, any other value for fixed pitch
     */
    public void setIsFixedPitch( int isFixedPitch ) {
        getBuffer().putInt( 12, isFixedPitch );
    }

    /**
     * Get the PostScript name of a glyph.
     * @param glyphId the glyph id
     * @return the name or null if the table has none for the glyph
     */
    public String getGlyphName( int glyphId ) {
        return glyphId >= 0 && glyphId < glyphNames.length ? glyphNames[glyphId] : null;
    }

    /**
     * Get the glyph of a PostScript name.
     * @param name the glyph name
     * @return the first glyph id with this name, or -1 if there is none
     */
    public int getGlyphId( String name ) {
        // Linear search. For format 3 the list is empty, so the result is always -1.
        return Arrays.asList( glyphNames ).indexOf( name );
    }

    @Override
    public void setData( IDataBuffer data ) {
        super.setData( data );
        ByteBuffer buf = getBuffer();
        int format = buf.getInt( 0 );
        if( format == 0x00010000 ) {
            // Format 1 uses the standard list as it is. The array is shared, so glyphNames must
            // not be altered.
            glyphNames = MAC_GLYPH_NAMES;
        } else if( format == 0x00020000 ) {
            // Format 2: the glyph count at 32, then one 2-byte name index per glyph, then the
            // Pascal strings.
            int numGlyphs = buf.getChar( 32 );
            List<String> names = new ArrayList<>(); // the Pascal strings after the name indices
            // Each string is a length byte followed by that many bytes, so the next one starts 1 +
            // length further on.
            for( int pos = 34 + 2 * numGlyphs; pos < buf.limit(); pos += 1 + (buf.get( pos ) & 0xFF) ) {
                // A last string that runs past the end of the table is cut at the limit.
                byte[] bytes = new byte[Math.min( buf.get( pos ) & 0xFF, buf.limit() - pos - 1 )];
                buf.get( pos + 1, bytes );
                names.add( new String( bytes, StandardCharsets.ISO_8859_1 ) );
            }
            glyphNames = new String[numGlyphs];
            for( int i = 0; i < numGlyphs; i++ ) {
                int index = buf.getChar( 34 + 2 * i );
                // Indices below 258 name a standard glyph. Higher ones count into the table's own
                // strings, e.g. 260 gives names.get(2). An index past these gives null.
                glyphNames[i] = index < MAC_GLYPH_NAMES.length ? MAC_GLYPH_NAMES[index]
                                : index - MAC_GLYPH_NAMES.length < names.size() ? names.get( index - MAC_GLYPH_NAMES.length ) : null;
            }
        }
    }
}
