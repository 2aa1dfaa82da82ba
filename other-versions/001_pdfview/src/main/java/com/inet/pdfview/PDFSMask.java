package com.inet.pdfview;

import com.inet.cache.image.SerializableImage;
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
import java.awt.image.WritableRaster;
import java.util.List;

/**
 * The Soft-Mask (a value about the trancparency) of a group, defined for example as:
 * <pre>
 * 		...
 * 		&lt;&lt;
 * 			/S /Luminosity 
 * 			/G ... 
 * 		&gt;&gt;
 * 		...
 * </pre> 
 */
public class PDFSMask {

    // half the size of the area that is filled after a fill paint command
    private static final int BOXSIZE = 32768;

    /**
     * The main Commands of this softMask
     */
    private List<PDFCmd> streamCmds;

    /**
     * Is the Transparency Group ( out of PDFGroupCmd ) isolated ?
     */
    private boolean isTransparency = false;

    /**
     * The backdrop color.
     */
    private Color backdropColor;

    /**
     * The colorspace in which to compute the luminosity. 
     */
    private ColorSpace colorSpace;

    /**
     * The function to be used to map the group's computed luminosity to a single value that shall be used as the alpha for the group. 
     */
    private PDFFunction transferFunction;

    /**
     * The cache key of the last created mask image
     */
    private Object recentImageKey;

    /**
     * The size of the last created mask image
     */
    private RenderData recentSize;

	/**
	 * May be null; then every call to createGroupImage renders again, because nothing is
	 * remembered.
	 */
	private CacheAccess cache;

    private List<PDFCmd> getStreamCmds() {
        return streamCmds;
    }

    public boolean isEmpty() {
        return streamCmds.isEmpty();
    }

    public boolean isTransparency() {
        return isTransparency;
    }

    public Color getBackdropColor() {
        return backdropColor;
    }

    public ColorSpace getColorSpace() {
        return colorSpace;
    }

    public PDFFunction getTransferFunction() {
        return transferFunction;
    }

    PDFSMask( List<PDFCmd> cmds, boolean isTransparency, CacheAccess cache ) {
        this.streamCmds = cmds;
        this.isTransparency = isTransparency;
        this.cache = cache;
    }

    public SerializableImage createGroupImage( Rectangle2D pageSize ) {
        RenderData size = getMaskSize( pageSize );
        // Reuses the cached image only if the mask size and scale match the previous call. On the
        // first call recentSize is null, and Dimension.equals(null) is false.
        if( size.equals( recentSize ) && recentImageKey != null ) {
            return cache.getImage( recentImageKey );
        }
        BufferedImage image = new BufferedImage( size.width, size.height, BufferedImage.TYPE_INT_ARGB );
        Graphics2D graphics = (Graphics2D) image.getGraphics();
        // The scale shrinks content from pages larger than 2048 units to fit the pixel size chosen
        // by getMaskSize.
        graphics.transform( AffineTransform.getScaleInstance( size.getScale(), size.getScale() ) );
        Rectangle2D.Double box = new Rectangle2D.Double( 0, 0, image.getWidth(), image.getHeight() );
        final PDFPage pdfPage = new PDFPage( box, 0 );
        pdfPage.setBuildPageImage( true );

        for( final PDFCmd streamCmd : getStreamCmds() ) {
            pdfPage.addCommand( streamCmd );
            if( streamCmd instanceof PDFFillPaintCmd ) {
                // fill the whole area with the current fill paint
                pdfPage.addCommand( new PDFCmd() {

                    @Override
                    public void execute( PDFRenderer state ) {
                        // A 65536-unit square centred on the origin, so the fill paint covers the
                        // whole mask whatever transform is active.
                        state.drawShapeFilled( new Rectangle2D.Double( -BOXSIZE, -BOXSIZE, BOXSIZE * 2, BOXSIZE * 2 ), true, state.getCurrentState()
                                .getFillComposite() );
                    }
                } );
            }
        }
        PDFRenderer pdfRenderer = new PDFRenderer( pdfPage, graphics, box, null ) {

        	@Override
        	public int iterate() throws Exception {
        		// Once every queued command has been consumed, the page is marked finished before
        		// the next iteration step.
        		if( getCurrentCommand() >= pdfPage.getCommandCount() ) {
        			pdfPage.finish();
        		}
        		return super.iterate();
        	}
        };
        pdfRenderer.go( true );
        graphics.dispose();
        // move the red value of opaque pixels into the alpha channel
        WritableRaster raster = image.getRaster();
        // Only fully opaque pixels are converted. For example, (200, g, b, 255) becomes (0, 0, 0,
        // 200); pixels with alpha below 255 are kept as they are.
        for( int x = 0; x < raster.getWidth(); x++ ) {
            for( int y = 0; y < raster.getHeight(); y++ ) {
                int[] pixel = new int[4];
                raster.getPixel( x, y, pixel );
                if( pixel[3] == 255 ) {
                    pixel[3] = pixel[0];
                    pixel[0] = 0;
                    pixel[1] = 0;
                    pixel[2] = 0;
                    raster.setPixel( x, y, pixel );
                }
            }
        }
        SerializableImage maskImage = new SerializableImage( image, null );
        // Size and key are remembered only when a cache exists.
        if( cache != null ) {
            recentSize = size;
            recentImageKey = cache.putImage( maskImage );
        }
        return maskImage;
    }

    /**
     * Caps the larger side at 2048 and keeps the aspect ratio. For example, 4096 x 3072 gets scale
     * 0.5 and becomes 2048 x 1536; fractional sizes are truncated.
     */
    private RenderData getMaskSize( Rectangle2D pageSize ) {
        int width = (int) pageSize.getWidth();
        int height = (int) pageSize.getHeight();
        double scaleFactor = 1;
        if( width > 2048 || height > 2048 ) {
            double scaleFactorX = 2048.0 / pageSize.getWidth();
            double scaleFactorY = 2048.0 / pageSize.getHeight();
            scaleFactor = Math.min( scaleFactorX, scaleFactorY );

            width = (int) (pageSize.getWidth() * scaleFactor);
            height = (int) (pageSize.getHeight() * scaleFactor);
        }
        return new RenderData( width, height, scaleFactor );
    }

    public static class RenderData extends Dimension {

        private double scale;

        public RenderData( int width, int height, double scale ) {
            super( width, height );
            this.scale = scale;
        }

        public double getScale() {
            return scale;
        }

        @Override
        public boolean equals( Object obj ) {
            // Two sizes with equal width and height but a different scale count as different.
            return super.equals( obj ) && this.scale == ((RenderData) obj).scale;
        }

    }

}
