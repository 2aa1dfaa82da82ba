package com.inet.pdfview.pattern;

import java.awt.geom.Point2D;
import java.io.IOException;

/**
 * Reads the coordinates of mesh points from packed shading data and maps them through the x and y ranges of the
 * /Decode array into the shading space.
 */
public class PointDecodingReader {

    private final BitReader reader;

    private final int bitsPerCoordinate;

    private final double[] decode;

    /**
     * Create a reader of points.
     *
     * @param reader the packed data
     * @param bitsPerCoordinate the /BitsPerCoordinate of the shading
     * @param decode the /Decode array of the shading, starting with xmin xmax ymin ymax
     */
    PointDecodingReader( BitReader reader, int bitsPerCoordinate, double[] decode ) {
        this.reader = reader;
        this.bitsPerCoordinate = bitsPerCoordinate;
        this.decode = decode;
    }

    /**
     * Read the next point.
     *
     * @return the point in shading space
     * @throws IOException if the data ends or fails
     */
    public Point2D.Double read() throws IOException {
        // x is read before y. Example: 16 bits with /Decode [0 100 0 50] turn a raw 65535 into x
        // 100 and a raw 32768 into about y 25.0.
        double x = reader.readDecoded( bitsPerCoordinate, decode[0], decode[1] );
        double y = reader.readDecoded( bitsPerCoordinate, decode[2], decode[3] );
        return new Point2D.Double( x, y );
    }
}
