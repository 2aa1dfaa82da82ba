package com.inet.pdfview.pattern;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.PDFPaint;
import com.inet.pdfview.PDFParser;
import com.inet.pdfview.PDFRenderer;
import com.inet.pdfview.colorspace.PDFColorSpace;
import com.inet.pdfview.decrypt.PDFDecrypter;
import com.inet.pdfview.error.PDFParseException;
import com.inet.pdfview.function.PDFFunction;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.io.Serializable;
import java.util.Map;

/**
 * The base of the shadings (ShadingType 2, 3, 4, 6 and 7): the entries all shading dictionaries share, the colour
 * calculation and the factory that creates the shader of a shading dictionary.
 */
public abstract class PDFShader implements Serializable {

    private static final long serialVersionUID = 2890409531398475447L;

    /**
     * The colour of the areas a shading leaves unpainted.
     */
    public static final Color TRANSPARENT = new Color( 0, 0, 0, 0 );

    /**
     * The smallest step between two fractions of a gradient paint.
     */
    private static final float MIN_FRACTION_STEP = 0.0001f;

    private PDFColorSpace colorSpace;

    private Color background;

    private Rectangle2D bbox;

    private AffineTransform transform;

    /**
     * Create a shader.
     *
     * @param type the ShadingType the subclass paints; it names the kind for the reader only, the factory chooses
     *            the class by the type
     */
    protected PDFShader( int type ) {
    }

    /**
     * Create the shader of a shading dictionary or stream, or null for a shading type that is not supported (types 1
     * and 5, logged).
     *
     * @param shadingObj the shading dictionary or stream
     * @param resources the resources for a named colour space
     * @param transform the transform from the shading space to the space to paint in; the identity for the
     *            {@code sh} operator, the pattern matrix combined with the base transform for a shading pattern
     * @return the shader or null
     * @throws PDFParseException if the shading is invalid
     */
    public static PDFShader getShader( PDFObject shadingObj, Map<String, PDFObject> resources,
                                       AffineTransform transform ) throws PDFParseException {
        // Indirect references are resolved first so that the dictionary entries below can be read.
        shadingObj = shadingObj.dereference();
        PDFObject typeObj = shadingObj.getDictRef( "ShadingType" );
        // A missing /ShadingType becomes 0 and falls to the default branch, which logs and returns
        // null.
        int type = typeObj == null ? 0 : typeObj.getIntValue();
        PDFShader shader;
        switch( type ) {
            case 2:
                shader = new ShaderType2();
                break;
            case 3:
                shader = new ShaderType3();
                break;
            case 4:
                shader = new ShaderType4();
                break;
            case 6:
                shader = new ShaderType6();
                break;
            case 7:
                shader = new ShaderType7();
                break;
            default:
                PDFParser.LOGGER.warn( "Shading type " + type + " is not supported, the shading is left out" );
                return null;
        }
        PDFObject csObj = shadingObj.getDictRef( "ColorSpace" );
        if( csObj == null ) {
            throw new PDFParseException( "Shading without /ColorSpace" );
        }
        // Set before parse, because the subclasses read the colour space while parsing, e.g. for
        // the number of components.
        shader.colorSpace = PDFColorSpace.getColorSpace( csObj, resources );
        PDFObject backgroundObj = shadingObj.getDictRef( "Background" );
        if( backgroundObj != null ) {
            // /Background is given in the shading's colour space and kept as RGB.
            shader.background = new Color( shader.colorSpace.toRGB( toFloats( backgroundObj ) ) );
        }
        PDFObject bboxObj = shadingObj.getDictRef( "BBox" );
        if( bboxObj != null ) {
            float[] box = toFloats( bboxObj );
            shader.bbox = new Rectangle2D.Float();
            // setFrameFromDiagonal orders the corners, so [100 100 0 0] gives the same box as [0 0
            // 100 100].
            shader.bbox.setFrameFromDiagonal( box[0], box[1], box[2], box[3] );
        }
        // Kept for getPatternPaint, which paints through this transform whatever the graphics
        // transform is.
        shader.transform = transform;
        // No soft mask is passed from here; only direct callers of parse give one.
        shader.parse( shadingObj, shadingObj.getOwner().getDecrypter(), transform, null, false );
        return shader;
    }

    /**
     * Read the type specific entries of the shading.
     *
     * @param shadingObj the shading dictionary or stream
     * @param decrypter the decrypter of the file or null
     * @param transform the transform from the shading space to the space to paint in
     * @param smask a gradient paint whose colours give the alpha of this shading, or null
     * @param isAlphaChannel true if the soft mask gives alpha values, false if luminosity
     * @throws PDFParseException if the shading is invalid
     */
    public abstract void parse( PDFObject shadingObj, PDFDecrypter decrypter, AffineTransform transform, Paint smask,
                                boolean isAlphaChannel ) throws PDFParseException;

    /**
     * Get the paint of this shading in shading space (ShaderType3: in the space that the transform given to parse
     * maps to), for the {@code sh} operator whose shading space is the current user space.
     *
     * @return the paint or null if there is nothing to paint
     */
    public abstract PDFPaint getPaint();

    /**
     * Get the paint of this shading as the fill of a shading pattern: the shading stays where the transform given to
     * parse (pattern space to device space) puts it, whatever the transform of the shape that is filled.
     *
     * @return the paint or null if there is nothing to paint
     */
    public PDFPaint getPatternPaint() {
        PDFPaint paint = getPaint();
        // The inner paint is taken without a renderer, so it stays in shading space and
        // FixedTransformPaint alone maps it to the device.
        return paint == null ? null : PDFPaint.getPaint( new FixedTransformPaint( paint.getPaint( (PDFRenderer)null ), transform ) );
    }

    /**
     * Get the colour space of the shading's colours.
     *
     * @return the colour space
     */
    public PDFColorSpace getColorSpace() {
        return colorSpace;
    }

    /**
     * Get the /Background colour, painted outside the shading when it fills a shading pattern.
     *
     * @return the colour or null
     */
    public Color getBackground() {
        return background;
    }

    /**
     * Get the /BBox, the bounds of the shading in shading space.
     *
     * @return the box or null
     */
    public Rectangle2D getBBox() {
        return bbox;
    }

    /**
     * Calculate the colours at the given values of the shading's parameter t.
     *
     * @param tValues the values of t
     * @param colorSpace the colour space of the functions' results
     * @param functions one function with all components, or one function per component
     * @return the colours
     */
    public Color[] getCalculatedColor( float[] tValues, PDFColorSpace colorSpace, PDFFunction[] functions ) {
        Color[] colors = new Color[tValues.length];
        for( int i = 0; i < colors.length; i++ ) {
            // Each t becomes the one-element input of the functions.
            colors[i] = toColor( new float[] { tValues[i] }, colorSpace, functions );
        }
        return colors;
    }

    /**
     * Give the colours the alpha of a soft mask's gradient: the luminosity of its colour at the same index (or the
     * last one), multiplied by that colour's alpha.
     *
     * @param colors the colours of the shading
     * @param alphaColors the colours of the soft mask's gradient
     * @return the colours with alpha
     */
    public Color[] mergeAlphaChannel( Color[] colors, Color[] alphaColors ) {
        Color[] merged = new Color[colors.length];
        for( int i = 0; i < colors.length; i++ ) {
            // alphaColors must hold at least one colour; when it is shorter than colors, its last
            // colour serves all the rest.
            Color mask = alphaColors[Math.min( i, alphaColors.length - 1 )];
            // Luminosity weights 0.30, 0.59 and 0.11. Example: grey 128 in all channels gives
            // about 0.502, which with mask alpha 255 is alpha 128; white gives 255, black 0.
            float luminosity = ( 0.30f * mask.getRed() + 0.59f * mask.getGreen() + 0.11f * mask.getBlue() ) / 255;
            int alpha = Math.round( luminosity * mask.getAlpha() );
            merged[i] = new Color( colors[i].getRed(), colors[i].getGreen(), colors[i].getBlue(), alpha );
        }
        return merged;
    }

    /**
     * Make the fractions of a gradient paint valid: clipped to 0 … 1 and strictly increasing, equal neighbours moved
     * apart by a tiny step (towards the inside at the ends).
     *
     * @param fractions ascending fractions, neighbours may be equal
     * @return the fractions for a java.awt.MultipleGradientPaint
     */
    public float[] normalize( float[] fractions ) {
        float[] result = new float[fractions.length];
        for( int i = 0; i < result.length; i++ ) {
            float f = Math.max( 0, Math.min( 1, fractions[i] ) );
            // First pass: clip, and push each fraction at least MIN_FRACTION_STEP above its
            // predecessor; this can push the last ones above 1.
            result[i] = i == 0 ? f : Math.max( f, result[i - 1] + MIN_FRACTION_STEP );
        }
        // Second pass from the end: pull fractions above their limit back, each one step below its
        // successor. Example: 0, 0, 0.5, 1, 1 becomes 0, 0.0001, 0.5, 0.9999, 1. The loop stops at
        // the first fraction that is low enough.
        for( int i = result.length - 1; i >= 0; i-- ) {
            float max = 1 - ( result.length - 1 - i ) * MIN_FRACTION_STEP;
            if( result[i] <= max ) {
                break;
            }
            result[i] = max;
        }
        return result;
    }

    /**
     * Read the /Function entry: one function or an array of functions, one per colour component.
     *
     * @param shadingObj the shading
     * @param decrypter the decrypter of the file or null
     * @return the functions or null if there is no /Function
     * @throws PDFParseException if a function is invalid
     */
    static PDFFunction[] readFunctions( PDFObject shadingObj, PDFDecrypter decrypter ) throws PDFParseException {
        PDFObject functionObj = shadingObj.getDictRef( "Function" );
        if( functionObj == null ) {
            return null;
        }
        PDFObject[] functionArray = functionObj.getArray();
        PDFFunction[] functions = new PDFFunction[functionArray.length];
        for( int i = 0; i < functions.length; i++ ) {
            functions[i] = PDFFunction.getFunction( functionArray[i], decrypter, functionObj.getRefValue() );
        }
        return functions;
    }

    /**
     * Read an array of numbers.
     *
     * @param array the array
     * @return the numbers
     */
    static float[] toFloats( PDFObject array ) {
        PDFObject[] elements = array.getArray();
        float[] values = new float[elements.length];
        for( int i = 0; i < values.length; i++ ) {
            values[i] = elements[i].getFloatValue();
        }
        return values;
    }

    /**
     * Turn the values of a shading into a colour: through the functions if there are any, then the colour space.
     *
     * @param values the parameter t, or the colour components if there are no functions
     * @param colorSpace the colour space of the shading
     * @param functions one function with all components, one function per component, or null
     * @return the colour
     */
    static Color toColor( float[] values, PDFColorSpace colorSpace, PDFFunction[] functions ) {
        float[] components = values;
        // One function yields all components from the input; with several, each yields one
        // component as its first output value. Without functions the values are the components
        // themselves.
        if( functions != null && functions.length == 1 ) {
            components = functions[0].calculate( values );
        } else if( functions != null ) {
            components = new float[functions.length];
            for( int i = 0; i < components.length; i++ ) {
                components[i] = functions[i].calculate( values )[0];
            }
        }
        return new Color( colorSpace.toRGB( components ) );
    }

    /**
     * A paint that always paints through a fixed transform to device space, whatever the transform of the graphics.
     */
    private static class FixedTransformPaint implements Paint, Serializable {

        private static final long serialVersionUID = -1838229125651632377L;

        private final Paint paint;

        private final AffineTransform toDevice;

        /**
         * Create the paint.
         *
         * @param paint the paint in its own space
         * @param toDevice the transform from the paint's space to device space
         */
        FixedTransformPaint( Paint paint, AffineTransform toDevice ) {
            this.paint = paint;
            this.toDevice = toDevice;
        }

        @Override
        public PaintContext createContext( ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
                                           AffineTransform xform, RenderingHints hints ) {
            // The graphics transform xform is ignored in favour of toDevice, so the shading does
            // not move with the transform of the filled shape.
            return paint.createContext( cm, deviceBounds, userBounds, toDevice, hints );
        }

        @Override
        public int getTransparency() {
            return paint.getTransparency();
        }
    }
}
