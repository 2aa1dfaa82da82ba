package com.inet.pdfview.font;

import com.inet.cache.PersistenceKey;

import java.awt.Font;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A Listener interface that is called for every font generated from a byte stream.
 */
public interface FontGenerationListener {

    /**
     * the method is called when a PDFFont create at runtime.
     *
     * @param font            generated PDFFont object.
     * @param fontFileData    the byte stream, which was used to generate PDFFont object.
     * @param cmapAddition    additional character mappings of the new Font
     */
    default void fontGenerated(@Nonnull Font font, @Nonnull byte[] fontFileData,
                               @Nonnull Map<Character, char[]> cmapAddition) {
        // Callers without a persistence key land here, so the key passed on is always null.
        // Implementers only need the four-argument method, but that method must accept a null key,
        // which leaves the font without a key to cache it by.
        fontGenerated(font, fontFileData, cmapAddition, null);
    }

    /**
     * the method is called when a PDFFont create at runtime.
     *
     * @param font            generated PDFFont object.
     * @param fontFileData    the byte stream, which was used to generate PDFFont object.
     * @param cmapAddition    additional character mappings of the new Font
     * @param key the persistence key of the created font, which can be used for caching.
     */
    void fontGenerated(@Nonnull Font font, @Nonnull byte[] fontFileData,
                        @Nonnull Map<Character, char[]> cmapAddition, @Nullable PersistenceKey key);

}
