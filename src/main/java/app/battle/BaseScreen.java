package app.battle;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Base of the menu panels (Upgrade 0, Equip 1, Skill 2, Task 3, Menu 4, Inventory 6, Config 7,
 * Shop 10). GameWorld sets the static mode just before it creates a panel with new X(this), adds
 * it to world.scenes and from then on calls handleInput and paint on scenes[0].
 */
public class BaseScreen
{
  /** Panel id of the open panel, -1 when none is open; GameWorld.paint draws the panel by it. */
  static int mode = -1;
  /** Tab opened first by the equipment/task panels. */
  static int tab;
  /** Layout frame of the skill panel (its panel id). */
  static int frame = 2;
  /** Skill panel: 0 while the tree is not focused, 1 when it is. */
  static int menuState;

  /** Tab labels of the page ring and the height of the strip that shows them. */
  static final String[] TABS = { "升级", "装备", "技能", "地图", "任务" };
  static final int TAB_HEIGHT = 18;

  /** The canvas. */
  Painter game;
  /** The world that opened this panel. */
  GameWorld world;
  /** Layout frame index (MenuScreen), copied from mode when the panel is made. */
  int page;
  /** MenuScreen: 0 page mode, 1 map cursor mode. */
  int subMenu;
  /** UpgradeScreen: selected stat row and the input lock. */
  short selected;
  int lock;

  BaseScreen(GameWorld world)
  {
    this.world = world;
    this.game = world.game;
    // page copies the static mode, so GameWorld must set BaseScreen.mode before the constructor
    // runs.
    this.page = mode;
  }

  /**
   * Removes this panel from world.scenes, marks no panel open and returns the world to the state
   * kept in game.mode: 4 (play) for a panel opened from the menu or a script, 17 when a script
   * showed it and waits for it.
   */
  void close()
  {
    world.scenes.removeElement(this);
    mode = -1;
    world.game.resetKeys();
    world.game.resetPointer();
    world.game.clearButtons();
    // Only 17 (a script waiting for the panel) is kept; any other game.mode goes back to play
    // state 4.
    world.getStat(0, world.game.mode == 17 ? 17 : 4, true);
    // All seven dirty bits (127 = 0x7f) are set because the panel covered the whole view
    // underneath.
    world.dirtyMask = 127;
  }

  /** Background of a panel: full-screen fill and the panel frame of layout frame f. */
  void drawBackground(Graphics g, int f, int unused)
  {
    g.setClip(0, 0, Painter.screenWidth, Painter.screenHeight);
    g.setColor(0x102030);
    g.fillRect(0, 0, Painter.screenWidth, Painter.screenHeight);
    g.setColor(0x6080a0);
    g.drawRect(1, 1, Painter.screenWidth - 3, Painter.screenHeight - 3);
    // Panels outside the page ring (tabOf -1) get only the fill and the border, with no tab strip.
    int cur = tabOf(f);
    if (cur < 0)
      return;
    // the tab strip of the page ring
    int w = Painter.screenWidth / TABS.length;
    for (int t = 0; t < TABS.length; t++)
    {
      g.setColor(t == cur ? 0x6080a0 : 0x203040);
      g.fillRect(t * w + 1, 1, w - 2, TAB_HEIGHT - 2);
      g.setColor(t == cur ? 0xffffff : tabOpen(t) ? 0x90a0b0 : 0x405060);
      g.drawString(TABS[t], t * w + w / 2, TAB_HEIGHT - 2, Graphics.BOTTOM | Graphics.HCENTER);
    }
  }

  /** Tab of the five character panels in the page ring (panel id -> tab), -1 for other panels. */
  static int tabOf(int panel)
  {
    // Panel ids 4 (map menu) and 3 (task) swap places, so the ring reads Upgrade, Equip, Skill,
    // Map, Task.
    return panel == 4 ? 3 : panel == 3 ? 4 : panel <= 2 && panel >= 0 ? panel : -1;
  }

  /** Whether tab t may be opened: Upgrade, Equip and Skill as the player has them unlocked. */
  boolean tabOpen(int t)
  {
    BattleHud p = world.player;
    // Map and Task (tabs 3 and 4) are always open, so the search in switchPage always ends.
    return t == 0 ? p.unlockedD : t == 1 ? p.unlockedB || p.unlockedC : t == 2 ? p.unlockedA : true;
  }

  /**
   * Page mode, left/right: closes this panel and opens the next open one of the ring Upgrade,
   * Equip, Skill, Map, Task (tab n is GameWorld state 6 + n). Not while a script shows the panel.
   */
  void switchPage(int key, int n)
  {
    // Left steps by length - 1, which is one back modulo 5 without a negative remainder; any other
    // key gives d = 0 and no switch.
    int d = key == -4 || key == Canvas.KEY_NUM6 ? 1 : key == -3 || key == Canvas.KEY_NUM4 ? TABS.length - 1 : 0;
    int t = (n + d) % TABS.length;
    // The t != n check stops the walk when only the current tab is open. For example, from tab 0
    // with Equip and Skill locked, right goes 0, 1, 2, 3.
    while (d != 0 && t != n && !tabOpen(t))
      t = (t + d) % TABS.length;
    if (t != n)
      openTab(t);
  }

  /** Page mode, touch: a tap on a tab of the strip at the top opens that panel. */
  void handlePageTouch(int x, int y)
  {
    // The tab comes from the x position. For example, on a 176 px screen x = 100 gives 500 / 176 =
    // 2 (Skill).
    int t = x * TABS.length / Painter.screenWidth;
    if (y < TAB_HEIGHT && t >= 0 && t < TABS.length && t != tabOf(mode) && tabOpen(t))
      openTab(t);
  }

  void openTab(int t)
  {
    // No switch while a script waits for the panel (state 17), and none from a panel outside the
    // ring.
    if (world.getStat(0, 0, false) == 17 || tabOf(mode) < 0)
      return;
    world.scenes.removeElement(this);
    mode = -1;
    world.game.clearButtons();
    // Tab t opens world state 6 + t, the same states the in-game menu uses: 6 Upgrade, 7 Equip, 8
    // Skill, 9 Map, 10 Task.
    world.getStat(0, 6 + t, true);
    world.dirtyMask = 127;
  }

  // per-panel names of the page helpers
  void scrollBy(int key, int n) { switchPage(key, n); }
  void shiftSelection(int key, int n) { switchPage(key, n); }
  void moveSelection(int key, int n) { switchPage(key, n); }
  void setPageTab(int key, int n) { switchPage(key, n); }
  void showDetail(int x, int y) { handlePageTouch(x, y); }
  void selectAt(int x, int y) { handlePageTouch(x, y); }
  void selectCell(int x, int y) { handlePageTouch(x, y); }
  void handleTap(int x, int y) { handlePageTouch(x, y); }

  void drawBase(Graphics g, int f, int a) { drawBackground(g, f, a); }
  void drawBackdrop(Graphics g, int f, int a) { drawBackground(g, f, a); }
  void drawLayer(Graphics g, int f, int a) { drawBackground(g, f, a); }
  void drawButtons(Graphics g, int f, int a) { drawBackground(g, f, a); }
  void drawFrame(Graphics g, int f, int a) { drawBackground(g, f, a); }

  /**
   * Soft-key labels of a panel: bit 0 of keys the left (confirm) key, bit 1 the right (back) key.
   * The two keys sit mirror-wise: x is one of them, screenWidth - x the other.
   */
  void drawSoftKeys(Graphics g, int x, int y, int keys)
  {
    // Either mirror x works. For example, x = 171 on a 176 px screen gives a left position of 5.
    int left = Math.min(x, Painter.screenWidth - x);
    // An unset bit passes "", which the overload below skips drawing.
    drawSoftKeys(g, (keys & 1) != 0 ? "确定" : "", (keys & 2) != 0 ? "返回" : "", left, y, 0xffffff);
  }

  /** Soft-key labels: left label at x, right label at screenWidth - x, both with bottom at y. */
  static void drawSoftKeys(Graphics g, String left, String right, int x, int y, int color)
  {
    g.setClip(0, 0, Painter.screenWidth, Painter.screenHeight);
    // outlined, so that they read on dark and light windows alike
    if (left.length() > 0)
      Painter.drawText(left, x, y, g, color, 0, Graphics.BOTTOM | Graphics.LEFT);
    if (right.length() > 0)
      Painter.drawText(right, Painter.screenWidth - x, y, g, color, 0, Graphics.BOTTOM | Graphics.RIGHT);
  }
}
