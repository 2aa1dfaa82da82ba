package com.inet.pdfview.command;

import com.inet.cache.image.SerializableImage;
import com.inet.pdfview.PDFRenderer;
import com.inet.pdfview.PDFSMask;
import com.inet.shared.utils.BlendComposite;

import java.awt.image.BufferedImage;

import javax.annotation.Nonnull;

/**
 * A command to change the composite type
 */
public class PDFCompositeCmd extends PDFCmd
{
    private float alphaFill = -1;

    private float alphaStroke = -1;
    
    private BlendComposite.BlendingMode blendingMode = BlendComposite.BlendingMode.NORMAL;

    private PDFSMask pdfsMask;

    private final String pdfID;

    /**
     * Create default
     *
     * @param pdfID PDF identifier for multiple instances
     */
    public PDFCompositeCmd(String pdfID)
    {
        super( );
        this.pdfID = pdfID;
    }

    /**
     * Define alpha for all fill operations. The value is clamped to [0.0, 1.0].
     * As long as no value is set, the alpha is treated as undefined.
     *
     * @param alphaFill The alpha value used for fill operations [0.0, 1.0]
     */
    public void setAlphaFill( float alphaFill )
    {
        this.alphaFill = Math.max( 0, Math.min( alphaFill, 1f ) );
    }

    /**
     * Define alpha for all stroke operations. The value is clamped to [0.0, 1.0].
     * As long as no value is set, the alpha is treated as undefined.
     *
     * @param alphaStroke The alpha value used for stroke operations [0.0, 1.0]
     */
    public void setAlphaStroke( float alphaStroke )
    {
        this.alphaStroke = Math.max( 0, Math.min( alphaStroke, 1f ) );
    }

    /**
     * Define blendingMode
     *
     * @param blendingMode The blending mode
     */
    public void setBlendingMode( BlendComposite.BlendingMode blendingMode )
    {
        this.blendingMode = blendingMode;
    }

    /**
     * @param pdfsMask The alpha mask or soft mask.
     */
    public void setPdfsMask( PDFSMask pdfsMask )
    {
        this.pdfsMask = pdfsMask;
    }
    
    /**
     * @return true, if a soft mask is applied
     */
    public boolean hasSMask()
    {
        return pdfsMask != null;
    }

    @Override
    public void execute( PDFRenderer state )
    {
        SerializableImage maskImage = null;
        if (pdfsMask != null &&!pdfsMask.isEmpty())
        {
            maskImage = pdfsMask.createGroupImage( state.getPageIndex(), state.getPageSize() );
        }
        PDFBlendComposite blendCompositeFill = new PDFBlendComposite( pdfID, blendingMode, Math.abs( alphaFill ), alphaFill >= 0, pdfsMask != null, maskImage );
        PDFBlendComposite blendCompositeStroke = new PDFBlendComposite( pdfID, blendingMode, Math.abs( alphaStroke ), alphaStroke >= 0, pdfsMask != null, maskImage );
        state.getCurrentState().addComposite( blendCompositeFill, true );
        state.getCurrentState().addComposite( blendCompositeStroke, false );
    }
    
    @Override
    public String toString()
    {
        return "Composite{ alphaFill=" + alphaFill + ", alphaStroke=" + alphaStroke + ", blendingMode=" + blendingMode + ", pdfsMask=" + pdfsMask + " }";
    }

    /**
     * Blend composite that remembers whether alpha and mask values were defined.
     */
    public static class PDFBlendComposite extends BlendComposite
    {
        private boolean hasDefinedAlphaValue;

        private boolean hasDefinedMaskValue;
        
        private String id;
        
        /**
         * @param id PDF identifier for multiple instances
         * @param mode the mode {@link BlendingMode}
         * @param alpha the alpha value
         * @param hasDefinedAlphaValue true, if a alpha value is defined outside of a SMask
         * @param hasDefinedMaskValue true, if a SMask is defined
         */
        public PDFBlendComposite( String id, @Nonnull BlendingMode mode, float alpha, boolean hasDefinedAlphaValue, boolean hasDefinedMaskValue )
        {
            this(id, mode, alpha, hasDefinedAlphaValue, hasDefinedMaskValue, null );
        }

        /**
         * @param id PDF identifier for multiple instances
         * @param mode the mode {@link BlendingMode}
         * @param alpha the alpha value
         * @param hasDefinedAlphaValue true, if a alpha value is defined outside of a SMask
         * @param hasDefinedMaskValue true, if a SMask is defined      
         * @param smask the mask to compose this element.
         * @throws IllegalArgumentException in case the alpha value is invalid
         */
        public PDFBlendComposite( String id, @Nonnull BlendingMode mode, float alpha, boolean hasDefinedAlphaValue, boolean hasDefinedMaskValue, BufferedImage smask ) throws IllegalArgumentException 
        {
            super( mode, alpha, smask );
            this.id = id;
            this.hasDefinedAlphaValue = hasDefinedAlphaValue;
            this.hasDefinedMaskValue = hasDefinedMaskValue;
        }
        
        /**
         * @return true, if a alpha value is defined outside of a SMask
         */
        public boolean hasDefinedAlphaValue()
        {
            return hasDefinedAlphaValue;
        }

        /**
         * @return true, if a SMask is defined
         */
        public boolean hasDefinedMaskValue()
        {
            return hasDefinedMaskValue;
        }
        
        @Override
        public String toString()
        {
            return "PDFBlendComposite{" + "hasDefinedAlphaValue=" + hasDefinedAlphaValue + ", hasDefinedMaskValue=" + hasDefinedMaskValue
                + ", id='" + id + '\'' + super.toString() + '}';
        }
    }
}
