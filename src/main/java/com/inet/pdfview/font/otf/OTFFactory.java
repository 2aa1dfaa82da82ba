package com.inet.pdfview.font.otf;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.PDFParser;
import com.inet.pdfview.decrypt.PDFDecrypter;
import com.inet.pdfview.font.PDFFont;
import com.inet.pdfview.font.PDFFontDescriptor;
import com.inet.pdfview.font.PDFFontToUnicodeMap;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.File;
import java.io.IOException;

import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Class for {@link PDFFont OpenType font} handling loading, caching etc.
 *
 */
public class OTFFactory {

    /**
     * Factory and pool are static, so all documents share one font pool.
     */
    private static OTFFactory instance = new OTFFactory();

    private static OTFPool pool = new OTFPool();

    /**
     * Get the font pool.
     *
     * @return the pool that saves font information
     */
    public OTFPool getPool() {
        return pool;
    }

    private OTFFactory() {
    }

    /**
     * Get the factory instance.
     *
     * @return the factory
     */
    public static OTFFactory getInstance() {
        return instance;
    }

    /**
     * Get {@link PDFFont OpenType font} for a font name. If the font is not
     * registered, null will be returned. If a font information will be found, a
     * PDFOT font will be created.
     *
     * @param baseFont
     *            the base font name
     * @param obj
     *            the font object
     * @param descriptor
     *            the PDF fonts descriptor, otherwise default font will be used
     * @param decryptor
     *            the decrypter, <code>null</code> if no decryption is used
     * @param toUnicodeMap
     *            the ToUnicode map, can be <code>null</code>
     * @param encodingType
     *            the font encoding name
     * @return the font
     */
    public synchronized @Nullable PDFFont getOTFFont( String baseFont, PDFObject obj, PDFFontDescriptor descriptor,
            PDFDecrypter decryptor, PDFFontToUnicodeMap toUnicodeMap, String encodingType ) {
        PDFFont f = null;
        // Only the PDF name escapes #20 and #2D are decoded, for example "My#20Font" becomes "My
        // Font", so the name can match names read from the font files.
        String fontName = baseFont.replace( "#20", " " );
        fontName = fontName.replace( "#2D", "-" );
        OTFInfo info = pool.getFontInfo( fontName );
        // A font name not found in the pool gives null, and the caller falls back to other fonts.
        if (info == null) {
            return null;
        }
        try {
            // Any failure while creating the font is logged and gives null.
            f = createOTFBasedOnAwt( fontName, obj, descriptor, decryptor, toUnicodeMap, encodingType, info );
        } catch( Exception ex ) {
            PDFParser.LOGGER.error( ex );
        }
        return f;
    }

    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Caller must check it")
    private PDFFont createOTFBasedOnAwt( String fontName, PDFObject obj, PDFFontDescriptor descriptor,
            PDFDecrypter decryptor, PDFFontToUnicodeMap toUnicodeMap, String encodingType, OTFInfo info )
            throws FontFormatException, IOException {
        // The AWT font is loaded once per file and kept in its OTFInfo; the synchronized
        // getOTFFont keeps the check and the set together.
        Font awtfont = info.getAWTFont();
        if( awtfont == null ) {
            awtfont = Font.createFont( Font.TRUETYPE_FONT, new File( info.getFontPath() ) );
            info.setAWTFont( awtfont );
        }
        // A null descriptor throws here; getOTFFont logs that and returns null.
        int fontStyle = descriptor.calculateStyle();
        return new OTFBasedOnAwt( fontName, obj, descriptor, decryptor, toUnicodeMap, awtfont, fontStyle, encodingType );
    }

}
