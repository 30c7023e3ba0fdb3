package app.battle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The canvas helpers every screen rests on: table cells, wrapping, cursors, touch zones, text. */
public class PainterRulesTest {
  private static Painter p;

  @BeforeClass
  public static void startGame() throws Exception {
    // The title is enough, since the tables are loaded before it shows.
    p = RulesTestKit.title().painter;
  }

  @Test
  public void tableCellReadsAsIntAndAsText() {
    String[] out = { "?" };
    // units row 0 = the hero: col 0 name, col 2 max HP
    assertEquals(120, Painter.loadString(p.unitTable, 0, 2, 0, out, false));
    // loadString returns the cell as a number and writes its text to out[0].
    assertEquals("120", out[0]);
    assertEquals("a text cell is 0 as int", 0, Painter.loadString(p.unitTable, 0, 0, 0, out, false));
    assertEquals("勇者", out[0]);
    // rows count without the comment lines: item row 1 is the iron sword, price col 14
    assertEquals(300, Painter.loadString(p.itemTable, 1, 14, 0, out, false));
    // out may be null when only the number is wanted.
    assertEquals(20, Painter.loadString(p.supplyTable, 96, 14, 0, null, false));
    Painter.loadString(p.strings, 96, 0, 0, out, false);
    assertEquals("小红药水", out[0]);
    // beyond the last column or row: 0 and ""
    assertEquals(0, Painter.loadString(p.unitTable, 0, 99, 0, out, false));
    assertEquals("", out[0]);
    // A row past the end also resets out[0] to "".
    assertEquals(0, Painter.loadString(p.unitTable, 5000, 2, 0, out, false));
    assertEquals("", out[0]);
    assertEquals("exp rate row", 0, p.expRates[1]);
  }

  @Test
  public void wrapTextKeepsEveryLineWithinTheWidth() {
    String s = "这是一段很长的中文对话文字，用来检查换行是否正确处理。\nshort words wrap at spaces here";
    int width = 60;
    String[] lines = p.wrapText(s, width, true, 0, true);
    assertTrue(lines.length > 3);
    StringBuffer all = new StringBuffer();
    for (int i = 0; i < lines.length; i++) {
      assertTrue("line " + i + " '" + lines[i] + "' fits", p.font.stringWidth(lines[i]) <= width);
      all.append(lines[i]);
    }
    // nothing lost but the breaking spaces; the '\n' always breaks
    assertEquals("这是一段很长的中文对话文字，用来检查换行是否正确处理。shortwordswrapatspaceshere",
        all.toString().replace(" ", ""));
    int nl = 0;
    // Finds the line that ends the first sentence, where the '\n' must break.
    while (!lines[nl].endsWith("。")) {
      nl++;
    }
    assertTrue(lines[nl + 1].startsWith("short"));
    // a word that fits is not cut
    for (int i = nl + 1; i < lines.length; i++) {
      assertTrue(lines[i], !lines[i].startsWith(" ") && !lines[i].endsWith(" "));
    }
  }

  @Test
  public void cursorWrapsAtBothEndsOnItsAxis() {
    // mode 2: up/down (arrows and 2/8), other keys leave it
    assertEquals(4, Painter.moveCursor(0, 5, -1, 2));
    // The arguments are cursor, count, key, mode. From 4 of 5, down wraps to 0, and from 0 up
    // wraps to 4. Keys 50 and 56 are '2' and '8'.
    assertEquals(0, Painter.moveCursor(4, 5, -2, 2));
    assertEquals(4, Painter.moveCursor(0, 5, 50, 2));
    assertEquals(0, Painter.moveCursor(4, 5, 56, 2));
    assertEquals(3, Painter.moveCursor(2, 5, 56, 2));
    assertEquals(2, Painter.moveCursor(2, 5, -4, 2));
    // mode 1: left/right (arrows and 4/6)
    assertEquals(3, Painter.moveCursor(0, 4, -3, 1));
    // Keys 52 and 54 are '4' and '6'.
    assertEquals(0, Painter.moveCursor(3, 4, -4, 1));
    assertEquals(3, Painter.moveCursor(0, 4, 52, 1));
    assertEquals(0, Painter.moveCursor(3, 4, 54, 1));
    assertEquals(1, Painter.moveCursor(1, 4, -1, 1));
    // other modes: all four directions
    assertEquals(5, Painter.moveCursor(0, 6, -1, 5));
    // In the other modes, left from 0 wraps to 5 like up does.
    assertEquals(5, Painter.moveCursor(0, 6, -3, 5));
    assertEquals(0, Painter.moveCursor(5, 6, -4, 5));
    assertEquals(0, Painter.moveCursor(5, 6, -2, 5));
    // fire does not move; an empty list stays at 0
    assertEquals(2, Painter.moveCursor(2, 5, -5, 0));
    // A count of 0 gives 0, not a negative index.
    assertEquals(0, Painter.moveCursor(0, 0, -2, 2));
  }

  @Test
  public void touchZonesGiveTheirKeyInsideAndNothingOutside() {
    p.clearButtons();
    // The arguments are slot, x, y, width, height, key. This zone covers x 3..22 and y 250..269.
    p.addButton(0, 3, 250, 20, 20, -6);
    p.addButton(1, 157, 250, 20, 20, -7);
    assertEquals(-6, p.hitButton(3, 250));
    assertEquals(-6, p.hitButton(22, 269));
    assertEquals(-7, p.hitButton(160, 260));
    assertEquals("right/bottom edge is outside", 0, p.hitButton(23, 260));
    assertEquals(0, p.hitButton(10, 270));
    assertEquals(0, p.hitButton(100, 100));
    // Setting slot 0 again replaces its key rather than adding a second zone.
    p.addButton(0, 3, 250, 20, 20, 50); // a zone set again takes the new key
    assertEquals(50, p.hitButton(10, 260));
    p.clearButtons();
    assertEquals("cleared zones", 0, p.hitButton(10, 260));
    assertEquals(0, p.hitButton(160, 260));

    int[] rect = { 10, 20, 30, 40 }; // {left, top, right, bottom}
    // hitTest counts all four edges as inside, unlike the buttons, whose right and bottom edges
    // are outside.
    assertTrue(Painter.hitTest(rect, 10, 20) && Painter.hitTest(rect, 30, 40));
    assertTrue(!Painter.hitTest(rect, 9, 30) && !Painter.hitTest(rect, 20, 41));
    // 2 rows x 3 cols of 10x10 cells with gap 2 from (0,0): cell index row * cols + col
    assertEquals(0, Painter.pickIndex(0, 0, 2, 3, 0, 0, 10, 10, 2, 2));
    // Cells step by 10 + 2 = 12. Column 2 starts at x 24 and row 1 at y 12, so (33,21) is the last
    // pixel of cell 1 × 3 + 2 = 5.
    assertEquals(5, Painter.pickIndex(24 + 9, 12 + 9, 2, 3, 0, 0, 10, 10, 2, 2));
    // Cell 0 spans x 0..9, so x 10 is the first pixel of the gap.
    assertEquals("in the gap", -1, Painter.pickIndex(10, 5, 2, 3, 0, 0, 10, 10, 2, 2));
    assertEquals("below the grid", -1, Painter.pickIndex(5, 30, 2, 3, 0, 0, 10, 10, 2, 2));
    assertTrue(Painter.intersects(new short[] { 0, 0, 10, 10 }, new short[] { 9, 9, 20, 20 }));
    // Boxes that only share the border at x 10 do not intersect, while an overlap at 9 does.
    assertTrue(!Painter.intersects(new short[] { 0, 0, 10, 10 }, new short[] { 10, 0, 20, 10 }));
  }

  @Test
  public void splitAndFormat() {
    // Empty fields are kept, including a trailing one, and an empty string gives one empty field.
    assertArrayEquals(new String[] { "0", "1", "", "3" }, Painter.split("0/1//3", '/'));
    assertArrayEquals(new String[] { "" }, Painter.split("", '/'));
    assertArrayEquals(new String[] { "ids", "" }, Painter.split("ids%", '%'));
    assertEquals("关卡7读取失败", Painter.format(p.texts[9], new String[] { "7" }));
    // %d and %s take the arguments in order, and %% gives a single %.
    assertEquals("a1b2c%", Painter.format("a%db%sc%%", new String[] { "1", "2" }));
    // formatText / getMessage: one line of a '\n' entry, -1 the whole entry, past the end ""
    assertEquals("保存成功", p.getMessage(4, 4));
    assertEquals("the shop draws texts[4] whole: its label, not the save messages", "出售", p.texts[4]);
    assertEquals("青草原", Painter.formatText(p.messages[7], 1));
    assertEquals(p.messages[7], Painter.formatText(p.messages[7], -1));
    assertEquals("", Painter.formatText(p.messages[7], 500));
  }

  @Test
  public void drawHelpersLeaveTheWholeScreenDrawable() {
    Image img = Image.createImage(Painter.screenWidth, Painter.screenHeight);
    Graphics g = img.getGraphics();
    // drawFrame with no box must reset this clip to the whole screen, or the later draw would land
    // only inside it.
    g.setClip(10, 10, 15, 15); // a caller's own clip (the HUD's cooldown sweep), then a draw without a box
    p.drawFrame(g, p.hudSprite, 40, 40, 6, 1, null);
    int[] px = new int[1];
    img.getRGB(px, 0, 1, 40, 40, 1, 1);
    // OR with 0xFF000000 ignores alpha, so white means untouched.
    assertTrue("no box: drawn on the whole screen (the skill cursor)", (px[0] | 0xFF000000) != 0xFFFFFFFF);
    assertArrayEquals(new int[] { 0, 0, Painter.screenWidth, Painter.screenHeight },
        new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() });
    // a clip box: only the box is drawn on, then the whole screen is drawable again
    p.drawFrame(g, p.hudSprite, 100, 100, 30, -1, new short[] { 100, 100, 104, 104 });
    // Row y 102, x 98..105, against a box of 100..104: row[0] is x 98 and row[7] is x 105, both
    // outside, while row[3] is x 101, inside.
    assertArrayEquals(new int[] { 0, 0, Painter.screenWidth, Painter.screenHeight },
        new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() });
    int[] row = new int[8];
    img.getRGB(row, 0, 8, 98, 102, 8, 1);
    assertEquals("nothing left of the box", 0xFFFFFFFF, row[0] | 0xFF000000);
    assertTrue("drawn inside the box", (row[3] | 0xFF000000) != 0xFFFFFFFF);
    assertEquals("nothing right of the box", 0xFFFFFFFF, row[7] | 0xFF000000);
  }
}
