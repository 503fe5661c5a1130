/*
 * Drives the title menu through the Emulator helper. Each test boots a MIDlet on an empty
 * in-memory save, skips the splashes to the first menu page, and then presses keys. It reads the
 * canvas's private fields by reflection to see the resulting page (sceneId), selection and state.
 * A test that builds a second Emulator with new Emulator() checks what outlives a restart, because
 * the record store installed by fresh() is reused by the next MIDlet. Each press is keyPressed,
 * one painted frame, then keyReleased, so an assertion sees the state after exactly that frame.
 */
package app.main;

import static app.main.Emulator.DOWN;
import static app.main.Emulator.FIRE;
import static app.main.Emulator.LEFT_SOFT;
import static app.main.Emulator.RIGHT;
import static app.main.Emulator.RIGHT_SOFT;
import static app.main.Emulator.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
  /**
   * Counts the items of type 248 among the first itemCount entries of itemType. The tests expect 1
   * on a fresh save and 2 once a game has been started.
   */
  private static int links(Emulator emu) {
    int[] types = (int[]) emu.get("itemType");
    int links = 0;
    for (int i = 0; i < emu.integer("itemCount"); i++)
      if (types[i] == 248)
        links++;
    return links;
  }

  @Test
  public void pagesOpenAndGoBackToTheirSelection() throws Exception {
    Emulator emu = Emulator.fresh().toMenu();
    assertEquals(31, emu.state());
    assertEquals(0, emu.integer("sceneId"));
    assertEquals("选择", emu.get("leftSoftkey"));
    assertEquals("返回", emu.get("rightSoftkey"));
    emu.press(DOWN);
    emu.press(DOWN);
    emu.press(UP);
    emu.press(LEFT_SOFT);
    assertEquals("settings", 2, emu.integer("sceneId"));
    emu.press(RIGHT_SOFT);
    assertEquals(0, emu.integer("sceneId"));
    assertEquals("back to the link it left from", 1, emu.integer("selection"));
    emu.press(RIGHT_SOFT);
    assertEquals("the first page has no back", 0, emu.integer("sceneId"));
  }

  @Test
  public void helpTextScrolls() throws Exception {
    Emulator emu = Emulator.fresh().toMenu();
    // Three DOWN presses reach the fourth entry, which opens scene 11. Holding DOWN for ten frames
    // must bring scrollOffset to 10, and FIRE closes the page.
    for (int i = 0; i < 3; i++)
      emu.press(DOWN);
    emu.press(FIRE);
    assertEquals(11, emu.integer("sceneId"));
    emu.hold(DOWN, 10);
    assertEquals(10, emu.integer("scrollOffset"));
    emu.press(FIRE);
    assertEquals(0, emu.integer("sceneId"));
  }

  @Test
  public void nameEntryTypesByMultiTapAndStartsTheGame() throws Exception {
    Emulator emu = Emulator.fresh().toMenu();
    emu.press(FIRE);
    assertEquals(1, links(emu));
    emu.press(FIRE);
    assertEquals("no save: straight to the name", 14, emu.integer("sceneId"));
    // One tap on '2' followed by 19 idle frames must advance textCursor to 1 with no further key,
    // so the multi-tap letter is committed by time alone.
    emu.press('2');
    emu.frames(19);
    assertEquals("the cursor moves on by itself", 1, emu.integer("textCursor"));
    emu.press('0');
    emu.press(RIGHT);
    emu.press(FIRE);
    emu.press(FIRE);
    emu.press(LEFT_SOFT);
    assertEquals(32, emu.state());
    // The three name characters are read from save bytes 5, 6 and 7 as chars, and score byte 52
    // must start at 0.
    assertEquals("B K", "" + (char) emu.flag(5) + (char) emu.flag(6) + (char) emu.flag(7));
    assertEquals(0, emu.flag(52));
  }

  @Test
  public void continueShowsOnlyWithASave() throws Exception {
    // The first MIDlet starts a game (state 32), so a save exists for the second one, which reuses
    // the same record store.
    Emulator emu = Emulator.fresh().toMenu();
    emu.press(FIRE);
    emu.press(FIRE);
    emu.press(LEFT_SOFT);
    assertEquals(32, emu.state());

    emu = new Emulator().toMenu();
    emu.press(FIRE);
    assertEquals(2, links(emu));
    assertEquals("Continue is selected", 1, emu.integer("selection"));
    // UP then FIRE picks the first entry, which asks the overwrite question (scene 7). DOWN then
    // FIRE answers it and leads to scene 1, where DOWN then FIRE starts play.
    emu.press(UP);
    emu.press(FIRE);
    assertEquals("the overwrite question", 7, emu.integer("sceneId"));
    emu.press(DOWN);
    emu.press(FIRE);
    assertEquals(1, emu.integer("sceneId"));
    emu.press(DOWN);
    emu.press(FIRE);
    assertEquals(32, emu.state());
  }

  @Test
  public void soundAndVibrationChoicesSurviveARestart() throws Exception {
    // Moves from selection 2 to index 3 on scene 3 and confirms it, then picks the entry above the
    // current one on scene 4. After the restart, volumeIndex 3 and vibrationOn 0 must be what the
    // new MIDlet reads back.
    Emulator emu = Emulator.fresh().toMenu();
    emu.press(DOWN);
    emu.press(FIRE);
    emu.press(FIRE);
    assertEquals(3, emu.integer("sceneId"));
    assertEquals("the volume in use is selected", 2, emu.integer("selection"));
    emu.press(DOWN);
    emu.press(FIRE);
    assertEquals(2, emu.integer("sceneId"));
    emu.press(DOWN);
    emu.press(FIRE);
    assertEquals(4, emu.integer("sceneId"));
    emu.press(UP);
    emu.press(FIRE);

    emu = new Emulator().toMenu();
    assertEquals(3, emu.integer("volumeIndex"));
    assertEquals(0, emu.integer("vibrationOn"));
  }

  @Test
  public void highScoresListThreeRows() throws Exception {
    // The high-score page must hold 5 items in all: three rows plus two others, with item 2 of
    // type 251.
    Emulator emu = Emulator.fresh().toMenu();
    emu.press(DOWN);
    emu.press(DOWN);
    emu.press(FIRE);
    assertEquals(5, emu.integer("sceneId"));
    assertEquals(3 + 2, emu.integer("itemCount"));
    assertEquals(251, ((int[]) emu.get("itemType"))[2]);
    emu.press(FIRE);
    assertEquals(0, emu.integer("sceneId"));
  }

  @Test
  public void exitEndsTheMidletWithTheSaveWritten() throws Exception {
    // Four DOWN presses reach the fifth entry, and FIRE clears the MIDlet's running flag.
    Emulator emu = Emulator.fresh().toMenu();
    for (int i = 0; i < 4; i++)
      emu.press(DOWN);
    emu.press(FIRE);
    assertFalse((Boolean) Emulator.get(emu.midlet, "running"));
    ((Runnable) emu.midlet).run();
    assertNull("destroyed", MIDletBridge.getMIDletContext(emu.midlet));
    Object sound = emu.get("sound");
    assertEquals("stopped", 1, sound.getClass().getMethod("getState").invoke(sound));
  }
}
