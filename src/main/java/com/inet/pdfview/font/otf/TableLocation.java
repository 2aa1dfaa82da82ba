package com.inet.pdfview.font.otf;

/**
 * Where a table lies in a font file: its offset from the start of the file and its length in bytes.
 */
class TableLocation {

    private final int offset;

    private final int length;

    /**
     * Create a location.
     * @param offset the offset of the table in the file
     * @param length the length of the table in bytes
     */
    TableLocation( int offset, int length ) {
        // Offset and length are kept as read from the table record, without checks against the
        // file size.
        this.offset = offset;
        this.length = length;
    }

    /**
     * The offset of the table.
     * @return the offset from the start of the file
     */
    int getOffset() {
        return offset;
    }

    /**
     * The length of the table.
     * @return the length in bytes
     */
    int getLength() {
        return length;
    }
}
