/*
 * Shows the player's active quests (state 1 or 2 in world.questRows) as a title list above a
 * scrolling description panel or, when world.pendingQuest is set, one offered quest for
 * acceptance. The constructor picks the mode, gathers titles from the quest texts and calls
 * buildLines, which wraps a description into lines. paint draws both panels from layout parts 2 to
 * 5 of frame nextState and clears world.dirtyMask. handleInput turns keys or packed touch
 * positions into key codes, moves the cursor, scrolls or switches detailMode, and sets a dirty bit
 * to ask for a repaint. Accepting a quest marks it active, closes the screen and queues a new
 * Scene.
 */
package app.battle;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TaskScreen extends BaseScreen
{
	/**
	 * Titles of the active quests, each the first line of that quest's text; stays null when no
	 * quest is active and in acceptance mode.
	 */
	private String items[];
	/**
	 * itemCodes[k] is the questRows index behind items[k], so the quest under the cursor can be
	 * handed to buildLines.
	 */
	private byte[] itemCodes;
	// layout frame (the panel id), list cursor, number of active quests and the last of them,
	// the quest shown for acceptance (-1: the list of active quests), 0 list / 1 detail focus
	private int nextState = BaseScreen.mode;
	private byte cursor;
	private short questCount;
	private short lastQuest;
	private byte selectedQuest;
	private byte detailMode;
	private byte detailCursor;
	// detail text of the selected quest: its lines as written, wrapped lines, first shown line,
	// rows that fit in the detail box and the wrap width
	private String[] rawLines;
	private String[] lines;
	private byte scrollOffset;
	private short visibleRows;
	private short panelWidth;
	
	public TaskScreen (GameWorld game)
	{
		super(game);
		this.game = game.game;
		// Rows that fit between layout parts 4 and 5 after 8 pixels of padding: a 100-pixel span
		// with lineHeight 14 gives 92 / 14 = 6 rows.
		visibleRows = (short) ((regionSpan(
				nextState, 4, nextState, 5, true) - 8) / this.game.lineHeight);
		short[] coord = this.game.layoutRect(null, this.game.uiSprite, Painter.screenWidth / 2, Painter.screenHeight / 2,
				nextState, 2);
		// Wrap width is the screen minus the panel's left margin on both sides and 10 more pixels,
		// e.g. 176 - 16 - 10 = 150 for a screen of 176 and left x of 8.
		panelWidth = (short) (Painter.screenWidth - (coord[0] << 1) - 10);
		
		// Uses the same state test as the list below, so questCount matches the number of list
		// entries that moveCursor wraps over.
		for (int i = 0; i < world.questRows.length; i++)
		{
			if (world.questRows[i][0] == 1 || world.questRows[i][0] == 2)
			{
				questCount++;
			}
		}
		
		// A pending offer (pendingQuest other than -1) selects acceptance mode; otherwise the list
		// of active quests is built.
		if ((selectedQuest = world.pendingQuest) == -1)
		{
			int j = 0;
			
			for (int i = 0; i < world.questRows.length; i++)
			{
				if (world.questRows[i][0] == 1 || world.questRows[i][0] == 2)
				{
					lastQuest = (short) i;
					j++;
				}
			}
			// Two passes: the first sizes the arrays, the second fills them; lastQuest ends as the
			// highest active index.
			if (j != 0)
			{
				items = new String[j];
				itemCodes = new byte[j];
				j = 0;
				for (int i = 0; i < world.questRows.length; i++)
				{
					if (world.questRows[i][0] == 1 || world.questRows[i][0] == 2)
					{
						// Quest i's text sits at texts[18 + i]; its first line is the title and
						// the rest is the description that buildLines wraps.
						String[] d = Painter.split(this.game.texts[18 + i], '\n');
						items[j] = d[0];
						itemCodes[j] = (byte) i;
						j++;
					}
				}
				// Preloads the description of the first entry to match cursor 0.
				buildLines(itemCodes[cursor], panelWidth);
			} else {
				items = null;
				itemCodes = null;
			}
		} else {
			// Acceptance mode recomputes the same layout values and wraps the offered quest's
			// text.
			visibleRows = (short) ((regionSpan(
					nextState, 4, nextState, 5, true) - 8) / this.game.lineHeight);
			coord = this.game.layoutRect(null, this.game.uiSprite, Painter.screenWidth / 2, Painter.screenHeight / 2,
					nextState, 2);
			panelWidth = (short) (Painter.screenWidth - (coord[0] << 1) - 10);
			buildLines(selectedQuest, panelWidth);
		}
	}
	
	final void paint(Graphics g)
	{
		drawFrame(g, nextState, 0);
		int i = -1, j = -1;
		// The upper panel runs from part 2's corner down to part 3's y and the lower detail panel
		// from part 4 down to part 5's y; both are centred by mirroring the left margin.
		short coord[] = game.layoutRect(null, game.uiSprite, Painter.screenWidth / 2, Painter.screenHeight / 2, nextState, 2);
		short x = coord[0], y = coord[1];
		coord = game.layoutRect(null, game.uiSprite, Painter.screenWidth / 2, Painter.screenHeight / 2, nextState, 3);
		short w = coord[1];
		game.drawPanel(g, x, y, Painter.screenWidth - (x << 1), w - y, 0xFFE9BD, 0x10, 0x10, 1, 5, 3);
		short p[] = game.layoutRect(null, game.uiSprite, Painter.screenWidth / 2, Painter.screenHeight / 2, nextState, 4);
		coord = game.layoutRect(null, game.uiSprite, Painter.screenWidth / 2, Painter.screenHeight / 2, nextState, 5);
		short ex = coord[0], ey = coord[1];
		game.drawPanel(g, p[0], p[1], Painter.screenWidth - (p[0] << 1), ey - p[1], 0xFFE9BD, 0x10, 0x10, 1, 5, 3);
		if (selectedQuest == -1)
		{
			if (items != null)
			{
				int k;
				for (k = 0; k < items.length; k++)
				{
					game.drawSprite(g, game.uiSprite, x + 5 + 6, y + 4 + k * game.lineHeight + 9, 12, 4, null);
					Painter.drawText(items[k], x + 5 + 15, y + 4 + k * game.lineHeight, g,
						5912108, 13669736, 20);
					// Records the cursor position for the selected row; i and j stay -1 with an
					// empty list, which keeps the cursor from being drawn.
					if (k == cursor)
					{
						i = Painter.screenWidth / 2 - 20;
						j = y + k * game.lineHeight + 10 + 2;
					}
				}
			} else {
				// With no active quest a placeholder is centred in the upper panel.
				Painter.drawText("无任务", Painter.screenWidth / 2 - game.font.stringWidth("无任务") / 2, y + 4 + (w - y) / 2 - game.font.getHeight() / 2, g,
					5912108, 13669736, 20);
			}
			byte lh = game.lineHeight;
			short vr = visibleRows;
			int k;
			x = p[0]; y = (short) (p[1] + 4);
			String line;
			if (lines != null)
			{
				// Draws at most visibleRows wrapped lines from scrollOffset on, stopping early at
				// the end of lines.
				for (k = 0; k < vr && (k + scrollOffset) < lines.length; k++)
				{
					line = lines[k + scrollOffset];
					Painter.drawText(line, x + 5, y, g, 5912108, 13669736, Graphics.TOP | Graphics.LEFT);
					y += lh;
				}
			}
			if (detailMode == 1)
			{
				if (i != -1 && j != -1)
				{
					// k alternates 0 and 1 every four ticks of counters[0], so the cursor bobs by
					// one pixel.
					k = world.counters[0] / 4 % 2;
					game.drawSprite(g, game.cursorSprite, i + k, j + k, 5, 2, null);
				}
				// The left/right arrows only appear when there is more than one quest to switch
				// between.
				if (items != null && items.length > 1)
				{
					game.drawSprite(g, game.arrowSprite, Painter.screenWidth / 2 - 10, w - 10, 4, 2, null);
					game.drawSprite(g, game.arrowSprite, Painter.screenWidth / 2 + 4, w - 10, 4, 3, null);
				}
				
				// k cycles 1, 2, 3 every two ticks to slide the scroll arrows; up shows while
				// scrollOffset is above 0, down while lines remain below the last shown row.
				k = world.counters[0] / 2 % 3 + 1;
				if (scrollOffset > 0)
				{
					game.drawSprite(g, game.arrowSprite, ex - 24 - k, ey - 7, 4, 0, null);
				}
				if (lines != null && scrollOffset + vr < lines.length)
				{
					game.drawSprite(g, game.arrowSprite, ex - 28 + k, ey - 7, 4, 1, null);
				}
			}
			coord = game.layoutRect(null, game.uiSprite, Painter.screenWidth / 2, Painter.screenHeight / 2, nextState, 1);
			// The last argument picks the soft-key set: 2 for the quest list, 1 for acceptance.
			drawSoftKeys(g, Painter.screenWidth - coord[0], coord[1], 2);
		} else {
			// Acceptance mode draws the offered quest's title in the upper panel; its scroll
			// arrows show whatever detailMode is.
			String title = Painter.split(game.texts[18 + selectedQuest], '\n')[0];
			Painter.drawText(title, x + 5, y + 4, g, 5912108, 13669736, Graphics.TOP | Graphics.LEFT);
			byte lh = game.lineHeight;
			short vr = visibleRows;
			int k = 0;
			String line;
			x = p[0]; y = (short) (p[1] + 4);
			if (lines != null)
			{
				for (k = 0; k < vr && (k + scrollOffset) < lines.length; k++)
				{
					line = lines[k + scrollOffset];
					Painter.drawText(line, x + 5, y, g, 5912108, 13669736, Graphics.TOP | Graphics.LEFT);
					y += lh;
				}
			}
			
			k = world.counters[0] / 2 % 3 + 1;
			if (scrollOffset > 0)
			{
				game.drawSprite(g, game.arrowSprite, ex - 24 - k, ey - 7, 4, 0, null);
			}
			if (lines != null && scrollOffset + vr < lines.length)
			{
				game.drawSprite(g, game.arrowSprite, ex - 28 + k, ey - 7, 4, 1, null);
			}
			coord = game.layoutRect(null, game.uiSprite, Painter.screenWidth / 2, Painter.screenHeight / 2, nextState, 1);
			drawSoftKeys(g, Painter.screenWidth - coord[0], coord[1], 1);
		}
		// Clears the repaint request that handleInput raises.
		world.dirtyMask = 0;
	}
	
	final void handleInput (int keyState, int scanPosition)
	{
		game.clearButtons();
		if (scanPosition != 0)
		{
			// Touch positions arrive packed, x in the high 16 bits and y in the low 16; each hit
			// button yields the key code given as its last argument.
			int x = scanPosition >> 16, y = scanPosition & 0xFFFF;
			
			game.clearButtons();
			game.addButton(0, 3, 250, 20, 20, -6);
			game.addButton(1, 157, 250, 20, 20, -7);
			
			game.hitButton(x, y);
			if (detailMode == 0)
			{
				// In focus 0 a large panel area acts as the -6 select key.
				game.addButton(2, 2, 70, 176, 185, -6);
				keyState = game.hitButton(x, y);
				showDetail(x, y);
			} else {
				game.layoutRect(null, game.uiSprite, Painter.screenWidth / 2, Painter.screenHeight / 2, nextState, 2);
				short[] coord = game.layoutRect(null, game.uiSprite, Painter.screenWidth / 2, Painter.screenHeight / 2, nextState, 3);
				// In focus 1 the arrow sprites become touch buttons for 50/56 (change quest) and
				// 52/54 (scroll), placed with the same animation offset k that paint uses.
				game.addButton(2, Painter.screenWidth / 2 - 10, coord[1] - 12, 8, 10, 50);
				game.addButton(3, Painter.screenWidth / 2 + 4, coord[1] - 12, 8, 10, 56);
				coord = game.layoutRect(null, game.uiSprite, Painter.screenWidth / 2, Painter.screenHeight / 2, nextState, 5);
				int k = world.counters[0] / 2 % 3 + 1;
				game.addButton(4, coord[0] - 38 + k, coord[1] - 14, 8, 10, 52);
				game.addButton(5, coord[0] - 26 - k, coord[1] - 14, 8, 10, 54);
				keyState = game.hitButton(x, y);
			}
		}
		switch(keyState)
		{
			// From focus 0 only down (-2 or 56) enters focus 1 at the first quest; in focus 1 of
			// the list these keys move the cursor over questCount entries, reset the scroll and
			// rewrap the new quest.
			case -1: case -2: case 50: case 56:
				if (detailMode == 0)
				{
					if (keyState == -2 || keyState == 56)
					{
						cursor = 0;
						if (items != null) buildLines(itemCodes[cursor], panelWidth);
						detailMode = 1;
					}
				} else {
					if (selectedQuest == -1)
					{
						scrollOffset = 0;
						if (items != null)
						{
							cursor = (byte) Painter.moveCursor(cursor, questCount, keyState, 2);
							buildLines(itemCodes[cursor], panelWidth);
						}
					}
				}
				game.endMenu();
			break;
			// Focus 0 scrolls through scrollBy with step 4; focus 1 bounds scrollOffset by
			// scrollCursor with a range of lines.length - visibleRows + 1 and a page of
			// visibleRows.
			case -3: case -4: case 52: case 54:
				if (detailMode == 0)
				{
					if (keyState == -4 || keyState == -3 || keyState == 52 || keyState == 54)
					{
						scrollBy(keyState, 4);
					}
				} else {
					if (lines != null)
					{
						scrollOffset = (byte) Painter.scrollCursor(scrollOffset, lines.length - visibleRows + 1, keyState, 1, visibleRows);
					}
				}
				game.endMenu();
			break;
			// Focus 0 moves to focus 1; in acceptance mode the next press accepts, setting the
			// quest to state 1, clearing the offer, closing and queuing a Scene with lastItem set,
			// and the early return skips the repaint request.
			case -5: case 53: case -6:
				if (detailMode == 0)
				{
					cursor = 0;
					if (items != null) buildLines(itemCodes[cursor], panelWidth);
					detailMode = 1;
				} else {
					if (selectedQuest != -1)
					{
						// accept the quest and start its scene
						world.questRows[selectedQuest][0] = 1;
						world.pendingQuest = -1;
						close();
						world.lastItem = selectedQuest;
						world.scenes.addElement(new Scene(world));
						return;
					}
				}
				game.endMenu();
			break;
			// In the list, back first drops focus 1 to 0 and resets the scroll, and from focus 0
			// closes the screen; in acceptance mode it does nothing here.
			case -7:
				if (detailMode == 1)
				{
					if (selectedQuest == -1)
					{
						detailMode = 0;
						scrollOffset = 0;
						detailCursor = 0;
						cursor = 0;
					}
				} else {
					if (selectedQuest == -1)
					{
						world.drawSkip = false;
						scrollOffset = 0;
						world.pendingQuest = -1;
						close();
						return;
					}
				}
				game.endMenu();
			break;
			default:
			break;
		}
		// Paths that do not return end by switching the layout frame to 3 and setting bit 0 of
		// dirtyMask for a repaint.
		nextState = 3;
		world.dirtyMask |= 1;
	}
	
	/** Distance between layout parts p1 of frame f1 and p2 of frame f2: vertical, else horizontal. */
	private int regionSpan(int f1, int p1, int f2, int p2, boolean vertical)
	{
		short[] a = game.layoutRect(null, game.uiSprite, Painter.screenWidth / 2, Painter.screenHeight / 2, f1, p1);
		short[] b = game.layoutRect(null, game.uiSprite, Painter.screenWidth / 2, Painter.screenHeight / 2, f2, p2);
		return vertical ? b[1] - a[1] : b[0] - a[0];
	}
	
	private void buildLines(int selectedQuest, int panelWidth)
	{
		Vector vector = new Vector();
		String[] c;
		rawLines = Painter.split(game.texts[selectedQuest + 18], '\n');
		
		for (int k = 1; k < rawLines.length; k++)
		{
			// the second line carries the quest progress
			if (k == 2 && world.questRows[selectedQuest][1] != 0)
			{
				// Type 1 caps the skill level of questRows[q][2] + player.baseX at the goal
				// questRows[q][3] (level 7, goal 5 gives 5/5), type 3 shows getSkillLevel
				// uncapped, other types show the counter questRows[q][4].
				if (world.questRows[selectedQuest][1] == 1)
					rawLines[k] += "   " + Math.min(world.getSkillLevel(world.questRows[selectedQuest][2] + world.player.baseX, false, false), world.questRows[selectedQuest][3]) + "/" + world.questRows[selectedQuest][3];
				else if (world.questRows[selectedQuest][1] == 3)
					rawLines[k] += "   " + world.getSkillLevel(world.questRows[selectedQuest][2], true, true) + "/" + world.questRows[selectedQuest][3];
				else
					rawLines[k] += "   " + world.questRows[selectedQuest][4] + "/" + world.questRows[selectedQuest][3];
			}
			c = game.wrapText(rawLines[k], panelWidth, false, 0, true);
			for (int i = 0; i < c.length; i++)
			{
				vector.addElement(c[i]);
			}
		}
		// Copies the Vector into an exactly sized array, so a text with only a title leaves lines
		// empty rather than null.
		lines = new String[vector.size()];
		for (int i = 0; i < vector.size(); i++)
		{
			lines[i] = (String) vector.elementAt(i);
		}
		vector.removeAllElements();
	}
}
