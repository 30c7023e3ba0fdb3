package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Script command words as the script interpreter (ScriptRunner + GameWorld state 17) runs them. */
public class ScriptRulesTest {
  private static GameWorld w;
  private static Painter p;

  @BeforeClass
  public static void startGame() throws Exception {
    w = RulesTestKit.playInTown();
    p = w.game;
  }

  /** Stage scripts: rows 0 and 1 empty, the row under test is row 2 with its dialogue. */
  private static void stage(int[] row, String[] text) {
    // The runners below are built with 2 as their first argument and read row 2.
    w.flagRows = new int[][] { new int[0], new int[0], row };
    w.textTables = new String[][] { new String[0], new String[0], text };
  }

  /** Runs the script in the world's interpreter state (17) until it ends; returns the dialogue shown. */
  private static Vector interpret(final ScriptRunner s, Vector speakers) throws Exception {
    return RulesTestKit.answering(p, GameHarness.LEFT_SOFT, () -> {
      // Only the runner under test is in effects. The loop ends when the interpreter removes it,
      // capped at 60 ticks.
      w.effects.removeAllElements();
      w.effects.addElement(s);
      p.nextScreen = 4;
      // getStat with true writes and with false reads. Slot 0 is the world state (4 in play, 17
      // here), and slot 4 is the script variable.
      w.getStat(0, 17, true);
      for (int i = 0; i < 60 && w.effects.size() > 0; i++) {
        w.tick(0, 0);
      }
      assertEquals("the script ended", 0, w.effects.size());
    }, speakers);
  }

  private static int variable() {
    return w.getStat(4, 0, false);
  }

  @Test
  public void commandWordFieldsAndFilters() {
    stage(new int[] {
        0x20200005, // kind 2: not this runner's kind
        0x13200006, // mode filter 3: not this runner's mode
        0x11200007, // mode filter 1 = the runner's mode: set variable 7
        0x10A10818, // quest: sub 1, quest 1, value 3 -> status 3
        0x1000C800, // dialogue: text entry 3, message type 2 (suspends)
        0x10200009 }, new String[0]);
    // The variable is cleared, so a 7 can only come from the command that passes the mode filter.
    w.getStat(4, 0, true);
    ScriptRunner s = new ScriptRunner(2, 1, 1, null);
    // Run directly, without the interpreter loop. It stops at the dialogue command, which
    // suspends.
    w.scriptRunner.runScript(s);
    assertEquals(7, variable());
    assertEquals(3, w.questRows[1][0]);
    assertEquals("waits for the dialogue", 6, s.nextState);
    assertEquals(3, w.textIndex);
    assertEquals(2, w.msgType);
    assertEquals("pc stays on the suspending command", 4, s.pc);
    // a variable of an actor's script goes to the actor
    BattleUnit u = new BattleUnit(w);
    u.initArrays(true);
    stage(new int[] { 0x10212345 }, new String[0]);
    w.scriptRunner.runScript(new ScriptRunner(2, 1, 0, u));
    // A set-variable command in an actor's script writes its low 16 bits to the actor's stats[2],
    // not to the world variable.
    assertEquals(0x2345, u.stats[2]);
    // stage change: stage b14-19, x b8-13, y b2-7, dir b0-1
    stage(new int[] { 0x10100000 | 1 << 14 | 2 << 8 | 5 << 2 | 1 }, new String[0]);
    w.scriptRunner.runScript(new ScriptRunner(2, 1, 0, null));
    assertEquals(1, w.stageId);
    assertEquals(2, w.player.state[0]);
    assertEquals(5, w.player.state[1]);
    assertEquals(1, w.player.state[9]);
  }

  private static int branch(int test, int status) throws Exception {
    // The test word is followed by two set-variable words. The variable ends at 0x111 or 0x222
    // depending on which side ran.
    stage(new int[] { test, 0x90200111, 0xA0200222 }, new String[0]);
    w.questRows[1][0] = (byte) status;
    w.getStat(4, 0, true);
    interpret(new ScriptRunner(2, 1, 0, null), new Vector());
    return variable();
  }

  @Test
  public void questStatusBranchTakesTheRightSide() throws Exception {
    int isActive = 0x10A20808; // quest 1 status == 1 (2 also passes)
    assertEquals(0x111, branch(isActive, 1));
    assertEquals(0x111, branch(isActive, 2));
    assertEquals(0x222, branch(isActive, 0));
    assertEquals(0x222, branch(isActive, 3));
    int isClosed = 0x10A20818; // quest 1 status == 3
    assertEquals(0x111, branch(isClosed, 3));
    assertEquals(0x222, branch(isClosed, 2));
    // sub 4: a collect quest (type 1) tests the bag, here key item 40 (extra 5: stack baseX + 40)
    int hasRubbing = 0x10A40000 | 1 << 11 | 40 << 3 | 5;
    w.questRows[1][1] = 1;
    w.questRows[1][3] = 1;
    BattleHud hero = w.player;
    hero.stacks[hero.baseX + 40][2] = 1;
    assertEquals(0x111, branch(hasRubbing, 1));
    hero.stacks[hero.baseX + 40][2] = 0;
    assertEquals(0x222, branch(hasRubbing, 1));
    // other quest types compare the progress with the goal
    w.questRows[1][1] = 2;
    w.questRows[1][3] = 2;
    w.questRows[1][4] = 2;
    assertEquals(0x111, branch(hasRubbing, 1));
    w.questRows[1][4] = 1;
    assertEquals(0x222, branch(hasRubbing, 1));
  }

  @Test
  public void dialogueLineMarkersSetLayoutPortraitAndSpeaker() throws Exception {
    // Only lines starting with @ and three digits are shown, with the speaker before the colon.
    // The middle line has no marker and is dropped.
    stage(new int[] { 0x10000800, 0x10200042 }, new String[] { "@012村长:你好，勇者。\n没有标记的行不显示\n@000旁白:再见。" });
    Vector speakers = new Vector();
    Vector shown = interpret(new ScriptRunner(2, 1, 0, null), speakers);
    assertEquals(2, shown.size());
    assertEquals("你好，勇者。", shown.elementAt(0));
    assertEquals("村长", speakers.elementAt(0));
    assertEquals("再见。", shown.elementAt(1));
    assertEquals("旁白", speakers.elementAt(1));
    assertEquals("layout of the last line", 0, DialogView.getInstance(w).portraitSide);
    assertEquals("the script goes on after the dialogue", 0x42, variable());
    assertNotNull(w.player);
  }

  @Test
  public void everyTypewriterTextIsTypedOut() throws Exception {
    DialogView dv = DialogView.getInstance(w);
    // The first show leaves a text just typed, so the timing below is that of a text that follows
    // another.
    dv.show("ab", null, 7);
    long start = System.currentTimeMillis();
    dv.show("ab", null, 7); // typed a letter each half second, then held for 2 s
    long took = System.currentTimeMillis() - start;
    dv.reset();
    // Two letters at half a second each, plus the 2 s hold: 2 x 0.5 + 2 = 3 s.
    assertTrue("the second text is typed out too: " + took + " ms", took >= 3000);
  }
}
