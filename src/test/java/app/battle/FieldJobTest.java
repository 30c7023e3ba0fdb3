package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Walking, the gate script, fighting with sword and skill, drops and potions. One game, steps in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldJobTest {
  /**
   * One harness serves every test here, and the tests run in name order. Each step starts where
   * the step before left the hero, so renaming a test can break the ones after it.
   */
  static GameHarness h;

  @BeforeClass
  public static void play() throws Exception {
    h = GameHarness.newGame();
  }

  @Test
  public void a_arrowsMoveTheHero() throws Exception {
    assertEquals(5, h.hero().state[0]);
    assertEquals(6, h.hero().state[1]);
    // step is true only when the hero's cell changed. The new game starts him on (5,6).
    assertTrue("down", h.step(GameHarness.DOWN));
    assertEquals(7, h.hero().state[1]);
    assertTrue("right", h.step(GameHarness.RIGHT));
    assertEquals(6, h.hero().state[0]);
    assertEquals(7, h.hero().state[1]);
  }

  @Test
  public void b_gateScriptChangesStage() throws Exception {
    // bump below needs the hero standing on (10,5), so a failed walk stops the test here.
    assertTrue(h.walkTo(6, 5) && h.walkTo(10, 5));
    assertTrue("the east gate's script runs", h.bump(GameHarness.RIGHT));
    // That is up to 60 frames of 70 ms each, about 4 s, for the stage to switch.
    assertTrue("the field", h.until(() -> h.world().stageId == 1, 60));
    // Arrival text is read first, so inPlay checks the stage and not a dialogue box.
    h.readOn(5);
    assertTrue(h.inPlay());
    assertEquals("arrival cell x", 2, h.hero().state[0]);
    assertEquals("arrival cell y", 5, h.hero().state[1]);
  }

  @Test
  public void c_aWallStopsTheHero() throws Exception {
    // a rock stands on (5,5): holding right from (2,5) ends on (4,5); a monster that wanders
    // into the way stops him short, so hold again (past the rock he would not stop)
    for (int i = 0; i < 3 && h.hero().state[0] < 4; i++) {
      h.hold(GameHarness.RIGHT, 30);
    }
    // The loop ends once x reaches 4, so it holds again only after a short stop.
    assertEquals(4, h.hero().state[0]);
    assertEquals(5, h.hero().state[1]);
  }

  @Test
  public void d_quickSlotSkillSpendsMpAndHits() throws Exception {
    BattleUnit m = h.nearestMonster();
    assertNotNull("monsters in the field", m);
    BattleHud p = h.hero();
    int hp = m.vitals[0];
    boolean spent = false;
    // the monster dodges now and then (by its agility) and may step away, and its blow breaks a cast
    // off and may turn the hero away: cast between its blows, facing it, until one lands
    for (int i = 0; i < 8 && m.vitals[0] >= hp; i++) {
      h.until(() -> p.cooldowns[0] == 0, 250); // 斩击 cools down for 200 game steps (about 12 s)
      if (!h.approach(m) || !h.until(() -> p.state[10] == 0 && m.state[10] != 3 && h.faces(m), 30)) {
        continue;
      }
      p.stats[4] = p.stats[6]; // setup: MP for the cast
      int mp = p.stats[4];
      h.press(49); // key 1: quick slot 0, skill 0
      // This stays true once any try spent MP, even if later tries fail to cast.
      spent |= h.until(() -> p.stats[4] < mp, 20);
      h.until(() -> m.vitals[0] < hp, 30);
    }
    assertTrue("the skill costs MP", spent);
    assertTrue("and hits " + h.where(), m.vitals[0] < hp);
  }

  @Test
  public void e_swordKillsMonsterThatDropsLootHeroPicksUp() throws Exception {
    BattleUnit m = h.nearestMonster();
    // The experience is read before the fight so the later check sees the gain from this kill.
    int exp = h.hero().expHistory[0];
    boolean killed = h.fight(m, GameHarness.FIRE);
    if (!killed && h.readOn(3) > 0) {
      killed = h.fight(m, GameHarness.FIRE); // a talk (walking into the tablet) broke the fight off
    }
    assertTrue("attacking lowers its HP to 0 " + h.where(), killed);
    assertTrue("it dies", h.until(() -> m.state[10] == 5 || m.state[7] < 0, 60));
    assertTrue("experience for the kill", h.until(() -> h.hero().expHistory[0] > exp, 60));
    // This is the live list, not a copy. The loop conditions and contains() below see drops appear
    // and vanish without reading it again.
    Vector drops = h.world().inputState.spawnPoints;
    // the drops are random (gold 50%) and one beside the hero may be picked up at once: fight on
    // until one lies on the ground
    for (int i = 0; i < 16 && drops.size() == 0; i++) {
      h.readOn(3); // a talk started in the fight (the tablet) is read first
      BattleUnit next = h.nearestMonster();
      if (next == null) {
        reenterField();
      } else {
        h.fight(next, GameHarness.FIRE);
        h.until(() -> next.state[7] < 0 || drops.size() > 0, 60);
      }
    }
    assertTrue("a monster dropped something " + h.where(), drops.size() > 0);
    short[] drop = (short[]) drops.elementAt(0);
    // Both stacks and the item list are counted, since a drop may fill a stack or add a new item.
    int gold = h.hero().gold, bag = inStacks(0, h.hero().stacks.length - 1) + h.hero().items.size();
    int[] through = {GameHarness.DOWN, GameHarness.UP, GameHarness.RIGHT, GameHarness.LEFT};
    // a talk started on the way (walking into the tablet) is read, and the walk goes on round the
    // steps found barred so far: the one into the tablet, and the rock's (a hero on a rock's top
    // edge reads as standing on the rock, and his shortest way down is through it)
    boolean[] barred = h.noStepBarred();
    // That is 12 tries, three rounds over the four sides.
    for (int i = 0; i < 3 * through.length && drops.contains(drop); i++) {
      h.readOn(3);
      // the hero's box has to pass over the drop: step out and back in from each side
      if (h.walkTo(drop[1] / 16, drop[2] / 16, barred)) {
        h.step(through[i % 4]);
        // i % 4 ^ 1 picks the opposite way in through: DOWN 0 pairs with UP 1, and RIGHT 2 pairs
        // with LEFT 3.
        h.step(through[i % 4 ^ 1]);
      }
    }
    assertTrue("the hero picks it up " + h.where() + " drop at " + drop[1] + "," + drop[2], !drops.contains(drop));
    assertTrue("gold or bag grew", h.hero().gold > gold || inStacks(0, h.hero().stacks.length - 1) + h.hero().items.size() > bag);
  }

  @Test
  public void f_potionKeysAndAutomaticPotion() throws Exception {
    h.readOn(3);
    BattleHud p = h.hero();
    // each setup is made again until its potion is taken (a game frame may overwrite the test's
    // write), and the count, lowered after the HP, is waited for
    int potions = p.stacks[0][2], hp = p.vitals[1] / 2;
    // The HP setup is half of vitals[1]. With 120 that is 60, and HP above it after the press
    // shows the potion worked.
    for (int i = 0; i < 3 && p.stacks[0][2] == potions; i++) {
      h.until(() -> h.inPlay() && p.state[10] == 0, 30);
      p.vitals[0] = hp; // setup: wounded (the monsters here barely hurt)
      h.press(42); // *
      h.until(() -> p.stacks[0][2] < potions, 20);
    }
    assertEquals("* uses a potion", potions - 1, p.stacks[0][2]);
    assertTrue("and restores HP", p.vitals[0] > hp);
    // MP is set to half of stats[6], the value the skill test fills MP up to.
    int mpPotions = p.stacks[4][2], mp = p.stats[6] / 2;
    for (int i = 0; i < 3 && p.stacks[4][2] == mpPotions; i++) {
      h.until(() -> h.inPlay() && p.state[10] == 0, 30);
      // The cast is needed because stats holds shorts and mp is an int.
      p.stats[4] = (short) mp; // setup: MP spent
      h.press(35); // #
      h.until(() -> p.stacks[4][2] < mpPotions, 20);
    }
    assertEquals("# uses a potion", mpPotions - 1, p.stacks[4][2]);
    assertTrue("and restores MP", p.stats[4] > mp);
    // HP potion stacks 3..0 are drawn on in that order, and a drop may have filled a larger one
    int hpPotions = inStacks(0, 3);
    for (int i = 0; i < 3 && inStacks(0, 3) == hpPotions; i++) {
      // A fifth of max HP, 24 of 120, is 20%, under the 30% line.
      p.vitals[0] = p.vitals[1] / 5; // setup: under 30% HP
      h.until(() -> inStacks(0, 3) < hpPotions, 20);
    }
    assertEquals("a potion is taken by itself", hpPotions - 1, inStacks(0, 3));
    assertTrue("and restores HP", p.vitals[0] > p.vitals[1] / 5);
  }

  /** What the hero's stacks from..to hold (a drop may fill any of them). */
  static int inStacks(int from, int to) {
    int n = 0;
    // Both ends count: inStacks(0, 3) sums four stacks.
    for (int i = from; i <= to; i++) {
      n += h.hero().stacks[i][2];
    }
    return n;
  }

  /** Leaves by the west exit and comes back: the monsters are there again. */
  static void reenterField() throws Exception {
    // The hero leaves west from (2,5) through (1,5), then comes back in by the town's east gate at
    // (10,5).
    assertTrue(h.where(), h.leave(2, 5, 1, 5, GameHarness.LEFT));
    assertTrue(h.where(), h.leave(5, 5, 10, 5, GameHarness.RIGHT));
  }
}
