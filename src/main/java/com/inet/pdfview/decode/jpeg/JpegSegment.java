package com.inet.pdfview.decode.jpeg;

/**
 * A marker segment of a JPEG file, as found by {@link JpegSegmentReader}.
 */
public class JpegSegment {

    private final int offset;

    /**
     * This length leaves out the two marker bytes. The reader expects the next marker at offset +
     * length + 2.
     */
    private final int length;

    /**
     * Creates a segment.
     *
     * @param offset the offset of its marker in the file
     * @param length its length as given behind the marker (with the two length bytes)
     */
    JpegSegment( int offset, int length ) {
        this.offset = offset;
        this.length = length;
    }

    /**
     * @return the offset of the marker in the file
     */
    int getOffset() {
        return offset;
    }

    /**
     * @return the length as given behind the marker (with the two length bytes)
     */
    int getLength() {
        return length;
    }
}
