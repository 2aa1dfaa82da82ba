package com.inet.pdfview;

import com.inet.pdfview.colorspace.PDFColorSpace;
import com.inet.pdfview.data.ArrayBuffer;
import com.inet.pdfview.data.IDataBuffer;
import com.inet.pdfview.decode.jpeg.JpegImageInfo;
import com.inet.pdfview.decode.jpeg.JpegImageProcessor;
import com.inet.pdfview.error.PDFParseException;
import com.inet.pdfview.function.PDFFunction;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.BitSet;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * An image XObject or inline image (ISO 32000-1, 8.9), decoded into an sRGB image: samples of 1, 2, 4, 8 or 16 bits in
 * its colour space, /Decode, a colour-key or stencil /Mask and a /SMask. A stencil mask (/ImageMask) keeps only its
 * shape and is painted with the fill paint when drawn.
 */
public class PDFImage {

    private final int           width;

    private final int           height;

    private final boolean       imageMask;

    private final boolean       interpolate;

    /** The decoded image; of a stencil mask only the alpha counts, of a soft mask the alpha is the mask */
    private final BufferedImage image;

    /**
     * Decodes an image.
     *
     * @param obj the image stream, with the full names of the keys
     * @param resources the resources for a named colour space, can be null
     * @param dct true if the data is DCT (JPEG) encoded
     * @param softMask true to decode a soft mask: its grey becomes the alpha
     * @throws PDFParseException if the image is invalid or its data can't be read
     * @throws IOException if the JPEG data can't be read or the image is too big for the memory
     */
    private PDFImage( PDFObject obj, Map<String, PDFObject> resources, boolean dct, boolean softMask ) throws PDFParseException, IOException {
        width = intValue( obj, "Width", 0 );
        height = intValue( obj, "Height", 0 );
        imageMask = isTrue( obj, "ImageMask" );
        interpolate = isTrue( obj, "Interpolate" );
        // The size is checked before any sample is decoded; a missing /Width or /Height counts as
        // 0.
        checkMemoryForImage( width, height );
        PDFColorSpace space = null;
        int n = 1;
        // A stencil mask always uses 1 bit and JPEG data is always read as 8 bits, whatever
        // /BitsPerComponent says.
        int bpc = imageMask ? 1 : dct ? 8 : intValue( obj, "BitsPerComponent", 8 );
        PDFObject csObj = obj.getDictRef( "ColorSpace" );
        if( !imageMask ) {
            // A stencil mask has no colour space, so n stays 1 and the decoded value drives the
            // shape.
            space = csObj != null ? PDFColorSpace.getColorSpace( csObj, resources ) : PDFColorSpace.getColorSpace( 1 );
            n = space.getNumComponents();
        }
        if( bpc != 1 && bpc != 2 && bpc != 4 && bpc != 8 && bpc != 16 ) {
            throw new PDFParseException( "Invalid BitsPerComponent of an image: " + bpc );
        }
        byte[] data = dct ? readJpeg( obj, n ) : obj.getStream();
        // This is the largest sample value: 255 for 8 bits, 65535 for 16.
        int max = (1 << bpc) - 1;
        ColorSpace awt = space == null ? null : space.getColorSpace();
        float[] decode = PDFFunction.toFloats( obj.getDictRef( "Decode" ) );
        // A missing or too short /Decode gets the default. Indexed uses 0 to max, so a sample
        // stays its index. Other spaces use the AWT range of each component, and a stencil mask
        // uses 0 to 1.
        if( decode == null || decode.length < 2 * n ) {
            boolean indexed = csObj != null && isIndexed( csObj, resources );
            decode = new float[2 * n];
            for( int k = 0; k < n; k++ ) {
                decode[2 * k] = awt == null || indexed ? 0 : awt.getMinValue( k );
                decode[2 * k + 1] = indexed ? max : awt == null ? 1 : awt.getMaxValue( k );
            }
        }
        PDFObject maskObj = obj.getDictRef( "Mask" );
        // An array /Mask is a colour key of min/max sample pairs per component; one with fewer
        // than 2n values is ignored.
        float[] key = maskObj != null && maskObj.getType() == PDFObject.ARRAY ? PDFFunction.toFloats( maskObj ) : null;
        key = key != null && key.length >= 2 * n ? key : null;
        // ARGB is used only when the result can have transparency.
        BufferedImage out = new BufferedImage( width, height, imageMask || softMask || key != null ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB );
        decodePixels( data, space, bpc, decode, key, out );
        if( softMask ) {
            int[] pixels = ((DataBufferInt)out.getRaster().getDataBuffer()).getData();
            for( int i = 0; i < pixels.length; i++ ) {
                // The lowest byte moves into alpha and the colour bytes become 0: 0xFF808080
                // becomes 0x80000000.
                pixels[i] <<= 24; // the grey in the lowest byte
            }
        }
        PDFObject sMaskObj = obj.getDictRef( "SMask" );
        // /SMask wins over /Mask; an array /Mask was already handled as a colour key.
        PDFImage mask = sMaskObj != null ? create( sMaskObj, resources, true )
                        : maskObj != null && maskObj.getType() == PDFObject.STREAM ? create( maskObj, resources, false ) : null;
        // The mask may differ in size; applyMask scales both to the larger size.
        image = mask == null ? out : applyMask( out, mask.image );
    }

    /**
     * Converts the samples into the pixels of the image.
     *
     * @param data the samples, each row starting at a byte
     * @param space the colour space, null for a stencil mask
     * @param bpc the bits per sample
     * @param decode the /Decode range of each component
     * @param key the ranges of the colour-key mask, null if there is none
     * @param out the image of the size of this image that receives the pixels
     */
    private void decodePixels( byte[] data, PDFColorSpace space, int bpc, float[] decode, float[] key, BufferedImage out ) {
        int[] pixels = ((DataBufferInt)out.getRaster().getDataBuffer()).getData();
        int n = space == null ? 1 : space.getNumComponents();
        int max = (1 << bpc) - 1;
        ColorSpace awt = space == null ? null : space.getColorSpace();
        // An ICC based space with several components is converted in one pass by convert, not by
        // toRGB per pixel. Its samples are first mapped to bytes through lut.
        boolean bulk = n > 1 && awt instanceof ICC_ColorSpace;
        // A computed entry is never 0 because its alpha is 0xFF, so 0 can mark "not yet computed".
        int[] table = new int[max + 1]; // one component: the colour of each sample value, 0 until computed
        byte[] bytes = bulk ? new byte[width * height * n] : null;
        byte[][] lut = new byte[bulk ? n : 0][max + 1]; // for an ICC based space: the byte of each sample value
        for( int k = 0; k < lut.length; k++ ) {
            float min = awt.getMinValue( k );
            for( int v = 0; v <= max; v++ ) {
                // Maps the decoded value into 0..255 of the AWT range of the component, clamped.
                // With range 0..1, a decoded 0.5 gives 128.
                lut[k][v] = (byte)Math.round( Math.max( 0, Math.min( 1, (decoded( decode, k, v, max ) - min) / (awt.getMaxValue( k ) - min) ) ) * 255 );
            }
        }
        BitSet keyed = new BitSet(); // the pixels that the colour-key mask leaves out
        float[] c = new float[n];
        // Each row is padded to a whole byte. Example: width 3, 1 component, 1 bit gives 8 bits. A
        // long is used so big images don't overflow.
        long rowBits = (width * (long)n * bpc + 7) / 8 * 8;
        for( int y = 0, i = 0; y < height; y++ ) {
            for( int x = 0; x < width; x++, i++ ) {
                int v = 0;
                boolean masked = key != null;
                for( int k = 0; k < n; k++ ) {
                    v = sample( data, y * rowBits + (x * (long)n + k) * bpc, bpc );
                    // The key compares raw sample values, before /Decode. A pixel is keyed only if
                    // every component lies in its range.
                    masked = masked && v >= key[2 * k] && v <= key[2 * k + 1];
                    if( bulk ) {
                        bytes[i * n + k] = lut[k][v];
                    } else {
                        c[k] = decoded( decode, k, v, max );
                    }
                }
                if( masked ) {
                    keyed.set( i );
                }
                if( imageMask ) {
                    // With /Decode [1 0] it is sample 1 that paints.
                    pixels[i] = c[0] == 0 ? 0xFF000000 : 0; // the decoded value 0 paints
                } else if( n == 1 ) {
                    // With one component, v is that component's sample, which indexes the cache.
                    pixels[i] = table[v] != 0 ? table[v] : (table[v] = 0xFF000000 | space.toRGB( c ));
                } else if( !bulk ) {
                    pixels[i] = 0xFF000000 | space.toRGB( c );
                }
            }
        }
        if( bulk ) {
            convert( bytes, awt, out );
        }
        // Keyed pixels are cleared after convert, which writes every pixel and would otherwise
        // paint them again.
        keyed.stream().forEach( i -> pixels[i] = 0 );
    }

    /**
     * Creates an image from an image XObject or an inline image. JBIG2Decode and JPXDecode images are not supported:
     * they are left out with a log entry.
     *
     * @param obj the image stream; the keys of an inline image with their full names
     * @param resources the resources of the content, for a named colour space; can be null
     * @return the image, null if it is left out
     * @throws PDFParseException if the image is invalid, its data can't be read or it is too big for the memory
     */
    public static PDFImage createImage( PDFObject obj, Map<String, PDFObject> resources ) throws PDFParseException {
        return create( obj, resources, false );
    }

    private static PDFImage create( PDFObject obj, Map<String, PDFObject> resources, boolean softMask ) throws PDFParseException {
        boolean dct = false;
        PDFObject filters = obj.getDictRef( "Filter" );
        // A single filter name comes back from getArray as a one-element array, so a name and an
        // array are handled alike.
        for( PDFObject filter : filters == null ? new PDFObject[0] : filters.getArray() ) {
            String name = filter.getStringValue();
            if( "JPXDecode".equals( name ) || "JBIG2Decode".equals( name ) ) {
                PDFParser.LOGGER.warn( "An image with " + name + " is left out: the filter is not supported" );
                return null;
            }
            dct |= "DCTDecode".equals( name ) || "DCT".equals( name );
        }
        try {
            return new PDFImage( obj, resources, dct, softMask );
        } catch( IOException ex ) {
            // Read errors and memory errors reach the caller as PDFParseException.
            throw PDFParseException.create( ex );
        }
    }

    /**
     * Checks that an ARGB image of the given size fits into the free memory.
     *
     * @param width the width in pixels
     * @param height the height in pixels
     * @throws IOException if the image is too big
     */
    public static void checkMemoryForImage( int width, int height ) throws IOException {
        Runtime runtime = Runtime.getRuntime();
        // This is the free part of the current heap plus what the heap can still grow by.
        long free = runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory();
        // An ARGB pixel takes 4 bytes: 1000 x 1000 needs 4,000,000 bytes. 4L keeps the product
        // from overflowing int.
        if( 4L * width * height > free ) {
            throw new IOException( "The image of " + width + " x " + height + " pixels is too big for the free memory" );
        }
    }

    /**
     * Returns the width of the image.
     *
     * @return the width in samples
     */
    public int getWidth() {
        return width;
    }

    /**
     * Returns the height of the image.
     *
     * @return the height in samples
     */
    public int getHeight() {
        return height;
    }

    /**
     * Tells whether the image is a stencil mask that is painted with the fill paint.
     *
     * @return true for /ImageMask true
     */
    public boolean isImageMask() {
        return imageMask;
    }

    /**
     * Tells whether the image should be smoothed when it is scaled up.
     *
     * @return the value of /Interpolate
     */
    boolean isInterpolate() {
        return interpolate;
    }

    /**
     * Returns the image to draw into the unit square, its first row at the top.
     *
     * @param paint the fill paint for a stencil mask, in the user space in which the image fills the unit square; not
     *            used for other images
     * @return the image
     */
    BufferedImage getImage( Paint paint ) {
        if( !imageMask ) {
            return image;
        }
        BufferedImage filled = new BufferedImage( image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = filled.createGraphics();
        // Maps the unit square onto the image and flips y, since image rows run downwards: (0,0)
        // goes to (0,h) and (1,1) to (w,0).
        g.setTransform( new AffineTransform( image.getWidth(), 0, 0, -image.getHeight(), 0, image.getHeight() ) );
        g.setPaint( paint );
        g.fill( new Rectangle( 0, 0, 1, 1 ) );
        // The transform is reset so that the mask is drawn pixel for pixel over the paint.
        g.setTransform( new AffineTransform() );
        // DstIn keeps the paint only where the mask has alpha.
        g.setComposite( AlphaComposite.DstIn );
        g.drawImage( image, 0, 0, null );
        g.dispose();
        return filled;
    }

    /**
     * Converts colour components of an ICC based colour space to sRGB.
     *
     * @param bytes the components of each pixel, 0 to 255 for the minimum to the maximum of each
     * @param space the colour space
     * @param out the image that receives the colours
     */
    private static void convert( byte[] bytes, ColorSpace space, BufferedImage out ) {
        int[] pixels = ((DataBufferInt)out.getRaster().getDataBuffer()).getData();
        int n = space.getNumComponents();
        if( space.isCS_sRGB() ) {
            // In sRGB the bytes are already R, G, B at 3 per pixel and can be packed directly.
            for( int i = 0, j = 0; i < pixels.length; i++, j += 3 ) {
                pixels[i] = 0xFF000000 | (bytes[j] & 0xFF) << 16 | (bytes[j + 1] & 0xFF) << 8 | bytes[j + 2] & 0xFF;
            }
            return;
        }
        int[] offsets = new int[n];
        for( int k = 0; k < n; k++ ) {
            offsets[k] = k;
        }
        // The n bytes of each pixel lie next to each other, with a row stride of width * n.
        WritableRaster raster = Raster.createInterleavedRaster( new DataBufferByte( bytes, bytes.length ), out.getWidth(), out.getHeight(),
                                                                out.getWidth() * n, n, offsets, null );
        ComponentColorModel model = new ComponentColorModel( space, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE );
        new ColorConvertOp( null ).filter( new BufferedImage( model, raster, false, null ), out );
    }

    /**
     * Applies the alpha of a mask to an image; the larger size of both is kept.
     *
     * @param base the image
     * @param mask the mask
     * @return the masked image
     * @throws IOException if it is too big for the memory
     */
    private static BufferedImage applyMask( BufferedImage base, BufferedImage mask ) throws IOException {
        int w = Math.max( base.getWidth(), mask.getWidth() );
        int h = Math.max( base.getHeight(), mask.getHeight() );
        checkMemoryForImage( w, h );
        BufferedImage result = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = result.createGraphics();
        g.drawImage( base, 0, 0, w, h, null );
        // DstIn keeps the colour of base and multiplies its alpha by the alpha of the mask.
        g.setComposite( AlphaComposite.DstIn );
        g.drawImage( mask, 0, 0, w, h, null );
        g.dispose();
        return result;
    }

    /**
     * Decodes the JPEG data of an image. CMYK and YCCK data come through {@link JpegImageProcessor}, which honours the
     * colour transform of the Adobe segment or of /ColorTransform.
     *
     * @param obj the image stream
     * @param n the number of colour components
     * @return the samples, 8 bits each
     * @throws PDFParseException if the stream can't be read
     * @throws IOException if the JPEG data can't be read
     */
    private static byte[] readJpeg( PDFObject obj, int n ) throws PDFParseException, IOException {
        byte[] data = obj.getStream();
        BufferedImage jpeg = null;
        // Only data with 4 components goes through JpegImageProcessor. Other data, or a null
        // result, falls back to ImageIO.
        if( n == 4 ) {
            IDataBuffer buf = ArrayBuffer.wrap( data );
            JpegImageInfo info = JpegImageInfo.createInfo( buf );
            int transform = JpegImageInfo.COLOR_TRANSFORM_NOT_DEFINED;
            PDFObject parms = obj.getDictRef( "DecodeParms" );
            // /DecodeParms may be one dictionary or an array; the last /ColorTransform found wins.
            for( PDFObject parm : parms == null ? new PDFObject[0] : parms.getArray() ) {
                PDFObject value = parm.getDictRef( "ColorTransform" );
                transform = value != null ? value.getIntValue() : transform;
            }
            info.needsSpecialHandling( transform );
            jpeg = new JpegImageProcessor( info ).readImage( buf );
        }
        if( jpeg == null ) {
            jpeg = ImageIO.read( new ByteArrayInputStream( data ) );
        }
        if( jpeg == null ) {
            throw new IOException( "No reader for the JPEG data of an image" );
        }
        Raster raster = jpeg.getRaster();
        // The bands of each pixel are interleaved. Each sample is cut to a byte.
        int rowLength = raster.getWidth() * raster.getNumBands();
        byte[] bytes = new byte[rowLength * raster.getHeight()];
        int[] row = null;
        for( int y = 0; y < raster.getHeight(); y++ ) {
            row = raster.getPixels( 0, y, raster.getWidth(), 1, row );
            for( int i = 0; i < rowLength; i++ ) {
                bytes[y * rowLength + i] = (byte)row[i];
            }
        }
        return bytes;
    }

    /**
     * Maps a sample value through /Decode.
     *
     * @param decode the minimum and maximum of each component
     * @param k the component
     * @param v the sample value
     * @param max the largest sample value
     * @return the component value
     */
    private static float decoded( float[] decode, int k, int v, int max ) {
        // Example: /Decode [0 1] with 8 bits maps sample 51 to 0.2. max is at least 1, so there is
        // no division by 0.
        return decode[2 * k] + v * (decode[2 * k + 1] - decode[2 * k]) / max;
    }

    /**
     * Reads a sample. Samples beyond the data are 0.
     *
     * @param data the samples, each row starting at a byte
     * @param bitPos the position of the sample in bits
     * @param bpc the bits per sample: 1, 2, 4, 8 or 16
     * @return the value
     */
    private static int sample( byte[] data, long bitPos, int bpc ) {
        int i = (int)(bitPos >> 3);
        // bpc / 16 is 1 only for 16 bits, which need a second byte; otherwise one byte is enough.
        if( i + bpc / 16 >= data.length ) {
            return 0;
        }
        if( bpc == 16 ) {
            return (data[i] & 0xFF) << 8 | data[i + 1] & 0xFF;
        }
        // Example: 2 bits at bitPos 2 of 0b01100000: shifting right by 4 gives 0b0110, and the
        // mask leaves 2.
        return (data[i] & 0xFF) >> (8 - bpc - (int)(bitPos & 7)) & ((1 << bpc) - 1);
    }

    /**
     * Tells whether a colour space is Indexed; its /Decode default is 0 to 2^bpc-1.
     *
     * @param cs the colour space: name or array
     * @param resources the resources for a named colour space, can be null
     * @return true if it is Indexed
     * @throws PDFParseException if it can't be read
     */
    private static boolean isIndexed( PDFObject cs, Map<String, PDFObject> resources ) throws PDFParseException {
        // A name is looked up in /ColorSpace of the resources. If it is not found, it stays the
        // name.
        if( cs.getType() == PDFObject.NAME ) {
            PDFObject dict = resources == null ? null : resources.get( "ColorSpace" );
            PDFObject named = dict == null ? null : dict.getDictRef( cs.getStringValue() );
            cs = named != null ? named : cs;
        }
        // getArray gives a single name as a one-element array, so [0] is the family for both
        // forms. "I" is the abbreviation used in inline images.
        String family = cs.getArray()[0].getStringValue();
        return "Indexed".equals( family ) || "I".equals( family );
    }

    private static int intValue( PDFObject dict, String key, int defaultValue ) throws PDFParseException {
        PDFObject value = dict.getDictRef( key );
        return value == null ? defaultValue : value.getIntValue();
    }

    private static boolean isTrue( PDFObject dict, String key ) throws PDFParseException {
        PDFObject value = dict.getDictRef( key );
        return value != null && value.getBooleanValue();
    }
}
