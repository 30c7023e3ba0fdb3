/*
 * Shows modal text dialogs: runDialog wraps and lays out a string for one of the display modes 0
 * to 7, plays any opening, timed or scrolling phase, and then blocks in a key and pointer loop
 * until it has a result code. paint and its helpers draw whatever state those blocking calls have
 * set up. The two sides share instance fields and the static lines, mode and scrollY, so paint
 * only has text to show between layout and the cleanup at the end of runDialog. presentLines
 * prepares colour-tagged rows that drawLines shows a page at a time, and the mode-7 typewriter in
 * paint sets finished to end the wait in runDialog.
 */
package app.battle;

import javax.microedition.lcdui.Graphics;

public final class DialogView {
    /**
     * Typewriter state for mode 7: how many characters of lines[0] have been appended to typed so
     * far.
     */
    private int charIndex = 0;
    private StringBuffer typed = null;
    /**
     * Set by the mode-7 typewriter in paint once the whole string has been typed; runDialog polls
     * it.
     */
    private boolean finished;
    private Painter painter;
    private GameWorld canvas;
    /**
     * Wrapped text of the current dialog, read by paint; runDialog sets it to null before
     * returning.
     */
    public static String[] lines = null;
    /**
     * Static copy of the current dialogMode, so paint and drawLines branch on the same mode the
     * blocking call uses.
     */
    private static byte mode = 0;
    private String[] options = null;
    private short textWidth;
    private short panelHeight;
    /**
     * Portrait animation frames; modes 2 and 6 replace the caller's value with icons element 1.
     */
    private short[] portrait = null;
    private short boxY;
    private short boxHeight;
    /**
     * 1 puts the mode-1 portrait and name box on the left edge; any other value puts them on the
     * right.
     */
    public byte portraitSide;
    private byte selection;
    public String speakerName = "";
    /**
     * Bit flags from the caller: 1 OK, 2 back, 4 close, 8 full redraw after the dialog closes; a
     * value with none of the low three bits set means tap or press anywhere to dismiss.
     */
    private byte buttons;
    /**
     * Last row that presentLines has revealed; drawLines ends its visible window on this row.
     */
    private int lineIndex;
    private short charCount = 0;
    /**
     * Copy of lines with colour tags carried across line breaks; drawLines may rewrite entries as
     * it draws.
     */
    private String[] shownLines;
    /**
     * Opening progress of the mode 1, 2 and 6 panel, in percent; paint scales the panel by it.
     */
    private byte openPercent;
    private static DialogView instance;
    /**
     * Credits scroll offset in pixels, shared between the mode-4 loop in runDialog and paint, and
     * reset to 0 after each roll.
     */
    private static short scrollY = 0;

    /**
     * Private so that getInstance is the only way to build one; the painter comes from the canvas
     * field game.
     */
    private DialogView(GameWorld gameCanvas) {
        this.canvas = gameCanvas;
        this.painter = gameCanvas.game;
    }

    /**
     * Lazy singleton: the canvas passed on the first call is kept, and later arguments are
     * ignored.
     */
    public static DialogView getInstance(GameWorld gameCanvas) {
        if (instance == null) {
            instance = new DialogView(gameCanvas);
        }
        return instance;
    }

    /**
     * Drops the text, options and portrait references without touching mode, layout or typewriter
     * state.
     */
    public final void reset() {
        portrait = null;
        options = null;
        lines = null;
        shownLines = null;
    }

    final void show(String str, short[] portraitAnim, int dialogMode) {
        // Mode 1 keeps whatever skip permission the canvas already has; every other mode turns
        // skipping off.
        if (dialogMode != 1) {
            this.canvas.canSkip = false;
        }
        // Flags 8 mean no OK, back or close button, so any press or tap dismisses, followed by a
        // full redraw.
        runDialog(str, 8, 0, null, portraitAnim, dialogMode);
    }

    final boolean showConfirm(String str, int dialogMode) {
        boolean confirmed;
        this.canvas.canSkip = false;
        // Flags 11 are OK plus back plus full redraw; only the OK result 1 counts as a yes, so
        // back, close or a dismiss all give false.
        if (runDialog(str, 11, 0, null, null, dialogMode) == 1) {
            confirmed = true;
        } else {
            confirmed = false;
        }
        return confirmed;
    }

    /**
     * Blocks until the dialog ends and returns 1 for OK or skip, 2 for back, 4 for close or
     * dismiss, and 0 when mode 4 ends. When options are present the selection is added above bit
     * 8. Layout runs first, then the mode's own phase, then the input loop. Modes 5 and 7 set a
     * result before the loop, and mode 4 skips the loop, so only the other modes wait for input.
     */
    private int runDialog(String str, int buttonFlags, int extra, String[] choices, short[] portraitAnim, int dialogMode) {
        int result = 0;
        mode = (byte) dialogMode;
        // Default width for modes not in the switch below; each case then chooses its own margin.
        this.textWidth = (short) (Painter.screenWidth - 16);
        this.portrait = portraitAnim;
        this.buttons = (byte) buttonFlags;
        switch (dialogMode) {
            case 0:
            case 5:
                this.textWidth = (short) (Painter.screenWidth - 28);
                lines = this.painter.wrapText(str, this.textWidth, true, 0, true);
                // Mode 0 and 5: the panel is just tall enough for the wrapped lines plus 3 pixels.
                this.panelHeight = (short) ((lines.length * this.painter.lineHeight) + 3);
                this.boxHeight = (short) Math.max(lines.length * this.painter.lineHeight, this.panelHeight);
                break;
            case 1:
                // Mode 1 has a fixed four-line panel; longer text is paged by presentLines.
                this.panelHeight = (short) (this.painter.lineHeight << 2);
                this.textWidth = (short) (Painter.screenWidth - 36);
                lines = this.painter.wrapText(str, this.textWidth, true, 0, true);
                this.boxHeight = (short) Math.max(lines.length * this.painter.lineHeight, this.panelHeight);
                break;
            case 2:
                this.panelHeight = (short) (this.painter.lineHeight * 3);
                this.textWidth = (short) (Painter.screenWidth - 32);
                lines = this.painter.wrapText(str, this.textWidth, true, 0, true);
                // One extra line height leaves room for the centred speaker name that drawLines
                // puts above the text.
                this.boxHeight = (short) ((lines.length * this.painter.lineHeight) + this.painter.lineHeight);
                this.panelHeight = this.boxHeight;
                // Modes 2 and 6 always use icons element 1 as the portrait, whatever the caller
                // passed.
                this.portrait = (short[]) this.painter.icons.elementAt(1);
                if (this.speakerName.equals("")) {
                    this.speakerName = this.painter.texts[97];
                    break;
                }
                break;
            case 3:
                this.textWidth = (short) (Painter.screenWidth - 16);
                lines = this.painter.wrapText(str, this.textWidth, true, 0, true);
                this.boxHeight = (short) (lines.length * this.painter.lineHeight);
                break;
            case 4:
                this.textWidth = (short) (Painter.screenWidth - 24);
                lines = this.painter.wrapText(str, this.textWidth, true, 0, true);
                this.boxHeight = (short) (lines.length * this.painter.lineHeight);
                break;
            case 6:
                this.panelHeight = (short) (this.painter.lineHeight * 3);
                this.textWidth = (short) (Painter.screenWidth - 32);
                // Mode 6 splits on a fixed character instead of word wrapping, so the caller
                // controls the line breaks.
                lines = Painter.split(str, 'a');
                this.boxHeight = (short) ((lines.length * this.painter.lineHeight) + this.painter.lineHeight);
                this.panelHeight = this.boxHeight;
                this.portrait = (short[]) this.painter.icons.elementAt(1);
                if (this.speakerName.equals("")) {
                    this.speakerName = this.painter.texts[97];
                    break;
                }
                break;
            case 7:
                // Mode 7 keeps the text unwrapped; paint breaks it into rows of ten characters
                // itself.
                lines = new String[1];
                lines[0] = str;
                break;
        }
        // Any OK, back or close button needs half a line more height below the text.
        if ((this.buttons & 7) != 0) {
            this.boxHeight += (short) (this.painter.lineHeight / 2);
        }
        // A box taller than the screen minus 24 pixels is clamped and becomes scrollable. Example:
        // screen height 320, line height 16, box height 360 gives (360 - 320 + 24) / 16 = 4 scroll
        // steps and a box 296 high, plus 2 more steps when buttons are shown.
        if (this.boxHeight > Painter.screenHeight - 24) {
            this.painter.scrollMax = (this.boxHeight - Painter.screenHeight) + 24;
            this.painter.scrollMax /= this.painter.lineHeight;
            this.boxHeight = (short) (Painter.screenHeight - 24);
            if ((this.buttons & 7) != 0) {
                this.painter.scrollMax += 2;
            }
        } else {
            this.painter.scrollMax = 0;
        }
        this.painter.scrollPos = 0;
        this.selection = 0;
        // Default placement is bottom-aligned with a 4-pixel margin; modes 1, 2, 3 and 6 override
        // it below.
        this.boxY = (short) ((Painter.screenHeight - this.boxHeight) - 4);
        switch (dialogMode) {
            case 1:
                this.boxY = (short) ((Painter.screenHeight - this.panelHeight) - 5);
                // Steps openPercent through 40, 60, 80 and 100 with 10 ms sleeps; paint reads it
                // to size the growing panel.
                this.openPercent = 20;
                while (this.openPercent < 100) {
                    this.openPercent = (byte) (this.openPercent + 20);
                    Painter.sleep(10);
                }
                // Mode 1 reveals text in the fixed panel height, so rows beyond a page wait for a
                // key.
                presentLines(lines, this.panelHeight, this.textWidth, this.boxY, dialogMode);
                break;
            case 2:
            case 6:
                // Modes 2 and 6 centre the box vertically.
                this.boxY = (short) ((Painter.screenHeight / 2) - (this.boxHeight / 2));
                this.openPercent = 20;
                while (this.openPercent < 100) {
                    this.openPercent = (byte) (this.openPercent + 20);
                    Painter.sleep(10);
                }
                presentLines(lines, this.boxHeight, this.textWidth, this.boxY, dialogMode);
                break;
            case 3:
                // Mode 3 places its single line three quarters of the way down the screen, the
                // same y that paint draws it at.
                this.boxY = (short) (Painter.screenHeight - (Painter.screenHeight / 4));
                this.painter.ticker.offset = 0;
                break;
            case 4:
                // Credits roll; any input speeds it up
                while (scrollY < (this.painter.lineHeight * lines.length) + Painter.screenHeight) {
                    int pointer = this.painter.getPointer();
                    int key = this.painter.getKey();
                    if (!(key == 0 && pointer == 0)) {
                        scrollY = (short) (scrollY + 8);
                    }
                    this.painter.refresh();
                }
                scrollY = 0;
                Painter.sleep(800);
                break;
            case 5:
                // Mode 5 is a fixed three-second display that returns 1 without waiting for input.
                this.canvas.timerStart = System.currentTimeMillis();
                while (System.currentTimeMillis() - this.canvas.timerStart < 3000) {
                    if (System.currentTimeMillis() - this.canvas.timerStart < 1000) {
                        System.currentTimeMillis();
                    } else if (System.currentTimeMillis() - this.canvas.timerStart > 2000) {
                        System.currentTimeMillis();
                    }
                    this.painter.refresh();
                    Painter.sleep(20);
                }
                result = 1;
                break;
            case 7:
                // finished is set by the mode-7 typewriter in paint, so this wait depends on
                // refresh actually calling paint.
                // A finished typewriter from the last mode-7 text must not end this one at once.
                this.finished = false;
                while (!this.finished) {
                    this.painter.refresh();
                    Painter.sleep(500);
                }
                Painter.sleep(2000);
                result = 1;
                break;
        }
        // A pending -7 is kept so that the input loop below, or a page wait that returned early in
        // presentLines, can still act on it as skip or back.
        if (this.painter.getKey() != -7) {
            this.painter.resetKeys();
        }
        // Mode 4 never enters this loop, so it returns 0 after the credits.
        while (result == 0 && dialogMode != 4) {
            int key = this.painter.getKey();
            int pointer = this.painter.getPointer();
            this.painter.resetPointer();
            if (pointer != 0) {
                // The pointer value packs x in the high 16 bits and y in the low 16; for example
                // (100 << 16) | 200 gives x 100 and y 200.
                int x = pointer >> 16;
                int y = pointer & 65535;
                short top = this.boxY;
                int bottom = top + this.boxHeight;
                // Button rows sit 8 pixels above the box bottom.
                int innerBottom = bottom - 8;
                this.painter.trackPointer(x, y);
                // With no buttons, a tap from the box top to 20 pixels below the inner bottom,
                // across the full width, dismisses with 4. Mode 1 instead registers two soft-key
                // regions and turns a tap on them into key -7 or -6.
                if ((this.buttons & 7) == 0) {
                    if (dialogMode != 1) {
                        int[] area = new int[4];
                        area[1] = top;
                        area[2] = Painter.screenWidth;
                        area[3] = innerBottom + 20;
                        if (Painter.hitTest(area, x, y)) {
                            result = 4;
                        }
                    } else {
                        this.painter.addButton(0, 125, 296, 70, 40, -7);
                        this.painter.addButton(1, 0, 296, 25, 40, -6);
                        key = this.painter.hitButton(x, y);
                    }
                }
                // Example: box y 200, height 100 and line height 16 give an inner bottom of 292,
                // so button taps count between y 270 and 290.
                int buttonTop = (innerBottom - this.painter.lineHeight) - 6;
                int buttonBottom = innerBottom - 2;
                if ((this.buttons & 4) == 4) {
                    // Hit areas are filled as left, top, right and bottom; close is the 12-pixel
                    // strip at the right edge.
                    int[] closeArea = new int[4];
                    closeArea[0] = Painter.screenWidth - 12;
                    closeArea[1] = buttonTop;
                    closeArea[2] = Painter.screenWidth;
                    closeArea[3] = buttonBottom;
                    if (Painter.hitTest(closeArea, x, y)) {
                        result = 4;
                    }
                }
                if ((this.buttons & 2) == 2) {
                    int[] backArea = new int[4];
                    backArea[0] = Painter.screenWidth - 44;
                    backArea[1] = buttonTop;
                    backArea[2] = Painter.screenWidth - 22;
                    backArea[3] = buttonBottom;
                    if (Painter.hitTest(backArea, x, y)) {
                        result = 2;
                    }
                }
                // A later check overwrites an earlier one, so a tap that matches several areas
                // ends with the OK result if the OK area is among them.
                if ((this.buttons & 1) == 1) {
                    int[] okArea = new int[4];
                    okArea[0] = 22;
                    okArea[1] = buttonTop;
                    okArea[2] = 44;
                    okArea[3] = buttonBottom;
                    if (Painter.hitTest(okArea, x, y)) {
                        result = 1;
                    }
                }
            }
            if (key != 0) {
                // Every key also moves the scroll position when the text is scrollable, before the
                // switch decides whether it ends the dialog.
                if (this.painter.scrollMax > 0) {
                    this.painter.scrollPos = Painter.moveCursor(this.painter.scrollPos, this.painter.scrollMax, key, 2);
                }
                switch (key) {
                    // Back key: dismisses a button-less dialog with 4, prefers back (2) when that
                    // button exists, and otherwise falls back to close (4).
                    case -8:
                        if ((this.buttons & 7) == 0) {
                            result = 4;
                        }
                        if ((this.buttons & 2) != 2) {
                            if ((this.buttons & 4) == 4) {
                                result = 4;
                                break;
                            }
                        } else {
                            result = 2;
                            break;
                        }
                        break;
                    case -7:
                        // With skipping allowed, -7 ends the dialog as OK and sets messageSkip on
                        // the canvas; otherwise it acts like -8.
                        if (this.canvas.canSkip) {
                            this.canvas.messageSkip = true;
                            result = 1;
                            break;
                        } else {
                            if ((this.buttons & 7) == 0) {
                                result = 4;
                            }
                            if ((this.buttons & 2) != 2) {
                                if ((this.buttons & 4) == 4) {
                                    result = 4;
                                    break;
                                }
                            } else {
                                result = 2;
                                break;
                            }
                        }
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Confirm keys: 4 with no buttons, 1 with OK, but close overrides OK when
                        // both bits are set.
                        if ((this.buttons & 7) == 0) {
                            result = 4;
                        }
                        if ((this.buttons & 1) == 1) {
                            result = 1;
                        }
                        if ((this.buttons & 4) == 4) {
                            result = 4;
                            break;
                        }
                        break;
                }
            }
            // Marks a region dirty and advances counters[0], which drives the portrait animation
            // and the bobbing arrow in paint.
            this.canvas.dirtyMask |= 1;
            int[] ticks = this.canvas.counters;
            ticks[0] = ticks[0] + 1;
            this.painter.refresh();
            Painter.sleep(50);
            this.painter.frameCounter = this.painter.frameCounter + 1;
        }
        this.painter.resetKeys();
        this.portrait = null;
        if (this.options != null) {
            // The selection index is packed above bit 8 so the low byte still holds the result
            // code.
            result |= this.selection << 8;
        }
        lines = null;
        this.shownLines = null;
        // The speaker name is cleared after every dialog, so it must be set again before each call
        // that should show one.
        this.speakerName = "";
        this.options = null;
        // Bit 8 requests a redraw of all seven dirty bits so the area under the dialog is
        // repainted.
        if ((buttonFlags & 8) != 0) {
            this.canvas.dirtyMask = 127;
            this.painter.refresh();
        }
        return result;
    }

    /**
     * Copies the wrapped lines into shownLines, carries open colour tags across lines, then
     * advances lineIndex row by row, pausing at page breaks for a confirm key, the -7 key or a
     * tap. A -7 key returns at once and is left pending for the input loop in runDialog.
     */
    private void presentLines(String[] source, int height, int width, int top, int dialogMode) {
        this.lineIndex = 0;
        this.charCount = 0;
        this.shownLines = null;
        this.painter.resetKeys();
        this.painter.resetPointer();
        this.boxHeight = (short) height;
        this.textWidth = (short) width;
        this.boxY = (short) top;
        this.shownLines = new String[source.length];
        // Fails with an index error when source is empty, since shownLines then has no element 0.
        this.shownLines[0] = "";
        for (int n = 0; n < source.length; n++) {
            this.shownLines[n] = source[n];
        }
        // Carry a colour tag (&n ... *) that is still open at line end over to the next line
        for (int row = 0; row < source.length; row++) {
            boolean colorOpen = false;
            int colorPos = 0;
            for (int pos = 0; pos < this.shownLines[row].length(); pos++) {
                if (this.shownLines[row].charAt(pos) == '&') {
                    colorOpen = true;
                    colorPos = pos + 1;
                }
                if (colorOpen && this.shownLines[row].charAt(pos) == '*') {
                    colorOpen = false;
                }
            }
            if (colorOpen && row + 1 < source.length) {
                this.shownLines[row + 1] = new StringBuffer().append("&").append(this.shownLines[row].charAt(colorPos)).append(this.shownLines[row + 1]).toString();
            }
        }
        for (int row = 0; row < source.length; row++) {
            // Wait for a key press before each new page
            if (row % ((this.panelHeight / this.painter.lineHeight) - 1) == 0 && row > 0 && dialogMode != 6) {
                // Keeps animating while waiting: the same frame, counter and redraw steps as the
                // input loop in runDialog.
                while (this.painter.getKey() != -6 && this.painter.getKey() != -7 && this.painter.getKey() != -5 && this.painter.getKey() != 53 && this.painter.getPointer() == 0) {
                    this.painter.frameCounter = this.painter.frameCounter + 1;
                    int[] ticks = this.canvas.counters;
                    ticks[0] = ticks[0] + 1;
                    this.canvas.dirtyMask |= 1;
                    this.painter.refresh();
                    Painter.sleep(50);
                }
                // Returns without resetting keys so that runDialog sees the pending -7.
                if (this.painter.getKey() == -7) {
                    return;
                }
                this.painter.resetKeys();
                this.painter.resetPointer();
            }
            this.lineIndex = row;
            switch (dialogMode) {
                case 1:
                case 2:
                case 6:
                    this.painter.frameCounter = this.painter.frameCounter + 1;
                    // Counts the characters revealed so far, one extra per row.
                    this.charCount = (short) (((short) (this.charCount + this.shownLines[row].length())) + 1);
                    break;
            }
        }
        this.painter.resetKeys();
        this.painter.resetPointer();
    }

    /**
     * Draws the speaker portrait and name for the current mode, then up to maxRows rows of
     * shownLines ending at lineIndex, one character at a time in the colour selected by tags. '&'
     * followed by a digit sets the colour and '*' resets it. Neither the tag characters nor the
     * digit are drawn.
     */
    private void drawLines(Graphics graphics, int x, int y, short[] portraitAnim, int maxRows, int color) {
        int lineY = y;
        switch (mode) {
            case 1:
                if (portraitAnim != null) {
                    if (this.portraitSide == 1) {
                        // The portrait animation frame is counters[0] / 2, so it advances every
                        // second frame of the input or page loop.
                        this.painter.drawFrame(graphics, portraitAnim, 0, (Painter.screenHeight - this.panelHeight) - 5, this.canvas.counters[0] / 2, -1, null);
                    } else {
                        this.painter.drawFrame(graphics, portraitAnim, Painter.screenWidth, (Painter.screenHeight - this.panelHeight) - 5, this.canvas.counters[0] / 2, -1, null);
                    }
                }
                if (!this.speakerName.equals("")) {
                    if (this.portraitSide == 1) {
                        this.painter.drawFrame(graphics, this.painter.nameBox, Painter.screenWidth, y - 4, 2, -1, null);
                        graphics.setColor(16777215);
                        Painter.drawText(this.speakerName, Painter.screenWidth - 50, y - 23, graphics, 16777215, 0, 17);
                        break;
                    } else {
                        this.painter.drawFrame(graphics, this.painter.nameBox, 0, y - 4, 3, -1, null);
                        graphics.setColor(16777215);
                        Painter.drawText(this.speakerName, 50, y - 23, graphics, 16777215, 0, 17);
                        break;
                    }
                }
                break;
            case 2:
            case 6:
                if (portraitAnim != null && !this.speakerName.equals("")) {
                    this.painter.drawFrame(graphics, portraitAnim, (Painter.screenWidth / 2) - (this.painter.font.stringWidth(this.speakerName) / 2) - 10, y + 3, 9, -1, null);
                    graphics.setColor(16777215);
                    graphics.drawString(this.speakerName, (Painter.screenWidth / 2) - (this.painter.font.stringWidth(this.speakerName) / 2), y, 0);
                    // The centred name takes the first line, so the text starts one line lower.
                    lineY += this.painter.lineHeight;
                    break;
                }
        }
        graphics.setClip(x, y, Painter.screenWidth, this.boxHeight);
        int length = this.shownLines.length;
        if (length > maxRows) {
            length = maxRows;
        }
        // Shows the last length rows up to lineIndex; for example lineIndex 5 with 3 rows shows
        // rows 3, 4 and 5, and an early lineIndex clamps to row 0.
        int first = (this.lineIndex - length) + 1;
        if (first < 0) {
            first = 0;
        }
        // The colour is not reset between rows, so a tag left open on one row still applies to the
        // next row within the same draw.
        byte colour = 0;
        for (int row = 0; row < length; row++) {
            int index = (row + first) % this.shownLines.length;
            if (this.shownLines[index] == null) {
                break;
            }
            int offset = 0;
            for (int pos = 0; pos < this.shownLines[index].length(); pos++) {
                if (this.shownLines[index].charAt(pos) == '&') {
                    colour = (byte) Integer.parseInt(this.shownLines[index].substring(pos + 1, pos + 2));
                } else if (this.shownLines[index].charAt(pos) == '*') {
                    colour = 0;
                } else if (pos <= 0 || this.shownLines[index].charAt(pos - 1) != '&') {
                    // A row that starts while a colour is active, other than the last row, gets
                    // "&" and the digit prepended and stored back. Its first character is then
                    // drawn on the following iterations, after the new prefix is skipped.
                    if (pos == 0 && index != this.shownLines.length - 1 && colour != 0) {
                        this.shownLines[index] = new StringBuffer().append("&").append(colour).append(this.shownLines[index]).toString();
                    } else {
                        switch (colour) {
                            // Colour 1 draws red, colour 2 a light blue, and any other value
                            // white.
                            case 1:
                                graphics.setColor(16711680);
                                break;
                            case 2:
                                graphics.setColor(7402495);
                                break;
                            default:
                                graphics.setColor(16777215);
                                break;
                        }
                        int drawX;
                        int drawY;
                        if (mode == 2 || mode == 6) {
                            // Modes 2 and 6 centre each row on the text width using the measured
                            // width of the whole row, tags included.
                            drawX = x + 1 + offset + (this.textWidth / 2) - (this.painter.measureText(this.shownLines[index]) / 2);
                            drawY = lineY;
                        } else {
                            drawX = x + 1 + offset;
                            drawY = lineY + 2;
                        }
                        graphics.drawString(String.valueOf(this.shownLines[index].charAt(pos)), drawX, drawY, 0);
                        offset += this.painter.font.stringWidth(new StringBuffer().append(this.shownLines[index].charAt(pos)).toString());
                    }
                }
            }
            lineY += this.painter.lineHeight;
        }
        graphics.setClip(0, 0, Painter.screenWidth, Painter.screenHeight);
    }

    /**
     * Draws rows from firstLine that fit in height / lineHeight, indented past the portrait's
     * frame width when there is one. When showArrows is set it adds up and down scroll arrows from
     * the painter's scroll position. Rows starting with '#' lose that character and are drawn
     * highlighted with one extra pixel of spacing above and below.
     */
    final void drawTextBox(Graphics graphics, int x, int y, int width, int height, String[] text, int firstLine, short[] portraitAnim, int color, int outlineColor, boolean showArrows) {
        int indent = 0;
        if (portraitAnim != null) {
            short[] bounds = new short[4];
            this.painter.frameBounds(0, 0, portraitAnim[0], bounds, -1);
            this.painter.drawFrame(graphics, portraitAnim, x - bounds[0], y - bounds[1], this.painter.frameCounter, -1, null);
            indent = 0 + (bounds[2] - bounds[0]);
        }
        graphics.setClip(x, y, width, height);
        int lineY = y + 1;
        int rows = height / this.painter.lineHeight;
        int row = 0;
        while (row < rows) {
            int index = firstLine + row;
            if (index >= text.length) {
                break;
            }
            // Lines starting with '#' are drawn highlighted
            if (text[index].length() <= 0 || text[index].charAt(0) != '#') {
                Painter.drawText(text[index], indent + x + 1, lineY, graphics, color, outlineColor, 20);
            } else {
                lineY++;
                Painter.drawHighlightedString(text[index].substring(1), x + indent + 1, lineY, graphics, 4024306, 13619151);
                lineY++;
            }
            lineY += this.painter.lineHeight;
            row++;
        }
        graphics.setClip(0, 0, Painter.screenWidth, Painter.screenHeight);
        // The up arrow appears once scrolled down; the down arrow appears while scrollPos + 1 is
        // below scrollMax.
        if (this.painter.scrollPos > 0 && showArrows) {
            this.painter.drawFrame(graphics, this.painter.icons, (Painter.screenWidth / 2) - 5, Painter.screenHeight - 19, 4, 2, null);
        }
        if (this.painter.scrollPos + 1 < this.painter.scrollMax && showArrows) {
            this.painter.drawFrame(graphics, this.painter.icons, (Painter.screenWidth / 2) + 4, Painter.screenHeight - 19, 4, 3, null);
        }
    }

    /**
     * Draws the dialog for the current static mode and then the shared parts: options, the
     * continue arrow and the OK and back soft-key labels. The body's layout variables left, top,
     * right and bottom are adjusted per mode so those shared parts land under the text.
     */
    final void paint(Graphics graphics) {
        int rows;
        int left = (Painter.screenWidth - this.textWidth) / 2;
        int top = this.boxY;
        int bottom = this.boxY + this.boxHeight;
        int right = Painter.screenWidth - 2;
        switch (mode) {
            case 0:
                // Mode 0 draws a bottom panel 25 pixels taller than the text, with the scrollable
                // text box starting at scrollPos.
                this.painter.drawPanel(graphics, 0, (Painter.screenHeight - this.panelHeight) - 25, Painter.screenWidth, this.panelHeight + 25, 1248525, 12, 12, 1, 8, 0);
                drawTextBox(graphics, left, top - 5, this.textWidth, this.boxHeight, lines, this.painter.scrollPos, this.portrait, 16777215, 0, true);
                top += (this.painter.lineHeight * lines.length) - 5;
                break;
            case 1:
            case 2:
            case 6:
                // Panel grows from the centre while it opens
                int half = (Painter.screenWidth - 10) / 2;
                // Example: screen width 240 and openPercent 40 give half = 115, x = 115 - 46 = 69
                // and width 96, so the panel widens symmetrically until it reaches full width at
                // 100.
                this.painter.drawPanel(graphics, 0 + (half - ((half * this.openPercent) / 100)), top + ((this.panelHeight / 2) - ((this.panelHeight / 2) * this.openPercent) / 100), (Painter.screenWidth * this.openPercent) / 100, ((this.panelHeight + 5) * this.openPercent) / 100, 1248525, 12, 12, 1, 8, 0);
                // Text appears only after the panel has fully opened and presentLines has filled
                // shownLines.
                if (this.openPercent >= 100 && this.shownLines != null) {
                    if (mode == 2 || mode == 6) {
                        drawLines(graphics, left, top + 5, this.portrait, lines.length, 16777215);
                    } else {
                        drawLines(graphics, left, top + 4, this.portrait, 3, 16777215);
                    }
                }
                right -= 5;
                bottom += 2;
                break;
            case 3:
                this.painter.font.stringWidth(lines[0]);
                this.painter.font.stringWidth(lines[0]);
                graphics.setColor(16777215);
                graphics.drawString(lines[0], (Painter.screenWidth / 2) - (this.painter.font.stringWidth(lines[0]) / 2), Painter.screenHeight - (Painter.screenHeight / 4), 0);
                break;
            case 4:
                graphics.setColor(0);
                graphics.fillRect(0, 0, Painter.screenWidth, Painter.screenHeight);
                int creditY = Painter.screenHeight;
                // At most 30 credit lines are drawn; they start at the screen bottom and move up
                // by scrollY.
                for (int n = 0; n < 30 && n < lines.length; n++) {
                    Painter.drawText(lines[n], 12, creditY - scrollY, graphics, 16777215, 0, 20);
                    creditY += this.painter.lineHeight;
                }
                // Each draw moves the credits up by one pixel; the mode-4 loop in runDialog adds
                // more on input.
                scrollY = (short) (scrollY + 1);
                break;
            case 5:
                // Centres the block of lines on screenHeight minus a quarter of the height left
                // over beyond 180 pixels, with a 20-pixel spacing between lines.
                int margin = (Painter.screenHeight - 180) / 4;
                graphics.setColor(16777215);
                for (int n = 0; n < lines.length; n++) {
                    graphics.drawString(lines[n], (Painter.screenWidth / 2) - (this.painter.font.stringWidth(lines[n]) / 2), (Painter.screenHeight - margin) - (lines.length * 10) + (n * 20), 0);
                }
                // A bottom of -20 keeps the options loop below from running for this mode.
                bottom = -20;
                break;
            case 7:
                graphics.setColor(0);
                graphics.fillRect(0, 0, Painter.screenWidth, Painter.screenHeight);
                graphics.setColor(16777215);
                // Rows is the ceiling of length / 10; for example 25 characters give 3 rows, which
                // centre the text vertically.
                if (lines[0].length() % 10 == 0) {
                    rows = lines[0].length() / 10;
                } else {
                    rows = (lines[0].length() / 10) + 1;
                }
                // Typewriter effect: one more character per frame
                if (!this.finished) {
                    String str = lines[0];
                    int textX = (Painter.screenWidth / 2) - ((this.painter.font.stringWidth("啊") * 10) / 2);
                    int textY = (Painter.screenHeight - (this.painter.lineHeight * rows)) / 2;
                    byte lineHeight = this.painter.lineHeight;
                    boolean done = false;
                    // The first draw only creates an empty buffer; each later draw appends one
                    // character, and the draw after the last character marks done and clears the
                    // typewriter state so the next mode-7 text starts fresh.
                    if (this.typed == null) {
                        this.typed = new StringBuffer(str.substring(0, 0));
                    } else if (this.charIndex < str.length()) {
                        this.typed.append(str.charAt(0 + this.charIndex));
                        this.charIndex++;
                    } else {
                        done = true;
                        this.charIndex = 0;
                        this.typed = null;
                    }
                    if (!done) {
                        // Switches to ten-character rows once at least ten characters are typed;
                        // for example 12 typed characters draw as a row of 10 and a row of 2.
                        if ((0 + this.charIndex) / 10 > 0) {
                            drawWrapped(graphics, this.typed.toString(), 10, textX, textY, lineHeight);
                        } else {
                            graphics.drawString(this.typed.toString(), textX, textY, 0);
                        }
                    }
                    this.finished = done;
                }
                // Once finished, the full text is drawn every frame until runDialog returns.
                if (this.finished) {
                    drawWrapped(graphics, lines[0], 10, (Painter.screenWidth / 2) - ((this.painter.font.stringWidth("啊") * 10) / 2), (Painter.screenHeight - (this.painter.lineHeight * rows)) / 2, this.painter.lineHeight);
                    break;
                }
                break;
        }
        graphics.setClip(left, top, this.textWidth, this.boxHeight);
        if (this.options != null) {
            int centerX = left + (this.textWidth / 2);
            // Options are listed one per line from the current top and stop at the box bottom; the
            // selected entry gets a marker icon 12 pixels to its left.
            for (int n = 0; n < this.options.length && top < bottom; top += this.painter.lineHeight, n++) {
                int halfWidth = this.painter.font.stringWidth(this.options[n]) / 2;
                Painter.drawText(this.options[n], centerX - halfWidth, top, graphics, 5912108, 13669736, 20);
                if (n == this.selection) {
                    this.painter.drawFrame(graphics, this.painter.icons, (centerX - halfWidth) - 12, this.painter.lineHeight / 2 + top, 4, 1, null);
                }
            }
        }
        graphics.setClip(0, 0, Painter.screenWidth, Painter.screenHeight);
        // The bouncing arrow appears only for button-less dialogs in modes 0, 1, 2 and 6.
        if ((this.buttons & 7) == 0 && (mode < 3 || mode == 6)) {
            // Bouncing "continue" arrow
            int bob = (this.canvas.counters[0] / 2) % 3 + 1;
            // Mode 1 puts the arrow at the left and adds a soft-key label; -7 skips the dialog in
            // that mode.
            if (mode == 1) {
                this.painter.drawFrame(graphics, this.painter.icons, 15, ((bottom - 1) - 15) + bob, 10, 0, null);
                this.painter.drawFrame(graphics, this.painter.icons, 15, ((bottom - 1) - 14) + bob, 10, 1, null);
                BaseScreen.drawSoftKeys(graphics, "", "跳过", (Painter.screenWidth - this.textWidth) / 2, Painter.screenHeight - 2, 16777215);
            } else {
                this.painter.drawFrame(graphics, this.painter.icons, right - 12, ((bottom - 1) - 11) + bob, 10, 0, null);
                this.painter.drawFrame(graphics, this.painter.icons, right - 12, ((bottom - 1) - 10) + bob, 10, 1, null);
            }
        }
        // The back and OK labels are placed one line below the final top, which for mode 0 sits
        // just past the text.
        if ((this.buttons & 2) == 2 && mode != 3) {
            BaseScreen.drawSoftKeys(graphics, "", "返回", (Painter.screenWidth - this.textWidth) / 2, (top + this.painter.lineHeight) - 2, 16777215);
        }
        if ((this.buttons & 1) == 1 && mode != 3) {
            BaseScreen.drawSoftKeys(graphics, "确定", "", (Painter.screenWidth - this.textWidth) / 2, (top + this.painter.lineHeight) - 2, 16777215);
        }
    }

    /**
     * Draws str in chunks of perLine characters, one per line. There are length / perLine + 1
     * chunks, so a length that is an exact multiple ends with an empty chunk: 20 characters at 10
     * per line give chunks of 10, 10 and 0.
     */
    private static void drawWrapped(Graphics graphics, String str, int perLine, int x, int y, int lineHeight) {
        String[] parts = new String[((str.length() / perLine) + 1)];
        for (int n = 0; n < parts.length; n++) {
            int start = n * perLine;
            if (n == parts.length - 1) {
                parts[n] = str.substring(start, str.length());
            } else {
                parts[n] = str.substring(start, start + perLine);
            }
        }
        for (int n = 0; n < parts.length; n++) {
            graphics.drawString(parts[n], x, y + (n * lineHeight), 0);
        }
    }
}
