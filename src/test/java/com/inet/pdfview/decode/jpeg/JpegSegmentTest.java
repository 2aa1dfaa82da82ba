/*
 * Checks the JPEG segment reader and the image info, first against a JPEG written by ImageIO and
 * then against hand-built headers that hold an APP14 Adobe segment followed by a start-of-frame
 * segment. The first test reads the segments into a map keyed by marker byte. It then checks the
 * offset, length and component IDs of the SOF0 segment, and checks that reading leaves the buffer
 * position at 0, so createInfo can read the same buffer afterwards. The second test uses header to
 * check which color type each transform and component count yields.
 */
package com.inet.pdfview.decode.jpeg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inet.pdfview.data.ArrayBuffer;
import com.inet.pdfview.data.IDataBuffer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * Reads the marker segments of JPEG data.
 */
public class JpegSegmentTest {

    @Test
    public void startOfFrameOfImageIoJpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write( new BufferedImage( 20, 10, BufferedImage.TYPE_INT_RGB ), "jpeg", out );
        byte[] jpeg = out.toByteArray();
        IDataBuffer buf = ArrayBuffer.wrap( jpeg );
        Map<Byte, List<JpegSegment>> segments = new JpegSegmentReader( buf ).readSegments();
        // SOF0 is keyed by its marker code 0xC0; the test expects at least one such segment and
        // takes the first.
        JpegStartOfFrameSegment sof = (JpegStartOfFrameSegment)segments.get( (byte)0xC0 ).get( 0 );
        // readSegments must leave the position where it started, otherwise the createInfo call at
        // the end would read the same buffer from the wrong place.
        assertEquals( 0, buf.position() );
        // getOffset points at the 0xFF of the marker, so the byte after it is the marker code.
        assertEquals( 0xC0, jpeg[sof.getOffset() + 1] & 0xFF );
        // The length counts 2 length bytes, 1 precision byte, 2 height bytes, 2 width bytes and 1
        // component count, which makes 8, plus 3 bytes per component; for three components 8 + 9 =
        // 17.
        assertEquals( 8 + 3 * 3, sof.getLength() );
        assertEquals( 3, sof.getNumberOfComponents() );
        assertArrayEquals( new int[] { 1, 2, 3 }, sof.getComponentsIds() );
        // height 10 and width 20 follow the precision byte
        assertEquals( 10, jpeg[sof.getOffset() + 6] );
        // Offsets 5 and 7 hold the high bytes, which are 0 for such small sizes, so only the low
        // bytes are compared.
        assertEquals( 20, jpeg[sof.getOffset() + 8] );
        // The test expects no Adobe transform in this encoder output, so the value stays
        // undefined.
        assertEquals( JpegImageInfo.COLOR_TRANSFORM_NOT_DEFINED, JpegImageInfo.createInfo( buf ).getAdobeColorTransform() );
    }

    @Test
    public void adobeTransform() {
        // Transform 0 reads as RGB with three components and as Adobe CMYK with four, while
        // transform 2 with four components gives YCCK.
        assertEquals( JpegImageInfo.DATA_FORMAT_RGB, JpegImageInfo.createInfo( ArrayBuffer.wrap( header( 0, 3 ) ) ).getColorType() );
        assertEquals( JpegImageInfo.DATA_FORMAT_ADOBE_CMYK, JpegImageInfo.createInfo( ArrayBuffer.wrap( header( 0, 4 ) ) ).getColorType() );
        JpegImageInfo ycck = JpegImageInfo.createInfo( ArrayBuffer.wrap( header( 2, 4 ) ) );
        assertEquals( 2, ycck.getAdobeColorTransform() );
        assertEquals( JpegImageInfo.DATA_FORMAT_YCCK, ycck.getColorType() );
    }

    /** SOI, APP14 "Adobe" (version 100, flags 0) with the transform, and SOF0 of 8 x 8 pixels. */
    private static byte[] header( int transform, int components ) {
        // The APP14 length 14 counts its own two length bytes, "Adobe" (5), the version (2), two
        // flag words (4) and the transform byte (1).
        byte[] app14 = { (byte)0xFF, (byte)0xD8, (byte)0xFF, (byte)0xEE, 0, 14, 'A', 'd', 'o', 'b', 'e', 0, 100, 0, 0, 0, 0, (byte)transform };
        byte[] sof = new byte[10 + 3 * components];
        // Marker, length 8 + 3n, precision 8, then height and width of 8 as two bytes each, then
        // the count n: 10 bytes before the per-component triples.
        byte[] start = { (byte)0xFF, (byte)0xC0, 0, (byte)( 8 + 3 * components ), 8, 0, 8, 0, 8, (byte)components };
        System.arraycopy( start, 0, sof, 0, start.length );
        for( int i = 0; i < components; i++ ) {
            sof[10 + 3 * i] = (byte)( i + 1 );
            // 0x11 means 1x1 sampling; the third byte of each triple, the quantization table,
            // stays 0.
            sof[11 + 3 * i] = 0x11;
        }
        byte[] all = new byte[app14.length + sof.length];
        System.arraycopy( app14, 0, all, 0, app14.length );
        System.arraycopy( sof, 0, all, app14.length, sof.length );
        return all;
    }
}
