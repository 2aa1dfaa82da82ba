package com.inet.pdfview.font;

import java.awt.geom.GeneralPath;

/**
 * The outline that a Type 1 or Type 2 charstring builds: the path, the current point and its relative moves, lines
 * and curves.
 */
class CharStringPath {

    final GeneralPath path = new GeneralPath();

    /**
     * This is the absolute current point. Every operation below takes deltas relative to it.
     */
    double            x, y;

    /** true while a subpath is started in the path */
    private boolean   open;

    /**
     * Closes the open subpath, if any.
     */
    void closePath() {
        if( open ) {
            path.closePath();
            open = false;
        }
    }

    /**
     * Closes the open subpath and moves the current point; the next line or curve starts a subpath there.
     */
    void moveTo( double dx, double dy ) {
        // A move adds nothing to the path. The subpath starts at the next line or curve, so
        // consecutive moves leave no empty subpaths.
        closePath();
        x += dx;
        y += dy;
    }

    /**
     * Starts the subpath at the current point if none is open.
     */
    void start() {
        if( !open ) {
            path.moveTo( x, y );
            open = true;
        }
    }

    void lineTo( double dx, double dy ) {
        start();
        x += dx;
        y += dy;
        path.lineTo( x, y );
    }

    void curveTo( double dx1, double dy1, double dx2, double dy2, double dx3, double dy3 ) {
        start();
        // Each control point is relative to the previous one. For example, from (0,0) the deltas
        // (10,0), (10,10) and (0,10) give (10,0), (20,10) and (20,20).
        double x1 = x + dx1;
        double y1 = y + dy1;
        double x2 = x1 + dx2;
        double y2 = y1 + dy2;
        x = x2 + dx3;
        y = y2 + dy3;
        path.curveTo( x1, y1, x2, y2, x, y );
    }
}
