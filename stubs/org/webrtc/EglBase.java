// Stand-in for WebRTC's EglBase: only the shared-context type that SurfaceTextureHelper takes.
package org.webrtc;

public interface EglBase {
  interface Context {}
}
