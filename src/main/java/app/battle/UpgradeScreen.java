/*
 * Draws a stat-point allocation screen for the player and turns keys or pointer taps into changes
 * to the player's stats. paint places every panel, icon and number at numbered slots that
 * layoutRect returns for the current layer. Many of the shown values are computed inline from the
 * player's stat, skill, modifier and equipment arrays. In view 1 it also draws the selected stat's
 * description, wrapped and auto-scrolling. handleInput switches between the two views, moves the
 * selection among four cells and, in view 1, spends bonus points. super.selected indexes both
 * textLines and slots 15 to 18, and the scroll state is reset whenever the view or the selection
 * changes.
 */
package app.battle;

import javax.microedition.lcdui.Graphics;

public final class UpgradeScreen extends BaseScreen
{
    /**
     * Pixels the description is shifted upward; paint advances it and sends it back to 0 once it
     * passes the last two lines.
     */
    private short scrollOffset;
    /**
     * Frame counter for the auto-scroll cycle; it runs from 1 to twice the line height and then
     * restarts.
     */
    private short scrollTimer;
    /**
     * One description per stat, taken from texts[17] split at newlines and indexed by
     * super.selected, so it needs an entry for each of the cells 0 to 3.
     */
    private String[] textLines;
    /**
     * The selected description wrapped to the box width; it is rebuilt on every paint in view 1
     * and starts as a single empty line.
     */
    private String[] wrappedLines;
    // the world that opened this screen (read as Game.player, Game.dirtyMask ...), the layout
    // frame (its panel id) and the view: 0 the stat overview, 1 the detail of the selected stat
    private GameWorld Game;
    /**
     * Layer id passed to drawLayer and to every layoutRect call; it is taken from BaseScreen.mode
     * at construction, and handleInput sets it to 0 after any input.
     */
    private int layer = BaseScreen.mode;
    private byte viewMode;

    public UpgradeScreen(GameWorld world)
    {
        super(world);
        this.Game = world;
        this.scrollOffset = 0;
        this.scrollTimer = 0;
        this.wrappedLines = new String[] { "" };
        // Sets the inherited game reference used by all drawing and layout calls; the next line
        // already reads texts through it.
        this.game = world.game;
        this.textLines = Painter.split(this.game.texts[17], '\n');
    }

    final void paint(Graphics g)
    {
        // The background layer is drawn first so the panels below paint over it.
        this.drawLayer(g, this.layer, 0);
        // Slots 2 and 3 give the top-left and bottom of the upper panel; its width keeps the same
        // left margin on the right, e.g. x 10 on a 176-pixel screen gives a width of 156.
        final short[] p = super.game.layoutRect(null, super.game.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, this.layer, 2);
        int y1 = p[0];
        final short y2 = p[1];
        final short[] p2 = super.game.layoutRect(null, super.game.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, this.layer, 3);
        super.game.drawPanel(g, y1, y2, Painter.screenWidth - (y1 << 1), p2[1] - y2, 16771517, 16, 16, 1, 5, 3);
        final short[] p3 = super.game.layoutRect(null, super.game.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, this.layer, 4);
        short x2 = p3[0];
        final short y3 = p3[1];
        final short[] p4 = super.game.layoutRect(null, super.game.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, this.layer, 5);
        super.game.drawPanel(g, x2, y3, Painter.screenWidth - (x2 << 1), p4[1] - y3, 16771517, 16, 16, 1, 5, 3);
        final short[] p5 = super.game.layoutRect(null, super.game.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, this.layer, 6);
        super.game.drawSprite(g, super.game.spriteSheet, p5[0] + 5, p5[1], 16, 0, null);
        this.drawText(g, p5[0] + 37, p5[1] + 2, new StringBuffer().append(Game.player.state[5]).toString());
        final short[] p6 = super.game.layoutRect(null, super.game.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, this.layer, 9);
        super.game.drawSprite(g, super.game.spriteSheet, p6[0] + 5, p6[1], 16, 1, null);
        // Shows experience as a whole percentage with integer division, e.g. 37 of 120 gives
        // 3700/120 = 30%.
        this.drawText(g, p6[0] + 37, p6[1] + 2, new StringBuffer().append(Game.player.expHistory[0] * 100 / Game.player.expHistory[1]).append("%").toString());
        final short[] p7 = super.game.layoutRect(null, super.game.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, this.layer, 7);
        super.game.drawSprite(g, super.game.spriteSheet, p7[0] + 5, p7[1], 16, 2, null);
        // Scales the current value to a 40-pixel bar, e.g. 30 of 120 gives 10 px. The clip holds
        // left, top, right, bottom, so frame 0 is cut off hw pixels after the bar start on top of
        // the full track drawn from frame 3.
        final int hw = 40 * Game.player.vitals[0] / Game.player.vitals[1];
        final short[] clip = { p7[0], p7[1], (short) (hw + p7[0] + 18), (short)(p7[1] + 3 + 3 )};
        super.game.drawSprite(g, super.game.spriteSheet, p7[0] + 18, p7[1] + 3, 1, 3, null);
        super.game.drawSprite(g, super.game.spriteSheet, p7[0] + 18, p7[1] + 3, 1, 0, clip);
        // Current values above the maximum are clamped before the number is written, so the text
        // never reads more than max/max.
        if (Game.player.vitals[0] > Game.player.vitals[1]) {
            Game.player.vitals[0] = Game.player.vitals[1];
        }
        this.drawText(g, p7[0] + 60, p7[1] + 2, new StringBuffer().append(Game.player.vitals[0]).append("/").append(Game.player.vitals[1]).toString());
        final short[] p8 = super.game.layoutRect(null, super.game.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, this.layer, 8);
        super.game.drawSprite(g, super.game.spriteSheet, p8[0] + 5, p8[1], 16, 3, null);
        // Same bar layout as above, for stats[4] against stats[6], filled with frame 1.
        final int hw2 = 40 * Game.player.stats[4] / Game.player.stats[6];
        final short[] clip2 = { p8[0], p8[1], (short) (hw2 + p8[0] + 18), (short) (p8[1] + 3 + 3) };
        super.game.drawSprite(g, super.game.spriteSheet, p8[0] + 18, p8[1] + 3, 1, 3, null);
        super.game.drawSprite(g, super.game.spriteSheet, p8[0] + 18, p8[1] + 3, 1, 1, clip2);
        if (Game.player.stats[4] > Game.player.stats[6]) {
            Game.player.stats[4] = Game.player.stats[6];
        }
        this.drawText(g, p8[0] + 60, p8[1] + 2, new StringBuffer().append(Game.player.stats[4]).append("/").append(Game.player.stats[6]).toString());
        // Frame 12 is drawn as the backing for slots 19 to 30; icons for several of these slots
        // are drawn over it below.
        for (int i = 0; i < 12; ++i) {
            final short[] p9 = super.game.layoutRect(null, super.game.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, this.layer, i + 19);
            super.game.drawSprite(g, super.game.spriteSheet, p9[0], p9[1], 16, 12, null);
        }
        final short[] p10 = super.game.layoutRect(null, super.game.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, this.layer, 10);
        super.game.drawSprite(g, super.game.spriteSheet, p10[0], p10[1], 16, 4, null);
        this.drawText(g, p10[0] + 25, p10[1] + 2, new StringBuffer().append(Game.player.stats[7]).toString());
        final short[] p11 = super.game.layoutRect(null, super.game.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, this.layer, 11);
        super.game.drawSprite(g, super.game.spriteSheet, p11[0], p11[1], 16, 5, null);
        this.drawText(g, p11[0] + 25, p11[1] + 2, new StringBuffer().append(Game.player.stats[8]).toString());
        final short[] p12 = super.game.layoutRect(null, super.game.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, this.layer, 12);
        super.game.drawSprite(g, super.game.spriteSheet, p12[0], p12[1], 16, 6, null);
        this.drawText(g, p12[0] + 25, p12[1] + 2, new StringBuffer().append(Game.player.stats[9]).toString());
        final short[] p13 = super.game.layoutRect(null, super.game.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, this.layer, 13);
        super.game.drawSprite(g, super.game.spriteSheet, p13[0], p13[1], 16, 7, null);
        this.drawText(g, p13[0] + 25, p13[1] + 2, new StringBuffer().append(Game.player.stats[24]).toString());
        final short[] p14 = super.game.layoutRect(null, super.game.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, this.layer, 19);
        super.game.drawSprite(g, super.game.spriteSheet, p14[0], p14[1], 16, 8, null);
        // Shows stats[21] plus twice stats[7], e.g. 10 + 2*6 = 22.
        this.drawText(g, p14[0] + 25, p14[1] + 2, new StringBuffer().append(Game.player.stats[21] + (Game.player.stats[7] << 1)).toString());
        final short[] p15 = super.game.layoutRect(null, super.game.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, this.layer, 20);
        super.game.drawSprite(g, super.game.spriteSheet, p15[0], p15[1], 16, 9, null);
        // The sum of three stats is raised by 5% per level of skills[24], e.g. a sum of 40 at
        // level 2 gives 40*110/100 = 44.
        this.drawText(g, p15[0] + 25, p15[1] + 2, new StringBuffer().append((Game.player.stats[12] + Game.player.stats[8] + Game.player.stats[9]) * (100 + Game.player.skills[24][1] * 5) / 100).toString());
        final short[] p16 = super.game.layoutRect(null, super.game.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, this.layer, 23);
        super.game.drawSprite(g, super.game.spriteSheet, p16[0], p16[1], 16, 10, null);
        int gridBonus = 0;
        // The bonus applies only when equipment[0][4] is a positive multiple of 3, giving 5 per
        // third, e.g. 6 gives 10.
        if (Game.player.equipment[0][4] % 3 == 0 && Game.player.equipment[0][4] > 0) {
            gridBonus = Game.player.equipment[0][4] / 3;
            gridBonus *= 5;
        }
        // Adds the base chance, stats[8]/28, stats[24]/14, a modifier, the equipment bonus and a
        // skill level; skills[18] adds 5 per level only while bonus2 is positive.
        this.drawText(g, p16[0] + 25, p16[1] + 2, new StringBuffer(String.valueOf(Game.player.critChance + Game.player.stats[8] / 28 + Game.player.stats[24] / 14 + Game.player.modifiers[0] + gridBonus + Game.player.skills[16][1] + ((Game.player.bonus2 > 0) ? (Game.player.skills[18][1] * 5) : 0))).append("%").toString());
        final short[] p17 = super.game.layoutRect(null, super.game.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, this.layer, 24);
        super.game.drawSprite(g, super.game.spriteSheet, p17[0], p17[1], 16, 16, null);
        // A fixed base of 85 plus the levels of skills[25] and skills[26].
        this.drawText(g, p17[0] + 25, p17[1] + 2, new StringBuffer().append(85 + Game.player.skills[25][1] + Game.player.skills[26][1]).append("%").toString());
        final short[] p18 = super.game.layoutRect(null, super.game.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, this.layer, 25);
        super.game.drawSprite(g, super.game.spriteSheet, p18[0], p18[1], 16, 11, null);
        this.drawText(g, p18[0] + 25, p18[1] + 2, new StringBuffer().append(Game.player.modifiers[1] + Game.player.stats[8] / 28 + Game.player.skills[5][1]).append("%").toString());
        final short[] p19 = super.game.layoutRect(null, super.game.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, this.layer, 27);
        super.game.drawSprite(g, super.game.spriteSheet, p19[0], p19[1], 16, 15, null);
        this.drawText(g, p19[0] + 25, p19[1] + 2, new StringBuffer().append(Game.player.modifiers[4] + 5 * Game.player.skills[7][1]).append("%").toString());
        final short[] p20 = super.game.layoutRect(null, super.game.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, this.layer, 28);
        super.game.drawSprite(g, super.game.spriteSheet, p20[0], p20[1], 16, 17, null);
        this.drawText(g, p20[0] + 25, p20[1] + 2, new StringBuffer().append(Game.player.modifiers[2]).append("%").toString());
        final short[] p21 = super.game.layoutRect(null, super.game.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, this.layer, 29);
        super.game.drawSprite(g, super.game.spriteSheet, p21[0], p21[1], 16, 18, null);
        int gridBonusAlt = 0;
        // This bonus needs a remainder of 2 instead, e.g. 5 gives (5/3 + 1) * 5 = 10 and 2 gives
        // 5. A value of the form 3k+1 feeds neither figure.
        if (Game.player.equipment[0][4] % 3 == 2 && Game.player.equipment[0][4] > 0) {
            gridBonusAlt = Game.player.equipment[0][4] / 3;
            ++gridBonusAlt;
            gridBonusAlt *= 5;
        }
        this.drawText(g, p21[0] + 25, p21[1] + 2, new StringBuffer().append(Game.player.modifiers[3] + Game.player.skills[26][1] + gridBonusAlt).append("%").toString());
        final short[] p22 = super.game.layoutRect(null, super.game.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, this.layer, 14);
        super.game.drawSprite(g, super.game.spriteSheet, p22[0], p22[1], 16, 19, null);
        // Two frames are stacked on slot 14, followed by the count of unspent bonus points.
        super.game.drawSprite(g, super.game.spriteSheet, p22[0], p22[1], 16, 20, null);
        this.drawText(g, p22[0] + 25, p22[1] + 2, new StringBuffer().append(Game.player.bonus).toString());
        // Slots 15 to 18 are the four cells that bonus points can raise; they use frame 13 while
        // points remain and frame 14 otherwise.
        for (int j = 0; j < 4; ++j) {
            final short[] p23 = super.game.layoutRect(null, super.game.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, this.layer, j + 15);
            if (Game.player.bonus > 0) {
                super.game.drawSprite(g, super.game.spriteSheet, p23[0], p23[1], 16, 13, null);
            }
            else {
                super.game.drawSprite(g, super.game.spriteSheet, p23[0], p23[1], 16, 14, null);
            }
        }
        // The cursor is drawn only in view 1 and only when the slot exists. Its offset of 1 to 3
        // pixels cycles every two ticks of counters[0], e.g. a counter of 7 gives 3 % 3 + 1 = 1.
        final short[] p24 = super.game.layoutRect(null, super.game.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, this.layer, super.selected + 15);
        final short x3 = p24[0];
        final short y4 = p24[1];
        if (x3 != -1 && y4 != -1 && this.viewMode == 1) {
            final int i2 = Game.counters[0] / 2 % 3 + 1;
            super.game.drawSprite(g, super.game.spriteSheet, x3 + i2, y4 + i2, 5, 2, null);
        }
        final short[] p25 = super.game.layoutRect(null, super.game.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, this.layer, 31);
        // Slot 31 gives the left and top of the description box, and slot 32 gives its right and
        // bottom.
        y1 = p25[0];
        final short y5 = p25[1];
        final short[] p26 = super.game.layoutRect(null, super.game.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, this.layer, 32);
        super.game.drawPanel(g, y1, y5, Painter.screenWidth - (y1 << 1), p26[1] - y5, 16771517, 16, 16, 1, 6, -1);
        // Clips to the box inset by 2 px on each side and 4 px at top and bottom, so scrolled text
        // is cut at the box edge.
        g.setClip(y1 + 2, y5 + 4, p26[0] - y1 - 4, p26[1] - y5 - 8);
        if (this.viewMode == 1) {
            // Wraps to the box width less 10 px, matching the 6 px left indent used when drawing.
            this.wrappedLines = super.game.wrapText(this.textLines[super.selected], p26[0] - y1 - 10, false, 0, true);
            final int boxHeight = p26[1] - y5;
            // Starts the text so that two lines sit centred in the box, e.g. a height of 40 with a
            // line height of 12 gives (40-24)/2 + 2 = 10.
            int textY = (p26[1] - y5 - (super.game.lineHeight << 1)) / 2 + 2;
            int line = 0;
            // Each wrapped line is drawn one line height below the previous one, all moved up by
            // scrollOffset.
            while (line < boxHeight) {
                if (line >= this.wrappedLines.length) {
                    break;
                }
                Painter.drawText(this.wrappedLines[line], Painter.screenWidth / 2 - (p26[0] - y1) / 2 + 5 + 1, y5 + textY - this.scrollOffset, g, 5912108, 13669736, Graphics.TOP | Graphics.LEFT);
                textY += super.game.lineHeight;
                ++line;
            }
            // auto-scroll long descriptions: pause one line height, then scroll one line height
            if (this.wrappedLines.length > 2 && super.lock == 0) {
                ++this.scrollTimer;
                if (this.scrollTimer > super.game.lineHeight) {
                    if (this.scrollTimer <= super.game.lineHeight << 1) {
                        ++this.scrollOffset;
                    }
                    else {
                        this.scrollTimer = 0;
                    }
                }
                // Returns to the top once the last two lines have scrolled into view, e.g. with 4
                // lines of 12 px this happens after an offset of 24.
                if (this.scrollOffset > (this.wrappedLines.length - 2) * super.game.lineHeight) {
                    this.scrollTimer = 0;
                    this.scrollOffset = 0;
                }
            }
        }
        final short[] p27 = super.game.layoutRect(null, super.game.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, this.layer, 1);
        this.drawSoftKeys(g, Painter.screenWidth - p27[0], p27[1], 3);
        // Clears the dirty bits after a full repaint; handleInput sets bit 0 again.
        Game.dirtyMask = 0;
    }

    /**
     * Every number on this screen goes through drawDigits with the same fixed style arguments.
     */
    private void drawText(final Graphics g, final int x, final int y, final String s) {
        super.game.drawDigits(g, x, y, s, false, null, 6, 5);
    }

    /**
     * key is a device key code, and pointer is nonzero only for a tap. Taps are ignored once
     * player.ended is set, but the key is still handled.
     */
    final void handleInput(int key, final int pointer) {
        if (!Game.player.ended) {
            super.game.clearButtons();
            if (pointer != 0) {
                // pointer packs x in the high 16 bits and y in the low 16 bits
                final int px = pointer >> 16;
                final int py = pointer & 0xFFFF;
                super.game.clearButtons();
                // Two corner buttons, each 20 px square, map taps to -6 (confirm) and -7 (back).
                super.game.addButton(0, 3, 250, 20, 20, -6);
                super.game.addButton(1, 157, 250, 20, 20, -7);
                key = super.game.hitButton(px, py);
                if (this.viewMode == 0) {
                    // In the overview, a large area button also maps to -6 and the tap moves the
                    // selection through selectCell, so tapping the grid opens the detail view.
                    super.game.addButton(2, 2, 70, 176, 185, -6);
                    key = super.game.hitButton(px, py);
                    super.selectCell(px, py);
                }
                else {
                    final short[] p5 = super.game.layoutRect(null, super.game.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, this.layer, 15);
                    final int cell;
                    // Maps the tap to one of four cells in a row starting at slot 15, raised by 5
                    // px. Tapping the cell that is already selected becomes key 53, so the first
                    // tap selects and the second spends a point.
                    if ((cell = Painter.pickIndex(px, py, 4, 1, p5[0], p5[1] - 5, 10, 14, 0, 0)) != -1) {
                        if (cell == super.selected) {
                            key = 53;
                        }
                        super.selected = (short)cell;
                    }
                }
            }
        }
        switch (key) {
            case -7: {
                // In the detail view, back returns to the overview with the selection reset to
                // cell 0. In the overview it closes the screen and clears drawSkip, returning
                // early so layer and dirtyMask stay untouched.
                if (this.viewMode == 1) {
                    this.scrollOffset = 0;
                    this.scrollTimer = 0;
                    this.viewMode = 0;
                    super.selected = 0;
                    super.game.refresh();
                    break;
                }
                this.scrollOffset = 0;
                this.scrollTimer = 0;
                Game.drawSkip = false;
                this.close();
                return;
            }
            case -6:
            case -5:
            case 53: {
                // Confirm opens the detail view from the overview. In the detail view it spends
                // one bonus point on the selected cell, and only while points remain.
                if (this.viewMode == 0) {
                    this.scrollOffset = 0;
                    this.scrollTimer = 0;
                    this.viewMode = 1;
                }
                else if (Game.player.bonus > 0) {
                    switch (super.selected) {
                        default: {
                            break;
                        }
                        case 0: {
                            Game.player.stats[7]++;
                            Game.player.bonus--;
                            break;
                        }
                        case 1: {
                            Game.player.stats[8]++;
                            Game.player.bonus--;
                            break;
                        }
                        // Raising this stat also adds 5 to vitals[1], the maximum shown in the
                        // first bar.
                        case 2: {
                            Game.player.stats[9]++;
                            Game.player.bonus--;
                            Game.player.vitals[1] += 5;
                            break;
                        }
                        // Raising this stat also adds 5 to stats[6], the maximum shown in the
                        // second bar.
                        case 3: {
                            Game.player.stats[24]++;
                            Game.player.bonus--;
                            Game.player.stats[6] += 5;
                            break;
                        }
                    }
                }
                super.game.refresh();
                break;
            }
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56: {
                // In the overview, -3, -4, 52 and 54 move the selection, -2 and 56 open the detail
                // view, and -1 and 50 only refresh.
                if (this.viewMode == 0) {
                    if (key == -4 || key == -3 || key == 52 || key == 54) {
                        super.moveSelection(key, 0);
                    }
                    if (key == -2 || key == 56) {
                        this.scrollOffset = 0;
                        this.scrollTimer = 0;
                        this.viewMode = 1;
                    }
                }
                else {
                    this.scrollOffset = 0;
                    this.scrollTimer = 0;
                    // In the detail view, any direction moves the cursor among the four cells and
                    // restarts the description scroll.
                    super.selected = (byte)Painter.moveCursor(super.selected, 4, key, 2);
                }
                super.game.refresh();
                break;
            }
        }
        // Any handled input resets the layer to 0 and marks bit 0 dirty so the next paint redraws
        // the screen.
        this.layer = 0;
        Game.dirtyMask |= 0x1;
    }
}
