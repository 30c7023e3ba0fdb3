package app.battle;

import java.util.Vector;

/**
 * Shared set-up of the *RulesTest classes (not a test itself). It plays the real game in the
 * emulator up to the first free moment in the town, then stops the canvas loop so that the test
 * thread alone drives the world, and answers the modal dialogs (DialogView) the way a player does.
 */
final class RulesTestKit {
  private RulesTestKit() {
  }

  /** The started game (title menu), canvas loop still running. */
  static GameHarness title() throws Exception {
    GameHarness h = GameHarness.start();
    // Fails at once if the canvas never sizes the screen or creates the world.
    if (!h.until(() -> Painter.screenWidth > 0 && h.world() != null, 40)) {
      throw new IllegalStateException("the canvas did not start");
    }
    return h;
  }

  /**
   * New game from the title, intro skipped, town greeting read: returns the world in play (state 4,
   * no dialogue, no script) with the canvas loop stopped.
   */
  static GameWorld playInTown() throws Exception {
    final GameHarness h = GameHarness.newGame(); // New game, intro skipped, greeting read
    // Each of up to 200 steps either dismisses a dialogue with the left soft key or runs one
    // frame. It stops once the hero is in stage 0 with no effects and the world is in state 4.
    for (int i = 0; i < 200; i++) {
      GameWorld w = h.world();
      if (w != null && w.player != null && w.stageId == 0 && DialogView.lines == null && w.effects.size() == 0
          && w.getStat(0, 0, false) == 4) {
        break;
      }
      if (DialogView.lines != null) {
        h.press(GameHarness.LEFT_SOFT);
      } else {
        h.frames(1);
      }
    }
    GameWorld w = h.world();
    if (w == null || w.player == null || w.stageId != 0 || w.getStat(0, 0, false) != 4) {
      throw new IllegalStateException("the game did not reach play in the town");
    }
    stopLoop(h.painter);
    return w;
  }

  /** Ends the canvas loop thread, so nothing but the test touches the world from now on. */
  static void stopLoop(Painter p) throws InterruptedException {
    // Clearing alive lets the loop end, and the join waits at most 3 s. Keys and pointer are then
    // cleared so that nothing held over from the loop reaches the test.
    p.alive = false;
    if (p.loop != null) {
      p.loop.join(3000);
    }
    p.resetKeys();
    p.resetPointer();
  }

  /**
   * Runs the action while a player answers every modal dialogue it opens with the key (-6 OK /
   * confirm, -7 back / no). Returns the texts of the dialogues shown, in order.
   */
  static Vector answering(final Painter p, final int key, Action action) throws Exception {
    return answering(p, key, action, new Vector());
  }

  /** As answering, and each dialogue's speaker name (DialogView.speakerName) goes to speakers. */
  static Vector answering(final Painter p, final int key, Action action, final Vector speakers) throws Exception {
    final Vector shown = new Vector();
    final boolean[] stop = { false };
    // Polls every 15 ms. A dialogue is recorded once per lines array (compared by identity), but
    // the key is pressed on every poll until the dialogue closes.
    Thread t = new Thread() {
      public void run() {
        Object last = null;
        while (!stop[0]) {
          String[] l = DialogView.lines;
          if (l != null) {
            if (l != last) {
              StringBuffer sb = new StringBuffer();
              for (int i = 0; i < l.length; i++) {
                sb.append(l[i]);
              }
              shown.addElement(sb.toString());
              speakers.addElement(p.world == null ? "" : DialogView.getInstance(p.world).speakerName);
              last = l;
            }
            p.keyPressed(key);
          }
          try {
            Thread.sleep(15);
          } catch (InterruptedException e) {
            return;
          }
        }
      }
    };
    // A daemon, so a watcher that never stops cannot keep the JVM alive.
    t.setDaemon(true);
    t.start();
    try {
      action.run();
    } finally {
      // Stopped in finally, so a failing action never leaves a thread pressing keys into the next
      // test. Keys are reset after the join because the watcher may have pressed last.
      stop[0] = true;
      t.join(2000);
      p.resetKeys();
      p.resetPointer();
    }
    return shown;
  }

  interface Action {
    void run() throws Exception;
  }
}
