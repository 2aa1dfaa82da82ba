// Stand-in for the i-net report engine's picture decoder base (com.inet.report.encode.Decoder2).
package com.inet.report.encode;

import com.inet.report.PictureProperties;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Point2D;

/**
 * Base of a decoder that draws a document or image into a picture element of a report. All sizes are in twips.
 * {@link DecoderFactory#createDecoder} hands the decoder its data.
 */
public abstract class Decoder2 {

    /** The bytes that hold the document. */
    protected byte[] buffer;

    /** Where the document starts in {@link #buffer}. */
    protected int offset;

    /** The number of bytes of the document. */
    protected int length;

    /**
     * @return the natural width of the content in twips
     */
    public abstract int getWidth();

    /**
     * @return the natural height of the content in twips
     */
    public abstract int getHeight();

    /**
     * Draws the next part (page) of the content.
     * @param g the graphics, its origin at the picture's top left corner
     * @param picture the picture element
     * @param maxWidth the width available in twips, &lt;= 0 for no limit
     * @param maxHeight the height available in twips, &lt;= 0 for no limit
     * @return the size used in twips
     */
    public abstract Point draw( Graphics2D g, PictureProperties picture, int maxWidth, int maxHeight );

    /**
     * @return true if all the content has been drawn
     */
    public abstract boolean isFinished();

    /**
     * Starts drawing again at the first part.
     */
    public abstract void reset();

    /**
     * @return true if the content has more than one part (page)
     */
    public boolean isMultiPage() {
        return false;
    }

    /**
     * Returns the scaling that brings the content to the picture's size, per axis.
     * @param picture the picture element; a size &lt;= 0 keeps the content's size
     * @param width the content's width in twips
     * @param height the content's height in twips
     * @return the scaling in x and y
     */
    protected Point2D.Double getScaling( PictureProperties picture, int width, int height ) {
        return new Point2D.Double( scale( picture.getWidth(), width ), scale( picture.getHeight(), height ) );
    }

    private static double scale( int pictureSize, int contentSize ) {
        if( pictureSize <= 0 || contentSize <= 0 ) {
            return 1;
        }
        return pictureSize / (double)contentSize;
    }

    /**
     * @param picture the picture element
     * @param scaledWidth the width of the scaled content in twips
     * @param maxWidth the width available in twips, &lt;= 0 for no limit
     * @return the width that drawing uses
     */
    protected int getUsedWidth( PictureProperties picture, int scaledWidth, int maxWidth ) {
        return maxWidth > 0 ? Math.min( scaledWidth, maxWidth ) : scaledWidth;
    }

    /**
     * @param picture the picture element
     * @param scaledHeight the height of the scaled content in twips
     * @param maxHeight the height available in twips, &lt;= 0 for no limit
     * @return the height that drawing uses
     */
    protected int getUsedHeight( PictureProperties picture, int scaledHeight, int maxHeight ) {
        return maxHeight > 0 ? Math.min( scaledHeight, maxHeight ) : scaledHeight;
    }

    /**
     * Returns where to draw the content so that it is centred in the picture's box.
     * @param picture the picture element; a size &lt;= 0 means the box is as large as the content
     * @param width the width of the scaled content in twips
     * @param height the height of the scaled content in twips
     * @param maxWidth the width available in twips, &lt;= 0 for no limit
     * @param maxHeight the height available in twips, &lt;= 0 for no limit
     * @return the top left corner in twips, never negative
     */
    protected Point getDrawPosition( PictureProperties picture, int width, int height, int maxWidth, int maxHeight ) {
        return new Point( centre( picture.getWidth(), width, maxWidth ), centre( picture.getHeight(), height, maxHeight ) );
    }

    private static int centre( int boxSize, int size, int maxSize ) {
        int box = boxSize > 0 ? boxSize : size;
        if( maxSize > 0 ) {
            box = Math.min( box, maxSize );
        }
        return Math.max( 0, ( box - size ) / 2 );
    }
}
