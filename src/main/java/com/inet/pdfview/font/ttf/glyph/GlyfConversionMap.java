/*
 * Builds TrueType-style simple glyphs from Java2D outlines, one per character, while gathering
 * font-wide metrics. Each add call walks a GeneralPath and converts its coordinates to
 * 4096-units-per-em shorts. It turns cubic segments into chains of quadratic ones and folds the
 * segments into a running hash. The shared fields collect the on-curve bounding box, the widest
 * advance and the largest contour and point counts across all calls. ensureMissingCharExists
 * belongs after the adds, because it sizes its fallback glyph from the collected advance width.
 */
package com.inet.pdfview.font.ttf.glyph;

import com.inet.pdfview.PDFParser;
import com.inet.pdfview.font.util.CubicBezierCurve;
import com.inet.pdfview.font.util.QuadraticBezierCurve;

import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Maps unicode characters to glyphs converted from paths.
 */
public class GlyfConversionMap {

    /**
     * Tolerance handed to the cubic-to-quadratic approximation in add.
     */
    private static final double CUBIC_TO_QUADRATIC_BEZIER_APX_MAX_ERROR = 0.0000001d;

    /**
     * A TreeMap keeps entries in ascending character order, so entrySet and toString list '\0'
     * first.
     */
    private Map<Character, GlyfSimpleDyn> glyphMap = new TreeMap<>();

    private int hashCode;
    
    /**
     * These start inverted so the first on-curve point sets both ends of the box; addPoint updates
     * them from on-curve points only, never from control points.
     */
    private int minX = Integer.MAX_VALUE;
    private int minY = Integer.MAX_VALUE;
    private int maxX = Integer.MIN_VALUE;
    private int maxY = Integer.MIN_VALUE;
    private double maxAdvanceWidth = 0.0d;
    /**
     * Both counts start at 1, so they never report less than one, even before any glyph is added.
     */
    private int maxContourNum = 1;
    private int maxPointNum = 1;

    // units per em
    private int unitsPerEm = 4096;
    /**
     * The last point passed to addPoint, in unscaled path units; the cubic case uses it as the
     * curve's start point.
     */
    private double xPrev;
    private double yPrev;
    
    /**
     * Cleared once any added path yields a contour; ensureMissingCharExists checks it.
     */
    private boolean onlyEmptyGlyphs = true;
    
    public void add(char unicode, GeneralPath path, double advanceWidth) {
        PathIterator pathIterator = path.getPathIterator(null);
        
        if (advanceWidth > maxAdvanceWidth) {
            maxAdvanceWidth = advanceWidth;
        }
        // Every call mixes the char into the hash, even when a glyph for it already exists and the
        // new one is not stored below.
        hashCode = hashCode*31 + unicode;
        
        GlyfSimpleDyn glyph = new GlyfSimpleDyn(advanceWidth);
        double[] coords = new double[6];
        while(!pathIterator.isDone()) {
            int cmd = pathIterator.currentSegment(coords);
            // convert to hash (7.3993... to 73993) 
            hashCode = hashCode*31 + cmd;
            // Only the first coordinate pair of each segment feeds the hash, and the cast
            // truncates, e.g. 0.12345 becomes 1234.
            hashCode = hashCode*31 + (int)(10000 * coords[0]);
            hashCode = hashCode*31 + (int)(10000 * coords[1]);
            switch (cmd) {
              case PathIterator.SEG_MOVETO:
                glyph.addContour();
                addPoint(glyph, coords[0], coords[1], true);
                break;
              case PathIterator.SEG_LINETO:
                addPoint(glyph, coords[0], coords[1], true);
                break;
              case PathIterator.SEG_QUADTO:
                // A quadratic segment stores its control point off-curve and its end point
                // on-curve, as in TrueType outlines.
                addPoint(glyph, coords[0], coords[1], false);
                addPoint(glyph, coords[2], coords[3], true);
                break;
              case PathIterator.SEG_CUBICTO:
                // PathIterator reports only the control and end points, so the start comes from
                // xPrev/yPrev, the end of the previous segment.
                CubicBezierCurve curve = new CubicBezierCurve(xPrev, yPrev,
                        coords[0], coords[1], coords[2], coords[3],
                        coords[4], coords[5]);
                List<QuadraticBezierCurve> subCurves = curve
                        .toListOfQuadraticApproximation(CUBIC_TO_QUADRATIC_BEZIER_APX_MAX_ERROR);

                for (QuadraticBezierCurve subCurve : subCurves) {
                    double[] x = subCurve.getX();
                    double[] y = subCurve.getY();
                    // Each quadratic piece starts where the previous one ended, so only its
                    // control point (off-curve) and its end point (on-curve) are stored.
                    addPoint(glyph, x[1], y[1], false);
                    addPoint(glyph, x[2], y[2], true);
                  }
                
                break;
              // No point is added, because a TrueType contour closes back to its first point on
              // its own.
              case PathIterator.SEG_CLOSE:
                // nothing
                break;
              default:
                PDFParser.LOGGER.error("Unsupported path command " +cmd);
            }
            pathIterator.next();
        }
        // Ensure at least one contour exists
        // (we may have to set the last coords as initialization instead...)
        if (glyph.getNumContours() == 0) {
            // A path with no MOVETO, such as a blank character, becomes one contour holding a
            // single origin point and leaves onlyEmptyGlyphs unchanged.
            glyph.addContour();
            addPoint(glyph, 0, 0, true);
        } else {
            onlyEmptyGlyphs = false;
        }
        
        // Only the first glyph for a character is kept; a repeat has already widened
        // maxAdvanceWidth and the bounding box. The maxima are read after done(), which may have
        // dropped a closing duplicate point.
        if (!glyphMap.containsKey(unicode)) {
            glyph.done();
            if (glyph.getNumContours() > maxContourNum) {
                maxContourNum = glyph.getNumContours();
            }
            if (glyph.getNumPoints() > maxPointNum) {
                maxPointNum = glyph.getNumPoints();
            }
            glyphMap.put(unicode, glyph);
        }
    }
    
    /**
     * Converts to font units, stores the point, and keeps the unscaled coordinates as the start of
     * a following cubic segment.
     */
    private void addPoint(GlyfSimpleDyn glyph, double x, double y, boolean onCurve) {
        short xu = toUnits(x);
        short yu = toUnits(y);
        
        glyph.addPoint(xu, yu, onCurve);
        // update bounding box
        if (onCurve) {
            if (xu < minX) {
                minX = xu;
            }
            if (xu > maxX) {
                maxX = xu;
            }
            if (yu < minY) {
                minY = yu;
            }
            if (yu > maxY) {
                maxY = yu;
            }
        }
        xPrev = x;
        yPrev = y;
    }
    
    public int getHashCode() {
        return hashCode;
    }
    /**
     * If the missing char (\0) is not in the map, add an empty glyph for it
     */
    public boolean ensureMissingCharExists() {
        
        // If '\0' is missing, it gets a one-point glyph whose advance is a quarter of the widest,
        // e.g. 0.8 gives 0.2.
        if (glyphMap.get('\0') == null) {
            double advanceWidth = 0.25*maxAdvanceWidth;
            GlyfSimpleDyn glyph = new GlyfSimpleDyn(advanceWidth);
            glyph.addContour();
            addPoint(glyph, 0, 0, true);
            

            glyphMap.put('\0', glyph);
            return true;
        } else if (onlyEmptyGlyphs) {
            // only empty glyphs: build a filled square for the first free char
            for (char i = 0; i < 256; i++) {
                // '\0' exists but every glyph is empty: the lowest free code below 256 gets a unit
                // square, 4096 by 4096 units after scaling, with advance 1.
                Character chr = i;
                if (!glyphMap.containsKey(chr)) {
                    GlyfSimpleDyn glyph = new GlyfSimpleDyn(1d);
                    glyph.addContour();
                    addPoint(glyph, 0, 0, true);
                    addPoint(glyph, 1, 0, true);
                    addPoint(glyph, 1, 1, true);
                    addPoint(glyph, 0, 1, true);
                    maxPointNum = Math.max(maxPointNum, glyph.getNumPoints());
                    glyphMap.put(chr, glyph);
                    return true;
                }
            }
        }
        // False when nothing was added, including when codes 0 to 255 are all taken.
        return false;
    }
    
    public Set<Map.Entry<Character,GlyfSimpleDyn>> entrySet() {
        return glyphMap.entrySet();
    }
    
    /**
     * @return X max, force empty glyph to have a size 
     */
    public int getXMax() {
        // A zero-width box is widened by one unit; e.g. only origin points give minX = maxX = 0
        // and an XMax of 1.
        return (maxX == minX) ? (maxX + 1) : maxX;
    }
    
    /**
     * @return Y max, force empty glyph to have a size
     */
    public int getYMax() {
        return (maxY == minY) ? (maxY + 1) : maxY;
    }
    
    /**
     * @return X min
     */
    public int getXMin() {
        return minX;
    }
    
    /**
     * @return Y min
     */
    public int getYMin() {
        return minY;
    }

    public double getMaxAdvanceWidth() {
        return maxAdvanceWidth;
    }

    public int getMaxContourNum() {
        return maxContourNum;
    }

    public int getMaxPointNum() {
        return maxPointNum;
    }
    
    public int size() {
        return glyphMap.size();
    }
    
    /**
     * Scales by unitsPerEm and clamps to the short range before narrowing; e.g. 0.5 gives 2048,
     * and 10 gives 40960, which is clamped to 32767.
     */
    private short toUnits(double v) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, (v)*unitsPerEm));
    }
    
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<Character, GlyfSimpleDyn> e : entrySet()) {
            b.append("Char '"+e.getKey()+"' ("+(int)e.getKey()+") = "+e.getValue()+"\n");
        }
        return b.toString();
    }
}
