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
 * A Font that based on TTF. Static methods allow to support fonts,
 * specified by name. Based of java font that is found in the system or regarding available.
 *
 */
public class TTFBasedFont extends PDFFont {

    /**
     * The font size using to read out the font properties
     */
    public static final int FONT_SIZE = 1;

    /**
     * This sentinel is cached for names with no matching AWT font, so a failed lookup isn't
     * repeated. Its null arguments are never used; it is only compared.
     */
    private static final TTFBasedFont NULL_FONT = new TTFBasedFont( null, null, null );

    private static final Object LOCK1 = new Object();
    private static Map<String, TTFBasedFont> fontcache = new HashMap<>();
    private int fontStyle = 0;
    private Font awtFont;

    /**
     * Constructor.
     *
     * @param baseFont    the font base name
     * @param descriptor  the PDF fonts descriptor, otherwise default font will be used
     * @param encodingType fontencoding name
     */
    private TTFBasedFont( @Nonnull String baseFont, @Nonnull PDFFontDescriptor descriptor, String encodingType  ) {
        super( baseFont, descriptor, encodingType );
    }

    /**
     * Loads a TTF-based font from cache, or from java available fonts. If not found, returns null. If found in the
     * cache, returns a copy of the cached font.
     *
     * @param baseFont    the font base name
     * @param descriptor  the PDF fonts descriptor, otherwise default font will be used
     * @param encodingType the font encoding name
     * @return the TTF-based font or null
     */
    static @Nullable TTFBasedFont getTTBasedFont( @Nonnull String baseFont, @Nonnull PDFFontDescriptor descriptor,
            String encodingType) {
        // "#20" is the PDF name escape for a space.
        String fontName = baseFont.replace( "#20", " " );
        int fontStyle = descriptor.calculateStyle();
        // The style is part of the key, so bold and plain variants are cached apart. The encoding
        // is not part of the key, so a copy takes the caller's encodingType.
        String key = fontName + "~" + fontStyle;
        // LOCK1 guards fontcache, including the check-then-put, so two threads can't look up the
        // same key twice.
        synchronized( LOCK1 ) {
            TTFBasedFont ttbasedFont = fontcache.get( key );
            if( ttbasedFont != null ) {
                if( ttbasedFont.equals( NULL_FONT ) ) {
                    return null;
                }
                // Callers get a copy, not the cached instance. The copy shares the AWT font,
                // descriptor and parent and starts with the cached glyphs.
                TTFBasedFont copy = new TTFBasedFont( ttbasedFont.getBaseFont(), ttbasedFont.getDescriptor(),
                        encodingType );
                copy.awtFont = ttbasedFont.awtFont;
                copy.fontStyle = ttbasedFont.fontStyle;
                copy.setParent( ttbasedFont.getParent() );
                copy.setExtraCharacters( ttbasedFont.getExtraCharacters() );
                copy.setSubtype( ttbasedFont.getSubtype() );
                copy.setCacheAccess( ttbasedFont.getCacheAccess() );
                copy.setEncoding( ttbasedFont.getEncoding() );
                Map<Character, PDFGlyph> sourceCache = ttbasedFont.getGlyphCache();
                if( sourceCache.size() > 0 ) {
                    copy.getGlyphCache().putAll( sourceCache );
                }
                return copy;
            }

            Font awtfont;
            //we use java font and hope that it is a TTF based font
            awtfont = new Font(fontName, fontStyle, FONT_SIZE);
            awtfont = getAWTFontBasedOnPhysicalFont(awtfont, fontName, fontStyle, FONT_SIZE);

            if( awtfont != null ) {
                TTFBasedFont ttfBased = new TTFBasedFont( fontName, descriptor, encodingType );
                ttfBased.awtFont = awtfont;
                ttfBased.fontStyle = fontStyle;
                fontcache.put( key, ttfBased );
                return ttfBased;
            }
            // Misses are cached for good; a font installed later is not seen under this key.
            fontcache.put( key, NULL_FONT );
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PDFGlyph getGlyph( char src, String name, boolean isTwoByteChar ) {
        // The transform is the identity, with antialiasing and fractional metrics on.
        FontRenderContext frc = new FontRenderContext( null, true, true );

        //Only if name was given try to extract unicode from it
        char unicode = src;

        if( name != null ) {
            Character ch = AdobeCharNames.getCharBasedOnAdobeName( name );
            if( ch != null ) {
                unicode = ch;
            }
        }
        String str = Character.toString( unicode );
        Shape glyphShape = new TextLayout( str, getAWTFont(), frc ).getOutline( null );
        // AWT's y axis points down and PDF text space points up, so the outline is flipped.
        Shape pdfshape = AffineTransform.getScaleInstance( 1, -1 ).createTransformedShape( glyphShape );
        GeneralPath gp = new GeneralPath( pdfshape );

        double advanceX = getAWTFont().getStringBounds( str, frc ).getWidth();
        // With FONT_SIZE 1 the outline and advance are already in units of the font size. The
        // division keeps that true if FONT_SIZE changes.
        float advanceX_fe = (float)advanceX / FONT_SIZE;

        Point2D.Float advance = new Point2D.Float( advanceX_fe, 0 );

        return new PDFGlyph( src, name, gp, advance );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getStyle() {
        return fontStyle;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PDFFontToUnicodeMap getUnicodeMapping() {
        return null;
    }

    /**
     * Return the AWT font instance that this TTF-based wraps.
     *
     * @return the AWT font
     */
    @Override
    public Font getAWTFont() {
        return awtFont;
    }

    /**
     * Validates and adjust the PDF-specific font name to more generic name aligned to java naming model.
     *
     * @param awtFont    the AWT font instance
     * @param fontName   the PDF specific font name
     * @param fontStyle  the font style
     * @param fontSize   the font size
     * @return the AWT font instance or null
     */
    public static @Nullable Font getAWTFontBasedOnPhysicalFont(
            Font awtFont, String fontName, int fontStyle, int fontSize) {
        // A match on the English face name or family name means AWT found a real font rather than
        // its default.
        if( awtFont.getFontName( Locale.ENGLISH ).equals( fontName ) || awtFont.getFamily( Locale.ENGLISH ).equals( fontName ) ) {
            return awtFont;
        }
        // "Arial,Bold" becomes "Arial Bold"; the style is passed separately.
        fontName = fontName.replace( ',', ' ' ).trim();
        awtFont = new Font( fontName, fontStyle, fontSize );
        if( awtFont.getFontName( Locale.ENGLISH ).equals( fontName ) || awtFont.getFamily( Locale.ENGLISH ).equals( fontName ) ) {
            return awtFont;
        }
        // A space goes before each capital followed by a lowercase letter: "TimesNewRoman" becomes
        // "Times New Roman".
        fontName = fontName.replaceAll( "([A-Z][a-z])", " $1" ).trim();
        awtFont = new Font( fontName, fontStyle, fontSize );
        if( awtFont.getFontName( Locale.ENGLISH ).equals( fontName ) || awtFont.getFamily( Locale.ENGLISH ).equals( fontName ) ) {
            return awtFont;
        }
        // null when none of the three name forms matches an installed font.
        return null;
    }
}
