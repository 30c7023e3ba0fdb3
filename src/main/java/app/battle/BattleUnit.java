/*
 * Models one combatant or map object in an isometric battle world. Its data lives in parallel
 * arrays: vitals, stats, and a byte state table whose slots hold cell, facing, action code,
 * animation and frame. It turns an action code into an animation, advances animation and
 * per-action behaviour once per tick, tests attack boxes against the world's other actors, draws
 * itself with status overlays, and saves or restores itself. A unit is built against a GameWorld,
 * sized with initArrays, put on the map with place, and filled from the unit table with
 * loadFromTemplate, which needs both frames and the full arrays. Each tick the world calls update,
 * which may call setAction, applyHit and the world's script runner. Drawing and visibility read
 * the same state slots.
 */
package app.battle;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class BattleUnit {
	/**
	 * Index 0 is the value that death checks against zero and 1 is its maximum; reset and
	 * loadFromTemplate copy 1 into 0. Index 2 holds the damage worked out by the most recent hit
	 * on this unit.
	 */
	protected int[] vitals;
	/**
	 * Slots 0 and 1 are the screen position and 2 counts ticks down to reset(). Slots 4 and 6 form
	 * a current/maximum pair, 10 and 11 bound the rolled damage, 12 is armor, 14 the reward for a
	 * kill and 21 the weapon value. Units without the full arrays get only three slots.
	 */
	protected short[] stats;
	/**
	 * Byte table of 49 slots for full units or 14 otherwise. Fixed slots: 0-1 current cell, 2-3
	 * home cell, 6 frame, 7 animation (-1 hides the unit), 8 script id, 9 facing, 10 action code,
	 * 11 direction, 12 combo step, 13 side marker (1 on the player's side, above 1 for bosses).
	 * Slots past 13 exist only on full units, hence the state.length > 14 tests.
	 */
	protected byte[] state;
	/**
	 * Set on the target by applyHit and consumed by update's action 8, which then clears it to
	 * zero.
	 */
	private byte knockbackType = 0;
	private byte knockbackDir = 0;
	/**
	 * Once set by skills 33 or 51, applyHit skips targets whose slot 41 already holds this unit's
	 * side marker, so a swing lands on each target once. setAction on a full unit clears it.
	 */
	private boolean singleHit = false;
	protected boolean spareFlag = false;
	/**
	 * Ticks since the last frame advance; reset to zero whenever the frame advances and wrapped at
	 * 126.
	 */
	private byte frameTick;
	protected GameWorld engine;
	private ScriptRunner scriptRunner;
	private UnitManager spawner;
	protected boolean visible;
	/**
	 * Frame ids per animation, indexed by state[7] then state[6]. Null marks a unit without
	 * graphics: it uses cell-sized bounds, stays hidden and is skipped by most action logic.
	 */
	protected short[][] frames;
	protected short[] overlayFrames;
	/**
	 * Bits 4 to 9 give the unit kind used throughout. Kind 1 takes the player's code paths, and
	 * kind 50 skips template loading and the timed overlays. The low four bits give ticks per
	 * frame, read only for kind 50.
	 */
	protected int typeCode;
	/**
	 * Thirty rows of six bytes indexed by skill id. Column 0 is the category and 1 the value from
	 * the template's skill list that damage and chance formulas scale by. Columns 3 and 5 come
	 * from the ability table, and 2 and 4 hold the ability value.
	 */
	protected byte[][] skills;
	/**
	 * Each row is a drop chance followed by item id and count pairs, so a row for two items has
	 * five bytes.
	 */
	protected byte[][] drops;
	protected short templateId;
	protected Vector commands;
	/**
	 * Each entry is an int array of damage, remaining display ticks and crit multiplier. update
	 * counts the ticks down, and draw picks the critical font when the multiplier exceeds 10.
	 */
	protected Vector damageLabels;
	/**
	 * Queued cells as byte arrays whose first two bytes are column and row. The walk case of
	 * update heads for the first one and removes it on arrival.
	 */
	protected Vector waypoints;
	/**
	 * Per-frame speed factor read from the current frame entry; ticks per frame are state[21]
	 * times this.
	 */
	private byte animSpeed;
	/**
	 * Attack box of the current frame relative to the unit position, as min x, min y, max x, max
	 * y. loadOffsets zeroes it on every call and fills it only in mode 1.
	 */
	private byte[] hitBox;
	/**
	 * Body box used by inRange, in the same layout, loaded from the first frame when the unit is
	 * placed.
	 */
	protected byte[] bodyBox;
	protected short height;
	protected short width;
	/**
	 * Fourteen bonus and timer bytes. 0 adds crit chance, 1 dodge, 2 and 3 the chances to start a
	 * target's timers 9 and 11, 4 lowers the target's armor percentage, and 6 is life steal
	 * percent. Slots 8 to 13 are timers; 9 and 11 also draw status icons and suppress onStep.
	 */
	protected byte[] modifiers;
	protected byte critChance;
	protected boolean finished;
	protected boolean tracked;
	protected boolean marked;
	protected int frameSetId;
	/**
	 * Whether the unit has the full arrays. save writes it first so load can size the arrays
	 * before reading into them.
	 */
	private boolean extended;
	/**
	 * One-based index of the effect animation that drawEffect plays once; zero means no effect.
	 */
	protected byte effectType = 0;
	private byte effectFrame = 0;
	/**
	 * Remaining repeats of action 37; each finished loop places a unit and decrements it.
	 */
	protected byte repeatCount = 0;
	protected byte statusTimer = 0;
	/**
	 * Selects which of bonus1, bonus2 or bonus3 action 60 sets to 24000 on its first frame.
	 */
	protected byte buffType = 0;
	protected short bonus1 = 0;
	protected short bonus2 = 0;
	protected short bonus3 = 0;
	protected byte stance = 0;
	private byte idleTimer = 0;
	/**
	 * Static, so shared by all units; action 34 clears it.
	 */
	private static boolean paused = false;
	protected boolean mounted = false;

	static {
		int[] values = { 273678753, 689963808, -1991245422 };
	}

	/**
	 * Stores the world's script runner and unit manager for later calls, so both must exist on the
	 * world before any unit is built. The data arrays stay null until initArrays or load runs.
	 */
	public BattleUnit(GameWorld gameEngine) {
		this.engine = gameEngine;
		this.scriptRunner = gameEngine.scriptRunner;
		this.spawner = gameEngine.inputState;
		this.waypoints = new Vector();
		this.hitBox = new byte[4];
		this.bodyBox = new byte[4];
		this.animSpeed = 1;
	}

	/**
	 * Full units get room for vitals, skills, bonuses and the 49-slot state table; others get only
	 * position and a 14-slot table. In both cases the animation slot starts at -1, so the unit is
	 * hidden and counts as disabled until setAction picks an animation.
	 */
	final void initArrays(boolean full) {
		if (full) {
			this.vitals = new int[3];
			this.skills = new byte[30][6];
			this.stats = new short[25];
			this.state = new byte[49];
			this.commands = new Vector();
			this.damageLabels = new Vector();
			this.modifiers = new byte[14];
		} else {
			this.stats = new short[3];
			this.state = new byte[14];
		}
		this.state[7] = -1;
	}

	/**
	 * A unit is out of play when it has no animation or is in the death action (5). When checkKind
	 * is set, kind 45 or above also counts; applyHit uses that test to skip such kinds as targets.
	 */
	final boolean isDisabled(boolean checkKind) {
		if (this.state[7] < 0) {
			return true;
		}
		if (this.state[10] == 5) {
			return true;
		}
		int kind;
		if (checkKind && (kind = this.typeCode >> 4 & 0x3F) >= 45) {
			return true;
		}
		return false;
	}

	/**
	 * Builds the unit's box from its body box around the origin converted from its position, and
	 * tests overlap with region. Frameless units use a cell-sized box with a two-pixel margin:
	 * with tileInfo[10] = 32 and tileInfo[11] = 16 it spans -18..18 by -10..10.
	 */
	final boolean inRange(short[] region) {
		int x = this.bodyBox[0];
		int y = this.bodyBox[1];
		int i = this.bodyBox[2];
		int i1 = this.bodyBox[3];
		if (this.frames == null) {
			x = -(this.engine.tileInfo[10] >> 1) - 2;
			y = -(this.engine.tileInfo[11] >> 1) - 2;
			i = (this.engine.tileInfo[10] >> 1) + 2;
			i1 = (this.engine.tileInfo[11] >> 1) + 2;
		} else if (isDisabled(false)) {
			return false;
		}
		short[] origin = this.engine.screenToIso(this.stats[0], this.stats[1], null, false);
		short[] box = new short[] { (short) (origin[0] + x), (short) (origin[1] + y),
				(short) (origin[0] + i), (short) (origin[1] + i1) };
		return Painter.intersects(region, box);
	}

	/**
	 * Stores the parameter state as facing in slot 9, direction in slot 11 and action in slot 10,
	 * then derives animation slot 7 from the action. Most actions add direction 0-3 to a base, so
	 * their animations come in blocks of four. A frameless unit is only hidden, and most cases
	 * restart the frame at 0; actions 11 and 12 keep it.
	 */
	final void setAction(int state, int direction, int action) {
		this.state[9] = (byte) state;
		this.state[10] = (byte) action;
		this.state[11] = (byte) direction;

		// Full units forget who last hit them, so a new swing with singleHit can strike the same
		// targets again.
		if (this.state.length > 14) {
			this.state[41] = -1;
			this.singleHit = false;
		}
		this.animSpeed = 1;

		if (this.frames == null) {
			this.state[7] = -1; // Disable rendering
			return;
		}

		// Example: action 1 with direction 2 gives 2 + (1 << 2) = 6, while action 36 ignores
		// direction and shows animation 24.
		switch (this.state[10]) {
		case 0: // Idle
		case 7:
			this.state[12] = 0;
			this.state[6] = 0;
			this.state[7] = (byte) direction;
			return;

		case 1: // Walk
			this.state[6] = 0;
			this.state[7] = (byte) (direction + (this.state[10] << 2));
			return;

		case 2:
			this.state[6] = 0;
			this.state[7] = (byte) (direction + 44);
			return;

		case 3:
			this.state[6] = 0;
			// For the player the attack animation is 20 + 4 × combo step + direction, so step 3
			// facing 1 gives 33. comboBlocked stays set until update clears it at the end of the
			// attack. Other units use base 16.
			if (this.state[13] == 1) {
				this.engine.player.comboBlocked = true;
				this.state[7] = (byte) (direction + 20 + (this.state[12] << 2));
				if (this.engine.stageId != 41 && this.state[12] != 0) {
					return;
				}
				break;
			}
			this.state[7] = (byte) (direction + 16 + (this.state[12] << 2));
			return;

		case 5: // Death
			this.state[6] = 0;
			this.state[7] = (byte) (direction + 12);
			return;

		case 6:
			this.state[6] = 0;
			if (this.state[13] == 1) {
				this.state[7] = (byte) (direction + 49);
			} else {
				this.state[7] = (byte) (direction + 20);
			}
			return;

		case 8:
			this.state[6] = 0;
			this.state[7] = (byte) (direction + 8);
			return;

		case 9:
			this.state[6] = 0;
			this.state[7] = (byte) (direction + 12);
			return;

		case 11:
		case 12:
			this.state[7] = (byte) (direction + 76);
			return;

		case 20:
		case 22:
		case 23:
		case 25:
		case 35:
			this.state[6] = 0;
			this.state[7] = (byte) (direction + 20);
			return;

		case 21:
		case 24:
		case 26:
		case 28:
		case 29:
			this.state[6] = 0;
			this.state[7] = (byte) (direction + 24);
			return;

		case 27:
		case 30:
		case 33:
			this.state[6] = 0;
			this.state[7] = (byte) (direction + 28);
			return;

		case 31:
		case 44:
			this.state[6] = 0;
			this.state[7] = (byte) (direction + 32);
			return;

		case 32:
			this.state[6] = 0;
			this.state[7] = (byte) (direction + 36);
			return;

		case 34:
		case 45:
			this.state[6] = 0;
			if (this.state[13] == 1) {
				this.state[7] = (byte) (direction + 36);
			} else {
				this.state[7] = (byte) (direction + 20);
			}
			return;

		case 36:
			this.state[6] = 0;
			this.state[7] = 24;
			return;

		case 37:
			this.state[6] = 0;
			this.state[7] = 25;
			return;

		case 46:
			this.state[6] = 0;
			this.state[7] = (byte) (direction + 40);
			return;

		case 47:
			this.state[6] = 0;
			this.state[7] = (byte) (direction + 44);
			return;

		case 48:
			this.state[6] = 0;
			this.state[7] = 48;
			return;

		case 49:
			this.state[6] = 0;
			this.state[7] = (byte) (direction + 49);
			return;

		case 50:
			this.state[6] = 0;
			this.state[7] = (byte) (direction + 53);
			return;

		case 51:
			this.state[6] = 0;
			this.state[7] = (byte) (direction + 57);
			return;

		case 52:
			this.state[6] = 0;
			this.state[7] = 61;
			return;

		case 53:
			this.state[6] = 0;
			this.state[7] = 62;
			return;

		case 54:
			this.state[6] = 0;
			this.state[7] = 63;
			return;

		case 55:
			this.state[6] = 0;
			this.state[7] = (byte) (direction + 64);
			return;

		case 56:
			this.state[6] = 0;
			if (this.state[13] == 1) {
				this.state[7] = 68;
			} else {
				this.state[7] = 24;
			}
			return;

		case 57:
			this.state[6] = 0;
			this.state[7] = 69;
			return;

		case 58:
			this.state[6] = 0;
			this.state[7] = 70;
			return;

		case 59:
			this.state[6] = 0;
			if (this.state[13] == 1) {
				this.state[7] = (byte) (direction + 71);
			} else {
				this.state[7] = (byte) (direction + 20);
			}
			return;

		case 60:
			this.state[6] = 0;
			this.state[7] = 75;
			return;

		default:
			// Unknown actions fall back to the idle layout and reset the combo step.
			this.state[12] = 0;
			this.state[6] = 0;
			this.state[7] = (byte) direction;
			break;
		}
	}

	/**
	 * Fills a unit from row templateId of the unit table; does nothing for frameless units or kind
	 * 50. The player instead takes a level-up: the new level is stored and, unless it passes 99
	 * (then capped with no gain), vitals[1] grows by 30 and stats[6] by 10. Both are refilled and
	 * five bonus points are granted.
	 */
	final void loadFromTemplate(int level, int templateId, boolean isPlayer) {
		if ((this.frames == null) || ((this.typeCode >> 4 & 0x3F) == 50)) {
			return;
		}
		this.state[5] = (byte) level;
		if (isPlayer) {
			if (this.state[5] > 99) {
				this.state[5] = 99;
				return;
			}

			this.vitals[1] += 30;
			this.stats[6] += 10;

			this.vitals[0] = this.vitals[1];
			this.stats[4] = this.stats[6];

			this.engine.player.bonus += 5;

			return;
		}

		// A non-positive level means scale to the player: player level plus randomInt(5) - 1,
		// clamped to 1..99.
		if (this.state[5] <= 0) {
			this.state[5] = this.engine.player.state[5];

			this.state[5] += this.engine.randomInt(5) - 1;
			if (this.state[5] <= 0) {
				this.state[5] = 1;
			} else if (this.state[5] > 99) {
				this.state[5] = 99;
			}
		}
		this.templateId = ((short) templateId);

		// Columns 10, 11, 12 and 21 go to slots 20, 21, 22 and 30. Slot 21 (ticks per frame) and
		// slot 22 (walk step) also keep base copies in 31 and 32, which timed speed changes
		// restore.
		this.state[20] = (byte) Painter.loadString(this.engine.game.unitTable, templateId, 10, 0, null, false);
		this.state[21] = (byte) Painter.loadString(this.engine.game.unitTable, templateId, 11, 0, null, false);
		this.state[31] = this.state[21];
		this.state[22] = (byte) Painter.loadString(this.engine.game.unitTable, templateId, 12, 0, null, false);
		this.state[32] = this.state[22];
		this.state[30] = (byte) Painter.loadString(this.engine.game.unitTable, templateId, 21, 0, null, false);

		// Columns 13 to 18 hold the six equipment ids, stored as bytes in state[14..19] and as
		// shorts in stats[15..20].
		for (int i = 0; i < 6; i++) {
			this.state[(i + 14)] = ((byte) Painter.loadString(this.engine.game.unitTable, templateId, i + 13, 0, null, false));
			this.stats[(i + 15)] = ((short) Painter.loadString(this.engine.game.unitTable, templateId, i + 13, 0, null, false));
		}

		// Storing the 4-digit code pieces
		short groupId = (short) Painter.loadString(this.engine.game.unitTable, templateId, 1, 0, null, false);
		// Splits column 1 into four decimal digits in state[23..26], so 1234 gives 1, 2, 3, 4. The
		// second digit is copied to slot 39, and fillDirection reads the first.
		int divisor = 1000;
		for (int i = 0; i < 4; i++) {
			this.state[(i + 23)] = (byte) (groupId / divisor);
			groupId -= this.state[(i + 23)] * divisor;
			divisor /= 10;
		}
		this.state[39] = this.state[24];
		// Column 20 has the form ids%chances, each list split on '/'. For each drop id, the item
		// table gives '/'-separated item ids (column 0) and counts (column 1), packed into one
		// drops row after its chance. Drop ids 3/7 with chances 50/20 give two rows starting with
		// 50 and 20.
		String[] allDropsTxt = { "" };
		Painter.loadString(this.engine.game.unitTable, templateId, 20, 0, allDropsTxt, false);
		if (!allDropsTxt[0].equals("")) {
			allDropsTxt = Painter.split(allDropsTxt[0], '%');
			String[] dropIds = Painter.split(allDropsTxt[0], '/');
			String[] dropChances = Painter.split(allDropsTxt[1], '/');

			String[] itemIds = { "" };
			String[] itemCounts = { "" };
			this.drops = new byte[dropIds.length][];
			for (int g = 0; g < dropIds.length; g++) {
				Painter.loadString(this.engine.game.itemTable, Integer.parseInt(dropIds[g]), 0, 0, itemIds, false);
				Painter.loadString(this.engine.game.itemTable, Integer.parseInt(dropIds[g]), 1, 0, itemCounts, false);
				itemIds = Painter.split(itemIds[0], '/');
				itemCounts = Painter.split(itemCounts[0], '/');
				this.drops[g] = new byte[1 + 2 * itemIds.length];
				this.drops[g][0] = ((byte) Integer.parseInt(dropChances[g]));
				for (int item = 0; item < itemIds.length; item++) {
					this.drops[g][(1 + 2 * item)] = ((byte) Integer.parseInt(itemIds[item]));
					this.drops[g][(1 + 2 * item + 1)] = ((byte) Integer.parseInt(itemCounts[item]));
				}
			}
		}
		allDropsTxt[0] = "";
		Painter.loadString(this.engine.game.unitTable, templateId, 22, 0, allDropsTxt, false);
		// Column 22 lists skill ids and their values as ids%values. Each listed skill row is
		// filled from the ability table and announced to the unit manager with sendRefresh.
		if (!allDropsTxt[0].equals("")) {
			String[] skillGroups = Painter.split(allDropsTxt[0], '%');
			String[] skillIds = Painter.split(skillGroups[0], '/');
			String[] skillCds = Painter.split(skillGroups[1], '/');
			for (int sk = 0; sk < skillIds.length; sk++) {
				byte skillIdx = (byte) Integer.parseInt(skillIds[sk]);
				this.skills[skillIdx][0] = UnitManager.categoryOf(skillIdx);

				this.skills[skillIdx][1] = ((byte) Integer.parseInt(skillCds[sk]));

				this.skills[skillIdx][3] = (byte) Painter.loadString(this.engine.game.abilityTable, skillIdx, 1, 0, null, false);
				this.skills[skillIdx][5] = (byte) Painter.loadString(this.engine.game.abilityTable, skillIdx, 8, 0, null, false);

				byte abilityValue = (byte) Painter.loadString(this.engine.game.abilityTable, skillIdx, 4, 0, null, false);
				this.skills[skillIdx][4] = ((byte) (this.skills[skillIdx][2] = abilityValue));
				this.spawner.sendRefresh((int) skillIdx);
			}
		}
		// Column 2 sets the maximum in vitals[1]; columns 3 to 6 fill stats[6] to stats[9].
		for (int i = 0; i < 5; i++) {
			if (i == 0) {
				this.vitals[1] = Painter.loadString(this.engine.game.unitTable, templateId, i + 2, 0, null, false);
			} else {
				this.stats[(i + 5)] = ((short) Painter.loadString(this.engine.game.unitTable, templateId, i + 2, 0, null, false));
			}
		}
		this.stats[24] = ((short) Painter.loadString(this.engine.game.unitTable, templateId, 24, 0, null, false));

		// Column 7 gives the minimum damage and column 9 the armor. The player recomputes damage
		// per hit in applyHit, while other units read maximum damage from column 8 below.
		this.stats[10] = ((short) Painter.loadString(this.engine.game.unitTable, templateId, 7, 0, null, false));
		this.stats[12] = ((short) Painter.loadString(this.engine.game.unitTable, templateId, 9, 0, null, false));
		// For the player side, rebuilds the world player's equipment rows from its six slot ids
		// and sets occupied at index id - 1 when that is in range. It then adds each equipped
		// item's gear-table bonuses on top of the template values.
		if (this.state[13] == 1) {
			for (int i = 0; i < this.engine.player.equipment.length; i++) {
				this.engine.player.equipment[i][0] = this.engine.player.state[i + 14];
				this.engine.player.equipment[i][1] = 0;
				this.engine.player.equipment[i][2] = 1;
				this.engine.player.equipment[i][3] = ((byte) Painter.loadString(this.engine.game.gearTable, this.engine.player.state[(i + 14)] - 1, 1, 0, null, false));
				this.engine.player.equipment[i][4] = 0;
				this.engine.player.equipment[i][5] = 0;
				this.engine.player.equipment[i][6] = 0;
				this.engine.player.equipment[i][7] = 0;
				if ((this.engine.player.state[(i + 14)] > 0) && (this.engine.player.state[(i + 14)] - 1 < this.engine.player.occupied.length)) {
					this.engine.player.occupied[(this.engine.player.state[(i + 14)] - 1)] = 1;
				}
			}
			// flag becomes 25 only when a chain of random draws bounded by the slot ids all come
			// out equal.
			int flag = 0;
			if ((this.state[15] != 0) && (this.engine.randomInt(this.state[15]) > 0) && (this.engine.randomInt(this.state[15]) == this.engine.randomInt(this.state[16])) && (this.engine.randomInt(this.state[15]) == this.engine.randomInt(this.state[17])) && (this.engine.randomInt(this.state[15]) == this.engine.randomInt(this.state[18]))) {
				flag = 25;
			}
			for (int i = 0; i < 6; i++) {
				// Id 0 is an empty slot; gear rows are indexed by id - 1.
				if (this.state[(i + 14)] != 0) {
					byte mask = (byte) Painter.loadString(this.engine.game.gearTable, this.state[(i + 14)] - 1, 2, 0, null, false);
					byte armorVal = (byte) Painter.loadString(this.engine.game.gearTable, this.state[(i + 14)] - 1, 7, 0, null, false);
					this.stats[12] += armorVal;
					if (i == 0) {
						short weaponVal = (short) Painter.loadString(this.engine.game.gearTable, this.state[(i + 14)] - 1, 6, 0, null, false);
						this.stats[21] += weaponVal;
					}
					byte column = 0;
					// Bits 0 to 4 of the mask select stat slots 5 to 9, with values in consecutive
					// columns from 3 in bit order. Mask 5 (bits 0 and 2) adds column 3 to stats[5]
					// and to the maximum vitals, and column 4 to stats[7].
					if (mask > 0) {
						for (int k = 0; k < 5; k++) {
							if ((mask >> k & 0x1) == 1) {
								byte statBonus = (byte) Painter.loadString(this.engine.game.gearTable, this.state[(i + 14)] - 1, column + 3, 0, null, false);
								this.stats[(k + 5)] += statBonus;
								if (k == 0) {
									this.vitals[1] += statBonus;
								}
								column++;
							}
						}
					}

					// Extended bonus bits apply to slots 0 and 5, or to all slots when the set matches
					byte bonusMask;
					// Bits 0 to 7 of column 8 select modifiers 0 to 7, whose values are packed
					// from column 9 in bit order.
					if ((((bonusMask = (byte) Painter.loadString(this.engine.game.gearTable, this.state[(i + 14)] - 1, 8, 0, null, false)) > 0) && ((i == 0) || (i == 5) || (flag > 0)))) {
						byte bonusColumn = 0;
						for (int k = 0; k < 8; k++) {
							if ((bonusMask >> k & 0x1) == 1) {
								byte buffVal = (byte) Painter.loadString(this.engine.game.gearTable, this.state[(i + 14)] - 1, bonusColumn + 9, 0, null, false);
								this.modifiers[k] = ((byte) (this.modifiers[k] + buffVal));
								bonusColumn++;
							}
						}
					}
				}
			}
		} else {
			// Non-player units read maximum damage straight from column 8.
			this.stats[11] = ((short) Painter.loadString(this.engine.game.unitTable, templateId, 8, 0, null, false));
		}
		this.stats[14] = ((short) Painter.loadString(this.engine.game.unitTable, templateId, 19, 0, null, false));
		this.critChance = ((byte) Painter.loadString(this.engine.game.unitTable, templateId, 23, 0, null, false));

		// Current values copy their maxima only after every bonus has been added, so the unit
		// starts full.
		this.vitals[0] = this.vitals[1];
		this.stats[4] = this.stats[6];
	}

	/**
	 * Puts the unit on cell (mapX, mapY) as both current and home cell, converts that to a screen
	 * position, attaches script and graphics, and hides it until an action is set. With graphics,
	 * the body box comes from the first frame of animation 0, and width and height from that
	 * frame's bounds. Also clears the reset countdown and the three flags.
	 */
	final void place(int mapX, int mapY, short[][] templateGfx, int code, int scriptId, int frameSetId) {
		this.state[0] = (this.state[2] = (byte) mapX);
		this.state[1] = (this.state[3] = (byte) mapY);
		if (this.state.length > 14) {
			// No target cell yet; the walk case of update treats -1 as nothing to chase.
			this.state[27] = -1;
			this.state[28] = -1;
			this.extended = true;
		} else {
			this.extended = false;
		}
		this.visible = false;
		this.engine.isoToScreen(this.state[2], this.state[3], this.stats);
		this.state[8] = ((byte) scriptId);
		this.state[7] = -1;
		this.frameSetId = -1;
		if (templateGfx != null) {
			this.typeCode = code;
			this.frames = templateGfx;
			this.frameSetId = frameSetId;
			loadOffsets(0, 0, 2);
			short[] bounds = new short[4];
			this.engine.game.frameBounds(mapX, mapY, templateGfx[0][0], bounds, -1);
			this.width = ((short) (bounds[2] - bounds[0]));
			this.height = ((short) (bounds[3] - bounds[1]));
		}
		this.stats[2] = 0;
		this.finished = false;
		this.tracked = false;
		this.marked = false;
	}

	/**
	 * Sort mode below 2 orders by screen y. Otherwise rows dominate, and within a row a larger
	 * column sorts lower: row 3, column 5 gives 395.
	 */
	final int getSortKey(int sort) {
		if (sort < 2) {
			return this.stats[1];
		}
		return (100 + this.state[1] * 100 - this.state[0]);
	}

	/**
	 * Frameless units are visible when their cell lies within the world's visible cell range
	 * widened by one. Others are visible when their current frame's bounds at the scrolled
	 * position meet viewRegion. A change of result sets bit 0x2 of the world's dirty mask.
	 */
	final boolean updateVisibility(short[] viewRegion) {
		boolean bool;
		if ((bool = (this.state[7] >= 0) || (this.frames == null))) {
			if (this.frames == null) {
				bool = (this.state[0] >= this.engine.viewRect[2] - 1) && (this.state[0] < this.engine.viewRect[4] + 1) && (this.state[1] >= this.engine.viewRect[3] - 1) && (this.state[1] < this.engine.viewRect[5] + 1);
			} else {
				short[] bounds = new short[4];
				int x = this.stats[0] + this.engine.viewRect[6];
				int y = this.stats[1] + this.engine.viewRect[7];
				short[] frameRef = this.frames[this.state[7]];
				// The index is clamped because an overlay animation can be longer than the main
				// one, letting state[6] run past its end.
				int idx = Math.min(this.state[6], frameRef.length - 1);
				this.engine.game.frameBounds(x, y, frameRef[idx], bounds, -1);
				bool = Painter.intersects(viewRegion, bounds);
			}
		}
		if (this.visible != bool) {
			this.engine.dirtyMask |= 0x2;
			this.visible = bool;
		}
		return bool;
	}

	/**
	 * Draws the current frame at the scrolled position. Full units then get overlays in this
	 * order: hit flash, damage numbers, slot 47 flash, the two status icons, slot 48 flash.
	 */
	final void draw(Graphics g, short[] clip) {
		if (this.state[7] < 0) {
			return;
		}
		int screenX = this.stats[0] + this.engine.viewRect[6];
		int screenY = this.stats[1] + this.engine.viewRect[7];
		this.engine.game.drawFrame(g, this.frames[this.state[7]], screenX, screenY,
				Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, clip);
		if (this.state.length > 14) {
			// The hit flash counts down in slot 43, and the frame shown is length minus the
			// counter, so a 6-frame flash set to 6 starts at frame 0. Slot 45 picks the flash: 4
			// and 5 use the two frames of set 1, anything else set 0.
			if (this.state[43] > 0) {
				int frameSetIdx = 0;
				int frameIdx = 0;
				if (this.state[45] == 4) {
					frameSetIdx = 1;
					frameIdx = 0;
				} else if (this.state[45] == 5) {
					frameSetIdx = 1;
					frameIdx = 1;
				}
				this.engine.game.drawFrame(g,
						this.engine.game.frameSets[this.engine.spriteIdLists[0][frameSetIdx]][frameIdx], screenX,
						screenY - 5,
						this.engine.game.frameSets[this.engine.spriteIdLists[0][frameSetIdx]][frameIdx].length
								- this.state[43],
						-1, clip);
				// A critical flash on another unit at count 5 starts a shake on the player.
				if ((frameSetIdx == 1) && (this != this.engine.player) && (this.state[43] == 5)) {
					this.engine.player.shakeTimer = 10;
				}
			}
			if (this.damageLabels != null) {
				for (int i = 0; i < this.damageLabels.size(); i++) {
					int[] label;
					// Labels with multiplier above 10 use the critical text. The position argument
					// grows as the label's countdown falls.
					if ((label = (int[]) this.damageLabels.elementAt(i))[2] > 10) {
						this.engine.game.drawLabel(g, this.engine.game.critTexts,
								screenX, screenY - this.height, 8 - label[1],
								new StringBuffer(String.valueOf(label[0])).toString(), clip);
					} else {
						this.engine.game.drawLabel(g, this.engine.game.hitTexts,
								screenX,
								screenY - this.height,
								12 - label[1], new StringBuffer(String.valueOf(label[0])).toString(),
								clip);
					}
				}
			}
			if (this.state[47] > 0) {
				this.engine.game.drawFrame(g, this.engine.game.frameSets[this.engine.spriteIdLists[0][1]][1], screenX,
						screenY, 18 - this.state[47], -1, clip);
			}
			// Timers 9 and 11 draw icons from the first sprite of kind 54 or 60 in the world's
			// second id list; if none matches, index 0 is used.
			if ((this.modifiers != null) && (this.modifiers[9] > 0)) {
				int i = 0;
				for (int i1 = 0; i1 < this.engine.spriteIdLists[1].length; i1++) {
					short iS = this.engine.spriteIdLists[1][i1];
					int kind = 0;
					if ((this.engine.game.typeInfo[iS] >> 4 & 0x3F) == 54) {
						i = i1;
						break;
					}
				}
				this.engine.game.drawFrame(g, this.engine.game.frameSets[this.engine.spriteIdLists[1][i]][0], screenX,
						screenY - this.height, this.engine.counters[0], -1, clip);
			}
			if ((this.modifiers != null) && (this.modifiers[11] > 0)) {
				int i = 0;
				for (int i1 = 0; i1 < this.engine.spriteIdLists[1].length; i1++) {
					short iS = this.engine.spriteIdLists[1][i1];
					int kind = 0;
					if ((this.engine.game.typeInfo[iS] >> 4 & 0x3F) == 60) {
						i = i1;
						break;
					}
				}
				this.engine.game.drawFrame(g, this.engine.game.frameSets[this.engine.spriteIdLists[1][i]][0], screenX,
						screenY, this.engine.counters[0], -1, clip);
			}
			// Slot 48 is the miss flash set by applyHit, shown as frames 0 to 4 while it counts
			// down from 5.
			if (this.state[48] > 0) {
				this.engine.game.drawFrame(g, this.engine.game.frameSets[this.engine.spriteIdLists[0][1]][2], screenX,
						screenY, 5 - this.state[48], -1, clip);
			}
		}
	}

	/**
	 * Draws overlayFrames at the main animation's frame index, clamped to the overlay's length. It
	 * is raised by the unit height less half a tile.
	 */
	final void drawOverlay(Graphics g, short[] clip) {
		if (this.overlayFrames != null) {
			this.engine.game.drawFrame(g, this.overlayFrames, this.stats[0] + this.engine.viewRect[6],
					this.stats[1] + this.engine.viewRect[7] - this.height + this.engine.tileSize[1] / 2, Math.min(this.state[6],
							this.overlayFrames.length - 1), -1, clip);
		}
	}

	/**
	 * Plays animation effectType - 1 of the first kind-52 sprite, one frame per call. After the
	 * last frame both the frame and the type return to zero, ending the effect.
	 */
	final void drawEffect(Graphics g) {
		if (this.effectType > 0) {
			int effectIdx = 0;
			for (int k = 0; k < this.engine.spriteIdLists[1].length; k++) {
				short sid = this.engine.spriteIdLists[1][k];
				int kind = 0;
				if ((this.engine.game.typeInfo[sid] >> 4 & 0x3F) == 52) {
					effectIdx = k;
					break;
				}
			}
			this.engine.game.drawFrame(g, this.engine.game.frameSets[this.engine.spriteIdLists[1][effectIdx]][this.effectType - 1], this.stats[0] + this.engine.viewRect[6],
					this.stats[1] + this.engine.viewRect[7] - this.height, this.effectFrame, -1, null);
			this.effectFrame++;
			if (this.effectFrame > this.engine.game.frameSets[this.engine.spriteIdLists[1][effectIdx]][(this.effectType - 1)].length - 1) {
				this.effectFrame = 0;
				this.effectType = 0;
			}
			return;
		}
	}

	/**
	 * Draws the weapon aura for the player side when equipment slot 0 has a positive enhancement
	 * value and the action is idle, walk, hit reaction, 11 or 12. The value maps to sprite kind 55
	 * to 57 through value mod 3, with 0 counted as 3: 4 gives 55, 6 gives 57.
	 */
	final void drawSpecialEffect(Graphics g) {
		if ((this.engine.player.equipment[0][4] > 0) && (this.state[13] == 1) && ((this.state[10] == 0) || (this.state[10] == 1)
				|| (this.state[10] == 8) || (this.state[10] == 11) || (this.state[10] == 12))) {
			int e = this.engine.player.equipment[0][4] % 3;
			if (e == 0) {
				e = 3;
			}
			int levelIdx = 0;
			for (int k = 0; k < this.engine.spriteIdLists[1].length; k++) {
				short sid = this.engine.spriteIdLists[1][k];
				int kind = 0;
				if ((this.engine.game.typeInfo[sid] >> 4 & 0x3F) == 54 + e) {
					levelIdx = k;
					break;
				}
			}
			int n = 0;
			// The row picks a four-frame block: idle 0, walk 1, hit reaction 2, actions 11 and 12
			// row 3. A mounted walk falls through to row 3. The set index is facing plus 4 × row,
			// so walking while facing 2 gives 6.
			switch (this.state[10]) {
			case 0:
				n = 0;
				break;
			case 1:
				if (!this.engine.player.mounted) {
					n = 1;
					break;
				}
			case 11:
			case 12:
				n = 3;
				break;
			case 8:
				n = 2;
				break;
			}
			// Drawn at the world player's position, not this unit's, advancing at half the shared
			// counter.
			this.engine.game.drawFrame(g, this.engine.game.frameSets[this.engine.spriteIdLists[1][levelIdx]][(this.state[9] + n * 4)],
					this.engine.player.stats[0] + this.engine.viewRect[6], this.engine.player.stats[1] + this.engine.viewRect[7],
					this.engine.counters[0] / 2, -1, null);
		}
	}

	/**
	 * Hook called by update for the player side outside waits and while neither status timer is
	 * active; the base does nothing.
	 */
	void onStep(int a, boolean b, int c) {
	}

	/**
	 * The base never allows a skill, so action 11 in update does not return early.
	 */
	boolean canUseSkill(int skillId) {
		return false;
	}

	/**
	 * Queues the unit's script in mode 2 if it has one and switches the game to screen 4. Then it
	 * resets the action to idle and hides the unit.
	 */
	void kill() {
		if (this.state[8] > 0) {
			ScriptRunner script = new ScriptRunner(this.state[8], 2, this.engine.getCellFlag(-1, this.state[8], 0, false), this);
			this.engine.effects.addElement(script);
			this.engine.game.nextScreen = 4;
			this.engine.getStat(0, 17, true);
		}
		setAction(this.state[9], this.state[11], 0);

		this.state[7] = -1;
	}

	/**
	 * Reads exactly what save wrote, in the same order. The flag comes first because initArrays
	 * must size state and modifiers before the raw reads fill them.
	 */
	final void load(DataInputStream in) throws IOException {
		this.extended = in.readBoolean();
		initArrays(this.extended);

		// vitals, stats and overlay frames are replaced by the arrays read from the stream.
		this.vitals = ((int[]) Painter.readArray(in, 0, 1));

		this.stats = ((short[]) Painter.readArray(in, 0, 2));

		this.overlayFrames = ((short[]) Painter.readArray(in, 0, 2));

		in.read(this.state);

		in.read(this.hitBox);
		in.read(this.bodyBox);
		this.height = in.readShort();

		this.width = in.readShort();

		this.frameSetId = in.readInt();

		this.typeCode = in.readInt();
		// Only full units carry template id, bonuses, skills, drops and buff values.
		if (this.state.length > 14) {
			this.templateId = in.readShort();
			// The template's crit chance is not in the record: read it again from the template.
			this.critChance = ((byte) Painter.loadString(this.engine.game.unitTable, this.templateId, 23, 0, null, false));
			in.read(this.modifiers);

			// Skills are rebuilt to the saved row count, six bytes per row.
			int skillCount = in.readInt();
			this.skills = new byte[skillCount][6];
			for (int j = 0; j < skillCount; j++) {
				in.read(this.skills[j]);
			}
			byte dropCount;
			// A count of 0 means the unit had no drops.
			if ((dropCount = in.readByte()) != 0) {
				this.drops = new byte[dropCount][];
				for (int m = 0; m < dropCount; m++) {
					byte length = in.readByte();
					this.drops[m] = new byte[length];
					in.read(this.drops[m]);
				}
			}
			this.bonus1 = in.readShort();
			this.bonus2 = in.readShort();
			this.bonus3 = in.readShort();
		}
	}

	/**
	 * Write order here and read order in load must stay identical; any new field goes into both.
	 */
	final void save(DataOutputStream out) throws IOException {
		out.writeBoolean(this.extended);
		Painter.writeArray(out, this.vitals, 1);

		Painter.writeArray(out, this.stats, 2);

		Painter.writeArray(out, this.overlayFrames, 2);

		out.write(this.state);
		out.write(this.hitBox);
		out.write(this.bodyBox);
		out.writeShort(this.height);
		out.writeShort(this.width);
		out.writeInt(this.frameSetId);
		out.writeInt(this.typeCode);
		if (this.state.length > 14) {
			out.writeShort(this.templateId);
			out.write(this.modifiers);
			out.writeInt(this.skills.length);
			for (int i = 0; i < this.skills.length; i++) {
				out.write(this.skills[i]);
			}
			// A null drops array is written as count 0; counts and row lengths are single bytes.
			if (this.drops != null) {
				out.writeByte(this.drops.length);
				for (int i = 0; i < this.drops.length; i++) {
					out.writeByte(this.drops[i].length);
					out.write(this.drops[i]);
				}
			} else {
				out.writeByte(0);
			}
			out.writeShort(this.bonus1);
			out.writeShort(this.bonus2);
			out.writeShort(this.bonus3);
		}
	}

	/**
	 * Fills five direction codes toward a screen point: 0 and 2 on the row axis, 1 and 3 on the
	 * column axis. out[0] is the main direction, out[3] its opposite, out[1] and out[2] the side
	 * pair, and out[4] the facing for the animation. The point's offset is magnified tenfold
	 * before conversion to a cell, so a nearby target still yields a clear cell difference.
	 */
	final void fillDirection(byte[] out, int targetX, int targetY) {
		int targetX1 = (targetX - this.stats[0]) * 10 + this.stats[0];
		int targetY1 = (targetY - this.stats[1]) * 10 + this.stats[1];
		short[] targetTile = this.engine.screenToIso(targetX1, targetY1, null, true);
		int dx = targetTile[0] - this.state[0];
		int dy;
		// The row difference wins only when strictly larger, so ties use the column axis. Example:
		// dx = 3, dy = -1 gives main 1, opposite 3, sides 2 and 0.
		if (Math.abs(dy = targetTile[1] - this.state[1]) > Math.abs(dx)) {
			if (dy > 0) {
				out[0] = 0;
				out[4] = 0;
				out[3] = 2;
			} else {
				out[0] = 2;
				out[4] = 2;
				out[3] = 0;
			}
			if (dx > 0) {
				out[1] = 1;
				out[2] = 3;
				// With digit 3 in slot 23, a mostly vertical move gets a column facing. A negative
				// row difference with a positive column difference faces 1; a positive row
				// difference with a non-positive column difference faces 3.
				if ((this.state[23] != 2) && (this.state[23] == 3) && (out[0] == 2)) {
					out[4] = 1;
				}
			} else {
				out[1] = 3;
				out[2] = 1;
				if (this.state[23] == 2) {
					if ((out[0] == 0)) {
						return;
					}
				} else if ((this.state[23] == 3) && (out[0] == 0)) {
					out[4] = 3;
					return;
				}
			}

		} else {
			if (dx > 0) {
				out[0] = 1;
				out[4] = 1;
				out[3] = 3;
			} else {
				out[0] = 3;
				out[4] = 3;
				out[3] = 1;
			}
			if (dy > 0) {
				out[1] = 0;
				out[2] = 2;
			} else {
				out[1] = 2;
				out[2] = 0;
			}
		}
	}

	/**
	 * Kinds 2 to 44 form side 1 and every other kind side 0; applyHit only lets units of different
	 * sides hurt each other.
	 */
	private int getCategory() {
		int kind;
		if (((kind = this.typeCode >> 4 & 0x3F) > 1) && (kind < 45)) {
			return 1;
		}
		return 0;
	}

	/**
	 * True when the unit's script row has an entry of type 4 (bits 28-31) whose element (bits
	 * 24-27) is 0 or equals the unit's cell element. Units with graphics and kind 0 or below
	 * return false, as do units without a script and elements of 16 or more.
	 */
	final boolean canUseItem(int action) {
		int kind;
		if (((kind = this.typeCode >> 4 & 0x3F) <= 0) && (this.frames != null)) {
			return false;
		}
		if (this.state[8] > 0) {
			int[] flags = this.engine.flagRows[this.state[8]];
			int element = this.engine.getCellFlag(-1, this.state[8], 0, false);
			// Only trigger-type 4 entries are checked
			int actionType = 4;
			if ((flags != null) && (element < 16)) {
				boolean found = false;
				for (int i = 0; i < flags.length; i++) {
					int flagElement;
					if ((flags[i] >> 28 & 0xF) == actionType) {
						if ((flagElement = (flags[i] >> 24 & 0xF)) == 0 || flagElement == element) {
							if (actionType == 4 || actionType == 1) {
								found = true;
								break;
							}
						}
					}
				}
				return found;
			}
			return false;
		}
		return false;
	}

	/**
	 * Runs the unit's script in mode 1 at once. If the run stops before the end of its flag row,
	 * the script is queued on the world's effects and the game switches to screen 4 to continue
	 * it. Returns the immediate run's result.
	 */
	final boolean useItem(int action) {
		int kind;
		if (((kind = this.typeCode >> 4 & 0x3F) <= 0) && (this.frames != null)) {
			return false;
		}
		if (this.state[8] > 0) {
			ScriptRunner script = new ScriptRunner(this.state[8], 1, this.engine.getCellFlag(-1, this.state[8], 0, false), this);
			boolean result = this.engine.scriptRunner.runScript(script);
			if ((this.engine.flagRows[this.state[8]] != null) && (script.pc != this.engine.flagRows[this.state[8]].length)) {
				this.engine.effects.addElement(script);
				this.engine.game.nextScreen = 4;
				this.engine.getStat(0, 17, true);
			}
			return result;
		}
		return false;
	}

	/**
	 * One game tick: advance the animation, run the current action's logic, let the player react,
	 * then count down the reset timer. Returns true only when the walk meets a frameless unit or a
	 * triggered script, or when canUseSkill allows it in action 11.
	 */
	final boolean update(int addFrame, int updateIndex) {
		int kind = this.typeCode >> 4 & 0x3F;
		boolean redraw = false;
		boolean moveFinished = false;
		if ((this.state[7] >= 0) && (this.frames != null)) {
			this.frameTick++;
			this.frameTick %= 126;
			// Kind 50 takes ticks per frame from typeCode; others use slot 21 times animSpeed, so
			// 3 × 2 advances every 6 ticks.
			int stepFrames = this.typeCode & 0x0F;
			if (kind != 50) {
				if (this.state[43] > 0) {
					this.state[43] = ((byte) (this.state[43] - 1));
					if ((this.state[45] == 4) && (this.state[43] == 3)) {
						this.engine.hud.shakeTime = 3;
						this.engine.hud.shakeMode = 0;
					}
				}
				if (this.state[47] > 0) {
					this.state[47] = ((byte) (this.state[47] - 1));
				}
				if (this.state[48] > 0) {
					this.state[48] = ((byte) (this.state[48] - 1));
				}
				// Timers 8 to 11 drop by one on even counter ticks. While timer 8 runs the frame
				// delay is halved; while 10 runs it is doubled. Any timer reaching zero restores
				// both speed slots from their bases.
				if (this.engine.counters[0] % 2 == 0) {
					for (int i = 0; i < 4; i++) {
						if (this.modifiers[(i + 8)] > 0) {
							if (i == 0) {
								this.state[21] = ((byte) (this.state[31] / 2));
								this.state[22] = this.state[32];
							} else if (i == 2) {
								this.state[21] = ((byte) (this.state[31] << 1));
								this.state[22] = this.state[32];
							}
							this.modifiers[(i + 8)] = ((byte) (this.modifiers[(i + 8)] - 1));
							if (this.modifiers[(i + 8)] <= 0) {
								this.state[21] = this.state[31];
								this.state[22] = this.state[32];
							}
						}
					}
				}
				if ((this.damageLabels != null) && (this.damageLabels.size() != 0)) {
					for (int i = 0; i < this.damageLabels.size(); i++) {
						int[] label;
						if ((label = (int[]) this.damageLabels.elementAt(i))[1] > 0) {
							label[1] -= 1;
						}
					}
					for (int i = 0; i < this.damageLabels.size(); i++) {
						if (((int[]) this.damageLabels.elementAt(i))[1] <= 0) {
							this.damageLabels.removeElementAt(i);
						}
					}
				}
				stepFrames = this.state[21] * this.animSpeed;
			}
			// Delays below 2 advance every tick; otherwise the frame advances only when frameTick
			// is a multiple of the delay.
			boolean updateGraphic = (stepFrames < 2) || (this.frameTick % stepFrames == 0);

			if (updateGraphic) {
				this.frameTick = 0;
				// The loop covers the longer of the main and overlay animations.
				int loopLength = this.frames[this.state[7]].length;
				if ((this.overlayFrames != null) && (loopLength < this.overlayFrames.length)) {
					loopLength = this.overlayFrames.length;
				}
				// At the loop end the frame wraps and moveFinished drives the action logic below.
				// During a cutscene the last frame holds and only finished is set.
				if (this.state[6] + 1 < loopLength) {
					this.state[6] += 1;
				} else if (!this.engine.cutsceneActive) {
					this.state[6] = 0;
					moveFinished = true;
				} else {
					this.finished = true;
				}
				// Speed is refreshed only for frames the main animation has.
				if (this.state[6] < this.frames[this.state[7]].length) {
					loadOffsets(this.state[7], this.state[6], 0);
				}
				this.engine.dirtyMask |= 0x1;
				redraw = true;
			}
		}
		// break handled skips the shared fallback; the plain break used by some cases falls to the
		// idle reset after the switch.
		handled: {
			switch (this.state[10]) {
			case 0: // Idle
				// Slot 4 counts down while idle; monsters tell the script runner each time the
				// idle loop ends.
				if (this.state[4] > 0) {
					this.state[4] = ((byte) (this.state[4] - 1));
				}
				if (moveFinished) {
					if (kind > 1) {
						this.scriptRunner.updateMonster(this, 0, 0, kind);
					}
					this.finished = true;
				}
				break handled;

			case 1: // Walk
				if (this.frames != null) {
					byte moveFlags = 0;
					byte[] dirs = new byte[5];
					short[] point = new short[2];
					int reported = 0;
					// A waypoint counts as reached when both screen axes are within one walk step
					// (slot 22) of it. Otherwise the unit turns toward it, choosing the mounted
					// block 76 or the walk block 4.
					if (this.waypoints != null && this.waypoints.size() > 0) {
						byte[] node = (byte[]) this.waypoints.firstElement();
						this.engine.isoToScreen(node[0], node[1], point);
						if (Math.abs(this.stats[0] - point[0]) <= this.state[22] && Math.abs(this.stats[1] - point[1]) <= this.state[22]) {
							this.waypoints.removeElement(node);
						} else {
							fillDirection(dirs, point[0], point[1]);
							this.state[9] = dirs[0];
							if (this.mounted) {
								this.state[7] = (byte) (dirs[4] + 76);
							} else {
								this.state[7] = (byte) (dirs[4] + 4);
							}
							this.state[11] = (byte) (this.state[7] % 4);
							this.engine.scriptRunner.checkStuck(this);
						}
						// After the last waypoint the player returns to idle, or to action 12 when
						// mounted; move flag 1 is set and slot 40 cleared.
						if (this.waypoints.size() == 0) {
							if (kind == 1) {
								if (this.mounted) {
									this.mounted = false;
									setAction(this.state[9], this.state[11], 12);
								} else {
									setAction(this.state[9] % 4, this.state[11], 0);
								}
							}
							moveFlags = 1;
							this.state[40] = 0;
						}
					} else if (kind > 1) {
						// Monsters without waypoints chase the target cell in slots 27 and 28. If
						// either is -1 there is none: the monster goes idle, informs the script
						// runner and the tick ends early.
						if (this.state[27] == -1 || this.state[28] == -1) {
							setAction(this.state[9] % 4, this.state[11], 0);
							this.scriptRunner.updateMonster(this, 1, 1, kind);
							this.engine.dirtyMask |= 0x2;
							return false;
						}
						this.engine.isoToScreen(this.state[27], this.state[28], point);
						if (Math.abs(this.stats[0] - point[0]) <= this.state[22] && Math.abs(this.stats[1] - point[1]) <= this.state[22]) {
							if (kind > 1) {
								this.state[27] = -1;
								this.state[28] = -1;
								moveFlags = 1;
								this.state[40] = 0;
							}
						} else {
							fillDirection(dirs, point[0], point[1]);
							this.state[9] = dirs[0];
							this.state[7] = (byte) (dirs[4] + 4);
							this.state[11] = (byte) (this.state[7] % 4);
							this.engine.scriptRunner.checkStuck(this);
						}
					}
					// The next position is one walk step along the facing. Only an actor other
					// than this unit found there blocks the move.
					short[] next = this.engine.tileToScreen(this.stats[0], this.stats[1], this.state[22], this.state[9]);
					short nextX = next[0];
					short nextY = next[1];
					BattleUnit blocker;
					if ((blocker = this.engine.findTargetActor(nextX, nextY, this, true, null, 3)) != null && blocker != this) {
						// The player stops on a frameless unit. It also stops on a unit with a
						// type-4 trigger, whose script is queued in mode 4 with the game switched
						// to screen 4.
						if (kind == 1) {
							if (blocker.frames == null) {
								return true;
							}
							if (blocker.canUseItem(4)) {
								ScriptRunner script = new ScriptRunner(blocker.state[8], 4, this.engine.getCellFlag(-1, blocker.state[8], 0, false), blocker);
								this.engine.effects.addElement(script);
								this.engine.game.nextScreen = 4;
								this.engine.getStat(0, 17, true);
								return true;
							}
						} else if (blocker.frames != null) {
							moveFlags |= 2;
							reported = 1;
							this.scriptRunner.updateMonster(this, 1, moveFlags, kind);
						}
						// Frameless blockers do not stop non-player units.
						if (blocker.frames == null) {
							blocker = null;
						}
					} else if (blocker != null) {
						// Here the only actor found is this unit itself. Monsters report flag 2;
						// the player-kind unit is pushed half a step in the world player's pending
						// push direction, which is then cleared.
						if (kind > 1) {
							moveFlags |= 2;
							reported = 1;
							this.scriptRunner.updateMonster(this, 1, moveFlags, kind);
						} else if (this.engine.player.pushDir >= 0) {
							moveTo(this.state[22] / 2, this.engine.player.pushDir);
							this.engine.player.pushDir = -1;
						}
					}
					// The move succeeds only with no blocker; the cell is recomputed from the new
					// screen position.
					if (blocker == null) {
						this.stats[0] = nextX;
						this.stats[1] = nextY;
						short[] tile = this.engine.screenToIso(this.stats[0], this.stats[1], null, true);
						this.state[0] = (byte) tile[0];
						this.state[1] = (byte) tile[1];
						this.engine.dirtyMask |= 0x2;
					}
					if (kind > 1) {
						if (this.tracked && this.engine.followCamera) {
							this.engine.hud.follow(this);
						}
						// Monsters report progress every even frame unless a block was already
						// reported this tick.
						if (this.state[6] % 2 == 0 && reported == 0) {
							this.scriptRunner.updateMonster(this, 1, moveFlags, kind);
						}
					}
				}
				break handled;

			// Each loop end spends one ammo and restarts the action; with no ammo the plain break
			// returns the unit to idle.
			case 2:
				redraw = false;
				if (moveFinished) {
					if (this.engine.player.ammo <= 0) {
						break;
					}
					this.engine.player.ammo -= 1;
					this.engine.player.refreshAmmo();
					setAction(this.state[9], this.state[11], 2);
				}
				break handled;

			case 3: {
				redraw = false;
				// loadOffsets mode 1 returns 2 when the frame has an attack box. frameTick is 0
				// only on the tick a frame advanced, so with a delay of 2 or more the hit lands
				// once per frame.
				if (this.state[6] != 0 && (loadOffsets(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
					short[] box = new short[4];
					box[0] = ((short) (this.hitBox[0] + this.stats[0]));
					box[1] = ((short) (this.hitBox[1] + this.stats[1]));
					box[2] = ((short) (this.hitBox[2] + this.stats[0]));
					box[3] = ((short) (this.hitBox[3] + this.stats[1]));
					int step;
					if ((step = this.state[21] * this.animSpeed) < 2 || this.frameTick % step == 0) {
						applyHit(box, 3);
					}
				}
				// At the end of an attack monsters hand control to the script runner. The player
				// chains the next combo step unless comboBlocked is still set.
				if (moveFinished) {
					if (kind > 1) {
						this.scriptRunner.updateMonster(this, 3, 0, kind);
					} else {
						// The last combo animations end the combo
						if ((this.state[7] >= 32) && (this.state[7] <= 35)) {
							this.engine.player.comboBlocked = false;
							this.state[12] = 4;
						}
						if (this.state[12] != 0 && !this.engine.player.comboBlocked) {
							setAction(this.state[9], this.state[11], 3);
						} else {
							setAction(this.state[9], this.state[11], 0);
						}
					}
					this.finished = true;
				}
				break handled;
			}

			case 4:
				if (moveFinished && kind > 1) {
					this.scriptRunner.updateMonster(this, 4, 0, kind);
				}
				break handled;

			case 5: // Death
				redraw = false;
				if (moveFinished) {
					// The player holds frame 4 of the death animation.
					if (this.state[13] == 1) {
						this.state[6] = 4;
					}
					this.modifiers[9] = 0;
					this.modifiers[11] = 0;
					kill();
					// Monsters killed outside a wait scatter drops and give experience: stats[14]
					// plus that many percent of the player's skill 1 value, so 40 with value 5
					// gives 42.
					if ((this.state[13] != 1) && (!this.engine.waiting)) {
						this.spawner.scatterDrops(this);
						int reward = this.stats[14] + this.stats[14] * this.engine.player.skills[1][1] / 100;
						this.engine.player.addExperience(reward, false);
					}
					this.finished = true;
				}
				break handled;

			case 6: { // Spawn
				redraw = false;
				int step;
				// On frame 2, once per frame, the unit manager places a unit for skill row
				// state[44] at this unit's position. At the end the unit goes to action 9 while
				// slot 42 is positive, else idle.
				if (this.state[6] == 2 && ((step = this.state[21] * this.animSpeed) < 2 || this.frameTick % step == 0)) {
					this.spawner.placeUnit(this.stats[0], this.stats[1], this.state[9], this.skills[this.state[44]][3],
							this.state[44], this);
				}
				if (moveFinished) {
					if (this.state[42] > 0) {
						setAction(this.state[9], this.state[11], 9);
					} else {
						setAction(this.state[9], this.state[11], 0);
					}
				}
				break handled;
			}

			case 7:
				if (this.state[4] > 0) {
					this.state[4] = ((byte) (this.state[4] - 1));
				}
				if (moveFinished && kind > 1) {
					this.scriptRunner.updateMonster(this, 7, 0, kind);
				}
				break handled;

			case 8: // Hit reaction
				redraw = false;
				// A pending knockback applies on the first tick of a later frame: five steps of 8
				// pixels along knockbackDir, each taken only if free, so up to 40 pixels. It is
				// then cleared.
				if (this.state[6] != 0 && !moveFinished && this.frameTick == 0 && this.knockbackType > 0) {
					switch (this.knockbackType) {
					case 1:
						for (int i = 0; i < 5; i++) {
							moveTo(8, this.knockbackDir);
						}
						break;
					case 2:
						for (int i = 0; i < 5; i++) {
							moveTo(8, this.knockbackDir);
						}
						break;
					default:
						break;
					}
					this.knockbackType = 0;
				}
				// At the end a dead unit enters death with slot 46 set to 7, and a unit with timer
				// 9 running goes idle. Otherwise it resumes walking if waypoints remain, and
				// monsters inform the script runner.
				if (moveFinished) {
					if (this.vitals[0] <= 0) {
						this.state[46] = 7;
						setAction(this.state[9], this.state[11], 5);
					} else if (this.modifiers[9] <= 0) {
						if (this.waypoints != null && this.waypoints.size() > 0) {
							setAction(this.state[9], this.state[11], 1);
						} else {
							setAction(this.state[9], this.state[11], 0);
						}
						if (kind > 1) {
							this.scriptRunner.updateMonster(this, 8, 0, kind);
						}
					} else {
						setAction(this.state[9], this.state[11], 0);
					}
					this.finished = true;
				}
				break handled;

			case 9:
				redraw = false;
				// Action 9 ends, through the plain break, only when the loop finishes with slot 42
				// at zero or below.
				if (moveFinished && this.state[42] <= 0) {
					break;
				}
				break handled;

			case 11:
				redraw = false;
				if (canUseSkill(kind)) {
					return true;
				}
				break handled;

			case 12:
				redraw = false;
				break handled;

			// For these attack actions the action code itself is passed to applyHit as the skill,
			// which selects its damage scaling.
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			case 35:
			case 36:
			case 44:
			case 45:
			case 46:
			case 47:
			case 50:
			case 54:
			case 55:
			case 56:
			case 59: {
				redraw = false;
				if (this.state[6] != 0 && (loadOffsets(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
					short[] box = new short[4];
					box[0] = ((short) (this.hitBox[0] + this.stats[0]));
					box[1] = ((short) (this.hitBox[1] + this.stats[1]));
					box[2] = ((short) (this.hitBox[2] + this.stats[0]));
					box[3] = ((short) (this.hitBox[3] + this.stats[1]));
					int step;
					if ((step = this.state[21] * this.animSpeed) < 2 || this.frameTick % step == 0) {
						applyHit(box, this.state[10]);
					}
				}
				if (moveFinished) {
					setAction(this.state[9], this.state[11], 0);
				}
				break handled;
			}

			case 26:
			case 33: {
				redraw = false;
				if (this.state[6] != 0 && (loadOffsets(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
					short[] box = new short[4];
					// This dash moves 15 pixels along the facing on each hit frame before the box
					// is built, so the box follows the unit.
					moveTo(15, this.state[9]);
					box[0] = ((short) (this.hitBox[0] + this.stats[0]));
					box[1] = ((short) (this.hitBox[1] + this.stats[1]));
					box[2] = ((short) (this.hitBox[2] + this.stats[0]));
					box[3] = ((short) (this.hitBox[3] + this.stats[1]));
					int step;
					if ((step = this.state[21] * this.animSpeed) < 2 || this.frameTick % step == 0) {
						applyHit(box, this.state[10]);
					}
				}
				if (moveFinished) {
					// Restores the player's walk step from its base before the fallback idle.
					this.engine.player.state[22] = this.engine.player.state[32];
					break;
				}
				break handled;
			}

			case 34:
				redraw = false;
				// The player leaves action 34 at once when stance is 0. Otherwise the unit goes
				// idle at the loop end if idleTimer is 0.
				if (kind == 1 && this.stance == 0) {
					paused = false;
					setAction(this.state[9], this.state[11], 0);
				}
				if (moveFinished && this.idleTimer == 0) {
					paused = false;
					break;
				}
				break handled;

			case 37: { // Trample
				// Trample uses skill row 28 for the units it places.
				this.state[44] = 28;
				redraw = false;
				if (this.state[6] != 0 && (loadOffsets(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
					short[] box = new short[4];
					box[0] = ((short) (this.hitBox[0] + this.stats[0]));
					box[1] = ((short) (this.hitBox[1] + this.stats[1]));
					box[2] = ((short) (this.hitBox[2] + this.stats[0]));
					box[3] = ((short) (this.hitBox[3] + this.stats[1]));
					int step;
					if ((step = this.state[21] * this.animSpeed) < 2 || this.frameTick % step == 0) {
						applyHit(box, 37);
					}
				}
				// Each loop shakes the screen and places the skill's unit at the player's
				// position. The action repeats until repeatCount reaches zero, then idles.
				if (moveFinished) {
					this.repeatCount--;
					this.engine.hud.shakeMode = 1;
					this.engine.hud.shakeTime = 20;
					this.spawner.placeUnit(this.engine.player.stats[0], this.engine.player.stats[1], this.state[9],
							this.skills[this.state[44]][3], this.state[44], this);
					if (this.repeatCount == 0) {
						break;
					}
					setAction(this.state[9], this.state[11], 37);
				}
				break handled;
			}

			case 48:
			case 52:
			case 53:
			case 57:
			case 58: {
				redraw = false;
				// These actions shake the screen on every frame after the first and stop the shake
				// when the loop ends.
				if (this.state[6] != 0) {
					this.engine.hud.shakeMode = 1;
					this.engine.hud.shakeTime = 20;
					if ((loadOffsets(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
						short[] box = new short[4];
						box[0] = ((short) (this.hitBox[0] + this.stats[0]));
						box[1] = ((short) (this.hitBox[1] + this.stats[1]));
						box[2] = ((short) (this.hitBox[2] + this.stats[0]));
						box[3] = ((short) (this.hitBox[3] + this.stats[1]));
						int step;
						if ((step = this.state[21] * this.animSpeed) < 2 || this.frameTick % step == 0) {
							applyHit(box, this.state[10]);
						}
					}
				}
				if (moveFinished) {
					this.engine.hud.shakeTime = 0;
					break;
				}
				break handled;
			}

			case 49:
				redraw = false;
				if (moveFinished) {
					setAction(this.state[9], this.state[11], 0);
				}
				break handled;

			case 51: {
				redraw = false;
				if (this.state[6] != 0) {
					this.engine.hud.shakeMode = 1;
					this.engine.hud.shakeTime = 20;
					if ((loadOffsets(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
						short[] box = new short[4];
						// Like the 15-pixel dash, this one steps 10 pixels per hit frame before
						// the box is built.
						moveTo(10, this.state[9]);
						box[0] = ((short) (this.hitBox[0] + this.stats[0]));
						box[1] = ((short) (this.hitBox[1] + this.stats[1]));
						box[2] = ((short) (this.hitBox[2] + this.stats[0]));
						box[3] = ((short) (this.hitBox[3] + this.stats[1]));
						int step;
						if ((step = this.state[21] * this.animSpeed) < 2 || this.frameTick % step == 0) {
							applyHit(box, 51);
						}
					}
				}
				if (moveFinished) {
					this.engine.hud.shakeTime = 0;
					break;
				}
				break handled;
			}

			case 60:
				redraw = false;
				// Every tick spent on frame 1 sets the bonus chosen by buffType to 24000.
				if (this.state[6] == 1) {
					switch (this.buffType) {
					case 1:
						this.bonus1 = 24000;
						break;
					case 2:
						this.bonus2 = 24000;
						break;
					case 3:
						this.bonus3 = 24000;
						break;
					default:
						break;
					}
				}
				if (moveFinished) {
					setAction(this.state[9], this.state[11], 0);
				}
				break handled;

			default:
				break handled;
			}
			// Shared fallback for cases that ended with a plain break.
			setAction(this.state[9], this.state[11], 0);
		}

		// onStep runs only for the player side, outside waits and while neither status timer is
		// active.
		if (this.state[13] == 1 && !this.engine.waiting && this.modifiers[9] <= 0 && this.modifiers[11] <= 0) {
			onStep(addFrame, redraw, updateIndex);
		}
		// A positive stats[2] counts down to a full reset.
		if (this.stats[2] > 0) {
			this.stats[2]--;
			if (this.stats[2] <= 0) {
				reset();
			}
		}
		return false;
	}

	/**
	 * Applies the attack box to every actor in draw order that passes the filters. Damage goes
	 * into target.vitals[2] and takes skill scaling, status chances and blocks before being
	 * subtracted and labelled. The multiplier is in tenths: 10 is normal, a critical is 20 plus
	 * the attacker's skill 17 value.
	 */
	private void applyHit(short[] box, int skill) {
		byte[] dirs = new byte[5];
		for (int n = 0; n < this.engine.sortedActors.size(); n++) {
			int kind = this.typeCode >> 4 & 0x3F;
			BattleUnit target;
			// Targets must be in play, on the other side, not excluded by singleHit, not in any
			// listed action, and overlapping the box. Non-player attackers hit only while the
			// player's statusTimer is not positive.
			if (!(target = (BattleUnit) this.engine.sortedActors.elementAt(n)).isDisabled(true) && getCategory() != target.getCategory()
					&& (kind == 1 || this.engine.player.statusTimer <= 0)
					&& (!this.singleHit || target.state[41] != this.state[13]) && target.state[10] != 11 && target.state[10] != 12
					&& target.state[10] != 46 && target.state[10] != 47 && target.state[10] != 48 && target.state[10] != 51
					&& target.state[10] != 52 && target.state[10] != 53 && target.state[10] != 56 && target.state[10] != 57
					&& target.state[10] != 58 && target.state[10] != 59 && target.state[10] != 27 && target.state[10] != 31
					&& target.state[10] != 33 && target.state[10] != 28 && target.state[10] != 29 && target.state[10] != 30
					&& target.state[10] != 32 && target.state[10] != 36 && target.state[10] != 37 && target.inRange(box)) {
				short multiplier = 10;
				int roll = this.engine.randomInt(100);
				// A hit clears the target's timer 11; skills below may set it again.
				target.modifiers[11] = 0;
				int comboBonus = 0;
				// Against units other than the player, an enhancement value that is a positive
				// multiple of 3 adds 5 crit points per tier: value 6 adds 10.
				if (target != this.engine.player && this.engine.player.equipment[0][4] % 3 == 0 && this.engine.player.equipment[0][4] > 0) {
					int tier;
					comboBonus = (tier = this.engine.player.equipment[0][4] / 3) * 5;
				}
				// Critical hit doubles the damage multiplier
				if (roll < this.critChance + this.stats[8] / 28 + this.stats[24] / 14 + this.modifiers[0] + comboBonus + this.skills[16][1]
						+ (this.bonus2 > 0 ? this.skills[18][1] * 5 : 0)) {
					// Example: crit chance 5, stats[8] 56 (adds 2) and stats[24] 28 (adds 2) with
					// no other bonuses give a critical when the roll is below 9.
					multiplier = (short) (20 + this.skills[17][1]);
				}
				if (kind == 1) {
					// Player damage: minimum is 9/10 of the weapon value plus twice stats[7].
					// Maximum is the weapon value plus weapon × stats[8] / 14 / level plus twice
					// stats[7]. With weapon 50, stats[7] 5, stats[8] 28 and level 10 the range is
					// 55 to 70.
					this.stats[10] = (short) (this.stats[21] * 9 / 10 + (this.stats[7] << 1));
					this.stats[11] = (short) (this.stats[21] + this.stats[21] * this.stats[8] / 14 / this.state[5] + (this.stats[7] << 1));
					short damage = (short) (this.stats[10] + this.engine.randomInt(this.stats[11] - this.stats[10] + 1));
					// Modifier 4 and 5 per skill 7 level lower the armor percentage, so armor 20
					// with a 10 point reduction subtracts 18. A negative result becomes 0 before
					// the percentage boosts.
					target.vitals[2] = damage - target.stats[12] * (100 - this.modifiers[4] - 5 * this.engine.player.skills[7][1]) / 100;
					if (target.vitals[2] < 0) {
						target.vitals[2] = 0;
					}
					if (this.engine.player.bonus1 > 0) {
						target.vitals[2] = target.vitals[2] + target.vitals[2] * this.engine.player.skills[8][1] * 5 / 100;
					}
					if (this.engine.player.equipment[0][4] % 3 == 1) {
						int tier = this.engine.player.equipment[0][4] / 3;
						target.vitals[2] += target.vitals[2] * (tier + 1) * 5 / 100;
					}
					// The multiplier is in tenths, so a critical of 20 doubles the damage.
					target.vitals[2] = target.vitals[2] * multiplier / 10;
				} else {
					short damage = (short) (this.stats[10] + this.engine.randomInt(this.stats[11] - this.stats[10] + 1));
					// Monster hits subtract the target's armor plus stats[8] and stats[9], raised
					// by 5% per player skill 24 level.
					target.vitals[2] = damage - (target.stats[12] + target.stats[8] + target.stats[9]) * (100 + this.engine.player.skills[24][1] * 5) / 100;
					if (target.vitals[2] < 0) {
						target.vitals[2] = 0;
					}
					if (this.engine.player.bonus3 > 0) {
						target.vitals[2] = target.vitals[2] - target.vitals[2] * this.engine.player.skills[27][1] * 5 / 100;
					}
					target.vitals[2] = target.vitals[2] * multiplier / 10;
				}
				// Basic attacks (skill 3) may miss through rollHit, which sets the target's miss
				// flash and skips it. The player's animations 28 to 31 also knock the target back,
				// except kind 20.
				if (skill == 3) {
					if (kind == 1) {
						if (!rollHit(target)) {
							target.state[48] = 5;
							continue;
						}
						if (this.state[7] >= 28 && this.state[7] <= 31) {
							if ((target.typeCode >> 4 & 0x3F) != 20) {
								target.knockbackType = 1;
								target.knockbackDir = (byte) (this.state[7] - 28);
							}
						}
					} else if (!rollHit(target)) {
						target.state[48] = 5;
						continue;
					}
				} else if (skill == 44) {
					// Skill codes scale damage by a base percentage plus a per-level step of the
					// player's matching skill row; skill 47 at level 2 gives (200 + 60) / 100, or
					// 2.6 times.
					target.vitals[2] = target.vitals[2] * (50 + this.engine.player.skills[0][1] * 5) / 100;
				} else if (skill == 45) {
					target.vitals[2] = target.vitals[2] * (80 + this.engine.player.skills[1][1] * 10) / 100;
				} else if (skill == 46) {
					target.vitals[2] = target.vitals[2] * (100 + this.engine.player.skills[2][1] * 20) / 100;
				} else if (skill == 47) {
					target.vitals[2] = target.vitals[2] * (200 + this.engine.player.skills[3][1] * 30) / 100;
				} else if (skill == 48) {
					target.vitals[2] = target.vitals[2] * (400 + this.engine.player.skills[4][1] * 40) / 100;
				} else if (skill == 50) {
					// Skills 50 to 53 also add the skill 15 bonus percent and may set the target's
					// timer 9 to 20; skills 55 to 58 may set timer 11 to 40.
					target.vitals[2] = target.vitals[2] * (100 + this.engine.player.skills[10][1] * 20) / 100 * (100 + this.engine.player.skills[15][1]) / 100;
					if (this.engine.randomInt(100) < this.engine.player.skills[10][1]) {
						target.modifiers[9] = 20;
					}
				} else if (skill == 51) {
					this.singleHit = true;
					target.vitals[2] = target.vitals[2] * (50 + this.engine.player.skills[11][1] * 5) / 100 * (100 + this.engine.player.skills[15][1]) / 100;
					if (this.engine.randomInt(100) < this.engine.player.skills[11][1]) {
						target.modifiers[9] = 20;
					}
				} else if (skill == 52) {
					target.vitals[2] = target.vitals[2] * (300 + this.engine.player.skills[12][1] * 30) / 100 * (100 + this.engine.player.skills[15][1]) / 100;
					if (this.engine.randomInt(100) < 2 * this.engine.player.skills[12][1]) {
						target.modifiers[9] = 20;
					}
				} else if (skill == 53) {
					target.vitals[2] = target.vitals[2] * (500 + this.engine.player.skills[13][1] * 50) / 100 * (100 + this.engine.player.skills[15][1]) / 100;
					if (this.engine.randomInt(100) < 2 * this.engine.player.skills[13][1]) {
						target.modifiers[9] = 20;
					}
				} else if (skill == 59) {
					target.vitals[2] = target.vitals[2] * 10;
				} else if (skill == 54) {
					target.vitals[2] = target.vitals[2] * (80 + this.engine.player.skills[19][1] * 20) / 100;
				} else if (skill == 55) {
					target.vitals[2] = target.vitals[2] * (80 + this.engine.player.skills[20][1] * 10) / 100;
					if (this.engine.randomInt(100) < this.engine.player.skills[20][1]) {
						target.modifiers[11] = 40;
					}
				} else if (skill == 56) {
					target.vitals[2] = target.vitals[2] * (100 + this.engine.player.skills[21][1] * 20) / 100;
					if (this.engine.randomInt(100) < this.engine.player.skills[21][1]) {
						target.modifiers[11] = 40;
					}
				} else if (skill == 57) {
					target.vitals[2] = target.vitals[2] * (200 + this.engine.player.skills[22][1] * 30) / 100;
					if (this.engine.randomInt(100) < 2 * this.engine.player.skills[22][1]) {
						target.modifiers[11] = 40;
					}
				} else if (skill == 58) {
					target.vitals[2] = target.vitals[2] * (400 + this.engine.player.skills[23][1] * 40) / 100;
					if (this.engine.randomInt(100) < 2 * this.engine.player.skills[23][1]) {
						target.modifiers[11] = 40;
					}
				} else if (skill == 35) {
					target.knockbackType = 2;
					target.knockbackDir = (byte) (this.state[7] - 20);
				} else if (skill == 27) {
					target.modifiers[11] = 40;
				} else if (skill == 29) {
					target.modifiers[9] = 20;
				} else if (skill == 31) {
					target.modifiers[11] = 40;
				} else if (skill == 33) {
					this.singleHit = true;
					target.modifiers[9] = 20;
				}
				// Unit kinds 9 and 10 may block hits taken from behind
				if ((target.typeCode >> 4 & 0x3F) == 9 || (target.typeCode >> 4 & 0x3F) == 10) {
					if ((target.typeCode >> 4 & 0x3F) != 9 && (target.typeCode >> 4 & 0x3F) != 10) {
						target.idleTimer--;
						target.fillDirection(dirs, this.stats[0], this.stats[1]);
						target.moveTo(10, target.state[11] % 4 + 2 > 3 ? (int) (byte) (target.state[11] % 4 - 2)
								: (int) (byte) (target.state[11] % 4 + 2));
						target.setAction(dirs[4], dirs[4], 34);
						return;
					}
					// backDir turns the target's direction by two steps mod 4: 3 gives 1. Kind 9
					// blocks 30% and kind 10 50% of basic attacks whose attacker faces backDir. On
					// a block the target steps 10 pixels that way, enters action 34, and the whole
					// call ends, sparing later targets too.
					byte backDir = target.state[11] % 4 + 2 > 3 ? (byte) (target.state[11] % 4 - 2) : (byte) (target.state[11] % 4 + 2);
					int blockChance = 0;
					if ((target.typeCode >> 4 & 0x3F) == 9) {
						blockChance = 30;
					} else if ((target.typeCode >> 4 & 0x3F) == 10) {
						blockChance = 50;
					}
					if (this.engine.randomInt(100) < blockChance && skill == 3 && this.state[9] == backDir) {
						target.fillDirection(dirs, this.stats[0], this.stats[1]);
						target.moveTo(10, backDir);
						target.setAction(dirs[4], dirs[4], 34);
						return;
					}
				}
				// Player hits raise the combo count and restart its 20-tick timer.
				if (kind == 1) {
					this.engine.player.comboCount++;
					this.engine.player.comboTimer = 20;
				}
				// Life steal on basic player attacks: modifier 6 percent of the damage, at least
				// 1, capped at the player's maximum.
				if (kind == 1 && this.engine.player.modifiers[6] > 0 && skill == 3) {
					int heal;
					if ((heal = target.vitals[2] * this.engine.player.modifiers[6] / 100) <= 0) {
						heal = 1;
					}
					this.engine.player.vitals[0] += heal;
					if (this.engine.player.vitals[0] > this.engine.player.vitals[1]) {
						this.engine.player.vitals[0] = this.engine.player.vitals[1];
					}
				}
				if (target.vitals[2] < 0) {
					target.vitals[2] = 0;
				}
				if (target.state[39] == 1) {
					target.state[39] = 2;
				}
				// Targets outside the listed attack actions flinch into action 8 facing the
				// attacker. The attacker's modifiers 2 and 3, plus skill 26 and enhancement values
				// of 2 mod 3 for the player, give chances to start timers 9 and 11 with the
				// world's durations.
				if (target.state[10] != 26 && target.state[10] != 20 && target.state[10] != 21 && target.state[10] != 22 && target.state[10] != 45
						&& target.state[10] != 23 && target.state[10] != 24 && target.state[10] != 25 && target.state[10] != 35) {
					target.fillDirection(dirs, this.stats[0], this.stats[1]);
					target.setAction(dirs[4], dirs[4], 8);
					if (this.modifiers[2] > 0 && this.engine.randomInt(100) < this.modifiers[2]) {
						target.modifiers[9] = this.engine.statusDurations[2];
					}
					if ((this.modifiers[3] > 0 || this.skills[26][1] > 0 || this.engine.player.equipment[0][4] % 3 == 2 && kind == 1) && this.engine.randomInt(100)
							< this.modifiers[3] + this.skills[26][1] + (this.engine.player.equipment[0][4] % 3 == 2 && kind == 1 ? (this.engine.player.equipment[0][4] / 3 + 1) * 5 : 0)) {
						target.modifiers[11] = this.engine.statusDurations[0];
					}
					target.state[42] = 0;
				}
				// At zero the target is forced into action 8 even during an attack, and that
				// action's end moves it to death.
				target.vitals[0] -= target.vitals[2];
				if (target.vitals[0] <= 0) {
					target.vitals[0] = 0;
					target.state[42] = 0;
					target.setAction(dirs[4], dirs[4], 8);
				}
				// Boss health bar
				if (target.state[13] > 1) {
					// The first boss hit while the world is not busy claims the boss bar and loads
					// the name. Later hits refresh it only for the same boss marker.
					if (!this.engine.busy) {
						this.engine.busy = true;
						this.engine.player.bossBarTimer = 30;
						this.engine.player.bossInfo[0] = target.vitals[1];
						this.engine.player.bossInfo[1] = target.vitals[0];
						this.engine.player.bossInfo[2] = target.state[5];
						this.engine.player.bossInfo[3] = target.state[13];
						this.engine.player.bossInfo[4] = target.state[24];
						String[] name = { "" };
						Painter.loadString(this.engine.game.unitTable, target.templateId, 0, 0, name, false);
						this.engine.player.bossName = name[0];
					} else if (target.state[13] == this.engine.player.bossInfo[3]) {
						this.engine.player.bossBarTimer = 30;
						this.engine.player.bossInfo[1] = target.vitals[0];
					}
				}
				// Records the attacker's side for singleHit, then queues a label whose lifetime is
				// the length of the critical or normal text animation.
				target.state[41] = this.state[13];
				int[] label = { target.vitals[2],
						multiplier > 10 ? (int) (short) ((short[]) this.engine.game.critTexts.elementAt(1)).length
								: (int) (short) ((short[]) this.engine.game.hitTexts.elementAt(1)).length, multiplier };
				target.damageLabels.addElement(label);
				// Criticals start a 6-tick flash of type 4, normal hits a 5-tick flash of type 0.
				if (multiplier > 10) {
					target.state[43] = 6;
					target.state[45] = 4;
				} else {
					target.state[43] = 5;
					target.state[45] = 0;
				}
			}
		}
	}

	/**
	 * Returns false on a dodge, when the roll is below the dodge value. The player's dodge is
	 * modifier 1 plus stats[8]/28 plus skill 5; a monster's is its stats[8] less the player's
	 * skills 25 and 26.
	 */
	private boolean rollHit(BattleUnit target) {
		int roll = this.engine.randomInt(100);
		int dodge;
		if (target == this.engine.player) {
			dodge = this.engine.player.modifiers[1] + this.engine.player.stats[8] / 28 + this.engine.player.skills[5][1];
		} else {
			dodge = target.stats[8] - this.engine.player.skills[25][1] - this.engine.player.skills[26][1];
		}
		if (roll < dodge) {
			return false;
		}
		return true;
	}

	/**
	 * Decodes the entry for frame frame of animation anim. Mode 0 sets animSpeed from bits 26-29
	 * and returns 1. Mode 1 loads the attack box from the word indexed by bits 13-25 and returns
	 * 2; mode 2 loads the body box from the word indexed by bits 0-12 and returns 4. A zero word
	 * or an entry of -1 returns 0.
	 */
	private int loadOffsets(int anim, int frame, int mode) {
		this.hitBox[0] = (this.hitBox[1] = this.hitBox[2] = this.hitBox[3] = 0);
		int entry;
		if ((entry = this.engine.game.decodeEntry(this.frames[anim][frame])) != -1) {
			int result = 0;
			switch (mode) {
			case 0:
				this.animSpeed = ((byte) (entry >> 26 & 0xF));
				result = 1;
				break;
			case 1: {
				int packed;
				if ((packed = this.engine.game.fetchWord(entry >> 13 & 0x1FFF)) != 0) {
					// Each box byte is stored with a bias of 128: stored 120 becomes -8, stored
					// 128 becomes 0.
					this.hitBox[0] = ((byte) ((byte) (packed >>> 24) - 128));
					this.hitBox[1] = ((byte) ((byte) (packed >> 16) - 128));
					this.hitBox[2] = ((byte) ((byte) (packed >> 8) - 128));
					this.hitBox[3] = ((byte) ((byte) packed - 128));
					result = 2;
				}
				break;
			}
			case 2: {
				int packed;
				if ((packed = this.engine.game.fetchWord(entry & 0x1FFF)) != 0) {
					this.bodyBox[0] = ((byte) ((byte) (packed >>> 24) - 128));
					this.bodyBox[1] = ((byte) ((byte) (packed >> 16) - 128));
					this.bodyBox[2] = ((byte) ((byte) (packed >> 8) - 128));
					this.bodyBox[3] = ((byte) ((byte) packed - 128));
					result = 4;
				}
				break;
			}
			default:
				break;
			}
			return result;
		}
		return 0;
	}

	/**
	 * Moves distance pixels along direction only when findTargetActor finds nothing at the
	 * destination. A blocked step is dropped, not shortened; otherwise the cell is recomputed.
	 */
	private void moveTo(int distance, int direction) {
		short[] iT = this.engine.tileToScreen(this.stats[0], this.stats[1], distance, direction);
		short nextX = iT[0];
		short nextY = iT[1];
		BattleUnit blocker = this.engine.findTargetActor(nextX, nextY, this, true, null, 3);
		if (blocker == null) {
			this.stats[0] = nextX;
			this.stats[1] = nextY;
			iT = this.engine.screenToIso(this.stats[0], this.stats[1], null, true);
			this.state[0] = ((byte) iT[0]);
			this.state[1] = ((byte) iT[1]);
		}
	}

	/**
	 * Restores full values, clears routes, commands, labels and timers 8 to 13, resets both speed
	 * slots to their bases, and returns to idle. It needs the full arrays, since it touches
	 * commands and modifiers.
	 */
	void reset() {
		this.vitals[0] = this.vitals[1];
		this.stats[4] = this.stats[6];
		this.tracked = false;
		this.waypoints.removeAllElements();
		this.commands.removeAllElements();
		this.damageLabels.removeAllElements();
		for (int i = 0; i < 6; i++) {
			this.modifiers[(i + 8)] = 0;
		}
		this.state[43] = 0;
		this.state[21] = this.state[31];
		this.state[22] = this.state[32];
		setAction(this.state[9], this.state[11], 0);
		this.engine.dirtyMask |= 0x2;
	}

	/** Set while a script waits for this unit to finish its movement. */
	protected boolean waiting;
	/** Whether the unit casts a shadow (movers with frames, not kind 50). */
	protected boolean shadow;

	final void setShadow(boolean shadow) {
		this.shadow = shadow;
	}

	/**
	 * Puts the unit on cell (col, row) at once, like place() without touching frames or
	 * animation. Unless keepPath is set, a queued route is dropped so the unit does not walk on
	 * from its old position.
	 */
	final void placeAt(int col, int row, boolean keepPath) {
		this.state[0] = (this.state[2] = (byte) col);
		this.state[1] = (this.state[3] = (byte) row);
		this.engine.isoToScreen(col, row, this.stats);
		if (!keepPath) {
			this.waypoints.removeAllElements();
		}
		this.engine.dirtyMask |= 0x2;
	}

	/**
	 * Walks along a path to cell (col, row). The route is searched on the world's PathFinder the
	 * way ScriptRunner's move command does it (the player's route avoids every unit with frames,
	 * any other route avoids the player), stored in waypoints, and the walk (action 1) starts
	 * toward its first cell; update() case 1 then follows and consumes the waypoints and returns
	 * the unit to idle at the end. With run set the walk uses the mounted animation. An empty route
	 * (goal unreachable or already reached) leaves the unit idle where it is.
	 */
	final void walkTo(int col, int row, boolean run) {
		PathFinder finder = this.engine.pathFinder;
		this.waypoints.removeAllElements();
		if (finder == null) {
			return;
		}
		blockCells(finder, true);
		finder.search(this.state[0], this.state[1], col, row, GameWorld.DIRECTIONS);
		for (int i = 0; i < finder.path.size(); i++) {
			this.waypoints.addElement(finder.path.elementAt(i));
		}
		// The finder's lists are emptied after the path is copied so the next search starts clean,
		// and the blocked cells are then freed.
		finder.open.removeAllElements();
		finder.closed.removeAllElements();
		finder.path.removeAllElements();
		blockCells(finder, false);
		if (this.waypoints.size() == 0) {
			setAction(this.state[9], this.state[11], 0);
			return;
		}
		if (run) {
			this.mounted = true;
		}
		byte[] node = (byte[]) this.waypoints.firstElement();
		short[] point = new short[2];
		this.engine.isoToScreen(node[0], node[1], point);
		byte[] dirs = new byte[5];
		fillDirection(dirs, point[0], point[1]);
		setAction(dirs[0], dirs[4], 1);
		// Sets the animation again so a run shows the mounted block 76 plus facing instead of the
		// walk block.
		this.state[7] = (byte) (dirs[4] + (this.mounted ? 76 : 4));
	}

	/** Marks (or frees) the cells the route must avoid; must be called in pairs. */
	private void blockCells(PathFinder finder, boolean block) {
		if (this == this.engine.player) {
			for (int i = 0; i < this.engine.actors.size(); i++) {
				BattleUnit other = (BattleUnit) this.engine.actors.elementAt(i);
				if (other.frames != null && other != this) {
					if (block) {
						finder.block(other.state[0], other.state[1]);
					} else {
						finder.unblock(other.state[0], other.state[1]);
					}
				}
			}
		} else if (block) {
			finder.block(this.engine.player.state[0], this.engine.player.state[1]);
		} else {
			finder.unblock(this.engine.player.state[0], this.engine.player.state[1]);
		}
	}

	// SaveScreen's names for load and save (one-line forwards).
	final void readState(DataInputStream in) throws IOException {
		load(in);
	}

	final void writeState(DataOutputStream out) throws IOException {
		save(out);
	}
}
