/*
 * Decodes a JPEG with the first ImageIO reader that can read raw rasters, then uses the color type
 * from JpegImageInfo to decide whether an image is built. YCCK rasters are converted to CMYK in
 * place, and CMYK rasters are copied into a new ARGB image. YCbCr or RGB data, non-byte rasters or
 * read failures give null. The reader field is filled and disposed within each readImage call.
 */
package com.inet.pdfview.decode.jpeg;

import com.inet.pdfview.PDFImage;
import com.inet.pdfview.PDFParser;
import com.inet.pdfview.data.IDataBuffer;
import com.inet.pdfview.decode.DataBufferInputStream;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Reads the raster of a JPEG image and creates an image from it for CMYK and YCCK data.
 *
 */
public class JpegImageProcessor {

    private ImageReader reader;
    private JpegImageInfo info;

    public JpegImageProcessor( @Nonnull JpegImageInfo info ) {
        this.info = info;
    }

    @Nullable
    public BufferedImage readImage( @Nonnull IDataBuffer imageData ) {
        BufferedImage image = null;

        // find the reader with raster support
        Iterator<ImageReader> iter = ImageIO.getImageReadersByFormatName("JPEG");
        // Readers without raster support are disposed and dropped while searching.
        while (iter.hasNext()) {
            reader = iter.next();
            if (reader.canReadRaster()) {
                break;
            }
            reader.dispose();
            reader = null;
        }
        if (reader == null) {
            return image;
        }

        try (ImageInputStream stream = ImageIO.createImageInputStream(new DataBufferInputStream(imageData))) {
            reader.setInput(stream);
            // readRaster returns the stored samples without color conversion, so a four-channel
            // raster still holds the YCCK or CMYK bytes.
            WritableRaster raster = (WritableRaster)reader.readRaster(0, null);
            int colorType = info.getColorType();
            boolean cmykRasterIsReady = false;
            int dataType = raster.getDataBuffer().getDataType();
            // Only 8-bit rasters are handled; any other data type leaves the result null.
            if (dataType == DataBuffer.TYPE_BYTE) {
                switch (colorType) {
                case JpegImageInfo.DATA_FORMAT_YCCK:
                    convertYcckToCmyk(raster);
                    // fall through, the raster is now CMYK
                case JpegImageInfo.DATA_FORMAT_ADOBE_CMYK:
                    cmykRasterIsReady = true;
                    break;
                // These formats are not handled here; null is returned for them.
                case JpegImageInfo.DATA_FORMAT_YCbCr:
                case JpegImageInfo.DATA_FORMAT_RGB:
                    break;
                }
            }
            if (cmykRasterIsReady) {
                // Checks memory before allocating an image of width times height pixels.
                PDFImage.checkMemoryForImage(raster.getWidth(), raster.getHeight());
                image = new BufferedImage(raster.getWidth(), raster.getHeight(), BufferedImage.TYPE_INT_ARGB);
                image.setData(raster);
            }
        } catch (IOException ex) {
            // Read errors are only logged, so the caller gets null; the finally block still
            // disposes the reader.
            PDFParser.LOGGER.error(ex);
        } finally {
            reader.dispose();
        }
        return image;
    }

    /**
     * Converts the YCC channels of a YCCK raster to CMY in place, the K channel is kept.
     *
     * @param raster the raster with 4 channels per pixel
     */
    public static void convertYcckToCmyk( WritableRaster raster ) {
        int height = raster.getHeight();
        int width = raster.getWidth();
        // Four samples per pixel, so a row of width 100 needs 400 ints.
        int stride = width * 4;
        int[] pixelRow = new int[stride];
        for (int h = 0; h < height; h++) {
            raster.getPixels(0, h, width, 1, pixelRow);
            for (int x = 0; x < stride; x += 4) {
                int y = pixelRow[x];
                int cb = pixelRow[x + 1];
                int cr = pixelRow[x + 2];
                // Worked example: y, cb and cr of 128 each give c, m and the new y of 128 (128.5
                // truncated), so the stored CMY values are 127 each.
                int c = normalize((int)(y + 1.402 * cr - 178.956));
                int m = normalize((int)(y - 0.34414 * cb - 0.71414 * cr + 135.95984));
                y = normalize((int)(y + 1.772 * cb - 226.316));
                // Inverting the RGB result gives CMY, while the fourth sample (K) is left
                // untouched.
                pixelRow[x] = 255 - c;
                pixelRow[x + 1] = 255 - m;
                pixelRow[x + 2] = 255 - y;
            }
            raster.setPixels(0, h, width, 1, pixelRow);
        }
    }

    /**
     * Clamps to 0..255 because the formulas can overshoot, e.g. y and cr of 255 give c of about
     * 433.
     */
    private static int normalize( int comp ) {
        if (comp < 0) {
            comp = 0;
        } else if (comp > 255) {
            comp = 255;
        }
        return comp;
    }
}
