/*
 * Adapts a java.nio.ByteBuffer over a heap byte array to IDataBuffer, forwarding each call to the
 * wrapped buffer and returning this from the mutators so calls chain. Instances come only from the
 * static wrap and allocate factories. duplicate and slice wrap new ByteBuffer views that share the
 * same bytes but keep their own position, limit and mark. Multi-byte reads use the ByteBuffer's
 * byte order, which is big-endian unless changed through getInternalBuffer.
 */
package com.inet.pdfview.data;

import java.nio.ByteBuffer;

/**
 * A IDataBuffer wrapping a byte[]. Simple wrapper calling all methods of ByteBuffer.
 */
public class ArrayBuffer implements IDataBuffer {

  /**
   * Holds both the cursor state and the bytes; close sets it to null, after which each forwarding
   * method throws NullPointerException.
   */
  private ByteBuffer buffer;

  private ArrayBuffer(byte[] buffer) {
    this.buffer = ByteBuffer.wrap(buffer);
  }

  /**
   * ByteBuffer.wrap with a range keeps the whole array as capacity and starts at offset: a 20-byte
   * array with offset 4 and length 10 gives position 4, limit 14, capacity 20 and arrayOffset 0.
   */
  private ArrayBuffer(byte[] buffer, int offset, int length) {
    this.buffer = ByteBuffer.wrap(buffer, offset, length);
  }

  private ArrayBuffer(ByteBuffer buffer) {
    this.buffer = buffer;
  }

  public static IDataBuffer wrap(byte[] buffer, int offset, int length) {
    return new ArrayBuffer(buffer, offset, length);
  }

  public static IDataBuffer wrap(byte[] buffer) {
    return new ArrayBuffer(buffer);
  }

  /**
   * The new array is zero-filled, so reads return zeros until put fills it; position starts at 0
   * and limit equals size.
   */
  public static IDataBuffer allocate(int size) {
    return new ArrayBuffer(new byte[size]);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final IDataBuffer rewind() {
    buffer.rewind();
    return this;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final int remaining() {
    return buffer.remaining();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final int position() {
    return buffer.position();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final IDataBuffer position(int newPosition) {
    buffer.position(newPosition);
    return this;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IDataBuffer get(byte[] dst) {
    buffer.get(dst);
    return this;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final int limit() {
    return buffer.limit();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public byte get() {
    return buffer.get();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public byte get(int index) {
    return buffer.get(index);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final IDataBuffer limit(int newLimit) {
    buffer.limit(newLimit);
    return this;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IDataBuffer duplicate() {
    // The copy starts with the same position, limit and mark and shares the bytes, but moving one
    // cursor does not move the other.
    return new ArrayBuffer(buffer.duplicate());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public short getShort() {
    return buffer.getShort();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final int capacity() {
    return buffer.capacity();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final IDataBuffer mark() {
    buffer.mark();
    return this;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final IDataBuffer reset() {
    buffer.reset();
    return this;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ArrayBuffer slice() {
    // Index 0 of the slice is the current position here, and its capacity equals remaining().
    return new ArrayBuffer(buffer.slice());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getInt() {
    return buffer.getInt();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getLong() {
    return buffer.getLong();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final boolean hasRemaining() {
    return buffer.hasRemaining();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final byte[] array() {
    // Returns the whole backing array, not just the remaining bytes; the current byte is at
    // arrayOffset() plus position().
    return buffer.array();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final int arrayOffset() {
    return buffer.arrayOffset();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final boolean hasArray() {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final IDataBuffer flip() {
    buffer.flip();
    return this;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IDataBuffer put(byte[] src) {
    // ByteBuffer.put throws BufferOverflowException and writes nothing when src is longer than
    // remaining().
    buffer.put(src);
    return this;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public char getChar(int index) {
    return buffer.getChar(index);
  }

  /**
   * Returns the wrapped ByteBuffer.
   *
   * @return the internal buffer
   */
  public ByteBuffer getInternalBuffer() {
    // Returns the live buffer, so changing its position, limit or order through this reference
    // changes this wrapper too.
    return buffer;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public char getChar() {
    return buffer.getChar();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void close() {
    buffer = null;
  }
}
