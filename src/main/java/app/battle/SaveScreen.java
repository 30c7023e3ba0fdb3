/*
 * Shows a two-slot save and load menu and moves game state between the running GameWorld and MIDP
 * record stores. The store named "game" holds the sound setting, both slot labels and the small
 * per-slot summary that render draws (a level number from counterBytes and a stage text picked by
 * statusBytes), while "game1" and "game2" each hold one full game. handleAction drives the flow: a
 * confirm key runs saveSlot and then saveGame, or runs loadSlot, and leaves the outcome in result
 * for getResult. slotLabels is static, so every instance shares it, and resetSlots or loadGame
 * must have filled it before render or handleAction compare its entries with the empty-slot text.
 */
package app.battle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class SaveScreen {

    /**
     * The game's Painter, taken from currentWorld.game; it supplies buttons, fonts and messages
     * and owns chapter, stage, stageData and difficulty, which go into each slot.
     */
    private Painter canvas;
    private GameWorld game;
    // 记录存储名，存档槽位在其后追加编号
    private String storeName = "game";
    /**
     * Index 0 and 1 match slot 0 and 1; an entry equal to sceneTexts[81] marks that slot empty,
     * and any other text marks it occupied.
     */
    private static String[] slotLabels = new String[2];
    // 当前选中的存档槽位
    private int slot;
    protected byte mode;
    // 正在保存时为 true，用于显示保存提示
    private boolean saving = false;
    // 菜单结束时的结果码，由 getResult 读取
    private byte result = 0;

    /**
     * Starts on slot 0 with result 0, so getResult reads 0 until an action finishes.
     */
    public SaveScreen(GameWorld currentWorld) {
        this.game = currentWorld;
        this.canvas = currentWorld.game;
        this.mode = 0;
        this.slot = 0;
    }

    // 把两个槽位标签重置为空槽位文本
    protected final void resetSlots() {
        // Both entries get the same empty-slot text, so render and handleAction then treat both
        // slots as free.
        slotLabels[0] = this.game.sceneTexts[81];
        slotLabels[1] = this.game.sceneTexts[81];
    }

    // 把设置和槽位摘要写入记录存储
    final boolean saveGame() {
        // Writes one record in a fixed order (sound flag, two labels, dataA, dataB, viewX,
        // counterBytes, statusBytes), and loadGame reads the fields back in exactly that order.
        // Each array length goes out as a single byte, so it comes back as a signed byte and only
        // arrays of up to 127 entries round-trip.
        boolean saved = false;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(output);
        try {
            try {
                dataOut.writeBoolean(this.canvas.soundEnabled);
                dataOut.writeUTF(SaveScreen.slotLabels[0]);
                dataOut.writeUTF(SaveScreen.slotLabels[1]);
                dataOut.writeByte(this.canvas.dataA.length);
                dataOut.write(this.canvas.dataA);
                dataOut.writeByte(this.canvas.dataB.length);
                dataOut.write(this.canvas.dataB);
                dataOut.writeShort(this.game.viewX);
                dataOut.writeByte(this.game.counterBytes.length);
                dataOut.write(this.game.counterBytes);
                dataOut.writeByte(this.game.statusBytes.length);
                dataOut.write(this.game.statusBytes);
                // The old store is dropped so the reopened store holds only this record;
                // deleteRecordStore throws when the store does not exist yet, as on a first save,
                // and the inner catch lets the code below still run.
                RecordStore.deleteRecordStore(this.storeName);
            } catch(Exception e) {
            }

            dataOut.close();
            byte[] bytes = output.toByteArray();
            RecordStore store;
            (store = RecordStore.openRecordStore(this.storeName, true)).addRecord(bytes, 0, bytes.length);
            store.closeRecordStore();
            saved = true;
        } catch(Exception e) {
        }

        return saved;
    }

    // 从记录存储读回设置和槽位摘要
    final void loadGame() {
        try {
            // With create set to true, a first run gets an empty store, the loop reads nothing,
            // and the labels and settings keep their current values.
            RecordStore store = RecordStore.openRecordStore(this.storeName, true);
            // Record IDs start at 1; every non-empty record is read in turn, so a later record
            // overwrites what an earlier one set.
            for(int recordId = 1; recordId < store.getNextRecordID(); ++recordId) {
                byte[] record;
                if(store.getRecordSize(recordId) > 0 && (record = store.getRecord(recordId)) != null) {
                    ByteArrayInputStream input = new ByteArrayInputStream(record, 0, record.length);
                    DataInputStream dataIn = new DataInputStream(input);
                    try {
                        this.canvas.soundEnabled = dataIn.readBoolean();
                        SaveScreen.slotLabels[0] = dataIn.readUTF();
                        SaveScreen.slotLabels[1] = dataIn.readUTF();
                        // The length byte decides how many bytes the array takes, so the stream
                        // stays in step with saveGame's layout.
                        byte length = dataIn.readByte();
                        this.canvas.dataA = new byte[length];
                        dataIn.read(this.canvas.dataA);
                        byte length1 = dataIn.readByte();
                        this.canvas.dataB = new byte[length1];
                        dataIn.read(this.canvas.dataB);
                        this.game.viewX = dataIn.readShort();
                        byte length2 = dataIn.readByte();
                        this.game.counterBytes = new byte[length2];
                        dataIn.read(this.game.counterBytes);
                        byte length3 = dataIn.readByte();
                        this.game.statusBytes = new byte[length3];
                        dataIn.read(this.game.statusBytes);
                    } catch(Exception e) {
                    }

                    dataIn.close();
                }
            }

            store.closeRecordStore();
            return;
        } catch(Exception e) {
            return;
        }
    }

    // 处理按键或触屏输入：选择槽位、保存或读取
    final void handleAction(boolean saveMode, int key, int pointer) {
        // A non-zero pointer packs x in the high 16 bits and y in the low 16; for example (100 <<
        // 16) | 200 gives x 100 and y 200.
        if(pointer != 0) {
            int pointerX = pointer >> 16;
            int pointerY = pointer & 65535;
            // Touch areas are registered whose last argument matches the switch cases below (-6,
            // -7, 50, 56), so pickOption turns a tap into the same key code a key press would
            // give.
            this.canvas.addButton(0, 0, Painter.screenHeight - 34, 30, 22, -6);
            this.canvas.addButton(1, Painter.screenWidth - 34, Painter.screenHeight - 34, 30, 22, -7);
            this.canvas.setButton(2, 30, 110, 120, 50, 50);
            this.canvas.setButton(3, 30, 160, 120, 50, 56);
            key = this.canvas.pickOption(pointerX, pointerY);
        }

        this.canvas.clearScreen();
        this.canvas.flush();
        // -7 goes back, -6, -5 and 53 confirm, and -2, -1, 50 and 56 move the cursor; any other
        // key only clears and flushes the screen.
        switch(key) {
            case -7: {
                // Back leaves the menu with result 0 and cursor 0, and sets dirtyMask to 127 so
                // the game view is drawn again.
                this.slot = 0;
                this.canvas.reset();
                this.canvas.flush();
                this.canvas.dirty = true;
                this.game.dirtyMask = 127;
                this.result = 0;
                return;
            }
            case -6:
            case -5:
            case 53: {
                boolean confirmed = false;
                if(saveMode) {
                    // Saving over an occupied slot asks for confirmation first, while an empty
                    // slot is written at once.
                    if(!SaveScreen.slotLabels[this.slot].equals(this.game.sceneTexts[81])) {
                        // The saving flag switches render's bottom prompt to the in-progress text,
                        // and every path below sets it back to false.
                        this.saving = true;
                        if(DialogView.getInstance(this.game).showConfirm(this.canvas.getMessage(4, 6), 3)) {
                            confirmed = true;
                        }
                        else {
                            // Declining leaves confirmed false, so control reaches the break below
                            // and the menu stays open with result unchanged.
                            this.saving = false;
                        }
                    }
                    else {
                        this.saving = true;
                        confirmed = true;
                    }

                    if(confirmed) {
                        // The store number is the slot plus one: slot 0 writes "game1" and slot 1
                        // writes "game2".
                        if(!this.saveSlot(this.slot + 1)) {
                            this.saving = false;
                            DialogView.getInstance(this.game).show(this.canvas.getMessage(4, 5), null, 3);
                        }
                        else {
                            this.saving = false;
                            DialogView.getInstance(this.game).show(this.canvas.getMessage(4, 4), null, 3);
                            // The label now differs from the empty-slot text, so the slot counts
                            // as occupied; saveGame then stores this label together with the
                            // counterBytes and statusBytes summary that saveSlot has just updated.
                            SaveScreen.slotLabels[this.slot] = this.game.sceneTexts[82 + this.slot];
                            this.saveGame();
                        }

                        this.canvas.reset();
                        this.canvas.flush();
                        this.canvas.dirty = true;
                        this.game.dirtyMask = 127;
                        this.slot = 0;
                        // Result 2 is set after every confirmed save attempt, whether saveSlot
                        // succeeded or failed.
                        this.result = 2;
                        return;
                    }

                    break;
                }

                // Load mode: only an occupied slot can be loaded, and it needs confirmation first.
                if(!SaveScreen.slotLabels[this.slot].equals(this.game.sceneTexts[81])) {
                    if(DialogView.getInstance(this.game).showConfirm(this.canvas.getMessage(4, 8), 3)) {
                        // busy stays true for the whole of loadSlot and is cleared once it
                        // returns.
                        this.canvas.busy = true;
                        if(!this.loadSlot(this.slot + 1)) {
                            // A failed load with progress at 100 shows a message.
                            if(this.canvas.progress == 100) {
                                DialogView.getInstance(this.game).show(this.canvas.getMessage(4, 2), null, 3);
                            }
                            else {
                                this.game.stopped = true;
                                this.result = 1;
                            }

                            this.result = 2;
                        }
                        else {
                            // Result 1 is set only when loadSlot returns true.
                            this.result = 1;
                        }

                        this.canvas.busy = false;
                        this.canvas.reset();
                        this.canvas.flush();
                        this.canvas.dirty = true;
                        this.game.dirtyMask = 127;
                        this.slot = 0;
                        return;
                    }

                    break;
                }

                // Picking an empty slot in load mode only shows a message; slot, result and the
                // screen state are left as they are.
                DialogView.getInstance(this.game).show(this.canvas.getMessage(4, 10), null, 3);
                return;
            }
            case -2:
            case -1:
            case 50:
            case 56: {
                // moveCursor picks the next slot index, and the only values in use are 0 and 1.
                this.slot = Painter.moveCursor(this.slot, 2, key, 2);
                this.canvas.reset();
                this.canvas.flush();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Reads 0 after back (and before any action), 1 after a successful load, and 2 after a
     * confirmed save or a failed load.
     */
    final byte getResult() {
        return this.result;
    }

    // 绘制两个存档槽位、提示文字和软键
    protected final void render(Graphics graphics) {
        short width = Painter.screenWidth;
        short height = Painter.screenHeight;
        graphics.setColor(2296324);
        graphics.fillRect(0, 0, width, height);
        short[] secondPanel = new short[2];
        // Both 120×50 panels are centred horizontally and stacked with no gap; on a 240×320 screen
        // the first sits at (60, 110) and the second at (60, 160).
        short firstX = (short)((Painter.screenWidth - 120) / 2);
        short firstY = (short)(Painter.screenHeight / 2 - 50);
        secondPanel[0] = (short)((Painter.screenWidth - 120) / 2);
        secondPanel[1] = (short)(Painter.screenHeight / 2);
        // The selected slot also gets an inner 114×44 panel inset by 3 pixels on each side, which
        // marks it as highlighted.
        if(this.slot == 0) {
            this.canvas.drawPanel(graphics, firstX, firstY, 120, 50, 1248525, 12, 12, 1, 5, 0);
            this.canvas.drawPanel(graphics, secondPanel[0], secondPanel[1], 120, 50, 1248525, 12, 12, 1, 5, 0);
            this.canvas.drawPanel(graphics, firstX + 3, firstY + 3, 114, 44, 1248525, 12, 12, 1, 8, -1);
        }
        else {
            this.canvas.drawPanel(graphics, firstX, firstY, 120, 50, 1248525, 12, 12, 1, 5, 0);
            this.canvas.drawPanel(graphics, secondPanel[0], secondPanel[1], 120, 50, 1248525, 12, 12, 1, 5, 0);
            this.canvas.drawPanel(graphics, secondPanel[0] + 3, secondPanel[1] + 3, 114, 44, 1248525, 12, 12, 1, 8, -1);
        }

        // An occupied slot shows two lines, a prefixed level number from counterBytes[0] and a
        // stage text that statusBytes[0] picks from message group 7; text is white (0xFFFFFF) when
        // this slot is selected and black otherwise.
        if(!SaveScreen.slotLabels[0].equals(this.game.sceneTexts[81])) {
            String level = new StringBuffer().append(this.game.counterBytes[0]).toString();
            String stageText = this.canvas.getMessage(7, this.game.statusBytes[0]);
            // The panel height is split into three equal gaps around two text lines; with a
            // 16-pixel font the gap is (50 - 32) / 3 = 6, so the lines start at y + 6 and y + 28.
            int gap = (50 - (this.canvas.font.getHeight() << 1)) / 3;
            if(this.slot == 0) {
                graphics.setColor(16777215);
                // Adding 60 (half the panel width) and subtracting half the text width centres
                // each line in the panel.
                graphics.drawString(new StringBuffer("\u7b49\u7ea7").append(level).toString(), firstX + 60 - this.canvas.font.stringWidth(new StringBuffer("\u7b49\u7ea7").append(level).toString()) / 2, firstY + gap, 0);
                graphics.drawString(stageText, firstX + 60 - this.canvas.font.stringWidth(stageText) / 2, firstY + (gap << 1) + this.canvas.font.getHeight(), 0);
            }
            else {
                graphics.setColor(0);
                graphics.drawString(new StringBuffer("\u7b49\u7ea7").append(level).toString(), firstX + 60 - this.canvas.font.stringWidth(new StringBuffer("\u7b49\u7ea7").append(level).toString()) / 2, firstY + gap, 0);
                graphics.drawString(stageText, firstX + 60 - this.canvas.font.stringWidth(stageText) / 2, firstY + (gap << 1) + this.canvas.font.getHeight(), 0);
            }
        }
        else if(this.slot == 0) {
            graphics.setColor(16777215);
            // An empty slot shows only its label, centred vertically around y + 25, the middle of
            // the 50-pixel panel.
            graphics.drawString(this.game.sceneTexts[81], firstX + 60 - this.canvas.font.stringWidth(this.game.sceneTexts[81]) / 2, firstY + 25 - this.canvas.font.getHeight() / 2, 0);
        }
        else {
            graphics.setColor(0);
            graphics.drawString(this.game.sceneTexts[81], firstX + 60 - this.canvas.font.stringWidth(this.game.sceneTexts[81]) / 2, firstY + 25 - this.canvas.font.getHeight() / 2, 0);
        }

        // The second slot uses the same layout, and its colours flip the same way: white when slot
        // is 1 and black when slot is 0.
        if(!SaveScreen.slotLabels[1].equals(this.game.sceneTexts[81])) {
            String level = new StringBuffer().append(this.game.counterBytes[1]).toString();
            String stageText = this.canvas.getMessage(7, this.game.statusBytes[1]);
            int gap = (50 - (this.canvas.font.getHeight() << 1)) / 3;
            if(this.slot == 0) {
                graphics.setColor(0);
                graphics.drawString(new StringBuffer("\u7b49\u7ea7").append(level).toString(), secondPanel[0] + 60 - this.canvas.font.stringWidth(new StringBuffer("\u7b49\u7ea7").append(level).toString()) / 2, secondPanel[1] + gap, 0);
                graphics.drawString(stageText, secondPanel[0] + 60 - this.canvas.font.stringWidth(stageText) / 2, secondPanel[1] + (gap << 1) + this.canvas.font.getHeight(), 0);
            }
            else {
                graphics.setColor(16777215);
                graphics.drawString(new StringBuffer("\u7b49\u7ea7").append(level).toString(), secondPanel[0] + 60 - this.canvas.font.stringWidth(new StringBuffer("\u7b49\u7ea7").append(level).toString()) / 2, secondPanel[1] + gap, 0);
                graphics.drawString(stageText, secondPanel[0] + 60 - this.canvas.font.stringWidth(stageText) / 2, secondPanel[1] + (gap << 1) + this.canvas.font.getHeight(), 0);
            }
        }
        else if(this.slot == 0) {
            graphics.setColor(0);
            graphics.drawString(this.game.sceneTexts[81], secondPanel[0] + 60 - this.canvas.font.stringWidth(this.game.sceneTexts[81]) / 2, secondPanel[1] + 25 - this.canvas.font.getHeight() / 2, 0);
        }
        else {
            graphics.setColor(16777215);
            graphics.drawString(this.game.sceneTexts[81], secondPanel[0] + 60 - this.canvas.font.stringWidth(this.game.sceneTexts[81]) / 2, secondPanel[1] + 25 - this.canvas.font.getHeight() / 2, 0);
        }

        // The prompt is drawn only while no dialog has lines to show, so it never overlaps a
        // DialogView box.
        if(DialogView.lines == null) {
            graphics.setColor(16777215);
            if(!this.saving) {
                // The prompt sits a quarter of the screen height up from the bottom, at y 240 on a
                // 320-pixel screen.
                graphics.drawString(this.game.sceneTexts[82 + this.slot], width / 2 - this.canvas.font.stringWidth(this.game.sceneTexts[82 + this.slot]) / 2, Painter.screenHeight - Painter.screenHeight / 4, 0);
            }
            else {
                graphics.drawString("\u4fdd\u5b58\u4e2d...", width / 2 - this.canvas.font.stringWidth("\u4fdd\u5b58\u4e2d...") / 2, Painter.screenHeight - Painter.screenHeight / 4, 0);
            }
        }

        BaseScreen.drawSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de", 5, Painter.screenHeight, 16777215);
    }

    // 把当前游戏状态写入编号为 slotNum 的存档
    private boolean saveSlot(int slotNum) {
        // Writes a whole game in a fixed order that loadSlot reads back field by field; several
        // arrays are written without a row width, and loadSlot assumes fixed widths for them, so
        // any change here has to be matched there.
        boolean saved = false;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(output);
        try {
            try {
                // Counters go first through Painter.writeArray, and loadSlot reads them back with
                // Painter.readArray at the same point.
                Painter.writeArray(dataOut, this.game.counters, 1);
                // A null flag array is written as length 0, and loadSlot turns length 0 back into
                // null, so an empty non-null array also comes back as null.
                for(int index = 0; index < this.game.stateFlags.length; ++index) {
                    if(this.game.stateFlags[index] == null) {
                        dataOut.writeByte(0);
                    }
                    else {
                        dataOut.writeByte(this.game.stateFlags[index].length);
                        dataOut.write(this.game.stateFlags[index]);
                    }
                }

                // Only the row count is written, and loadSlot rebuilds each row as 5 bytes.
                dataOut.writeByte(this.game.questRows.length);
                for(int index = 0; index < this.game.questRows.length; ++index) {
                    dataOut.write(this.game.questRows[index]);
                }

                this.game.player.writeState(dataOut);
                // The actor count is a short, so it is not limited to 127 the way the byte counts
                // are.
                dataOut.writeShort(this.game.actors.size());
                for(int index = 0; index < this.game.actors.size(); ++index) {
                    ((BattleUnit)this.game.actors.elementAt(index)).writeState(dataOut);
                }

                // Written raw without a length, and loadSlot reads back exactly 6 bytes.
                dataOut.write(this.game.player.slotIds);
                // loadSlot rebuilds each equipment row as 8 bytes and then reads rows 0, 1, 2 and
                // 4, so fewer than five rows makes the load fail.
                dataOut.writeByte(this.game.player.equipment.length);
                for(int index = 0; index < this.game.player.equipment.length; ++index) {
                    dataOut.write(this.game.player.equipment[index]);
                }

                // loadSlot reads each item back as 8 bytes.
                dataOut.writeByte(this.game.player.items.size());
                for(int index = 0; index < this.game.player.items.size(); ++index) {
                    dataOut.write((byte[])this.game.player.items.elementAt(index));
                }

                // Stack rows come back as 4 bytes each.
                dataOut.writeByte(this.game.player.stacks.length);
                for(int index = 0; index < this.game.player.stacks.length; ++index) {
                    dataOut.write(this.game.player.stacks[index]);
                }

                dataOut.writeByte(this.game.player.occupied.length);
                dataOut.write(this.game.player.occupied);
                Painter.writeArray(dataOut, this.game.player.expHistory, 1);
                dataOut.writeShort(this.game.player.talentPoints);
                dataOut.writeShort(this.game.player.bonus);
                // Cooldown rows come back as 2 bytes each, followed by exactly 8 bytes for
                // cooldowns.
                dataOut.writeByte(this.game.cooldownTable.length);
                for(int index = 0; index < this.game.cooldownTable.length; ++index) {
                    dataOut.write(this.game.cooldownTable[index]);
                }

                dataOut.write(this.game.cooldowns);
                dataOut.writeShort(this.game.killCount);
                dataOut.writeShort(this.game.bossKills);
                dataOut.writeShort(this.game.goldEarned);
                dataOut.writeShort(this.game.itemsUsed);
                dataOut.writeShort(this.game.viewY);
                dataOut.writeByte(this.game.player.cursorFrame);
                dataOut.writeByte(this.game.player.tick);
                dataOut.writeInt(this.game.player.gold);
                dataOut.writeByte(this.game.player.marker);
                dataOut.writeByte(this.game.stageId);
                // Extra rows come back as 4 bytes each.
                dataOut.writeByte(this.game.player.extras.length);
                for(int index = 0; index < this.game.player.extras.length; ++index) {
                    dataOut.write(this.game.player.extras[index]);
                }

                dataOut.writeByte(this.game.player.activeTab);
                // chapter is stored plus one. loadSlot assigns the stored byte straight to
                // chapter, then takes the one off again.
                dataOut.writeByte(this.canvas.chapter + 1);
                dataOut.writeByte(this.canvas.stage);
                dataOut.writeByte(this.canvas.stageData.length);
                dataOut.write(this.canvas.stageData);
                // This value comes back in loadSlot and is passed to getStat(0, value, true) only
                // after the actors are back in place.
                dataOut.writeInt(this.game.getStat(0, 0, false));
                dataOut.writeByte(this.canvas.difficulty);
                dataOut.writeBoolean(UnitManager.paused);
                dataOut.writeShort(this.game.player.threshold);
                // The panels the story has unlocked (script sys-op 4) come back with the game.
                dataOut.writeBoolean(this.game.player.unlockedA);
                dataOut.writeBoolean(this.game.player.unlockedB);
                dataOut.writeBoolean(this.game.player.unlockedC);
                dataOut.writeBoolean(this.game.player.unlockedD);
                // The menu summary for this slot (player.state[5] and stageId) changes here in
                // memory, and it reaches the "game" store only when handleAction calls saveGame
                // afterwards.
                this.game.counterBytes[slotNum - 1] = this.game.player.state[5];
                this.game.statusBytes[slotNum - 1] = this.game.stageId;
                // As in saveGame, the slot store is dropped so it ends up with a single record,
                // and the exception from a missing store is caught.
                RecordStore.deleteRecordStore(new StringBuffer(String.valueOf(this.storeName)).append(slotNum).toString());
            } catch(Exception e) {
            }

            dataOut.close();
            byte[] bytes = output.toByteArray();
            RecordStore store;
            (store = RecordStore.openRecordStore(new StringBuffer(String.valueOf(this.storeName)).append(slotNum).toString(), true)).addRecord(bytes, 0, bytes.length);
            store.closeRecordStore();
            saved = true;
        } catch(Exception e) {
        }

        return saved;
    }

    // 从编号为 slotNum 的存档恢复游戏状态
    private boolean loadSlot(int slotNum) {
        // The scene is reset before any read, so nothing from the running game survives into the
        // loaded one.
        this.game.initScene();
        // Scripts still stacked from the game that was quit must not run in the loaded one.
        this.game.effects.removeAllElements();
        boolean loaded = false;
        try {
            this.game.paused = true;
            // With create set to true, a slot store that was never written opens empty, the loop
            // does nothing, and the method returns false.
            RecordStore store = RecordStore.openRecordStore(new StringBuffer(String.valueOf(this.storeName)).append(slotNum).toString(), true);
            int recordId = 1;
            while(recordId < store.getNextRecordID()) {
                byte[] record;
                // Empty or null records are skipped; the first usable record is the save.
                if(store.getRecordSize(recordId) <= 0 || (record = store.getRecord(recordId)) == null) {
                    recordId++;
                    continue;
                }

                ByteArrayInputStream input = new ByteArrayInputStream(record, 0, record.length);
                DataInputStream dataIn = new DataInputStream(input);
                try {
                    this.game.counters = (int[])Painter.readArray(dataIn, 0, 1);
                    for(int index = 0; index < this.game.stateFlags.length; ++index) {
                        byte length;
                        if((length = dataIn.readByte()) == 0) {
                            this.game.stateFlags[index] = null;
                        }
                        else {
                            this.game.stateFlags[index] = new byte[length];
                            dataIn.read(this.game.stateFlags[index]);
                        }
                    }

                    byte rowCount = dataIn.readByte();
                    // Each quest row is 5 bytes wide, matching what saveSlot wrote row by row.
                    this.game.questRows = new byte[rowCount][5];
                    for(int index = 0; index < rowCount; ++index) {
                        dataIn.read(this.game.questRows[index]);
                    }

                    // A new BattleHud replaces the player before its state is read, so nothing
                    // from the old player remains.
                    this.game.stopped = false;
                    this.game.player = new BattleHud(this.game);
                    this.game.player.readState(dataIn);
                    // The rest of the record is read only when enterStage returns true; otherwise
                    // loaded stays false.
                    if(this.game.enterStage(this.game.getStat(2, 0, false), -1, -1, 0, true)) {
                        short actorCount = dataIn.readShort();
                        // Units of a stage left earlier must go, or the indexes below would not line up.
                        this.game.actors.removeAllElements();
                        for(int index = 0; index < actorCount; ++index) {
                            BattleUnit unit = new BattleUnit(this.game);
                            this.game.actors.addElement(unit);
                            ((BattleUnit)this.game.actors.elementAt(index)).readState(dataIn);
                            // A negative frameSetId means the unit has no frame table.
                            if(((BattleUnit)this.game.actors.elementAt(index)).frameSetId >= 0) {
                                ((BattleUnit)this.game.actors.elementAt(index)).frames = this.canvas.frameSets[((BattleUnit)this.game.actors.elementAt(index)).frameSetId];
                            }
                        }

                        // Exactly 6 bytes, the raw slotIds that saveSlot wrote without a length.
                        this.game.player.slotIds = new byte[6];
                        dataIn.read(this.game.player.slotIds);
                        byte gridCount = dataIn.readByte();
                        this.game.player.equipment = new byte[gridCount][8];
                        for(int index = 0; index < this.game.player.equipment.length; ++index) {
                            dataIn.read(this.game.player.equipment[index]);
                        }

                        // Each slot index comes from the first byte of an equipment row; for
                        // example equipment[0][0] = 3 gives 3 - 1 + 9 = 11, and equipment[1][0] =
                        // 27 gives (27 - 1 - 22) / 4 + 30 = 31.
                        this.canvas.setSlot(9, this.game.player.equipment[0][0] - 1 + 9);
                        this.canvas.setSlot(30, (this.game.player.equipment[1][0] - 1 - 22) / 4 + 30);
                        this.canvas.setSlot(58, (this.game.player.equipment[2][0] - 1 - 23) / 4 + 58);
                        this.canvas.setSlot(44, (this.game.player.equipment[4][0] - 1 - 25) / 4 + 44);
                        byte itemCount = dataIn.readByte();
                        // The vector starts with room for exactly itemCount items, and each item
                        // is 8 bytes.
                        this.game.player.items = new Vector(itemCount);
                        for(int index = 0; index < itemCount; ++index) {
                            byte[] item = new byte[8];
                            dataIn.read(item);
                            this.game.player.items.addElement(item);
                        }

                        byte stackCount = dataIn.readByte();
                        this.game.player.stacks = new byte[stackCount][4];
                        for(int index = 0; index < this.game.player.stacks.length; ++index) {
                            dataIn.read(this.game.player.stacks[index]);
                        }
                        // The count of used bag cells is not stored: it is counted again from the bag just read.
                        this.game.player.population = (short) InventoryScene.bagRows(this.game.player).length;

                        byte occupiedLength = dataIn.readByte();
                        this.game.player.occupied = new byte[occupiedLength];
                        dataIn.read(this.game.player.occupied);
                        this.game.player.expHistory = (int[])Painter.readArray(dataIn, 0, 1);
                        this.game.player.talentPoints = dataIn.readShort();
                        this.game.player.bonus = dataIn.readShort();
                        byte cooldownCount = dataIn.readByte();
                        this.game.cooldownTable = new byte[cooldownCount][2];
                        for(int index = 0; index < this.game.cooldownTable.length; ++index) {
                            dataIn.read(this.game.cooldownTable[index]);
                        }

                        // Cooldowns are a fixed 8 bytes with no stored length.
                        this.game.cooldowns = new byte[8];
                        dataIn.read(this.game.cooldowns);
                        this.game.killCount = dataIn.readShort();
                        this.game.bossKills = dataIn.readShort();
                        this.game.goldEarned = dataIn.readShort();
                        this.game.itemsUsed = dataIn.readShort();
                        this.game.viewY = dataIn.readShort();
                        this.game.player.cursorFrame = dataIn.readByte();
                        this.game.player.tick = dataIn.readByte();
                        this.game.player.gold = dataIn.readInt();
                        this.game.player.marker = dataIn.readByte();
                        this.game.stageId = dataIn.readByte();
                        byte extraCount = dataIn.readByte();
                        this.game.player.extras = new byte[extraCount][4];
                        for(int index = 0; index < this.game.player.extras.length; ++index) {
                            dataIn.read(this.game.player.extras[index]);
                        }

                        this.game.player.activeTab = dataIn.readByte();
                        // chapter still holds the stored value here, which is one more than the
                        // saved chapter.
                        this.canvas.chapter = dataIn.readByte();
                        this.canvas.stage = dataIn.readByte();
                        this.canvas.clearTile(9);
                        this.canvas.clearTile(10);
                        this.canvas.clearTile(11);
                        // Because chapter is still one too high, chapter - 1 is the saved chapter;
                        // a saved chapter 2 is stored as 3 and clears tile (2, stage).
                        this.canvas.clearTile(this.canvas.chapter - 1, this.canvas.stage);
                        // Takes off the one that saveSlot added, so chapter reads back as it was saved.
                        this.canvas.chapter = (byte) (this.canvas.chapter - 1);
                        byte stageDataLength = dataIn.readByte();
                        this.canvas.stageData = new byte[stageDataLength];
                        dataIn.read(this.canvas.stageData);
                        // The stat is kept until the actor list and sort order are rebuilt, and
                        // applied further below.
                        int savedStat = dataIn.readInt();
                        short[] screenPos = new short[2];
                        // The camera is placed on the tile next to the player in the direction
                        // state[9] points, with the screen position written into screenPos.
                        this.game.isoToScreen(this.game.player.state[0] + GameWorld.DIRECTIONS[this.game.player.state[9]][0], this.game.player.state[1] + GameWorld.DIRECTIONS[this.game.player.state[9]][1], screenPos);
                        this.game.touchX = screenPos[0];
                        this.game.touchY = screenPos[1];
                        this.game.scrollCamera(this.game.touchX, this.game.touchY, false, true);
                        // The camera centre that the script camera steps move from is targetX/targetY.
                        this.game.targetX = this.game.touchX;
                        this.game.targetY = this.game.touchY;
                        // The draw-order list is rebuilt with the player first, then each actor in
                        // load order.
                        this.game.sortedActors.removeAllElements();
                        this.game.setPlayer(this.game.player);
                        for(int index = 0; index < this.game.actors.size(); ++index) {
                            this.game.addSortedActor((BattleUnit)this.game.actors.elementAt(index));
                        }

                        this.game.getStat(0, savedStat, true);
                        // The remaining fields follow in the order saveSlot wrote them after the
                        // stat.
                        this.canvas.difficulty = dataIn.readByte();
                        UnitManager.paused = dataIn.readBoolean();
                        this.game.player.threshold = dataIn.readShort();
                        this.game.player.unlockedA = dataIn.readBoolean();
                        this.game.player.unlockedB = dataIn.readBoolean();
                        this.game.player.unlockedC = dataIn.readBoolean();
                        this.game.player.unlockedD = dataIn.readBoolean();
                        // Set only when every read above has succeeded; any exception skips it and
                        // the method returns false.
                        loaded = true;
                    }
                } catch(Exception e) {
                }

                dataIn.close();
                // The loop stops after the first usable record, whether or not it loaded.
                break;
            }

            store.closeRecordStore();
            return loaded;
        } catch(Exception e) {
        }

        return loaded;
    }
}
