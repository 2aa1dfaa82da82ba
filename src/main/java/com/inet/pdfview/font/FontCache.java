/*
 * Keeps up to 100 AWT fonts in memory by name, plus a separate map of parsed PDF fonts keyed by
 * their object reference. Each cached font carries a usage stamp taken from a shared counter, and
 * reads refresh that stamp. When a put pushes the map past the limit, the entry with the lowest
 * stamp is dropped. Both get methods fall back to the optional persistent cache and copy any font
 * found there into memory through put.
 */
package com.inet.pdfview.font;

import com.inet.cache.PersistenceKey;
import com.inet.pdfview.CacheAccess;
import com.inet.pdfview.PDFXref;

import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A cache of embedded font of the PDF file
 */
public class FontCache {

    private static final int FONT_CACHE_SIZE = 100;

    /**
     * counter of usage of the font. It is needed to reduce memory usage
     */
    private long fontUsageCounter = Long.MIN_VALUE;

    private Map<String, FontInfo> cache = new HashMap<String, FontInfo>();

    private CacheAccess persistentCache;

    private final Map<PDFXref, PDFFont> pdfFonts = new HashMap<>();

    public FontCache(@Nullable CacheAccess persistentCache) {
        this.persistentCache = persistentCache;
    }

    public void put(String fontName, Font font) {
        fontUsageCounter++;
        FontInfo info = new FontInfo(fontName, font, fontUsageCounter);
        // Putting a name that is already present replaces its entry with a fresh stamp, so the
        // size does not grow.
        cache.put(fontName, info);
        // Example: the 101st distinct name makes the size 101. The linear scan then removes the
        // entry with the smallest stamp, which is the oldest font not read since it was put.
        if (cache.size() > FONT_CACHE_SIZE) {
            FontInfo oldest = null;
            for (FontInfo i : cache.values()) {
                if (oldest == null || i.usageCounter < oldest.usageCounter) {
                    oldest = i;
                }
            }
            if (oldest != null) {
                cache.remove(oldest.keyName);
            }
        }
    }

    public Font get(String fontName) {
        FontInfo fontInfo = cache.get(fontName);
        if (fontInfo == null) {
            if (persistentCache != null) {
                Font cached = persistentCache.getFont(fontName);
                if (cached != null) {
                    // Copying the font into memory lets the next lookup skip the persistent cache,
                    // but it may evict another font.
                    put(fontName, cached);
                    return cached;
                }
            }
            return null;
        }
        fontInfo.usageCounter = fontUsageCounter++;
        return fontInfo.font;
    }

    public Font get(@Nonnull PersistenceKey key) {
        if (persistentCache == null) {
            return null;
        }
        Font font = persistentCache.getFont(key);
        if (font == null) {
            return null;
        }
        // The font is registered under its own name rather than the key, so a later get by that
        // name finds it in memory.
        String name = font.getName();
        FontInfo info = cache.get(name);
        if (info == null) {
            put(name, font);
        } else {
            info.usageCounter = fontUsageCounter++;
        }
        return font;
    }

    /**
     * @return the fonts of the file by their reference; synchronize on the map to use it
     */
    Map<PDFXref, PDFFont> getPDFFonts() {
        return pdfFonts;
    }

    private static class FontInfo {

        private Font font;
        private String keyName;
        private long usageCounter;

        public FontInfo(String keyName, Font font, long usageCounter) {
            this.keyName = keyName;
            this.font = font;
            this.usageCounter = usageCounter;
        }
    }
}
