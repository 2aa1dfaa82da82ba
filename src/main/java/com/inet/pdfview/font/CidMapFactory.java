package com.inet.pdfview.font;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.PDFParser;
import com.inet.pdfview.error.PDFParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Builds the Unicode text of Type0 fonts that have no /ToUnicode map: from what their encoding CMap implies, and from
 * the CID to Unicode tables of the Adobe character collections.
 */
public class CidMapFactory {

    /**
     * Only static methods, so the class is never instantiated.
     */
    private CidMapFactory() {
    }

    /**
     * Get the Unicode text of the CIDs of a character collection, from its resource: one line per CID (from CID 0 on),
     * each the hex Unicode value of the CID, as the cidToUnicode files of Debian's poppler-data package.
     * @param collection the collection
     * @return the map by CID, null if the resource is not there or can't be read
     */
    static PDFFontToUnicodeMap getToUnicodeMap( AdobeCharacterCollection collection ) {
        try( InputStream in = CidMapFactory.class.getResourceAsStream( collection.getResourceName() ) ) {
            if( in == null ) {
                PDFParser.LOGGER.debug( "No CID to Unicode table for " + collection );
                return null;
            }
            // The line index is the CID, and a blank line gives 0. Only the first field of a line
            // is read. A line that is not hex throws, which discards the whole table and returns
            // null.
            int[] unicodes = new BufferedReader( new InputStreamReader( in, StandardCharsets.US_ASCII ) ).lines()
                .mapToInt( line -> line.isBlank() ? 0 : Integer.parseInt( line.trim().split( "\\s+" )[0], 16 ) ).toArray();
            return new PDFFontToUnicodeMap( unicodes );
        } catch( IOException | RuntimeException e ) {
            PDFParser.LOGGER.warn( e );
            return null;
        }
    }

    /**
     * Get the Unicode text that the encoding CMap of a Type0 font implies: for a CMap stream of an Adobe character
     * collection (/CIDSystemInfo) the Unicode values of the CIDs that it maps the codes to.
     * @param encodingObj the /Encoding of the Type0 font: a CMap name or stream
     * @param encoding the encoding of the font
     * @return the map by character code, null if the encoding implies none; a CMap whose name says UCS2 or UTF16 has
     *         codes that are their Unicode values already
     * @throws PDFParseException if the CMap can't be read
     */
    public static PDFFontToUnicodeMap getUnicodeMapping( PDFObject encodingObj, PDFFontEncoding encoding ) throws PDFParseException {
        // Only a CMap stream carries /CIDSystemInfo; a CMap name gives null here.
        if( encodingObj == null || encodingObj.getType() != PDFObject.STREAM ) {
            return null;
        }
        PDFObject info = encodingObj.getDictRef( "CIDSystemInfo" );
        PDFObject registry = info != null ? info.getDictRef( "Registry" ) : null;
        PDFObject ordering = info != null ? info.getDictRef( "Ordering" ) : null;
        AdobeCharacterCollection collection = registry != null && ordering != null
                        ? AdobeCharacterCollection.fromName( registry.getStringValue() + "-" + ordering.getStringValue() ) : null;
        PDFFontToUnicodeMap cidToUnicode = collection != null ? collection.getToUnicodeMap() : null;
        // Without a table for the collection, null is returned before the CMap is parsed.
        if( cidToUnicode == null ) {
            return null;
        }
        PDFCMap cmap = PDFCMap.getCMap( encodingObj, encodingObj.getOwner() != null ? encodingObj.getOwner().getDecrypter() : null );
        // All 65536 codes are mapped. CID 0 and negative Unicode values give 0.
        int[] unicodes = new int[0x10000];
        for( int code = 0; code < unicodes.length; code++ ) {
            char cid = cmap.map( (char)code );
            unicodes[code] = cid == 0 ? 0 : Math.max( cidToUnicode.getUnicodeValue( cid ), 0 );
        }
        // If no code maps to a non-zero value, null is returned instead of an empty map.
        return Arrays.stream( unicodes ).anyMatch( u -> u > 0 ) ? new PDFFontToUnicodeMap( unicodes ) : null;
    }
}
