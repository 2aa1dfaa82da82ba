package com.inet.pdfview.font.util;

/**
 * A quadratic Bezier curve: a start point, one control point and an end point. The counterpart of
 * {@link CubicBezierCurve}, whose approximations it holds; TrueType outlines are made of such curves.
 */
public class QuadraticBezierCurve {

    private final double[] x;

    private final double[] y;

    /**
     * Create the curve.
     * @param x0 x of the start point
     * @param y0 y of the start point
     * @param x1 x of the control point
     * @param y1 y of the control point
     * @param x2 x of the end point
     * @param y2 y of the end point
     */
    public QuadraticBezierCurve( double x0, double y0, double x1, double y1, double x2, double y2 ) {
        // Index 0 is the start point, 1 the control point, 2 the end point.
        x = new double[] { x0, x1, x2 };
        y = new double[] { y0, y1, y2 };
    }

    /**
     * The x coordinates.
     * @return start, control and end point x
     */
    public double[] getX() {
        // The array itself is returned, so writes to it change the curve.
        return x;
    }

    /**
     * The y coordinates.
     * @return start, control and end point y
     */
    public double[] getY() {
        return y;
    }
}
