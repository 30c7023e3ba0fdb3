package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Stage files: a shipped stage fills the world's stage arrays; a missing one is reported. */
public class LoaderRulesTest {
  private static GameWorld w;
  private static Painter p;

  @BeforeClass
  public static void startGame() throws Exception {
    // load writes into this shared world, so each load replaces the arrays of the one before
    // (cellGrid is 12 rows for stage 1, then 8 for 136).
    w = RulesTestKit.playInTown();
    p = w.game;
  }

  @Test
  public void shippedStageLoadsCellsScriptsAndDialogue() {
    assertTrue(p.load(1, w, true));
    // grid 12 x 12, cell words in hex or decimal
    assertEquals(12, w.cellGrid.length);
    assertEquals(12, w.cellGrid[0].length);
    assertEquals(2, w.cellGrid[0][0]);
    // Hex cell words are read as written. Here 0x2401 = 9217.
    assertEquals(0x2401, w.cellGrid[2][9]); // the tablet: script row 2, unit 4, floor 1
    assertEquals(16, w.tileInfo[10]);
    assertEquals(0x3F, w.bitMasks[3]);
    assertEquals("wall index 2 is solid", 15, w.wallBits[3]);
    assertEquals("hero first in the unit sprites", 0, w.spriteIdLists[1][0]);
    assertEquals(192, w.viewRect[8]);
    assertEquals(12, w.viewRect[11]);
    // script 2: ten command words, comments dropped
    assertEquals(10, w.flagRows[2].length);
    // Each command is one 32-bit word, compared as written in hex.
    assertEquals(0x10508908, w.flagRows[2][0]);
    assertEquals(0x41A20808, w.flagRows[2][1]);
    assertEquals(0x4200C800, w.flagRows[2][9]);
    assertEquals(0, w.flagRows[0].length);
    // dialogue of script 2, one entry a line
    assertEquals(4, w.textTables[2].length);
    assertEquals("@000旁白:石碑上刻满了古老的文字。", w.textTables[2][0]);
    // the intro captions: the two characters \n become a line break
    assertTrue(p.load(136, w, true));
    // The text holds a real line break, not the two characters backslash and n.
    assertEquals("很久很久以前……\n大陆上的人们过着平静的生活。", w.textTables[0][0]);
    assertEquals(8, w.cellGrid.length);
  }

  @Test
  public void missingStageIsReportedWithTexts9() throws Exception {
    assertFalse(p.load(99, w, true));
    // An array so the lambda can write to it. It starts true, so assertFalse proves enterStage ran
    // and returned false.
    final boolean[] entered = { true };
    // The left soft key answers the message box while enterStage runs, and shown holds each text
    // that appeared.
    Vector shown = RulesTestKit.answering(p, GameHarness.LEFT_SOFT, () -> entered[0] = w.enterStage(42, 1, 1, 0, false));
    assertFalse("enterStage fails", entered[0]);
    assertTrue("the world stops", w.stopped);
    assertEquals(1, shown.size());
    // This is texts[9] filled with the stage number, the same format PainterRulesTest checks with
    // 7.
    assertEquals("关卡42读取失败", shown.elementAt(0));
  }
}
