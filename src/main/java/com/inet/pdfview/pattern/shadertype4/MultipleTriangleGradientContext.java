package com.inet.pdfview.pattern.shadertype4;

import com.inet.pdfview.colorspace.PDFColorSpace;
import com.inet.pdfview.function.PDFFunction;

import java.awt.PaintContext;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;

/**
 * The paint context of a free-form triangle mesh: fills each tile with the Gouraud shaded triangles that touch it and
 * leaves the rest transparent.
 */
public class MultipleTriangleGradientContext implements PaintContext {

    private final List<VertexTriangle> triangles;

    private final List<SingleTriangleGradientProcessor> processors = new ArrayList<>();

    /**
     * Create the context.
     *
     * @param triangles the triangles in device space
     * @param functions the functions of the shading or null
     * @param colorSpace the colour space of the vertex colours
     */
    public MultipleTriangleGradientContext( List<VertexTriangle> triangles, PDFFunction[] functions,
                                            PDFColorSpace colorSpace ) {
        this.triangles = triangles;
        // normalize must run before the processor is built, because the processor copies the
        // vertexes and type in its constructor. processors and triangles share indexes, which
        // getRaster relies on.
        for( VertexTriangle triangle : triangles ) {
            triangle.normalize(); // sorts the vertexes and sets the type the processor needs
            processors.add( new SingleTriangleGradientProcessor( triangle, functions, colorSpace ) );
        }
    }

    @Override
    public void dispose() {
        // After this, getRaster returns a fully transparent raster, since no processor is left.
        processors.clear();
    }

    @Override
    public ColorModel getColorModel() {
        return ColorModel.getRGBdefault();
    }

    @Override
    public Raster getRaster( int x, int y, int w, int h ) {
        // Four ints per pixel (R, G, B, A), all starting at zero, so pixels no triangle touches
        // stay transparent.
        int[] data = new int[w * h * 4];
        for( int i = 0; i < processors.size(); i++ ) {
            VertexTriangle triangle = triangles.get( i );
            // Only the X range is tested here; fillRaster rejects triangles outside the tile
            // vertically. Where triangles overlap, the later one overwrites the earlier pixels.
            if( triangle.getMaxX() >= x && triangle.getMinX() <= x + w ) {
                processors.get( i ).fillRaster( x, y, w, h, data );
            }
        }
        // The default RGB model has four bands, matching the four ints per pixel in data.
        WritableRaster raster = getColorModel().createCompatibleWritableRaster( w, h );
        raster.setPixels( 0, 0, w, h, data );
        return raster;
    }
}
