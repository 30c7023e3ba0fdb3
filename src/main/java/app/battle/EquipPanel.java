/*
 * Shows the player's six worn gear slots beside a paged bag grid, with a stat column that previews
 * how a hovered bag gear piece would change each number. paint reads the player's arrays every
 * frame and calls computeBonuses to fill the delta fields, which it draws in a second colour.
 * handleInput turns taps into keypad codes, then one switch over focus, tab and menuMode walks an
 * action popup, a details view, gem-hole and enchant pickers and their pick lists. applyEquip and
 * gearStats swap rows between player.equipment and player.items and add or remove stat columns,
 * and setGemSlot and setEnhanceLevel fill holes and use up a stack item.
 */
package app.battle;

import javax.microedition.lcdui.Graphics;

/**
 * tab, inherited from BaseScreen, decides what the cursors point at: 0 means cursor walks the six
 * worn slots and 1 means cursorIndex walks the bag grid. focus and menuMode sit on top of it, and
 * both paint and handleInput branch on all three.
 */
public final class EquipPanel extends BaseScreen {

  /**
   * scrollY is the pixel offset of the auto-scrolling description under the name bar, and
   * scrollTimer is the frame count that paces it. Both are zeroed whenever the selection or focus
   * changes, so a new text starts at its first line.
   */
  private short scrollY = 0;
  private short scrollTimer = 0;
  /**
   * First visible row, shared by two kinds of view. In the details popup it is a line index into
   * lines; in the gem and enchant pick lists it is a row index into gemRows or charmRows. Each
   * popup that uses it sets it to 0 when it opens.
   */
  private int textScroll;
  /**
   * Wrapped description text, rebuilt by paint each frame. handleInput reads its length to bound
   * textScroll in the details popup, so it holds the lines of the last popup drawn.
   */
  private String[] lines = {""};

  // Preview deltas (computed when hovering item in inventory)
  private int deltaAttack;
  /**
   * Every handled key group zeroes each delta, and so does each tap made with no popup open.
   * computeBonuses refills them only while paint finds the bag cursor on a gear row (type below
   * 8). A nonzero value switches its stat row to the colour 17 or 18 variant.
   */
  private int deltaDefense;
  private int deltaHealth;
  private int deltaMana;
  private int deltaCrit;
  private int deltaDodge;
  private int deltaLuck;
  private int deltaWit;
  private int deltaSpirit;

  /** The world that opened the panel (BaseScreen.game is the canvas; here the canvas is `canvas`). */
  GameWorld game;
  Painter canvas;
  /** Layout frame of this panel (its panel id 1). */
  byte needsRedraw = 1;
  /** Bag grid: {columns, visible rows, cell spacing}. */
  byte[] gridDims = new byte[3];
  /** Bag cells shown (the bag capacity). */
  short itemCount;
  /** Bag rows {id, sub, count, type, enchant, gem1, gem2, gem3}: gear pieces first, then stacks. */
  byte[][] itemList;
  /** Cursor in the bag grid (tab 1) and on the six equip slots (tab 0). */
  short cursorIndex;
  /**
   * Worn-slot index 0..5. Slot i lines up with player.state[14+i] and player.equipment[i], and
   * buildMenu offers enchanting only for slot 0.
   */
  short cursor;
  /** 0 the page strip at the top has focus, 1 the panel. */
  byte focus;
  /** 0 no popup, 1 action list, 2 details, 3 gem holes, 4 enchant slot, 5 gem list, 6 enchant list. */
  byte menuMode;
  /**
   * Indexes menuItems in mode 1 and gemRows or charmRows in modes 5 and 6. setGemSlot and
   * setEnhanceLevel read it, so handleInput resets it only after those calls.
   */
  short menuCursor;
  /**
   * Hole index 0..2 within the selected piece, used as the offset in columns 5+gemCursor of an
   * equipment row or a bag row.
   */
  short gemCursor;
  /** Actions offered for the selected item (flags[i] = 1: action i), built by buildMenu. */
  byte[] flags = new byte[8];
  byte[] menuItems = new byte[0];
  /**
   * Indexed by the action numbers stored in menuItems, and the same numbers select the case in
   * handleInput's mode-1 switch. The order of these eight labels must stay in step with both.
   */
  String[] menuLabels = {"装备", "卸下", "使用", "快捷", "附魔", "镶嵌", "详情", "丢弃"};
  /** Pick lists of the gem and enchant popups: rows {id, count, bag index}. */
  byte gemCount;
  byte[][] gemRows;
  byte charmCount;
  byte[][] charmRows;

  /**
   * Keeps both the world and its canvas. The grid settings are written before setPage, so the bag
   * rows and grid shape are ready for the first paint.
   */
  public EquipPanel(GameWorld gameCanvas) {
    super(gameCanvas);
    this.game = gameCanvas;
    this.canvas = gameCanvas.game;
    // Grid settings for equipment inventory
    gridDims[2]=15; // spacing
    gridDims[1]=3; // rows visible
    gridDims[0]=7; // columns
    // setPage ignores its argument and reads the bag rows from game.player, so it needs game to be
    // set first.
    setPage(2);
    itemCount = game.player.threshold;
  }

  /**
   * Draws the whole panel back to front: frames, the character with any enchant effect, the stat
   * rows, worn slots, gold, bag grid, name and description, then at most one popup chosen by
   * menuMode, and finally the soft keys. Layout ids passed to layoutRect name fixed anchors of
   * frame needsRedraw. Drawing also writes state: it caps two player values, may fill the deltas,
   * advances the description scroll and zeroes game.dirtyMask.
   */
  final void paint(Graphics g) {
    drawBase(g, needsRedraw, 0);
    int highlightX = -1;
    int highlightY = -1;

    // Background panels
    short[] slot;
    // The frame width is screenWidth minus twice the left edge, so each panel is centred with
    // equal margins. Only the y of layout 3 is used, as the bottom edge.
    short[] box = canvas.layoutRect(null, canvas.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, needsRedraw, 2);
    short x0 = box[0];
    short y0 = box[1];
    short y1 = canvas.layoutRect(null, canvas.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, needsRedraw, 3)[1];
    canvas.drawPanel(g, x0, y0, Painter.screenWidth - (x0 << 1), y1 - y0, 16771517, 16, 16, 1, 5, 3);
    box = canvas.layoutRect(null, canvas.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, needsRedraw, 4);
    x0 = box[0];
    y0 = box[1];
    y1 = canvas.layoutRect(null, canvas.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, needsRedraw, 5)[1];
    canvas.drawPanel(g, x0, y0, Painter.screenWidth - (x0 << 1), y1 - y0, 16771517, 16, 16, 1, 5, 3);

    // Layout ids 19 to 30 hold twelve frames behind the stat rows. The stat values drawn below
    // reuse ids 19 to 29 as their anchors.
    for (int i = 0; i < 12; i++) {
      slot = canvas.layoutRect(null, canvas.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, needsRedraw, 19 + i);
      canvas.drawFrame(g, canvas.sprites, slot[0], slot[1], 16, 12, null);
    }

    // Character preview with its enchantment effect
    box = canvas.layoutRect(null, canvas.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, needsRedraw, 6);
    short slotLeft = box[0];
    short slotTop = box[1];
    short[] slotEnd = canvas.layoutRect(null, canvas.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, needsRedraw, 7);
    short slotRight = slotEnd[0];
    short slotBottom = slotEnd[1];
    canvas.drawPanel(g, slotLeft, slotTop, slotRight - slotLeft, slotBottom - slotTop, 16579056, 16, 16, 0, 7, 2);

    // Runs only when slot 0 carries an enchant value. enchant % 3 gives 1, 2 or 0, and 0 becomes
    // 3, so stone runs 1..3. The loop picks the first sprite in spriteIdLists[1] whose typeInfo
    // bits 4..9 equal stone + 54. For enchant 5, stone is 2 and the target is 56. If no sprite
    // matches, best stays 0.
    if (game.player.equipment[0][4] > 0) {
      // Clip box inset 2 px on the sides and 3 px top and bottom inside the preview frame, which
      // keeps the effect within it.
      short[] clipRect = new short[]{(short)(slotLeft+2), (short)(slotTop+3), (short)(slotRight-2), (short)(slotBottom-3)};
      int stone = game.player.equipment[0][4] % 3;
      if(stone==0) stone = 3;
      int best=0;
      for (int i = 0; i < game.spriteIdLists[1].length; i++) {
        short id = game.spriteIdLists[1][i];
        int code = canvas.typeInfo[id];
        int enc=(code>>4) & 63;
        if (enc == stone+55-1) { best = i; break; }
      }
      // The effect is drawn before the character so the character frame paints over it. Both use
      // the same anchor and counters[0]/2 as the frame step.
      canvas.drawFrame(g, canvas.frameSets[game.spriteIdLists[1][best]][0], slotRight - (slotRight - slotLeft) / 2 + 8, slotBottom -16, game.counters[0]/2, -1, clipRect);
    }
    canvas.drawFrame(g, game.player.frames[0], slotRight - (slotRight - slotLeft) / 2 + 8, slotBottom - 16, game.counters[0]/2, -1, null);

    // Preview stat changes for the selected inventory item
    if(tab==1 && itemList!=null && cursorIndex < itemList.length && itemList[cursorIndex][3]<8) computeBonuses(itemList[cursorIndex]);

    // Stat values, with previewed changes
    short[] hpBox = canvas.layoutRect(null, canvas.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, needsRedraw, 21);
    canvas.drawFrame(g, canvas.sprites, hpBox[0], hpBox[1], 16, 2, null);
    // Every frame, paint clamps vitals[0] to vitals[1], so when removing gear lowers vitals[1],
    // the stored vitals[0] follows on the next frame. stats[4] is clamped to stats[6] the same way
    // below.
    if(game.player.vitals[0]>game.player.vitals[1]) game.player.vitals[0]=game.player.vitals[1];
    if(deltaAttack>0) canvas.drawDigits(g, hpBox[0]+25, hpBox[1]+2, (game.player.vitals[1]+deltaAttack)+"@", false, null, 17,5);
    else if(deltaAttack<0) canvas.drawDigits(g, hpBox[0]+25, hpBox[1]+2, (game.player.vitals[1]+deltaAttack)+"@", false, null, 18,5);
    else canvas.drawDigits(g, hpBox[0]+25, hpBox[1]+2, game.player.vitals[1]+"", false, null, 6,5);
    short[] hpBox2 = canvas.layoutRect(null, canvas.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, needsRedraw, 22);
    canvas.drawFrame(g, canvas.sprites, hpBox2[0], hpBox2[1], 16, 3, null);
    if(game.player.stats[4]>game.player.stats[6]) game.player.stats[4]=game.player.stats[6];
    if(deltaDefense>0) canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, (game.player.stats[6]+deltaDefense)+"@", false, null, 17,5);
    else if(deltaDefense<0) canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, (game.player.stats[6]+deltaDefense)+"@", false, null, 18,5);
    else canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, game.player.stats[6]+"", false, null, 6,5);

    // Stat texts
    hpBox2 = canvas.layoutRect(null, canvas.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, needsRedraw, 19);
    canvas.drawFrame(g, canvas.sprites, hpBox2[0], hpBox2[1], 16, 8, null);
    // The base here is stats[21] + 2 * stats[7]. gearStats adds column 6 of a slot-0 piece to
    // stats[21], and computeBonuses compares the same two terms in deltaHealth.
    if(deltaHealth>0) canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, (game.player.stats[21]+(game.player.stats[7]<<1)+deltaHealth)+"@", false, null, 17,5);
    else if(deltaHealth<0) canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, (game.player.stats[21]+(game.player.stats[7]<<1)+deltaHealth)+"@", false, null, 18,5);
    else canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, (game.player.stats[21]+(game.player.stats[7]<<1))+"", false, null, 6,5);
    hpBox2 = canvas.layoutRect(null, canvas.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, needsRedraw, 20);
    canvas.drawFrame(g, canvas.sprites, hpBox2[0], hpBox2[1], 16, 9, null);
    // The sum of stats[12], stats[8] and stats[9] is scaled by 100 plus 5 per level of
    // skills[24][1], in whole percent. For a sum of 40 and level 2: 40 * 110 / 100 = 44. The delta
    // is added before the scaling.
    if(deltaMana>0) canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, ((game.player.stats[12]+game.player.stats[8]+game.player.stats[9]+deltaMana)*(100+game.player.skills[24][1]*5)/100)+"@", false, null, 17,5);
    else if(deltaMana<0) canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, ((game.player.stats[12]+game.player.stats[8]+game.player.stats[9]+deltaMana)*(100+game.player.skills[24][1]*5)/100)+"@", false, null, 18,5);
    else canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, ((game.player.stats[12]+game.player.stats[8]+game.player.stats[9])*(100+game.player.skills[24][1]*5)/100)+"", false, null, 6,5);
    hpBox2 = canvas.layoutRect(null, canvas.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, needsRedraw, 25);
    canvas.drawFrame(g, canvas.sprites, hpBox2[0], hpBox2[1], 16, 11, null);
    // For percent rows, a placeholder string is drawn first in colour 6: one "$" per digit of
    // value (three from 100 up, two from 10 up, else one) followed by "%". The coloured number
    // followed by "$@" is then drawn at the same spot. For value 42 that is "$$%" and then "42$@".
    // A negative value fails both divisions and gets the one-"$" form.
    if (deltaDodge > 0) {
      // Base for this row is modifiers[1] + stats[8]/28 + skills[5][1]. The /28 truncates, so a
      // stats[8] of 0..27 adds nothing and 28 adds 1.
      short value = (short)(game.player.modifiers[1] + (game.player.stats[8] / 28) + (deltaDodge) + game.player.skills[5][1]);
      if ((value) / 100 > 0) {
        canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, ("$$$%"), false, null, 6,5);
      } else if ((value) / 10 > 0) {
        canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, ("$$%"), false, null, 6,5);
      } else {
        canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, ("$%"), false, null, 6,5);
      }
      canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, new StringBuffer().append(value).append("$@").toString(), false, null, 17,5);
    } else if (deltaDodge < 0) {
      short value = (short)(game.player.modifiers[1] + (game.player.stats[8] / 28) + (deltaDodge) + game.player.skills[5][1]);
      if ((value) / 100 > 0) {
        canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, ("$$$%"), false, null, 6,5);
      } else if ((value) / 10 > 0) {
        canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, ("$$%"), false, null, 6,5);
      } else {
        canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, ("$%"), false, null, 6,5);
      }
      canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, new StringBuffer().append(value).append("$@").toString(), false, null, 18,5  );
    }else {
      canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, (game.player.modifiers[1]+game.player.stats[8]/28+game.player.skills[5][1])+"%", false, null, 6,5);
    }
    hpBox2 = canvas.layoutRect(null, canvas.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, needsRedraw, 24);
    canvas.drawFrame(g, canvas.sprites, hpBox2[0], hpBox2[1], 16, 16, null);
    // This row has no preview: it shows 85 plus the levels skills[25][1] and skills[26][1].
    canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, (85+game.player.skills[25][1]+game.player.skills[26][1])+"%", false, null, 6,5);
    hpBox2 = canvas.layoutRect(null, canvas.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, needsRedraw, 23);
    canvas.drawFrame(g, canvas.sprites, hpBox2[0], hpBox2[1], 16, 10, null);

    // robe adds 5 per step of three enchant levels, but only when slot 0's enchant is a positive
    // multiple of 3. Enchant 6 gives 6/3*5 = 10, while enchant 4 gives 0. computeBonuses applies
    // the same rule for enchantBonus.
    int robe = 0;
    if((game.player.equipment[0][4]%3)==0&&game.player.equipment[0][4]>0){
      robe=game.player.equipment[0][4]/3;
      robe=robe*5;
    }

    if (deltaWit > 0) {
      // The sum is critChance, stats[8]/28, stats[24]/14, modifiers[0], robe and skills[16][1],
      // plus 5 per level of skills[18][1] when bonus2 is positive. The no-preview branch below
      // repeats it without the delta.
      short value = (short)(game.player.critChance+(game.player.stats[8]/28)+(game.player.stats[24]/14)+game.player.modifiers[0]+robe+(deltaWit)+game.player.skills[16][1]+(game.player.bonus2>0?game.player.skills[18][1]*5:0));
      if ((value) / 100 > 0) {
        canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, ("$$$%"), false, null, 6,5);
      } else if ((value) / 10 > 0) {
        canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, ("$$%"), false, null, 6,5);
      } else {
        canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, ("$%"), false, null, 6,5);
      }
      canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, new StringBuffer().append(value).append("$@").toString(), false, null, 17,5);
    } else if (deltaWit < 0) {
      short value = (short)(game.player.critChance+(game.player.stats[8]/28)+(game.player.stats[24]/14)+game.player.modifiers[0]+robe+(deltaWit)+game.player.skills[16][1]+(game.player.bonus2>0?game.player.skills[18][1]*5:0));
      if ((value) / 100 > 0) {
        canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, ("$$$%"), false, null, 6,5);
      } else if ((value) / 10 > 0) {
        canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, ("$$%"), false, null, 6,5);
      } else {
        canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, ("$%"), false, null, 6,5);
      }
      canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, new StringBuffer().append(value).append("$@").toString(), false, null, 18,5  );
    }else {
      canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, (game.player.critChance+(game.player.stats[8]/28)+(game.player.stats[24]/14)+game.player.modifiers[0]+robe+game.player.skills[16][1]+(game.player.bonus2>0?game.player.skills[18][1]*5:0))+"%", false, null, 6,5);
    }



    hpBox2 = canvas.layoutRect(null, canvas.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, needsRedraw, 27);
    canvas.drawFrame(g, canvas.sprites, hpBox2[0], hpBox2[1], 16, 15, null);
    if (deltaCrit > 0) {
      // Base is modifiers[4] plus 5 per level of skills[7][1]. deltaCrit comes from the column-8
      // extra at bit 4.
      short value = (short)(game.player.modifiers[4]+(deltaCrit)+5*game.player.skills[7][1]);
      if ((value) / 100 > 0) {
        canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, ("$$$%"), false, null, 6,5);
      } else if ((value) / 10 > 0) {
        canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, ("$$%"), false, null, 6,5);
      } else {
        canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, ("$%"), false, null, 6,5);
      }
      canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, new StringBuffer().append(value).append("$@").toString(), false, null, 17,5  );
    } else if (deltaCrit < 0) {
      short value = (short)(game.player.modifiers[4]+(deltaCrit)+5*game.player.skills[7][1]);
      if ((value) / 100 > 0) {
        canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, ("$$$%"), false, null, 6,5);
      } else if ((value) / 10 > 0) {
        canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, ("$$%"), false, null, 6,5);
      } else {
        canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, ("$%"), false, null, 6,5);
      }
      canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, new StringBuffer().append(value).append("$@").toString(), false, null, 18,5 );
    }else {
      canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, (game.player.modifiers[4]+5*game.player.skills[7][1])+"%", false, null, 6,5 );
    }
    hpBox2 = canvas.layoutRect(null, canvas.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, needsRedraw, 28);
    canvas.drawFrame(g, canvas.sprites, hpBox2[0], hpBox2[1], 16, 17, null);
    if (deltaLuck > 0) {
      // Only modifiers[2] feeds this row, so deltaLuck (the bit-2 extras) is added straight on.
      short value = (short)(game.player.modifiers[2]+(deltaLuck));
      if ((value) / 100 > 0) {
        canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, ("$$$%"), false, null, 6,5);
      } else if ((value) / 10 > 0) {
        canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, ("$$%"), false, null, 6,5);
      } else {
        canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, ("$%"), false, null, 6,5);
      }
      canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, new StringBuffer().append(value).append("$@").toString(), false, null, 17,5  );
    } else if (deltaLuck < 0) {
      short value = (short)(game.player.modifiers[2]+(deltaLuck));
      if ((value) / 100 > 0) {
        canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, ("$$$%"), false, null, 6,5);
      } else if ((value) / 10 > 0) {
        canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, ("$$%"), false, null, 6,5);
      } else {
        canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, ("$%"), false, null, 6,5);
      }
      canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, new StringBuffer().append(value).append("$@").toString(), false, null, 18,5  );
    }else {
      canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, game.player.modifiers[2]+"%", false, null, 6,5);
    }
    hpBox2 = canvas.layoutRect(null, canvas.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, needsRedraw, 29);
    canvas.drawFrame(g, canvas.sprites, hpBox2[0], hpBox2[1], 16, 18, null);
    // book follows a rule like robe's: for an enchant with remainder 2 it is (enchant/3 + 1) * 5,
    // so enchant 2 gives 5 and enchant 5 gives 10. Every other enchant gives 0.
    int book = 0;
    if((game.player.equipment[0][4]%3)==2&&game.player.equipment[0][4]>0){
      book=game.player.equipment[0][4]/3+1;
      book=book*5;
    }
    if(deltaSpirit>0){
      short value = (short)(game.player.modifiers[3]+(deltaSpirit)+book+game.player.skills[26][1]);
      if(((value))/100>0){
        canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, ("$$$%"),false,null, 6,5);
      }else if(((value))/10>0){
        canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, ("$$%"),false,null, 6,5);
      }else{
        canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, ("$%"),false,null, 6,5);
      }
      canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, new StringBuffer().append(value).append("$@").toString(), false, null, 17,5 );
    }else if(deltaSpirit<0){
      short value = (short)(game.player.modifiers[3]+(deltaSpirit)+book+game.player.skills[26][1]);
      if(((value))/100>0){
        canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, ("$$$%"),false,null, 6,5);
      }else if(((value))/10>0){
        canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, ("$$%"),false,null, 6,5);
      }else{
        canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, ("$%"),false,null, 6,5);
      }
      canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, new StringBuffer().append(value).append("$@").toString(), false, null, 18,5  );
    }else{
      canvas.drawDigits(g, hpBox2[0]+25, hpBox2[1]+2, (game.player.modifiers[3]+book+game.player.skills[26][1])+"%", false, null, 6,5);
    }

    // Equipment slot icons (6 slots) with selection highlight
    for (int i=0;i<6;i++){
      // Worn slots use layout ids 8..13. The highlight position is recorded for the cursor slot
      // and drawn after the loop, so it sits on top of every icon.
      slot = canvas.layoutRect(null, canvas.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, needsRedraw, 8+i);
      canvas.drawFrame(g, canvas.frames, slot[0], slot[1], 4, 4, null);
      if(i==cursor){highlightX=slot[0];highlightY=slot[1];}
      // state[14+i] holds the worn id plus 1 (0 when empty), the encoding applyEquip writes. Slot
      // 0 uses sprite frame 0 when equipment[0][3] is 1 and frame 1 otherwise; other slots use
      // frame i+1.
      if(game.player.state[14+i]>0) {
        if(i==0&&game.player.equipment[0][3]==1) canvas.drawFrame(g, canvas.sprites, slot[0]-7, slot[1]-7, 9, i, null);
        else canvas.drawFrame(g, canvas.sprites, slot[0]-7, slot[1]-7, 9, i+1, null);
      }
    }
    // (counters[0]/4)%2 flips between frames 11 and 12 every four ticks. The blink shows only
    // while the worn-slot tab has focus.
    if(highlightX!=-1&&highlightY!=-1&&tab==0&&focus==1){
      int step = (game.counters[0]/4)%2;
      canvas.drawFrame(g, canvas.frames, highlightX, highlightY, 11+step, -1, null);
    }

    slot = canvas.layoutRect(null, canvas.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, needsRedraw, 14);
    canvas.drawFrame(g, canvas.sprites, slot[0], slot[1], 9, 20, null);
    canvas.drawDigits(g, slot[0]+18, slot[1]+2, game.player.gold+"", false, null, 6,6);

    // Inventory grid with page arrows and selection
    short[] topLeft = canvas.layoutRect(null, canvas.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, needsRedraw, 17);
    short left = topLeft[0];
    short top = topLeft[1];
    short[] paramTL = canvas.layoutRect(null, canvas.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, needsRedraw, 18);
    byte spacing = gridDims[2];
    byte cols = gridDims[0];
    // xoff and yoff centre the grid between layouts 17 and 18. Each takes the span, minus the gaps
    // between cells, minus one 16-px cell, and halves it; horizontally it shifts a further 2 px
    // left.
    int xoff = (((paramTL[0] - left) - spacing * (cols - 1)) - 16)/2-2;
    int yoff = (((paramTL[1] - top) - spacing * (gridDims[1] - 1)) - 16)/2;
    // Ceiling of itemCount/cols in integer math, capped at the visible rows. With itemCount 30 and
    // 7 columns: 4 + (2+6)/7 = 5, capped to 3, so a page holds 21 cells.
    int totalRows = ((itemCount / cols) + ((itemCount % cols) + (cols - 1)) / cols);
    if(totalRows > gridDims[1]) totalRows = gridDims[1];
    // First cell of the page that holds the cursor. cursorIndex 25 with 21-cell pages gives 21, so
    // cells 21..29 are drawn. The grid pages as the cursor moves; there is no separate page state.
    int pageStart = (cursorIndex/(totalRows*cols))*(totalRows*cols);

    int row0=top + yoff;
    int acc = 0;
    for(int i=0;i<totalRows;i++){
      for(int j=0;j<cols;j++){
        // acc is the absolute bag index. The inner break stops at the last real cell, and the
        // check after each row ends the outer loop as well.
        acc = ((i * cols) + j+pageStart);
        int row1=left+j*spacing + xoff;
        if(acc >= itemCount) break;
        canvas.drawFrame(g, canvas.frames, row1+8, row0+8, 4, 4, null);
        // Cells past itemList.length but still under itemCount are drawn empty. An icon uses frame
        // type-1, and a two-digit count is shifted 5 px left.
        if(itemList!=null&&acc<itemList.length){
          canvas.drawFrame(g, canvas.sprites, row1+1, row0+1, 9, itemList[acc][3]-1, null);
          if(itemList[acc][2]>9) canvas.drawDigits(g, row1+6, row0+7, itemList[acc][2]+"", false, null, 6,5);
          else canvas.drawDigits(g, row1+11, row0+7, itemList[acc][2]+"", false, null, 6,5);
        }
        if(acc==cursorIndex){highlightX=row1+8;highlightY=row0+8;}
      }
      if(acc >= itemCount) break;
      row0+=spacing;
    }
    if(highlightX!=-1&&highlightY!=-1&&tab==1&&focus==1){
      int step = (game.counters[0]/4)%2;
      canvas.drawFrame(g, canvas.frames, highlightX, highlightY, 11+step, -1, null);
    }
    // The up arrow shows once the cursor is past the first page. The down arrow shows while the
    // cursor is before the first cell of the last page, ((itemCount-1)/page)*page, which is 21 for
    // itemCount 30 and 21-cell pages.
    if(cursorIndex>=totalRows*cols) canvas.drawFrame(g, canvas.frames, paramTL[0]-6, top, 4, 2, null);
    if(cursorIndex<(((itemCount-1)/(totalRows*cols))*(totalRows*cols))) canvas.drawFrame(g, canvas.frames, paramTL[0]-6, top+38, 4, 3, null);

    short[] tl = canvas.layoutRect(null, canvas.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, needsRedraw, 15);
    short startX = tl[0];
    short startY = tl[1];
    tl = canvas.layoutRect(null, canvas.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, needsRedraw, 16);
    // The name and description box is split into two equal halves between layouts 15 and 16. The
    // name goes in the upper half and the wrapped text, clipped, in the lower.
    canvas.drawPanel(g, startX, startY, Painter.screenWidth - (startX<<1), (tl[1] - startY) / 2, 16771517, 16, 16, 1, 7, -1);
    canvas.drawPanel(g, startX, startY + ((tl[1] - startY)/2), Painter.screenWidth - (startX<<1), (tl[1] - startY)/2, 16771517, 16, 16, 1, 6, -1);

    // itemName gets cursorIndex on the bag tab and the slot index on the worn tab.
    String name = itemName(tab == 1 ? cursorIndex : cursor);
    int color = 0;
    // Column 15 of the item's record gives a colour index: 0 and 1 are white and 2..6 map to other
    // fixed colours. Any other value leaves whatever colour was set before. Bag rows of type 13
    // and up keep index 0.
    if(tab==0) {if(game.player.state[14+cursor]>0) color=Painter.loadString(canvas.strings,game.player.state[14+cursor]-1,15,0,null,false);}
    else if(tab==1) {
      if(itemList!=null&&cursorIndex < itemList.length&&itemList[cursorIndex][3]<13)
      color=Painter.loadString(canvas.strings,itemList[cursorIndex][3]<8?itemList[cursorIndex][0]:itemList[cursorIndex][0]+game.player.baseY,15,0,null,false);
    }
    switch(color){
      case 0:case 1:g.setColor(0xFFFFFF);break;
      case 2:g.setColor(0x06C919);break;
      case 3:g.setColor(0x56AAFF);break;
      case 4:g.setColor(0xC100D8);break;
      case 5:g.setColor(0xF95217);break;
      case 6:g.setColor(0xFF0000);break;
      default:break;
    }

    // Name and text show only while the panel has focus. With focus on the page strip, the box is
    // left empty.
    if(focus == 1){
      g.drawString(name, Painter.screenWidth / 2, startY + 2 + 2, Graphics.HCENTER | Graphics.TOP);
      // Render item descriptions (with gem/enchant info) via cached lines and scroller
      if(((tab==0&&game.player.state[14+cursor]>0)||(tab==1&&itemList!=null&&cursorIndex<itemList.length))){
        String mantra="";
        // Adds an enchant line for worn slot 0, or for bag rows of type 1 or 2, from column 4 of
        // the row. Enchant n is looked up at charmBase + n - 1, and 0 prints the fixed empty
        // label.
        if((tab==0&&cursor==0)||(tab==1&&(itemList[cursorIndex][3]==1||itemList[cursorIndex][3]==2))){
          String[] sb= new String[]{""};
          if((tab==0?game.player.equipment[0][4]:itemList[cursorIndex][4])>0) Painter.loadString(canvas.strings,(tab==0?game.player.equipment[0][4]:itemList[cursorIndex][4])+game.player.charmBase-1,13,0,sb,false);
          else sb[0]="无";
          mantra+="\n附魔："+sb[0];
        }
        // Adds one line per gem hole, with the hole count taken from the piece's record. A hole
        // value v is looked up at runeBase + v - 1. Bag rows count as gear here only when their
        // type is below 8.
        int gems=getSlotCount(tab == 1 ? itemList[cursorIndex][0] : game.player.state[14+cursor]-1);
        if((gems>0&&tab==0)||(gems>0&&tab==1&&itemList[cursorIndex][3]<8)){
          for(int i=0;i<gems;i++){
            String[] sb= new String[]{""};
            if((tab==0?game.player.equipment[cursor][i+5]:itemList[cursorIndex][i+5])>0) Painter.loadString(canvas.strings,(tab==0?game.player.equipment[cursor][i+5]:itemList[cursorIndex][i+5])+game.player.runeBase-1,13,0,sb,false);
            else sb[0]="无";
            mantra+="\n孔"+(i+1)+"："+sb[0];
          }
        }
        // Rewrapped every frame to the box's inner width (10 px narrower), so the lines always
        // match the current selection.
        lines = canvas.wrapText(itemDescription(tab==1?cursorIndex:cursor)+mantra, tl[0] - startX - 10, false, 0, true);
        g.setClip(Painter.screenWidth / 2 - (tl[0] - startX) / 2 + 5, startY + (tl[1] - startY) / 2 + 1, tl[0] - startX - 10, (tl[1] - startY) / 2 - 2);
        // The loop bound is a pixel height, but the loop stops at lines.length. Every line is
        // drawn, and the clip set above hides those out of view.
        int howMany = (tl[1] - startY);
        int deltaY = (((tl[1] - startY) / 2 - canvas.lineHeight)/2) + 2;
        for(int addY=0;addY<howMany;addY++){
          int idx = addY;
          if(idx >= lines.length) break;
          Painter.drawText(lines[idx], Painter.screenWidth / 2 - (tl[0] - startX) / 2 + 5+1, (tl[1]+startY)/2 + deltaY-scrollY, g, 0x5A362C, 0xD09568, 20);
          deltaY += canvas.lineHeight;
        }
        // Auto-scroll, frozen while a popup is open. After lineHeight idle frames, scrollY climbs
        // 1 px per frame for lineHeight frames, then the timer resets, so each cycle moves one
        // line. With lineHeight 12, frames 13..24 add 12 px and frame 25 resets. Past the last
        // line, both counters wrap to 0.
        if(lines.length > 1&&menuMode == 0) {
          scrollTimer++;
          if(scrollTimer>canvas.lineHeight){
            if(scrollTimer<=canvas.lineHeight<<1)scrollY++;
            else scrollTimer=0;
          }
          if(scrollY>(lines.length-1)*canvas.lineHeight){scrollTimer=0;scrollY=0;}
        }
      }
    }
    // The clip goes back to the full screen before the popups, which draw outside the text box.
    g.setClip(0, 0, Painter.screenWidth, Painter.screenHeight);

    // Popup menu: action list
    if(menuMode == 1){
      // Popup height is 24 px per action, plus one more 24-px row for the soft keys at its bottom.
      short h = (short)(24 * (menuItems.length + 1));
      canvas.drawPanel(g, Painter.screenWidth / 2 - 36 - 5, Painter.screenHeight / 2 - h / 2, 82, h, 15196085, 16, 16, 1, 5, 3);
      drawSoftKeys(g,Painter.screenWidth / 2 - 36, Painter.screenHeight / 2 + h / 2, 3);
      for(int i=0;i<menuItems.length;i++){
        Painter.drawText(menuLabels[menuItems[i]],Painter.screenWidth / 2, (Painter.screenHeight / 2) - h / 2 + 5 + i * 24, g, 0x5A362C, 0xD09568, 17);
        if(i == menuCursor){
          // The pointer sprite bobs by 1..3 px: (counters[0]/2)%3 + 1.
          int offset = (game.counters[0]/2) % 3;
          offset+=1;
          canvas.drawFrame(g, canvas.sprites, (Painter.screenWidth / 2+6)+offset, ((Painter.screenHeight / 2) - h / 2 + 5 + i * 24)+offset+10, 5, 2, null);
        }
      }
    }

    // Popup menu: item details (cached lines and scrollbar)
    if(menuMode == 2){
      canvas.drawPanel(g, Painter.screenWidth / 2 - 56 - 5, Painter.screenHeight / 2 - 60, 122, 125, 15196085, 16, 16, 1, 5, 3);
      // Rebuilds the same enchant and gem lines as the description box. Here the name goes on the
      // first line and the width is fixed at 102.
      String mantra="";
      {
        if((tab==0&&cursor==0)||(tab==1&&(itemList[cursorIndex][3]==1||itemList[cursorIndex][3]==2))){
            String[] sb= new String[]{""};
            if((tab==0?game.player.equipment[0][4]:itemList[cursorIndex][4])>0) Painter.loadString(canvas.strings,(tab==0?game.player.equipment[0][4]:itemList[cursorIndex][4])+game.player.charmBase-1,13,0,sb,false);
            else sb[0]="无";
            mantra+="\n附魔："+sb[0];
        }
        int gems=getSlotCount(tab == 1 ? itemList[cursorIndex][0] : game.player.state[14+cursor]-1);
        if((gems>0&&tab==0)||(gems>0&&tab==1&&itemList[cursorIndex][3]<8)){
          for(int i=0;i<gems;i++){
            String[] sb= new String[]{""};
            if((tab==0?game.player.equipment[cursor][i+5]:itemList[cursorIndex][i+5])>0) Painter.loadString(canvas.strings,(tab==0?game.player.equipment[cursor][i+5]:itemList[cursorIndex][i+5])+game.player.runeBase-1,13,0,sb,false);
            else sb[0]="无";
            mantra+="\n孔"+(i+1)+"："+sb[0];
          }
        }
      }
      lines = canvas.wrapText(itemName(tab==1?cursorIndex:cursor)+"：\n" +itemDescription(tab==1?cursorIndex:cursor) + mantra, 102, false, 0, true);
      DialogView.getInstance(game).drawTextBox(g, Painter.screenWidth/2 - 56 + 5, Painter.screenHeight/2 - 60+5,
              122, 115, lines, textScroll, null, 0x5A362C, 0xD09568, false);
      // Rows that fit in the 110-px text area. The arrows show when textScroll is above 0 or when
      // more lines remain below. handleInput uses the same count to bound textScroll.
      int maxShow = 110 / canvas.lineHeight;
      if(textScroll > 0) canvas.drawFrame(g, canvas.frames, Painter.screenWidth/2 - 10, (Painter.screenHeight/2 + 60)-10, 4, 2, null);
      if(textScroll + maxShow < lines.length) canvas.drawFrame(g, canvas.frames, Painter.screenWidth/2 + 2, (Painter.screenHeight/2 + 60)-10, 4, 3, null);
      drawSoftKeys(g,Painter.screenWidth / 2 - 56, Painter.screenHeight/2 + 60, 2);
    }

    // Popup: choose gem slot
    if(menuMode == 3){
      // Holes are centred in the 166-px box: three at offsets 26, 78 and 130 from its left edge,
      // two at 52 and 104, and one at 78. An empty hole gets only its frame; a filled one gets a
      // gem sprite on top.
      byte slotsCount = getSlotCount(tab == 1 ? itemList[cursorIndex][0] : game.player.state[14+cursor]-1);
      canvas.drawPanel(g, Painter.screenWidth / 2 - 78 - 5, Painter.screenHeight / 2 - 36, 166, 72, 15196085, 16, 16, 1, 5, 3);
      short row =(short)((Painter.screenHeight / 2 - 36) + 8 + 10);
      for(int i=0;i<slotsCount;i++){
        short col;
        if(slotsCount==3)col =(short)((Painter.screenWidth / 2 - 78) + 26+i*52);
        else if(slotsCount==2)col =(short)((Painter.screenWidth / 2 - 78) + 52+i*52);
        else col =(short)((Painter.screenWidth / 2 - 78) + 78);
        canvas.drawFrame(g, canvas.sprites, col, row, 8, 29, null);
        if((tab==0?game.player.equipment[cursor][i+5]:itemList[cursorIndex][i+5])>0) canvas.drawFrame(g, canvas.sprites, col-7, row-7, 9, 9, null);
        // The text under the holes names the gem in the hole at gemCursor, or shows the empty
        // label. It is the same on every pass of the loop.
        if((tab==0?game.player.equipment[cursor][5+gemCursor]:itemList[cursorIndex][5+gemCursor])>0) {
          String[] s3 = new String[]{""};
          Painter.loadString(canvas.strings, (tab==0?game.player.equipment[cursor][5+gemCursor]:itemList[cursorIndex][5+gemCursor])+game.player.runeBase-1, 13, 0, s3,false);
          Painter.drawText(s3[0], Painter.screenWidth / 2, row+15, g, 0x5A362C, 0xD09568, 17);
        }else Painter.drawText("无", Painter.screenWidth / 2, row+15, g, 0x5A362C, 0xD09568, 17);
        if(i == gemCursor){
          int offset = (game.counters[0]/2) % 3;
          offset+=1;
          canvas.drawFrame(g, canvas.sprites, col+offset, row+offset, 5, 2, null);
        }
      }
      drawSoftKeys(g,Painter.screenWidth / 2 - 78, Painter.screenHeight / 2 + 36, 3);
    }
    // Popup: enchantment slot
    if(menuMode == 4){
      canvas.drawPanel(g, Painter.screenWidth / 2 - 42 - 5, Painter.screenHeight / 2 - 36, 94, 72, 15196085, 16, 16, 1, 5, 3);
      short col =(short)(Painter.screenWidth / 2 - 42 + 42);
      short row =(short)((Painter.screenHeight / 2 - 36) + 8 + 10);
      canvas.drawFrame(g, canvas.sprites, col, row, 8, 29, null);
      // Reads column 4 of slot 0 on the worn tab, or of the bag row, which is the column
      // setEnhanceLevel writes.
      if((tab==0?game.player.equipment[0][4]:itemList[cursorIndex][4])>0){
        canvas.drawFrame(g, canvas.sprites, col-7, row-7, 9, 10, null);
        String[] s5 = new String[]{""};
        Painter.loadString(canvas.strings, (tab==0?game.player.equipment[0][4]:itemList[cursorIndex][4])+game.player.charmBase-1, 13, 0, s5,false);
        Painter.drawText(s5[0], Painter.screenWidth / 2, row+15, g, 0x5A362C, 0xD09568, 17);
      }else Painter.drawText("无", Painter.screenWidth / 2, row+15, g, 0x5A362C, 0xD09568, 17);
      int offset = (game.counters[0]/2) % 3;
      offset+=1;
      canvas.drawFrame(g, canvas.sprites, col+offset, row+offset, 5, 2, null);
      drawSoftKeys(g,Painter.screenWidth / 2 - 42, Painter.screenHeight / 2 + 36, 3);
    }
    // Popup: gem list (item type 10)
    if(menuMode == 5){
      canvas.drawPanel(g, Painter.screenWidth / 2 - 78 - 5, Painter.screenHeight / 2 -72, 166, 144, 15196085, 16, 16, 1, 5, 3);
      // Shows a window of up to four rows starting at textScroll. handleInput sets textScroll to
      // menuCursor-3 once the cursor passes row 3, so i+textScroll stays below gemCount. With 6
      // gems and the cursor on 5, textScroll is 2 and rows 2..5 show.
      if(gemCount!=0){
        for(int i = 0; i < gemCount; i++){
          if(i<=3){
            short col =(short)(Painter.screenWidth / 2);
            short row =(short)((Painter.screenHeight / 2 - 72) + 8 + i * 24);
            String[] s5 = new String[]{""};
            // Each row shows the name from column 0 and the stack count, with gem ids looked up at
            // id + baseY. The selected row also shows its column-13 text near the bottom.
            Painter.loadString(canvas.strings, gemRows[i+textScroll][0]+game.player.baseY, 0, 0, s5, false);
            Painter.drawText(s5[0]+"   "+gemRows[i+textScroll][1], col, row, g, 0x5A362C, 0xD09568, Graphics.HCENTER | Graphics.TOP);
            if((i + textScroll) == menuCursor){
              String[] s7 = new String[]{""};
              Painter.loadString(canvas.strings, gemRows[i+textScroll][0]+game.player.baseY, 13, 0, s7,false);
              Painter.drawText(s7[0], Painter.screenWidth / 2, Painter.screenHeight / 2 + 72 - 35, g, 0x5A362C, 0xD09568, 17);
              int offset = (game.counters[0]/2) % 3;
              offset+=1;
              canvas.drawFrame(g, canvas.sprites, (Painter.screenWidth / 2-5)+offset, (row+10)+offset, 5, 2, null);
            }
          }
        }
        if(gemCount>1) {
          canvas.drawFrame(g, canvas.frames, Painter.screenWidth / 2 - 10, (Painter.screenHeight / 2 + 72) - 15, 4, 2, null);
          canvas.drawFrame(g, canvas.frames, Painter.screenWidth / 2 + 2, (Painter.screenHeight / 2 + 72) - 15, 4, 3, null);
        }
        drawSoftKeys(g,Painter.screenWidth / 2 - 78, Painter.screenHeight / 2 + 72, 3);
      }else{
        // With no gems in the bag, a fixed message and soft keys of type 2 replace the list.
        // Confirm then does nothing, because handleInput checks gemCount.
        Painter.drawText("没有材料", Painter.screenWidth / 2, Painter.screenHeight / 2-canvas.font.getHeight()/2, g, 0x5A362C, 0xD09568, 17);
        drawSoftKeys(g,Painter.screenWidth / 2 - 78, Painter.screenHeight / 2 + 72, 2);
      }
    }

    // Popup: enchantment list (item type 11)
    if(menuMode == 6){
      // Same layout as the gem list, but using charmRows, charmCount and a 138-px box.
      canvas.drawPanel(g, Painter.screenWidth / 2 - 64 - 5, Painter.screenHeight / 2 -72, 138, 144, 15196085, 16, 16, 1, 5, 3);
      if(charmCount!=0){
        for(int i = 0; i < charmCount; i++){
          if(i<=3){
            short col =(short)(Painter.screenWidth / 2);
            short row =(short)((Painter.screenHeight / 2 - 72) + 8 + i * 24);
            String[] s5 = new String[]{""};
            Painter.loadString(canvas.strings, charmRows[i+textScroll][0]+game.player.baseY, 0, 0, s5, false);
            Painter.drawText(s5[0]+"   "+charmRows[i+textScroll][1], col, row, g, 0x5A362C, 0xD09568, Graphics.HCENTER | Graphics.TOP);
            if((i + textScroll) == menuCursor){
              String[] s7 = new String[]{""};
              Painter.loadString(canvas.strings, charmRows[i+textScroll][0]+game.player.baseY, 13, 0, s7,false);
              Painter.drawText(s7[0], Painter.screenWidth / 2, Painter.screenHeight / 2 + 72 - 35, g, 0x5A362C, 0xD09568, 17);
              int offset = (game.counters[0]/2) % 3;
              offset+=1;
              canvas.drawFrame(g, canvas.sprites, (Painter.screenWidth / 2-5)+offset, (row+10)+offset, 5, 2, null);
            }
          }
        }
        if(charmCount>1) {
          canvas.drawFrame(g, canvas.frames, Painter.screenWidth / 2 - 10, (Painter.screenHeight / 2 + 72) - 15, 4, 2, null);
          canvas.drawFrame(g, canvas.frames, Painter.screenWidth / 2 + 2, (Painter.screenHeight / 2 + 72) - 15, 4, 3, null);
        }
        drawSoftKeys(g,Painter.screenWidth / 2 - 64, Painter.screenHeight / 2 + 72, 3);
      }else{
        Painter.drawText("没有材料", Painter.screenWidth / 2, Painter.screenHeight / 2-canvas.font.getHeight()/2, g, 0x5A362C, 0xD09568, 17);
        drawSoftKeys(g,Painter.screenWidth / 2 - 64, Painter.screenHeight / 2 + 72, 2);
      }
    }
    // Soft keys anchored at layout 1, with x measured from the right edge.
    short[] stBtn = canvas.layoutRect(null, canvas.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, needsRedraw, 1);
    drawSoftKeys(g,Painter.screenWidth - stBtn[0], stBtn[1], 3);
    // Clears the redraw mask after a full paint; handleInput sets bit 0 again after every key.
    game.dirtyMask = 0;
  }

  /**
   * Taps are first turned into a key code through button rectangles placed for the current focus
   * and popup. One switch then handles keypad and tap codes alike. 53 is Canvas.KEY_NUM5, and 50,
   * 52, 54, 56 are KEY_NUM2, 4, 6, 8. The switch treats -1/50 as up and -2/56 as down, and -5, 53
   * and -6 as confirm. Tapping an already selected cell, row or hole yields 53, so a second tap
   * confirms.
   */
  final void handleInput(int key, int pointer){
    // Taps count only when neither player.displayed nor player.dirty is set. Keypad codes still
    // reach the switch below.
    if(!game.player.displayed&&!game.player.dirty){
      canvas.clearButtons();
      if(pointer != 0){
        // pointer packs x in the upper 16 bits and y in the lower 16; 0 means a key press.
        int x = (pointer >> 16), y = (pointer & 0xFFFF);
        canvas.clearButtons();
        // Soft-key hit boxes at the bottom corners. hitButton returns the code of the box hit, or
        // 0, and later calls overwrite key.
        canvas.addButton(0, 3, 250, 20, 20, -6);
        canvas.addButton(1, 157, 250, 20, 20, -7);
        key = canvas.hitButton(x, y);
        if(focus == 0){
          // While the page strip has focus, a tap anywhere on the panel area acts as -6 and moves
          // focus into the panel. The tap is also passed to handleTap.
          canvas.addButton(2, 2, 70, 176, 185, -6);
          key = canvas.hitButton(x, y);
          handleTap(x,y);
        }else{
          if(menuMode == 0){
            // A tap in the panel resets the scroll before anything is picked, so the text of a
            // newly picked item starts at the top.
            scrollY=0;
            scrollTimer=0;
            // A tap that picks another slot or cell leaves key 0, so it clears the preview here.
            deltaSpirit=0;deltaWit=0;deltaLuck=0;deltaCrit=0;deltaDodge=0;deltaMana=0;deltaHealth=0;deltaDefense=0;deltaAttack=0;
            boolean flag=false;
            // Runs only when no soft key was hit. Each worn slot is an 18×18 box around its layout
            // point. A tap on the slot already selected in tab 0 becomes 53 and opens its menu.
            if(key==0){
              short[] tp;
              int[] rect=new int[4];
              for(int i=0;i<6;i++){
                tp = canvas.layoutRect(null, canvas.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, 1, i+8);
                rect[0]=tp[0]-9;
                rect[1]=tp[1]-9;
                rect[2]=tp[0]+9;
                rect[3]=tp[1]+9;
                if(Painter.hitTest(rect, x, y)) {
                  if(i==cursor&&tab==0) key=53;
                  // Picking a worn slot by tap also switches to tab 0 and resets the bag cursor.
                  tab = 0;
                  cursor = (short)i;
                  cursorIndex = 0;
                  flag=true;
                }
              }
              if(!flag){
                short[] tl = canvas.layoutRect(null, canvas.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, 1, 17);
                short startX = tl[0];
                short startY = tl[1];
                short[] xy = canvas.layoutRect(null, canvas.layout, Painter.screenWidth / 2, Painter.screenHeight / 2, 1, 18);
                // The page arrows beside the grid map to 50 and 56, the up and down codes, so a
                // tap on them steps the grid cursor.
                canvas.addButton(0, 116, startY - 2, 8, 10, 50);
                canvas.addButton(1, 116, xy[1] - 8, 8, 10, 56);
                key=canvas.hitButton(x, y);
                if(key==0){
                  byte cols = gridDims[0];
                  int totalRows = ((itemCount / cols) + ((itemCount % cols) + (cols - 1)) / cols);
                  if(totalRows > gridDims[1]) totalRows = gridDims[1];
                  int pageStart = (cursorIndex/(totalRows*cols))*(totalRows*cols);
                  // pickIndex returns the cell within the visible page, or -1. pageStart turns it
                  // into a bag index, and taps on cells past itemCount are ignored.
                  int idx = Painter.pickIndex(x, y, totalRows, cols, startX, startY, gridDims[2], gridDims[2], 0, 0);
                  if(idx != -1&&idx+pageStart<itemCount) {
                    if((idx+pageStart)==cursorIndex&&tab==1) key=53;
                    cursorIndex=(short)(idx+pageStart);
                    tab = 1;
                    cursor = 0;
                  }
                }
              }
            }
          }else if(menuMode == 1){
            canvas.clearButtons();
            short h = (short)(24 * (menuItems.length + 1));
            // The two soft keys sit in the last 19 px of the action popup. Rows are 25 px tall and
            // 73 px wide, starting at the box's left edge.
            canvas.addButton(0,Painter.screenWidth / 2 - 35, (Painter.screenHeight / 2) - h / 2 + (h-19), 18, 18, -6);
            canvas.addButton(1,Painter.screenWidth / 2 + 17, (Painter.screenHeight / 2) - h / 2 + (h-19), 18, 18, -7);
            key=canvas.hitButton(x, y);
            int idx = Painter.pickIndex(x, y, menuItems.length, 1, Painter.screenWidth / 2 - 38, (Painter.screenHeight / 2) - h / 2, 73, 25, 0, 0);
            if(idx != -1){
              if(idx==menuCursor)key=53;
              else menuCursor=(short)idx;
            }
          }else if(menuMode == 4){
            canvas.clearButtons();
            canvas.addButton(0, 50, 177, 18, 18, -6);
            canvas.addButton(1, 114, 177, 18, 18, -7);
            key=canvas.hitButton(x, y);
          }
          else if(menuMode == 6){
            canvas.clearButtons();
            canvas.addButton(0,77, (215), 11, 13, 50);
            canvas.addButton(1,90, (215), 11, 13, 56);
            canvas.addButton(2, 27, (212), 18, 15, -6);
            canvas.addButton(3, 135, (212), 18, 15, -7);
            key=canvas.hitButton(x, y);
          }
          else if(menuMode == 3){
            canvas.clearButtons();
            byte slotsCount = getSlotCount(tab == 1 ? itemList[cursorIndex][0] : game.player.state[14+cursor]-1);
            short row =(short)((Painter.screenHeight / 2 - 36) + 8 + 10 - 10);
            short col=0;

            canvas.addButton(0, 10, (177),18, 18, -6);
            canvas.addButton(1, 152, (177), 18, 18, -7);
            key=canvas.hitButton(x, y);
            // Only the col from the last pass is kept, and it is the left edge of the first 52-px
            // hit cell. Measured from screenWidth/2-78, it is 26+104-122 = 8 for three holes,
            // 52+52-65 = 39 for two, and 78-9 = 69 for one.
            for(int i=0;i<slotsCount;i++){
              if(slotsCount==3)col =(short)((Painter.screenWidth / 2 - 78) + 26+i*52-122);
              else if(slotsCount==2)col =(short)((Painter.screenWidth / 2 - 78) + 52+i*52-65);
              else col =(short)((Painter.screenWidth / 2 - 78) + 78-9);
            }
            // One row of slotsCount cells, each 52 px wide. A tap on the current hole confirms;
            // any other hole just moves gemCursor.
            int idx = Painter.pickIndex(x, y, 1, slotsCount, col, row, 52, 20, 0, 0);
            if(idx != -1) {
              if(idx==gemCursor)key=53;
              else gemCursor=(short)idx;
            }
          }else if(menuMode == 5){
            canvas.clearButtons();
            canvas.addButton(0,77, (215), 11, 13, 50);
            canvas.addButton(1,90, (215), 11, 13, 56);
            canvas.addButton(2, 10, (212), 18, 15, -6);
            canvas.addButton(3, 152, (212), 18, 15, -7);
            key=canvas.hitButton(x, y);
          }else if(menuMode == 2){
            canvas.clearButtons();
            canvas.addButton(0, 76, (204), 11, 11, 50);
            canvas.addButton(1, 91, (204), 11, 11, 56);
            canvas.addButton(2, 127, (204), 18, 15, -7);
            key=canvas.hitButton(x, y);
          }
        }
      }
    }
    // Taps have been reduced to the same codes as keys, so this switch handles both.
    switch(key){
      case -5:case 53:case -6:
          // Every key group clears the deltas. paint recomputes them on its next frame if the bag
          // cursor is still on a gear row.
          deltaSpirit=0;
          deltaWit=0;
          deltaLuck=0;
          deltaCrit=0;
          deltaDodge=0;
          deltaMana=0;
          deltaHealth=0;
          deltaDefense=0;
          deltaAttack=0;
        // With focus on the page strip, confirm only moves focus into the panel.
        if(focus == 0){
          scrollY=0;
          scrollTimer=0;
          focus = 1;
        }else if(menuMode == 0){
          // A worn slot opens a menu only when something is worn there; a bag cell opens one only
          // when it has a row in itemList.
          if(tab == 0 && game.player.state[14+cursor] > 0) {
            buildMenu(cursor);
            menuMode = 1;
          }
          if(tab == 1&&itemList!=null&&cursorIndex < itemList.length) {
            buildMenu(cursorIndex);
            menuMode = 1;
          }
        }else if(menuMode == 1){
          // menuItems[menuCursor] is the action number, matching menuLabels and the flags set by
          // buildMenu.
          switch(menuItems[menuCursor]){
            case 0: {
              String[] s8 = new String[]{""};
              Painter.loadString(canvas.strings, itemList[cursorIndex][0], 0, 0, s8, false);
              // Types below 3 go on worn slot 0, and types 3..7 on slot type-2. In both branches,
              // applyEquip with off 1 first takes away the worn piece's stats, then the bag row
              // goes on with off 0. Skipping the first call would leave the old piece's stats
              // counted.
              if(itemList[cursorIndex][3] < 3){
                // addItem acts only on a positive count, so this call with -1 leaves occupied
                // unchanged. The later call with 1 marks the id now worn, read back as
                // equipment[0][0]-1 after the swap.
                addItem(game.player.equipment[0][0]-1, itemList[cursorIndex][3], -1);
                canvas.setStat(9,itemList[cursorIndex][0]+9);
                applyEquip(game.player.equipment[0], 1, 0);
                applyEquip(itemList[cursorIndex], 0, 0);
                addItem(game.player.equipment[0][0]-1, game.player.equipment[0][3], 1);
              }else{
                addItem(game.player.equipment[itemList[cursorIndex][3]-2][0]-1, itemList[cursorIndex][3], -1);

                // setStat gets values derived from the bag id for types 3, 4 and 6. Types 5 and 7
                // make no such call.
                if(itemList[cursorIndex][3]==3) canvas.setStat(30,((itemList[cursorIndex][0]-22)/4)+30);
                if(itemList[cursorIndex][3]==4) canvas.setStat(58,((itemList[cursorIndex][0]-23)/4)+58);
                if(itemList[cursorIndex][3]==6) canvas.setStat(44,((itemList[cursorIndex][0]-25)/4)+44);
                applyEquip(game.player.equipment[itemList[cursorIndex][3]-2], 1, itemList[cursorIndex][3]-2);
                // The first four bytes are copied before the swap, because applyEquip overwrites
                // the bag row with the piece that came off, or with zeros. t keeps the new piece's
                // id and type for addItem.
                byte[] t = new byte[4];
                t[0] = itemList[cursorIndex][0];
                t[1] = itemList[cursorIndex][1];
                t[2] = itemList[cursorIndex][2];
                t[3] = itemList[cursorIndex][3];
                applyEquip(itemList[cursorIndex], 0,itemList[cursorIndex][3]-2);
                addItem(t[0],t[3],1);
              }
              // The message is texts[102] followed by the piece name, loaded before the swap while
              // the row still held it.
              DialogView.getInstance(game).show(new StringBuffer().append(canvas.texts[102]).append(s8[0]).toString(),null,2);
              scrollY=0;
              scrollTimer=0;
              menuMode = 0;
              menuCursor = 0;
              refresh();
            }
            break;
            case 2:
              // Use calls restoreSlot, then a count change of -1. When the row's count reads 1 or
              // less, quick slots 4 and 5 that hold this id are cleared to -1.
              game.player.restoreSlot(itemList[cursorIndex][0]);
              InventoryScene.change(game, itemList[cursorIndex][0], itemList[cursorIndex][3], -1,itemList[cursorIndex][1],0,0,0,0);
              if(itemList[cursorIndex][2]<=1){
                if(itemList[cursorIndex][0]==game.player.slotIds[4])game.player.slotIds[4]=-1;
                if(itemList[cursorIndex][0]==game.player.slotIds[5])game.player.slotIds[5]=-1;
              }
              setPage(2);
              menuMode = 0;
              menuCursor = 0;
              refresh();
            break;
            case 3:
              // Quick slot: ids below 4 go to slotIds[4] and others to slotIds[5], replacing what
              // was there.
              if(itemList[cursorIndex][0]<4) game.player.slotIds[4] = itemList[cursorIndex][0];
              else game.player.slotIds[5] = itemList[cursorIndex][0];
              menuMode = 0;
              menuCursor = 0;
              refresh();
            break;
            case 4:
              menuMode = 4;
              menuCursor = 0;
            refresh();
            break;
            case 5:
              menuMode = 3;
              menuCursor = 0;
              refresh();
              break;
            case 6:
              textScroll=0;
              menuMode = 2;
              menuCursor = 0;
              refresh();
              break;
            // Drop runs only after confirmation. The whole stack goes, as minus its count, with
            // its enchant and gem bytes, and any quick slot holding the id is cleared.
            case 7: if(DialogView.getInstance(game).showConfirm(canvas.texts[91], 0)){
              InventoryScene.change(game, itemList[cursorIndex][0], itemList[cursorIndex][3], -itemList[cursorIndex][2],itemList[cursorIndex][1],itemList[cursorIndex][4],itemList[cursorIndex][5],itemList[cursorIndex][6],itemList[cursorIndex][7]);
              if(itemList[cursorIndex][0]==game.player.slotIds[4])game.player.slotIds[4]=-1;
              if(itemList[cursorIndex][0]==game.player.slotIds[5])game.player.slotIds[5]=-1;
              setPage(2);
              menuMode = 0;
              menuCursor = 0;
              refresh();
            }break;
            default: break;
          }
        }else if(menuMode == 3){
          // Opening the gem list builds gemRows with one {id, count, bag index} per type-10 row,
          // in bag order. With none found, gemRows keeps its old contents and the popup shows the
          // empty message.
          textScroll=0;
          gemCount=countTypeTen();
          if(gemCount>0){
            gemRows=new byte[gemCount][3];
            byte ix=0;
            for(int i=0;i<itemList.length;i++){
              if(itemList[i][3]==10){
                gemRows[ix][0]=itemList[i][0];
                gemRows[ix][1]=itemList[i][2];
                gemRows[ix][2]=(byte)i;
                ix++;
              }
            }
          }
          menuMode = 5;
        }else if(menuMode == 4){
          textScroll=0;
          charmCount=countTypeEleven();
          if(charmCount>0){
            charmRows=new byte[charmCount][3];
            byte ix=0;
            for(int i=0;i<itemList.length;i++){
              if(itemList[i][3]==11){
                charmRows[ix][0]=itemList[i][0];
                charmRows[ix][1]=itemList[i][2];
                charmRows[ix][2]=(byte)i;
                ix++;
              }
            }
          }
          menuMode = 6;
        }
        else if(menuMode == 5){
          if(gemCount>0){
            // Column 2 of the gem's record is the value written into the hole. setGemSlot reads
            // gemRows[menuCursor] to use up one of that stack, which is why menuCursor is reset
            // only after the call. cursorIndex goes back to 0 because the bag has been rebuilt.
            setGemSlot(cursorIndex,Painter.loadString(canvas.strings,gemRows[menuCursor][0]+game.player.baseY,2,0,null,false));
            cursorIndex=0;
            gemCursor=0;
            menuCursor = 0;
            menuMode = 0;
          }
        }else if(menuMode == 6){
          if(charmCount>0){
            // Same flow for enchanting. Column 2 of the chosen item's record becomes the enchant
            // value, and setEnhanceLevel reads charmRows[menuCursor] before menuCursor is reset.
            setEnhanceLevel(cursorIndex,Painter.loadString(canvas.strings,charmRows[menuCursor][0]+game.player.baseY,2,0,null,false));
            menuCursor = 0;
            menuMode = 0;
          }
        }
        canvas.flush();
        break;
        case -7:
        deltaSpirit=0;
        deltaWit=0;
        deltaLuck=0;
        deltaCrit=0;
        deltaDodge=0;
        deltaMana=0;
        deltaHealth=0;
        deltaDefense=0;
        deltaAttack=0;
        // Back with no popup returns focus to the page strip and resets every cursor and the tab.
        if(focus == 1&&menuMode == 0){
          scrollY=0;
          scrollTimer=0;
          focus = 0;
          gemCursor=0;
          menuCursor=0;
          cursorIndex=0;
          cursor=0;
          tab = 0;
        }else{
          switch(menuMode){
            // Back with focus already on the page strip closes the panel and returns at once,
            // skipping the redraw flags at the end.
            case 0: game.menuOpen = false; cursorIndex=0;cursor=0;closePanel(); return;
            case 1: menuCursor = 0; refresh(); menuMode = 0; break;
            case 2: menuMode = 0; break;
            case 3: gemCursor=0;menuMode = 0; break;
            case 4: menuMode = 0; break;
            // Back from a pick list returns to the hole or slot view it came from, not to the bag.
            case 5: menuCursor = 0; menuMode = 3; break;
            case 6: menuCursor = 0; menuMode = 4; break;
            default: break;
          }
        }
        canvas.flush();
        break;
          case -4:case 54:case 56:case 52:case 50:case -3:case -2: case -1:
          deltaSpirit=0;
          deltaWit=0;
          deltaLuck=0;
          deltaCrit=0;
          deltaDodge=0;
          deltaMana=0;
          deltaHealth=0;
          deltaDefense=0;
          deltaAttack=0;
            if(focus == 0){
              // On the page strip, -4, -3, 52 and 54 go to setPageTab, and down moves focus into
              // the panel.
              if(key == -4 || key == -3||key==52||key==54) setPageTab(key,1);
              if(key == -2 || key == 56){
                scrollY=0;
                scrollTimer=0;
                focus = 1;
              }
            }else if(menuMode == 0){
              scrollY=0;
              scrollTimer=0;
              switch(tab){
                case 0: {
                  // Down from the worn slots moves to the bag's first cell. Other keys move cursor
                  // among the 6 slots through moveCursor with mode 5.
                  if(key == -2 || key == 56){
                    tab = 1;
                    cursor = 0;
                    cursorIndex=0;
                    break;
                  }
                  cursor = (short)Painter.moveCursor(cursor,6, key, 5);
                }
                break;
                case 1: {
                  // Up from the bag's top row goes back to the worn slots.
                  if(cursorIndex<gridDims[0]&&(key == -1 || key == 50)){cursor = 0; tab = 0;cursorIndex=0; break;}
                 // totalRows is the full row count here, not capped to the visible rows, so
                 // gridMove can step across pages. The last index is itemCount-1.
                 int totalRows = ((itemCount / gridDims[0]) + ((itemCount % gridDims[0]) + (gridDims[0] - 1)) / gridDims[0]);
                  cursorIndex = (short)moveGridCursor(cursorIndex, totalRows, gridDims[0], this.itemCount - 1, key);
                }break;
                default: break;
              }
            }else if(menuMode == 1){
              menuCursor = (byte)Painter.moveCursor(menuCursor,menuItems.length, key, 2);
            }else if(menuMode == 2){
              // textScroll ranges over lines.length - maxShow + 1 values, so the last window ends
              // on the last line. When every line fits, nothing scrolls.
              int maxShow = 110 / canvas.lineHeight;
              if(lines.length>maxShow)textScroll = Painter.moveCursor(textScroll,lines.length-maxShow+1, key, 2);
            }else if(menuMode == 3){
              byte slotsCount = getSlotCount(tab == 1 ? itemList[cursorIndex][0] : game.player.state[14+cursor]-1);
              gemCursor = (byte)Painter.moveCursor(gemCursor,slotsCount, key, 1);
            }else if(menuMode == 5){
              if(gemCount>0) {
                menuCursor = (byte)Painter.moveCursor(menuCursor,gemCount, key, 2);
                // Keeps the selected row inside the four-row window. Past row 3, the window starts
                // at menuCursor-3, so the cursor sits on its last row.
                if(menuCursor>2) textScroll=(short)(menuCursor-3);
                // On the first three rows (after a wrap too) the window is back at the top.
                else textScroll=0;
              }
            }else if(menuMode == 6){
              if(charmCount>0) {
                menuCursor = (byte)Painter.moveCursor(menuCursor,charmCount, key, 2);
                if(menuCursor>2) textScroll=(short)(menuCursor-3);
                else textScroll=0;
              }
            }
          canvas.flush();
          break;
        default:break;
    }
    // needsRedraw and dirty-mask bit 0 are set after every key, whether the switch handled it or
    // not.
    needsRedraw=1;
    game.dirtyMask |= 1;
  }

  // Compares the given item with the one currently equipped in its slot
  private void computeBonuses(byte[] item){
    // Fills the nine deltas with the stats of item (a bag row) minus those of the piece worn in
    // its slot. Each record packs its main stats as a bit mask in column 2, with one value per set
    // bit from column 3 on, in bit order. Bits 4 and 5 also add five times their value to main0
    // and main1. Extras follow the same scheme, with the mask in column 8 and values from column
    // 9.
    deltaSpirit=0;
    deltaLuck=0;
    deltaCrit=0;
    deltaDodge=0;
    deltaWit=0;
    deltaMana=0;
    deltaHealth=0;
    deltaDefense=0;
    deltaAttack=0;
    short oldMain0=0,oldMain1=0,oldColumn6=0,oldColumn7=0,oldMain2=0,oldMain3=0,oldMain4=0,oldMain5=0;
    short oldExtra0=0,oldExtra1=0,oldExtra2=0,oldExtra3=0,oldExtra4=0;
    short newMain0=0,newMain1=0,newColumn6=0,newMain2=0,newMain3=0,newMain4=0,newMain5=0;
    short newExtra0=0,newExtra1=0,newExtra2=0,newExtra3=0,newExtra4=0;
    int setBonus=0;
    short newColumn7;
    // Types 3..6 are worn in slots 1..4, whose ids (stored +1) sit in state[15..18]. The new piece
    // earns the set bonus when getItemType of its id + 1 is positive and equals that of the three
    // other worn pieces.
    if(item[3]>2&&item[3]<7){
      switch(item[3]){
        case 3:
          if(game.getItemType((short)(item[0]+1))>0&&game.getItemType((short)(item[0]+1))==game.getItemType(game.player.state[16])&&game.getItemType((short)(item[0]+1))==game.getItemType(game.player.state[17])&&game.getItemType((short)(item[0]+1))==game.getItemType(game.player.state[18])) setBonus=25;
          break;
        case 4:
          if(game.getItemType((short)(item[0]+1))>0&&game.getItemType((short)(item[0]+1))==game.getItemType(game.player.state[15])&&game.getItemType((short)(item[0]+1))==game.getItemType(game.player.state[17])&&game.getItemType((short)(item[0]+1))==game.getItemType(game.player.state[18])) setBonus=25;
          break;
        case 5:
          if(game.getItemType((short)(item[0]+1))>0&&game.getItemType((short)(item[0]+1))==game.getItemType(game.player.state[15])&&game.getItemType((short)(item[0]+1))==game.getItemType(game.player.state[16])&&game.getItemType((short)(item[0]+1))==game.getItemType(game.player.state[18])) setBonus=25;
          break;
        case 6:
          if(game.getItemType((short)(item[0]+1))>0&&game.getItemType((short)(item[0]+1))==game.getItemType(game.player.state[15])&&game.getItemType((short)(item[0]+1))==game.getItemType(game.player.state[16])&&game.getItemType((short)(item[0]+1))==game.getItemType(game.player.state[17])) setBonus=25;
          break;
        default:break;
      }
      // With bits 0b010001, column 3 goes into main0 and column 4 into main4, and 5 times the
      // column-4 value is added to main0 as well.
      byte bits=(byte)Painter.loadString(canvas.strings,item[0],2,0,null,false);
      newColumn7=(short)Painter.loadString(canvas.strings,item[0],7,0,null,false);
      byte bitIndex=0;
      if(bits>0) for(int i=0;i<6;i++) if(((bits >> i)&1)==1) {
        short value=(short)Painter.loadString(canvas.strings,item[0],bitIndex+3,0,null,false);
        switch(i){
          case 0: newMain0+=value;break;
          case 1: newMain1+=value;break;
          case 2: newMain2+=value;break;
          case 3: newMain3+=value;break;
          case 4: newMain4+=value;newMain0+=value*5;break;
          case 5: newMain5+=value;newMain1+=value*5;break;
          default:break;
        }
        bitIndex++;
      }
      // Set bonus: the extra stats of all four set pieces count
      for(int slot=1;slot<5;slot++){
        // With the set complete, the extras of all four set pieces are summed, using item's record
        // for its own slot and the worn records (state minus 1) for the others. Without the set,
        // item's extras do not count at all.
        if(setBonus>0){
          byte extraBits;
          if(item[3]-2==slot) extraBits=(byte)Painter.loadString(canvas.strings,item[0],8,0,null,false);
          else extraBits=(byte)Painter.loadString(canvas.strings,game.player.state[slot+14]-1,8,0,null,false);
          if(extraBits>0&&setBonus>0){
            byte extraIndex=0;
            for(int i=0;i<8;i++) if(((extraBits >> i)&1)==1) {
              short value;
              if(item[3]-2==slot) value=(short)Painter.loadString(canvas.strings,item[0],extraIndex+9,0,null,false);
              else value=(short)Painter.loadString(canvas.strings,game.player.state[slot+14]-1,extraIndex+9,0,null,false);
              if(i==0) newExtra0+=value;
              if(i==1) newExtra1+=value;
              if(i==2) newExtra2+=value;
              if(i==3) newExtra3+=value;
              if(i==4) newExtra4+=value;
              extraIndex++;
            }
          }
        }
      }
      int oldSetBonus=0;
      // The old set bonus needs a nonzero state[15] and all four worn pieces sharing one positive
      // getItemType.
      if(game.player.state[15]!=0&&game.getItemType(game.player.state[15])>0&&game.getItemType(game.player.state[15])==game.getItemType(game.player.state[16])&&game.getItemType(game.player.state[15])==game.getItemType(game.player.state[17])&&game.getItemType(game.player.state[15])==game.getItemType(game.player.state[18])) oldSetBonus=25;
      // The piece worn in item's slot is read from state[12+type]-1, so type 3 reads state[15].
      byte oldBits=(byte)Painter.loadString(canvas.strings,game.player.state[12+item[3]]-1,2,0,null,false);
      oldColumn7=(short)Painter.loadString(canvas.strings,game.player.state[12+item[3]]-1,7,0,null,false);
      byte oldIndex=0;
      if(oldBits>0) for(int i=0;i<6;i++) if(((oldBits >> i)&1)==1) {
        short value=(short)Painter.loadString(canvas.strings,game.player.state[12+item[3]]-1,oldIndex+3,0,null,false);
        switch(i){
          case 0: oldMain0+=value;break;
          case 1: oldMain1+=value;break;
          case 2: oldMain2+=value;break;
          case 3: oldMain3+=value;break;
          case 4: oldMain4+=value;oldMain0+=value*5;break;
          case 5: oldMain5+=value;oldMain1+=value*5;break;
          default:break;
        }
        oldIndex++;
      }
      for(int slot=1;slot<5;slot++){
        byte extraBits;
        if(oldSetBonus>0&&(extraBits=(byte)Painter.loadString(canvas.strings,game.player.state[slot+14]-1,8,0,null,false))>0&&oldSetBonus>0){
          byte extraIndex=0;
          for(int i=0;i<8;i++) if(((extraBits >> i)&1)==1) {
            short value=(short)Painter.loadString(canvas.strings,game.player.state[slot+14]-1,extraIndex+9,0,null,false);
            if(i==0) oldExtra0+=value;
            if(i==1) oldExtra1+=value;
            if(i==2) oldExtra2+=value;
            if(i==3) oldExtra3+=value;
            if(i==4) oldExtra4+=value;
            extraIndex++;
          }
        }
      }
    }else{
      // Types below 3 and type 7 take this branch. The slot index is type when above 1, else 2, so
      // types 1 and 2 compare with state[14] (slot 0) and type 7 with state[19] (slot 5). Column 6
      // and all extras count here, matching gearStats, which adds column 6 only on slot 0 and
      // extras only on slots 0 and 5.
      newColumn6=(short)Painter.loadString(canvas.strings,item[0],6,0,null,false);
      newColumn7=(short)Painter.loadString(canvas.strings,item[0],7,0,null,false);
      byte bits=(byte)Painter.loadString(canvas.strings,item[0],2,0,null,false);
      byte bitIndex=0;
      if(bits>0) for(int i=0;i<6;i++) if(((bits >> i)&1)==1) {
        short value=(short)Painter.loadString(canvas.strings,item[0],bitIndex+3,0,null,false);
        switch(i){
          case 0: newMain0+=value;break;
          case 1: newMain1+=value;break;
          case 2: newMain2+=value;break;
          case 3: newMain3+=value;break;
          case 4: newMain4+=value;newMain0+=value*5;break;
          case 5: newMain5+=value;newMain1+=value*5;break;
          default:break;
        }
        bitIndex++;
      }
      byte extraBits;
      if((extraBits=(byte)Painter.loadString(canvas.strings,item[0],8,0,null,false))>0){
        byte extraIndex=0;
        for(int i=0;i<8;i++) if(((extraBits >> i)&1)==1) {
          short value=(short)Painter.loadString(canvas.strings,item[0],extraIndex+9,0,null,false);
          if(i==0) newExtra0+=value;
          if(i==1) newExtra1+=value;
          if(i==2) newExtra2+=value;
          if(i==3) newExtra3+=value;
          if(i==4) newExtra4+=value;
          extraIndex++;
        }
      }
      // Same rule as robe in paint: a positive enchant divisible by 3 gives 5 per step, and type 7
      // gets none.
      int enchantBonus=0;
      if((item[4]%3)==0&&item[4]>0&&item[3]!=7){
        enchantBonus=item[4]/3;
        enchantBonus=enchantBonus*5;
      }
      newExtra0+=enchantBonus;
      // An empty slot (state 0, so index -1) leaves every old value at 0, so the whole new item
      // shows as a gain.
      if(game.player.state[12+(item[3]>1?item[3]:2)]-1>=0){
        oldColumn6=(short)Painter.loadString(canvas.strings,game.player.state[12+(item[3]>1?item[3]:2)]-1,6,0,null,false);
        oldColumn7=(short)Painter.loadString(canvas.strings,game.player.state[12+(item[3]>1?item[3]:2)]-1,7,0,null,false);
        byte oldBits=(byte)Painter.loadString(canvas.strings,game.player.state[12+(item[3]>1?item[3]:2)]-1,2,0,null,false);
        byte oldIndex=0;
        if(oldBits>0) for(int i=0;i<6;i++) if(((oldBits >> i)&1)==1) {
          short value=(short)Painter.loadString(canvas.strings,game.player.state[12+(item[3]>1?item[3]:2)]-1,oldIndex+3,0,null,false);
          switch(i){
            case 0:oldMain0+=value;break;
            case 1:oldMain1+=value;break;
            case 2:oldMain2+=value;break;
            case 3:oldMain3+=value;break;
            case 4:oldMain4+=value;oldMain0+=value*5;break;
            case 5:oldMain5+=value;oldMain1+=value*5;break;
            default:break;
          }
          oldIndex++;
        }
        byte oldExtraBits;
        if((oldExtraBits=(byte)Painter.loadString(canvas.strings,game.player.state[12+(item[3]>1?item[3]:2)]-1,8,0,null,false))>0){
          byte extraIndex=0;
          for(int i=0;i<8;i++) if(((oldExtraBits >> i)&1)==1) {
            short value=(short)Painter.loadString(canvas.strings,game.player.state[12+(item[3]>1?item[3]:2)]-1,extraIndex+9,0,null,false);
            if(i==0) oldExtra0+=value;
            if(i==1) oldExtra1+=value;
            if(i==2) oldExtra2+=value;
            if(i==3) oldExtra3+=value;
            if(i==4) oldExtra4+=value;
            extraIndex++;
          }
        }
      }
      int oldEnchantBonus=0;
      // The old enchant is read from slot 0's row, whatever the item's slot, and type 7 again gets
      // none.
      if((game.player.equipment[0][4]%3)==0&&game.player.equipment[0][4]>0&&item[3]!=7){
        oldEnchantBonus=game.player.equipment[0][4]/3;
        oldEnchantBonus=oldEnchantBonus*5;
      }
      oldExtra0+=oldEnchantBonus;
    }
    // Gems set into the equipped item
    byte count;
    // The worn piece's gems add to the old side. Each gem record has five columns from 3 on,
    // mapped to main2, main3, main4 (plus 5× into main0), extra0, and main5 (plus 5× into main1).
    if(game.player.state[12+(item[3]>1?item[3]:2)]-1>=0&&(count=getSlotCount(game.player.state[12+(item[3]>1?item[3]:2)]-1))>0) {
      for(int j=0;j<count;j++){
        byte tp;
        if((tp=game.player.equipment[(item[3]>1?item[3]:2)-2][j+5])>0) {
          for(int i=0;i<5;i++){
            byte rand;
            if((rand=(byte)Painter.loadString(canvas.strings,tp+game.player.runeBase-1,i+3,0,null,false))!=0){
              switch(i){
                case 0:oldMain2+=rand;break;
                case 1:oldMain3+=rand;break;
                case 2:oldMain4+=rand;oldMain0+=rand*5;break;
                case 3:oldExtra0+=rand;break;
                case 4:oldMain5+=rand;oldMain1+=rand*5;break;
                default:break;
              }
            }
          }
        }
      }
    }
    // Gems set into the compared item
    byte itemCount2;
    // The bag row's own gems add to the new side with the same mapping; holes holding 0 are empty.
    if((itemCount2=getSlotCount(item[0]))>0) {
      for(int j=0;j<itemCount2;j++){
        byte tp;
        if((tp=item[j+5])>0) {
          for(int i=0;i<5;i++){
            byte rand;
            if((rand=(byte)Painter.loadString(canvas.strings,tp+game.player.runeBase-1,i+3,0,null,false))!=0){
              switch(i){
                case 0:newMain2+=rand;break;
                case 1:newMain3+=rand;break;
                case 2:newMain4+=rand;newMain0+=rand*5;break;
                case 3:newExtra0+=rand;break;
                case 4:newMain5+=rand;newMain1+=rand*5;break;
                default:break;
              }
            }
          }
        }
      }
    }
    // Terms like (stats[8]+d)/28 - stats[8]/28 keep the rounding of the player's current total.
    // With stats[8] at 27 and a gain of 1, the dodge term adds 28/28 - 27/28 = 1, where 1/28 would
    // give 0. deltaHealth doubles the main2 change, matching the 2 * stats[7] in paint.
    deltaAttack=newMain0-oldMain0;
    deltaDefense=newMain1-oldMain1;
    deltaHealth=newColumn6-oldColumn6+(game.player.stats[7]+newMain2-oldMain2<<1)-(game.player.stats[7]<<1);
    // The player stats cancel out, so deltaMana is the column-7 change plus the main3 and main4
    // changes.
    deltaMana=newColumn7-oldColumn7+(game.player.stats[8]+newMain3-oldMain3)-game.player.stats[8]+(game.player.stats[9]+newMain4-oldMain4)-game.player.stats[9];
    deltaWit=newExtra0-oldExtra0+(game.player.stats[8]+newMain3-oldMain3)/28-game.player.stats[8]/28+(game.player.stats[24]+newMain5-oldMain5)/14-game.player.stats[24]/14;
    deltaDodge=newExtra1-oldExtra1+(game.player.stats[8]+newMain3-oldMain3)/28-game.player.stats[8]/28;
    deltaCrit=newExtra4-oldExtra4;
    deltaLuck=newExtra2-oldExtra2;
    deltaSpirit=newExtra3-oldExtra3;
  }

  /**
   * Reads column 0 of the record. Worn slots use state[14+i]-1. Bag rows of type 13 and up use
   * descStrings at row column 1 minus baseX, types 8..12 use strings at column 1 plus baseY, and
   * gear uses its id. When nothing matches, the result is the initial empty string.
   */
  private String itemName(int i){
    String[] sb=new String[]{""};
    if(tab==0) {
      if(game.player.state[14+i]>0) Painter.loadString(canvas.strings,game.player.state[14+i]-1,0,0,sb,false);//显示的这个物品的名字
    }
    else if(tab==1) {
      if(itemList!=null&&i < itemList.length){
      if(itemList[i][3]>=13) Painter.loadString(canvas.descStrings,itemList[i][1]-game.player.baseX,0,0,sb,false);
      else if(itemList[i][3]>=8) Painter.loadString(canvas.strings,itemList[i][1]+game.player.baseY,0,0,sb,false);
        else Painter.loadString(canvas.strings,itemList[i][0],0,0,sb,false);
      }
    }//显示的这个物品的名字
    return sb[0];
  }

  /**
   * Same lookup as itemName, but reading column 13, or column 5 for the descStrings rows.
   */
  private String itemDescription(int i){
    String[] sb=new String[]{""};
    if(tab==0) {
      if(game.player.state[14+i]>0) Painter.loadString(canvas.strings,game.player.state[14+i]-1,13,0,sb,false);
    }
    else if(tab==1) {
      if(itemList!=null&&i < itemList.length){
        if(itemList[i][3]>=13) Painter.loadString(canvas.descStrings,itemList[i][1]-game.player.baseX,5,0,sb,false);
        else if(itemList[i][3]>=8) Painter.loadString(canvas.strings,itemList[i][1]+game.player.baseY,13,0,sb,false);
        else Painter.loadString(canvas.strings,itemList[i][0],13,0,sb,false);
      }
    }
    return sb[0];
  }

  // Collects the actions offered for the selected item
  private void buildMenu(int i){
    // A worn slot gets details, gems if the piece has holes, and enchant on slot 0 only. Every bag
    // row gets details and drop. Types 8 and 9 add use and quick slot, and types below 8 add
    // equip, gems if holed, and enchant for types 1 and 2. A holed type-1 bag piece yields {0, 4,
    // 5, 6, 7}.
    byte tail=0;
    for (int j = 0; j < flags.length; j++) flags[j] = 0;
    if(tab==0){
      if(game.player.state[14+i]>0){
        flags[6]=1;
        if(getSlotCount(game.player.state[14+i]-1)>0) flags[5]=1;
        if(i==0) flags[4]=1;
      }
    }else if(tab==1&&itemList!=null&&i<itemList.length) {
      flags[6]=1;
      if(itemList[i][3]<10){
        if(itemList[i][3]>=8){
          flags[2]=1;
          flags[3]=1;
        }
        else {
          flags[0]=1;
          if(getSlotCount(itemList[i][0])>0) flags[5]=1;
          if(itemList[i][3]==1||itemList[i][3]==2) flags[4]=1;
        }
      }
      flags[7]=1;
    }
    // Two passes: the first counts the set flags to size menuItems, the second fills it in
    // ascending action order.
    for(int j=0;j<flags.length;j++) if(flags[j]==1) tail++;
    menuItems=new byte[tail];
    tail=0;
    for(int j=0;j<flags.length;j++) if(flags[j]==1) menuItems[tail++]=(byte)j;
  }

  /**
   * Counts bag rows of type 11, or returns 0 when itemList is unset. The count sizes charmRows.
   */
  private byte countTypeEleven(){
    if(itemList==null) return 0;
    byte c=0;
    for(int i=0;i<itemList.length;i++) if(itemList[i][3]==11) c++;
    return c;
  }

  /**
   * Counts bag rows of type 10, or returns 0 when itemList is unset. The count sizes gemRows.
   */
  private byte countTypeTen(){
    if(itemList==null) return 0;
    byte c=0;
    for(int i=0;i<itemList.length;i++) if(itemList[i][3]==10) c++;
    return c;
  }

  /**
   * Writes enchant into column 4. On tab 0 the target is worn slot 0, the only slot offered
   * enchanting, and no stats are changed here. On tab 1 both bag row index and the player.items
   * element at the same index get the value.
   */
  private void setEnhanceLevel(int index,int enchant){
    if(tab==0){
      game.player.equipment[0][4]=(byte)enchant;
    }else if(tab==1){
      // The loop visits every element of player.items but writes only the one at position index.
      itemList[index][4]=(byte)enchant;
      for(int i=0;i<game.player.items.size();i++){
        if(index==i){
          byte[] item=(byte[])game.player.items.elementAt(i);
          item[4]=(byte)enchant;
        }
      }
    }
    // Uses up one item of the chosen stack through the bag index in charmRows[menuCursor][2], so
    // menuCursor must still point at the chosen row. The bag is rebuilt afterward.
    InventoryScene.change(game, itemList[charmRows[menuCursor][2]][0], itemList[charmRows[menuCursor][2]][3], -1,itemList[charmRows[menuCursor][2]][1],0,0,0,0);
    setPage(2);
  }
  /**
   * key is the bag index of the target row, not a key code. On tab 0 the worn piece in slot cursor
   * changes the live stats: the old gem's six columns are taken away, the new value is stored, and
   * the new gem's columns are added. On tab 1 only the bag row and its player.items twin change.
   * One gem of the chosen stack is then used up through gemRows[menuCursor][2].
   */
  private void setGemSlot(int key,int type){
    if(tab==0){
      if(game.player.equipment[cursor][5+gemCursor]>0) for(int i=0;i<6;i++){
        byte rand=(byte)Painter.loadString(canvas.strings,game.player.equipment[cursor][5+gemCursor]+game.player.runeBase-1,i+3,0,null,false);
        if(rand!=0){
          // Columns 0..2 go into stats[7..9], and column 2 also adds 5× into vitals[1]. Column 3
          // goes into modifiers[0], column 4 into stats[24] with 5× into stats[6], and column 5
          // into modifiers[4]. The adding loop below mirrors this with the sign flipped.
          if(i<3) {
            game.player.stats[i+7]-=rand;
            if(i==2)game.player.vitals[1]-=rand*5;
          }
          else if(i==3) game.player.modifiers[0]-=rand;
          else if(i==5) game.player.modifiers[4]-=rand;
          else {
            game.player.stats[24]-=rand;
            game.player.stats[6]-=rand*5;
          }
        }
      }
      game.player.equipment[cursor][5+gemCursor]=(byte)type;
      for(int i=0;i<6;i++){
        byte rand=(byte)Painter.loadString(canvas.strings,game.player.equipment[cursor][5+gemCursor]+game.player.runeBase-1,i+3,0,null,false);
        if(rand!=0){
          if(i<3) {
            game.player.stats[i+7]+=rand;
            if(i==2)game.player.vitals[1]+=rand*5;
          }
          else if(i==3) game.player.modifiers[0]+=rand;
          else if(i==5) game.player.modifiers[4]+=rand;
          else {
            game.player.stats[24]+=rand;
            game.player.stats[6]+=rand*5;
          }
        }
      }
    }else if(tab==1){
      itemList[key][5+gemCursor]=(byte)type;
      for(int i=0;i<game.player.items.size();i++){
        if(key==i){
          byte[] item=(byte[])game.player.items.elementAt(i);
          item[5+gemCursor]=(byte)type;
        }
      }
    }
    InventoryScene.change(game, itemList[gemRows[menuCursor][2]][0], itemList[gemRows[menuCursor][2]][3], -1,itemList[gemRows[menuCursor][2]][1],0,0,0,0);
    setPage(2);
  }

  private void closePanel() {
    close();
  }

  /** Rebuilds the bag rows from the player (page 2 is the bag). */
  private void setPage(int page) {
    // page is not read: itemList is replaced with InventoryScene.bagRows for the player. This is
    // why setGemSlot and setEnhanceLevel read itemList through the stored bag indices before
    // calling it.
    itemList = InventoryScene.bagRows(game.player);
  }

  /** Gem holes of gear piece id. */
  private byte getSlotCount(int id) {
    // Hole count from the record id. Callers pass worn ids as state minus 1 and bag gear as the
    // row id.
    return InventoryScene.holes(canvas.strings, id);
  }

  private int moveGridCursor(int cur, int rows, int cols, int last, int key) {
    return InventoryScene.gridMove(cur, rows, cols, last, key);
  }

  /** After an action: the action flags are cleared and the bag rows are read again. */
  private void refresh() {
    // Clears the flags and rebuilds the bag; menuItems keeps its last contents until buildMenu
    // runs again.
    for (int i = 0; i < flags.length; i++) flags[i] = 0;
    setPage(2);
  }

  /** Marks gear piece id as owned once it is counted up. */
  private void addItem(int id, int type, int count) {
    // Sets the mark only for a count above 0 with an id inside occupied. type is not read, and
    // zero or negative counts change nothing.
    if (count > 0 && id >= 0 && id < game.player.occupied.length) game.player.occupied[id] = 1;
  }

  /**
   * off 1: the piece in row (an equipment row, id stored + 1) comes off: its stats go.
   * off 0: the bag row (id as is) goes on slot: its stats come, it leaves the bag, the old piece
   * of the slot goes into the bag, and row then holds the old piece.
   */
  private void applyEquip(byte[] row, int off, int slot) {
    // Equipment rows keep the id + 1 in column 0 (0 means empty) while bag rows keep the id
    // itself, so a piece shifts by 1 each time it moves between them.
    BattleHud p = game.player;
    if (off == 1) {
      // An empty slot (row[0] of 0) has no stats to remove.
      if (row[0] > 0) gearStats(row[0] - 1, row, slot, -1);
      return;
    }
    byte[] old = new byte[8];
    // The old row is copied before it is overwritten, because its bag copy is built from it.
    System.arraycopy(p.equipment[slot], 0, old, 0, 8);
    gearStats(row[0], row, slot, 1);
    p.equipment[slot][0] = (byte) (row[0] + 1);
    for (int i = 1; i < 8; i++) p.equipment[slot][i] = row[i];
    // A worn piece is stored with count 1, and state[14+slot] mirrors column 0.
    p.equipment[slot][2] = 1;
    p.state[14 + slot] = (byte) (row[0] + 1);
    // Removes the bag element at cursorIndex rather than one matched by id, so the caller's
    // cursorIndex must point at row.
    if (cursorIndex < p.items.size()) p.items.removeElementAt(cursorIndex);
    // A previously worn piece returns to the end of the bag with its id shifted back and a count
    // of 1. With nothing worn before, adjustPopulation is called with the new piece's id and type
    // and -1 instead.
    if (old[0] > 0) {
      old[0]--;
      old[2] = 1;
      p.items.addElement(old);
    } else {
      game.inputState.adjustPopulation(row[0], row[3], -1, true);
    }
    // row ends up holding the old piece in bag form, or all zeros when the slot was empty. Callers
    // that still need the new piece copy it first, as handleInput does into t.
    System.arraycopy(old, 0, row, 0, 8);
  }

  /** Adds (sign 1) or takes away (sign -1) the stats of gear piece id worn on slot (cf. BattleUnit.loadFromTemplate). */
  private void gearStats(int id, byte[] row, int slot, int sign) {
    BattleHud p = game.player;
    // Column 7 goes to stats[12] for every slot; column 6 goes to stats[21] only on slot 0.
    p.stats[12] += sign * Painter.loadString(canvas.strings, id, 7, 0, null, false);
    if (slot == 0) p.stats[21] += sign * Painter.loadString(canvas.strings, id, 6, 0, null, false);
    // Main stats come from bits 0..4 of column 2, with values packed from column 3 in bit order
    // into stats[5..9], and bit 0 also moves vitals[1]. With mask 0b00101, column 3 goes to
    // stats[5] and vitals[1], and column 4 to stats[7].
    int mask = Painter.loadString(canvas.strings, id, 2, 0, null, false);
    int col = 3;
    for (int k = 0; k < 5; k++) {
      if ((mask >> k & 1) == 1) {
        int v = Painter.loadString(canvas.strings, id, col++, 0, null, false);
        p.stats[k + 5] += sign * v;
        if (k == 0) p.vitals[1] += sign * v;
      }
    }
    mask = Painter.loadString(canvas.strings, id, 8, 0, null, false);
    col = 9;
    // Extras from column 8 count only on slots 0 and 5. They go into modifiers[k], with values
    // packed from column 9.
    if (slot == 0 || slot == 5) for (int k = 0; k < 8; k++) {
      if ((mask >> k & 1) == 1) p.modifiers[k] += sign * Painter.loadString(canvas.strings, id, col++, 0, null, false);
    }
    // Each gem in columns 5..7 of row contributes six columns read from runeBase + gem - 1. The
    // column mapping is the one setGemSlot uses, scaled by sign.
    for (int j = 5; j < 8; j++) {
      if (row[j] > 0) for (int i = 0; i < 6; i++) {
        int v = sign * Painter.loadString(canvas.strings, row[j] + p.runeBase - 1, i + 3, 0, null, false);
        if (i < 3) {
          p.stats[i + 7] += v;
          if (i == 2) p.vitals[1] += v * 5;
        } else if (i == 3) p.modifiers[0] += v;
        else if (i == 5) p.modifiers[4] += v;
        else {
          p.stats[24] += v;
          p.stats[6] += v * 5;
        }
      }
    }
  }
}
