/*
 * Rasterizes the patches of a mesh gradient into one RGBA tile per getRaster call. Each patch is
 * moved to device space relative to the tile origin. drawPatch halves the patch until it is small
 * enough, then sweeps it as a family of cubic curves with linearly blended colors. drawCurve
 * halves or walks each curve in turn, writing single pixels into an int buffer that is finally
 * copied into the raster. Forward-difference evaluators step along the curves, and pools recycle
 * the small arrays the recursion needs; each create must be matched by a recycle before getRaster
 * returns.
 */
package com.inet.pdfview.pattern;

import java.awt.Color;
import java.awt.PaintContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Arrays;
import java.util.Collection;

/**
 * {@link java.awt.PaintContext} implementation for PDF shading pattern of types 6/7.
 */
public class TensorProductMeshGradientContext implements PaintContext {

    // check if curves are cliped
    private static final int INSIDE = -1, OUTSIDE = 0, PARTIAL = 1;

    // 256*256 is max sqared distances size in pixels for curves/splitted curves
    private static final double STEPS_MAX_V = 256.0, STEPS_MAX_U = 256.0;
    /**
     * A piece is drawn without further splitting while its estimated squared step count stays
     * below 256*256 when fully inside the tile, or below 64*64 when it crosses the tile edge.
     * Pieces that may be clipped are therefore split finer, so their invisible parts are discarded
     * sooner.
     */
    private static final double STEPS_CLIP_V = STEPS_MAX_V / 4, STEPS_CLIP_U = STEPS_MAX_U / 4; // 64x64 max wo cliping

    // default pool sizes
    private static final int POOL_SIZE = 128;

    /**
     * Model of the returned raster; getRaster falls back to default RGB when this is null.
     */
    private ColorModel colorModel;
    /**
     * Size of the current tile; data and raster are reallocated only when a call asks for a
     * different size.
     */
    private int width, height;
    /**
     * Reused across calls, so a raster returned by one call is overwritten by the next call of the
     * same size.
     */
    private WritableRaster raster;
    /**
     * Four ints per pixel in R, G, B, A order, row-major, each in 0..255.
     */
    private int[] data;
    /**
     * User-to-device transform applied to every control point.
     */
    private AffineTransform tx;

    private Collection<TensorProductMeshGradient.Patch> patches;

    // drawer object
    private BezierRasterizer curveRasterizer = new BezierRasterizer();

    // object pools - to reduce number of allocations
    private InstancePool<double[]> poolDouble4Array = new InstancePool<double[]>(POOL_SIZE) {
        @Override
        public double[] createInstance() {
            return new double[4];
        }
    };

    private InstancePool<float[]> poolFloat4Array = new InstancePool<float[]>(POOL_SIZE) {
        @Override
        public float[] createInstance() {
            return new float[4];
        }
    };

    private InstancePool<float[][]> poolFloat4x4Array = new InstancePool<float[][]>(POOL_SIZE) {
        @Override
        public float[][] createInstance() {
            return new float[4][4];
        }
    };

    /**
     * Arrays come with their points already allocated, so callers overwrite coordinates in place.
     */
    private InstancePool<Point2D.Double[]> poolPoint4Array = new InstancePool<Point2D.Double[]>(POOL_SIZE) {
        @Override
        public Point2D.Double[] createInstance() {
            Point2D.Double[] array = new Point2D.Double[4];
            for (int i = 0; i < 4; i++) {
                array[i] = new Point2D.Double();
            }
            return array;
        }
    };

    private InstancePool<Point2D.Double[][]> poolPoint4x4Array = new InstancePool<Point2D.Double[][]>(POOL_SIZE) {
        @Override
        public Point2D.Double[][] createInstance() {
            Point2D.Double[][] array = new Point2D.Double[4][4];
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 4; j++) {
                    array[i][j] = new Point2D.Double();
                }
            }
            return array;
        }
    };

    /**
     * The patch collection is kept by reference and read again on every getRaster call.
     */
    public TensorProductMeshGradientContext(ColorModel colorModel, Collection<TensorProductMeshGradient.Patch> patches,
            AffineTransform tx) {
        this.colorModel = colorModel;
        this.patches = patches;
        this.tx = tx;
    }

    @Override
    public void dispose() {
        // Empties the float, double and point-array pools and drops both pixel buffers.
        poolFloat4Array.dispose();
        poolDouble4Array.dispose();
        poolPoint4Array.dispose();
        data = null;
        raster = null;
    }

    @Override
    public ColorModel getColorModel() {
        return colorModel;
    }

    /**
     * Tile pixel (0, 0) corresponds to device pixel (x, y); the buffer is cleared to transparent
     * black before any patch is drawn.
     */
    @Override
    public Raster getRaster(int x, int y, int w, int h) {
        if (width != w || height != h) {
            width = w;
            height = h;
            data = new int[width * height * 4];
            raster = (colorModel != null ? colorModel : ColorModel.getRGBdefault()).createCompatibleWritableRaster(w,h);
        }
        // erase background
        Arrays.fill(data, 0);

        // create temporary arrays for transformed points and colors
        Point2D.Double[][] points = poolPoint4x4Array.create();
        float[][] colors = new float[4][4];

        // transform and draw each patch
        for (TensorProductMeshGradient.Patch patch : patches) {
            // transform and remap points
            Point2D.Double[][] opoints = patch.getPoints();
            // Each control point goes through the device transform and is then shifted by the tile
            // origin, so drawing works in tile coordinates.
            for (int j = 0; j < 4; j++) {
                for (int k = 0; k < 4; k++) {
                    Point2D.Double v = new Point2D.Double();
                    tx.transform(opoints[j][k], v);
                    v.x -= x;
                    v.y -= y;
                    points[j][k] = v;
                }
            }
            // remap colors
            Color[] ocolors = patch.getColors();
            // getRGBComponents yields components in 0..1. The reorder puts the colors of the row-0
            // and row-3 start points in slots 0 and 1, and those of their end points in slots 2
            // and 3, which is the layout drawPatch interpolates over.
            colors[0] = ocolors[0].getRGBComponents(new float[4]);
            colors[1] = ocolors[3].getRGBComponents(new float[4]);
            colors[2] = ocolors[1].getRGBComponents(new float[4]);
            colors[3] = ocolors[2].getRGBComponents(new float[4]);

            // draw patch
            drawPatch(points, colors);
        }

        poolPoint4x4Array.recycle(points);
        // setPixels reads four samples per pixel from data, matching the four bands of the default
        // RGB raster.
        raster.setPixels(0, 0, w, h, data);

        // The recursion must have returned every object it took from the pools by this point.
        assert poolFloat4Array.counter == 0;
        assert poolFloat4x4Array.counter == 0;
        assert poolPoint4Array.counter == 0;
        assert poolPoint4Array.counter == 0;
        assert poolPoint4x4Array.counter == 0;
        return raster;
    }

    // recursive method trhat decompose patch to several curves to draw
    private void drawPatch(Point2D.Double[][] p, float[][] colors) {
        // check if patch is clipped
        double top = p[0][0].y, bottom = top;
        double left = p[0][0].x, right = left;
        // A tensor-product Bézier patch lies inside the convex hull of its control points, so the
        // box around all 16 points encloses it.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                top = Math.min(top, p[i][j].y);
                bottom = Math.max(bottom, p[i][j].y);
                left = Math.min(left, p[i][j].x);
                right = Math.max(right, p[i][j].x);
            }
        }
        // INSIDE is -1 (all bits set) and OUTSIDE is 0, so the AND is INSIDE only when both axes
        // are inside and OUTSIDE when either axis misses; otherwise it is PARTIAL, e.g. -1 & 1 =
        // 1.
        int intersect = intersectInterval(top, bottom, 0, height) & intersectInterval(left, right, 0, width);
        if (intersect == OUTSIDE) {
            return;
        }
        // check if it is needed to subdivide patch
        double sqrMaxSteps = 0.0;
        // Only the four rows are measured here; the other direction is measured later when
        // drawCurve handles each swept curve.
        for (int i = 0; i < 4; i++) {
            sqrMaxSteps = Math.max(sqrMaxSteps, computeSquaredRasterSteps(p[i]));
        }
        if (sqrMaxSteps >= (intersect == INSIDE ? STEPS_MAX_V * STEPS_MAX_U : STEPS_CLIP_V * STEPS_CLIP_U)) {
            // yes - split patch and call drawPatch for each half part
            Point2D.Double[][] split0 = poolPoint4x4Array.create();
            Point2D.Double[][] split1 = poolPoint4x4Array.create();
            float[][] splitColors = poolFloat4x4Array.create();
            // split first half of parallel curves
            for (int i = 0; i < 4; i++) {
                // Each row is halved at its parameter midpoint, so split0 and split1 are the two
                // halves of the patch along the row direction.
                splitBezier(p[i], split0[i], split1[i]);
                // remap colors
                splitColors[0][i] = colors[0][i];
                splitColors[1][i] = colors[1][i];
                // Colors at the cut are the averages of the row-start and row-end colors, matching
                // linear interpolation at the midpoint.
                splitColors[2][i] = 0.5f * (colors[0][i] + colors[2][i]);
                splitColors[3][i] = 0.5f * (colors[1][i] + colors[3][i]);
            }
            // draw first half of patch
            drawPatch(split0, splitColors);

            // remap colors
            for (int i = 0; i < 4; i++) {
                splitColors[0][i] = splitColors[2][i];
                splitColors[1][i] = splitColors[3][i];
                splitColors[2][i] = colors[2][i];
                splitColors[3][i] = colors[3][i];
            }
            // draw second half of patch
            drawPatch(split1, splitColors);

            // return used pool object
            poolPoint4x4Array.recycle(split0);
            poolPoint4x4Array.recycle(split1);
            poolFloat4x4Array.recycle(splitColors);
        } else {
            // no - divide patch into set of parallel curves
            // compute log2 steps, each step divides patch of 1/2 size
            int log2steps = 32 - Integer.numberOfLeadingZeros((int) Math.sqrt(sqrMaxSteps));
            // and actual number of subdivisions
            int steps = 1 << log2steps;

            // draw patch as a set of curves with interpolated colors
            BezierRasterizer[] rasterizer = new BezierRasterizer[] { new BezierRasterizer(), new BezierRasterizer(),
                                                                     new BezierRasterizer(), new BezierRasterizer() };
            // variables used to interpolate colors
            float[] colorFrom = new float[4];
            float[] colorTo = new float[4];
            float[] dColorFrom = new float[4];
            float[] dColorTo = new float[4];
            // Each row gets its own evaluator stepped 2^log2steps times. The start and end colors
            // change by a fixed delta per step, so both reach the row-end colors on the last step.
            for (int i = 0; i < 4; i++) {
                // progressively evaluate bezier spline
                rasterizer[i].init(p[i]);
                rasterizer[i].reduce(log2steps);

                colorFrom[i] = colors[0][i];
                colorTo[i] = colors[1][i];
                dColorFrom[i] = (colors[2][i] - colors[0][i]) / steps;
                dColorTo[i] = (colors[3][i] - colors[1][i]) / steps;
            }
            Point2D.Double[] nodes = poolPoint4Array.create();
            // Draws steps + 1 curves at row parameters 0, 1/steps, ..., 1. nodes[i] is the current
            // point on row i, so those four points serve as the drawn curve's control points.
            for (int s = 0; s <= steps; s++) {
                for (int i = 0; i < 4; i++) {
                    // update bezier control points
                    nodes[i].x = rasterizer[i].getX();
                    nodes[i].y = rasterizer[i].getY();
                }
                // draw curve
                drawCurve(nodes, colorFrom, colorTo);

                // update spline evaluators and colors
                for (int i = 0; i < 4; i++) {
                    rasterizer[i].step();
                    colorFrom[i] += dColorFrom[i];
                    colorTo[i] += dColorTo[i];
                }
            }
            poolPoint4Array.recycle(nodes);
        }
    }

    // recursively decompose curve to find points and interpolate colors between them
    private void drawCurve(Point2D.Double[] p, float[] color0, float[] color1) {
        // check if patch is clipped
        double top = p[0].y, bottom = top;
        double left = p[0].x, right = left;
        for (int i = 1; i < 4; i++) {
            top = Math.min(top, p[i].y);
            bottom = Math.max(bottom, p[i].y);
            left = Math.min(left, p[i].x);
            right = Math.max(right, p[i].x);
        }
        // The axes combine by bitwise AND exactly as in drawPatch.
        int intersect = intersectInterval(left, right, 0, width) & intersectInterval(top, bottom, 0, height);

        if (intersect == OUTSIDE) {
            return;
        }

        // check if it is needed to divide curve
        double sqrMaxSteps = computeSquaredRasterSteps(p);
        if (sqrMaxSteps >= (intersect == INSIDE ? STEPS_MAX_V * STEPS_MAX_U : STEPS_CLIP_V * STEPS_CLIP_U)) {
            // yes - split curve
            Point2D.Double[] split0 = poolPoint4Array.create();
            Point2D.Double[] split1 = poolPoint4Array.create();
            float[] splitColors = poolFloat4Array.create();

            // split curve in two halves
            splitBezier(p, split0, split1);

            // recursively process both halves
            splitColors[0] = (color0[0] + color1[0]) * 0.5f;
            splitColors[1] = (color0[1] + color1[1]) * 0.5f;
            splitColors[2] = (color0[2] + color1[2]) * 0.5f;
            splitColors[3] = (color0[3] + color1[3]) * 0.5f;
            // The first half runs from color0 to the midpoint color, and the second from there to
            // color1.
            drawCurve(split0, color0, splitColors);
            drawCurve(split1, splitColors, color1);

            // return used pool object
            poolPoint4Array.recycle(split0);
            poolPoint4Array.recycle(split1);
            poolFloat4Array.recycle(splitColors);
        } else {
            // no - draw pixel-to-pixel

            // compute log2 steps, each step divides curve to onto n pixels
            int log2steps = 32 - Integer.numberOfLeadingZeros((int) Math.sqrt(sqrMaxSteps));
            // and actual number of subdivisions
            int steps = 1 << log2steps;

            // progressively evaluate bezier spline
            curveRasterizer.init(p);
            // After reducing, 2^log2steps steps carry the evaluator from the first control point
            // to the last.
            curveRasterizer.reduce(log2steps);

            // Per-step color deltas, so the color reaches color1 together with the curve's end
            // point.
            float dr = (color1[0] - color0[0]) / steps;
            float dg = (color1[1] - color0[1]) / steps;
            float db = (color1[2] - color0[2]) / steps;
            float da = (color1[3] - color0[3]) / steps;
            float r = color0[0];
            float g = color0[1];
            float b = color0[2];
            float a = color0[3];

            // Points are truncated toward zero. The end point is drawn again explicitly after the
            // loop, with color1, in case rounding left the evaluator short of it.
            for (int s = 0; s <= steps; s++) {
                // draw pixel
                drawPixel((int) curveRasterizer.getX(), (int) curveRasterizer.getY(), r, g, b, a);

                // update spline evaluators and colors
                curveRasterizer.step();
                r += dr;
                g += dg;
                b += db;
                a += da;
            }
            // draw last pixel
            drawPixel((int) p[3].x, (int) p[3].y, color1[0], color1[1], color1[2], color1[3]);
        }
    }

    /**
     * Overwrites without blending, replacing whatever an earlier curve or patch left here.
     * Components in 0..1 are scaled and truncated, so 0.5 becomes 127.
     */
    private void drawPixel(int x, int y, float r, float g, float b, float a) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return;
        }
        // In a 100-pixel-wide tile, pixel (2, 1) starts at (1*100 + 2)*4 = 408.
        final int base = (y * width + x) * 4;
        data[base + 0] = (int) (r * 255);
        data[base + 1] = (int) (g * 255);
        data[base + 2] = (int) (b * 255);
        data[base + 3] = (int) (a * 255);
    }

    /**
     * Classifies [s0, t0] against [s1, t1]. Against 0..100, the interval 10..20 is INSIDE, -5..5
     * is PARTIAL, and 100..120 is OUTSIDE, because merely touching the edge counts as no overlap.
     */
    private static int intersectInterval(double s0, double t0, double s1, double t1) {
        if (s1 <= s0 && t0 <= t1) {
            return INSIDE;
        }
        if (s0 >= t1 || t0 <= s1) {
            return OUTSIDE;
        }
        return PARTIAL;
    }

    /**
     * De Casteljau subdivision at t = 0.5, with both halves sharing the midpoint. For x values 0,
     * 0, 30, 30 this gives 0, 0, 7.5, 15 and 15, 22.5, 30, 30.
     */
    private static void splitBezier(Point2D.Double[] curve, Point2D.Double[] result1, Point2D.Double[] result2) {
        // split bezier at the middle, first x then y coordinates
        double a0 = curve[0].x;
        double a1 = curve[1].x;
        double a2 = curve[2].x;
        double a3 = curve[3].x;
        double f0 = a0;
        double s3 = a3;

        double tmp = 0.5 * (a1 + a2);
        double f1 = 0.5 * (a0 + a1);
        double s2 = 0.5 * (a2 + a3);

        double f2 = 0.5 * (f1 + tmp);
        double s1 = 0.5 * (tmp + s2);
        double f3 = 0.5 * (f2 + s1);
        double s0 = f3;

        result1[0].x = f0;
        result1[1].x = f1;
        result1[2].x = f2;
        result1[3].x = f3;

        result2[0].x = s0;
        result2[1].x = s1;
        result2[2].x = s2;
        result2[3].x = s3;

        double a01 = curve[0].y;
        double a11 = curve[1].y;
        double a21 = curve[2].y;
        double a31 = curve[3].y;
        double f01 = a01;
        double s31 = a31;

        double tmp1 = 0.5 * (a11 + a21);
        double f11 = 0.5 * (a01 + a11);
        double s21 = 0.5 * (a21 + a31);

        double f21 = 0.5 * (f11 + tmp1);
        double s11 = 0.5 * (tmp1 + s21);
        double f31 = 0.5 * (f21 + s11);
        double s01 = f31;

        result1[0].y = f01;
        result1[1].y = f11;
        result1[2].y = f21;
        result1[3].y = f31;

        result2[0].y = s01;
        result2[1].y = s11;
        result2[2].y = s21;
        result2[3].y = s31;
    }

    /**
     * Multiplies the largest of these squared distances by 18. For a straight curve with x at 0,
     * 10, 20, 30, each term is 100, so the result is 1800. Its square root of about 42 leads to 64
     * steps for a 30-pixel curve.
     */
    private static double computeSquaredRasterSteps(Point2D.Double[] p) {
        // fast estimation of the squared number of raster steps from control point distances
        double tmp = p[0].distanceSq(p[1]);
        tmp = Math.max(tmp, p[2].distanceSq(p[3]));
        tmp = Math.max(tmp, p[0].distanceSq(p[2]) / 4.0);
        tmp = Math.max(tmp, p[1].distanceSq(p[3]) / 4.0);
        return 18.0 * tmp;
    }

    // bezier spline evaluator - progressively computes points on spline
    // using forward differences; methods getX,getY corresponds to step() operations
    private static class BezierRasterizer {

        /**
         * x0/y0 is the current point; x1, x2 and x3 are the first, second and third forward
         * differences for the current step size.
         */
        private double x0, y0; // current point
        private double x1, y1;
        private double x2, y2;
        private double x3, y3;

        /**
         * Differences are set for a single step covering t = 0..1. The first difference is then P3
         * - P0, and the third is 6 times the cubic coefficient, which stays constant.
         */
        public void init(Point2D.Double[] ctrlPoints) {
            x0 = ctrlPoints[0].x;
            x1 = ctrlPoints[3].x - ctrlPoints[0].x;
            x2 = 6. * (ctrlPoints[3].x - 2.0 * ctrlPoints[2].x + ctrlPoints[1].x);
            x3 = 6. * (ctrlPoints[3].x - 3.0 * ctrlPoints[2].x + 3.0 * ctrlPoints[1].x - ctrlPoints[0].x);

            y0 = ctrlPoints[0].y;
            y1 = ctrlPoints[3].y - ctrlPoints[0].y;
            y2 = 6. * (ctrlPoints[3].y - 2.0 * ctrlPoints[2].y + ctrlPoints[1].y);
            y3 = 6. * (ctrlPoints[3].y - 3.0 * ctrlPoints[2].y + 3.0 * ctrlPoints[1].y - ctrlPoints[0].y);
        }

        // one step
        public void step() {
            // Each difference is added into the next lower one, which advances the point by
            // exactly one step.
            x0 += x1;
            x1 += x2;
            x2 += x3;
            y0 += y1;
            y1 += y2;
            y2 += y3;
        }

        // get current x
        public double getX() {
            return x0;
        }

        // get current y
        public double getY() {
            return y0;
        }

        // halves the step size shift times, so the spline is evaluated in 2^shift steps
        public void reduce(int shift) {
            // Each pass halves the step h: the third difference scales by 1/8, the second becomes
            // d2/4 minus the new d3, and the first becomes (d1 minus the new d2)/2. After
            // reduce(k), 2^k steps end at the last control point, up to rounding.
            for (int i = 0; i < shift; i++) {
                x3 *= 0.125;
                x2 *= 0.25;
                x2 -= x3;
                x1 -= x2;
                x1 *= 0.5;

                y3 *= 0.125;
                y2 *= 0.25;
                y2 -= y3;
                y1 -= y2;
                y1 *= 0.5;
            }
        }
    }

    /**
     * A LIFO stack of reusable instances; counter counts instances handed out and not yet
     * recycled.
     */
    private static abstract class InstancePool<T> {

        private Object[] array;
        private int n;
        private int counter;

        public InstancePool(int capacity) {
            array = new Object[capacity];
        }

        protected abstract T createInstance();

        @SuppressWarnings("unchecked")
        public T create() {
            counter++;
            if (n == 0) {
                return createInstance();
            }
            Object t = array[--n];
            array[n] = null;
            return (T) t;
        }

        public void recycle(T t) {
            counter--;
            // When the stack is full, the instance is not kept and is left to the garbage
            // collector.
            if (n < array.length) {
                array[n++] = t;
            }
        }

        public void dispose() {
            // Clears references so the instances can be collected, and resets both counts.
            for (int i = 0; i < n; i++) {
                array[i] = null;
            }
            n = 0;
            counter = 0;
        }
    }
}
