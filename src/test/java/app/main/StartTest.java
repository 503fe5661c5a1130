/*
 * Steps the splashes: the first holds state 1 across frames, FIRE skips to 2, a real 3.1 s sleep
 * times the second out to 3, and LEFT_SOFT gives 30.
 */
package app.main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
  @Test
  public void splashesRunToTheMenuAndFireSkipsOne() throws Exception {
    Emulator emu = Emulator.fresh();
    emu.frame();
    assertEquals(1, emu.state());
    emu.frame();
    assertEquals("a splash stays up for its 3 s", 1, emu.state());
    emu.press(Emulator.FIRE);
    assertEquals(2, emu.state());
    Thread.sleep(3100);
    emu.frame();
    assertEquals("the second splash times out", 3, emu.state());
    emu.press(Emulator.LEFT_SOFT);
    assertEquals(30, emu.state());
  }
}
