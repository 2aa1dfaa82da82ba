/*
 * Reads one tensor-product patch from a patch-mesh stream into a full 4x4 control-point grid and
 * four corner colors. The edge flag decides whether the patch is read in full or takes one edge
 * from the previous patch. In every case the twelve boundary points come clockwise from [0][0]
 * around to [1][0]. The four inner points follow in the order [1][1], [1][2], [2][2], [2][1], and
 * after them come the colors. The stream order must be kept exactly, since each read consumes the
 * next encoded value.
 */
package com.inet.pdfview.pattern;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.IOException;

/**
 * Shader of Type 7 = Tensor-Product Patch Meshes
 */
public class ShaderType7 extends AbstractTensorShaderType {

    private static final long serialVersionUID = -2705031954685255636L;


    /**
     * {@inheritDoc}
     */
    @Override
    protected void readPatch(PointDecodingReader pointReader, ColorDecodingReader colorReader, int edgeFlag,
                             Point2D.Double[][] points, Color[] colors, Point2D.Double[][] prevPoints, Color[] prevColors)
            throws IOException {
        // For flags 1 to 3, prevPoints and prevColors must hold the patch read just before. The
        // reused points are shared by reference, not copied, so changing one of them would change
        // both patches.
        switch (edgeFlag) {
            // A new patch reads all sixteen points and all four colors: twelve boundary points,
            // then four inner points.
            case 0:
                points[0][0] = pointReader.read();
                points[0][1] = pointReader.read();
                points[0][2] = pointReader.read();
                points[0][3] = pointReader.read();
                points[1][3] = pointReader.read();
                points[2][3] = pointReader.read();
                points[3][3] = pointReader.read();
                points[3][2] = pointReader.read();
                points[3][1] = pointReader.read();
                points[3][0] = pointReader.read();
                points[2][0] = pointReader.read();
                points[1][0] = pointReader.read();
                // The inner points are read after the boundary and in a loop order, not row by
                // row; swapping these lines would misplace the curvature of the patch.
                points[1][1] = pointReader.read();
                points[1][2] = pointReader.read();
                points[2][2] = pointReader.read();
                points[2][1] = pointReader.read();


                colors[0] = colorReader.read();
                colors[1] = colorReader.read();
                colors[2] = colorReader.read();
                colors[3] = colorReader.read();
                break;
            // The previous right column ([0][3] to [3][3]) becomes row 0, and its colors 1 and 2
            // become colors 0 and 1. Twelve points are read: eight boundary points and the four
            // inner ones.
            case 1:
                points[0][0] = prevPoints[0][3];
                points[0][1] = prevPoints[1][3];
                points[0][2] = prevPoints[2][3];
                points[0][3] = prevPoints[3][3];
                points[1][3] = pointReader.read();
                points[2][3] = pointReader.read();
                points[3][3] = pointReader.read();
                points[3][2] = pointReader.read();
                points[3][1] = pointReader.read();
                points[3][0] = pointReader.read();
                points[2][0] = pointReader.read();
                points[1][0] = pointReader.read();
                points[1][1] = pointReader.read();
                points[1][2] = pointReader.read();
                points[2][2] = pointReader.read();
                points[2][1] = pointReader.read();

                colors[0] = prevColors[1];
                colors[1] = prevColors[2];
                colors[2] = colorReader.read();
                colors[3] = colorReader.read();
                break;
            // The previous bottom row, reversed from [3][3] to [3][0], becomes row 0. Its colors 2
            // and 3 become colors 0 and 1.
            case 2:
                points[0][0] = prevPoints[3][3];
                points[0][1] = prevPoints[3][2];
                points[0][2] = prevPoints[3][1];
                points[0][3] = prevPoints[3][0];
                points[1][3] = pointReader.read();
                points[2][3] = pointReader.read();
                points[3][3] = pointReader.read();
                points[3][2] = pointReader.read();
                points[3][1] = pointReader.read();
                points[3][0] = pointReader.read();
                points[2][0] = pointReader.read();
                points[1][0] = pointReader.read();
                points[1][1] = pointReader.read();
                points[1][2] = pointReader.read();
                points[2][2] = pointReader.read();
                points[2][1] = pointReader.read();

                colors[0] = prevColors[2];
                colors[1] = prevColors[3];
                colors[2] = colorReader.read();
                colors[3] = colorReader.read();
                break;
            // The previous left column, from [3][0] up to [0][0], becomes row 0. Its colors 3 and
            // 0 become colors 0 and 1.
            case 3:
                points[0][0] = prevPoints[3][0];
                points[0][1] = prevPoints[2][0];
                points[0][2] = prevPoints[1][0];
                points[0][3] = prevPoints[0][0];
                points[1][3] = pointReader.read();
                points[2][3] = pointReader.read();
                points[3][3] = pointReader.read();
                points[3][2] = pointReader.read();
                points[3][1] = pointReader.read();
                points[3][0] = pointReader.read();
                points[2][0] = pointReader.read();
                points[1][0] = pointReader.read();
                points[1][1] = pointReader.read();
                points[1][2] = pointReader.read();
                points[2][2] = pointReader.read();
                points[2][1] = pointReader.read();

                colors[0] = prevColors[3];
                colors[1] = prevColors[0];
                colors[2] = colorReader.read();
                colors[3] = colorReader.read();
                break;
            // Any other flag value throws IllegalArgumentException to the caller.
            default:
                throw new IllegalArgumentException("Invalid edge flag:" + edgeFlag);
        }

    }
}
