package com.inet.pdfview.font.ttf.table;

import com.inet.pdfview.data.IDataBuffer;

import java.nio.ByteBuffer;

/**
 * A table of a TrueType or OpenType font, named by its 4-byte tag. This base class keeps the bytes of the table as
 * they are; it is used for every table without its own class. Tables of a fixed layout read and write their fields in
 * these bytes; the other subclasses parse them and build them anew.
 */
public class TrueTypeTable {

    /**
     * The 4 ASCII characters as big-endian int, e.g. 'name' is 0x6E616D65.
     */
    private final int tag;

    /**
     * Null until setData for tables created with the tag alone.
     */
    private ByteBuffer data;

    /**
     * Create a table without data.
     * @param tag the tag, the 4 ASCII characters of the name as big-endian int
     */
    public TrueTypeTable( int tag ) {
        this.tag = tag;
    }

    /**
     * Create a table of a fixed layout, all fields 0.
     * @param tag the tag
     * @param size the size in bytes
     */
    protected TrueTypeTable( int tag, int size ) {
        this.tag = tag;
        data = ByteBuffer.allocate( size );
    }

    /**
     * The tag of this table.
     * @return the 4 characters of the name as big-endian int
     */
    public int getTag() {
        return tag;
    }

    /**
     * The length of the table data.
     * @return the length in bytes, without padding
     */
    public int getLength() {
        return data == null ? 0 : data.limit();
    }

    /**
     * Read the table.
     * @param data the bytes of the table, from position 0 to the limit
     */
    public void setData( IDataBuffer data ) {
        // The bytes are copied into an array of their own, so the table keeps them after the
        // source buffer is reused.
        byte[] bytes = new byte[data.remaining()];
        data.get( bytes );
        this.data = ByteBuffer.wrap( bytes );
    }

    /**
     * The table as bytes.
     * @return a buffer holding the table from position 0 to its limit, or null if the table has no data
     */
    public ByteBuffer toByteBuffer() {
        // The duplicate shares the bytes but has its own position and limit. Reading it leaves
        // this table untouched; writing to it changes the table.
        return data == null ? null : data.duplicate();
    }

    /**
     * The bytes of this table, for the fields of a fixed layout (absolute access only).
     * @return the data
     */
    protected ByteBuffer getBuffer() {
        // Subclasses must use absolute get and put only. A relative access would move the shared
        // position, and toByteBuffer would then start there.
        return data;
    }
}
