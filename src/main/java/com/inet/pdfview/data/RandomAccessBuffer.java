package com.inet.pdfview.data;

import com.inet.cache.MemoryStoreMap;
import com.inet.persistence.RandomAccessRead;

import java.io.Closeable;
import java.io.IOException;

/**
 * <p>
 * Buffers data from a random access source and provides a byte wise read interface.
 * </p>
 *
 */
public class RandomAccessBuffer implements IDataBuffer, Closeable {

    /**
     * The size limit in bytes for complete preloading. 2^21 is 2MByte.
     */
    private static final int READ_COMPLETELY_LIMIT = 1024*1024*2;
    /**
     * The block size. If 2^18 then a block is 256KByte.
     */
    private static final int BLOCK_SIZE = 1024*256;
    /**
     * the offset in the file of view if this is a sub-view
     */
    private int offset = 0;

    /**
     * Current read/write position in the buffer.
     */
    private int position;

    /**
     * Current mark position in the buffer.
     */
    private int mark;

    /**
     * Current limit in the buffer.
     */
    private int limit;

    /**
     * Current capacity in the buffer.
     */
    private int capacity;

    /**
     * Link to internal data
     */
    private FileInfo fileInfo;

    /**
     * Constructor.
     *
     * @param source The data source.
     *
     * @throws IOException If there is an error reading from the PDF.
     */
    public RandomAccessBuffer( RandomAccessRead source ) throws IOException {
        fileInfo = new FileInfo(source);
        mark = -1;
        limit = (int)source.length();
        capacity = (int)source.length();
    }

    /**
     * Constructor fills an existing data.
     *
     * @param position The current read/write position in the buffer.
     * @param mark The current mark position in the buffer.
     * @param limit The current limit in the buffer.
     * @param capacity The current capacity in the buffer.
     * @param offset the offset to the start of this view
     * @param fileInfo the data buffer
     */
    private RandomAccessBuffer( int position, int mark, int limit, int capacity, int offset, FileInfo fileInfo ) {
        // Shares fileInfo with the view it comes from, so all duplicates and slices use the same
        // blocks and source.
        this.position = position;
        this.mark = mark;
        this.limit = limit;
        this.capacity = capacity;
        this.fileInfo = fileInfo;
        this.offset = offset;
    }


    @Override
    public final IDataBuffer rewind() {
        position = 0;
        mark = -1;
        return this;
    }


    @Override
    public final int remaining() {
        return limit - position;
    }


    @Override
    public final int position() {
        return position;
    }


    @Override
    public final IDataBuffer position( int newPosition ) {
        // Same rules as java.nio.Buffer: the position stays within 0..limit, and a mark past the
        // new position is dropped.
        if (newPosition > limit || newPosition < 0) {
            throw new IllegalArgumentException();
        }
        position = newPosition;
        if (mark > position) {
            mark = -1;
        }
        return this;
    }


    @Override
    public IDataBuffer get( byte[] dst ) {
        // Reads dst.length bytes at offset + position. The read may cross block boundaries, as
        // handled in FileInfo.get(int, byte[]).
        fileInfo.get(offset+position, dst);
        position += dst.length;
        return this;
    }


    @Override
    public final int limit() {
        return limit;
    }


    @Override
    public byte get() {
        // Relative reads load the block they need. get(int) below uses getNoSeek, which never
        // loads a block.
        return fileInfo.get(offset+(position++));
    }

    @Override
    public byte get(int index) {
        // The index is relative to this view's offset, not to position.
        return fileInfo.getNoSeek(offset+index);
    }


    @Override
    public final IDataBuffer limit( int newLimit ) {
        if (newLimit > capacity || newLimit < 0) {
            throw new IllegalArgumentException();
        }
        limit = newLimit;
        if (position > limit) {
            position = limit;
        }
        if (mark > limit) {
            mark = -1;
        }
        return this;
    }


    @Override
    public IDataBuffer duplicate() {
        return new RandomAccessBuffer(position, mark, limit, capacity, offset, fileInfo);
    }


    @Override
    public short getShort() {
        short result = fileInfo.getShort(offset+position);
        position+=2;
        return result;
    }


    @Override
    public final int capacity() {
        return capacity;
    }


    @Override
    public final IDataBuffer mark() {
        mark = position;
        return this;
    }


    @Override
    public final IDataBuffer reset() {
        int m = mark;
        if (m < 0) {
            throw new IllegalStateException("Invalid mark: " + m);
        }
        position = m;
        return this;
    }


    @Override
    public RandomAccessBuffer slice() {
        // The slice begins at the current position: offset 100, position 30, limit 80 and capacity
        // 200 give offset 130, limit 50 and capacity 170.
        return new RandomAccessBuffer(0, -1, limit-position, capacity-position, offset+position, fileInfo);
    }


    @Override
    public int getInt() {
        int result = fileInfo.getInt(offset+position);
        position+=4;
        return result;
    }


    @Override
    public long getLong() {
        long result = fileInfo.getLong(offset+position);
        position+=8;
        return result;
    }


    @Override
    public final boolean hasRemaining() {
        return position < limit;
    }


    @Override
    public final byte[] array() {
        throw new UnsupportedOperationException();
    }


    @Override
    public final int arrayOffset() {
        throw new UnsupportedOperationException();
    }


    @Override
    public final boolean hasArray() {
        return false;
    }


    @Override
    public final IDataBuffer flip() {
        limit = position;
        position = 0;
        mark = -1;
        return this;
    }


    @Override
    public IDataBuffer put( byte[] src ) {
        throw new UnsupportedOperationException();
    }


    @Override
    public char getChar( int index ) {
        return fileInfo.getCharNoSeek(offset+index);
    }

    @Override
    public char getChar() {
        char result = fileInfo.getChar(offset+position);
        position+=2;
        return result;
    }

    /**
     * Close the buffer.
     */
    @Override
    public void close() {
        try {
            // The source is shared by every duplicate and slice, so all of them are closed here.
            fileInfo.raf.close();
            fileInfo.buffer = null;
        } catch (IOException ioe) {
            throw new IllegalStateException(ioe);
        }
    }


    /**
     * Serves reads in one of two modes. A source up to READ_COMPLETELY_LIMIT bytes is held whole
     * as block 0. A larger one is read in BLOCK_SIZE blocks kept in bufferMap, with buffer
     * pointing at block bufferBlockNr. Block n covers bytes n * bufferSize up to (n + 1) *
     * bufferSize.
     */
    private class FileInfo {
        /**
         * The source for the data.
         */
        private RandomAccessRead raf;

        /**
         * Current position in the file.
         */
        private int filePosition;

        /**
         * Buffer the current block
         */
        private int bufferBlockNr;

        /**
         * The last read bytes. If smaller than {@link READ_COMPLETELY_LIMIT} this is the whole file.
         */
        private byte[] buffer;

        /**
         * The data is big-endian on every platform
         */
        private boolean isBE;

        /**
         * The maximum number of bytes to read at one.
         */
        private int bufferSize;

        /**
         * The upper bound
         */
        private long upperLimit;

        /**
         * buckets of bytes allocated
         */
         private MemoryStoreMap<Integer, byte[]> bufferMap;


        /**
         * Constructor.
         *
         * @param raf The data source.
         *
         * @throws IOException If there is an error reading from the PDF.
         */
        public FileInfo( RandomAccessRead raf ) throws IOException {
            isBE = true;
            upperLimit = raf.length();
            // Exactly 2 MB still counts as small, as the check is strictly greater.
            if (upperLimit> READ_COMPLETELY_LIMIT) {
                bufferMap = new MemoryStoreMap<>();
                bufferSize = BLOCK_SIZE;
            } else {
                // In whole-file mode the block size is the source length, so position / bufferSize
                // is 0 for every byte of it.
                bufferSize = (int) upperLimit;
            }
            this.raf = raf;
            // An empty source gets an empty array, so buffer is never null and nothing is read.
            // Otherwise the last block is loaded first. A 3000000 byte source gives block (3000000
            // - 1) / 262144 = 11, starting at 2883584; a small source gives (length - 1) / length
            // = 0.
            if (bufferSize == 0) {
                this.buffer = new byte[0];
            } else {
                // read first data
                readToBuffer((int) (upperLimit < bufferSize ? 0 : (upperLimit-1)/bufferSize));
            }
        }

        /**
         * assures the that the bucket to access data is available
         * @param position the absolute position in the file
         * @param length the length of data to access
         * @return true if all data of this byte request are in one buffer block
         */
        private boolean access(int position, int length) {
            // True when position..position + length lies in the loaded block, and always true in
            // whole-file mode. The strict < also returns false for a request ending exactly at the
            // block end; the split paths copy it whole from the first block. Example: 2 bytes at
            // 262143 load block 0 and return false.
            readToBuffer(position / bufferSize);
            return bufferMap == null || position + length < bufferBlockNr * bufferSize + buffer.length;
        }

        /**
         * check if the block is already available in memory, it not load it from the raf
         * @param blockNr the number of the block to read
         */
        private void readToBuffer(int blockNr) {
            if (buffer != null) {
                if (bufferBlockNr == blockNr)  {
                    return;
                }
            }
            if (bufferMap!=null) {
                Integer key = blockNr;
                // Any block not found in bufferMap is read from the source and stored there.
                buffer = bufferMap.get(key);
                if (buffer == null) {
                    try {
                        internalSeek(blockNr * bufferSize);
                        buffer = new byte[bufferSize];
                        // internalSeek has just set filePosition to the block start, so len is
                        // what is left from there. The last block of a 3000000 byte source reads
                        // 116416 bytes into a full-size array, and the rest stays zero.
                        int len = (int) Math.min(bufferSize, upperLimit - filePosition);
                        int read = raf.read(buffer, 0, len);
                        bufferBlockNr = blockNr;
                        filePosition += read;
                        bufferMap.put(key, buffer);
                    } catch (IOException ioe) {
                        throw new IllegalStateException(ioe);
                    }
                } else {
                    bufferBlockNr = blockNr;
                }
            } else if (blockNr>0){
                // In whole-file mode only block 0 exists. A position at or past the source length
                // gives a higher block number and fails here.
                throw new IllegalStateException("Cannot read new block since there is no storage map set");
            } else {
                if (buffer == null) {
                    try {
                        internalSeek(blockNr * bufferSize);
                        buffer = new byte[bufferSize];
                        int read = raf.read(buffer);
                        bufferBlockNr = 0;
                        filePosition = position + read;
                    } catch (IOException ioe) {
                        throw new IllegalStateException(ioe);
                    }
                }
            }
        }

        private void internalSeek(int position) throws IOException {
            // Works only while filePosition is updated after every read and seek on raf.
            if (position != filePosition) {
                raf.seek(position);
                filePosition = position;
            }
        }

        public synchronized byte getNoSeek(int position) {
            int bufferStart = bufferBlockNr*bufferSize;
            // Outside the current block the byte is read straight from the source without loading
            // a block.
            if (position>=bufferStart && position<bufferStart+buffer.length) {
                return buffer[position-bufferStart];
            }
            try {
                raf.seek(position);
                filePosition = position+1;
                return (byte)(raf.read() & 0xff);
            } catch (IOException ioe) {
                throw new IllegalStateException(ioe);
            }
        }

        public synchronized char getCharNoSeek(int position) {
            int bufferStart = bufferBlockNr*bufferSize;
            // Both bytes must be in the current block; otherwise the char is read straight from
            // the source.
            if (position>=bufferStart && position+1<bufferStart+buffer.length) {
                return getCharFromBuffer(position);
            }
            try {
                raf.seek(position);
                filePosition = position + 2;
                return raf.readChar();
            } catch (IOException ioe) {
                throw new IllegalStateException(ioe);
            }
        }

        private char getCharFromBuffer(int position) {
            position = position-bufferBlockNr*bufferSize;
            char c;
            if (isBE) {
                c = (char)((buffer[position]<<8) + (buffer[position+1] & 0xff));
            } else {
                c = (char)((buffer[position+1]<<8) + (buffer[position] & 0xff));
            }
            return c;
        }

        synchronized public byte get(int position) {
            access(position,1);
            return buffer[position-bufferBlockNr*bufferSize];
        }

        synchronized public char getChar(int position) {
            byte[] bufferPointer;
            int offset;
            // A char spanning two blocks is assembled by readChunked into a new array read from
            // index 0.
            if (access(position, 2)) {
                bufferPointer = buffer;
                offset = position-bufferBlockNr*bufferSize;
            } else {
                bufferPointer = readChunked(position, 2);
                offset = 0;
            }
            if (isBE) {
                return (char) ((bufferPointer[offset] << 8) + (bufferPointer[offset + 1] & 0xff));
            } else {
                return (char) ((bufferPointer[offset + 1] << 8) + (bufferPointer[offset] & 0xff));
            }
        }

        /**
         * read chunked the bytes
         * @param position the position to read first
         * @param length the number of bytes to read
         * @return an array with the data
         */
        private byte[] readChunked(int position, int length) {
            // Copies the tail of the current block, then loads the block holding the last byte and
            // copies the rest from its start. The bytes must span at most two blocks, which holds
            // for the 2 to 8 byte values read here. Example: 4 bytes at 262142 take 2 from block 0
            // and 2 from block 1. Afterwards the second block is current.
            byte[] res = new byte[length];
            int offset = position-bufferBlockNr*bufferSize;
            int shift = buffer.length-offset;
            System.arraycopy(buffer, offset, res, 0, shift);
            access(position + length - 1, 1);
            System.arraycopy(buffer, 0, res, shift, length - shift);
            return res;
        }

        synchronized public short getShort(int position) {
            byte[] bufferPointer;
            int offset;
            if (access(position, 2)) {
                bufferPointer = buffer;
                offset = position-bufferBlockNr*bufferSize;
            } else {
                bufferPointer = readChunked(position, 2);
                offset = 0;
            }
            if (isBE) {
                return (short) ((bufferPointer[offset] << 8) + (bufferPointer[offset + 1] & 0xff));
            } else {
                return (short) ((bufferPointer[offset + 1] << 8) + (bufferPointer[offset] & 0xff));
            }
        }

        synchronized public int getInt(int position) {
            byte[] bufferPointer;
            int offset;
            if (access(position, 4)) {
                bufferPointer = buffer;
                offset = position-bufferBlockNr*bufferSize;
            } else {
                bufferPointer = readChunked(position, 4);
                offset = 0;
            }
            if (isBE) {
                return ((bufferPointer[offset] << 24) + ((bufferPointer[offset + 1] & 0xff) << 16) + ((bufferPointer[offset + 2] & 0xff) << 8) + (bufferPointer[offset + 3] & 0xff));

            } else {
                return ((bufferPointer[offset + 3] << 24) + ((bufferPointer[offset + 2] & 0xff) << 16) + ((bufferPointer[offset + 1] & 0xff) << 8) + (bufferPointer[offset] & 0xff));
            }
        }

        synchronized public long getLong(int position) {
            byte[] bufferPointer;
            int offset;
            if (access(position, 8)) {
                bufferPointer = buffer;
                offset = position-bufferBlockNr*bufferSize;
            } else {
                bufferPointer = readChunked(position, 8);
                offset = 0;
            }
            if (isBE) {
                // Only the top byte is unmasked, so its sign becomes bit 63.
                return (((long)bufferPointer[offset]<<56) + ((long)(bufferPointer[offset + 1] & 255) << 48) + ((long)(bufferPointer[offset + 2] & 255) << 40) + ((long)(bufferPointer[offset + 3] & 255) << 32) +
                            ((long)(bufferPointer[offset + 4] & 255) << 24) + ((bufferPointer[offset + 5] & 255) << 16) + ((bufferPointer[offset + 6] & 255) << 8) + ((bufferPointer[offset + 7] & 255)));
            } else {
                return ( ((long)bufferPointer[offset + 7]<<56) + ((long)(bufferPointer[offset + 6] & 255) << 48) + ((long)(bufferPointer[offset + 5] & 255) << 40) + ((long)(bufferPointer[offset + 4] & 255) << 32) +
                             ((long)(bufferPointer[offset + 3] & 255) << 24) + ((bufferPointer[offset + 2] & 255) << 16) + ((bufferPointer[offset + 1] & 255) << 8) + ((bufferPointer[offset] & 255)));
            }

        }

        synchronized public void get(int position, byte[] data) {
            if (access(position, data.length)) {
                System.arraycopy(buffer, position - bufferBlockNr * bufferSize, data, 0, data.length);
            } else {
                // The request spans blocks. The tail of the current block comes first, then whole
                // blocks while the rest does not fit, then the remainder from the start of the
                // last block. Example: 600000 bytes at 262000 copy 144 bytes, two full blocks of
                // 262144, then 75568 bytes.
                int offset = position - bufferBlockNr * bufferSize;
                int shift = buffer.length - offset;
                System.arraycopy(buffer, offset, data, 0, shift);
                offset = shift;
                while (position + offset < upperLimit) {
                    if (access(position + offset, data.length - offset)) {
                        break;
                    }
                    System.arraycopy(buffer, 0, data, offset, buffer.length);
                    offset += buffer.length;
                }
                System.arraycopy(buffer, 0, data, offset, data.length - offset);
            }
        }

    }
}
