package com.inet.pdfview;

import com.inet.cache.PersistenceKey;
import com.inet.cache.image.SerializableImage;
import com.inet.pdfview.colorspace.PDFColorSpace;
import com.inet.pdfview.command.PDFCmd;
import com.inet.pdfview.command.PDFFillPaintCmd;
import com.inet.pdfview.function.PDFFunction;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.imageio.ImageIO;

/**
 * A wrapper for the PDFCommands that represents the content stream of a PDF smask.
 */
public class PDFSMask {

    /**
     * When true, the mask is written as PNG files to the working directory, once before and once
     * after the conversion to alpha values.
     */
    public static boolean isDebug = false;

    private static final int BOXSIZE = 32768;

    /**
     * the pdf content for drawing the mask
     */
    private List<PDFCmd> streamCmds;

    /**
     * specifies if the mask is a alpha or luminance mask
     */
    private boolean isTransparency = false;

    /**
     * The backdrop color for non-transparent S-masks. See the PDF Specification for how this affects mask rendering.
     */
    private Color backdropColor;

    /**
     * array containing sample values for each color component whose valid ranges are specified by the group at the
     * moment of inserting the SMask (See PDF Specification, table 148)
     */
    private float[] backdropColorComponents;

    private ColorSpace colorSpace;

    /*
     * TR Transfer function applied to the mask before applying the values
     */
    private PDFFunction transferFunction;

    /**
     * The cache for this instance
     */
    private CacheAccess cache;

    /**
     * Get the content stream of the SMask form
     *
     * @return PDF commands list
     */
    private List<PDFCmd> getStreamCmds() {
        return streamCmds;
    }

    /**
     * Returns true if the current smask has no content to show
     *
     * @return true if smask has no content (no render commands)
     */
    public boolean isEmpty() {
        return streamCmds.isEmpty();
    }

    /**
     * Returns true if the mask is a transparency(alpha) mask, false if it is a luminance one.
     *
     * @return if the smask is alpha mask
     */
    public boolean isTransparency() {
        return isTransparency;
    }

    /**
     * The backdrop color for non-transparent masks.
     *
     * @return {@link #backdropColor}
     */
    public Color getBackdropColor() {
        return backdropColor;
    }

    /**
     * Colour space in which the mask shall be interpreted, as described by the Group-Attributes-Dictionary
     * 
     */
    public ColorSpace getColorSpace() {
        return colorSpace;
    }

    /**
     * Transfer function ({@link #transferFunction}).
     *
     * @return the value
     */
    public PDFFunction getTransferFunction() {
        return transferFunction;
    }

    /**
     * Create a new SMask to apply to another object
     *
     * @param cmds the content stream of the smask
     * @param isTransparency true if the smask is a transparency(alpha) mask, false if it is a luminance one
     * @param cache the cache for this instance
     * @param bbox the bbox of this smask group
     * @param bc backdrop color array
     * @param keyBase the base to build keys for caching
     * @param transferFunction the transfer function that will be performed by the mask
     */
    PDFSMask( List<PDFCmd> cmds, boolean isTransparency, CacheAccess cache, Rectangle2D bbox, float[] bc,
              String keyBase, PDFFunction transferFunction ) {
        streamCmds = cmds;
        this.isTransparency = isTransparency;
        this.cache = cache;
        this.bbox = bbox;
        this.backdropColorComponents = bc;
        this.keyBase = keyBase;
        this.transferFunction = transferFunction;
    }

    // placeholder of the SMask in a parent
    private Rectangle2D bbox;

    /**
     * Prefix of the cache keys of this mask. It must be set whenever a cache is given.
     */
    private String keyBase;

    /**
     * Renders the content of this mask into an image whose alpha channel holds the mask values. This simulates the
     * alpha mask build of the group with the commands of this class. The result is cached if a cache is available.
     */
    public SerializableImage createGroupImage( int pageIndex, Rectangle2D pageSize ) {
        // The raw bits of the page width and height are appended in base 36, so the same mask
        // rendered for two page sizes (595 and 612 wide, say) gets two separate cache entries.
        String key = keyBase + "_" + Long.toString( Double.doubleToLongBits( pageSize.getWidth() ), 36 ) + "_"
            + Long.toString( Double.doubleToLongBits( pageSize.getHeight() ), 36 );
        if( cache != null ) {
            // With a cache, a missing key base is rejected, because every such mask would
            // otherwise get a key starting with "null" and share cache entries.
            if( keyBase == null ) {
                throw new IllegalStateException();
            }
            SerializableImage cached = cache.getImage( PersistenceKey.create( key ) );
            if( cached != null ) {
                return cached;
            }
        }
        // Pixel size of the mask image, at most 2048 on each axis.
        RenderData size = getMaskSize( pageSize );

        /*
         * This is an intend of a new way to build the alpha group. I saved here because it is not finished
         * and even thought is it simpler than the other implemntation (the one written below), it cannot be used yet
         */
        boolean try24_10version = false;
        if( try24_10version ) {
            BufferedImage bufferedImage = new BufferedImage( size.width, size.height, BufferedImage.TYPE_INT_ARGB );
            Graphics2D graphics = (Graphics2D)bufferedImage.getGraphics();
            graphics.transform(
                AffineTransform.getScaleInstance( 1.0 / size.getScaleX(), 1.0 / size.getScaleY() ) );
            Rectangle2D.Double box =
                new Rectangle2D.Double( 0, 0, bufferedImage.getWidth(), bufferedImage.getHeight() );
            PDFPage pdfPage = new PDFPage( box, 0 );
            pdfPage.setBuildPageImage( true );
            for( PDFCmd streamCmd : getStreamCmds() ) {
                pdfPage.addCommand( streamCmd );
                if( streamCmd instanceof PDFFillPaintCmd ) {
                    // Fill the rest of the page with the current Paint
                    pdfPage.addCommand( new PDFCmd() {
                        @Override
                        public void execute( PDFRenderer state ) {
                            state.drawShapeFilled( new Rectangle2D.Double( -BOXSIZE, -BOXSIZE, BOXSIZE * 2, BOXSIZE * 2 ), true,
                                state.getCurrentState().getFillComposite() );
                        }
                    } );
                }
            }
            // This have to be created after we have finish adding Commands to the page
            PDFRenderer pdfRenderer = new PDFRenderer( pdfPage, graphics, box, null ) {
                @Override
                public int iterate() throws Exception {
                    if( this.getCurrentCommand() >= pdfPage.getCommandCount() ) {
                        pdfPage.finish();
                    }
                    return super.iterate();
                }
            };
            pdfRenderer.go( true );
            graphics.dispose();

            int[] pixels = ((DataBufferInt)bufferedImage.getRaster().getDataBuffer()).getData();
            for( int i = 0; i < pixels.length; i++ ) {
                int alpha = pixels[i] >>> 24;
                if( alpha == 255 )
                    pixels[i] = (pixels[i] & 0xFF0000) << 8;
            }
            try {
                ImageIO.write( bufferedImage, "png", new File( "Parser_SMASK.png" ) );
            } catch( IOException e ) {
                throw new RuntimeException( e );
            }
            SerializableImage maskImage = new SerializableImage( bufferedImage, null );
            if( cache != null ) {
                maskImage.setPersistenceKey( PersistenceKey.create( key ) );
                cache.putImage( maskImage );
            }
            return maskImage;
        } else {
            // Old version
            BufferedImage bufferedImage = new BufferedImage( size.width, size.height, BufferedImage.TYPE_INT_ARGB );
            Graphics2D graphics = (Graphics2D)bufferedImage.getGraphics();

            // The image area in pixels.
            Rectangle2D.Double box =
                new Rectangle2D.Double( 0, 0, bufferedImage.getWidth(), bufferedImage.getHeight() );

            // The render area is the image area, clipped to the 2048 cap of getMaskSize.
            RenderData bboxSize = getMaskSize( box );
            Rectangle2D renderBBox =
                new Rectangle2D.Double( 0, 0, Math.min( bboxSize.getWidth(), box.getWidth() ),
                    Math.min( bboxSize.getHeight(), box.getHeight() ) );

            PDFPage pdfPage = new PDFPage( pageIndex, renderBBox, 0, null, null,
                    null );
            pdfPage.setBuildPageImage( true );
            // All commands must be on the page before the renderer is created.
            for( PDFCmd streamCmd : getStreamCmds() ) {
                pdfPage.addCommand( streamCmd );
            }
            // a non transparent SMASK gets its background filled with the backdrop color
            if( !this.isTransparency ) {
                // Black stays for missing components and for a count of 0 or 2.
                Color bc = Color.BLACK; // defult value if nothing else can be determined
                if( backdropColorComponents != null ) {
                    // Components run from 0 to 1 and are scaled by 255 and clamped. For example,
                    // 0.5 gives round(127.5) = 128.
                    if( backdropColorComponents.length == 1 ) { // Grayscale
                        int v = Math.max( 0, Math.min( 255, Math.round( backdropColorComponents[0] * 255 ) ) );
                        bc = new Color( v, v, v );
                    } else if( backdropColorComponents.length == 4 ) { // CMYK
                        // Four components go through the CMYK colour space. This test must come
                        // before the ">= 3" branch below.
                        bc = PDFColorSpace.getColorSpace( 4 ).toColor( backdropColorComponents );
                    } else if (backdropColorComponents.length >= 3){ // RGB
                    	int r = Math.max( 0, Math.min( 255, Math.round( backdropColorComponents[0] * 255 ) ) );
                        int g = Math.max( 0, Math.min( 255, Math.round( backdropColorComponents[1] * 255 ) ) );
                        int b = Math.max( 0, Math.min( 255, Math.round( backdropColorComponents[2] * 255 ) ) );
                        bc = new Color( r, g, b );
                    }
                }
                // The previous colour is restored, so the page content starts from the graphics'
                // own colour.
                Color old = graphics.getColor();
                graphics.setColor( bc );
                graphics.fillRect( 0, 0, bufferedImage.getWidth(), bufferedImage.getHeight() );
                graphics.setColor( old );
            }

            PDFRenderer pdfRenderer = new PDFRenderer( pdfPage, graphics, renderBBox, null ) {
                @Override
                public int iterate() throws Exception {
                    // Finishes the page once the command index reaches the command count, that is,
                    // after the last command.
                    if (this.getCurrentCommand() >= pdfPage.getCommandCount()) {
                        pdfPage.finish();
                    }
                    return super.iterate();
                }
            };
            pdfRenderer.go( true );
            graphics.dispose();
            if( isDebug ) {
                try {
                    ImageIO.write( bufferedImage, "png", new File( "Parser_SMASK_PRE.png" ) );
                } catch( IOException e ) {
                    throw new RuntimeException( e );
                }
            }
            // This is the raster's live backing array, so writing it changes the image in place.
            int[] pixels = ( ( DataBufferInt )bufferedImage.getRaster().getDataBuffer() ).getData();
            final PDFFunction tr = getTransferFunction();
            int nonZeroMaskPixels = 0;
            // Computed mask based on ITU-R BT.601 weights for RGB -> Luminance.
            for( int i = 0; i < pixels.length; i++ ) {
                int argb = pixels[i];
                int mask8;
                // An alpha mask takes the rendered alpha as it stands.
                if (this.isTransparency) {
                    // for alpha mask, we interpret the mask values as alpha values
                    mask8 = (argb >>> 24) & 0xFF;
                } else {
                    // for luminance mask we interpret as brightness
                    int r = (argb >>> 16) & 0xFF;
                    int g = (argb >>> 8) & 0xFF;
                    int b = argb & 0xFF;
                    // BT.601 weights add up to 1, so white gives 255 and pure red gives
                    // round(76.245) = 76.
                    mask8 = Math.round( 0.299f * r + 0.587f * g + 0.114f * b );
                    if( mask8 < 0 )
                        mask8 = 0;
                    else if( mask8 > 255 )
                        mask8 = 255;
                }
                // Optional TR
                if(tr != null){
                    // The transfer function works on 0..1. For example, mask value 128 goes in as
                    // 0.502, and its result is clamped and scaled back to 0..255.
                    float in = mask8 / 255f;
                    float out = tr.calculate( new float[] { in } )[0];
                    // clamp to 0..1
                    out = Math.max( 0f, Math.min( 1f, out ) );
                    mask8 = Math.round( out * 255f );
                    if( mask8 < 0 ) {
                        mask8 = 0;
                    } else if( mask8 > 255 ) {
                        mask8 = 255;
                    }
                }    
                // set alpha channel (ARGB packed)
                pixels[i] = mask8 << 24;
                if (mask8 != 0) {
                    nonZeroMaskPixels++;
                }
            }
            if( isDebug ) {
                try {
                    ImageIO.write( bufferedImage, "png", new File( "Parser_SMASK.png" ) );
                } catch( IOException e ) {
                    throw new RuntimeException( e );
                }
            }
            SerializableImage maskImage = new SerializableImage( bufferedImage, null );
            if( cache != null ) {
                maskImage.setPersistenceKey( PersistenceKey.create( key ) );
                // The cache may answer with a different key than the one set, and the image keeps
                // the returned one.
                PersistenceKey actualKey = cache.putImage( maskImage );
                maskImage.setPersistenceKey( actualKey );
            }
            return maskImage;
        }
    }

    /**
     * Caps each axis at 2048 pixels on its own and records the scale per axis. For example, a
     * width of 4096 gives scale 0.5 and 2048 pixels. The axes can get different scales, so the
     * aspect ratio may change. Fractions are cut off, so 2048.7 stays 2048 at scale 1.
     */
    private RenderData getMaskSize( Rectangle2D pageSize ) {
        int width = ( int )pageSize.getWidth();
        int height = ( int )pageSize.getHeight();
        double scaleFactorX = 1;
        double scaleFactorY = 1;
        // Simple optimization
        if( width > 2048 ) { // TODO: there is no specific reason to choose this value
            scaleFactorX = 2048D / pageSize.getWidth();
            width = ( int )(pageSize.getWidth() * scaleFactorX);
        }
        if( height > 2048 ) { // TODO: there is no specific reason to choose this value
            scaleFactorY = 2048D / pageSize.getHeight();
            height = ( int )(pageSize.getHeight() * scaleFactorY);
        }
        return new RenderData( width, height, scaleFactorX, scaleFactorY );
    }

    @Nonnull
    @Override
    public String toString() {
        return "PDFSMask{" +
            ", isTransparency=" + isTransparency +
            ", backdropColor=" + backdropColor +
            ", backdropColorComponents=" + Arrays.toString( backdropColorComponents ) +
            ", colorSpace=" + colorSpace +
            ", transferFunction=" + transferFunction +
            ", bbox=" + bbox
            + '}';
    }

    /**
     * An image size in pixels together with the page-to-pixel scale factors that produced it.
     */
    public static class RenderData extends Dimension {
        private double scaleX;

        private double scaleY;

        public RenderData( int width, int height, double scaleX, double scaleY ) {
            super( width, height );
            this.scaleX = scaleX;
            this.scaleY = scaleY;
        }

        public double getScaleX() {
            return scaleX;
        }

        public double getScaleY() {
            return scaleY;
        }

        @Override
        public boolean equals( Object obj ) {
            return super.equals( obj ) && scaleX == ( ( RenderData )obj ).scaleX
                && scaleY == ( ( RenderData )obj ).scaleY;
        }
    }
}
