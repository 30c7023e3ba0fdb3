/*
 * Shows a world map in a framed panel and moves a cursor between map nodes along a fixed neighbour
 * table. The constructor places the cursor on the current node, `paint` draws the map, node
 * markers, quest markers, blinking cursor and direction arrows, and `handleInput` turns keys or
 * touches into cursor moves, page switches or closing the screen. `subMenu` picks the mode: 0
 * browses pages, and 1 moves the cursor over the map. Both methods read the shared `world` state,
 * and `paint` clears `dirtyMask` after each input sets it.
 */
package app.battle;

import javax.microedition.lcdui.Graphics;

/**
 * Map screen built on BaseScreen; `page`, `subMenu`, `game` and `world` come from the base class,
 * and this class adds the node graph and cursor.
 */
public class MenuScreen extends BaseScreen
{
  // neighbour node per direction: 0 down, 1 right, 2 up, 3 left
  private byte[][] links;
  /**
   * Node index under the cursor; it indexes both `links` and `nodePos` and starts at
   * `world.nodeIndex`.
   */
  private byte cursor;
  /**
   * Map x of the cursor node, copied from `nodePos` on every move so `paint` does not look it up
   * again.
   */
  private short cursorX;
  private short cursorY;
  /**
   * Map position (x, y) per node; y grows downward, so node 0 at (61, 93) sits above node 1 at
   * (61, 105), its "down" link.
   */
  private short[][] nodePos;
  // map node marked for each quest row, -1 where the row has none
  private short[] rowNode;
  // the quest row whose map mark is shown (-1 none)
  private byte selectedItem;
  
  /**
   * Builds the node tables and sets the start node; only `rowNode`, `links` and `nodePos` are kept
   * in fields.
   */
  public MenuScreen(GameWorld canvas)
  {
    super(canvas);
    
    byte[][] gridCells = new byte[][] {{ 4, 8 },
                         { 4, 9 },
                         { 3, 8 },
                         { 3, 9 }, 
                         { 3, 10 },
                         { 4, 10 },
                         { 2, 10 },
                         { 2, 11 }, 
                         { 1, 12 },
                         { 3, 12 },
                         { 2, 12 },
                         { 2, 13 },
                         { 5, 8 },
                         { 5, 6 },
                         { 3, 6 },
                         { 3, 5 },
                         { 3, 4 },
                         { 3, 3 },
                         { 3, 2 },
                         { 4, 3 },
                         { 3, 1 },
                         { 4, 1 },
                         { 5, 1 },
                         { 6, 6 },
                         { 7, 6 },
                         { 7, 5 },
                         { 7, 7 },
                         { 7, 8 },
                         { 8, 8 },
                         { 8, 9 },
                         { 9, 8 },
                         { 8, 10 },
                         { 7, 10 },
                         { 6, 4 },
                         { 6, 3 },
                         { 6, 5 },
                         { 8, 5 },
                         { 8, 3 },
                         { 4, 7 },
                         { 8, 4 }};
    byte[][] edges = new byte[31][];
    edges[0] = new byte[] { 0, 1, 0 };
    edges[1] = new byte[] { 1, 5, 0 };
    edges[2] = new byte[] { 0, 12, 1 };
    edges[3] = new byte[] { 2, 0, 1 };
    edges[4] = new byte[] { 2, 3, 0 };
    edges[5] = new byte[] { 3, 4, 0 };
    edges[6] = new byte[] { 4, 5, 1 };
    edges[7] = new byte[] { 6, 4, 1 };
    edges[8] = new byte[] { 6, 7, 0 };
    edges[9] = new byte[] { 13, 12, 0 };
    edges[10] = new byte[] { 14, 13, 1 };
    edges[11] = new byte[] { 15, 14, 0 };
    edges[12] = new byte[] { 16, 15, 0 };
    edges[13] = new byte[] { 17, 16, 0 };
    edges[14] = new byte[] { 18, 17, 0 };
    edges[15] = new byte[] { 17, 19, 1 };
    edges[16] = new byte[] { 20, 18, 0 };
    edges[17] = new byte[] { 20, 21, 1 };
    edges[18] = new byte[] { 21, 22, 1 };
    edges[19] = new byte[] { 13, 23, 1 };
    edges[20] = new byte[] { 23, 24, 1 };
    edges[21] = new byte[] { 25, 24, 0 };
    edges[22] = new byte[] { 24, 26, 0 };
    edges[23] = new byte[] { 26, 27, 0 };
    edges[24] = new byte[] { 27, 28, 1 };
    edges[25] = new byte[] { 35, 25, 1 };
    edges[26] = new byte[] { 33, 35, 0 };
    edges[27] = new byte[] { 34, 33, 0 };
    edges[28] = new byte[] { 25, 36, 1 };
    edges[29] = new byte[] { 39, 36, 0 };
    edges[30] = new byte[] { 37, 39, 0 };

    short[][] edgeRects = new short[][] {{ 345, 790, 345, 810, 355, 790, 355, 810 },
                          { 345, 890, 345, 910, 355, 890, 355, 910 },
                          { 390, 745, 410, 745, 390, 755, 410, 755 }, 
                          { 290, 745, 310, 745, 290, 755, 310, 755 },
                          { 245, 790, 245, 810, 255, 790, 255, 810 },
                          { 245, 890, 245, 910, 255, 890, 255, 910 },
                          { 290, 945, 310, 945, 290, 955, 310, 955 },
                          { 190, 945, 210, 945, 190, 955, 210, 955 },
                          { 145, 990, 145, 1010, 155, 990, 155, 1010 },
                          { 445, 590, 445, 710, 455, 590, 455, 710 },
                          { 290, 545, 410, 545, 290, 555, 410, 555 },
                          { 245, 490, 245, 510, 255, 490, 255, 510 },
                          { 245, 390, 245, 410, 255, 390, 255, 410 },
                          { 245, 290, 245, 310, 255, 290, 255, 310 },
                          { 245, 190, 245, 210, 255, 190, 255, 210 },
                          { 290, 245, 310, 245, 290, 255, 310, 255 },
                          { 245, 90, 245, 110, 255, 90, 255, 110 }, 
                          { 290, 45, 310, 45, 290, 55, 310, 55 },
                          { 390, 45, 410, 45, 390, 55, 410, 55 },
                          { 490, 545, 510, 545, 490, 555, 510, 555 },
                          { 590, 545, 610, 545, 590, 555, 610, 555 },
                          { 645, 490, 645, 510, 655, 490, 655, 510 },
                          { 645, 590, 645, 610, 655, 590, 655, 610 },
                          { 645, 690, 645, 710, 655, 690, 655, 710 },
                          { 690, 745, 710, 745, 690, 755, 710, 755 }, 
                          { 590, 445, 610, 445, 590, 455, 610, 455 },
                          { 545, 390, 545, 410, 555, 390, 555, 410 },
                          { 545, 290, 545, 310, 555, 290, 555, 310 }, 
                          { 690, 445, 710, 445, 690, 455, 710, 455 },
                          { 745, 390, 745, 410, 755, 390, 755, 410 },
                          { 745, 290, 745, 310, 755, 290, 755, 310 }};
    short[][] edgeGroups = new short[22][];
    edgeGroups[0] = new short[0];
    edgeGroups[1] = new short[] { 1, 0 };
    edgeGroups[2] = new short[] { 1, 0, 2, 1 };
    edgeGroups[3] = new short[] { 1, 0, 2, 1 };
    edgeGroups[4] = new short[] { 1, 0, 2, 1, 3, 1 };
    edgeGroups[5] = new short[] { 12, 1, 11, 2, 10, 2, 3, 1, 5, 2, 6, 2, 7, 1 };
    edgeGroups[6] = new short[] { 12, 1, 11, 2, 10, 2, 3, 1, 5, 2, 6, 2, 7, 1, 8, 0, 9, 1 };
    edgeGroups[7] = new short[] { 13, 0, 14, 0 };
    edgeGroups[8] = new short[] { 4, 3, 3, 3, 10, 0 };
    edgeGroups[9] = new short[] { 4, 3 };
    edgeGroups[10] = new short[] { 4, 3, 5, 2 };
    edgeGroups[11] = new short[] { 14, 0 };
    edgeGroups[12] = new short[] { 14, 0 };
    edgeGroups[13] = new short[0];
    edgeGroups[14] = new short[0];
    edgeGroups[15] = new short[0];
    edgeGroups[16] = new short[0];
    edgeGroups[17] = new short[] { 0, 2 };
    edgeGroups[18] = new short[] { 0, 2 };
    edgeGroups[19] = new short[0];
    edgeGroups[20] = new short[0];
    edgeGroups[21] = new short[0];
    // Indexed by quest row number; `paint` reads it only for rows whose status is 1 or 2, and
    // skips -1 entries.
    this.rowNode = new short[] { 38, 0, 2, 2, 0, 5, 5, 5, 0, 6,
                                 11, 0, 14, 16, 18, 22, 0, 37, 27, 31,
                                 37, 32, 34, -1, -1, -1, -1, -1, -1, -1,
                                 -1, -1, -1, -1 };
    // Each row is a node; the columns follow the direction order above. A node that lists itself
    // in a column has no neighbour that way: node 8 is {8, 10, 8, 8}, so only "right" leaves it,
    // to node 10. Every entry in rows 0 to 39 is itself 0 to 39, so a cursor that starts on one of
    // those nodes never reaches the -1 rows.
    this.links = new byte[][] {{ 1, 12, 38, 2 },
                           { 5, 1, 0, 3 },
                           { 3, 0, 2, 2 }, 
                           { 4, 1, 2, 3 },
                           { 4, 5, 3, 6 },
                           { 5, 5, 1, 4 },
                           { 7, 4, 6, 6 },
                           { 10, 7, 6, 7 },
                           { 8, 10, 8, 8 },
                           { 9, 9, 9, 10 },
                           { 11, 9, 7, 8 },
                           { 11, 11, 10, 11 },
                           { 12, 12, 13, 0 },
                           { 12, 23, 13, 14 },
                           { 14, 13, 15, 14 },
                           { 14, 15, 16, 14 },
                           { 15, 16, 17, 16 },
                           { 16, 19, 18, 17 },
                           { 17, 18, 20, 18 },
                           { 19, 19, 19, 17 },
                           { 18, 21, 20, 20 },
                           { 21, 22, 21, 20 },
                           { 22, 22, 22, 21 },
                           { 23, 24, 23, 13 },
                           { 26, 24, 25, 23 }, 
                           { 24, 36, 25, 35 }, 
                           { 27, 26, 24, 26 },
                           { 27, 28, 26, 27 },
                           { 29, 30, 28, 27 },
                           { 31, 29, 28, 29 },
                           { 30, 30, 30, 28 },
                           { 31, 31, 29, 32 },
                           { 32, 31, 32, 32 },
                           { 35, 33, 34, 33 },
                           { 33, 34, 34, 34 },
                           { 35, 25, 33, 35 },
                           { 36, 36, 39, 25 },
                           { 39, 37, 37, 37 },
                           { 0, 38, 38, 38 },
                           { 36, 39, 37, 39 },
                           { -1, -1, -1, -1 }, 
                           { -1, -1, -1, -1 }, 
                           { 33, 34, 34, 34 }};
    // Each entry is drawn at (x + 9, y + 74) on screen; node 0 at (61, 93) is drawn at (70, 167).
    this.nodePos = new short[][] {{ 61, 93 },
                            { 61, 105 },
                            { 47, 93 },
                            { 47, 105 },
                            { 47, 117 }, 
                            { 61, 117 }, 
                            { 32, 117 }, 
                            { 32, 128 },
                            { 19, 140 }, 
                            { 47, 140 }, 
                            { 32, 151 }, 
                            { 32, 165 }, 
                            { 75, 93 },
                            { 75, 69 },
                            { 47, 69 },
                            { 47, 55 },
                            { 47, 44 },
                            { 47, 33 },
                            { 47, 21 },
                            { 61, 33 },
                            { 47, 9 },
                            { 61, 9 },
                            { 75, 9 },
                            { 100, 69 },
                            { 114, 69 },
                            { 114, 55 },
                            { 114, 80 },
                            { 114, 93 },
                            { 128, 93 },
                            { 128, 105 },
                            { 141, 93 },
                            { 128, 117 },
                            { 114, 117 },
                            { 100, 44 },
                            { 100, 33 },
                            { 100, 55 },
                            { 128, 55 },
                            { 128, 33 },
                            { 61, 80 },
                            { 128, 44 },
                            { -1, -1 },
                            { -1, -1 },
                            { 100, 33 }};
    // The cursor starts on the node recorded in the game state, so nodeIndex must be a valid row
    // of both nodePos and links.
    // Stage ids 0..39 are the map nodes (texts[7] names both), so the map opens on the node of
    // the current stage.
    if (canvas.stageId >= 0 && canvas.stageId < 40) world.nodeIndex = (byte) canvas.stageId;
    // Cursor x and y come from the stored node even when `stageId` was out of range and
    // `world.nodeIndex` kept its earlier value.
    this.cursorX = this.nodePos[world.nodeIndex][0];
    this.cursorY = this.nodePos[world.nodeIndex][1];
    this.cursor = world.nodeIndex;
    // A value other than -1 from `world.lastItem` switches the soft keys and lets a confirm key
    // close the screen; see `handleInput`.
    this.selectedItem = world.lastItem;
  }

  final void paint(Graphics g)
  {
    // Layout slot 2 of the page gives the panel's top-left corner, and slot 3 gives its
    // bottom-right.
    drawBackground(g, super.page, 0);
    
    short[] topLeft = this.game.layoutRect(null, this.game.mapLayout, Painter.screenWidth / 2, Painter.screenHeight / 2, super.page, 2);
    short left = topLeft[0];
    short top = topLeft[1];
    short[] bottomRight = this.game.layoutRect(null, this.game.mapLayout, Painter.screenWidth / 2, Painter.screenHeight / 2, super.page, 3);
    // The width is `screenWidth` - 2 * `left`, so the panel is centred horizontally with equal
    // margins on both sides.
    this.game.drawPanel(g, left, top, Painter.screenWidth - (left << 1), bottomRight[1] - top, 16771517, 16, 16, 1, 5, 3);
    
    short[] mapTopLeft = this.game.layoutRect(null, this.game.mapLayout, Painter.screenWidth / 2, Painter.screenHeight / 2, super.page, 2);
    short mapLeft = mapTopLeft[0];
    short mapTop = mapTopLeft[1];
    short[] mapBottomRight = this.game.layoutRect(null, this.game.mapLayout, Painter.screenWidth / 2, Painter.screenHeight / 2, super.page, 3);
    // The map is clipped 4 px inside the panel. With `left` = 10, `top` = 60 and bottom-right
    // (170, 250), the clip is x = 14, y = 64, w = 153, h = 182.
    g.setClip(mapLeft + 4, mapTop + 4, mapBottomRight[0] - mapLeft - 7, mapBottomRight[1] - mapTop - 8);
    // The same clip as corners (x1, y1, x2, y2), which `drawSprite` receives. For the example
    // above it is {14, 64, 167, 246}.
    short[] clip = { (short)(mapLeft + 4), (short)(mapTop + 4), (short)(mapBottomRight[0] - mapLeft - 7 + mapLeft + 4),
                     (short)(mapBottomRight[1] - mapTop - 8 + mapTop + 4) };
    // Frame 20 of the map sheet is drawn centred on the screen as the map image.
    this.game.drawSprite(g, this.game.mapSheet, Painter.screenWidth / 2, Painter.screenHeight / 2, 20, 0, clip);
    // Marks the current node (`world.nodeIndex`, not the cursor) with frame 15, variant 0, offset
    // by the same (9, 74) used for every node.
    this.game.drawSprite(g, this.game.mapSheet, this.nodePos[world.nodeIndex][0] + 9, this.nodePos[world.nodeIndex][1] + 74, 15, 0, clip);
    
    // Alternates 0 and 1 every 4 ticks of `counters[0]`, so the cursor swaps between sprite frames
    // 11 and 12.
    int blink = world.counters[0] / 4 % 2;
    // The cursor is drawn only in cursor mode (`subMenu` 1).
    if (super.subMenu == 1) this.game.drawSprite(g, this.game.sprites, this.cursorX + 9, this.cursorY + 74, blink + 11, -1, clip);
    g.setColor(16777215);
    
    // The title names the cursor node, not the current node, so it follows the cursor as it moves;
    // it sits at the bottom-right slot's y, centred by font width.
    String title = Painter.formatText(this.game.messages[7], this.cursor);
    short[] titlePos = this.game.layoutRect(null, this.game.mapLayout, Painter.screenWidth / 2, Painter.screenHeight / 2, super.page, 3);
    g.drawString(title, Painter.screenWidth / 2 - this.game.font.stringWidth(title) / 2,
                    titlePos[1], 20);
    
    // Every quest row with status 1 or 2 and a mapped node gets frame 15, variant 1 at that node;
    // other statuses and -1 rows draw nothing.
    for (int row = 0; row < world.questRows.length; row++)
      if ((world.questRows[row][0] == 1 || world.questRows[row][0] == 2) && this.rowNode[row] != -1)
        this.game.drawSprite(g, this.game.mapSheet, this.nodePos[this.rowNode[row]][0] + 9, this.nodePos[this.rowNode[row]][1] + 74, 15, 1, clip);

    if (super.subMenu == 1)
    {
      // Cycles 1, 2, 3 every 2 ticks; `handleInput` uses the same formula so touch areas follow
      // the arrows.
      int bounce = (world.counters[0] / 2 % 3 + 1);
      // The four arrows are drawn at the bottom, top, right and left edges (variants 3, 2, 1, 0),
      // pushed outward by `bounce`, with no clip so they can overhang the map.
      this.game.drawSprite(g, this.game.sprites, Painter.screenWidth / 2 - 4, mapBottomRight[1] - 7 + bounce, 4, 3, null);
      this.game.drawSprite(g, this.game.sprites, Painter.screenWidth / 2 - 4, mapTop - bounce, 4, 2, null);
      this.game.drawSprite(g, this.game.sprites, mapBottomRight[0] - 7 + bounce, (mapBottomRight[1] + mapTop) / 2, 4, 1, null);
      this.game.drawSprite(g, this.game.sprites, mapLeft + 7 - bounce, (mapBottomRight[1] + mapTop) / 2, 4, 0, null);
    }

    // The soft-key style depends on whether an item selection is pending: 1 when `selectedItem` is
    // set, 2 when it is -1.
    if (this.selectedItem != -1)
    {
      short[] softKey = this.game.layoutRect(null, this.game.mapLayout, Painter.screenWidth / 2, Painter.screenHeight / 2, super.page, 1);
      drawSoftKeys(g, Painter.screenWidth - softKey[0], softKey[1], 1);
    }
    else
    {
      short[] softKey = this.game.layoutRect(null, this.game.mapLayout, Painter.screenWidth / 2, Painter.screenHeight / 2, super.page, 1);
      drawSoftKeys(g, Painter.screenWidth - softKey[0], softKey[1], 2);
    }

    // Clears every dirty bit, including bit 0, which `handleInput` sets after each key.
    world.dirtyMask = 0;
  }

  /**
   * `action` is a direction column of `links` (0 down, 1 right, 2 up, 3 left). The cursor moves to
   * that neighbour, or stays where the column lists its own node, and then copies the new
   * position.
   */
  private void moveCursor(int action)
  {
    this.cursor = this.links[this.cursor][action];
    this.cursorX = this.nodePos[this.cursor][0];
    this.cursorY = this.nodePos[this.cursor][1];
  }

  /**
   * `key` is replaced by the touched button's code when `touch` is non-zero, so touch and keys
   * share one switch. Every path except the two `close` calls ends by forcing page 4 and setting
   * dirty bit 0.
   */
  final void handleInput(int key, int touch)
  {
    this.game.clearButtons();
    if (touch != 0)
    {
      // touch point is packed as x << 16 | y
      int touchX = touch >> 16;
      int touchY = touch & 0xffff;
      
      this.game.clearButtons();
      // These two fixed soft-key areas at y = 250 map to -6 and -7 and stay registered for the
      // `hitButton` calls below.
      this.game.addButton(0, 3, 250, 20, 20, -6);
      this.game.addButton(1, 157, 250, 20, 20, -7);
      this.game.hitButton(touchX, touchY);
      
      if (super.subMenu == 0)
      {
        // In page mode, a touch anywhere on the map area acts as key -6, which switches to cursor
        // mode.
        this.game.addButton(2, 2, 70, 176, 185, -6);

        key = this.game.hitButton(touchX, touchY);
        handlePageTouch(touchX, touchY);
      }
      else
      {
        // In cursor mode, the touch areas are rebuilt from the same layout slots and `bounce` that
        // `paint` uses, so they cover the drawn arrows.
        short[] topLeft = this.game.layoutRect(null, this.game.mapLayout, Painter.screenWidth / 2, Painter.screenHeight / 2, super.page, 2);
        short left = topLeft[0];
        short top = topLeft[1];
        short[] bottomRight = this.game.layoutRect(null, this.game.mapLayout, Painter.screenWidth / 2, Painter.screenHeight / 2, super.page, 3);
        int bounce = (world.counters[0] / 2 % 3 + 1);
        // The left, right, up and down arrow areas give 52, 54, 50 and 56, the digit keys '4',
        // '6', '2' and '8' on the MIDP number pad.
        this.game.addButton(2, left - bounce + 4 - 8, (bottomRight[1] + top) / 2 - 10, 20, 17, 52);
        this.game.addButton(3, bottomRight[0] + bounce - 3, (bottomRight[1] + top) / 2 - 10, 20, 17, 54);
        this.game.addButton(4, Painter.screenWidth / 2 - 4, top - 7 - bounce, 17, 20, 50);
        this.game.addButton(5, Painter.screenWidth / 2 - 4, bottomRight[1] - 13 + bounce, 17, 20, 56);
        key = this.game.hitButton(touchX, touchY);
      }
    }

    // Keys that match no case fall through to the page and dirty updates at the end without
    // changing the mode.
    switch (key)
    {
      // Backs out step by step: from cursor mode to page mode, then from page mode it closes the
      // screen. Both steps happen only while no item is pending (`selectedItem` -1).
      case -7:
        if (super.subMenu == 1)
        {
          if (this.selectedItem == -1)
          {
            super.subMenu = 0;
          }
        }
        else if (this.selectedItem == -1)
        {
          // `drawSkip` is reset before closing; `return` skips the page and dirty updates at the
          // end, since the screen is gone.
          world.drawSkip = false;
          close();
          return;
        }
        this.game.resetKeys();
        break;
      // In page mode, a confirm key enters cursor mode. In cursor mode it closes only when an item
      // is pending, and does nothing otherwise.
      case -6:
      case -5:
      case 53:
        if (super.subMenu == 0)
        {
          super.subMenu = 1;
        }
        else if (this.selectedItem != -1)
        {
          // Clears the pending item in `world` so the next map screen opens with `selectedItem`
          // -1.
          world.lastItem = -1;
          super.subMenu = 0;
          close();
          return;
        }
        this.game.resetKeys();
        break;
      // Direction keys: in page mode left/right switch pages, down enters cursor mode and up is
      // ignored; in cursor mode each key maps to one `links` column.
      case -4:
      case -3:
      case -2:
      case -1:
      case 50:
      case 52:
      case 54:
      case 56:
        if (super.subMenu == 0)
        {
          // Only left and right change the page; `switchPage` receives the raw key and a count of
          // 3.
          if (key == -4 || key == -3 || key == 52 || key == 54) switchPage(key, 3);
          if (key == -2 || key == 56) super.subMenu = 1;
        }
        else
        {
          if (key == -2 || key == 56) this.moveCursor(0);
          if (key == -1 || key == 50) this.moveCursor(2);
          if (key == -4 || key == 54) this.moveCursor(1);
          if (key == -3 || key == 52) this.moveCursor(3);
        }
        this.game.resetKeys();
        break;
      default:
        break;
    }

    // Page 4 is set after every handled input, so it replaces any page `switchPage` chose just
    // above before the next `paint`.
    super.page = 4;
    world.dirtyMask |= 1;
  }
}
