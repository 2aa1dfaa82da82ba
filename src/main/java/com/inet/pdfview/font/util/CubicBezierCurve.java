package com.inet.pdfview.font.util;

import java.util.ArrayList;
import java.util.List;

/**
 * helper to convert a cubic Bezier curve into a list of quadratic Bezier
 * curves.
 *
 */
public class CubicBezierCurve {

    private double[] x = new double[4];

    private double[] y = new double[4];

    public CubicBezierCurve(double x0, double y0, double x1, double y1, double x2, double y2, double x3, double y3) {
        x[0] = x0;
        x[1] = x1;
        x[2] = x2;
        x[3] = x3;

        y[0] = y0;
        y[1] = y1;
        y[2] = y2;
        y[3] = y3;
    }

    /**
     * get the quadratic curve which is most similar to this cubic curve
     * @return QuadraticBezierCurve
     */
    private QuadraticBezierCurve toQuadraticApproximation() {
        // The control point is -(P0+P3)/4 + 3(P1+P2)/4, and both end points are kept. For x = 0,
        // 1, 2, 3 it is -0.75 + 2.25 = 1.5, so a straight cubic stays a straight quadratic.
        return new QuadraticBezierCurve(x[0], y[0], -0.25 * (x[0] + x[3]) + 0.75 * (x[1] + x[2]), -0.25 * (y[0] + y[3]) + 0.75 * (y[1] + y[2]),
                x[3], y[3]);
    }

    /**
     * convert this cubic curve into a list of quadratic curves. If the error is
     * less than given maximum error, the curve is transformed into a single
     * quadratic curve. Otherwise the curve is split in two parts and the same
     * is done with them
     *
     * @param maxError
     *            maximum  error of approximation
     * @return list of quadratic Bezier curves
     */
    public List<QuadraticBezierCurve> toListOfQuadraticApproximation(double maxError) {
        ArrayList<QuadraticBezierCurve> result = new ArrayList<>();
        QuadraticBezierCurve quad = toQuadraticApproximation();
        double err = computeError(quad);
        // err is a square root and never negative, so a negative maxError never passes and the
        // splitting never stops.
        if (err <= maxError) {
            result.add(quad);
        } else {
            CubicBezierCurve[] splittedCurves = split();
            // The first half is added before the second, so the quadratics run from x[0] to x[3]
            // and each starts where the previous one ends.
            result.addAll(splittedCurves[0].toListOfQuadraticApproximation(maxError));
            result.addAll(splittedCurves[1].toListOfQuadraticApproximation(maxError));
        }
        return result;
    }

    /**
     * split curve into two curves at its middle.
     *
     * @return array with two parts
     */
    private CubicBezierCurve[] split() {
        // This splits the curve at t = 0.5 by repeated averaging. x13 is the point on the curve
        // and serves as the end of the first half and the start of the second, so the halves join
        // without a gap.
        double x10 = x[0];
        double x23 = x[3];
        double tmp = 0.5 * (x[1] + x[2]);
        double x11 = 0.5 * (x[0] + x[1]);
        double x22 = 0.5 * (x[2] + x[3]);
        double x12 = 0.5 * (x11 + tmp);
        double x21 = 0.5 * (tmp + x22);
        double x13 = 0.5 * (x12 + x21);
        double x20 = x13;

        double y10 = y[0];
        double y23 = y[3];
        tmp = 0.5 * (y[1] + y[2]);
        double y11 = 0.5 * (y[0] + y[1]);
        double y22 = 0.5 * (y[2] + y[3]);
        double y12 = 0.5 * (y11 + tmp);
        double y21 = 0.5 * (tmp + y22);
        double y13 = 0.5 * (y12 + y21);
        double y20 = y13;
        return new CubicBezierCurve[] { new CubicBezierCurve(x10, y10, x11, y11, x12, y12, x13, y13),
                new CubicBezierCurve(x20, y20, x21, y21, x22, y22, x23, y23) };

    }

    /**
     * compute error of approximation. The error is computed separately for the
     * x and y coordinates and combined as the length of the resulting vector.
     *
     * @param  quad
     *            quadratic Bezier curve
     * @return double error
     */
    private double computeError(QuadraticBezierCurve quad) {
        double[] ctrlX = x;
        double[] quadX = quad.getX();
        // Only quadX[1] is read, so the formula relies on the quadratic sharing this curve's end
        // points, as toQuadraticApproximation builds it.
        double errX = (28.0 * quadX[1] * quadX[1] + (14.0 * ctrlX[3] - 42.0 * ctrlX[2] - 42.0 * ctrlX[1] + 14.0 * ctrlX[0]) * quadX[1]
                + 2.0 * ctrlX[3] * ctrlX[3] + (-12.0 * ctrlX[2] - 9.0 * ctrlX[1] + 3.0 * ctrlX[0]) * ctrlX[3] + 18.0 * ctrlX[2] * ctrlX[2]
                + (27.0 * ctrlX[1] - 9.0 * ctrlX[0]) * ctrlX[2] + 18.0 * ctrlX[1] * ctrlX[1] - 12.0 * ctrlX[0] * ctrlX[1]
                - 28.0 * ctrlX[0] * ctrlX[0]) / 210.0 + ctrlX[0] * ctrlX[0] / 7.0;

        double[] ctrlY = y;
        double[] quadY = quad.getY();
        double errY = (28.0 * quadY[1] * quadY[1] + (14.0 * ctrlY[3] - 42.0 * ctrlY[2] - 42.0 * ctrlY[1] + 14.0 * ctrlY[0]) * quadY[1]
                + 2.0 * ctrlY[3] * ctrlY[3] + (-12.0 * ctrlY[2] - 9.0 * ctrlY[1] + 3.0 * ctrlY[0]) * ctrlY[3] + 18.0 * ctrlY[2] * ctrlY[2]
                + (27.0 * ctrlY[1] - 9.0 * ctrlY[0]) * ctrlY[2] + 18.0 * ctrlY[1] * ctrlY[1] - 12.0 * ctrlY[0] * ctrlY[1]
                - 28.0 * ctrlY[0] * ctrlY[0]) / 210.0 + ctrlY[0] * ctrlY[0] / 7.0;
        return Math.sqrt(errX * errX + errY * errY);
    }

}
