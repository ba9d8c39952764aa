/*
 * Holds one grid map with two player-controlled units (cats) and the other units, and drives it
 * one tick at a time. loadLevel unpacks every word of cellGrid into Creature objects, unit ids in
 * cell layers 2 and 3, and timer entries. update is the per-tick entry: it branches on a mode kept
 * in counter 0 of accessCounter, feeds keys to the active cat, moves units (each step is checked
 * by findBlocker), runs timers and checks for victory. render then draws the map, units and HUD
 * when redrawFlags asks for it. Script words run by runScript show messages, switch maps and set
 * per-level flags. saveState and loadState keep sound, current level and highest level in a record
 * store.
 */
package LordaVo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameBoard {

	/**
	 * Canvas that supplies loading, drawing, text, message boxes and input reset for the board.
	 */
	protected MenuCanvas game;

	/**
	 * When false, playMusic returns at once. It is also the first value written to and read from
	 * the saved record.
	 */
	boolean soundOn = true;

	// 游戏存档名
	private String recordStoreName = "game";

	protected Vector sprites; // 按绘制顺序排好的单位
	protected short[] imageIndexes;
	protected String mapName;
	/**
	 * Index 0 is the alignment mode: below 2 is plain, and 5 shifts even rows by half a cell.
	 * Indices 1-5 are the bit shifts of cell layers 0-4, so layer L uses layoutParams[L+1].
	 * Indices 6-9 are the per-column and per-row drawing steps, and 10-11 are the cell width and
	 * height in pixels.
	 */
	protected byte[] layoutParams;
	/**
	 * Bit mask of each cell layer. A zero mask makes getCellBits return 0 and setCellBits refuse
	 * to write.
	 */
	protected int[] bitMasks;
	/**
	 * drawMap reads entry 2n-2 for a tile field value n of 1 or more, so only the even entries are
	 * used.
	 */
	protected short[] tileIds;
	/**
	 * Row 0 maps scene id-1 to a frame group, and row 1 maps unit kind-1 to a frame group.
	 */
	protected byte[][] kindIds;

	/**
	 * Row 0 holds the strings that the level script scripts[0] receives.
	 */
	protected String[][] dialogLines;
	/**
	 * scripts[0] is the level script, and other indices are per-cell scripts chosen by layer 3.
	 * Per-level flag arrays have scripts.length+1 entries.
	 */
	protected int[][] scripts;
	/**
	 * Besides the packed layers, bits 30-31 of a word are read and written directly as a two-bit
	 * cell state, and setHeld keeps a count in bits 28-29.
	 */
	protected int[][] cellGrid; // 保存本张地图中各个地块的数据
	/**
	 * Index 0-1 is scratch output of cellToPixel, pixelToCell and getStepTarget. Index 2-5 is the
	 * visible cell range: left, top, exclusive right and exclusive bottom. Index 6-7 is the screen
	 * offset of the map origin, 8-9 the map size in pixels, and 10-11 the column and row counts.
	 */
	protected short[] viewRect; // 记录地图可视区域
	/**
	 * Either of the low two bits makes render redraw map, units and HUD, and bit 2 makes update
	 * rebuild the sprites order. The starting value sets every bit, so the first frame draws
	 * everything.
	 */
	protected byte redrawFlags = 0x7F;
	/**
	 * Left, top, right and bottom of the drawing area; the constructor sets it to the full screen.
	 */
	private short[] clipRect;

	/**
	 * While set, update returns true without doing anything. resetState or a successful loadState
	 * clears it.
	 */
	private boolean stopped = true;

	/**
	 * One byte array per level, created on the first visit with every entry 1 and dropped again by
	 * resetState.
	 */
	private byte[][] levelFlags;
	/**
	 * Only resetState touches this; accessCounter keeps its counters in turnState instead.
	 */
	private int[] counters = new int[32];
	/**
	 * Entry 0 counts ticks. Entry 1 packs four 8-bit counters and entry 2 packs the 16-bit ones,
	 * both through accessCounter. Counter 0 is the mode, counter 1 is passed to scripts, and
	 * counter 2 is the loaded level.
	 */
	protected int[] turnState = new int[3];

	// Unit ids of the two cats in the cell layers
	static final byte CAT_1 = 1;
	static final byte CAT_2 = 2;

	protected Player2[] cats = new Player2[2];

	/**
	 * 0-based index into cats of the unit that keys control.
	 */
	protected byte activeCat = CAT_1 - 1;
	int secretCount = -1;
	protected Vector units;
	protected Vector timers;
	/**
	 * 0-based; the HUD shows it plus 1.
	 */
	byte currentLevel = 0;
	byte highestLevel = 0;
	/**
	 * Cell x and y of the free-look cursor used in mode 5.
	 */
	byte[] cursorPos = new byte[2];

	/**
	 * Counts cells with scene 38 plus units whose script starts with one particular word. drawHud
	 * shows it.
	 */
	byte itemsLeft = 0;

	private Random random = new Random();

	/**
	 * Set before a map change or load. render draws nothing while it is set, and the next update
	 * fades out and back in, then clears it.
	 */
	private boolean fadePending = false;

	/**
	 * Indexed by facing: 0 steps +y, 1 steps +x, 2 steps -y and 3 steps -x in map cells.
	 */
	static byte[][] DIRECTIONS = { { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 } };

	/**
	 * One MIDI player, reused while the requested id stays the same.
	 */
	Player player;

	/**
	 * Id -1 only stops a started player. A new id closes the old player and loads "/<id>.mid", and
	 * the same id calls start again, which returns at once on a player that is already started.
	 * Any exception is swallowed, so a missing resource just leaves silence.
	 */
	void playMusic(int id) {
		if (!soundOn) {
			return;
		}
		try {
			if (id == -1) {
				if (player != null && player.getState() == Player.STARTED) {
					player.stop();
				}
				return;
			}
			if (player == null || id != currentMusic) {
				if (player != null) {
					player.close();
					player = null;
				}
				String resource = "/" + id + ".mid";
				player = Manager.createPlayer(
						getClass().getResourceAsStream(resource),
						"audio/midi");
				currentMusic = id;
			}
			player.start();
		} catch (Exception e) {

		}
	}

	/**
	 * Id of the loaded player. With no player yet, the first call creates one whatever the id.
	 */
	int currentMusic = 0;

	/**
	 * Entry highlighted in the level menu (mode 6), kept between 0 and highestLevel.
	 */
	byte chosenLevel = 0;

	/**
	 * maxLevel sizes levelFlags, so every level number passed to loadLevel or getSideFlag must be
	 * below it.
	 */
	public GameBoard(MenuCanvas g, int maxLevel) {
		game = g;
		viewRect = new short[12];
		kindIds = new byte[2][];
		clipRect = new short[4];
		clipRect[0] = 0;
		clipRect[1] = 0;
		clipRect[2] = MenuCanvas.screenWidth;
		clipRect[3] = MenuCanvas.screenHeight;
		levelFlags = new byte[maxLevel][];
		units = new Vector();
		timers = new Vector();
		sprites = new Vector();
		// Cat ids are 1-based, while indices into cats and activeCat are 0-based.
		cats[CAT_1 - 1] = new Player2(this);
		cats[CAT_2 - 1] = new Player2(this);
		random.setSeed(System.currentTimeMillis());
	}

	/**
	 * 运行事件脚本
	 * 
	 * @param script
	 *            int[] 要执行的脚本
	 * @param kind
	 *            int 执行脚本的事件类型
	 * @param arg1
	 *            int 第一个参数
	 * @param arg2
	 *            int 第二个参数
	 * @param strings
	 *            String[] 提供给脚本的字符串
	 * @param target
	 *            Creature 与某一单位关联的事件
	 * @return boolean 是否处理了移动触发或切换了地图
	 */
	boolean runScript(int[] script, int kind, int arg1, int arg2,
			String[] strings, Creature target) {
		// Bits 28-31 of each word must equal kind. Side 0 matches any call, and otherwise bit 27
		// picks whether side is compared with arg1 or arg2. For example, side 3 with bit 27 clear
		// runs only when arg1 is 3. arg1 7 is what getSideFlag returns for a missing flag, and it
		// skips the whole script.
		if (script == null || arg1 == 7) {
			return false;
		}
		boolean success = false;
		for (int s = 0; s < script.length; s++) {
			if (((script[s] >> 28) & 0xF) == kind) {
				int side = (script[s] >> 24) & 0x7;
				if (side == 0
						|| ((((script[s] >> 27) & 0x1) == 0) ? side == arg1
								: side == arg2)) {
					// script[s] = 4 位事件类型 + 4 位阵营条件 + 4 位命令 + 20 位命令参数
					if (kind == 4) {
						// A matching kind-4 word halts the active cat in its current facing,
						// drops pending input and makes the method return true.
						cats[activeCat].setState(
								cats[activeCat].state[Creature.P_DIR], Creature.MODE_IDLE);
						game.resetInput();
						success = true;
					}
					switch (((script[s] >> 20) & 0xF)) {
					case 0: // 显示消息框
						// Bits 10-17 index strings. A leading '@', '^' or '%' ties the line to the
						// target, first cat or second cat, and it is stripped before showing.
						int stringCmd = (script[s] >> 10) & 0xFF;
						String[] msgs = game.splitLines(strings[stringCmd]);
						for (int i = 0; i < msgs.length; i++) {
							int[] path = null;
							char c = msgs[i].charAt(0);
							if (c == '@' && target != null) {
								path = target.getPath();
								msgs[i] = msgs[i].substring(1);
							} else if (c == '^') {
								path = cats[CAT_1 - 1].getPath();
								msgs[i] = msgs[i].substring(1);
							} else if (c == '%') {
								path = cats[CAT_2 - 1].getPath();
								msgs[i] = msgs[i].substring(1);
							}
							game.showMessage(msgs[i], path);
						}
						break;
					case 1: // 进入另一张地图
						// For the word startLevel builds, 0x103000 gives kind 0, side 0, command
						// 1 and level 3 in bits 12-19. The low 2 bits become the cats' starting
						// state.
						int gotoLevel = (script[s] >> 12) & 0xFF;
						int facing = script[s] & 0x3;
						// Kind-3 scripts of the map being left run before the new map replaces
						// units and timers.
						runLevelScript(3, true);
						// Units are told about event 3 too, until one of them reports it handled
						// it.
						notifyUnits(3, 0);
						fadePending = true;
						// loadLevel replaces units and timers, so the sprite list built below
						// holds only units of the new map.
						loadLevel(gotoLevel, -1, -1, facing);
						centerCamera(cats[activeCat].pos[0],
								cats[activeCat].pos[1], false, true);
						sprites.removeAllElements();
						addSortedUnit(cats[CAT_1 - 1]);
						addSortedUnit(cats[CAT_2 - 1]);
						for (int u = 0; u < units.size(); u++) {
							addSortedUnit((Creature) units.elementAt(u));
						}
						redrawFlags = 127;
						// Returning here means any words after this one in the script never run.
						return true;
					case 3: // 设置条件标志。
						// The level field is stored plus 1, so a zero field gives -1, which
						// getSideFlag treats as the current level. For example, level bits 0,
						// index 5 and value 0 clear flag 5 of the loaded map.
						int level = ((script[s] >> 12) & 0xFF) - 1;
						int index = (script[s] >> 4) & 0xFF;
						int value = script[s] & 0xF;
						getSideFlag(level, index, value, true);
						break;
					case 5: // 设置目标单位的朝向
						if (target != null) {
							target.setState(script[s] & 0x7, Creature.MODE_IDLE);
						}
						break;
					case 6:
						// Bits 10-19 give the first argument. The low 10 bits minus 500 give a
						// signed second one, so 498 gives -2.
						int turnFrame = (script[s] >> 10) & 0x3FF;
						int actions = (script[s] & 0x3FF) - 500;
						cats[activeCat].takeItem(turnFrame, actions,
								true);
						break;
					default:
						break;
					}
				}
			}
		}
		return success;
	}

	/**
	 * A negative level means the current level, read from counter 2. Returns 7 when the level has
	 * no flag array or index is out of range. A write returns 0.
	 */
	byte getSideFlag(int level, int index, int value, boolean write) {
		// Counter 2 holds the level that loadLevel last stored.
		if (level < 0) {
			level = accessCounter(2, 0, false);
		}

		byte[] flags = levelFlags[level];
		if (flags == null) {
			return 7;
		}

		if (index >= 0 && index < flags.length) {
			if (flags == null) {
				return 0;
			} else if (write) {
				flags[index] = (byte) value;
				return 0;
			} else {
				return flags[index];
			}
		} else {
			return 7;
		}
	}

	private boolean loadLevel(int level, int core, int coreR, int facing) {
		// On failure nothing of the old map is cleared, and the board is marked stopped.
		if (!game.loadPageData(level, this, true)) {
			stopped = true;
			return false;
		}
		accessCounter(2, level, true);
		// Zeroes every 16-bit counter of the new map.
		turnState[2] = 0;

		units.removeAllElements();
		timers.removeAllElements();
		// A first visit creates the flags and sets mode 2, and a revisit sets mode 1. update uses
		// these to decide whether kind-0 scripts run before the kind-1 ones.
		if (levelFlags[level] == null) {
			levelFlags[level] = new byte[scripts.length + 1];
			for (int c = 0; c < levelFlags[level].length; c++) {
				levelFlags[level][c] = 1;
			}
			accessCounter(0, 2, true);
		} else {
			accessCounter(0, 1, true);
		}
		itemsLeft = 0;
		for (int y = 0; y < cellGrid.length; y++) {
			for (int x = 0; x < cellGrid[y].length; x++) {
				// 处理所有单位
				int kind = (cellGrid[y][x] >> layoutParams[3]) & bitMasks[2];
				int s = (cellGrid[y][x] >> layoutParams[4]) & bitMasks[3];
				int info = 0;
				int[][] fgs = null;
				if (kind > 0) {
					// Frame group and info come from kindIds row 1, which is indexed by kind-1.
					byte group = kindIds[1][kind - 1];
					info = game.groupInfos[group];
					fgs = game.frameGroups[group];
				}
				// Kinds 1 and 2 with no script become the two cats, whose cell id equals their
				// kind. Cells with kind 0 and no script create nothing.
				if (kind <= 2 && s <= 0) {
					if (kind == 1 || kind == 2) {
						// Each load builds fresh cat objects, so no state from the previous map
						// carries over.
						cats[kind - 1] = new Player2(this);
						cats[kind - 1].init(x, y, fgs, info, s, kind, null);
						cats[kind - 1].setState(facing, Creature.MODE_IDLE);
						cats[kind - 1].state[13] = (byte) kind;
						setCellBits(x, y, 2, kind);
					}
				} else {
					Creature cret = new Creature(this, 0, 0);
					cret.init(x, y, fgs, info, s, kind, levelFlags[level]);
					units.addElement(cret);
					// After addElement the size is index+1, so the id is index+3. getUnitAt and
					// findBlocker rely on this by subtracting 3. Ids 1 and 2 are reserved for the
					// cats.
					cret.state[13] = (byte) (units.size() + 2);
					setCellBits(x, y, 2, cret.state[13]);
					// Layer 3 held the script index, which init has already consumed. Clearing it
					// leaves that layer free as a second unit-id slot.
					if (s > 0) {
						setCellBits(x, y, 3, 0);
						if (scripts[s] != null
								&& scripts[s][0] == 1080033781) {
							itemsLeft++;
						}
					}
				}
				// 检查场景方块并放入 timers 队列中
				int scene = (cellGrid[y][x] >> layoutParams[2]) & bitMasks[1];
				// Only these scene ids get a timer entry of {x, y, id, last trigger frame}. Scene
				// 38 cells are just counted into itemsLeft.
				if (scene == 1 || scene == 2 || scene == 33 || scene == 35 || scene == 36) {
					// Entry 3 starts at 0 and updateTimers overwrites it with the tick on which
					// the cell was triggered.
					int[] data = new int[] { x, y, scene, 0 };
					timers.addElement(data);
				} else if (scene == 38) {
					itemsLeft++;
				}
			}
		}
		return true;
	}

	/**
	 * Keys are stage*10+otherStage, so both stages must be 0..9 to stay distinct. For example,
	 * stages 4 and 4 give key 44, which maps to 5 or 15. Unlisted pairs return 0.
	 */
	int contactRule(int stage, int otherStage, boolean otherMoving) {
		// With otherMoving the results run 11-17. Most pairs give their stationary code plus 10,
		// but keys 2-5 give 11 instead of 12, and key 66 gives 12 only when moving.
		if (!otherMoving) {
			switch (stage * 10 + otherStage) {
			case 0:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 43:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
				return 1;
			case 1:
			case 63:
			case 64:
				return 3;
			case 2:
			case 3:
			case 4:
			case 5:
				return 2;
			case 10:
			case 40:
			case 41:
			case 42:
			case 45:
				return 4;
			case 44:
				return 5;
			case 60:
			case 61:
			case 62:
				return 6;
			case 65:
				return 7;
			}
		} else {
			switch (stage * 10 + otherStage) {
			case 0:
			case 2:
			case 3:
			case 4:
			case 5:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 43:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
				return 11;
			case 1:
			case 63:
			case 64:
				return 13;
			case 10:
			case 40:
			case 41:
			case 42:
			case 45:
				return 14;
			case 44:
				return 15;
			case 60:
			case 61:
			case 62:
				return 16;
			case 65:
				return 17;
			case 66:
				return 12;
			}
		}
		return 0;
	}

	/**
	 * Stores the contact code on s as a side effect. Only codes 0, 7, 12 and 17 let s step past.
	 */
	boolean canStepPast(final Creature s, Creature other, short[] box) {
		s.contactCode = contactRule(s.getStage(), other.getStage(), other.betweenCells);
		switch (s.contactCode) {
		case 1:
		case 2:
		case 5:
		case 11:
		case 15:
			return false;
		case 3:
		case 4:
		case 6:
		case 13:
		case 14:
		case 16:
			return false;
		default:
			return true;
		}
	}

	/**
	 * Returns s itself when terrain or a scene object stops the step, the blocking unit when one
	 * is in the way, and null when the step is allowed. With claimCell, a null result also moves
	 * s's id to the next cell, so the move is already committed.
	 */
	Creature findBlocker(int feetX, int feetY, int width, int height,
			final Creature s, boolean claimCell) {
		// The box is centred on the feet and reaches width and height pixels each way. Only the
		// unit-pushing branch below uses it.
		int stage = s.getStage();
		short box[] = { (short) (feetX - width), (short) (feetY - height),
				(short) (feetX + width), (short) (feetY + height), };
		Creature blocker = null;
		byte direction = s.state[Creature.P_DIR];
		int nextMapX = s.state[Creature.P_TX] + DIRECTIONS[direction][0];
		int nextMapY = s.state[Creature.P_TY] + DIRECTIONS[direction][1];
		// Column and row counts of the map bound the next cell, so a step off the edge always
		// stops s.
		if (nextMapX < 0 || nextMapX >= viewRect[10] || nextMapY < 0
				|| nextMapY >= viewRect[11]) {
			return s;
		}

		boolean bridged = false;

		int terrainHere = getCellBits(s.state[Creature.P_TX], s.state[Creature.P_TY], 0);
		int sceneHere = getCellBits(s.state[Creature.P_TX], s.state[Creature.P_TY], 1);
		int terrain = getCellBits(nextMapX, nextMapY, 0);
		int scene = getCellBits(nextMapX, nextMapY, 1);

		// A unit standing on scene 1 or 2 cannot move along y.
		if ((sceneHere == 2 || sceneHere == 1)
				&& (direction == 0 || direction == 2)) {
			return s;
		}
		// Terrains 1, 2 and 9 form one group and 7 and 8 another. Stepping from one group into the
		// other is refused unless scene 1 or 2 lies on the relevant cell. For example, a unit
		// standing on terrain 7 that steps into terrain 1 with scene 0 is stopped.
		switch (terrain) {
		case 1:
		case 2:
		case 9:
			if (scene != 2 && scene != 1) {
				if (terrainHere == 7 || terrainHere == 8) {
					return s;
				}
			}
			break;
		case 7:
		case 8:
			if (terrainHere == 2 || terrainHere == 1 || terrainHere == 9) {
				if (sceneHere != 2 && sceneHere != 1) {
					return s;
				}
			}
			break;
		}
		// Checks both unit-id layers (2 and 3) of the next cell.
		for (int layer = 3; layer <= 4; layer++) {
			int unitId = getCellBits(nextMapX, nextMapY, layer - 1);
			if (unitId > 2) {
				blocker = (Creature) units.elementAt(unitId - 3);
				// A unit without paths blocks only when claimCell is set, s is at stage 0, the
				// boxes overlap and its event-4 update returns true. Otherwise the step goes on.
				if (blocker.paths == null) {
					if (claimCell && stage == 0
							&& blocker.overlaps(box)) {
						if (blocker.update(4, 0)) {
							return blocker;
						}
					}
				} else if (!canStepPast(s, blocker, box)) {
					return blocker;
				}
			} else if (unitId > 0) {
				if (!canStepPast(s, cats[unitId - 1], box)) {
					return cats[unitId - 1];
				}
			}
		}
		// 检查下层场景
		switch (scene) {
		case 1:
			// Scene 1 lets a unit enter only while facing 1, or facing 3 when the cell's top two
			// bits are set. Stage 6 is stopped in every case. Scene 2 mirrors this.
			if ((direction != 1 && (direction != 3 || (cellGrid[nextMapY][nextMapX] & 0xC0000000) == 0))
					|| stage == 6) {
				return s;
			}
			break;
		case 2:
			if ((direction != 3 && (direction != 1 || (cellGrid[nextMapY][nextMapX] & 0xC0000000) == 0))
					|| stage == 6) {
				return s;
			}
			break;
		case 3:
		case 4:
			// Stages 1-5 are stopped, and any other stage treats the cell as bridged for the
			// terrain check below.
			if (stage >= 1 && stage <= 5) {
				return s;
			} else {
				bridged = true;
			}
			break;
		case 5:
		case 6:
			return s;
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
			return s;
		case 23:
			// Passable only while bits 30-31 of the cell are nonzero.
			if ((cellGrid[nextMapY][nextMapX] & 0xC0000000) == 0) {
				return s;
			}
			break;
		case 34:
			if (stage == 6 || stage == 1) {
				return s;
			} else if (!canTeleport(nextMapX, nextMapY, s)) {
				return s;
			}
			break;
		case 35:
		case 36:
			return s;
		case 37:
			if (stage > 0) {
				return s;
			}
			break;
		case 38:
			if (stage > 0) {
				return s;
			}
			break;
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
			bridged = true;
			break;
		}

		switch (terrain) {
		case 3:
		case 4:
		case 5:
		case 6:
			// Terrains 3-6 stop stages 0 and 1 unless the scene bridged them.
			if (!bridged && stage < 2) {
				return s;
			}
			break;
		}

		// Stage-6 units never move their id between cells.
		if (s.getStage() != 6 && claimCell) {
			clearMarker(s.state[Creature.P_TX], s.state[Creature.P_TY], s.state[13]);
			placeMarker(nextMapX, nextMapY, s.state[13]);
		}
		return null;
	}

	/**
	 * Probes whether the unit could move to the cell named by the script of the unit at (cellX,
	 * cellY). s's grid position is swapped in only for the probe and restored before returning.
	 * The probes pass claimCell=false, so no cell ids change.
	 */
	boolean canTeleport(int cellX, int cellY, Creature s) {
		// Cells come from the script word of the layer-2 unit there, so null means no such unit or
		// one that has paths.
		short[] dest = getLinkedCell(cellX, cellY);
		if (dest == null) {
			return false;
		}
		boolean success = false;
		byte gridX = s.state[Creature.P_TX];
		byte gridY = s.state[Creature.P_TY];
		short[] destPos = new short[2];
		cellToPixel(dest[0], dest[1], destPos);
		s.state[Creature.P_TX] = (byte) dest[0];
		s.state[Creature.P_TY] = (byte) dest[1];
		Creature blocker = findBlocker(destPos[0], destPos[1],
				(s.info >> 16) & 0xFF, (s.info >> 24) & 0xFF, s, false);
		if (blocker == null) {
			success = true;
		} else if (blocker != s && s.getStage() == 0) {
			// A blocker at stage 2-5 counts as pushable if the cell beyond the destination, in s's
			// facing, has terrain 2 or less or 7 or more, or a scene above 38. The blocker's new
			// facing and walk mode stay set after the probe.
			if (blocker.getStage() >= 2 && blocker.getStage() <= 5) {
				int xx = s.state[Creature.P_TX] + DIRECTIONS[s.state[Creature.P_DIR]][0];
				int yy = s.state[Creature.P_TY] + DIRECTIONS[s.state[Creature.P_DIR]][1];
				int terrain = getCellBits(xx, yy, 0);
				if (terrain <= 2 || terrain >= 7
						|| getCellBits(xx, yy, 1) > 38) {
					blocker.setState(s.state[Creature.P_DIR], Creature.MODE_WALK);
					Creature pushedBlocker = findBlocker(blocker.pos[0], blocker.pos[1],
							(blocker.info >> 16) & 0xFF, (blocker.info >> 24) & 0xFF, blocker,
							false);
					if (pushedBlocker == null) {
						success = true;
					}
				}
			}
		}

		s.state[Creature.P_TX] = gridX;
		s.state[Creature.P_TY] = gridY;
		return success;
	}

	/**
	 * Writes val into layer 2 if it is empty, else into layer 3. Returns false and changes nothing
	 * when both already hold ids.
	 */
	boolean placeMarker(final int mapX, final int mapY, final int val) {
		int layer = 0;
		if (getCellBits(mapX, mapY, 2) == 0) {
			layer = 2;
		} else if (getCellBits(mapX, mapY, 3) == 0) {
			layer = 3;
		}
		if (layer == 0) {
			return false;
		}
		setCellBits(mapX, mapY, layer, val);
		return true;
	}

	/**
	 * Zeroes the first of layers 2 and 3 that holds val. Returns false when neither does.
	 */
	boolean clearMarker(final int mapX, final int mapY, final int val) {
		int layer = 0;
		if (getCellBits(mapX, mapY, 2) == val) {
			layer = 2;
		} else if (getCellBits(mapX, mapY, 3) == val) {
			layer = 3;
		}
		if (layer == 0) {
			return false;
		}
		setCellBits(mapX, mapY, layer, 0);
		return true;
	}

	/**
	 * Bits 15-19 of the script's first word give x and bits 10-14 give y, each 0-31. For example,
	 * (3<<15)|(7<<10) links to cell (3, 7).
	 */
	short[] getLinkedCell(int x, int y) {
		short[] cell = new short[2];
		Creature unit = getUnitAt(x, y, 2);
		if (unit == null || unit.paths != null) {
			return null;
		}
		int word = scripts[unit.state[Creature.P_GROUPNUM]][0];
		cell[0] = (short) ((word >> 15) & 0x1F);
		cell[1] = (short) ((word >> 10) & 0x1F);
		return cell;
	}

	/**
	 * Out-of-range layers, zero masks and cells outside the grid return false and leave it
	 * unchanged.
	 */
	boolean setCellBits(int x, int y, int layer, int value) {
		if (layer < 0 || layer > 4) {
			return false;
		}
		final int mask = bitMasks[layer];
		if (mask == 0) {
			return false;
		}
		final byte bitsPack = layoutParams[layer + 1];
		if (x < 0 || y < 0 || y >= cellGrid.length || x >= cellGrid[y].length) {
			return false;
		}
		// Extra bits are dropped. With mask 0xF and shift 4, a value of 0x13 stores 3 in bits 4-7.
		value &= mask;
		cellGrid[y][x] &= ~(mask << bitsPack);
		cellGrid[y][x] |= (value << bitsPack);
		return true;
	}

	private void drawMap(Graphics g) {
		// Clears the drawing area to black before any tiles are drawn.
		g.setColor(0);
		g.fillRect(clipRect[0], clipRect[1], clipRect[2] - clipRect[0],
				clipRect[3] - clipRect[1]);
		if (cellGrid == null) {
			return;
		}
		// Starts at the rightmost visible column of the top row, shifted by the screen offset.
		// Columns are walked right to left, and each step moves by layoutParams[6] and [7].
		cellToPixel(viewRect[4] - 1, viewRect[3], viewRect);
		int rowX = viewRect[0] + viewRect[6];
		int rowY = viewRect[1] + viewRect[7];
		int hw = layoutParams[10] >> 1, hh = layoutParams[11] >> 1;

		for (int y = viewRect[3]; y < viewRect[5]; y++) {
			int px = rowX, py = rowY;
			// 六边形垂直对齐的表面偏移
			if (layoutParams[0] == 5 && (y & 1) == 0) {
				px += (layoutParams[10] >> 1);
			}
			for (int tx = viewRect[4] - 1; tx >= viewRect[2]; tx--) {
				// Plain alignment needs no per-cell culling, because centerCamera already limited
				// the column and row range.
				if (layoutParams[0] < 2) {
					// 普通对齐，无需剪切
				} else if (!(px + hw > clipRect[0] && py + hh > clipRect[1]
						&& px - hw < clipRect[2] && py - hh < clipRect[3])) {
					px -= layoutParams[6];
					py += layoutParams[7];
					continue; // 不在可见区域内，不绘制
				}

				int tileId = (cellGrid[y][tx] >> layoutParams[1]) & bitMasks[0];
				tileId *= 2;
				// A field value of 0 draws nothing. The bound keeps 2n-2 inside tileIds.
				if (tileId > 0 && tileId <= tileIds.length) {
					game.drawTile(g, tileIds[tileId - 2], px, py, clipRect, 0);
				}
				px -= layoutParams[6];
				py += layoutParams[7];
			}
			rowX += layoutParams[9];
			rowY += layoutParams[8];
		}
	}

	private void drawUnits(Graphics g) {
		if (cellGrid == null) {
			return;
		}
		int rowX, rowY;
		int hw = layoutParams[10] >> 1, hh = layoutParams[11] >> 1;
		cellToPixel(viewRect[4] - 1, viewRect[3], viewRect);
		rowX = viewRect[0] + viewRect[6];
		rowY = viewRect[1] + viewRect[7];
		for (int y = viewRect[3]; y < viewRect[5]; y++) {
			int px = rowX, py = rowY;
			if (layoutParams[0] == 5 && (y & 1) == 0) {
				px += (layoutParams[10] >> 1);
			}
			for (int tx = viewRect[4] - 1; tx >= viewRect[2]; tx--) {
				if (layoutParams[0] < 2) {
					// 普通对齐，无需剪切
				} else if (!(px + hw > clipRect[0] && py + hh > clipRect[1]
						&& px - hw < clipRect[2] && py - hh < clipRect[3])) {
					px -= layoutParams[6];
					py += layoutParams[7];
					continue; // 不在可见区域内，不绘制
				}

				int cellSceneId = (cellGrid[y][tx] >> layoutParams[2]);
				cellSceneId &= bitMasks[1];
				if (cellSceneId > 0) {
					int group = kindIds[0][cellSceneId - 1];
					int[] groupAndFrame = game.frameGroups[group][0];
					int framesN = -1;
					// Scenes up to 37, except 34, take their frame from bits 30-31. Scene 34 and
					// ids from 38 up animate from the tick count.
					if (cellSceneId != 34 && cellSceneId <= 37) {
						framesN = (cellGrid[y][tx] >> 30) & 3;
					} else {
						framesN = turnState[0] / 2;
					}
					game.drawSpriteGroup(g, groupAndFrame, px, py, framesN, -1,
							clipRect);
				}
				px -= layoutParams[6];
				py += layoutParams[7];
			}
			rowX += layoutParams[9];
			rowY += layoutParams[8];
		}
		// Sprites are drawn in list order, so a higher rank draws on top. Stage-6 units on scene
		// 35 or 36 cells are hidden.
		for (int i = 0; i < sprites.size(); i++) {
			boolean shouldDraw = true;
			Creature cret = (Creature) sprites.elementAt(i);
			if (cret.getStage() == 6) {
				int sceneId = getCellBits(cret.state[Creature.P_TX], cret.state[Creature.P_TY], 1);
				if (sceneId == 35 || sceneId == 36) {
					shouldDraw = false;
				}
			}
			if (shouldDraw)
				cret.draw(g, clipRect);
		}
	}

	/**
	 * 获得 cellGrid 中某地块的某层属性
	 * 
	 * @param x
	 *            int 地图x坐标
	 * @param y
	 *            int 地图y坐标
	 * @param layer
	 *            int 属性层
	 * @return 属性值
	 */
	int getCellBits(int x, int y, int layer) {
		// Cells outside the grid read as 0, the same as empty. findBlocker checks the map bounds
		// itself before relying on this.
		if (layer < 0 || layer > 4) {
			return 0;
		}
		final int mask = bitMasks[layer];
		if (mask == 0) {
			return 0;
		}
		final byte bitsPack = layoutParams[layer + 1];
		if (x < 0 || y < 0 || y >= cellGrid.length || x >= cellGrid[y].length) {
			return 0;
		}
		return (cellGrid[y][x] >> bitsPack) & mask;
	}

	/**
	 * 计算沿朝向前进若干步后的坐标
	 * 
	 * @param absoluteX
	 *            int 当前坐标
	 * @param absoluteY
	 *            int
	 * @param stride
	 *            int 前进的步数
	 * @param heading
	 *            int 朝向
	 * @return short[] 内部数组，前两项为新坐标
	 */
	short[] getStepTarget(int absoluteX, int absoluteY, int stride,
			int heading) {
		// The result lives in viewRect[0..1], so the caller must copy it before any other call
		// that writes there.
		int extraX = stride * DIRECTIONS[heading][0];
		int extraY = stride * DIRECTIONS[heading][1];
		viewRect[0] = (short) (absoluteX + extraX);
		viewRect[1] = (short) (absoluteY + extraY);
		return viewRect;
	}

	/**
	 * 地图坐标转换为显示坐标
	 * 
	 * @param mapX
	 *            int 地图数据x坐标
	 * @param mapY
	 *            int 地图数据y坐标
	 * @param viewPos
	 *            short[] 使用外部数组避免反复new。为 null 时使用内部数组。
	 * @return short[2] 显示坐标，地图数据中心占据的绝对坐标
	 */
	short[] cellToPixel(int mapX, int mapY, short[] viewPos) {
		// Without a caller array the result lands in viewRect[0..1], which drawMap, drawUnits and
		// getStepTarget also use as scratch.
		if (viewPos == null) {
			viewPos = viewRect;
		}
		// Returns the cell centre. With 16-pixel cells, column 3 gives 3*16+8 = 56.
		viewPos[0] = (short) (mapX * layoutParams[10]);
		viewPos[1] = (short) (mapY * layoutParams[11]);
		viewPos[0] += layoutParams[10] >> 1;
		viewPos[1] += layoutParams[11] >> 1;
		return viewPos;
	}

	/**
	 * @param feetX
	 *            int 脚下绝对位置
	 * @param feetY
	 *            int
	 * @param newViewPos
	 *            short[] 使用外部数组避免反复new。为 null 时使用内部数组。
	 * @return short[2] 脚下所处地图元素坐标
	 */
	short[] pixelToCell(int feetX, int feetY, short[] newViewPos) {
		if (newViewPos == null) {
			newViewPos = viewRect;
		}
		// Integer division inverts cellToPixel, so 56 with 16-pixel cells gives 3. Negative pixels
		// truncate toward zero, so -1 gives 0.
		newViewPos[0] = (short) (feetX / layoutParams[10]);
		newViewPos[1] = (short) (feetY / layoutParams[11]);
		return newViewPos;
	}

	/**
	 * 将视野对焦到一个位置
	 * 
	 * @param pixelX
	 *            int
	 * @param pixelY
	 *            int
	 * @param asMapCoords
	 *            boolean pixelX，pixelY是否是地图坐标而不是显示坐标
	 * @param newViewPort
	 *            boolean 为 true 时即使视野未移动也重新计算可见区域
	 * @return boolean 是否重新计算了可见区域
	 */
	boolean centerCamera(int pixelX, int pixelY, boolean asMapCoords,
			boolean newViewPort) {
		if (asMapCoords) {
			cellToPixel(pixelX, pixelY, viewRect);
			pixelX = viewRect[0];
			pixelY = viewRect[1];
		}
		short oldLeft = viewRect[6];
		short oldTop = viewRect[7];
		// 先将视野窗口中心对准目标位置
		viewRect[6] = (short) (((clipRect[2] + clipRect[0]) >> 1) - pixelX);
		// 修正左上角越界
		if (viewRect[6] > clipRect[0])
			viewRect[6] = clipRect[0];
		// 修正右下角越界
		if (clipRect[2] - viewRect[6] > viewRect[8])
			viewRect[6] = (short) (clipRect[2] - viewRect[8]);
		viewRect[7] = (short) (((clipRect[3] + clipRect[1]) >> 1) - pixelY);
		if (viewRect[7] > clipRect[1])
			viewRect[7] = clipRect[1];
		if (clipRect[3] - viewRect[7] > viewRect[9])
			viewRect[7] = (short) (clipRect[3] - viewRect[9]);

		// Without newViewPort, an unchanged offset skips the range update and the redraw request.
		if (!newViewPort && oldLeft == viewRect[6] && oldTop == viewRect[7]) {
			return false;
		}
		if (layoutParams[0] < 2) {
			// With 16-pixel cells and offset -240, columns run from 240/16 = 15 up to
			// (240+240+15)/16 = 30, exclusive. The range is then clamped to the map.
			viewRect[2] = (short) ((clipRect[0] - viewRect[6]) / layoutParams[10]);
			viewRect[4] = (short) ((clipRect[2] - viewRect[6]
					+ layoutParams[10] - 1) / layoutParams[10]);
			viewRect[3] = (short) ((clipRect[1] - viewRect[7]) / layoutParams[11]);
			viewRect[5] = (short) ((clipRect[3] - viewRect[7]
					+ layoutParams[11] - 1) / layoutParams[11]);
			if (viewRect[2] < 0)
				viewRect[2] = 0;
			if (viewRect[3] < 0)
				viewRect[3] = 0;
			if (viewRect[5] > viewRect[11])
				viewRect[5] = viewRect[11];
			if (viewRect[4] > viewRect[10])
				viewRect[4] = viewRect[10];
		}
		redrawFlags |= 1;
		return true;
	}

	/**
	 * 尝试将一个生物放置于绘画顺序的合理位置
	 * 
	 * @param newComer
	 *            Creature 要放置的生物
	 * @return boolean 是否加入了绘制列表
	 */
	private boolean addSortedUnit(Creature newComer) {
		// Units that fail checkVisible are left out of the list.
		if (!newComer.checkVisible(clipRect)) {
			return false;
		}
		if (sprites.size() == 0) {
			sprites.addElement(newComer);
		} else {
			// sprites is kept in ascending rankOf order. A newcomer whose rank is at most the
			// first element's goes in front. Units failing checkVisible are left out entirely.
			int newComerZ = newComer.rankOf(layoutParams[0]);
			int i1 = 0;
			int i3 = sprites.size() - 1;
			// With ranks [2,5,9] and a newcomer of 6, i2=1 gives 6>5, so i1 becomes 1. The loop
			// ends with i3-i1 = 1, and the newcomer is inserted at 2, giving [2,5,6,9]. Equal
			// ranks go after the match, and ranks at or above the last element append.
			int i2 = (i1 + i3) / 2;
			if (newComerZ <= ((Creature) sprites.elementAt(i1))
					.rankOf(layoutParams[0])) {
				sprites.insertElementAt(newComer, i1);
			} else if (newComerZ < ((Creature) sprites.elementAt(i3))
					.rankOf(layoutParams[0])) {
				// 二分查找插入位置
				while (i3 - i1 > 1) {
					int oldComerZ = ((Creature) sprites.elementAt(i2))
							.rankOf(layoutParams[0]);
					if (newComerZ == oldComerZ) {
						i1 = i2;
						break;
					} else if (newComerZ > oldComerZ) {
						i1 = i2;
					} else {
						i3 = i2;
					}
					i2 = (i1 + i3) / 2;
				}
				sprites.insertElementAt(newComer, i1 + 1);
			} else {
				sprites.insertElementAt(newComer, i3 + 1);
			}
		}
		return true;
	}

	/**
	 * Stops at the first unit whose update reports it handled the event.
	 */
	private void notifyUnits(int event, int param) {
		for (int i = 0; i < units.size(); i++) {
			if (((Creature) units.elementAt(i)).update(event, param)) {
				return;
			}
		}
	}

	private void runLevelScript(int event, boolean levelScript) {
		// Counter 1 is passed to scripts as their second side value.
		int s = accessCounter(1, 0, false);
		if (levelScript) {
			if (scripts != null) {
				// The level script compares side with flag 0 of the current level, or with counter
				// 1. The global script gets counter 1 for both.
				runScript(scripts[0], event, getSideFlag(-1, 0, 0, false), s,
						dialogLines[0], null);
			}
		} else {
			runScript(game.globalScript, event, s, s, game.texts, null);
		}
	}

	void openLevelMenu() {
		chosenLevel = currentLevel;
		// Mode 6 makes update and render drive the level menu.
		accessCounter(0, 6, true);
	}

	void updateTimers() {
		for (int i = 0; i < timers.size(); i++) {
			int[] timer = (int[]) timers.elementAt(i);
			switch (timer[2]) {
			case 1:
			case 2:
				// Scenes 1 and 2 go from state 3 to state 2 and record the tick. After 60 ticks
				// they reach state 1, and after 80 ticks state 0. For example, a trigger at tick
				// 100 gives state 1 at 160 and state 0 at 180.
				if ((cellGrid[timer[1]][timer[0]] & 0xC0000000) == 0xC0000000) {
					timer[3] = turnState[0];
					cellGrid[timer[1]][timer[0]] &= ~(1 << 30);
				}
				if (turnState[0] - timer[3] == 60) {
					cellGrid[timer[1]][timer[0]] &= ~(3 << 30);
					cellGrid[timer[1]][timer[0]] |= (1 << 30);
				} else if (turnState[0] - timer[3] == 80) {
					cellGrid[timer[1]][timer[0]] &= ~(3 << 30);
				}
				if ((cellGrid[timer[1]][timer[0]] & 0xC0000000) == 0) {
					// In state 0, idle units on the cell are set walking (facing 1 for scene 1, 3
					// for scene 2) and marked carried.
					for (int id = 2; id <= 3; id++) {
						Creature cret = getUnitAt(timer[0], timer[1], id);
						if (cret != null && cret.state[Creature.P_MODE] == Creature.MODE_IDLE) {
							cret.setState(timer[2] == 1 ? 1 : 3, Creature.MODE_WALK);
							cret.carried = true;
						}
					}
				}
				break;
			case 33:
				// Scene 33 turns bit 30 on at each multiple of 50 ticks and off 10 ticks later,
				// hitting the cell's units while it is on.
				if (turnState[0] % 50 == 0) {
					cellGrid[timer[1]][timer[0]] |= 1 << 30;
				} else if (turnState[0] % 50 == 10) {
					cellGrid[timer[1]][timer[0]] &= ~(3 << 30);
				}
				if ((cellGrid[timer[1]][timer[0]] & 0xC0000000) != 0) {
					hitUnits(timer[0], timer[1]);
				}
				break;
			case 35:
			case 36:
				// Every 50 ticks, scenes 35 and 36 spawn a kind-10 unit walking facing 1 or 3, and
				// show state 1 for that single tick.
				if (turnState[0] % 50 == 0) {
					Creature cret = new Creature(this, 0, 0);
					byte group = kindIds[1][9];
					int[][] fgs = game.frameGroups[group];
					int info = game.groupInfos[group];
					cret.init(timer[0], timer[1], fgs, info, 0, 10, null);
					units.addElement(cret);
					cret.setState(timer[2] == 35 ? 1 : 3, Creature.MODE_WALK);
					cellGrid[timer[1]][timer[0]] |= 1 << 30;
				} else {
					cellGrid[timer[1]][timer[0]] &= ~(3 << 30);
				}
				break;
			}
		}
	}

	void setHeld(int gridX, int gridY, boolean held) {
		// Bits 28-29 count holders. The first holder sets bit 30, and the last one leaving clears
		// bits 30-31 and hits the units. For example, a count of 1 with held false clears the
		// state, calls hitUnits and leaves the count at 0.
		final int count = (cellGrid[gridY][gridX] >> 28) & 0x3;
		if (held && count == 0) {
			cellGrid[gridY][gridX] |= 1 << 30;
		} else if (!held && count == 1) {
			cellGrid[gridY][gridX] &= ~(3 << 30);
			hitUnits(gridX, gridY);
		}
		// The count stays within 0-3, so extra releases or holds cannot wrap it.
		final int newCount = clamp(count + (held ? 1 : -1), 0, 3);
		cellGrid[gridY][gridX] &= ~(3 << 28);
		cellGrid[gridY][gridX] |= (newCount << 28);
	}

	void hitUnits(int cellX, int cellY) {
		for (int layer = 2; layer <= 3; layer++) {
			final Creature cret = getUnitAt(cellX, cellY, layer);
			if (cret == null)
				continue;
			// Only units that have paths and are not yet finished are finished.
			if (cret.paths != null && !cret.isFinished(false)) {
				cret.finish(false);
			}
		}
	}

	/**
	 * Ids 1-2 are the cats and ids of 3 and up are units[id-3]. 0 means no unit.
	 */
	Creature getUnitAt(int x, int y, int idLayer) {
		// Ids of 3 and up must have a matching units entry, which holds because loadLevel assigns
		// them in add order.
		int id = getCellBits(x, y, idLayer);
		if (id > 2) {
			return (Creature) units.elementAt(id - 3);
		} else if (id > 0) {
			return cats[id - 1];
		} else {
			return null;
		}
	}

	void handleKey(int keyCode) {
		// With no key, the branch is still entered while the cat is between cells or carried, so
		// it is not forced idle mid-step.
		if (keyCode != 0 || cats[activeCat].betweenCells
				|| cats[activeCat].carried) {
			int dir = -1;
			switch (keyCode) {
			case -7:
				// 切换至另一位player
				if (cats[(activeCat + 1) % 2].atHome == 0) {
					// Control passes only if the other cat has not reached home.
					switchCat();
				}
				game.resetInput();
				break;
			case -1:
			case '2':
				dir = 2;
				break;
			case -2:
			case '8':
				dir = 0;
				break;
			case -3:
			case '4':
				dir = 3;
				break;
			case -4:
			case '6':
				dir = 1;
				break;
			case '#':
				if (secretCount >= 10) {
					nextLevel();
				}
				game.resetInput();
				break;
			case '*':
				accessCounter(0, 5, true);
				// Cursor mode starts on the active cat's cell.
				cursorPos[0] = cats[activeCat].state[Creature.P_TX];
				cursorPos[1] = cats[activeCat].state[Creature.P_TY];
				game.resetInput();
				break;
			default:
				break;
			}
			if (keyCode == '*') {
				secretCount++;
				// Eleven '*' presses in a row take secretCount from -1 to 10, which enables '#' as
				// a level skip. Any other non-zero key except '#' resets the count.
				if (secretCount == 10) {
					// moveCursor with '*' returns to mode 4 and recentres on the cat before the
					// message appears.
					moveCursor(keyCode);
					game.runMenuDetail(
							"\u79d8\u6280\u6a21\u5f0f\u542f\u52a8\uff0c\u6309#\u952e\u8df3\u5173",
							8, 0, null, null);
				}
			} else if (keyCode != 0 && keyCode != '#') {
				// First press in a new direction only turns the cat. Pressing the same
				// direction again starts walking.
				secretCount = -1;
			}
			// Direction keys act only while the cat sits on a cell, is not carried, and its mode
			// is below MODE_HIT.
			if (dir >= 0 && !cats[activeCat].betweenCells
					&& !cats[activeCat].carried
					&& cats[activeCat].state[Creature.P_MODE] < Creature.MODE_HIT) {
				// 如果是转身就退出，不转身就进入走动状态
				if (cats[activeCat].state[Creature.P_DIR] != dir) {
					cats[activeCat].setState(dir,
							cats[activeCat].state[Creature.P_MODE]);
				} else if (cats[activeCat].state[Creature.P_MODE] != Creature.MODE_WALK) {
					cats[activeCat].setState(dir, Creature.MODE_WALK);
					cats[activeCat].state[6] = 1;
					redrawFlags |= 1;
				}
			}
		} else if (cats[activeCat].state[Creature.P_MODE] != Creature.MODE_IDLE
				&& cats[activeCat].state[Creature.P_MODE] < Creature.MODE_HIT) {
			// 没有按键时恢复静止
			cats[activeCat].setState(
					cats[activeCat].state[Creature.P_DIR], Creature.MODE_IDLE);
		}
	}

	void nextLevel() {
		currentLevel++;
		// Reaching 27 shows the closing text and stops the board.
		if (currentLevel >= 27) {
			String[] msgs = game.splitLines(game.texts[13]);
			for (int i = 0; i < msgs.length; i++) {
				int[] path = null;
				char c = msgs[i].charAt(0);
				if (c == '^') {
					path = cats[CAT_1 - 1].getPath();
					msgs[i] = msgs[i].substring(1);
				} else if (c == '%') {
					path = cats[CAT_2 - 1].getPath();
					msgs[i] = msgs[i].substring(1);
				}
				game.showMessage(msgs[i], path);
			}
			stopped = true;
		} else {
			// The highest level reached bounds the level-select menu.
			if (currentLevel > highestLevel) {
				highestLevel = currentLevel;
			}
			startLevel();
		}
	}

	void switchCat() {
		// Only two cats exist, so this toggles between indices 0 and 1. The camera is centred on
		// the new cat's cell coordinates.
		activeCat = (byte) ((activeCat + 1) % 2);
		centerCamera(cats[activeCat].state[Creature.P_TX],
				cats[activeCat].state[Creature.P_TY], true, true);
		redrawFlags |= 3;
	}

	void startLevel() {
		// Saves progress, clears per-level state, then loads map currentLevel through a command-1
		// script word.
		saveState(0);
		// resetState drops every levelFlags array, so the loaded map runs its first-entry (mode 2)
		// scripts.
		resetState();
		int[] levelScript = new int[1];
		levelScript[0] = 0x100000 | (currentLevel << 12);
		runScript(levelScript, 0, 0, 0, null, null);
	}

	/**
	 * Returns true only when a cat failed and the player declines to retry. Both cats being home
	 * advances to the next level.
	 */
	boolean checkVictory() {
		// Cat 0 is checked first. Declining the retry returns true, which update passes back to
		// its caller. Accepting it reloads the saved level.
		if (cats[0].isFinished(false) || cats[1].isFinished(false)) {
			playMusic(1);
			if (cats[0].isFinished(false)) {
				game.showMessage(game.texts[15], cats[CAT_1 - 1]
						.getPath());
				centerCamera(cats[CAT_1 - 1].state[Creature.P_TX],
						cats[CAT_1 - 1].state[Creature.P_TY], true, true);
			} else {
				game.showMessage(game.texts[16],
						cats[CAT_2 - 1].getPath());
				centerCamera(cats[CAT_2 - 1].state[Creature.P_TX],
						cats[CAT_2 - 1].state[Creature.P_TY], true, true);
			}
			if (!game.confirmMessage(game.texts[11])) {
				return true;
			}
			loadState(false);
		}
		// atHome values above 0 count for both cats, so a cat already marked 2 still counts.
		if (cats[0].atHome > 0 && cats[1].atHome > 0) {
			playMusic(0);
			nextLevel();
		} else if (cats[0].atHome == 1) {
			game
					.showMessage(game.texts[9], cats[CAT_1 - 1]
							.getPath());
			// The first cat to get home is marked 2 and removed, and control passes to the other.
			cats[0].atHome = 2;
			cats[0].die();
			switchCat();
		} else if (cats[1].atHome == 1) {
			game
					.showMessage(game.texts[10], cats[CAT_2 - 1]
							.getPath());
			cats[1].atHome = 2;
			cats[1].die();
			switchCat();
		}
		return false;
	}

	void moveCursor(int keyCode) {
		switch (keyCode) {
		case -1:
		case '2':
			cursorPos[1]--;
			// Moves wrap around the map. Going up from row 0 gives the last row, and going left
			// from column 0 gives the last column of row 0's width.
			if (cursorPos[1] < 0) {
				cursorPos[1] = (byte) (cellGrid.length - 1);
			}
			break;
		case -2:
		case '8':
			cursorPos[1]++;
			if (cursorPos[1] >= cellGrid.length) {
				cursorPos[1] = 0;
			}
			break;
		case -3:
		case '4':
			cursorPos[0]--;
			if (cursorPos[0] < 0) {
				cursorPos[0] = (byte) (cellGrid[0].length - 1);
			}
			break;
		case -4:
		case '6':
			cursorPos[0]++;
			if (cursorPos[0] >= cellGrid[0].length) {
				cursorPos[0] = 0;
			}
			break;
		case '*':
			// '*' leaves cursor mode for play and recentres on the active cat.
			accessCounter(0, 4, true);
			centerCamera(cats[activeCat].state[Creature.P_TX],
					cats[activeCat].state[Creature.P_TY], true, true);
			game.resetInput();
			break;
		}
		if (keyCode != '*') {
			centerCamera(cursorPos[0], cursorPos[1], true, true);
		}
	}

	void moveMenuCursor(int keyCode) {
		switch (keyCode) {
		case -3:
		case -1:
		case '2':
		case '4':
			// Wraps between 0 and highestLevel, so only levels already reached can be chosen.
			chosenLevel--;
			if (chosenLevel < 0) {
				chosenLevel = highestLevel;
			}
			break;
		case -4:
		case -2:
		case '6':
		case '8':
			chosenLevel++;
			if (chosenLevel > highestLevel) {
				chosenLevel = 0;
			}
			break;
		case -5:
		case -6:
			// -5 and -6 start the chosen level, and -7 returns to play without changing level.
			currentLevel = chosenLevel;
			startLevel();
			break;
		case -7:
			accessCounter(0, 4, true);
			break;
		}
		game.resetInput();
	}

	boolean update(int keyCode) {
		// The result is true only when the board is stopped or the player declines a retry.
		if (stopped)
			return true;
		// Requested every tick; with the same id this only restarts the existing player.
		playMusic(2);

		turnState[0]++;
		int mode = accessCounter(0, 0, false);
		if (fadePending) {
			// Fades out and back in once after a map change or load, and drops keys pressed
			// meanwhile.
			game.fadeScreen(-1);
			fadePending = false;
			game.fadeScreen(1);
			game.resetInput();
		}
		// Cases fall through. Mode 2 runs kind-0 then kind-1 scripts and mode 1 runs only kind 1;
		// both reach mode 3, which sets play mode 4.
		switch (mode) {
		case 2: // 首次进入本关
			runLevelScript(0, true);
			notifyUnits(0, 0);
			// 继续执行下一分支
		case 1: // 重新进入本关
			runLevelScript(1, true);
			notifyUnits(1, 0);

			redrawFlags |= 3;
			// 继续执行下一分支
		case 3:
			accessCounter(0, 4, true);
			break;

		case 4: // 在地图中控制角色
			handleKey(keyCode);
			// When the active cat's update returns true, the rest of the tick, including the
			// redraw request, is skipped.
			if (cats[activeCat].update(-1, keyCode)) {
				return false;
			}

			cats[(activeCat + 1) % 2].update(-1, 0);
			notifyUnits(-1, keyCode);
			updateTimers();
			if (checkVictory()) {
				return true;
			}
			redrawFlags |= 3;
			break;
		case 5:
			moveCursor(keyCode);
			redrawFlags |= 3;
			break;
		case 6:
			moveMenuCursor(keyCode);
			redrawFlags |= 3;
			break;
		}

		// Any redraw bit repaints, and bit 2 also rebuilds the draw order from scratch.
		if (redrawFlags != 0) {
			if ((redrawFlags & 2) != 0) {
				sprites.removeAllElements();
				addSortedUnit(cats[CAT_1 - 1]);
				addSortedUnit(cats[CAT_2 - 1]);
				for (int i = 0; i < units.size(); i++) {
					addSortedUnit((Creature) units.elementAt(i));
				}
			}
			game.repaintNow();
		}
		return false;
	}

	protected boolean isOutOfPlay() {
		// Only play (4) and cursor (5) modes count as in play.
		if (accessCounter(0, 0, false) == 4
				|| accessCounter(0, 0, false) == 5) {
			return false;
		}
		return true;
	}

	void resetState() {
		for (int i = 0; i < levelFlags.length; i++) {
			levelFlags[i] = null;
		}
		for (int i = 0; i < counters.length; i++) {
			counters[i] = 0;
		}
		for (int i = 0; i < turnState.length; i++) {
			turnState[i] = 0;
		}
		activeCat = CAT_1 - 1;
		stopped = false;
	}

	boolean restart() {
		// The saved settings are loaded before the level is reset to 0 and saved again, so soundOn
		// and highestLevel carry over.
		loadState(false);
		currentLevel = 0;
		saveState(0);
		resetState();
		accessCounter(0, 4, true);
		// Kind-0 words of the global script run with counter 1, which is 0 after the reset, as
		// both side values.
		runLevelScript(0, false);
		return true;
	}

	boolean returnToMenu(boolean force) {
		accessCounter(0, 4, true);
		game.clearPageData(this);
		return true;
	}

	boolean saveState(int level) {
		boolean success = false;
		RecordStore rstore = null;

		ByteArrayOutputStream bstream = new ByteArrayOutputStream();
		DataOutputStream outputStream = new DataOutputStream(bstream);

		try {
			try {
				// The record is one boolean and two bytes, in the order loadState reads them.
				outputStream.writeBoolean(soundOn);
				outputStream.writeByte(currentLevel);
				outputStream.writeByte(highestLevel);
				// Deleting the old store first leaves only the new record. A missing store is
				// caught here, so the write still goes ahead.
				RecordStore.deleteRecordStore(recordStoreName);
			} catch (Exception e) {
			}

			outputStream.close();

			byte[] data = bstream.toByteArray();
			rstore = RecordStore.openRecordStore(recordStoreName, true);
			rstore.addRecord(data, 0, data.length);
			rstore.closeRecordStore();
			success = true;
		} catch (Exception e) {
			// A store left open could not be deleted by the next save.
			try {
				if (rstore != null) {
					rstore.closeRecordStore();
				}
			} catch (Exception e2) {
			}
		}
		return success;
	}

	boolean loadState(boolean confirm) {
		// A declined confirmation returns true without touching any state.
		if (confirm && !game.confirmMessage(game.getText(6, -1))) {
			return true;
		}
		game.clearPageData(this);
		boolean success = false;
		RecordStore rstore = null;
		try {
			fadePending = true;
			rstore = RecordStore.openRecordStore(recordStoreName, true);
			// Reads the first non-empty record and stops after it, whether or not parsing
			// succeeded.
			for (int record = 1; record < rstore.getNextRecordID(); record++) {
				if (rstore.getRecordSize(record) <= 0) {
					continue;
				}
				byte[] data = rstore.getRecord(record);
				if (data == null) {
					continue;
				}

				ByteArrayInputStream sbytes = new ByteArrayInputStream(data, 0,
						data.length);
				DataInputStream inputStream = new DataInputStream(sbytes);

				try {
					soundOn = inputStream.readBoolean();
					currentLevel = inputStream.readByte();
					highestLevel = inputStream.readByte();
					if (loadLevel(currentLevel, -1, -1, 0)) {
						centerCamera(cats[activeCat].pos[0],
								cats[activeCat].pos[1], false, true);
						// Mode 3 skips the entry scripts and goes straight to play on the next
						// update.
						accessCounter(0, 3, true);
						activeCat = CAT_1 - 1;
						success = true;
						stopped = false;
					}
				} catch (Exception e) {
				}

				inputStream.close();
				break;
			}

			rstore.closeRecordStore();
		} catch (Exception e) {
		}
		return success;
	}

	protected int randomInt(int range) {
		int r = Math.abs(random.nextInt());
		// A range of 0 or less returns the absolute value without reducing it.
		if (range > 0) {
			r %= range;
		}
		return r;
	}

	void drawHud(Graphics g) {
		game.drawSpriteVector(g, game.sprites, 11, 11, 1, 3);
		// Draws the scene-38 frame group next to the itemsLeft count.
		game.drawSpriteGroup(g, game.frameGroups[kindIds[0][37]][0],
				MenuCanvas.screenWidth - 25, 8, 0, -1, clipRect);
		g.setColor(0xFFFFFF);

		g.drawString((currentLevel + 1) + "", 13, 2, Graphics.TOP
				| Graphics.LEFT);
		g.drawString(itemsLeft + "", MenuCanvas.screenWidth - 15, 3,
				Graphics.TOP | Graphics.LEFT);
	}

	void render(Graphics g) {
		// Nothing is drawn until update has run the pending fade.
		if (fadePending) {
			return;
		}
		if ((redrawFlags & 3) != 0) {
			drawMap(g);
			drawUnits(g);
			drawHud(g);
		}
		int mode = accessCounter(0, 0, false);
		if (mode == 5) {
			// The cursor sprite sits at the cell centre plus the map offset, and its frame
			// alternates every two ticks.
			game.drawSpriteVector(g, game.sprites, cursorPos[0]
					* layoutParams[10] + (layoutParams[10] >> 1)
					+ viewRect[6], cursorPos[1] * layoutParams[11]
					+ (layoutParams[11] >> 1) + viewRect[7], 4,
					turnState[0] / 2 % 2);
		} else if (mode == 6) {
			String[] names = game.splitLines(game.texts[14]);
			// texts[14] needs at least highestLevel+1 lines.
			String[] options = new String[highestLevel + 1];
			for (int j = 0; j < options.length; j++) {
				options[j] = (j + 1) + "." + names[j];
			}
			game.drawMenuList(g, options, -1, -1, 4, turnState[0], chosenLevel);
			game.drawSpriteVector(g, game.sprites, 1, MenuCanvas.screenHeight
					- 1, 1, 1);
			game.drawSpriteVector(g, game.sprites,
					MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, 1,
					2);
		}
		// Cleared after every frame, so only later requests cause the next full redraw.
		redrawFlags = 0;
	}

	int accessCounter(int select, int value, boolean writeMode) {
		int ret = 0;
		if (writeMode) {
			// Selects 0-3 are the bytes of turnState[1]: select 2 with value 5 sets bits 16-23 to
			// 5. The value is ORed in without a mask, so it must be 0-255. Selects 4 and up use
			// turnState[2], which loadLevel zeroes.
			if (select < 4) {
				int shift = select * 8; // 8位一读
				turnState[1] &= ~(0xFF << shift);
				turnState[1] |= (value << shift);
			} else {
				int shift = select * 16; // 16位一读
				turnState[2] &= ~(0xFFFF << shift);
				turnState[2] |= (value << shift);
			}
		} else {
			if (select < 4) {
				ret = (turnState[1] >> (select * 8)) & 0xFF;
			} else {
				ret = (turnState[2] >> (select * 16)) & 0xFFFF;
			}
		}
		return ret;
	}

	/**
	 * If min is above max, max wins.
	 */
	int clamp(int n, int min, int max) {
		if (n < min) {
			n = min;
		}
		if (n > max) {
			n = max;
		}
		return n;
	}
}
