/*
 * Shows the player's skill tree and lets them raise skill levels, put skills into four quick slots
 * and read skill descriptions. paint draws 28 nodes placed by canvas layout entries 4 to 31,
 * joined by lines read from column 5 of the ability table, and a description box for the selected
 * skill, then at most one overlay chosen by panelMode. handleInput first turns a pointer tap into
 * a key code, then one switch on that code moves a cursor, opens or closes overlays, or changes
 * the player's skill levels, quick slots and talent points. The shared BaseScreen.menuState
 * separates state 0, where the tree shows no cursor or description, from state 1, where a skill is
 * selected. Inputs that do not close the screen set BaseScreen.frame to 2 and bit 0 of
 * game.dirtyMask, which paint clears again after drawing.
 */
package app.battle;

import javax.microedition.lcdui.Graphics;

public final class SkillPanel extends BaseScreen {
    /**
     * Pixel offset of the description text in the lower box; it grows while a long description
     * auto-scrolls and is reset to 0 whenever the selection or state changes.
     */
    private short scrollOffset;
    /**
     * Paint counter that paces the auto-scroll: it holds for lineHeight paints, then lets
     * scrollOffset advance one pixel per paint for another lineHeight paints.
     */
    private short scrollDelay;
    /**
     * First visible wrapped line of the detail overlay (panelMode 2); handleInput moves it and it
     * is reset to 0 each time that overlay opens.
     */
    private int detailScroll;
    /**
     * Wrapped lines of the selected skill's description, rebuilt on each paint while menuState is
     * 1; their count decides whether auto-scroll runs.
     */
    private String[] descLines;
    // the world that opened the panel, and its canvas
    private GameWorld game;
    private Painter canvas;
    // selected skill node, overlay (see above), selected quick slot and option
    private short skillIndex;
    /**
     * Overlay values: 0 none (tree navigation), 1 quick slot picker, 2 detail text, 3 option list;
     * paint draws only the matching overlay and handleInput routes keys by it.
     */
    private short panelMode;
    private short slotIndex;
    private short optionIndex;
    // option flags of the selected skill (1 level up, 3 put in a quick slot, 6 details), the
    // offered options in flag order, and the option names by flag
    private byte[] optionFlags = new byte[7];
    /**
     * Rebuilt each time the option list opens; it holds flag numbers, so each entry indexes both
     * optionFlags and itemNames.
     */
    private byte[] options = new byte[0];
    private String[] itemNames = { "", "升级", "", "快捷栏", "", "", "说明" };

    /**
     * Takes the Painter from gameCanvas.game; the description starts as one empty line so
     * descLines.length is usable before the first paint.
     */
    public SkillPanel(GameWorld gameCanvas) {
        super(gameCanvas);
        this.game = gameCanvas;
        this.scrollOffset = (short) 0;
        this.scrollDelay = (short) 0;
        this.descLines = new String[]{""};
        this.canvas = gameCanvas.game;
        this.skillIndex = (short) 0;
    }

    final void paint(Graphics graphics) {
        drawButtons(graphics, BaseScreen.frame, 0);
        // Layout entries 2 and 3 give the main panel's top-left and bottom-right corners; the
        // width is screenWidth minus twice left, which centers the panel horizontally.
        short[] topLeft = this.canvas.layoutRect(null, this.canvas.positions, Painter.screenWidth / 2, Painter.screenHeight / 2, BaseScreen.frame, 2);
        short left = topLeft[0];
        short top = topLeft[1];
        short[] bottomRight = this.canvas.layoutRect(null, this.canvas.positions, Painter.screenWidth / 2, Painter.screenHeight / 2, BaseScreen.frame, 3);
        short right = bottomRight[0];
        short bottom = bottomRight[1];
        this.canvas.drawPanel(graphics, left, top, Painter.screenWidth - (left << 1), bottom - top, 16771517, 16, 16, 1, 5, 3);
        // Clipping to the panel interior cuts off tree lines and icons that fall outside it.
        graphics.setClip(left + 4, top + 4, right - left - 7, bottom - top - 8);
        String[] field = new String[]{""};
        // The cursor is placed at the selected node's layout point moved 49 px left and 68 px up.
        short[] cursorPos = this.canvas.layoutRect(null, this.canvas.positions, Painter.screenWidth / 2, Painter.screenHeight / 2, BaseScreen.frame, this.skillIndex + 4);
        int cursorX = cursorPos[0] - 49;
        int cursorY = cursorPos[1] - 68;
        short[] origin = this.canvas.layoutRect(null, this.canvas.positions, Painter.screenWidth / 2, Painter.screenHeight / 2, BaseScreen.frame, 4);
        // These offsets move every node so that layout entry 4 (skill 0) lands 49 px left of and
        // 68 px above screen center; e.g. with screenWidth 176 and origin[0] 60, offsetX is 60 -
        // 88 + 49 = 21 and skill 0 is drawn at x 39.
        short offsetX = (short) (origin[0] - Painter.screenWidth / 2 + 49);
        short offsetY = (short) (origin[1] - Painter.screenHeight / 2 + 68);
        // connection lines between the skills of the tree
        for (int skill = 0; skill < 28; skill++) {
            short[] node = this.canvas.layoutRect(null, this.canvas.positions, Painter.screenWidth / 2, Painter.screenHeight / 2, BaseScreen.frame, skill + 4);
            short nodeX = node[0];
            short nodeY = node[1];
            // Column 5 holds "a/b", the indexes of linked skills; an empty entry draws nothing and
            // a second index of 0 draws only the first line. Lines are drawn in their own pass
            // before any icon, so icons cover the line ends.
            Painter.loadString(this.canvas.abilityTable, skill, 5, 0, field, false);
            if (!field[0].equals("")) {
                graphics.setColor(0);
                field = Painter.split(field[0], '/');
                short[] linked = this.canvas.layoutRect(null, this.canvas.positions, Painter.screenWidth / 2, Painter.screenHeight / 2, BaseScreen.frame, Integer.parseInt(field[0]) + 4);
                graphics.drawLine(nodeX - offsetX, nodeY - offsetY, linked[0] - offsetX, linked[1] - offsetY);
                if (Integer.parseInt(field[1]) != 0) {
                    short[] secondLinked = this.canvas.layoutRect(null, this.canvas.positions, Painter.screenWidth / 2, Painter.screenHeight / 2, BaseScreen.frame, Integer.parseInt(field[1]) + 4);
                    graphics.drawLine(nodeX - offsetX, nodeY - offsetY, secondLinked[0] - offsetX, secondLinked[1] - offsetY);
                }
            }
        }
        // skill icons with their current level
        for (int skill = 0; skill < 28; skill++) {
            short[] node = this.canvas.layoutRect(null, this.canvas.positions, Painter.screenWidth / 2, Painter.screenHeight / 2, BaseScreen.frame, skill + 4);
            short nodeX = node[0];
            short nodeY = node[1];
            // The clip is given as corner coordinates of the panel interior, not the width and
            // height form that setClip takes.
            short[] clip = {(short) (left + 4), (short) (top + 4), (short) (right - 3), (short) (bottom - 4)};
            // Each node draws sprite frame 29 first and then, on top of it, the frame whose number
            // equals the skill index; the quick slot overlay uses the same pair.
            this.canvas.drawSprite(graphics, this.canvas.skillIcons, nodeX - offsetX, nodeY - offsetY, 8, 29, clip);
            this.canvas.drawSprite(graphics, this.canvas.skillIcons, nodeX - offsetX, nodeY - offsetY, 8, skill, clip);
            // skills[skill][1] is the skill's current level, drawn 8 px up and to the left of the
            // node.
            String level = new StringBuffer().append(game.player.skills[skill][1]).toString();
            this.canvas.drawDigits(graphics, nodeX - offsetX - 8, nodeY - offsetY - 8, level, false, clip, 6, 5);
        }
        this.canvas.drawSprite(graphics, this.canvas.skillIcons, (Painter.screenWidth / 2) + 15, bottom - this.canvas.font.getHeight() - 2, 16, 21, null);
        // The talent point digits start one label width, the width of the string "天赋:", to the
        // right of the sprite's x.
        this.canvas.drawDigits(graphics, (Painter.screenWidth / 2) + 15 + this.canvas.font.stringWidth("天赋:"), bottom - this.canvas.font.getHeight() - 2 + 1, new StringBuffer().append(game.player.talentPoints).toString(), false, null, 6, 5);
        // Layout entries 32 and 33 frame the description box beneath the tree.
        short[] boxTopLeft = this.canvas.layoutRect(null, this.canvas.positions, Painter.screenWidth / 2, Painter.screenHeight / 2, BaseScreen.frame, 32);
        short boxX = boxTopLeft[0];
        short boxY = boxTopLeft[1];
        short[] boxBottomRight = this.canvas.layoutRect(null, this.canvas.positions, Painter.screenWidth / 2, Painter.screenHeight / 2, BaseScreen.frame, 33);
        this.canvas.drawPanel(graphics, boxX, boxY, boxBottomRight[0] - boxX, boxBottomRight[1] - boxY, 15196085, 16, 16, 1, 5, 3);
        graphics.setClip(boxX + 2, boxY + 4, boxBottomRight[0] - boxX - 4, boxBottomRight[1] - boxY - 8);
        // The description is the name from column 0 (via formatLabel), a full-width colon, then
        // the column 11 text.
        String stringBuffer = new StringBuffer(String.valueOf("")).append(formatLabel(this.skillIndex)).append("：").toString();
        Painter.loadString(this.canvas.abilityTable, this.skillIndex, 11, 0, field, false);
        stringBuffer = new StringBuffer(String.valueOf(stringBuffer)).append(field[0]).toString();
        this.canvas.font.stringWidth(stringBuffer);
        if (BaseScreen.menuState == 1) {
            // Rewrapped on every paint to the box width minus a 10 px margin.
            this.descLines = this.canvas.wrapText(stringBuffer, boxBottomRight[0] - boxX - 10, false, 0, true);
            int boxHeight = boxBottomRight[1] - boxY;
            // Places the first line so that two lines sit vertically centered in the box; e.g. box
            // height 40 and lineHeight 12 give (40 - 24) / 2 + 2 = 10.
            int lineY = (boxBottomRight[1] - boxY - (this.canvas.lineHeight << 1)) / 2 + 2;
            for (int line = 0; line < boxHeight && line < this.descLines.length; line++) {
                Painter.drawText(this.descLines[line], (Painter.screenWidth / 2) - ((boxBottomRight[0] - boxX) / 2) + 5 + 1, boxY + lineY - this.scrollOffset, graphics, 5912108, 13669736, Graphics.TOP | Graphics.LEFT);
                lineY += this.canvas.lineHeight;
            }
            // slowly scroll long descriptions, restarting at the end
            if (this.descLines.length > 2 && this.panelMode == 0) {
                // With lineHeight 12: paints 1 to 12 hold still, paints 13 to 24 raise
                // scrollOffset by 12 px (one line), and paint 25 resets scrollDelay, so the text
                // pauses and then slides up one line at a time.
                this.scrollDelay++;
                if (this.scrollDelay > this.canvas.lineHeight) {
                    if (this.scrollDelay <= this.canvas.lineHeight << 1) {
                        this.scrollOffset++;
                    } else {
                        this.scrollDelay = (short) 0;
                    }
                }
                // Once the offset passes the point where the last two lines fill the box, e.g. 4
                // lines at lineHeight 12 passing 24 px, the description restarts from its top.
                if (this.scrollOffset > (this.descLines.length - 2) * this.canvas.lineHeight) {
                    this.scrollDelay = (short) 0;
                    this.scrollOffset = (short) 0;
                }
            }
        }
        // The cursor bounces only while no overlay is open; bounce cycles 1, 2, 3 as counters[0]
        // advances, holding each value for two ticks.
        if (cursorX != -1 && cursorY != -1 && BaseScreen.menuState == 1) {
            int bounce = 1;
            if (this.panelMode == 0) {
                bounce = game.counters[0] / 2 % 3 + 1;
            }
            this.canvas.drawSprite(graphics, this.canvas.skillIcons, cursorX + bounce, cursorY + bounce, 5, 2, null);
        }
        // The clip is reset so overlays can draw outside the tree panel.
        graphics.setClip(0, 0, Painter.screenWidth, Painter.screenHeight);
        if (this.panelMode == 1) {
            this.canvas.drawPanel(graphics, ((Painter.screenWidth / 2) - 56) - 5, (Painter.screenHeight / 2) - 36, 122, 72, 15196085, 16, 16, 1, 5, 3);
            for (int slot = 0; slot < 4; slot++) {
                // Four slots 28 px apart, the first 42 px left of center; labels come from texts
                // 55 to 58 and are centered under each slot.
                short slotX = (short) ((Painter.screenWidth / 2) - 56 + 14 + slot * 28);
                short slotY = (short) ((Painter.screenHeight / 2) - 36 + 8 + 10);
                this.canvas.drawSprite(graphics, this.canvas.skillIcons, slotX, slotY, 8, 29, null);
                if (game.player.slotIds[slot] != -1) {
                    this.canvas.drawSprite(graphics, this.canvas.skillIcons, slotX, slotY, 8, game.player.slotIds[slot], null);
                }
                Painter.drawText(this.canvas.texts[slot + 55], slotX - (this.canvas.font.stringWidth(this.canvas.texts[slot + 55]) / 2), slotY + 15, graphics, 5912108, 13669736, Graphics.TOP | Graphics.LEFT);
                if (slot == this.slotIndex) {
                    int bounce = game.counters[0] / 2 % 3 + 1;
                    this.canvas.drawSprite(graphics, this.canvas.skillIcons, slotX + bounce, slotY + bounce, 5, 2, null);
                }
            }
            drawSoftKeys(graphics, (Painter.screenWidth / 2) - 56, (Painter.screenHeight / 2) + 36, 3);
        }
        if (this.panelMode == 2) {
            this.canvas.drawPanel(graphics, ((Painter.screenWidth / 2) - 56) - 5, (Painter.screenHeight / 2) - 60, 122, 125, 15196085, 16, 16, 1, 5, 3);
            Painter.loadString(this.canvas.abilityTable, this.skillIndex, 7, 0, field, false);
            // The detail text is column 7, with the skill name on a line of its own, wrapped to
            // 102 px.
            String[] wrapText = this.canvas.wrapText(new StringBuffer(String.valueOf(formatLabel(this.skillIndex))).append("：\n").append(field[0]).toString(), 102, false, 0, true);
            DialogView.getInstance(game).drawTextBox(graphics, ((Painter.screenWidth / 2) - 56) + 5, ((Painter.screenHeight / 2) - 60) + 4, 122, 116, wrapText, this.detailScroll, null, 5912108, 13669736, false);
            // Arrows show when text lies above (detailScroll above 0) or below (first visible line
            // plus visible count short of the line total).
            int visibleLines = 112 / this.canvas.lineHeight;
            if (this.detailScroll > 0) {
                this.canvas.drawSprite(graphics, this.canvas.arrows, (Painter.screenWidth / 2) - 10, ((Painter.screenHeight / 2) + 60) - 10, 4, 2, null);
            }
            if (this.detailScroll + visibleLines < wrapText.length) {
                this.canvas.drawSprite(graphics, this.canvas.arrows, (Painter.screenWidth / 2) + 2, ((Painter.screenHeight / 2) + 60) - 10, 4, 3, null);
            }
            drawSoftKeys(graphics, (Painter.screenWidth / 2) - 56, (Painter.screenHeight / 2) + 60, 2);
        }
        if (this.panelMode == 3) {
            // One 24 px row per option plus one more for the soft keys; e.g. options {1,3,6} give
            // 96 px, centered vertically on screen.
            short listHeight = (short) (24 * (this.options.length + 1));
            this.canvas.drawPanel(graphics, ((Painter.screenWidth / 2) - 36) - 5, (Painter.screenHeight / 2) - (listHeight / 2), 82, listHeight, 15196085, 16, 16, 1, 5, 3);
            drawSoftKeys(graphics, (Painter.screenWidth / 2) - 36, (Painter.screenHeight / 2) + (listHeight / 2), 3);
            for (int option = 0; option < this.options.length; option++) {
                // Each option's name is looked up by its flag number, not by its row.
                Painter.drawText(this.itemNames[this.options[option]], Painter.screenWidth / 2, ((Painter.screenHeight / 2) - (listHeight / 2)) + 5 + (option * 24), graphics, 5912108, 13669736, Graphics.TOP | Graphics.HCENTER);
                if (option == this.optionIndex) {
                    int bounce = game.counters[0] / 2 % 3 + 1;
                    this.canvas.drawSprite(graphics, this.canvas.skillIcons, (Painter.screenWidth / 2) + 6 + bounce, ((Painter.screenHeight / 2) - (listHeight / 2)) + 5 + (option * 24) + bounce + 10, 5, 2, null);
                }
            }
        }
        short[] corner = this.canvas.layoutRect(null, this.canvas.positions, Painter.screenWidth / 2, Painter.screenHeight / 2, BaseScreen.frame, 1);
        // The outer soft keys are placed using layout entry 1's x, measured in from the right
        // screen edge.
        drawSoftKeys(graphics, Painter.screenWidth - corner[0], corner[1], 3);
        // Clearing dirtyMask records that the frame has been drawn; handleInput sets bit 0 again.
        game.dirtyMask = 0;
    }

    /**
     * Applies one key per call; a tap is first mapped onto the same codes, so touch and keys share
     * the switch below.
     */
    final void handleInput(int keyCode, int pointer) {
        // Pointer handling runs only while player.ready2 is false; otherwise keyCode is used as
        // passed.
        if (!game.player.ready2) {
            this.canvas.clearButtons();
            if (pointer != 0) {
                // pointer position is packed as x in the high and y in the low 16 bits
                int x = pointer >> 16;
                int y = pointer & 0xffff;
                this.canvas.clearButtons();
                // Soft-key buttons 0 and 1 map taps to -6 and -7, and keyCode becomes whatever
                // hitButton reports for the tap.
                this.canvas.addButton(0, 3, 250, 20, 20, -6);
                this.canvas.addButton(1, 157, 250, 20, 20, -7);
                keyCode = this.canvas.hitButton(x, y);
                if (BaseScreen.menuState == 0) {
                    // In menuState 0 a tap on the large tree area maps to -6, which the switch
                    // turns into entering menuState 1.
                    this.canvas.addButton(2, 2, 70, 176, 185, -6);
                    keyCode = this.canvas.hitButton(x, y);
                    selectAt(x, y);
                } else if (this.panelMode == 0) {
                    this.scrollOffset = (short) 0;
                    this.scrollDelay = (short) 0;
                    // Nodes are hit-tested only when hitButton returned 0, using the same offsets
                    // as paint so each 20 by 20 box surrounds the icon as drawn.
                    if (keyCode == 0) {
                        int[] bounds = new int[4];
                        for (int skill = 0; skill < 28; skill++) {
                            short[] origin = this.canvas.layoutRect(null, this.canvas.positions, Painter.screenWidth / 2, Painter.screenHeight / 2, BaseScreen.frame, 4);
                            short offsetX = (short) (origin[0] - Painter.screenWidth / 2 + 49);
                            short offsetY = (short) (origin[1] - Painter.screenHeight / 2 + 68);
                            short[] node = this.canvas.layoutRect(null, this.canvas.positions, Painter.screenWidth / 2, Painter.screenHeight / 2, BaseScreen.frame, skill + 4);
                            bounds[0] = node[0] - offsetX - 10;
                            bounds[1] = node[1] - offsetY - 10;
                            bounds[2] = node[0] - offsetX + 10;
                            bounds[3] = node[1] - offsetY + 10;
                            if (Painter.hitTest(bounds, x, y)) {
                                // Tapping the already selected skill acts as key 53 and opens its
                                // options; tapping another skill only selects it.
                                if (skill == this.skillIndex) {
                                    keyCode = 53;
                                } else {
                                    this.scrollOffset = (short) 0;
                                }
                                this.skillIndex = (short) skill;
                            }
                        }
                    }
                } else if (this.panelMode == 3) {
                    short listHeight = (short) (24 * (this.options.length + 1));
                    this.canvas.addButton(0, (Painter.screenWidth / 2) - 35, ((Painter.screenHeight / 2) - (listHeight / 2)) + (listHeight - 19), 18, 18, -6);
                    this.canvas.addButton(1, (Painter.screenWidth / 2) + 17, ((Painter.screenHeight / 2) - (listHeight / 2)) + (listHeight - 19), 18, 18, -7);
                    keyCode = this.canvas.hitButton(x, y);
                    // Rows are 25 px tall from the list's left edge; a second tap on the
                    // highlighted option confirms it.
                    int pickIndex = Painter.pickIndex(x, y, this.options.length, 1, ((Painter.screenWidth / 2) - 36) - 5, (Painter.screenHeight / 2) - (listHeight / 2), 73, 25, 0, 0);
                    if (pickIndex != -1) {
                        if (pickIndex == this.optionIndex) {
                            keyCode = 53;
                        }
                        this.optionIndex = (short) pickIndex;
                    }
                } else if (this.panelMode == 1) {
                    short slotX = (short) ((Painter.screenWidth / 2) - 56 + 14 + 28);
                    short slotY = (short) ((Painter.screenHeight / 2) - 36 + 8 + 10);
                    this.canvas.clearButtons();
                    this.canvas.addButton(0, 34, 177, 18, 18, -6);
                    this.canvas.addButton(1, 126, 177, 18, 18, -7);
                    keyCode = this.canvas.hitButton(x, y);
                    // slotX is the second slot's x, so slotX - 36 is the first slot's x minus 8;
                    // four 27 px columns cover the slots, and tapping the current slot again
                    // confirms.
                    int pickIndex = Painter.pickIndex(x, y, 1, 4, slotX - 36, slotY - 10, 27, 21, 0, 0);
                    if (pickIndex != -1) {
                        if (pickIndex == this.slotIndex) {
                            keyCode = 53;
                        }
                        this.slotIndex = (short) pickIndex;
                    }
                } else if (this.panelMode == 2) {
                    this.canvas.clearButtons();
                    // Detail-view taps map to 50 and 56, which scroll like the digit keys, and to
                    // -7, which closes.
                    this.canvas.addButton(0, 76, 204, 11, 11, 50);
                    this.canvas.addButton(1, 91, 204, 11, 11, 56);
                    this.canvas.addButton(2, 127, 204, 18, 15, -7);
                    keyCode = this.canvas.hitButton(x, y);
                }
            }
        }
        switch (keyCode) {
            case -7:
                // -7 steps back one level: from selecting in the tree to menuState 0, from an
                // overlay to the tree, or, in menuState 0, out of the screen.
                if (BaseScreen.menuState == 1 && this.panelMode == 0) {
                    BaseScreen.menuState = 0;
                    this.scrollOffset = (short) 0;
                    this.scrollDelay = (short) 0;
                    this.skillIndex = (short) 0;
                } else {
                    switch (this.panelMode) {
                        case 0:
                            // Closing returns early, so frame and dirtyMask are not updated for
                            // this input.
                            game.drawSkip = false;
                            this.scrollOffset = (short) 0;
                            this.scrollDelay = (short) 0;
                            this.skillIndex = (short) 0;
                            close();
                            return;
                        case 1:
                            this.slotIndex = (short) 0;
                            this.panelMode = (short) 0;
                            break;
                        case 2:
                            this.panelMode = (short) 0;
                            break;
                        case 3:
                            this.optionIndex = (short) 0;
                            // Leaving the option list clears the flags so the next skill's list
                            // starts empty.
                            refreshList();
                            this.panelMode = (short) 0;
                            break;
                        default:
                            break;
                    }
                }
                this.canvas.repaint();
                break;
            case -6:
            case -5:
            case 53:
                if (BaseScreen.menuState == 0) {
                    this.scrollOffset = (short) 0;
                    this.scrollDelay = (short) 0;
                    BaseScreen.menuState = 1;
                } else if (this.panelMode == 0) {
                    // collect the options offered for the selected skill
                    byte count = 0;
                    // Level up (1) and details (6) are offered for every skill, quick slot (3)
                    // only when UnitManager.categoryOf is not 1; the list keeps ascending flag
                    // order, e.g. {1,3,6} or {1,6}. This relies on refreshList having cleared the
                    // flags when the previous list closed.
                    this.optionFlags[1] = 1;
                    if (UnitManager.categoryOf((byte) this.skillIndex) != 1) {
                        this.optionFlags[3] = 1;
                    }
                    this.optionFlags[6] = 1;
                    for (int flag = 0; flag < this.optionFlags.length; flag++) {
                        if (this.optionFlags[flag] == 1) {
                            count++;
                        }
                    }
                    this.options = new byte[count];
                    byte next = 0;
                    for (int flag = 0; flag < this.optionFlags.length; flag++) {
                        if (this.optionFlags[flag] == 1) {
                            this.options[next] = (byte) flag;
                            next++;
                        }
                    }
                    this.panelMode = (short) 3;
                } else if (this.panelMode == 1) {
                    // The old occupant is refreshed before the slot is overwritten and the new one
                    // after; any other slot holding the same skill is refreshed and set to -1, so
                    // a skill sits in one slot at a time. The picker stays open afterwards.
                    game.inputState.sendRefresh(game.player.slotIds[this.slotIndex]);
                    game.player.slotIds[this.slotIndex] = (byte) this.skillIndex;
                    game.inputState.sendRefresh(game.player.slotIds[this.slotIndex]);
                    for (int slot = 0; slot < 4; slot++) {
                        if (slot != this.slotIndex && this.skillIndex == game.player.slotIds[slot]) {
                            game.inputState.sendRefresh(game.player.slotIds[slot]);
                            game.player.slotIds[slot] = -1;
                        }
                    }
                } else if (this.panelMode == 3) {
                    switch (this.options[this.optionIndex]) {
                        case 1: {
                            boolean allowed = true;
                            String[] strArr = new String[]{""};
                            // Column 10 holds two prerequisites as "skill/level%skill/level",
                            // where a skill index of -1 means none; e.g. "3/2%-1/0" requires skill
                            // 3 at level 2. Column 9, the maximum level, is the return value of
                            // loadString when no output array is passed.
                            Painter.loadString(this.canvas.abilityTable, this.skillIndex, 10, 0, strArr, false);
                            byte maxLevel = (byte) Painter.loadString(this.canvas.abilityTable, this.skillIndex, 9, 0, null, false);
                            String[] requirements = Painter.split(strArr[0], '%');
                            String[] firstRequirement = Painter.split(requirements[0], '/');
                            String[] secondRequirement = Painter.split(requirements[1], '/');
                            if (Integer.parseInt(firstRequirement[0]) != -1 && game.player.skills[Integer.parseInt(firstRequirement[0])][1] < Integer.parseInt(firstRequirement[1])) {
                                allowed = false;
                            }
                            if (Integer.parseInt(secondRequirement[0]) != -1 && game.player.skills[Integer.parseInt(secondRequirement[0])][1] < Integer.parseInt(secondRequirement[1])) {
                                allowed = false;
                            }
                            if (allowed) {
                                // Checks run in order: prerequisites, maximum level, then talent
                                // points; each failure shows its own message and spends nothing.
                                if (game.player.skills[this.skillIndex][1] < maxLevel) {
                                    if (game.player.talentPoints > 0) {
                                        // A skill held in a quick slot is refreshed before and
                                        // after its level changes; break stops at the first slot
                                        // holding it.
                                        for (int slot = 0; slot < 4; slot++) {
                                            if (this.skillIndex == game.player.slotIds[slot]) {
                                                game.inputState.sendRefresh(game.player.slotIds[slot]);
                                                break;
                                            }
                                        }
                                        game.player.skills[this.skillIndex][1]++;
                                        for (int slot = 0; slot < 4; slot++) {
                                            if (this.skillIndex == game.player.slotIds[slot]) {
                                                game.inputState.sendRefresh(game.player.slotIds[slot]);
                                                break;
                                            }
                                        }
                                        game.player.talentPoints--;
                                        // After the level rises, fields 3 and 5 are reloaded from
                                        // columns 1 and 8, and fields 2 and 4 are both set to the
                                        // column 4 value.
                                        game.player.skills[this.skillIndex][3] = (byte) Painter.loadString(this.canvas.abilityTable, this.skillIndex, 1, 0, null, false);
                                        game.player.skills[this.skillIndex][5] = (byte) Painter.loadString(this.canvas.abilityTable, this.skillIndex, 8, 0, null, false);
                                        byte baseValue = (byte) Painter.loadString(this.canvas.abilityTable, this.skillIndex, 4, 0, null, false);
                                        byte[] ability = game.player.skills[this.skillIndex];
                                        game.player.skills[this.skillIndex][2] = baseValue;
                                        ability[4] = baseValue;
                                    } else {
                                        // The message is texts[93] followed by the digit 1.
                                        DialogView.getInstance(game).show(new StringBuffer(String.valueOf(this.canvas.texts[93])).append("1").toString(), null, 2);
                                    }
                                } else {
                                    DialogView.getInstance(game).show(this.canvas.texts[94], null, 2);
                                }
                            } else {
                                DialogView.getInstance(game).show("未达到加点要求", null, 2);
                            }
                            // Whatever the outcome, the list closes and its flags are cleared.
                            this.panelMode = (short) 0;
                            refreshList();
                            break;
                        }
                        case 3:
                            // Only a skill with at least one level can enter the slot picker;
                            // otherwise a message shows and the option list stays open.
                            if (game.player.skills[this.skillIndex][1] > 0) {
                                this.optionIndex = (short) 0;
                                this.panelMode = (short) 1;
                            } else {
                                DialogView.getInstance(game).show(this.canvas.texts[96], null, 2);
                            }
                            refreshList();
                            break;
                        case 6:
                            // The detail view opens scrolled to its top.
                            this.detailScroll = 0;
                            this.optionIndex = (short) 0;
                            this.panelMode = (short) 2;
                            refreshList();
                            break;
                        default:
                            break;
                    }
                }
                this.canvas.repaint();
                break;
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                if (BaseScreen.menuState == 0) {
                    // In menuState 0, the codes -4, -3, 52 and 54 go to shiftSelection, while -2
                    // or 56 enters the tree with a fresh scroll.
                    if (keyCode == -4 || keyCode == -3 || keyCode == 52 || keyCode == 54) {
                        shiftSelection(keyCode, 2);
                    }
                    if (keyCode == -2 || keyCode == 56) {
                        this.scrollOffset = (short) 0;
                        this.scrollDelay = (short) 0;
                        BaseScreen.menuState = 1;
                    }
                } else if (this.panelMode == 0) {
                    this.scrollOffset = (short) 0;
                    this.scrollDelay = (short) 0;
                    String[] neighbours = new String[]{""};
                    // Column 6 lists four neighbouring skills as "a/b/c/d"; the key pairs -2/56,
                    // -4/54, -1/50 and the rest (-3/52) pick entries 0 to 3, and an empty entry
                    // keeps the selection.
                    Painter.loadString(this.canvas.abilityTable, this.skillIndex, 6, 0, neighbours, false);
                    if (!neighbours[0].equals("")) {
                        String[] split = Painter.split(neighbours[0], '/');
                        if (keyCode == -2 || keyCode == 56) {
                            this.skillIndex = (short) Integer.parseInt(split[0]);
                        } else if (keyCode == -4 || keyCode == 54) {
                            this.skillIndex = (short) Integer.parseInt(split[1]);
                        } else if (keyCode == -1 || keyCode == 50) {
                            this.skillIndex = (short) Integer.parseInt(split[2]);
                        } else {
                            this.skillIndex = (short) Integer.parseInt(split[3]);
                        }
                    }
                } else if (this.panelMode == 1) {
                    this.slotIndex = (byte) Painter.moveCursor(this.slotIndex, 4, keyCode, 1);
                } else if (this.panelMode == 2) {
                    String[] strArr2 = new String[]{""};
                    Painter.loadString(this.canvas.abilityTable, this.skillIndex, 7, 0, strArr2, false);
                    String[] wrapText = this.canvas.wrapText(new StringBuffer(String.valueOf(formatLabel(this.skillIndex))).append("：\n").append(strArr2[0]).toString(), 102, false, 0, true);
                    // With 12 wrapped lines and 4 visible, moveCursor gets 9 positions, 0 to 8;
                    // when all lines fit, detailScroll is left unchanged.
                    int visibleLines = 116 / this.canvas.lineHeight;
                    if (wrapText.length > visibleLines) {
                        this.detailScroll = Painter.moveCursor(this.detailScroll, wrapText.length - visibleLines + 1, keyCode, 2);
                    }
                } else if (this.panelMode == 3) {
                    this.optionIndex = (byte) Painter.moveCursor(this.optionIndex, this.options.length, keyCode, 2);
                }
                this.canvas.repaint();
                break;
            // Key 48 only repaints.
            case 48:
                this.canvas.repaint();
                break;
            default:
                break;
        }
        // Inputs that reach here set frame 2 and bit 0 of dirtyMask; paint clears dirtyMask again.
        BaseScreen.frame = 2;
        game.dirtyMask |= 1;
    }

    /** Clears the option flags, so the list is built anew for the next skill. */
    private void refreshList() {
        // options itself is kept, so a list still on screen in mode 3 keeps its entries.
        for (int flag = 0; flag < this.optionFlags.length; flag++) {
            this.optionFlags[flag] = 0;
        }
    }

    /**
     * Returns column 0 of row i of the ability table, used as the name before the colon in both
     * description views.
     */
    private String formatLabel(int i) {
        String[] strArr = new String[]{""};
        Painter.loadString(this.canvas.abilityTable, i, 0, 0, strArr, false);
        return strArr[0];
    }
}
