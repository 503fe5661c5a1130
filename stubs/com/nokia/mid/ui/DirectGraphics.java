// Stand-in for the phone's Nokia UI API, which no registry serves: only what GameCanvas calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

import org.microemu.device.DisplayGraphics;

/**
 * Pixel access on a MIDP Graphics: drawPixels takes 16-bit 4444 ARGB pixels, getPixels gives
 * 16-bit 444 RGB pixels of the Graphics' target image.
 */
public final class DirectGraphics {
  private final Graphics graphics;

  DirectGraphics(Graphics graphics) {
    this.graphics = graphics;
  }

  /**
   * Draws width x height pixels read from offset, scanlength apart per row. Manipulation 8192
   * mirrors the region horizontally. Without transparency every pixel is opaque.
   */
  public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
      int width, int height, int manipulation, int format) {
    if (width <= 0 || height <= 0)
      return;
    boolean flip = (manipulation & 8192) != 0;
    int[] argb = new int[width * height];
    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        int p = pixels[offset + row * scanlength + (flip ? width - 1 - col : col)];
        int alpha = transparency ? (p >> 12 & 15) * 17 : 255;
        argb[row * width + col] = alpha << 24 | (p >> 8 & 15) * 0x110000 | (p >> 4 & 15) * 0x1100 | (p & 15) * 0x11;
      }
    }
    graphics.drawRGB(argb, 0, width, x, y, width, height, true);
  }

  /**
   * Reads the target image behind the Graphics, keeping the high nibble of each colour.
   */
  public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
      int format) {
    int[] argb = new int[width * height];
    ((DisplayGraphics) graphics).getImage().getRGB(argb, 0, width, x + graphics.getTranslateX(),
        y + graphics.getTranslateY(), width, height);
    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        int c = argb[row * width + col];
        pixels[offset + row * scanlength + col] = (short) (c >> 12 & 0xf00 | c >> 8 & 0xf0 | c >> 4 & 0xf);
      }
    }
  }
}
