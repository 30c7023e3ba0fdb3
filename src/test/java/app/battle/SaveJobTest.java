package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Save at the crystal, overwrite (asked first), quit, Continue loads it; an empty slot loads nothing. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveJobTest {
  /**
   * One harness for the class. The tests run by name (a_ to d_) because each continues from the
   * one before: empty slot, first save, overwrite, then load.
   */
  static GameHarness h;

  @BeforeClass
  public static void freshPhone() throws Exception {
    // the record stores live under user.home: a new, empty phone for this JVM
    System.setProperty("user.home", Files.createTempDirectory("savejob").toString());
    h = GameHarness.start();
    // Screen 100 is the title that toLoadScreen starts from.
    assertTrue(h.until(() -> Painter.pendingScreen == 100 && Painter.screenWidth > 0, 40));
  }

  /** Title -> Continue: the load screen. */
  static void toLoadScreen() throws Exception {
    assertTrue(h.until(() -> Painter.pendingScreen == 100, 40));
    h.press(GameHarness.DOWN); // 继续游戏
    h.press(GameHarness.FIRE);
    assertTrue("the load screen", h.until(() -> Painter.pendingScreen == 101, 40));
  }

  /** Walks into the crystal and says yes to rest and save: the save overlay. */
  static void toCrystal() throws Exception {
    // from above, down column 9: the hero's box reaches a row up and would touch the villager
    // at (7,8) on a way along row 9
    assertTrue(h.where(), h.walkTo(h.hero().state[0], 6) && h.walkTo(9, 6) && h.walkTo(9, 7));
    assertTrue(h.bump(GameHarness.DOWN)); // down until the crystal is touched
    // Advances up to six dialogue pages before the save overlay (screen 103) shows.
    for (int i = 0; i < 6 && Painter.pendingScreen != 103; i++) {
      h.advance();
    }
    assertTrue(h.where(), h.until(() -> Painter.pendingScreen == 103, 40));
    // A few frames so that the overlay is ready for the FIRE that follows.
    h.frames(5);
  }

  @Test
  public void a_emptySlotShowsItsMessageAndLoadsNothing() throws Exception {
    toLoadScreen();
    h.press(GameHarness.FIRE);
    assertTrue("the empty-slot message", h.until(() -> DialogView.lines != null, 40));
    assertEquals(Painter.formatText(h.painter.messages[4], 10), GameHarness.dialogue());
    h.advance();
    assertEquals("still the load screen", 101, Painter.pendingScreen);
    // No game has been loaded in this JVM yet, so the world still has no hero.
    assertNull("nothing loaded", h.world().player);
    h.press(GameHarness.RIGHT_SOFT);
    assertTrue(h.until(() -> Painter.pendingScreen == 100, 40));
  }

  @Test
  public void b_saveInSlotOneAtTheCrystal() throws Exception {
    GameHarness.newGame();
    h.press(42); // one potion used: 9 left
    assertEquals(9, h.hero().stacks[0][2]);
    toCrystal();
    h.press(GameHarness.FIRE); // slot 1, empty: saved at once
    assertTrue("saved", h.until(() -> DialogView.lines != null, 40));
    assertEquals(Painter.formatText(h.painter.messages[4], 4), GameHarness.dialogue());
    h.advance();
    assertTrue("back to play", h.until(() -> h.inPlay(), 60));
  }

  @Test
  public void c_overwritingAsksFirst() throws Exception {
    h.press(42); // 8 potions: the state the overwrite must keep
    toCrystal();
    h.press(GameHarness.FIRE);
    assertTrue("asks", h.until(() -> DialogView.lines != null, 40));
    assertEquals(h.painter.getMessage(4, 6), GameHarness.dialogue());
    // Answering no keeps the save screen open, so a second FIRE asks again.
    h.press(GameHarness.RIGHT_SOFT); // no
    assertTrue(h.until(() -> DialogView.lines == null, 40));
    assertEquals("the save screen stays", 103, Painter.pendingScreen);
    h.frames(3);
    h.press(GameHarness.FIRE);
    assertTrue("asks again", h.until(() -> DialogView.lines != null, 40));
    h.advance(); // yes
    assertTrue("saved", h.until(() -> Painter.formatText(h.painter.messages[4], 4).equals(GameHarness.dialogue()), 40));
    h.advance();
    assertTrue(h.until(() -> h.inPlay(), 60));
  }

  @Test
  public void d_continueLoadsTheSavedGame() throws Exception {
    // Read before quitting, to compare with what Continue brings back.
    int gold = h.hero().gold, level = h.hero().state[5];
    assertTrue(h.openMenu("返回标题"));
    assertTrue(h.until(() -> DialogView.lines != null, 40));
    h.press(GameHarness.LEFT_SOFT);
    toLoadScreen();
    h.press(GameHarness.FIRE);
    assertTrue("asks", h.until(() -> DialogView.lines != null, 40));
    assertEquals(h.painter.getMessage(4, 8), GameHarness.dialogue());
    h.advance();
    assertTrue("play goes on", h.until(() -> Painter.pendingScreen == 4 && h.world().player != null, 60));
    assertEquals("stage", 0, h.world().stageId);
    assertEquals("level", level, h.hero().state[5]);
    assertEquals("gold", gold, h.hero().gold);
    // 8 rather than 9 proves the load reads the overwritten save from c_, not the first one.
    assertEquals("the overwritten save: 8 potions", 8, h.hero().stacks[0][2]);
    assertEquals("3 MP potions", 3, h.hero().stacks[4][2]);
  }
}
