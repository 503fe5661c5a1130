// Stand-in for the phone's Nokia UI API, which no registry serves: only what GameCanvas calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that covers the whole screen; the softkeys then reach keyPressed as raw key codes.
 */
public abstract class FullCanvas extends Canvas {
  protected FullCanvas() {
    setFullScreenMode(true);
  }
}
