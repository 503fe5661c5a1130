/*
 * Checks movement, collision, jumping, hazards and level changes by steering the player with held
 * keys. Positions and map blocks are also written straight into the canvas's fields.
 * Emulator.world and place turn a map block into world x, y, z, so tests set positions in blocks
 * and compare them in world units. Most tests begin with toPlay, which leaves the player on level
 * 0 after the arrival frames. goTo switches level by setting level and state 70 and running the
 * load.
 */
package app.main;

import static app.main.Emulator.DASH;
import static app.main.Emulator.DOWN;
import static app.main.Emulator.FIRE;
import static app.main.Emulator.LEFT;
import static app.main.Emulator.RIGHT;
import static app.main.Emulator.UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
  @Test
  public void newGameLoadsLevelZeroWalksAndScrolls() throws Exception {
    // Repeats toPlay's steps inline so each stage can be asserted: level 0 is loaded, screenMode 1
    // (the status page) shows first, and HASH returns to mode 0.
    Emulator emu = Emulator.fresh().toMenu();
    emu.press(FIRE);
    emu.press(FIRE);
    emu.press(Emulator.LEFT_SOFT);
    for (int i = 0; i < 20 && emu.state() != 60; i++)
      emu.frame();
    assertEquals(0, emu.integer("level"));
    assertEquals("the status page first", 1, emu.integer("screenMode"));
    emu.press(Emulator.HASH);
    assertEquals(0, emu.integer("screenMode"));
    emu.frames(8);
    int[] start = emu.pos(emu.player());
    int camera = emu.integer("cameraX");
    // Twenty frames of RIGHT must add exactly 40 to x, which is 2 units a frame, and the camera
    // must follow.
    emu.hold(RIGHT, 20);
    assertEquals(start[0] + 40, emu.pos(emu.player())[0]);
    assertTrue(emu.integer("cameraX") > camera);
  }

  @Test
  public void aWallStopsThePlayerAndStairsLeadUp() throws Exception {
    Emulator emu = Emulator.fresh().toPlay();
    // Ninety frames of DOWN must end against the bottom wall, below the world z of block (6,19)
    // plus 160. Five more frames must leave z unchanged.
    emu.hold(DOWN, 90);
    int z = emu.pos(emu.player())[2];
    assertTrue("stopped at the bottom wall", z < emu.world(6, 19, 0)[2] + 160);
    emu.hold(DOWN, 5);
    assertEquals(z, emu.pos(emu.player())[2]);

    // Walking left for 40 frames from block (18,22) must end on the ledge at height -16.
    emu.place(18, 22, 0);
    emu.hold(LEFT, 40);
    assertEquals("on the ledge", -16, emu.pos(emu.player())[1]);

    // faces (block 2) down to the map's last row: the drop scan stops at the edge
    byte[] blocks = (byte[]) emu.get("mapBlocks");
    // Blocks are stored row by row (block(c, r) reads c + r * mapColumns), so filling from length
    // - 2 * mapColumns to the end covers exactly the last two rows.
    java.util.Arrays.fill(blocks, blocks.length - 2 * emu.integer("mapColumns"), blocks.length, (byte) 2);
    emu.place(6, 27, 0);
    emu.hold(DOWN, 20);
    z = emu.pos(emu.player())[2];
    emu.hold(DOWN, 5);
    assertEquals("blocked at the edge", z, emu.pos(emu.player())[2]);
  }

  @Test
  public void aSlopeIsWalkedAlongItsAxisAndLeftAtFloorOrLedgeHeight() throws Exception {
    Emulator emu = Emulator.fresh().toPlay().goTo(2);
    emu.place(3, 15, 0);
    // From block (3,15) on level 2, these five holds must end on the ledge at y -16.
    int[][] holds = { { UP, 30 }, { LEFT, 20 }, { DOWN, 30 }, { RIGHT, 30 }, { UP, 30 } };
    for (int[] h : holds)
      emu.hold(h[0], h[1]);
    assertEquals("on the ledge", -16, emu.pos(emu.player())[1]);
    // A second path goes up and right, then 30 frames down, and must come back to y 0. After that,
    // RIGHT must again move 2 a frame, so ten frames add 20.
    emu.place(3, 15, 0);
    emu.hold(UP, 20);
    emu.hold(RIGHT, 20);
    emu.hold(DOWN, 30);
    int[] floor = emu.pos(emu.player());
    assertEquals("back on the floor", 0, floor[1]);
    emu.hold(RIGHT, 10);
    assertEquals(floor[0] + 20, emu.pos(emu.player())[0]);
  }

  @Test
  public void aJumpRisesAndLands() throws Exception {
    Emulator emu = Emulator.fresh().toPlay();
    // Within 4 frames of FIRE, jumpHeight must fall below -10. Twenty frames later it must be back
    // at 0, with the player's animation byte reset to 0.
    emu.press(FIRE);
    emu.frames(4);
    assertTrue(emu.integer("jumpHeight") < -10);
    emu.frames(20);
    assertEquals(0, emu.integer("jumpHeight"));
    assertEquals(0, ((byte[]) emu.get("entityAnim"))[emu.player()]);
  }

  @Test
  public void theHighJumpNeedsItemFourOnLevelSix() throws Exception {
    // Two FIREs six frames apart must not give animation 64 before the item is held.
    Emulator emu = Emulator.fresh().toPlay().goTo(6);
    emu.press(FIRE);
    emu.frames(6);
    emu.press(FIRE);
    assertNotEquals("no high jump yet", 64, ((byte[]) emu.get("entityAnim"))[emu.player()]);
    emu.frames(20);
    // The first entity of type 3 is the item. The camera settles before talk, and closing the
    // dialog must set byte 47 to 1.
    int item = emu.find(3);
    emu.near(item, 40, 0);
    emu.settle();
    emu.talk(item);
    assertEquals("taken as its dialog closes", 1, emu.flag(47));
    // From block (9,14), UP and then the double FIRE must give animation 65. Holding UP for 180
    // frames must carry the player more than 200 units toward lower z without a respawn.
    emu.place(9, 14, 0);
    emu.settle();
    emu.hold(UP, 2);
    emu.press(FIRE);
    emu.frames(6);
    emu.press(FIRE);
    assertEquals(65, ((byte[]) emu.get("entityAnim"))[emu.player()]);
    int z = emu.pos(emu.player())[2];
    emu.hold(UP, 180);
    assertTrue("over the spikes", emu.pos(emu.player())[2] < z - 200);
    assertEquals(0, emu.integer("respawning"));
  }

  @Test
  public void aDashBreaksABlock() throws Exception {
    Emulator emu = Emulator.fresh().toPlay();
    // Walking into block (5,22) for 12 frames must leave it at 4. A DASH press must turn it into 5
    // within 8 frames.
    emu.place(5, 21, 0);
    emu.hold(DOWN, 12);
    assertEquals("walking does not", 4, emu.block(5, 22));
    emu.press(DASH);
    emu.frames(8);
    assertEquals(5, emu.block(5, 22));
  }

  @Test
  public void waterSendsThePlayerBackToTheCheckpoint() throws Exception {
    Emulator emu = Emulator.fresh().toPlay();
    // RIGHT then LEFT from block (10,22) must set respawning to 1. After 20 frames it must be 0
    // with the player's x back at the checkpoint.
    emu.place(10, 22, 0);
    emu.hold(RIGHT, 2);
    emu.hold(LEFT, 12);
    assertEquals(1, emu.integer("respawning"));
    emu.frames(20);
    assertEquals(0, emu.integer("respawning"));
    // The checkpoint x is byte 54 unsigned plus byte 55 signed times 256. For example, 200 and 1
    // give 456, and 200 and 255 give -56.
    int checkpoint = emu.flag(54) + (byte) emu.flag(55) * 256;
    assertEquals(checkpoint, emu.pos(emu.player())[0]);
  }

  @Test
  public void switchesPressedInTimeOpenTheWayAndOtherwiseRelease() throws Exception {
    Emulator emu = Emulator.fresh().toPlay().goTo(1);
    // On level 1, standing on block (5,10) must turn it into 72, read unsigned. Standing elsewhere
    // for 400 frames must return it to 71.
    emu.place(5, 10, 0);
    emu.frame();
    assertEquals(72, emu.block(5, 10) & 0xff);
    emu.place(5, 12, 0);
    emu.frames(400);
    assertEquals("time ran out", 71, emu.block(5, 10));
    // Touching the three switch blocks one frame apart must set byte 11 to 1 and clear block
    // (18,23) to 0.
    int[][] switches = { { 5, 10 }, { 12, 14 }, { 16, 4 } };
    for (int[] s : switches) {
      emu.place(s[0], s[1], 0);
      emu.frame();
    }
    assertEquals(1, emu.flag(11));
    assertEquals("the item's room opens", 0, emu.block(18, 23));
  }

  @Test
  public void doorsMoveWithinALevelAndToAnother() throws Exception {
    Emulator emu = Emulator.fresh().toPlay();
    // Walking right into the door at (12,22) must land exactly on world(22,13,0) after 20 frames.
    emu.place(12, 22, 0);
    emu.hold(RIGHT, 20);
    emu.frames(20);
    assertArrayEquals(emu.world(22, 13, 0), emu.pos(emu.player()));

    // The second door leads to another level. The loop waits up to 40 frames for state to leave
    // 60, then loaded() finishes arriving on level 2 at block (10,16), and byte 50 must not be 99.
    emu.place(4, 18, 0);
    emu.frame();
    emu.hold(LEFT, 8);
    emu.hold(UP, 8);
    for (int i = 0; i < 40 && emu.state() == 60; i++)
      emu.frame();
    emu.loaded();
    assertEquals(2, emu.integer("level"));
    assertArrayEquals(emu.world(10, 16, 0), emu.pos(emu.player()));
    assertNotEquals(99, emu.flag(50));

    // From level 5's start, the door there leads back to level 0. Eight frames of UP must then
    // lower z by 16, so the player walks free of the door.
    emu.goTo(5);
    emu.hold(LEFT, 16);
    emu.hold(UP, 16);
    for (int i = 0; i < 40 && emu.state() == 60; i++)
      emu.frame();
    emu.loaded();
    int[] back = emu.pos(emu.player());
    emu.hold(UP, 8);
    assertEquals("back on level 0 and walking away", back[2] - 16, emu.pos(emu.player())[2]);
  }

  @Test
  public void statusAndOptionsPagesResumeOrQuit() throws Exception {
    // HASH toggles status (mode 1) and back to 0. STAR opens options (mode 2), where FIRE resumes.
    // LEFT_SOFT, UP and FIRE must then reach state 31 within two frames.
    Emulator emu = Emulator.fresh().toPlay();
    emu.press(Emulator.HASH);
    assertEquals("status", 1, emu.integer("screenMode"));
    emu.press(Emulator.HASH);
    assertEquals(0, emu.integer("screenMode"));
    emu.press(Emulator.STAR);
    assertEquals("options", 2, emu.integer("screenMode"));
    emu.press(FIRE);
    assertEquals("resumed", 0, emu.integer("screenMode"));
    emu.press(Emulator.LEFT_SOFT);
    emu.press(UP);
    emu.press(FIRE);
    emu.frames(2);
    assertEquals("quit to the menu", 31, emu.state());
  }

  @Test
  public void anotherScreenPausesUntilHash() throws Exception {
    Emulator emu = Emulator.fresh().toPlay();
    // Showing a Form and then the canvas again must set screenMode 8. Held keys must not leave
    // that mode; only HASH must.
    javax.microedition.lcdui.Display display = (javax.microedition.lcdui.Display) Emulator.get(emu.midlet, "display");
    display.setCurrent(new javax.microedition.lcdui.Form("来电"));
    display.setCurrent(emu.canvas);
    assertEquals(8, emu.integer("screenMode"));
    emu.hold(RIGHT, 5);
    assertEquals(8, emu.integer("screenMode"));
    emu.press(Emulator.HASH);
    assertEquals(0, emu.integer("screenMode"));
  }

  @Test
  public void continueAfterARestartResumesAtTheCheckpoint() throws Exception {
    // The position after ten frames of RIGHT is the expected checkpoint. The test quits through
    // options and exits from the menu's fifth entry.
    Emulator emu = Emulator.fresh().toPlay();
    emu.hold(RIGHT, 10);
    int[] checkpoint = emu.pos(emu.player());
    emu.press(Emulator.STAR);
    emu.press(UP);
    emu.press(FIRE);
    emu.frames(2);
    for (int i = 0; i < 4; i++)
      emu.press(DOWN);
    emu.press(FIRE);
    ((Runnable) emu.midlet).run();

    emu = new Emulator().toMenu();
    // With a save, Continue is the selected entry, so FIRE then FIRE continue the game. loaded()
    // must then place the player at the recorded position on level 0.
    emu.press(FIRE);
    emu.press(FIRE);
    emu.loaded();
    assertEquals(0, emu.integer("level"));
    assertArrayEquals(checkpoint, emu.pos(emu.player()));
  }
}
