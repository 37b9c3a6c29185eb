/*
 * Pixel helpers for composing planar YUV frames with half-resolution chroma: size validation,
 * placement rectangles, plane fill, a rotated and mirrored center-crop copy, and RGBA overlay
 * blending. Sizes and rectangles are kept even so chromaRect can halve a luma rectangle exactly.
 */
package com.valsaza.webrtc.video;

import java.nio.ByteBuffer;

public final class BlogScenePixels {
  private BlogScenePixels() {}

  public static void validateSize(int width, int height) {
    // Both dimensions must be even and between 2 and 1920, with area at most 2,073,600: 1920x1080
    // passes exactly, while 1920x1200 (2,304,000) fails.
    if (width < 2 || height < 2 || width % 2 != 0 || height % 2 != 0
        || width > 1920 || height > 1920 || width * height > 2_073_600) {
      throw new IllegalArgumentException("scene_size");
    }
  }

  public static int[] rect(int width, int height, String layout, int index) {
    // Outside split and stacked, index 0 fills the frame and any other index gets the inset at the
    // end.
    if (index == 0 && !layout.equals("split") && !layout.equals("stacked")) {
      return new int[] {0, 0, width, height};
    }
    if (layout.equals("stacked") || (layout.equals("split") && height > width)) {
      // Halves are rounded down to even so chroma stays aligned, and the second part takes the
      // remainder: height 1082 gives 540 and 542.
      int h = (height / 2) & ~1;
      return new int[] {0, index * h, width, index == 0 ? h : height - h};
    }
    if (layout.equals("split")) {
      int w = (width / 2) & ~1;
      return new int[] {index * w, 0, index == 0 ? w : width - w, height};
    }
    // The inset is a third of each dimension, rounded to even and placed pad from the
    // bottom-right: for 1280x720, w 426, h 240 and pad 32 put it at 822,448.
    int w = Math.max(2, (width / 3) & ~1);
    int h = Math.max(2, (height / 3) & ~1);
    int pad = Math.max(2, (width / 40) & ~1);
    return new int[] {
      Math.max(0, width - w - pad), Math.max(0, height - h - pad), w, h
    };
  }

  public static int[] chromaRect(int[] luma) { return new int[] {luma[0] / 2, luma[1] / 2, luma[2] / 2, luma[3] / 2}; }

  public static void fill(ByteBuffer dst, int stride, int w, int h, int value) {
    // Uses absolute puts, so dst's position is unchanged.
    for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) dst.put(y * stride + x, (byte) value);
  }

  // Copies a rotated, optionally mirrored, center-cropped source plane into rect of dst.
  public static void plane(ByteBuffer src, int srcStride, int srcW, int srcH,
      ByteBuffer dst, int dstStride, int[] rect, int rotation, boolean mirror) {
    if (rotation != 0 && rotation != 90 && rotation != 180 && rotation != 270) {
      throw new IllegalArgumentException("scene_rotation");
    }
    int rw = rotation % 180 == 0 ? srcW : srcH;
    int rh = rotation % 180 == 0 ? srcH : srcW;
    // Taking the larger ratio covers the whole rect and crops the excess evenly: a 640x480 source
    // at 90 gives rw 480 and rh 640, and a 540x960 rect then gets scale 1.5, ox 60, oy 0.
    double scale = Math.max((double) rect[2] / rw, (double) rect[3] / rh);
    double ox = (rw - rect[2] / scale) / 2;
    double oy = (rh - rect[3] / scale) / 2;
    for (int y = 0; y < rect[3]; y++) {
      // Takes the nearest sample at pixel centers, clamped to the last row or column.
      int sy = Math.min(rh - 1, (int) (oy + (y + 0.5) / scale));
      for (int x = 0; x < rect[2]; x++) {
        // Mirroring flips output columns before rotation is undone, so it mirrors the displayed
        // image.
        int mx = mirror ? rect[2] - 1 - x : x;
        int srx = Math.min(rw - 1, (int) (ox + (mx + 0.5) / scale));
        int row;
        int col;
        // Maps a point in the rotated image back to the unrotated source row and column.
        switch (rotation) {
          case 90: row = srcH - 1 - srx; col = sy; break;
          case 180: row = srcH - 1 - sy; col = srcW - 1 - srx; break;
          case 270: row = srx; col = srcW - 1 - sy; break;
          default: row = sy; col = srx; break;
        }
        dst.put((rect[1] + y) * dstStride + rect[0] + x, src.get(row * srcStride + col));
      }
    }
  }

  private static void blend(ByteBuffer dst, int index, int color, int alpha) {
    // Rounded integer alpha mix: color 235 at alpha 128 over 16 gives (30080 + 2032 + 127) / 255 =
    // 126.
    dst.put(index, (byte) ((color * alpha + (dst.get(index) & 0xff) * (255 - alpha) + 127) / 255));
  }

  public static void overlay(byte[] rgba, int width, int height, ByteBuffer y,
      int yStride, ByteBuffer u, int uStride, ByteBuffer v, int vStride) {
    if (rgba == null) return;
    if (rgba.length != width * height * 4) throw new IllegalArgumentException("scene_overlay");
    for (int py = 0; py < height; py++) {
      for (int px = 0; px < width; px++) {
        int source = (py * width + px) * 4;
        int alpha = rgba[source + 3] & 0xff;
        if (alpha == 0) continue;
        int red = rgba[source] & 0xff;
        int green = rgba[source + 1] & 0xff;
        int blue = rgba[source + 2] & 0xff;
        // BT.601 limited-range integer conversion; white (255,255,255) maps to Y 235.
        blend(y, py * yStride + px, ((66 * red + 129 * green + 25 * blue + 128) >> 8) + 16, alpha);
        // Chroma is written once per 2x2 block, from its top-left pixel's color and alpha.
        if ((px & 1) == 0 && (py & 1) == 0) {
          int sx = px / 2, sy = py / 2;
          blend(u, sy * uStride + sx, ((-38 * red - 74 * green + 112 * blue + 128) >> 8) + 128, alpha);
          blend(v, sy * vStride + sx, ((112 * red - 94 * green - 18 * blue + 128) >> 8) + 128, alpha);
        }
      }
    }
  }
}
