// Stand-in for WebRTC's SurfaceTextureHelper: owns the SurfaceTexture a camera draws into and,
// while listening, hands each frame the texture reports to the listener as a VideoFrame of the set
// size and rotation. There is no GL here, so the texture's pixels are not read back: the frame's
// I420 buffer is blank.
package org.webrtc;

import android.graphics.SurfaceTexture;

public class SurfaceTextureHelper {
  private final SurfaceTexture surfaceTexture = new SurfaceTexture(0);
  private int width;
  private int height;
  private volatile int rotation;
  private volatile VideoSink listener;

  private SurfaceTextureHelper() {}

  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    return new SurfaceTextureHelper();
  }

  public SurfaceTexture getSurfaceTexture() {
    return surfaceTexture;
  }

  public void setTextureSize(int textureWidth, int textureHeight) {
    width = textureWidth;
    height = textureHeight;
    surfaceTexture.setDefaultBufferSize(textureWidth, textureHeight);
  }

  public void setFrameRotation(int frameRotation) {
    rotation = frameRotation;
  }

  public void startListening(VideoSink sink) {
    listener = sink;
    surfaceTexture.setOnFrameAvailableListener(
        texture -> {
          VideoSink current = listener;
          if (current == null) return;
          VideoFrame frame =
              new VideoFrame(JavaI420Buffer.allocate(width, height), rotation, texture.getTimestamp());
          current.onFrame(frame);
          frame.release();
        });
  }

  public void stopListening() {
    listener = null;
    surfaceTexture.setOnFrameAvailableListener(null);
  }

  public void dispose() {
    stopListening();
    surfaceTexture.release();
  }
}
