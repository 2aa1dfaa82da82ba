// Stand-in for the i-net report engine's picture element (com.inet.report.PictureProperties): its size in twips.
package com.inet.report;

/**
 * The size of a picture element of a report, in twips.
 */
public class PictureProperties {

    private final int width;

    private final int height;

    /**
     * @param width the width in twips
     * @param height the height in twips
     */
    public PictureProperties( int width, int height ) {
        this.width = width;
        this.height = height;
    }

    /**
     * @return the width in twips
     */
    public int getWidth() {
        return width;
    }

    /**
     * @return the height in twips
     */
    public int getHeight() {
        return height;
    }
}
