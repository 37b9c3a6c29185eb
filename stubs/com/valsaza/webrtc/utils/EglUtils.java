// Stand-in for the WebRTC plugin's EglUtils: the shared root EGL context. There is no GL here, so
// it is one plain context object that SurfaceTextureHelper accepts.
package com.valsaza.webrtc.utils;

import org.webrtc.EglBase;

public class EglUtils {
  private static final EglBase.Context ROOT = new EglBase.Context() {};

  public static EglBase.Context getRootEglBaseContext() {
    return ROOT;
  }
}
