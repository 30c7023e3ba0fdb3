/*
 * Runs a battle stage. It loads a stage's tile map through Painter, turns packed cell bits into
 * BattleUnit actors, and on each frame dispatches on a mode byte kept in counters[1]. tick drives
 * the menu screens held in scenes, an intro for stage 136, a step machine over the ScriptRunner
 * stack in effects, and the per-frame battle update; paint follows the same split. findTargetActor
 * is the shared collision test, and isoToScreen and screenToIso convert between cells and pixels
 * through tileInfo coefficients. viewRect is both the camera and map-size record and the output
 * buffer of those conversions. enterStage dereferences player and inputState, so resetStage must
 * create them first.
 */
package app.battle;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameWorld
{
  /**
   * Shared resource object: frame sets, typeInfo flags, texts, tables, loading, saving and drawing
   * all go through it.
   */
  protected Painter                  game;
  
  /**
   * Visible actors in ascending getSortKey order, built by addSortedActor. tick rebuilds it from
   * the player and actors whenever dirtyMask bit 1 is set, and missiles whose state[12] is 1 test
   * their hits against it.
   */
  protected Vector                   sortedActors;

  protected short[]                  tileIds;
  /**
   * Stage header bytes. Index 0 is the map kind: below 2 gets a partial visible range, 2 to 5
   * scale the tile size, and 5 also shifts x by half a tile. Indexes 1, 3 and 4 are bit shifts
   * into cellGrid cells, 6 to 9 are projection coefficients, and 10 and 11 are the tile width and
   * height in pixels.
   */
  protected byte[]                   tileInfo;
  /**
   * Collision cell size in pixels as width and height; enterStage sets it per stage from tileInfo,
   * and it starts as 16 by 16.
   */
  protected byte[]                   tileSize;

  /**
   * Masks applied after the tileInfo shifts: entry 0 for a cell's wall field, 2 for its unit type
   * and 3 for its sprite id.
   */
  protected int[]                    bitMasks;
  /**
   * Wall descriptors, read at twice the cell's wall field minus one. Bits 0 to 3 block the four
   * quarters of a cell, and the 6-bit fields at bits 4 and 10, each less 31, turn the facing of a
   * unit that touches the wall.
   */
  protected short[]                  wallBits;
  /**
   * Entry 0 names the intro frame set. Entry 1 maps 1-based unit types to resource ids into
   * game.frameSets and game.typeInfo, and its first element is the player's resource.
   */
  protected short[][]                spriteIdLists;

  /**
   * Script texts, one row per script id; each string holds lines separated by newline, which the
   * dialog step parses.
   */
  protected String[][]               textTables;
  protected int[][]                  flagRows;
  /**
   * Map cells by row then column; each int packs the wall field, the unit type and the sprite id
   * at the shifts given in tileInfo.
   */
  protected int[][]                  cellGrid;

  /**
   * Shared array. Entries 0 and 1 are the output of tileToScreen, isoToScreen and screenToIso, so
   * each call overwrites the last result. Entries 2 to 5 are the first and last visible column and
   * row, 6 and 7 the camera offset added to world pixels, 8 and 9 the extent the camera may scroll
   * across, and 10 and 11 the map size in columns and rows.
   */
  protected short[]                  viewRect;

  /**
   * Bit 0 asks paint to redraw the battle layers, and bit 1 asks tick to rebuild sortedActors. The
   * starting value sets both bits, and paint clears the mask only after a full battle paint with
   * no menu open.
   */
  protected byte                     dirtyMask = 127;
  
  /**
   * Screen rectangle as left, top, right and bottom. It starts as the full screen and bounds both
   * the camera clamp and actor visibility.
   */
  protected short[]                  screenBounds;
  protected short[]                  defaultBounds;
  /**
   * While this is true, tick returns true at once without changing anything. It starts true,
   * resetStage clears it, and a failed stage load sets it again.
   */
  public boolean                     stopped = true;
  /**
   * One flag array per stage, sized by the constructor argument. enterStage fills a stage's array
   * with ones on its first visit, and resetStage drops all of them.
   */
  protected byte[][]                 stateFlags;
  
  /**
   * Fifty quest rows. Column 0 is the status (1 active, 2 complete, 0 after reset), 1 the kind, 2
   * the target id, 3 the required amount and 4 the current progress.
   */
  protected byte[][]                 questRows;
  /**
   * Entry 0 counts ticks. Entry 1 packs byte fields read and written through getStat: byte 0 is
   * the mode that tick dispatches on, and byte 2 is the current stage. Entry 2 holds the 16-bit
   * fields for getStat indexes of 4 and above.
   */
  protected int[]                    counters;
  /**
   * Stack of ScriptRunner instances. The mode-17 step of tick always works on the last element, so
   * pushing a runner and setting mode 17 starts a script.
   */
  protected Vector                   effects;
  
  /**
   * Menu screens. tick adds one only when the list is empty, then drives and paints the element at
   * index 0 according to BaseScreen.mode; enterStage empties the list.
   */
  Vector                             scenes;
  
  protected BattleHud                player;
  protected Hud                      hud;
  protected ScriptRunner             scriptRunner;
  /**
   * Holds the pickups in spawnPoints and the missile pool in units; enterStage rebuilds both.
   */
  protected UnitManager              inputState;
  
  protected PathFinder               pathFinder;
  protected Vector                   actors;
  
  private Random                     rng;

  public boolean                     paused = false;
  
  /**
   * Unit steps indexed by direction 0 to 3, used as column and row deltas by tileToScreen and
   * passed to PathFinder.
   */
  static byte[][]                    DIRECTIONS =
                                                    { { 0, 1 }, { 1, 0 },
                                                    { 0, -1 }, { -1, 0 } };
  
  public short                          touchX, touchY, targetX, targetY;
  
  public BattleUnit           focusActor;
  
  public boolean                     dirty;
  public int                         awaitedAction;
  public int                         maxSteps;
  public int                         stepIndex;
  public int                         questIndex;
  public int                         textIndex;
  /**
   * Dialog style for script step 6. Styles 1, 2 and 6 parse prefixed lines, and 3 and 4 show plain
   * text. msgLine is the line reached in textTables[scriptId][textIndex].
   */
  public int                         msgType;
  public int                         msgLine;
  public String[]                    sceneTexts;
  
  /**
   * Stage number stored as a byte, so stage 136 is compared as (byte) 136. It is -1 until the
   * first enterStage.
   */
  protected byte                     stageId = -1;
  protected boolean                  busy;
  protected byte                     animTick;
  protected byte                     animStep;
  protected long                     timerStart;
  protected boolean                  waiting;
  protected boolean                  inBattle;
  protected byte[]                   hpBarSizes = { 40, 15, 20 };
  protected byte                     cooldown;
  
  protected byte                     lastSkill = -1;
  /**
   * While this is not -1, script step 11 keeps driving the MenuScreen in scenes instead of
   * finishing.
   */
  protected byte                     lastItem = -1;
  
  /**
   * Intro progress for stage 136. introIndex is the page, meaning a frame set within
   * spriteIdLists[0][0]; introFrame is the frame within that page and introLine the caption line.
   * introDone stops the opening script from being queued twice.
   */
  private byte                       introIndex = 0;
  private byte                       introFrame = 0;
  private byte                       introLine = 0;
  private boolean                    introDone = false;
  /**
   * Makes type-1 script dialogs pass their lines without showing them; the dialog step clears it
   * when it ends.
   */
  protected boolean                  messageSkip = false;
  protected boolean canSkip = false;
  protected boolean                  drawSkip = false;
  protected boolean                  allowBoss = false;

  protected boolean cutsceneActive;
  protected byte[][] cooldownTable;
  protected byte[] cooldowns;
  protected short killCount;
  protected short bossKills;
  protected short goldEarned;
  protected short itemsUsed;
  protected short mid;
  protected short viewY;
  protected byte[] counterBytes;
  protected byte[] statusBytes;
  
  /**
   * Weather particles. They are allocated only for stages 14 to 19, and only on part of those
   * entries.
   */
  private Particle[]                 particles;

  // Set by units and scripts; see BattleUnit, ScriptRunner, UnitManager, SaveScreen.
  protected boolean bossBarShown;
  protected boolean followCamera;
  protected byte[] statusDurations = { 40, 15, 20 };
  protected boolean probing;
  protected byte eventKind;
  protected byte eventValue;
  protected boolean stageChanging;
  protected short viewX;
  protected byte nodeIndex;
  /**
   * While this is not -1, script step 10 keeps driving the TaskScreen in scenes; once it is -1 the
   * step moves on to state 11.
   */
  protected byte pendingQuest = -1;
  protected short panX, panY;
  protected byte[][] talents = new byte[8][2];
  protected boolean buffActive;
  protected boolean menuOpen;

  /** UnitManager's name for isoToScreen (a one-line forward). */
  final short[] tileToPixel(int col, int row, short[] out)
    {
    return isoToScreen(col, row, out);
    }

  /** UnitManager's, BattleHud's and Missile's names for randomInt, findTargetActor, getCellFlag,
   * getStat and getSkillLevel (one-line forwards). */
  final int random(int n)
    {
    return randomInt(n);
    }

  final BattleUnit findUnitAt(int x, int y, BattleUnit a, boolean p, Missile b, int f)
    {
    return findTargetActor(x, y, a, p, b, f);
    }

  final byte lookupScript(int stage, int idx, int value, boolean set)
    {
    return getCellFlag(stage, idx, value, set);
    }

  final int changeMode(int idx, int val, boolean set)
    {
    return getStat(idx, val, set);
    }

  final byte countItem(int id, boolean item, boolean checkEquip)
    {
    return getSkillLevel(id, item, checkEquip);
    }

  final int nextInt(int n)
    {
    return randomInt(n);
    }

  /** Puts the player back into the draw list (SaveScreen after loading). */
  final void setPlayer(BattleHud p)
    {
    addSortedActor(p);
    }

  /**
   * n sets how many stages stateFlags can hold. Actors, effects and scenes start empty, and the
   * player, hud, scriptRunner and inputState are left for resetStage, initScene and enterStage to
   * create.
   */
  public GameWorld(Painter gp, int n)
    {
    String[] titleNames = { "\u5f53\u524d\u5c1a\u672a\u83b7\u5f97", "\u536b\u58eb", "\u517d\u4eba\u730e\u624b",
        "\u517d\u4eba\u6740\u624b", "\u517d\u4eba\u6bc1\u706d\u8005", "\u517d\u4eba\u5929\u654c",
        "\u5f53\u524d\u5c1a\u672a\u83b7\u5f97", "\u4f20\u5947\u5192\u9669\u5bb6",
        "\u4f20\u5947\u72e9\u730e\u4eba", "\u4f20\u5947\u6218\u58eb", "\u4f20\u5947\u536b\u58eb",
        "\u4f20\u5947\u52c7\u8005", "\u5f53\u524d\u5c1a\u672a\u83b7\u5f97", "\u6563\u5175",
        "\u65e0\u540d\u6740\u624b", "\u65e0\u540d\u5f81\u670d\u8005", "\u65e0\u540d\u9886\u8896",
        "\u7834\u90aa\u8005", "\u5f53\u524d\u5c1a\u672a\u83b7\u5f97", "\u9ed1\u9f99\u7537\u7235",
        "\u9ed1\u9f99\u5b50\u7235", "\u9ed1\u9f99\u4f2f\u7235", "\u9ed1\u9f99\u4faf\u7235",
        "\u9ed1\u9f99\u516c\u7235", "\u5f53\u524d\u5c1a\u672a\u83b7\u5f97", "\u52c7\u58eb",
        "\u526f\u56e2\u957f", "\u56e2\u957f", "\u5143\u5e05", "\u5927\u5143\u5e05",
        "\u5f53\u524d\u5c1a\u672a\u83b7\u5f97", "\u836f\u5242\u5b66\u5f92", "\u836f\u5242\u65b0\u79c0",
        "\u836f\u5242\u9ad8\u624b", "\u836f\u5242\u72c2\u4eba", "\u9b54\u836f\u4e4b\u738b",
        "\u5f53\u524d\u5c1a\u672a\u83b7\u5f97", "\u9f99\u9a91", "\u9f99\u517d", "\u9f99\u9b42", "\u9f99\u9b54",
        "\u9f99\u795e", "\u5f53\u524d\u5c1a\u672a\u83b7\u5f97", "\u6b63\u7248\u73a9\u5bb6",
        "\u767d\u94f6\u73a9\u5bb6", "\u9ec4\u91d1\u73a9\u5bb6", "\u767d\u91d1\u73a9\u5bb6",
        "\u81f3\u5c0a\u73a9\u5bb6" };
    String[] titleBonuses = { "", "\u5bf9\u517d\u4eba\u4f24\u5bb3\u63d0\u9ad82%",
        "\u5bf9\u517d\u4eba\u4f24\u5bb3\u63d0\u9ad84%", "\u5bf9\u517d\u4eba\u4f24\u5bb3\u63d0\u9ad86%",
        "\u5bf9\u517d\u4eba\u4f24\u5bb3\u63d0\u9ad88%", "\u5bf9\u517d\u4eba\u4f24\u5bb3\u63d0\u9ad810%", "",
        "\u5bf9\u4f20\u8bf4\u654c\u4eba\u4f24\u5bb3\u63d0\u9ad82%",
        "\u5bf9\u4f20\u8bf4\u654c\u4eba\u4f24\u5bb3\u63d0\u9ad84%",
        "\u5bf9\u4f20\u8bf4\u654c\u4eba\u4f24\u5bb3\u63d0\u9ad86%",
        "\u5bf9\u4f20\u8bf4\u654c\u4eba\u4f24\u5bb3\u63d0\u9ad88%",
        "\u5bf9\u4f20\u8bf4\u654c\u4eba\u4f24\u5bb3\u63d0\u9ad820%", "",
        "\u5bf9\u532a\u5f92\u4f24\u5bb3\u63d0\u9ad82%", "\u5bf9\u532a\u5f92\u4f24\u5bb3\u63d0\u9ad84%",
        "\u5bf9\u532a\u5f92\u4f24\u5bb3\u63d0\u9ad86%", "\u5bf9\u532a\u5f92\u4f24\u5bb3\u63d0\u9ad88%",
        "\u5bf9\u532a\u5f92\u4f24\u5bb3\u63d0\u9ad810%", "",
        "\u6253\u602a\u6389\u843d\u7684\u91d1\u5e01\u63d0\u9ad810%",
        "\u6253\u602a\u6389\u843d\u7684\u91d1\u5e01\u63d0\u9ad820%",
        "\u6253\u602a\u6389\u843d\u7684\u91d1\u5e01\u63d0\u9ad830%",
        "\u6253\u602a\u6389\u843d\u7684\u91d1\u5e01\u63d0\u9ad840%",
        "\u6253\u602a\u6389\u843d\u7684\u91d1\u5e01\u63d0\u9ad850%", "", "\u653b\u51fb\u529b\u63d0\u9ad82%",
        "\u653b\u51fb\u529b\u63d0\u9ad84%", "\u653b\u51fb\u529b\u63d0\u9ad86%",
        "\u653b\u51fb\u529b\u63d0\u9ad88%", "\u653b\u51fb\u529b\u63d0\u9ad810%", "",
        "\u836f\u7269\u6548\u679c\u63d0\u9ad810%", "\u836f\u7269\u6548\u679c\u63d0\u9ad830%",
        "\u836f\u7269\u6548\u679c\u63d0\u9ad850%", "\u836f\u7269\u6548\u679c\u63d0\u9ad870%",
        "\u836f\u7269\u6548\u679c\u63d0\u9ad890%", "", "\u83b7\u5f97\u7ecf\u9a8c\u589e\u52a02%",
        "\u83b7\u5f97\u7ecf\u9a8c\u589e\u52a04%", "\u83b7\u5f97\u7ecf\u9a8c\u589e\u52a06%",
        "\u83b7\u5f97\u7ecf\u9a8c\u589e\u52a08%", "\u83b7\u5f97\u7ecf\u9a8c\u589e\u52a010%", "",
        "\u529b\u91cf\u63d0\u9ad82\u70b9\uff0c\u4f53\u529b\u63d0\u9ad82\u70b9",
        "\u529b\u91cf\u63d0\u9ad810\u70b9\uff0c\u4f53\u529b\u63d0\u9ad810\u70b9",
        "\u529b\u91cf\u63d0\u9ad830\u70b9\uff0c\u4f53\u529b\u63d0\u9ad830\u70b9",
        "\u529b\u91cf\u63d0\u9ad840\u70b9\uff0c\u4f53\u529b\u63d0\u9ad840\u70b9\uff0c\u654f\u6377\u63d0\u9ad840\u70b9",
        "\u529b\u91cf\u63d0\u9ad870\u70b9\uff0c\u4f53\u529b\u63d0\u9ad870\u70b9\uff0c\u654f\u6377\u63d0\u9ad870\u70b9" };
    String[] titleGoals = { "\u6740\u6b7b3\u4e2a\u517d\u4eba", "\u6740\u6b7b30\u4e2a\u517d\u4eba",
        "\u6740\u6b7b50\u4e2a\u517d\u4eba", "\u6740\u6b7b100\u4e2a\u517d\u4eba",
        "\u6740\u6b7b200\u4e2a\u517d\u4eba", "\u5df2\u4e3a\u6700\u9ad8\u7ea7",
        "\u6740\u6b7b1\u4e2a\u4f20\u8bf4\u4e2d\u7684\u52c7\u58eb",
        "\u6740\u6b7b2\u4e2a\u4f20\u8bf4\u4e2d\u7684\u52c7\u58eb",
        "\u6740\u6b7b3\u4e2a\u4f20\u8bf4\u4e2d\u7684\u52c7\u58eb",
        "\u6740\u6b7b4\u4e2a\u4f20\u8bf4\u4e2d\u7684\u52c7\u58eb",
        "\u6740\u6b7b6\u4e2a\u4f20\u8bf4\u4e2d\u7684\u52c7\u58eb", "\u5df2\u4e3a\u6700\u9ad8\u7ea7",
        "\u6740\u6b7b10\u4e2a\u532a\u5f92", "\u6740\u6b7b30\u4e2a\u532a\u5f92",
        "\u6740\u6b7b50\u4e2a\u532a\u5f92", "\u6740\u6b7b100\u4e2a\u532a\u5f92",
        "\u6740\u6b7b200\u4e2a\u532a\u5f92", "\u5df2\u4e3a\u6700\u9ad8\u7ea7", "\u62e5\u67091000\u91d1\u5e01",
        "\u62e5\u67095000\u91d1\u5e01", "\u62e5\u670910000\u91d1\u5e01", "\u62e5\u670950000\u91d1\u5e01",
        "\u62e5\u670999999\u91d1\u5e01", "\u5df2\u4e3a\u6700\u9ad8\u7ea7", "\u6740\u6b7b20\u4e2a\u602a\u7269",
        "\u6740\u6b7b50\u4e2a\u602a\u7269", "\u6740\u6b7b150\u4e2a\u602a\u7269",
        "\u6740\u6b7b300\u4e2a\u602a\u7269", "\u6740\u6b7b400\u4e2a\u602a\u7269",
        "\u5df2\u4e3a\u6700\u9ad8\u7ea7", "\u55d1\u836f10\u6b21", "\u55d1\u836f30\u6b21",
        "\u55d1\u836f50\u6b21", "\u55d1\u836f70\u6b21", "\u55d1\u836f90\u6b21",
        "\u5df2\u4e3a\u6700\u9ad8\u7ea7", "\u4eba\u7269\u5347\u52305\u7ea7", "\u4eba\u7269\u5347\u523010\u7ea7",
        "\u4eba\u7269\u5347\u523020\u7ea7", "\u4eba\u7269\u5347\u523035\u7ea7",
        "\u4eba\u7269\u5347\u523050\u7ea7", "\u5df2\u4e3a\u6700\u9ad8\u7ea7", "\u53d1\u90011\u6761\u77ed\u4fe1",
        "\u53d1\u90014\u6761\u77ed\u4fe1", "\u53d1\u90018\u6761\u77ed\u4fe1",
        "\u53d1\u900112\u6761\u77ed\u4fe1", "\u53d1\u900116\u6761\u77ed\u4fe1",
        "\u5df2\u4e3a\u6700\u9ad8\u7ea7" };
    counterBytes = new byte[] { -1, -1 };
    statusBytes = new byte[] { -1, -1 };
    tileSize = new byte[] { 16, 16 };
    viewRect = new short[12];
    spriteIdLists = new short[2][];
    screenBounds = new short[4];
    screenBounds[2] = Painter.screenWidth;
    screenBounds[3] = Painter.screenHeight;
    defaultBounds = new short[4];
    defaultBounds[2] = Painter.screenWidth;
    defaultBounds[3] = Painter.screenHeight;
    stateFlags = new byte[n][];
    
    questRows = new byte[50][5];
    counters = new int[3];
    effects = new Vector();
    scenes = new Vector();
    game = gp;
    
    actors = new Vector();
    sortedActors = new Vector();
    
    // The scene texts are split once and texts[8] is dropped, so the joined string is no longer
    // held there.
    sceneTexts = Painter.split(game.texts[8], '\n');
    game.texts[8] = null;
    
    rng = new Random();
    // Seeding from the clock gives a different random sequence on each run.
    rng.setSeed(System.currentTimeMillis());
    cooldownTable = new byte[8][2];
    cooldowns = new byte[8];
    }
  
  /**
   * Loads stage nl and places the player at cell (pX, pY) facing pD. A negative pX keeps the
   * player's position and only swaps in the stage's frames. With keepState true the actor list and
   * stage flags are kept; otherwise every actor is rebuilt from cellGrid. Returns false only when
   * loading fails.
   */
  public final boolean enterStage(int nl, int pX, int pY, int pD, boolean keepState)
    {
    player.state[21] = player.state[31];
    player.lastSlot = 0;
    stageId = (byte)nl;
    // On these stage numbers the shared UnitManager pause flag is lifted, which also selects the
    // plain setAction form for the player further down.
    if(stageId == 11 || stageId==22 || stageId==24|| stageId==27 || stageId==32 || stageId==34||stageId==37)
      {
      UnitManager.paused = false;
      }
    boolean needParticles = false;
    particles = null;
    // randomInt(100) yields 0 to 99, so the test below 80 gives particles on 80 of the 100
    // possible outcomes.
    if(stageId>=14 && stageId<=19 && randomInt(100) < 80)
      {
      needParticles = true;
      }

    if(needParticles)
      {
      particles = new Particle[100];
      for(int i = 0; i < particles.length; ++i)
        {
        particles[i] = new Particle(16, 2, this, 1);
        }
      }

    // If loading fails, the stage number is shown through the format in texts[9] and stopped is
    // set to true, so tick returns at once until it is cleared.
    if (!game.load(nl, this, true))
      {
      String[] args = new String[] { new StringBuffer().append(nl).toString() };
      DialogView.getInstance(this)
          .show(Painter.format(game.texts[9], args), null, 0);
      stopped = true;
      return false;
      }

    // Kinds 2 to 4 scale the tile width by 24 over a per-kind base. For example, kind 2 with
    // tileInfo[10] of 44 gives 44 * 24 / 44 = 24 pixels. Kind 5 uses the tile width for both
    // sides, and the default takes width and height separately.
    switch (tileInfo[0])
      {
      case 2:
        tileSize[0] = tileSize[1] = (byte) (tileInfo[10] * 24 / 44);
        break;
      case 3:
        tileSize[0] = tileSize[1] = (byte) (tileInfo[10] * 24 / 42);
        break;
      case 4:
        tileSize[0] = tileSize[1] = (byte) (tileInfo[10] * 24 / 33);
        break;
      case 5:
        tileSize[0] = tileSize[1] = tileInfo[10];
        break;

      default:
        tileSize[0] = tileInfo[10];
        tileSize[1] = tileInfo[11];
        break;
      }

    // Stores the stage in byte 2 of counters[1], which getCellFlag reads whenever its stage
    // argument is negative.
    getStat(2, nl, true);
    
    counters[2] = 0;

    if (spriteIdLists[1].length > 0)
      {
      short idx = spriteIdLists[1][0];

      // place sets the player's cell and frames. The third setAction argument is 0 normally and 12
      // while the UnitManager pause flag is set.
      if (pX >= 0)
        {
        player.place(pX, pY, game.frameSets[idx], game.typeInfo[idx], 0, idx);
        if (!UnitManager.paused)
          player.setAction(pD, pD, 0);
        else
          player.setAction(pD, pD, 12);
        }
      else
        {
        player.frames = game.frameSets[idx];
        player.typeCode = game.typeInfo[idx];
        }
      }
    
    if (!keepState)
      {
      actors.removeAllElements();
      // On a first visit every flag starts at 1 and the mode becomes 2, so tick runs script 0 and
      // then script 1. A revisit sets mode 1, which runs script 1 only.
      if (stateFlags[nl] == null)
        {
        stateFlags[nl] = new byte[flagRows.length + 1];
        for (int i = 0; i < stateFlags[nl].length; ++i)
          {
          stateFlags[nl][i] = 1;
          }

        getStat(0, 2, true);
        }
      else
        {
        getStat(0, 1, true);
        }
      
      int i, j, unitType, spriteId;
      BattleUnit a;
      
      for (i = 0; i < cellGrid.length; ++i)
        {
        for (j = 0; j < cellGrid[i].length; ++j)
          {
          // Example with a shift of 8 and a mask of 63: a cell value of 0x0503 gives unit type 5
          // and ignores the low byte. A cell with unit type 0 and sprite id 0 spawns nothing.
          unitType = (cellGrid[i][j] >> tileInfo[3]) & bitMasks[2];
          spriteId = (cellGrid[i][j] >> tileInfo[4]) & bitMasks[3];

          if (unitType > 0 || spriteId > 0)
            {
            int flags = 0;
            int resId = unitType;
            short[][] frames = null;
            boolean canMove = true;
            
            if (unitType > 0)
              {
              // Unit types are 1-based indexes into spriteIdLists[1]. A cell with only a sprite id
              // keeps resId at 0 and gets no frames.
              resId = spriteIdLists[1][unitType - 1];
              flags = game.typeInfo[resId];
              frames = game.frameSets[resId];
              }
            
            // Bits 4 to 9 of typeInfo hold the kind. Cells of kind 50 and cells without frames
            // become fixed units that never load a template.
            if(frames == null || ((flags>>4)&0x3f) == 50)
              {
              canMove = false;
              }
            
            a = new BattleUnit(this);
            a.initArrays(canMove);
            a.place(j,i, frames, flags, spriteId, resId);
            // Fighters (kinds 2..44) take their stats, skills and drops from units row resId.
            if (canMove && ((flags >> 4) & 0x3f) > 1 && ((flags >> 4) & 0x3f) < 45)
              a.loadFromTemplate(0, resId, false);

            actors.addElement(a);
            }
          }
        }
      }

    // Stage 136 gets no HUD, missiles or PathFinder; it only plays the intro through tick and
    // paint.
    if(stageId != (byte) 136)
      {
      if (hud == null)
        {
        hud = new Hud(this);
        }
      hud.reset();

      GameWorld self = this;
      
      // A menu screen left in scenes would keep being driven by tick, so scenes is emptied and
      // BaseScreen.mode is set to -1, the value paint treats as no menu.
      self.scenes.removeAllElements();
      BaseScreen.mode = -1;
      self.player.buffTicks = 0;
      self.busy = false;
      self.inBattle = false;
      self.waiting = false;
      self.cooldown = 0;
      bossBarShown = false;
      player.selectTab(nl);
      int i;
      inputState.spawnPoints.removeAllElements();
      // Ten fresh missiles form the pool; updateUnits skips any whose state[3] is -1.
      inputState.units = new Vector(10);
      for (i = 0; i < 10; ++i)
        {
        Missile b = new Missile(this);
        inputState.units.addElement(b);
        }
      
      // The search grid is cellGrid[0].length columns wide and cellGrid.length rows tall, so
      // cellGrid needs at least one row.
      pathFinder = new PathFinder(this, (byte) 0, (byte) 0, (byte) 0, (byte) 0, DIRECTIONS,
          cellGrid[0].length, cellGrid.length);
      pathFinder.setCells(cellGrid);
      return true;
      }

    return true;
    }
  
  /**
   * Tests a box placed at world pixel (absX, absY): the missile's spawnBox when b is given,
   * otherwise a's bodyBox. Returns a itself when the box leaves the map or hits a wall, the player
   * or another actor when it overlaps one, and null when the way is free. A player move tested
   * here can also pick up items and start an actor's script.
   */
  final BattleUnit findTargetActor(int absX, int absY, BattleUnit a, boolean checkPlayer,
      Missile b, int checkCFlag)
    {
    byte actorLeft = 0, actorTop = 0, actorRight = 0, actorBottom = 0;
    if (b != null)
      {
      actorLeft = b.spawnBox[0]; actorTop = b.spawnBox[1];
      actorRight = b.spawnBox[2]; actorBottom = b.spawnBox[3];
      }
    else
      {
      actorLeft = a.bodyBox[0]; actorTop = a.bodyBox[1];
      actorRight = a.bodyBox[2]; actorBottom = a.bodyBox[3];
      }
      
    short[] actorRect = new short[]
      {
      (short) (absX + actorLeft), (short) (absY + actorTop),
      (short) (absX + actorRight), (short) (absY + actorBottom)
      };

    // The cell holding the reference point; the wall test further down starts from it.
    int col = absX / tileSize[0];
    int row = absY / tileSize[1];

    if (b != null)//子弹与actor判定
      {
      // The map edges in pixels are the column and row counts times the tile size, and a box that
      // crosses them counts as blocked.
      if (actorRect[0] < 0 || actorRect[1] < 0
          || actorRect[2] >= viewRect[10]*tileSize[0] || actorRect[3] >= viewRect[11]*tileSize[1])
        {
        return a;
        }

      // Missiles whose state[12] is not 1 can hit only the player. Those with 1 hit the first
      // visible non-player unit with frames, in draw order.
      if (b.state[12] != 1 && player.inRange(actorRect))
        {
        return player;
        }
      
      if (b.state[12] == 1)
        {
        BattleUnit a2;
        for (int i = 0; i < sortedActors.size(); ++i)
          {
          a2 = (BattleUnit) sortedActors.elementAt(i);
          if (!a2.visible || a2 == player)
            continue;
          if (a2.inRange(actorRect))
            if (a2.frames != null)
              return a2;
          }
        }
      }
    else
      {
      if (actorRect[0] < 0 || actorRect[1] < 0
          || actorRect[2] >= viewRect[10]*tileSize[0] || actorRect[3] >= viewRect[11]*tileSize[1])
        {
        return a;
        }

      // A non-player mover is blocked by the player, and also by any kind-49 actor it overlaps,
      // which is reported by returning player.
      if(a != player)
        {
        if (player.inRange(actorRect))
          {
          return player;
          }
        
        BattleUnit a2;
        for(int i=0; i<actors.size(); ++i)
          {
          a2 = (BattleUnit) actors.elementAt(i);
          int t = (a2.typeCode>>4)&0x3f;
          if(t==49 && a2.inRange(actorRect))
            return player;
          }
        }

      if (a == player)
        {
        BattleUnit a2;
        for (int i = 0; i < actors.size(); ++i)
          {
          a2 = (BattleUnit) actors.elementAt(i);
          if (!a2.visible || a2 == player)
            continue;
          if (a2.inRange(actorRect))
            {
            // For the player, an overlapped unit with frames blocks, except that a state[10] of 11
            // with allowBoss false returns null at once. A unit without frames blocks when
            // state[10] is 2 or more and not 11 or 12. Otherwise state[42] is cleared, and if
            // canUseItem(4) agrees, that unit's script is pushed with mode 17 and nextScreen 4
            // before the unit is returned.
            if(a2.frames != null)
              {
              if(a.state[10] == 11 && !allowBoss)
                return null;
              return a2;
              }
            if (a.state[10] >= 2 && a.state[10] != 11 && a.state[10] != 12)
              return a2;
            a.state[42] = 0;
            if(a2.canUseItem(4))
              {
              ScriptRunner s = new ScriptRunner(a2.state[8],4, getCellFlag(-1, a2.state[8], 0, false), a2);
              effects.addElement(s);
              game.nextScreen = 4;
              getStat(0, 17, true);
              return a2;
              }
            }
          }
        
        // Each pickup has a 14-pixel square centred on its stored point. When the player touches
        // it and checkCell accepts the entry, the pickup is removed.
        for (int i = 0; i < inputState.spawnPoints.size(); ++i)//玩家捡道具
          {
          short[] lsj = (short[]) inputState.spawnPoints.elementAt(i);

          short[] ljRect = new short[] { (short) (lsj[1] - 7),
              (short) (lsj[2] - 7),
              (short) (lsj[1] + 7),
              (short) (lsj[2] + 7) };
          if (player.inRange(ljRect) && a.state[10] != 11)
            {             
            if (player.checkCell(lsj[0], lsj[3], lsj[4], true))
              inputState.spawnPoints.removeElementAt(i);
            }
          }
        }
      }
    
    // With state[10] of 11 and allowBoss false, the wall test is skipped and the way counts as
    // free.
    if(a.state[10] == 11 && !allowBoss)
      {
      return null;
      }
    
    // Only the 2 by 2 cells nearest the point are tested. With 16-pixel tiles, absX 20 lies in
    // column 1, left of that column's centre at 24, so columns 0 and 1 are scanned starting at
    // tileX 0. absX 28 lies right of the centre, so columns 1 and 2 are scanned starting at tileX
    // 16. Rows work the same way.
    byte offX = (byte) (tileSize[0] >> 1), offY = (byte) (tileSize[1] >> 1);
    int dx = absX - (col * tileSize[0] + offX), dy = absY  
        - (row * tileSize[1] + offY);
    
    int colLoop = -1, rowLoop = -1;
    int tileX = (col - 1) * tileSize[0];
    int tileY = (row - 1) * tileSize[1];

    if (dx > 0)
      {
      colLoop++;
      tileX += tileSize[0];
      }
    if (dy > 0)
      {
      rowLoop++;
      tileY += tileSize[1];
      }

    // 半格的四个角
    byte[][] vertexOffsets = new byte[][]
      {
        { 0, 0 }, { offX, 0 }, { offX, offY }, { 0, offY }
      };
    for (int i = 0, j; i < 2; ++i)
      {
      for (j = 0; j < 2; ++j)
        {
        int cellX = col + colLoop + j;
        int cellY = row + rowLoop + i;
        // Cells outside the map are skipped rather than treated as walls; the map-edge test above
        // already covers boxes that leave the map.
        if (cellX >= 0 && cellX < viewRect[10] && cellY >= 0 && cellY < viewRect[11])
          {
          short[] colBlock = new short[4];
          colBlock[0] = (short) (tileX + j * tileSize[0]);
          colBlock[1] = (short) tileY;
          colBlock[2] = (short) (colBlock[0] + tileSize[0]);
          colBlock[3] = (short) (colBlock[1] + tileSize[1]);
        
          if (Painter.intersects(actorRect, colBlock))
            {
            // Shifting left by one makes the index even, so a wall field of 0 gives 0 and blocks
            // outright, and field k reads wallBits[2k - 1].
            int flag = ((cellGrid[cellY][cellX] >> tileInfo[1]) & bitMasks[0]) << 1;
                
            if(flag < 2)
              return a;
            // All four quarter bits set blocks the whole cell. Otherwise each set quarter is
            // tested as a half-tile square inset by 2 pixels on every side, in the order top-left,
            // top-right, bottom-right, bottom-left.
            if(((wallBits[flag-1]&0xf) == 15))
              return a;
            if (((wallBits[flag-1]&0xf) != 0))
              for (int j2 = 0; j2 < 4; ++j2)
                {
                if (((wallBits[flag-1] >> j2) & 0x1) != 0)
                  {
                  colBlock = new short[4];
                  colBlock[0] = (short) (tileX + j * tileSize[0] + vertexOffsets[j2][0] + 2);
                  colBlock[1] = (short) (tileY + vertexOffsets[j2][1] + 2);
                  colBlock[2] = (short) (colBlock[0] + offX - 4);
                  colBlock[3] = (short) (colBlock[1] + offY - 4);
                  if (Painter.intersects(actorRect, colBlock))//判断是否碰到了斜坡
                    {
                    if(a.state[13]==1 && b == null)
                      {
                      // When a's state[13] is 1 and no missile is being tested, the wall turns
                      // player.focusIndex. Even directions add the first delta and odd ones the
                      // second, and the result is wrapped into 0 to 3: direction 0 with a delta of
                      // -1 gives -1, corrected to 3.
                      int tD1 = ((wallBits[flag-1]>>4)&0x3f)-31;
                      int tD2 = ((wallBits[flag-1]>>10)&0x3f)-31;
                      if(tD1 != 0 || tD2!=0)
                        {
                        if(a.state[9] % 2 == 0)
                          player.focusIndex = (byte) ((a.state[9]+tD1)%4);
                        else
                          player.focusIndex = (byte) ((a.state[9]+tD2)%4);
                        if(player.focusIndex < 0)
                          player.focusIndex += 4;
                        }
                      }
                    
                    return a;
                    }
                  }
                }
            }
          }
        }
      // tileY moves down one row for the second pass; tileX stays fixed and j adds the column
      // offset.
      tileY += tileSize[1];
      }
    
    return null;
    }

  /**
   * Moves the pixel point (x, y) by d cell steps in direction seatId, projecting the step through
   * tileInfo[6] to [9] divided by tileInfo[11]. For direction 1 the step is (d, 0), so x gains d *
   * tileInfo[6] / tileInfo[11] and y gains -d * tileInfo[7] / tileInfo[11]. The result is written
   * to viewRect[0..1].
   */
  final short[] tileToScreen(int x, int y, int d, int seatId)// (x, y) 沿方向 seatId 偏移 d 后的坐标
    {
    int a, b;
    a = d * DIRECTIONS[seatId][0];
    b = d * DIRECTIONS[seatId][1];

    int sx = a * (int) tileInfo[6] / (int) tileInfo[11] + b * (int) tileInfo[9]
        / (int) tileInfo[11];
    int sy = b * (int) tileInfo[8] / (int) tileInfo[11] + -a * (int) tileInfo[7]
        / (int) tileInfo[11];
    
    viewRect[0] = (short) (x + sx);
    viewRect[1] = (short) (y + sy);

    return viewRect;
    }
  
  /**
   * Gives the pixel centre of cell (col, row) in stack2, or in viewRect when stack2 is null.
   * Example on a square map with tileInfo[6] and [8] of 16, [7] and [9] of 0, and 16-pixel tiles
   * of a kind other than 5: col 2, row 3 gives (32 + 8, 48 + 8) = (40, 56).
   */
  final short[] isoToScreen(int col, int row, short[] stack2)//col,row转换成绝对位图坐标
    {
    if(stack2 == null)
    stack2 = viewRect;
    stack2[0] = (short) (tileInfo[6] * col + tileInfo[9] * row);
    stack2[1] = (short) (tileInfo[8] * row + tileInfo[7]
        * (viewRect[10] - col - 1));
    if(tileInfo[0] == 5)
      stack2[0] += tileInfo[10] >> 1;
    stack2[0] += tileInfo[10] >> 1;
    stack2[1] += tileInfo[11] >> 1;

    return stack2;
    }
  
  /**
   * Inverts isoToScreen by solving its two linear equations. The stack2 argument is replaced by
   * viewRect, so the result always lands there. On the square map from isoToScreen's example, row
   * = 16y / 256 and col = 16x / 256, so (40, 56) maps back to column 2, row 3. With
   * realCoordinates a negative numerator gives -1 instead of truncating toward zero; without it,
   * each numerator is first multiplied by the tile size.
   */
  final short[] screenToIso(int x, int y, short[] stack2, boolean realCoordinates)//x,y位置转换成col,row
    {
    stack2 = viewRect;
    
    int col, row;
    
    row = tileInfo[7] * x + tileInfo[6] * y - viewRect[10]
        * tileInfo[7] * tileInfo[6];
    if (!realCoordinates)
      row *= tileSize[1];
    if (row < 0 && realCoordinates)
      stack2[1] = -1;
    else
      stack2[1] = (short) (row / (tileInfo[7] * tileInfo[9] + tileInfo[6] * tileInfo[8]));

    if(tileInfo[0] == 5)
      x -= tileInfo[10] >> 1;
    col = tileInfo[8] * x - tileInfo[9] * y + tileInfo[9]
        * tileInfo[7] * viewRect[10];
    if (!realCoordinates)
      col *= tileSize[0];
    if (col < 0 && realCoordinates)
      stack2[0] = -1;
    else
      stack2[0] = (short) (col / (tileInfo[6] * tileInfo[8] + tileInfo[9]
          * tileInfo[7]));

    return stack2;
    }

  /**
   * Centres the camera on world point (offsetX, offsetY) and clamps it so the map's edges stay
   * outside the screen rectangle. With a screen from 0 to 240 and a scroll width of 480, offsetX
   * 100 gives 20, clamped to 0; offsetX 400 gives -280, clamped to 240 - 480 = -240. Returns false
   * with nothing else changed when the camera did not move and force is false.
   */
  final boolean scrollCamera(int offsetX, int offsetY, boolean initial, boolean force)
    {
    short oX = viewRect[6];
    short oY = viewRect[7];

    viewRect[6] = (short) (((screenBounds[2] + screenBounds[0]) >> 1) - offsetX);
    if (viewRect[6] > screenBounds[0])
      viewRect[6] = screenBounds[0];
    if ((screenBounds[2] - viewRect[6]) > viewRect[8])
      viewRect[6] = (short) (screenBounds[2] - viewRect[8]);
    viewRect[7] = (short) (((screenBounds[3] + screenBounds[1]) >> 1) - offsetY);
    if (viewRect[7] > screenBounds[1])
      viewRect[7] = screenBounds[1];
    if ((screenBounds[3] - viewRect[7]) > viewRect[9])
      viewRect[7] = (short) (screenBounds[3] - viewRect[9]);
    
    if (!force && oX == viewRect[6] && oY == viewRect[7])
      {
      return false;
      }
    
    // Kinds below 2 limit the visible cells using ceiling division, so a partly shown cell at the
    // right or bottom edge is included. Other kinds always treat the whole map as visible.
    if (tileInfo[0] < 2)
      {
      // 可见的格子范围
      viewRect[2] = (short) ((screenBounds[0] - viewRect[6]) / tileInfo[10]);
      viewRect[4] = (short) ((screenBounds[2] - viewRect[6] + tileInfo[10] - 1) / tileInfo[10]);
      viewRect[3] = (short) ((screenBounds[1] - viewRect[7]) / tileInfo[11]);
      viewRect[5] = (short) ((screenBounds[3] - viewRect[7] + tileInfo[11] - 1) / tileInfo[11]);
      if (viewRect[2] < 0)
        viewRect[2] = 0;
      if (viewRect[3] < 0)
        viewRect[3] = 0;
      if(viewRect[5] > viewRect[11])
        viewRect[5] = viewRect[11];
      if(viewRect[4] > viewRect[10])
        viewRect[4] = viewRect[10];
      }
    else
      {
      viewRect[3] = viewRect[2] = 0;
      viewRect[4] = viewRect[10];
      viewRect[5] = viewRect[11];
      }
    // Any move or forced call asks paint for a redraw.
    dirtyMask |= 0x01;
    return true;
    }

  /**
   * Inserts a by binary search on getSortKey so that sortedActors stays ascending. Units that
   * updateVisibility rejects, or that have no frames, are left out and false is returned. Equal
   * keys go after the matched entry. Example: with keys 10, 20, 30 and a new key 25, min is 0, max
   * 2 and mid 1; 25 > 20 makes min 1, the range closes, and a is inserted at 2, giving 10, 20, 25,
   * 30.
   */
  public final boolean addSortedActor(BattleUnit a)
    {
    if (!a.updateVisibility(screenBounds) || a.frames == null)
      {
      return false;
      }
    
    if (sortedActors.size() == 0)
      {
      sortedActors.addElement(a);
      return true;
      }
    
    int bSize = a.getSortKey(tileInfo[0]);
    int min = 0;
    int max = sortedActors.size() - 1;
    int mid = (max + min) / 2;

    if (bSize < ((BattleUnit) sortedActors.elementAt(min)).getSortKey(tileInfo[0]))
      {
      sortedActors.insertElementAt(a, min);
      return true;
      }
    if (bSize >= ((BattleUnit) sortedActors.elementAt(max)).getSortKey(tileInfo[0]))
      {
      sortedActors.insertElementAt(a, max + 1);
      return true;
      }
    while (true)
      {
      if (max - min <= 1)
        break;
      int midActor = (((BattleUnit) sortedActors.elementAt(mid)).getSortKey(tileInfo[0]));
      if (bSize == midActor)
        {
        min = mid;
        break;
        }
      if (bSize > midActor)
        {
        min = mid;
        }
      else
        {
        max = mid;
        }
      
      mid = (max + min) / 2;
      }
    
    sortedActors.insertElementAt(a, min + 1);
    
    return true;
    }

  /**
   * Steps every actor with frames by deltaFrame. Once an actor's update returns true, the
   * remaining actors are not updated this frame.
   */
  public final void pressActors(int deltaFrame, int a)
    {
    BattleUnit actor;
    for (int i = 0; i < actors.size(); ++i)
      {
      actor = ((BattleUnit) actors.elementAt(i));
      if(actor.frames == null)
        continue;
      if (actor.update(deltaFrame, 0))
        {
        break;
        }
      }
    }
  
  /**
   * Steps every pooled missile whose state[3] is not -1.
   */
  public final void updateUnits()
    {
    for (int i = 0; i < inputState.units.size(); ++i)
      {
      if (((Missile) inputState.units.elementAt(i)).state[3] == -1)
        continue;
      ((Missile) inputState.units.elementAt(i)).update();
      }
    }
  
  /**
   * Advances one frame and returns true only when stopped; every other path returns false. The
   * mode byte from getStat(0) selects the work: menu screens, the intro, script steps or the
   * battle update.
   */
  final boolean tick(int elapsedFrames, int day)
    {
    if(stopped)
      return true;
    counters[0]++;
    // The mode is read once before the switch, so a mode set during this tick takes effect on the
    // next one.
    int a = getStat(0, 0, false);
    // A pause request is cleared here, with one game.flush call.
    if (paused)
      {
      paused = false;
      game.flush();
      }
    switch (a)
      {
      // The menu modes share one pattern. The screen is created on the first tick that finds
      // scenes empty, and BaseScreen.mode is set to the value paint uses for it (tick mode 6 to 0,
      // 7 to 1, 8 to 2, 9 to 4, 10 to 3, 11 to 6, 16 to 10, 13 to 7). Input is then forwarded on
      // every tick.
      case 6:
        if(scenes.size() == 0)
          {
          BaseScreen.mode = 0;
          UpgradeScreen upgrade = new UpgradeScreen(this);
          scenes.addElement(upgrade);
          }
        ((UpgradeScreen)scenes.elementAt(0)).handleInput(elapsedFrames, day);
        break;
        
      case 7:
        if(scenes.size() == 0)
          {
          BaseScreen.mode = 1;
          EquipPanel equip = new EquipPanel(this);
          scenes.addElement(equip);
          }
        ((EquipPanel)scenes.elementAt(0)).handleInput(elapsedFrames, day);
        break;
        
      case 9:
        if(scenes.size() == 0)
          {
          BaseScreen.mode = 4;
          MenuScreen menu = new MenuScreen(this);
          scenes.addElement(menu);
          }
        ((MenuScreen)scenes.elementAt(0)).handleInput(elapsedFrames, day);
        break;
        
      case 10:
        if(scenes.size() == 0)
          {
          BaseScreen.mode = 3;
          TaskScreen task = new TaskScreen(this);
          scenes.addElement(task);
          }
        ((TaskScreen)scenes.elementAt(0)).handleInput(elapsedFrames, day);
        break;
        
      case 11:
        if(scenes.size()==0)
          {
          BaseScreen.mode = 6;
          InventoryScene inventory = new InventoryScene(this);
          scenes.addElement(inventory);
          }
        ((InventoryScene)scenes.elementAt(0)).handleInput(elapsedFrames, day);
        break;
        
      case 8:
        if(scenes.size() == 0)
          {
          BaseScreen.mode = 2;
          SkillPanel skill = new SkillPanel(this);
          scenes.addElement(skill);
          }
        ((SkillPanel)scenes.elementAt(0)).handleInput(elapsedFrames, day);
        break;
      case 15:
        {
        // Each tick does one of three things: advance the page's frame, show the next caption line
        // through DialogView for pages other than 1 to 3 (paint draws those), or move to the next
        // page. The opening script 1 is queued once, on the first page.
        if (stageId == (byte) 136)
          {
          if (introIndex < game.frameSets[spriteIdLists[0][0]].length)
            {
            if (introIndex == 0 && !introDone)
              {
              ScriptRunner intro = new ScriptRunner(1, 12, getCellFlag(-1, 1, 0, false), null);
              effects.addElement(intro);
              game.nextScreen = 15;
              getStat(0, 17, true);
              introDone = true;
              }
            if (introFrame < game.frameSets[spriteIdLists[0][0]][introIndex].length - 1)
              {
              introFrame++;
              }
            else if (introIndex < textTables[0].length && introIndex != 1 && introIndex != 2 && introIndex != 3)
              {
              String[] lines;
              if ((lines = Painter.split(textTables[0][introIndex], '\n')).length > 1 && lines != null
                  && introLine < lines.length)
                {
                DialogView.getInstance(this).show(lines[introLine], null, 5);
                introLine++;
                }
              else
                {
                introLine = 0;
                introIndex++;
                introFrame = 0;
                }
              }
            else
              {
              introLine = 0;
              introIndex++;
              introFrame = 0;
              }
            }
          // Key code -7, or running out of pages, ends the intro. Progress is reset, closing
          // script 2 is queued, and mode 17 runs it before returning to mode 4. Otherwise the tick
          // sleeps 100 ms and requests a redraw.
          if (introIndex < game.frameSets[spriteIdLists[0][0]].length && game.getKey() != -7)
            {
            dirtyMask |= 1;
            Painter.sleep(100);
            break;
            }
          introIndex = 0;
          introFrame = 0;
          introLine = 0;
          introDone = false;
          ScriptRunner outro = new ScriptRunner(2, 12, getCellFlag(-1, 1, 0, false), null);
          effects.addElement(outro);
          game.nextScreen = 4;
          getStat(0, 17, true);
          return false;
          }
        // Other stages skip the intro and only queue script 1, reaching battle mode 4 through mode
        // 17.
        ScriptRunner start = new ScriptRunner(1, 12, getCellFlag(-1, 1, 0, false), null);
        effects.addElement(start);
        game.nextScreen = 4;
        getStat(0, 17, true);
        break;
        }
      case 17:
        {
        // With no script left on the stack, the mode switches to game.nextScreen. Otherwise the
        // top script's nextState selects what this tick waits for, and each wait ends by setting
        // nextState back to 0 and advancing pc.
        ScriptRunner s = null;
        if(effects.size()>0)
        s = (ScriptRunner) effects.elementAt(effects.size()-1);
        if (s == null)
          {
          getStat(0, game.nextScreen, true);
          break;
          }
        switch (s.nextState)
          {
          case 0:
            scriptRunner.runScript(s);
            break;
          // States 1 and 2 push a new ScriptRunner for the same script id, with 9 or 10 as its
          // second argument. Being on top, it runs before the original, which resumes at its next
          // instruction.
          case 1:
            ScriptRunner dup = new ScriptRunner(s.scriptId,9, s.mode, s.actor);
            effects.addElement(dup);
            s.nextState = 0;
            s.pc++;
            break;
          case 2:
            dup = new ScriptRunner(s.scriptId, 10, s.mode, s.actor);
            effects.addElement(dup);
            s.nextState = 0;
            s.pc++;
            break;
          case 4:
            {
              dirtyMask|=1; 
              // Waits for the HUD: when it is active, until its timer reaches 40 and it is not
              // busy; when it is inactive, until its timer is 0.
              if(hud.active)
                {
                if (hud.timer >= 40 && !hud.busy)
                  {
                  s.nextState = 0;
                  s.pc++;
                  }
                }
              else
                {
                if (hud.timer == 0)
                {
                  s.nextState = 0;
                  s.pc++;
                }
                }
            
              break;}
          case 5:
            {
              // Moves from (panX, panY) toward (targetX, targetY) with a step argument of 8 until
              // stepTowardTarget reports arrival.
              if(scriptRunner.stepTowardTarget(targetX, targetY, panX, panY, 8))
                {
                waiting = false;
                s.nextState = 0;
                s.pc++;
                }
              }
            
              break;
          case 6:
            {
              
            boolean hitPlayer = false;
            // The lines are split again on every tick, so the prefix stripping below never alters
            // textTables and is repeated until the line advances.
            String[] dialogs = Painter.split(textTables[s.scriptId][textIndex], '\n');
            int max = dialogs.length;
            switch(msgType)
              {
              case 1:
              case 2:
              case 6:
                {
                if(messageSkip && msgType == 1)
                  break;
                
              short[] icon = null;
              // A line that starts with neither '@' nor '^' shows nothing. After '@' come two
              // digits for portraitSide and one icon digit. An icon digit above 0 picks frame icon
              // - 1 of the first unit resource of kind 51, or of the first resource if none has
              // that kind. Example: "@011$1Name:Text" sets side 1, icon 1 and speaker 1, with the
              // title "Name" and the text "Text".
              char style = dialogs[msgLine].charAt(0);
              if (style != '@' && style != '^')
                break;
              // @后两位为版式，一位为头像序号；':'前为标题
              dialogs[msgLine] = dialogs[msgLine]
                    .substring(1);
              if(style == '@')
                {
                int id = Integer.parseInt(dialogs[msgLine]
                      .substring(0, 2));
                dialogs[msgLine] = dialogs[msgLine].substring(2);
                int icon2 = Integer.parseInt(dialogs[msgLine]
                      .substring(0, 1));
                DialogView.getInstance(this).portraitSide = (byte) id;
                dialogs[msgLine] = dialogs[msgLine].substring(1);

                if (icon2 > 0)
                  {
                  int t = 0;
                  for (int i = 0; i < spriteIdLists[1].length; ++i)
                    {
                    short e = spriteIdLists[1][i];
                    int fVal2 = game.typeInfo[e];
                    if (((fVal2 >> 4) & 0x3f) == 51)
                      {
                      t = i;
                      break;
                      }
                    }
                  icon = game.frameSets[spriteIdLists[1][t]][icon2 - 1];
                  }
                }

              if (dialogs[msgLine].charAt(0) == '$')
                {// $后为说话者编号，1为玩家
                dialogs[msgLine] = dialogs[msgLine]
                    .substring(1);
                String idText = dialogs[msgLine].substring(0, 2);
                byte id;
                try
                  {
                  id = (byte) Integer.parseInt(idText);
                  dialogs[msgLine] = dialogs[msgLine].substring(2);
                  }
                catch (Exception ex)
                  {
                  id = (byte) Integer.parseInt(dialogs[msgLine]
                            .substring(0, 1));
                  dialogs[msgLine] = dialogs[msgLine].substring(1);
                  }
                // Speaker 1 pans toward the player's position; any other non-zero id pans toward
                // each actor whose state[13] matches. hitPlayer records that a pan arrived.
                if(id != 1)
                  {
                  BattleUnit a2;
                  for (int i = 0; i < actors.size(); ++i)
                    {
                    a2 = (BattleUnit) actors.elementAt(i);
                    if(id != 0 && a2.state[13] == id
                        && scriptRunner.stepTowardTarget(targetX, targetY, a2.stats[0], a2.stats[1], 8))
                      {
                      hitPlayer = true;
                      }
                    }
                  }
                else if (scriptRunner.stepTowardTarget(targetX, targetY, player.stats[0]
                    , player.stats[1], 8))
                  {
                  hitPlayer = true;
                  }
                }

              for (int i = 0; i < dialogs[msgLine].length(); i++)
                {
                if (dialogs[msgLine].charAt(i) == ':')
                  {
                  DialogView.getInstance(this).speakerName = dialogs[msgLine]
                        .substring(0, i);
                  dialogs[msgLine] = dialogs[msgLine].substring(i + 1);
                  break;
                  }
                }
              // Type-1 lines appear only once the pan has reached the speaker; types 2 and 6 show
              // at once.
              canSkip = true;
              if (!hitPlayer && msgType == 1)
                {
                break;
                }
              DialogView.getInstance(this).show(dialogs[msgLine], icon, msgType);
              break;
                }
              case 3:
                DialogView.getInstance(this).show(dialogs[msgLine], null, 4);
                break;
              case 4:
                DialogView.getInstance(this).show(dialogs[msgLine], null, 7);
                break;

              default:
                break;
              }
            // The line advances on arrival, for any type other than 1, or while skipping. After
            // the last line the dialog is reset and the script continues.
            if(hitPlayer || msgType != 1 || messageSkip)
              msgLine++;
            if (msgLine >= max)
              {
              messageSkip = false;
              DialogView.getInstance(this).reset();
              s.nextState = 0;
              s.pc++;
              }
            break;}
            
          case 7:
            // Calls resetView once per tick until stepIndex reaches maxSteps.
            if(stepIndex < maxSteps)
              {
              stepIndex++;
              scriptRunner.resetView(true, true);
              }
            else
              {
              s.nextState=0;
              s.pc++;
              }
            break;
          case 8:
            {
            // Once the script runner is idle, every actor with frames, the player and the world
            // stop waiting, the player dismounts, and bit 1 re-sorts the draw list.
            if(scriptRunner.isIdle())
              {
              for (int i = 0; i < actors.size(); ++i)
                {
                BattleUnit a2 = (BattleUnit) actors.elementAt(i);
                if(a2.frames == null)
                  continue;
                a2.waiting = false;
                }
              player.waiting = false;
              player.mounted = false;
              dirtyMask |= 0x02;
              inBattle = false;
              waiting = false;
              s.nextState = 0;
              s.pc++;
              }
            break;}
          case 9:
            // Waits until waitForHero reports done, then ends the cutscene and clears focusActor's
            // finished flag.
            if (scriptRunner.waitForHero())
              {
              cutsceneActive = false;
              waiting = false;
              focusActor.finished = false;
              s.nextState = 0;
              s.pc++;
              }
            break;
          case 10:
            if(pendingQuest != -1)
              {
              counters[0]++;
              TaskScreen p2 = (TaskScreen)scenes.elementAt(0);
              p2.handleInput(elapsedFrames, day);
              Painter.sleep(100);
              }
            else
              s.nextState = 11;
            break;
          case 11:
            if(lastItem != -1)
              {
              counters[0]++;
              BaseScreen.mode = 4;
              MenuScreen p2 = (MenuScreen)scenes.elementAt(0);
              p2.handleInput(elapsedFrames, day);
              Painter.sleep(100);
              }
            else
              {
              // On return from the menu, an active quest refreshes its progress. Kind 1 reads the
              // stack count at target plus player.baseX; kind 3 reads the carried count of item
              // target, plus one if it is equipped; any other kind is set to 0. updateQuest then
              // checks for completion.
              if(questRows[questIndex][0] == 1)
                {
                if(questRows[questIndex][1] == 1)
                  {
                  questRows[questIndex][4] = getSkillLevel(questRows[questIndex][2] + player.baseX, false, false);
                  updateQuest(questIndex);
                  }
                else if(questRows[questIndex][1] == 3)
                  {
                  questRows[questIndex][4] = getSkillLevel(questRows[questIndex][2], true, true);
                  updateQuest(questIndex);
                  }
                else
                  {
                  questRows[questIndex][4] = 0;
                  }
                }
              game.nextScreen = 4;
              s.nextState = 0;
              s.pc++;
              }
            break;
          default:
            break;
          }

        break;}
      case 16:
        if(scenes.size() == 0)
          {
          BaseScreen.mode = 10;
          ShopScreen shop = new ShopScreen(this);
          scenes.addElement(shop);
          }
        ((ShopScreen)scenes.elementAt(0)).handleInput(elapsedFrames, day);
        break;
      case 13:
        if(scenes.size() == 0)
          {
          BaseScreen.mode = 7;
          ConfigScene config = new ConfigScene(this);
          scenes.addElement(config);
          }
        ((ConfigScene)scenes.elementAt(0)).handleInput(elapsedFrames);
        break;
      // Mode 2 runs script 0 and falls into mode 1, which runs script 1 and calls useItem(1) on
      // every actor with frames. Both fall into mode 3, which only switches to mode 15 so that the
      // intro or opening script follows.
      case 2:
        scriptRunner.startScript(0, true);
      case 1:
        scriptRunner.startScript(1, true);
        for (int i = 0; i < actors.size(); ++i)
          {
          if(((BattleUnit)actors.elementAt(i)).frames!=null)
          ((BattleUnit)actors.elementAt(i)).useItem(1);
          }
        
        dirtyMask |= 0x3;
      case 3:
        getStat(0, 15, true);
        break;
      case 5:
        return false;

      // Battle frame. First the player's per-frame timers count down and stop at 0, and the combo
      // count drops to 0 when comboTimer runs out.
      case 4:
        for(int i=0;i<4;++i)
          {
          if(player.cooldowns[i]>0)
            {
            player.cooldowns[i]--;
            if(player.cooldowns[i]<=0)
              {
              player.cooldowns[i] = 0;
              }
            }
          }
        
        if(player.lastSlot > 0)
          {
          player.lastSlot--;
          if(player.lastSlot<=0)
            {
            player.lastSlot = 0;
            }
          }
        
        if(player.comboTimer > 0)
          {
          player.comboTimer--;
          if(player.comboTimer<=0)
            {
            player.comboTimer = 0;
            player.comboCount=0;
            }
          }
        
        if(player.cooldown > 0)
          {
          player.cooldown--;
          if(player.cooldown<=0)
            {
            player.cooldown = 0;
            }
          }
        
        if(player.stance > 0)
          {
          player.stance--;
          if(player.stance<=0)
            {
            player.stance = 0;
            }
          }
        
        if(player.bonus1 > 0)
          {
          player.bonus1--;
          if(player.bonus1<=0)
            {
            player.bonus1 = 0;
            }
          }
        
        if(player.bonus2 > 0)
          {
          player.bonus2--;
          if(player.bonus2<=0)
            {
            player.bonus2 = 0;
            }
          }
        
        if(player.bonus3 > 0)
          {
          player.bonus3--;
          if(player.bonus3<=0)
            {
            player.bonus3 = 0;
            }
          }
        
        if(game.options[3] != 1)
          {
          }
        // 低于三成时自动使用补给
        if(player.vitals[0] <(player.vitals[1]*3/10))
          {
          // When vitals[0] falls below 30% of vitals[1], the first non-empty stack among 3, 2, 1
          // and 0 is consumed. For example, a maximum of 250 gives a threshold of 250 * 3 / 10 =
          // 75. A stack that empties is removed from quick slot 4.
          if(player.stacks[3][2]>0)
            {
            player.restoreSlot(3);
            inputState.adjustPopulation(3, 8, -1, false);
            player.stacks[3][2]-=1;
            if(player.stacks[3][2]<=0)
              {
              if(player.slotIds[4]==3)
                player.slotIds[4] = -1;
              }
            }
          else if(player.stacks[2][2]>0)
            {
            player.restoreSlot(2);
            inputState.adjustPopulation(2, 8, -1, false);
            player.stacks[2][2]-=1;
            if(player.stacks[2][2]<=0)
              {
              if(player.slotIds[4]==2)
                player.slotIds[4] = -1;
              }
            }
          else if(player.stacks[1][2]>0)
            {
            player.restoreSlot(1);
            inputState.adjustPopulation(1, 8, -1, false);
            player.stacks[1][2]-=1;
            if(player.stacks[1][2]<=0)
              {
              if(player.slotIds[4]==1)
                player.slotIds[4] = -1;
              }
            }
          else if(player.stacks[0][2]>0)
            {
            player.restoreSlot(0);
            inputState.adjustPopulation(0, 8, -1, false);
            player.stacks[0][2]-=1;
            if(player.stacks[0][2]<=0)
              {
              if(player.slotIds[4]==0)
                player.slotIds[4] = -1;
              }
            }
          }
        
        if(game.options[3] != 1)
          {
          }
        // The same rule applies to stats[4] against stats[6], using stacks 7, 6, 5 and 4 and quick
        // slot 5.
        if(player.stats[4]<(player.stats[6]*3/10))
          {
          if(player.stacks[7][2]>0)
            {
            player.restoreSlot(7);
            inputState.adjustPopulation(7, 8, -1, false);
            player.stacks[7][2]-=1;
            if(player.stacks[7][2]<=0)
              {
              if(player.slotIds[5]==7)
                player.slotIds[5] = -1;
              }
            }
          else if(player.stacks[6][2]>0)
            {
            player.restoreSlot(6);
            inputState.adjustPopulation(6, 8, -1, false);
            player.stacks[6][2]-=1;
            if(player.stacks[6][2]<=0)
              {
              if(player.slotIds[5]==6)
                player.slotIds[5] = -1;
              }
            }
          else if(player.stacks[5][2]>0)
            {
            player.restoreSlot(5);
            inputState.adjustPopulation(5, 8, -1, false);
            player.stacks[5][2]-=1;
            if(player.stacks[5][2]<=0)
              {
              if(player.slotIds[5]==5)
                player.slotIds[5] = -1;
              }
            }
          else if(player.stacks[4][2]>0)
            {
            player.restoreSlot(4);
            inputState.adjustPopulation(4, 8, -1, false);
            player.stacks[4][2]-=1;
            if(player.stacks[4][2]<=0)
              {
              if(player.slotIds[5]==4)
                player.slotIds[5] = -1;
              }
            }
          }
      
          {
          // When player.update returns true, the tick ends at once, before actors, missiles,
          // particles, the HUD and the re-sort are updated.
          if (!player.update(elapsedFrames, day))
            {
            pressActors(elapsedFrames, 0);
            updateUnits();
            
            if(particles != null)
              {
              int particleType = 0;
              if(stageId>=14 && stageId<=19)
                {
                particleType = 1;
                }
              for (int i = 0; i < particles.length; ++i)
                {
                particles[i].update(particleType);
                }
              }
            
            if (!inBattle)
                {
                hud.update(player);
                }

            break;
            }
          else
            return false;
          }
        
      default:
        break;
      }

      {
      // The list is rebuilt from scratch rather than reordered, so units whose visibility changed
      // enter or leave it here.
      if (dirtyMask != 0 && (dirtyMask & 0x2) != 0)
        {
        sortedActors.removeAllElements();
        addSortedActor(player);
        for (int i = 0; i < actors.size(); ++i)
          {
          addSortedActor((BattleUnit) actors.elementAt(i));
          }
        
        return false;
        }
      }

    return false;
    }
  
  /**
   * True in every mode except battle mode 4.
   */
  protected final boolean canContinue()
    {
    if (getStat(0, 0, false) != 4)
      {
      return true;
      }

    return false;
    }

  /**
   * Starts a new game. It clears the stage flags and counters, sets mode 15, creates the script
   * runner, unit manager and player, reloads quest definitions, zeroes tallies and cooldowns,
   * gives the starting stacks and saves. Clearing stopped lets tick run again.
   */
  final boolean resetStage()
    {
    for(int i=0; i<stateFlags.length; ++i)
      {
      stateFlags[i] = null;
      }
    for(int i=0; i<counters.length; ++i)
      {
      counters[i] = 0;
      }
    stopped = false;
    getStat(0, 15, true);
    initScene();
    player = new BattleHud(this);
    // initScene comes first because it creates the scriptRunner used here, and the player is
    // created just before this script starts.
    scriptRunner.startScript(0, false);
    player.reset();
    BaseScreen.tab = 0;
    // For each quest s, every entries row c from 0 to entries.size() / 2 - 2 whose column 0 equals
    // s supplies the kind, target and required amount; for example, 10 entries give rows 0 to 3. A
    // quest with no matching row only has its status set to 0.
    for(int s = 0; s<questRows.length; ++s)
      {
      questRows[s][0]=0;
      for(int c = 0; c<=game.entries.size()/2-2; ++c)
        {
        if(Painter.loadString(game.entries, c, 0, 0, null, false) == s)
          {
          questRows[s][0]=0;
          questRows[s][1] = (byte) Painter.loadString(game.entries, c, 1, 0, null, false);
          questRows[s][2] = (byte) Painter.loadString(game.entries, c, 2, 0, null, false);
          questRows[s][3] = (byte) Painter.loadString(game.entries, c, 3, 0, null, false);
          questRows[s][4] = 0;
          }
        }
      }
    game.clearTile(9);
    game.clearTile(10);
    game.clearTile(11);
    for(int a=0; a<game.stats.length; ++a)
      {
      game.stats[a] = 0;
      }
    killCount = 0;
    bossKills = 0;
    goldEarned = 0;
    itemsUsed = 0;
    viewY = 0;
    int i = 0, j = 0;
    for(i=0; i<8; ++i)
      {
      cooldowns[i] = 0;
      for(j=0; j<2; ++j)
        {
        cooldownTable[i][j] = 0;
        }
      }
    player.threshold = 10;
    player.addStack(96, 6, 10, false);
    player.addStack(100, 6, 3, false);
      
    game.setSlot(9, 9);      
    game.setSlot(30, 30);      
    game.setSlot(44, 44);
    game.setSlot(58, 58);
    game.save(true);
    return true;
    }
  
  /**
   * Creates fresh ScriptRunner and UnitManager objects bound to this world, hands the world to
   * Painter.setup, and rewinds the intro.
   */
  final void initScene()
    {
    scriptRunner = new ScriptRunner(this);
    inputState = new UnitManager(this);

    Painter.setup(game, this);
    
    introIndex = 0;
    introLine = 0;
    introFrame = 0;
    }

  /**
   * Asks for confirmation; a refusal returns false with nothing changed. Otherwise the stage is
   * unloaded, the HUD and player are dropped, resources are released and a collection is
   * requested, so a new player must be set before enterStage runs again.
   */
  final boolean leaveStage()
    {
    if (!DialogView.getInstance(this).showConfirm(game.getMessage(6, -1), 0))
      {
      return false;
      }
    game.unload(this);
    if (hud != null)
      hud = null;
    DialogView.getInstance(this).reset();
    player = null;

    game.release();
    System.gc();
    return true;
    }
  
  /**
   * Returns the absolute value of the next random int, reduced modulo n when n is positive;
   * randomInt(100) serves as a percentage roll.
   */
  protected final int randomInt(int n)
    {
    int r = Math.abs(rng.nextInt());
    if(n>0)
      {
      r %= n;
      }
    return r;
    }
  
  /**
   * Draws nothing while paused. Stage 136 draws only the intro. Other stages draw the battle
   * layers when dirtyMask bit 0 or 1 is set, then the open menu screen when BaseScreen.mode is not
   * -1.
   */
  final void paint(Graphics g)
    {
    if(paused)
      return;
    if(stageId == (byte) 136)
      {
      if(introIndex < game.frameSets[spriteIdLists[0][0]].length)
        {
        g.setColor(0x000000);
        g.fillRect(0, 0, Painter.screenWidth, Painter.screenHeight);
        if (introIndex >= 0)
          {
          game.drawFrame(g, game.frameSets[spriteIdLists[0][0]][introIndex],
              Painter.screenWidth / 2, Painter.screenHeight / 2, introFrame, -1, null);
          g.setColor(0x000000);
          // From page 5 on, 75-pixel bars cover the top and bottom of the screen.
          if (introIndex >= 5)
            {
            g.fillRect(0, 0, Painter.screenWidth, 75);
            g.fillRect(0, Painter.screenHeight - 75, Painter.screenWidth, 75);
            }
          if(introIndex < textTables[0].length)
            {
            if(introIndex==1 || introIndex==2 || introIndex==3)
              {
              String[] dialogs = Painter.split(textTables[0][introIndex], '\n');

              g.setColor(0x00ffffff);
              if (dialogs.length > 1 && dialogs != null && introLine < dialogs.length && introFrame / 33 == introLine)
                {
                String[] lines = game.wrapText(dialogs[introLine], Painter.screenWidth
                    - 16, true, 0, true);
                for (int i2 = 0; i2 < lines.length; i2++)
                  {
                  if (introFrame % 33 < 25)
                    {
                    g.drawString(
                        lines[i2],
                        Painter.screenWidth / 2
                            - game.font.stringWidth(lines[i2]) / 2,
                        Painter.screenHeight - (Painter.screenHeight - 180) / 4
                            - lines.length * 10 + i2 * 20, 0);
                    }
                  }
                if (introFrame % 33 == 32)
                  {
                  introLine++;
                  }
                if (introLine >= dialogs.length)
                  {
                  introLine = 0;
                  }
                }
              }
            }
          BaseScreen.drawSoftKeys(g, "", "跳过", 5, Painter.screenHeight, 0x00ffffff);
          return;
          }
        
        // After the last page the screen is filled white.
        g.setColor(0x00ffffff);
        g.fillRect(0, 0, Painter.screenWidth, Painter.screenHeight);
        }
      return;
      }
    if((dirtyMask & 3) != 0 && !drawSkip)
      {
      if(hud != null)
        {
      hud.drawBack(g);
      if (!hud.drawDialog(g) && !hud.drawPanel(g))
        hud.drawMain(g);
        
      byte id;
      short[] e;
      for (int i2 = 0; i2 < inputState.spawnPoints.size(); ++i2)
        {
        e = (short[]) inputState.spawnPoints.elementAt(i2);
        // Pickup sprite selection: type 4 uses frame 20, type 5 uses the monster table's column 2
        // less one, and any other type uses the item table's column 1 less one. Each is drawn at
        // its stored point plus the camera offset, moved 8 pixels up and left.
        if (e[3] == 4)
          {
          id = 20;
          }
        else if(e[3] == 5)
          {
          id = (byte) (Painter.loadString(game.monsterTable, e[0], 2, 0, null, false) - 1);
          }
        else
          {
          id = (byte) (Painter.loadString(game.itemTable, e[0], 1, 0, null, false) - 1);
          }
        game.drawFrame(g, game.sprites, e[1]
                + viewRect[6] - 8, e[2]
                + viewRect[7] - 8, 9, id, screenBounds);
        }

      hud.drawFront(g);

      if (hud.flash>0) {
        hud.flash--;
                }
      if (hud.shakeTime > 0)
        {
        g.translate(-hud.shakeX, -hud.shakeY);
        }

      if(particles != null && !hud.hidden)
        {
        int particleType = 0;
        if(stageId>=14 && stageId<=19)
          {
          particleType = 1;
          }
        for (int i = 0; i < particles.length; ++i)
          {
          particles[i].draw(g, particleType);
          }
        }
      
      player.drawHud(g);
      if(player.lastSlot>0)
        {
        game.drawFrame(g, game.sprites,
            Painter.screenWidth / 2, Painter.screenHeight / 2, 19, -1, null);
        }
      hud.drawOverlay(g);
      }
    }
    
    // Menu screens paint over the battle layers and return, so dirtyMask stays set while a menu is
    // open; ShopScreen breaks out to the same return.
    if(BaseScreen.mode != -1)
      {
      if(scenes != null && scenes.size()!=0)
        {
      drawSkip = false;

      switch(BaseScreen.mode)
        {
        case 0:
          UpgradeScreen pf = (UpgradeScreen)scenes.elementAt(0);
          pf.paint(g);
          return;
        case 1:
          EquipPanel pe = (EquipPanel)scenes.elementAt(0);
          pe.paint(g);
          return;
        case 2:
          SkillPanel pm = (SkillPanel)scenes.elementAt(0);
          pm.paint(g);
          return;
        case 3:
          TaskScreen p3 = (TaskScreen)scenes.elementAt(0);
          p3.paint(g);
          return;
        case 4:
          MenuScreen p2 = (MenuScreen)scenes.elementAt(0);
          p2.paint(g);
          return;
        case 6:
          InventoryScene inventory = (InventoryScene)scenes.elementAt(0);
          inventory.paint(g);
          return;
        case 7:
          ConfigScene p4 = (ConfigScene)scenes.elementAt(0);
          p4.paint(g);
          return;
        case 10:
          ShopScreen p = (ShopScreen)scenes.elementAt(0);
          p.paint(g);
          break;
        default:
          break;
        }
        }
      return;
      }
    // Cleared only after a full battle paint with no menu open.
    dirtyMask = 0;
    }
  
  /**
   * Reads flag idx of a stage's array, or writes value there when set is true; a negative stage
   * means the current one. Returns 7 when the stage has no array yet or idx is out of range, 0
   * after a write, and otherwise the stored value. The stage must lie within stateFlags.
   */
  final byte getCellFlag(int stage, int idx, int value, boolean set)
    {
    
    if(stage<0)
      stage = getStat(2, 0, false);
    
    byte[] flag;

    flag = stateFlags[stage];
    
    if(flag == null)
      {
      return 7;
      }
    
    if(idx < 0 || idx >= flag.length)
      return 7;
    
    if (flag == null)
      return 0;
    
      {
      if (set)
        {
        flag[idx] = (byte) value;
        
        return 0;
        }
      else
        {
        return flag[idx];
        }
      }
    }

  /**
   * For idx 0 to 3, keeps byte fields in counters[1]: idx 2 with val 5 clears bits 16 to 23 and
   * sets them to 5. val must fit in its field, because it is not masked and would spill into the
   * next field. Higher idx values use 16-bit fields of counters[2].
   */
  final int getStat (int idx, int val, boolean set) // idx=状态序号
    {
    int s = 0;
    if(set)
      {
      if(idx<4)
        {
        int ev = idx<<3;
        counters[1]&=~(255<<ev);
        counters[1]|=(val<<ev);
        }
      else
        {
        int ev = idx << 4;
        counters[2]&=~(65535<<ev);
        counters[2]|=(val<<ev);
        }
      }
    else
      {
      if(idx<4)
        {
        // Reads back the same byte: the mode is byte 0 and the stage is byte 2.
        s = (counters[1]>>(idx << 3))&255;
        }
      else
        {
        s = (counters[2]>>(idx << 4))&65535;
        }
      }
    return s;
    }
  
  /**
   * With item false, returns the count in player.stacks[id]. With item true, returns the count of
   * the first carried item whose id matches (0 if none), plus one when checkEquip is set and any
   * equipment slot in player.state 14 to 19 holds id + 1.
   */
  final byte getSkillLevel(int id, boolean item, boolean checkEquip)
    {
    byte l = 0;
    if (item)
      {
      for(int i=0; i<player.items.size(); ++i)
        {
        byte[] e = (byte[])player.items.elementAt(i);
        if (id == e[0])
          {
          l = e[2];
          break;
          }
        }
      
      if(checkEquip)
        {
        for(int i=0; i<6; ++i)
          {
          if (id == player.state[i + 14]-1)
            {
            l++;
            return l;
            }
          }
        }
      return l;
      }
    
    l = player.stacks[id][2];
    return l;
    }

  /**
   * Item ids are 1-based: id 5 reads column 6 of row 4 in the item table, and ids of 0 or less
   * give -1.
   */
  final byte getItemType(short id)
    {
    if(id<=0)return -1;
    byte type;
    type = (byte) Painter.loadString(game.itemTable, id - 1, 6, 0, null, false);
    return type;  
    }

  /**
   * Marks an active quest complete once its progress reaches the required amount, and starts a
   * cooldown of 9 if none is running.
   */
  final void updateQuest(int id)
    {
    
    if(questRows[id][0] == 1 && questRows[id][4] >= questRows[id][3])
      {
      questRows[id][0] = 2;
      if(cooldown == 0)
        cooldown =9;
      }
    }
}
