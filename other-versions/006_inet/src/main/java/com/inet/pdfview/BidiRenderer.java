package com.inet.pdfview;

import com.inet.shared.bidi.BidiString;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.TextLayout;

import javax.annotation.Nonnull;

/**
 * Helper class to render Strings that contain content from different Unicode blocks (Arabic, Hebrew &latin) 
 * in the correct order.
 *
 */
public class BidiRenderer {
    
    /**
     * Draw the string, reordering it if it contains right-to-left characters.
     * 
     * @param g the graphics context
     * @param font the font to be used for rendering
     * @param text the text
     * @param x coordinate of origin point
     * @param y coordinate of origin point
     */
    public static void drawStringOriginalOrder( @Nonnull Graphics2D g, @Nonnull  Font font, @Nonnull String text, float x, float y ) {
        // if there are any right-to-left letters the string have to be reordered
        if( text.length() > 1 && BidiString.hasRightToLeftChars( text ) ) {
            String reordered = BidiString.reorderReverse( text );
            TextLayout txLayout = new TextLayout( reordered, font, g.getFontRenderContext() );
            txLayout.draw( g, x, y );
        } else {
            // if there are no location sensitive characters the string can displayed normally
            g.drawString( text, x, y );
        }
    }

}
