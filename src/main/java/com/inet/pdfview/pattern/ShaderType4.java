/*
 * Decodes a free-form triangle mesh shading stream into vertices and turns them into a Paint.
 * parse reads the bit widths, the optional Function entries and the Decode ranges from the shading
 * dictionary. It then reads packed vertex records (flag, x, y, color components) until the stream
 * runs out, maps each raw integer linearly into its Decode range and hands the vertex to
 * vertexController. getPaint wraps an inner Paint whose createContext transforms the collected
 * vertices with the device transform and builds a context from the triangles, the functions and
 * the color space. Parse must run before painting, because the controller starts empty.
 */
package com.inet.pdfview.pattern;

import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.pdfview.PDFObject;
import com.inet.pdfview.PDFPaint;
import com.inet.pdfview.PDFXref;
import com.inet.pdfview.decrypt.PDFDecrypter;
import com.inet.pdfview.error.PDFParseException;
import com.inet.pdfview.function.PDFFunction;
import com.inet.pdfview.pattern.shadertype4.MultipleTriangleGradientContext;
import com.inet.pdfview.pattern.shadertype4.VertexController;
import com.inet.pdfview.pattern.shadertype4.VertexTriangle;

import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.List;

/**
 * Shader for Type4 = Free-Form Triangle Meshes
 *
 */
public class ShaderType4 extends PDFShader {

    private static final long serialVersionUID = -4741294592850451040L;

    /**
     * Stays null when the dictionary has no Function entry; in that case each vertex carries one
     * value per color-space component instead of a single function input.
     */
    private PDFFunction[] functions;

    /**
     * Shared between parse, which fills it, and the inner paint, which reads and compares it.
     */
    private VertexController vertexController;

    public static final int ALPHA_VALUE = 0xff;

    /**
     * Passes shading type 4 to the base class and creates the empty controller that parse fills.
     */
    protected ShaderType4() {
        super(4);
        vertexController = new VertexController();
    }

    @Override
    public void parse(PDFObject shaderObj, PDFDecrypter decrypter, AffineTransform transform, Paint smask,
                      boolean isAlphaChannel) throws PDFParseException {


        // These three entries are read without a null check, so each must be present in the
        // dictionary.
        PDFObject bitsPerFlagObj = shaderObj.getDictRef("BitsPerFlag");
        int bitsPerFlag = bitsPerFlagObj.getIntValue();
        PDFObject bitsPerCoordinateObj = shaderObj.getDictRef("BitsPerCoordinate");
        int bitsPerCoordinate = bitsPerCoordinateObj.getIntValue();
        // Rejected with IllegalArgumentException, not PDFParseException, so callers catching only
        // the parse exception will not see it.
        if (bitsPerCoordinate < 2) {
            throw new IllegalArgumentException("too little size of coordinate values");
        }

        PDFObject bitsPerComponentObj = shaderObj.getDictRef("BitsPerComponent");
        int bitsPerComponent = bitsPerComponentObj.getIntValue();

        PDFObject functionObj = shaderObj.getDictRef("Function");
        if (functionObj != null) {
            PDFXref ref = functionObj.getRefValue();
            PDFObject[] functionArray = functionObj.getArray();

            functions = new PDFFunction[functionArray.length];
            for (int i = 0; i < functions.length; i++) {
                functions[i] = PDFFunction.getFunction(functionArray[i], decrypter, ref);
            }
        }

        // With a function each vertex has one component, the function input; without one it has as
        // many as the color space, e.g. 3 for an RGB space.
        int numberOfComponents = functions != null ? 1 : getColorSpace().getNumComponents();

        final double minX;
        final double maxX;
        final double minY;
        final double maxY;
        // Holds one min/max pair per component, in the order they follow the four coordinate
        // bounds in Decode.
        final float[] colorRangeValues = new float[2 * numberOfComponents];
        PDFObject decodeObj = shaderObj.getDictRef("Decode");
        if (decodeObj != null) {
            PDFObject[] decodeArrObj = decodeObj.getArray();
            // Decode must have exactly 4 + 2n entries: 6 with a function, 10 for an RGB space
            // without one.
            if (decodeArrObj.length != 4 + 2 * numberOfComponents) {
                throw new IllegalStateException("invalid size of decode array: " + decodeArrObj.length);
            }

            minX = decodeArrObj[0].getDoubleValue();
            maxX = decodeArrObj[1].getDoubleValue();
            minY = decodeArrObj[2].getDoubleValue();
            maxY = decodeArrObj[3].getDoubleValue();
            for (int i = 0; i < numberOfComponents * 2; i++) {
                colorRangeValues[i] = decodeArrObj[4 + i].getFloatValue();
            }
        } else {
            throw new IllegalStateException("decode array is not defined");
        }

        // Maps raw values 0 .. 2^bits-1 onto [min, max]; with 8 bits, minX 0 and maxX 255 the
        // factor is 1.0, so raw 128 gives x 128. The long shift keeps 32-bit widths from
        // overflowing int.
        final double decodeFactorX = (maxX - minX) / ((1l << bitsPerCoordinate) - 1l);
        final double decodeFactorY = (maxY - minY) / ((1l << bitsPerCoordinate) - 1l);
        final double[] decodeComponentFactor = new double[numberOfComponents];
        for (int i = 0; i < numberOfComponents; i++) {
            decodeComponentFactor[i] = (colorRangeValues[2 * i + 1] - colorRangeValues[2 * i])
                    / ((1l << bitsPerComponent) - 1l);
        }

        // Total bits per vertex and the bits left to the next byte boundary; for flag 2,
        // coordinates 12 and one 8-bit component that is 34 bits, so 6 padding bits follow. The
        // padding value is a bit count despite its name, since it goes to br.read.
        int vertexDataLength = bitsPerFlag + bitsPerCoordinate * 2 + bitsPerComponent * numberOfComponents;
        final int paddingBytesLength = (8 - vertexDataLength % 8) % 8;

        // The whole stream is read into memory first and then consumed bit by bit.
        byte[] buf = shaderObj.getStream(shaderObj.getRefValue(), decrypter, true);
        InputStream is = new FastByteArrayInputStream(buf);
        BitReader br = new BitReader(is);
        try {
            // The loop has no exit condition; only an EOFException from the reader ends it, and
            // that is treated as the normal end of data.
            while (true) {
                int flag = br.read(bitsPerFlag);
                long x;
                long y;
                // Byte-aligned widths are read as whole unsigned bytes, other widths bit by bit.
                if (bitsPerCoordinate % 8 == 0) {
                    //read as byte alignement
                    x = br.readUnsignedInt(bitsPerCoordinate / 8);
                    y = br.readUnsignedInt(bitsPerCoordinate / 8);
                } else {
                    x = br.read(bitsPerCoordinate);
                    y = br.read(bitsPerCoordinate);
                }


                double vertexX = minX + x * decodeFactorX;
                double vertexY = minY + y * decodeFactorY;

                float[] colorComp = new float[numberOfComponents];
                for (int i = 0; i < numberOfComponents; i++) {
                    int c = br.read(bitsPerComponent);
                    // Same linear mapping as the coordinates; with 8 bits and range 0..1 the
                    // factor is 1/255, so raw 255 gives 1.0.
                    colorComp[i] = (float) (colorRangeValues[2 * i] + c * decodeComponentFactor[i]);
                }

                // The flag is passed exactly as read; this method does not interpret it.
                vertexController.addVertex(flag, vertexX, vertexY, colorComp);

                // Skips the trailing bits so the next vertex starts on a byte boundary.
                if (paddingBytesLength != 0) {
                    br.read(paddingBytesLength);
                }
            }
        } catch (EOFException e) {
            //end reached
        } catch (IOException ex) {
            // Any other read error is rethrown as a parse exception, ending the parse.
            throw PDFParseException.create(ex);
        }
    }

    @Override
    public PDFPaint getPaint() {
        // Each call creates a new paint that shares this shader's controller and functions.
        return PDFPaint.getPaint(new MultipleTriangleGradientPaint());
    }

    /**
     * Non-static so it can reach the vertexController, the functions and the color space of the
     * shader that created it.
     */
    class MultipleTriangleGradientPaint implements Paint, Serializable, ShaderPaint {

        private static final long serialVersionUID = -3975779905611020465L;

        @Override
        public int getTransparency() {
            return TRANSLUCENT;
        }

        @Override
        public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
                                          AffineTransform xform, RenderingHints hints) {

            // Vertices are transformed again with the given xform on every context creation; the
            // color model, bounds and hints are not used.
            List<VertexTriangle> transformedTriangles = vertexController.transformVertexCoordinates(xform);
            return new MultipleTriangleGradientContext(transformedTriangles, functions, getColorSpace());
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof MultipleTriangleGradientPaint)) {
                return false;
            }
            MultipleTriangleGradientPaint other = (MultipleTriangleGradientPaint) obj;
            // Two paints are equal when their shaders' controllers are equal, regardless of which
            // paint instance holds them.
            return vertexController.equals(other.getOuterClass().vertexController);
        }

        /**
         * Lets equals reach the enclosing shader of another paint instance.
         */
        private ShaderType4 getOuterClass() {
            return ShaderType4.this;
        }

    }
}
