package com.inet.pdfview.decode.jpeg;

import javax.annotation.Nonnull;

public class JpegStartOfFrameSegment extends JpegSegment {
    
    private int[] compIds;

    /**
     * Instantiates a new JPEG START OF FRAME segment. It must be offset where we can see
     * the Marker.
     * 
     * @param offset Offset within file
     *            
     * @param length
     */
    JpegStartOfFrameSegment(int offset, int length, @Nonnull int[] compIds) {
        super(offset, length);
        // The array is stored as given, not copied, so the caller shares it with this segment.
        this.compIds = compIds;
    }
    
    /**
     * The count is the ID array length, one ID per component.
     */
    int getNumberOfComponents() {
        return compIds.length;
    }
    
    int[] getComponentsIds() {
        return compIds;
    }
    
}
