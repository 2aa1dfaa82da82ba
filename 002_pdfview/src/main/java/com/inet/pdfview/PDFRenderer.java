package com.inet.pdfview;

import com.inet.shared.utils.BlendComposite;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ImageObserver;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Draws the commands of a page onto a Graphics2D: the page's box (CropBox within MediaBox) is mapped onto a target
 * rectangle, with y flipped and the page's /Rotate applied. Runs one command per {@link #iterate()}; {@link #go(boolean)}
 * runs until the page is finished and all its commands are done, waiting for the parser if it is still adding some.
 */
public class PDFRenderer implements Runnable, Watchable {

    /** The thinnest line drawn, in device pixels: line width 0 and thinner lines give this width */
    private static final double         MIN_LINE_WIDTH = 1;

    private final PDFPage               page;

    private final Graphics2D            g;

    private final Rectangle2D           target;

    private final ImageObserver         observer;

    private final Deque<GraphicsState>  stack          = new ArrayDeque<>();

    private GraphicsState               state;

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
        this.g = (Graphics2D)g.create();
        this.target = target;
        this.observer = observer;
        this.g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        this.g.setRenderingHint( RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE );
        this.g.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
        this.g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
        AffineTransform xform = g.getTransform();
        xform.concatenate( pageTransform( page.getBBox(), page.getRotation(), target ) );
        state = new GraphicsState( xform );
        Area clip = new Area( g.getTransform().createTransformedShape( target ) );
        if( g.getClip() != null ) {
            clip.intersect( new Area( g.getTransform().createTransformedShape( g.getClip() ) ) );
        }
        state.setClip( clip );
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
        turn.concatenate( new AffineTransform( 1, 0, 0, -1, -box.getX(), box.getMaxY() ) );
        Rectangle2D shown = turn.createTransformedShape( box ).getBounds2D();
        AffineTransform at = new AffineTransform( target.getWidth() / shown.getWidth(), 0, 0, target.getHeight() / shown.getHeight(),
                                                  target.getX(), target.getY() );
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
        setStatus( RUNNING );
        for( long done = 0; done < numberofinstructions && status != STOPPED; ) {
            int result;
            try {
                result = iterate();
            } catch( Exception ex ) {
                PDFParser.LOGGER.warn( "Drawing command " + currentCommand + " of page " + (getPageIndex() + 1) + " failed: " + ex );
                result = RUNNING;
            }
            if( result == COMPLETED ) {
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
        if( status == RUNNING ) {
            setStatus( PAUSED );
        }
    }

    /**
     * Waits until the parser adds a command or finishes the page.
     */
    private void waitForCommands() {
        synchronized( page ) {
            if( currentCommand >= page.getCommandCount() && !page.isFinished() ) {
                try {
                    page.wait( 100 );
                } catch( InterruptedException ex ) {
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
        state = state.copy( stack.size() );
    }

    /**
     * Restores the last saved graphics state (the operator Q). Without a saved state nothing happens.
     */
    public void pop() {
        if( !stack.isEmpty() ) {
            state = stack.pop();
        }
    }

    /**
     * Starts a form XObject: saves the graphics state. The form's matrix and BBox clip follow as commands.
     *
     * @param group the transparency group of the form, null if it has none
     */
    public void pushForm( PDFGroup group ) {
        push();
        if( group != null ) {
            state.setGroup( group );
        }
    }

    /**
     * Ends a form XObject: restores the graphics state from before it.
     */
    public void popForm() {
        pop();
    }

    /**
     * Intersects the clip with a shape.
     *
     * @param shape the shape in user space
     */
    public void clip( Shape shape ) {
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
        double half = stroke.getLineWidth() / 2;
        bounds.setRect( bounds.getX() - half, bounds.getY() - half, bounds.getWidth() + 2 * half, bounds.getHeight() + 2 * half );
        return deviceBounds( bounds );
    }

    /**
     * Sets the clip, transform and composite of the state on the graphics.
     *
     * @param composite the composite to paint with
     * @return false if nothing can be seen: the clip is empty or the composite fully transparent
     */
    private boolean prepare( BlendComposite composite ) {
        Shape clip = state.getClip();
        if( composite.getAlpha() == 0 || clip instanceof Area area && area.isEmpty() ) {
            return false;
        }
        g.setTransform( new AffineTransform() );
        g.setClip( clip );
        g.setTransform( state.getXForm() );
        boolean plain = composite.getMode() == BlendComposite.BlendingMode.NORMAL && composite.getAlpha() == 1 && composite.getMask() == null;
        g.setComposite( plain ? AlphaComposite.SrcOver : composite );
        return true;
    }

    private Rectangle2D deviceBounds( Rectangle2D userBounds ) {
        return state.getXForm().createTransformedShape( userBounds ).getBounds2D();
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
     * Returns the area that the page fills on the graphics.
     *
     * @return the target rectangle
     */
    public Rectangle2D getPageSize() {
        return target.getBounds2D();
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
        // the ParserListener gets the element once it joins the build (issue 12)
    }
}
