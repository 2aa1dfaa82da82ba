package com.inet.pdfview;

import com.inet.pdfview.command.PDFCmd;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A page: its box, rotation and resources, and the drawing commands that the content parser adds.
 */
public class PDFPage {

    private final int                    pageIndex;

    private final Rectangle2D            bbox;

    private final int                    rotation;

    private final PDFObject              pageObject;

    private final Map<String, PDFObject> resources;

    private final PDFFile                owner;

    private final List<PDFCmd>           commands = new ArrayList<>();

    /**
     * Read and written only under the page's lock, like the command list.
     */
    private boolean                      finished;

    /** The number of open sequences of optional content that is off */
    private int                          hiddenContent;

    private boolean                      buildPageImage;

    /**
     * Creates a page.
     *
     * @param pageIndex the 0-based index of the page
     * @param box the visible area in PDF user space: the CropBox within the MediaBox
     * @param rotation the rotation in degrees: 0, 90, 180 or 270
     * @param pageObject the page dictionary, can be null
     * @param resources the resources of the page, can be null
     * @param owner the file, can be null
     */
    public PDFPage( int pageIndex, Rectangle2D box, int rotation, PDFObject pageObject, Map<String, PDFObject> resources, PDFFile owner ) {
        this.pageIndex = pageIndex;
        this.bbox = box;
        this.rotation = rotation;
        this.pageObject = pageObject;
        this.resources = resources;
        this.owner = owner;
    }

    /**
     * Creates a page that is no page of a file, for example for a mask or an appearance.
     *
     * @param box the visible area
     * @param rotation the rotation in degrees
     */
    public PDFPage( Rectangle2D.Double box, int rotation ) {
        // A page of no file: index 0, and no page dictionary, resources or owner.
        this( 0, box, rotation, null, null, null );
    }

    /**
     * Adds a drawing command. Within optional content that is off it is made invisible.
     *
     * @param cmd the command
     */
    public synchronized void addCommand( PDFCmd cmd ) {
        // A counter, not a flag: nested hidden sequences keep the content hidden until the
        // outermost one ends. The command is still stored, so the command indices are the same
        // whether content is hidden or not.
        if( hiddenContent > 0 ) {
            cmd.setIsVisible( false );
            cmd.setSkip( true );
        }
        commands.add( cmd );
        // Wakes threads that wait on this page for more commands while the parser is still adding
        // them.
        notifyAll();
    }

    /**
     * Starts or ends a sequence of optional content that is off: the commands added within it draw nothing and give
     * no elements to a listener.
     *
     * @param start true at its start, false at its end
     */
    synchronized void hideContent( boolean start ) {
        // Each start must be followed by one end. The parser ends only the sequences it started as
        // hidden, so there the count never drops below zero.
        hiddenContent += start ? 1 : -1;
    }

    /**
     * Returns the number of commands added so far.
     *
     * @return the count
     */
    public synchronized int getCommandCount() {
        return commands.size();
    }

    /**
     * Returns a command.
     *
     * @param index the index of the command
     * @return the command
     */
    public synchronized PDFCmd getCommand( int index ) {
        return commands.get( index );
    }

    /**
     * Marks the page as complete: no more commands follow.
     */
    public synchronized void finish() {
        finished = true;
        // Wakes waiting threads so that they see the page is complete and stop waiting for
        // commands.
        notifyAll();
    }

    /**
     * Tells whether all commands have been added.
     *
     * @return true after {@link #finish()}
     */
    public synchronized boolean isFinished() {
        return finished;
    }

    /**
     * Sets whether the page is drawn as an image of its own, for example for a soft mask.
     *
     * @param buildPageImage true to draw the page as image
     */
    public void setBuildPageImage( boolean buildPageImage ) {
        this.buildPageImage = buildPageImage;
    }

    /**
     * Tells whether the page is drawn as an image of its own.
     *
     * @return the value set with {@link #setBuildPageImage(boolean)}
     */
    public boolean isBuildPageImage() {
        return buildPageImage;
    }

    /**
     * Returns the index of the page.
     *
     * @return the 0-based index
     */
    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * Returns the visible area of the page in PDF user space: the CropBox within the MediaBox.
     *
     * @return the box, can be null
     */
    public Rectangle2D getBBox() {
        return bbox;
    }

    /**
     * Returns the rotation of the page.
     *
     * @return 0, 90, 180 or 270 degrees clockwise
     */
    public int getRotation() {
        return rotation;
    }

    /**
     * Returns the width as the page shows, turned by its rotation.
     *
     * @return the width in points
     */
    public double getWidth() {
        // Rotation 0 or 180 keeps the box width; 90 or 270 swaps width and height. A 612 by 792
        // box with rotation 90 is 792 wide. Without a box the size is 0.
        return bbox == null ? 0 : rotation % 180 == 0 ? bbox.getWidth() : bbox.getHeight();
    }

    /**
     * Returns the height as the page shows, turned by its rotation.
     *
     * @return the height in points
     */
    public double getHeight() {
        return bbox == null ? 0 : rotation % 180 == 0 ? bbox.getHeight() : bbox.getWidth();
    }

    /**
     * Returns the page dictionary.
     *
     * @return the dictionary, null for a page that is no page of a file
     */
    public PDFObject getPageObject() {
        return pageObject;
    }

    /**
     * Returns the resources of the page, inherited from the page tree if the page has none.
     *
     * @return the resources, can be null
     */
    public Map<String, PDFObject> getResources() {
        return resources;
    }

    /**
     * Returns the file of the page.
     *
     * @return the file, null for a page that is no page of a file
     */
    public PDFFile getOwner() {
        return owner;
    }
}
