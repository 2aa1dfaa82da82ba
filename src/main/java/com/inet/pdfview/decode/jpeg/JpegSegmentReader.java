/*
 * Scans a JPEG byte stream for marker segments up to the first frame header or scan start, and
 * groups the parsed ones by marker byte. The constructor copies the buffer's remaining bytes into
 * an array. readSegments then walks that array with the shared cursor pos, using hasPayload to
 * decide whether a two-byte length follows each marker. readSegment turns SOF0/SOF1 and Adobe
 * APP14 segments into JpegStartOfFrameSegment and JpegAdobeSegment objects. available guards the
 * multi-byte reads, and dataStartAchieved ends the scan.
 */
package com.inet.pdfview.decode.jpeg;

import com.inet.pdfview.PDFParser;
import com.inet.pdfview.data.IDataBuffer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JpegSegmentReader {
    
    public static final boolean DEBUG = false;
    
    private byte[] imageData;
    
    private int fileoffset; // only for DEBUG
    
    private final int imageDataSize;
    
    /**
     * Read cursor shared by readSegments, readSegment, readUShort and available; each read
     * advances it.
     */
    private int pos;
    
    /**
     * Set by a frame header or scan start. Neither this flag nor pos is ever reset, so once the
     * flag is set a second call to readSegments returns an empty map.
     */
    private boolean dataStartAchieved;
    
    JpegSegmentReader(IDataBuffer data) {
        // The array is sized to data.remaining() and filled through a duplicate of the buffer;
        // imageDataSize then bounds every check in available.
        this.imageData = new byte[data.remaining()];
        data.duplicate().get(imageData);
        this.imageDataSize = imageData.length;
    }

    void setOffsetForDebug(int offset) {
        this.fileoffset = offset;
    }
    
    /**
     * Return codes of hasPayload: the marker is followed by a big-endian length field (1), stands
     * alone (0), or is not listed (-1).
     */
    int HAS_PAYLOAD = 1, HAS_NO_PAYLOAD = 0, UNKNOWN = -1;

    public Map<Byte, List<JpegSegment>> readSegments() {
        Map<Byte, List<JpegSegment>> map = new HashMap<>();
        boolean markerFound=false;
        int nextSegmentPos = 0;
        boolean checkNextPos = true;
        // Stops at the end of the data, or once a frame header or scan start has set
        // dataStartAchieved.
        while(pos < imageDataSize  && !dataStartAchieved) {
            byte b  = imageData[pos++];
            if(b == (byte)0xFF) {
                // An 0xFF only opens a marker once pos has reached nextSegmentPos, so 0xFF bytes
                // inside a known segment's payload are ignored. A run of 0xFF fill bytes keeps
                // markerFound set.
                markerFound = pos >= nextSegmentPos;
                continue;
            }
            if (markerFound) {
                // A 0x00 after 0xFF is a stuffed byte, not a marker.
                if (b == 0) {
                    markerFound = false; // skip 0xFF00 combination
                } else {
                    // After the first segment, the marker byte should leave pos exactly two bytes
                    // past nextSegmentPos (the 0xFF plus the marker itself). On a mismatch
                    // checkNextPos turns false, and because the else belongs to the inner if, it
                    // stays false for the rest of the scan.
                    if (checkNextPos && nextSegmentPos != 0)
                        if (pos != nextSegmentPos + 2) {
                            checkNextPos = false;
                            markerFound = false;
                        } else
                            checkNextPos = true;
                    // Offset of the 0xFF that opened this marker.
                    int currentSegmentPos = pos - 2;
                    int currentSegmentLength;
                    if (hasPayload(b) == HAS_PAYLOAD) {
                        if (!available(2)) {
                            break;
                        }
                        // The length counts its own two bytes and the payload, but not the two
                        // marker bytes.
                        currentSegmentLength = readUShort();
                        int hold = pos;
                        // If readSegment parsed the segment and pos is not currentSegmentPos +
                        // length, pos goes back to just after the length field, so the following
                        // bytes are scanned again for the next 0xFF. When readSegment returns
                        // false, pos stays wherever it stopped.
                        if (readSegment(b, currentSegmentPos, currentSegmentLength, map) && pos != currentSegmentPos + currentSegmentLength) {
                            pos = hold;
                        }
                    } else if (hasPayload(b) == HAS_NO_PAYLOAD)
                        currentSegmentLength = 0;
                    else {
                        currentSegmentLength = 0;
                        // An unlisted marker has no known length, so position checks are switched
                        // off for the rest of the scan.
                        checkNextPos = false;
                    }
                    // Offset of the next expected 0xFF. For example, a marker at 10 with length 16
                    // gives 10 + 16 + 2 = 28, and reading its marker byte then leaves pos at 30.
                    nextSegmentPos = currentSegmentPos + currentSegmentLength + 2;
                }
                markerFound = false;
            }
        }
        return map;
    }

    private boolean readSegment(byte marker, int position, int length, Map<Byte, List<JpegSegment>> map) {
        switch (marker) {
        // Case labels narrow to their low byte, so (byte)0xFFC0 is 0xC0, which is the marker byte
        // read after 0xFF.
        case (byte)0xFFC0, // Start Of Frame(SOF0):Baseline DCT
             (byte)0xFFC1: // Start Of Frame(SOF1)?
            if (!available(6)) {
                return false;
            }
            int imageDataPrecision = imageData[pos++]; // imageDataPrecision
            readUShort(); // verticalSize
            readUShort(); // horizontalSize
            // Masked so that counts from 128 to 255 stay positive and available receives a
            // non-negative size.
            int numberOfComponents = imageData[pos++] & 0xFF;
            if (!available(numberOfComponents * 3)) {
                return false;
            }
            List<JpegSegment> list = checkList(marker, map);
            int[] compIds = new int[numberOfComponents];
            for (int i = 0; i < numberOfComponents; i++) {
                compIds[i] = imageData[pos];
                // Each component entry is three bytes, and only the first one, its id, is kept.
                pos += 3; // id, sampling factors, quantization table
            }
            // The first frame header ends the scan in readSegments.
            this.dataStartAchieved = true; // no more segments - data comes
            list.add(new JpegStartOfFrameSegment(position, length, compIds));
            return true;
        case (byte)0xFFEE: // Adobe specific
            if (length < 14) {
                PDFParser.LOGGER.error("Adobe specific code length must be 14");
                return false;
            }
            // Covers the identifier, a zero byte, the version, two two-byte flag words and the
            // transform byte: identifier length + 1 + 1 + 4 + 1.
            if (!available(JpegAdobeSegment.ADOBE_SEGMENT_DEFINITION.length + 7)) {
                return false;
            }
            for (int i = 0; i < JpegAdobeSegment.ADOBE_SEGMENT_DEFINITION.length; i++) {
                if (imageData[pos++] != JpegAdobeSegment.ADOBE_SEGMENT_DEFINITION[i])
                    return false;
            }
            if (imageData[pos++] != 0) // ensure the last byte is zero
                return false;
            int version = imageData[pos++] & 0xFF;
            readUShort(); // flags0
            readUShort(); // flags1
            int colorTransform = imageData[pos++]; // color transform code
            List<JpegSegment> adobeList = checkList(marker, map);
            adobeList.add(new JpegAdobeSegment(position, length, colorTransform));
            return true;
        // Standalone and restart markers carry nothing that is parsed here.
        case (byte)0xFFD8, // Start Of Image(SOI):Baseline DCT
        (byte)0xFFD9, // End Of Image(EOI)
        (byte)0xFFD0, // Restart(0)
        (byte)0xFFD1, // Restart(1)
        (byte)0xFFD2, // Restart(2)
        (byte)0xFFD3, // Restart(3)
        (byte)0xFFD4, // Restart(4)
        (byte)0xFFD5, // Restart(5)
        (byte)0xFFD6, // Restart(6)
        (byte)0xFFD7:// Restart(7)
            return false;
        // Nothing is read, so pos stays just after the length field and the scan ends there.
        case (byte)0xFFDA: // SOS
            this.dataStartAchieved = true;
            return true;
        default:
            return false;
        }
    }

    /**
     * Only SOI and EOI count as having no payload. The restart markers are grouped with the
     * length-bearing markers, and anything unlisted, such as 0xCC, is UNKNOWN.
     */
    int hasPayload(byte marker) {
        switch (marker) {
        case (byte)0xFFC0, // Start Of Frame(SOF0):Baseline DCT
                (byte)0xFFC1, // Start Of Frame(SOF1)
                (byte)0xFFC2, // Start Of Frame(SOF2)
                (byte)0xFFC4, // Define Huffman Table(s)
                (byte)0xFFE0, // Application-specific(APP0)
                (byte)0xFFE1, // Application-specific(APP1)
                (byte)0xFFE2, // Application-specific(APP2)
                (byte)0xFFE3, // Application-specific(APP3)
                (byte)0xFFE4, // Application-specific(APP4)
                (byte)0xFFE5, // Application-specific(APP5)
                (byte)0xFFE6, // Application-specific(APP6)
                (byte)0xFFE7, // Application-specific(APP7)
                (byte)0xFFE8, // Application-specific(APP8)
                (byte)0xFFE9, // Application-specific(APP9)
                (byte)0xFFEA, // Application-specific(APPa)
                (byte)0xFFEB, // Application-specific(APPb)
                (byte)0xFFEC, // Application-specific(APPc)
                (byte)0xFFED, // Application-specific(APPd)
                (byte)0xFFEE, // Adobe-specific(APPe)
                (byte)0xFFEF, // Application-specific(APPf)
                (byte)0xFFFE, // Comment
                (byte)0xFFDB, // Define Quantization Table(s)
                (byte)0xFFDD, // Define Restart Interval
                (byte)0xFFDA: // Start Of Scan(SOS)
            return HAS_PAYLOAD;
        case (byte)0xFFD0, // Restart(0)
                (byte)0xFFD1, // Restart(1)
                (byte)0xFFD2, // Restart(2)
                (byte)0xFFD3, // Restart(3)
                (byte)0xFFD4, // Restart(4)
                (byte)0xFFD5, // Restart(5)
                (byte)0xFFD6, // Restart(6)
                (byte)0xFFD7:// Restart(7)
            return HAS_PAYLOAD;
        case (byte)0xFFD8, // Start Of Image(SOI):Baseline DCT
                (byte)0xFFD9: // End Of Image(EOI)
            return HAS_NO_PAYLOAD;
        default:
            return UNKNOWN;
        }
    }

    private boolean available(int count) {
        // The count >= 0 test rejects negative sizes, such as a product computed from a bad count.
        return count >= 0 && pos + count <= imageDataSize;
    }

    /**
     * Big-endian: bytes 0x01 0x2C give 300. There is no bounds check here, so callers test
     * available(2) or more before calling.
     */
    int readUShort() {
        int highByte = imageData[pos++] & 0xFF;
        int lowByte = imageData[pos++] & 0xFF;
        return highByte << 8 | lowByte;
    }

    /**
     * Gets or creates the list for a marker, so repeated markers of one kind collect in one list
     * in the order they appear.
     */
    private List<JpegSegment> checkList(byte marker, Map<Byte, List<JpegSegment>> map) {
        List<JpegSegment> list = map.get(marker);
        if (list == null) {
            list = new ArrayList<>();
            map.put(marker, list);
        }
        return list;
    }

    /**
     * Readable label for a marker byte, or null when the marker is not listed. Case 0x0000 labels
     * the stuffed byte that follows 0xFF.
     */
    String getName(byte marker) {
        String name = null;
        switch (marker) {
        case (byte)0xFFC0:
            name = "Start Of Frame(SOF0):Baseline DCT";
            break;
        case (byte)0xFFC1:
            name = "Start Of Frame(SOF1)?";
            break;
        case (byte)0xFFC2:
            name = "Start Of Frame(SOF2):Progressive DCT";
            break;
        case (byte)0xFFC4:
            name = "Define Huffman Table(s)";
            break;
        case (byte)0xFFCC:
            name = "Define Arithmetic Table";
            break;
        case (byte)0xFFD0:
            name = "Restart(0)";
            break;
        case (byte)0xFFD1:
            name = "Restart(1)";
            break;
        case (byte)0xFFD2:
            name = "Restart(2)";
            break;
        case (byte)0xFFD3:
            name = "Restart(3)";
            break;
        case (byte)0xFFD4:
            name = "Restart(4)";
            break;
        case (byte)0xFFD5:
            name = "Restart(5)";
            break;
        case (byte)0xFFD6:
            name = "Restart(6)";
            break;
        case (byte)0xFFD7:
            name = "Restart(7)";
            break;
        case (byte)0xFFD8:
            name = "Start Of Image(SOI):Baseline DCT";
            break;
        case (byte)0xFFD9:
            name = "End Of Image(EOI)";
            break;
        case (byte)0xFFDA:
            name = "Start Of Scan(SOS)";
            break;
        case (byte)0xFFDB:
            name = "Define Quantization Table(s)";
            break;
        case (byte)0xFFDD:
            name = "Define Restart Interval";
            break;
        case (byte)0xFFE0:
            name = "Application-specific(APP0)";
            break;
        case (byte)0xFFE1:
            name = "Application-specific(APP1)";
            break;
        case (byte)0xFFE2:
            name = "Application-specific(APP2)";
            break;
        case (byte)0xFFE3:
            name = "Application-specific(APP3)";
            break;
        case (byte)0xFFE4:
            name = "Application-specific(APP4)";
            break;
        case (byte)0xFFE5:
            name = "Application-specific(APP5)";
            break;
        case (byte)0xFFE6:
            name = "Application-specific(APP6)";
            break;
        case (byte)0xFFE7:
            name = "Application-specific(APP7)";
            break;
        case (byte)0xFFE8:
            name = "Application-specific(APP8)";
            break;
        case (byte)0xFFE9:
            name = "Application-specific(APP9)";
            break;
        case (byte)0xFFEA:
            name = "Application-specific(APPa)";
            break;
        case (byte)0xFFEB:
            name = "Application-specific(APPb)";
            break;
        case (byte)0xFFEC:
            name = "Application-specific(APPc)";
            break;
        case (byte)0xFFED:
            name = "Application-specific(APPd)";
            break;
        case (byte)0xFFEE:
            name = "Adobe-specific(APPe)";
            break;
        case (byte)0xFFEF:
            name = "Application-specific(APPf)";
            break;
        case (byte)0xFFFE:
            name = "Comment";
            break;
        case (byte)0x0000:
            name = "Skip";
            break;
        default:
            break;
        }
        return name;
    }
    
}
