package app.battle;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Inventory screen (GameWorld state 11, panel id 6): the hero's bag as a list, read the way
 * EquipPanel and ShopScreen read it. Up/down move the cursor, the right soft key goes back to
 * play. The static helpers are the bag rules the three item panels share.
 */
public final class InventoryScene extends BaseScreen {

  byte[][] rows;
  short cursor;
  short top;

  public InventoryScene(GameWorld w) {
    super(w);
    // The rows are built once when the screen is made; bag changes while it is open are not shown.
    rows = bagRows(w.player);
  }

  /** Rows shown at once. */
  private int visible() {
    // Rows left after the tab strip, the 24 px title and footer, and three text lines. For
    // example, 320 - 18 - 24 - 42 = 236, and 236 / 14 gives 16 rows; never fewer than 1.
    int n = (Painter.screenHeight - TAB_HEIGHT - 24 - 3 * game.lineHeight) / game.lineHeight;
    return n < 1 ? 1 : n;
  }

  final void handleInput(int key, int pointer) {
    if (pointer != 0) {
      int x = pointer >> 16;
      int y = pointer & 0xFFFF;
      game.clearButtons();
      game.addButton(0, Painter.screenWidth - 40, Painter.screenHeight - 20, 40, 20, -7);
      // Outside the back zone key becomes 0, so a tap on the list only moves the cursor.
      key = game.hitButton(x, y);
      // The list starts 16 px below the tab strip as one full-width column; idx counts from the
      // first visible row.
      int idx = Painter.pickIndex(x, y, visible(), 1, 0, TAB_HEIGHT + 16, Painter.screenWidth, game.lineHeight, 0, 0);
      // Taps on empty lines past the end of the bag are ignored.
      if (key == 0 && idx != -1 && top + idx < rows.length) cursor = (short) (top + idx);
    }
    switch (key) {
      case -1:
      case Canvas.KEY_NUM2:
        if (cursor > 0) cursor--;
        break;
      case -2:
      case Canvas.KEY_NUM8:
        if (cursor < rows.length - 1) cursor++;
        break;
      case -7:
        close();
        return;
      default:
        break;
    }
    // These two lines scroll the window so the cursor is always one of the visible rows.
    if (cursor < top) top = cursor;
    if (cursor >= top + visible()) top = (short) (cursor - visible() + 1);
    world.dirtyMask |= 1;
  }

  final void paint(Graphics g) {
    drawBackground(g, mode, 0);
    int y = TAB_HEIGHT;
    g.setColor(0xffffff);
    g.drawString("物品", Painter.screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
    y += 16;
    // With an empty bag the cursor stays 0 and the description below is skipped by the length
    // check.
    if (rows.length == 0) {
      g.drawString("无", Painter.screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
    }
    for (int i = top; i < rows.length && i < top + visible(); i++) {
      if (i == cursor) {
        g.setColor(0x6080a0);
        g.fillRect(4, y, Painter.screenWidth - 8, game.lineHeight);
      }
      g.setColor(0xffffff);
      g.drawString(text(game, world.player, rows[i], false), 8, y, Graphics.LEFT | Graphics.TOP);
      g.drawString("x" + rows[i][2], Painter.screenWidth - 8, y, Graphics.RIGHT | Graphics.TOP);
      y += game.lineHeight;
    }
    if (cursor < rows.length) {
      String[] lines = game.wrapText(text(game, world.player, rows[cursor], true), Painter.screenWidth - 16, false, 0, true);
      y = Painter.screenHeight - 22 - 2 * game.lineHeight;
      g.setColor(0xd0d0d0);
      for (int i = 0; i < lines.length && i < 2; i++) {
        g.drawString(lines[i], 8, y, Graphics.LEFT | Graphics.TOP);
        y += game.lineHeight;
      }
    }
    drawSoftKeys(g, 5, Painter.screenHeight - 2, 2);
    world.dirtyMask = 0;
  }

  // ---------------------------------------------------------------- bag rules (EquipPanel, ShopScreen)

  /**
   * The bag as rows {id, sub, count, type, enchant, gem1, gem2, gem3}: first the gear pieces of
   * player.items (copies, in order), then every stack with a count; a stack row holds its stack
   * index in id and sub.
   */
  static byte[][] bagRows(BattleHud p) {
    Vector v = new Vector();
    for (int i = 0; i < p.items.size(); i++) {
      byte[] e = (byte[]) p.items.elementAt(i);
      byte[] r = new byte[8];
      // At most 8 bytes are copied; a shorter entry leaves the rest of the row 0.
      System.arraycopy(e, 0, r, 0, e.length < 8 ? e.length : 8);
      v.addElement(r);
    }
    for (int i = 0; i < p.stacks.length; i++) {
      // Stacks with count 0 are not listed.
      if (p.stacks[i][2] > 0) {
        byte[] r = new byte[8];
        r[0] = (byte) i;
        r[1] = (byte) i;
        r[2] = p.stacks[i][2];
        r[3] = p.stacks[i][3];
        v.addElement(r);
      }
    }
    byte[][] rows = new byte[v.size()][];
    v.copyInto(rows);
    return rows;
  }

  /** Name (desc false) or description of a bag row, from the same tables as EquipPanel.itemName. */
  static String text(Painter c, BattleHud p, byte[] r, boolean desc) {
    String[] s = new String[] {""};
    // All three tables are the item table (Painter.loadTables), read at different rows: types 13
    // and up at sub - baseX, types 8-12 at sub + baseY, gear by id.
    if (r[3] >= 13) Painter.loadString(c.descStrings, r[1] - p.baseX, desc ? 5 : 0, 0, s, false);
    else if (r[3] >= 8) Painter.loadString(c.strings, r[1] + p.baseY, desc ? 13 : 0, 0, s, false);
    else Painter.loadString(c.strings, r[0], desc ? 13 : 0, 0, s, false);
    return s[0] == null ? "" : s[0];
  }

  /** Gem holes (0..3) of gear piece id: column 16 of the item table. */
  static byte holes(Vector table, int id) {
    if (id < 0) return 0;
    int n = Painter.loadString(table, id, 16, 0, null, false);
    // A missing or non-numeric cell reads as 0; values are clamped to 0..3.
    return (byte) (n < 0 ? 0 : n > 3 ? 3 : n);
  }

  /** Moves a grid cursor (cols per row, last = highest index) by a direction key. */
  static int gridMove(int cur, int rows, int cols, int last, int key) {
    switch (key) {
      case -3:
      case Canvas.KEY_NUM4:
        if (cur > 0) cur--;
        break;
      case -4:
      case Canvas.KEY_NUM6:
        if (cur < last) cur++;
        break;
      case -1:
      case Canvas.KEY_NUM2:
        if (cur - cols >= 0) cur -= cols;
        break;
      case -2:
      case Canvas.KEY_NUM8:
        if (cur + cols <= last) cur += cols;
        else if (cur / cols < last / cols) cur = last;
        break;
      default:
        break;
    }
    return cur;
  }

  /**
   * Changes the bag by count (negative takes away) of item id of the given type: stacks (types
   * above 7) change their count (0..99); gear pieces are added as entries {id, sub, 1, type,
   * enchant, gems} or the matching entries are removed. The bag-cell count follows through
   * UnitManager.adjustPopulation.
   */
  static void change(GameWorld w, int id, int type, int count, int sub, int enchant, int gem1, int gem2, int gem3) {
    BattleHud p = w.player;
    if (type > 7) {
      // The population changes by the full count even when the clamp below cuts the stack.
      w.inputState.adjustPopulation(id, type, count, true);
      int n = p.stacks[id][2] + count;
      // Stack counts are kept in 0..99 so they fit a byte.
      p.stacks[id][2] = (byte) (n < 0 ? 0 : n > 99 ? 99 : n);
      return;
    }
    // A positive count adds that many separate entries, each with count 1; a negative count skips
    // this loop.
    for (int k = 0; k < count; k++) {
      w.inputState.adjustPopulation(id, type, 1, true);
      p.items.addElement(new byte[] {(byte) id, (byte) sub, 1, (byte) type, (byte) enchant, (byte) gem1, (byte) gem2, (byte) gem3});
    }
    for (int k = 0; k < -count; k++) {
      for (int i = 0; i < p.items.size(); i++) {
        byte[] e = (byte[]) p.items.elementAt(i);
        // Removal matches id, enchant and gems but not sub, takes the first match, and with no
        // match changes nothing, the population included.
        if (e[0] == id && e[4] == enchant && e[5] == gem1 && e[6] == gem2 && e[7] == gem3) {
          p.items.removeElementAt(i);
          w.inputState.adjustPopulation(id, type, -1, true);
          break;
        }
      }
    }
  }
}
