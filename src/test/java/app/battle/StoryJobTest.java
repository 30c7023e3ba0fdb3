package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The elder's quest played through: the tablet in the field, the reward script (gold, item,
 * experience -> level-up), then the trainer's panels: equip the reward sword, spend the stat point.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryJobTest {
  static GameHarness h;

  @BeforeClass
  public static void play() throws Exception {
    h = GameHarness.newGame();
    talk(6, 8, GameHarness.RIGHT); // villager
    talk(4, 3, GameHarness.LEFT); // elder: quest 1
  }

  /** Walks to (x, y), walks into whoever stands in direction dir and reads the talk. */
  static void talk(int x, int y, int dir) throws Exception {
    meet(x, y, dir);
    h.readOn(12);
  }

  /**
   * Walks to (x, y) and into whoever stands in direction dir: his script starts. Where the last
   * step passes beside him, the hero's box may touch him and start it a step early.
   */
  static void meet(int x, int y, int dir) throws Exception {
    boolean started = h.walkTo(x, y) ? h.bump(dir) : DialogView.lines != null;
    assertTrue(h.where(), started);
  }

  @Test
  public void a_questGoalMetAtTheTablet() throws Exception {
    assertEquals("quest 1 taken", 1, h.world().questRows[1][0]);
    assertTrue(h.where(), h.leave(5, 5, 10, 5, GameHarness.RIGHT));
    assertEquals("the field", 1, h.world().stageId);
    // experience for the level-up that the reward (50) completes
    for (int i = 0; i < 8 && h.nearestMonster() != null && h.hero().expHistory[0] < 50; i++) {
      BattleUnit m = h.nearestMonster();
      if (!h.fight(m, GameHarness.FIRE)) {
        h.walkTo(2, 5); // out of reach from where he stood: go on from the arrival cell
      }
      h.until(() -> m.state[7] < 0, 60);
      h.readOn(3);
    }
    assertTrue("experience from the fights " + h.where(), h.hero().expHistory[0] >= 50);
    assertTrue(h.where(), h.walkTo(2, 2)); // then along row 2, not past the tablet's other sides
    talk(8, 2, GameHarness.RIGHT); // the tablet
    assertEquals("goal met", 2, h.world().questRows[1][0]);
  }

  @Test
  public void b_rewardScriptGivesGoldItemAndLevel() throws Exception {
    assertTrue(h.where(), h.leave(2, 5, 1, 5, GameHarness.LEFT));
    assertEquals("the town", 0, h.world().stageId);
    int gold = h.hero().gold, items = h.hero().items.size();
    talk(4, 3, GameHarness.LEFT); // elder
    assertEquals("quest finished", 3, h.world().questRows[1][0]);
    assertEquals("100 gold", gold + 100, h.hero().gold);
    assertEquals("the sword in the bag", items + 1, h.hero().items.size());
    assertEquals("the 50 experience raise the level", 2, h.hero().state[5]);
    Vector msgs = (Vector) GameHarness.get(h.hero(), "messages");
    assertTrue("level-up message " + msgs, msgs.contains(h.painter.texts[99] + "2" + h.painter.texts[100]));
    assertEquals("5 stat points", 5, h.hero().bonus);
  }

  @Test
  public void c_equipPanelEquipsTheSword() throws Exception {
    assertTrue(h.where(), h.walkTo(5, 5) && h.walkTo(5, 8));
    talk(3, 8, GameHarness.LEFT); // trainer, 1st: skill panel
    h.press(GameHarness.RIGHT_SOFT);
    assertTrue(h.until(() -> h.inPlay(), 40));
    assertTrue(h.bump(GameHarness.LEFT)); // 2nd: equipment
    h.readOn(3);
    assertTrue(h.where(), h.until(() -> h.panel() instanceof EquipPanel, 60));
    EquipPanel p = (EquipPanel) h.panel();
    int weapon = h.hero().state[14], attack = h.hero().stats[21];
    h.press(GameHarness.FIRE); // into the panel
    h.press(GameHarness.DOWN); // the bag
    for (int i = 0; i < 20 && !(p.itemList != null && p.cursorIndex < p.itemList.length && p.itemList[p.cursorIndex][3] < 3); i++) {
      h.press(GameHarness.RIGHT);
    }
    assertTrue("a weapon in the bag", p.itemList[p.cursorIndex][3] < 3);
    h.press(GameHarness.FIRE); // its actions
    for (int i = 0; i < 8 && p.menuItems[p.menuCursor] != 0; i++) {
      h.press(GameHarness.DOWN);
    }
    h.press(GameHarness.FIRE); // equip
    assertTrue("equipped message", h.until(() -> DialogView.lines != null, 30));
    h.advance();
    assertTrue("another weapon", h.hero().state[14] != weapon);
    assertEquals("attack of the iron sword (14 instead of 6)", attack + 8, h.hero().stats[21]);
    h.press(GameHarness.RIGHT_SOFT);
    h.press(GameHarness.RIGHT_SOFT);
    assertTrue(h.until(() -> h.inPlay(), 40));
  }

  @Test
  public void d_upgradeScreenSpendsAPoint() throws Exception {
    assertTrue(h.bump(GameHarness.LEFT)); // trainer, 3rd: stat points
    h.readOn(3);
    assertTrue(h.where(), h.until(() -> h.panel() instanceof UpgradeScreen, 60));
    int points = h.hero().bonus, strength = h.hero().stats[7];
    h.press(GameHarness.FIRE); // the stat list
    h.press(GameHarness.FIRE); // spend on the first stat
    assertEquals("the stat rises", strength + 1, h.hero().stats[7]);
    assertEquals("a point is spent", points - 1, h.hero().bonus);
    h.press(GameHarness.RIGHT_SOFT);
    h.press(GameHarness.RIGHT_SOFT);
    assertTrue(h.until(() -> h.inPlay(), 40));
  }

  @Test
  public void e_creditsRollAfterTheQuest() throws Exception {
    meet(4, 3, GameHarness.LEFT); // the elder, after the reward
    h.readOn(1);
    assertTrue("the credits roll", h.until(() -> DialogView.lines != null
        && DialogView.lines.length > 0 && DialogView.lines[0].indexOf("感谢游玩") >= 0, 60));
    h.hold(GameHarness.FIRE, 40); // any key speeds it up
    assertTrue("then play goes on", h.until(() -> h.inPlay(), 200));
  }
}
