/*
 * Presents a read-only file as an IDataBuffer without loading it whole. FileBuffer keeps a
 * ByteBuffer-like cursor (position, limit, mark, and an offset added to every index), while the
 * inner FileInfo holds the RandomAccessFile and a 1 MiB byte window that access slides or reloads
 * so the requested bytes are in memory. Relative getters read at offset plus position and then
 * advance position; the absolute getters use the NoSeek variants, which read bytes outside the
 * window straight from the file. duplicate and slice share the one FileInfo, so they share its
 * file handle, window and close, and FileInfo's public methods are synchronized on it.
 */
package com.inet.pdfview.data;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * An IDataBuffer reading the data from a File.
 */
public class FileBuffer implements IDataBuffer, Closeable {

  /**
   * size of the length chunks in the FileInfo.
   */
  private static final int DEFAULT_BLOCK_SIZE = 1024 * 1024;

  /**
   * Shared by this buffer and every duplicate or slice made from it.
   */
  private FileInfo fileInfo;

  private int position;
  private int mark;
  private int limit;
  private int capacity;
  /**
   * File position of this buffer's index 0; nonzero for slices, and added to every index handed to
   * fileInfo.
   */
  private int offset = 0;

  private File file;

  /**
   * Creates a new FileBuffer
   *
   * @param file the file to read from
   * @throws IOException if the file can't be opened or read
   */
  public FileBuffer(File file) throws IOException {
    this.file = file;
    // FileInfo takes ownership of the RandomAccessFile; it is closed here only when building
    // FileInfo fails.
    RandomAccessFile raf = new RandomAccessFile(file, "r");
    try {
      this.fileInfo = new FileInfo(raf, DEFAULT_BLOCK_SIZE);
    } catch (IOException | RuntimeException ex) {
      raf.close();
      throw ex;
    }
    this.mark = -1;
    this.limit = (int) file.length();
    this.capacity = (int) file.length();
  }

  /**
   * Used by duplicate and slice, where file stays null; FileInfo is an inner class, so a reopen
   * uses the file of the buffer that built it.
   */
  private FileBuffer(int position, int mark, int limit, int capacity, int offset,
      FileInfo fileInfo) {
    this.position = position;
    this.mark = mark;
    this.limit = limit;
    this.capacity = capacity;
    this.fileInfo = fileInfo;
    this.offset = offset;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final IDataBuffer rewind() {
    this.position = 0;
    this.mark = -1;
    return this;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final int remaining() {
    return limit - position;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final int position() {
    return position;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final IDataBuffer position(int newPosition) {
    // As in ByteBuffer, newPosition must lie in 0..limit, and a mark beyond the new position is
    // dropped.
    if (newPosition > limit || newPosition < 0) {
      throw new IllegalArgumentException();
    }
    position = newPosition;
    if (mark > position) {
      mark = -1;
    }
    return this;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IDataBuffer get(byte[] dst) {
    // Reads dst.length bytes from file position offset plus position, then advances position by
    // that length.
    fileInfo.get(offset + position, dst);
    position += dst.length;
    return this;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final int limit() {
    return limit;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public byte get() {
    return fileInfo.get(offset + (position++));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public byte get(int index) {
    // Absolute read: position is unchanged, and an index outside the window is read from the file
    // without moving the window.
    return fileInfo.getNoSeek(offset + index);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final IDataBuffer limit(int newLimit) {
    // After shrinking, position and mark are pulled in so that mark <= position <= limit <=
    // capacity still holds.
    if ((newLimit > capacity) || (newLimit < 0)) {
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

  /**
   * {@inheritDoc}
   */
  @Override
  public IDataBuffer duplicate() {
    return new FileBuffer(position, mark, limit, capacity, offset, fileInfo);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public short getShort() {
    short value = fileInfo.getShort(offset + position);
    position += 2;
    return value;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final int capacity() {
    return capacity;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final IDataBuffer mark() {
    mark = position;
    return this;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final IDataBuffer reset() {
    int m = mark;
    if (m < 0) {
      throw new IllegalStateException("Invalid mark: " + m);
    }
    position = m;
    return this;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public FileBuffer slice() {
    // With position 10, limit 100, capacity 200 and offset 0, the slice has offset 10, limit 90,
    // capacity 190, position 0 and no mark, so its index 0 is file byte 10.
    return new FileBuffer(0, -1, limit - position, capacity - position, offset + position, fileInfo);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getInt() {
    int value = fileInfo.getInt(offset + position);
    position += 4;
    return value;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getLong() {
    long value = fileInfo.getLong(offset + position);
    position += 8;
    return value;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final boolean hasRemaining() {
    return position < limit;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final byte[] array() {
    throw new UnsupportedOperationException();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final int arrayOffset() {
    throw new UnsupportedOperationException();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final boolean hasArray() {
    // File data has no backing array, which is why array() and arrayOffset() throw.
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final IDataBuffer flip() {
    limit = position;
    position = 0;
    mark = -1;
    return this;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IDataBuffer put(byte[] src) {
    throw new UnsupportedOperationException();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public char getChar(int index) {
    return fileInfo.getCharNoSeek(offset + index);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public char getChar() {
    char value = fileInfo.getChar(offset + position);
    position += 2;
    return value;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void close() {
    // Closes the file handle and drops the window for every duplicate and slice at once; the next
    // read through FileInfo.access reopens the file.
    try {
      fileInfo.raf.close();
      fileInfo.buffer = null;
    } catch (IOException ioe) {
      throw new IllegalStateException(ioe);
    }
  }

  /**
   * The file info that reads from the file itself.
   */
  private class FileInfo {

    /**
     * Cached window where buffer[i] holds file byte bufferOffset + i; null after close, which
     * access treats as the signal to reopen.
     */
    private byte[] buffer;

    /**
     * File length read at construction; bufferEnd is clipped to it.
     */
    private int upperLimit;
    /**
     * Where the file pointer is assumed to be, so internalSeek can skip seeks that would not move
     * it.
     */
    private int filePosition;
    /**
     * bufferOffset and bufferEnd bound the file range [bufferOffset, bufferEnd) that buffer
     * currently holds.
     */
    private int bufferOffset;
    private int bufferEnd;
    private int bufferSize;
    /**
     * Start of the first window, reused to reload the window when the file is reopened.
     */
    private int offset = 0;
    private RandomAccessFile raf;
    private boolean isBE = true;

    public FileInfo(RandomAccessFile raf, int bufferSize) throws IOException {
      this.raf = raf;
      this.bufferSize = bufferSize;
      this.upperLimit = (int) raf.length();

      this.buffer = new byte[bufferSize];
      // The first window covers the file's last block: a 3 MiB file gives offset 2097152, loading
      // bytes 2097152 to 3145727, while a file shorter than the block is loaded whole from 0.
      offset = raf.length() < buffer.length ? 0 : (int) raf.length() - buffer.length;
      readToBuffer(offset, 0, Math.min((int) raf.length(), buffer.length));
    }

    /**
     * Ensures file bytes [offset, offset + size) are in buffer and returns true, or returns false
     * when size exceeds the buffer so the caller reads the file directly; the parameter offset
     * hides the field, which is used only for the reopen.
     */
    private boolean access(int offset, int size) {
      if (buffer == null) {
        // reopen the file after close()
        filePosition = 0;
        bufferOffset = 0;
        bufferEnd = 0;
        buffer = new byte[bufferSize];
        try {
          raf = new RandomAccessFile(file, "r");
          readToBuffer(this.offset, 0, bufferSize);
        } catch (FileNotFoundException ex) {
          buffer = null;
          throw new IllegalStateException(ex);
        }
      }
      if (size > buffer.length) {
        return false;
      }
      int end = offset + size;
      if (offset >= bufferOffset && end <= bufferEnd) {
        return true;
      } else if (offset > bufferOffset && offset < bufferEnd) {
        int usedArea = bufferEnd - offset;
        System.arraycopy(buffer, offset - bufferOffset, buffer, 0, usedArea);
        readToBuffer(offset + usedArea, usedArea, buffer.length - usedArea);
        return true;
      } else if (offset + buffer.length > bufferOffset && offset + buffer.length < bufferEnd) {
        int usedArea = offset + buffer.length - bufferOffset;
        System.arraycopy(buffer, 0, buffer, buffer.length - usedArea, usedArea);
        readToBuffer(offset, 0, buffer.length - usedArea);
        return true;
      } else {
        readToBuffer(offset, 0, buffer.length);
        return true;
      }
    }

    /**
     * offset is the file position and bufferOffset the index in buffer to fill; the window start
     * is taken as their difference so bytes kept from before stay aligned.
     */
    private void readToBuffer(int offset, int bufferOffset, int length) {
      try {
        internalSeek(offset);
        int count = raf.read(buffer, bufferOffset, length);
        this.bufferOffset = offset - bufferOffset;
        this.bufferEnd = Math.min(upperLimit, this.bufferOffset + buffer.length);
        this.filePosition = offset + count;
      } catch (IOException ioe) {
        throw new IllegalStateException(ioe);
      }
    }

    private void internalSeek(int position) throws IOException {
      if (position != filePosition) {
        raf.seek(position);
        filePosition = position;
      }
    }

    /**
     * Get a value at the specified position without refilling the buffer, other than to reopen the file after close().
     *
     * @param offset the position to read
     * @return the extracted data.
     */
    public synchronized byte getNoSeek(int offset) {
      if (buffer == null) {
        access(offset, 1);
      }
      // Cached bytes come from the window; any other byte is read by a direct seek that leaves the
      // window in place but updates filePosition for internalSeek.
      if (offset >= bufferOffset && offset < bufferEnd) {
        return buffer[offset - bufferOffset];
      } else {
        try {
          raf.seek(offset);
          filePosition = offset + 1;
          return raf.readByte();
        } catch (IOException e) {
          throw new IllegalStateException(e);
        }
      }
    }

    /**
     * Get a value at the specified position without refilling the buffer, other than to reopen the file after close().
     *
     * @param offset the position to read
     * @return the extracted data.
     */
    public synchronized char getCharNoSeek(int offset) {
      if (buffer == null) {
        access(offset, 2);
      }
      if (offset >= bufferOffset && offset + 1 < bufferEnd) {
        return getCharFromBuffer(offset);
      } else {
        try {
          raf.seek(offset);
          filePosition = offset + 2;
          return raf.readChar();
        } catch (IOException e) {
          throw new IllegalStateException(e);
        }
      }
    }

    /**
     * The high byte is left unmasked and the low byte is masked to drop its sign: bytes 0xFF 0x10
     * give -256 + 16 = -240, which casts to char 0xFF10.
     */
    private char getCharFromBuffer(int offset) {
      offset -= bufferOffset;
      if (isBE) {
        return (char) ((buffer[offset] << 8) + (buffer[offset + 1] & 0xff));
      } else {
        return (char) ((buffer[offset + 1] << 8) + (buffer[offset] & 0xff));
      }
    }

    public synchronized byte get(int offset) {
      access(offset, 1);
      return buffer[offset++ - bufferOffset];
    }

    public synchronized char getChar(int offset) {
      access(offset, 2);
      offset -= bufferOffset;
      if (isBE) {
        return (char) ((buffer[offset] << 8) + (buffer[offset + 1] & 0xff));
      } else {
        return (char) ((buffer[offset + 1] << 8) + (buffer[offset] & 0xff));
      }
    }

    public synchronized short getShort(int offset) {
      access(offset, 2);
      offset -= bufferOffset;
      if (isBE) {
        return (short) ((buffer[offset] << 8) + (buffer[offset + 1] & 0xff));
      } else {
        return (short) ((buffer[offset + 1] << 8) + (buffer[offset] & 0xff));
      }
    }

    /**
     * Only the most significant byte stays unmasked so its sign becomes the int's sign; the other
     * bytes are masked to 0..255 before shifting.
     */
    public synchronized int getInt(int offset) {
      access(offset, 4);
      offset -= bufferOffset;
      if (isBE) {
        return (buffer[offset] << 24) + ((buffer[offset + 1] & 0xff) << 16)
            + ((buffer[offset + 2] & 0xff) << 8) + (buffer[offset + 3] & 0xff);
      } else {
        return (buffer[offset + 3] << 24) + ((buffer[offset + 2] & 0xff) << 16)
            + ((buffer[offset + 1] & 0xff) << 8) + (buffer[offset] & 0xff);
      }
    }

    /**
     * The top byte is cast to long before its 56-bit shift, and bytes shifted by 24 or more are
     * masked with 0xffL so the shift happens in long arithmetic.
     */
    public synchronized long getLong(int offset) {
      access(offset, 8);
      offset -= bufferOffset;
      if (isBE) {
        return (((long) buffer[offset]) << 56) + ((buffer[offset + 1] & 0xffL) << 48)
            + ((buffer[offset + 2] & 0xffL) << 40) + ((buffer[offset + 3] & 0xffL) << 32)
            + ((buffer[offset + 4] & 0xffL) << 24) + ((buffer[offset + 5] & 0xff) << 16)
            + ((buffer[offset + 6] & 0xff) << 8) + (buffer[offset + 7] & 0xff);
      } else {
        return (((long) buffer[offset + 7]) << 56) + ((buffer[offset + 6] & 0xffL) << 48)
            + ((buffer[offset + 5] & 0xffL) << 40) + ((buffer[offset + 4] & 0xffL) << 32)
            + ((buffer[offset + 3] & 0xffL) << 24) + ((buffer[offset + 2] & 0xff) << 16)
            + ((buffer[offset + 1] & 0xff) << 8) + (buffer[offset] & 0xff);
      }
    }

    /**
     * A request longer than the window makes access return false, so it is read straight from the
     * file into data and the window is left as it was.
     */
    public synchronized void get(int offset, byte[] data) {
      if (access(offset, data.length)) {
        System.arraycopy(buffer, offset - bufferOffset, data, 0, data.length);
      } else {
        try {
          raf.seek(offset);
          int count = raf.read(data);
          filePosition = offset + count;
        } catch (IOException ioe) {
          throw new IllegalStateException(ioe);
        }
      }
    }
  }
}
