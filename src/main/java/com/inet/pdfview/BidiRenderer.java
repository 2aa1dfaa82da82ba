package com.inet.pdfview;

import com.inet.pdfview.font.PDFFont;
import com.inet.pdfview.font.PDFGlyph;
import com.inet.shared.bidi.BidiString;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Helper to render texts with bidi support
 *
 */
public class BidiRenderer {

    /**
     * Renders a given String to the given position. If the string contains characters that must be rendered from right
     * to left the string is converted only for display. If the PDFFont has no valid mapping and the text contains
     * non spacing marks, the text is drawn with glyphs.
     *
     * @param g the graphic where the text should be drawn in
     * @param font the AWT font
     * @param pdfFont the PDF font to draw
     * @param content the text to draw
     * @param x the x position in the graphics
     * @param y the y position in the graphics
     */
    public static void drawStringOriginalOrder( @Nonnull Graphics2D g, @Nonnull Font font, PDFFont pdfFont, @Nonnull String content, float x, float y ) {
        Paint originalColor = g.getPaint();
        // Glyph drawing applies only for an invalid mapping, more than one char and at least one
        // non-spacing mark. The first mark found ends the method.
        if( !pdfFont.isValidMapping() && content.length() > 1 ) {
            for( int i = 0; i < content.length(); i++ ) {
                int type = Character.getType( content.charAt( i ) );
                if( type == Character.NON_SPACING_MARK ) {
                    // since there are more than one glyph in the content and the mapping of the font
                    // is wrong we have for each char glyphs. We calculate the text manual

                    // tracking and kerning is already included in the glyph
                    float kerning = 0;
                    // The TRACKING value is added to every glyph advance, but only when KERNING is
                    // on and tracking is a Float.
                    Object tracking = font.getAttributes().get( TextAttribute.TRACKING );
                    if( font.getAttributes().get( TextAttribute.KERNING ) == TextAttribute.KERNING_ON && tracking instanceof Float ) {
                        kerning = (Float)tracking;
                    }

                    // the TextWrapper has no separator between the characters!
                    List<PDFGlyph> glyphs = pdfFont.getGlyphs( new PDFTextFormat.TextWrapper( content, true, null ) );
                    AffineTransform t0 = g.getTransform();
                    g.translate( x, y );
                    // The negative y scale flips glyph space so that y points up, sized to the
                    // font. Advances are therefore in font-size units: size 12 with advance 0.5
                    // moves 6.
                    g.scale( font.getSize2D(), -font.getSize2D() );
                    for( PDFGlyph glyph : glyphs ) {
                        g.fill( glyph.getShape() );
                        g.translate( glyph.getAdvance().getX() + kerning, glyph.getAdvance().getY() );
                    }
                    g.setTransform( t0 );

                    // finally we draw the text with the same settings but in an transparent color
                    // this is done so that selecting text with PDFs which uses invalid font mapping
                    // will show their content
                    g.setColor( new Color( 0f, 0f, 0f, 0f ) );
                    g.drawString( content, x, y );
                    g.setPaint( originalColor );
                    return;
                }
            }
        }
        // Single chars are drawn directly. Right-to-left text is reordered only for display.
        if( content.length() > 1 && BidiString.hasRightToLeftChars( content ) ) {
            content = BidiString.reorderReverse( content );
            TextLayout textLayout = new TextLayout( content, font, g.getFontRenderContext() );
            textLayout.draw( g, x, y );
        } else {
            g.drawString( content, x, y );
        }
    }
}
