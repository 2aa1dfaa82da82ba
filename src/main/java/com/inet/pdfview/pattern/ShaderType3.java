package com.inet.pdfview.pattern;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.PDFPaint;
import com.inet.pdfview.PDFParser;
import com.inet.pdfview.PDFRenderer;
import com.inet.pdfview.PDFXref;
import com.inet.pdfview.decrypt.PDFDecrypter;
import com.inet.pdfview.error.PDFParseException;
import com.inet.pdfview.function.PDFFunction;

import java.awt.Color;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;

import javax.annotation.Nullable;

/**
 * Shader for Type3 = Radial Patterns
 */
public class ShaderType3 extends PDFShader {

    private static final long serialVersionUID = -8792589634274004868L;

    /**
     * Rounding deviation when distance of 2 points is smaller then the deviation, the objects in the graphic is the same
     */
    private static final float MIN_DEVIATION = 0.001f;

    /**
     * Start and end coordinate for gradient of type 3, stored in user space
     */
    private Point2D gradStart, gradEnd;

    /**
     * Radial of gradient
     */
    private float startingRadius, endingRadius;

    /**
     * The minimum and maximum t value, when no domain is defined both a exactly 0 and 1, otherwise the domain
     * values are defined
     */
    private float minT, maxT = 1;

    /**
     * The minimum and maximum t value
     */
    private float[] tValues = new float[]{minT, maxT};

    /**
     * When true use ending color for first point to infinity, otherwise use transparent?
     */
    private boolean extendStart;

    /**
     * When true use ending color for end point to infinity, otherwise use transparent?
     */
    private boolean extendEnd;

    /**
     * All functions for interpolation
     */
    private PDFFunction[] functions;

    /**
     * The soft mask or null if disabled
     */
    private Paint smask;

    /**
     * Flag for checking of color components of alpha channel are alpha value (instead of gray colors), when true alpha
     * channel is used, otherwise not.
     */
    private boolean isAlphaChannel;

    /**
     * Default constructor of type 3
     */
    public ShaderType3() {
        super(3);
    }

    @Override
    public void parse(PDFObject shadingObj, PDFDecrypter decrypter, AffineTransform transform, Paint smask,
                      boolean isAlphaChannel) throws PDFParseException {
        // Kept for getRadialPaint, which takes the alpha from the soft mask's colours.
        this.smask = smask;
        this.isAlphaChannel = isAlphaChannel;
        // get coordinates
        PDFObject coordsObj = shadingObj.getDictRef("Coords");
        if (coordsObj == null) {
            throw new PDFParseException("ShaderType3: no coordinates found!");
        }
        PDFObject[] coords = coordsObj.getArray();
        if (coords.length != 6) {
            throw new PDFParseException("ShaderType3: invalid coordinates length: " + coords.length);
        }
        // Radii are lengths, so they are scaled by the length of the transformed x unit vector
        // while the centres are mapped as points below. Example: a transform scaling by 2 turns
        // radius 10 into 20.
        float rScale = (float) Math.hypot(transform.getScaleX(), transform.getShearY());
        gradStart = new Point2D.Float(coords[0].getFloatValue(), coords[1].getFloatValue());
        startingRadius = coords[2].getFloatValue() * rScale;
        gradEnd = new Point2D.Float(coords[3].getFloatValue(), coords[4].getFloatValue());
        endingRadius = coords[5].getFloatValue() * rScale;

        // convert to user space
        gradStart = transform.transform(gradStart, gradStart);
        // transform writes into the destination point, so gradStart and gradEnd now hold their
        // positions in the target space.
        gradEnd = transform.transform(gradEnd, gradEnd);
        // check for filled circle
        if (!gradStart.equals(gradEnd)) {
            // Only logged; the paint is still built, with its centre at the larger circle and its
            // focus at the smaller one.
            PDFParser.LOGGER.warn("The case of two differnet circle centers in radial gradient is not supported");
        }
        // Also only logged; a radius below MIN_DEVIATION counts as a point.
        if (startingRadius > MIN_DEVIATION && endingRadius > MIN_DEVIATION) {
            PDFParser.LOGGER.warn("The case of two circles in radial gradient is not supported");
        }

        PDFObject domainObj = shadingObj.getDictRef("Domain");
        if (domainObj != null) {
            PDFObject[] domain = domainObj.getArray();
            // Without /Domain minT and maxT stay 0 and 1.
            minT = domain[0].getFloatValue();
            maxT = domain[1].getFloatValue();
        }

        // get color function
        PDFObject functionObj = shadingObj.getDictRef("Function");
        if (functionObj == null) {
            throw new PDFParseException("ShaderType3: No function defined!");
        }
        PDFXref ref = functionObj.getRefValue();
        PDFObject[] functionArray = functionObj.getArray();
        functions = new PDFFunction[functionArray.length];
        for (int i = 0; i < functions.length; i++) {
            functions[i] = PDFFunction.getFunction(functionArray[i], decrypter, ref);
            // The sub domains of a function give the t values of the colour stops; with several
            // functions those of the last one take effect.
            tValues = functions[i].getSubDomains();
        }

        PDFObject extendObj = shadingObj.getDictRef("Extend");
        if (extendObj != null) {
            PDFObject[] extendArray = extendObj.getArray();
            extendStart = extendArray[0].getBooleanValue();
            // /Extend must hold two booleans, the start first.
            extendEnd = extendArray[1].getBooleanValue();
        }
    }

    @Override
    public PDFPaint getPaint() {
        return PDFPaint.getPaint(getRadialPaint());
    }

    @Override
    public PDFPaint getPatternPaint() {
        //check, that gradient has to be drawn
        if (startingRadius < MIN_DEVIATION && endingRadius < MIN_DEVIATION) {
            return null;
        }
        // The centres and radius already lie in the space the parse transform maps to; the wrapper
        // maps them back through the renderer's transform when it paints.
        return new PDFPaintWrapper(getRadialPaint());
    }

    private RadialGradientPaint getRadialPaint() {
        // One colour per t value, in the order of tValues.
        Color[] colors = getCalculatedColor(tValues, getColorSpace(), functions);

        // calculate radius and reverse values when ending radius is before starting radius
        float radius;
        // RadialGradientPaint runs from its centre outwards, so the colours must go from the
        // smaller circle to the larger. When the start circle is larger they are reversed and its
        // radius is used.
        if (startingRadius <= endingRadius) {
            radius = endingRadius;
        } else {
            for (int i = 0; i < colors.length / 2; i++) {
                Color temp = colors[i];
                colors[i] = colors[colors.length - i - 1];
                colors[colors.length - i - 1] = temp;
            }
            radius = startingRadius;
        }

        //combine alpha channel with SMASK
        if (smask != null) {
            if (smask instanceof RadialGradientPaint radialGradientPaint) {
                Color[] colorsAlphaChannel = radialGradientPaint.getColors();
                colors = mergeAlphaChannel(colors, colorsAlphaChannel);
            } else {
                PDFParser.LOGGER.error("RadialGradient SMASK with LinearGradient ALPHA channel is not yet supported");
            }
        }

        // normalize fractions:
        float[] fractions = new float[tValues.length];
        float unit = maxT - minT;
        for (int i = 0; i < tValues.length; i++) {
            fractions[i] = tValues[i] / unit;
            // Fractions above 1 are capped; normalize clips the rest into 0 … 1.
            if (fractions[i] > 1.0) {
                fractions[i] = 1.0f;
            }
        }


        //if start shouldn't be extended, paint transparent from start to first color
        if (!getExtendStart()) {
            // The first fraction is repeated with a transparent colour and normalize moves the
            // first real colour one step inwards. Example: 0, 0.5, 1 with neither end extended
            // becomes 0, 0.0001, 0.5, 0.9999, 1 with colours transparent, c0, c1, c2, transparent.
            float[] tmp = new float[fractions.length + 1];
            System.arraycopy(fractions, 0, tmp, 1, fractions.length);
            tmp[0] = tmp[1];
            fractions = tmp;
            Color[] colorsTmp = new Color[colors.length + 1];
            System.arraycopy(colors, 0, colorsTmp, 1, colors.length);
            colorsTmp[0] = TRANSPARENT;
            colors = colorsTmp;
        }
        //if end shouldn't be extended, paint transparent from last color to end
        if (!getExtendEnd()) {
            // Without this stop NO_CYCLE would repeat the last colour beyond the radius.
            float[] tmp = new float[fractions.length + 1];
            System.arraycopy(fractions, 0, tmp, 0, fractions.length);
            tmp[tmp.length - 1] = tmp[fractions.length - 1];
            fractions = tmp;
            Color[] colorsTmp = new Color[colors.length + 1];
            System.arraycopy(colors, 0, colorsTmp, 0, colors.length);
            colorsTmp[colorsTmp.length - 1] = TRANSPARENT;
            colors = colorsTmp;
        }

        // RadialGradientPaint demands strictly increasing fractions.
        fractions = normalize(fractions);

        //now draw the radial gradient around the centre of the larger circle, focused on the centre of the smaller one
        Point2D center = startingRadius <= endingRadius ? gradEnd : gradStart;
        Point2D focus = startingRadius <= endingRadius ? gradStart : gradEnd;
        return new RadialGradientPaint(center, radius, focus, fractions, colors, MultipleGradientPaint.CycleMethod.NO_CYCLE);
    }

    /**
     * Retrieves current value of extendStart.
     *
     * @return Returns true if the first point ist extended, otherwise false
     */
    public boolean getExtendStart() {
        return extendStart;
    }

    /**
     * Retrieves current value of extendEndt.
     *
     * @return Returns true if the end point ist extended, otherwise false
     */
    public boolean getExtendEnd() {
        return extendEnd;
    }

    /**
     * Wrapper class for radiale Paint shaders, it is used inside a Pattern and provide some helper methods.
     */
    private static class PDFPaintWrapper extends PDFPaint {

        /**
         * Set anew on every getPaint call. getCenterPoint returns a copy, so transforming it in
         * place leaves the gradient unchanged.
         */
        private Point2D start;

        /**
         * Array of fractions
         */
        private final float[] fractions;

        /**
         * Array of color related to fractions
         */
        private final Color[] colors;

        private RadialGradientPaint gradientPaint;

        /**
         * Constructor of wrapper class.
         *
         * @param gradientPaint The radial wrapped gradient paint
         */
        public PDFPaintWrapper(RadialGradientPaint gradientPaint) {
            super(gradientPaint);
            // Taken from the wrapped paint once and reused for every paint created.
            fractions = gradientPaint.getFractions();
            colors = gradientPaint.getColors();
            this.gradientPaint = gradientPaint;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Paint getPaint(@Nullable PDFRenderer state) {
            float radius = gradientPaint.getRadius();
            //set the center point
            start = gradientPaint.getCenterPoint();

            // Without a renderer the centre and radius are used as they are.
            if (state != null) {
                try {
                    //start point transformation:
                    //scale according current scaling(zooming)
                    AffineTransform inverse = state.getTransform().createInverse();
                    inverse.transform(start, start);

                    //radius transformation:
                    Point2D.Double p = new Point2D.Double(radius, 0);
                    // A radius is a length, so only the linear part of the inverse applies: the
                    // translation is cut and the length of the mapped vector (radius, 0) is taken.
                    // Example: a renderer transform scaling by 2 maps radius 40 to 20.
                    double[] flatmatrix = new double[6];
                    inverse.getMatrix(flatmatrix);
                    //cut translation
                    flatmatrix[4] = 0;
                    flatmatrix[5] = 0;
                    inverse = new AffineTransform(flatmatrix);
                    inverse.transform(p, p);
                    radius = (float) p.distance(0, 0);
                } catch (NoninvertibleTransformException e) {
                    // The inverse fails before anything is transformed, so the centre and radius
                    // stay as they were.
                    PDFParser.LOGGER.warn("NoninvertibleTransform by Shader3, some object are incorrect.");
                }
            }

            // This constructor puts the focus on the centre.
            return new RadialGradientPaint(start, radius, fractions, colors);
        }

    }
}
