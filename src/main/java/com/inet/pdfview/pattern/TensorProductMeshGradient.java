/*
 * Holds an ordered list of mesh patches and serves them as a java.awt Paint. Each patch is a 4x4
 * grid of cubic control points with one color per corner. Patches are appended with addPatch, and
 * createContext hands the live list and the device transform to TensorProductMeshGradientContext,
 * which rasterizes them tile by tile. A patch whose four interior points are null gets them
 * computed from its boundary points at construction, so the grid is complete afterwards.
 */
package com.inet.pdfview.pattern;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * PDF shading pattern type 6/7 instance.
 */
public class TensorProductMeshGradient implements Paint, Serializable {

    private static final long serialVersionUID = 4962768687168980858L;

    /**
     * Represents a single patch in a type 6/7 mesh gradient.
     */
    public static class Patch implements Serializable {

        private static final long serialVersionUID = 4933986002883188109L;

        /**
         * Indexed [row][column], with corners at [0][0], [0][3], [3][0] and [3][3]; the
         * constructor replaces this empty grid with the caller's array.
         */
        private Point2D.Double[][] points = new Point2D.Double[4][4];
        /**
         * The rendering context places these at corners [0][0], [0][3], [3][3] and [3][0], in that
         * order.
         */
        private Color[] colors = new Color[4];

        /**
         * Both arrays are stored by reference, so interior points filled in below are written into
         * the caller's array. For each null interior point the first argument is its nearest
         * corner, the next two are its edge neighbours, and the rest are farther boundary points.
         */
        public Patch(Point2D.Double[][] points, Color[] colors) {
            this.points = points;
            this.colors = colors;
            if (points[1][1] == null) {
                points[1][1] = computeCoonInternalPoint(points[0][0], points[0][1], points[1][0], points[0][3],
                        points[3][0], points[3][1], points[1][3], points[3][3]);
            }
            if (points[1][2] == null) {
                points[1][2] = computeCoonInternalPoint(points[0][3], points[0][2], points[1][3], points[0][0],
                        points[3][3], points[3][2], points[1][0], points[3][0]);
            }
            if (points[2][1] == null) {
                points[2][1] = computeCoonInternalPoint(points[3][0], points[3][1], points[2][0], points[3][3],
                        points[0][0], points[0][1], points[2][3], points[0][3]);
            }
            if (points[2][2] == null) {
                points[2][2] = computeCoonInternalPoint(points[3][3], points[3][2], points[2][3], points[3][0],
                        points[0][3], points[0][2], points[2][0], points[0][0]);
            }
        }

        /**
         * The weights -4, 6, 6, -2, -2, 3, 3, -1 sum to 9, so if all eight inputs are the same
         * point P the result is P again; the result is a weighted blend of boundary points.
         */
        private Point2D.Double computeCoonInternalPoint(Point2D.Double p00, Point2D.Double p01, Point2D.Double p10,
                Point2D.Double p03, Point2D.Double p30, Point2D.Double p31, Point2D.Double p13, Point2D.Double p33) {
            double x = (-4. * p00.x + 6. * (p01.x + p10.x) - 2. * (p03.x + p30.x) + 3. * (p31.x + p13.x)
                    - 1. * p33.x) / 9.;
            double y = (-4. * p00.y + 6. * (p01.y + p10.y) - 2. * (p03.y + p30.y) + 3. * (p31.y + p13.y)
                    - 1. * p33.y) / 9.;
            return new Point2D.Double(x, y);
        }

        /**
         * @return array with four colors
         */
        public Color[] getColors() {
            return colors;
        }

        /**
         * @return 4x4 array containing patch control points
         */
        public Point2D.Double[][] getPoints() {
            return points;
        }

        /**
         * Colors are compared with Color.equals and points coordinate by coordinate with
         * Double.compare, so NaN matches NaN while 0.0 and -0.0 differ.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final Patch other = (Patch) obj;
            if (!Arrays.equals(colors, other.colors)) {
                return false;
            }
            if (points.length != other.points.length) {
                return false;
            }
            for (int x = 0; x < points.length; x++) {
                Point2D[] line = points[x];
                Point2D[] lineOther = other.points[x];
                if (line.length != lineOther.length) {
                    return false;
                }
                for (int y = 0; y < line.length; y++) {
                    Point2D p1 = line[y];
                    Point2D p2 = lineOther[y];
                    if (Double.compare(p1.getX(), p2.getX()) != 0 || Double.compare(p1.getY(), p2.getY()) != 0) {
                        return false;
                    }
                }
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Point2D.hashCode is derived from the coordinate bits, which keeps this consistent
            // with the Double.compare test in equals.
            return 31 * Arrays.hashCode(colors) + Arrays.deepHashCode(points);
        }
    }

    /**
     * Drawing follows insertion order, and the context writes pixels without blending, so where
     * patches overlap the later patch wins.
     */
    private Collection<Patch> patches = new ArrayList<Patch>();

    @Override
    public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
            AffineTransform xform, RenderingHints hints) {
        // The requested color model, bounds and hints are ignored. The context receives this list
        // itself, not a copy, so it also sees patches added later.
        return new TensorProductMeshGradientContext(ColorModel.getRGBdefault(), patches, xform);
    }

    @Override
    public int getTransparency() {
        // Each pixel carries alpha interpolated from the corner colors, so the paint may be partly
        // transparent.
        return TRANSLUCENT;
    }

    /**
     * @param patch {@link TensorProductMeshGradient.Patch} to add.
     */
    public void addPatch(final Patch patch) {
        patches.add(patch);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        TensorProductMeshGradient other = (TensorProductMeshGradient) obj;
        if (patches == null) {
            if (other.patches != null) {
                return false;
            }
        } else if (!patches.equals(other.patches)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return patches == null ? 0 : patches.hashCode();
    }
}
