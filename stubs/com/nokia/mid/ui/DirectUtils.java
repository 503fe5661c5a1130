// Stand-in for the phone's Nokia UI API, which no registry serves: only what GameCanvas calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {
  private DirectUtils() {
  }

  public static DirectGraphics getDirectGraphics(Graphics graphics) {
    return new DirectGraphics(graphics);
  }
}
