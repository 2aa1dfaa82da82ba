/*
 * Declares a ByteBuffer-style cursor over bytes, with position, limit, mark and typed reads.
 * ArrayBuffer backs it with an in-memory array and FileBuffer reads through a cached file window;
 * close releases the backing storage.
 */
package com.inet.pdfview.data;

/**
 * A interface similar to ByteBuffer.
 */
public interface IDataBuffer {

  IDataBuffer rewind();

  int remaining();

  int position();

  IDataBuffer position(int newPosition);

  IDataBuffer get(byte[] dst);

  int limit();

  byte get();

  byte get(int index);

  IDataBuffer limit(int newLimit);

  IDataBuffer duplicate();

  short getShort();

  int capacity();

  IDataBuffer mark();

  IDataBuffer reset();

  IDataBuffer slice();

  int getInt();

  long getLong();

  boolean hasRemaining();

  byte[] array();

  int arrayOffset();

  boolean hasArray();

  IDataBuffer flip();

  IDataBuffer put(byte[] src);

  char getChar(int index);

  char getChar();

  /**
   * Close the this IDataBuffer and all resources.
   */
  void close();
}
