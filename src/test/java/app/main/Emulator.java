package app.main;

import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.Injected;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Boots the MIDlet on MicroEmulator's own classes as org.microemu.app.Main does, without a window:
 * the default device, the MIDlet class loader (which finds resources from the root) and a record
 * store in memory that lasts the test. The MIDlet's repaint thread is not started; frames are stepped by painting the
 * canvas into an off-screen Image, and keys go in through the emulator's DisplayAccess.
 */
final class Emulator {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;
  static final int FIRE = '5', DASH = '1', SHOOT = '3', STAR = '*', HASH = '#';

  private static Common common;

  final MIDlet midlet;
  final Canvas canvas;
  final Image screen = Image.createImage(176, 220);

  /** Starts the MIDlet with an empty save. */
  static Emulator fresh() throws Exception {
    boot();
    // kept across restarts, as the files of the README's start are; MicroEmulator's own memory
    // store is wiped by every startApp, the launcher's at a MIDlet's exit too
    common.setRecordStoreManager(new MemoryRecordStoreManager() {
      public void init() {
      }
    });
    return new Emulator();
  }

  private static void boot() {
    if (common != null)
      return;
    common = new Common(new EmulatorContext() {
      final InputMethod inputMethod = new J2SEInputMethod();
      final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
      final FontManager fontManager = new J2SEFontManager();
      final DisplayComponent quiet = new DisplayComponent() {
        public void addDisplayRepaintListener(DisplayRepaintListener l) {
        }

        public void removeDisplayRepaintListener(DisplayRepaintListener l) {
        }

        public MutableImage getDisplayImage() {
          return null;
        }

        public void repaintRequest(int x, int y, int width, int height) {
        }
      };

      public DisplayComponent getDisplayComponent() {
        return quiet;
      }

      public InputMethod getDeviceInputMethod() {
        return inputMethod;
      }

      public DeviceDisplay getDeviceDisplay() {
        return deviceDisplay;
      }

      public FontManager getDeviceFontManager() {
        return fontManager;
      }
    });
    common.initDevice(new ArrayList(), new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false));
  }

  /** Starts the MIDlet again on the record store the last one used: a restart. */
  Emulator() throws Exception {
    MIDletClassLoader loader = new MIDletClassLoader(Emulator.class.getClassLoader());
    loader.disableClassPreporcessing(Injected.class);
    MIDletResourceLoader.classLoader = loader;
    loader.addClassURL("app.main.Main");
    MIDletBridge.setThreadMIDletContext(new MIDletContext());
    midlet = (MIDlet) loader.loadClass("app.main.Main").newInstance();
    MIDletBridge.setCurrentMIDlet(midlet);
    canvas = (Canvas) get(midlet, "canvas");
    ((Display) get(midlet, "display")).setCurrent(canvas);
  }

  /** Skips the three splashes with fire and opens the first menu page. */
  Emulator toMenu() {
    frame();
    for (int i = 0; i < 3; i++)
      press(FIRE);
    frame();
    return this;
  }

  /** From the menu: a new game, name AAA, played from when level 0 is loaded. */
  Emulator toPlay() {
    toMenu();
    press(FIRE);
    press(FIRE);
    press(LEFT_SOFT);
    return loaded();
  }

  /** Runs the loading states until play, leaves the status page and lets the arrival end. */
  Emulator loaded() {
    for (int i = 0; i < 20 && state() != 60; i++)
      frame();
    press(HASH);
    frames(8);
    return this;
  }

  /** Goes to another level the way a door does, arriving at the level's start. */
  Emulator goTo(int level) {
    set("level", level);
    set("state", 70);
    return loaded();
  }

  int player() {
    return integer("player");
  }

  /** Entity e's x, y, z. */
  int[] pos(int e) {
    return new int[] { ((int[]) get("entityX"))[e], ((int[]) get("entityY"))[e], ((int[]) get("entityZ"))[e] };
  }

  /** The world point drawn at the centre of map block (c, r) at height y, as the data places it. */
  int[] world(int c, int r, int y) {
    int mx = 32 * c + 16, s = 2 * (16 * r + 8 - y - integer("mapHeight"));
    return new int[] { (mx + s) / 2, y, (s - mx) / 2 };
  }

  /** Puts the player on block (c, r) at height y. */
  void place(int c, int r, int y) {
    int[] w = world(c, r, y);
    put(w[0], w[1], w[2]);
  }

  /** Puts the player dx, dz off entity e, at its height. */
  void near(int e, int dx, int dz) {
    int[] q = pos(e);
    put(q[0] + dx, q[1], q[2] + dz);
  }

  private void put(int x, int y, int z) {
    ((int[]) get("entityX"))[player()] = x;
    ((int[]) get("entityY"))[player()] = y;
    ((int[]) get("entityZ"))[player()] = z;
  }

  /** Walks into entity e from 12 units off on x, closes what it says with fire, steps away. */
  void talk(int e) {
    near(e, 12, 0);
    hold(LEFT, 3);
    if ((Integer) get("dialogEntity") == 0)
      throw new AssertionError("no dialog shows");
    press(FIRE);
    near(e, 40, 0);
    frames(3);
  }

  /** Steps frames until the camera has caught up with the player. */
  void settle() {
    for (int i = 0; i < 300; i++) {
      int x = integer("cameraX"), y = integer("cameraY");
      frame();
      if (x == integer("cameraX") && y == integer("cameraY"))
        return;
    }
  }

  /** The slot of the first entity of this type. */
  int find(int type) {
    byte[] types = (byte[]) get("entityType");
    for (int i = 0; i < types.length; i++)
      if (types[i] == type)
        return i;
    return -1;
  }

  byte type(int e) {
    return ((byte[]) get("entityType"))[e];
  }

  int score() {
    return flag(52) + (byte) flag(53) * 256;
  }

  void save(int k, int value) {
    ((byte[]) get("saveData"))[k] = (byte) value;
  }

  byte block(int c, int r) {
    return ((byte[]) get("mapBlocks"))[c + r * integer("mapColumns")];
  }

  void frame() {
    display().paint(screen.getGraphics());
  }

  void frames(int n) {
    for (int i = 0; i < n; i++)
      frame();
  }

  /** Holds the key down for n frames. */
  void hold(int keyCode, int n) {
    display().keyPressed(keyCode);
    frames(n);
    display().keyReleased(keyCode);
  }

  void press(int keyCode) {
    hold(keyCode, 1);
  }

  private DisplayAccess display() {
    return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
  }

  int state() {
    return integer("state");
  }

  int integer(String field) {
    return (Integer) get(canvas, field);
  }

  /** Byte k of the save as GameCanvas keeps it (getFlag). */
  int flag(int k) {
    return ((byte[]) get("saveData"))[k] & 0xff;
  }

  Object get(String field) {
    return get(canvas, field);
  }

  static Object get(Object target, String field) {
    try {
      return find(target, field).get(target);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  void set(String field, Object value) {
    try {
      find(canvas, field).set(canvas, value);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  private static Field find(Object target, String name) throws NoSuchFieldException {
    Field f = target.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }
}
