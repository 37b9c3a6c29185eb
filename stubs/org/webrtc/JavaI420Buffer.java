// Stand-in for WebRTC's JavaI420Buffer: an I420 image in three direct ByteBuffers (chroma planes
// at half size, rounded up), reference counted as the real one is.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class JavaI420Buffer implements VideoFrame.I420Buffer {
  private final int width;
  private final int height;
  private final ByteBuffer dataY;
  private final ByteBuffer dataU;
  private final ByteBuffer dataV;
  private final int strideY;
  private final int strideUV;
  private final AtomicInteger references = new AtomicInteger(1);

  private JavaI420Buffer(int width, int height) {
    this.width = width;
    this.height = height;
    strideY = width;
    strideUV = (width + 1) / 2;
    dataY = ByteBuffer.allocateDirect(strideY * height);
    dataU = ByteBuffer.allocateDirect(strideUV * ((height + 1) / 2));
    dataV = ByteBuffer.allocateDirect(strideUV * ((height + 1) / 2));
  }

  public static JavaI420Buffer allocate(int width, int height) {
    return new JavaI420Buffer(width, height);
  }

  @Override public int getWidth() {
    return width;
  }

  @Override public int getHeight() {
    return height;
  }

  @Override public ByteBuffer getDataY() {
    return dataY.slice();
  }

  @Override public ByteBuffer getDataU() {
    return dataU.slice();
  }

  @Override public ByteBuffer getDataV() {
    return dataV.slice();
  }

  @Override public int getStrideY() {
    return strideY;
  }

  @Override public int getStrideU() {
    return strideUV;
  }

  @Override public int getStrideV() {
    return strideUV;
  }

  /** Already I420: hands out this buffer with one more reference, which the caller releases. */
  @Override public VideoFrame.I420Buffer toI420() {
    references.incrementAndGet();
    return this;
  }

  @Override public void release() {
    if (references.decrementAndGet() < 0) throw new IllegalStateException("released twice");
  }
}
