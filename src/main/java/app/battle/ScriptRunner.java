/*
 * Interprets rows of packed 32-bit commands stored in game.flagRows and runs the per-frame AI of
 * battle units. runScript must be called on a runner built from a GameWorld. It takes a second,
 * data-only runner that holds a row index, a read position, filters and an optional actor. It
 * decodes commands from that position and applies them to the world, player, HUD, screen and
 * units. It stops either at the end of the row, where the runner is removed from game.effects, or
 * at a waiting command, where it leaves nextState for the caller to act on. The wait helpers
 * return false while the camera or units are still moving and call resetView on each such frame.
 * updateMonster drives each unit through a phase kept in state[29], using the chase and wander
 * helpers and a per-unit command queue that runNextStep pops.
 */
package app.battle;

import java.util.Vector;

public final class ScriptRunner {

	private Painter screen;
	private GameWorld game;
	/**
	 * Only set while a save command (command 4, sub 3) runs, then cleared again.
	 */
	private SaveScreen saveScreen;
	/**
	 * Index of the row in game.flagRows that this runner reads.
	 */
	int scriptId;
	/**
	 * Mode filter: a command runs only if its bits 24-27 are 0 or equal this value.
	 */
	int mode;
	/**
	 * Read position in the row. A command that ends the run early leaves pc on its own index, so
	 * the runner stays in game.effects until pc reaches the row length.
	 */
	int pc;
	/**
	 * Trigger kind: only commands whose top four bits equal this value are run.
	 */
	private int kind;
	/**
	 * Result code set by a command that stops the run early (for example 6 after a message, 1 or 2
	 * after a quest check), for the caller to act on.
	 */
	int nextState;
	/**
	 * Unit that commands 2, 5, 10 and 14 act on; null for runners started by startScript.
	 */
	BattleUnit actor;

	/**
	 * Executing runner: holds the world and its painter, and runs the data-only runners passed to
	 * runScript.
	 */
	public ScriptRunner(GameWorld world) {
		this.game = world;
		this.screen = world.game;
	}

	/**
	 * Data-only runner: game and screen stay null, so it is only passed to runScript on a
	 * world-bound instance and is never run by itself.
	 */
	public ScriptRunner(int scriptId, int kind, int mode, BattleUnit actor) {
		this.scriptId = scriptId;
		this.kind = kind;
		this.mode = mode;
		this.actor = actor;
	}

	/**
	 * Runs script's row from script.pc. It returns true if a kind-4 command matched or a stage
	 * change ran, and false otherwise. Commands that end the loop early keep script in
	 * game.effects for a later call.
	 */
	final boolean runScript(ScriptRunner script) {
		// A row that is null, or a runner in mode 7, is dropped from the stack without running
		// anything.
		if ((this.game.flagRows[script.scriptId] == null) || (script.mode == 7)) {
			this.game.effects.removeElement(script);
			return false;
		}
		boolean result = false;
		// counter is copied back to script.pc after each entry, so pc holds the index of the last
		// entry looked at.
		int counter = script.pc;

		scriptLoop:
		while (counter < this.game.flagRows[script.scriptId].length) {
			// bits 28-31: trigger kind, bits 24-27: mode filter, bits 20-23: command
			if ((this.game.flagRows[script.scriptId][counter] >> 28 & 0xF) == script.kind) {

				// Mask 0 matches every mode. For example, with script.mode 3, masks 0 and 3 run
				// and mask 5 is skipped.
				int mask = this.game.flagRows[script.scriptId][counter] >> 24 & 0xF;
				if ((mask == 0) || (mask == script.mode)) {
					// For kind 4, each matching entry first returns an idle player to a stand
					// action (12 while UnitManager is paused, else 0) and closes every screen.
					// This is skipped when the player has waypoints or state[10] is 2.
					if (script.kind == 4) {
						if (this.game.player.waypoints.size() == 0) {
							if (this.game.player.state[10] != 2) {
								if (UnitManager.paused) {
									this.game.player.setAction(this.game.player.state[9], this.game.player.state[11],12);
								} else {
									this.game.player.setAction(this.game.player.state[9], this.game.player.state[11],0);
								}
							}
						}

						this.screen.closeAll();
						result = true;
					}
					// Bits 20-23 pick the command. Values 11 and 15 have no case, so those entries
					// are passed over.
					switch (this.game.flagRows[script.scriptId][counter] >> 20 & 0xF) {
					case 0:
						// Message: bits 14-19 give the text index and bits 10-13 the message type.
						// The line counter restarts at 0.
						int resIndex = this.game.flagRows[script.scriptId][counter] >> 14 & 0x3F;
						int msgVersion = this.game.flagRows[script.scriptId][counter] >> 10 & 0xF;
						this.game.textIndex = resIndex;
						this.game.msgType = msgVersion;
						this.game.msgLine = 0;
						// The loop stops before pc is advanced, so pc still points at this message
						// entry.
						script.nextState = 6;
						break scriptLoop;
					case 1:
						// Stage change: bits 14-19 give the stage, bits 8-13 and 2-7 the cell, and
						// bits 0-1 the facing.
						int stageId = this.game.flagRows[script.scriptId][counter] >> 14 & 0x3F;
						int stageX = this.game.flagRows[script.scriptId][counter] >> 8 & 0x3F;
						int stageY = this.game.flagRows[script.scriptId][counter] >> 2 & 0x3F;
						int stageDir = this.game.flagRows[script.scriptId][counter] & 0x3;
						this.game.stageChanging = true;
						this.game.enterStage(stageId, stageX, stageY, stageDir, false);
						// The camera aims one cell ahead of the player in the player's facing
						// (state[9]). For example, a spawn at (10,4) with DIRECTIONS giving (0,1)
						// aims at cell (10,5).
						short[] targetPos = new short[2];
						this.game.isoToScreen(stageX + this.game.DIRECTIONS[this.game.player.state[9]][0],
								stageY + this.game.DIRECTIONS[this.game.player.state[9]][1], targetPos);
						this.game.targetX = targetPos[0];
						this.game.targetY = targetPos[1];
						this.game.scrollCamera(this.game.targetX, this.game.targetY, false, false);
						// Only the player is put back in the draw list, because the new stage's
						// units come from enterStage.
						this.game.sortedActors.removeAllElements();
						this.game.addSortedActor(this.game.player);
						this.game.dirtyMask = 127;
						// All stacked scripts are dropped, this one included, so nothing from the
						// old stage runs again. The return skips the pc update and the removal at
						// the end.
						this.game.effects.removeAllElements();
						return true;
					case 2:
						// The low 20 bits are stored in the actor's stats[2] when an actor is set.
						// Otherwise they are passed to getStat with selector 5 when this row is
						// the same array as row 0, and selector 4 for any other row.
						int varId = this.game.flagRows[script.scriptId][counter] & 0xFFFFF;
						if (script.actor != null) {
							script.actor.stats[2] = ((short) varId);
						} else if (this.game.flagRows[script.scriptId] == this.game.flagRows[0]) {
							this.game.getStat(5, varId, true);
						} else {
							this.game.getStat(4, varId, true);
						}
						break;
					case 3:
						// Cell flag: x from bits 12-19, y from bits 4-11, and flag index from bits
						// 0-3.
						int cellX = this.game.flagRows[script.scriptId][counter] >> 12 & 0xFF;
						int cellY = this.game.flagRows[script.scriptId][counter] >> 4 & 0xFF;
						int cellIdx = this.game.flagRows[script.scriptId][counter] & 0xF;
						this.game.getCellFlag(cellX, cellY, cellIdx, true);
						break;
					case 4:
						// System command: sub from bits 17-19, p1 from bits 12-16 (0-31), p2 from
						// bits 6-11, p3 from bits 0-5.
						int sub = this.game.flagRows[script.scriptId][counter] >> 17 & 0x7;
						int p1 = this.game.flagRows[script.scriptId][counter] >> 12 & 0x1F;
						int p2 = this.game.flagRows[script.scriptId][counter] >> 6 & 0x3F;
						int p3 = this.game.flagRows[script.scriptId][counter] & 0x3F;

						switch (sub) {
						case 1:
							// Sub 1 stores p1/p2 as the event, empties the scene stack and
							// switches the painter to mode 4.
							this.game.getStat(0, 16, true);
							this.game.eventValue = ((byte) p2);
							this.game.eventKind = ((byte) p1);
							this.game.scenes.removeAllElements();
							this.game.scenes.trimToSize();
							this.screen.mode = 4;
							break;
						case 2:
							// Sub 2 sets the pause flag only when p1 is 1; any other value clears
							// it.
							if (p1 == 1) {
								this.screen.pauseFlag = true;
							} else {
								this.screen.pauseFlag = false;
							}
							break;
						case 3:
							// Sub 3 saves through a temporary SaveScreen that is dropped right
							// after saveGame, then ends the run with nextState 1.
							this.screen.stepFlags[4] = 1;
							this.saveScreen = new SaveScreen(this.game);
							this.saveScreen.saveGame();
							this.saveScreen = null;
							this.game.getStat(0, 17, true);
							script.nextState = 1;
							break scriptLoop;
						case 4:
							// p1 0 shows a fixed message only when player.state[5] is 99. p1 1
							// ends the run with nextState 1. p1 6 to 9 set one unlock flag each,
							// then clear scenes and switch to mode 4. p1 10 clears expHistory[0].
							if (p1 == 0) {
								if (this.game.player.state[5] == 99) {
									DialogView.getInstance(this.game).show("等级已经最高", null, 2);
								}
							} else if (p1 == 1) {
								this.game.getStat(0, 17, true);
								script.nextState = 1;
								break scriptLoop;
							} else if (p1 == 6) {
								this.game.player.unlockedA = true;
								this.game.getStat(0, 8, true);
								this.game.scenes.removeAllElements();
								this.game.scenes.trimToSize();
								this.screen.mode = 4;
							} else if (p1 == 7) {
								this.game.player.unlockedB = true;
								this.game.getStat(0, 7, true);
								this.game.scenes.removeAllElements();
								this.game.scenes.trimToSize();
								this.screen.mode = 4;
							} else if (p1 == 8) {
								this.game.player.unlockedC = true;
								this.game.getStat(0, 7, true);
								this.game.scenes.removeAllElements();
								this.game.scenes.trimToSize();
								this.screen.mode = 4;
							} else if (p1 == 9) {
								this.game.player.unlockedD = true;
								this.game.getStat(0, 6, true);
								this.game.scenes.removeAllElements();
								this.game.scenes.trimToSize();
								this.screen.mode = 4;
							} else if (p1 == 10) {
								this.game.player.expHistory[0] = 0;
							}
							break;
						case 5:
							// Sub 5 pans the camera to cell (p2, p3) and waits with nextState 5.
							short[] tmp = new short[2];
							this.game.isoToScreen(p2, p3, tmp);
							this.game.panX = tmp[0];
							this.game.panY = tmp[1];
							this.game.waiting = true;
							script.nextState = 5;
							break scriptLoop;
						case 6:
							// With p1 2 a step count is set: p2 5 gives maxSteps 50, and the run
							// waits with nextState 7.
							if (p1 == 2) {
								this.game.stepIndex = 0;
								this.game.maxSteps = (p2 * 10);
								script.nextState = 7;
								break scriptLoop;
							}
							// p1 1 gives control back to the player and HUD. Any p1 other than 1
							// or 2 takes control away. Both end with nextState 4.
							if (p1 == 1) {
								this.game.player.state[21] = this.game.player.state[31];
								this.game.player.controlled = true;
								this.game.hud.active = true;
								this.game.hud.phase = 0;
								this.game.hud.locked = false;
								script.nextState = 4;
								break scriptLoop;
							}
							this.game.player.controlled = false;
							this.game.hud.active = false;
							script.nextState = 4;
							break scriptLoop;
						case 7:
							// Sub 7 refills vitals[0] from vitals[1] and stats[4] from stats[6]
							// before the confirm dialog, so the refill applies whether or not the
							// player confirms.
							this.game.player.vitals[0] = this.game.player.vitals[1];
							this.game.player.stats[4] = this.game.player.stats[6];
							DialogView dlg = DialogView.getInstance(this.game);
							boolean confirmed = dlg.showConfirm(this.screen.getMessage(4, 9), 0);
							if (confirmed) {
								this.screen.overlay = new SaveScreen(this.game);
								// The current pending screen is kept in savedMode before screen
								// 103 takes its place.
								this.screen.savedMode = Painter.pendingScreen;
								Painter.pendingScreen = 103;
								this.screen.timerSet = true;
							}
						}
						break;
					case 5:
						// Spawn: it needs an actor, and does nothing without one. Bits 14-19
						// become state[13], bits 8-13 and 2-7 the cell, and bits 0-1 the facing.
						if (script.actor != null) {

							int typeVal = this.game.flagRows[script.scriptId][counter] >> 14 & 0x3F;
							int spawnX = this.game.flagRows[script.scriptId][counter] >> 8 & 0x3F;
							int spawnY = this.game.flagRows[script.scriptId][counter] >> 2 & 0x3F;
							int spawnDir = this.game.flagRows[script.scriptId][counter] & 0x3;

							script.actor.state[13] = ((byte) typeVal);
							script.actor.placeAt(spawnX, spawnY, false);
							script.actor.setAction(spawnDir, spawnDir, 0);
						}
						break;
					case 6:
						// Reward: the amount is stored offset by 200 in bits 3-11. For example, a
						// field of 250 gives 50, and one of 150 gives -50. Kind 4 replaces the
						// type with the amount times 10, so 50 becomes 500.
						int rewardType = this.game.flagRows[script.scriptId][counter] >> 12 & 0xFF;
						int rewardAmount = (this.game.flagRows[script.scriptId][counter] >> 3 & 0x1FF) - 200;
						int rewardKind = this.game.flagRows[script.scriptId][counter] & 0x7;
						if (rewardKind == 4) {
							rewardType = rewardAmount * 10;
						}
						// When tryAdd refuses, the reward is dropped next to the player as a
						// five-short record [type, screenX, screenY, kind, amount] in
						// inputState.spawnPoints.
						if (!this.game.player.tryAdd(rewardType, rewardKind, rewardAmount, true)) {
							short[] itemPos = new short[2];
							int rx = (short) this.game.player.state[0] + this.game.inputState.offsets[0][0];
							int ry = (short) this.game.player.state[1] + this.game.inputState.offsets[0][1];
							short[] itemData = new short[5];
							itemData[0] = ((short) rewardType);
							itemData[3] = ((short) rewardKind);
							itemData[4] = ((short) rewardAmount);
							this.game.isoToScreen(rx, ry, itemPos);
							itemData[1] = itemPos[0];
							itemData[2] = itemPos[1];
							this.game.inputState.spawnPoints.addElement(itemData);
						}
						break;
					case 7:
						// Value change: bits 0-13 hold the amount offset by 8000. For example,
						// 8100 adds 100 and 7900 subtracts 100. Selector 0 goes to addValue and
						// selector 1 to the player timer; any other selector does nothing.
						int valSelector = this.game.flagRows[script.scriptId][counter] >> 14 & 0x3F;
						int valAmount = (this.game.flagRows[script.scriptId][counter] & 0x3FFF) - 8000;
						if (valSelector == 0) {
							this.game.player.addValue(valAmount, false);
						} else if (valSelector == 1) {
							this.game.player.timer += valAmount;
						}
						break;
					case 8:
						// Flag write: bits 12-19 pick the set, bits 0-7 the index, and bits 8-11
						// the value.
						int saveField = this.game.getStat(2, 0, false);
						int flagSet = this.game.flagRows[script.scriptId][counter] >> 12 & 0xFF;
						int flagIndex = this.game.flagRows[script.scriptId][counter] & 0xFF;
						int flagVal = this.game.flagRows[script.scriptId][counter] >> 8 & 0xF;
						if (this.game.stateFlags[flagSet] != null) {
							// A value of 0 writes nothing, so this command can set a flag but not
							// clear it.
							if (flagVal > 0) {
								this.game.stateFlags[flagSet][flagIndex] = ((byte) flagVal);
							}
							// When the set is the one getStat(2,0) returns, units whose state[8]
							// matches the index get state[7] = -1. updateMonster then skips them.
							if (flagSet == saveField) {
								for (int i = 0; i < this.game.actors.size(); i++) {
									BattleUnit other;
									if ((other = ((BattleUnit) this.game.actors.elementAt(i))).state[8] == flagIndex) {
										other.state[7] = -1;
									}
								}
							}
						}
						break;
					case 9:
						// Unit command: bits 15-19 pick the target, bits 12-14 the mode, and bits
						// 6-11 and 0-5 two arguments.
						int targetType = this.game.flagRows[script.scriptId][counter] >> 15 & 0x1F;
						int moveMode = this.game.flagRows[script.scriptId][counter] >> 12 & 0x7;
						int posArg1 = this.game.flagRows[script.scriptId][counter] >> 6 & 0x3F;
						int posArg2 = this.game.flagRows[script.scriptId][counter] & 0x3F;
						BattleUnit target = null;
						// Target values above 1 pick the first drawable unit whose state[13]
						// equals the value. Value 1 picks the player, and value 0 leaves target
						// null.
						if (targetType > 1) {
							for (int i = 0; i < this.game.actors.size(); i++) {
								if ((((BattleUnit) this.game.actors.elementAt(i)).frames != null)
										&& (((BattleUnit) this.game.actors.elementAt(i)).state[13] == targetType)) {
									target = (BattleUnit) this.game.actors.elementAt(i);
									break;
								}
							}
						} else if (targetType == 1) {
							target = this.game.player;
						}
						switch (moveMode) {
						case 0: {
							// Uses the shared scriptRunner for pathing, so the search state
							// lives on one PathFinder for the whole world.
							if ((target.state[13] == 1) && (target.state[10] == 12)) {
								this.game.player.mounted = true;
							}
							this.game.waiting = true;
							ScriptRunner runner = this.game.scriptRunner;
							byte goalX = (byte) posArg1;
							byte goalY = (byte) posArg2;
							// Without a pathfinder, mode 0 only sets the wait flag and leaves the
							// target where it is.
							if (runner.game.pathFinder != null) {
								// the other units block the route while it is searched
								if (target == runner.game.player) {
									for (int i = 0; i < runner.game.actors.size(); i++) {
										BattleUnit other;
										if ((other = (BattleUnit) runner.game.actors.elementAt(i)).frames != null) {
											runner.game.pathFinder.block(other.state[0], other.state[1]);
										}
									}
								} else {
									runner.game.pathFinder.block(runner.game.player.state[0], runner.game.player.state[1]);
								}
								runner.game.pathFinder.search(target.state[0], target.state[1], goalX, goalY, GameWorld.DIRECTIONS);
								// The path is copied element by element into a new Vector before
								// the finder's lists are emptied below, so the waypoints survive
								// that clearing.
								target.waypoints = new Vector();
								for (int i = 0; i < runner.game.pathFinder.path.size(); i++) {
									target.waypoints.addElement(runner.game.pathFinder.path.elementAt(i));
								}
								// Emptying open, closed and path leaves the shared finder ready
								// for the next search.
								PathFinder finder = runner.game.pathFinder;
								finder.open.removeAllElements();
								finder.open.trimToSize();
								finder.closed.removeAllElements();
								finder.closed.trimToSize();
								finder.path.removeAllElements();
								finder.path.trimToSize();
								if (target == runner.game.player) {
									for (int i = 0; i < runner.game.actors.size(); i++) {
										BattleUnit other;
										if ((other = (BattleUnit) runner.game.actors.elementAt(i)).frames != null) {
											runner.game.pathFinder.unblock(other.state[0], other.state[1]);
										}
									}
								} else {
									runner.game.pathFinder.unblock(runner.game.player.state[0], runner.game.player.state[1]);
								}
								// An empty path (no route found) puts the target into a stand pose
								// instead of walking.
								if (target.waypoints.size() != 0) {
									runner.moveActorTo(target, ((byte[]) target.waypoints.firstElement())[0],
											((byte[]) target.waypoints.firstElement())[1]);
								} else {
									target.setAction(target.state[9], target.state[11], 0);
								}
							}
							break;
						}
						case 1:
							// Mode 1 waits with nextState 8. Only a non-player target is also
							// flagged as waiting and puts the world in battle.
							this.game.waiting = true;
							if (targetType > 1) {
								this.game.inBattle = true;
								target.waiting = true;
							}
							script.nextState = 8;
							break scriptLoop;
						case 2:
							// Mode 2 plays action posArg2 facing posArg1 and waits with nextState
							// 9. waitForHero checks focusActor and awaitedAction. With a null
							// target nothing happens and the run goes on.
							if (target != null) {
								this.game.waiting = true;
								this.game.cutsceneActive = true;
								target.finished = false;
								target.setAction(posArg1, posArg1, posArg2);
								this.game.dirty = false;
								this.game.focusActor = target;
								// dirty false makes waitForHero wait at least one more frame
								// before it can report done.
								this.game.awaitedAction = posArg2;
								script.nextState = 9;
								break scriptLoop;
							}
							break;
						case 3:
							// Mode 3 places a new unit of type targetType at cell (posArg1,
							// posArg2).
							short[] spawnPos = new short[2];
							this.game.isoToScreen(posArg1, posArg2, spawnPos);
							this.game.inputState.placeUnit(spawnPos[0], spawnPos[1], 0, targetType, 80, null);
							break;
						case 4:
							// Mode 4 plays the action without waiting. Action 11 also pauses
							// UnitManager, which later turns kind-4 idle poses into action 12.
							if (target != null) {
								target.setAction(posArg1, posArg1, posArg2);
								if (posArg2 == 11) {
									UnitManager.paused = true;
								}
								target.finished = false;
								if (target.state[10] == 5) {
									target.state[46] = 7;
								}
							}
							break;
						case 5:
							// Mode 5 with target 0 moves the HUD; with target 1 it shows the HUD
							// when posArg1 is 1 and hides it otherwise.
							if (targetType == 0) {
								this.game.hud.offX = ((byte) posArg1);
								this.game.hud.offY = ((byte) posArg2);
							}
							if (targetType == 1) {
								if (posArg1 == 1) {
									this.game.hud.shown = true;
								} else {
									this.game.hud.shown = false;
								}
							}
							break;
						case 6:
							// Mode 6 with target 0 sets the player's hidden and controlled flags
							// from posArg1 and posArg2 (1 means true).
							if (targetType == 0) {
								if (posArg1 == 1) {
									this.game.player.hidden = true;
								} else {
									this.game.player.hidden = false;
								}
								if (posArg2 == 1) {
									this.game.player.controlled = true;
								} else {
									this.game.player.controlled = false;
								}
							}
							// Target 1 leaves the game for the menu. The order matters: the HUD,
							// dialog and player are dropped and missiles are marked with -1 before
							// resources are released and the menu resources are loaded.
							if (targetType == 1) {
								this.screen.pauseFlag = false;
								this.screen.setMode(game);
								if (this.game.hud != null) {
									this.game.hud = null;
								}
								DialogView.getInstance(this.game).reset();
								this.game.player = null;

								for (int i = 0; i < this.game.inputState.units.size(); i++) {
									((Missile) this.game.inputState.units.elementAt(i)).state[3] = -1;
								}

								this.screen.releaseResources();
								System.gc();
								BaseScreen.mode = -1;
								this.game.stageId = -1;
								this.screen.loadResource(4, this.screen.gameResource, false);
								this.screen.loadResource(1, this.screen.menuResource, true);
								Painter.pendingScreen = 100;
								this.screen.setView(0, -1);
								// This script stays stacked (pc is not advanced), so the stack is emptied here, or the
								// next game would run this quit command again once its own scripts are done.
								this.game.effects.removeAllElements();
								return false;
							}
							break;
						case 7:
							// Both arguments are stored plus one, so a field of 0 gives -1 and a
							// field of 3 gives 2.
							this.screen.setView(posArg1 - 1, posArg2 - 1);
						}
						break;
					case 10:
						// Quest command: bits 16-19 pick the sub, bits 11-15 the quest (0-31),
						// bits 3-10 the type, and bits 0-2 an extra value.
						int mode2 = this.game.flagRows[script.scriptId][counter] >> 16 & 0xF;
						int promptVal = this.game.flagRows[script.scriptId][counter] >> 11 & 0x1F;
						int promptType = this.game.flagRows[script.scriptId][counter] >> 3 & 0xFF;
						int promptMsg = this.game.flagRows[script.scriptId][counter] & 0x7;
						switch (mode2) {
						// Sub 1 with type 1 opens the quest view for promptVal, pushing a
						// TaskScreen only if no scene is open, and waits with nextState 10. Any
						// other type is written as the quest's status.
						case 1:
							if (promptType == 1) {
								this.game.pendingQuest = ((byte) promptVal);
								this.game.lastItem = -1;
								this.screen.mode = 17;
								if (this.game.scenes.size() == 0) {
									BaseScreen.mode = 3;
									BaseScreen.tab = 1;
									TaskScreen tsScr = new TaskScreen(game);
									game.scenes.addElement(tsScr);
								}
								this.game.questIndex = promptVal;
								script.nextState = 10;
								break scriptLoop;
							}
							this.game.questRows[promptVal][0] = ((byte) promptType);
							break;
						case 2:
							// Sub 2 branches on quest status: nextState 1 on a match, 2 otherwise.
							// Type 1 also matches status 2. For example, status 2 with type 1
							// gives 1, and status 2 with type 3 gives 2.
							if (promptType == 1) {
								if ((this.game.questRows[promptVal][0] == promptType)
										|| (this.game.questRows[promptVal][0] == 2)) {
									this.game.getStat(0, 17, true);
									script.nextState = 1;
									break scriptLoop;
								}
								this.game.getStat(0, 17, true);
								script.nextState = 2;
								break scriptLoop;
							}
							if (this.game.questRows[promptVal][0] == promptType) {
								this.game.getStat(0, 17, true);
								script.nextState = 1;
								break scriptLoop;
							}
							this.game.getStat(0, 17, true);
							script.nextState = 2;
							break scriptLoop;
						// Sub 4 branches on progress. Quests whose questRows[..][1] is 1 or 3
						// check the player's items against the goal in questRows[..][3]; others
						// compare the count in [4] with that goal. It gives nextState 1 when met
						// and 2 otherwise.
						case 4:
							boolean success;
							if ((this.game.questRows[promptVal][1] == 1) || (this.game.questRows[promptVal][1] == 3)) {
								success = this.game.player.hasItems(promptMsg, promptType, this.game.questRows[promptVal][3]);
								if (success) {
									this.game.getStat(0, 17, true);
									script.nextState = 1;
									break scriptLoop;
								}
								this.game.getStat(0, 17, true);
								script.nextState = 2;
								break scriptLoop;
							}
							if (this.game.questRows[promptVal][4] >= this.game.questRows[promptVal][3]) {
								this.game.getStat(0, 17, true);
								script.nextState = 1;
								break scriptLoop;
							}
							this.game.getStat(0, 17, true);
							script.nextState = 2;
							break scriptLoop;
						default:
							// Subs 0, 3 and 5-15 are passed to inputState.updateSlot with the
							// runner's actor, which may be null.
							this.game.inputState.updateSlot(script.actor, mode2, promptVal, promptType, promptMsg);
						}
						break;
					case 12:
						// Ends this run with nextState 3. GameWorld has no step for 3, so it is ended here by
						// removing the script.
						this.game.getStat(0, 17, true);
						script.nextState = 3;
						// That is: pc goes to the row end, and this runner and the branch runners of the same
						// script leave the stack.
						script.pc = this.game.flagRows[script.scriptId].length;
						for (int i = this.game.effects.size() - 1; i >= 0; i--) {
							if (((ScriptRunner) this.game.effects.elementAt(i)).scriptId == script.scriptId) {
								this.game.effects.removeElementAt(i);
							}
						}
						return false;
					case 13:
						// Entry setup: bits 14-19, 12-13, 6-11 and 0-5 go to inputState.setEntry
						// as page, sub-index, chapter and quest.
						int currentPage = this.game.flagRows[script.scriptId][counter] >> 14 & 0x3F;
						int subIndex = this.game.flagRows[script.scriptId][counter] >> 12 & 0x3;
						int chapterIdx = this.game.flagRows[script.scriptId][counter] >> 6 & 0x3F;
						int questIdx = this.game.flagRows[script.scriptId][counter] & 0x3F;
						this.game.inputState.setEntry(currentPage, subIndex, (byte) chapterIdx, (byte) questIdx);
						break;
					case 14:
						// Actor command: bits 17-19 give a mask and bits 5-16 a 12-bit payload
						// (0-4095). Mask 7 marks the actor with state[7] = -1, so updateMonster
						// skips it.
						int modeMask = this.game.flagRows[script.scriptId][counter] >> 17 & 0x7;
						int payload = this.game.flagRows[script.scriptId][counter] >> 5 & 0xFFF;
						if (modeMask == 7) {
							script.actor.state[7] = -1;
						} else {
							// Other masks turn the player toward the actor's position, set ammo to
							// 3 plus randomInt(mask + 1) and set duration to the payload. The
							// player then takes action 2 in that direction.
							byte[] moveDirs = new byte[5];
							this.game.player.fillDirection(moveDirs, script.actor.stats[0], script.actor.stats[1]);
							this.game.player.ammo = ((byte) (3 + this.game.randomInt(modeMask + 1)));
							this.game.player.duration = ((short) payload);
							BattleUnit player = this.game.player;
							byte dir = moveDirs[0];
							player.setAction(dir, dir, 2);
						}
					}
				}
			}
			// Reached only by commands that did not stop the loop, and by entries skipped by the
			// kind or mode filter.
			counter++;
			script.pc = counter;
		}
		// A row run to its end drops the runner from the stack. A runner stopped early has pc
		// below the length and stays.
		if (script.pc == this.game.flagRows[script.scriptId].length) {
			this.game.effects.removeElement(script);
			this.game.effects.size();
		}
		return result;
	}

	/**
	 * Runs row 0 with the given trigger kind and the mode from getStat(1,0). Reentrant calls reuse
	 * the loaded rows and do nothing if there are none. Otherwise the rows are replaced by one row
	 * taken from the painter's flagData.
	 */
	public final void startScript(int kind, boolean reentrant) {
		int mode = this.game.getStat(1, 0, false);
		if (reentrant) {
			if (this.game.flagRows != null) {
				// The runner made here goes straight to runScript; this method does not add it to
				// game.effects.
				ScriptRunner script = new ScriptRunner(0, kind, mode, null);
				this.game.getStat(0, 17, true);
				runScript(script);
			}
		} else {
			this.game.flagRows = new int[1][];
			this.game.flagRows[0] = this.screen.flagData;
			ScriptRunner script = new ScriptRunner(0, kind, mode, null);
			this.game.getStat(0, 17, true);
			runScript(script);
		}
	}

	/**
	 * Redraw step used by the wait helpers. It clears the player's walk counters, updates the
	 * player, and unless skipUpdate is set also updates the other units. Then it moves the camera
	 * and rebuilds the draw list.
	 */
	final void resetView(boolean paused, boolean skipUpdate) {

		this.game.player.stepCount = 0;
		this.game.player.walkTimer = 0;
		this.game.busy = false;
		game.player.update(0, 0);
		if (!skipUpdate) {
			game.pressActors(0, 0);
			game.updateUnits();
		}

		// paused scrolls to game.targetX/Y, which stepTowardTarget moves along. Otherwise the HUD
		// centres on the player, except during battle.
		if (paused) {
			this.game.scrollCamera(this.game.targetX, this.game.targetY, false, false);
		} else if (!game.inBattle) {
			game.hud.centerOn(game.player);
		}

		// The draw list is rebuilt with the player first and then every unit, drawable or not.
		this.game.sortedActors.removeAllElements();
		this.game.addSortedActor(this.game.player);
		for (int i = 0; i < this.game.actors.size(); i++) {
			this.game.addSortedActor((BattleUnit) this.game.actors.elementAt(i));
		}

		// counters[0] counts these redraw steps, and each one sleeps 50 through Painter.sleep.
		this.game.counters[0] += 1;

		Painter.sleep(50);

	}

	/**
	 * Moves the camera target 8 units per call on each axis toward the target and returns true
	 * once both axes are within 8 units. For example, from (100,40) toward (117,60) it goes to
	 * (108,48), then (116,56), then (117,64)? No: y reaches 56, and on the next call x snaps to
	 * 117 while y moves on.
	 */
	final boolean stepTowardTarget(short currentX, short currentY, short targetX, short targetY, int step) {
		int dx = 0;
		if (Math.abs(targetX - currentX) > 0) {
			// (target - current) / |target - current| is ±1, and the shift makes it ±8. For
			// example, a target 17 units lower gives -8.
			dx = (targetX - currentX) / Math.abs(targetX - currentX) << 3;
		}
		int dy = 0;
		if (Math.abs(targetY - currentY) > 0) {
			dy = (targetY - currentY) / Math.abs(targetY - currentY) << 3;
		}
		// Done when each axis is either equal or less than 8 away. The last gap is not closed:
		// from 116 toward 117 with y equal, it returns true and the target stays at 116.
		if ((Math.abs(currentX - targetX) < Math.abs(dx)) || (dx == 0)) {
			if ((Math.abs(currentY - targetY) < Math.abs(dy)) || (dy == 0)) {
				return true;
			}
		}
		int tempX;
		// An axis closer than 8 snaps to the target only while the other axis still moves. For
		// example, x 116→117 while y moves 40→48.
		if (Math.abs(currentX - targetX) < Math.abs(dx)) {
			tempX = targetX;
		} else {
			tempX = currentX + dx;
		}
		int tempY;
		if (Math.abs(currentY - targetY) < Math.abs(dy)) {
			tempY = targetY;
		} else {
			tempY = currentY + dy;
		}
		this.game.targetX = ((short) tempX);
		this.game.targetY = ((short) tempY);
		resetView(true, true);
		return false;
	}

	/**
	 * Returns true when neither the player nor any drawable unit has waypoints or is in action 1.
	 * Otherwise it runs one full redraw step and returns false, so callers poll it once per frame.
	 */
	final boolean isIdle() {
		boolean moving = false;
		for (int i = 0; i < this.game.actors.size(); i++) {
			BattleUnit unit;
			if (((unit = (BattleUnit) this.game.actors.elementAt(i)).frames != null)
					&& ((unit.waypoints.size() != 0) || (unit.state[10] == 1))) {
				moving = true;
				break;
			}
		}
		if (this.game.player.waypoints.size() != 0) {
			moving = true;

		} else if (this.game.player.state[10] == 1) {
			moving = true;
		}

		if (moving) {
			resetView(false, false);
			return false;
		}
		return true;
	}

	/**
	 * Returns true when the focused unit has left the awaited action or finished it, and the
	 * previous call found no live missiles. Otherwise it redraws once and returns false.
	 */
	final boolean waitForHero() {
		if (((this.game.focusActor.state[10] == this.game.awaitedAction) && !this.game.focusActor.finished)
				|| !this.game.dirty) {
			// dirty stays true only if every missile has state[3] == -1. So a missile still flying
			// keeps the wait going on the next call even after the action ends.
			this.game.dirty = true;
			for (int i = 0; i < this.game.inputState.units.size(); i++) {
				if (((Missile) this.game.inputState.units.elementAt(i)).state[3] != -1) {
					this.game.dirty = false;
					break;
				}
			}
			this.game.scriptRunner.resetView(true, false);
			return false;
		}
		return true;
	}

	/**
	 * Per-frame AI for one unit. triggerResult and the state bits come from the caller. Units
	 * without frames, units marked with state[7] < 0, and script ids 48 to 50 are left untouched.
	 */
	public final void updateMonster(BattleUnit actor, int triggerResult, int state, int scriptId) {
		if ((actor.frames == null) || (scriptId == 50) || (scriptId == 49) || (scriptId == 48) || (actor.state[7] < 0)) {
			return;
		}

		byte[] monDir = new byte[5];
		int dist;
		switch (scriptId) {
		case 0:

			// Script id 0 only holds a stand pose.
			actor.setAction(actor.state[9], actor.state[11], 0);
			break;
		default:

			// While the world waits on a script, units do nothing. With bit 0 of state set, they
			// also drop their path and target and stand.
			if (this.game.waiting) {
				if ((state & 0x1) != 0) {
					actor.state[27] = -1;
					actor.state[28] = -1;
					actor.waypoints.removeAllElements();

					actor.setAction(actor.state[9], actor.state[11], 0);
				}
				return;
			}

			if (actor.visible) {

				// Units with modifiers[9] or modifiers[11] above zero skip all AI for this frame.
				if ((actor.modifiers[9] <= 0) && (actor.modifiers[11] <= 0)) {
					// dist is the cell distance |dx| + |dy| to the player. For example, (5,5)
					// against (7,4) gives 3.
					dist = Math.abs(Math.abs(actor.state[0] - this.game.player.state[0])
							+ Math.abs(actor.state[1] - this.game.player.state[1]));

					// Player action 11 or 12, or a running stealth timer, sets dist to 50, which
					// puts the player beyond the usual ranges below.
					if (this.game.player.state[10] == 11) {
						dist = 50;

					} else if ((this.game.player.state[10] == 12) || (this.game.player.stealthTimer > 0)) {
						dist = 50;
					}

					// state[38] is the wait left after a queued command. It counts down once per
					// call, and no phase runs until it reaches 0. For example, a command with wait
					// 10 blocks the next 10 calls.
					if (actor.state[38] > 0) {
						actor.state[38] -= (byte) 1;

						if (this.game.randomInt(10) >= 6) {
							actor.setAction(actor.state[11], actor.state[11], 0);

						} else if (dist < actor.state[20] + 1) {
							setChaseTarget(actor, dist, 0);
						}
						break;
					}

					// state[29] is the phase: 0 and 1 idle, 2 alerted, 3 engaged. state[20] is the
					// sight range and state[39] must be at least 2 to notice the player.
					switch (actor.state[29]) {

					case 0:

						// Closer than the range: engage at once. Exactly at the range (dist ==
						// state[20]): go to phase 2 with the countdown state[30] and face the
						// player with action 4.
						if ((dist < actor.state[20]) && (actor.state[39] >= 2)) {
							actor.state[29] = 3;
							clearPath(actor);
							break;
						}

						if ((dist < actor.state[20] + 1) && (actor.state[39] >= 2)) {

							actor.state[29] = 2;
							actor.state[4] = actor.state[30];

							actor.fillDirection(monDir, this.game.player.stats[0], this.game.player.stats[1]);
							actor.setAction(monDir[4], monDir[4], 4);

							clearPath(actor);
						} else if ((actor.state[4] <= 0) && ((triggerResult == 0) || (triggerResult == 7))) {
							if (actor.state[23] != 3) {
								actor.state[21] = ((byte) (actor.state[31] + 1));
								actor.state[22] = ((byte) (actor.state[32] - 1));
							}

							actor.state[27] = ((byte) (this.game.randomInt(actor.state[20] << 1) + actor.state[2]
									- actor.state[20]));
							actor.state[28] = ((byte) (this.game.randomInt(actor.state[20] << 1) + actor.state[3]
									- actor.state[20]));

							// A target off the grid, or in its last row or column, makes the unit
							// wait randomInt(5)+5 calls instead.
							if ((actor.state[27] < 0)
									|| (actor.state[27] >= this.game.cellGrid[0].length - 1)
									|| (actor.state[28] < 0)
									|| (actor.state[28] >= this.game.cellGrid.length - 1)) {

								actor.state[4] = ((byte) (this.game.randomInt(5) + 5));

								actor.setAction(actor.state[9], actor.state[11], 0);
							} else {

								// The shorter axis is dropped so the unit walks in a straight
								// line. For example, home offset (3,1) becomes (3,0).
								if (Math.abs(actor.state[27] - actor.state[0]) > Math.abs(actor.state[28] - actor.state[1])) {
									actor.state[28] = actor.state[1];
								} else {
									actor.state[27] = actor.state[0];
								}

								moveActorTo(actor, actor.state[27], actor.state[28]);
							}
						} else if (triggerResult == 0) {

							// With a small chance the unit turns. state[11] goes +1 and then maybe
							// -2, so from 0 it can reach 3 (the wrap) and from 3 it reaches 4,
							// which % 4 shows as 0.
							if ((this.game.randomInt(10) <= 2) && (actor.state[23] != 3)) {
								actor.state[11] += 1;
								if (this.game.randomInt(10) >= 5) {
									actor.state[11] -= 2;
									if (actor.state[11] == -1) {
										actor.state[11] = 3;
									}
								}
								actor.setAction(actor.state[11] % 4, actor.state[11] % 4, 7);
							}
						} else if ((triggerResult == 1) && ((state & 0x3) != 0)) {
							// A trigger of 1 with state bits 0-1 set cancels the wander target and
							// rests for randomInt(10)+5 calls.
							actor.state[27] = -1;
							actor.state[28] = -1;

							actor.state[4] = ((byte) (this.game.randomInt(10) + 5));

							actor.setAction(actor.state[11], actor.state[11], 0);
						}
						break;
					case 1:
						if ((dist < actor.state[20]) && (actor.state[39] >= 2)) {
							actor.state[29] = 3;
							clearPath(actor);
							break;
						}

						if ((dist < actor.state[20] + 1) && (actor.state[39] >= 2)) {
							actor.state[29] = 2;
							actor.state[4] = actor.state[30];
							actor.fillDirection(monDir, this.game.player.stats[0], this.game.player.stats[1]);
							actor.setAction(monDir[4], monDir[4], 4);

							clearPath(actor);
							break;
						} else if ((actor.state[4] <= 0) && ((triggerResult == 0) || (triggerResult == 7))) {
							// Phase 1 has the same sight checks as phase 0 but never picks wander
							// targets; it only turns or rests.
							break;
						}
						if (triggerResult == 0) {
							if ((this.game.randomInt(10) <= 2) && (actor.state[23] != 3)) {
								actor.state[11] += 1;
								if (this.game.randomInt(10) >= 5) {
									actor.state[11] -= 2;
									if (actor.state[11] == -1) {
										actor.state[11] = 3;
									}
								}
								actor.setAction(actor.state[11] % 4, actor.state[11] % 4, 7);
							}
						} else if ((triggerResult == 1) && ((state & 0x3) != 0)) {
							actor.waypoints.removeAllElements();

							actor.state[4] = ((byte) (this.game.randomInt(10) + 5));
							actor.setAction(actor.state[9], actor.state[11], 0);
						}
						break;
					case 2:
						// Phase 2 restores state[21]/[22] from state[31]/[32], then engages when
						// closer. At the exact range it engages after state[4] drops below 0, and
						// it resets when the player leaves the range.
						actor.state[21] = actor.state[31];
						actor.state[22] = actor.state[32];

						if (dist < actor.state[20]) {
							actor.state[29] = 3;
							clearPath(actor);
						} else if (dist < actor.state[20] + 1) {
							actor.state[4] -= 1;
							if (actor.state[4] < 0) {
								actor.state[29] = 3;
								clearPath(actor);
							}
						} else {
							resetActor(actor);
						}
						break;
					case 3:
						// Phase 3 first pops the next queued command, if any.
						runNextStep(actor);

						if (dist < actor.state[20] + 1) {
							if ((state & 0x3) != 0) {
								actor.state[40] = 0;
							}

							// A new pattern is picked only after the queue runs dry. A null queue
							// skips both picking and chasing on this call.
							if (actor.commands != null && actor.commands.size() == 0) {

								int i;

								short[] metrics = new short[4];
								metrics[0] = ((short) (this.game.player.stats[0] + this.game.player.bodyBox[0]));
								metrics[1] = ((short) (this.game.player.stats[1] + this.game.player.bodyBox[1]));
								metrics[2] = ((short) (this.game.player.stats[0] + this.game.player.bodyBox[2]));
								metrics[3] = ((short) (this.game.player.stats[1] + this.game.player.bodyBox[3]));
								i = 0;
								int j = -1;

								// one roll decides for every pattern this turn
								int roll = this.game.randomInt(10);

								// state[40] = 1 means a retreat is running, so no pattern is
								// picked and the unit goes straight to chasing.
								if (actor.state[40] != 1) {

									if (actor.state[38] <= 0) {
										// Each drops row is [chance, pattern, then command pairs].
										// A row qualifies when roll <= chance and its pattern's
										// distance test holds. Its score is a per-pattern bonus
										// plus the row length, the highest score wins, and ties
										// keep the earlier row.
										for (int k = 0; k < actor.drops.length; k++) {
											// A break inside this switch only skips the current
											// row; the scan goes on with the next one.
											switch (actor.drops[k][1]) {
											case 1:
												if ((dist <= 3) && (roll <= actor.drops[k][0])) {
													int val = 0 + (1 + actor.drops[k].length);

													if (val > i) {
														j = k;
														i = val;
													}
												}
												break;
											case 2:
												if ((dist <= 4) && (roll <= actor.drops[k][0])) {
													int val = 0 + (2 + actor.drops[k].length);

													if (val > i) {
														j = k;
														i = val;
													}
												}
												break;
											case 3:
												if ((dist <= 4) && (roll <= actor.drops[k][0])) {
													int val = 0 + (3 + actor.drops[k].length);

													if (val > i) {
														j = k;
														i = val;
													}
												}
												break;
											case 4:
												if ((dist <= 3) && (roll <= actor.drops[k][0])) {
													int val = 0 + (3 + actor.drops[k].length);

													if (val > i) {
														j = k;
														i = val;
													}
												}
												break;
											case 5:
												if ((dist <= 3) && (roll <= actor.drops[k][0])) {
													int val = 0 + (3 + actor.drops[k].length);

													if (val > i) {
														j = k;
														i = val;
													}
												}
												break;
											case 6:
												if ((dist <= 3) && (roll <= actor.drops[k][0])) {
													int val = 0 + (2 + actor.drops[k].length);

													if (val > i) {
														j = k;
														i = val;
													}
												}
												break;
											case 7:
												if ((dist <= 3) && (roll <= actor.drops[k][0])) {
													int val = 0 + (3 + actor.drops[k].length);

													if (val > i) {
														j = k;
														i = val;
													}
												}
												break;
											case 8:
												if ((dist <= 4) && (roll <= actor.drops[k][0])) {
													int val = 0 + (3 + actor.drops[k].length);

													if (val > i) {
														j = k;
														i = val;
													}
												}
												break;
											case 9:
												// Patterns 9 and 12 are skipped when the unit is
												// more than 20 away from the player on both axes.
												// Otherwise they need dist from 2 to 6.
												if ((Math.abs(actor.stats[0] - this.game.player.stats[0]) > 20)
														&& (Math.abs(actor.stats[1] - this.game.player.stats[1]) > 20)) {

													break;
												}
												if ((dist < 2) || (dist > 6)) {
													break;
												}
												if (roll <= actor.drops[k][0]) {
													int val = 0 + (4 + actor.drops[k].length);

													if (val > i) {
														j = k;
														i = val;
													}
												}
												break;
											case 10:
												if ((dist <= 3) && (roll <= actor.drops[k][0])) {
													int val = 0 + (3 + actor.drops[k].length);

													if (val > i) {
														j = k;
														i = val;
													}
												}
												break;
											case 11:
												if ((dist <= 3) && (roll <= actor.drops[k][0])) {
													int val = 0 + (3 + actor.drops[k].length);

													if (val > i) {
														j = k;
														i = val;
													}
												}
												break;
											case 12:
												if ((Math.abs(actor.stats[0] - this.game.player.stats[0]) > 20)
														&& (Math.abs(actor.stats[1] - this.game.player.stats[1]) > 20)) {

													break;
												}
												if ((dist < 2) || (dist > 6)) {
													break;
												}
												if (roll <= actor.drops[k][0]) {
													int val = 0 + (4 + actor.drops[k].length);

													if (val > i) {
														j = k;
														i = val;

													}

												}

												break;
											case 13:
												if ((dist <= 3) && (roll <= actor.drops[k][0])) {
													int val = 0 + (5 + actor.drops[k].length);

													if (val > i) {
														j = k;
														i = val;
													}
												}
												break;
											case 14:
												if ((dist <= 3) && (roll <= actor.drops[k][0])) {
													int val = 0 + (3 + actor.drops[k].length);

													if (val > i) {
														j = k;
														i = val;
													}
												}
												break;
											case 15:
												if ((dist <= 3) && (roll <= actor.drops[k][0])) {
													int val = 0 + (3 + actor.drops[k].length);

													if (val > i) {
														j = k;
														i = val;
													}
												}
												break;
											case 16:
												if ((dist <= 3) && (roll <= actor.drops[k][0])) {
													int val = 0 + (4 + actor.drops[k].length);

													if (val > i) {
														j = k;
														i = val;
													}
												}
												break;
											case 17:
												if ((dist <= 3) && (roll <= actor.drops[k][0])) {
													int val = 0 + (5 + actor.drops[k].length);

													if (val > i) {
														j = k;
														i = val;
													}
												}
												break;
											case 18:
												if ((dist <= 3) && (roll <= actor.drops[k][0])) {
													int val = 0 + (6 + actor.drops[k].length);

													if (val > i) {
														j = k;
														i = val;
													}
												}
												break;
											case 19:
												if ((dist <= 3) && (roll <= actor.drops[k][0])) {
													int val = 0 + (4 + actor.drops[k].length);

													if (val > i) {
														j = k;
														i = val;
													}
												}
												break;
											case 20:
												if ((dist <= 6) && (roll <= actor.drops[k][0])) {
													int val = 0 + (4 + actor.drops[k].length);

													if (val > i) {
														j = k;
														i = val;
													}
												}
												break;
											case 21: {
												// Pattern 21 needs the player 1 to 120 to the right
												// of the unit (stats[0]) and dist from 4 to 9. It is
												// also skipped when the unit is more than 32 below
												// and the player more than 64 below.
												if ((this.game.player.stats[0] - actor.stats[0] > 120)
														|| (this.game.player.stats[0] - actor.stats[0] <= 0)) {
													break;
												}
												if (((actor.stats[1] - this.game.player.stats[1] > 32)
														&& (this.game.player.stats[1] - actor.stats[1] > 64))
														|| (dist < 4) || (dist > 9) || (roll > actor.drops[k][0])) {

													break;
												}
												int val = 0 + (5 + actor.drops[k].length);

												if (val > i) {
													j = k;
													i = val;
												}

												break;
											}
											case 22:
												// Pattern 22 qualifies only at dist 9 or more, or at
												// dist 8 with the player more than 120 to the right.
												if ((dist < 9) && ((this.game.player.stats[0] - actor.stats[0] <= 120) || (dist <= 7))) {

													break;
												}

												if (roll <= actor.drops[k][0]) {
													int val = 0 + (6 + actor.drops[k].length);

													if (val > i) {
														j = k;
														i = val;
													}

												}

												break;
											default:

											}
										}
									}

									int k;
									// k is the limit for a second roll that decides whether the
									// chosen pattern is used. Units with state[25] == 2 use lower
									// limits: on trigger 8 at dist 2, for example, k is 2.
									switch (triggerResult) {
									case 8:
										k = 9;
										actor.state[40] = 0;
										if (actor.state[25] == 2) {
											if (actor.state[26] == 1) {
												k = 5;
											} else if (dist <= 2) {
												k = dist;
											} else {

												k = 7;
											}
										}
										break;
									default:
										k = 9;
										if (actor.state[25] == 2) {
											if (actor.state[26] == 1) {
												k = 9;
											} else if (dist <= 1) {
												k = 3;
											} else {

												k = 8;
											}
										}
									}

									if (j >= 0) {

										if (this.game.randomInt(10) <= k) {
											int step = j;
											// Commands come from index pairs (1,2), (3,4), ... For
											// example, {7, 2, 10, 0, 5} queues [2,10] then [0,5].
											// The pattern value also serves as the first command's
											// opcode.
											for (int n = 0; n < actor.drops[step].length / 2; n++) {
												byte[] cmd;
												(cmd = new byte[2])[0] = actor.drops[step][(n << 1) + 1];
												cmd[1] = actor.drops[step][(n << 1) + 1 + 1];
												actor.commands.addElement(cmd);
											}
											runNextStep(actor);
										} else {
											setChaseTarget(actor, dist, 1);
										}
										break;
									}
								}
								// Reached with no pattern chosen, or during a retreat; the unit
								// keeps closing in.
								setChaseTarget(actor, dist, 0);
							}
						} else {
							// Once the player is out of range the unit drops everything and
							// returns to phase 0.
							resetActor(actor);
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Drops the path and marks the walk target (state[27], state[28]) as unset with -1.
	 */
	private static void clearPath(BattleUnit actor) {
		actor.waypoints.removeAllElements();

		actor.state[27] = -1;
		actor.state[28] = -1;
	}

	/**
	 * Sets a walk target for an engaged unit in state[27]/[28] and marks it walking (state[10] =
	 * 1). The target may be away from the player, a spot near it, or the player's cell, depending
	 * on state[25], state[26] and the roll. Units with state[23] == 4 are left alone.
	 */
	private void setChaseTarget(BattleUnit actor, int dist, int state) {
		byte[] dir = new byte[5];
		if (actor.state[23] == 4) {
			return;
		}

		// Units with state[25] == 2 and state[26] == 2 pick a new target only when no retreat is
		// running (state[40] == 0).
		if (actor.state[25] == 2) {
			if (actor.state[26] == 2) {
				if (actor.state[40] == 0) {

					// Close up (dist 2 or less), the unit backs off 1 or 2 cells in the direction
					// opposite its bearing to the player. The +2 wraps mod 4, so 1 becomes 3 and 3
					// becomes 1.
					if ((dist <= 2) && (this.game.randomInt(10) <= 8)) {

						actor.state[40] = 1;

						byte[] tmp = new byte[5];
						actor.fillDirection(tmp, this.game.player.stats[0], this.game.player.stats[1]);
						byte val = (byte) (tmp[0] % 4);
						if (val + 2 > 3) {
							val = (byte) (val - 2);
						} else {
							val = (byte) (val + 2);
						}
						actor.state[27] = ((byte) (actor.state[0] + this.game.DIRECTIONS[val][0] * (this.game.randomInt(2) + 1)));
						actor.state[28] = ((byte) (actor.state[1] + this.game.DIRECTIONS[val][1] * (this.game.randomInt(2) + 1)));

						// The target is clamped into the grid, so a unit at the edge backs off 0
						// or 1 cell.
						if (actor.state[27] < 0) {
							actor.state[27] = 0;
						} else if (actor.state[27] > this.game.cellGrid[0].length - 1) {
							actor.state[27] = ((byte) (this.game.cellGrid[0].length - 1));
						}
						if (actor.state[28] < 0) {
							actor.state[28] = 0;
						} else if (actor.state[28] > this.game.cellGrid.length - 1) {
							actor.state[28] = ((byte) (this.game.cellGrid.length - 1));
						}
						if (actor.state[10] != 1) {

							actor.setAction(val, val, 1);
						}
					} else if ((state == 0) && (this.game.randomInt(10) < 3)) {

						// Otherwise, on a state-0 call, a small roll starts a retreat to a cell
						// near the player.
						actor.state[40] = 1;

						chooseWanderTarget(actor, 2, true);
					} else if ((dist >= 2) && (this.game.randomInt(10) < 7)) {

						// Otherwise, from dist 2, the unit heads for the player's cell. state[7]
						// is set to dir[4]+4, which keeps it at 4 or more and so above the skip
						// mark.
						actor.state[27] = this.game.player.state[0];
						actor.state[28] = this.game.player.state[1];
						if (actor.state[10] != 1) {

							actor.fillDirection(dir, this.game.player.stats[0], this.game.player.stats[1]);
							actor.setAction(dir[0], dir[4], 1);

							actor.state[7] = ((byte) (dir[4] + 4));
						}
					}
				}
			} else if ((actor.waypoints.size() == 0) && (actor.state[40] == 0)) {
				// Other state[25] == 2 units only pick a target once they stand still and no
				// retreat runs.
				if ((state == 0) && (this.game.randomInt(10) < 2)) {

					actor.state[40] = 1;

					chooseWanderTarget(actor, 1, true);
				} else if (this.game.randomInt(10) < 7) {

					actor.state[27] = this.game.player.state[0];
					actor.state[28] = this.game.player.state[1];
					if (actor.state[10] != 1) {

						actor.fillDirection(dir, this.game.player.stats[0], this.game.player.stats[1]);
						actor.setAction(dir[0], dir[4], 1);

						actor.state[7] = ((byte) (dir[4] + 4));
					}
				}
			}
		} else {
			// A state[25] == 3 unit switches to 2 once state[3] falls below a third of state[5].
			// For example, with state[5] 30 the switch happens at 9.
			if ((actor.state[25] == 3) && (actor.state[3] < actor.state[5] / 3)) {
				actor.state[25] = 2;
			}

			actor.state[27] = this.game.player.state[0];
			actor.state[28] = this.game.player.state[1];
			if (actor.state[10] != 1) {

				actor.fillDirection(dir, this.game.player.stats[0], this.game.player.stats[1]);
				actor.setAction(dir[0], dir[4], 1);

				actor.state[7] = ((byte) (dir[4] + 4));
			}
		}
		// Only the longer axis is kept; on a tie the unit moves along y. For example, from (5,5)
		// toward (8,6) the target becomes (8,5).
		if (Math.abs(actor.state[27] - actor.state[0]) > Math.abs(actor.state[28] - actor.state[1])) {
			actor.state[28] = actor.state[1];
		} else {
			actor.state[27] = actor.state[0];
		}
		if (actor.state[10] != 1) {
			actor.state[10] = 1;
		}
	}

	/**
	 * Picks a cell near the player's cell and makes it the unit's walk target. Both offsets get a
	 * random shift of the same sign. Then the axis named by the unit's bearing (dir[0]) is forced
	 * to the sign set for that bearing, with a size of randomInt(2)+state.
	 */
	private void chooseWanderTarget(BattleUnit actor, int state, boolean retreat) {
		byte offsetX = ((byte) (this.game.randomInt(3) - 1));
		byte offsetY = ((byte) (this.game.randomInt(3) - 1));
		byte dx;
		byte dy;
		if (this.game.randomInt(2) == 1) {
			dx = ((byte) (offsetX + (this.game.randomInt(2) + 1)));
			dy = ((byte) (offsetY + (this.game.randomInt(2) + 1)));
		} else {
			dx = ((byte) (offsetX - (this.game.randomInt(2) + 1)));
			dy = ((byte) (offsetY - (this.game.randomInt(2) + 1)));
		}

		byte[] dir = new byte[5];

		actor.fillDirection(dir, this.game.player.stats[0], this.game.player.stats[1]);
		// A component that already has the needed sign is kept, so the forced change only happens
		// when the random shift points the other way.
		if (dir[0] == 0) {
			if (dy >= 0) {
				dy = ((byte) (-(this.game.randomInt(2) + state)));
			}
		} else if (dir[0] == 1) {
			if (dx >= 0) {
				dx = ((byte) (-(this.game.randomInt(2) + state)));
			}
		} else if (dir[0] == 2) {
			if (dy <= 0) {
				dy = ((byte) (this.game.randomInt(2) + state));
			}
		} else if (dx <= 0) {
			dx = ((byte) (this.game.randomInt(2) + state));
		}

		// The result is clamped into the grid, so near an edge the target can end up on the
		// player's own row or column.
		byte newX = ((byte) (dx + this.game.player.state[0]));
		byte newY = ((byte) (dy + this.game.player.state[1]));

		if (newX < 0) {
			newX = 0;
		} else if (newX > this.game.cellGrid[0].length - 1) {
			newX = ((byte) (this.game.cellGrid[0].length - 1));
		}
		if (newY < 0) {
			newY = 0;
		} else if (newY > this.game.cellGrid.length - 1) {
			newY = ((byte) (this.game.cellGrid.length - 1));
		}

		actor.state[27] = newX;
		actor.state[28] = newY;
		if (actor.state[10] != 1) {
			actor.state[10] = 1;
		}
	}

	/**
	 * Pops the first queued command: cmd[0] picks an action aimed at the player, and cmd[1]
	 * becomes the wait in state[38] before phase 3 runs again. A null or empty queue does nothing.
	 */
	private void runNextStep(BattleUnit actor) {
		if ((actor.commands != null) && (actor.commands.size() > 0)) {
			byte[] dir = new byte[5];
			byte[] cmd = (byte[]) actor.commands.firstElement();
			// Opcode 0 stands still. Opcode 1 faces the player with action 3 and resets state[12].
			// Opcodes 2-22 map to fixed action ids; 19 and 20 share action 35.
			switch (cmd[0]) {
			case 0:

				actor.setAction(actor.state[9], actor.state[11], 0);
				actor.state[38] = cmd[1];
				break;
			case 1:

				actor.fillDirection(dir, this.game.player.stats[0], this.game.player.stats[1]);
				actor.state[12] = 0;
				actor.setAction(dir[4], dir[4], 3);
				actor.state[38] = cmd[1];
				break;
			case 2:

				actor.fillDirection(dir, this.game.player.stats[0], this.game.player.stats[1]);
				actor.setAction(dir[4], dir[4], 20);
				actor.state[38] = cmd[1];
				break;
			case 3:

				actor.fillDirection(dir, this.game.player.stats[0], this.game.player.stats[1]);
				actor.setAction(dir[4], dir[4], 21);
				actor.state[38] = cmd[1];
				break;
			case 4:

				actor.fillDirection(dir, this.game.player.stats[0], this.game.player.stats[1]);
				actor.setAction(dir[4], dir[4], 22);
				actor.state[38] = cmd[1];
				break;
			case 5:

				actor.fillDirection(dir, this.game.player.stats[0], this.game.player.stats[1]);
				actor.setAction(dir[4], dir[4], 45);
				actor.state[38] = cmd[1];
				break;
			case 6:

				actor.fillDirection(dir, this.game.player.stats[0], this.game.player.stats[1]);
				actor.setAction(dir[4], dir[4], 59);
				actor.state[38] = cmd[1];
				break;
			case 7:

				actor.fillDirection(dir, this.game.player.stats[0], this.game.player.stats[1]);
				actor.setAction(dir[4], dir[4], 56);
				actor.state[38] = cmd[1];
				break;
			case 8:

				actor.fillDirection(dir, this.game.player.stats[0], this.game.player.stats[1]);
				actor.setAction(dir[4], dir[4], 23);
				actor.state[38] = cmd[1];
				break;
			case 9:

				actor.fillDirection(dir, this.game.player.stats[0], this.game.player.stats[1]);
				actor.setAction(dir[4], dir[4], 33);
				actor.state[38] = cmd[1];
				break;
			case 10:

				actor.fillDirection(dir, this.game.player.stats[0], this.game.player.stats[1]);
				actor.setAction(dir[4], dir[4], 24);
				actor.state[38] = cmd[1];
				break;
			case 11:

				actor.fillDirection(dir, this.game.player.stats[0], this.game.player.stats[1]);
				actor.setAction(dir[4], dir[4], 25);
				actor.state[38] = cmd[1];
				break;
			case 12:

				actor.fillDirection(dir, this.game.player.stats[0], this.game.player.stats[1]);
				actor.setAction(dir[4], dir[4], 26);
				actor.state[38] = cmd[1];
				break;
			case 13:

				actor.fillDirection(dir, this.game.player.stats[0], this.game.player.stats[1]);
				actor.setAction(dir[4], dir[4], 27);
				actor.state[38] = cmd[1];
				break;
			case 14:

				actor.fillDirection(dir, this.game.player.stats[0], this.game.player.stats[1]);
				actor.setAction(dir[4], dir[4], 28);
				actor.state[38] = cmd[1];
				break;
			case 15:

				actor.fillDirection(dir, this.game.player.stats[0], this.game.player.stats[1]);
				actor.setAction(dir[4], dir[4], 29);
				actor.state[38] = cmd[1];
				break;
			case 16:

				actor.fillDirection(dir, this.game.player.stats[0], this.game.player.stats[1]);
				actor.setAction(dir[4], dir[4], 30);
				actor.state[38] = cmd[1];
				break;
			case 17:

				actor.fillDirection(dir, this.game.player.stats[0], this.game.player.stats[1]);
				actor.setAction(dir[4], dir[4], 31);
				actor.state[38] = cmd[1];
				break;
			case 18:

				actor.fillDirection(dir, this.game.player.stats[0], this.game.player.stats[1]);
				actor.setAction(dir[4], dir[4], 32);
				actor.state[38] = cmd[1];
				break;
			case 19:

				actor.fillDirection(dir, this.game.player.stats[0], this.game.player.stats[1]);
				actor.setAction(dir[4], dir[4], 35);
				actor.state[38] = cmd[1];
				break;
			case 20:

				actor.fillDirection(dir, this.game.player.stats[0], this.game.player.stats[1]);
				actor.setAction(dir[4], dir[4], 35);
				actor.state[38] = cmd[1];
				break;
			case 21:

				actor.fillDirection(dir, this.game.player.stats[0], this.game.player.stats[1]);
				actor.setAction(dir[4], dir[4], 36);
				actor.state[38] = cmd[1];
				break;
			case 22:

				actor.fillDirection(dir, this.game.player.stats[0], this.game.player.stats[1]);
				// Only opcode 22 sets a repeat count (3) before its action starts.
				actor.repeatCount = 3;
				actor.setAction(dir[4], dir[4], 37);
				actor.state[38] = cmd[1];
				break;
			}
			// The command is removed even when its opcode has no case, so an unknown opcode is
			// dropped without changing the wait.
			actor.commands.removeElementAt(0);
		}
	}

	/**
	 * Puts a unit back to idle phase 0. It clears its wait, queue, path, target and retreat flag,
	 * and reloads state[39] from state[24]. Units whose state[23] is not 3 also get the +1/-1
	 * offsets in state[21]/[22].
	 */
	private static void resetActor(BattleUnit actor) {
		actor.state[38] = 0;
		actor.commands.removeAllElements();
		actor.waypoints.removeAllElements();
		actor.state[27] = -1;
		actor.state[28] = -1;
		actor.state[39] = actor.state[24];
		actor.state[40] = 0;
		actor.state[29] = 0;
		if (actor.state[23] != 3) {
			actor.state[21] = ((byte) (actor.state[31] + 1));
			actor.state[22] = ((byte) (actor.state[32] - 1));
		}
		actor.setAction(actor.state[11], actor.state[11], 0);
	}

	/**
	 * Counts calls in a row on which the unit's cell did not change; state[34]/[35] keep the last
	 * cell. On the tenth such call the unit is reset and the counter restarts.
	 */
	final void checkStuck(BattleUnit actor) {
		if ((actor.state[34] == actor.state[0]) && (actor.state[35] == actor.state[1])) {
			actor.state[33] += 1;
		} else {
			actor.state[33] = 0;
		}
		if (actor.state[33] >= 10) {
			resetActor(actor);
			actor.state[40] = 0;
			actor.state[33] = 0;
		}
		// The current cell is stored after the check, so the next call compares against this
		// frame's cell.
		actor.state[34] = actor.state[0];
		actor.state[35] = actor.state[1];
	}

	/**
	 * Points the unit at a cell and starts its walk action (1), with state[7] set to dir[4]+4.
	 * Units with state[23] == 4 are not moved.
	 */
	private void moveActorTo(BattleUnit actor, byte targetX, byte targetY) {
		if (actor.state[23] == 4) {
			return;
		}
		byte[] dir = new byte[5];
		short[] metrics = new short[2];
		// The cell is turned into screen coordinates first, because fillDirection works from a
		// screen position.
		this.game.isoToScreen(targetX, targetY, metrics);
		actor.fillDirection(dir, metrics[0], metrics[1]);
		actor.setAction(dir[0], dir[4], 1);

		actor.state[7] = ((byte) (dir[4] + 4));
	}

}
