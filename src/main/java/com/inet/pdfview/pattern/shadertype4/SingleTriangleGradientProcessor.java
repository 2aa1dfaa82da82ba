package com.inet.pdfview.pattern.shadertype4;

import com.inet.pdfview.colorspace.PDFColorSpace;
import com.inet.pdfview.function.PDFFunction;

import java.awt.color.ColorSpace;
import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class fill-in the raster by gradient.
 */
public class SingleTriangleGradientProcessor implements Serializable {

    private static final long serialVersionUID = -2532387465262652278L;
    private ColorVertex v1;
    private ColorVertex v2;
    private ColorVertex v3;
    private int type;
    private PDFFunction[] functions;
    private ColorSpace origColorSpace;

    /**
     * A constructor.
     *
     * @param triangle triangle containing all the vertex data we need.
     * @param functions PDF functions if defined
     * @param pdfColorSpace Color space of the colors of the vertexes
     */
    public SingleTriangleGradientProcessor(@Nonnull VertexTriangle triangle,//
            @Nullable PDFFunction[] functions,//
            @Nonnull PDFColorSpace pdfColorSpace) {
        // fillRaster treats v1 as the topmost vertex (smallest Y) and v3 as the bottommost. type
        // tells on which side v2 lies, so the triangle must already be normalized.
        v1 = triangle.getVertexes()[0];
        v2 = triangle.getVertexes()[1];
        v3 = triangle.getVertexes()[2];
        type = triangle.getType();
        this.functions = functions;
        origColorSpace = pdfColorSpace.getColorSpace();
    }

    /**
     * Fill-in the whole raster with gradient painted on it.
     *
     * @param x top left x corner of our raster
     * @param y top left y corner of our raster
     * @param w raster width
     * @param h raster height
     * @param data RGB data we have to manipulate
     */
    public void fillRaster(int x, int y, int w, int h, int[] data) {

        // 1. Check if our triangle can be visible in this raster
        if (y > v3.getY() || y < v1.getY() - h) {
            // Skips the tile if it starts below v3 or ends above v1, that is y + h < v1.y.
            return;
        }

        // 2. Set vertical start point of our drawing and alter it if needed
        int startRow = Math.max((int) (Math.round(v1.getY()) - y), 0);

        // 3. Set end point of our drawing
        int endRow = Math.min((int) (Math.round(v3.getY()) - y), h);

        // 4. Get the number of components of our color space
        int origNumberComponents = origColorSpace.getNumComponents();

        // 5. Did we take all comps from the vertex color?
        int numVertexComponents = v1.getColorComp().length;
        // With functions, each vertex carries a single parameter. Without them, it carries one
        // value per colour space component.
        if (functions != null) {
            if (numVertexComponents != 1) {//when the pattern has a color map, then the vertex only has one color component.
                throw new IllegalStateException("array must have the length =1");
            }
        } else {
            if (numVertexComponents != origColorSpace.getNumComponents()) {
                throw new IllegalStateException(
                        "array must have the length " + origColorSpace.getNumComponents());
            }
        }

        float[] colorComp = new float[origNumberComponents];
        float[] leftComp = new float[origNumberComponents];
        float[] rightComp = new float[origNumberComponents];

        // Rows are relative to the tile, and endRow is exclusive. Example: v1.y = 10.4, v3.y =
        // 20.6, y = 0, h = 16 gives rows 10 to 15.
        for (int row = startRow; row < endRow; row++) {
            // 6. Start with the row
            // 6-i. Find edge points of our triangle for the line
            double leftXpos = getLeftValue(y + row, v1.getX(), v2.getX(), v3.getX());
            // Both edges are found with the same segment rules used for the colours below, so the
            // edge colours belong to leftXpos and rightXpos.
            double rightXpos = getRightValue(y + row, v1.getX(), v2.getX(), v3.getX());

            // 6-ii. Are we in the visible part of our clip? If not then continue.
            if ((x + w < leftXpos) || (rightXpos < x)) {
                continue;
            }

            // 6-iii. Calculate component values of the vertexes on the appropriate vertical position
            for (int i = 0; i < numVertexComponents; i++) {
                // Only numVertexComponents entries are filled. With functions, this is just index
                // 0, the parameter.
                leftComp[i] = (float) getLeftValue(y + row,
                        v1.getColorComp()[i],//
                        v2.getColorComp()[i],//
                        v3.getColorComp()[i]);

                rightComp[i] = (float) getRightValue(y + row,//
                        v1.getColorComp()[i],//
                        v2.getColorComp()[i],//
                        v3.getColorComp()[i]);

            }
            // 7. Walk through the pixels of the row
            for (int column = 0; column < w; column++) {
                // 7-i. Abort the drawing if we are out of right edge of our triangle.
                if (x + column > (int) rightXpos) {
                    // The cast truncates, so the pixel at (int) rightXpos is still drawn. Every
                    // later column lies further right, so the row ends here.
                    break;
                }

                // 7-ii. Skip the pixel if we are out of left edge of the triangle.
                if (x + column < (int) leftXpos) {
                    continue;
                }

                // 7-iii. Where are we?
                int base = (row * w + column) * 4;

                // 7-iv. Set our possible function parameter
                if (functions != null) {
                    // The function input is the parameter interpolated across the row between the
                    // two edges.
                    float[] paramValues = new float[1];
                    paramValues[0] = (float) interpolate(leftComp[0],//
                            rightComp[0],//
                            leftXpos,//
                            rightXpos, x + column);

                    float[][] params = new float[origNumberComponents][];
                    // Several functions give one output component each, and only the first value
                    // of each result is used. A single function yields all components at once.
                    if (functions.length != 1) {
                        // 7-v.i If we have more functions them we take them all
                        for (int i = 0; i < origNumberComponents; i++) {
                            params[i] = functions[i].calculate(paramValues);
                            colorComp[i] = params[i][0];
                        }
                    } else {
                        // 7-v.ii If we have just one top level function then we take
                        // that
                        colorComp = functions[0].calculate(paramValues);
                    }

                } else {
                    // 7-vi Interpolate the colours
                    for (int i = 0; i < leftComp.length; i++) {
                        colorComp[i] = (float) interpolate(leftComp[i],//
                                rightComp[i],//
                                leftXpos,//
                                rightXpos,//
                                x + column);
                    }
                }

                // 7-viii. Get RGB nuber to colour to
                float[] rgb = origColorSpace.toRGB(colorComp);

                // 7-ix . Fill up the pixel with colour
                for (int i = 0; i < 3; i++) {
                    // toRGB gives components in 0..1. Scaling truncates, so 0.5 becomes 127. Alpha
                    // is always set fully opaque.
                    data[base + i] = (int) (rgb[i] * 255);
                }
                data[base + 3] = 255;
            }
        }
    }

    /**
     * Get the interpolated left value for the given vertical position
     *
     * @param row current row position
     * @param valueAtP1 the value at the vertex p1.
     * @param valueAtP2 the value at the vertex p2.
     * @param valueAtP3 the value at the vertex p3.
     * @return interpolated value
     */
    private double getLeftValue(int row, double valueAtP1, double valueAtP2, double valueAtP3) {
        double leftValue = 0;
        // type decides which triangle edge is on the left. For an unknown type, the value is 0.
        switch (type) {
        case VertexTriangle.DOUBLE_TOP_TYPE:
        case VertexTriangle.INTERMEDIATE_VERTEX_TO_THE_RIGHT:
            // 6-1. Edge points are at p1 and p3
            leftValue = interpolate(valueAtP1, //
                    valueAtP3,//
                    v1.getY(),//
                    v3.getY(),//
                    row);
            break;
        case VertexTriangle.DOUBLE_BOTTOM_TYPE:
            // 6-2 Edge points are at p1 and p2
            leftValue = interpolate(valueAtP1, //
                    valueAtP2,//
                    v1.getY(),//
                    v2.getY(),//
                    row);
            break;
        // The left edge bends at v2: rows above v2 use segment p1-p2, and the rest use p2-p3.
        case VertexTriangle.INTERMEDIATE_VERTEX_TO_THE_LEFT:
            // 6-3 Check if we are on the p2 level
            if (row < v2.getY()) {
                // 6-3-1. If no then edge points are at p1 and p2
                leftValue = interpolate(valueAtP1, //
                        valueAtP2,//
                        v1.getY(),//
                        v2.getY(),//
                        row);
            } else {
                // 6-3-2. If yes then edge points are at p2 and p3
                leftValue = interpolate(valueAtP2, //
                        valueAtP3,//
                        v2.getY(),//
                        v3.getY(),//
                        row);
            }
            break;
        default:
            break;
        }
        return leftValue;
    }

    /**
     * Get the interpolated right value for the given vertical position
     *
     * @param row current row position
     * @param valueAtP1 the value at the vertex p1.
     * @param valueAtP2 the value at the vertex p2.
     * @param valueAtP3 the value at the vertex p3.
     * @return interpolated value
     */
    private double getRightValue(int row, double valueAtP1, double valueAtP2, double valueAtP3) {
        double rightValue = 0;
        switch (type) {
        case VertexTriangle.DOUBLE_TOP_TYPE:
            // 6-4. Edge points are at p2 and p3
            rightValue = interpolate(valueAtP2, //
                    valueAtP3,//
                    v2.getY(),//
                    v3.getY(),//
                    row);
            break;
        case VertexTriangle.DOUBLE_BOTTOM_TYPE:
            // 6-5. Edge points are at p1 and p3
            rightValue = interpolate(valueAtP1, //
                    valueAtP3,//
                    v1.getY(),//
                    v3.getY(),//
                    row);
            break;
        case VertexTriangle.INTERMEDIATE_VERTEX_TO_THE_LEFT:
            // 6-6. Edge points are at p1 and p3
            rightValue = interpolate(valueAtP1, //
                    valueAtP3,//
                    v1.getY(),//
                    v3.getY(),//
                    row);
            break;
        // The right edge bends at v2: rows above v2 use segment p1-p2, and the rest use p2-p3.
        case VertexTriangle.INTERMEDIATE_VERTEX_TO_THE_RIGHT:
            // 6-7. Check if we are on the p2 level
            if (row < v2.getY()) {
                rightValue = interpolate(valueAtP1, //
                        valueAtP2,//
                        v1.getY(),//
                        v2.getY(),//
                        row);
            } else {
                rightValue = interpolate(valueAtP2, //
                        valueAtP3,//
                        v2.getY(),//
                        v3.getY(),//
                        row);
            }
            break;
        default:
            break;
        }
        return rightValue;
    }

    /**
     * Interpolate comp value on a line segment at point=param;
     *
     * @param val1 value at line segment start point
     * @param val2 value at line segment end point
     * @param param1 start point of the line segment
     * @param param2 end point of the line segment
     * @param param the searched point
     * @return the interpolated value
     */
    private double interpolate(double val1, double val2, double param1, double param2, double param) {
        // Example: val1 = 0, val2 = 10, param1 = 0, param2 = 4, param = 6 gives t = 1.5, clamped
        // to 1, so the result is 10. For a zero-length segment, 0/0 is NaN and gives val1, while a
        // positive or negative infinity gives val2 or val1.
        double t = (param - param1) / (param2 - param1); // kept within the segment: no overshoot at the edges
        return val1 + (val2 - val1) * (t > 1 ? 1 : t > 0 ? t : 0);
    }
}
