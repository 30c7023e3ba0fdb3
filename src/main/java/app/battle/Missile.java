/*
 * Drives one projectile or area effect from spawn to expiry. init places it beside its owner and
 * rolls its damage. update runs each tick: it advances the animation, then either flies the
 * missile step by step or, when its range is zero, tests a per-frame hit box against every unit.
 * draw renders the current frame. state[3] holds the playing animation and -1 marks the object
 * free, so one Missile is reused by calling init again. Hits pass through hitTarget, which filters
 * targets and decides whether the missile is used up, then through applyDamage, which computes the
 * number and updates the victim, the combo and the boss bar.
 */
package app.battle;

import javax.microedition.lcdui.Graphics;

public final class Missile {
  private GameWorld world;
  /**
   * Indexes used here: 0-1 tile, 2 speed, 3 animation (-1 inactive), 4 type, 5 frame, 8 direction,
   * 12 team flag, 13 hit id, 14 hit checks on.
   */
  protected byte[] state;
  protected short[] motion;
  /**
   * Multiplier on the animation period, read from the current frame by loadFrameData segment 0 and
   * reset to 1 before every decode.
   */
  private byte frameDelay;
  private short[][] frames;
  /**
   * Low 4 bits give the animation period in ticks; bits 10-15 give the distance added per flight
   * step.
   */
  private int animFlags;
  /**
   * Zeroed by every loadFrameData call, so it holds offsets only right after a segment 1 load.
   */
  private byte[] hitBox;
  protected byte[] spawnBox;
  private byte frameTick;
  private BattleUnit owner;

  public Missile(GameWorld world) {
    this.world = world; // store GameWorld reference
    this.state = new byte[15]; // missile state array (15 bytes)
    this.state[3] = -1; // mark missile as inactive
    this.frameDelay = 1; // frame advance delay = 1
    this.hitBox = new byte[4]; // collision bounding box [2 corners x,y]
    this.spawnBox = new byte[4]; // spawn effect area bounding box
    this.motion = new short[5]; // x, y, range, travelled, damage
  }

  /**
   * Types 14, 21, 25 and 26 read the owner's stats below, so they need a non-null owner.
   */
  final void init(int x, int y, short[][] frames, int animFlags, int type, int dir, int skill, BattleUnit owner, int hitId) {
    this.animFlags = animFlags; // store frame rate encoded param
    this.frames = frames; // store animation frames array
    this.owner = owner; // store owner BattleUnit reference
    this.motion[3] = 0;
    this.motion[0] = (short) x; // X position in screen coordinates
    this.motion[1] = (short) y; // Y position in screen coordinates
    if (this.owner != null) this.state[10] = this.owner.skills[skill][1]; // skill level taken from owner
    this.state[2] = (byte) (this.animFlags >> 10 & 63); // speed encoded in bits 10-15
    this.state[8] = (byte) dir;
    this.state[3] = (byte) dir;
    if (skill == 80) this.state[4] = 80; // skill 80 overrides the type parameter
    else this.state[4] = (byte) type; // missile type code
    this.state[5] = 0; // current frame = 0 (start of sequence)
    this.state[6] = 0;
    this.state[9] = 1;
    this.state[7] = 0;
    this.state[11] = 0;
    this.state[12] = 0;
    this.frameTick = 0;
    this.frameDelay = 1;
    this.spawnBox[0] = 0; // clear spawn effect bbox
    this.spawnBox[1] = 0;
    this.spawnBox[2] = 0;
    this.spawnBox[3] = 0;
    // A unit whose state[41] already equals this id is skipped by the stationary hit test, so each
    // unit is hit once per effect.
    this.state[13] = (byte) hitId;
    this.state[14] = 1; // hit checks enabled
    this.motion[4] = 0; // damage = 0
    this.loadFrameData(0, 0, 2); // load spawn effect frame data (segment 2)
    if (this.owner != null && this.owner.state[13] == 1) this.state[12] = 1; // team flag taken from owner
    Painter.loadString(this.world.game.abilityTable, skill, 2, 0, null, false);
    switch (this.state[4]) {
      case 14:
        // Case 14 first rewrites the owner's damage bounds, stats[10] as low and stats[11] as
        // high, then rolls between them like the other cases, e.g. low 10 and high 14 give 10 plus
        // randomInt(5).
        this.owner.stats[10] = (short) (this.owner.stats[21] * 9 / 10 + (this.owner.stats[7] << 1));
        this.owner.stats[11] = (short) (this.owner.stats[21] + this.owner.stats[21] * this.owner.stats[8] / 14 / this.owner.state[5] + (this.owner.stats[7] << 1));
        this.motion[4] = (short) (this.owner.stats[10] + this.world.randomInt(this.owner.stats[11] - this.owner.stats[10] + 1));
        this.motion[2] = 72;
        this.state[7] = 0;
        // Odd directions lift the start by a third of the owner's height. The start then moves
        // half the owner's width and height along the direction vector, so the shot begins at the
        // owner's edge. Direction 0 gets no vertical shift.
        if (this.state[8] % 2 != 0) this.motion[1] -= this.owner.height / 3;
        this.motion[0] += GameWorld.DIRECTIONS[this.state[8]][0] * this.owner.width / 2;
        if (this.state[8] != 0) {
          this.motion[1] += GameWorld.DIRECTIONS[this.state[8]][1] * this.owner.height / 2;
        }
        // Flying types play animation 0 whatever the direction.
        this.state[3] = 0;
        this.state[11] = 1;
        break;
      case 21:
        // Zero range makes update treat this as a stationary effect that lasts one animation
        // cycle.
        this.motion[2] = 0;
        this.state[7] = 0;
        this.state[3] = 0;
        this.state[11] = 0;
        this.motion[4] = (short) (this.owner.stats[10] + this.world.randomInt(this.owner.stats[11] - this.owner.stats[10] + 1));
        break;
      default:
        break;
      case 25:
        this.motion[4] = (short) (this.owner.stats[10] + this.world.randomInt(this.owner.stats[11] - this.owner.stats[10] + 1));
        this.motion[2] = 0;
        this.state[7] = 0;
        this.state[3] = 0;
        this.state[11] = 0;
        break;
      case 26:
        this.motion[4] = (short) (this.owner.stats[10] + this.world.randomInt(this.owner.stats[11] - this.owner.stats[10] + 1));
        this.motion[2] = 72;
        this.state[7] = 0;
        if (this.state[8] % 2 != 0) this.motion[1] -= this.owner.height / 3;
        this.motion[0] += GameWorld.DIRECTIONS[this.state[8]][0] * this.owner.width / 2;
        if (this.state[8] != 0) {
          this.motion[1] += GameWorld.DIRECTIONS[this.state[8]][1] * this.owner.height / 2;
        }
        this.state[3] = 0;
        this.state[11] = 1;
        break;
      case 80:
        this.motion[2] = 0;
        this.state[7] = 0;
        // Type 80 keeps range 0 but never tests hits, so it just plays out once.
        this.state[14] = 0;
    }
    short[] tile = this.world.screenToIso(this.motion[0], this.motion[1], null, true);
    this.state[0] = (byte) tile[0];
    this.state[1] = (byte) tile[1];
  }

  final void update() {
    boolean animDone = false;
    // A freed missile drops its owner reference and requests a redraw.
    if (this.state[3] == -1) {
      this.owner = null;
      this.world.dirtyMask |= 2;
      return;
    }
    if (this.state[3] >= 0 && this.frames != null) {
      this.frameTick++;
      // Wrapping at 126 keeps the byte counter from overflowing.
      this.frameTick = (byte) (this.frameTick % 126);
      int speed;
      // A period below 2 advances every tick; otherwise, e.g. period 3 with frameDelay 2, a frame
      // advances every 6 ticks.
      if ((speed = this.animFlags & 15) < 2 || this.frameTick % (speed * this.frameDelay) == 0) {
        this.frameTick = 0;
        int frameCount = this.frames[this.state[3]].length;
        if (this.state[5] + 1 < frameCount) this.state[5]++;
        else {
          this.state[5] = 0;
          animDone = true;
        }
        // Decoding the new frame also refreshes frameDelay, which sets the period for the
        // following frame.
        this.loadFrameData(this.state[3], this.state[5], 0);
        this.world.dirtyMask |= 1;
      }
    }
    if (this.state[3] == this.frames.length - 1 && this.state[7] == 1) {
      if (animDone) {
        this.world.dirtyMask |= 2;
        this.state[3] = -1;
        return;
      }
    } else if (this.motion[2] == 0) {
      if (animDone) {
        // fire the owner's remaining follow-up shots
        if (this.owner != null && this.owner.state[42] > 0) {
          // Each finished effect spends one of the owner's queued follow-ups and places the next
          // shot from the owner's position and direction.
          this.owner.state[42]--;
          this.world.inputState.placeUnit(this.owner.stats[0], this.owner.stats[1], this.owner.state[9], this.owner.skills[this.owner.state[44]][3], 1, this.owner);
        }
        // Clearing marked lets units hit by type 27 be hit again by later missiles.
        for (int i = 0; i < this.world.sortedActors.size(); i++) {
          BattleUnit actor;
          (actor = (BattleUnit) this.world.sortedActors.elementAt(i)).marked = false;
        }
        this.world.dirtyMask |= 2;
        this.state[3] = -1;
        return;
      }
      if (this.state[4] == 13 && this.state[5] == 7) {
        this.world.hud.hintShown = 1; // show hint banner
        this.world.hud.hintId = 4;
      } else if (this.state[4] == 11 && this.state[5] == 1) {
        this.world.hud.hintShown = 1;
        this.world.hud.hintId = 6;
      }
      // Bit 1 of the loadFrameData result is set only when segment 1 found a hit box for this
      // frame.
      if (this.state[4] != 80 && this.state[14] == 1 && (this.loadFrameData(this.state[3], this.state[5], 1) >> 1 & 1) == 1) {
        // The hit box offsets are relative to the missile, so they are shifted to its current
        // position.
        short[] box = {(short) (this.hitBox[0] + this.motion[0]), (short) (this.hitBox[1] + this.motion[1]),
            (short) (this.hitBox[2] + this.motion[0]), (short) (this.hitBox[3] + this.motion[1])};
        for (int i = 0; i < this.world.sortedActors.size(); i++) {
          BattleUnit actor;
          // Only visible, enabled units on the other team that this hit id has not yet touched are
          // tested.
          if ((actor = (BattleUnit) this.world.sortedActors.elementAt(i)).visible && !actor.isDisabled(true) && (actor.state[13] == 1 ? 1 : 0) != this.state[12] && actor.state[41] != this.state[13] && actor.inRange(box) && actor.frames != null) {
            this.hitTarget(actor, this.owner);
            // Written after hitTarget, this replaces the team value that applyDamage stored, which
            // keeps the once-per-unit rule.
            actor.state[41] = this.state[13];
          }
        }
        return;
      }
    } else {
      // Travelled distance is compared with range to end the flight; each step below raises it
      // by the speed, so a moving missile expires once it has flown its range.
      if (this.motion[3] >= this.motion[2]) {
        this.state[3] = -1;
        return;
      }
      short[] next;
      // Moves by the speed along the direction, giving the next screen point before it is
      // committed.
      short nextX = (next = this.world.tileToScreen(this.motion[0], this.motion[1], this.state[2], this.state[8]))[0]; // new screen X after movement
      short nextY = next[1]; // new screen Y after movement
      BattleUnit target;
      if ((target = this.world.findTargetActor(nextX, nextY, this.owner, true, this, 3)) != null && target.isDisabled(true))
        target = null;
      // Running into its own owner ends the missile without damage.
      if (target != null && target != this.owner) this.hitTarget(target, this.owner);
      else if (target != null) this.state[3] = -1;
      // A missile that a target did not use up (an invincible player, a unit that takes no hits,
      // or a type that hits several) flies on, as through empty space.
      if (this.state[3] >= 0) {
        this.motion[0] = nextX; // commit new screen X position
        this.motion[1] = nextY;
        // Example: range 72 and speed 8 expire the missile after 9 steps.
        this.motion[3] += this.state[2];
        short[] tile;
        short tileX = (tile = this.world.screenToIso(this.motion[0], this.motion[1], null, true))[0]; // world tile X after screen update
        short tileY = tile[1]; // world tile Y after screen update
        this.state[0] = (byte) tileX;
        this.state[1] = (byte) tileY;
        this.world.dirtyMask |= 2;
      }
    }
  }

  /**
   * Decides whether a unit can be hit, calls applyDamage, and for single-hit types frees the
   * missile.
   */
  private void hitTarget(BattleUnit target, BattleUnit attacker) {
    if (target == null) return;
    if (this.world.player.invincibleTime > 0 && target == this.world.player) return;
    // Units in any of these states take no missile damage.
    if (target.state[10] == 11 || target.state[10] == 12 || target.state[10] == 46 || target.state[10] == 47 || target.state[10] == 48 || target.state[10] == 51 || target.state[10] == 52 || target.state[10] == 53 || target.state[10] == 56 || target.state[10] == 57 || target.state[10] == 58 || target.state[10] == 59 || target.state[10] == 27 || target.state[10] == 31 || target.state[10] == 33 || target.state[10] == 28 || target.state[10] == 29 || target.state[10] == 30 || target.state[10] == 32 || target.state[10] == 36 || target.state[10] == 37) return;
    if (target.marked) return;
    byte[] direction;
    // direction[4] is the hit direction worked out from the owner's position and is passed on for
    // the victim's reaction.
    target.fillDirection(direction = new byte[5], this.owner.stats[0], this.owner.stats[1]);
    switch (this.state[4]) {
      case 14:
      case 26:
        this.applyDamage(target, direction[4], (short) 0, attacker);
        break;
      case 80:
        break;
      case 21:
      // These types return without clearing state[3], so one shot can damage several units.
      case 23:
      case 25:
        this.applyDamage(target, direction[4], (short) 0, attacker);
        return;
      case 27:
        // Marking stops this unit from being hit again until a stationary effect clears all marks.
        target.marked = true;
        this.applyDamage(target, direction[4], (short) 1, attacker);
        break;
      // Other types neither damage nor end the missile.
      default:
        return;
    }
    this.state[3] = -1;
  }

  final void draw(Graphics g, short[] s) {
    if (this.state[3] < 0) return;
    // Missile coordinates are world-relative; viewRect[6] and [7] shift them to the screen.
    int screenX = this.motion[0] + this.world.viewRect[6];
    int screenY = this.motion[1] + this.world.viewRect[7];
    // The frame index is clamped, since state[5] may come from a longer sequence.
    this.world.game.drawSprite(g, this.frames[this.state[3]], screenX, screenY, Math.min(this.state[5], this.frames[this.state[3]].length - 1), -1, s);
  }

  /**
   * Decodes one frame entry. Segment 0 loads the delay, 1 the hit box, 2 the spawn box. The result
   * is 1, 2 or 4 on success and 0 when nothing was found.
   */
  private int loadFrameData(int anim, int frame, int segment) {
    byte[] offset = this.hitBox;
    byte[] off2 = this.hitBox;
    byte[] off3 = this.hitBox;
    // The hit box is cleared and the delay reset before decoding, so a failed or other-segment
    // load leaves no stale values.
    this.hitBox[3] = 0;
    off3[2] = 0;
    off2[1] = 0;
    offset[0] = 0;
    this.frameDelay = 1;
    int frameInfo;
    if ((frameInfo = this.world.game.decodeEntry(this.frames[anim][frame])) == -1) return 0;
    int result = 0;
    switch (segment) {
      case 0:
        this.frameDelay = (byte) (frameInfo >> 26 & 15);
        result = 1;
        break;
      case 1:
        int packed;
        // Bits 13-25 index the hit box word; a zero word means the frame has no hit box.
        if ((packed = this.world.game.fetchWord(frameInfo >> 13 & 8191)) != 0) {
          // Each packed byte is read unsigned minus 128, e.g. 0x90 gives 16 and 0x10 gives -112.
          this.hitBox[0] = (byte) ((byte) (packed >>> 24) - 128);
          this.hitBox[1] = (byte) ((byte) (packed >> 16) - 128);
          this.hitBox[2] = (byte) ((byte) (packed >> 8) - 128);
          this.hitBox[3] = (byte) ((byte) packed - 128);
          result = 2;
        }
        break;
      case 2:
        // Bits 0-12 index the spawn box word; spawnBox is not cleared on a miss.
        if ((packed = this.world.game.fetchWord(frameInfo & 8191)) != 0) {
          this.spawnBox[0] = (byte) ((byte) (packed >>> 24) - 128);
          this.spawnBox[1] = (byte) ((byte) (packed >> 16) - 128);
          this.spawnBox[2] = (byte) ((byte) (packed >> 8) - 128);
          this.spawnBox[3] = (byte) ((byte) packed - 128);
          result = 4;
        }
    }
    return result;
  }

  /**
   * Computes the damage from motion[4] by attacker side, applies crit, records a label, and
   * updates the victim's reaction, its vitals and the boss bar.
   */
  private void applyDamage(BattleUnit target, byte direction, short mode, BattleUnit attacker) {
    target.state[41] = this.owner.state[13];
    BattleUnit shooter = attacker;
    BattleUnit victim = target;
    short multiplier = 10;
    int roll = this.world.nextInt(100);
    int gearBonus = 0;
    // The player's gear adds crit chance when its value is a positive multiple of 3, e.g. 6 gives
    // 10.
    if (victim != this.world.player && this.world.player.equipment[0][4] % 3 == 0 && this.world.player.equipment[0][4] > 0) {
      gearBonus = (this.world.player.equipment[0][4] / 3) * 5;
    }
    // critical hit roll
    if (roll < shooter.critChance + shooter.stats[8] / 28 + shooter.stats[24] / 14 + shooter.modifiers[0] + gearBonus + shooter.skills[16][1] + (shooter.bonus2 > 0 ? shooter.skills[18][1] * 5 : 0)) {
      // A crit doubles the base scale of 10 and adds the level of skill 17, e.g. level 5 gives 25.
      multiplier = (short) (20 + shooter.skills[17][1]);
    }
    victim.modifiers[11] = 0;
    short damageScale = multiplier;
    if (attacker != this.world.player) {
      // Enemy shots lose the target's three defence stats, raised 5% per level of the player's
      // skill 24.
      target.vitals[2] = this.motion[4] - (target.stats[12] + target.stats[8] + target.stats[9]) * (100 + this.world.player.skills[24][1] * 5) / 100;
      if (target.vitals[2] < 0) target.vitals[2] = 0; // as BattleUnit.applyHit: a hit never heals
      if (this.world.player.bonus3 > 0)
        target.vitals[2] -= target.vitals[2] * this.world.player.skills[27][1] * 5 / 100;
    } else {
      if (mode != 1) {
        // Example: damage 100, stats[12] 20 and no reductions give 80; skill 9 at level 2 keeps it
        // at 80 and skill 15 at level 0 keeps 80.
        target.vitals[2] = this.motion[4] - target.stats[12] * (100 - this.world.player.modifiers[4] - 5 * this.world.player.skills[7][1]) / 100;
        target.vitals[2] = target.vitals[2] * (80 + this.world.player.skills[9][1] * 10) / 100 * (100 + this.world.player.skills[15][1]) / 100;
        // Negative damage is clamped to zero here as in the branch above, so a hit never heals.
        if (target.vitals[2] < 0) target.vitals[2] = 0;
      } else target.vitals[2] = this.motion[4];
      if (this.world.player.bonus1 > 0)
        target.vitals[2] += target.vitals[2] * this.world.player.skills[8][1] * 5 / 100;
      // A gear value of 1 more than a multiple of 3 adds 5% per tier, e.g. 4 is tier 1 and adds
      // 10%.
      if (this.world.player.equipment[0][4] % 3 == 1) {
        int tier = this.world.player.equipment[0][4] / 3;
        target.vitals[2] += target.vitals[2] * (tier + 1) * 5 / 100;
      }
    }
    // Scale 10 keeps the damage, so 50 with scale 25 becomes 125.
    target.vitals[2] = target.vitals[2] * damageScale / 10;
    int[] entry = new int[3];
    entry[0] = target.vitals[2];
    // The label stores the damage, the length of text element 1 of the crit or hit set, and the
    // scale.
    entry[1] = damageScale > 10 ? ((short[]) this.world.game.critTexts.elementAt(1)).length : ((short[]) this.world.game.hitTexts.elementAt(1)).length;
    entry[2] = damageScale;
    target.damageLabels.addElement(entry);
    if (target.state[10] == 11) {
      target.state[21] = target.state[31];
      target.state[22] = target.state[32];
    }
    if (target != this.world.player) {
      // Only hits on units other than the player build the combo and restart its 20-tick timer.
      this.world.player.comboCount++;
      this.world.player.comboTimer = 20;
    }
    // Units in these states are not knocked into the hit action.
    if (target.state[10] != 26 && target.state[10] != 20 && target.state[10] != 21 && target.state[10] != 22 && target.state[10] != 45 && target.state[10] != 23 && target.state[10] != 24 && target.state[10] != 25 && target.state[10] != 35) {
      target.setAction(direction, direction, 8);
      target.state[42] = 0;
    }
    if (target.state[39] == 1) target.state[39] = 2;
    target.vitals[0] -= target.vitals[2];
    // A lethal hit clamps vitals[0] at zero and forces the hit action even for the states excluded
    // above.
    if (target.vitals[0] <= 0) {
      target.vitals[0] = 0;
      target.state[42] = 0;
      target.setAction(direction, direction, 8);
    }
    // Crits set different state[43] and state[45] values than normal hits.
    if (damageScale > 10) {
      target.state[43] = 6;
      target.state[45] = 4;
    } else {
      target.state[43] = 5;
      target.state[45] = 0;
    }
    // state[13] above 1 marks a boss. The bar opens for the first boss hit while the world is not
    // busy; later hits on the same boss only refresh its value and timer.
    if (target.state[13] > 1) {
      if (!this.world.busy) {
        this.world.busy = true; // set dialog as busy/open
        this.world.player.bossBarTimer = 30;
        this.world.player.bossInfo[0] = target.vitals[1];
        this.world.player.bossInfo[1] = target.vitals[0];
        this.world.player.bossInfo[2] = target.state[5];
        this.world.player.bossInfo[3] = target.state[13];
        this.world.player.bossInfo[4] = target.state[24];
        String[] nameOut;
        (nameOut = new String[1])[0] = "";
        Painter.loadString(this.world.game.unitTable, target.templateId, 0, 0, nameOut, false);
        this.world.player.bossName = nameOut[0];
      } else if (target.state[13] == this.world.player.bossInfo[3]) {
        this.world.player.bossBarTimer = 30;
        this.world.player.bossInfo[1] = target.vitals[0];
        return;
      }
    }
  }
}
