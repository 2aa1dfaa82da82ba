package com.inet.pdfview;

import com.inet.cache.image.SerializableImage;
import com.inet.pdfview.ParserListener.ELEMENT_TYPE;
import com.inet.pdfview.ParserListener.PDFImageMeta;
import com.inet.pdfview.control.ControlData;
import com.inet.pdfview.error.PDFParseException;
import com.inet.pdfview.font.PDFFont;
import com.inet.shared.utils.BlendComposite;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

/**
 * Draws the commands of a page onto a Graphics2D: the page's box (CropBox within MediaBox) is mapped onto a target
 * rectangle, with y flipped and the page's /Rotate applied. Runs one command per {@link #iterate()}; {@link #go(boolean)}
 * runs until the page is finished and all its commands are done, waiting for the parser if it is still adding some.
 */
public class PDFRenderer implements Runnable, Watchable {

    /** The size of the Java fonts that draw text */
    private static final float          TEXT_SIZE      = 1000;

    /** The thinnest line drawn, in device pixels: line width 0 and thinner lines give this width */
    private static final double         MIN_LINE_WIDTH = 1;

    private final PDFPage               page;

    private Graphics2D                  g;

    private final Rectangle2D           target;

    private final ImageObserver         observer;

    private final ParserListener        listener;

    private final Deque<GraphicsState>  stack          = new ArrayDeque<>();

    private GraphicsState               state;

    /** The transform from the page's user space to the device */
    private final AffineTransform       pageXform;

    /** The device area that the page is drawn in */
    private final Rectangle             device;

    /** The open form XObjects, innermost first */
    private final Deque<Layer>          layers         = new ArrayDeque<>();

    /** The last soft mask drawn and its copy in device space */
    private BufferedImage               mask, deviceMask;

    private int                         currentCommand;

    private volatile int                status         = NOT_STARTED;

    /**
     * Creates a renderer.
     *
     * @param page the page to draw
     * @param g the graphics to draw on; it is not changed, the renderer draws on a copy
     * @param target the rectangle on g that the page's box fills
     * @param observer the observer for the images drawn, can be null
     */
    public PDFRenderer( PDFPage page, Graphics2D g, Rectangle2D target, ImageObserver observer ) {
        this.page = page;
        // The renderer draws on its own copy so that the caller's graphics keeps its transform,
        // clip, composite and hints. The copy is disposed only when the page is completed.
        this.g = (Graphics2D)g.create();
        this.target = target;
        this.observer = observer;
        // A page without an owner file has no listener. Then every notification, including the
        // annotations, is skipped.
        this.listener = page.getOwner() == null ? null : page.getOwner().getParserListener();
        this.g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        this.g.setRenderingHint( RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE );
        this.g.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
        this.g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
        // The transform of g at construction is the base of the page. It is used both for the
        // state and for pageXform.
        AffineTransform xform = g.getTransform();
        xform.concatenate( pageTransform( page.getBBox(), page.getRotation(), target ) );
        // This is a separate copy made here, so that the soft mask mapping and getPageSize always
        // use the page's own mapping.
        pageXform = new AffineTransform( xform );
        state = new GraphicsState( xform );
        state.setGroup( new PDFGroup() ); // the page is a group: blend modes apply
        // The clip is kept in device space: the target mapped by g's transform, cut down to g's
        // own clip when it has one.
        Area clip = new Area( g.getTransform().createTransformedShape( target ) );
        if( g.getClip() != null ) {
            clip.intersect( new Area( g.getTransform().createTransformedShape( g.getClip() ) ) );
        }
        state.setClip( clip );
        // This bounds the size of the offscreen images for groups and soft masks.
        device = clip.getBounds();
    }

    /**
     * Returns the transform from the PDF user space of a page onto a target rectangle.
     *
     * @param box the page's box, null for an identity mapping onto the target's origin
     * @param rotation the page's rotation in degrees clockwise
     * @param target the target rectangle
     * @return the transform
     */
    private static AffineTransform pageTransform( Rectangle2D box, int rotation, Rectangle2D target ) {
        if( box == null || box.isEmpty() ) {
            return AffineTransform.getTranslateInstance( target.getX(), target.getY() );
        }
        // flip y, then turn clockwise (in y-down coordinates a positive quadrant turns clockwise)
        AffineTransform turn = AffineTransform.getQuadrantRotateInstance( rotation / 90 );
        // This puts the box's top left at the origin, y down. For a box of 0,0,612,792 the point
        // 0,792 goes to 0,0 and 0,0 goes to 0,792.
        turn.concatenate( new AffineTransform( 1, 0, 0, -1, -box.getX(), box.getMaxY() ) );
        // These are the bounds of the turned box. For /Rotate 90 a 612 x 792 box shows as 792 wide
        // and 612 high.
        Rectangle2D shown = turn.createTransformedShape( box ).getBounds2D();
        // Each axis is scaled separately so the shown box fills the target exactly. A 792 x 612
        // box shown on a 396 x 306 target gives 0.5 on both axes.
        AffineTransform at = new AffineTransform( target.getWidth() / shown.getWidth(), 0, 0, target.getHeight() / shown.getHeight(),
                                                  target.getX(), target.getY() );
        // A quadrant turn can move the box to negative coordinates; this shift brings its corner
        // back onto the target's origin.
        at.translate( -shown.getX(), -shown.getY() );
        at.concatenate( turn );
        return at;
    }

    /**
     * Draws the whole page.
     */
    @Override
    public void run() {
        go( true );
    }

    /**
     * Waits until the drawing is completed, stopped or failed.
     *
     * @throws InterruptedException if the waiting thread is interrupted
     */
    public synchronized void waitForFinish() throws InterruptedException {
        // The loop also covers spurious wakeups. PAUSED, COMPLETED and STOPPED all end the wait,
        // because setStatus notifies on every change.
        while( status == NOT_STARTED || status == RUNNING || status == NEEDS_DATA ) {
            wait();
        }
    }

    /**
     * Executes the next command.
     *
     * @return RUNNING if a command was executed, NEEDS_DATA if the parser has not added the next one yet, COMPLETED if
     *         the page is finished and all its commands are done
     * @throws Exception if the command fails
     */
    public int iterate() throws Exception {
        // The parser may still be appending commands from another thread, so the count is read
        // again on every call.
        if( currentCommand < page.getCommandCount() ) {
            page.getCommand( currentCommand++ ).execute( this );
            return RUNNING;
        }
        return page.isFinished() ? COMPLETED : NEEDS_DATA;
    }

    /**
     * Runs the commands of the page until it is finished and all are done, or until stopped.
     *
     * @param drawing not used: the renderer always runs to the end
     */
    @Override
    public void go( boolean drawing ) {
        go( Long.MAX_VALUE );
    }

    @Override
    public void go( int numberOfInstruction ) {
        go( (long)numberOfInstruction );
    }

    @Override
    public void go( long numberofinstructions ) {
        // The listener hears about the page only on the first run; later calls to go after a pause
        // go on without it.
        if( status == NOT_STARTED && listener != null ) {
            listener.startPage( page );
        }
        setStatus( RUNNING );
        // Only executed commands count against the budget; waiting for the parser does not. A stop
        // from another thread is seen through the volatile status.
        for( long done = 0; done < numberofinstructions && status != STOPPED; ) {
            int result;
            try {
                result = iterate();
            } catch( Exception ex ) {
                // currentCommand has already been advanced past the failed command, so the number
                // logged is 1-based like the page number.
                PDFParser.LOGGER.warn( "Drawing command " + currentCommand + " of page " + (getPageIndex() + 1) + " failed: " + ex );
                // A failing command is skipped and counted as done, so one bad command does not
                // end the page.
                result = RUNNING;
            }
            if( result == COMPLETED ) {
                // Annotations go to the listener after all content. The status is set last, so
                // waitForFinish returns only after they are handed over and g is disposed.
                notifyAnnotations();
                g.dispose();
                setStatus( COMPLETED );
                return;
            }
            if( result == RUNNING ) {
                done++;
            } else {
                waitForCommands();
            }
        }
        // Only a run that used up its budget becomes PAUSED; STOPPED stays as it is.
        if( status == RUNNING ) {
            setStatus( PAUSED );
        }
    }

    /**
     * Waits until the parser adds a command or finishes the page.
     */
    private void waitForCommands() {
        // The test is repeated while holding the page's monitor so a notify between the check and
        // the wait is not lost. The 100 ms timeout bounds the wait even without a notify.
        synchronized( page ) {
            if( currentCommand >= page.getCommandCount() && !page.isFinished() ) {
                try {
                    page.wait( 100 );
                } catch( InterruptedException ex ) {
                    // The interrupt flag is restored, and the drawing stops instead of looping.
                    Thread.currentThread().interrupt();
                    setStatus( STOPPED );
                }
            }
        }
    }

    private synchronized void setStatus( int status ) {
        this.status = status;
        notifyAll();
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void stop() {
        setStatus( STOPPED );
    }

    /**
     * Returns the index of the next command to execute.
     *
     * @return the number of commands executed so far
     */
    public int getCurrentCommand() {
        return currentCommand;
    }

    /**
     * Returns the current graphics state.
     *
     * @return the state
     */
    public GraphicsState getCurrentState() {
        return state;
    }

    /**
     * Saves the graphics state (the operator q).
     */
    public void push() {
        stack.push( state );
        // The saved state stays on the stack unchanged. Drawing goes on with a copy that knows its
        // nesting depth.
        state = state.copy( stack.size() );
    }

    /**
     * Restores the last saved graphics state (the operator Q). Without a saved state nothing happens.
     */
    public void pop() {
        // An unbalanced Q is ignored, so the page's base state is never lost.
        if( !stack.isEmpty() ) {
            state = stack.pop();
        }
    }

    /**
     * Starts a form XObject: saves the graphics state. The form's matrix and BBox clip follow as commands. A
     * transparency group starts with alpha 1, blend mode Normal and no soft mask; it is drawn into an image of its
     * own if it is isolated or knockout or if the state's alpha, blend mode or soft mask apply to it as a whole.
     *
     * @param group the transparency group of the form, null if it has none
     */
    public void pushForm( PDFGroup group ) {
        // The composite is read from the state outside the form, before push. Its alpha, blend
        // mode and mask decide whether the group needs an image of its own.
        BlendComposite composite = state.getFillComposite();
        push();
        Layer outer = layers.peek();
        // A form without an image of its own inherits the knockout of the enclosing layer, so its
        // objects still replace each other.
        Layer layer = new Layer( g, null, outer != null && outer.knockout() );
        if( group != null ) {
            if( group.isIsolated() || group.isKnockout() || !isPlain( composite ) ) {
                layer = new Layer( g, deviceImage(), group.isKnockout() );
                g = layer.image().createGraphics();
                // The group's graphics gets the same hints as the outer one, so the group draws
                // with the same quality.
                g.setRenderingHints( layer.saved().getRenderingHints() );
            }
            state.setGroup( group );
            // This gives the objects inside the group a fresh start with alpha 1, Normal and no
            // soft mask; the outer composite is applied once, to the whole image, in popForm.
            state.clearCompositeList();
        }
        // Every pushForm pushes a layer, even one without an image, so each popForm removes
        // exactly its own.
        layers.push( layer );
    }

    /**
     * Ends a form XObject: restores the graphics state from before it, and composites the image of its group with
     * the state's fill alpha, blend mode and soft mask.
     */
    public void popForm() {
        // The pop comes first so that the fill composite used below is the one from outside the
        // form.
        pop();
        Layer layer = layers.poll();
        if( layer != null && layer.image() != null ) {
            g.dispose();
            g = layer.saved();
            if( prepare( state.getFillComposite() ) ) {
                // The group image is in device pixels from 0,0, so it is drawn without the user
                // transform. prepare has already set the clip.
                g.setTransform( new AffineTransform() );
                g.drawImage( layer.image(), 0, 0, observer );
            }
        }
    }

    /**
     * Intersects the clip with a shape.
     *
     * @param shape the shape in user space
     */
    public void clip( Shape shape ) {
        // The clip is stored in device space, so later changes to the CTM do not move it.
        Area clip = new Area( state.getXForm().createTransformedShape( shape ) );
        if( state.getClip() != null ) {
            clip.intersect( new Area( state.getClip() ) );
        }
        state.setClip( clip );
    }

    /**
     * Sets the paint for filling.
     *
     * @param paint the paint
     */
    public void setFillPaint( PDFPaint paint ) {
        state.setFillPaint( paint );
    }

    /**
     * Sets the paint for stroking.
     *
     * @param paint the paint
     */
    public void setStrokePaint( PDFPaint paint ) {
        state.setStrokePaint( paint );
    }

    /**
     * Returns the current transform from user space to device space.
     *
     * @return a copy of the transform
     */
    public AffineTransform getTransform() {
        return new AffineTransform( state.getXForm() );
    }

    /**
     * Transforms a shape.
     *
     * @param shape the shape
     * @param at the transform
     * @return the transformed shape, with the winding rule of the shape
     */
    public static Shape createTransformedShape( Shape shape, AffineTransform at ) {
        return at.createTransformedShape( shape );
    }

    /**
     * Fills a shape with the fill paint of the state.
     *
     * @param shape the shape in user space
     * @param visible false to draw nothing but return the bounds
     * @param composite the composite to paint with
     * @return the bounds of the shape in device space
     */
    public Rectangle2D drawShapeFilled( Shape shape, boolean visible, BlendComposite composite ) {
        PDFPaint paint = state.getFillPaint();
        if( visible && paint != null && prepare( composite ) ) {
            paint.fill( this, g, shape );
        }
        return deviceBounds( shape.getBounds2D() );
    }

    /**
     * Strokes a shape with the stroke and stroke paint of the state. Lines thinner than a device pixel, and lines of
     * width 0, are drawn one pixel wide.
     *
     * @param shape the shape in user space
     * @param visible false to draw nothing but return the bounds
     * @param composite the composite to paint with
     * @return the bounds of the stroked shape in device space
     */
    public Rectangle2D drawShapeStroked( Shape shape, boolean visible, BlendComposite composite ) {
        BasicStroke stroke = state.getStroke();
        // This is the mean scale of the CTM. With scale 2, a width of 0.25 would be 0.5 pixels and
        // is widened to 0.5 user units, which is 1 pixel. A degenerate CTM with scale 0 draws
        // nothing.
        double scale = Math.sqrt( Math.abs( state.getXForm().getDeterminant() ) );
        if( scale > 0 && stroke.getLineWidth() * scale < MIN_LINE_WIDTH ) {
            stroke = new BasicStroke( (float)(MIN_LINE_WIDTH / scale), stroke.getEndCap(), stroke.getLineJoin(), stroke.getMiterLimit(),
                                      stroke.getDashArray(), stroke.getDashPhase() );
        }
        PDFPaint paint = state.getStrokePaint();
        if( visible && paint != null && scale > 0 && prepare( composite ) ) {
            g.setPaint( paint.getPaint( this ) );
            g.setStroke( stroke );
            g.draw( shape );
        }
        Rectangle2D bounds = shape.getBounds2D();
        // The bounds grow by half the width actually used, possibly the widened one. Miters and
        // caps are not counted.
        double half = stroke.getLineWidth() / 2;
        bounds.setRect( bounds.getX() - half, bounds.getY() - half, bounds.getWidth() + 2 * half, bounds.getHeight() + 2 * half );
        return deviceBounds( bounds );
    }

    /**
     * Draws an image into the unit square of user space, its first row at the top, with the clip and the fill
     * composite of the state. A stencil mask is painted with the fill paint. An image that is scaled up is smoothed
     * only if it asks for /Interpolate.
     *
     * @param image the image
     * @param visible false to draw nothing
     * @param isType3Glyph true if the image is part of a Type 3 glyph; it is drawn the same way
     */
    public void drawImage( PDFImage image, boolean visible, boolean isType3Glyph ) {
        PDFPaint paint = state.getFillPaint();
        if( !visible || (image.isImageMask() && paint == null) || !prepare( state.getFillComposite() ) ) {
            return;
        }
        BufferedImage img = image.getImage( image.isImageMask() ? paint.getPaint( this ) : null );
        // This maps the image onto the unit square with row 0 at y = 1. For a 200 x 100 image,
        // pixel 0,0 goes to 0,1 and 200,100 goes to 1,0.
        AffineTransform at = new AffineTransform( 1.0 / img.getWidth(), 0, 0, -1.0 / img.getHeight(), 0, 1 );
        // The product of the determinants is the device area per image pixel. A 200 x 100 image
        // under a CTM of scale 100 gives 10000 / 20000 = 0.5, a reduction, which is smoothed.
        boolean smooth = image.isInterpolate() || Math.abs( state.getXForm().getDeterminant() * at.getDeterminant() ) < 1;
        Object hint = g.getRenderingHint( RenderingHints.KEY_INTERPOLATION );
        g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, smooth ? RenderingHints.VALUE_INTERPOLATION_BILINEAR
                        : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR );
        g.drawImage( img, at, observer );
        // The previous hint is put back so the choice does not carry over to later drawing.
        g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, hint );
        // Images that belong to Type 3 glyphs are not reported as images.
        if( listener != null && !isType3Glyph && listener.doRead( ELEMENT_TYPE.image ) ) {
            AffineTransform transform = new AffineTransform( state.getXForm() );
            transform.concatenate( at );
            listener.addImageElement( new SerializableImage( img, null ), new PDFImageMeta( PDFImageMeta.TYPE.unknown, img.getColorModel().hasAlpha(), null ),
                                      transform, state.getClip(), 0, smooth );
        }
    }

    /**
     * Sets the clip, transform and composite of the state on the graphics.
     *
     * @param composite the composite to paint with
     * @return false if nothing can be seen: the clip is empty or the composite fully transparent
     */
    private boolean prepare( BlendComposite composite ) {
        Shape clip = state.getClip();
        // Only an empty Area counts as an empty clip; a clip of any other kind is drawn through.
        if( composite.getAlpha() == 0 || clip instanceof Area area && area.isEmpty() ) {
            return false;
        }
        // The clip is in device space, so it is set under the identity before the user transform.
        // Swapping these steps would transform the clip a second time.
        g.setTransform( new AffineTransform() );
        g.setClip( clip );
        g.setTransform( state.getXForm() );
        g.setComposite( toJava( composite ) );
        return true;
    }

    private static boolean isPlain( BlendComposite composite ) {
        return composite.getMode() == BlendComposite.BlendingMode.NORMAL && composite.getAlpha() == 1 && composite.getMask() == null;
    }

    /**
     * Creates a transparent image whose pixels are those of the device, up to the end of the page's area.
     *
     * @return the image
     */
    private BufferedImage deviceImage() {
        // The image spans from the device origin to the far corner of the page's area, so it lines
        // up when drawn at 0,0 without a transform. Each side is at least 1, since BufferedImage
        // rejects a size of 0.
        return new BufferedImage( Math.max( 1, device.x + device.width ), Math.max( 1, device.y + device.height ), BufferedImage.TYPE_INT_ARGB );
    }

    /**
     * Returns the composite to paint with on the graphics. In a knockout group each object replaces what the group
     * holds below it; a soft mask, which has the size of {@link #getPageSize()}, is mapped onto the device.
     *
     * @param composite the composite of the state
     * @return the composite for the graphics
     */
    private Composite toJava( BlendComposite composite ) {
        Layer layer = layers.peek();
        if( layer != null && layer.knockout() ) {
            // In a knockout layer each object replaces the pixels below it, keeping only its own
            // alpha.
            return AlphaComposite.getInstance( AlphaComposite.SRC, composite.getAlpha() );
        }
        if( isPlain( composite ) ) {
            return AlphaComposite.SrcOver;
        }
        if( composite.getMask() == null ) {
            return composite;
        }
        // The device copy is cached by the identity of the mask image and made again only for a
        // different mask.
        if( composite.getMask() != mask ) {
            mask = composite.getMask();
            deviceMask = deviceImage();
            Graphics2D mg = deviceMask.createGraphics();
            mg.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
            Rectangle2D box = page.getBBox();
            AffineTransform at = new AffineTransform( pageXform );
            // This puts the mask's top left at the box's top left and scales it onto the box. A
            // 1224 x 1584 mask on a 612 x 792 box gives 0.5 and -0.5.
            at.translate( box.getX(), box.getMaxY() );
            at.scale( box.getWidth() / mask.getWidth(), -box.getHeight() / mask.getHeight() );
            mg.drawImage( mask, at, null );
            mg.dispose();
        }
        return new BlendComposite( composite.getMode(), composite.getAlpha(), deviceMask );
    }

    private Rectangle2D deviceBounds( Rectangle2D userBounds ) {
        return state.getXForm().createTransformedShape( userBounds ).getBounds2D();
    }

    /**
     * Draws a text with the Java font of a PDF font and the fill paint of the state. Each glyph advances by its width
     * in the font, the character spacing and, after a space, the word spacing.
     *
     * @param font the font
     * @param text the characters of the font's Java font
     * @param matrix the text rendering matrix without the CTM: from glyph space (1 = the font size) to user space
     * @param charSpacing the character spacing, in glyph space
     * @param wordSpacing the word spacing, in glyph space
     * @param visible false to draw nothing
     */
    public void drawString( PDFFont font, String text, AffineTransform matrix, float charSpacing, float wordSpacing, boolean visible ) {
        Font awtFont = font.getAWTFont();
        PDFPaint paint = state.getFillPaint();
        if( !visible || awtFont == null || paint == null || text.isEmpty() || !prepare( state.getFillComposite() ) ) {
            return;
        }
        // Java takes glyph outlines at the font's size in fixed point pixels: a large size keeps them exact
        awtFont = awtFont.deriveFont( Map.of( TextAttribute.SIZE, TEXT_SIZE, TextAttribute.TRACKING, charSpacing ) );
        g.transform( matrix );
        // This undoes the size of 1000 and flips y, because user space is y-up and Java draws
        // glyphs y-down.
        g.scale( 1 / TEXT_SIZE, -1 / TEXT_SIZE );
        g.setPaint( paint.getPaint( this ) );
        g.setFont( awtFont );
        g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
        g.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON );
        float x = 0;
        int start = 0;
        // Runs are split only when word spacing is set, with each space ending its run. For "a b"
        // with word spacing 0.2 the runs are "a " and "b", and "b" starts at the width of "a "
        // plus 200.
        for( int i = 0; i <= text.length(); i++ ) {
            if( i == text.length() || wordSpacing != 0 && text.charAt( i ) == ' ' ) {
                String run = text.substring( start, Math.min( i + 1, text.length() ) );
                BidiRenderer.drawStringOriginalOrder( g, awtFont, font, run, x, 0 );
                x += (float)awtFont.getStringBounds( run, g.getFontRenderContext() ).getWidth() + wordSpacing * TEXT_SIZE;
                start = i + 1;
            }
        }
    }

    /**
     * Returns the index of the page.
     *
     * @return the 0-based index
     */
    public int getPageIndex() {
        return page.getPageIndex();
    }

    /**
     * Returns the size of the soft mask images: the page's box, scaled like the device.
     *
     * @return the size at 0,0
     */
    public Rectangle2D getPageSize() {
        Rectangle2D box = page.getBBox();
        // A 612 x 792 box under a page scale of 2 gives 1224 x 1584.
        double scale = Math.sqrt( Math.abs( pageXform.getDeterminant() ) );
        return new Rectangle2D.Double( 0, 0, box.getWidth() * scale, box.getHeight() * scale );
    }

    /**
     * Hands a drawn shape on to the parser listener of the file.
     *
     * @param glyph true if the shape is part of a glyph
     * @param pageIndex the index of the page
     * @param location the top left corner of the shape in device space
     * @param shape the shape in device space
     * @param stroke the stroke in device space, null if the shape is not stroked
     * @param strokePaint the stroke paint, null if the shape is not stroked
     * @param fillPaint the fill paint, null if the shape is not filled
     */
    public void notifyNewShapeElement( boolean glyph, int pageIndex, Point2D.Double location, Shape shape, BasicStroke stroke,
                                       Paint strokePaint, Paint fillPaint ) {
        if( listener != null && listener.doRead( ELEMENT_TYPE.shape ) ) {
            // The winding rule is taken from the shape's own path.
            listener.addShapeElement( fillPaint != null, shape.getPathIterator( null ).getWindingRule(), location, shape, stroke, fillPaint,
                                      strokePaint );
        }
    }

    /**
     * Hands the annotations of the page to the listener, after the content, and a ControlData for each widget of the
     * file's AcroForm.
     */
    private void notifyAnnotations() {
        PDFFile file = page.getOwner();
        if( listener == null || page.getPageObject() == null ) {
            return;
        }
        try {
            PDFObject annots = page.getPageObject().getDictRef( "Annots" );
            PDFObject form = file.getRoot().getDictRef( "AcroForm" );
            // A cache is passed on only if the font generation listener also offers one.
            CacheAccess cache = file.getFontGenerationListener() instanceof CacheAccess access ? access : null;
            for( PDFObject annot : annots == null ? new PDFObject[0] : annots.getArray() ) {
                annot = annot.dereference();
                // Entries of /Annots that are not dictionaries are skipped.
                if( annot.getType() != PDFObject.DICTIONARY ) {
                    continue;
                }
                if( listener.doRead( ELEMENT_TYPE.annotation ) ) {
                    listener.addAnnotationElement( annot, page, file.getDecrypter(), cache );
                }
                PDFObject subtype = annot.getDictRef( "Subtype" );
                if( form != null && subtype != null && "Widget".equals( subtype.getStringValue() ) ) {
                    PDFObject fieldType = null;
                    int depth = 0;
                    // The field type may be inherited through /Parent. The depth limit of 32 ends
                    // the search on a parent chain that loops.
                    for( PDFObject field = annot; fieldType == null && field != null && depth++ < 32; field = field.getDictRef( "Parent" ) ) {
                        fieldType = field.getDictRef( "FT" );
                    }
                    listener.addControl( ControlData.getControl( fieldType == null ? null : fieldType.getStringValue(), annot,
                                                                 annot.getDictRef( "Parent" ), form.getDictRef( "DR" ), cache ) );
                }
            }
        } catch( PDFParseException ex ) {
            // Unreadable annotations are only logged; the page still completes.
            PDFParser.LOGGER.warn( "The annotations of page " + (getPageIndex() + 1) + " can't be read: " + ex.getMessage() );
        }
    }

    /**
     * A form XObject being drawn.
     *
     * @param saved the graphics outside the form
     * @param image the image that the group is drawn into, null if it is drawn directly
     * @param knockout true if the objects of the group replace each other
     */
    private record Layer( Graphics2D saved, BufferedImage image, boolean knockout ) {
    }

    /**
     * Hands a drawn text on to the parser listener of the file.
     *
     * @param font the font
     * @param fontSize the font size
     * @param transform the transform of the text
     * @param text the text in Unicode
     * @param fillPaint the fill paint, can be null
     * @param strokePaint the stroke paint, can be null
     * @param charWidths the widths of the characters, can be null
     * @param kerning the kerning of the characters, can be null
     * @param hasUnicodeMapping true if the font maps its codes to Unicode
     */
    public void notifyNewTextElement( PDFFont font, float fontSize, AffineTransform transform, String text, Paint fillPaint, Paint strokePaint,
                                      double[] charWidths, double[] kerning, boolean hasUnicodeMapping ) {
        if( listener != null && listener.doRead( ELEMENT_TYPE.text ) ) {
            listener.addTextElement( font, fontSize, transform, text, fillPaint, strokePaint, charWidths, kerning, hasUnicodeMapping,
                                     !(state.getClip() instanceof Area area && area.isEmpty()) );
        }
    }

    /**
     * Returns the listener of the file that is given the content of the page.
     *
     * @return the listener, null if there is none
     */
    public ParserListener getParserListener() {
        return listener;
    }

}
