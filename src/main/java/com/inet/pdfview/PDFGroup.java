package com.inet.pdfview;

import com.inet.pdfview.colorspace.PDFColorSpace;

/**
 * Settings of a transparency group: the isolated and knockout flags, which both start false, and
 * the colour space in which the group is blended.
 */
public class PDFGroup implements Cloneable {

    private boolean isIsolated = false;

    private boolean isKnockout = false;

    private PDFColorSpace cs = PDFColorSpace.getColorSpace( 3 );

    /**
     * The PDF transparency group defines a virtual two dimensional drawing surface where different pdf objects
     * can be rendered together.
     */
    public PDFGroup() {
    }

    /**
     * Indicates whether the transparency group shall be initially empty or have the backdrop of its parent visible.
     *
     * @return isolated
     */
    public boolean isIsolated() {
        return isIsolated;
    }

    /**
     * Indicates whether the transparency group shall be initially empty or have the backdrop of its parent visible.
     *
     * @param isolated true if the group is isolated, otherwise false
     */
    public void setIsolated( boolean isolated ) {
        isIsolated = isolated;
    }

    /**
     * Indicates whether the contents of all objects in the group shall be rendered in group backdrop or the backdrop of the contained group.
     *
     * @return knockout
     */
    public boolean isKnockout() {
        return isKnockout;
    }

    /**
     * Indicates whether the contents of all objects in the group shall be rendered in group backdrop or the backdrop of the contained group.
     *
     * @param knockout true if the elements of the group overwrite each other, false if the elements blend with each other
     */
    public void setKnockout( boolean knockout ) {
        isKnockout = knockout;
    }

    /**
     * Returns the colorspace in which the color interpolation between the pdf objects is done.
     *
     * @return the colorspace
     */
    public PDFColorSpace getColorspace() {
        return cs;
    }

    /**
     * Sets the colorspace in which the color interpolation between the pdf objects is done.
     *
     * @param cs the colorspace
     */
    public void setColorspace( PDFColorSpace cs ) {
        this.cs = cs;
    }

    /**
     * Clone the PDFGroup
     *
     * @return the cloned representation of this object
     */
    @Override
    protected Object clone() {
        // Builds a new instance and does not call super.clone(), so no CloneNotSupportedException
        // can occur. The clone shares the same colour space object; the colour space is not
        // copied.
        PDFGroup pdfGroup = new PDFGroup();
        pdfGroup.setIsolated( isIsolated );
        pdfGroup.setKnockout( isKnockout );
        pdfGroup.setColorspace( cs );
        return pdfGroup;
    }
}
