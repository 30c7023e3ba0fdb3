/*
 * Checks that saved state reads back equal at two levels: one BattleUnit written by save and read
 * by load through an in-memory byte stream, and a whole slot written and loaded through
 * SaveScreen. Set-up plays into the town once, then copies the newest record of each store in
 * STORES; teardown deletes those stores and writes the copies back, so slot data saved here does
 * not stay. The slot test captures the hero's values, saves, changes everything, loads, and
 * compares against the captured values, so that order must hold.
 */
package app.battle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** What is saved reads back equal: one unit (BattleUnit.save/load) and a whole slot (SaveScreen). */
public class SaveRulesTest {
  private static GameWorld w;
  private static Painter p;

  /**
   * Stores kept and put back around the class; kept holds at most one record per store, or null
   * when nothing was copied.
   */
  private static final String[] STORES = { "game", "game1" };
  private static byte[][] kept = new byte[STORES.length][];

  @BeforeClass
  public static void startGame() throws Exception {
    w = RulesTestKit.playInTown();
    p = w.game;
    // the record stores outlive the JVM: keep what other runs saved and put it back afterwards
    for (int i = 0; i < STORES.length; i++) {
      try {
        RecordStore rs = RecordStore.openRecordStore(STORES[i], false);
        if (rs.getNumRecords() > 0) {
          // MIDP record IDs count up from 1, so getNextRecordID() - 1 is the newest record, e.g.
          // next ID 3 gives record 2; if that record was deleted, getRecord throws and the catch
          // leaves null.
          kept[i] = rs.getRecord(rs.getNextRecordID() - 1);
        }
        rs.closeRecordStore();
      } catch (Exception e) {
        // Opening with create set to false throws when the store does not exist, so a missing
        // store is simply not restored.
        kept[i] = null;
      }
    }
  }

  @AfterClass
  public static void restoreStores() throws Exception {
    for (int i = 0; i < STORES.length; i++) {
      try {
        // Deleting first drops whatever this class saved; a store that does not exist throws,
        // which is ignored.
        RecordStore.deleteRecordStore(STORES[i]);
      } catch (Exception e) {
        // none
      }
      if (kept[i] != null) {
        RecordStore rs = RecordStore.openRecordStore(STORES[i], true);
        // The kept bytes go back as the only record of a new store, so its record ID can differ
        // from the one it had.
        rs.addRecord(kept[i], 0, kept[i].length);
        rs.closeRecordStore();
      }
    }
  }

  /**
   * Save into bytes, load into a fresh unit, then check the stream is drained: a load reading
   * fewer bytes than save wrote would leave a nonzero available().
   */
  private static BattleUnit roundTrip(BattleUnit u) throws Exception {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bo);
    u.save(out);
    out.close();
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bo.toByteArray()));
    BattleUnit r = new BattleUnit(w);
    r.load(in);
    assertEquals("the whole record is read", 0, in.available());
    return r;
  }

  private static void assertSameUnit(BattleUnit u, BattleUnit r) {
    assertArrayEquals(u.vitals, r.vitals);
    assertArrayEquals(u.stats, r.stats);
    assertArrayEquals(u.overlayFrames, r.overlayFrames);
    assertArrayEquals(u.state, r.state);
    assertArrayEquals(u.bodyBox, r.bodyBox);
    assertEquals(u.width, r.width);
    assertEquals(u.height, r.height);
    assertEquals(u.frameSetId, r.frameSetId);
    assertEquals(u.typeCode, r.typeCode);
  }

  @Test
  public void unitReadsBackAsSaved() throws Exception {
    // a fighter as enterStage makes it: template stats, skills, drops
    BattleUnit slime = new BattleUnit(w);
    slime.initArrays(true);
    slime.place(4, 3, p.frameSets[3], p.typeInfo[3], 0, 3);
    slime.loadFromTemplate(2, 3, false);
    slime.setAction(1, 1, 0);
    // Hand-set values after the template load; the three bonus fields get distinct values (11, 12,
    // 13) so a mix-up between them fails the checks below.
    slime.vitals[0] = 17;
    slime.modifiers[3] = 9;
    slime.skills[2][1] = 4;
    slime.bonus1 = 11;
    slime.bonus2 = 12;
    slime.bonus3 = 13;
    BattleUnit r = roundTrip(slime);
    assertSameUnit(slime, r);
    assertEquals(3, r.templateId);
    assertArrayEquals(slime.modifiers, r.modifiers);
    assertEquals(slime.skills.length, r.skills.length);
    for (int i = 0; i < slime.skills.length; i++) {
      assertArrayEquals(slime.skills[i], r.skills[i]);
    }
    assertEquals(slime.drops.length, r.drops.length);
    for (int i = 0; i < slime.drops.length; i++) {
      assertArrayEquals(slime.drops[i], r.drops[i]);
    }
    assertEquals(11, r.bonus1);
    assertEquals(12, r.bonus2);
    assertEquals(13, r.bonus3);
    // a prop (no template part): short record, no vitals
    BattleUnit prop = new BattleUnit(w);
    // A unit built with initArrays(false) has no template part; its record is shorter and reads
    // back with null vitals.
    prop.initArrays(false);
    prop.place(9, 9, null, 0, 7, 10);
    BattleUnit q = roundTrip(prop);
    assertSameUnit(prop, q);
    assertNull(q.vitals);
    assertEquals(7, q.state[8]);
  }

  private static byte[] row(Vector items, int id) {
    for (int i = 0; i < items.size(); i++) {
      byte[] e = (byte[]) items.elementAt(i);
      if (e[0] == id) {
        return e;
      }
    }
    return null;
  }

  @Test
  public void slotSaveThenLoadRestoresTheGame() throws Exception {
    // a game in the field with progress
    assertTrue(w.enterStage(1, 2, 5, 1, false));
    BattleHud hero = w.player;
    // Gaining 250 experience takes the hero to level 2, so the saved level is not the starting
    // one.
    hero.gainExperience(250, true); // level 2
    hero.stats[7] = 33;
    hero.bonus = 4;
    hero.talentPoints = 2;
    hero.skills[4][1] = 3;
    hero.gold = 1234;
    hero.items.addElement(new byte[] { 1, 0, 1, 1, 2, 0, 0, 0 }); // iron sword, enchant 2
    hero.stacks[4][2] = 7; // small MP potions
    hero.slotIds[1] = 4;
    hero.unlockedA = true; // the Skill panel
    w.questRows[1][0] = 2;
    w.questRows[1][4] = 1;
    w.questRows[4][0] = 3;
    p.chapter = 2;
    final int level = hero.state[5];
    final int maxHp = hero.vitals[1];
    final int[] exp = { hero.expHistory[0], hero.expHistory[1] };
    // SaveScreen.handleAction with true saves slot 1; LEFT_SOFT answers every dialogue, and the
    // last one shown must be the saved message.
    Vector shown = RulesTestKit.answering(p, GameHarness.LEFT_SOFT, () -> new SaveScreen(w).handleAction(true, -6, 0));
    assertEquals("saved", p.getMessage(4, 4), shown.lastElement());
    // the slot summary (title screen "continue") is stored with it
    boolean sound = p.soundEnabled;
    // Set to -1 and the sound flag flipped so that loadGame visibly restores the stored slot
    // summary and sound setting.
    w.counterBytes[0] = -1;
    w.statusBytes[0] = -1;
    p.soundEnabled = !sound;
    new SaveScreen(w).loadGame();
    assertEquals("level of slot 1", level, w.counterBytes[0]);
    assertEquals("stage of slot 1", 1, w.statusBytes[0]);
    assertEquals(sound, p.soundEnabled);

    // play on: back in town, everything different
    assertTrue(w.enterStage(0, 5, 6, 0, false));
    hero.gold = 0;
    hero.stats[7] = 1;
    hero.items.removeAllElements();
    hero.stacks[4][2] = 0;
    hero.unlockedA = false;
    w.questRows[1][0] = 0;
    w.questRows[4][0] = 0;
    p.chapter = 0;

    // With false the action loads; LEFT_SOFT confirms the load question, and exactly one dialogue
    // shows that no failure message followed.
    shown = RulesTestKit.answering(p, GameHarness.LEFT_SOFT, () -> new SaveScreen(w).handleAction(false, -6, 0));
    assertEquals("load? confirmed", p.getMessage(4, 8), shown.elementAt(0));
    assertEquals("no failure message", 1, shown.size());
    BattleHud loaded = w.player;
    assertEquals(1, w.stageId);
    assertEquals("the chapter as saved", 2, p.chapter);
    assertEquals(2, loaded.state[0]);
    assertEquals(5, loaded.state[1]);
    assertEquals(level, loaded.state[5]);
    assertEquals(maxHp, loaded.vitals[1]);
    // hero is the pre-load object, so its crit chance is the reference the loaded hero must match.
    assertTrue("the hero's template gives a crit chance", hero.critChance > 0);
    assertEquals("crit chance from the template", hero.critChance, loaded.critChance);
    assertEquals(33, loaded.stats[7]);
    assertEquals(4, loaded.bonus);
    assertEquals(2, loaded.talentPoints);
    assertEquals(3, loaded.skills[4][1]);
    assertArrayEquals(exp, loaded.expHistory);
    assertEquals(1234, loaded.gold);
    assertArrayEquals(new byte[] { 1, 0, 1, 1, 2, 0, 0, 0 }, row(loaded.items, 1));
    assertEquals(7, loaded.stacks[4][2]);
    assertEquals(10, loaded.stacks[0][2]);
    assertEquals(4, loaded.slotIds[1]);
    assertTrue("the unlocked Skill panel", loaded.unlockedA);
    assertEquals(2, w.questRows[1][0]);
    assertEquals(1, w.questRows[1][4]);
    assertEquals(3, w.questRows[4][0]);
    // The wooden sword stays in both worn-state and equipment, since only bag items were changed.
    assertEquals("the wooden sword still worn", 1, loaded.state[14]);
    assertEquals(1, loaded.equipment[0][0]);
  }
}
