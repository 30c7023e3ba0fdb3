package app.battle;

import java.util.Vector;

/**
 * Grid path search (A*) over the stage's cells. A cell is free when its wall index (the bits at
 * tileInfo[1] masked by bitMasks[0], times 2) is at least 2 and its wallBits entry has no solid
 * quarter, the same test GameWorld.findTargetActor uses for walls. block/unblock mark cells taken
 * by units for the next search. search fills path with byte[2] {col, row} steps from the cell
 * after the start up to the goal; it stays empty when the goal is unreachable or already reached.
 */
public final class PathFinder
{
  protected GameWorld world;
  protected Vector    path   = new Vector();
  protected Vector    open   = new Vector();
  protected Vector    closed = new Vector();

  protected byte      startX, startY, goalX, goalY;
  protected byte[][]  dirs;
  protected int       cols, rows;
  protected byte[][]  blocked;
  protected byte[][]  taken;

  // Search node: { col, row, g, f, parentIndex into closed (or -1) }
  public PathFinder(GameWorld w, byte sx, byte sy, byte gx, byte gy, byte[][] directions, int cols, int rows)
    {
    world = w;
    startX = sx;
    startY = sy;
    goalX = gx;
    goalY = gy;
    dirs = directions;
    this.cols = cols;
    this.rows = rows;
    // Both grids start at 0, so every cell is free until setCells and block mark it.
    blocked = new byte[rows][cols];
    taken = new byte[rows][cols];
    }

  public void setCells(int[][] cells)
    {
    // Grid cells beyond the given array stay free.
    for (int r = 0; r < rows && r < cells.length; ++r)
      {
      for (int c = 0; c < cols && c < cells[r].length; ++c)
        {
        // The field bits times 2 give the wall index. Bits 1 give index 2, which is checked at
        // wallBits[1].
        int wall = ((cells[r][c] >> world.tileInfo[1]) & world.bitMasks[0]) << 1;
        // A cell is solid for index 0, for a missing wall table, for an index past the table, or
        // when any low quarter bit is set.
        boolean solid = wall < 2 || world.wallBits == null || wall - 1 >= world.wallBits.length
            || (world.wallBits[wall - 1] & 0xf) != 0;
        blocked[r][c] = (byte) (solid ? 1 : 0);
        }
      }
    }

  public void block(int x, int y)
    {
    if (x >= 0 && y >= 0 && x < cols && y < rows)
      taken[y][x]++;
    }

  public void unblock(int x, int y)
    {
    // The count never drops below 0.
    if (x >= 0 && y >= 0 && x < cols && y < rows && taken[y][x] > 0)
      taken[y][x]--;
    }

  private boolean free(int x, int y)
    {
    // Cells outside the grid count as not free.
    return x >= 0 && y >= 0 && x < cols && y < rows && blocked[y][x] == 0 && taken[y][x] == 0;
    }

  private static int estimate(int x, int y, int gx, int gy)
    {
    // Manhattan distance. It never overestimates while every direction moves one cell along one
    // axis.
    return Math.abs(gx - x) + Math.abs(gy - y);
    }

  private static int indexOf(Vector v, int x, int y)
    {
    for (int i = 0; i < v.size(); ++i)
      {
      int[] n = (int[]) v.elementAt(i);
      if (n[0] == x && n[1] == y)
        return i;
      }
    return -1;
    }

  public boolean search(int sx, int sy, int gx, int gy, byte[][] directions)
    {
    path.removeAllElements();
    open.removeAllElements();
    closed.removeAllElements();
    // A null argument falls back to the directions given to the constructor.
    if (directions == null)
      directions = dirs;
    // Coordinates are kept as bytes, so they must fit in -128..127, as must the path steps.
    startX = (byte) sx;
    startY = (byte) sy;
    goalX = (byte) gx;
    goalY = (byte) gy;
    // Start equals goal: the path stays empty and the result is false.
    if (sx == gx && sy == gy)
      return false;
    // The goal is checked here only for walls. A goal taken by a unit fails free() below, so it is
    // never reached.
    if (gx < 0 || gy < 0 || gx >= cols || gy >= rows || blocked[gy][gx] != 0)
      return false;

    // The start is never tested with free(), so a unit can search from the cell it has itself
    // blocked.
    open.addElement(new int[] { sx, sy, 0, estimate(sx, sy, gx, gy), -1 });
    // Small maps: a bounded search keeps a blocked goal from scanning forever.
    int limit = cols * rows;
    while (open.size() > 0 && closed.size() < limit)
      {
      int best = 0;
      // Linear scan for the lowest f. On a tie, the earlier entry wins.
      for (int i = 1; i < open.size(); ++i)
        {
        if (((int[]) open.elementAt(i))[3] < ((int[]) open.elementAt(best))[3])
          best = i;
        }
      int[] node = (int[]) open.elementAt(best);
      open.removeElementAt(best);
      closed.addElement(node);
      // closed is only appended to, so this index stays valid as a parent link.
      int nodeIndex = closed.size() - 1;

      if (node[0] == gx && node[1] == gy)
        {
        int[] n = node;
        // The start node has parent -1, so the path leaves out the start and ends at the goal.
        while (n[4] >= 0)
          {
          // Inserting at the front turns the goal-to-start walk into start-to-goal order.
          path.insertElementAt(new byte[] { (byte) n[0], (byte) n[1] }, 0);
          n = (int[]) closed.elementAt(n[4]);
          }
        return true;
        }

      for (int d = 0; d < directions.length; ++d)
        {
        int nx = node[0] + directions[d][0];
        int ny = node[1] + directions[d][1];
        if (!free(nx, ny) || indexOf(closed, nx, ny) >= 0)
          continue;
        // Every step costs 1 in any direction.
        int g = node[2] + 1;
        int at = indexOf(open, nx, ny);
        if (at < 0)
          {
          open.addElement(new int[] { nx, ny, g, g + estimate(nx, ny, gx, gy), nodeIndex });
          }
        else
          {
          int[] o = (int[]) open.elementAt(at);
          // A shorter route to an open cell re-parents it and lowers its f.
          if (g < o[2])
            {
            o[2] = g;
            o[3] = g + estimate(nx, ny, gx, gy);
            o[4] = nodeIndex;
            }
          }
        }
      }
    return false;
    }
}
