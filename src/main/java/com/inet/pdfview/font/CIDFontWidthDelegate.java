package com.inet.pdfview.font;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.error.PDFParseException;

import java.util.HashMap;
import java.util.Map;

/**
 * The glyph widths of a CID font: the /W array, in both of its forms (<code>c [w1 w2 ...]</code> and
 * <code>cfirst clast w</code>), and the default width /DW for all CIDs that /W does not list.
 */
public class CIDFontWidthDelegate {

    private final int defaultWidth;

    /** the widths by CID in thousandths of text space; null if the font has no /W array */
    private final Map<Character, Float> widths;

    /**
     * Read the widths of a CID font.
     * @param fontObj the CID font dictionary
     * @throws PDFParseException if an entry can't be read
     */
    public CIDFontWidthDelegate( PDFObject fontObj ) throws PDFParseException {
        PDFObject dw = fontObj.getDictRef( "DW" );
        // A font without /DW uses 1000, a full em.
        defaultWidth = dw != null ? dw.getIntValue() : 1000;
        PDFObject w = fontObj.getDictRef( "W" );
        // A null map stands for "no /W", which contains() treats as "every CID has a width". An
        // empty /W array instead gives an empty map.
        widths = w != null ? new HashMap<>() : null;
        PDFObject[] items = w != null ? w.getArray() : new PDFObject[0];
        // The form of an entry depends on the type of its second item. For example, [1 [500 600]
        // 10 12 300] gives CIDs 1 and 2 the widths 500 and 600, and CIDs 10 to 12 the width 300.
        for( int i = 0; i + 1 < items.length; ) {
            int first = items[i].getIntValue();
            if( items[i + 1].getType() == PDFObject.ARRAY ) {
                PDFObject[] list = items[i + 1].getArray();
                for( int j = 0; j < list.length; j++ ) {
                    put( first + j, list[j].getFloatValue() );
                }
                i += 2;
            } else if( i + 2 < items.length ) {
                // Capping at 0xFFFF bounds the loop. If last is less than first, no CID is set.
                int last = Math.min( items[i + 1].getIntValue(), 0xFFFF );
                for( int cid = first; cid <= last; cid++ ) {
                    put( cid, items[i + 2].getFloatValue() );
                }
                i += 3;
            } else {
                // An incomplete trailing range entry is ignored.
                break;
            }
        }
    }

    private void put( int cid, float width ) {
        // CIDs outside the char range, including negative ones, are dropped.
        if( cid >= 0 && cid <= 0xFFFF ) {
            widths.put( (char)cid, width );
        }
    }

    /**
     * Whether a CID has a width of the font: it is listed in /W, or the font has no /W and all CIDs take /DW.
     * @param cid the CID
     * @return true if the font defines the width of the CID
     */
    public boolean contains( char cid ) {
        return widths == null || widths.containsKey( cid );
    }

    /**
     * The default width /DW.
     * @return the width in thousandths of text space, 1000 if the font has no /DW
     */
    public int getDefaultWidth() {
        return defaultWidth;
    }

    /**
     * The width of a CID.
     * @param cid the CID
     * @param name the glyph name, not used by CID fonts
     * @return the width in text space units (thousandths of the /W value)
     */
    public float getWidth( char cid, String name ) {
        Float width = widths != null ? widths.get( cid ) : null;
        // The width is scaled from thousandths to text space units. For example, a width of 500
        // gives 0.5.
        return (width != null ? width : defaultWidth) / 1000f;
    }
}
