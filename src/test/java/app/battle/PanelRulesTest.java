package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The menu panels' rules, played by keys on the real panels: shop, stat points, skills, gear. */
public class PanelRulesTest {
  /**
   * Phone key codes the panels take. OK and BACK are the same -6 and -7 that answering presses to
   * confirm or refuse a dialogue.
   */
  private static final int OK = -6, BACK = -7, UP = -1, DOWN = -2, RIGHT = -4;
  private static GameWorld w;
  private static Painter p;
  private static BattleHud hero;

  /**
   * The world is started once for the class. The tests share one hero, so each sets or measures
   * the values it asserts before it plays keys.
   */
  @BeforeClass
  public static void startGame() throws Exception {
    w = RulesTestKit.playInTown();
    p = w.game;
    hero = w.player;
  }

  /**
   * Plays the keys through the handleInput of the panel's own class, with 0 as the pointer
   * argument, while every dialogue they open is answered with OK. Any panel that is not a shop,
   * stat or skill panel is cast to EquipPanel.
   */
  private static Vector keys(final BaseScreen panel, final int... keys) throws Exception {
    return RulesTestKit.answering(p, OK, () -> {
      for (int i = 0; i < keys.length; i++) {
        if (panel instanceof ShopScreen) {
          ((ShopScreen) panel).handleInput(keys[i], 0);
        } else if (panel instanceof UpgradeScreen) {
          ((UpgradeScreen) panel).handleInput(keys[i], 0);
        } else if (panel instanceof SkillPanel) {
          ((SkillPanel) panel).handleInput(keys[i], 0);
        } else {
          ((EquipPanel) panel).handleInput(keys[i], 0);
        }
      }
    });
  }

  /**
   * Counts the bag rows whose byte 0 is the item id, so a buy or a sale shows as one more or one
   * less.
   */
  private static int gearRows(int id) {
    int n = 0;
    for (int i = 0; i < hero.items.size(); i++) {
      if (((byte[]) hero.items.elementAt(i))[0] == id) {
        n++;
      }
    }
    return n;
  }

  @Test
  public void shopChargesThePriceAndPaysATenthBack() throws Exception {
    w.eventKind = 0;
    w.eventValue = 1; // shop 1 (items with bit 1 in col 17)
    // 350 gold pays one iron sword at 300 and leaves 50, which is too little for a second one.
    hero.gold = 350;
    int swords = gearRows(1);
    int potions = hero.stacks[0][2]; // stack 0 = supply row 96, small HP potion (price 20)
    ShopScreen shop = new ShopScreen(w);
    // The first OK enters the buy list, and the next OK buys the ware under the cursor.
    keys(shop, OK); // buy
    assertEquals("first ware: the iron sword", 1, shop.itemData[0][0]);
    Vector shown = keys(shop, OK);
    assertEquals("iron sword 300", 50, hero.gold);
    assertEquals(swords + 1, gearRows(1));
    assertTrue(shown.size() == 1 && ((String) shown.elementAt(0)).indexOf("铁剑") >= 0);
    shown = keys(shop, OK);
    assertEquals("too little gold: nothing bought", 50, hero.gold);
    assertEquals(swords + 1, gearRows(1));
    assertEquals(p.texts[85], shown.elementAt(0));
    // potions are bought by count: 2 x 20
    keys(shop, RIGHT, RIGHT, RIGHT);
    // Column 3 of a ware is 8 for this count-bought potion stack, against 1 for the sword row
    // searched below.
    assertEquals(8, shop.itemData[shop.cursor][3]);
    // OK opens the count, RIGHT raises it to 2, and OK buys: 50 - 2 x 20 = 10.
    keys(shop, OK, RIGHT, OK);
    assertEquals(10, hero.gold);
    assertEquals(potions + 2, hero.stacks[0][2]);
    // sell: a piece pays price / 10, a stack price / 10 a piece
    keys(shop, BACK, DOWN, OK);
    assertEquals("sell list = bag, gear first", 3, shop.mode);
    int at = 0;
    // The cursor only moves by keys, so the sword row (id 1, column 3 = 1) is found first and then
    // reached one RIGHT at a time.
    while (shop.itemData[at][0] != 1 || shop.itemData[at][3] != 1) {
      at++;
    }
    for (int i = 0; i < at; i++) {
      keys(shop, RIGHT);
    }
    keys(shop, OK);
    // 10 + 300 / 10 = 40.
    assertEquals("300 / 10", 40, hero.gold);
    assertEquals(swords, gearRows(1));
    // Looks for the potion stack (id 0, column 3 = 8). The search is capped at 20 steps, so a
    // missing row fails the assert below instead of looping.
    for (int i = 0; i < 20 && (shop.itemData[shop.cursor][3] != 8 || shop.itemData[shop.cursor][0] != 0); i++) {
      keys(shop, RIGHT);
    }
    // The count is raised from 1 to 3, so the stack ends one below its start: start + 2 - 3.
    keys(shop, OK, RIGHT, RIGHT, OK);
    assertEquals("3 x 20 / 10", 46, hero.gold);
    assertEquals(potions - 1, hero.stacks[0][2]);
  }

  @Test
  public void specialListShowsTheChosenWareAndAnEmptyListOpens() throws Exception {
    // An off-screen image of screen size, so paint can run without a display.
    Graphics g = Image.createImage(Painter.screenWidth, Painter.screenHeight).getGraphics();
    w.eventKind = 1; // the two-button menu: special list, leave
    w.eventValue = 1;
    ShopScreen shop = new ShopScreen(w);
    // RIGHT moves to the second button, which opens mode 4.
    keys(shop, OK, RIGHT);
    assertEquals("special list", 4, shop.mode);
    shop.paint(g);
    String[] desc = { "" };
    Painter.loadString(p.textTable, shop.itemData[1][0], 13, 0, desc, false);
    String shown = String.join("", (String[]) GameHarness.get(shop, "descLines"));
    // Only the first four characters are matched, because the painted description is split into
    // lines.
    assertTrue(shown + " shows " + desc[0], desc[0].length() > 0 && shown.indexOf(desc[0].substring(0, 4)) >= 0);
    // a shop with no wares: an empty buy list, which opens, takes keys and taps, and closes
    w.eventKind = 0;
    // Shop 7 has no wares. The empty list must still open, paint, take keys and a tap, and close.
    w.eventValue = 7;
    shop = new ShopScreen(w);
    keys(shop, OK);
    assertEquals(2, shop.mode);
    assertEquals(0, shop.itemCount);
    shop.paint(g);
    keys(shop, RIGHT, OK);
    // Both pointer coordinates are packed in one int, the 40 in the high 16 bits and the 90 in the
    // low.
    shop.handleInput(0, 40 << 16 | 90);
    keys(shop, BACK);
    assertEquals("back to the menu", 0, shop.mode);
  }

  @Test
  public void statPointRaisesItsStatUntilNoneAreLeft() throws Exception {
    UpgradeScreen up = new UpgradeScreen(w);
    // Two points: one for strength, one for agility, and none left for the third try.
    hero.bonus = 2;
    short str = hero.stats[7];
    short agi = hero.stats[8];
    keys(up, OK); // overview -> detail of entry 0
    keys(up, OK);
    assertEquals(str + 1, hero.stats[7]);
    assertEquals(1, hero.bonus);
    keys(up, DOWN, OK);
    assertEquals(agi + 1, hero.stats[8]);
    assertEquals(0, hero.bonus);
    keys(up, OK, UP, OK);
    assertEquals("no points left: nothing changes", str + 1, hero.stats[7]);
    assertEquals(agi + 1, hero.stats[8]);
    assertEquals(0, hero.bonus);
    // vitality also raises max HP by 5, spirit max MP by 5
    hero.bonus = 2;
    short vit = hero.stats[9];
    int maxHp = hero.vitals[1];
    short spi = hero.stats[24];
    short maxMp = hero.stats[6];
    // From strength, two DOWNs reach vitality (stats[9]) and one more reaches spirit (stats[24]).
    // Each raise spends one of the two points.
    keys(up, DOWN, DOWN, OK, DOWN, OK);
    assertEquals(vit + 1, hero.stats[9]);
    assertEquals(maxHp + 5, hero.vitals[1]);
    assertEquals(spi + 1, hero.stats[24]);
    assertEquals(maxMp + 5, hero.stats[6]);
    assertEquals(0, hero.bonus);
  }

  @Test
  public void skillNeedsItsPrerequisiteAndAPoint() throws Exception {
    // Column 1 of a skill row is its level.
    assertEquals("the hero starts with skill 0 at level 1", 1, hero.skills[0][1]);
    // Both skills start unlearnt, so the chain 0 -> 4 -> 8 is what gets tested.
    hero.skills[4][1] = 0;
    hero.skills[8][1] = 0;
    hero.talentPoints = 1;
    // menuState is static, so it is reset before the new panel reads it.
    BaseScreen.menuState = 0;
    SkillPanel sp = new SkillPanel(w);
    keys(sp, DOWN); // focus the tree on skill 0
    // skill 8 needs skill 4 at level 1
    Vector shown = keys(sp, DOWN, DOWN, OK, OK);
    assertEquals(0, hero.skills[8][1]);
    assertEquals(1, hero.talentPoints);
    assertEquals("未达到加点要求", shown.elementAt(0));
    // skill 4 needs skill 0 at level 1: learnt for one point
    keys(sp, UP, OK, OK);
    assertEquals(1, hero.skills[4][1]);
    assertEquals(0, hero.talentPoints);
    // now skill 8 is open, but there is no point left
    shown = keys(sp, DOWN, OK, OK);
    assertEquals(0, hero.skills[8][1]);
    assertEquals(p.texts[93] + "1", shown.elementAt(0));
    hero.talentPoints = 1;
    keys(sp, OK, OK);
    assertEquals(1, hero.skills[8][1]);
    assertEquals(0, hero.talentPoints);
  }

  @Test
  public void equippingAddsTheGearStatsAndTakingItOffRemovesThem() throws Exception {
    // state[15] holds the worn armour's gear id + 1: 3 for the cloth (gear 2) and 4 for the
    // leather (gear 3).
    assertEquals("wearing the cloth (gear 2)", 3, hero.state[15]);
    // The bag is emptied so that the leather row is the first piece the panel lists.
    hero.items.removeAllElements();
    hero.items.addElement(new byte[] { 3, 0, 1, 3, 0, 0, 0, 0 }); // leather armour, as the shop adds it
    short armour = hero.stats[12];
    short hpStat = hero.stats[5];
    int maxHp = hero.vitals[1];
    BaseScreen.tab = 1; // the bag
    EquipPanel ep = new EquipPanel(w);
    keys(ep, OK, OK, OK); // focus the panel, open the action list of the first piece, equip
    assertEquals("leather armour on", 4, hero.state[15]);
    // The armour stat moves by the difference between the two pieces, 7 - 3 = 4, and returns
    // exactly when the cloth goes back on.
    assertEquals("armour 7 instead of 3", armour + 4, hero.stats[12]);
    assertEquals("leather HP +20", maxHp + 20, hero.vitals[1]);
    assertEquals(hpStat + 20, hero.stats[5]);
    assertEquals("the cloth goes into the bag", 1, gearRows(2));
    assertEquals(0, gearRows(3));
    // The cloth is now the bag's first piece, so the same keys swap it back in.
    keys(ep, OK, OK); // the cloth back on
    assertEquals(3, hero.state[15]);
    assertEquals(armour, hero.stats[12]);
    assertEquals(maxHp, hero.vitals[1]);
    assertEquals(hpStat, hero.stats[5]);
    assertEquals(1, gearRows(3));
    assertEquals(0, gearRows(2));
    // a weapon with a strength gem (gem 1 = item 104, strength +3) in its hole
    hero.items.removeAllElements();
    // Byte 5 of the row holds the gem in the hole; byte 4 is the enchant level.
    hero.items.addElement(new byte[] { 1, 0, 1, 1, 0, 1, 0, 0 });
    short attack = hero.stats[21];
    short strength = hero.stats[7];
    ep = new EquipPanel(w);
    keys(ep, OK, OK, OK);
    assertEquals("iron sword on", 2, hero.state[14]);
    // 14 - 6 = 8, the iron sword's attack over the wooden one's. state[14] is likewise the weapon
    // id + 1.
    assertEquals("attack 14 instead of 6", attack + 8, hero.stats[21]);
    assertEquals("the gem's strength", strength + 3, hero.stats[7]);
    keys(ep, OK, OK); // the wooden sword back on
    assertEquals(1, hero.state[14]);
    assertEquals(attack, hero.stats[21]);
    assertEquals(strength, hero.stats[7]);
  }
}
