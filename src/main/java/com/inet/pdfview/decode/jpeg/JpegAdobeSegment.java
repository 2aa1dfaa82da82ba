package com.inet.pdfview.decode.jpeg;

/**
 * The APP14 segment that Adobe writes: "Adobe", version, two flag words and the colour transform of the image data.
 */
public class JpegAdobeSegment extends JpegSegment {

    /** The identifier at the start of the segment data. */
    static final byte[] ADOBE_SEGMENT_DEFINITION = { 'A', 'd', 'o', 'b', 'e' };

    /**
     * Holds the transform byte as JpegSegmentReader reads it, without masking, so the codes 0, 1
     * and 2 arrive unchanged.
     */
    private final int colorTransform;

    /**
     * Creates the segment.
     *
     * @param offset the offset of its marker in the file
     * @param length its length as given behind the marker
     * @param colorTransform the colour transform code
     */
    JpegAdobeSegment( int offset, int length, int colorTransform ) {
        super( offset, length );
        this.colorTransform = colorTransform;
    }

    /**
     * Returns the colour transform of the image data: 0 none (RGB or CMYK), 1 YCbCr, 2 YCCK.
     *
     * @return the transform code
     */
    public int getColorTransform() {
        return colorTransform;
    }
}
