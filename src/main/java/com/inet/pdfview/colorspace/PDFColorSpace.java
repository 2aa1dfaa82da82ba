package com.inet.pdfview.colorspace;

import com.inet.pdfview.PDFObject;
import com.inet.pdfview.PDFParser;
import com.inet.pdfview.decrypt.PDFDecrypter;
import com.inet.pdfview.error.PDFParseException;
import com.inet.pdfview.function.PDFFunction;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A PDF colour space (ISO 32000-1, 8.6): the meaning of the colour components of the colour operators, images and
 * shadings. Every space converts its components to sRGB.
 */
public abstract class PDFColorSpace implements Serializable {

    private static final long          serialVersionUID = -3386051125606787651L;

    /**
     * The device spaces are shared instances, so getColorSpace hands out the same object each
     * time.
     */
    private static final PDFColorSpace GRAY             = new Device( 1 );

    private static final PDFColorSpace RGB              = new Device( 3 );

    private static final PDFColorSpace CMYK             = new Device( 4 );

    /** the ICCBased spaces by their profile stream: reading a profile and the first conversion take milliseconds */
    private static final Map<PDFObject, PDFColorSpace> ICC_SPACES = Collections.synchronizedMap( new WeakHashMap<>() );

    /** the number of components */
    private final int                  numComponents;

    /** the type of the java.awt.color.ColorSpace, one of ColorSpace.TYPE_* */
    private final int                  awtType;

    /** min and max of each component, null for 0 to 1 */
    private final float[]              range;

    /**
     * Creates a colour space.
     *
     * @param numComponents the number of components
     * @param awtType the type of the java.awt.color.ColorSpace
     * @param range min and max of each component, null for 0 to 1
     */
    private PDFColorSpace( int numComponents, int awtType, float[] range ) {
        this.numComponents = numComponents;
        this.awtType = awtType;
        this.range = range;
    }

    /**
     * Returns a device colour space.
     *
     * @param components 1 for DeviceGray, 4 for DeviceCMYK, else DeviceRGB
     * @return the colour space
     */
    public static PDFColorSpace getColorSpace( int components ) {
        // Any count other than 1 or 4, including 0 and 3, gives DeviceRGB. createICCBased relies
        // on this when /N is missing.
        return components == 1 ? GRAY : components == 4 ? CMYK : RGB;
    }

    /**
     * Creates the colour space of a name or an array.
     *
     * @param csObj the name of a family or of an entry in the resources' /ColorSpace dictionary, or a colour space
     *            array
     * @param resources the resources of the content, can be null
     * @return the colour space
     * @throws PDFParseException if the colour space is unknown or invalid
     */
    public static PDFColorSpace getColorSpace( PDFObject csObj, Map<String, PDFObject> resources ) throws PDFParseException {
        // Dereference first so that a reference to a name or an array is handled like the object
        // itself.
        csObj = csObj.dereference();
        PDFObject[] array = csObj.getArray();
        String family = array[0].getStringValue();
        // Device family names and their abbreviations map to the shared instances; any other name
        // is looked up as a resource entry.
        if( csObj.getType() == PDFObject.NAME ) {
            switch( family ) {
                case "DeviceGray":
                case "G":
                    return GRAY;
                case "DeviceRGB":
                case "RGB":
                    return RGB;
                case "DeviceCMYK":
                case "CMYK":
                    return CMYK;
                case "Pattern":
                    // A bare /Pattern has no underlying space, so it has zero components and
                    // supports coloured patterns only.
                    return new Pattern( null );
                default:
                    PDFObject dict = resources == null ? null : resources.get( "ColorSpace" );
                    PDFObject named = dict == null ? null : dict.getDictRef( family );
                    if( named == null ) {
                        throw new PDFParseException( "Unknown colour space: " + family );
                    }
                    // Resources are not passed on here. An entry that is itself another resource
                    // name therefore throws instead of being resolved again, which also keeps the
                    // recursion bounded.
                    return getColorSpace( named, null );
            }
        }
        PDFDecrypter decrypter = csObj.getOwner() == null ? null : csObj.getOwner().getDecrypter();
        // A null family or an object that is not an array falls into the default branch, which
        // throws for it.
        switch( family == null || csObj.getType() != PDFObject.ARRAY ? "" : family ) {
            case "ICCBased":
                PDFObject stream = array[1].dereference();
                // The map holds its keys weakly, so an entry lives only as long as its stream
                // object is reachable. Lookup and insert are separate calls: concurrent callers
                // may both build a space, and the last put wins.
                PDFColorSpace icc = ICC_SPACES.get( stream );
                if( icc == null ) {
                    icc = createICCBased( stream, decrypter );
                    ICC_SPACES.put( stream, icc );
                }
                return icc;
            case "Indexed":
            case "I":
                PDFObject lookup = array[3].dereference();
                // The table may be a string or a stream; both yield the raw bytes.
                byte[] table = lookup.getType() == PDFObject.STRING ? lookup.getBytes() : lookup.getStream( null, decrypter, false );
                // The base is resolved with the same resources, so it may be a resource name.
                return new Indexed( getColorSpace( array[1], resources ), array[2].getIntValue(), table );
            case "Separation":
            case "DeviceN":
                PDFObject[] nameObjs = array[1].getArray();
                String[] names = new String[nameObjs.length];
                for( int i = 0; i < names.length; i++ ) {
                    names[i] = nameObjs[i].getStringValue();
                }
                // The tints are mapped into the alternate space by the function in the fourth
                // element.
                return new Tint( names, getColorSpace( array[2], resources ), PDFFunction.getFunction( array[3], decrypter, null ) );
            case "CalGray":
            case "CalRGB":
            case "Lab":
                return new CIEBased( family, array[1].dereference() );
            case "Pattern":
                // The underlying space is optional in the array form as well.
                return new Pattern( array.length > 1 ? getColorSpace( array[1], resources ) : null );
            default:
                // An array that holds only a family, such as [/DeviceRGB], is read as that family.
                if( array.length == 1 && csObj.getType() == PDFObject.ARRAY ) {
                    return getColorSpace( array[0], resources );
                }
                throw new PDFParseException( "Unknown colour space: " + csObj );
        }
    }

    /**
     * Creates an ICCBased colour space; if its profile can't be used, its /Alternate or the device space of /N.
     *
     * @param stream the ICC profile stream
     * @param decrypter the decrypter of the file, can be null
     * @return the colour space
     * @throws PDFParseException if the alternate colour space is invalid
     */
    private static PDFColorSpace createICCBased( PDFObject stream, PDFDecrypter decrypter ) throws PDFParseException {
        // A missing /N counts as 0. No profile has zero components, so the fallback below is
        // taken.
        PDFObject nObj = stream.getDictRef( "N" );
        int n = nObj == null ? 0 : nObj.getIntValue();
        try {
            ICC_ColorSpace icc = new ICC_ColorSpace( ICC_Profile.getInstance( stream.getStream( null, decrypter, false ) ) );
            // A profile whose component count differs from /N is not used, since its components
            // would be misread.
            if( icc.getNumComponents() == n ) {
                return new ICCBased( icc, PDFFunction.toFloats( stream.getDictRef( "Range" ) ) );
            }
            PDFParser.LOGGER.warn( "ICC profile with " + icc.getNumComponents() + " components instead of " + n );
        } catch( RuntimeException | PDFParseException ex ) {
            PDFParser.LOGGER.warn( ex );
        }
        PDFObject alternate = stream.getDictRef( "Alternate" );
        // Resolved without resources, so /Alternate must be a family name or an array. If /N is
        // also missing, the result is DeviceRGB.
        return alternate != null ? getColorSpace( alternate, null ) : getColorSpace( n );
    }

    /**
     * Returns the number of colour components.
     *
     * @return the number of components; for the Pattern space those of its underlying space, 0 without one
     */
    public int getNumComponents() {
        return numComponents;
    }

    /**
     * Returns the colour space as java.awt.color.ColorSpace, which converts the components to sRGB like this one.
     *
     * @return the colour space
     */
    public ColorSpace getColorSpace() {
        return new AwtColorSpace( this );
    }

    /**
     * Returns the initial colour that the CS and cs operators set.
     *
     * @return the components
     */
    public float[] getDefaultComponents() {
        float[] components = new float[numComponents];
        for( int i = 0; range != null && i < numComponents; i++ ) {
            // Each component starts at 0, clamped into its range. For example, a range of -1 to
            // -0.5 gives -0.5, and Lab's L (0 to 100) gives 0.
            components[i] = Math.max( range[2 * i], Math.min( range[2 * i + 1], 0 ) );
        }
        return components;
    }

    /**
     * Converts colour components to sRGB.
     *
     * @param components the components
     * @return red, green and blue, nominally between 0 and 1
     */
    abstract float[] convertToRGB( float[] components );

    /**
     * Converts colour components to a packed sRGB value.
     *
     * @param components the components
     * @return the colour as 0xRRGGBB
     */
    public int toRGB( float[] components ) {
        float[] rgb = convertToRGB( components );
        int value = 0;
        for( float v : rgb ) {
            // Each channel is clamped to 0..1, scaled to 0..255 and shifted in. For example, {1,
            // 0.5, 0} packs to 0xFF8000, because 127.5 rounds to 128.
            value = (value << 8) | Math.round( Math.max( 0, Math.min( 1, v ) ) * 255 );
        }
        return value;
    }

    /**
     * Converts colour components to a colour.
     *
     * @param components the components
     * @return the colour, transparent if the components paint nothing
     */
    public Color toColor( float[] components ) {
        // Always opaque here; subclasses whose colour can paint nothing override this.
        return new Color( toRGB( components ) );
    }

    /**
     * Returns the lower bound of a component.
     *
     * @param index the component index
     * @return the minimum
     */
    private float getMin( int index ) {
        // With a range set, index must be below the component count.
        return range == null ? 0 : range[2 * index];
    }

    /**
     * Returns the upper bound of a component.
     *
     * @param index the component index
     * @return the maximum
     */
    private float getMax( int index ) {
        return range == null ? 1 : range[2 * index + 1];
    }

    /**
     * Returns the type of the java.awt.color.ColorSpace for a number of components that have no meaning of their own.
     *
     * @param n the number of components
     * @return TYPE_GRAY for 1, else TYPE_nCLR
     */
    private static int clrType( int n ) {
        // Spaces with more than 15 components all share TYPE_FCLR.
        return n == 1 ? ColorSpace.TYPE_GRAY : ColorSpace.TYPE_2CLR + Math.min( n, 15 ) - 2;
    }

    /**
     * DeviceGray, DeviceRGB and DeviceCMYK.
     */
    private static class Device extends PDFColorSpace {

        private static final long serialVersionUID = 4154386289049452983L;

        /**
         * Creates a device colour space.
         *
         * @param n 1, 3 or 4
         */
        Device( int n ) {
            // A null range means every device component runs from 0 to 1.
            super( n, n == 1 ? ColorSpace.TYPE_GRAY : n == 3 ? ColorSpace.TYPE_RGB : ColorSpace.TYPE_CMYK, null );
        }

        @Override
        float[] convertToRGB( float[] c ) {
            switch( getNumComponents() ) {
                case 1:
                    return new float[] { c[0], c[0], c[0] };
                case 3:
                    return new float[] { c[0], c[1], c[2] };
                default:
                    // A plain complement without a profile: each channel is 1 minus colorant plus
                    // black, floored at 0. For example, C = 0.2 and K = 0.5 give red 0.3.
                    return new float[] { 1 - Math.min( 1, c[0] + c[3] ), 1 - Math.min( 1, c[1] + c[3] ), 1 - Math.min( 1, c[2] + c[3] ) };
            }
        }

        @Override
        public ColorSpace getColorSpace() {
            // DeviceRGB is treated as sRGB, so the built-in space serves it. Gray and CMYK are
            // wrapped so they convert with the formulas above.
            return getNumComponents() == 3 ? ColorSpace.getInstance( ColorSpace.CS_sRGB ) : super.getColorSpace();
        }

        @Override
        public float[] getDefaultComponents() {
            // CMYK starts as black with K = 1; gray and RGB start at 0, which is black too.
            return getNumComponents() == 4 ? new float[] { 0, 0, 0, 1 } : super.getDefaultComponents();
        }
    }

    /**
     * ICCBased: the components are converted by the embedded ICC profile.
     */
    private static class ICCBased extends PDFColorSpace {

        private static final long    serialVersionUID = -1870287151709578917L;

        private final ICC_ColorSpace icc;

        /**
         * Creates the colour space.
         *
         * @param icc the colour space of the profile
         * @param range /Range, can be null
         */
        ICCBased( ICC_ColorSpace icc, float[] range ) {
            // The profile fixes the component count and the colour type; a null /Range means 0 to
            // 1 for each component.
            super( icc.getNumComponents(), icc.getType(), range );
            this.icc = icc;
        }

        @Override
        float[] convertToRGB( float[] components ) {
            return icc.toRGB( components );
        }

        @Override
        public ColorSpace getColorSpace() {
            return icc;
        }
    }

    /**
     * Indexed: the one component is an index into a colour table of the base space.
     */
    private static class Indexed extends PDFColorSpace {

        private static final long serialVersionUID = 3004749390302893926L;

        /** the sRGB colours of the table */
        private final float[][]   palette;

        /**
         * Creates the colour space.
         *
         * @param base the base colour space
         * @param hival the highest index
         * @param lookup the colour table: for each index the components of the base space as bytes
         */
        Indexed( PDFColorSpace base, int hival, byte[] lookup ) {
            // The single index component runs from 0 to hival.
            super( 1, ColorSpace.TYPE_RGB, new float[] { 0, hival } );
            int n = base.getNumComponents();
            // Each index from 0 to hival is converted once here, so every later lookup is just an
            // array read.
            palette = new float[hival + 1][];
            for( int i = 0; i <= hival; i++ ) {
                float[] components = new float[n];
                for( int j = 0; j < n; j++ ) {
                    // Bytes past the end of a short table read as 0.
                    int b = i * n + j < lookup.length ? lookup[i * n + j] & 0xFF : 0;
                    // Scales 0..255 into the base range. For Lab's L (0 to 100), byte 255 gives
                    // 100 and byte 128 gives about 50.2.
                    components[j] = base.getMin( j ) + b * (base.getMax( j ) - base.getMin( j )) / 255;
                }
                palette[i] = base.convertToRGB( components );
            }
        }

        @Override
        float[] convertToRGB( float[] components ) {
            // The index is rounded and clamped to the table. The entry is cloned because
            // AwtColorSpace.toRGB clamps the returned array in place, which would otherwise alter
            // the palette.
            return palette[Math.max( 0, Math.min( palette.length - 1, Math.round( components[0] ) ) )].clone();
        }
    }

    /**
     * Separation and DeviceN: the components are tints of colorants, shown through an alternate space and a tint
     * transform function. Colorants named /None paint nothing.
     */
    private static class Tint extends PDFColorSpace {

        private static final long   serialVersionUID = 6932227520113939022L;

        private final PDFColorSpace alternate;

        private final PDFFunction   tintTransform;

        /** true if all colorants are /None */
        private final boolean       none;

        /**
         * Creates the colour space.
         *
         * @param names the colorant names
         * @param alternate the alternate colour space
         * @param tintTransform the function from the tints to the components of the alternate space
         */
        Tint( String[] names, PDFColorSpace alternate, PDFFunction tintTransform ) {
            // Colorants have no colour meaning of their own, hence the generic nCLR type.
            super( names.length, clrType( names.length ), null );
            this.alternate = alternate;
            this.tintTransform = tintTransform;
            // True only when every name is None; a single None among other colorants still
            // converts normally.
            this.none = Arrays.stream( names ).allMatch( "None"::equals );
        }

        @Override
        float[] convertToRGB( float[] components ) {
            // The function turns the tints into components of the alternate space, which that
            // space then converts itself.
            return alternate.convertToRGB( tintTransform.calculate( components ) );
        }

        @Override
        public Color toColor( float[] components ) {
            // A fully transparent colour, so painting with it leaves the page unchanged.
            return none ? new Color( 0, true ) : super.toColor( components );
        }

        @Override
        public float[] getDefaultComponents() {
            float[] components = new float[getNumComponents()];
            // Every colorant starts at full tint, 1.
            Arrays.fill( components, 1 );
            return components;
        }
    }

    /**
     * CalGray, CalRGB and Lab: the components give CIE XYZ relative to the /WhitePoint; that is adapted to D50 with
     * the Bradford transform and converted to sRGB.
     */
    private static class CIEBased extends PDFColorSpace {

        private static final long     serialVersionUID = -5458719212125522071L;

        /** Bradford: XYZ to cone response */
        private static final double[] BRADFORD         = { 0.8951, 0.2664, -0.1614, -0.7502, 1.7135, 0.0367, 0.0389, -0.0685, 1.0296 };

        /** Bradford: cone response to XYZ */
        private static final double[] BRADFORD_INVERSE = { 0.9869929, -0.1470543, 0.1599627, 0.4323053, 0.5183603, 0.0492912, -0.0085287, 0.0400428, 0.9684867 };

        /** XYZ relative to D50 to linear sRGB (with the Bradford adaptation to D65) */
        private static final double[] XYZ_D50_TO_SRGB  = { 3.1338561, -1.6168667, -0.4906146, -0.9787684, 1.9161415, 0.0334540, 0.0719453, -0.2289914, 1.4052427 };

        private final String          family;

        private final float[]         whitePoint;

        /** the gamma of each component (CalGray, CalRGB) */
        private final float[]         gamma;

        /** /Matrix of CalRGB: the XYZ of each component, XA YA ZA XB YB ZB XC YC ZC */
        private final float[]         matrix;

        /** the factors that adapt the cone response of the white point to D50 */
        private final double[]        adapt           = new double[3];

        /**
         * Creates the colour space.
         *
         * @param family CalGray, CalRGB or Lab
         * @param dict the colour space dictionary
         * @throws PDFParseException if the dictionary can't be read
         */
        CIEBased( String family, PDFObject dict ) throws PDFParseException {
            // CalGray has one component; CalRGB and Lab have three.
            super( family.equals( "CalGray" ) ? 1 : 3, family.equals( "CalGray" ) ? ColorSpace.TYPE_GRAY
                            : family.equals( "Lab" ) ? ColorSpace.TYPE_Lab : ColorSpace.TYPE_RGB, labRange( family, dict ) );
            this.family = family;
            float[] white = PDFFunction.toFloats( dict.getDictRef( "WhitePoint" ) );
            // A missing /WhitePoint, or one without three values, falls back to D50, which makes
            // every adaptation factor 1.
            whitePoint = white != null && white.length == 3 ? white : StandardIlluminant.ILLUMINANT_D50.getXYZAsArray();
            float[] g = PDFFunction.toFloats( dict.getDictRef( "Gamma" ) );
            // A missing /Gamma means the components are linear.
            gamma = g != null ? g : new float[] { 1, 1, 1 };
            float[] m = PDFFunction.toFloats( dict.getDictRef( "Matrix" ) );
            // A missing /Matrix, or one without nine values, is the identity, so the components
            // are taken directly as X, Y and Z.
            matrix = m != null && m.length == 9 ? m : new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
            // Von Kries scaling in Bradford cone space: each cone response of the white point is
            // scaled to that of D50.
            double[] coneWhite = multiply( BRADFORD, whitePoint[0], whitePoint[1], whitePoint[2] );
            StandardIlluminant d50 = StandardIlluminant.ILLUMINANT_D50;
            double[] coneD50 = multiply( BRADFORD, d50.getX(), d50.getY(), d50.getZ() );
            for( int i = 0; i < 3; i++ ) {
                adapt[i] = coneD50[i] / coneWhite[i];
            }
        }

        /**
         * Returns the component ranges of a Lab space: L from 0 to 100, a and b from /Range (default -100 to 100).
         *
         * @param family the family
         * @param dict the colour space dictionary
         * @return the ranges, null if the family is not Lab
         * @throws PDFParseException if the dictionary can't be read
         */
        private static float[] labRange( String family, PDFObject dict ) throws PDFParseException {
            if( !family.equals( "Lab" ) ) {
                return null;
            }
            float[] ab = PDFFunction.toFloats( dict.getDictRef( "Range" ) );
            // The Lab /Range covers only a and b; L is fixed at 0 to 100.
            ab = ab != null && ab.length == 4 ? ab : new float[] { -100, 100, -100, 100 };
            return new float[] { 0, 100, ab[0], ab[1], ab[2], ab[3] };
        }

        /**
         * Multiplies a 3x3 matrix with a vector.
         *
         * @param m the matrix, row by row
         * @param x the first element of the vector
         * @param y the second element
         * @param z the third element
         * @return the product
         */
        private static double[] multiply( double[] m, double x, double y, double z ) {
            return new double[] { m[0] * x + m[1] * y + m[2] * z, m[3] * x + m[4] * y + m[5] * z, m[6] * x + m[7] * y + m[8] * z };
        }

        /**
         * The inverse of the Lab companding function.
         *
         * @param t the value
         * @return the ratio to the white point
         */
        private static double labInverse( double t ) {
            return t >= 6.0 / 29 ? t * t * t : 108.0 / 841 * (t - 4.0 / 29);
        }

        @Override
        float[] convertToRGB( float[] c ) {
            double x, y, z;
            switch( family ) {
                case "CalGray":
                    // Negative components are clamped to 0, because pow of a negative base with a
                    // fractional exponent gives NaN.
                    double a = Math.pow( Math.max( 0, c[0] ), gamma[0] );
                    x = whitePoint[0] * a;
                    y = whitePoint[1] * a;
                    z = whitePoint[2] * a;
                    break;
                case "CalRGB":
                    double ra = Math.pow( Math.max( 0, c[0] ), gamma[0] );
                    double gb = Math.pow( Math.max( 0, c[1] ), gamma[1] );
                    double bc = Math.pow( Math.max( 0, c[2] ), gamma[2] );
                    // /Matrix is stored per component, so X takes XA, XB and XC from indices 0, 3
                    // and 6.
                    x = matrix[0] * ra + matrix[3] * gb + matrix[6] * bc;
                    y = matrix[1] * ra + matrix[4] * gb + matrix[7] * bc;
                    z = matrix[2] * ra + matrix[5] * gb + matrix[8] * bc;
                    break;
                default: // Lab
                    // This inverts L* = 116·f(Y/Yw) − 16. For example, L* = 100 gives l = 1, so Y
                    // equals the white point's Y.
                    double l = (c[0] + 16) / 116;
                    x = whitePoint[0] * labInverse( l + c[1] / 500 );
                    y = whitePoint[1] * labInverse( l );
                    z = whitePoint[2] * labInverse( l - c[2] / 200 );
            }
            // Adapt to D50 before applying the D50 matrix; without this step, spaces with another
            // white point come out tinted.
            double[] cone = multiply( BRADFORD, x, y, z );
            double[] xyz = multiply( BRADFORD_INVERSE, cone[0] * adapt[0], cone[1] * adapt[1], cone[2] * adapt[2] );
            double[] linear = multiply( XYZ_D50_TO_SRGB, xyz[0], xyz[1], xyz[2] );
            float[] rgb = new float[3];
            for( int i = 0; i < 3; i++ ) {
                // Clamp before companding so pow only sees 0..1. Below 0.0031308 the curve is
                // linear, above it a power curve; 1 maps to 1.
                double v = Math.max( 0, Math.min( 1, linear[i] ) );
                rgb[i] = (float)(v <= 0.0031308 ? 12.92 * v : 1.055 * Math.pow( v, 1 / 2.4 ) - 0.055);
            }
            return rgb;
        }
    }

    /**
     * Pattern: the colour comes from a pattern that scn names; uncoloured patterns take their colour from the
     * components of the underlying space.
     */
    private static class Pattern extends PDFColorSpace {

        private static final long   serialVersionUID = -4325911014426669733L;

        /** the underlying colour space of uncoloured patterns, null for coloured ones */
        private final PDFColorSpace under;

        /**
         * Creates the colour space.
         *
         * @param under the underlying colour space, can be null
         */
        Pattern( PDFColorSpace under ) {
            // Uncoloured patterns take the component count of the underlying space; coloured ones
            // have none.
            super( under == null ? 0 : under.getNumComponents(), ColorSpace.TYPE_RGB, null );
            this.under = under;
        }

        @Override
        float[] convertToRGB( float[] components ) {
            // With no underlying space there is nothing to convert, and black is returned.
            return under == null ? new float[3] : under.convertToRGB( components );
        }

        @Override
        public Color toColor( float[] components ) {
            // Coloured patterns get a transparent colour. Uncoloured ones defer to the underlying
            // space, including its own toColor override.
            return under == null ? new Color( 0, true ) : under.toColor( components );
        }

        @Override
        public float[] getDefaultComponents() {
            // Coloured patterns have no components, so the array is empty.
            return under == null ? new float[0] : under.getDefaultComponents();
        }
    }

    /**
     * A PDF colour space as java.awt.color.ColorSpace. It converts to sRGB and CIE XYZ only.
     */
    private static class AwtColorSpace extends ColorSpace {

        private static final long   serialVersionUID = 2216925123733580911L;

        private final PDFColorSpace space;

        /**
         * Creates the colour space.
         *
         * @param space the PDF colour space
         */
        AwtColorSpace( PDFColorSpace space ) {
            // At least one component, so a Pattern space without an underlying space still has a
            // component 0.
            super( space.awtType, Math.max( 1, space.getNumComponents() ) );
            this.space = space;
        }

        @Override
        public float[] toRGB( float[] colorvalue ) {
            float[] rgb = space.convertToRGB( colorvalue );
            // Clamps in place, so convertToRGB must return an array the caller may change.
            for( int i = 0; i < 3; i++ ) {
                rgb[i] = Math.max( 0, Math.min( 1, rgb[i] ) );
            }
            return rgb;
        }

        @Override
        public float[] fromRGB( float[] rgbvalue ) {
            // Only the direction towards RGB exists; fromRGB and fromCIEXYZ both throw.
            throw new UnsupportedOperationException( "PDF colour spaces convert to RGB only" );
        }

        @Override
        public float[] toCIEXYZ( float[] colorvalue ) {
            // XYZ is derived from the clamped sRGB values, so out-of-gamut colours lose their
            // excess.
            return ColorSpace.getInstance( ColorSpace.CS_sRGB ).toCIEXYZ( toRGB( colorvalue ) );
        }

        @Override
        public float[] fromCIEXYZ( float[] colorvalue ) {
            throw new UnsupportedOperationException( "PDF colour spaces convert to RGB only" );
        }

        @Override
        public float getMinValue( int component ) {
            return space.getMin( component );
        }

        @Override
        public float getMaxValue( int component ) {
            return space.getMax( component );
        }
    }
}
