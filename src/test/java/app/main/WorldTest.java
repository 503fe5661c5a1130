/*
 * Tests pickups, enemies, characters and quest progress in play. The player is placed beside
 * entities found by type, and the results are read from save bytes through flag. The at helper
 * gives each test a new MIDlet on an empty save, on the chosen level and block, with the camera at
 * rest. Score is byte 52 plus signed byte 53 times 256. Byte 34 reads 1, 2 or 4 after a single
 * key, and 15 when the boss's key is added to a preset 7.
 */
package app.main;

import static app.main.Emulator.FIRE;
import static app.main.Emulator.LEFT;
import static app.main.Emulator.RIGHT;
import static app.main.Emulator.SHOOT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldTest {
  private static Emulator at(int level, int c, int r) throws Exception {
    // toPlay, then goTo, then place, then settle, in that order: place needs the loaded level's
    // mapHeight, and settle lets the camera catch up before any talk or touch.
    Emulator emu = Emulator.fresh().toPlay().goTo(level);
    emu.place(c, r, 0);
    emu.settle();
    return emu;
  }

  @Test
  public void aGemAddsItsValueAndShowsItAsAPopUp() throws Exception {
    // Walking right into the gem from 20 units off must bring score and byte 19 to 5. The gem's
    // type becomes 36 and its frame 98 plus the value, and 40 frames later its type is -1.
    Emulator emu = at(1, 7, 4);
    int gem = emu.find(2);
    emu.near(gem, -20, 0);
    emu.hold(RIGHT, 10);
    assertEquals(5, emu.score());
    assertEquals(5, emu.flag(19));
    assertEquals(36, emu.type(gem));
    assertEquals(98 + 5, ((byte[]) emu.get("entityFrame"))[gem]);
    emu.frames(40);
    assertEquals(-1, emu.type(gem));
  }

  @Test
  public void theFollowerFetchesAGemNearThePlayer() throws Exception {
    // The player stays 25 units from the gem without moving, yet within 40 frames the score must
    // reach 5 and the player's x must not change.
    Emulator emu = at(1, 7, 4);
    int gem = emu.find(2);
    emu.near(gem, 25, 0);
    int x = emu.pos(emu.player())[0];
    emu.frames(40);
    assertEquals(5, emu.score());
    assertEquals("the player stood still", x, emu.pos(emu.player())[0]);
  }

  @Test
  public void enemiesHurtAndDieAndLeaveHealth() throws Exception {
    // Touching the type-23 enemy must leave health byte 51 at 50. One shot from 30 units must
    // change the enemy's type within 40 frames.
    Emulator emu = at(4, 7, 11);
    int enemy = emu.find(23);
    emu.near(enemy, -20, 0);
    emu.hold(RIGHT, 8);
    assertEquals(50, emu.flag(51));
    emu.near(enemy, -30, 0);
    emu.press(SHOOT);
    emu.frames(40);
    assertNotEquals(23, emu.type(enemy));

    // On level 2, health is preset to 40. The loop fires from 30 units, up to three times, until
    // the type-26 enemy changes type, and picking up the type-37 entity must raise health to 90.
    emu = at(2, 15, 12);
    enemy = emu.find(26);
    emu.save(51, 40);
    for (int i = 0; i < 3 && emu.type(enemy) == 26; i++) {
      emu.near(enemy, -30, 0);
      emu.hold(RIGHT, 1);
      emu.press(SHOOT);
      emu.frames(40);
    }
    int pickup = emu.find(37);
    emu.near(pickup, -12, 0);
    emu.hold(RIGHT, 4);
    assertEquals(90, emu.flag(51));
  }

  @Test
  public void theOldManGivesTheFirstKeyForHisGrandson() throws Exception {
    Emulator emu = at(3, 6, 14);
    // Each step is one talk. Talking to the man sets byte 35 to 1, and talking to the type-27
    // entity on level 1 sets it to 2. Back with the man, byte 35 becomes 4 and block (9,23) is
    // cleared. A last talk gives byte 34 = 1 and frees his slot.
    int man = emu.find(15);
    emu.talk(man);
    assertEquals("asked for help", 1, emu.flag(35));
    emu.goTo(1);
    emu.place(32, 30, 0);
    emu.settle();
    emu.talk(emu.find(27));
    assertEquals(2, emu.flag(35));
    emu.goTo(3);
    emu.place(6, 14, 0);
    emu.settle();
    man = emu.find(15);
    emu.talk(man);
    assertEquals("thanked", 4, emu.flag(35));
    assertEquals("his room opens", 0, emu.block(9, 23));
    emu.talk(man);
    assertEquals(1, emu.flag(34));
    assertEquals(-1, emu.type(man));
  }

  @Test
  public void theMerchantGivesTheSecondKeyFor500Points() throws Exception {
    Emulator emu = at(0, 6, 4);
    int merchant = emu.find(16);
    emu.talk(merchant);
    assertEquals(1, emu.flag(36));
    // The save stores a byte, so 495 is written as 239 in byte 52 and 1 goes in byte 53, giving
    // score 239 + 256 = 495. A gem worth 5 must then bring the score to 500 and byte 36 to 2.
    emu.save(52, 495);
    emu.save(53, 1);
    int gem = emu.find(2);
    emu.near(gem, 20, 0);
    emu.settle();
    emu.near(gem, 20, 0);
    emu.hold(LEFT, 10);
    assertEquals(500, emu.score());
    assertEquals(2, emu.flag(36));
    emu.place(6, 4, 0);
    emu.settle();
    // The first talk here is for byte 36's new value, and the second must give key byte 34 = 2.
    emu.talk(merchant);
    emu.talk(merchant);
    assertEquals(2, emu.flag(34));
  }

  @Test
  public void itemOneIsTheThirdKey() throws Exception {
    Emulator emu = at(3, 12, 24);
    // Talking to item 3 on level 3 must set byte 39 to 4 and mark byte 29 as found. A second talk
    // sets byte 34 to 4.
    int item = emu.find(3);
    emu.talk(item);
    assertEquals(4, emu.flag(39));
    assertEquals("found on this level", 1, emu.flag(26 + 3));
    emu.talk(item);
    assertEquals(4, emu.flag(34));
  }

  @Test
  public void theBossLosesItsSegmentsThenGivesTheLastKeyAndTheGameIsWon() throws Exception {
    Emulator emu = at(7, 7, 15);
    // With byte 34 preset to 7, the boss starts with a chain of 6 segments. Coming within 40 units
    // must open its intro dialog, which FIRE closes.
    emu.save(34, 7);
    int boss = emu.find(25);
    assertEquals(6, segments(emu, boss));
    emu.near(boss, 40, 0);
    emu.frame();
    assertEquals("the intro", boss, emu.integer("dialogEntity"));
    emu.press(FIRE);
    int before = 6;
    // Shots are repeated until byte 37 reaches 4, and each round may remove at most two segments.
    while (emu.flag(37) < 4) {
      emu.near(boss, -30, 0);
      emu.hold(RIGHT, 1);
      emu.press(SHOOT);
      emu.frames(40);
      assertTrue("one segment a hit", segments(emu, boss) >= before - 2);
      before = segments(emu, boss);
    }
    // Afterwards no segment is left and block (10,23) is cleared. Touching the boss gives byte 34
    // = 15, and FIRE returns to state 31 with byte 50 = 99 and byte 973 = 100.
    assertEquals(0, segments(emu, boss));
    assertEquals("the way opens", 0, emu.block(10, 23));
    emu.near(boss, -8, 0);
    emu.hold(RIGHT, 3);
    assertEquals(15, emu.flag(34));
    emu.press(FIRE);
    emu.frames(3);
    assertEquals("back to the menu", 31, emu.state());
    assertEquals(99, emu.flag(50));
    assertEquals(100, emu.flag(973));
  }

  /**
   * Follows entityParamA from the boss slot, each value giving the next slot, and counts while
   * that slot holds type 33. It stops at the first slot of another type.
   */
  private static int segments(Emulator emu, int boss) {
    byte[] next = (byte[]) emu.get("entityParamA");
    int n = 0;
    for (int e = next[boss]; emu.type(e) == 33; e = next[e])
      n++;
    return n;
  }

  @Test
  public void gameOverEntersThePercentage() throws Exception {
    Emulator emu = at(4, 7, 11);
    // Health is preset to 50 and score to 250. One touch of the type-23 enemy must bring
    // screenMode 4, and FIRE must reach state 31 with byte 973 = 50.
    emu.save(51, 50);
    emu.save(52, 250);
    emu.near(emu.find(23), -20, 0);
    emu.hold(RIGHT, 8);
    assertEquals(4, emu.integer("screenMode"));
    emu.press(FIRE);
    emu.frames(2);
    assertEquals(31, emu.state());
    assertEquals(50, emu.flag(973));
  }
}
