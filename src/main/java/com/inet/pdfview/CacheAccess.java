package com.inet.pdfview;

import com.inet.cache.PersistenceKey;
import com.inet.cache.image.SerializableImage;
import com.inet.pdfview.font.FontGenerationListener;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Interface to use web technology cache for this PDF viewer
 */
public interface CacheAccess extends FontGenerationListener {

    /**
     * Get the next temporary image.
     *
     * @return a image or null if no image is found
     */
    @Nullable
    SerializableImage getNextImage();

    /**
     * Cache the given SerializableImage and return the id of the image
     *
     * @param image the image
     * @return The id of the given image
     */
    @Nullable
    PersistenceKey putImage( @Nonnull SerializableImage image );

    /**
     * Get a SerializableImage with the given id.
     *
     * @param key the id of the image
     * @return The requested SerializableImage
     */
    @Nullable
    SerializableImage getImage( @Nonnull PersistenceKey key );

    /**
     * Get a font from the running web application.
     *
     * @param fontName the name of the font in the web application
     * @return The font
     */
    Font getFont( String fontName );

    /**
     * Get a font from the cache access
     * 
     * @param key the id of the font in the cache
     * @return the font or null if the font does not exist in cache
     */
    Font getFont( @Nonnull PersistenceKey key );

    /**
     * Derive a font with the given attributes and cache it
     * 
     * @param font the original font which should be derived
     * @param attributes the required attributes
     * @return the resulting font
     */
    @Nonnull
    Font deriveFont( @Nonnull Font font, @Nonnull HashMap<TextAttribute, Object> attributes );
}
