package com.inet.pdfview.font.ttf.glyph;

import com.inet.pdfview.font.ttf.table.GlyfTable;

import java.awt.geom.GeneralPath;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A glyph of the 'glyf' table: the number of contours and the bounding box, followed either by the contours of a
 * simple glyph (quadratic outlines of on-curve and off-curve points) or by the components of a composite glyph (other
 * glyphs, each placed by an offset or by matching points, and transformed). A glyph read from a font keeps its bytes
 * and writes them back unchanged; subclasses build new glyphs.
 */
public class Glyf {

    private static final int ARG_1_AND_2_ARE_WORDS = 0x0001;

    private static final int ARGS_ARE_XY_VALUES = 0x0002;

    private static final int WE_HAVE_A_SCALE = 0x0008;

    private static final int MORE_COMPONENTS = 0x0020;

    private static final int WE_HAVE_AN_X_AND_Y_SCALE = 0x0040;

    private static final int WE_HAVE_A_TWO_BY_TWO = 0x0080;

    private static final int SCALED_COMPONENT_OFFSET = 0x0800;

    private static final int UNSCALED_COMPONENT_OFFSET = 0x1000;

    /** the deepest nesting of composite glyphs that is followed */
    private static final int MAX_DEPTH = 16;

    private short numContours;

    private short minX;

    private short minY;

    private short maxX;

    private short maxY;

    /** the bytes of a glyph that was read */
    private byte[] data;

    /** simple glyph: the index of the last point of each contour */
    private int[] endPoints = new int[0];

    /** simple glyph: the points as x, y and 1 for on-curve / 0 for off-curve */
    private int[][] points = new int[0][];

    /** composite glyph: the components */
    private final List<Component> components = new ArrayList<>();

    /**
     * Create an empty glyph, for subclasses that build a glyph.
     */
    public Glyf() {
    }

    /**
     * Read a glyph.
     * @param data the bytes of the glyph in the 'glyf' table
     */
    public Glyf( byte[] data ) {
        this.data = data;
        ByteBuffer buf = ByteBuffer.wrap( data );
        numContours = buf.getShort();
        minX = buf.getShort();
        minY = buf.getShort();
        maxX = buf.getShort();
        maxY = buf.getShort();
        // A negative contour count marks a composite glyph.
        if( numContours >= 0 ) {
            readSimple( buf );
        } else {
            int flags;
            do {
                Component component = new Component();
                flags = buf.getChar();
                component.flags = flags;
                component.glyphId = buf.getChar();
                boolean words = (flags & ARG_1_AND_2_ARE_WORDS) != 0;
                boolean signed = (flags & ARGS_ARE_XY_VALUES) != 0;
                // Arguments are words or bytes. They are signed offsets when ARGS_ARE_XY_VALUES is
                // set, and unsigned point indices otherwise.
                component.arg1 = words ? (signed ? buf.getShort() : buf.getChar()) : (signed ? buf.get() : buf.get() & 0xFF);
                component.arg2 = words ? (signed ? buf.getShort() : buf.getChar()) : (signed ? buf.get() : buf.get() & 0xFF);
                if( (flags & WE_HAVE_A_SCALE) != 0 ) {
                    // F2Dot14 values: 0x4000 / 16384 = 1.0 and 0xC000 (-16384) / 16384 = -1.0.
                    component.a = component.d = buf.getShort() / 16384.0;
                } else if( (flags & WE_HAVE_AN_X_AND_Y_SCALE) != 0 ) {
                    component.a = buf.getShort() / 16384.0;
                    component.d = buf.getShort() / 16384.0;
                } else if( (flags & WE_HAVE_A_TWO_BY_TWO) != 0 ) {
                    component.a = buf.getShort() / 16384.0;
                    component.b = buf.getShort() / 16384.0;
                    component.c = buf.getShort() / 16384.0;
                    component.d = buf.getShort() / 16384.0;
                }
                components.add( component );
            } while( (flags & MORE_COMPONENTS) != 0 );
        }
    }

    /**
     * Read the contours of a simple glyph: end points, instructions (skipped), flags and the coordinates as deltas.
     * @param buf the glyph data after the header
     */
    private void readSimple( ByteBuffer buf ) {
        endPoints = new int[numContours];
        for( int i = 0; i < numContours; i++ ) {
            endPoints[i] = buf.getChar();
        }
        // The point count is the last end point + 1. Zero contours give no points.
        points = new int[numContours == 0 ? 0 : endPoints[numContours - 1] + 1][3];
        int instructions = buf.getChar();
        // The hinting instructions are skipped, not kept.
        buf.position( buf.position() + instructions );
        byte[] flags = new byte[points.length];
        for( int i = 0; i < flags.length; i++ ) {
            flags[i] = buf.get();
            if( (flags[i] & 0x08) != 0 ) { // repeated
                // With flag 0x08 the next byte tells how many more points reuse the flag. Copies
                // never run past the last point.
                for( int repeat = buf.get() & 0xFF; repeat > 0 && i + 1 < flags.length; repeat-- ) {
                    flags[i + 1] = flags[i++];
                }
            }
        }
        // Shifting by the axis turns the y bits 0x04 and 0x20 into 0x02 and 0x10, so one test
        // serves both axes.
        for( int axis = 0; axis < 2; axis++ ) { // x: short flag 0x02, same/positive flag 0x10; y: 0x04, 0x20
            int value = 0;
            for( int i = 0; i < points.length; i++ ) {
                int flag = flags[i] >> axis;
                if( (flag & 0x02) != 0 ) {
                    int delta = buf.get() & 0xFF;
                    // A short delta is one unsigned byte, and 0x10 gives its sign.
                    value += (flag & 0x10) != 0 ? delta : -delta;
                } else if( (flag & 0x10) == 0 ) {
                    value += buf.getShort();
                }
                // The deltas are summed into absolute coordinates. Example: deltas 10 and -3 give
                // 10 and 7.
                points[i][axis] = value;
                points[i][2] = flags[i] & 1;
            }
        }
    }

    /**
     * Get the number of contours.
     * @return the number of contours of a simple glyph, negative for a composite glyph
     */
    public short getNumContours() {
        return numContours;
    }

    /**
     * Get the minimum x of the bounding box.
     * @return the value in font units
     */
    public short getMinX() {
        return minX;
    }

    /**
     * Set the minimum x of the bounding box.
     * @param minX the value in font units
     */
    public void setMinX( short minX ) {
        this.minX = minX;
    }

    /**
     * Get the minimum y of the bounding box.
     * @return the value in font units
     */
    public short getMinY() {
        return minY;
    }

    /**
     * Set the minimum y of the bounding box.
     * @param minY the value in font units
     */
    public void setMinY( short minY ) {
        this.minY = minY;
    }

    /**
     * Get the maximum x of the bounding box.
     * @return the value in font units
     */
    public short getMaxX() {
        return maxX;
    }

    /**
     * Set the maximum x of the bounding box.
     * @param maxX the value in font units
     */
    public void setMaxX( short maxX ) {
        this.maxX = maxX;
    }

    /**
     * Get the maximum y of the bounding box.
     * @return the value in font units
     */
    public short getMaxY() {
        return maxY;
    }

    /**
     * Set the maximum y of the bounding box.
     * @param maxY the value in font units
     */
    public void setMaxY( short maxY ) {
        this.maxY = maxY;
    }

    /**
     * Get the length of the glyph data; for a built glyph the length of the header that this class writes.
     * @return the length in bytes
     */
    public short getLength() {
        // A built glyph writes just the 10-byte header here: the contour count and four bounding
        // box values.
        return (short)(data != null ? data.length : 10);
    }

    /**
     * Write the glyph. A built glyph gets the header here; subclasses write the rest into the same buffer.
     * @return a buffer of {@link #getLength()} bytes, written up to the current position
     */
    public ByteBuffer toByteBuffer() {
        if( data != null ) {
            // The position is set to the end, so a caller sees a read glyph as fully written, just
            // like a built one.
            return ByteBuffer.wrap( data ).position( data.length );
        }
        ByteBuffer buf = ByteBuffer.allocate( getLength() );
        buf.putShort( getNumContours() ).putShort( minX ).putShort( minY ).putShort( maxX ).putShort( maxY );
        return buf;
    }

    /**
     * Get the outline of a glyph that was read, with the components of a composite glyph.
     * @param glyphs the glyphs of the font, for the components
     * @return the outline in font units, y upwards
     */
    public GeneralPath getOutline( GlyfTable glyphs ) {
        List<int[]> contours = new ArrayList<>();
        List<double[]> allPoints = new ArrayList<>();
        addPoints( glyphs, 0, allPoints, contours );
        GeneralPath path = new GeneralPath();
        for( int[] contour : contours ) {
            // contour[0] is inclusive and contour[1] exclusive, which matches subList.
            addContour( path, allPoints.subList( contour[0], contour[1] ) );
        }
        return path;
    }

    /**
     * Add the points of this glyph (with the components resolved) to a list.
     * @param glyphs the glyphs of the font
     * @param depth the nesting depth of this glyph
     * @param target receives the points as x, y, on-curve (1 or 0)
     * @param contours receives start (inclusive) and end (exclusive) of each contour in the points
     */
    private void addPoints( GlyfTable glyphs, int depth, List<double[]> target, List<int[]> contours ) {
        int start = target.size();
        for( int[] point : points ) {
            target.add( new double[] { point[0], point[1], point[2] } );
        }
        for( int i = 0; i < endPoints.length; i++ ) {
            // Contour i runs from the point after the previous end point to its own end point.
            // Adding start keeps indices right when this glyph is itself a component.
            contours.add( new int[] { start + (i == 0 ? 0 : endPoints[i - 1] + 1), start + endPoints[i] + 1 } );
        }
        for( Component component : components ) {
            Glyf glyph = glyphs.getGlyph( component.glyphId );
            // The depth limit stops a glyph that refers to itself, directly or through others,
            // from recursing without end. An unknown glyph id is skipped.
            if( glyph == null || depth >= MAX_DEPTH ) {
                continue;
            }
            List<double[]> componentPoints = new ArrayList<>();
            List<int[]> componentContours = new ArrayList<>();
            glyph.addPoints( glyphs, depth + 1, componentPoints, componentContours );
            for( double[] p : componentPoints ) {
                double x = p[0];
                // x' = a*x + c*y and y' = b*x + d*y. The defaults a = d = 1 leave the points
                // unchanged.
                p[0] = component.a * x + component.c * p[1];
                p[1] = component.b * x + component.d * p[1];
            }
            double dx;
            double dy;
            if( (component.flags & ARGS_ARE_XY_VALUES) != 0 ) {
                // The offset is transformed only if SCALED_COMPONENT_OFFSET is set without
                // UNSCALED_COMPONENT_OFFSET.
                boolean scaled = (component.flags & (SCALED_COMPONENT_OFFSET | UNSCALED_COMPONENT_OFFSET)) == SCALED_COMPONENT_OFFSET;
                dx = scaled ? component.a * component.arg1 + component.c * component.arg2 : component.arg1;
                dy = scaled ? component.b * component.arg1 + component.d * component.arg2 : component.arg2;
            } else if( start + component.arg1 < target.size() && component.arg2 < componentPoints.size() ) {
                // a point of the glyph so far and a point of the component must meet
                dx = target.get( start + component.arg1 )[0] - componentPoints.get( component.arg2 )[0];
                dy = target.get( start + component.arg1 )[1] - componentPoints.get( component.arg2 )[1];
            } else {
                // A point index outside either glyph drops this component from the outline.
                continue;
            }
            // The component's contour indices are shifted to where its points land in target.
            int offset = target.size();
            for( double[] p : componentPoints ) {
                target.add( new double[] { p[0] + dx, p[1] + dy, p[2] } );
            }
            for( int[] contour : componentContours ) {
                contours.add( new int[] { contour[0] + offset, contour[1] + offset } );
            }
        }
    }

    /**
     * Add a closed contour of quadratic curves: two off-curve points in a row have an implied on-curve point between them.
     * @param path the path
     * @param contour the points of the contour as x, y, on-curve
     */
    private static void addContour( GeneralPath path, List<double[]> contour ) {
        if( contour.isEmpty() ) {
            return;
        }
        double[] first = contour.get( 0 );
        double[] last = contour.get( contour.size() - 1 );
        double[] start;
        int from = 0;
        int to = contour.size();
        // The start is an on-curve first point. Failing that, it is the last point if on-curve,
        // which is then left out of the loop. If both are off-curve, the implied midpoint of the
        // two is used.
        if( first[2] != 0 ) {
            start = first;
            from = 1;
        } else if( last[2] != 0 ) {
            start = last;
            to--;
        } else {
            start = new double[] { (first[0] + last[0]) / 2, (first[1] + last[1]) / 2, 1 };
        }
        path.moveTo( start[0], start[1] );
        double[] control = null;
        for( double[] p : contour.subList( from, to ) ) {
            if( p[2] != 0 ) {
                if( control == null ) {
                    path.lineTo( p[0], p[1] );
                } else {
                    path.quadTo( control[0], control[1], p[0], p[1] );
                }
                control = null;
            } else {
                if( control != null ) {
                    // Two off-curve points in a row: the curve ends at their midpoint, the implied
                    // on-curve point.
                    path.quadTo( control[0], control[1], (control[0] + p[0]) / 2, (control[1] + p[1]) / 2 );
                }
                control = p;
            }
        }
        if( control != null ) {
            // A trailing off-curve point closes back to the start with a curve.
            path.quadTo( control[0], control[1], start[0], start[1] );
        }
        path.closePath();
    }

    /**
     * A component of a composite glyph: the glyph, its transformation and the arguments of its placement.
     */
    private static class Component {

        private int flags;

        private int glyphId;

        private int arg1;

        private int arg2;

        private double a = 1;

        private double b;

        private double c;

        private double d = 1;
    }

    @Override
    public String toString() {
        return "Glyf{ contours=" + getNumContours() + ", bbox=" + minX + "," + minY + "," + maxX + "," + maxY + " }";
    }
}
