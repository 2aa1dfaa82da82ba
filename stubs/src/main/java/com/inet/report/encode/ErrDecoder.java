// Stand-in for the i-net report engine's error decoder (com.inet.report.encode.ErrDecoder): shows a message
// where a picture could not be decoded.
package com.inet.report.encode;

import com.inet.report.PictureProperties;
import com.inet.report.util.UnitUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.text.AttributedString;
import java.util.Map;

/**
 * A decoder that draws an error message instead of the picture: red text on white in a light grey frame.
 */
public class ErrDecoder extends Decoder2 {

    private static final int DEFAULT_WIDTH = 2880; // 2 inch in twips

    private static final int DEFAULT_HEIGHT = 1440; // 1 inch in twips

    private static final int MARGIN = 4; // pixels

    private static final Font FONT = new Font( Font.SANS_SERIF, Font.PLAIN, 12 );

    private final String message;

    private boolean finished;

    /**
     * @param message the message to show, null for none
     */
    public ErrDecoder( String message ) {
        this.message = message != null ? message : "";
    }

    /**
     * Draws the message into a new image.
     * @param width the width in pixels
     * @param height the height in pixels
     * @return the image
     */
    public Image getImage( int width, int height ) {
        int w = Math.max( 1, width );
        int h = Math.max( 1, height );
        BufferedImage image = new BufferedImage( w, h, BufferedImage.TYPE_INT_RGB );
        Graphics2D g = image.createGraphics();
        try {
            g.setColor( Color.WHITE );
            g.fillRect( 0, 0, w, h );
            g.setColor( Color.LIGHT_GRAY );
            g.drawRect( 0, 0, w - 1, h - 1 );
            drawMessage( g, w, h );
        } finally {
            g.dispose();
        }
        return image;
    }

    /**
     * Draws the message, wrapped to the width, from the top left corner down.
     */
    private void drawMessage( Graphics2D g, int width, int height ) {
        float wrapWidth = width - 2 * MARGIN;
        if( wrapWidth <= 0 ) {
            return;
        }
        g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
        g.setColor( Color.RED );
        float y = MARGIN;
        for( String paragraph : message.split( "\r?\n" ) ) {
            if( paragraph.isEmpty() ) {
                y += g.getFontMetrics( FONT ).getHeight();
                continue;
            }
            AttributedString text = new AttributedString( paragraph, Map.of( TextAttribute.FONT, FONT ) );
            LineBreakMeasurer measurer = new LineBreakMeasurer( text.getIterator(), g.getFontRenderContext() );
            while( measurer.getPosition() < paragraph.length() ) {
                if( y >= height ) {
                    return;
                }
                TextLayout line = measurer.nextLayout( wrapWidth );
                y += line.getAscent();
                line.draw( g, MARGIN, y );
                y += line.getDescent() + line.getLeading();
            }
        }
    }

    /**
     * @return the width of the message box in twips
     */
    @Override
    public int getWidth() {
        return DEFAULT_WIDTH;
    }

    /**
     * @return the height of the message box in twips
     */
    @Override
    public int getHeight() {
        return DEFAULT_HEIGHT;
    }

    /**
     * Draws the message in the picture's size, or the default size if the picture has none, within the maximum.
     */
    @Override
    public Point draw( Graphics2D g, PictureProperties picture, int maxWidth, int maxHeight ) {
        int width = getUsedWidth( picture, picture.getWidth() > 0 ? picture.getWidth() : getWidth(), maxWidth );
        int height = getUsedHeight( picture, picture.getHeight() > 0 ? picture.getHeight() : getHeight(), maxHeight );
        g.drawImage( getImage( (int)UnitUtils.twipsToPixels( width ), (int)UnitUtils.twipsToPixels( height ) ), 0, 0, null );
        finished = true;
        return new Point( width, height );
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    @Override
    public void reset() {
        finished = false;
    }
}
