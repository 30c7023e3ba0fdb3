package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet starts to the title menu, and New game starts the intro and then play. */
public class StartTest {
  @Test
  public void titleMenuThenNewGame() throws Exception {
    final GameHarness h = GameHarness.start();
    assertNotNull("the MIDlet makes the canvas current", h.painter);
    assertEquals("title menu", 100, Painter.pendingScreen);
    assertTrue(h.until(() -> Painter.screenWidth > 0, 20));

    h.press(GameHarness.FIRE); // New game is the first item
    assertNotNull("New game creates the world", h.world());
    assertTrue("the intro plays", h.until(() -> h.world().stageId == (byte) 136, 40));
    h.frames(20);
    assertEquals("the intro is still playing", (byte) 136, h.world().stageId);
    h.press(GameHarness.RIGHT_SOFT); // skip
    assertTrue("then play starts in the town", h.until(() -> h.world().stageId == 0 && h.world().player != null, 60));
  }
}
