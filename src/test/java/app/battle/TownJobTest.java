/*
 * Plays one new game through the town in a fixed order: talk to the villager, find the quest he
 * gives in the quest log, close it at the elder, then use the shop. All tests share the one
 * harness made in play(), and NAME_ASCENDING runs them by their letter prefixes, so each test
 * starts from the hero, screen and quest rows the earlier ones left; none of them resets that
 * state.
 */
package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** In the town: talking to people, taking a quest and seeing it in the quest log, the shop. One game, steps in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TownJobTest {
  /**
   * Made once before the first test and never replaced, so the game carries over from test to
   * test.
   */
  static GameHarness h;

  @BeforeClass
  public static void play() throws Exception {
    h = GameHarness.newGame();
  }

  @Test
  public void a_dialogueShowsSpeakerAndStepsWithSoftKey() throws Exception {
    assertTrue("free play in the town", h.inPlay() && h.world().stageId == 0);
    assertTrue(h.walkTo(5, 8) && h.walkTo(6, 8));
    assertTrue("walking into the villager starts his script", h.bump(GameHarness.RIGHT));
    assertTrue("his first line", h.until(() -> DialogView.lines != null, 40));
    String first = GameHarness.dialogue();
    assertEquals("speaker", "村民", DialogView.getInstance(h.world()).speakerName);
    assertTrue(first, first.indexOf("村长") >= 0);
    // Each advance() steps one line; lines still being set after the first step shows the talk has
    // at least two lines, and the second step ends it.
    assertTrue("the soft key steps to the next line", h.advance() && DialogView.lines != null);
    assertTrue(h.advance());
    assertTrue("after the last line play goes on", h.until(() -> h.inPlay(), 60));
  }

  @Test
  public void b_questTakenInTalkShowsInQuestLog() throws Exception {
    // questRows[q][0] holds the quest's stage: 1 taken, 2 goal met, 3 finished, as the checks in
    // these tests use it.
    assertEquals("the villager's talk gave quest 4", 1, h.world().questRows[4][0]);
    assertTrue(h.openMenu("任务"));
    assertTrue("the quest log opens", h.until(() -> h.panel() instanceof TaskScreen, 40));
    String[] items = (String[]) GameHarness.get(h.panel(), "items");
    assertNotNull("it lists the active quests", items);
    assertEquals(1, items.length);
    // Quest q's text sits at texts[18 + q], so quest 4 reads texts[22]; the log lists only the
    // part before the first '\n'.
    assertEquals("its title (quest text @22, first line)", Painter.split(h.painter.texts[18 + 4], '\n')[0], items[0]);
    h.press(GameHarness.RIGHT_SOFT);
    assertTrue("back closes it", h.until(() -> h.inPlay(), 40));
  }

  @Test
  public void c_questFinishedWhenGoalMet() throws Exception {
    // the villager's quest 4 is "report to the elder": talking to him closes it and gives quest 1
    assertTrue(h.walkTo(5, 3) && h.walkTo(4, 3));
    assertTrue(h.bump(GameHarness.LEFT));
    h.readOn(10);
    assertEquals("quest 4 finished", 3, h.world().questRows[4][0]);
    assertEquals("quest 1 taken", 1, h.world().questRows[1][0]);
  }

  @Test
  public void d_shopNoGoldSellThenBuy() throws Exception {
    // The shop steps rely on these starting numbers: a new hero has no gold and 10 potions in his
    // first stack.
    assertEquals(0, h.hero().gold);
    assertEquals(10, h.hero().stacks[0][2]);
    assertTrue(h.walkTo(5, 2) && h.walkTo(7, 2));
    assertTrue(h.bump(GameHarness.RIGHT));
    h.readOn(5);
    assertTrue("the shopkeeper opens the shop", h.until(() -> h.panel() instanceof ShopScreen, 60));
    ShopScreen shop = (ShopScreen) h.panel();
    // buy (menu entry 0): the small HP potion, with no gold
    h.press(GameHarness.FIRE);
    assertEquals(2, shop.mode);
    // Steps right until the entry with fields 0 and 3 equal to 0 and 8 is under the cursor;
    // itemCount bounds the loop, so it ends even if no entry matches.
    for (int i = 0; i < shop.itemCount && !(shop.itemData[shop.cursor][0] == 0 && shop.itemData[shop.cursor][3] == 8); i++) {
      h.press(GameHarness.RIGHT);
    }
    assertEquals("cursor on the small HP potion", 0, shop.itemData[shop.cursor][0]);
    h.press(GameHarness.FIRE); // quantity dialog
    h.press(GameHarness.FIRE);
    // With 0 gold the buy fails: message 85 shows, and the gold and the potion count stay as they
    // were.
    assertTrue("no gold: a message", h.until(() -> h.painter.texts[85].equals(GameHarness.dialogue()), 40));
    h.advance();
    assertEquals(0, h.hero().gold);
    assertEquals(10, h.hero().stacks[0][2]);
    // sell all 10 potions: 10 x 20/10 gold
    h.press(GameHarness.RIGHT_SOFT);
    h.press(GameHarness.DOWN);
    h.press(GameHarness.FIRE);
    assertEquals("sell list", 3, shop.mode);
    h.press(GameHarness.FIRE);
    // The loop stops when quantity reaches 9; the checks after the sale show that this sells all
    // 10 potions for 20 gold.
    for (int i = 0; i < 12 && shop.quantity < 9; i++) {
      h.press(GameHarness.RIGHT);
    }
    h.press(GameHarness.FIRE);
    assertTrue("sold", h.until(() -> DialogView.lines != null, 40));
    h.advance();
    assertEquals("gold from the sale", 20, h.hero().gold);
    assertEquals("potions gone", 0, h.hero().stacks[0][2]);
    // buy one back
    h.press(GameHarness.RIGHT_SOFT); // back to the menu, cursor on buy
    h.press(GameHarness.FIRE);
    for (int i = 0; i < shop.itemCount && !(shop.itemData[shop.cursor][0] == 0 && shop.itemData[shop.cursor][3] == 8); i++) {
      h.press(GameHarness.RIGHT);
    }
    h.press(GameHarness.FIRE);
    h.press(GameHarness.FIRE);
    assertTrue("bought", h.until(() -> DialogView.lines != null, 40));
    h.advance();
    // One potion costs the whole 20 gold from the sale, so 20 - 20 leaves 0.
    assertEquals("gold falls by the price", 0, h.hero().gold);
    assertEquals("the potion is in the bag", 1, h.hero().stacks[0][2]);
    h.press(GameHarness.RIGHT_SOFT);
    h.press(GameHarness.RIGHT_SOFT);
    assertTrue("leaving the shop", h.until(() -> h.inPlay(), 60));
    // Play going on is not enough; the shop panel must also be gone.
    assertFalse(h.panel() instanceof ShopScreen);
  }
}
