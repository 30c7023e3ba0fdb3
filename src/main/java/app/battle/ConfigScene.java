package app.battle;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Settings panel (GameWorld state 13, BaseScreen.mode 7): sound on/off (Painter.soundEnabled,
 * kept in the "game" store) and running on/off (UnitManager.paused, toggled as key 0 does it and
 * read by BattleHud when the player moves). Up/down pick a row, confirm or left/right toggle it, a tap
 * on a row toggles it, back stores the settings and returns to play.
 */
public final class ConfigScene extends BaseScreen
{
  private static final String[] NAMES = { "声音", "奔跑" };
  private static final int ROW_HEIGHT = 24;
  private int cursor;

  ConfigScene(GameWorld world)
  {
    super(world);
  }

  private boolean value(int row)
  {
    // Row 1 shows the static UnitManager.paused, not a field of this panel.
    return row == 0 ? game.soundEnabled : UnitManager.paused;
  }

  private void toggle(int row)
  {
    if (row == 0)
      game.soundEnabled = !game.soundEnabled;
    else
      world.inputState.togglePause(world.player.state[9]);
  }

  private int top()
  {
    // The rows are centred vertically. For example, on 320 px: 160 - 2 * 24 / 2 = 136.
    return Painter.screenHeight / 2 - NAMES.length * ROW_HEIGHT / 2;
  }

  /** GameWorld passes only the key; a touch is read from the canvas while it is latched. */
  final void handleInput(int key)
  {
    int pointer = game.pointer;
    if (pointer != 0)
    {
      // The pointer is packed as (x << 16) | y.
      int x = pointer >> 16;
      int y = pointer & 0xffff;
      // The touch zones exist only for this hit test and are cleared right after, so they never
      // reach another screen.
      game.clearButtons();
      game.addButton(0, 3, Painter.screenHeight - 20, 40, 20, -6);
      game.addButton(1, Painter.screenWidth - 43, Painter.screenHeight - 20, 40, 20, -7);
      for (int i = 0; i < NAMES.length; i++)
        game.addButton(2 + i, Painter.screenWidth / 2 - 60, top() + i * ROW_HEIGHT, 120, ROW_HEIGHT - 2, 100 + i);
      int hit = game.hitButton(x, y);
      game.clearButtons();
      // Row zones report 100 + row: a tap picks the row and toggles it through the confirm path
      // (-5).
      if (hit >= 100)
      {
        cursor = hit - 100;
        key = -5;
      }
      else if (hit != 0)
        key = hit;
    }
    switch (key)
    {
      case -1:
      case Canvas.KEY_NUM2:
      case -2:
      case Canvas.KEY_NUM8:
        cursor = Painter.moveCursor(cursor, NAMES.length, key, 2);
        break;
      case -3:
      case -4:
      case Canvas.KEY_NUM4:
      case Canvas.KEY_NUM6:
      case -5:
      case -6:
      case Canvas.KEY_NUM5:
        toggle(cursor);
        break;
      case -7:
        // The settings go to the "game" store before the panel closes.
        game.save(true);
        world.drawSkip = false;
        close();
        // Return, because close already set the full dirty mask.
        return;
      default:
        break;
    }
    world.dirtyMask |= 1;
  }

  final void paint(Graphics g)
  {
    drawBackground(g, mode, 0);
    g.setColor(0xffffff);
    g.drawString("设置", Painter.screenWidth / 2, top() - ROW_HEIGHT, Graphics.TOP | Graphics.HCENTER);
    for (int i = 0; i < NAMES.length; i++)
    {
      int y = top() + i * ROW_HEIGHT;
      if (i == cursor)
      {
        g.setColor(0x806020);
        g.fillRect(Painter.screenWidth / 2 - 60, y, 120, ROW_HEIGHT - 2);
      }
      g.setColor(0xffffff);
      g.drawString(NAMES[i], Painter.screenWidth / 2 - 52, y + 4, Graphics.TOP | Graphics.LEFT);
      g.drawString(value(i) ? "开" : "关", Painter.screenWidth / 2 + 52, y + 4, Graphics.TOP | Graphics.RIGHT);
    }
    drawSoftKeys(g, "切换", "返回", 5, Painter.screenHeight, 0xffffff);
    world.dirtyMask = 0;
  }
}
