/*
 * Exercises fight rules against one live town world shared by every test: melee and missile damage
 * after armour, defence and penetration, a missile passing an invincible hero, gold pickup on
 * resume, level-up from experience, and the PathFinder search on a small grid. Before each test a
 * fresh slime is placed beside the hero, and crits, dodges, modifiers and bonuses are zeroed so
 * every expected number can be worked out exactly. Private hit code is reached through reflection.
 */
package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Fight rules: damage after armour and modifiers, level-up, and the path search. */
public class BattleRulesTest {
  /**
   * Built once by startGame, so the hero carries over between tests and fighters must reset every
   * field the damage sums read.
   */
  private static GameWorld w;
  private static Painter p;
  /**
   * Spans -30000 to 30000 on both axes, far past any screen position, as the area handed to
   * applyHit.
   */
  private static final short[] EVERYWHERE = { -30000, -30000, 30000, 30000 };

  private BattleHud hero;
  private BattleUnit slime;

  @BeforeClass
  public static void startGame() throws Exception {
    w = RulesTestKit.playInTown();
    p = w.game;
  }

  /** The hero and a slime made as GameWorld.enterStage makes a cell monster, no random parts. */
  @Before
  public void fighters() {
    hero = w.player;
    // Bits 4 to 9 of typeCode hold the sprite kind.
    assertEquals("the hero sprite is kind 1", 1, hero.typeCode >> 4 & 0x3F);
    slime = new BattleUnit(w);
    slime.initArrays(true);
    slime.place(4, 4, p.frameSets[3], p.typeInfo[3], 0, 3);
    slime.loadFromTemplate(1, 3, false);
    slime.setAction(0, 0, 0);
    w.sortedActors.removeAllElements();
    w.sortedActors.addElement(hero);
    w.sortedActors.addElement(slime);
    // no critical hits, dodges, enchantments or buffs
    hero.critChance = 0;
    slime.critChance = 0;
    hero.stats[8] = 0;
    hero.stats[24] = 0;
    slime.stats[8] = 0;
    slime.stats[24] = 0;
    for (int i = 0; i < hero.modifiers.length; i++) {
      hero.modifiers[i] = 0;
      slime.modifiers[i] = 0;
    }
    hero.equipment[0][4] = 0;
    hero.bonus1 = hero.bonus2 = hero.bonus3 = 0;
    hero.statusTimer = 0;
    // Max and current HP both start at 100, so the damage taken is 100 minus vitals[0].
    hero.vitals[1] = hero.vitals[0] = 100;
    slime.vitals[1] = slime.vitals[0] = 100;
  }

  /**
   * Runs the private applyHit(short[], int) on the attacker with EVERYWHERE as the area.
   */
  private static void melee(BattleUnit attacker, int skill) throws Exception {
    Method m = BattleUnit.class.getDeclaredMethod("applyHit", short[].class, int.class);
    m.setAccessible(true);
    m.invoke(attacker, EVERYWHERE, skill);
  }

  /**
   * Builds a bare Missile, sets its private owner, stores the damage in motion[4] and calls the
   * private applyDamage directly, skipping flight and collision.
   */
  private static void missile(BattleUnit owner, int damage, BattleUnit target) throws Exception {
    Missile m = new Missile(w);
    Field f = Missile.class.getDeclaredField("owner");
    f.setAccessible(true);
    f.set(m, owner);
    m.motion[4] = (short) damage;
    Method a = Missile.class.getDeclaredMethod("applyDamage", BattleUnit.class, byte.class, short.class, BattleUnit.class);
    a.setAccessible(true);
    a.invoke(m, target, (byte) 0, (short) 0, owner);
  }

  @Test
  public void heroHitLosesArmourScaledByPenetrationNeverBelowZero() throws Exception {
    // hero damage = stats[21] * 9/10 + 2 * strength .. ; weapon 0 and strength 10 give exactly 20
    hero.stats[21] = 0;
    hero.stats[7] = 10;
    slime.stats[12] = 8;
    melee(hero, 0);
    // 20 - 8 = 12 lost, 100 - 12 = 88.
    assertEquals("20 - armour 8", 88, slime.vitals[0]);
    hero.modifiers[4] = 50; // armour penetration 50%
    melee(hero, 0);
    // Half of armour 8 is 4, 20 - 4 = 16 lost, 88 - 16 = 72.
    assertEquals("20 - 8 * 50%", 72, slime.vitals[0]);
    hero.modifiers[4] = 0;
    slime.stats[12] = 30;
    melee(hero, 0);
    // A negative difference is not subtracted, so HP stays where it was.
    assertEquals("armour above the damage: no damage, no heal", 72, slime.vitals[0]);
    slime.stats[12] = 8;
    hero.critChance = 100; // a critical hit doubles what is left
    melee(hero, 0);
    // (20 - 8) * 2 = 24 lost, 72 - 24 = 48.
    assertEquals("(20 - 8) * 2", 48, slime.vitals[0]);
  }

  @Test
  public void monsterHitLosesTheHerosDefence() throws Exception {
    slime.stats[10] = slime.stats[11] = 30;
    hero.stats[12] = 5;
    hero.stats[8] = 3;
    hero.stats[9] = 2;
    melee(slime, 0);
    // Defence is 5 + 3 + 2 = 10, 30 - 10 = 20 lost, 100 - 20 = 80.
    assertEquals("30 - (armour + agility + vitality)", 80, hero.vitals[0]);
    hero.skills[24][1] = 2; // the hero's defence skill: +5% defence a level
    melee(slime, 0);
    // Level 2 gives +10%, 10 * 110% = 11, 30 - 11 = 19 lost, 80 - 19 = 61.
    assertEquals("30 - 10 * 110%", 61, hero.vitals[0]);
    hero.skills[24][1] = 0;
    hero.stats[12] = 50;
    melee(slime, 0);
    assertEquals("defence above the damage", 61, hero.vitals[0]);
  }

  @Test
  public void monsterMissileLosesTheHerosDefenceNeverBelowZero() throws Exception {
    hero.stats[12] = 5;
    hero.stats[8] = 3;
    hero.stats[9] = 2;
    missile(slime, 30, hero);
    // 30 - 10 = 20 lost, 100 - 20 = 80.
    assertEquals("30 - defence 10", 80, hero.vitals[0]);
    hero.stats[12] = 50;
    missile(slime, 30, hero);
    assertEquals("a missile weaker than the defence must not heal", 80, hero.vitals[0]);
  }

  @Test
  public void missileFliesOnThroughAnInvincibleHero() {
    // Twenty ticks of invincibility outlast the three updates below.
    hero.invincibleTime = 20;
    // the slime's flying sword wave (type 14), starting in the hero's middle, flying right
    w.inputState.placeUnit(hero.stats[0] - slime.width / 2, hero.stats[1], 1, 14, 0, slime);
    Missile m = null;
    for (int i = 0; i < w.inputState.units.size(); i++) {
      Missile u = (Missile) w.inputState.units.elementAt(i);
      // A non-negative state[3] marks a live unit and state[4] holds its type, so this picks the
      // live type 14 missile.
      if (u.state[3] >= 0 && u.state[4] == 14) {
        m = u;
      }
    }
    int x = m.motion[0];
    for (int i = 0; i < 3; i++) {
      m.update();
    }
    hero.invincibleTime = 0;
    // Setting state[3] to -1 drops the missile from the live check, so later tests do not meet it.
    m.state[3] = -1;
    // After three updates it must be more than two of its state[2] steps past its start.
    assertTrue("it flies on, not hovering in the hero", m.motion[0] > x + 2 * m.state[2]);
    assertEquals("no harm done", 100, hero.vitals[0]);
  }

  @Test
  public void resumeAfterPausePicksUpEveryDropUnderTheHero() {
    assertTrue(w.enterStage(0, 5, 6, 0, false));
    hero.setAction(0, 0, 0);
    int gold = hero.gold;
    w.inputState.togglePause(hero.state[9]); // pause
    assertTrue(UnitManager.paused);
    // Each entry is {gold, x, y, 4, 1}, so the four amounts 1, 2, 4 and 8 sum to 15.
    for (int i = 0; i < 4; i++) { // four gold drops where the hero stands: 1, 2, 4 and 8 gold
      w.inputState.spawnPoints.addElement(new short[] { (short) (1 << i), hero.stats[0], hero.stats[1], 4, 1 });
    }
    w.inputState.togglePause(hero.state[9]); // resume
    assertFalse(UnitManager.paused);
    assertEquals("all four picked up", gold + 15, hero.gold);
    assertEquals(0, w.inputState.spawnPoints.size());
  }

  @Test
  public void experienceOverTheThresholdRaisesLevelAndStats() {
    hero.state[5] = 1;
    // expHistory[0] is the experience held, expHistory[1] the threshold for the next level.
    hero.expHistory = new int[] { 0, 100 };
    int maxHp = hero.vitals[1];
    int maxMp = hero.stats[6];
    int points = hero.bonus;
    int talents = hero.talentPoints;
    hero.gainExperience(99, true);
    assertEquals("below the threshold", 1, hero.state[5]);
    // 99 + 151 = 250 passes 100 once, leaving 250 - 100 = 150, and the new threshold is 100 + 1 *
    // 10 + 100 = 210.
    hero.gainExperience(151, true); // 250 in all
    assertEquals(2, hero.state[5]);
    assertEquals("the threshold is paid", 150, hero.expHistory[0]);
    assertEquals("next threshold + level*10+100", 210, hero.expHistory[1]);
    assertEquals(maxHp + 30, hero.vitals[1]);
    assertEquals("healed to full", hero.vitals[1], hero.vitals[0]);
    assertEquals(maxMp + 10, hero.stats[6]);
    assertEquals("5 stat points", points + 5, hero.bonus);
    assertEquals("1 skill point", talents + 1, hero.talentPoints);
    // a kill's experience: gain * (rate + 1) + gain * modifiers[5] / 100
    hero.modifiers[5] = 50;
    hero.gainExperience(20, false);
    // 150 + 20 * (rate + 1) + 20 * 50 / 100 = 180 means 30 was gained, so rate is 0 for this hero.
    assertEquals(180, hero.expHistory[0]);
    // the cap: level 99 never passes the threshold
    hero.state[5] = 99;
    hero.gainExperience(100000, true);
    assertEquals(99, hero.state[5]);
    // At the cap the experience is clamped to one below the threshold.
    assertEquals(hero.expHistory[1] - 1, hero.expHistory[0]);
  }

  private static PathFinder finder(int[][] cells) {
    // Loading stage 1 sets tileInfo, bitMasks and wallBits, which setCells reads to treat 1 as
    // floor and 2 as wall.
    assertTrue(p.load(1, w, true)); // field: floor 1 walkable, 2 wall
    // The zero start and goal are placeholders that search overwrites.
    PathFinder f = new PathFinder(w, (byte) 0, (byte) 0, (byte) 0, (byte) 0, GameWorld.DIRECTIONS, cells[0].length, cells.length);
    f.setCells(cells);
    return f;
  }

  @Test
  public void pathGoesAroundAWallAndNotIntoAClosedBox() {
    int[][] cells = {
        { 1, 1, 1, 1, 1, 2, 1, 1, 1 },
        { 1, 1, 1, 1, 1, 2, 1, 1, 1 },
        { 1, 1, 2, 1, 1, 2, 1, 1, 1 },
        { 1, 2, 1, 2, 1, 2, 1, 1, 1 },
        { 1, 1, 2, 1, 1, 2, 1, 1, 1 },
        { 1, 1, 1, 1, 1, 2, 1, 1, 1 },
        { 1, 1, 1, 1, 1, 1, 1, 1, 1 } };
    PathFinder f = finder(cells);
    // (4,1) down to (4,6) is 5 steps, across to (6,6) is 2, and up to (6,1) is 5, giving 12.
    assertTrue(f.search(4, 1, 6, 1, null));
    // the shortest way: down to row 6, through the gap at (5,6), up column 6 = 6 + 6 steps
    assertEquals(12, f.path.size());
    int x = 4;
    int y = 1;
    for (int i = 0; i < f.path.size(); i++) {
      byte[] s = (byte[]) f.path.elementAt(i);
      assertEquals("one step at a time", 1, Math.abs(s[0] - x) + Math.abs(s[1] - y));
      x = s[0];
      y = s[1];
      // Path steps are {col, row}, while the grid is indexed [row][col].
      assertEquals("never on a wall", 1, cells[y][x]);
    }
    assertEquals(6, x);
    assertEquals(1, y);
    // (2,3) is walled in on all four sides
    assertFalse(f.search(4, 1, 2, 3, null));
    assertEquals(0, f.path.size());
    // A goal on a wall is refused before any node is expanded.
    assertFalse("a wall is no goal", f.search(4, 1, 5, 2, null));
    // a unit standing in the only gap closes the way until it leaves
    f.block(5, 6);
    assertFalse(f.search(4, 1, 6, 1, null));
    f.unblock(5, 6);
    assertTrue(f.search(4, 1, 6, 1, null));
  }
}
