/*
 * Runs a shop screen over the game world: a small button menu leads to a buy list, a sell list
 * built from the player's bag, or a special list. Each list is drawn as a paged item grid with a
 * description box and an optional quantity dialog. State lives in mode, subMode, cursor, quantity
 * and itemData; handleInput changes it and paint reads it each frame, and loadPage refills
 * itemData whenever a list is entered. Buying and selling change game.player.gold and the player's
 * stacks, items and bag through buyItem, updateItem and InventoryScene helpers, and report results
 * through DialogView. On its normal exit handleInput resets step to 10 and sets bit 0 of
 * game.dirtyMask, which paint clears.
 */
package app.battle;

import javax.microedition.lcdui.Graphics;

/**
 * Shop system - handles buying and selling
 */
public final class ShopScreen extends BaseScreen {
    /**
     * Rows of description text that fit in the text box; paint recomputes it and compares it with
     * descLines.length to decide whether to auto-scroll.
     */
    private int visibleRows;
    /**
     * Upper bound passed to Painter.moveIndex for quantity in the dialogs: for buying, 99 minus
     * the count already stacked; for selling, the count held, from getPrice.
     */
    private byte price;
    /**
     * Pixels the description text is shifted up; it is reset to 0 whenever the cursor or list
     * changes, so a new item starts at its first line.
     */
    private short scrollOffset = 0;
    /**
     * Frame counter pacing the scroll: the offset grows only while this is above lineHeight and at
     * most 2*lineHeight, which leaves a pause between line steps.
     */
    private short scrollTick = 0;
    /**
     * Wrapped lines of the last description drawn; it starts as one empty line so the length check
     * in paint works before any item has been shown.
     */
    private String[] descLines = new String[] {""};

    /** The world that opened the shop (BaseScreen.game is the canvas; here it is `painter`). */
    GameWorld game;
    /**
     * Rendering helper taken from the world at construction; all drawing, tables, text and touch
     * buttons go through it.
     */
    Painter painter;
    /** Shop state (not the static panel id): 0 buy/sell/leave menu, 1 two-button menu, 2 buy list, 3 sell list, 4 special list. */
    byte mode;
    /** Layout frame of the shop (its panel id 10); -1 restarts the transition. */
    byte step = 10;
    /** Item grid: {columns, visible rows, cell size}. */
    byte[] gridConfig = new byte[3];
    /**
     * Number of cells the grid lays out and the cursor may reach. On entering a list it is set to
     * itemData.length for the buy and special lists, and to player.threshold for the sell list.
     */
    short itemCount;
    /** Rows {id, sub, count, type, enchant, gem1, gem2, gem3} of the list shown. */
    byte[][] itemData;
    /**
     * Selected entry: a button in the menus, an index into itemData in the lists. It keeps its
     * value while a dialog is open, so the dialog acts on the row under it.
     */
    short cursor;
    /** 0 the list, 1 buy quantity dialog, 2 sell quantity dialog. */
    byte subMode;
    /** Chosen count - 1 in the quantity dialog. */
    byte quantity;

    /**
     * Fixes the grid at 7 columns, 2 visible rows and 20-pixel cells, and takes the starting mode
     * from the world's eventKind, so the caller decides which menu the shop opens on.
     */
    public ShopScreen(GameWorld gameCanvas) {
        super(gameCanvas);
        this.game = gameCanvas;
        visibleRows = 0;
        descLines = new String[] {""};
        this.painter = gameCanvas.game;
        gridConfig[2] = 20;
        gridConfig[1] = 2;
        gridConfig[0] = 7;
        // Starting count only; handleInput replaces it when a list is opened.
        itemCount = game.player.threshold;
        mode = game.eventKind;
    }

    /**
     * Draws the current mode: a centred button panel for modes 0 and 1, or for the list modes the
     * item grid, gold, name, wrapped description and any quantity dialog. The cursor point is
     * collected into cursorX/cursorY during layout and drawn afterwards; -1 means no cursor this
     * frame.
     */
    final void paint(Graphics g) {
        int cursorX = -1;
        int cursorY = -1;
        byte cellW = gridConfig[2]; // cell size
        byte cols = gridConfig[0]; // columns

        switch (mode) {
            case 0:
            case 1:
                // Mode 0 shows texts 3 to 5 and mode 1 shows texts 6 and 7; btnOffset shifts the
                // text index so both menus share this loop.
                byte btnCount = 3;
                int btnOffset = 0;
                if (mode == 1) {
                    btnCount = 2;
                    btnOffset = 3;
                }

                // The panel is 106 pixels wide and centred; its height is 27 per button plus 12,
                // also centred. E.g. on a 176x208 screen with 3 buttons, panelX = 35 and panelY =
                // (208 - 81 - 12) / 2 = 57.
                short panelX = (short)((Painter.screenWidth - 106) / 2);
                short panelY = (short)((Painter.screenHeight - btnCount * 27 - 12) / 2);

                // Width and height mirror the margins so the panel is symmetric; the extra 20
                // pixels of height leave room for the soft-key row drawn below it.
                painter.drawPanel(g, panelX, panelY, Painter.screenWidth - (panelX << 1), (Painter.screenHeight - (panelY << 1)) + 20, 16771517, 16, 16, 1, 5, 3);

                for (int i = 0; i < btnCount; ++i) {
                    painter.drawSprite(g, painter.iconSheet, Painter.screenWidth / 2, panelY + 8 + i * 27, 7, -1, null);
                    Painter.drawText(painter.texts[i + 3 + btnOffset], Painter.screenWidth / 2 - painter.font.stringWidth(painter.texts[i + 3 + btnOffset]) / 2, panelY + 8 + i * 27 + 3, g, 5912108, 13669736, Graphics.TOP | Graphics.LEFT);

                    // The cursor point sits right of centre and 10 pixels into the selected
                    // button; the pointer is drawn there after the switch.
                    if (i == cursor) {
                        cursorX = Painter.screenWidth / 2 + 8;
                        cursorY = panelY + 8 + i * 27 + 10;
                    }
                }

                drawButton(g, panelX + 5, Painter.screenHeight - panelY + 20, 3);
            break;

            case 2:
            case 3:
            case 4:
                // In list modes the layout comes from step: getBounds parts 1 to 7 give the
                // corners of the exit button, grid panel, description panel and name panel used
                // below.
                drawBackdrop(g, step, 0);
                short[] shopArea = painter.getBounds(null, painter.iconSheet, Painter.screenWidth / 2, Painter.screenHeight / 2, step, 2);
                short shopX = shopArea[0];
                short shopY = shopArea[1];

                short[] itemArea = painter.getBounds(null, painter.iconSheet, Painter.screenWidth / 2, Painter.screenHeight / 2, step, 3);

                painter.drawPanel(g, shopX, shopY, Painter.screenWidth - (shopX << 1), itemArea[1] - shopY, 16771517, 16, 16, 1, 5, 3);

                // Ceiling of itemCount / cols in integer arithmetic. E.g. 15 items in 7 columns
                // gives 2 + (1 + 6) / 7 = 3 rows.
                int totalRows = itemCount / cols + (itemCount % cols + (cols - 1)) / cols;
                // Centres the grid inside the panel: the space left after cols-1 cell steps and
                // one 16-pixel tile is split evenly on both sides.
                int gridX = shopX + (itemArea[0] - shopX - cellW * (cols - 1) - 16) / 2;
                int gridY = shopY + (itemArea[1] - shopY - cellW * (gridConfig[1] - 1) - 16) / 2;
                int pageRows = totalRows;
                if (totalRows > gridConfig[1]) {
                    pageRows = gridConfig[1];
                }
                // An empty list is one empty row, so that the page size below is never 0.
                if (pageRows == 0) {
                    pageRows = 1;
                }

                // Cells per page; pageStart is the first index of the page holding the cursor.
                // With 2 rows of 7, cursor 15 gives 14 * (15 / 14) = 14, so the second page starts
                // at item 14.
                int pageOffset = pageRows * cols;
                int pageStart = pageRows * cols * (cursor / pageOffset);
                gridY -= 10;

                int itemIndex = 0;
                for (int row = 0; row < pageRows; ++row) {
                    for (int col = 0; col < cols; ++col) {
                        itemIndex = pageStart + row * cols + col;
                        int tileX = gridX + col * cellW;
                        // The last page may be partial; this break leaves itemIndex >= itemCount,
                        // so the row loop below stops too.
                        if (itemIndex >= itemCount) {
                            break;
                        }

                        painter.drawSprite(g, painter.cursorSheet, tileX + 8, gridY + 8, 4, 4, null);

                        // itemCount may differ from itemData.length (the sell list's count comes
                        // from player.threshold), so only indices that have a row get an icon; the
                        // rest show an empty slot.
                        if (itemData != null && itemIndex < itemData.length) {
                            // Column 3 is the item type; icon frames count from type 1.
                            painter.drawSprite(g, painter.itemSheet, tileX + 1, gridY + 1, 9, itemData[itemIndex][3] - 1, null);

                            // Only the sell list shows stack counts; counts above 9 start 5 pixels
                            // further left so two digits stay inside the cell.
                            if (mode == 3) {
                                if (itemData[itemIndex][2] > 9) {
                                    painter.drawDigits(g, tileX + 6, gridY + 7, new StringBuffer().append(itemData[itemIndex][2]).toString(), false, null, 6, 5);
                                } else {
                                    painter.drawDigits(g, tileX + 11, gridY + 7, new StringBuffer().append(itemData[itemIndex][2]).toString(), false, null, 6, 5);
                                }
                            }
                        }

                        if (itemIndex == cursor) {
                            cursorX = tileX + 8;
                            cursorY = gridY + 8;
                        }
                    }

                    if (itemIndex >= itemCount) {
                        break;
                    }

                    gridY += cellW;
                }

                // Up arrow while the cursor is past the first page.
                if (cursor >= (pageRows * cols)) {
                    painter.drawSprite(g, painter.cursorSheet, itemArea[0] - 11, shopY + 13, 4, 2, null);
                }

                // Down arrow while the cursor is before the last page, whose first index is
                // (itemCount - 1) / pageSize * pageSize. With 20 items and 14 per page the last
                // page starts at 14, so cursors 0 to 13 show the arrow.
                if (cursor < ((itemCount - 1) / (pageRows * cols)) * (pageRows * cols)) {
                    painter.drawSprite(g, painter.cursorSheet, itemArea[0] - 11, shopY + 34, 4, 3, null);
                }

                if (mode == 2 || mode == 3 || mode == 4) {
                    // Coin icon and the player's gold at the foot of the grid panel.
                    painter.drawSprite(g, painter.itemSheet, shopX + 15, itemArea[1] - 22, 9, 20, null);
                    painter.drawDigits(g, shopX + 30, itemArea[1] - 22 + 2, String.valueOf(game.player.gold), false, null, 6, 6);
                }

                short[] boxY = painter.getBounds(null, painter.iconSheet, Painter.screenWidth / 2, Painter.screenHeight / 2, step, 6);
                shopX = boxY[0];
                shopY = boxY[1];
                itemArea = painter.getBounds(null, painter.iconSheet, Painter.screenWidth / 2, Painter.screenHeight / 2, step, 7);
                short textTop = itemArea[1];

                short[] descArea = painter.getBounds(null, painter.iconSheet, Painter.screenWidth / 2, Painter.screenHeight / 2, step, 4);
                short descX = descArea[0];
                short descY = descArea[1];
                short[] descEnd = painter.getBounds(null, painter.iconSheet, Painter.screenWidth / 2, Painter.screenHeight / 2, step, 5);

                painter.drawPanel(g, descX, descY, Painter.screenWidth - (descX << 1), descEnd[1] - descY, 16771517, 16, 16, 1, 5, 3);
                painter.drawPanel(g, shopX, shopY, Painter.screenWidth - (shopX << 1), textTop - shopY, 16771517, 16, 16, 1, 7, -1);

                // The item name heads the name panel in a colour chosen from column 15 of the
                // item's text-table row; types 13 and above are not looked up and keep rarity 0.
                if (itemData != null && cursor < itemData.length) {
                    String nameText = getItemText(cursor, 0);

                    int rarity = 0;
                    if (itemData[cursor][3] < 13) {
                        // Types below 8 are read at their id, types 8 to 12 at id plus
                        // player.baseY.
                        rarity = Painter.loadString(painter.textTable, itemData[cursor][3] < 8 ? itemData[cursor][0] : itemData[cursor][0] + game.player.baseY, 15, 0, null, false);
                    }

                    // Rarity 0 and 1 share one colour; a value outside 0 to 6 keeps whatever
                    // colour g last had.
                    switch (rarity) {
                        case 0:
                        case 1:
                            g.setColor(16777215);
                            break;
                        case 2:
                            g.setColor(444697);
                            break;
                        case 3:
                            g.setColor(5679871);
                            break;
                        case 4:
                            g.setColor(12648664);
                            break;
                        case 5:
                            g.setColor(16339479);
                            break;
                        case 6:
                            g.setColor(16711680);
                    }

                    g.drawString(nameText, Painter.screenWidth / 2, shopY + 2, 17);
                }

                String[] priceLabel;
                if (mode == 2 || mode == 3 || mode == 4) {
                    if (itemData != null && cursor < itemData.length) {
                        g.setColor(0);
                        // The sell list shows a tenth of the list price with integer division,
                        // matching what a sale pays: a list price of 95 shows 9.
                        int currentPrice = rowPrice(itemData[cursor], 0);
                        if (mode == 3) {
                            currentPrice /= 10;
                        }

                        String priceText;
                        if (currentPrice != 1) {
                            priceText = new StringBuffer("\u4ef7\u683c\uff1a").append(currentPrice).append("\n").toString();
                        } else {
                            priceText = new StringBuffer("\u4ef7\u683c\uff1a").append(currentPrice).append("\n").toString();
                        }

                        String attrText = "";
                        String attrValue;
                        // Types 1 and 2 add an enchant line: an enchant above 0 names the entry at
                        // charmBase + enchant - 1 in column 13, and 0 shows a fixed word.
                        if (itemData[cursor][3] == 1 || itemData[cursor][3] == 2) {
                            priceLabel = new String[] {""};
                            if (itemData[cursor][4] > 0) {
                                int labelIndex = itemData[cursor][4] + game.player.charmBase - 1;
                                Painter.loadString(painter.textTable, labelIndex, 13, 0, priceLabel, false);
                            } else {
                                priceLabel[0] = "\u65e0";
                            }

                            attrValue = priceLabel[0];
                            attrText = new StringBuffer(String.valueOf(attrText)).append("\n\u9644\u9b54\uff1a").append(attrValue).toString();
                        }

                        // Types below 8 add one line per hole reported by slotCount; columns 5
                        // onward hold the gem in each hole, named at runeBase + gem - 1.
                        if (itemData[cursor][3] < 8) {
                            byte slotCount = slotCount(itemData[cursor][0]);
                            if (slotCount > 0) {
                                for (int i = 0; i < slotCount; ++i) {
                                    priceLabel = new String[] {""};
                                    if (itemData[cursor][i + 5] > 0) {
                                        int labelIndex = itemData[cursor][i + 5] + game.player.runeBase - 1;
                                        Painter.loadString(painter.textTable, labelIndex, 13, 0, priceLabel, false);
                                    } else {
                                        priceLabel[0] = "\u65e0";
                                    }

                                    attrValue = priceLabel[0];
                                    attrText = new StringBuffer(String.valueOf(attrText)).append("\n\u5b54").append(i + 1).append("\uff1a").append(attrValue).toString();
                                }
                            }
                        }

                        // Item description text (name table column 5, text table column 13)
                        String[] descText = new String[] {""};
                        // Uses the same three type ranges and row offsets as getItemText.
                        if ((mode == 2 || mode == 3 || mode == 4) && itemData != null && cursor < itemData.length) {
                            if (itemData[cursor][3] >= 13) {
                                Painter.loadString(painter.nameTable, itemData[cursor][1] - game.player.baseX, 5, 0, descText, false);
                            } else if (itemData[cursor][3] >= 8) {
                                Painter.loadString(painter.textTable, itemData[cursor][1] + game.player.baseY, 13, 0, descText, false);
                            } else {
                                Painter.loadString(painter.textTable, itemData[cursor][0], 13, 0, descText, false);
                            }
                        }

                        // Price, description and attribute lines are joined and wrapped to the box
                        // width less 20 pixels; the clip keeps lines shifted by scrollOffset
                        // inside the text box.
                        descLines = painter.wrapText(new StringBuffer(String.valueOf(priceText)).append(descText[0]).append(attrText).toString(), descEnd[0] - descX - 20, false, 0, true);
                        g.setClip(Painter.screenWidth / 2 - (descEnd[0] - descX) / 2 + 5, textTop + 2, descEnd[0] - descX - 10, descEnd[1] - textTop - 5);
                        // textY starts at half the space left after whole lines, centring the
                        // block vertically. E.g. a 50-pixel box with 12-pixel lines fits 4 rows
                        // and starts 1 pixel down.
                        visibleRows = (descEnd[1] - textTop) / painter.lineHeight;
                        int lineLimit = descEnd[1] - descY;
                        int textY = (descEnd[1] - textTop - (painter.lineHeight * visibleRows)) / 2;

                        // The loop also stops at descLines.length; lines outside the box are
                        // hidden by the clip set above.
                        for (int lineIndex = 0; lineIndex < lineLimit && lineIndex < descLines.length; ++lineIndex) {
                            Painter.drawText(descLines[lineIndex], Painter.screenWidth / 2 - (descEnd[0] - descX) / 2 + 10, textTop + textY - scrollOffset, g, 5912108, 13669736, 20);
                            textY += painter.lineHeight;
                        }
                    }

                    // Handle scrolling for long item descriptions
                    if (descLines.length > visibleRows && subMode == 0) {
                        ++scrollTick;
                        if (scrollTick > painter.lineHeight) {
                            if (scrollTick <= (painter.lineHeight << 1)) {
                                ++scrollOffset;
                            } else {
                                scrollTick = 0;
                            }
                        }

                        // Once the offset passes the height of the lines that do not fit
                        // (descLines.length - visibleRows of them), both counters reset and the
                        // text starts again from its top.
                        if (scrollOffset > (descLines.length - visibleRows) * painter.lineHeight) {
                            scrollTick = 0;
                            scrollOffset = 0;
                        }
                    }

                    // The list cursor alternates between frames 11 and 12 every 4 ticks of
                    // counters[0].
                    if (cursorX != -1 && cursorY != -1) {
                        int blinkFrame = (game.counters[0] / 4) % 2;
                        painter.drawSprite(g, painter.cursorSheet, cursorX, cursorY, blinkFrame + 11, -1, null);
                    }
                }

                // Buy quantity dialog over the list: the item icon, arrows that bob with
                // counters[0], the chosen count quantity + 1, and the total price next to the
                // player's gold.
                if (subMode == 1) {
                    painter.drawPanel(g, Painter.screenWidth / 2 - 56 - 5, Painter.screenHeight / 2 - 60, 122, 120, 16771517, 16, 16, 1, 5, 3);

                    // itemIndex is reused here as the dialog's x anchor, not as an item index.
                    itemIndex = Painter.screenWidth / 2 - 56 + 25;
                    int boxYPos = Painter.screenHeight / 2 - 60 + 28;
                    painter.drawSprite(g, painter.cursorSheet, itemIndex, boxYPos, 4, 4, null);
                    painter.drawSprite(g, painter.itemSheet, itemIndex - 7, boxYPos - 7, 9, itemData[cursor][3] - 1, null);
                    painter.drawSprite(g, painter.itemSheet, itemIndex + 15, boxYPos - 5, 6, 13, null);

                    int arrowOffset = game.counters[0] / 2 % 3 + 1;
                    painter.drawSprite(g, painter.cursorSheet, itemIndex + 41 - arrowOffset, boxYPos, 4, 0, null);
                    painter.drawSprite(g, painter.cursorSheet, itemIndex + 51 + arrowOffset, boxYPos, 4, 1, null);

                    // Same one- versus two-digit shift as the counts in the grid.
                    if (quantity + 1 > 9) {
                        painter.drawDigits(g, itemIndex + 41, boxYPos - 5, new StringBuffer().append(quantity + 1).toString(), false, null, 6, 5);
                    } else {
                        painter.drawDigits(g, itemIndex + 44, boxYPos - 5, new StringBuffer().append(quantity + 1).toString(), false, null, 6, 5);
                    }

                    Painter.drawText("\u4ef7\u683c\uff1a", itemIndex - 7, boxYPos + 15, g, 5912108, 13669736, 20);
                    int buyPrice = rowPrice(itemData[cursor], 0);
                    painter.drawDigits(g, itemIndex + painter.font.stringWidth("\u4ef7\u683c\uff1a") - 7, boxYPos + 20, new StringBuffer().append(buyPrice * (quantity + 1)).toString(), false, null, 6, 6);
                    Painter.drawText("\u73b0\u91d1\uff1a", itemIndex - 7, boxYPos + 40, g, 5912108, 13669736, 20);
                    painter.drawDigits(g, itemIndex + painter.font.stringWidth("\u73b0\u91d1\uff1a") - 7, boxYPos + 45, String.valueOf(game.player.gold), false, null, 6, 6);
                    drawButton(g, Painter.screenWidth / 2 - 56, Painter.screenHeight / 2 + 60, 3);
                }

                // Sell dialog: same layout as the buy dialog, but the total is price / 10 per
                // unit, as the sale pays. E.g. price 95 with quantity 2 (three units) shows 9 * 3
                // = 27.
                if (subMode == 2) {
                    painter.drawPanel(g, Painter.screenWidth / 2 - 56 - 5, Painter.screenHeight / 2 - 60, 122, 120, 16771517, 16, 16, 1, 5, 3);

                    itemIndex = Painter.screenWidth / 2 - 56 + 25;
                    int boxYPos = Painter.screenHeight / 2 - 60 + 28;
                    painter.drawSprite(g, painter.cursorSheet, itemIndex, boxYPos, 4, 4, null);
                    painter.drawSprite(g, painter.itemSheet, itemIndex - 7, boxYPos - 7, 9, itemData[cursor][3] - 1, null);
                    painter.drawSprite(g, painter.itemSheet, itemIndex + 15, boxYPos - 5, 6, 13, null);

                    int arrowOffset = game.counters[0] / 2 % 3 + 1;
                    painter.drawSprite(g, painter.cursorSheet, itemIndex + 41 - arrowOffset, boxYPos, 4, 0, null);
                    painter.drawSprite(g, painter.cursorSheet, itemIndex + 51 + arrowOffset, boxYPos, 4, 1, null);

                    if (quantity + 1 > 9) {
                        painter.drawDigits(g, itemIndex + 41, boxYPos - 5, new StringBuffer().append(quantity + 1).toString(), false, null, 6, 5);
                    } else {
                        painter.drawDigits(g, itemIndex + 44, boxYPos - 5, new StringBuffer().append(quantity + 1).toString(), false, null, 6, 5);
                    }

                    Painter.drawText("\u4ef7\u683c\uff1a", itemIndex - 7, boxYPos + 15, g, 5912108, 13669736, 20);
                    int sellPrice = rowPrice(itemData[cursor], 0);
                    painter.drawDigits(g, itemIndex + painter.font.stringWidth("\u4ef7\u683c\uff1a") - 7, boxYPos + 20, new StringBuffer().append(sellPrice / 10 * (quantity + 1)).toString(), false, null, 6, 6);
                    Painter.drawText("\u73b0\u91d1\uff1a", itemIndex - 7, boxYPos + 40, g, 5912108, 13669736, 20);
                    painter.drawDigits(g, itemIndex + painter.font.stringWidth("\u73b0\u91d1\uff1a") - 7, boxYPos + 45, String.valueOf(game.player.gold), false, null, 6, 6);
                    drawButton(g, Painter.screenWidth / 2 - 56, Painter.screenHeight / 2 + 60, 3);
                }
                break;
        }

        // Menu modes draw a pointer that bobs 1 to 3 pixels diagonally from the cursor point.
        if (cursorX != -1 && cursorY != -1 && mode < 2) {
            int arrowFrame = game.counters[0] / 2 % 3 + 1;
            painter.drawSprite(g, painter.itemSheet, cursorX + arrowFrame, cursorY + arrowFrame, 5, 2, null);
        }

        if (mode >= 2) {
            // The exit button is placed by getBounds part 1, with its x measured from the right
            // edge.
            short[] exitCoords = painter.getBounds(null, painter.iconSheet, Painter.screenWidth / 2, Painter.screenHeight / 2, step, 1);
            drawButton(g, Painter.screenWidth - exitCoords[0], exitCoords[1], 3);
        }

        // Cleared after each full draw; handleInput sets bit 0 again after each input.
        game.dirtyMask = 0;
    }

    /**
     * Maps a key code, or a touch point packed as x in the high 16 bits and y in the low 16, to
     * one action code, then applies it: confirm (-6, -5, 53), back (-7) or movement (-4 to -1 and
     * 50, 52, 54, 56). Touch areas are registered with addButton and resolved with hitButton, and
     * tapping an entry that is already selected counts as confirm. E.g. a touch at (40, 100)
     * arrives as point = 40 << 16 | 100.
     */
    final void handleInput(int keyCode, int point) {
        painter.clearButtons();

        int action = keyCode;

        // A point of 0 means a key press, and keyCode is used as the action.
        if (point != 0) {
            int x = point >> 16;
            int y = point & 0xFFFF;

            painter.clearButtons();
            // Two corner soft-key areas map touches to -6 and -7 before any screen-specific area
            // is checked.
            painter.addButton(0, 3, 250, 20, 20, -6);
            painter.addButton(1, 157, 250, 20, 20, -7);

            action = painter.hitButton(x, y);

            // Menu modes: a miss on the soft keys falls back to two 26x16 areas mirrored left and
            // right under the panel, then to the column of buttons.
            if (mode < 2 || mode > 4) {
                byte btnCount = 3;
                if (mode == 1) {
                    btnCount = 2;
                }

                short panelX = (short)((Painter.screenWidth - 106) / 2);
                short panelY = (short)((Painter.screenHeight - btnCount * 27 - 12) / 2);

                action = painter.hitButton(x, y);

                if (action == 0) {
                    int[] boxY = new int[4];

                    boxY[0] = panelX + 5;
                    boxY[1] = Painter.screenHeight - panelY;
                    boxY[2] = boxY[0] + 26;
                    boxY[3] = boxY[1] + 16;
                    if (Painter.hitTest(boxY, x, y)) {
                        action = 53;
                    }

                    boxY[0] = (Painter.screenWidth - panelX) - 5 - 26;
                    boxY[1] = Painter.screenHeight - panelY;
                    boxY[2] = boxY[0] + 26;
                    boxY[3] = boxY[1] + 16;
                    if (Painter.hitTest(boxY, x, y)) {
                        action = -7;
                    }
                }

                // pickIndex maps the touch to a row of the 56-pixel-wide button column, 27 pixels
                // per row; a tap on the selected button confirms it, and any other tap only moves
                // the cursor.
                int part = Painter.pickIndex(x, y, btnCount, 1, Painter.screenWidth / 2 - 28, panelY + 8, 56, 27, 0, 0);

                if (part != -1) {
                    if (part == cursor) {
                        action = 53;
                    }
                    cursor = (short)part;
                }
            } else {
                // List view: two arrow areas beside the grid map to 50 and 56, then the grid is
                // hit-tested with the same page arithmetic paint uses, for layout frame 10.
                if (subMode == 0) {
                    if (action == 0) {
                        painter.addButton(0, 162, 80, 10, 11, 50);
                        painter.addButton(1, 162, 102, 10, 11, 56);
                        action = painter.hitButton(x, y);

                        short[] ptsB = painter.getBounds(null, painter.iconSheet, Painter.screenWidth / 2, Painter.screenHeight / 2, 10, 2);
                        short slotX = ptsB[0];
                        short slotY = ptsB[1];

                        short[] ptsC = painter.getBounds(null, painter.iconSheet, Painter.screenWidth / 2, Painter.screenHeight / 2, 10, 3);
                        byte slotCount = gridConfig[0];
                        // Margins here are the free width and height modulo the cell size, halved.
                        int gridX = ((Painter.screenWidth - (slotX << 1)) - 12 - 16) % gridConfig[2] / 2;
                        int gridY = (ptsC[1] - slotY - 8) % gridConfig[2] / 2;

                        int pages = itemCount;
                        int cols = itemCount / slotCount + (pages % slotCount + (slotCount - 1)) / slotCount;
                        int pageRows = cols;

                        if (cols > gridConfig[1]) {
                            pageRows = gridConfig[1];
                        }
                        if (pageRows == 0) {
                            pageRows = 1;
                        }

                        int pageSize = pageRows * slotCount;
                        int pageStart = pageRows * slotCount * (cursor / pageSize);

                        int part = Painter.pickIndex(x, y, pageRows, slotCount, slotX + 6 + gridX, slotY + 4 + gridY, gridConfig[2], gridConfig[2], 0, 0);

                        // pickIndex returns a cell on the current page; adding pageStart turns it
                        // into a list index, and empty cells past itemCount on a partial last page
                        // are ignored. Choosing a different item restarts its description scroll.
                        if (part != -1 && part + pageStart < itemCount) {
                            if (part + pageStart == cursor) {
                                action = 53;
                            } else {
                                scrollOffset = 0;
                            }
                            cursor = (short)(part + pageStart);
                        }
                    }
                } else if (subMode == 1 || subMode == 2) {
                    // Quantity dialogs: two arrow areas map to 52 and 54 to change the count, and
                    // the dialog's soft keys map to -5 to confirm and -7 to cancel.
                    painter.addButton(0, 82, 120, 16, 12, 52);
                    painter.addButton(1, 112, 120, 16, 12, 54);
                    painter.addButton(2, 35, 201, 17, 14, -5);
                    painter.addButton(3, 127, 201, 17, 14, -7);
                    action = painter.hitButton(x, y);
                }
            }
        }

        // Confirm codes; painter.refresh() runs after the mode switch unless a branch closes the
        // shop.
        switch (action) {
            case -6:
            case -5:
            case 53:
                switch (mode) {
                    case 0:
                        switch (cursor) {
                            // Buy list: itemCount becomes the number of wares loaded; the sell
                            // list instead takes player.threshold.
                            case 0:
                                mode = 2;
                                cursor = 0;
                                loadPage(1);
                                itemCount = (short)itemData.length;
                                break;
                            case 1:
                                mode = 3;
                                cursor = 0;
                                loadPage(2);
                                itemCount = game.player.threshold;
                                break;
                            case 2:
                                // close() ends the screen; returning skips the step and dirtyMask
                                // updates at the end of the method.
                                close();
                                return;
                        }
                        break;

                    case 1:
                        switch (cursor) {
                            case 0:
                                mode = 4;
                                cursor = 0;
                                loadPage(3);
                                itemCount = (short)itemData.length;
                                break;
                            case 1:
                                close();
                                return;
                        }
                        break;

                    case 2:
                        // First confirm on a ware: types up to 7 are bought one at a time at once,
                        // and higher types open the quantity dialog. A list price of exactly 1
                        // does nothing.
                        if (subMode == 0) {
                            // An empty list has nothing to buy.
                            if (cursor >= itemData.length) {
                                break;
                            }
                            int itemPrice = rowPrice(itemData[cursor], 0);

                            if (itemPrice != 1) {
                                if (itemData[cursor][3] <= 7) {
                                    if (game.player.gold < itemPrice) {
                                        // Sets unlockFlags[1] the first time the player cannot
                                        // afford an item; this method only ever sets it.
                                        if (painter.unlockFlags[1] == 0) {
                                            painter.unlockFlags[1] = 1;
                                        }
                                    }

                                    if (game.player.gold >= itemPrice) {
                                        // Gold is taken only when buyItem reports success, so a
                                        // refused purchase costs nothing.
                                        if (buyItem(itemData[cursor], 1)) {
                                            game.player.gold -= itemPrice;

                                            // Marks the bought id in player.occupied; the bound
                                            // check skips ids beyond that array.
                                            if (itemData[cursor][3] < 8 && itemData[cursor][0] < game.player.occupied.length) {
                                                game.player.occupied[itemData[cursor][0]] = 1;
                                            }

                                            DialogView.getInstance(game).show(new StringBuffer("\u6210\u529f\u8d2d\u4e70").append(getItemText(cursor, 0)).toString(), null, 2);
                                        }
                                    } else {
                                        DialogView.getInstance(game).show(painter.texts[85], null, 2);
                                    }
                                } else {
                                    // For stackable types, price becomes 99 minus the count
                                    // already held and bounds the quantity dialog; with 99 held
                                    // the purchase is refused with a message.
                                    price = (byte)(99 - getPrice(itemData[cursor][0]));
                                    if (price == 0) {
                                        DialogView.getInstance(game).show(new StringBuffer(String.valueOf(painter.texts[40])).append(",\u4e0d\u80fd\u8d2d\u4e70").toString(), null, 2);
                                        break;
                                    }

                                    subMode = 1;
                                }
                            }
                            break;
                        }

                        // Second confirm in the buy dialog: the total is the unit price times
                        // quantity + 1. Success or a shortage closes the dialog; after a failed
                        // buyItem it closes only if buyItem closed it.
                        if (subMode == 1) {
                            int itemPrice = rowPrice(itemData[cursor], 0);
                            if (game.player.gold < itemPrice * (quantity + 1)) {
                                if (painter.unlockFlags[1] == 0) {
                                    painter.unlockFlags[1] = 1;
                                }
                            }

                            if (game.player.gold >= itemPrice * (quantity + 1)) {
                                if (buyItem(itemData[cursor], quantity + 1)) {
                                    game.player.gold -= itemPrice * (quantity + 1);
                                    DialogView.getInstance(game).show(new StringBuffer("\u6210\u529f\u8d2d\u4e70").append(getItemText(cursor, 0)).toString(), null, 2);
                                    subMode = 0;
                                    quantity = 0;
                                }
                            } else {
                                DialogView.getInstance(game).show(painter.texts[85], null, 2);
                                subMode = 0;
                                quantity = 0;
                            }
                            break;
                        }
                        break;

                    case 3:
                        // First confirm on a bag row: types up to 7 sell one unit at once for a
                        // tenth of the list price, with gold capped at 999999; other types open
                        // the sell dialog, bounded by the count held.
                        if (subMode == 0) {
                            if (itemData != null && cursor < itemData.length) {
                                if (itemData[cursor][3] <= 7) {
                                    int itemPrice = rowPrice(itemData[cursor], 0);
                                    game.player.gold += itemPrice / 10;

                                    if (game.player.gold > 999999) {
                                        game.player.gold = 999999;
                                    }

                                    // Removes one unit of this exact row (id, type, sub, enchant
                                    // and gems) from the bag, then reloads the bag so itemData
                                    // reflects the sale.
                                    updateItem(itemData[cursor][0], itemData[cursor][3], -1, itemData[cursor][1], itemData[cursor][4], itemData[cursor][5], itemData[cursor][6], itemData[cursor][7]);
                                    DialogView.getInstance(game).show(new StringBuffer(String.valueOf(painter.texts[86])).append(itemPrice / 10).toString(), null, 2);
                                    loadPage(2);
                                    scrollOffset = 0;
                                    scrollTick = 0;
                                } else {
                                    price = getPrice(itemData[cursor][0]);
                                    subMode = 2;
                                }
                            }
                            break;
                        }

                        // Sells quantity + 1 units; the payout divides before multiplying, so
                        // price 95 and three units pay 9 * 3 = 27, not 28.
                        if (subMode == 2) {
                            int itemPrice = rowPrice(itemData[cursor], 0);
                            game.player.gold += itemPrice / 10 * (quantity + 1);

                            if (game.player.gold > 999999) {
                                game.player.gold = 999999;
                            }

                            updateItem(itemData[cursor][0], itemData[cursor][3], -(quantity + 1), itemData[cursor][1], itemData[cursor][4], itemData[cursor][5], itemData[cursor][6], itemData[cursor][7]);
                            DialogView.getInstance(game).show(new StringBuffer(String.valueOf(painter.texts[86])).append(itemPrice / 10 * (quantity + 1)).toString(), null, 2);
                            loadPage(2);
                            scrollOffset = 0;
                            scrollTick = 0;
                            subMode = 0;
                            quantity = 0;
                        }
                        break;
                }

                painter.refresh();
                break;

            // Back: closes an open dialog first; otherwise a list returns to the menu it came from
            // (buy and sell to mode 0, special to mode 1), and a menu closes the shop.
            case -7:
                if (subMode == 1) {
                    subMode = 0;
                    quantity = 0;
                } else if (subMode == 2) {
                    subMode = 0;
                    quantity = 0;
                } else {
                    switch (mode) {
                        case 0:
                        case 1:
                            close();
                            return;

                        case 2:
                        case 3:
                            scrollOffset = 0;
                            scrollTick = 0;
                            mode = 0;
                            cursor = 0;
                            // step -1 restarts the layout transition; the return keeps the end of
                            // this method from setting it back to 10.
                            step = -1;
                            game.dirtyMask |= 1;
                            painter.refresh();
                            return;

                        case 4:
                            scrollOffset = 0;
                            scrollTick = 0;
                            mode = 1;
                            cursor = 0;
                            step = -1;
                            game.dirtyMask |= 1;
                            painter.refresh();
                            return;
                    }
                }

                painter.refresh();
                break;

            // Movement: menus move the cursor over their buttons with moveIndex, the grid moves it
            // by cell through gridMove, and dialogs step quantity with price as the bound.
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                switch (mode) {
                    case 0:
                        cursor = (byte)Painter.moveIndex(cursor, (byte)3, action, 2);
                        break;

                    case 1:
                        cursor = (byte)Painter.moveIndex(cursor, (byte)2, action, 2);
                        break;

                    case 2:
                    case 3:
                    case 4:
                        if (subMode == 0) {
                            scrollOffset = 0;
                            scrollTick = 0;
                            // Same ceiling row count as in paint; the last valid index is
                            // itemCount - 1.
                            int totalRows = itemCount / gridConfig[0] + (itemCount % gridConfig[0] + (gridConfig[0] - 1)) / gridConfig[0];
                            cursor = (short)moveCursor(cursor, totalRows, gridConfig[0], itemCount - 1, action);
                            break;
                        }

                        if (subMode == 1) {
                            quantity = (byte)Painter.moveIndex(quantity, price, action, 1);
                            break;
                        }

                        if (subMode == 2) {
                            quantity = (byte)Painter.moveIndex(quantity, price, action, 1);
                            break;
                        }
                        break;
                }

                painter.refresh();
                break;
        }

        // Each input that does not return early restores layout frame 10 and marks the screen for
        // redraw.
        step = 10;
        game.dirtyMask |= 1;
    }

    /**
     * Returns column 2 of the player's stack at index i, the count held, or 0 when i is outside
     * the stacks array; comparing every index instead of indexing directly means an id out of
     * range yields 0.
     */
    private byte getPrice(int i) {
        byte itemPrice = 0;

        for (int idx = 0; idx < game.player.stacks.length; ++idx) {
            if (idx == i) {
                itemPrice = game.player.stacks[idx][2];
            }
        }

        return itemPrice;
    }

    /**
     * Looks up the name (column 0) of the row at index in the list modes: types 13 and above from
     * the name table at sub minus player.baseX, types 8 to 12 from the text table at sub plus
     * player.baseY, lower types at their id. Returns the empty string in the menu modes or when
     * index is past itemData; flag is not read.
     */
    private String getItemText(int index, int flag) {
        String[] tmp = new String[] {""};

        switch (mode) {
            case 2:
            case 3:
            case 4:
                if (itemData != null && index < itemData.length) {
                    if (itemData[index][3] >= 13) {
                        Painter.loadString(painter.nameTable, itemData[index][1] - game.player.baseX, 0, 0, tmp, false);
                    } else if (itemData[index][3] >= 8) {
                        Painter.loadString(painter.textTable, itemData[index][1] + game.player.baseY, 0, 0, tmp, false);
                    } else {
                        Painter.loadString(painter.textTable, itemData[index][0], 0, 0, tmp, false);
                    }
                }
                break;
        }

        return tmp[0];
    }

    /**
     * Adds count units of a ware to the player. Types above 7 go into the stack at index id once
     * adjustPopulation(id, 10, 1, false) agrees; types up to 7 become one new 8-byte row with
     * count 1 appended to player.items, once adjustPopulation(id, 1, 1, false) agrees. Returns
     * true only if the item was added; a refusal shows text 39, and for stacks also closes the
     * quantity dialog.
     */
    private boolean buyItem(byte[] item, int count) {
        if (item[3] > 7) {
            if (game.inputState.adjustPopulation(item[0], 10, 1, false)) {
                game.player.stacks[item[0]][0] = item[0];
                game.player.stacks[item[0]][1] = item[1];
                // item[2] is 1 for rows built by loadPage, so this adds count units.
                game.player.stacks[item[0]][2] += item[2] * count;
                game.player.stacks[item[0]][3] = item[3];

                // A stack pushed past 99 is clamped to 99 and reported as a failure, so the caller
                // charges nothing.
                if (game.player.stacks[item[0]][2] > 99) {
                    game.player.stacks[item[0]][2] = 99;
                    DialogView.getInstance(game).show(painter.texts[40], null, 2);
                    return false;
                }

                return true;
            }

            DialogView.getInstance(game).show(painter.texts[39], null, 2);
            subMode = 0;
            quantity = 0;
        } else if (game.inputState.adjustPopulation(item[0], 1, 1, false)) {
            byte[] p = new byte[8];

            p[0] = item[0];
            p[1] = item[1];
            p[2] = 1;
            p[3] = item[3];
            p[4] = item[4];
            p[5] = item[5];
            p[6] = item[6];
            p[7] = item[7];
            game.player.items.addElement(p);
            return true;
        } else {
            DialogView.getInstance(game).show(painter.texts[39], null, 2);
        }

        return false;
    }


    /**
     * Delegates to BaseScreen.drawSoftKeys; each call in this class passes keys = 3.
     */
    void drawButton(Graphics g, int x, int y, int keys) {
        drawSoftKeys(g, x, y, keys);
    }

    /**
     * Hole count of an item id as read by InventoryScene.holes from the text table.
     */
    private byte slotCount(int id) {
        return InventoryScene.holes(painter.textTable, id);
    }

    /**
     * Grid cursor movement delegated to InventoryScene.gridMove with the row count, column count
     * and last valid index.
     */
    private int moveCursor(int cur, int rows, int cols, int last, int key) {
        return InventoryScene.gridMove(cur, rows, cols, last, key);
    }

    /**
     * List page 2 is the player's bag; pages 1 (buy list) and 3 (special list) are the wares of
     * shop eventValue: the item-table rows whose column 17 has bit eventValue set.
     */
    private void loadPage(int page) {
        // The bag rows come ready-made from InventoryScene.bagRows.
        if (page == 2) {
            itemData = InventoryScene.bagRows(game.player);
            return;
        }
        java.util.Vector v = new java.util.Vector();
        String[] name = new String[] {""};
        // Scans text-table rows 0 to 255, skipping rows without a name; a shop stocks a row when
        // bit eventValue of column 17 is set. E.g. eventValue 3 and column 17 = 12 (binary 1100)
        // gives (12 >> 3) & 1 = 1, so the row is listed.
        for (int r = 0; r < 256; r++) {
            name[0] = "";
            Painter.loadString(painter.textTable, r, 0, 0, name, false);
            if (name[0] == null || name[0].length() == 0) continue;
            if ((Painter.loadString(painter.textTable, r, 17, 0, null, false) >> game.eventValue & 1) == 0) continue;
            byte type = (byte) Painter.loadString(painter.textTable, r, 1, 0, null, false);
            // Types above 7 store the row minus player.baseY as both id and sub, the inverse of
            // the + baseY used when reading them; lower types store the row itself. The byte cast
            // limits ids to -128..127.
            byte id = (byte) (type > 7 ? r - game.player.baseY : r);
            // Count 1 and no enchant or gems, so buyItem adds exactly the chosen quantity.
            v.addElement(new byte[] {id, type > 7 ? id : 0, 1, type, 0, 0, 0, 0});
        }
        // The array is sized to the matches, so itemData.length is the ware count.
        itemData = new byte[v.size()][];
        v.copyInto(itemData);
    }

    /** List price of a row: column 14 of its item-table row. */
    private int rowPrice(byte[] row, int unused) {
        // Chooses table and row by type as getItemText does: types 13 and up from the name table
        // at sub - baseX, 8 to 12 at id + baseY, the rest at id. The second parameter is not read.
        if (row[3] >= 13) return Painter.loadString(painter.nameTable, row[1] - game.player.baseX, 14, 0, null, false);
        return Painter.loadString(painter.textTable, row[3] >= 8 ? row[0] + game.player.baseY : row[0], 14, 0, null, false);
    }

    private void updateItem(int id, int type, int count, int sub, int enchant, int gem1, int gem2, int gem3) {
        // Passes the row's fields to InventoryScene.change with count as a signed delta; the sell
        // paths pass -1 or -(quantity + 1).
        InventoryScene.change(game, id, type, count, sub, enchant, gem1, gem2, gem3);
    }
}
