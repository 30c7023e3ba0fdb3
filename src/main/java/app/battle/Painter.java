package app.battle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The main canvas. It owns the screen size, the game loop thread, the latched input (raw key code
 * and packed pointer (x << 16) | y), the touch-zone table, text and table helpers, the sprite and
 * layout data (placeholder blocks, /sprites.txt), the resource loaders (/texts.txt,
 * /tables/*.txt, /stages/<id>.txt) and its own screens: 100 title menu, 101 load-game screen,
 * 103 save overlay, and the in-game menu that opens the panels GameWorld.tick serves.
 */
public class Painter extends Canvas implements Runnable {

  // ---------------------------------------------------------------- statics
  static short screenWidth = 176;
  /**
   * Defaults until the canvas reports a real size (readSize, sizeChanged).
   */
  static short screenHeight = 320;
  /** Canvas screen: 100 title menu, 101 load screen, 103 save overlay, anything else play. */
  static int pendingScreen = 100;

  /** Number of stages (GameWorld stateFlags size); stage ids go up to 136. */
  static final int STAGES = 137;
  /** Frame time of the loop in ms (about 16 fps). */
  static final int FRAME_MS = 60;
  /** The key that opens the in-game menu during play: the left soft key. */
  static final int MENU_KEY = -6;

  // ---------------------------------------------------------------- instance state
  MIDlet midlet;
  GameWorld world;
  Thread loop;
  boolean alive;

  /** Latched raw key code (0 none) and packed pointer (x << 16 | y, 0 none). */
  int key;
  int pointer;
  boolean keyHeld;
  boolean pointerHeld;
  int dragX;
  int dragY;

  /** Touch zones: id -> {x, y, w, h, keyCode, used}. */
  short[][] buttons = new short[32][6];

  Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  byte lineHeight = 14;

  String[] texts = new String[128];
  /** Message groups read by line (getMessage; SaveScreen's save messages, the map's node names). */
  String[] messages = new String[128];
  /** texts[8] as loaded: GameWorld's constructor nulls texts[8], every new world needs it back. */
  private String sceneText = "";

  // row tables (Vector: 2 header elements, then 2 elements per row: Integer row, String[] cells)
  Vector unitTable;
  Vector itemTable;
  Vector monsterTable;
  Vector gearTable;
  Vector strings;
  Vector textTable;
  Vector descStrings;
  Vector nameTable;
  Vector abilityTable;
  Vector supplyTable;
  Vector entries;
  int[] expRates = new int[4];

  // sprite data
  short[][][] frameSets = new short[256][][];
  /**
   * typeInfo bits: SPEED << 10 | KIND << 4 | STEP (see loadSprites).
   */
  int[] typeInfo = new int[256];
  Vector critTexts = new Vector();
  Vector hitTexts = new Vector();
  Vector icons = new Vector();

  // UI sheets (short[] = the frame ids of one sheet)
  short[] layout;
  short[] uiSprite;
  short[] positions;
  short[] hudSprite;
  short[] mapLayout;
  short[] spriteSheet;
  short[] sprites;
  short[] iconSheet;
  short[] cursorSheet;
  short[] itemSheet;
  short[] skillIcons;
  short[] arrows;
  short[] arrowSprite;
  short[] cursorSprite;
  short[] mapSheet;
  short[] nameBox;
  short[] frames;

  // persistent / screen state
  int[] stats = new int[64];
  int[] options = new int[8];
  /** Avatar slots set by setSlot (slot -> sprite resource), -1 cleared. */
  int[] slots = new int[128];
  boolean soundEnabled = true;
  byte difficulty;
  byte chapter;
  byte stage;
  byte[] stageData = new byte[0];
  byte[] dataA = new byte[8];
  byte[] dataB = new byte[8];
  byte[] unlockFlags = new byte[8];
  byte[] stepFlags = new byte[8];
  /** The new-game script (ScriptRunner.startScript(0, false) runs it as flagRows[0]). */
  int[] flagData;
  int progress;
  boolean busy;
  boolean dirty;
  int nextScreen = 4;
  int mode;
  int savedMode = 4;
  boolean pauseFlag;
  boolean timerSet;
  SaveScreen overlay;
  boolean gameOver;
  int frameCounter;
  int scrollPos;
  int scrollMax;
  Ticker ticker = new Ticker();
  int gameResource = 4;
  int menuResource = 1;
  int viewA;
  int viewB = -1;

  // own screens
  private int titleCursor;
  private boolean menuOpen;
  private int menuCursor;
  private int[] menuStates = new int[12];
  private String[] menuNames = new String[12];
  private int menuCount;
  private Image worldBuffer;
  private int paintFaults;
  /** The SaveScreen whose slot labels were loaded (resetSlots + loadGame). */
  private SaveScreen preparedOverlay;

  /** Scroll state of a running text (DialogView). */
  static class Ticker {
    int offset;
  }

  public Painter(MIDlet midlet) {
    this.midlet = midlet;
    setFullScreenMode(true);
    readSize();
    // One pixel of line gap above the font height.
    lineHeight = (byte) (font.getHeight() + 1);
    for (int i = 0; i < slots.length; ++i) {
      // -1 means the slot shows no sprite.
      slots[i] = -1;
    }
    texts = loadTexts("/texts.txt");
    // Kept here because every GameWorld constructor nulls texts[8].
    sceneText = texts[8];
    messages = loadTexts("/messages.txt");
    loadTables();
    loadSprites();
    flagData = loadStartScript();
    progress = 100;
    // The world exists before the loop thread starts.
    world = newWorld();
    alive = true;
    loop = new Thread(this);
    loop.start();
  }

  private void readSize() {
    int w = getWidth();
    int h = getHeight();
    // getWidth/getHeight can be 0 before the canvas is shown; the old size is kept then.
    if (w > 0 && h > 0) {
      screenWidth = (short) w;
      screenHeight = (short) h;
    }
  }

  /** A fresh world; texts[8] is put back first because the GameWorld constructor nulls it. */
  private GameWorld newWorld() {
    texts[8] = sceneText;
    GameWorld w = new GameWorld(this, STAGES);
    world = w;
    // the slot labels (SaveScreen statics) and the summary must be read before any save
    SaveScreen s = new SaveScreen(w);
    s.resetSlots();
    s.loadGame();
    return w;
  }

  // ---------------------------------------------------------------- MIDP
  protected void sizeChanged(int w, int h) {
    if (w > 0 && h > 0) {
      screenWidth = (short) w;
      screenHeight = (short) h;
      // paint recreates the buffer at the new size and redraws everything.
      worldBuffer = null;
    }
  }

  protected void showNotify() {
    readSize();
  }

  protected void hideNotify() {
    if (world != null) {
      // Latched input is dropped so no key or touch from before the hide acts after the return.
      world.paused = true;
    }
    key = 0;
    pointer = 0;
  }

  protected void keyPressed(int keyCode) {
    key = keyCode;
    keyHeld = true;
  }

  protected void keyRepeated(int keyCode) {
    // A repeat latches the key again, just like a press.
    key = keyCode;
    keyHeld = true;
  }

  protected void keyReleased(int keyCode) {
    // Release only clears the held flag; the latched key stays until a frame consumes it, so a
    // press shorter than a frame still counts.
    keyHeld = false;
  }

  protected void pointerPressed(int x, int y) {
    // Example: (100, 50) packs to 6553650. A touch at (0, 0) packs to 0 and reads as no touch.
    pointer = (x << 16) | (y & 0xFFFF);
    pointerHeld = true;
    dragX = x;
    dragY = y;
  }

  protected void pointerDragged(int x, int y) {
    dragX = x;
    dragY = y;
    // Only a pointer that is still latched follows the drag (touch-to-move in play).
    if (pointerHeld && pointer != 0) {
      pointer = (x << 16) | (y & 0xFFFF);
    }
  }

  protected void pointerReleased(int x, int y) {
    pointerHeld = false;
  }

  public void run() {
    while (alive) {
      long t0 = System.currentTimeMillis();
      try {
        step();
      } catch (Throwable e) {
        // A failing frame is printed and the loop goes on.
        e.printStackTrace();
      }
      repaint();
      serviceRepaints();
      long used = System.currentTimeMillis() - t0;
      // The frame is padded to FRAME_MS with at least 10 ms of sleep. For example, 20 ms of work
      // gives a 40 ms sleep, and 55 ms gives 10 ms.
      sleep((int) (used < FRAME_MS - 10 ? FRAME_MS - used : 10));
    }
  }

  /** One frame of the loop: the canvas screen, or the world (with the in-game menu). */
  private void step() {
    // Snapshot of the input. consume clears a latch only if it still holds this value, so a press
    // that arrives during the frame survives.
    int k = key;
    int p = pointer;
    if (gameOver) {
      gameOver = false;
      pendingScreen = 100;
      menuOpen = false;
      if (world != null) {
        // The stopped world stays until a new game or continue makes a new one.
        world.stopped = true;
      }
      consume(k, p);
      return;
    }
    switch (pendingScreen) {
    case 100:
      titleInput(k, p);
      consume(k, p);
      return;
    case 101:
    case 103:
      overlayInput(k, p);
      consume(k, p);
      return;
    default:
      break;
    }
    if (world == null) {
      return;
    }
    if (world.stopped && world.stageId != (byte) 136) {
      // a stage that failed to load (GameWorld.enterStage) stops the world: back to the title
      if (!(k == 0 && p == 0) || world.player == null) {
        pendingScreen = 100;
        menuOpen = false;
        consume(k, p);
        return;
      }
    }
    if (menuOpen) {
      menuInput(k, p);
      consume(k, p);
      return;
    }
    // The menu opens only in play (state 4) with no panel open and no pause flag.
    if (!world.stopped && world.player != null && BaseScreen.mode == -1 && !pauseFlag
        && world.getStat(0, 0, false) == 4) {
      int mk = k;
      // A touch on the top-right menu button counts as the menu key.
      if (p != 0 && inMenuButton(p >> 16, p & 0xFFFF)) {
        mk = MENU_KEY;
      }
      if (mk == MENU_KEY) {
        openMenu();
        consume(k, p);
        return;
      }
    }
    world.tick(k, p);
    // In play (state 4, no panel) a held key or touch stays latched; elsewhere each press is
    // handled once.
    boolean play = world.player != null && BaseScreen.mode == -1 && world.getStat(0, 0, false) == 4;
    if (!play || !keyHeld) {
      if (key == k) {
        key = 0;
      }
    }
    if (!play || !pointerHeld) {
      if (pointer == p) {
        pointer = 0;
      }
    }
  }

  private void consume(int k, int p) {
    if (key == k) {
      key = 0;
    }
    if (pointer == p) {
      pointer = 0;
    }
  }

  protected void paint(Graphics g) {
    int w = screenWidth;
    int h = screenHeight;
    g.setClip(0, 0, w, h);
    g.setFont(font);
    try {
      if (pendingScreen == 100) {
        drawTitle(g);
      } else if (pendingScreen == 101 && overlay != null) {
        overlay.render(g);
      } else if (world != null) {
        // The buffer is recreated whenever its size no longer matches, with a full redraw.
        if (worldBuffer == null || worldBuffer.getWidth() != w || worldBuffer.getHeight() != h) {
          worldBuffer = Image.createImage(w, h);
          world.dirtyMask = 127;
        }
        Graphics bg = worldBuffer.getGraphics();
        bg.setFont(font);
        // The world is painted only with a player, or on stage 136.
        if (world.player != null || world.stageId == (byte) 136) {
          world.paint(bg);
        }
        g.drawImage(worldBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, w, h);
        if (pendingScreen == 103 && overlay != null) {
          // A script-opened save overlay is drawn only after overlayInput has loaded its slot
          // labels.
          if (overlay == preparedOverlay) {
            overlay.render(g);
          }
        } else if (menuOpen) {
          drawMenu(g);
        } else if (world.player != null && BaseScreen.mode == -1) {
          drawMenuButton(g);
        }
      }
      // Dialogue is drawn last, over every screen.
      if (DialogView.lines != null && world != null) {
        g.setClip(0, 0, w, h);
        g.setFont(font);
        DialogView.getInstance(world).paint(g);
      }
    } catch (Throwable e) {
      // a half-built world must not kill the event thread; the first few faults are reported
      if (paintFaults++ < 5) {
        e.printStackTrace();
      }
    }
  }

  // ---------------------------------------------------------------- title menu (100)
  private static final String[] TITLE = { "新游戏", "继续游戏", "退出" };

  private void titleInput(int k, int p) {
    if (p != 0) {
      clearButtons();
      for (int i = 0; i < TITLE.length; ++i) {
        // Entries report 100 + index; any other touch hits nothing and is ignored.
        addButton(i, screenWidth / 2 - 50, titleTop() + i * 30, 100, 26, 100 + i);
      }
      int hit = hitButton(p >> 16, p & 0xFFFF);
      clearButtons();
      if (hit >= 100) {
        titleCursor = hit - 100;
        k = -5;
      }
    }
    switch (k) {
    case -1:
    case Canvas.KEY_NUM2:
    case -2:
    case Canvas.KEY_NUM8:
      titleCursor = moveCursor(titleCursor, TITLE.length, k, 2);
      break;
    case -5:
    case -6:
    case Canvas.KEY_NUM5:
      if (titleCursor == 0) {
        newGame();
      } else if (titleCursor == 1) {
        continueGame();
      } else {
        quit();
      }
      break;
    default:
      break;
    }
  }

  private int titleTop() {
    return screenHeight / 2 - 20;
  }

  private void drawTitle(Graphics g) {
    g.setColor(0x101828);
    g.fillRect(0, 0, screenWidth, screenHeight);
    String name = texts.length > 0 && texts[0] != null && texts[0].length() > 0 ? formatText(texts[0], 0) : "";
    drawText(name, screenWidth / 2, screenHeight / 4, g, 0xFFE080, 0x402000, Graphics.HCENTER | Graphics.TOP);
    for (int i = 0; i < TITLE.length; ++i) {
      int y = titleTop() + i * 30;
      boolean sel = i == titleCursor;
      g.setColor(sel ? 0x806020 : 0x303848);
      g.fillRect(screenWidth / 2 - 50, y, 100, 26);
      g.setColor(sel ? 0xFFE080 : 0x808890);
      g.drawRect(screenWidth / 2 - 50, y, 99, 25);
      drawText(TITLE[i], screenWidth / 2, y + (26 - font.getHeight()) / 2, g, 0xFFFFFF, 0, Graphics.HCENTER | Graphics.TOP);
    }
  }

  /** New game: a fresh world, resetStage (initScene, player, start script), then play. */
  private void newGame() {
    menuOpen = false;
    BaseScreen.mode = -1;
    overlay = null;
    GameWorld w = newWorld();
    // Running starts off in every new game.
    UnitManager.paused = false;
    pendingScreen = 4;
    resetKeys();
    resetPointer();
    clearButtons();
    // Order matters: the fresh world first, then resetStage, then entering stage 136.
    w.dirtyMask = 127;
    w.resetStage();
    w.enterStage(136, 2, 2, 0, false);
  }

  /** Continue: the SaveScreen of a fresh world in load mode (screen 101). */
  private void continueGame() {
    menuOpen = false;
    BaseScreen.mode = -1;
    GameWorld w = newWorld();
    overlay = new SaveScreen(w);
    overlay.resetSlots();
    overlay.loadGame();
    // Marked as prepared so that overlayInput does not load the labels a second time.
    preparedOverlay = overlay;
    pendingScreen = 101;
  }

  private void quit() {
    alive = false;
    if (midlet != null) {
      midlet.notifyDestroyed();
    }
  }

  // ---------------------------------------------------------------- save overlay (101 load, 103 save)
  private void overlayInput(int k, int p) {
    if (overlay == null) {
      // Without an overlay, load mode goes back to the title and save mode to savedMode.
      pendingScreen = pendingScreen == 101 ? 100 : savedMode;
      return;
    }
    if (overlay != preparedOverlay) {
      // an overlay opened by ScriptRunner (103): slot labels from the "game" store first
      overlay.resetSlots();
      overlay.loadGame();
      preparedOverlay = overlay;
    }
    if (k == 0 && p == 0) {
      return;
    }
    boolean load = pendingScreen == 101;
    // dirty is cleared first; SaveScreen sets it when it closes, which is the only signal checked
    // below.
    dirty = false;
    overlay.handleAction(!load, k, p);
    if (!dirty) {
      return;
    }
    // The overlay closed: SaveScreen sets dirty on back, after a save and after a load attempt.
    int result = overlay.getResult();
    overlay = null;
    if (load) {
      // A load counts only with result 1 and a player in the world; otherwise the screen returns
      // to the title.
      if (result == 1 && world != null && world.player != null) {
        pendingScreen = 4;
        world.dirtyMask = 127;
      } else {
        pendingScreen = 100;
      }
    } else {
      // A savedMode of 103 would reopen the overlay, so it maps to play (4).
      pendingScreen = savedMode == 103 ? 4 : savedMode;
      if (world != null) {
        world.dirtyMask = 127;
      }
    }
    timerSet = false;
  }

  // ---------------------------------------------------------------- in-game menu
  private boolean inMenuButton(int x, int y) {
    // The hit zone is the top-right 30 x 22 px, slightly larger than the 29 x 19 button drawn.
    return x >= screenWidth - 30 && y < 22;
  }

  private void drawMenuButton(Graphics g) {
    int x = screenWidth - 30;
    g.setColor(0x203040);
    g.fillRect(x, 1, 29, 19);
    g.setColor(0xC0C8D0);
    g.drawRect(x, 1, 28, 18);
    drawText("菜单", x + 14, 3, g, 0xFFFFFF, 0, Graphics.HCENTER | Graphics.TOP);
  }

  /**
   * The arrays hold 12 entries; openMenu adds at most 8.
   */
  private void addMenu(String name, int state) {
    menuNames[menuCount] = name;
    menuStates[menuCount] = state;
    menuCount++;
  }

  private void openMenu() {
    // Upgrade, Equip and Skill are listed only when unlocked; state -1 means back to title.
    menuCount = 0;
    BattleHud p = world.player;
    if (p.unlockedD) {
      addMenu("升级", 6);
    }
    if (p.unlockedB || p.unlockedC) {
      addMenu("装备", 7);
    }
    if (p.unlockedA) {
      addMenu("技能", 8);
    }
    addMenu("物品", 11);
    addMenu("任务", 10);
    addMenu("地图", 9);
    addMenu("设置", 13);
    addMenu("返回标题", -1);
    menuCursor = 0;
    menuOpen = true;
  }

  private int menuTop() {
    // The menu is centred. For example, 8 entries on 320 px: 160 - 96 = 64.
    return screenHeight / 2 - (menuCount * 24) / 2;
  }

  private void menuInput(int k, int p) {
    if (p != 0) {
      clearButtons();
      for (int i = 0; i < menuCount; ++i) {
        addButton(i, screenWidth / 2 - 45, menuTop() + i * 24, 90, 22, 100 + i);
      }
      int hit = hitButton(p >> 16, p & 0xFFFF);
      clearButtons();
      if (hit >= 100) {
        menuCursor = hit - 100;
        k = -5;
      } else {
        // A touch outside every entry closes the menu, like back.
        k = -7;
      }
    }
    switch (k) {
    case -1:
    case Canvas.KEY_NUM2:
    case -2:
    case Canvas.KEY_NUM8:
      menuCursor = moveCursor(menuCursor, menuCount, k, 2);
      break;
    case -7:
      menuOpen = false;
      world.dirtyMask = 127;
      break;
    case -5:
    case -6:
    case Canvas.KEY_NUM5: {
      menuOpen = false;
      int s = menuStates[menuCursor];
      world.dirtyMask = 127;
      if (s < 0) {
        // The title is shown only when leaveStage returns true; otherwise play goes on.
        if (world.leaveStage()) {
          pendingScreen = 100;
          world.stopped = true;
        }
      } else {
        // Old panels are removed before the new state opens, so scenes[0] is the new panel.
        world.scenes.removeAllElements();
        world.getStat(0, s, true);
      }
      resetKeys();
      resetPointer();
      break;
    }
    default:
      break;
    }
  }

  private void drawMenu(Graphics g) {
    int top = menuTop();
    drawPanel(g, screenWidth / 2 - 52, top - 8, 104, menuCount * 24 + 14, 0x203040, 12, 12, 1, 8, 0);
    for (int i = 0; i < menuCount; ++i) {
      int y = top + i * 24;
      if (i == menuCursor) {
        g.setColor(0x806020);
        g.fillRect(screenWidth / 2 - 45, y, 90, 22);
      }
      drawText(menuNames[i], screenWidth / 2, y + (22 - font.getHeight()) / 2, g, 0xFFFFFF, 0, Graphics.HCENTER | Graphics.TOP);
    }
  }

  // ---------------------------------------------------------------- statics (helpers)
  /** Binds a new scene's world to the canvas (GameWorld.initScene). */
  static void setup(Painter game, GameWorld w) {
    game.world = w;
    game.menuOpen = false;
    game.clearButtons();
  }

  /**
   * Cell (row, column) of a row table: the cell as int (0 if not a number); the text goes to
   * out[0] when out is given ("" for a missing cell).
   */
  static int loadString(Vector table, int row, int column, int sub, String[] out, boolean flag) {
    String cell = "";
    // The size check makes sure the row's cells element exists (row 0 is element 3).
    if (table != null && row >= 0 && 2 * row + 3 < table.size() && column >= 0) {
      String[] cells = (String[]) table.elementAt(2 * row + 3);
      if (column < cells.length) {
        cell = cells[column];
      }
    }
    if (out != null && out.length > 0) {
      out[0] = cell;
    }
    // The cell text is also returned as a number; non-numeric text gives 0.
    return parseNumber(cell, 0);
  }

  /** Decimal or 0x hex int; def when the text is not a number. */
  static int parseNumber(String s, int def) {
    if (s == null) {
      return def;
    }
    s = s.trim();
    if (s.length() == 0) {
      return def;
    }
    try {
      boolean neg = s.charAt(0) == '-';
      String t = neg ? s.substring(1) : s;
      long v;
      if (t.startsWith("0x") || t.startsWith("0X")) {
        // Parsed as long so that 8-digit hex fits; the int cast wraps, so "0xFFFFFFFF" gives -1.
        v = Long.parseLong(t.substring(2), 16);
      } else {
        v = Long.parseLong(t);
      }
      // The sign applies to hex too: "-0x10" gives -16.
      return (int) (neg ? -v : v);
    } catch (Exception e) {
      return def;
    }
  }

  /** Text with a 1-px outline in outlineColor (anchor: Graphics anchors). */
  static void drawText(String s, int x, int y, Graphics g, int color, int outlineColor, int anchor) {
    if (s == null || g == null) {
      return;
    }
    // Anchor 0 is not valid for drawString, so it becomes left/top.
    if (anchor == 0) {
      anchor = Graphics.LEFT | Graphics.TOP;
    }
    g.setColor(outlineColor);
    // Four outline copies offset by 1 px, then the text on top.
    g.drawString(s, x - 1, y, anchor);
    g.drawString(s, x + 1, y, anchor);
    g.drawString(s, x, y - 1, anchor);
    g.drawString(s, x, y + 1, anchor);
    g.setColor(color);
    g.drawString(s, x, y, anchor);
  }

  /** A marked (highlighted) line: outlined text at its left/top. */
  static void drawHighlightedString(String s, int x, int y, Graphics g, int color, int outlineColor) {
    drawText(s, x, y, g, color, outlineColor, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Moves an index in [0, count) by the key, wrapping. Mode 2: up/down (50/-1, 56/-2); mode 1:
   * left/right (52/-3, 54/-4); any other mode: all four directions (up/left back, down/right on).
   */
  static int moveCursor(int current, int count, int keyCode, int mode) {
    // An empty list always gives index 0.
    if (count <= 0) {
      return 0;
    }
    int d = 0;
    // Mode 2 reads only up/down, mode 1 only left/right, any other mode both.
    boolean vertical = mode != 1;
    boolean horizontal = mode != 2;
    if (vertical && (keyCode == -1 || keyCode == Canvas.KEY_NUM2)) {
      d = -1;
    } else if (vertical && (keyCode == -2 || keyCode == Canvas.KEY_NUM8)) {
      d = 1;
    } else if (horizontal && (keyCode == -3 || keyCode == Canvas.KEY_NUM4)) {
      d = -1;
    } else if (horizontal && (keyCode == -4 || keyCode == Canvas.KEY_NUM6)) {
      d = 1;
    }
    int n = current + d;
    // The index wraps: up from 0 goes to count - 1, and down from the last goes to 0.
    if (n < 0) {
      n = count - 1;
    } else if (n >= count) {
      n = 0;
    }
    return n;
  }

  /** Scroll offset in [0, max) by the key (up/left back, down/right on), clamped. */
  static int scrollCursor(int offset, int max, int keyCode, int mode, int visibleRows) {
    // Clamped without wrapping; mode and visibleRows are not used.
    if (max <= 0) {
      return 0;
    }
    int d = 0;
    if (keyCode == -1 || keyCode == Canvas.KEY_NUM2 || keyCode == -3 || keyCode == Canvas.KEY_NUM4) {
      d = -1;
    } else if (keyCode == -2 || keyCode == Canvas.KEY_NUM8 || keyCode == -4 || keyCode == Canvas.KEY_NUM6) {
      d = 1;
    }
    int n = offset + d;
    if (n < 0) {
      n = 0;
    }
    if (n > max - 1) {
      n = max - 1;
    }
    return n;
  }

  /** Point in rect {left, top, right, bottom}. */
  static boolean hitTest(int[] rect, int x, int y) {
    // Right and bottom edges count as inside, unlike hitButton.
    return rect != null && x >= rect[0] && x <= rect[2] && y >= rect[1] && y <= rect[3];
  }

  /** Cell index (row * cols + col) of a rows x cols grid hit by (x, y), -1 if none. */
  static int pickIndex(int x, int y, int rows, int cols, int x0, int y0, int cellW, int cellH, int gapX, int gapY) {
    if (cellW <= 0 || cellH <= 0 || x < x0 || y < y0) {
      return -1;
    }
    int sx = cellW + gapX;
    int sy = cellH + gapY;
    int c = (x - x0) / sx;
    int r = (y - y0) / sy;
    // Taps in a gap miss. For example, with cellW 20 and gapX 4, x - x0 = 22 gives 22 % 24 = 22 ≥
    // 20, so -1.
    if (c >= cols || r >= rows || (x - x0) % sx >= cellW || (y - y0) % sy >= cellH) {
      return -1;
    }
    return r * cols + c;
  }

  /** Overlap of two rects {left, top, right, bottom}. */
  static boolean intersects(short[] a, short[] b) {
    if (a == null || b == null) {
      return false;
    }
    // Strict comparisons: rects that only share an edge do not overlap.
    return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
  }

  static void sleep(int ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
    }
  }

  /** Splits s at sep; always returns an array (null gives {""}). */
  static String[] split(String s, char sep) {
    // Empty fields are kept: "a,,b" gives 3 parts and a trailing separator adds a final "".
    if (s == null) {
      return new String[] { "" };
    }
    Vector v = new Vector();
    int start = 0;
    for (int i = 0; i < s.length(); ++i) {
      if (s.charAt(i) == sep) {
        v.addElement(s.substring(start, i));
        start = i + 1;
      }
    }
    v.addElement(s.substring(start));
    String[] r = new String[v.size()];
    v.copyInto(r);
    return r;
  }

  /** Replaces each placeholder %d, %s or %N (one letter or digit after '%') by the next arg; %% is '%'. */
  static String format(String fmt, String[] args) {
    if (fmt == null) {
      return "";
    }
    StringBuffer sb = new StringBuffer();
    int a = 0;
    for (int i = 0; i < fmt.length(); ++i) {
      char c = fmt.charAt(i);
      // A '%' at the end of fmt is copied as is.
      if (c == '%' && i + 1 < fmt.length()) {
        char n = fmt.charAt(i + 1);
        if (n == '%') {
          sb.append('%');
          ++i;
          continue;
        }
        // Only lowercase letters and digits are placeholders; "%S" stays literal.
        if ((n >= 'a' && n <= 'z') || (n >= '0' && n <= '9')) {
          // A placeholder without a matching arg is dropped but still uses up an argument
          // position.
          if (args != null && a < args.length) {
            sb.append(args[a]);
          }
          ++a;
          ++i;
          continue;
        }
      }
      sb.append(c);
    }
    return sb.toString();
  }

  /** Line `value` of a text entry (lines split at '\n'); -1 gives the whole entry. */
  static String formatText(String fmt, int value) {
    if (fmt == null) {
      return "";
    }
    if (value < 0) {
      return fmt;
    }
    String[] lines = split(fmt, '\n');
    return value < lines.length ? lines[value] : "";
  }

  /** Reads an array written by writeArray: int length, then the elements (type 1 int, 2 short, 3 byte). */
  static Object readArray(DataInputStream in, int unused, int type) throws IOException {
    int n = in.readInt();
    // A length of -1, written for a null array, reads back as null.
    if (n < 0) {
      return null;
    }
    // Type 1 and any unknown type are read as int[].
    switch (type) {
    case 2: {
      short[] a = new short[n];
      for (int i = 0; i < n; ++i) {
        a[i] = in.readShort();
      }
      return a;
    }
    case 3: {
      byte[] a = new byte[n];
      in.readFully(a);
      return a;
    }
    default: {
      int[] a = new int[n];
      for (int i = 0; i < n; ++i) {
        a[i] = in.readInt();
      }
      return a;
    }
    }
  }

  /** Writes int length (-1 for null), then the elements (type 1 int[], 2 short[], 3 byte[]). */
  static void writeArray(DataOutputStream out, Object array, int type) throws IOException {
    if (array == null) {
      out.writeInt(-1);
      return;
    }
    switch (type) {
    case 2: {
      short[] a = (short[]) array;
      out.writeInt(a.length);
      for (int i = 0; i < a.length; ++i) {
        out.writeShort(a[i]);
      }
      break;
    }
    case 3: {
      byte[] a = (byte[]) array;
      out.writeInt(a.length);
      out.write(a);
      break;
    }
    default: {
      int[] a = (int[]) array;
      out.writeInt(a.length);
      for (int i = 0; i < a.length; ++i) {
        out.writeInt(a[i]);
      }
      break;
    }
    }
  }

  // ---------------------------------------------------------------- input
  int getKey() {
    return key;
  }

  int getPointer() {
    return pointer;
  }

  void resetKeys() {
    key = 0;
  }

  void resetPointer() {
    pointer = 0;
  }

  void trackPointer(int x, int y) {
    dragX = x;
    dragY = y;
  }

  /** One blocking frame for modal loops: repaint, wait for it, short sleep. */
  void refresh() {
    repaint();
    serviceRepaints();
    sleep(40);
  }

  /** Second name of refresh (SaveScreen). */
  void flush() {
    refresh();
  }

  /** Second name of addButton (SaveScreen). */
  void setButton(int id, int x, int y, int w, int h, int keyCode) {
    addButton(id, x, y, w, h, keyCode);
  }

  /** Second name of hitButton (SaveScreen). */
  int pickOption(int x, int y) {
    return hitButton(x, y);
  }

  /** Second name of setSlot (EquipPanel). */
  void setStat(int slot, int value) {
    setSlot(slot, value);
  }

  /** Second name of layoutRect (ShopScreen). */
  short[] getBounds(short[] out, short[] sprite, int cx, int cy, int frame, int part) {
    return layoutRect(out, sprite, cx, cy, frame, part);
  }

  /** Second name of moveCursor (ShopScreen). */
  static int moveIndex(int current, int count, int keyCode, int mode) {
    return moveCursor(current, count, keyCode, mode);
  }

  /** Clears latched input and touch zones. */
  void reset() {
    resetKeys();
    resetPointer();
    clearButtons();
  }

  void clearScreen() {
    clearButtons();
  }

  void closeAll() {
    menuOpen = false;
    clearButtons();
  }

  void endMenu() {
    resetKeys();
    resetPointer();
  }

  void addButton(int id, int x, int y, int w, int h, int keyCode) {
    if (id < 0) {
      return;
    }
    if (id >= buttons.length) {
      // Grows to id + 8 entries, keeping the existing zones.
      short[][] nb = new short[id + 8][];
      for (int i = 0; i < nb.length; ++i) {
        nb[i] = i < buttons.length ? buttons[i] : new short[6];
      }
      buttons = nb;
    }
    short[] b = buttons[id];
    b[0] = (short) x;
    b[1] = (short) y;
    b[2] = (short) w;
    b[3] = (short) h;
    b[4] = (short) keyCode;
    // The used flag; hitButton skips zones with 0 here.
    b[5] = 1;
  }

  /** Key code of the first touch zone containing (x, y), 0 if none. */
  int hitButton(int x, int y) {
    for (int i = 0; i < buttons.length; ++i) {
      short[] b = buttons[i];
      // The first used zone in id order wins; right and bottom edges are outside.
      if (b[5] != 0 && x >= b[0] && x < b[0] + b[2] && y >= b[1] && y < b[1] + b[3]) {
        return b[4];
      }
    }
    return 0;
  }

  void clearButtons() {
    for (int i = 0; i < buttons.length; ++i) {
      // Only the used flags are cleared; the coordinates stay until addButton overwrites them.
      buttons[i][5] = 0;
    }
  }

  // ---------------------------------------------------------------- sprite data
  /*
   * Frames: every frame id has a colour, a body box {dx, dy, w, h} relative to the anchor, an
   * entry word (decodeEntry: bits 26-29 speed, 13-25 hit-box word, 0-12 body-box word) and
   * optionally explicit parts {dx, dy, w, h}. A sheet or an animation is a short[] of frame ids.
   */
  private int frameCount;
  private int[] frameColor = new int[512];
  private short[][] frameBox = new short[512][];
  private short[][][] frameParts = new short[512][][];
  private int[] frameEntry = new int[512];
  private int[] words = new int[256];
  /**
   * Word 0 is never handed out; fetchWord returns 0 for it, meaning no box.
   */
  private int wordCount = 1;
  private Hashtable sheets = new Hashtable();

  private int newFrame(int color, int dx, int dy, int w, int h, int entry) {
    if (frameCount >= frameColor.length) {
      // All four frame arrays double together so one frame id indexes all of them.
      int n = frameColor.length * 2;
      int[] c = new int[n];
      System.arraycopy(frameColor, 0, c, 0, frameCount);
      frameColor = c;
      short[][] b = new short[n][];
      System.arraycopy(frameBox, 0, b, 0, frameCount);
      frameBox = b;
      short[][][] p = new short[n][][];
      System.arraycopy(frameParts, 0, p, 0, frameCount);
      frameParts = p;
      int[] e = new int[n];
      System.arraycopy(frameEntry, 0, e, 0, frameCount);
      frameEntry = e;
    }
    frameColor[frameCount] = color;
    frameBox[frameCount] = new short[] { (short) dx, (short) dy, (short) w, (short) h };
    frameEntry[frameCount] = entry;
    return frameCount++;
  }

  /** Box word: the four offsets, each stored + 128 in one byte (BattleUnit.loadOffsets). */
  private int newWord(int l, int t, int r, int b) {
    if (wordCount >= words.length) {
      int[] n = new int[words.length * 2];
      System.arraycopy(words, 0, n, 0, wordCount);
      words = n;
    }
    // Each offset + 128 fits a byte only for -128..127. For example, (-6, -16, 6, 0) packs to
    // 0x7A708680.
    words[wordCount] = ((l + 128) & 0xFF) << 24 | ((t + 128) & 0xFF) << 16 | ((r + 128) & 0xFF) << 8 | ((b + 128) & 0xFF);
    return wordCount++;
  }

  /** A UI sheet of n generic frames (blocks of w x h centred on the anchor). */
  private short[] newSheet(String name, int color, int n, int w, int h) {
    short[] s = new short[n];
    for (int i = 0; i < n; ++i) {
      s[i] = (short) newFrame(color, -w / 2, -h / 2, w, h, 0);
    }
    sheets.put(name, s);
    return s;
  }

  private short[] sheet(String name) {
    short[] s = (short[]) sheets.get(name);
    if (s == null) {
      // An unknown sheet name is created on first use as 40 grey 12 x 12 frames.
      s = newSheet(name, 0x808080, 40, 12, 12);
    }
    return s;
  }

  /** A sprite resource: anims x count frames of a w x h block standing on the anchor. */
  private void newResource(int id, int kind, int stepFrames, int color, int w, int h, int anims, int count) {
    if (id < 0) {
      return;
    }
    if (id >= frameSets.length) {
      // frameSets and typeInfo grow together to id + 16 so both index by resource id.
      short[][][] nf = new short[id + 16][][];
      System.arraycopy(frameSets, 0, nf, 0, frameSets.length);
      frameSets = nf;
      int[] nt = new int[id + 16];
      System.arraycopy(typeInfo, 0, nt, 0, typeInfo.length);
      typeInfo = nt;
    }
    // The body box stands on the anchor; the hit box is 8 px wider on each side and 4 px taller at
    // top and bottom.
    int body = newWord(-w / 2, -h, w / 2, 0);
    int hit = newWord(-w / 2 - 8, -h - 4, w / 2 + 8, 4);
    short[] ids = new short[count];
    for (int f = 0; f < count; ++f) {
      // Odd frames are 1 px shorter, so an animation bobs.
      int fh = h - (f & 1);
      // The word indices must stay below 8192 (13 bits), or they spill into the neighbouring
      // field.
      ids[f] = (short) newFrame(color, -w / 2, -fh, w, fh, (2 << 26) | (hit << 13) | body);
    }
    short[][] set = new short[anims][];
    for (int a = 0; a < anims; ++a) {
      // Every animation of the resource shares the same frame array.
      set[a] = ids;
    }
    frameSets[id] = set;
    // Only the low 4 bits of STEP are kept; SPEED is added at bit 10 by loadSprites.
    typeInfo[id] = (kind << 4) | (stepFrames & 0xF);
  }

  /** Vector set {sheet, animation of length n} (critTexts, hitTexts, icons). */
  private Vector newSet(String name, int color, int n) {
    Vector v = new Vector();
    short[] s = sheet(name);
    v.addElement(s);
    short[] anim = new short[n];
    for (int i = 0; i < n; ++i) {
      anim[i] = s[i % s.length];
    }
    v.addElement(anim);
    return v;
  }

  /**
   * /sprites.txt, one statement per line (`//` comments):
   *   sheet NAME COLOR [COUNT W H]          UI sheet NAME: COUNT frames of W x H blocks (default 40, 12x12)
   *   part NAME FRAME PART DX DY W H [COLOR]  explicit part of a sheet frame (relative to the anchor)
   *   res ID KIND STEP COLOR W H ANIMS N [SPEED]  sprite resource: frameSets[ID],
   *                                         typeInfo[ID] = SPEED << 10 | KIND << 4 | STEP (SPEED: missile px/tick)
   * Numbers are decimal or 0x hex.
   */
  private void loadSprites() {
    String text = readResource("/sprites.txt");
    Vector pending = new Vector();
    if (text != null) {
      String[] lines = split(text, '\n');
      for (int i = 0; i < lines.length; ++i) {
        String[] t = words(lines[i]);
        if (t.length == 0) {
          continue;
        }
        if (t[0].equals("sheet") && t.length >= 3) {
          int n = t.length > 3 ? parseNumber(t[3], 40) : 40;
          int w = t.length > 4 ? parseNumber(t[4], 12) : 12;
          int h = t.length > 5 ? parseNumber(t[5], 12) : 12;
          newSheet(t[1], parseNumber(t[2], 0x808080), n, w, h);
        } else if (t[0].equals("part") && t.length >= 8) {
          // Parts are applied after all lines are read, so a part line may come before its sheet
          // line.
          pending.addElement(t);
        } else if (t[0].equals("res") && t.length >= 9) {
          int id = parseNumber(t[1], -1);
          newResource(id, parseNumber(t[2], 0), parseNumber(t[3], 4), parseNumber(t[4], 0x808080),
              parseNumber(t[5], 12), parseNumber(t[6], 16), parseNumber(t[7], 1), parseNumber(t[8], 1));
          if (t.length > 9 && id >= 0 && id < typeInfo.length) {
            // SPEED keeps 6 bits (0..63).
            typeInfo[id] |= (parseNumber(t[9], 0) & 0x3F) << 10;
          }
        }
      }
    }
    for (int i = 0; i < pending.size(); ++i) {
      String[] t = (String[]) pending.elementAt(i);
      short[] s = sheet(t[1]);
      int f = parseNumber(t[2], 0);
      int p = parseNumber(t[3], 0);
      // A part of a frame outside the sheet, or with a negative index, is skipped.
      if (f < 0 || f >= s.length || p < 0) {
        continue;
      }
      int id = s[f];
      short[][] parts = frameParts[id];
      if (parts == null || p >= parts.length) {
        // The part array grows to p + 1; parts not given stay null and are not drawn.
        short[][] np = new short[p + 1][];
        if (parts != null) {
          System.arraycopy(parts, 0, np, 0, parts.length);
        }
        parts = np;
        frameParts[id] = parts;
      }
      // Without COLOR, c = -1 makes part[4] negative, so partColor falls back to shade.
      int c = t.length > 8 ? parseNumber(t[8], 0) : -1;
      parts[p] = new short[] { (short) parseNumber(t[4], 0), (short) parseNumber(t[5], 0), (short) parseNumber(t[6], 8),
          (short) parseNumber(t[7], 8), (short) (c >> 16), (short) c };
    }
    // Every UI sheet is fetched by name; the ones missing from the file get the generic sheet.
    layout = sheet("layout");
    uiSprite = sheet("uiSprite");
    positions = sheet("positions");
    hudSprite = sheet("hudSprite");
    mapLayout = sheet("mapLayout");
    spriteSheet = sheet("spriteSheet");
    sprites = sheet("sprites");
    iconSheet = sheet("iconSheet");
    cursorSheet = sheet("cursorSheet");
    itemSheet = sheet("itemSheet");
    skillIcons = sheet("skillIcons");
    arrows = sheet("arrows");
    arrowSprite = sheet("arrowSprite");
    cursorSprite = sheet("cursorSprite");
    mapSheet = sheet("mapSheet");
    nameBox = sheet("nameBox");
    frames = sheet("frames");
    critTexts = newSet("critTexts", 0xFF4020, 8);
    hitTexts = newSet("hitTexts", 0xFFFFFF, 12);
    icons = newSet("icons", 0xE0C080, 4);
  }

  /** Whitespace-separated words of a line; a `//` line or a blank line gives none. */
  static String[] words(String line) {
    if (line == null) {
      return new String[0];
    }
    line = line.trim();
    // '//' anywhere cuts the rest of the line.
    int c = line.indexOf("//");
    if (c >= 0) {
      line = line.substring(0, c).trim();
    }
    Vector v = new Vector();
    int i = 0;
    int n = line.length();
    while (i < n) {
      // Every character up to ' ' counts as whitespace, tabs included.
      while (i < n && line.charAt(i) <= ' ') {
        ++i;
      }
      int s = i;
      while (i < n && line.charAt(i) > ' ') {
        ++i;
      }
      if (i > s) {
        v.addElement(line.substring(s, i));
      }
    }
    String[] r = new String[v.size()];
    v.copyInto(r);
    return r;
  }

  int decodeEntry(short frame) {
    // Entry 0 (UI sheet frames) reads as none (-1).
    if (frame < 0 || frame >= frameCount || frameEntry[frame] == 0) {
      return -1;
    }
    return frameEntry[frame];
  }

  int fetchWord(int index) {
    if (index <= 0 || index >= wordCount) {
      return 0;
    }
    return words[index];
  }

  /** Bounds {left, top, right, bottom} of a frame (or of one part) drawn at (x, y). */
  void frameBounds(int x, int y, short frame, short[] out, int part) {
    if (out == null) {
      return;
    }
    short[] b = partBox(frame, part);
    out[0] = (short) (x + b[0]);
    out[1] = (short) (y + b[1]);
    out[2] = (short) (x + b[0] + b[2]);
    out[3] = (short) (y + b[1] + b[3]);
  }

  /** {dx, dy, w, h} of part `part` of a frame (-1 or no such part: the whole frame). */
  private short[] partBox(int frame, int part) {
    if (frame < 0 || frame >= frameCount) {
      // An unknown frame gets a 12 x 12 box centred on the anchor.
      return new short[] { -6, -6, 12, 12 };
    }
    short[][] parts = frameParts[frame];
    if (part >= 0 && parts != null && part < parts.length && parts[part] != null) {
      return parts[part];
    }
    return frameBox[frame];
  }

  private static int frameAt(short[] anim, int frame) {
    if (anim == null || anim.length == 0) {
      return -1;
    }
    if (frame < 0) {
      frame = 0;
    }
    // The frame index wraps over the animation length; a negative one reads as 0.
    return anim[frame % anim.length];
  }

  /** Clips to {l,t,r,b}, null: the whole screen. The draw helpers end with the whole screen drawable. */
  private static void clipTo(Graphics g, short[] clip) {
    // The clip is reset before intersecting, so a clip left by an earlier draw cannot narrow this
    // one.
    g.setClip(0, 0, screenWidth, screenHeight);
    if (clip != null) {
      g.clipRect(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
    }
  }

  /** Draws frame `frame` of an animation/sheet at (x, y); part -1 the whole frame; clip {l,t,r,b} or null. */
  void drawFrame(Graphics g, short[] anim, int x, int y, int frame, int part, short[] clip) {
    int id = frameAt(anim, frame);
    if (g == null || id < 0) {
      return;
    }
    clipTo(g, clip);
    int color = frameColor[id];
    short[][] parts = frameParts[id];
    if (part < 0 && parts != null) {
      for (int i = 0; i < parts.length; ++i) {
        if (parts[i] != null) {
          block(g, x + parts[i][0], y + parts[i][1], parts[i][2], parts[i][3], partColor(parts[i], color, i));
        }
      }
    } else if (part < 0) {
      short[] b = frameBox[id];
      block(g, x + b[0], y + b[1], b[2], b[3], color);
    } else {
      short[] b = partBox(id, part);
      block(g, x + b[0], y + b[1], b[2], b[3], partColor(b, color, part));
    }
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  /** The same for a Vector set: its first element is the sheet. */
  void drawFrame(Graphics g, Vector set, int x, int y, int frame, int part, short[] clip) {
    if (set == null || set.size() == 0) {
      return;
    }
    drawFrame(g, (short[]) set.elementAt(0), x, y, frame, part, clip);
  }

  /** Second name of drawFrame. */
  void drawSprite(Graphics g, short[] anim, int x, int y, int frame, int part, short[] clip) {
    drawFrame(g, anim, x, y, frame, part, clip);
  }

  /** The part's own colour (COLOR of its `part` line), else the frame colour shaded by the part index. */
  private static int partColor(short[] part, int color, int i) {
    // part[4] is ≥ 0 only when the part line gave a COLOR.
    return part.length > 5 && part[4] >= 0 ? (part[4] << 16) | (part[5] & 0xFFFF) : shade(color, i);
  }

  private static int shade(int color, int i) {
    if (i <= 0) {
      return color;
    }
    // Example: part 1 gives d = 37, which flips bits of the three channels by 37, 74 and 18.
    int d = (i * 37) & 0x3F;
    int r = ((color >> 16) & 0xFF) ^ d;
    int gr = ((color >> 8) & 0xFF) ^ (d << 1 & 0x7F);
    int b = (color & 0xFF) ^ (d >> 1);
    return (r << 16) | (gr << 8) | b;
  }

  private static void block(Graphics g, int x, int y, int w, int h, int color) {
    if (w <= 0 || h <= 0) {
      return;
    }
    g.setColor(color);
    g.fillRect(x, y, w, h);
    if (w > 3 && h > 3) {
      // The border is the fill colour at half brightness, drawn only when both sides exceed 3 px.
      g.setColor((color >> 1) & 0x7F7F7F);
      g.drawRect(x, y, w - 1, h - 1);
    }
  }

  /**
   * Rect {left, top, right, bottom} of part `part` of frame `frame` of a layout sheet placed at
   * (cx, cy). Parts defined in /sprites.txt are used as given; any other part gets a generic box
   * (176 x 320 design): 0 top strip, 1 soft-key corner, 2/3 main panel top-left / bottom-right,
   * 4/5 second panel, 6.. rows of 12 px (even part = row start, odd part = row end).
   */
  short[] layoutRect(short[] out, short[] sprite, int cx, int cy, int frame, int part) {
    if (out == null || out.length < 4) {
      out = new short[4];
    }
    int id = frameAt(sprite, frame);
    short[][] parts = id >= 0 ? frameParts[id] : null;
    int x;
    int y;
    int w;
    int h;
    if (part >= 0 && parts != null && part < parts.length && parts[part] != null) {
      x = cx + parts[part][0];
      y = cy + parts[part][1];
      w = parts[part][2];
      h = parts[part][3];
    } else {
      // generic layout (176 x 320 design, relative to the anchor = screen centre)
      w = 16;
      h = 12;
      switch (part) {
      case 0:
        x = cx - 86;
        y = cy - 150;
        w = 172;
        h = 14;
        break;
      case 1:
        x = cx - 85;
        y = cy + 90;
        w = 20;
        h = 20;
        break;
      case 2:
        x = cx - 84;
        y = cy - 88;
        break;
      case 3:
        x = cx + 84;
        y = cy - 10;
        break;
      case 4:
        x = cx - 84;
        y = cy - 4;
        break;
      case 5:
        x = cx + 84;
        y = cy + 86;
        break;
      default: {
        // Rows repeat every 14. For example, part 9 gives k = 1, so y = cy - 72, x = cx + 80, then
        // y is shifted 10 px down.
        int k = ((part < 6 ? 6 : part) - 6) >> 1;
        y = cy - 84 + (k % 14) * 12;
        if ((part & 1) == 0) {
          x = cx - 80;
        } else {
          x = cx + 80;
          y += 10;
        }
        break;
      }
      }
    }
    out[0] = (short) x;
    out[1] = (short) y;
    out[2] = (short) (x + w);
    out[3] = (short) (y + h);
    return out;
  }

  /**
   * A framed window: filled (fill >= 0) with a border; fill == -1 draws only a highlight frame.
   * Style 8 is the dark text box (white text): filled with color, also inside its highlight frame
   * (fill == -1, the selected save slot). Other styles are light windows (black text): a fill == 0
   * one is filled with the window cream, not its color (SaveScreen's slots pass 0x130D0D and write
   * black).
   */
  void drawPanel(Graphics g, int x, int y, int w, int h, int color, int cornerW, int cornerH, int a, int style, int fill) {
    if (g == null || w <= 0 || h <= 0) {
      return;
    }
    if (fill == -1) {
      // Only style 8 is filled inside the highlight frame; other styles draw just the two gold
      // rectangles.
      if (style == 8) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
      }
      g.setColor(0xFFD040);
      g.drawRect(x, y, w - 1, h - 1);
      g.drawRect(x + 1, y + 1, w - 3, h - 3);
      return;
    }
    if (fill == 0 && style != 8) {
      // Light windows with fill 0 always use the cream colour, whatever color is passed.
      color = 0xFFE9BD;
    }
    g.setColor(color);
    g.fillRect(x, y, w, h);
    g.setColor((color >> 1) & 0x7F7F7F);
    g.drawRect(x, y, w - 1, h - 1);
    g.setColor(0xFFFFFF ^ ((color >> 2) & 0x3F3F3F));
    g.drawRect(x + 1, y + 1, w - 3, h - 3);
  }

  /**
   * A number string in the digit font: '@' is an arrow (style 17 up, green; 18 down, red), '$' a
   * blank cell; each character takes `spacing` px (at least the glyph width).
   */
  void drawDigits(Graphics g, int x, int y, String s, boolean b, short[] clip, int style, int spacing) {
    if (g == null || s == null) {
      return;
    }
    clipTo(g, clip);
    int color = style == 17 ? 0x20E040 : style == 18 ? 0xFF4030 : style == 7 ? 0xFFE060 : 0xFFFFFF;
    Font f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    g.setFont(f);
    int px = x;
    for (int i = 0; i < s.length(); ++i) {
      char c = s.charAt(i);
      // Each character advances by at least `spacing`, else by the glyph width minus 1.
      int adv = Math.max(spacing, f.charWidth(c) - 1);
      if (c == '@') {
        int mx = px + 3;
        g.setColor(color);
        if (style == 18) {
          g.fillTriangle(mx - 3, y + 2, mx + 3, y + 2, mx, y + 7);
        } else {
          g.fillTriangle(mx - 3, y + 7, mx + 3, y + 7, mx, y + 2);
        }
      } else if (c != '$' && c != ' ') {
        g.setColor(0);
        g.drawChar(c, px + 1, y + 1, Graphics.LEFT | Graphics.TOP);
        g.setColor(color);
        g.drawChar(c, px, y, Graphics.LEFT | Graphics.TOP);
      }
      px += adv;
    }
    g.setFont(font);
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  /** A floating number (damage): rises with the animation frame, crit set red, hit set white. */
  void drawLabel(Graphics g, Vector set, int x, int y, int frame, String s, short[] clip) {
    if (g == null || s == null) {
      return;
    }
    clipTo(g, clip);
    int color = set == critTexts ? 0xFF4020 : 0xFFFFFF;
    g.setFont(font);
    // The label rises 2 px per animation frame, starting one font height above y.
    drawText(s, x, y - 2 * frame - font.getHeight(), g, color, 0, Graphics.HCENTER | Graphics.TOP);
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  /** Wraps s to `width` px with the font: '\n' breaks, spaces preferred, CJK broken anywhere. */
  String[] wrapText(String s, int width, boolean b, int i, boolean b2) {
    Vector v = new Vector();
    String[] paras = split(s, '\n');
    // Width has a floor of 8, and each line takes at least one character (end > start), so the
    // loop always moves forward.
    if (width < 8) {
      width = 8;
    }
    for (int p = 0; p < paras.length; ++p) {
      String t = paras[p];
      if (t.length() == 0) {
        v.addElement("");
        continue;
      }
      int start = 0;
      while (start < t.length()) {
        int end = start;
        int lastSpace = -1;
        int w = 0;
        while (end < t.length()) {
          char c = t.charAt(end);
          int cw = font.charWidth(c);
          if (w + cw > width && end > start) {
            break;
          }
          if (c == ' ') {
            lastSpace = end;
          }
          w += cw;
          ++end;
        }
        // The line breaks at the last space only when it was cut short; the space is dropped.
        if (end < t.length() && lastSpace > start) {
          v.addElement(t.substring(start, lastSpace));
          start = lastSpace + 1;
        } else {
          v.addElement(t.substring(start, end));
          start = end;
        }
      }
    }
    String[] r = new String[v.size()];
    v.copyInto(r);
    return r;
  }

  int measureText(String s) {
    return s == null ? 0 : font.stringWidth(s);
  }

  /** Line `line` of messages[group] ('\n'-separated); -1 the whole entry; "" when missing. */
  String getMessage(int group, int line) {
    if (group < 0 || group >= messages.length || messages[group] == null) {
      return "";
    }
    return formatText(messages[group], line);
  }

  // ---------------------------------------------------------------- resources
  /** Whole UTF-8 resource as a String, null when missing. */
  String readResource(String name) {
    InputStream in = null;
    try {
      in = getClass().getResourceAsStream(name);
      if (in == null) {
        return null;
      }
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];
      int n;
      while ((n = in.read(buf)) > 0) {
        bo.write(buf, 0, n);
      }
      String s = new String(bo.toByteArray(), "UTF-8");
      // A leading UTF-8 byte order mark is removed.
      if (s.length() > 0 && s.charAt(0) == '\uFEFF') {
        s = s.substring(1);
      }
      // CR LF -> LF
      if (s.indexOf('\r') >= 0) {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); ++i) {
          if (s.charAt(i) != '\r') {
            sb.append(s.charAt(i));
          }
        }
        s = sb.toString();
      }
      return s;
    } catch (Exception e) {
      return null;
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
        }
      }
    }
  }

  /** A string table (/texts.txt, /messages.txt): `@N` starts entry N, its lines follow ('\n'-joined, trailing blank lines dropped). */
  private String[] loadTexts(String name) {
    String s = readResource(name);
    Vector idx = new Vector();
    Vector val = new Vector();
    // The table has at least 256 entries even when the file is missing.
    int max = 255;
    if (s != null) {
      String[] lines = split(s, '\n');
      int cur = -1;
      StringBuffer sb = null;
      // An extra "@" after the last line flushes the final entry; it parses as -1, so nothing
      // follows it.
      for (int i = 0; i <= lines.length; ++i) {
        String l = i < lines.length ? lines[i] : "@";
        if (l.startsWith("//")) {
          continue;
        }
        if (l.startsWith("@")) {
          if (cur >= 0) {
            idx.addElement(new Integer(cur));
            val.addElement(trimTrailingLines(sb.toString()));
          }
          // An "@" without a number gives -1, and its lines are dropped.
          cur = parseNumber(l.substring(1), -1);
          sb = new StringBuffer();
          if (cur > max) {
            max = cur;
          }
          continue;
        }
        if (cur >= 0) {
          if (sb.length() > 0) {
            sb.append('\n');
          }
          sb.append(l);
        }
      }
    }
    String[] table = new String[max + 1];
    for (int i = 0; i < table.length; ++i) {
      table[i] = "";
    }
    for (int i = 0; i < idx.size(); ++i) {
      // For a repeated id the later entry wins.
      table[((Integer) idx.elementAt(i)).intValue()] = (String) val.elementAt(i);
    }
    return table;
  }

  private static String trimTrailingLines(String s) {
    int end = s.length();
    while (end > 0 && (s.charAt(end - 1) == '\n' || s.charAt(end - 1) == ' ' || s.charAt(end - 1) == '\t')) {
      --end;
    }
    // keep a leading empty first line as written
    return s.substring(0, end);
  }

  /** /tables/<name>.txt as a row table Vector (see loadString); empty table when missing. */
  Vector loadTable(String name) {
    Vector t = new Vector();
    t.addElement(name);
    t.addElement(new Integer(0));
    String s = readResource("/tables/" + name + ".txt");
    if (s == null) {
      return t;
    }
    String[] lines = split(s, '\n');
    int row = 0;
    for (int i = 0; i < lines.length; ++i) {
      String l = lines[i];
      // Blank and comment lines are not rows, so row numbers count data lines only.
      if (l.trim().length() == 0 || l.trim().startsWith("//")) {
        continue;
      }
      String[] cells = split(l, '|');
      for (int c = 0; c < cells.length; ++c) {
        cells[c] = cells[c].trim();
      }
      t.addElement(new Integer(row));
      t.addElement(cells);
      ++row;
    }
    // Element 1 holds the row count.
    t.setElementAt(new Integer(row), 1);
    return t;
  }

  private void loadTables() {
    unitTable = loadTable("units");
    // one item table, by item id: gear, supplies and item texts are columns of the same rows
    itemTable = loadTable("items");
    monsterTable = loadTable("monsters");
    // These names all refer to the same item table, so an edit to one is seen through all.
    gearTable = itemTable;
    strings = itemTable;
    textTable = itemTable;
    abilityTable = loadTable("skills");
    supplyTable = itemTable;
    descStrings = itemTable;
    nameTable = itemTable;
    entries = loadTable("quests");
    Vector rates = loadTable("exprates");
    expRates = new int[4];
    // Only the first data row (element 3) is read; the array is never smaller than 4.
    if (rates.size() > 3) {
      String[] cells = (String[]) rates.elementAt(3);
      if (cells.length > expRates.length) {
        expRates = new int[cells.length];
      }
      for (int i = 0; i < cells.length; ++i) {
        expRates[i] = parseNumber(cells[i], 0);
      }
    }
  }

  /** The new-game script: `script 0` of /stages/start.txt; else one command "enter stage 0 at (1,1)". */
  private int[] loadStartScript() {
    String s = readResource("/stages/start.txt");
    if (s != null) {
      Vector scripts = new Vector();
      parseStage(s, null, scripts, null);
      if (scripts.size() > 0 && scripts.elementAt(0) != null) {
        return (int[]) scripts.elementAt(0);
      }
    }
    // The fallback command word is 0x100104.
    return new int[] { (1 << 20) | (0 << 14) | (1 << 8) | (1 << 2) };
  }

  /**
   * Fills the stage arrays of w from /stages/<id>.txt; false when the file is missing.
   * Lines: `name v v ...` (tileInfo, bitMasks, wallBits, sprites0, sprites1, viewRect, tileIds),
   * `grid R C` + R rows (cellGrid), `script N` ... `end` (flagRows[N]), `text N` ... `end`
   * (textTables[N]).
   */
  boolean load(int stageId, GameWorld w, boolean b) {
    String s = readResource("/stages/" + stageId + ".txt");
    if (s == null || w == null) {
      return false;
    }
    Hashtable arrays = new Hashtable();
    Vector scripts = new Vector();
    Vector textsV = new Vector();
    parseStage(s, arrays, scripts, textsV);
    int[] v;
    v = (int[]) arrays.get("tileInfo");
    // tileInfo is at least 12 long so that [10] and [11] can be read; without a tileInfo line
    // tiles are 16 x 16.
    w.tileInfo = new byte[Math.max(12, v == null ? 0 : v.length)];
    if (v != null) {
      for (int i = 0; i < v.length; ++i) {
        w.tileInfo[i] = (byte) v[i];
      }
    } else {
      w.tileInfo[10] = 16;
      w.tileInfo[11] = 16;
    }
    v = (int[]) arrays.get("bitMasks");
    // bitMasks is at least 4 long; missing masks are 0.
    w.bitMasks = new int[Math.max(4, v == null ? 0 : v.length)];
    if (v != null) {
      System.arraycopy(v, 0, w.bitMasks, 0, v.length);
    }
    // wallBits is at least 1 long; tileIds may be empty.
    w.wallBits = toShorts((int[]) arrays.get("wallBits"), 1);
    w.tileIds = toShorts((int[]) arrays.get("tileIds"), 0);
    if (w.spriteIdLists == null) {
      w.spriteIdLists = new short[2][];
    }
    w.spriteIdLists[0] = toShorts((int[]) arrays.get("sprites0"), 0);
    w.spriteIdLists[1] = toShorts((int[]) arrays.get("sprites1"), 0);
    int[][] grid = (int[][]) arrays.get("grid");
    if (grid == null || grid.length == 0) {
      // A missing or empty grid becomes a single cell, so grid[0] is always readable.
      grid = new int[1][1];
    }
    w.cellGrid = grid;
    if (w.viewRect == null || w.viewRect.length < 12) {
      w.viewRect = new short[12];
    }
    for (int i = 0; i < w.viewRect.length; ++i) {
      w.viewRect[i] = 0;
    }
    v = (int[]) arrays.get("viewRect");
    if (v != null) {
      // A 4-value viewRect fills [8..11] (size and cell counts); any other length fills from index
      // 0.
      int at = v.length == 4 ? 8 : 0;
      for (int i = 0; i < v.length && at + i < w.viewRect.length; ++i) {
        w.viewRect[at + i] = (short) v[i];
      }
    }
    int cols = grid[0].length;
    int rows = grid.length;
    if (w.viewRect[10] == 0) {
      w.viewRect[10] = (short) cols;
    }
    if (w.viewRect[11] == 0) {
      w.viewRect[11] = (short) rows;
    }
    if (w.viewRect[8] == 0 || w.viewRect[9] == 0) {
      int tw = w.tileInfo[10] > 0 ? w.tileInfo[10] : 16;
      int th = w.tileInfo[11] > 0 ? w.tileInfo[11] : 16;
      if (w.tileInfo[0] < 2) {
        w.viewRect[8] = (short) (cols * tw);
        w.viewRect[9] = (short) (rows * th);
      } else {
        // The isometric world size is a diamond. For example, 10 x 10 cells of 16 px give (20) *
        // 16 / 2 + 16 = 176.
        w.viewRect[8] = (short) ((cols + rows) * tw / 2 + tw);
        w.viewRect[9] = (short) ((cols + rows) * th / 2 + th);
      }
    }
    int[][] rowsOut = new int[scripts.size()][];
    for (int i = 0; i < rowsOut.length; ++i) {
      // Script numbers that are skipped get empty scripts.
      rowsOut[i] = scripts.elementAt(i) == null ? new int[0] : (int[]) scripts.elementAt(i);
    }
    w.flagRows = rowsOut;
    // There is always at least one text table.
    String[][] tt = new String[Math.max(1, textsV.size())][];
    for (int i = 0; i < tt.length; ++i) {
      tt[i] = i < textsV.size() && textsV.elementAt(i) != null ? (String[]) textsV.elementAt(i) : new String[0];
    }
    w.textTables = tt;
    return true;
  }

  private static short[] toShorts(int[] v, int min) {
    short[] r = new short[Math.max(min, v == null ? 0 : v.length)];
    if (v != null) {
      for (int i = 0; i < v.length; ++i) {
        r[i] = (short) v[i];
      }
    }
    return r;
  }

  private static void putAt(Vector v, int i, Object o) {
    if (i < 0) {
      return;
    }
    while (v.size() <= i) {
      v.addElement(null);
    }
    v.setElementAt(o, i);
  }

  /** Parses a stage file into arrays (name -> int[], "grid" -> int[][]), scripts and dialogue texts. */
  private void parseStage(String s, Hashtable arrays, Vector scripts, Vector textsV) {
    String[] lines = split(s, '\n');
    int i = 0;
    while (i < lines.length) {
      String[] t = words(lines[i++]);
      if (t.length == 0) {
        continue;
      }
      String k = t[0];
      if (k.equals("grid") && t.length >= 3) {
        int r = parseNumber(t[1], 0);
        int c = parseNumber(t[2], 0);
        // Sizes of 0 or less still give 1 x 1; blank lines inside the grid are skipped and missing
        // cells stay 0.
        int[][] g = new int[Math.max(1, r)][Math.max(1, c)];
        for (int y = 0; y < r && i < lines.length; ) {
          String[] row = words(lines[i++]);
          if (row.length == 0) {
            continue;
          }
          for (int x = 0; x < c && x < row.length; ++x) {
            g[y][x] = parseNumber(row[x], 0);
          }
          ++y;
        }
        if (arrays != null) {
          arrays.put("grid", g);
        }
      } else if (k.equals("script") && t.length >= 2) {
        int n = parseNumber(t[1], 0);
        Vector cmds = new Vector();
        while (i < lines.length) {
          String[] ws = words(lines[i++]);
          // An "end" line closes the script; every word on the other lines becomes one command.
          if (ws.length > 0 && ws[0].equals("end")) {
            break;
          }
          for (int j = 0; j < ws.length; ++j) {
            cmds.addElement(new Integer(parseHexWord(ws[j])));
          }
        }
        int[] a = new int[cmds.size()];
        for (int j = 0; j < a.length; ++j) {
          a[j] = ((Integer) cmds.elementAt(j)).intValue();
        }
        if (scripts != null) {
          putAt(scripts, n, a);
        }
      } else if (k.equals("text") && t.length >= 2) {
        int n = parseNumber(t[1], 0);
        Vector ls = new Vector();
        while (i < lines.length) {
          String l = lines[i++];
          // Text lines are kept untrimmed until a line that is just "end".
          if (l.trim().equals("end")) {
            break;
          }
          ls.addElement(unescape(l));
        }
        String[] a = new String[ls.size()];
        ls.copyInto(a);
        if (textsV != null) {
          putAt(textsV, n, a);
        }
      } else if (arrays != null) {
        // Any other keyword becomes an int array under its name; a later line with the same name
        // replaces it.
        int[] a = new int[t.length - 1];
        for (int j = 1; j < t.length; ++j) {
          a[j - 1] = parseNumber(t[j], 0);
        }
        arrays.put(k, a);
      }
    }
  }

  /** A dialogue line: the two characters backslash n become a line break. */
  private static String unescape(String l) {
    int i = l.indexOf("\\n");
    if (i < 0) {
      return l;
    }
    StringBuffer sb = new StringBuffer();
    int start = 0;
    while (i >= 0) {
      sb.append(l.substring(start, i)).append('\n');
      start = i + 2;
      i = l.indexOf("\\n", start);
    }
    sb.append(l.substring(start));
    return sb.toString();
  }

  /** A script word: hex (with or without 0x); a decimal only when written with a leading '#'. */
  private static int parseHexWord(String w) {
    try {
      if (w.startsWith("#")) {
        // '#' marks a decimal word.
        return Integer.parseInt(w.substring(1));
      }
      if (w.startsWith("0x") || w.startsWith("0X")) {
        w = w.substring(2);
      }
      // The long parse lets 8-digit words wrap: "FFFFFFFF" gives -1. A word that does not parse
      // gives 0.
      return (int) Long.parseLong(w, 16);
    } catch (Exception e) {
      return 0;
    }
  }

  /** Drops the stage arrays of w (GameWorld.leaveStage). */
  void unload(GameWorld w) {
    if (w == null) {
      return;
    }
    w.flagRows = null;
    w.textTables = null;
    w.actors.removeAllElements();
    w.sortedActors.removeAllElements();
  }

  /** Frees what a played game holds (GameWorld.leaveStage). */
  void release() {
    menuOpen = false;
    overlay = null;
    clearButtons();
    resetKeys();
    resetPointer();
  }

  /** Resource groups are built once at start-up (placeholder art); nothing to reload. */
  void loadResource(int id, int res, boolean b) {
    if (b) {
      clearButtons();
    }
  }

  void releaseResources() {
    menuOpen = false;
    clearButtons();
  }

  /** Writes the "game" store: the sound flag, the slot labels and summaries (SaveScreen.saveGame). */
  void save(boolean b) {
    if (world != null) {
      new SaveScreen(world).saveGame();
    }
  }

  /** Avatar slot `slot` shows sprite resource `value` (equipment looks). */
  void setSlot(int slot, int value) {
    if (slot >= 0 && slot < slots.length) {
      slots[slot] = value;
    }
  }

  void clearTile(int slot) {
    if (slot >= 0 && slot < slots.length) {
      slots[slot] = -1;
    }
  }

  /** Chapter/stage mark of a loaded slot. */
  void clearTile(int chapter, int stage) {
    // The chapter is stored plus 1.
    this.chapter = (byte) (chapter + 1);
    this.stage = (byte) stage;
  }

  /** Quit to title (ScriptRunner): the world stops ticking. */
  void setMode(GameWorld w) {
    menuOpen = false;
    if (w != null) {
      w.stopped = true;
    }
  }

  void setView(int a, int b) {
    viewA = a;
    viewB = b;
  }
}
