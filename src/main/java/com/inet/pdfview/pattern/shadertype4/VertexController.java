package com.inet.pdfview.pattern.shadertype4;

import java.awt.geom.AffineTransform;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This class controls all the patch triangles which belongs to one shading.
 */
public class VertexController implements Serializable {

    /**
     * The triangle list is the only state, so equals() compares the triangles one by one in
     * insertion order.
     */
    private static final long serialVersionUID = 1646834318217997103L;
    private List<VertexTriangle> triangles = new ArrayList<>();

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof VertexController) ) {
            return false;
        }
        return triangles.equals(((VertexController) obj).triangles);
    }

    /**
     * Get the currently processed triangle or NULL if there is no current
     * triangle.
     *
     * @return current triangle or NULL
     */
    private VertexTriangle getCurrentTriangle() {
        int size = triangles.size();
        // The current triangle is always the last one in the list, because getNewTriangle()
        // appends.
        return size == 0 ? null : triangles.get(size - 1);
    }

    /**
     * Add a new vertex to the current triangle or to a new one.
     *
     * @param flag Vertex flag
     * @param vertexX Vertex x coordinate
     * @param vertexY Vertex y coordinate
     * @param colorComp color components
     */
    public void addVertex(int flag, double vertexX, double vertexY, float[] colorComp) {
        // Get the current (or fist) triangle
        VertexTriangle currentTriangle = getCurrentTriangle();

        // 1. If there is no current triangle then create one
        if (currentTriangle == null) {
            // The first vertex of a shading creates the first triangle, and the vertex then goes
            // into it below.
            currentTriangle = getNewTriangle();
        }

        //2. Are we able to add a new vertex to the current triangle?
        if (!currentTriangle.addVertex(flag, vertexX, vertexY, colorComp)) {
            // 2-i. If we are not able to add a new vertex to the current triangle then we create a new triangle
            VertexTriangle newTriangle = getNewTriangle();

            // 2-ii. Depending on the flag, two vertexes of the current triangle are shared with the new triangle
            switch (flag) {
            // Flag 1 continues from the edge made of the previous triangle's vertexes 1 and 2.
            // Flag 2 keeps vertexes 0 and 2. Any other flag starts an empty triangle, so the new
            // vertex becomes its first point.
            case 1:
                newTriangle.addVertex(currentTriangle.getVertexes()[1]);
                newTriangle.addVertex(currentTriangle.getVertexes()[2]);
                break;
            case 2:
                newTriangle.addVertex(currentTriangle.getVertexes()[0]);
                newTriangle.addVertex(currentTriangle.getVertexes()[2]);
                break;
            default:
                break;
            }
            // 2-iii. Add the new vertex to the new triangle
            newTriangle.addVertex(flag, vertexX, vertexY, colorComp);
        }
    }

    /**
     * Get a new triangle.
     *
     * @return new triangle
     */
    private VertexTriangle getNewTriangle() {
        VertexTriangle newTriangle = new VertexTriangle();
        // Appending makes the new triangle the current one for the next addVertex() call.
        triangles.add(newTriangle);
        return newTriangle;
    }

    /**
     * Transform vertex coordinates of the triangles for further processing.
     *
     * @param xform the transformation
     * @return the new triangles
     */
    public List<VertexTriangle> transformVertexCoordinates(AffineTransform xform) {
        // With an identity transform the stored list itself is returned. Nothing is copied and
        // normalize() is not run on this path.
        if (xform.isIdentity()) {
            return triangles;
        }
        List<VertexTriangle> transformedTriangles = new ArrayList<>();
        for (VertexTriangle triangle : triangles) {
            // getTransformedTriangle() builds new vertexes, so normalize() sorts only the copy and
            // the stored triangles keep their order.
            VertexTriangle transformedTriangle = triangle.getTransformedTriangle(xform);
            transformedTriangle.normalize();
            transformedTriangles.add(transformedTriangle);
        }
        return transformedTriangles;
    }
}
