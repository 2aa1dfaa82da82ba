package com.inet.pdfview;

import com.inet.cache.image.SerializableImage;
import com.inet.pdfview.control.ControlData;
import com.inet.pdfview.decrypt.PDFDecrypter;
import com.inet.pdfview.error.PDFParseException;
import com.inet.pdfview.font.PDFFont;
import com.inet.pdfview.structure.StructureType;

import java.awt.BasicStroke;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * The graphic of a PDF file can be added to the listener. This allow a more flexible way to set the graphic stream.
 * <p>
 * The origin of the coordinates for the outside of the ParserListener is the upper left corner of the page.
 */
public interface ParserListener {

    /**
     * Values passed to doRead, so an implementation can say which kinds of output it wants.
     */
    public enum ELEMENT_TYPE {text, textNoCharMapping, shape, image, annotation, structure }

    /**
     * Start to parse the next page.
     */
    void startPage( PDFPage page );

    /**
     * add a text element. The text rendering mode 2 (filltext and stroketext) is executed as rendering mode 0, but give the stroke color instead
     * the fill color.
     * 
     * @param pdffont the font of the element
     * @param fontsize the final font size
     * @param transform the transformation of the element
     * @param text the text of the element
     * @param fieldColor the color to fill the text
     * @param strokeColor the color to stroke the text
     * @param dontConsiderRTL the text must be filled left to right, even there are RGL characters
     * @param underlined true if text should be underlined
     */
    void addTextElement( PDFFont pdffont, float fontsize, AffineTransform transform, String text, Paint fieldColor, Paint strokeColor,
            double[] textMetrics, double[] yPositions, boolean dontConsiderRTL, boolean underlined );

    /**
     * Add an element of the type shape to the graphic stream.
     * 
     * @param shape shape as path. Can be a line only or a fill.
     * @param stroke the describing line
     * @param pt stroke paint
     * @param wt fill paint
     */
    void addShapeElement( boolean fill, int windingRule, Point2D startPoint, Shape shape, BasicStroke stroke, Paint pt, Paint wt );


    /**
     * Add an image element. If the image is x-form the image is already transform to an flat image. This can by limit the detail of images in
     * zoom view.
     * 
     * @param image the image
     * @param transform the transform for the image to pdf-view coordinate system. The given image is 1 x 1 in size so it can be negative scale.
     * @param clip the clip shape for the image
     * @param alpha the alpha value to render
     * @param smoothing set true to print the image smooth, false to print the image as it is
     */
    void addImageElement( SerializableImage image, AffineTransform transform, Shape clip, int alpha, boolean smoothing );

    /**
     * Add an annotation element. There is no other output than this annotation. So if one type of annotation is not handled, you must implement
     * it here direct.
     * 
     * @param annotDict the annotation dictionary
     * @param page the current page
     * @param decrypt a decrypter
     * @param cache a local cache for this page and the file dictionary
     * @throws PDFParseException if any object of the annotation buffer is invalid
     */
    void addAnnotationElement( final PDFObject annotDict, PDFPage page, PDFDecrypter decrypt, CacheAccess cache ) throws PDFParseException;

    /**
     * Add a control to the current element.
     * 
     * @param control a control for some element inside the PDF
     */
    void addControl( ControlData control );

    /**
     * Set that the document was exported by Crystal Reports. This can provoke a difference between readed and displayed elements.
     * 
     * @param usesCrystalReports true, if Crystal Reports was detected
     */
    void setCrystalReportsExport( boolean usesCrystalReports );

    /**
     * start of a structure element that optional can provide a bookmark
     * @param stype the structure element type and bookmark data
     */
    void startStructureElement(StructureType stype);

    /**
     * end of a structure element
     * @param stype the structure element type and bookmark data
     */
    void endStructureElement(StructureType stype);
    /**
     * Allows to ignore some elements that have no meaning for the implementation. its just a optimization for the used parser logic.
     * @param elementType the type to check
     * @return true if the type is of interest, false otherwise
     */
    default boolean doRead( ELEMENT_TYPE elementType ) {
        // By default every element type is read. An implementation returns false for a type to let
        // the parser skip building that output, for example images for a text-only consumer.
        return true;
    }
}
