package com.inet.pdfview.decode.jpeg;

import com.inet.pdfview.data.IDataBuffer;

import java.util.List;
import java.util.Map;

/**
 * Holds information about the Jpeg image, which are important for decoding image data.
 */
public class JpegImageInfo {

    /** Flag, if the color transform isn't defined */
    public static final int COLOR_TRANSFORM_NOT_DEFINED = -1;
    /** Possible transform values, if a Adobe marker app segment is found */
    private static final int ADOBE_COLOR_TRANSFORM_CODE0 = 0;
    private static final int ADOBE_COLOR_TRANSFORM_CODE1 = 1;
    private static final int ADOBE_COLOR_TRANSFORM_CODE2 = 2;

    private int adobeColorTransform = COLOR_TRANSFORM_NOT_DEFINED;
    private int numberOfComponent;

    /**
     * Data formats as returned by {@link #getColorType()}.
     */
    public static final int DATA_FORMAT_YCCK = 2;
    public static final int DATA_FORMAT_YCbCr = 1;
    public static final int DATA_FORMAT_ADOBE_CMYK = 0;
    public static final int DATA_FORMAT_RGB = 3;

    /**
     * Constructor
     * @param numberOfComponent the number of components from the start of frame segment, or -1
     * @param compsId the component ids from the start of frame segment, or null
     * @param adobeColorTransform the Adobe color transform code, or COLOR_TRANSFORM_NOT_DEFINED
     */
    private JpegImageInfo(int numberOfComponent, int[] compsId, int adobeColorTransform) {
        this.numberOfComponent = numberOfComponent;
        this.adobeColorTransform = adobeColorTransform;
    }


    /**
     * @return the adobe transform code, if present or the reserved value
     */
    public int getAdobeColorTransform() {
        return adobeColorTransform;
    }



    public static JpegImageInfo createInfo(IDataBuffer imageData) {
        JpegSegmentReader reader = new JpegSegmentReader(imageData);
        Map<Byte,List<JpegSegment>> segments = reader.readSegments();
        int numberOfComponent = -1;
        int compsId[] = null;
        // The JPEG SOF0 (baseline) marker is preferred. The SOF1 (extended sequential) marker is
        // read only when no SOF0 segment exists. With any other frame type, numberOfComponent
        // stays -1.
        List<JpegSegment> segmentList = segments.get((byte)0xC0);
        if (segmentList == null || segmentList.size()==0) {
            segmentList = segments.get((byte)0xC1);
        }
        if (segmentList != null && segmentList.size()!=0) {
            // Only the first start of frame segment counts; later ones are ignored.
            for (JpegSegment jpegSegment : segmentList) {
                if (jpegSegment instanceof JpegStartOfFrameSegment) {
                    JpegStartOfFrameSegment sfs = (JpegStartOfFrameSegment) jpegSegment;
                    numberOfComponent = sfs.getNumberOfComponents();
                    compsId = sfs.getComponentsIds();
                    break;
                }
            }
        }

        int adobeColorTransform = COLOR_TRANSFORM_NOT_DEFINED;
        // 0xEE is the APP14 marker that carries the Adobe segment. Only its first instance is
        // used.
        segmentList = segments.get((byte)0xEE);
        if (segmentList != null && segmentList.size()!=0) {
            for (JpegSegment jpegSegment : segmentList) {
                if (jpegSegment instanceof JpegAdobeSegment) {
                    JpegAdobeSegment adobe = (JpegAdobeSegment)jpegSegment;
                    adobeColorTransform = adobe.getColorTransform();
                    break;
                }
            }
        }

        return new JpegImageInfo(numberOfComponent, compsId, adobeColorTransform);
    }

    /**
     * Uses the given transform if no Adobe transform was found in the image.
     *
     * @param adobeTransform the Adobe Transform installed, if any
     * @return true if a color transform is defined
     */
    public boolean needsSpecialHandling(int adobeTransform) {
        // The image's own Adobe value always wins. The given transform is stored only when the
        // image had none, and from then on it also decides getColorType().
        if (adobeColorTransform == COLOR_TRANSFORM_NOT_DEFINED) {
            adobeColorTransform = adobeTransform;
        }
        return adobeColorTransform != COLOR_TRANSFORM_NOT_DEFINED;
    }

    public int getColorType() {
        switch(adobeColorTransform) {
            case ADOBE_COLOR_TRANSFORM_CODE0:
                // Transform 0 with 3 components is plain RGB. Any other count, including -1 when
                // no frame header was found, is taken as CMYK.
                if (numberOfComponent == 3) {
                    return DATA_FORMAT_RGB;
                }
                return DATA_FORMAT_ADOBE_CMYK;
            case ADOBE_COLOR_TRANSFORM_CODE1:
                return DATA_FORMAT_YCbCr;
            case ADOBE_COLOR_TRANSFORM_CODE2:
                return DATA_FORMAT_YCCK;
            // Unknown codes and COLOR_TRANSFORM_NOT_DEFINED also fall back to CMYK.
            default:
                return DATA_FORMAT_ADOBE_CMYK;
        }
    }
}
