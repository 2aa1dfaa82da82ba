package com.inet.pdfview;

import com.inet.cache.image.SerializableImage;
import com.inet.pdfview.control.ControlData;
import com.inet.pdfview.decrypt.PDFDecrypter;
import com.inet.pdfview.error.PDFParseException;
import com.inet.pdfview.font.PDFFont;
import com.inet.pdfview.structure.StructureContext;
import com.inet.pdfview.structure.StructureType;

import java.awt.BasicStroke;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base class for the creating the parser output. When using a ContentParser
 * instance the listener can decide the output and processing.
 */
public interface ParserListener
{
    /**
     * Element types used for doRead method.
     */
    public enum ELEMENT_TYPE
    {
        /**
         * Text element type.
         */
        text,

        /**
         * Text element type without character mapping. If doRead on this element
         * type returns true, text elements are reported without a valid unicode mapping.
         */
        textNoCharMapping,

        /**
         * Shape element type.
         */
        shape,

        /**
         * Image element type.
         */
        image,

        /**
         * Annotation element type.
         */
        annotation,

        /**
         * Structure element type. See also startStructureElement
         */
        structure;

    }

    /**
     * Called when the parser starts parsing of a new page.
     *
     * @param page page object
     */
    void startPage( PDFPage page );

    /**
     * Called when the parser has found a new element.
     *
     * @param font the pdf font
     * @param fontSize the font size
     * @param transform current transformation
     * @param text original text
     * @param fillPaint the fill paint, may be null
     * @param strokePaint the stroke paint, may be null
     * @param charWidths widths of all characters, may be null
     * @param kerning kernings of all characters, may be null
     * @param hasUnicodeMapping set true if the font offers a to-unicode table
     * @param isVisible true if we are not in an invisible clip region
     */
    void addTextElement( PDFFont font, float fontSize, AffineTransform transform, String text, Paint fillPaint,
                         Paint strokePaint, double[] charWidths, double[] kerning, boolean hasUnicodeMapping,
                         boolean isVisible );

    /**
     * Called when the parser has found a new element.
     *
     * @param fill set if shape should be filled
     * @param windingRule Constants of this type may be used to define the
     *        behavior of the outline processing rules in the Shape.getPathIterator
     *        methods of objects that implement this interface.
     * @param location the location
     * @param shape the shape
     * @param pen the pen or null, if only the filling should be drawn
     * @param fillPaint the fill paint, may be null
     * @param strokePaint the stroke paint, may be null
     */
    void addShapeElement( boolean fill, int windingRule, Point2D location, Shape shape, BasicStroke pen,
                          Paint fillPaint, Paint strokePaint );

    /**
     * Called when the parser has found a new element.
     *
     * @param image the image
     * @param metaData image info
     * @param transform transform
     * @param clip current clip or null
     * @param bgColor color to render at the end
     * @param isInterpolate true if the image is small and should be displayed interpolate
     */
    void addImageElement( SerializableImage image, PDFImageMeta metaData,
                          AffineTransform transform, Shape clip, int bgColor, boolean isInterpolate );

    /**
     * Annotations are sent last as annotations.
     *
     * @param annotation annot element
     * @param page page of annotation
     * @param decrypter decrypter
     * @param cache cache
     * @throws PDFParseException parsing issue
     */
    void addAnnotationElement( final PDFObject annotation, final PDFPage page, final PDFDecrypter decrypter,
                               CacheAccess cache ) throws PDFParseException;

    /**
     * Add a new control element
     *
     * @param data control data
     */
    void addControl( ControlData data );

    /**
     * If set to true, this listener is used by CrystalReports
     *
     * @param crystalExport if true we export for the Crystal Reports format
     */
    void setCrystalReportsExport( boolean crystalExport );

    /**
     * Notifies about a new structure element with attributes like "language",
     * "alternative text" and "text replacement".
     *
     * @param type element type
     * @param language optional language of the element
     * @param alternativeText optional alternative text for the element
     * @param actualText optional text replacement for the element
     */
    default void startStructureElement( @Nonnull StructureType type, @Nullable String language, @Nullable String alternativeText, @Nullable String actualText )
    {
        // By default this falls back to the deprecated single-argument method and drops the
        // language, alternative text and actual text. Implementations that override only the old
        // method therefore still receive every structure start.
        startStructureElement( type );
    }

    /**
     * Notifies about a new structure element
     *
     * @param type element type
     * @deprecated use
     *             {@link #startStructureElement(StructureType, String, String, String)}
     *             to wrap elements with suitable structure.
     */
    @Deprecated
    void startStructureElement( @Nonnull StructureType type );

    /**
     * Notifies the end of the current structure element
     *
     * @param type element type
     */
    void endStructureElement( @Nonnull StructureType type );

    /**
     * Notifies about a new structure element with its context from the structure tree.
     *
     * @param context the element's type, language, alternative and actual text
     */
    default void startStructureElement( @Nonnull StructureContext context )
    {
        // Every start notification ends up in this four-argument method and then in the
        // single-argument one. A listener can override whichever level it needs and still see
        // starts sent at a higher level.
        startStructureElement( context.getType(), context.getLanguage(), context.getAlt(), context.getActualText() );
    }

    /**
     * Notifies the end of the structure element with this context
     *
     * @param context the element's context from the structure tree
     */
    default void endStructureElement( @Nonnull StructureContext context )
    {
        // By default only the type of the context is passed on, so listeners that override only
        // the type-based end method still see every end.
        endStructureElement( context.getType() );
    }

    /**
     * Notifies the start of content that belongs to no structure element, such as an artifact.
     */
    default void startUntaggedContent()
    {
    }

    /**
     * Notifies the end of content that belongs to no structure element.
     */
    default void endUntaggedContent()
    {
    }

    /**
     * Implement this method to return if a element type should be calculated or
     * not. This gives a renderer the chance to ignore unused types.
     *
     * @param type an EntryType value.
     * @return true if the element should be calculated and send to the listener
     *         or false if the nothing will be calculated or send else.
     */
    default boolean doRead( ELEMENT_TYPE type )
    {
        // By default every element type is computed and sent. Returning false lets the parser skip
        // the work for types the listener ignores.
        return true;
    }

    /**
     * generic meta information of the image
     */
    public class PDFImageMeta
    {

        /**
         * Graphic of an image.
         *
         */
        public enum TYPE
        {
            /**
             * gray scale with maximal 16 bit per channel
             */
            GRAY,
            /**
             * RGB color with maximal 16 bit per channel
             */
            RGB,
            /**
             * CMYK color with maximal 16 bit per channel
             */
            CMYK,
            /**
             * unknown format
             */
            unknown
        };

        /**
         * Null after the no-argument constructor, like format; hasAlpha is then false.
         */
        private TYPE type;

        private boolean hasAlpha;

        private String format;

        /**
         * create an empty meta object
         */
        public PDFImageMeta()
        {
        }

        /**
         * create an object with set data.
         *
         * @param type the type of the image.
         * @param hasAlpha if an alpha channel exists in the image.
         * @param format the SerializableImage format or null if the
         *        SerializableImage is only used as imported on the client and no
         *        additional image transformation has been done by the plugin.
         */
        public PDFImageMeta( TYPE type, boolean hasAlpha, String format )
        {
            // The values are stored as given, without any check; type and format may be null.
            this.type = type;
            this.hasAlpha = hasAlpha;
            this.format = format;
        }

        /**
         * copy the values from another metadata object.
         *
         * @param metaData other meta data to copy the values from.
         */
        public void setMetaData( PDFImageMeta metaData )
        {
            // A field-by-field copy. The enum, boolean and String fields are immutable, so later
            // changes to metaData don't show up here. A null metaData throws a
            // NullPointerException.
            this.type = metaData.type;
            this.hasAlpha = metaData.hasAlpha;
            this.format = metaData.format;
        }

        /**
         * get the graphic type of the image.
         *
         * @return the graphic type.
         */
        public TYPE getType()
        {
            // Null if the object was made with the no-argument constructor and never filled.
            return type;
        }

        /**
         * check if the image has an alpha channel.
         *
         * @return true is the image has an alpha channel.
         */
        public boolean hasAlpha()
        {
            return hasAlpha;
        }

        /**
         * get the format of the image.
         *
         * @return format of the SerializableImage or null if the SerializableImage is only used as
         *         imported on the client and no additional image transformation
         *         has been done by the plugin.
         */
        public String getFormat()
        {
            // Null means no transformation was done, not that the format is unknown.
            return format;
        }

    }
}
