/*
 * Keeps the battle's moving units and pending drops for GameWorld. placeUnit recycles or creates
 * Missiles and keeps the units Vector ordered by motion[1] through insertSorted; scatterDrops
 * rolls drops onto tiles around a target into spawnPoints, and togglePause collects the ones the
 * player overlaps when it flips the static paused flag. handleAction, also reached through
 * setEntry, places, creates, moves or walks actors found by state[13], while updateSlot edits
 * quest rows, quest markers and effect types of actors found by state[8]. useItem maps item codes
 * to actions and adjustPopulation keeps the player's population within its threshold.
 */
package app.battle;

import java.util.Vector;

public final class UnitManager 
{
	private Painter game;
	private GameWorld world;
	protected Vector units;
	/**
	 * Each entry is a short[5]: [0] amount, [1] and [2] pixel centre, [3] kind, [4] set to 1 by
	 * scatterDrops; togglePause hands [0], [3] and [4] to collect.
	 */
	protected Vector spawnPoints = new Vector();
	/**
	 * Tile offsets for successive drops: the target's own tile, then its four orthogonal
	 * neighbours.
	 */
	protected byte offsets[][] = {
		{0, 0}, {0, 1}, {1, 0}, {0, -1}, {-1, 0}
	};
	/**
	 * Static, so one flag is shared by every UnitManager.
	 */
	static boolean paused = false;

	public UnitManager (GameWorld wh)
	{
		world = wh;
		game = wh.game;
	}
	
	protected final void placeUnit (int p0, int p1, int i, int unitcategory, int j, BattleUnit target)
	{
		int k, index = 0;
		
		// Takes the first sprite id whose category bits (bits 4 to 9 of typeInfo) equal
		// unitcategory; with no match index stays 0 and the first id is used.
		for (k = 0; k < world.spriteIdLists[1].length; k++)
		{
			if (((game.typeInfo[world.spriteIdLists[1][k]] >> 4) & 0x3F) == unitcategory)
			{
				index = k;
				break;
			}
		}
		short unitID = world.spriteIdLists[1][index];
		
		// reuse the first inactive unit if there is one
		for (k = 0; k < units.size(); k++)
		{
			Missile m = (Missile) units.elementAt(k);
			// state[3] below 0 marks an inactive unit; it is removed and re-inserted so the order
			// still holds after init moves it.
			if (!(m.state[3] >= 0))
			{
				units.removeElementAt(k);
				m.init(p0, p1, game.frameSets[unitID], game.typeInfo[unitID], unitcategory, i, j, target, k);
				insertSorted(m, true);
				return;
			}
		}

		Missile m = new Missile(world);
		// A new unit gets units.size() + 1 as its slot argument; insertSorted leaves it out if
		// init leaves state[3] negative.
		m.init(p0, p1, game.frameSets[unitID], game.typeInfo[unitID], unitcategory, i, j, target, units.size() + 1);
		insertSorted(m, true);
	}
	
	public final void togglePause(byte i)
	{
		int scenario = world.getStat(2, 0, false);
		
		// Nothing toggles while the player's state[10] is 6 or 9, and in scenarios 11, 22, 24, 27,
		// 32, 34 and 37 only leaving the paused state is allowed.
		if (!((scenario == 11 || scenario == 22 || scenario == 24 || scenario == 27 ||
			scenario == 32 || scenario == 34 || scenario == 37) && !paused) && !(world.player.state[10] == 6 || world.player.state[10] == 9))
		{
			world.player.state[6] = 0;
			if (paused)
			{
				// The tile from state[22] and state[9] is probed with world.probing raised; a hit
				// returns before paused flips.
				short[] coord = world.tileToScreen(world.player.stats[0], world.player.stats[1], world.player.state[22], world.player.state[9]);
				short x = coord[0]; short y = coord[1];
				
				// stay put while something occupies the tile in front
				world.probing = true;
				if (world.findTargetActor(x, y, world.player, true, null, 3) != null)
				{
					world.probing = false;
					return;
				}
				world.probing = false;
				
				// Restores state[22] from state[32] and starts action 0.
				world.player.state[22] = world.player.state[32];
				world.player.setAction(i, i, 0);
				
				// Each pending drop is treated as a 14x14 box centred on its point. A drop is
				// removed only once collect accepts it.
				// The next drop moves into a removed one's place, so that place is looked at again.
				for (int j = 0; j < spawnPoints.size(); j++)
				{
					short coords[] = (short[]) spawnPoints.elementAt(j);
					// A drop at (100, 60) gives the box (93, 53) to (107, 67).
					short[] rc  = { (short) (coords[1] - 7), (short) (coords[2] - 7), (short) (coords[1] + 7), (short) (coords[2] + 7) };
					if (world.player.inRange(rc) && world.player.collect(coords[0], coords[3], coords[4], true))
					{
						spawnPoints.removeElementAt(j);
						j--;
					}
				}
			} else {
				// Entering the paused state adds one to restCount and starts action 12.
				world.player.restCount++;
				world.player.setAction(i, i, 12);
			}
			paused = !paused;
		}
	}
	
	public final boolean useItem(BattleUnit target, byte item[], byte trigger)
	{
		// Returns false unless the target's state[10] is 0, 1, 4 or 7; item[3] picks an action
		// from a fixed table (12 gives 47), codes 25 to 27 set buffType 1 to 3 with action 60, and
		// codes outside 9 to 27 start no action yet return true.
		world.player.halt();
		if ((target.state[10] == 0 || target.state[10] == 1 || target.state[10] == 4 || target.state[10] == 7) == false) return false;
		
		switch (item[3])
		{
			case 9: target.setAction(trigger, trigger, 44); break;
			case 10: target.setAction(trigger, trigger, 45); break;
			case 11: target.setAction(trigger, trigger, 46); break;
			case 12: target.setAction(trigger, trigger, 47); break;
			case 13:  target.setAction(trigger, trigger, 48); break;
			case 14:  target.setAction(trigger, trigger, 6); break;
			case 15:  target.setAction(trigger, trigger, 50); break;
			case 16: target.setAction(trigger, trigger, 51); break;
			case 17: target.setAction(trigger, trigger, 52); break;
			case 18: target.setAction(trigger, trigger, 53); break;
			case 19:	 target.setAction(trigger, trigger, 59); break;
			case 20: target.setAction(trigger, trigger, 54); break;
			case 21: target.setAction(trigger, trigger, 55); break;
			case 22: target.setAction(trigger, trigger, 56); break;
			case 23: target.setAction(trigger, trigger, 57); break;
			case 24: target.setAction(trigger, trigger, 58); break;
			case 25: target.buffType = 1; target.setAction(trigger, trigger, 60); break;
			case 26: target.buffType = 2; target.setAction(trigger, trigger, 60); break;
			case 27: target.buffType = 3; target.setAction(trigger, trigger, 60); break;
		}
		return true;
	}
	
	// keeps the units ordered by pos[1]
	private boolean insertSorted (Missile m, boolean b)
	{
		// A unit with state[3] below 0 is not inserted and false is returned.
		if (!(m.state[3] >= 0)) return false;
		if (units.size() == 0)
		{
			units.addElement(m);
			return true;
		}
		// A key not above the first goes to the front, one not below the last is appended, others
		// by binary search: keys [2, 5, 9] with y 6 narrow i to 1 and insert at 2, giving [2, 5,
		// 6, 9]; an equal key lands right after its match.
		int y = m.motion[1], i = 0, j = units.size() - 1, k = (j + i) / 2;
		
		if (y <= ((Missile) units.elementAt(0)).motion[1])
		{
			units.insertElementAt(m, 0);
			return true;
		} else if (y < ((Missile) units.elementAt(j)).motion[1]) {
			while (j - i > 1)
			{
				int z = ((Missile) units.elementAt(k)).motion[1];
				if (y == z)
				{
					i = k;
					break;
				} else if (y > z) {
					i = k;
				} else {
					j = k;
				}
				k = (i + j) / 2;
			}
			units.insertElementAt(m, i + 1);
		} else {
			units.insertElementAt(m, j + 1);
		}
		return true;
	}
	
	/**
	 * Returns 1 for codes 5 to 7, 15 to 17 and 24 to 26, and 0 for any other code.
	 */
	static byte categoryOf(byte c)
	{
		switch(c)
		{
			case 5:
			case 6:
			case 7:
			case 15:
			case 16:
			case 17:
			case 24:
			case 25:
			case 26:
				return 1;
		}
		return 0;
	}
	
	final void scatterDrops(BattleUnit target)
	{
		byte i, j = 0;
		short[] ds = new short[2];
		byte p[] = {50, 10, 10, 10, 5, 1};
		// Up to six rolls, one per percent chance in p against world.random(100), place at most
		// five drops; j counts placed drops and picks the offset, so a failed roll leaves the next
		// one aiming at the same tile.
		for (i = 0; (i < p.length) && (j < 5); i++)
		{
			int v = world.random(100);
			int k = (short) target.state[0] + offsets[j][0], l = (short) target.state[1] + offsets[j][1];
			true_stuff:
			{
				// Breaking out of the labelled block skips j++ and the add, so off-grid tiles,
				// failed cell tests and failed rolls place nothing.
				if (k < 0 || k >= world.cellGrid[0].length || l < 0 || l >= world.cellGrid.length) break true_stuff;
				int m = ((world.cellGrid[l][k] >> world.tileInfo[1]) & world.bitMasks[0]) << 1;
				int n;
				// A tile qualifies when its object field is empty or holds a sprite whose category
				// is not 10, and its wall index m is at least 2 with the low four bits of
				// wallBits[m - 1] clear.
				if ((((n = (world.cellGrid[l][k] >> world.tileInfo[2]) & world.bitMasks[1]) <= 0) || (((game.typeInfo[world.spriteIdLists[0][n - 1]] >> 4) & 0x3F) != 10))
					&& ((m >= 2) && ((world.wallBits[m - 1] & 0xF) == 0)))
				{
					short v2[] = new short[5];
					switch(i)
					{
						case 0:
							if (!(v < p[i] && target.stats[15] > 0)) break true_stuff;
							v2[3] = 4;
							// Roll 0 drops stats[15] varied by r percent, r from world.random(31)
							// - 15: 200 with r = -10 gives 200 + (-2000 / 100) = 180, kind 4.
							int r = world.random(31) - 15;
							v2[0] = (short) (target.stats[15] + target.stats[15] * r / 100);
							break;
						case 1: // fall through
						case 2:
						case 3:
						case 4:
						case 5:
							if (!(v < p[i] && target.stats[i + 15] > 0)) break true_stuff;
							// Rolls 1 to 5 read stats[16] to stats[20]; the kind is 0 below
							// player.baseY + 1, 6 below 200 and 7 otherwise, and the amount is one
							// less than the stat.
							if (target.stats[i + 15] < world.player.baseY + 1)
							{
								v2[3] = 0;
							} else if (target.stats[i + 15] < 200) {
								v2[3] = 6;
							} else {
								v2[3] = 7;
							}
							v2[0] = (short) (target.stats[i + 15] - 1);
							break;
						default:
							break;
					}
					j++;
					// The drop is positioned at the pixel point tileToPixel gives for the tile.
					world.tileToPixel(k, l, ds);
					v2[1] = ds[0];
					v2[2] = ds[1];
					v2[4] = 1;
					spawnPoints.addElement(v2);
				}
			}
		}
	}
	
	final boolean adjustPopulation(int p0, int p1, int p2, boolean b)
	{
		// For p1 above 7, population grows only when stack p0 was empty before a gain and shrinks
		// only when a loss empties it; for p1 up to 7 a positive p2 adds one and any other p2
		// removes one.
		if (p1 > 7)
		{
			if (p2 > 0)
			{
				if (world.player.stacks[p0][2] <= 0)
				{
					world.player.population++;
				}
			} else if (p2 < 0) {
				if (world.player.stacks[p0][2] + p2 <= 0)
				{
					world.player.population--;
				}
			}
		} else {
			if (p2 > 0)
			{
				world.player.population++;
			} else {
				world.player.population--;
			}
		}
		// Unless b is set, going over threshold clamps and returns false: threshold 20, population
		// 20 and a gain end at 20 with false.
		if (world.player.population > world.player.threshold && !b)
		{
			world.player.population = world.player.threshold;
			return false;
		}
		return true;
	}

	final void sendRefresh(int target)
	{
		// Only target 2 reloads entries 8 and 2 of unitTable; other targets do nothing.
		if (target == 2)
		{
			Painter.loadString(world.game.unitTable, target, 8, 0, null, false);
			Painter.loadString(world.game.unitTable, target, 2, 0, null, false);
		}
	}

	/** ScriptRunner's name for handleAction (one-line forward). */
	final void setEntry(int index, int request, byte category, byte spawnpattern)
	{
		handleAction(index, request, category, spawnpattern);
	}

	final void handleAction(int index, int request, byte category, byte spawnpattern)
	{
		BattleUnit target = null;
		
		// Index above 1 selects the first actor with frames whose state[13] equals it, index 1 the
		// player, and lower values leave target null.
		if (index > 1)
		{
			for (int j = 0; j < world.actors.size(); j++)
			{
				if (((BattleUnit)world.actors.elementAt(j)).frames != null && ((BattleUnit)world.actors.elementAt(j)).state[13] == index)
				{
					target = (BattleUnit)world.actors.elementAt(j);
					break;
				}
			}
		} else if (index == 1) {
			target = world.player;
		}
		
		switch(request)
		{
			// Request 0 puts the player on tile (category, spawnpattern) and writes the pixel
			// position into stats.
			case 0:
				{
					world.player.state[0] = category;
					world.player.state[1] = spawnpattern;
					world.tileToPixel(category, spawnpattern, world.player.stats);
				}
			break;
			case 1:
				{
					// Request 1 builds an actor from spriteIdLists[1][index], shadowed when frames
					// exist and its category is not 50, with a template for categories 2 to 44;
					// state[8] and state[13] get the ids that updateSlot and later handleAction
					// calls search by.
					BattleUnit p = new BattleUnit(world);
					short typeid = world.spriteIdLists[1][index];
					int modelstat = game.typeInfo[typeid];
					short[][] models = game.frameSets[typeid];
					boolean isShadowed = (models != null) && ((modelstat >> 4 & 0x3F) != 50);
					p.initArrays(isShadowed);
					p.place(0, 0, models, modelstat, 0, typeid);
					if (isShadowed && (modelstat >> 4 & 0x3F) > 1 && (modelstat >> 4 & 0x3F) < 45) p.loadFromTemplate(0, typeid, false);
					world.actors.addElement(p);
					p.state[8] = spawnpattern;
					p.state[13] = category;
				}
			break;
			case 2:
				// coord aliases target.state, so state[0] and state[2] both get the tile x and
				// state[1] and state[3] the tile y.
				byte coord[] = target.state;
				target.state[2] = category;
				coord[0] = category;
				target.state[3] = spawnpattern;
				coord[1] = spawnpattern;
				world.tileToPixel(category, spawnpattern, target.stats);
			break;
			case 3:
				// Request 3 walks the target to the tile, then sets action 0.
				target.walkTo(category, spawnpattern, false);
				target.setAction(0, 0, 0);
			break;
		}
	}
	
	final void updateSlot(BattleUnit target, int index, int slot, int v1, int v2)
	{
		int j;
		BattleUnit p;
		
		switch(index)
		{
			case 0:
				// Index 0 gives every actor whose state[8] is slot frame v1 of the first
				// category-53 sprite as overlay, or clears it for v1 of 5 or more; with no
				// category-53 sprite the first id is used.
				for (j = 0; j < world.actors.size(); j++)
				{
					if ((p = (BattleUnit) world.actors.elementAt(j)).frames != null && p.state[8] == slot)
					{
						if (v1 < 5)
						{
							int k = 0, markerType = 0, modelparts;
							for (k = 0; k < world.spriteIdLists[1].length; k++)
							{
								modelparts = world.spriteIdLists[1][k];
								if (((world.game.typeInfo[modelparts] >> 4) & 0x3F) == 53)
								{
									markerType = k;
									break;
								}
							}
							p.overlayFrames = world.game.frameSets[world.spriteIdLists[1][markerType]][v1];
						} else {
							p.overlayFrames = null;
						}
					}
				}
				break;
			case 3:
				// Index 3 adds v1 to the progress counter of an active quest (state 1 or 2) and
				// lets updateQuest react.
				if (!(world.questRows[slot][0] == 1 || world.questRows[slot][0] == 2)) break;
				world.questRows[slot][4] += v1;
				world.updateQuest(slot);
				break;
			case 5:
				if (!(world.questRows[slot][0] == 1 || world.questRows[slot][0] == 2)) break;
				int k = 0, markerType = 0, modelparts;
				for (k = 0; k < world.spriteIdLists[1].length; k++)
				{
					modelparts = world.spriteIdLists[1][k];
					if (((world.game.typeInfo[modelparts] >> 4) & 0x3F) == 53)
					{
						markerType = k;
						break;
					}
				}
				
				// Index 5 picks the marker: quest types other than 1 and 3 use frame state + 2 (3
				// or 4), types 1 and 3 use 4 when hasItems(v2, v1, goal) holds and 3 otherwise.
				if (!(world.questRows[slot][1] == 1 || world.questRows[slot][1] == 3))
				{
					target.overlayFrames = world.game.frameSets[world.spriteIdLists[1][markerType]][world.questRows[slot][0] + 2];
				} else {
					if (world.player.hasItems(v2, v1, world.questRows[slot][3]))
					{
						target.overlayFrames = world.game.frameSets[world.spriteIdLists[1][markerType]][4];
					} else {
						target.overlayFrames = world.game.frameSets[world.spriteIdLists[1][markerType]][3];
					}
				}
				break;
			case 6:
				// Index 6 stores v1 as the quest state; both branches store the same value.
				if (v1 == 1)
				{
					world.questRows[slot][0] = 1;
				} else {
					world.questRows[slot][0] = (byte) v1;
				}
				break;
			case 7:
				// Index 7 sets effectType to v1 + 1 on the player for slot 1, else on the first
				// actor whose state[8] is slot.
				if (slot == 1)
				{
					world.player.effectType = (byte) (v1 + 1);
				} else {
					for (j = 0; j < world.actors.size(); j++)
					{
						if ((p = (BattleUnit) world.actors.elementAt(j)).frames != null && p.state[8] == slot)
						{
							p.effectType = (byte) (v1 + 1);
							break;
						}
					}
				}
			break;
		}
	}
}
