/*
 * Records a PDF graphics-state composite (fill and stroke alpha, blend mode, optional soft mask).
 * When executed, it installs two blend composites on the renderer's current state, one for fill
 * and one for stroke. The setters must run before execute. If the soft mask has stream commands,
 * it is rendered once into a group image that both composites share.
 */
package com.inet.pdfview.command;

import com.inet.cache.image.SerializableImage;
import com.inet.pdfview.PDFRenderer;
import com.inet.pdfview.PDFSMask;
import com.inet.shared.utils.BlendComposite;

import java.awt.image.BufferedImage;

import javax.annotation.Nonnull;

/**
 * A PDF Composite Alpha value
 */
public class PDFCompositeCmd extends PDFCmd
{
    private final String pdfID;

    /**
     * -1 marks an alpha that was never set, since the setters clamp to 0..1. The execute method
     * passes Math.abs, so an unset alpha becomes 1 with hasDefinedAlphaValue false.
     */
    private float alphaFill = -1;
    private float alphaStroke = -1;

    private BlendComposite.BlendingMode blendingMode = BlendComposite.BlendingMode.NORMAL;

    private PDFSMask pdfsMask;

    public PDFCompositeCmd( String pdfID )
    {
        this.pdfID = pdfID;
    }

    public void setAlphaFill( float alpha )
    {
        // Clamping example: 1.5 becomes 1 and -0.2 becomes 0, so any set value counts as defined.
        alphaFill = Math.max( 0, Math.min( alpha, 1 ) );
    }

    public void setAlphaStroke( float alpha )
    {
        alphaStroke = Math.max( 0, Math.min( alpha, 1 ) );
    }

    public void setBlendingMode( BlendComposite.BlendingMode bm )
    {
        blendingMode = bm;
    }

    public void setPdfsMask(PDFSMask pdfsMask)
    {
        this.pdfsMask = pdfsMask;
    }

    @Override
    public void execute( PDFRenderer renderer )
    {
        // The mask flag is true whenever a mask object is set, even one with no stream commands,
        // which gets no mask image below.
        PDFBlendComposite blendCompositeFill = new PDFBlendComposite(pdfID, blendingMode, Math.abs( alphaFill ), alphaFill >= 0, pdfsMask != null );
        PDFBlendComposite blendCompositeStroke = new PDFBlendComposite(pdfID, blendingMode, Math.abs( alphaStroke ), alphaStroke >= 0, pdfsMask != null );
        // An empty mask skips rendering a group image, so both composites keep no mask image.
        if(pdfsMask != null && !pdfsMask.getStreamCmds().isEmpty())
        {
            BufferedImage groupImage = renderer.createGroupImage( pdfsMask );
            final SerializableImage serializableImage = new SerializableImage(groupImage, null);
            blendCompositeFill.setMaskImage( serializableImage );
            blendCompositeStroke.setMaskImage( serializableImage );
        }
        // The flag true registers the fill composite and false registers the stroke composite.
        renderer.getCurrentState().addComposite( blendCompositeFill, true );
        renderer.getCurrentState().addComposite( blendCompositeStroke, false );
    }

    @Override
    public String toString()
    {
        return "PDFCompositeCmd{" +
                "alphaFill=" + alphaFill +
                ", alphaStroke=" + alphaStroke +
                ", blendingMode=" + blendingMode +
                ", pdfsMask=" + pdfsMask +
                '}';
    }

    public static class PDFBlendComposite extends BlendComposite {

        /**
         * These flags record whether alpha and a soft mask were supplied by the command rather
         * than left at defaults.
         */
        private boolean hasDefinedAlphaValue;
        private boolean hasDefinedMaskValue;
        private String id;

        public PDFBlendComposite( String id, @Nonnull BlendingMode mode, float alpha, boolean hasDefinedAlphaValue, boolean hasDefinedMaskValue ) throws IllegalArgumentException
        {
            super( mode, alpha );
            this.id = id;
            this.hasDefinedAlphaValue = hasDefinedAlphaValue;
            this.hasDefinedMaskValue = hasDefinedMaskValue;
        }

        public boolean hasDefinedAlphaValue()
        {
            return hasDefinedAlphaValue;
        }

        public boolean hasDefinedMaskValue()
        {
            return hasDefinedMaskValue;
        }

        @Override
        public String toString()
        {
            return "PDFBlendComposite{" +
                    "hasDefinedAlphaValue=" + hasDefinedAlphaValue +
                    ", hasDefinedMaskValue=" + hasDefinedMaskValue +
                    ", id='" + id + '\'' +
                    super.toString() +
                    '}';
        }

    }

}
