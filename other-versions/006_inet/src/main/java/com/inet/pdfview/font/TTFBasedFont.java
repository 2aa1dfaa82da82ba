package com.inet.pdfview.font;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A PDF font whose glyphs are taken from a matching font installed on the system
 * and loaded via AWT.
 *
 */
public class TTFBasedFont extends PDFFont {

    /**
     * the default font size for the glyph loading
     */
    public static final int FONT_SIZE=1;

    /**
     * Sentinel cached for name/style keys with no matching system font. Later lookups find it by
     * equals and return null without querying AWT again.
     */
    private final static TTFBasedFont NULL_FONT = new TTFBasedFont(null, null, null);
    private final static Object LOCK1 = new Object();
    /**
     * Keyed by font name, '~' and style, e.g. "Arial~1". Guarded by LOCK1; entries are never
     * removed.
     */
    private static Map<String, TTFBasedFont> fontcache = new HashMap<String, TTFBasedFont>();


    private int fontStyle = 0;
    private Font awtFont;

    private TTFBasedFont(@Nonnull String baseFont, @Nonnull PDFFontDescriptor descriptor,String encodingType)
    {
        super(baseFont,descriptor,encodingType);
    }
    
    /**
     * create and initializes a TTFBasedFont
     *
     * @param baseFont the PDF font name
     * @param fontDescriptor the font descriptor impelements the style flags
     * @param encodingType indicates the encoding
     * @return the font or null if no matching system font was found
     */
    @Nullable 
    static TTFBasedFont getTTBasedFont(@Nonnull String baseFont, @Nonnull PDFFontDescriptor fontDescriptor, String encodingType) {
        // PDF names escape a space as "#20", so "Times#20New" becomes "Times New" both for the AWT
        // lookup and the cache key.
        String fontName=baseFont.replace("#20", " ");
        int fontStyle = fontDescriptor.calculateStyle();
        String key = fontName+'~'+fontStyle;
        synchronized (LOCK1) {
            TTFBasedFont ttbasedFont = fontcache.get(key);
            if(ttbasedFont!= null) {
               if (ttbasedFont.equals(NULL_FONT)) {
                   return null;
               } else {
                   // Each hit returns a new instance carrying the caller's encoding type. The AWT
                   // font, style and remaining state come from the cached entry, which itself is
                   // never handed out.
                   TTFBasedFont ttfBased= new TTFBasedFont(ttbasedFont.getBaseFont(), ttbasedFont.getDescriptor(), encodingType);
                   ttfBased.awtFont=ttbasedFont.awtFont;
                   ttfBased.fontStyle=ttbasedFont.fontStyle;
                   ttfBased.setParent(ttbasedFont.getParent());
                   ttfBased.setExtraCharacters(ttbasedFont.getExtraCharacters());
                   ttfBased.setSubtype(ttbasedFont.getSubtype());
                   ttfBased.setCacheAccess(ttbasedFont.getCacheAccess());
                   ttfBased.setEncoding(ttbasedFont.getEncoding());
                   Map<Character, PDFGlyph> glyphCache = ttbasedFont.getGlyphCache();

                   // If the glyphCache is available then copy it into the new object.
                   // The copy is needed because the new object might expand the
                   // cached objects and this have to be keept local
                   if(glyphCache.size() > 0){
                       ttfBased.getGlyphCache().putAll(glyphCache);
                   }
                   return ttfBased;
               }
            }
            // AWT substitutes a default font for unknown names instead of failing, so the result
            // must be checked against the requested name.
            Font awtfont = new Font(fontName, fontStyle, FONT_SIZE);
            awtfont = getAWTFontBasedOnPhysicalFont(awtfont, fontName, fontStyle, FONT_SIZE);
            if(awtfont!=null) {
                TTFBasedFont ttfBased= new TTFBasedFont(fontName, fontDescriptor, encodingType);
                ttfBased.awtFont=awtfont;
                ttfBased.fontStyle=fontStyle;
                fontcache.put(key, ttfBased);
                return ttfBased;
            }
            // Misses are cached as well, so an unavailable font is looked up only once per style.
            fontcache.put(key, NULL_FONT);
            return null;
        }
    }

    /**
     * get the PDFGlyph for the given PDF id
     *
     * @param src PDF id of the character
     * @param name name of the glyph
     * @return the PDFGlyph
     */
    @Override
    public PDFGlyph getGlyph(char src, String name, boolean isTwoByteChar){

        // Identity transform with antialiasing and fractional metrics.
        FontRenderContext frc = new FontRenderContext(null, true, true );
        char unicode = src;
        if(name!=null) {
            // A known glyph name decides the character; otherwise the PDF code itself is used as
            // the Unicode character.
            Character ch = AdobeCharNames.getCharBasedOnAdobeName(name);
            if(ch!=null) {
                unicode = ch.charValue();
            }
        }
        String text = Character.toString(unicode);
        TextLayout layout = new TextLayout( text, getAWTFont(), frc );
        Shape glyphShape = layout.getOutline(null);                // obtain the outline in Java space
        // Java's y axis points down while PDF glyph space points up, so the outline is mirrored on
        // y.
        Shape pdfshape = AffineTransform.getScaleInstance(1.0, -1.0).createTransformedShape(glyphShape);   // transforwm to PDF-Space
        GeneralPath gp = new GeneralPath(pdfshape);
        double advanceX = getAWTFont().getStringBounds(text,frc).getWidth();   // get the advance value of the glyph
        // With FONT_SIZE 1 the advance is already per unit of font size; the division keeps this
        // true if the size changes.
        float advanceX_fe = (float)advanceX/FONT_SIZE;      // normalize by the set font size
        Point2D.Float advance = new Point2D.Float(advanceX_fe,0);
        PDFGlyph glyph = new PDFGlyph(src, name, gp, advance);
        return glyph;
    }

    /**
     * get the style type of the font
     *
     * @return the style type of the font. Values are: PDF_PLAIN (0x0), PDF_BOLD (0x1), PDF_ITALIC (0x2), PDF_SERIF (0x4)
     */
    @Override
    public int getStyle() {
        return fontStyle;
    }

    @Override
    public PDFFontToUnicodeMap getUnicodeMapping() {
        // This font has no ToUnicode map.
        return null;
    }

    /**
     * Get the AWT font
     *
     * @return the awt font
     */
    @Override
    public Font getAWTFont(){
        return awtFont;
    }

    /**
     * try to get an matching physical font for the PDF font
     *
     * @param awtfont an AWT string font loaded with the same attributes like in the PDF
     * @param awtfontNameBackup the name of the PDF font
     * @param style the style type of the font. Values are: PDF_PLAIN (0x0), PDF_BOLD (0x1), PDF_ITALIC (0x2), PDF_SERIF (0x4)
     * @param size the default font size 
     * 
     * @return the font
     */
    @Nullable
    public static Font getAWTFontBasedOnPhysicalFont(Font awtfont, String awtfontNameBackup, int style, int size){
        Font localSystemFont = awtfont;

        String awtfontName = localSystemFont.getFontName(Locale.ENGLISH);
        // A match on either the face name or the family name, both in English, means AWT found the
        // requested font.
        if(awtfontName.equals(awtfontNameBackup) || localSystemFont.getFamily(Locale.ENGLISH).equals(awtfontNameBackup)){
            return localSystemFont;
        }else{
            // seems that the AWT font system failed, because it used some default font
            // def: Dialog;style: Regular;size: 1;name: Dialog;family: Dialog,plain: false,bold: false,italic: false,boldItalic: false,numGlyphs: 353,missingGlyph: 3
            // ubu: DejaVu Sans;style: plain;size: 10;name: DejaVu Sans;family: DejaVu Sans,plain: true,bold: false,italic: false,boldItalic: false,numGlyphs: 6253,missingGlyph: 251

            // try to resolve some general failures

            // 1. Font names are often names with a ','
            awtfontNameBackup = awtfontNameBackup.replace(',',' ').trim();
            localSystemFont = new Font(awtfontNameBackup, style, size);
            awtfontName = localSystemFont.getFontName(Locale.ENGLISH);
            if(awtfontName.equals(awtfontNameBackup) || localSystemFont.getFamily(Locale.ENGLISH).equals(awtfontNameBackup)){
                return localSystemFont;
            }
            // 2. Font names are often names written as WordWithCapitalLetters
            awtfontNameBackup = awtfontNameBackup.replaceAll("([A-Z][a-z])"," $1").trim();
            localSystemFont = new Font(awtfontNameBackup, style, size);
            awtfontName = localSystemFont.getFontName(Locale.ENGLISH);
            if(awtfontName.equals(awtfontNameBackup) || localSystemFont.getFamily(Locale.ENGLISH).equals(awtfontNameBackup)){
                return localSystemFont;
            }
        }

        // Neither the given name nor its repaired variants matched.
        return null;
    }
}
