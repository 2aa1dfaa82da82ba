/*
 * Renders a soft mask's drawing commands into an ARGB image and turns every pixel into an
 * alpha-only mask value, taken from the rendered alpha or from the luminance of the rendered
 * colour and optionally remapped by a transfer function. The constructor captures the commands and
 * mask settings; createGroupImage does the work on demand for a given page size. getMaskSize
 * limits each image axis to 2048 pixels and reports the scale it applied in a RenderData. When a
 * cache is supplied, results are looked up and stored under a key built from keyBase and the exact
 * page dimensions.
 */
package com.inet.pdfview;

import com.inet.cache.PersistenceKey;
import com.inet.cache.image.SerializableImage;
import com.inet.pdfview.colorspace.PDFColorSpace;
import com.inet.pdfview.command.PDFCmd;
import com.inet.pdfview.function.PDFFunction;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.color.ColorSpace;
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
 * Packs all data for a SMask.
 */
public class PDFSMask {

    private static final int BOXSIZE = 32768;

    /**
     * True when there are no drawing commands to render for this mask.
     */
    public boolean isEmpty() {
        return streamCmds.isEmpty();
    }

    private List<PDFCmd> streamCmds;

    private boolean isTransparency;

    private Color backdropColor;

    private float[] backdropColorComponents;

    private ColorSpace colorSpace;

    private PDFFunction transferFunction;

    private Rectangle2D bbox;

    private CacheAccess cache;

    private Object recentImageKey;

    private RenderData recentSize;

    private String keyBase;

    private boolean isDebug = false;

    private List<PDFCmd> getStreamCmds() {
        return streamCmds;
    }

    /**
     * @return true when it should build an alpha SMask, if false it's a luminosity SMask.
     */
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

    /**
     * bc holds the backdrop colour components; a null array leaves a luminosity mask on a black
     * backdrop. keyBase must be non-null whenever cache is non-null, or createGroupImage throws.
     */
    PDFSMask(List<PDFCmd> cmds, boolean isTransparency, CacheAccess cache, Rectangle2D bbox, float[] bc, String keyBase, PDFFunction transferFunction) {
        streamCmds = cmds;
        this.isTransparency = isTransparency;
        this.cache = cache;
        this.bbox = bbox;
        this.backdropColorComponents = bc;
        this.keyBase = keyBase;
        this.transferFunction = transferFunction;
    }

    /**
     * Return the image for the size of the image to mask. This can be on demand
     * recalculated.
     *
     * @param pageIndex the page number for caching
     * @param pageSize the size of the page to calculate
     * @return the new image
     */
    public SerializableImage createGroupImage(int pageIndex, Rectangle2D pageSize) {

        // The raw bits of each dimension are written in base 36, so any two page sizes whose
        // doubles differ get separate cache entries.
        String key = keyBase + '_' + Long.toString(Double.doubleToLongBits(pageSize.getWidth()), 36) + '_' + Long.toString(Double.doubleToLongBits(pageSize.getHeight()), 36);
        if (cache != null) {
            if (keyBase == null) {
                throw new IllegalStateException();
            }
            SerializableImage cached = cache.getImage(PersistenceKey.create(key));
            if (cached != null) {
                return cached;
            }
        }
        // Each axis is capped independently; a 4096 x 1000 page gives scaleX 0.5 and width 2048,
        // while the height stays 1000 at scale 1.
        RenderData size = getMaskSize(pageSize);

        BufferedImage bufferedImage = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = (Graphics2D)bufferedImage.getGraphics();
        Rectangle2D.Double box = new Rectangle2D.Double(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());

        // check if renderbox is matching the image size
        RenderData bboxSize = getMaskSize(box);
        // Taking the minimum keeps the area handed to the renderer inside the allocated image.
        Rectangle2D renderBBox = new Rectangle2D.Double(0, 0, Math.min(bboxSize.getWidth(), box.getWidth()), Math.min(bboxSize.getHeight(), box.getHeight()));

        final PDFPage pdfPage = new PDFPage(pageIndex, renderBBox, 0, null, null, null);
        pdfPage.setBuildPageImage(true); // we render always an image
        for (PDFCmd streamCmd : getStreamCmds()) {
            pdfPage.addCommand(streamCmd);
        }
        // Fill the luminosity mask with the backdrop color
        if (!isTransparency) {
            Color bc = Color.BLACK;
            if (backdropColorComponents != null) {
                if (backdropColorComponents.length == 1) {
                    // A single component is a grey level. For example, 0.5 gives round(127.5) =
                    // 128, so the backdrop is (128, 128, 128).
                    int v = Math.max(0, Math.min(255, Math.round(backdropColorComponents[0] * 255.0f)));
                    bc = new Color(v, v, v);
                } else if (backdropColorComponents.length == 4) {
                    bc = PDFColorSpace.getColorSpace(4).toColor(backdropColorComponents);
                } else if (backdropColorComponents.length >= 3) {
                    int r = Math.max(0, Math.min(255, Math.round(backdropColorComponents[0] * 255.0f)));
                    int g = Math.max(0, Math.min(255, Math.round(backdropColorComponents[1] * 255.0f)));
                    int b = Math.max(0, Math.min(255, Math.round(backdropColorComponents[2] * 255.0f)));
                    bc = new Color(r, g, b);
                }
            }
            Color old = graphics.getColor();
            graphics.setColor(bc);
            graphics.fillRect(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
            graphics.setColor(old);
        }
        // Before each iteration, once the current command index has reached the page's command
        // count, finish() is called on the page, and then the normal iteration runs.
        PDFRenderer pdfRenderer = new PDFRenderer(pdfPage, graphics, renderBBox, null) {
            @Override
            public int iterate() throws Exception {
                if (getCurrentCommand() >= pdfPage.getCommandCount()) {
                    pdfPage.finish();
                }
                return super.iterate();
            }
        };
        pdfRenderer.go(true);
        // Drawing must be complete before the pixel buffer is read and overwritten below.
        graphics.dispose();
        if (isDebug) {
            try {
                ImageIO.write(bufferedImage, "png", new File("Parser_SMASK_PRE.png"));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        // Build an 8-bit alpha mask from either image alpha (isTransparency) or
        // luminance of the rendered RGB (luminosity SMask). Store as ARGB: A=mask, RGB=0.
        int[] pixels = ((DataBufferInt)bufferedImage.getRaster().getDataBuffer()).getData();

        PDFFunction tr = getTransferFunction();
        int nonZeroMaskPixels = 0;

        for (int i = 0; i < pixels.length; i++) {
            int argb = pixels[i];
            int mask8;
            if (isTransparency) {
                // Use the rendered alpha channel
                mask8 = (argb >>> 24) & 0xFF;
            } else {
                // Use Rec. 601 luminance of the RGB channels
                int r = (argb >>> 16) & 0xFF;
                int g = (argb >>> 8) & 0xFF;
                int b = argb & 0xFF;
                // The weights sum to 1, so white maps to 255, and pure red maps to round(76.245) =
                // 76.
                mask8 = Math.round(0.299f * r + 0.587f * g + 0.114f * b);
                if (mask8 < 0) {
                    mask8 = 0;
                } else if (mask8 > 255) {
                    mask8 = 255;
                }
            }
            // Apply transfer function if present
            if (tr != null) {
                // The function sees the mask as a 0..1 value, and its output is clamped before
                // being scaled back. For example, 128 becomes about 0.502, and an output of 0.25
                // becomes 64.
                float in = mask8 / 255.0f;
                float out = tr.calculate(new float[]{in})[0];
                out = Math.max(0f, Math.min(1f, out));
                mask8 = Math.round(out * 255.0f);
                if (mask8 < 0) {
                    mask8 = 0;
                } else if (mask8 > 255) {
                    mask8 = 255;
                }
            }
            // Store as ARGB where A is the mask value and RGB are zero
            pixels[i] = (mask8 << 24);
            if (mask8 != 0) {
                nonZeroMaskPixels++;
            }

        }

        SerializableImage maskImage = new SerializableImage(bufferedImage, null);
        // After the image is stored under its persistence key, a later call with the same keyBase
        // and page size returns it from the cache without rendering again.
        if (cache != null) {
            recentSize = size;
            maskImage.setPersistenceKey(PersistenceKey.create(key));
            recentImageKey = cache.putImage(maskImage);
        }
        return maskImage;
    }

    /**
     * Dimensions are truncated to ints first, and scaling starts only when the truncated value
     * exceeds 2048. A width of 2048.7 keeps scale 1 and width 2048, while a width of 4096 scales
     * to about 2048. The aspect ratio can change because the two axes are scaled separately.
     */
    private RenderData getMaskSize(Rectangle2D pageSize) {
        int width = (int)(pageSize.getWidth());
        int height = (int)(pageSize.getHeight());
        double scaleFactorX = 1;
        double scaleFactorY = 1;

        if (width > 2048) {
            scaleFactorX = 2048.0d / pageSize.getWidth();
            width = (int)(pageSize.getWidth() * scaleFactorX);
        }
        if (height > 2048) {
            scaleFactorY = 2048.0d / pageSize.getHeight();
            height = (int)(pageSize.getHeight() * scaleFactorY);
        }
        return new RenderData(width, height, scaleFactorX, scaleFactorY);
    }

    @Nonnull
    @Override
    public String toString() {
        return "PDFSMask{" +
                ", isTransparency=" + isTransparency +
                ", backdropColor=" + backdropColor +
                ", backdropColorComponents=" + Arrays.toString(backdropColorComponents) +
                ", colorSpace=" + colorSpace +
                ", transferFunction=" + transferFunction +
                ", bbox=" + bbox +
                '}';
    }

    /**
     * A Dimension that also carries the factors getMaskSize applied to reach that size from the
     * original page dimensions.
     */
    public static class RenderData extends Dimension {

        private double scaleX;

        private double scaleY;

        public RenderData(int width, int height, double scaleX, double scaleY){
            super(width, height);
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
        public boolean equals(Object obj) {
            // Two values are equal only when width, height and both scale factors all match.
            return super.equals(obj) && this.scaleX == ((RenderData) obj).scaleX && this.scaleY == ((RenderData) obj).scaleY;
        }
    }
}
