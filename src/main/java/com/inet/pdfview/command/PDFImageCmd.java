package com.inet.pdfview.command;

import com.inet.pdfview.PDFImage;
import com.inet.pdfview.PDFRenderer;

/**
 * Command for an image. The command contains before all nessesary commands for clipping and applying the correct tranformation of this
 * image.
 *
 */
public class PDFImageCmd extends PDFCmd {

    private final PDFImage image;

    private final boolean isType3Glyph;

    /**
     * Command for an image. The command contains before all nessesary commands for clipping and applying the correct tranformation of
     * this image.
     * 
     * @param image the image
     * @param isType3Glyph true, if the image is a type 3 glyph
     */
    public PDFImageCmd( PDFImage image, boolean isType3Glyph )
    {
        this.image = image;
        // Passed unchanged to drawImage on every execute.
        this.isType3Glyph = isType3Glyph;
    }

    @Override
    public void execute( PDFRenderer renderer )
    {
        // isVisible() is read each time the command executes, not fixed at construction, so the
        // image is drawn with whatever visibility holds when it runs.
        renderer.drawImage( image, isVisible(), isType3Glyph );
    }

    /**
     * @return the image
     */
    public PDFImage getImage()
    {
        return image;
    }

    @Override
    public String toString()
    {
        return "FillPaint{ " + "image=" + image.getWidth() + "x" + image.getHeight() + ", mask=" + image.isImageMask()
                + " }";
    }

}
