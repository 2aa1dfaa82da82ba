// Stand-in for the i-net report engine's unit conversions (com.inet.report.util.UnitUtils).
package com.inet.report.util;

/**
 * Converts between twips, points and pixels: 1440 twips an inch, 20 twips a point, 96 pixels an inch.
 */
public class UnitUtils {

    private static final int TWIPS_PER_INCH = 1440;

    private static final int TWIPS_PER_POINT = 20;

    private static final int PIXELS_PER_INCH = 96;

    private UnitUtils() {
    }

    /**
     * @param twips a length in twips
     * @return the length in pixels
     */
    public static double twipsToPixels( int twips ) {
        return twips * (double)PIXELS_PER_INCH / TWIPS_PER_INCH;
    }

    /**
     * @param pixels a length in pixels
     * @return the length in twips, rounded
     */
    public static int pixelToTwips( int pixels ) {
        return (int)Math.round( pixels * (double)TWIPS_PER_INCH / PIXELS_PER_INCH );
    }

    /**
     * @param points a length in points
     * @return the length in twips, rounded
     */
    public static int pointsToTwips( double points ) {
        return (int)Math.round( points * TWIPS_PER_POINT );
    }
}
