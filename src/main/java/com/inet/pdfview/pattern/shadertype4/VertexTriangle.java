package com.inet.pdfview.pattern.shadertype4;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.Arrays;

/**
 * This class represents a single inner triangle used to fill up our pattern.
 */
public class VertexTriangle implements Serializable {

    private static final long serialVersionUID = -1418590937916821290L;
    /**
     * A triangle holds exactly three vertexes. The checked addVertex() refuses a fourth one.
     */
    private static final int NUM_POINTS = 3;
    /** Type of the inner triangle Double top: intermediate points are on p1 and p2. */
    static final int DOUBLE_TOP_TYPE = 0;
    /** 
     * Type of the inner triangle Double btottom: intermediate points are on p2 and p3. 
     */
    static final int DOUBLE_BOTTOM_TYPE = 1;
    /**
     * Type of the inner triangle Intermediate triangle with the intermediate
     * vertex on the left.
     */
    static final int INTERMEDIATE_VERTEX_TO_THE_LEFT = 2;
    /**
     * Type of the inner triangle Intermediate triangle with the Intermediate
     * vertex on the right.
     */
    static final int INTERMEDIATE_VERTEX_TO_THE_RIGHT = 3;
    private int type;
    private ColorVertex vertexes[] = new ColorVertex[NUM_POINTS];
    /**
     * The bounds start at the extreme values so that the first vertex sets both of them.
     * setMaxAndMinX() never resets them, so a second call can only widen the range.
     */
    private double minX = Double.MAX_VALUE;
    private double maxX = -Double.MAX_VALUE;
    private int count;

    VertexTriangle() {
    }

    /**
     * The given array is used directly, and count stays 0, so type, count and bounds remain at
     * their defaults until normalize() runs.
     */
    VertexTriangle(ColorVertex[] vertexes) {
        this.vertexes = vertexes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof VertexTriangle) ) {
            return false;
        }
        VertexTriangle other = (VertexTriangle) obj;
        // Two triangles are equal only with the same fill count, the same type and element-wise
        // equal vertexes.
        if (count != other.count || type != other.type || vertexes.length != other.vertexes.length) {
            return false;
        }
        return Arrays.equals(vertexes, other.vertexes);
    }

    /**
     * Add vertex to the triangle.
     *
     * @param vertex new vertex
     */
    void addVertex(ColorVertex vertex) {
        // This add is unchecked. A fourth vertex throws ArrayIndexOutOfBoundsException. The
        // controller uses it only to seed a fresh triangle with two shared vertexes.
        vertexes[count++] = vertex;
    }

    /**
     * Add vertex to the triangle.
     *
     * @param flag vertex flag
     * @param x vertex x coordinate
     * @param y vertex y coordinate
     * @param colorComp vertex color components.
     * @return true if able to do so
     */
    boolean addVertex(int flag, double x, double y, float[] colorComp) {
        // Returning false instead of throwing is the signal for the controller to open a new
        // triangle.
        if (count >= NUM_POINTS) {
            return false;
        }
        vertexes[count++] = new ColorVertex(flag, new Point2D.Double(x, y), colorComp);
        return true;
    }

    /**
     * Get the triangle type.
     *
     * @return the triangle type
     */
    int getType() {
        return type;
    }

    /**
     * Normalise the triangle but arranging the vertexes in an appropriate order
     * and setting the triangle type.
     */
    void normalize() {
        // 1. order vertexes by y coordinate
        Arrays.sort(vertexes);

        // All three slots must be filled, otherwise the sort or the reads below fail. After
        // sorting, v1 to v3 follow ColorVertex's natural order.
        ColorVertex v1 = vertexes[0];
        ColorVertex v2 = vertexes[1];
        ColorVertex v3 = vertexes[2];

        // 2. Find triangle type based on v2's position relative to the line from
        // v1 to v3
        if (v1.hasTheSameYPosAs(v2)) {
            type = DOUBLE_TOP_TYPE;
        } else if (v2.hasTheSameYPosAs(v3)) {
            type = DOUBLE_BOTTOM_TYPE;
        } else {
            // The x of the line v1 to v3 at v2's height. Example: v1 (0,0), v3 (4,8), v2.y 2 gives
            // 0 + 4 * 2 / 8 = 1. A v2.x of 0.5 is then to the left. This branch is reached only
            // when v2 shares its y with neither neighbour.
            double linePosXOnTheLevelOfv2 = v1.getX() + (v3.getX() - v1.getX()) * (v2.getY() - v1.getY()) / (v3.getY()
                    - v1.getY());
            // A v2 lying exactly on the line counts as right.
            if (v2.getX() < linePosXOnTheLevelOfv2) {
                type = INTERMEDIATE_VERTEX_TO_THE_LEFT;
            } else {
                type = INTERMEDIATE_VERTEX_TO_THE_RIGHT;
            }
        }
        setMaxAndMinX();
    }

    /**
     * Get the vertexes of the triangle.
     *
     * @return the vertexes
     */
    ColorVertex[] getVertexes() {
        return vertexes;
    }

    /**
     * Set the minimal and maximal X coordinate of the triangle to easily find
     * the triangles to be processed in further steps.
     */
    void setMaxAndMinX() {
        // Every slot is read, so all three vertexes must be present.
        for (ColorVertex v : vertexes) {
            double x = v.getX();
            if (x > maxX) {
                maxX = x;
            }
            if (x < minX) {
                minX = x;
            }
        }
    }

    /**
     * get the minX
     *
     * @return the minX
     */
    double getMinX() {
        return minX;
    }

    /**
     * get the maxX
     *
     * @return the maxX
     */
    public double getMaxX() {
        return maxX;
    }

    /**
     * Return transformed triangle. Do not change objects state.
     *
     * @param transformation the transformation
     * @return transformed triangle
     */
    VertexTriangle getTransformedTriangle(AffineTransform transformation) {
        // The result has count 0, type DOUBLE_TOP_TYPE and unset bounds until normalize() is
        // called on it.
        ColorVertex[] transformedVertexes = new ColorVertex[NUM_POINTS];
        for (int i = 0; i < vertexes.length; i++) {
            // Passing null as destination makes AffineTransform allocate a new point, so the
            // source vertex is left untouched.
            Point2D transformedPoint = transformation.transform(vertexes[i].getVertexPoint(), null);
            transformedVertexes[i] = new ColorVertex(vertexes[i].getFlag(),//
                    transformedPoint,//
                    vertexes[i].getColorComp());
        }
        return new VertexTriangle(transformedVertexes);
    }
}
