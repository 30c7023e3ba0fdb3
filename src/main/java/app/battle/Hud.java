package app.battle;

import javax.microedition.lcdui.Graphics;

/**
 * Camera and screen layers of the world view. GameWorld.paint calls, in order: drawBack (the
 * floor and decor of the visible cells), drawDialog / drawPanel (true when they covered the view,
 * then the units are not drawn), drawMain (units and missiles in draw order), drawFront (unit
 * overlays and effects), and after the player's HUD drawOverlay (cinema bars, hint banner, flash).
 *
 * Camera: each gameplay tick update(player) centres the view on the player, or for one tick on
 * a unit that called follow(), shifted by offX/offY. centerOn puts it on a unit at once.
 * Control hand-over: active (set by scripts) drives timer from 0 (control taken, cinema bars in)
 * to 40 (control given, bars gone); script wait state 4 waits for one end. Shake: shakeTime
 * frames of random offsets shakeX/shakeY, shakeMode 1 stronger; GameWorld.paint translates by
 * them. Hint: hintShown = 1 starts banner hintId (texts[hintId + HINT_TEXTS]) for HINT_FRAMES
 * frames. shown (script) turns the view black, which also hides the weather (hidden).
 */
public final class Hud
{
  static final int HINT_FRAMES = 45;
  static final int HINT_TEXTS  = 110;
  static final int TIMER_MAX   = 40;

  protected GameWorld world;

  public boolean active = true;
  public boolean busy;
  public boolean locked;
  public boolean shown;
  public boolean hidden;
  public int     timer = TIMER_MAX;
  public int     phase;
  public int     flash;
  public int     shakeTime;
  public int     shakeMode;
  public int     shakeX, shakeY;
  public int     offX, offY;
  public int     hintShown;
  public int     hintId;

  protected BattleUnit target;
  private short[]      cell = new short[2];

  public Hud(GameWorld w)
    {
    world = w;
    }

  /** New stage: camera on the player, no effects running; control state is kept. */
  public void reset()
    {
    target = null;
    busy = false;
    locked = false;
    shown = false;
    hidden = false;
    flash = 0;
    shakeTime = 0;
    shakeX = shakeY = 0;
    offX = offY = 0;
    hintShown = 0;
    phase = 0;
    // The timer jumps to the end that matches active, so a new stage starts with no bars sliding
    // in or out.
    timer = active ? TIMER_MAX : 0;
    }

  /** Camera follows a (moving, tracked) unit on the next update instead of the player. */
  public void follow(BattleUnit a)
    {
    target = a;
    }

  /** Puts the camera on a unit at once. */
  public void centerOn(BattleUnit a)
    {
    if (a == null || a.stats == null)
      return;
    world.scrollCamera(a.stats[0] + offX, a.stats[1] + offY, false, true);
    }

  /** Gameplay tick: camera follow; the world is redrawn every tick while it runs. */
  public void update(BattleHud p)
    {
    BattleUnit a = target != null ? target : p;
    // target is cleared every tick, so follow() steers the camera for exactly one update.
    target = null;
    if (a != null && a.stats != null)
      {
      world.scrollCamera(a.stats[0] + offX, a.stats[1] + offY, false, false);
      }
    phase++;
    world.dirtyMask |= 1;
    }

  /** Once per drawn frame: control hand-over timer, shake, hint banner. */
  private void step()
    {
    if (active && timer < TIMER_MAX)
      {
      // The timer moves 8 per drawn frame, so a full hand-over from 0 to 40 takes 5 frames.
      timer = Math.min(TIMER_MAX, timer + 8);
      }
    else if (!active && timer > 0)
      {
      timer = Math.max(0, timer - 8);
      }
    if (shakeTime > 0)
      {
      int d = shakeMode == 1 ? 4 : 2;
      // Each axis gets 2d + 1 random values shifted by -d, centred on 0; mode 1 doubles the range.
      shakeX = world.randomInt(2 * d + 1) - d;
      shakeY = world.randomInt(2 * d + 1) - d;
      shakeTime--;
      }
    else
      {
      shakeX = shakeY = 0;
      }
    if (hintShown > 0)
      {
      // hintShown counts banner frames from 1; once it passes HINT_FRAMES (45) it drops to 0 and
      // the banner ends.
      hintShown++;
      if (hintShown > HINT_FRAMES)
        hintShown = 0;
      }
    // hidden follows shown once per drawn frame.
    hidden = shown;
    // The view is redrawn every frame while a hand-over, shake, hint or flash is running.
    if ((timer > 0 && timer < TIMER_MAX) || shakeTime > 0 || hintShown > 0 || flash > 0)
      {
      world.dirtyMask |= 1;
      }
    }

  public void drawBack(Graphics g)
    {
    // step runs here so that the effects advance per drawn frame, not per gameplay tick.
    step();
    // A shake translate of the previous frame must not carry over.
    g.translate(-g.getTranslateX(), -g.getTranslateY());
    g.setClip(0, 0, Painter.screenWidth, Painter.screenHeight);
    g.setColor(0x000000);
    g.fillRect(0, 0, Painter.screenWidth, Painter.screenHeight);
    int[][] grid = world.cellGrid;
    byte[] info = world.tileInfo;
    if (grid == null || info == null || grid.length == 0)
      return;
    short[] v = world.viewRect;
    int rows = grid.length, cols = grid[0].length;
    int c0 = 0, r0 = 0, c1 = cols, r1 = rows;
    // In modes below 2, viewRect[2..5] limits the loop to the visible cell range. Otherwise every
    // cell is walked and the ones off screen are skipped below.
    if (info[0] < 2 && v[4] > v[2] && v[5] > v[3])
      {
      c0 = Math.max(0, v[2]);
      r0 = Math.max(0, v[3]);
      c1 = Math.min(cols, v[4]);
      r1 = Math.min(rows, v[5]);
      }
    // Tile size comes from tileInfo[10]/[11] when set, else from world.tileSize.
    int w = info[10] > 0 ? info[10] : world.tileSize[0];
    int h = info[11] > 0 ? info[11] : world.tileSize[1];
    for (int r = r0; r < r1; ++r)
      {
      for (int c = c0; c < c1; ++c)
        {
        world.isoToScreen(c, r, cell);
        int x = cell[0] + v[6], y = cell[1] + v[7];
        // A cell is skipped only when it lies more than one tile outside the screen, so partly
        // visible tiles are still drawn.
        if (x + w < 0 || y + h < 0 || x - w > Painter.screenWidth || y - h > Painter.screenHeight)
          continue;
        // The floor kind sits at bit shift tileInfo[1], masked by bitMasks[0].
        int kind = (grid[r][c] >> info[1]) & world.bitMasks[0];
        if (world.tileIds != null && kind < world.tileIds.length)
          {
          world.game.drawFrame(g, world.tileIds, x, y, kind, -1, null);
          }
        else
          {
          // A kind without a tile id reads wallBits[2 * kind - 1]: 15 (also the default) is a
          // solid dark cell, other non-zero values are walls, 0 is floor in a two-green
          // checkerboard.
          int wall = kind << 1;
          int bits = wall >= 2 && world.wallBits != null && wall - 1 < world.wallBits.length
              ? world.wallBits[wall - 1] & 0xf : 15;
          g.setColor(bits == 15 ? 0x2a2a30 : bits != 0 ? 0x6b5a3a : (((r + c) & 1) == 0 ? 0x3a6b35 : 0x41753b));
          g.fillRect(x - w / 2, y - h / 2, w, h);
          }
        // Decor layer: bits at tileInfo[2] pick a sprite set of spriteIdLists[0] (1-based).
        int deco = world.bitMasks.length > 1 ? (grid[r][c] >> info[2]) & world.bitMasks[1] : 0;
        if (deco > 0 && world.spriteIdLists[0] != null && deco <= world.spriteIdLists[0].length)
          {
          int set = world.spriteIdLists[0][deco - 1];
          if (set >= 0 && set < world.game.frameSets.length && world.game.frameSets[set] != null
              && world.game.frameSets[set].length > 0)
            {
            short[] anim = world.game.frameSets[set][0];
            // counters[0] >> 1 moves the decor animation one frame per two counter steps.
            world.game.drawFrame(g, anim, x, y, (world.counters[0] >> 1) % anim.length, -1, null);
            }
          }
        }
      }
    }

  /** Dialogue boxes are drawn over the finished frame by the canvas; they never cover the map. */
  public boolean drawDialog(Graphics g)
    {
    return false;
    }

  /** The script "shown" switch blacks the view out (scene change); the units are not drawn. */
  public boolean drawPanel(Graphics g)
    {
    if (!shown)
      return false;
    g.setColor(0x000000);
    g.fillRect(0, 0, Painter.screenWidth, Painter.screenHeight);
    return true;
    }

  public void drawMain(Graphics g)
    {
    short[] clip = world.screenBounds;
    for (int i = 0; i < world.sortedActors.size(); ++i)
      {
      BattleUnit a = (BattleUnit) world.sortedActors.elementAt(i);
      // Units without frames are not drawn; the player is skipped while hidden.
      if (a.frames == null || (a == world.player && world.player.hidden))
        continue;
      a.draw(g, clip);
      if (a == world.player)
        a.drawSpecialEffect(g);
      }
    if (world.inputState != null && world.inputState.units != null)
      {
      for (int i = 0; i < world.inputState.units.size(); ++i)
        {
        Missile m = (Missile) world.inputState.units.elementAt(i);
        // Missiles whose state[3] is -1 are not drawn.
        if (m.state[3] != -1)
          m.draw(g, clip);
        }
      }
    }

  public void drawFront(Graphics g)
    {
    // During the script blackout no unit overlays or effects are drawn.
    if (shown)
      return;
    short[] clip = world.screenBounds;
    for (int i = 0; i < world.sortedActors.size(); ++i)
      {
      BattleUnit a = (BattleUnit) world.sortedActors.elementAt(i);
      a.drawOverlay(g, clip);
      a.drawEffect(g);
      }
    }

  public void drawOverlay(Graphics g)
    {
    g.setClip(0, 0, Painter.screenWidth, Painter.screenHeight);
    // Cinema bars while control is taken away (timer below TIMER_MAX).
    if (timer < TIMER_MAX)
      {
      // Each bar grows as the timer falls. For example, on 320 px: timer 0 gives 40 px, timer 20
      // gives 20 px, timer 40 gives none.
      int bar = (TIMER_MAX - timer) * (Painter.screenHeight / 8) / TIMER_MAX;
      g.setColor(0x000000);
      g.fillRect(0, 0, Painter.screenWidth, bar);
      g.fillRect(0, Painter.screenHeight - bar, Painter.screenWidth, bar);
      }
    if (hintShown > 0)
      {
      String s = null;
      String[] texts = world.game.texts;
      // An id beyond the loaded texts leaves s null, so no banner is drawn.
      if (texts != null && hintId + HINT_TEXTS < texts.length)
        s = texts[hintId + HINT_TEXTS];
      if (s != null && s.length() > 0)
        {
        int y = Painter.screenHeight / 4;
        g.setColor(0x202040);
        g.fillRect(0, y - 2, Painter.screenWidth, world.game.font.getHeight() + 4);
        Painter.drawText(s, Painter.screenWidth / 2, y, g, 0xffffff, 0x000000, Graphics.TOP | Graphics.HCENTER);
        }
      }
    if (flash > 0)
      {
      g.setColor(0xffffff);
      // The start line alternates with the parity of flash, so the white scanlines shift each
      // frame.
      for (int y = flash & 1; y < Painter.screenHeight; y += 2)
        {
        g.drawLine(0, y, Painter.screenWidth, y);
        }
      }
    }
}
