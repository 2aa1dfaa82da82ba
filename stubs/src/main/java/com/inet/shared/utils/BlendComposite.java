// Stand-in for i-net's shared library (com.inet.shared.utils): a java.awt.Composite with the PDF blend modes.
package com.inet.shared.utils;

import com.inet.cache.image.SerializableImage;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Paints source over destination with a PDF blend mode (ISO 32000-1, 11.3.5), a constant alpha and an optional soft
 * mask. The mask is an image in device coordinates of the destination; its alpha channel, or its luminance if it has
 * none, scales the source alpha at each pixel.
 */
public class BlendComposite implements Composite {

    /**
     * The PDF blend modes.
     */
    public enum BlendingMode {
        /** Source colour. */
        NORMAL,
        /** Backdrop times source. */
        MULTIPLY,
        /** Inverse of the product of the inverses. */
        SCREEN,
        /** Multiply or screen, depending on the backdrop. */
        OVERLAY,
        /** The darker colour component. */
        DARKEN,
        /** The lighter colour component. */
        LIGHTEN,
        /** Brightens the backdrop to reflect the source. */
        COLOR_DODGE,
        /** Darkens the backdrop to reflect the source. */
        COLOR_BURN,
        /** Multiply or screen, depending on the source. */
        HARD_LIGHT,
        /** Darkens or lightens, depending on the source. */
        SOFT_LIGHT,
        /** The difference of the components. */
        DIFFERENCE,
        /** Like difference, with lower contrast. */
        EXCLUSION,
        /** Hue of the source, saturation and luminosity of the backdrop. */
        HUE,
        /** Saturation of the source, hue and luminosity of the backdrop. */
        SATURATION,
        /** Hue and saturation of the source, luminosity of the backdrop. */
        COLOR,
        /** Luminosity of the source, hue and saturation of the backdrop. */
        LUMINOSITY
    }

    private final BlendingMode mode;

    private final float alpha;

    private final BufferedImage mask;

    /**
     * @param mode the blend mode
     * @param alpha the constant alpha, 0 to 1
     * @param mask the soft mask in device coordinates, or null
     * @throws IllegalArgumentException if the mode is null or alpha is outside 0 to 1
     */
    public BlendComposite( BlendingMode mode, float alpha, BufferedImage mask ) throws IllegalArgumentException {
        if( mode == null ) {
            throw new IllegalArgumentException( "mode is null" );
        }
        if( !( alpha >= 0 && alpha <= 1 ) ) {
            throw new IllegalArgumentException( "alpha must be between 0 and 1: " + alpha );
        }
        this.mode = mode;
        this.alpha = alpha;
        this.mask = mask;
    }

    /**
     * @param mode the blend mode
     * @param alpha the constant alpha, 0 to 1
     * @param mask the soft mask in device coordinates, or null
     * @throws IllegalArgumentException if the mode is null or alpha is outside 0 to 1
     */
    public BlendComposite( BlendingMode mode, float alpha, SerializableImage mask ) throws IllegalArgumentException {
        this( mode, alpha, mask != null ? mask.getImage() : null );
    }

    /**
     * @param mode the blend mode
     * @return an opaque composite without mask
     */
    public static BlendComposite getInstance( BlendingMode mode ) {
        return new BlendComposite( mode, 1f, (BufferedImage)null );
    }

    /**
     * @param mode the blend mode
     * @return a composite with that mode and the alpha and mask of this one
     */
    public BlendComposite derive( BlendingMode mode ) {
        return new BlendComposite( mode, alpha, mask );
    }

    /**
     * @return the blend mode
     */
    public BlendingMode getMode() {
        return mode;
    }

    /**
     * @return the constant alpha, 0 to 1
     */
    public float getAlpha() {
        return alpha;
    }

    /**
     * @return the soft mask, or null
     */
    public BufferedImage getMask() {
        return mask;
    }

    @Override
    public CompositeContext createContext( ColorModel srcColorModel, ColorModel dstColorModel, RenderingHints hints ) {
        if( mode == BlendingMode.NORMAL && mask == null ) {
            // the same formula, done by Java 2D
            AlphaComposite srcOver = AlphaComposite.getInstance( AlphaComposite.SRC_OVER, alpha );
            return srcOver.createContext( srcColorModel, dstColorModel, hints );
        }
        return new BlendContext( srcColorModel, dstColorModel );
    }

    @Override
    public String toString() {
        String maskSize = mask != null ? mask.getWidth() + "x" + mask.getHeight() : "none";
        return "BlendComposite{mode=" + mode + ", alpha=" + alpha + ", mask=" + maskSize + '}';
    }

    /**
     * Blends one pixel row after the other, on unpremultiplied ARGB.
     */
    private final class BlendContext implements CompositeContext {

        private final ColorModel srcModel;

        private final ColorModel dstModel;

        private final float[] backdrop = new float[3];

        private final float[] source = new float[3];

        private final float[] result = new float[3];

        private final boolean maskHasAlpha;

        private BlendContext( ColorModel srcModel, ColorModel dstModel ) {
            this.srcModel = srcModel;
            this.dstModel = dstModel;
            this.maskHasAlpha = mask != null && mask.getColorModel().hasAlpha();
        }

        @Override
        public void compose( Raster src, Raster dstIn, WritableRaster dstOut ) {
            int width = Math.min( src.getWidth(), Math.min( dstIn.getWidth(), dstOut.getWidth() ) );
            int height = Math.min( src.getHeight(), Math.min( dstIn.getHeight(), dstOut.getHeight() ) );
            // Java 2D hands over child rasters at 0,0; the sample model translation leads back to device coordinates
            int deviceX = dstIn.getMinX() - dstIn.getSampleModelTranslateX();
            int deviceY = dstIn.getMinY() - dstIn.getSampleModelTranslateY();
            int[] srcRow = new int[width];
            int[] dstRow = new int[width];
            for( int y = 0; y < height; y++ ) {
                readRow( src, srcModel, y, srcRow );
                readRow( dstIn, dstModel, y, dstRow );
                for( int x = 0; x < width; x++ ) {
                    float maskValue = mask == null ? 1f : maskAt( deviceX + x, deviceY + y );
                    dstRow[x] = blendPixel( srcRow[x], dstRow[x], alpha * maskValue );
                }
                writeRow( dstOut, dstModel, y, dstRow );
            }
        }

        @Override
        public void dispose() {
            // nothing to free
        }

        /**
         * @return the mask value at a device pixel, 0 outside the mask
         */
        private float maskAt( int x, int y ) {
            if( x < 0 || y < 0 || x >= mask.getWidth() || y >= mask.getHeight() ) {
                return 0f;
            }
            int argb = mask.getRGB( x, y );
            if( maskHasAlpha ) {
                return ( argb >>> 24 ) / 255f;
            }
            return luminosity( ( ( argb >> 16 ) & 0xFF ) / 255f, ( ( argb >> 8 ) & 0xFF ) / 255f, ( argb & 0xFF ) / 255f );
        }

        /**
         * Source over destination with the blend function in place of the source colour (ISO 32000-1, 11.3.3).
         */
        private int blendPixel( int srcArgb, int dstArgb, float extraAlpha ) {
            float as = ( srcArgb >>> 24 ) / 255f * extraAlpha;
            if( as <= 0f ) {
                return dstArgb;
            }
            float ab = ( dstArgb >>> 24 ) / 255f;
            float ar = as + ab - as * ab;
            toFloats( srcArgb, source );
            toFloats( dstArgb, backdrop );
            blend( backdrop, source, result );
            float sourceShare = as / ar;
            int argb = Math.round( ar * 255f ) << 24;
            for( int i = 0; i < 3; i++ ) {
                float mixed = ( 1 - ab ) * source[i] + ab * result[i];
                float c = ( 1 - sourceShare ) * backdrop[i] + sourceShare * mixed;
                argb |= clamp255( c ) << ( 16 - 8 * i );
            }
            return argb;
        }

        private void blend( float[] cb, float[] cs, float[] out ) {
            switch( mode ) {
                case HUE:
                    setLum( setSat( cs, sat( cb ) ), lum( cb ), out );
                    return;
                case SATURATION:
                    setLum( setSat( cb, sat( cs ) ), lum( cb ), out );
                    return;
                case COLOR:
                    setLum( cs, lum( cb ), out );
                    return;
                case LUMINOSITY:
                    setLum( cb, lum( cs ), out );
                    return;
                default:
                    for( int i = 0; i < 3; i++ ) {
                        out[i] = blendSeparable( cb[i], cs[i] );
                    }
            }
        }

        private float blendSeparable( float cb, float cs ) {
            switch( mode ) {
                case MULTIPLY:
                    return cb * cs;
                case SCREEN:
                    return cb + cs - cb * cs;
                case OVERLAY:
                    return hardLight( cs, cb );
                case DARKEN:
                    return Math.min( cb, cs );
                case LIGHTEN:
                    return Math.max( cb, cs );
                case COLOR_DODGE:
                    if( cb <= 0f ) {
                        return 0f;
                    }
                    return cs >= 1f ? 1f : Math.min( 1f, cb / ( 1f - cs ) );
                case COLOR_BURN:
                    if( cb >= 1f ) {
                        return 1f;
                    }
                    return cs <= 0f ? 0f : 1f - Math.min( 1f, ( 1f - cb ) / cs );
                case HARD_LIGHT:
                    return hardLight( cb, cs );
                case SOFT_LIGHT:
                    if( cs <= 0.5f ) {
                        return cb - ( 1f - 2f * cs ) * cb * ( 1f - cb );
                    }
                    float d = cb <= 0.25f ? ( ( 16f * cb - 12f ) * cb + 4f ) * cb : (float)Math.sqrt( cb );
                    return cb + ( 2f * cs - 1f ) * ( d - cb );
                case DIFFERENCE:
                    return Math.abs( cb - cs );
                case EXCLUSION:
                    return cb + cs - 2f * cb * cs;
                default:
                    return cs;
            }
        }
    }

    private static float hardLight( float cb, float cs ) {
        if( cs <= 0.5f ) {
            return cb * 2f * cs;
        }
        float s = 2f * cs - 1f;
        return cb + s - cb * s;
    }

    private static float luminosity( float r, float g, float b ) {
        return 0.3f * r + 0.59f * g + 0.11f * b;
    }

    private static float lum( float[] c ) {
        return luminosity( c[0], c[1], c[2] );
    }

    private static float sat( float[] c ) {
        return Math.max( c[0], Math.max( c[1], c[2] ) ) - Math.min( c[0], Math.min( c[1], c[2] ) );
    }

    /**
     * SetLum and ClipColor of ISO 32000-1, 11.3.5.3.
     */
    private static void setLum( float[] c, float l, float[] out ) {
        float d = l - lum( c );
        float r = c[0] + d;
        float g = c[1] + d;
        float b = c[2] + d;
        float lum = luminosity( r, g, b );
        float n = Math.min( r, Math.min( g, b ) );
        float x = Math.max( r, Math.max( g, b ) );
        if( n < 0f ) {
            r = lum + ( r - lum ) * lum / ( lum - n );
            g = lum + ( g - lum ) * lum / ( lum - n );
            b = lum + ( b - lum ) * lum / ( lum - n );
        }
        if( x > 1f ) {
            r = lum + ( r - lum ) * ( 1f - lum ) / ( x - lum );
            g = lum + ( g - lum ) * ( 1f - lum ) / ( x - lum );
            b = lum + ( b - lum ) * ( 1f - lum ) / ( x - lum );
        }
        out[0] = r;
        out[1] = g;
        out[2] = b;
    }

    /**
     * SetSat of ISO 32000-1, 11.3.5.3: the colour with the given saturation, its components keeping their order.
     */
    private static float[] setSat( float[] c, float s ) {
        int max = c[0] >= c[1] ? ( c[0] >= c[2] ? 0 : 2 ) : ( c[1] >= c[2] ? 1 : 2 );
        int min = c[0] < c[1] ? ( c[0] < c[2] ? 0 : 2 ) : ( c[1] < c[2] ? 1 : 2 );
        int mid = 3 - max - min;
        float[] out = new float[3];
        if( c[max] > c[min] ) {
            out[mid] = ( c[mid] - c[min] ) * s / ( c[max] - c[min] );
            out[max] = s;
        }
        return out;
    }

    private static void toFloats( int argb, float[] rgb ) {
        rgb[0] = ( ( argb >> 16 ) & 0xFF ) / 255f;
        rgb[1] = ( ( argb >> 8 ) & 0xFF ) / 255f;
        rgb[2] = ( argb & 0xFF ) / 255f;
    }

    private static int clamp255( float c ) {
        return Math.max( 0, Math.min( 255, Math.round( c * 255f ) ) );
    }

    /**
     * Reads a row as unpremultiplied ARGB, directly for the default ARGB model, else pixel by pixel via the model.
     */
    private static void readRow( Raster raster, ColorModel model, int y, int[] argb ) {
        int rx = raster.getMinX();
        int ry = raster.getMinY() + y;
        if( model.equals( ColorModel.getRGBdefault() ) ) {
            raster.getDataElements( rx, ry, argb.length, 1, argb );
            return;
        }
        Object pixel = null;
        for( int x = 0; x < argb.length; x++ ) {
            pixel = raster.getDataElements( rx + x, ry, pixel );
            argb[x] = model.getRGB( pixel );
        }
    }

    /**
     * Writes a row of unpremultiplied ARGB into a raster of the given model.
     */
    private static void writeRow( WritableRaster raster, ColorModel model, int y, int[] argb ) {
        int rx = raster.getMinX();
        int ry = raster.getMinY() + y;
        if( model.equals( ColorModel.getRGBdefault() ) ) {
            raster.setDataElements( rx, ry, argb.length, 1, argb );
            return;
        }
        Object pixel = null;
        for( int x = 0; x < argb.length; x++ ) {
            pixel = model.getDataElements( argb[x], pixel );
            raster.setDataElements( rx + x, ry, pixel );
        }
    }
}
