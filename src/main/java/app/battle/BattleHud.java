/*
 * Player-side battle unit that tracks experience and levels, gold, item stacks, bag entries, four
 * skill slots, two quick-item slots and a queue of floating messages, and draws the on-screen HUD
 * from that state. onStep is the per-tick entry point: it counts down the buff, refills skill
 * charge, scrolls messages, and turns a key code or a packed touch position into a move, a combo
 * step, a quick item or a skill. grantReward handles every gold, stack and bag change, and the
 * forwarders at the end route to it or to gainExperience. drawHud reads the vitals, stats,
 * cooldowns, slotIds, stacks and messages that the other methods update, and GameWorld.dirtyMask
 * bits are set to ask for a redraw.
 */
package app.battle;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Final subclass of BattleUnit; the constructor keeps the world both as world and, through
 * world.game, as the Painter used for tables, texts and drawing.
 */
public final class BattleHud extends BattleUnit {
    protected byte baseX =32;
    protected byte baseY =96;
    protected short width2 =104;
    protected short height =131;
    protected byte mode2;
    protected byte focusIndex =-1;
    /**
     * Six slots: entries 0 to 3 hold skill ids for the four skill buttons, entries 4 and 5 hold
     * stacks indices for the two quick-item buttons, and -1 marks an empty slot; allocated in
     * reset, not in the constructor.
     */
    protected byte[] slotIds;
    /**
     * Entry 0 is the current experience and entry 1 is the amount needed for the next level;
     * drawHud divides by entry 1, which starts at 100 and only grows.
     */
    protected int[] expHistory =new int[]{0, 100};
    /**
     * Flags indexed by bag entry id; grantReward sets an entry to 1 when it adds an id below the
     * array length, 104.
     */
    protected byte[] occupied =new byte[104];
    /**
     * Bag entries, each a byte[8] of {id, kind, 1, supply table value, 0, 0, 0, 0}; grantReward
     * appends them and removes the first match by id and kind.
     */
    protected Vector items =new Vector();
    /**
     * Each row has four bytes; selectTab matches a tab number against column 0 and writes 1 into
     * column 3.
     */
    protected byte[][] tabs;
    protected byte activeTab;
    protected short targetCode;
    /**
     * Per skill slot countdown set on use to (cooldown - reduction) * 1000 / 50; drawHud turns it
     * into the cooldown sweep, and onStep refills charge only while it is 0.
     */
    protected int[] cooldowns =new int[4];
    protected byte[][] equipment =new byte[6][8];
    protected byte reserve;
    /**
     * One row per stack index: {index, 0, count, table value}; grantReward keeps the count at or
     * below 99 so it fits in a byte.
     */
    protected byte[][] stacks;
    protected byte[][] tiles;
    protected short cursorFrame =48;
    /**
     * Counted down by one each onStep; reaching 0 clears world.buffActive, and drawHud shows the
     * buff bar only while it is positive.
     */
    protected byte buffTicks;
    /**
     * drawHud uses entry 1 over entry 0 as the fill of the buff bar.
     */
    protected int[] buffTimes =new int[5];
    protected short tick =0;
    protected String buffLabel;
    protected byte marker;
    protected byte spare;
    protected byte lastSlot;
    private Painter screen;
    protected byte[][] extras;

    /**
     * Leaves slotIds null, so reset must run before onStep or drawHud index it.
     */
    public BattleHud(GameWorld gameWorld) {
        super(gameWorld);
        this.screen = gameWorld.game;
        this.world = gameWorld;
        this.tabs = new byte[][]{{1, 5, 28, 2}, {12, 18, 13, 0}};
        this.stacks = new byte[82][4];
        this.extras = new byte[0][4];
        initArrays(true);

    }

    /**
     * With learn set, the gain is added as is; otherwise rate, modifier and talent bonuses are
     * added first, then as many levels as the total covers are granted.
     */
    final void gainExperience(int gain, boolean learn) {
        if (!learn) {
            // Gain times (expRates[1] + 1), plus modifiers[5] percent, plus twice talent 6's rank
            // in percent while that talent is active; for gain 50, expRates[1] 0, modifiers[5] 20
            // and rank 3 that is 50 + 10 + 3 = 63.
            this.expHistory[0] += ((gain * (this.screen.expRates[1] + 1)) + ((this.modifiers[5] * gain) / 100)) + ((world.talents[6][1] != 1 ? 0 : ((gain << 1) * world.talents[6][0]) / 100));
        } else {
            this.expHistory[0] += gain;
        }
        // A loop rather than an if, so one large gain can raise several levels in turn.
        while (this.expHistory[0] >= this.expHistory[1]) {
            // Level 99 is the cap held in state[5].
            if (this.state[5] < 99) {
                this.expHistory[0] -= this.expHistory[1];
                // The next threshold grows by state[5] * 10 + 100 using state[5] as read before
                // loadFromTemplate; at level 1 with 250 of 100 needed, 150 remains, the need
                // becomes 210 and the loop stops after one level.
                this.expHistory[1] += (this.state[5] * 10) + 100;
                loadFromTemplate(this.state[5] + 1, 1, true);
                this.state[47] =18;
                this.world.player.talentPoints++;
                addMessage(String.valueOf(screen.texts[99]) + String.valueOf(this.state[5]) + screen.texts[100]);
            } else {
                // At the cap the experience is held one below the threshold, so the bar stays just
                // short of full and the loop ends.
                this.expHistory[0] = this.expHistory[1] - 1;
                return;
            }
        }
    }

    /**
     * Starts the unit at template 1 with skill 0 in the first skill button, buttons 1 to 3 empty,
     * and stacks 0 and 4 in the two quick-item buttons; by restoreSlot, stack 0 restores vitals[0]
     * and stack 4 restores stats[4].
     */
    final void reset() {
        this.slotIds = new byte[6];
        this.buffTimes = new int[5];
        this.state[13] =1;
        loadFromTemplate(1, 0, false);
        this.tick =0;
        this.slotIds[0] = 0;
        this.slotIds[1] = -1;
        this.slotIds[2] = -1;
        this.slotIds[3] = -1;
        this.slotIds[4] = 0;
        this.slotIds[5] = 4;
        this.activeTab = 0;
    }

    final void selectTab(int tab) {
        // Linear search on column 0; a tab number with no match changes nothing.
        for (int i = 0; i < this.tabs.length; i++) {
            if (tab == this.tabs[i][0]) {
                this.tabs[i][3] = 1;
                this.activeTab = (byte) i;
                return;
            }
        }
    }

    /**
     * Marks the unit as ended, sets the game-over flag, opens the defeat dialog through DialogView
     * and stops the world.
     */
    final void kill() {
        this.running = false;
        this.ended = true;
        this.screen.gameOver = true;
        DialogView.getInstance(this.world).show("游戏失败", null, 2);
        this.world.stopped = true;
    }

    /**
     * Returns false only when inputState.adjustPopulation refuses the change; gold, the 99 cap and
     * every accepted change return true.
     */
    final boolean grantReward(int value, int kind, int amount, boolean announce) {
        String[] msg = new String[]{""};
        // Kind 4 is gold: talent 3 adds rank tenths of the value, so 200 at rank 2 becomes 240,
        // and the total is capped at 999999.
        if (kind == 4) {
            if (world.talents[3][1] == 1) {
                value += ((world.talents[3][0] * value) / 10);
            }

            gold += value;
            if (gold > 999999){
                gold = 999999;
            }
            if (announce) {
                addMessage(String.valueOf(screen.texts[41]) + String.valueOf(value));
            }
        } else if (kind == 5) {
            // A count that would pass 99 is set to 99, texts[40] is announced and no population
            // change is made.
            if (stacks[(int) (this.world.player.baseX + value)][2] + amount > 99) {
                this.stacks[this.world.player.baseX + value][2] = 99;
                if (announce) {
                    addMessage(this.screen.texts[40]);
                }
            } else if (!this.world.inputState.adjustPopulation(this.world.player.baseX + value, Painter.loadString(this.screen.itemTable, value, 2, 0, null, false), amount, false)) {
                if (announce) {
                    addMessage(this.screen.texts[39]);
                }
                return false;
            } else {
                this.stacks[this.world.player.baseX + value][0] = (byte) (this.world.player.baseX + value);
                this.stacks[this.world.player.baseX + value][1] = 0;
                byte[] stack = this.stacks[this.world.player.baseX + value];
                // amount may be negative, which lowers the count; the row's index and table value
                // are rewritten each time.
                stack[2] = (byte) (stack[2] + amount);
                this.stacks[this.world.player.baseX + value][3] = (byte) Painter.loadString(this.screen.itemTable, value, 2, 0, null, false);
                Painter.loadString(this.world.game.itemTable, value, 0, 0, msg, false);
                if (amount < 0) {
                    if (announce) {
                        addMessage(msg[0]);
                    }
                } else {
                    // Only positive item gains count toward collect quests.
                    moveTo(value, amount);
                    if (announce) {
                        addMessage(msg[0]);
                    }
                }
            }
        } else if (kind == 6) {
            if (stacks[(int) (value - this.world.player.baseY)][2] + amount > 99) {
                this.stacks[value - this.world.player.baseY][2] = 99;
                if (announce) {
                    addMessage(this.screen.texts[40]);
                }
            } else if (!this.world.inputState.adjustPopulation(value - this.world.player.baseY, Painter.loadString(this.screen.supplyTable, value, 1, 0, null, false), amount, false)) {
                if (announce) {
                    addMessage(this.screen.texts[39]);
                }
                return false;
            } else {
                this.stacks[value - this.world.player.baseY][0] = (byte) (value - this.world.player.baseY);
                this.stacks[value - this.world.player.baseY][1] = 0;
                byte[] stack = this.stacks[value - this.world.player.baseY];
                stack[2] = (byte) (stack[2] + amount);
                this.stacks[value - this.world.player.baseY][3] = (byte) Painter.loadString(this.screen.supplyTable, value, 1, 0, null, false);
                Painter.loadString(this.world.game.supplyTable, value, 0, 0, msg, false);
                if (amount < 0) {
                    if (announce) {
                        addMessage(msg[0]);
                    }
                } else if (announce) {
                    addMessage(msg[0]);
                }
            }
        } else if (this.world.inputState.adjustPopulation(value, 1, amount, false)){
            Painter.loadString(this.world.game.supplyTable, value, 0, 0, msg, false);
            // A negative amount removes the first bag entry with the same id and kind and returns
            // at once.
            if (amount < 0) {
                int i = 0;
                while (true) {
                    if (i >= this.items.size()) {
                        break;
                    }
                    byte[] old = (byte[]) this.items.elementAt(i);
                    if (value == old[0] && kind == old[1]) {
                        this.items.removeElementAt(i);
                        break;
                    }
                    i++;
                }
                if (announce) {
                    addMessage(msg[0]);
                }
                return true;
            }
            byte[] data = new byte[8];
            data[0] = (byte) value;
            data[1] = (byte) kind;
            data[2] = 1;
            data[3] = (byte) Painter.loadString(this.screen.supplyTable, value, 1, 0, null, false);
            data[4] = 0;
            data[5] = 0;
            data[6] = 0;
            data[7] = 0;
            int check = value;
            // Ids at or past the occupied array length are still added to items but set no flag.
            if (check < this.occupied.length) {
                this.occupied[check] = 1;
            }
            this.items.addElement(data);
            if (announce) {
                addMessage(msg[0]);
            }
        } else {
            if (announce) {
                addMessage(this.screen.texts[39]);
            }
            return false;
        }
        return true;
    }

    // each message is stored as its text followed by a {y, color} pair
    private void addMessage(String msg) {
        if (this.messages.size() > 1) {
            String last = this.messages.elementAt(this.messages.size() - 2).toString();
            if (this.screen.texts[39].equals(last)) {
                return;
            }
        }
        int[] data = new int[2];
        // Each new line starts one lineHeight below the ones already queued; with screenHeight
        // 320, lineHeight 16 and two messages queued, it starts at 290 + 32 = 322 and waits below
        // the drawn area until it rises.
        data[0] = (Painter.screenHeight - 30) + ((this.messages.size() / 2) * this.screen.lineHeight);
        data[1] = 16777215;
        this.messages.addElement(msg);
        this.messages.addElement(data);
    }

    /**
     * The restored amount is column 3 of supply row player.baseY + slot, times 10; stack indices
     * below 4 restore vitals[0] and the rest restore stats[4], each clamped to its maximum.
     */
    final void restoreSlot(int slot) {
        int add = Painter.loadString(this.world.game.supplyTable, this.world.player.baseY + slot, 3, 0, null, false);
        if (slot < 4) {
            int add2 = add * 10;
            if (this.world.talents[5][1] == 1) {
                // Talent 5 adds (2 * rank - 1) * 10 percent; an amount of 5 becomes 50, and at
                // rank 2 that rises by 30 percent to 65.
                add2 += (((((this.world.talents[5][0] << 1) - 1) * 10) * add2) / 100);
            }
            int[] values = this.vitals;
            values[0] = add2 + values[0];
            if (this.vitals[0] > this.vitals[1]) {
                this.vitals[0] = this.vitals[1];
            }
        } else {
            int add3 = add * 10;
            if (this.world.talents[5][1] == 1) {
                add3 += (((((this.world.talents[5][0] << 1) - 1) * 10) * add3) / 100);
            }
            this.stats[4] += add3;
            if (this.stats[4] > this.stats[6]) {
                this.stats[4] = this.stats[6];
            }
        }
        this.world.itemsUsed++;
    }

    /**
     * Selects the check by i: 0 compares the player's gold with v * 100, 1 and 2 call countItem
     * with different flags, and any other value offsets the id by player.baseX.
     */
    final boolean hasItems(int i, int i2, int v) {
        if (i == 0) {
            if (this.world.player.gold >= v * 100) {
                return true;
            }
            return false;
        } else if (i == 1) {
            if (this.world.countItem(i2, true, true) >= v) {
                return true;
            }
            return false;
        } else if (i == 2) {
            if (this.world.countItem(i2, false, false) >= v) {
                return true;
            }
            return false;
        } else if (this.world.countItem(this.world.player.baseX + i2, false, false) >= v) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Skill ids 0 to 4 inclusive take the skills[6][1] cooldown reduction when used and drawn.
     */
    private static boolean isBasicSlot(int slot){
        if (slot >= 0 && slot <= 4){
            return true;
        }
        return false;
    }



    /**
     * A nonzero fromCmd or touchPos is input for this tick; otherwise only the settle-back in the
     * else branch runs.
     */
    final void onStep(int fromCmd, boolean fromTeleport, int touchPos) {
        if (this.buffTicks > 0) {
            this.buffTicks = (byte) (this.buffTicks - 1);
            if (this.buffTicks <= 0) {
                this.world.buffActive = false;
            }
        }
        int i = 0;
        // A slot with an assigned skill whose charge skills[id][4] is below skills[id][2] and
        // whose countdown is 0 is filled to full; i is not advanced then, so the same slot is
        // checked once more, now full, and skipped.
        while (true) {
            if (i >= 4) {
                break;
            }
            if (this.slotIds[i] < 0 || this.skills[this.slotIds[i]][4] >= this.skills[this.slotIds[i]][2] || this.cooldowns[i] != 0) {
                i++;
            } else {
                this.skills[this.slotIds[i]][4] = this.skills[this.slotIds[i]][2];
            }
        }
        // Messages rise 2 pixels per step and are removed at screenHeight - 80; each one sets
        // dirtyMask bit 1 so the HUD is redrawn while any is moving.
        int fadeTop = (Painter.screenHeight - 30) - 50;
        for (int index = 0; index < this.messages.size() / 2; index++) {
            this.world.dirtyMask |= 1;
            int[] data = (int[]) this.messages.elementAt((index << 1) + 1);
            if (data[0] <= fadeTop) {
                this.messages.removeElementAt(index << 1);
                this.messages.removeElementAt(index << 1);
                // The next message has moved into this place, and is moved on this step too.
                index--;
            } else {
                data[0] = data[0] - 2;
                if (data[0] < Painter.screenHeight - 60) {
                    // In the last 20 pixels before removal the colour value is recomputed from the
                    // distance left; at screenHeight - 70 it is 10 * 255 / 30 + 140 = 225.
                    data[1] = (((data[0] - fadeTop) * 255) / 30) + 140;
                }
            }
        }
        if (fromCmd != 0 || touchPos != 0) {
            // Input is ignored entirely while state[10] is 8 or 5.
            if (this.state[10] != 8 && this.state[10] != 5) {
                int action = -1;
                if (touchPos != 0) {
                    // touch position is packed as (x << 16) | y
                    int posX = touchPos >> 16;
                    int posY2 = touchPos & 65535;
                    if (Painter.hitTest(new int[]{157, 287, 176, 306}, posX, posY2)) {
                        this.screen.resetPointer();
                    }
                    // Offsets are relative to the view origin in viewRect[6] and viewRect[7] and
                    // feed only the direction test.
                    int offsetX = posX - this.world.viewRect[6];
                    int offsetY = posY2 - this.world.viewRect[7];
                    // Bottom bar buttons are registered each touch with the key codes they stand
                    // for; hitButton then returns the code of the button hit, or 0.
                    this.screen.addButton(0, 38, 300, 18, 20, 49);
                    this.screen.addButton(1, 56, 300, 18, 20, 51);
                    this.screen.addButton(2, 105, 300, 18, 20, 55);
                    this.screen.addButton(3, 123, 300, 18, 20, 57);
                    this.screen.addButton(4, 17, 300, 20, 20, 48);
                    this.screen.addButton(5, 143, 300, 18, 20, 42);
                    this.screen.addButton(6, 160, 300, 18, 20, 35);
                    // Button 7 covers the unit's body box on screen, extended 15 pixels upward,
                    // and answers as code 53.
                    this.screen.addButton(7, this.stats[0] + this.world.viewRect[6] + this.bodyBox[0], ((this.world.viewRect[7] + this.stats[1]) + this.bodyBox[1]) - 15, this.bodyBox[2] - this.bodyBox[0], (this.bodyBox[3] - this.bodyBox[1]) + 15, 53);
                    fromCmd = this.screen.hitButton(posX, posY2);
                    if (fromCmd == 0) {
                        byte[] dirs = new byte[5];
                        fillDirection(dirs, offsetX, offsetY);
                        int touchPos2 = touchPos;
                        boolean cond = false;
                        int x = touchPos2 >> 16;
                        int y = touchPos2 & 65535;
                        // The bottom button strip, x 1 to 179 and y 301 to 319, never turns into a
                        // direction even when no button was hit.
                        if (x > 0 && x < 180 && 300 < y && y < 320) {
                            cond = true;
                        }
                        // touches outside the bottom button bar act as direction keys
                        if (!cond) {
                            // Direction d from fillDirection maps to the key code whose case below
                            // sets action d, so 0, 1, 2 and 3 reach actions 0, 1, 2 and 3.
                            switch (dirs[0]) {
                                case 0:
                                    fromCmd = 56;
                                    break;
                                case 1:
                                    fromCmd = 54;
                                    break;
                                case 2:
                                    fromCmd = 50;
                                    break;
                                case 3:
                                    fromCmd = 52;
                                    break;
                            }
                        }
                    }
                }
                switch (fromCmd) {
                    case -5:
                    case 53:
                        // getCategory switches the world mode before the combo state is updated.
                        getCategory();
                        // From state 0 or 1 the unit enters state 3 with combo counter state[12]
                        // at 0; in state 3 a press within the last 4 frames advances the counter
                        // while comboBlocked is set, and a count above 2 wraps back to 0.
                        switch (this.state[10]) {
                            case 0:
                            case 1:
                                this.state[12] = 0;
                                this.state[42] = 0;
                                setAction(this.state[9], this.state[11], 3);
                                break;
                            case 3:
                                if (this.state[6] > this.frames[this.state[7]].length - 4) {
                                    if (this.comboBlocked) {
                                        byte[] states = this.state;
                                        states[12] = (byte) (states[12] + 1);
                                        this.comboBlocked = false;
                                    }
                                    if (this.state[12] > 2) {
                                        this.state[12] = 0;
                                        break;
                                    }
                                }
                                break;
                        }
                        this.world.dirtyMask |= 1;
                        this.screen.resetKeys();
                        this.screen.clearButtons();
                        break;
                    case -4:
                    case 54:
                        // Direction cases only pick an action; the turn or step happens after the
                        // switch.
                        if (!isUsable(this.state[10])) {
                            break;
                        } else {
                            action = 1;
                            break;
                        }
                    case -3:
                    case 52:
                        if (!isUsable(this.state[10])) {
                            break;
                        } else {
                            action = 3;
                            break;
                        }
                    case -2:
                    case 56:
                        if (!isUsable(this.state[10])) {
                            break;
                        } else {
                            action = 0;
                            break;
                        }
                    case -1:
                    case 50:
                        if (isUsable(this.state[10])) {
                            action = 2;
                        }

                        break;
                    // Code 35 uses the second quick-item button and code 42 the first; both are
                    // disabled in stage 41.
                    case 35:
                        if (this.world.stageId != 41) {
                            if (this.slotIds[5] != -1) {
                                // restoreSlot and adjustPopulation run before the count drops, and
                                // the button is emptied when its stack reaches 0.
                                restoreSlot(this.slotIds[5]);
                                this.world.inputState.adjustPopulation(this.slotIds[5], 9, -1, false);
                                byte[] stack = this.stacks[this.slotIds[5]];
                                stack[2] = (byte) (stack[2] - 1);
                                if (this.stacks[this.slotIds[5]][2] <= 0) {
                                    this.slotIds[5] = -1;
                                }
                            }
                            this.world.dirtyMask |= 1;
                            this.screen.resetKeys();
                            this.screen.resetPointer();
                            this.screen.clearButtons();
                            break;
                        }
                        break;
                    case 42:
                        if (this.world.stageId != 41) {
                            if (this.slotIds[4] != -1) {
                                restoreSlot(this.slotIds[4]);
                                this.world.inputState.adjustPopulation(this.slotIds[4], 8, -1, false);
                                byte[] stack = this.stacks[this.slotIds[4]];
                                stack[2] = (byte) (stack[2] - 1);
                                if (this.stacks[this.slotIds[4]][2] <= 0) {
                                    this.slotIds[4] = -1;
                                }
                            }
                            this.world.dirtyMask |= 1;
                            this.screen.resetKeys();
                            this.screen.resetPointer();
                            this.screen.clearButtons();
                            break;
                        }
                        break;
                    // Code 48 hands the current facing state[9] to inputState.togglePause, only
                    // when isUsable allows it.
                    case 48:
                        if (this.world.stageId != 41 && isUsable(this.state[10])) {
                            this.world.inputState.togglePause(this.state[9]);
                            this.world.dirtyMask |= 1;
                            this.screen.resetKeys();
                            this.screen.resetPointer();
                            this.screen.clearButtons();
                            break;
                        }
                        break;
                    case 49:
                        if (this.world.stageId != 41) {
                            // All four conditions are checked in order, so useItem runs only for
                            // an assigned, fully charged skill whose cost stats[4] can pay; a
                            // failing check still clears keys and buttons.
                            if (this.slotIds[0] >= 0 && this.skills[this.slotIds[0]][4] >= this.skills[this.slotIds[0]][2] && this.stats[4] >= getCost(this.slotIds[0]) && this.world.inputState.useItem(this, this.skills[this.slotIds[0]], this.state[9])) {
                                this.state[44] = (byte) this.slotIds[0];
                                this.stats[4] -= getCost(this.slotIds[0]);
                                int[] timers = this.cooldowns;
                                byte[] ability = this.skills[this.slotIds[0]];
                                // A cooldown of 3 with a reduction of 1 gives (3 - 1) * 1000 / 50
                                // = 40 in timers[0].
                                int cd = ability[2];
                                if (isBasicSlot(this.slotIds[0])){
                                    cd -= this.skills[6][1];
                                }
                                timers[0] = (cd * 1000) / 50;
                                this.skills[this.slotIds[0]][4] = 0;
                            }
                            this.world.dirtyMask |= 1;
                            this.screen.resetKeys();
                            this.screen.resetPointer();
                            this.screen.clearButtons();
                            break;
                        }
                        break;
                    case 51:
                        if (this.world.stageId != 41) {
                            if (this.slotIds[1] >= 0 && this.skills[this.slotIds[1]][4] >= this.skills[this.slotIds[1]][2] && this.stats[4] >= getCost(this.slotIds[1]) && this.world.inputState.useItem(this, this.skills[this.slotIds[1]], this.state[9])) {
                                this.state[44] = (byte) this.slotIds[1];
                                this.stats[4] -= getCost(this.slotIds[1]);
                                int[] timers = this.cooldowns;
                                byte[] ability = this.skills[this.slotIds[1]];
                                int cd = ability[2];
                                if (isBasicSlot(this.slotIds[1])){
                                    cd -= this.skills[6][1];
                                }
                                timers[1] = (cd * 1000) / 50;
                                this.skills[this.slotIds[1]][4] = 0;
                            }
                            this.world.dirtyMask |= 1;
                            this.screen.resetKeys();
                            this.screen.resetPointer();
                            this.screen.clearButtons();
                            break;
                        }
                        break;
                    case 55:
                        if (this.world.stageId != 41) {
                            if (this.slotIds[2] >= 0 && this.skills[this.slotIds[2]][4] >= this.skills[this.slotIds[2]][2] && this.stats[4] >= getCost(this.slotIds[2]) && this.world.inputState.useItem(this, this.skills[this.slotIds[2]], this.state[9])) {
                                this.state[44] = (byte) this.slotIds[2];
                                this.stats[4] -= getCost(this.slotIds[2]);
                                int[] timers = this.cooldowns;
                                byte[] ability = this.skills[this.slotIds[2]];
                                int cd = ability[2];
                                if (isBasicSlot(this.slotIds[2])){
                                    cd -= this.skills[6][1];
                                }
                                timers[2] = (cd * 1000) / 50;
                                this.skills[this.slotIds[2]][4] = 0;
                            }
                            this.world.dirtyMask |= 1;
                            this.screen.resetKeys();
                            this.screen.resetPointer();
                            this.screen.clearButtons();
                            break;
                        }
                        break;
                    case 57:
                        if (this.world.stageId != 41) {
                            if (this.slotIds[3] >= 0 && this.skills[this.slotIds[3]][4] >= this.skills[this.slotIds[3]][2] && this.stats[4] >= getCost(this.slotIds[3]) && this.world.inputState.useItem(this, this.skills[this.slotIds[3]], this.state[9])) {
                                this.state[44] = (byte) this.slotIds[3];
                                this.stats[4] -= getCost(this.slotIds[3]);
                                int[] timers = this.cooldowns;
                                byte[] ability = this.skills[this.slotIds[3]];
                                int cd = ability[2];
                                if (isBasicSlot(this.slotIds[3])){
                                    cd -= this.skills[6][1];
                                }
                                timers[3] = (cd * 1000) / 50;
                                this.skills[this.slotIds[3]][4] = 0;
                            }
                            this.world.dirtyMask |= 1;
                            this.screen.resetKeys();
                            this.screen.resetPointer();
                            this.screen.clearButtons();
                            break;
                        }
                        break;
                }
                // A different facing only turns the unit and keeps its state; pressing the current
                // facing starts state 1, or 11 while UnitManager.paused, from frame 1 unless
                // already in one of those.
                if (action >= 0) {
                    this.ready = false;
                    if (this.state[9] != action) {
                        setAction(action, action, this.state[10]);
                    } else if (this.state[10] != 1&&this.state[10]!=11) {
                        if (UnitManager.paused){
                            setAction(action, action, 11);}
                        else{
                            setAction(action, action, 1);
                        }
                        state[6]=1;
                        world.dirtyMask |= 1;
                    }
                }
            }
        } else {
            this.world.dirtyMask |= 1;
            // States 0 and 12 pair like 1 and 11: 12 is used instead of 0 while
            // UnitManager.paused.
            if (fromTeleport && this.state[10] != 0 && this.state[10] != 12) {
                if (UnitManager.paused) {
                    setAction(this.state[9], this.state[11], 12);
                } else {
                    setAction(this.state[9], this.state[11], 0);
                }
            }
            // ready is set again once the unit is in state 11 with no input this tick.
            if (this.state[10] == 11) {
                this.ready = true;
            }
        }
    }

    /**
     * States 0, 1, 11 and 12 accept movement and skills, and only while modifiers[11] is not
     * positive.
     */
    private boolean isUsable(byte state2) {
        return (state2 == 0 || state2 == 1||state2==11||state2==12) && this.modifiers[11] <= 0;
    }

    /**
     * Returns true only when range is 1 and the unit ahead has no frames or starts script 4;
     * otherwise a free tile is moved into and false is returned.
     */
    final boolean canUseSkill(int range) {

        BattleUnit byOffset;
        // The look-ahead distance is twice state[22], or 0 while ready is set.
        byte flag2 = (byte) (this.state[22] << 1);
        if (this.ready) {
            flag2 = 0;
        }
        short[] target = this.world.tileToScreen(this.stats[0], this.stats[1], flag2, this.state[9]);
        short targetX = target[0];
        short targetY = target[1];
        if ((byOffset = this.world.findUnitAt(targetX, targetY, this, true, null, 3)) != null && byOffset != this) {
            if (range == 1) {
                if (byOffset.frames == null) {
                    return true;
                }
                if (byOffset.canUseItem(4)) {
                    // The script is queued on world.effects and the game switches to screen 4
                    // through changeMode.
                    ScriptRunner script = new ScriptRunner(byOffset.state[8], 4, this.world.lookupScript(-1, byOffset.state[8], 0, false), byOffset);
                    this.world.effects.addElement(script);
                    this.world.game.nextScreen = 4;
                    this.world.changeMode(0, 17, true);
                    return true;
                }
            }
            // A unit without frames does not block, so the step goes ahead.
            if (byOffset.frames == null) {
                byOffset = null;
            }
        }

        if (byOffset == null) {
            this.stats[0] = targetX;
            this.stats[1] = targetY;
            // The iso coordinates from screenToIso are kept in state[0] and state[1]; dirtyMask
            // bit 2 asks for the new position to be redrawn.
            short[] size = this.world.screenToIso(this.stats[0], this.stats[1], null, true);
            this.state[0] = (byte) size[0];
            this.state[1] = (byte) size[1];
            this.world.dirtyMask |= 2;
        }
        return false;
    }

    protected int gold = 0;
    protected short comboCount = 0;
    protected short levelPoints = 0;
    protected short bonus;
    protected short talentPoints;
    private boolean running;
    protected boolean comboBlocked;
    protected short cursorIndex;
    protected boolean paused2;
    protected boolean isActive;
    protected short reserve2;
    protected boolean displayed;
    protected boolean dirty;
    /**
     * Alternating entries: a message text, then its int[2] of y position and colour value, so
     * indices 2k and 2k + 1 belong together.
     */
    private Vector messages =new Vector();
    protected short comboTimer;
    protected short cursorPos;
    protected short threshold =10;
    protected boolean active;
    protected boolean running2;

    /**
     * Draws nothing while the unit has no frames or paused2 is set.
     */
    final void drawHud(Graphics g) {
        if (this.frames == null) {
            return;
        }
        if (this.paused2) {
            return;
        }
        this.screen.drawFrame(g, this.screen.hudSprite, Painter.screenWidth/2, Painter.screenHeight/2, 0, -1,null);
        short[] pos = this.screen.layoutRect(null, this.screen.hudSprite, Painter.screenWidth/2, Painter.screenHeight/2,0, 4);
        // Each bar is 40 pixels at full; vitals of 75 out of 300 give 75 * 40 / 300 = 10 pixels,
        // clipped through the rectangle passed to drawFrame.
        int w = (this.vitals[0] * 40) / this.vitals[1];
        this.screen.drawFrame(g, this.screen.hudSprite, pos[0], pos[1], 1, 0, new short[]{pos[0], pos[1], (short) (pos[0] + w), (short) (pos[1]+3)});

        short[] pos2 = this.screen.layoutRect(null, this.screen.hudSprite, Painter.screenWidth/2, Painter.screenHeight/2,0, 5);
        int w2 = (this.stats[4] * 40) / this.stats[6];
        this.screen.drawFrame(g, this.screen.hudSprite, pos2[0], pos2[1], 1, 1, new short[]{pos2[0], pos2[1], (short) (pos2[0] + w2), (short) (pos2[1]+3)});

        short[] pos3 = this.screen.layoutRect(null, this.screen.hudSprite, Painter.screenWidth/2, Painter.screenHeight/2, 0,6);
        // The experience bar is 2 pixels high where the other two are 3.
        int w3 = (this.expHistory[0] * 40) / this.expHistory[1];
        this.screen.drawFrame(g, this.screen.hudSprite, pos3[0], pos3[1], 1, 2, new short[]{pos3[0], pos3[1], (short) (pos3[0] + w3), (short) (pos3[1]+2)});

        g.setColor(1827328);
        if (this.bonus1 > 0) {
            // Timers bonus1 to bonus3 are drawn against 24000, so 12000 fills 20 of 40 pixels.
            int avail = (this.bonus1 * 40) / 24000;
            this.screen.drawFrame(g, this.screen.hudSprite, 12, 45, 8, 8,null);
            g.fillRect(22,43,avail,3);
        }
        if (this.bonus2 > 0) {
            int avail2 = (this.bonus2 * 40) / 24000;
            this.screen.drawFrame(g, this.screen.hudSprite, 12, 61, 8, 18,null);
            g.fillRect(22,59,avail2,3);
        }
        if (this.bonus3 > 0) {
            int avail3 = (this.bonus3 * 40) / 24000;
            this.screen.drawFrame(g, this.screen.hudSprite, 12, 77, 8, 27,null);
            g.fillRect(22,75,avail3,3);
        }

        int off = this.screen.font.getHeight() + 0;
        int x = Painter.screenWidth - 40 - 42;
        if (this.buffTicks > 0) {
            int width = (this.buffTimes[1] * 40) / this.buffTimes[0];
            this.world.game.drawFrame(g, this.world.game.hudSprite, x, 5, 14, 0,null);
            g.setColor(16777215);
            g.setFont(this.screen.font);
            g.drawString(this.buffLabel, x + 40, 8, 17);
            int i = x + 20;
            this.world.game.drawFrame(g, this.world.game.hudSprite, x + 20, off + 5 + 7, 1, 0,new short[] {(short) i, (short) (off + 5 + 7), (short) (i + width), (short) ( 12 + off + 5)});
        }
        // The "@" glyph is drawn first and the number is shifted 13 pixels left per digit, so one
        // to three digits end just before it.
        if (this.comboCount > 0) {
            this.world.game.drawDigits(g, (Painter.screenWidth - 40) - 13, off + 65, "@", false, null, 7, 13);
            if (this.comboCount < 10) {
                this.world.game.drawDigits(g, ((Painter.screenWidth - 40) - 13) - 13, off + 65, new StringBuffer().append(this.comboCount).toString(), false, null, 7, 13);
            } else if (this.comboCount < 100) {
                this.world.game.drawDigits(g, ((Painter.screenWidth - 40) - 13) - 26, off + 65, new StringBuffer().append(this.comboCount).toString(), false, null, 7, 13);
            } else {
                this.world.game.drawDigits(g, ((Painter.screenWidth - 40) - 13) - 39, off + 65, new StringBuffer().append(this.comboCount).toString(), false, null, 7, 13);
            }
        }
        for (int i = 0; i < 2; i++) {
            if (this.slotIds[i + 4] >= 0) {
                short[] pos4 = this.screen.layoutRect(null, this.screen.hudSprite, Painter.screenWidth/2, Painter.screenHeight/2, 0,i + 11);
                // The icon frame is 7 for stack indices below 4 and 8 otherwise; a two-digit count
                // starts 5 pixels further left.
                this.screen.drawFrame(g, this.screen.hudSprite, pos4[0] - 6, pos4[1] - 8, 9, this.slotIds[i + 4] < 4 ? 7 : 8,null);
                if (this.stacks[this.slotIds[i + 4]][2] > 9) {
                    this.world.game.drawDigits(g, pos4[0] - 2, pos4[1] - 2, new StringBuffer().append(this.stacks[this.slotIds[i + 4]][2]).toString(), false, null, 6, 5);
                } else {
                    this.world.game.drawDigits(g, pos4[0] + 3, pos4[1] - 2, new StringBuffer().append(this.stacks[this.slotIds[i + 4]][2]).toString(), false, null, 6, 5);
                }
            }
            short[] pos5 = this.screen.layoutRect(null, this.screen.hudSprite, Painter.screenWidth/2, Painter.screenHeight/2, 0,i + 11);
            this.screen.drawFrame(g, this.screen.hudSprite, pos5[0] - 8, pos5[1] - 11, 6, i + 14,null);
        }
        for (int i = 0; i < 4; i++) {
            short[] pos6 = this.screen.layoutRect(null, this.screen.hudSprite, Painter.screenWidth/2, Painter.screenHeight/2,0, i + 7);
            if (this.slotIds[i] >= 0) {
                this.world.game.drawFrame(g, this.world.game.hudSprite, pos6[0], pos6[1], 8, this.slotIds[i],null);
                // Frame 28 is laid over a skill whose cost stats[4] cannot pay.
                if (this.stats[4] < getCost(this.slotIds[i])) {
                    this.world.game.drawFrame(g, this.world.game.hudSprite, pos6[0], pos6[1], 8, 28,null);
                }
                if (this.skills[this.slotIds[i]][4] < this.skills[this.slotIds[i]][2]) {
                    // remaining cooldown drawn as a sweep over the slot icon
                    int cd = this.cooldowns[i];
                    int val = (isBasicSlot(this.slotIds[i])?(this.world.player.skills[6][1]):0);
                    // The inverse of the countdown formula in onStep: a full countdown of 40 for
                    // base 3 and reduction 1 gives 40 * 50 * 360 / (2 * 1000) = 360 degrees, and
                    // 20 gives 180.
                    int finalVal = cd * 50 * 360 / ((this.skills[this.slotIds[i]][2]-val) * 1000);
                    // The clip keeps the arc inside the 15 by 15 slot icon; it is reset at the end
                    // of drawHud.
                    g.setClip(pos6[0] - 7, pos6[1] - 8, 15, 15);
                    g.setColor(1973790);
                    int top = pos6[0] - 9;
                    int finalVal2 = pos6[1] - 11;
                    g.fillArc(top - 4, finalVal2 - 4, 28, 28, 95, finalVal);
                }
            }
            // Button frames are 1 and 3 for the first two slots and 7 and 9 for the last two.
            this.screen.drawFrame(g, this.screen.hudSprite, pos6[0] - 7, pos6[1] - 11, 6, i < 2 ? (i * 2) + 1 : ((i + 1) * 2) + 1,null);
        }
        short[] pos7 = this.screen.layoutRect(null, this.screen.hudSprite, Painter.screenWidth/2, Painter.screenHeight/2,0, 13);
        this.screen.drawFrame(g, this.screen.hudSprite, pos7[0] - 7, pos7[1] - 11, 6, 0,null);
        for (int i = 0; i < this.messages.size() / 2; i++) {
            int[] step = (int[]) this.messages.elementAt((i << 1) + 1);
            // Messages still below their start line are queued but not drawn.
            if (step[0] <= Painter.screenHeight - 30) {
                g.setColor(23295);
                g.setColor(0);
                Painter.drawText(this.messages.elementAt(i << 1).toString(), Painter.screenWidth/2, step[0], g, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
            }
        }
        g.setClip(0, 0, Painter.screenWidth, Painter.screenHeight);
    }



    final boolean getCategory() {
        this.world.changeMode(2, 0, false);
        return true;
    }

    /**
     * Collects the item rows whose column 4 code shares the tens digit of targetCode; a units
     * digit of 0 accepts any units, otherwise it must match, so 30 takes 30 to 39 and 32 takes
     * only 32.
     */
    final void chooseRandomEntry() {
        Vector tempObjs = new Vector();
        for (int i = 0; i <= (this.screen.itemTable.size() / 2) - 2; i++) {
            int tmp;
            if ((tmp = Painter.loadString(this.screen.itemTable, i, 4, 0, null, false)) / 10 == this.targetCode / 10) {
                if (this.targetCode % 10 == 0) {
                    tempObjs.addElement(new StringBuffer().append(i).toString());
                } else if (tmp % 10 == this.targetCode % 10) {
                    tempObjs.addElement(new StringBuffer().append(i).toString());
                }
            }
        }
        if (tempObjs.size() > 0) {
            // One random match is granted as a single kind 5 item with an announcement; with no
            // match nothing happens.
            grantReward((byte) Integer.parseInt(tempObjs.elementAt((byte) this.world.random(tempObjs.size())).toString()), 5, 1, true);

        }
    }


    /**
     * Only the first active quest row among rows 11 to 15 whose item id equals id gets the
     * progress.
     */
    private void moveTo(int id, int value) {
        for (int i = 0; i < 5; i++) {
            if (this.world.questRows[i + 11][0] == 1 && id == this.world.questRows[i + 11][2]) {

                this.world.questRows[i + 11][4] += value;
                // Progress at or past column 3 marks the row done with status 2 and starts
                // world.cooldown at 9 when it is 0.
                if (this.world.questRows[i + 11][4] >= this.world.questRows[i + 11][3]) {
                    this.world.questRows[i + 11][0] = 2;
                    if (this.world.cooldown == 0) {
                        this.world.cooldown = 9;
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Column 3 of the ability table row for the skill id; onStep charges it on use and drawHud
     * greys a skill it cannot pay.
     */
    private short getCost(int id) {
        return (short) Painter.loadString(this.world.game.abilityTable, id, 3, 0, null, false);
    }

    /** The world this player acts in (same object as BattleUnit.engine). */
    protected GameWorld world;
    /** Set when the player has died (kill); the upgrade screen then ignores input. */
    protected boolean ended;
    /** Cleared when a direction key is pressed, set when a run key is released (canUseSkill). */
    protected boolean ready;
    /** Remaining repeats of action 2 (set by a script command together with duration). */
    protected byte ammo;
    protected short duration;
    /** Timer of a screen shake requested by BattleUnit.draw. */
    protected byte shakeTimer;
    /** Direction in which the next blocked step pushes the player; -1 for none. */
    protected byte pushDir = -1;
    /** Info box of the last hit unit with team value above 1: maxHp, hp, level, team, tier. */
    protected int[] bossInfo = new int[5];
    protected String bossName;
    protected int bossBarTimer;
    /** While positive, missiles pass through the player. */
    protected short invincibleTime;
    /** Menu pages opened by story scripts: A upgrade, B equipment, C, D skills. */
    protected boolean unlockedA, unlockedB, unlockedC, unlockedD;
    /** Number of bag entries in use, kept by UnitManager.adjustPopulation. */
    protected short population;
    protected int restCount;
    protected byte cooldown;
    protected boolean controlled;
    protected boolean hidden;
    protected int timer;
    protected int stepCount;
    protected int walkTimer;
    protected short stealthTimer;

    /** The HUD shows the remaining repeats, so it is redrawn. */
    final void refreshAmmo() {
        this.world.dirtyMask |= 1;
    }

    /** Stops a walk along a path (before an item or skill is used). */
    final void halt() {
        this.waypoints.removeAllElements();
    }
    /** While set, SkillPanel ignores touch input; nothing in the game sets it yet. */
    protected boolean ready2;
    /** Item master table rows: gem g is row g + runeBase - 1, enchant e is row e + charmBase - 1. */
    protected short runeBase = 104;
    protected short charmBase = 107;

    // One-line forwarders for the names other files call these methods by.
    final void addExperience(int gain, boolean learn) {
        // Takes the same arguments and applies the same bonuses and level loop as gainExperience.
        gainExperience(gain, learn);
    }

    final void addValue(int gain, boolean learn) {
        gainExperience(gain, learn);
    }

    final boolean tryAdd(int value, int kind, int amount, boolean announce) {
        // Each of these four returns grantReward's result unchanged, false only when
        // adjustPopulation refuses.
        return grantReward(value, kind, amount, announce);
    }

    final boolean addStack(int value, int kind, int amount, boolean announce) {
        return grantReward(value, kind, amount, announce);
    }

    final boolean checkCell(int value, int kind, int amount, boolean announce) {
        return grantReward(value, kind, amount, announce);
    }

    final boolean collect(int value, int kind, int amount, boolean announce) {
        return grantReward(value, kind, amount, announce);
    }
}
