/*
 * Holds one simple glyph as a growable point list split into contours, and writes it in the
 * TrueType simple-glyph layout. Callers open a contour with addContour and then add its points;
 * contourOffsets records where each contour begins. done trims a duplicated closing point, and
 * getLength must count exactly what toByteBuffer writes after the superclass part.
 */
package com.inet.pdfview.font.ttf.glyph;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GlyfSimpleDyn extends Glyf {

    public static class TTFPoint {
        
        private int x;
        private int y;

        private boolean onCurve;
        
        public TTFPoint(int x, int y, boolean onCurve) {
            this.x = x;
            this.y = y;
            this.onCurve = onCurve;
        }
        /**
         * @return the x
         */
        public int getX() {
            return x;
        }
        /**
         * @return the y
         */
        public int getY() {
            return y;
        }
        /**
         * @return the onCurve
         */
        public boolean isOnCurve() {
            return onCurve;
        }
        
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof TTFPoint)) {
                return false;
            }
            TTFPoint other = (TTFPoint) obj;
            return other.x == x && other.y == y && other.onCurve==onCurve;
        }
        
        @Override
        public String toString() {
            return "("+x+", "+y+(onCurve?"":", noc")+")";
        }
    }
    
    private final double advanceWidth;
    private List<TTFPoint> points = new ArrayList<>();
    private List<Integer> contourOffsets = new ArrayList<>();
    
    /**
     * Bounds start inverted so the first addPoint sets both min and max.
     */
    public GlyfSimpleDyn(double advanceWidth) {
        this.advanceWidth = advanceWidth;
        // Set max values to minimum values
        setMaxX(Short.MIN_VALUE);
        setMaxY(Short.MIN_VALUE);
        // Set min values to maximum values
        setMinX(Short.MAX_VALUE);
        setMinY(Short.MAX_VALUE);
    }
    
    public void addContour() {
        // Records the index the next point will take, which is where the new contour begins.
        contourOffsets.add(points.size());
    }
    

    public void addPoint(int x, int y, boolean onCurve) {
        points.add(new TTFPoint(x,y, onCurve));
        // update bounding box
        if (x < getMinX()) {
            setMinX((short)x);
        }
        if (x > getMaxX()) {
            setMaxX((short)x);
        }
        if (y < getMinY()) {
            setMinY((short)y);
        }
        if (y > getMaxY()) {
            setMaxY((short)y);
        }        
    }
    
    /**
     * @return the advanceWidth
     */
    public double getAdvanceWidth() {
        return advanceWidth;
    }
    
    public int getNumPoints() {
        return points.size();
    }
    
	@Override
	public short getNumContours() {
		return (short) contourOffsets.size();
	}
	
	@Override
	public ByteBuffer toByteBuffer() {
		ByteBuffer buf = super.toByteBuffer();
		
		// end points of the contours
        int n = contourOffsets.size();
        // Contour i-1 ends just before contour i starts, and the last contour ends at the final
        // point; e.g. offsets [0, 5] with 8 points write 4 and 7.
        for (int i = 1; i < n; i++) { 
            buf.putShort((short) (contourOffsets.get(i)-1));
        }
        buf.putShort((short) (points.size()-1));
        buf.putShort((short) 0); // no instructions
        
        for (TTFPoint p : points) {
            // One flag byte per point, with bit 0 marking on-curve and no short-vector or repeat
            // bits, so every coordinate below is a full 2-byte value.
            buf.put((byte) (p.onCurve ? 1 : 0));
        }
        
        int lx = 0;
        for (TTFPoint p : points) {
            // Coordinates are deltas from the previous point, starting from 0; e.g. x values 100,
            // 150 and 120 write 100, 50 and -30.
            buf.putShort((short) (p.x - lx));
            lx = p.x;
        }
        
        int ly = 0;
        for (TTFPoint p : points) {
            buf.putShort((short)(p.y - ly));
            ly = p.y;
        }
        
        // Holds only if the superclass buffer has exactly the room that getLength counts.
        assert buf.remaining() == 0;
        return buf;
	}
	
	@Override
	public short getLength() {
	    short length = super.getLength();
	    // the instruction length
	    length += 2;                        
	    length += 2 * getNumContours(); 	// the end points of the contours	
	    // Five bytes per point, one flag plus 2-byte x and y deltas, matching toByteBuffer.
	    length += 5 * getNumPoints();		// flag, x and y coordinates for the points 
	    return length;
	}
	
	@Override
	public String toString() {
		return super.toString() + " advance:"+advanceWidth+"\n\t\tPoints: " + Arrays.toString(points.toArray());
	}

    /**
     * Complete the glyph
     */
    public void done() {
        // With zero or one point there is nothing to trim.
        if (points.size() <= 1) {
            return;
        }
        // Drop the last point if it repeats the first one of its contour
        int start = contourOffsets.get(contourOffsets.size()-1);
        // Only the last contour is checked, and a contour's only point is never removed; e.g.
        // (0,0), (4096,0), (0,0) keeps two points.
        if (points.size()-1 > start && points.get(start).equals(points.get(points.size()-1))) {
            points.remove(points.size()-1);
        }
    }    
}
