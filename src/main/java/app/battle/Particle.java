/*
 * Each particle keeps its own position and speed; update moves it by type and respawns it above
 * the screen once it falls past the bottom or drifts off a side, and draw paints it white.
 */
package app.battle;

import javax.microedition.lcdui.Graphics;

/**
 * One weather particle of stages 14 to 19 (GameWorld.enterStage). Type 0 falls straight down
 * (rain), type 1 drifts sideways while it falls (snow).
 */
public final class Particle
{
  private GameWorld world;
  private int       x, y;
  private int       speed;
  private int       drift;
  private int       size;
  private int       maxSpeed;

  public Particle(int maxSpeed, int size, GameWorld w, int drift)
    {
    world = w;
    this.maxSpeed = maxSpeed > 0 ? maxSpeed : 1;
    this.size = size > 0 ? size : 1;
    this.drift = drift;
    respawn(true);
    }

  private void respawn(boolean anywhere)
    {
    x = world.randomInt(Painter.screenWidth + 1);
    // The first spawn spreads particles over the whole screen, while later respawns start up to a
    // quarter screen height above the top.
    y = anywhere ? world.randomInt(Painter.screenHeight + 1) : -world.randomInt(Painter.screenHeight / 4 + 1);
    speed = 2 + world.randomInt(maxSpeed);
    }

  public void update(int type)
    {
    y += type == 1 ? (speed >> 1) + 1 : speed;
    if (type == 1)
      {
      // Drift changes sign every 16 pixels of fall, so snow sways back and forth, with a small
      // random jitter added.
      x += world.randomInt(3) - 1 + drift * (((y >> 4) & 1) == 0 ? 1 : -1);
      }
    if (y > Painter.screenHeight || x < -size || x > Painter.screenWidth + size)
      {
      respawn(false);
      }
    }

  public void draw(Graphics g, int type)
    {
    g.setColor(0xffffff);
    if (type == 1)
      {
      g.fillRect(x, y, size, size);
      }
    else
      {
      g.drawLine(x, y, x - 1, y + size * 3);
      }
    }
}
