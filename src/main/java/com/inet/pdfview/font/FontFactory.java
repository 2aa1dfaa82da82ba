package com.inet.pdfview.font;

import com.inet.cache.PersistenceKey;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * A factory that creates Java fonts from font file data.
 */
public interface FontFactory {

    /**
     * Creates a Java font from the given font file data.
     *
     * @param byteStream the original font file as byte array
     * @param name       the persistence key of the font
     * @return the created Java font matching given byteStream
     */
    Font createFont(@Nonnull byte[] byteStream, PersistenceKey name) throws FontFormatException, IOException;

}
