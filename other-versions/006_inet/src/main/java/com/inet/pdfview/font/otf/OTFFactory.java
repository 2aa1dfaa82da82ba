package com.inet.pdfview.font.otf;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.PDFParser;
import com.inet.pdfview.decrypt.PDFDecrypter;
import com.inet.pdfview.font.PDFFont;
import com.inet.pdfview.font.PDFFontDescriptor;
import com.inet.pdfview.font.PDFFontToUnicodeMap;
import com.inet.thread.RunnableSession;
import com.inet.thread.SessionLocator;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.File;
import java.io.IOException;
import java.util.WeakHashMap;

import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Singleton that hands out one OTFPool per RunnableSession.
 */
public class OTFFactory
{

    private static OTFFactory instance = new OTFFactory();
    /**
     * Weak keys let a pool be dropped once its session is no longer referenced elsewhere.
     */
    private WeakHashMap<RunnableSession, OTFPool> sessionToOTF;

    private OTFFactory()
    {
        sessionToOTF = new WeakHashMap<RunnableSession, OTFPool>();
    }

    public static OTFFactory getInstance()
    {
        return instance;
    }

    /**
     * Synchronized so concurrent calls from one session share a single pool. Returns null when no
     * session exists.
     */
    public synchronized OTFPool getPool()
    {
        if (!SessionLocator.exists())
        {
            return null;
        }
        RunnableSession runnableSession = SessionLocator.getCurrent();
        OTFPool otfPool = sessionToOTF.get(runnableSession);
        if (otfPool == null)
        {
            otfPool = new OTFPool();
            sessionToOTF.put(runnableSession, otfPool);
        }
        return otfPool;
    }


    /**
     * Get the instance of a PDFFont based on a physical (Open Type) font
     * 
     * @param baseFont the font name
     * @param obj the font 
     * @param descriptor the font descriptor impelements the style flags
     * @param decryptor the decrypter
     * @param toUnicodeMap for mapping fonts the PDFFontToUnicodeMap to this glyphs
     *                     can be set directly here instead of using the encoding
     * @param encodingType indicates the encoding
     * 
     * @returns the PDF font if in the physical (Open Type) font the mandatory tables to decode
     *          a glyph are availbale
     */
    @Nullable
    public synchronized PDFFont getOTFFont(String baseFont, PDFObject obj, PDFFontDescriptor descriptor, PDFDecrypter decryptor, PDFFontToUnicodeMap toUnicodeMap, String encodingType) {
        OTFPool pool = getPool();
        if (pool == null)
        {
            return null;
        }
        PDFFont f = null;

        String fontName = baseFont.replace("#20", " ");
        // "#2D" is the escaped hyphen.
        fontName = fontName.replace("#2D","-");

        // Exact match against the full names collected by OTFPool.init; null when no scanned file
        // declared this name.
        OTFInfo info = pool.getFontInfo(fontName);       

        if(info == null)
            return null;

        try {
            f = createOTFBasedOnAwt(fontName, obj, descriptor, decryptor, toUnicodeMap, encodingType, info);
        } catch (Exception ex) {
            // Load errors are logged and give null, the same as an unknown font.
            PDFParser.LOGGER.error(ex);
        } 

        return f;
    }

    @SuppressFBWarnings(value="PATH_TRAVERSAL_IN", justification="Caller must check it")
    private PDFFont createOTFBasedOnAwt(String fontName, PDFObject obj, PDFFontDescriptor descriptor, PDFDecrypter decryptor, PDFFontToUnicodeMap toUnicodeMap, String encodingType, OTFInfo info) throws FontFormatException, IOException
    {
        // The AWT font is created once per file and stored in its OTFInfo, shared by every name
        // and style that maps to that file. The style goes to OTFBasedOnAwt separately.
        Font awtfont = info.getAWTFont();
        if(awtfont==null)
        {
            awtfont = Font.createFont(Font.TRUETYPE_FONT, new File(info.getFontPath()));
            info.setAWTFont(awtfont);
        }
        int fontStyle = descriptor.calculateStyle();
        return new OTFBasedOnAwt(fontName, obj, descriptor, decryptor, toUnicodeMap, awtfont, fontStyle,encodingType);
    }

}
