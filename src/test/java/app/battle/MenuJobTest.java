/*
 * Plays one game through the in-game menu, each test in name order picking an item by name with
 * the harness, waiting for its panel, checking it and closing back to free play so the next test
 * starts in play. The tests share the one harness game, so state carries over from one to the
 * next. The quit test leaves the game for the title and so has to sort last.
 */
package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu: items, world map, settings, quit to the title. One game, steps in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobTest {
  static GameHarness h;

  @BeforeClass
  public static void play() throws Exception {
    h = GameHarness.newGame();
  }

  @Test
  public void a_inventoryListsTheItems() throws Exception {
    assertTrue(h.openMenu("物品"));
    assertTrue(h.where(), h.until(() -> h.panel() instanceof InventoryScene, 40));
    byte[][] rows = ((InventoryScene) h.panel()).rows;
    assertEquals("the two starting potion stacks", 2, rows.length);
    assertEquals("10 small HP potions", 10, rows[0][2]);
    assertEquals("3 small MP potions", 3, rows[1][2]);
    h.press(GameHarness.RIGHT_SOFT);
    assertTrue("back to play", h.until(() -> h.inPlay(), 40));
  }

  @Test
  public void b_worldMapShowsTheNodes() throws Exception {
    assertTrue(h.openMenu("地图"));
    assertTrue(h.where(), h.until(() -> h.panel() instanceof MenuScreen, 40));
    MenuScreen map = (MenuScreen) h.panel();
    // The node positions are read by reflection because the map keeps them in a private field.
    assertTrue("map nodes", ((short[][]) GameHarness.get(map, "nodePos")).length > 1);
    assertEquals("the hero is in the town's node", 0, h.world().nodeIndex);
    assertEquals("新手村", Painter.formatText(h.painter.messages[7], 0));
    h.press(GameHarness.FIRE); // cursor mode
    // k runs from UP (-1) down to RIGHT (-4), so up, down, left and right are tried in turn until
    // the cursor leaves node 0.
    for (int k = GameHarness.UP; k >= GameHarness.RIGHT && (Byte) GameHarness.get(map, "cursor") == 0; k--) {
      h.press(k);
    }
    assertNotEquals("the cursor moves along a link", (byte) 0, GameHarness.get(map, "cursor"));
    // One right soft key for each level opened: the cursor mode from the fire press, then the map
    // itself.
    h.press(GameHarness.RIGHT_SOFT);
    h.press(GameHarness.RIGHT_SOFT);
    assertTrue("back to play", h.until(() -> h.inPlay(), 40));
  }

  @Test
  public void c_settingsToggle() throws Exception {
    assertTrue(h.openMenu("设置"));
    assertTrue(h.where(), h.until(() -> h.panel() instanceof ConfigScene, 40));
    boolean sound = h.painter.soundEnabled;
    h.press(GameHarness.FIRE);
    assertEquals("sound toggled", !sound, h.painter.soundEnabled);
    h.press(GameHarness.RIGHT_SOFT);
    assertTrue("back to play", h.until(() -> h.inPlay(), 40));
    // Checked again after closing, so the toggle outlasts the panel.
    assertEquals(!sound, h.painter.soundEnabled);
  }

  @Test
  public void d_quitToTitle() throws Exception {
    assertTrue(h.openMenu("返回标题"));
    assertTrue("it asks first", h.until(() -> DialogView.lines != null, 40));
    // The left soft key answers the question yes; afterwards the world has no player.
    h.press(GameHarness.LEFT_SOFT);
    assertTrue("the title menu", h.until(() -> Painter.pendingScreen == 100, 40));
    assertNull("the game is left", h.world().player);
  }
}
