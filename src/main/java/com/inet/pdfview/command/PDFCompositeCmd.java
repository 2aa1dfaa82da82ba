package com.inet.pdfview.command;

import com.inet.cache.image.SerializableImage;
import com.inet.pdfview.PDFRenderer;
import com.inet.pdfview.PDFSMask;
import com.inet.shared.utils.BlendComposite;

import javax.annotation.Nonnull;

/**
 * set alpha and transparency
 */
public class PDFCompositeCmd extends PDFCmd {

    /**
     * Marker for an alpha that was never set. The setters clamp to 0..1, so any negative value
     * here means undefined.
     */
    private final static float VALUE_NOT_DEFINED = -1;

    private float alphaFill = VALUE_NOT_DEFINED; // 1 = opaque

    private float alphaStroke = VALUE_NOT_DEFINED; // 1 = opaque

    private BlendComposite.BlendingMode blendingMode = BlendComposite.BlendingMode.NORMAL;

    private PDFSMask pdfsMask;

    private boolean hasExplicitSMask;

    final private String pdfID;

    /**
     * @param pdfID document ID
     */
    public PDFCompositeCmd(String pdfID) {
        this.pdfID = pdfID;
    }

    /**
     * @param alphaFill for non stroked elements
     */
    public void setAlphaFill(float alphaFill) {
        // Clamps to 0..1, e.g. 1.5 becomes 1 and -0.2 becomes 0. Callers therefore can never store
        // the undefined marker.
        this.alphaFill = Math.max(0, Math.min(alphaFill, 1));
    }

    /**
     * @param alphaStroke for stroked elements
     */
    public void setAlphaStroke(float alphaStroke) {
        // Clamped like the fill alpha, so a negative value only remains while the stroke alpha is
        // unset.
        this.alphaStroke = Math.max(0, Math.min(alphaStroke, 1));
    }

    /**
     * @param blendingMode of the current blending mode
     */
    public void setBlendingMode(BlendComposite.BlendingMode blendingMode) {
        this.blendingMode = blendingMode;
    }

    /**
     * SMask is initialized as part of the state processor. An initailizistion with null mean that an SMask is defined
     * but without any low level command e.g. ExtGState SMask/Form.
     * The isEmpty will provide the information that it the smask was really defined.
     * 
     * @param pdfsMask the pdfsMask to set
     */
    public void setPdfsMask(PDFSMask pdfsMask) {
        // Null is allowed and still marks the mask as explicitly defined, so hasSMask() reports
        // true even without drawable commands.
        this.pdfsMask = pdfsMask;
        hasExplicitSMask = true;
    }

    /**
     * Reports whether setPdfsMask was called, not whether a mask with content exists.
     */
    public boolean hasSMask() {
        return hasExplicitSMask;
    }

    /* (non-Javadoc)
     * @see com.inet.pdfview.command.PDFCmd#execute(com.inet.pdfview.PDFRenderer) */
    @Override
    public void execute(PDFRenderer renderer) {
        SerializableImage maskImage = null;
        // The group image is rendered only for a mask with content. Otherwise both composites get
        // a null mask image.
        boolean smaskHasDrawableCommands = pdfsMask != null && !pdfsMask.isEmpty();
        if (smaskHasDrawableCommands) {
            maskImage = pdfsMask.createGroupImage(renderer.getPageIndex(), renderer.getPageSize());
        }

        // Math.abs turns the undefined marker -1 into 1 (opaque), and the flag alpha >= 0 records
        // that no alpha was set. A set alpha of 0.5 gives alpha 0.5 with the flag true.
        PDFBlendComposite blendCompositeFill =
                new PDFBlendComposite(pdfID, blendingMode, Math.abs(alphaFill), alphaFill >= 0, hasExplicitSMask,
                        maskImage);
        PDFBlendComposite blendCompositeStroke =
                new PDFBlendComposite(pdfID, blendingMode, Math.abs(alphaStroke), alphaStroke >= 0, hasExplicitSMask,
                        maskImage);
        // The same mask image instance is shared by the fill composite (true) and the stroke
        // composite (false).
        renderer.getCurrentState().addComposite(blendCompositeFill, true);
        renderer.getCurrentState().addComposite(blendCompositeStroke, false);
    }

    @Override
    public String toString() {
        return "Composite{ alphaFill=" + alphaFill + ", alphaStroke=" + alphaStroke + ", blendingMode=" + blendingMode
                + ", pdfsMask=" + pdfsMask + " }";
    }

    public static class PDFBlendComposite extends BlendComposite {

        private boolean hasDefinedAlphaValue;

        private boolean hasDefinedMaskValue;

        private String id;

        /**
         * @param id the ID of the document to separate the results. Currently not used.
         * @param mode
         * @param alpha
         * @param hasDefinedAlphaValue
         * @param hasDefinedMaskValue
         */
        public PDFBlendComposite(String id, @Nonnull BlendingMode mode, float alpha,
                boolean hasDefinedAlphaValue, boolean hasDefinedMaskValue) {
            this(id, mode, alpha, hasDefinedAlphaValue, hasDefinedMaskValue, null);
        }

        /**
         * @param id     the ID of the document to separate the results. Currently not used.
         * @param mode
         * @param alpha
         * @param hasDefinedAlphaValue
         * @param hasDefinedMaskValue
         * @param smask
         * @throws IllegalArgumentException
         */
        public PDFBlendComposite(String id, @Nonnull BlendingMode mode, float alpha,
                boolean hasDefinedAlphaValue, boolean hasDefinedMaskValue, SerializableImage smask)
                throws IllegalArgumentException {
            super(mode, alpha, smask);
            this.id = id;
            this.hasDefinedAlphaValue = hasDefinedAlphaValue;
            this.hasDefinedMaskValue = hasDefinedMaskValue;
        }

        /**
         * @return the hasDefineAlphaValue
         */
        public boolean hasDefinedAlphaValue() {
            return hasDefinedAlphaValue;
        }

        /**
         * @return the hasDefinedMaskValue
         */
        public boolean hasDefinedMaskValue() {
            return hasDefinedMaskValue;
        }

        @Override
        public String toString() {
            return "PDFBlendComposite{" + "hasDefinedAlphaValue=" + hasDefinedAlphaValue + ", hasDefinedMaskValue="
                    + hasDefinedMaskValue + ", id='" + id + '\'' + super.toString() + '}';
        }
    }

}
