// Stand-in for the i-net report engine's font cache (com.inet.font.truetype.SessionFontFactoryCache): keeps the
// fonts that decoders generate so that exports can embed them.
package com.inet.font.truetype;

import java.awt.Font;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps temporary fonts, with their TrueType data, by font name.
 */
public class SessionFontFactoryCache {

    private static final Map<String, TempFont> TEMP_FONTS = new ConcurrentHashMap<>();

    private SessionFontFactoryCache() {
    }

    /**
     * A font registered with {@link SessionFontFactoryCache#addTempFont}.
     * @param font the font
     * @param data the TrueType or OpenType file data of the font
     * @param cmapAddition characters mapped to the characters of the font that stand for them
     */
    public record TempFont( Font font, byte[] data, Map<Character, char[]> cmapAddition ) {
    }

    /**
     * Registers a font under its name, replacing a font of the same name.
     * @param font the font
     * @param data the TrueType or OpenType file data of the font
     * @param cmapAddition characters mapped to the characters of the font that stand for them, may be null
     * @throws IOException if the data is no TrueType or OpenType font file
     */
    public static void addTempFont( Font font, byte[] data, Map<Character, char[]> cmapAddition ) throws IOException {
        if( data == null || data.length < 4 || !isFontFile( data ) ) {
            throw new IOException( "No TrueType or OpenType data for font " + font.getName() );
        }
        TEMP_FONTS.put( font.getName(), new TempFont( font, data, cmapAddition ) );
    }

    /**
     * Checks the signature a TrueType, OpenType or TrueType collection file starts with.
     */
    private static boolean isFontFile( byte[] data ) {
        int tag = ( ( data[0] & 0xFF ) << 24 ) | ( ( data[1] & 0xFF ) << 16 ) | ( ( data[2] & 0xFF ) << 8 )
                  | ( data[3] & 0xFF );
        return tag == 0x00010000 || tag == 0x74727565 // 'true'
               || tag == 0x4F54544F // 'OTTO'
               || tag == 0x74746366; // 'ttcf'
    }
}
