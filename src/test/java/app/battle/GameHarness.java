package app.battle;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game as the phone does (MicroEmulator, no window) and plays it by keys and touches. */
final class GameHarness {
  /**
   * Negative codes are the emulator's arrow, fire and soft keys. Positive codes given to press are
   * character codes, so 49 is '1', 42 is '*' and 35 is '#'.
   */
  static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

  final MIDlet midlet;
  final Painter painter;

  private GameHarness(MIDlet midlet, Painter painter) {
    this.midlet = midlet;
    this.painter = painter;
  }

  /** One game a JVM (surefire forks a JVM for each test class). */
  private static GameHarness running;

  /**
   * Synchronized, with the game kept in running, so the MIDlet starts once a JVM. Later calls get
   * the same harness.
   */
  static synchronized GameHarness start() throws Exception {
    if (running == null) {
      Headless.main(new String[] {"--usesystemclassloader", "--quiet", BattleMIDlet.class.getName()});
      MIDlet m = MIDletBridge.getCurrentMIDlet();
      Painter p = null;
      // Waits up to 100 × 50 ms, 5 s, for the canvas. If it never shows, p stays null.
      for (int i = 0; i < 100 && p == null; i++) {
        Object d = Display.getDisplay(m).getCurrent();
        if (d instanceof Painter) {
          p = (Painter) d;
        } else {
          Thread.sleep(50);
        }
      }
      running = new GameHarness(m, p);
    }
    return running;
  }

  GameWorld world() {
    return painter.world;
  }

  void press(int key) throws InterruptedException {
    painter.keyPressed(key);
    // The waits between press and release let the game loop see the key down for at least one
    // tick.
    frames(3);
    painter.keyReleased(key);
    frames(3);
  }

  /** Holds a key down for a number of frames (walking). */
  void hold(int key, int frames) throws InterruptedException {
    painter.keyPressed(key);
    frames(frames);
    painter.keyReleased(key);
    frames(3);
  }

  void tap(int x, int y) throws InterruptedException {
    painter.pointerPressed(x, y);
    frames(3);
    painter.pointerReleased(x, y);
    frames(3);
  }

  void frames(int n) throws InterruptedException {
    // Frames are wall time of 70 ms each, not counted ticks of the game loop.
    Thread.sleep(n * 70L);
  }

  /** Waits until the condition holds, up to the given number of frames. */
  boolean until(Condition c, int maxFrames) throws Exception {
    for (int i = 0; i < maxFrames; i++) {
      if (c.holds()) {
        return true;
      }
      frames(1);
    }
    // A last check, so a condition met during the final sleep still counts.
    return c.holds();
  }


  // ---- play helpers ----
  int state() {
    return world().getStat(0, 0, false);
  }

  BattleHud hero() {
    return world().player;
  }

  /** Free play: state 4, no script, dialogue, panel, menu or overlay. */
  boolean inPlay() {
    GameWorld w = world();
    return w != null && w.player != null && Painter.pendingScreen == 4 && state() == 4 && w.effects.size() == 0
        && DialogView.lines == null && BaseScreen.mode == -1;
  }

  /** Presses OK through dialogue and scripts until free play (up to n presses). Returns the presses used. */
  int readOn(int n) throws Exception {
    int used = 0;
    // At most n × 10 rounds, so the wait ends even if no dialogue ever shows.
    for (int i = 0; i < n * 10 && used < n; i++) {
      if (inPlay()) {
        frames(4);
        // Checked again after 4 frames, since a script may open a new box right after one closes.
        if (inPlay()) {
          return used;
        }
      }
      if (DialogView.lines != null) {
        advance();
        used++;
      } else {
        frames(1);
      }
    }
    return used;
  }

  /** Title -> New game -> intro skipped -> town welcome read: free play in the town. */
  static GameHarness newGame() throws Exception {
    final GameHarness h = start();
    h.until(() -> Painter.screenWidth > 0 && Painter.pendingScreen == 100, 40);
    // Up to three UP presses bring titleCursor to 0 before fire chooses it.
    for (int i = 0; i < 3 && (Integer) get(h.painter, "titleCursor") != 0; i++) {
      h.press(UP);
    }
    h.press(FIRE);
    // Each round presses right soft once and then gives the game 5 frames to reach stage 0 with a
    // hero.
    for (int i = 0; i < 12 && !h.until(() -> h.world().stageId == 0 && h.world().player != null, 5); i++) {
      h.press(RIGHT_SOFT);
    }
    h.readOn(10);
    return h;
  }

  /** The ways in routeStep's order (right, left, down, up): cell offsets, keys and the hero's facing (state[9]). */
  private static final int[] DX = {1, -1, 0, 0}, DY = {0, 0, 1, -1}, KEY = {RIGHT, LEFT, DOWN, UP}, FACING = {1, 3, 0, 2};

  /** A fresh set of barred steps for routeStep, 4 a cell, none barred yet. */
  boolean[] noStepBarred() {
    // Indexed cell * 4 + way, with cell = y * cols + x.
    return new boolean[world().cellGrid[0].length * world().cellGrid.length * 4];
  }

  /** Walks cell by cell to (x, y) on a shortest route (see routeStep); true when the hero stands there. Fails after a minute. */
  boolean walkTo(int x, int y) throws Exception {
    return walkTo(x, y, noStepBarred());
  }

  /** As walkTo(x, y), going on from the steps that earlier walks found barred (one a talk broke off). */
  boolean walkTo(int x, int y, boolean[] blocked) throws Exception {
    long end = System.currentTimeMillis() + 60000;
    // The 150 steps and the minute from inTime both bound the walk.
    for (int n = 0; n < 150; n++) {
      inTime(end, "walking to " + x + "," + y);
      if (!until(() -> inPlay(), 60)) {
        return false;
      }
      if (hero().state[0] == x && hero().state[1] == y) {
        return true;
      }
      routeStep(x, y, blocked);
    }
    return false;
  }

  /**
   * One step on a shortest route to (x, y) through the cells not yet found blocked (a step that
   * does not move marks its edge blocked, 4 edges a cell); returns whether the hero moved.
   */
  boolean routeStep(int x, int y, boolean[] blocked) throws Exception {
    int cols = world().cellGrid[0].length, rows = world().cellGrid.length;
    // cellGrid is [row][col], so cols is the inner length.
    int from = hero().state[1] * cols + hero().state[0], to = y * cols + x;
    int[] first = new int[cols * rows];
    java.util.Arrays.fill(first, -1);
    int[] queue = new int[cols * rows];
    int head = 0, tail = 0;
    queue[tail++] = from;
    // first[c] is the way of the first step from the hero's cell on the found path to c. The start
    // gets 4, which is not a way, only a mark that it is visited. Callers never route to the
    // hero's own cell, where first[to] would stay 4 and KEY[4] would be out of range.
    first[from] = 4;
    // Breadth-first and stopped at the target, so the path has the fewest steps.
    while (head < tail && first[to] < 0) {
      int c = queue[head++];
      // The ways are indexed right 0, left 1, down 2, up 3 in DX, DY, KEY and FACING, and d ^ 1 is
      // the opposite way.
      for (int d = 0; d < 4; d++) {
        int nx = c % cols + DX[d], ny = c / cols + DY[d], nc = ny * cols + nx;
        if (nx >= 0 && ny >= 0 && nx < cols && ny < rows && first[nc] < 0 && !blocked[c * 4 + d]) {
          // Neighbours of the start take their own way, and every other cell inherits its parent's
          // first way.
          first[nc] = c == from ? d : first[c];
          queue[tail++] = nc;
        }
      }
    }
    if (first[to] < 0) {
      // a monster that stood in the way may have moved on: forget the blocked steps and look again
      java.util.Arrays.fill(blocked, false);
      frames(8);
      return false;
    }
    if (!step(KEY[first[to]])) {
      // Only the edge is marked, so the cell can still be reached from another side.
      blocked[from * 4 + first[to]] = true;
      return false;
    }
    return true;
  }

  /** Leaves the stage by walking to (x, y) via (viaX, viaY) and on in direction dir; true when the stage changed. */
  boolean leave(int viaX, int viaY, int x, int y, int dir) throws Exception {
    final int stage = world().stageId;
    for (int i = 0; i < 3 && world().stageId == stage; i++) {
      readOn(3);
      if (walkTo(viaX, viaY) && walkTo(x, y) && bump(dir)) {
        until(() -> world().stageId != stage, 60);
      }
    }
    readOn(5);
    return world().stageId != stage;
  }

  /** Holds a direction until a script starts (walking into an NPC or trigger). */
  boolean bump(int dir) throws Exception {
    painter.keyPressed(dir);
    // The key stays held while waiting, up to 40 frames, for play to stop.
    boolean started = until(() -> !inPlay(), 40);
    painter.keyReleased(dir);
    frames(2);
    return started;
  }


  /** One step in direction dir: holds the key until the hero's cell changes; returns whether it did. */
  boolean step(int dir) throws Exception {
    if (!until(() -> inPlay(), 60)) {
      return false; // out of play (a dialogue, the game lost): no key is held into it
    }
    final int x = hero().state[0], y = hero().state[1];
    painter.keyPressed(dir);
    // Gives the step 10 frames, about 0.7 s, before it counts as no move.
    boolean moved = until(() -> x != hero().state[0] || y != hero().state[1], 10);
    painter.keyReleased(dir);
    frames(1);
    return moved;
  }

  /** The living monster (kind 2..44) nearest to the hero, or null. */
  BattleUnit nearestMonster() {
    BattleUnit best = null;
    int bestD = 999;
    for (int i = 0; i < world().actors.size(); i++) {
      BattleUnit u = (BattleUnit) world().actors.elementAt(i);
      // Bits 4 to 9 of typeCode hold the kind.
      int kind = u.typeCode >> 4 & 0x3F;
      if (u.frames != null && u.vitals != null && u.vitals[0] > 0 && kind >= 2 && kind < 45) {
        // The distance is in cells, counted across plus down. Any monster on the stage is nearer
        // than 999.
        int d = Math.abs(u.state[0] - hero().state[0]) + Math.abs(u.state[1] - hero().state[1]);
        if (d < bestD) {
          bestD = d;
          best = u;
        }
      }
    }
    return best;
  }

  /** Walks next to the monster (around rocks) and turns to face it; true when it can be hit, false once out of play or after 15 s. */
  boolean approach(BattleUnit m) throws Exception {
    return approach(m, noStepBarred());
  }

  /** As approach(m), with the steps found barred (4 a cell, see routeStep) and the sides blows did not land from. */
  boolean approach(BattleUnit m, boolean[] blocked) throws Exception {
    int stuck = 0;
    long end = System.currentTimeMillis() + 15000;
    for (int n = 0; n < 80 && System.currentTimeMillis() < end && m.vitals[0] > 0 && until(() -> inPlay(), 60); n++) {
      hero().vitals[0] = hero().vitals[1]; // setup: the hero lives through every fight (a stuck step can take long)
      int dx = m.state[0] - hero().state[0], dy = m.state[1] - hero().state[1];
      int side = side(m);
      if (dx == 0 && dy == 0) {
        // it reads as standing in the hero's own cell (cells are pixels / 16), where no way leads to
        // it: step out a way not found barred (its box stops the step towards it) and face it from beside
        for (int d = 0; d < 4; d++) {
          // side - side % 4 is the first of the four edge slots for the hero's cell, and + d picks
          // each way in turn.
          if (!blocked[side - side % 4 + d] && step(KEY[d])) {
            break;
          }
        }
        continue;
      }
      if (Math.abs(dx) + Math.abs(dy) == 1 && !blocked[side]) {
        // A step into the monster turns the hero to face it. Its result is ignored because its box
        // stops the move.
        step(KEY[side % 4]);
        return true;
      }
      // stuck counts failed steps in a row and goes back to 0 after any move.
      stuck = routeStep(m.state[0], m.state[1], blocked) ? 0 : stuck + 1;
      if (stuck >= 2 && Math.abs(dx) == 1 && Math.abs(dy) == 1) {
        return inPlay(); // diagonal, both ways to its side barred (a rock, its box): strike from here
      }
    }
    return false;
  }

  /** The step from the hero's cell towards the monster's (cell * 4 + way, as routeStep marks them). */
  int side(BattleUnit m) {
    int dx = m.state[0] - hero().state[0], dy = m.state[1] - hero().state[1];
    // Ties favour left or right, so dx = 1, dy = -1 gives way 0 (right).
    return (hero().state[1] * world().cellGrid[0].length + hero().state[0]) * 4
        + (Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? 0 : 1) : (dy > 0 ? 2 : 3));
  }

  /**
   * Attacks the monster with the key (fire: the sword) until its HP is 0; stops once out of play or
   * thrice out of reach, and fails the test after a minute.
   */
  boolean fight(BattleUnit m, int attackKey) throws Exception {
    boolean[] blocked = noStepBarred();
    long end = System.currentTimeMillis() + 60000;
    // lost counts approaches that timed out. missed counts blows in a row that did not lower HP.
    for (int lost = 0, missed = 0; lost < 3 && m.vitals[0] > 0 && until(() -> inPlay(), 60);) {
      inTime(end, "a fight");
      int hp = m.vitals[0];
      if (!approach(m, blocked)) {
        lost++; // 15 s did not reach it: pinned, or it keeps away
        continue;
      }
      press(attackKey);
      frames(4);
      missed = m.vitals[0] < hp ? 0 : missed + 1;
      if (missed == 3) {
        // three blows from beside it and none landed: a rock stands between them (a knockback
        // can leave the hero's box half on a rock's cell), so strike it from another side
        blocked[side(m)] = true;
        missed = 0;
      }
    }
    return m.vitals[0] <= 0;
  }

  /** Whether the hero stands beside the monster and faces it (a blow may turn him away). */
  boolean faces(BattleUnit m) {
    int dx = m.state[0] - hero().state[0], dy = m.state[1] - hero().state[1];
    // FACING maps the way to the value state[9] holds when the hero faces that way.
    return Math.abs(dx) + Math.abs(dy) == 1 && hero().state[9] == FACING[side(m) % 4];
  }

  /** Fails the test, telling where the game is, once a walk or fight runs past its end (the hero is stuck). */
  void inTime(long end, String what) {
    if (System.currentTimeMillis() > end) {
      throw new AssertionError(what + " took over a minute: " + where());
    }
  }

  /** A line describing where the game is (for assertion messages). */
  String where() {
    GameWorld w = world();
    String s = "stage " + w.stageId + " state " + state() + " scripts " + w.effects.size() + " panel " + BaseScreen.mode
        + " screen " + Painter.pendingScreen + " dialogue " + dialogue();
    if (w.player != null) {
      s += " hero (" + hero().state[0] + "," + hero().state[1] + ") action " + hero().state[10];
    }
    return s;
  }

  /** Reads a field (also a private one) of o or of its superclasses. */
  static Object get(Object o, String name) throws Exception {
    // getDeclaredField sees only fields declared in that class, so the loop climbs to the
    // superclasses.
    for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
      try {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(name);
  }

  /** The open panel (world.scenes[0]) or null. */
  Object panel() {
    return world().scenes.size() == 0 ? null : world().scenes.elementAt(0);
  }

  /** Opens the in-game menu with the left soft key and chooses the item named name. */
  boolean openMenu(String name) throws Exception {
    until(() -> inPlay(), 60);
    press(LEFT_SOFT);
    if (!until(() -> (Boolean) get(painter, "menuOpen"), 20)) {
      return false;
    }
    String[] names = (String[]) get(painter, "menuNames");
    // If the name occurs twice, the last match wins.
    int n = (Integer) get(painter, "menuCount"), at = -1;
    for (int i = 0; i < n; i++) {
      if (name.equals(names[i])) {
        at = i;
      }
    }
    for (int i = 0; i < n && at >= 0 && (Integer) get(painter, "menuCursor") != at; i++) {
      press(DOWN);
    }
    // If the item is missing or the cursor never reached it, right soft closes the menu before
    // false is returned.
    if (at < 0 || (Integer) get(painter, "menuCursor") != at) {
      press(RIGHT_SOFT);
      return false;
    }
    press(FIRE);
    return true;
  }

  /** Text of the dialogue box now shown, lines joined, or null. */
  static String dialogue() {
    String[] l = DialogView.lines;
    if (l == null) {
      return null;
    }
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < l.length; i++) {
      b.append(l[i]);
    }
    return b.toString();
  }


  /** Steps the dialogue with the left soft key until the text shown changes (or the box closes). */
  boolean advance() throws Exception {
    final String before = dialogue();
    for (int i = 0; i < 4; i++) {
      frames(3);
      press(LEFT_SOFT);
      // With no box before, any text counts. Otherwise changed text counts, and so does the box
      // closing, since equals(null) is false.
      if (until(() -> before == null ? dialogue() != null : !before.equals(dialogue()), 15)) {
        return true;
      }
    }
    return false;
  }

  interface Condition {
    boolean holds() throws Exception;
  }
}
