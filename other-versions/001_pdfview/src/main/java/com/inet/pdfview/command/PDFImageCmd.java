package com.inet.pdfview.command;

import com.inet.pdfview.PDFImage;
import com.inet.pdfview.PDFRenderer;

/**
 * This command is used to draw an PDFImage object.
 */
public class PDFImageCmd extends PDFCmd {

    final private PDFImage image;
    private final boolean isType3Glyph;

    /**
     * Creates a new command using the specified PDFImage object.
     *
     * @param image The image to draw.
     */
    public PDFImageCmd( PDFImage image ) {
        this( image, true );
    }
    /**
     * Creates a new command using the specified PDFImage object.
     *
     * @param image The image to draw.
     * @param isType3Glyph true, if this image is based on a Type3 glyph
     */
    public PDFImageCmd( PDFImage image, boolean isType3Glyph ) {
        this.image = image;
        this.isType3Glyph = isType3Glyph;
    }

    /**
     * Draws the image with the renderer.
     *
     * @param renderer This field must be set.
     */
    @Override
    public void execute( PDFRenderer renderer ) {
        renderer.drawImage( image, isVisible(), isType3Glyph );
    }

    public PDFImage getImage() {
        return image;
    }

    @Override
    public String toString() {
        return "FillPaint{ image=" + image.getWidth()+"x"+image.getHeight() + ", mask=" +image.isImageMask() + " }";
    }
}
