/*
 * Holds one shading vertex: an integer flag, a point and its color components. Equality tolerates
 * small differences in position and color, and ordering sorts by y (to within EPS) and then by x.
 */
package com.inet.pdfview.pattern.shadertype4;

import java.awt.geom.Point2D;
import java.io.Serializable;

/**
 * This class represents a single vertex. It consists of it's location, color
 * and flag.
 */
public class ColorVertex implements Comparable<ColorVertex>, Serializable {

    private static final long serialVersionUID = -5118690053204071241L;
    /**
     * Y values closer than this count as the same row in compareTo and hasTheSameYPosAs.
     */
    private static final double EPS = 0.001;
    private int flag;
    private Point2D vertexPoint;
    private float[] colorComps;

    ColorVertex(int flag, Point2D point, float[] colorComps) {
        this.flag = flag;
        this.vertexPoint = point;
        this.colorComps = colorComps;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ColorVertex) ) {
            return false;
        }
        ColorVertex other = (ColorVertex) obj;

        if (flag != other.flag ) {
            return false;
        }
        //this is a long way to deal with round error
        if ( vertexPoint.distance(other.vertexPoint)> 0.1f) {
            return false;
        }
        if (colorComps.length != other.colorComps.length) {
            return false;
        }
        for (int i = 0; i < colorComps.length; i++) {
            // Each color component may differ by up to 0.05 before the vertices count as unequal.
            if (Math.abs(colorComps[i] - other.colorComps[i]) > 0.05) {
                return false;
            }
        }

        return true;
    }

    Point2D getVertexPoint() {
        return vertexPoint;
    }

    int getFlag() {
        return flag;
    }

    double getY() {
        return vertexPoint.getY();
    }

    double getX() {
        return vertexPoint.getX();
    }

    float[] getColorComp() {
        return colorComps;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo(ColorVertex v) {
        if (getY() < v.getY() - EPS) {
            return -1;
        } else if (getY() > v.getY() + EPS) {
            return 1;
        } else {
            // Rows within EPS are ordered by exact x. For example, (3, 2.0005) versus (1, 2.0):
            // the y difference is within EPS, so x decides and (1, 2.0) sorts first.
            return Double.compare(getX(), v.getX());
        }
    }

    boolean hasTheSameYPosAs(ColorVertex other) {
        // Uses a strict bound, so a y difference of exactly EPS is not the same row.
        return Math.abs(getY() - other.getY()) < EPS;
    }
}
