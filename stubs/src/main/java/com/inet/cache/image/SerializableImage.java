// Stand-in for i-net's cache library (com.inet.cache.image): an image that can be serialized into a cache.
package com.inet.cache.image;

import com.inet.cache.PersistenceKey;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.imageio.ImageIO;

/**
 * Holds a {@link BufferedImage} and serializes it as an encoded image, PNG unless another format is given.
 */
public class SerializableImage implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String DEFAULT_FORMAT = "png";

    private transient BufferedImage image;

    private final String format;

    private PersistenceKey persistenceKey;

    /**
     * @param image the image
     * @param format the ImageIO format name to serialize with, such as "png" or "jpg"; null for PNG
     */
    public SerializableImage( BufferedImage image, String format ) {
        this.image = image;
        this.format = format;
    }

    /**
     * @return the image
     */
    public BufferedImage getImage() {
        return image;
    }

    /**
     * @return the key under which the image is cached, or null
     */
    public PersistenceKey getPersistenceKey() {
        return persistenceKey;
    }

    /**
     * @param persistenceKey the key under which the image is cached
     */
    public void setPersistenceKey( PersistenceKey persistenceKey ) {
        this.persistenceKey = persistenceKey;
    }

    private void writeObject( ObjectOutputStream out ) throws IOException {
        out.defaultWriteObject();
        byte[] data = null;
        if( image != null ) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // a format without alpha support (jpg) refuses ARGB images: fall back to PNG
            if( !ImageIO.write( image, format != null ? format : DEFAULT_FORMAT, bytes ) ) {
                bytes.reset();
                ImageIO.write( image, DEFAULT_FORMAT, bytes );
            }
            data = bytes.toByteArray();
        }
        out.writeObject( data );
    }

    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        byte[] data = (byte[])in.readObject();
        if( data != null ) {
            image = ImageIO.read( new ByteArrayInputStream( data ) );
            if( image == null ) {
                throw new InvalidObjectException( "Unreadable image data" );
            }
        }
    }
}
