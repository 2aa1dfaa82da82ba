package com.inet.pdfview;

import java.lang.ref.Reference;

/**
 * This is an interior object to PDFParser which represents a cross reference table entry.
 *
 */
public class PDFCrossRefEntry {
    /**
     * Type of entry defined as deleted in cross reference table
     */
    public static final int ENTRY_REF_DELETE = 0;
    /**
     * Type of entry defined as uncompressed, with a file offset, in cross reference table
     */
    public static final int ENTRY_REF_UNCOMPRESSED = 1;
    /**
     * Type of entry defined as compressed in cross reference table
     */
    public static final int ENTRY_REF_COMPRESSED = 2;

    private int type;

    /**
     * Number of the ObjectStream where this entry can be found (only used for entries with type
     * ENTRY_REF_COMPRESSED)
     */
    private int streamObjNum;
    /**
     * The index of this entry in the ObjectStream (only used for entries with type
     * ENTRY_REF_COMPRESSED)
     */
    private int indexInStream;
    /**
     * Offset of this entry
     */
    private int fileOffset;
    /**
     * The generation value
     */
    private int generation;
    /**
     * Reference to the object this entry refers to
     */
    private Object reference = null;

    /**
     * PDFCrossRefEntry cannot be accessed from outside of this package.
     */
    PDFCrossRefEntry(byte[] line) {
        if (line == null) {
            // if the line is null, this entry is invalid
            fileOffset = -1;
            generation = -1;
            type = ENTRY_REF_DELETE;
        } else {
            // A classic table row is fixed-width: bytes 0-9 hold the offset and bytes 11-15 the
            // generation, so "0000012345 00000 n" gives offset 12345 and generation 0. A shorter
            // line or non-digits throw.
            fileOffset = Integer.parseInt(new String(line, 0, 10));
            generation = Integer.parseInt(new String(line, 11, 5));
            this.type = ENTRY_REF_UNCOMPRESSED;
        }
    }

    PDFCrossRefEntry(int fileOffset, int gen) {
        this.fileOffset = fileOffset;
        this.generation = gen;
        this.type = ENTRY_REF_UNCOMPRESSED;
    }

    /**
     * Compressed entries keep file offset 0, so getFilePos means nothing for them; check
     * isCompressed first.
     */
    PDFCrossRefEntry(int streamObjNum, int indexInStream, int generation) {
        this.streamObjNum = streamObjNum;
        this.indexInStream = indexInStream;
        this.generation = generation;
        this.type = ENTRY_REF_COMPRESSED;
    }

    /**
     * Get the offset in the PDF file of this entry
     *
     * @return the file offset
     */
    int getFilePos() {
        return fileOffset;
    }

    /**
     * Is the object compressed?
     *
     * @return true if the object that this entry represents is compressed
     */
    boolean isCompressed() {
        return type == ENTRY_REF_COMPRESSED;
    }

    /**
     * Get the object this entry represents
     *
     * @return the object this entry represents
     */
    PDFObject getObject() {
        if (reference != null) {
            // The cached object is held through a java.lang.ref.Reference, so get() gives null
            // once it is cleared and the object must then be read again.
            return (PDFObject) ((Reference<?>) reference).get();
        }
        return null;
    }

    /**
     * Set this value
     *
     * @param obj the object this entry represents
     */
    void setObject(PDFObject obj) {
        // Replaces any object cached before.
        this.reference = ReferenceFactory.createReference(obj);
    }

    /**
     * Get the number of the ObjectStream where this entry can be found (only used for entries with type
     * ENTRY_REF_COMPRESSED)
     * 
     * @return the object stream number which contains this entry
     */
    int getObjectStreamNum() {
        return streamObjNum;
    }

    /**
     * Get the index of this entry in the ObjectStream (only used for entries with type ENTRY_REF_COMPRESSED)
     * 
     * @return the index in the object stream
     */
    int getIndexInObjectStream() {
        return indexInStream;
    }
}
