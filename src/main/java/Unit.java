/*
 * Holds one actor's state (stat values, a 21-byte state record, and a world position whose high
 * bits give its map cell) and drives its sprite composition, drawing, movement and actions. Static
 * members run game-wide services: the stat table, text layout and wrapping, the event and message
 * queues, the quest-state scene script, timers and the HUD. loadTables must run first, because the
 * statCount and record offsets it sets size every stats array and back readStat and addStat.
 * loadAllFrames must fill GameCanvas.fontFrames before buildFrames or refreshFrames compose glyph
 * images from those parts. Most state is shared through static fields here and in Engine and
 * GameCanvas, so most calls change global state rather than return results.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Unit {
	/**
	 * Indexed by stat id, with statCount entries; addStat clamps each entry to the limits stored
	 * in the stat table. Entry 1 is read back as a string id by drawHud, entry 9 feeds the level
	 * bar and entry 11 mirrors the current action index.
	 */
	int[] stats;
	/**
	 * Per-actor bytes: [2] is the action index, [5] the sprite slot in GameCanvas.sprites, [6] the
	 * slot index written into map cell flags, [7] a stored facing (-1 for none), [14] a row index
	 * into Engine.cooldowns, [15] the palette row used when drawing, and [20] the active flag
	 * tested by isActive.
	 */
	byte[] state;
	/**
	 * World coordinates in which value >> 8 gives the map column and row; setPosition treats an x
	 * of -255 or less as off the map.
	 */
	int[] position;
	/**
	 * Pixel bounds of the body sprite, refreshed by each body pass of draw.
	 */
	int[] screenPos;
	byte[] flags;
	/**
	 * Actor type ids passed to Engine.findActorSlot by the scene script.
	 */
	static int homeSlot = 1;
	static int shopSlot = 3;
	static int guardSlot = 6;
	static int archerSlot = 7;
	static int mageSlot = 8;
	static int mainSlot = 10;
	static int bossSlot = 13;
	static int campSlot = 14;
	private static int spareSlot = 15;
	/**
	 * Per-set counter; buildFrames fills the frame row with this index and then increments it, so
	 * it must stay below the font's variantCount.
	 */
	static byte[] frameCounts;
	byte[] moveList;
	byte[] skillList;
	int[] velocity;
	int[] lastDelta;
	static long idleTimer;
	/**
	 * Shared per-stat countdowns created by the slot 0 constructor; -1 means no countdown, and
	 * tickCooldowns acts on an entry once it reads 0 and then reloads it.
	 */
	static long[] cooldowns;
	byte[] scratch;
	boolean visible;
	int index;
	static int selected = -1;
	static Unit current;
	Sprite marker;
	private Sprite cursor;
	boolean dirty;
	/**
	 * Read cursor into Engine.frameTable, advanced by readByteArray.
	 */
	static int readPos;
	/**
	 * Number of stat records, taken from the first byte of the stat table.
	 */
	static int statCount;
	private static byte[] dataBlob;
	/**
	 * Start offset of each stat record in dataBlob, as computed by loadTables.
	 */
	private static int[] recordOffsets;
	static int[] tileCosts = new int[168];
	static String messageText;
	/**
	 * Fifteen slot ids, filled from the front; -1 marks an empty entry.
	 */
	static int[] eventQueue = new int[15];
	/**
	 * Strings queued by queueEvent; the scene script waits for it to empty before advancing some
	 * quest states.
	 */
	static Vector messages = new Vector();
	static long elapsed;
	boolean repaint;
	/**
	 * Cached view position of this unit; draw reuses it while nothing has moved, and updateUnit
	 * writes into it directly.
	 */
	private int[] screenAnchor = new int[2];
	/**
	 * Glyph indices that refreshFrames rebuilds; both font sets use the same list.
	 */
	private static int[][] refreshGlyphs = {
		{ 0, 9, 17, 18, 19, 20, 21, 22, 23, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 47 },
		{ 0, 9, 17, 18, 19, 20, 21, 22, 23, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 47 }
	};
	static int phase;
	static boolean introDone = false;
	static int pendingAction = 0;
	static String currentText;
	static int textFlags;
	static long nextEventTick;
	/**
	 * Absolute Engine.gameClockMs deadlines; 0 means the timer is idle, and tickTimers checks only
	 * the first five.
	 */
	static long[] timers = new long[16];
	static boolean menuOpened = false;
	static byte[] flagBytes = new byte[4];
	static boolean[] flagArray = new boolean[4];
	static int lastAction = -1;
	static boolean cutsceneDone = false;
	static boolean pendingFlag = false;
	static String hintText;
	static boolean paused = false;
	byte[] extraData;
	static byte[] scriptData;
	static boolean soundOn;
	static int filledCount;
	static boolean drawn;
	static int spare;
	/**
	 * Text height measured by the last wrapText call, used by drawHud to centre the message
	 * vertically.
	 */
	static int textHeight;
	static boolean eventPending;
	int[] layoutData;

	static {
		byte[] bytes = { -1, -1, -1, -1, -1, -1, -1, -1, -1 };
		// Sound starts enabled, and the HUD counts as not yet drawn until drawHud sets drawn.
		soundOn = true;
		drawn = false;
	}

	/**
	 * Active only when state[20] is 1 and at least one of these holds: there is no flags array,
	 * stats[10] is not 127, flags[0] equals Engine.selectedSlot, or state[19] is 1.
	 */
	final boolean isActive() {
		if (state[20] == 1 && (flags == null || stats[10] != 127 || flags[0] == Engine.selectedSlot || state[19] == 1)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Cell index is column plus row times map width; bits 9 to 13 of a cell's flags (mask 0x3e00)
	 * record the occupying unit. For example, position (0x0300, 0x0200) on a 20-wide map is cell 3
	 * + 2 * 20 = 43.
	 */
	final void setPosition(int x, int y) {
		int cell = (position[0] >> 8) + (position[1] >> 8) * Engine.mapWidth;
		final short[] cells = Engine.cellFlags;
		// Releases the old cell first, so a unit never stays marked in two cells at once. A
		// parked unit has no cell.
		if (position[0] > -255) cells[cell] = (short) (cells[cell] & ~0x3e00);
		position[0] = x;
		position[1] = y;
		// Positions at x -255 or less park the unit off the map, and no cell is marked for it.
		if (x <= -255) {
			return;
		} else {
			int newCell = (position[0] >> 8) + (position[1] >> 8) * Engine.mapWidth;
			final short[] newCells = Engine.cellFlags;
			newCells[newCell] = (short) (newCells[newCell] & ~0x3e00);
			final short[] flagCells = Engine.cellFlags;
			// Stores this unit's slot index from state[6] into the occupancy bits of the new cell.
			flagCells[newCell] = (short) (flagCells[newCell] | (state[6] & 255) << 9);
			return;
		}
	}

	static void resetEventQueue() {
		for (int i = 0; i < 15; i++) {
			eventQueue[i] = -1;
		}
	}

	/**
	 * Drops the head entry and moves the run of entries after it forward, stopping at the first
	 * empty slot; for example, [4, 7, 9, -1, ...] becomes [7, 9, -1, ...], and entries after a gap
	 * are not carried over.
	 */
	static void compactEventQueue() {
		int[] compacted = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
		if (eventQueue[0] != -1) {
			eventQueue[0] = -1;
		}
		int count = 0;
		for (int i = 1; i < 15 && eventQueue[i] != -1; i++) {
			compacted[count] = eventQueue[i];
			count++;
		}
		eventQueue = compacted;
	}

	/**
	 * The false pass computes bounds, skips the unit when it falls outside the view and draws
	 * body, overlays and marker; the true pass draws the hero or pointer overlay, and only for
	 * units the previous false pass found visible.
	 */
	final void draw(Graphics graphics, boolean overlayPass) {
		int[] pos = { 0, 0 };
		Sprite body = GameCanvas.sprites[state[5]];
		// The cached anchor is reused only when no repaint is requested, both coordinates are
		// non-zero and the HUD is not dirty; otherwise the view position is recomputed and cached,
		// and the cached array is then shared with pos.
		if (!repaint && screenAnchor[0] != 0 && screenAnchor[1] != 0 && !Engine.hudDirty) {
			pos = screenAnchor;
		} else {
			Engine.worldToView(position[0], position[1], pos);
			screenAnchor = pos;
		}
		repaint = false;
		// Engine.layoutData holds 5 bytes per action after a 1-byte header; byte 4 selects the
		// marker animation, and 255 there means no marker.
		int frameBase = 1 + (state[2] & 255) * 5;
		int markerAnimation;
		if ((markerAnimation = Engine.layoutData[frameBase + 4] & 255) != 255) {
			if (marker == null) {
				// The marker is parented to the body sprite and sits 49 pixels above it.
				marker = new Sprite(GameCanvas.uiSprites[1], 0, -49, body);
			}
			if (cursor == null) {
				cursor = new Sprite(GameCanvas.uiSprites[1], 0, 0, null);
			}
			marker.setAnimation(markerAnimation);
			cursor.setAnimation(markerAnimation);
		} else {
			marker = null;
		}
		// Sprite coordinates are 8-bit fixed point, so view pixels are shifted up by 8, and y is
		// placed 10 pixels lower.
		body.x = pos[0] << 8;
		body.y = pos[1] + 10 << 8;
		if (!overlayPass) {
			// getBounds returns fixed-point values, so each one is shifted down to pixels.
			screenPos = body.getBounds();
			screenPos[0] >>= 8;
			screenPos[1] >>= 8;
			screenPos[2] >>= 8;
			screenPos[3] >>= 8;
			visible = false;
			// When Engine.isPassable rejects these bounds against the rectangle (0, 10)-(176,
			// 190), visible stays false and the overlay pass skips this unit.
			if (!Engine.isPassable(screenPos[0], screenPos[1], screenPos[2], screenPos[3], 0, 10, 176, 190)) {
				return;
			}
			visible = true;
			body.sheet.paletteIndex = state[15];
			body.draw(graphics);
			Engine.drawActor(graphics, this);
			// The marker is drawn only on screen state 0 and only for the unit whose slot matches
			// Engine.currentIndex.
			if (marker != null && GameCanvas.screenState == 0 && Engine.currentIndex == state[6]) {
				graphics.setClip(0, 10, 176, 180);
				// Marker animations below 32 are drawn through HUD sprite 18 plus the cursor
				// sprite; other animations draw the marker sprite itself.
				if (marker.animation < 32) {
					Engine.placeCursor(body, body.facing == 0);
					(GameCanvas.hudSprites[18]).setAnimation(3);
					GameCanvas.hudSprites[18].loopMode = 1;
					GameCanvas.hudSprites[18].sheet.drawFrame(graphics, 3, 1, GameCanvas.hudSprites[18].x >> 8,
							GameCanvas.hudSprites[18].y >> 8, GameCanvas.hudSprites[18].facing, 0, 0);
					int[] heroPos = GameCanvas.hudSprites[18].getBounds();
					cursor.x = heroPos[0];
					cursor.y = heroPos[1];
					cursor.draw(graphics);
					cursor.nextFrame();
					// Resetting to -1 makes the next overlay pass for the current unit restart the
					// hero animation at 2.
					GameCanvas.hudSprites[18].animation = -1;
				} else {
					marker.draw(graphics);
					marker.nextFrame();
				}
			}
		} else if (!visible) {
			return;
		} else {
			graphics.setClip(0, 10, 176, 180);
			if (this == current) {
				Sprite hero;
				int heroState;
				// First call: the animation is -1, so it is set to 2 and heroState stays -1, so no
				// pointer is drawn. Later calls switch 2 to 3 once 2 finishes and set heroState to
				// 255, which draws the pointer at the hero's bounds.
				if ((heroState = (hero = GameCanvas.hudSprites[18]).animation) == -1) {
					hero.setAnimation(2);
				} else {
					if (hero.isAnimationDone() && heroState == 2) {
						hero.setAnimation(3);
					}
					heroState = 255;
				}
				hero.draw(graphics);
				if (!hero.isAnimationDone()) {
					hero.nextFrame();
				}
				if (heroState == 255) {
					int[] heroPos = hero.getBounds();
					Sprite pointer;
					(pointer = GameCanvas.hudSprites[17]).x = heroPos[0];
					pointer.y = heroPos[1];
					pointer.draw(graphics);
					if (!pointer.isAnimationDone()) {
						pointer.nextFrame();
					}
				}
			} else {
				Engine.drawHeroPointer(graphics, false);
			}
		}
	}

	/**
	 * Record layout in Engine.frameTable: a count byte at index 0, that many 2-byte pairs, then a
	 * slot-count byte and a list of stat slot ids. For each listed slot from index 1 on, a flag
	 * byte is consumed, and a value byte follows only when its low two bits are 0.
	 */
	private void loadRecord(int record) {
		int offset = Engine.locateFrameData(record, 0);
		stats[0] = Engine.frameTable[offset + 1];
		int pairCount = Engine.frameTable[0] & 255;
		int slotCount = Engine.frameTable[1 + (pairCount << 1)] & 255;
		int cursorPos = Engine.locateFrameData(record, 1);
		// Starts at 1, so the first listed slot never receives a value.
		for (int i = 1; i < slotCount; i++) {
			int slot = Engine.frameTable[1 + (pairCount << 1) + 1 + i] & 255;
			if ((Engine.frameTable[cursorPos++] & 3) == 0) {
				stats[slot] = Engine.frameTable[cursorPos++];
			}
		}
		readPos = Engine.locateFrameData(record, -1);
		// The first byte array of the section is read only to advance readPos past it.
		readByteArray();
		moveList = readByteArray();
		skillList = readByteArray();
		int bonus;
		// A non-negative result from Engine.getFrameOffset overrides stats[1], the string id used
		// for the unit's name.
		if ((bonus = Engine.getFrameOffset(record)) >= 0) {
			stats[1] = 148 + bonus;
		}
	}

	/**
	 * Unless skipInit is set, fills identity bytes, loads stats (table defaults for slot 0,
	 * otherwise the record recordId), optionally rebuilds frames, and claims the first free entry
	 * of GameCanvas.sprites. Any exception is caught, leaving a partly built unit.
	 */
	Unit(int kind, int slotIndex, int recordId, boolean skipInit, boolean buildSprites) {
		try {
			screenPos = new int[4];
			scratch = new byte[112];
			state = new byte[21];
			// -1 marks "no stored facing" for reloadState.
			state[7] = -1;
			stats = new int[statCount];
			velocity = new int[2];
			lastDelta = new int[2];
			if (!skipInit) {
				state[4] = -1;
				state[6] = (byte) slotIndex;
				state[18] = -1;
				state[20] = 1;
			}
			// Building a slot 0 unit replaces the shared cooldowns array and starts every
			// countdown at -1 (off) before the listed ones are armed.
			if (slotIndex == 0) {
				cooldowns = new long[statCount];
				for (int i = 0; i < statCount; i++) {
					cooldowns[i] = -1;
				}
				for (int i = 0; i < statCount; i++) {
					// Kind 4 of a stat record holds the initial value.
					stats[i] = readStat(i, 4);
				}
				cooldowns[20] = 30;
				cooldowns[21] = 30;
				cooldowns[18] = 30;
				cooldowns[17] = 1;
				cooldowns[14] = 0;
				cooldowns[22] = 0;
				cooldowns[24] = 0;
				cooldowns[16] = 0;
				cooldowns[19] = 0;
				cooldowns[15] = 0;
				cooldowns[9] = 0;
				cooldowns[13] = 0;
				if (extraData == null) {
					extraData = new byte[40];
				}
				// extraData is read as 8 records of 5 bytes, and only the first byte of each is
				// cleared.
				for (int i = 0; i < 8; i++) {
					extraData[i * 5] = 0;
				}
			} else if (!skipInit) {
				state[13] = (byte) recordId;
				loadRecord(recordId);
				// Derives kind from the record's first stat, so set = (kind - 7) / 2 equals
				// stats[0]; for example stats[0] = 1 gives kind 9 and set 1.
				kind = 7 + (stats[0] << 1);
			}
			if (!skipInit) {
				state[0] = (byte) kind;
			}
			position = new int[2];
			position[0] = 0;
			position[1] = 0;
			int set = (kind - 7) / 2;
			if (!skipInit) {
				if (buildSprites) {
					// Clears every cached part image of this set so that buildFrames loads them
					// again.
					for (int part = 0; part < GameCanvas.fontFrames[set].length; part++) {
						if (GameCanvas.fontFrames[set][part] != null) {
							GameCanvas.fontFrames[set][part].frames = null;
						}
					}
					buildFrames(kind, slotIndex, true);
				}
				int slot = 0;
				// If no entry is free, state[5] keeps its default 0 and the unit shares sprite 0.
				for (; slot < GameCanvas.sprites.length; slot++) {
					if (GameCanvas.sprites[slot] == null) {
						state[5] = (byte) slot;
						GameCanvas.sprites[slot] = new Sprite(GameCanvas.fonts[set], 0, 0, null);
						if (slot == 0) {
							GameCanvas.heroSprites[0] = new Sprite(GameCanvas.fonts[set], 0, 0, null);
						}
						break;
					}
				}
				int bonus;
				// Repeats the name override so that it also applies to slot 0, which never calls
				// loadRecord.
				if ((bonus = Engine.getFrameOffset(recordId)) >= 0) {
					stats[1] = 148 + bonus;
				}
				return;
			}
			return;
		} catch (Exception exception) {
			return;
		}
	}

	/**
	 * Composes this unit's glyph images for its font set into frame row frameCounts[set], then
	 * increments that counter. For each glyph, GameCanvas.soundData gives a layer: -1 means a
	 * shared body glyph, while 0 to 3 picks a part font whose variant depends on the unit's stats.
	 */
	final void buildFrames(int kind, int slotIndex, boolean flag) {
		int set = (kind - 7) / 2;
		BitmapFont font = GameCanvas.fonts[set];
		byte frameSet = frameCounts[set];
		boolean borrowed = false;
		state[15] = frameSet;
		if (font.frames == null) {
			font.frames = new Image[font.variantCount][][];
		}
		// counts[layer] is the chosen stat plus one (0 means that stat is -1), and offsets[layer]
		// is passed to loadGlyph as the first argument.
		int[] counts = new int[4];
		int[] offsets = new int[4];
		for (int k = 0; k < 4; k++) {
			counts[k] = -1;
		}
		if (slotIndex == 0) {
			counts[2] = stats[6] + 1;
			offsets[2] = stats[7] & 255;
			counts[3] = stats[2] + 1;
			offsets[3] = stats[3] & 255;
			counts[1] = 1;
			// Layer 1 reuses stats[7] shifted by 40 modulo the part's variantCount; for example
			// stats[7] = 30 with 64 variants gives 70 % 64 = 6.
			offsets[1] = ((stats[7] & 255) + 40) % GameCanvas.fontFrames[set][2].variantCount;
			counts[0] = stats[4] + 1;
			offsets[0] = stats[5] & 255;
		} else {
			Object previous = null;
			counts[0] = stats[4] + 1;
			offsets[0] = stats[5] & 255;
			counts[2] = stats[6] + 1;
			offsets[2] = stats[7] & 255;
			counts[3] = stats[2] + 1;
			offsets[3] = stats[3] & 255;
			counts[1] = 1;
			offsets[1] = ((stats[7] & 255) + 40) % GameCanvas.fontFrames[set][2].variantCount;
		}
		int[] used = new int[4];
		BitmapFont baseFont = GameCanvas.fonts[0];
		if (font.frames[frameSet] == null) {
			font.frames[frameSet] = new Image[font.glyphCount][2];
		}
		for (int glyph = 0; glyph < font.glyphCount; glyph++) {
			boolean reused = false;
			byte layer = GameCanvas.soundData[set][glyph];
			if (layer == -1) {
				int source;
				if (set == 0) {
					source = glyph;
					reused = false;
				} else {
					source = glyph;
					reused = false;
				}
				// Glyphs 37 to 62 come from row 0 of GameCanvas.fonts[0], which is loaded on first
				// use and shared by every set.
				if (source >= 37 && source < 63) {
					if (!(baseFont.frames != null && baseFont.frames[0] != null
							&& baseFont.frames[0][source] != null && baseFont.frames[0][source][0] != null)) {
						baseFont.loadGlyph(0, source, source, -1, 0, 3);
					}
					font.frames[frameSet][glyph] = baseFont.frames[0][source];
				} else {
					boolean ownGlyph;
					if (source < 63) {
						ownGlyph = true;
					} else {
						ownGlyph = false;
					}
					if (ownGlyph) {
						if (!(font.frames != null && font.frames[0] != null && font.frames[0][glyph] != null
								&& font.frames[0][glyph][0] != null)) {
							// Before loading from the resource, the same glyph is taken from the
							// other set's font (set 0 borrows from 1, any other set from 0) when
							// that font already has it, and borrowed records that this happened.
							if (GameCanvas.fonts[set == 0 ? 1 : 0].frames != null
									&& GameCanvas.fonts[set == 0 ? 1 : 0].frames[0] != null
									&& GameCanvas.fonts[set == 0 ? 1 : 0].frames[0][glyph] != null
									&& GameCanvas.fonts[set == 0 ? 1 : 0].frames[0][glyph][0] != null) {
								font.frames[0][glyph][0] = GameCanvas.fonts[set == 0 ? 1 : 0].frames[0][glyph][0];
								font.frames[0][glyph][1] = GameCanvas.fonts[set == 0 ? 1 : 0].frames[0][glyph][1];
								borrowed = true;
							} else {
								font.loadGlyph(0, glyph, glyph, -1, 0, 3);
							}
						}
						font.frames[frameSet][glyph] = font.frames[0][glyph];
					}
				}
			} else if (counts[layer] == 0) {
				int lastVariant = font.variantCount - 1;
				if (!(font.frames != null && font.frames[lastVariant] != null && font.frames[lastVariant][glyph] != null
						&& font.frames[lastVariant][glyph][0] != null)) {
					font.loadGlyph(0, glyph, glyph, -1, lastVariant, 3);
				}
				if (font.frames[frameSet] == null) {
					font.frames[frameSet] = new Image[font.glyphCount][2];
				}
				font.frames[frameSet][glyph] = font.frames[lastVariant][glyph];
			} else {
				BitmapFont part = GameCanvas.fontFrames[set][layer];
				int partOffset = used[layer];
				int captured = counts[layer];
				// Consecutive glyphs of one layer take consecutive variants inside the block
				// picked by the stat; for example used = 1, count = 3 and soundCounts = 4 give
				// variant 1 + 2 * 4 = 9.
				int variant = partOffset + (counts[layer] - 1) * GameCanvas.soundCounts[set][layer];
				// Screen 11 forces the part glyph to be loaded again even when it is cached.
				if (GameCanvas.screen == 11 || !(part.frames != null && part.frames[0] != null
						&& part.frames[0][variant] != null && part.frames[0][variant][0] != null)) {
					part.loadGlyph(offsets[layer], variant, variant, -1, 0, 3);
				}
				if (font.frames[frameSet] == null) {
					font.frames[frameSet] = new Image[font.glyphCount][2];
				}
				font.frames[frameSet][glyph] = part.frames[0][variant];
				used[layer]++;
				counts[layer] = captured;
			}
		}
		// Borrowed images trigger a copy of glyph ranges from GameCanvas.fonts[2] into
		// GameCanvas.fonts[1].
		if (borrowed) {
			copyFrames(GameCanvas.fonts[2], GameCanvas.fonts[1], 0, 23, 2, 3);
			copyFrames(GameCanvas.fonts[2], GameCanvas.fonts[1], 3, 38, 9, 3);
		}
		frameCounts[set] = (byte) (frameCounts[set] + 1);
	}

	/**
	 * With false, loads the four parts of each set from files "/4" and "/5" and drops their
	 * decoding buffers, then reads the colour tables from "/6". With true, only releases and
	 * reloads the parts that already exist.
	 */
	static void loadAllFrames(boolean reload) {
		if (!reload) {
			GameCanvas.fontFrames = new BitmapFont[2][];
		}
		for (int set = 0; set < 2; set++) {
			int loaded = 0;
			if (!reload) {
				if (set == 0) {
					GloftMMN2.openFile("/4");
				} else {
					GloftMMN2.openFile("/5");
				}
				GameCanvas.fontFrames[set] = new BitmapFont[4];
			}
			for (int part = 0; part < 4; part++) {
				if (!reload) {
					GameCanvas.loadSprite(part, GameCanvas.fontFrames[set], part, false, false, 1, false);
					BitmapFont font;
					(font = GameCanvas.fontFrames[set][part]).data = null;
					font.raw = null;
					font.palette = null;
					font.index = null;
					font.extra = null;
					font.raw = null;
					font.sizes = null;
					font.header = null;
				} else {
					GameCanvas.fontFrames[set][part].release();
					GameCanvas.fontFrames[set][part].reload();
				}
			}
			if (!reload) {
				GloftMMN2.closeFile();
			}
		}
		if (!reload) {
			GloftMMN2.openFile("/6");
			BitmapFont font;
			// Colour tables are read only while part 0 of set 0 still has a variantCount of 1, so
			// a second call skips them.
			if ((font = GameCanvas.fontFrames[0][0]).variantCount == 1) {
				GloftMMN2.selectSection(0);
				int count = GloftMMN2.readCount();
				font.variantCount = count;
				font.offsets = new int[count][];
				byte[] buffer = new byte[16];
				for (int variant = 0; variant < count; variant++) {
					GloftMMN2.readBytes(buffer, buffer.length);
					font.offsets[variant] = new int[8];
					for (int colour = 0; colour < 8; colour++) {
						// Each 16-byte entry holds eight little-endian 16-bit RGB555 values, and
						// each is converted to ARGB; for example, bytes 0x1F, 0x00 form 0x001F.
						font.offsets[variant][colour] = Engine.rgb555ToArgb(
								(buffer[colour << 1] & 255) | (buffer[(colour << 1) + 1] & 255) << 8);
					}
				}
				for (int set = 0; set < 2; set++) {
					for (int part = 0; part < 4; part++) {
						if (part != 3) {
							// Parts 0 to 2 of both sets share one table array, so changing it
							// affects all six.
							GameCanvas.fontFrames[set][part].offsets = GameCanvas.fontFrames[0][0].offsets;
							GameCanvas.fontFrames[set][part].variantCount = count;
						}
					}
				}
				// Section 1 holds the tables for part 3, shared the same way by both sets.
				GloftMMN2.selectSection(1);
				int secondCount = GloftMMN2.readCount();
				BitmapFont secondFont;
				(secondFont = GameCanvas.fontFrames[0][3]).variantCount = secondCount;
				secondFont.offsets = new int[secondCount][];
				for (int variant = 0; variant < secondCount; variant++) {
					GloftMMN2.readBytes(buffer, buffer.length);
					secondFont.offsets[variant] = new int[8];
					for (int colour = 0; colour < 8; colour++) {
						secondFont.offsets[variant][colour] = Engine.rgb555ToArgb((buffer[colour << 1] & 255)
								| (buffer[(colour << 1) + 1] & 255) << 8);
					}
				}
				for (int set = 0; set < 2; set++) {
					GameCanvas.fontFrames[set][3].offsets = GameCanvas.fontFrames[0][3].offsets;
					GameCanvas.fontFrames[set][3].variantCount = secondCount;
				}
			}
			GloftMMN2.closeFile();
		}
	}

	/**
	 * Like buildFrames, but rebuilds only the glyphs in refreshGlyphs and always into frame row 0,
	 * and resets state[15] to 0. bothImages selects layer flag 3 rather than 1 for the part glyphs,
	 * and frameCounts is still incremented.
	 */
	final void refreshFrames(int kind, boolean bothImages) {
		int set = (kind - 7) / 2;
		BitmapFont font = GameCanvas.fonts[set];
		boolean borrowed = false;
		state[15] = 0;
		if (font.frames == null) {
			font.frames = new Image[font.variantCount][][];
		}
		int[] counts = new int[4];
		int[] offsets = new int[4];
		counts[2] = stats[6] + 1;
		offsets[2] = stats[7] & 255;
		counts[3] = stats[2] + 1;
		offsets[3] = stats[3] & 255;
		counts[1] = 1;
		offsets[1] = ((stats[7] & 255) + 40) % GameCanvas.fontFrames[set][2].variantCount;
		counts[0] = stats[4] + 1;
		offsets[0] = stats[5] & 255;
		int[] used = new int[4];
		if (font.frames[0] == null) {
			font.frames[0] = new Image[font.glyphCount][2];
		}
		for (int i = 0; i < refreshGlyphs[set].length; i++) {
			int glyph = refreshGlyphs[set][i];
			byte layer;
			if ((layer = GameCanvas.soundData[set][glyph]) == -1) {
				if (!(font.frames != null && font.frames[0] != null && font.frames[0][glyph] != null
						&& font.frames[0][glyph][0] != null)) {
					if (GameCanvas.fonts[set == 0 ? 1 : 0].frames != null
							&& GameCanvas.fonts[set == 0 ? 1 : 0].frames[0] != null
							&& GameCanvas.fonts[set == 0 ? 1 : 0].frames[0][glyph] != null
							&& GameCanvas.fonts[set == 0 ? 1 : 0].frames[0][glyph][0] != null) {
						font.frames[0][glyph][0] = GameCanvas.fonts[set == 0 ? 1 : 0].frames[0][glyph][0];
						borrowed = true;
					} else {
						font.loadGlyph(0, glyph, glyph, -1, 0, 1);
					}
				}
				font.frames[0][glyph] = font.frames[0][glyph];
			} else {
				BitmapFont part = GameCanvas.fontFrames[set][layer];
				int partOffset = used[layer];
				int captured = counts[layer];
				int variant = partOffset + (counts[layer] - 1) * GameCanvas.soundCounts[set][layer];
				if (GameCanvas.screen == 11 || !(part.frames != null && part.frames[0] != null
						&& part.frames[0][variant] != null && part.frames[0][variant][0] != null)) {
					if (bothImages) {
						part.loadGlyph(offsets[layer], variant, variant, -1, 0, 3);
					} else {
						part.loadGlyph(offsets[layer], variant, variant, -1, 0, 1);
					}
				}
				if (font.frames[0] == null) {
					font.frames[0] = new Image[font.glyphCount][2];
				}
				font.frames[0][glyph] = part.frames[0][variant];
				used[layer]++;
				counts[layer] = captured;
			}
		}
		if (borrowed) {
			copyFrames(GameCanvas.fonts[2], GameCanvas.fonts[1], 0, 23, 1, 1);
		}
		frameCounts[set] = (byte) (frameCounts[set] + 1);
	}

	/**
	 * Loads glyphs starting at sourceIndex in source and stores their images into target starting
	 * at targetIndex. For example, (0, 23, 2, 3) copies source glyphs 0 and 1 into target glyphs 23
	 * and 24, both images, and takes target.offsets[5] because 23 lies outside 25 to 27.
	 */
	private static void copyFrames(BitmapFont source, BitmapFont target, int sourceIndex, int targetIndex, int count,
			int layers) {
		if (targetIndex >= 25 && targetIndex <= 27) {
			source.offsets[0] = target.offsets[2];
		} else {
			source.offsets[0] = target.offsets[5];
		}
		for (int i = 0; i < count; i++) {
			if (!(source.frames != null && source.frames[0] != null && source.frames[0][sourceIndex] != null
					&& source.frames[0][sourceIndex][0] != null)) {
				source.loadGlyph(0, sourceIndex, sourceIndex, -1, 0, layers);
			}
			target.frames[0][targetIndex][0] = source.frames[0][sourceIndex][0];
			// Bit 2 of layers also copies the second image, loading it first if it is missing.
			if ((layers & 2) != 0) {
				if (source.frames[0][sourceIndex][1] == null) {
					source.loadGlyph(0, sourceIndex, sourceIndex, -1, 0, 2);
				}
				target.frames[0][targetIndex][1] = source.frames[0][sourceIndex][1];
			}
			sourceIndex++;
			targetIndex++;
		}
	}

	/**
	 * Limits come from the stat record as signed bytes (kind 2 is the minimum, kind 3 the
	 * maximum), except stat 24, which is capped at 1000000000. For example, 95 + 10 with a maximum
	 * of 100 gives 100.
	 */
	final void addStat(int statIndex, int delta) {
		int minValue = readStat(statIndex, 2);
		int maxValue = statIndex == 24 ? 1000000000 : readStat(statIndex, 3);
		stats[statIndex] += delta;
		if (stats[statIndex] < minValue) {
			stats[statIndex] = minValue;
		}
		if (stats[statIndex] > maxValue) {
			stats[statIndex] = maxValue;
		}
	}

	/**
	 * A kind of 0 or below reads the record's 2-byte little-endian value at its start. A kind
	 * above 0 reads the byte at offset + kind + 1, signed for kinds 2 and 3 and unsigned
	 * otherwise; kind 4 is the initial value and kind 5 the entry count.
	 */
	static int readStat(int statIndex, int kind) {
		int offset = recordOffsets[statIndex];
		if (kind > 0) {
			int pos = offset + kind + 1;
			if (kind == 2 || kind == 3) {
				return dataBlob[pos];
			} else {
				return dataBlob[pos] & 255;
			}
		} else {
			return (dataBlob[offset] & 255) | (dataBlob[offset + 1] & 255) << 8;
		}
	}

	/**
	 * Scans stat 9's 4-byte entries after its 7-byte header: a 2-byte little-endian result, then a
	 * signed low and a signed high bound. Returns the result of the first entry whose bounds
	 * contain key, or -1 when none does.
	 */
	private static int findRange(int statIndex, int key) {
		int rangeCount = readStat(9, 5);
		for (int i = 0; i < rangeCount; i++) {
			int pos = recordOffsets[9] + 7 + (i << 2);
			byte low = dataBlob[pos + 2];
			byte high = dataBlob[pos + 3];
			int result = (dataBlob[pos] & 255) | (dataBlob[pos + 1] & 255) << 8;
			if (key >= low && key <= high) {
				return result;
			}
		}
		return -1;
	}

	static void loadTables() {
		GloftMMN2.openFile("/3");
		dataBlob = GloftMMN2.readBlock(0);
		// The first byte gives the record count, and each record is a 7-byte header plus 4 bytes
		// per entry, with the entry count stored at header byte 6. For example, a record at 1 with
		// 3 entries is followed by one at 1 + 12 + 7 = 20.
		recordOffsets = new int[statCount = dataBlob[0]];
		int pos = 1;
		for (int i = 0; i < statCount; i++) {
			recordOffsets[i] = pos;
			pos += dataBlob[pos + 6] << 2;
			pos += 7;
		}
	}

	/**
	 * After setText sets bit 256, clears it again for flag >= 0, leaving textFlags = flag & 255.
	 */
	static void showText(String text, int flag) {
		setText(text, flag);
		if (flag >= 0) {
			textFlags &= -257;
		}
	}

	/**
	 * The text must be non-empty, because charAt(0) is read before anything else; a leading '~' is
	 * dropped.
	 */
	static void setText(String text, int flag) {
		currentText = text;
		if (text.charAt(0) == '~') {
			currentText = currentText.substring(1, currentText.length());
		}
		if (flag >= 0) {
			textFlags = (flag & 255) | 256;
		} else {
			textFlags = 0;
		}
		nextEventTick = Engine.gameClockMs;
		GameCanvas.scrollOffsets = 0;
		GameCanvas.lineStarts = null;
		int length = currentText.length();
		int linesUsed = 0;
		// Sized for one line per 130 characters plus 5 spare entries.
		GameCanvas.menuCount = length / 130 + 1;
		GameCanvas.lineStarts = new int[GameCanvas.menuCount + 5];
		GameCanvas.lineStarts[0] = 0;
		int lineIndex = 0;
		// split into lines of at most 130 characters, breaking at spaces
		while (GameCanvas.lineStarts[lineIndex] < length) {
			lineIndex++;
			int breakAt;
			for (breakAt = 130; GameCanvas.lineStarts[lineIndex - 1]
					+ breakAt < length
					&& currentText.charAt(GameCanvas.lineStarts[lineIndex - 1]
							+ breakAt) != ' '; breakAt--) {
				/* empty */
			}
			// When the rest of the text fits, the next start is the text length, which ends the
			// loop; otherwise the next line starts just after the space found. For example, a
			// space at 120 gives lineStarts [0, 121, ...].
			if (GameCanvas.lineStarts[lineIndex - 1] + breakAt >= length) {
				GameCanvas.lineStarts[lineIndex] = length;
			} else {
				GameCanvas.lineStarts[lineIndex] = GameCanvas.lineStarts[lineIndex - 1] + breakAt + 1;
			}
		}
		GameCanvas.menuCount = lineIndex;
	}

	/**
	 * Moves the actor of unitType to the position of the record that Engine.findRecordIndex(39,
	 * slot) returns, updates its cell and cached anchor, re-enables input and clears
	 * Engine.messages. Nothing happens when the actor is already there.
	 */
	static void updateUnit(int unitType, int slot) {
		int unitIndex = Engine.findActorSlot(unitType);
		int recordIndex = Engine.findRecordIndex(39, slot);
		int[] screen = new int[2];
		Engine.entryToWorld(recordIndex, screen);
		if (screen[0] == GameCanvas.characters[unitIndex].position[0]
				&& screen[1] == GameCanvas.characters[unitIndex].position[1]) {
			return;
		}
		GameCanvas.characters[unitIndex].setPosition(screen[0], screen[1]);
		Engine.worldToView(GameCanvas.characters[unitIndex].position[0], GameCanvas.characters[unitIndex].position[1],
				GameCanvas.characters[unitIndex].screenAnchor);
		GameCanvas.canInput = true;
		Engine.canInteract = true;
		Engine.messages.removeAllElements();
	}

	/**
	 * A slot of 0 or more goes into the first empty queue entry and is dropped when all 15 are
	 * taken. A negative slot adds only the message, so queue entries and messages do not stay
	 * index-aligned.
	 */
	static void queueEvent(int eventId, int slot) {
		if (slot >= 0) {
			for (int i = 0; i < 15; i++) {
				if (eventQueue[i] == -1) {
					eventQueue[i] = slot;
					break;
				}
			}
		}
		eventPending = true;
		String text = GloftMMN2.readString(eventId);
		messages.addElement(text);
	}

	/**
	 * Runs every tick and branches on GameCanvas.sceneType and Engine.questState[0]. The usual
	 * pattern is: a state starts an action and waits for messages to empty, the next waits for the
	 * actor's animation to reach 0 and then queues dialogue, and each step writes the next quest
	 * state.
	 */
	static void tickScript() {
		if (GameCanvas.sceneType == 2) {
			// The intro placement runs once per introDone, while the other placements repeat each
			// tick and rely on updateUnit returning early once the actor is in place.
			if (!introDone) {
				updateUnit(mageSlot, 7);
				copyEquipment(mageSlot, 7);
				updateUnit(spareSlot, 8);
				copyEquipment(spareSlot, 8);
				GameCanvas.characters[Engine.findActorSlot(mageSlot)].setAction(25, 1, -1);
				GameCanvas.characters[Engine.findActorSlot(spareSlot)].setAction(25, 1, -1);
				introDone = true;
			}
			if (Engine.questState[0] == 5 || Engine.questState[0] == 6 || Engine.questState[0] == 30
					|| Engine.questState[0] == 20 || Engine.questState[0] == 21) {
				updateUnit(shopSlot, 0);
				copyEquipment(shopSlot, 0);
				if (Engine.questState[0] != 21) {
					if (!(GameCanvas.menuFlag == shopSlot && GameCanvas.menuFlagActive)) {
						GameCanvas.setMessage(shopSlot, 0, 0, true);
					}
				}
			} else if (Engine.questState[0] == 42 || Engine.questState[0] == 45 || Engine.questState[0] == 40
					|| Engine.questState[0] == 28) {
				updateUnit(guardSlot, 1);
				copyEquipment(guardSlot, 1);
				updateUnit(mainSlot, 5);
				copyEquipment(mainSlot, 5);
				GameCanvas.characters[Engine.findActorSlot(shopSlot)].setAction(18, 1, -1);
				updateUnit(shopSlot, 4);
				copyEquipment(shopSlot, 4);
				updateUnit(mageSlot, 7);
				copyEquipment(mageSlot, 7);
				if ((Engine.questState[0] == 42)
						&& !(GameCanvas.menuFlag == shopSlot && GameCanvas.menuFlagActive)) {
					GameCanvas.setMessage(shopSlot, 0, 0, true);
				}
			} else if (Engine.questState[0] == 8) {
				updateUnit(mainSlot, 3);
				copyEquipment(mainSlot, 3);
			} else if (Engine.questState[0] == 9) {
				// Writes column 8 of the Engine.cooldowns row picked by the main actor's state[14]
				// before starting action 52 on it.
				Engine.cooldowns[GameCanvas.characters[Engine.findActorSlot(mainSlot)].state[14] & 255][8] = 2;
				GameCanvas.characters[Engine.findActorSlot(mainSlot)].setAction(52, 1, -1);
				if (messages.size() == 0) {
					int unused = 0;
					Engine.questState[0] = 10;
					GameCanvas.canInput = false;
				}
			} else if (Engine.questState[0] == 10) {
				if (GameCanvas.sprites[Engine.findActorSlot(mainSlot)].animation == 0) {
					queueEvent(609, mainSlot);
					queueEvent(610, mainSlot);
					queueEvent(611, shopSlot);
					queueEvent(613, mainSlot);
					queueEvent(614, shopSlot);
					queueEvent(615, shopSlot);
					queueEvent(616, shopSlot);
					queueEvent(617, shopSlot);
					queueEvent(618, shopSlot);
					queueEvent(619, -1);
					setText(GloftMMN2.readString(619), -1);
					GameCanvas.canInput = true;
					GameCanvas.setMessage(11, 0, 0, false);
					Engine.itemsDirty = false;
					cooldowns[13] = 720;
					int unused = 0;
					Engine.questState[0] = 15;
					GameCanvas.phase = 2;
					phase = 0;
					flagBytes[0] = 1;
				}
			} else if (Engine.questState[0] == 22) {
				Engine.cooldowns[GameCanvas.characters[Engine.findActorSlot(mainSlot)].state[14] & 255][8] = 6;
				GameCanvas.characters[Engine.findActorSlot(mainSlot)].setAction(52, 1, -1);
				if (messages.size() == 0) {
					int unused = 0;
					Engine.questState[0] = 24;
					GameCanvas.canInput = false;
				}
			} else if (Engine.questState[0] == 24) {
				if (GameCanvas.sprites[Engine.findActorSlot(mainSlot)].animation == 0) {
					queueEvent(610, mainSlot);
					int unused = 0;
					Engine.questState[0] = 23;
				}
			} else if (Engine.questState[0] == 23) {
				queueEvent(611, mageSlot);
				queueEvent(612, guardSlot);
				queueEvent(613, shopSlot);
				int unused = 0;
				Engine.questState[0] = 25;
			} else if (Engine.questState[0] == 25) {
				queueEvent(614, shopSlot);
				queueEvent(615, mageSlot);
				queueEvent(616, -1);
				setText(GloftMMN2.readString(616), -1);
				int unused = 0;
				Engine.questState[0] = 28;
				GameCanvas.setMessage(5, 0, 0, false);
			} else if (Engine.questState[0] == 19) {
				updateUnit(shopSlot, 0);
				copyEquipment(shopSlot, 0);
				GameCanvas.setMessage(shopSlot, 0, 0, true);
				int unused = 0;
				Engine.questState[0] = 20;
			}
		}
		if (GameCanvas.sceneType == 1) {
			if (Engine.questState[0] == 29 && (GameCanvas.menuFlag != homeSlot || !GameCanvas.menuFlagActive)) {
				GameCanvas.setMessage(homeSlot, 0, 0, true);
			}

			if (Engine.questState[0] == 41 && GameCanvas.menuFlag != 2) {
				GameCanvas.setMessage(2, 0, 0, false);
			}
		}
		if (GameCanvas.sceneType == 2 && Engine.questState[0] == 6 && pendingFlag) {
			pendingFlag = false;
			int unused = 0;
			Engine.questState[0] = 8;
			queueEvent(606, shopSlot);
			showText(GloftMMN2.readString(606), shopSlot);
			GameCanvas.setMessage(5, 0, 0, false);
		}
		if (GameCanvas.sceneType == 0) {
			updateUnit(mageSlot, 0);
			copyEquipment(mageSlot, 0);
			updateUnit(spareSlot, 1);
			copyEquipment(spareSlot, 1);
			if (Engine.questState[0] == 15 || Engine.questState[0] == 16 || Engine.questState[0] == 17
					|| Engine.questState[0] == 18) {
				GameCanvas.characters[Engine.findActorSlot(guardSlot)].setAction(18, 0, -1);
				updateUnit(guardSlot, 5);
				copyEquipment(guardSlot, 5);
			}
			if (Engine.questState[0] == 31) {
				GameCanvas.characters[Engine.findActorSlot(bossSlot)].setAction(18, 1, -1);
				updateUnit(bossSlot, 3);
				copyEquipment(bossSlot, 3);
				if (!(GameCanvas.menuFlag == bossSlot && GameCanvas.menuFlagActive)) {
					GameCanvas.setMessage(bossSlot, 0, 0, true);
				}
			}
			if (Engine.questState[0] == 17 && pendingFlag) {
				pendingFlag = false;
				int unused = 0;
				Engine.questState[0] = 18;
				queueEvent(604, guardSlot);
				GameCanvas.setMessage(guardSlot, 0, 0, true);
			}
			if (Engine.questState[0] == 15 && GameCanvas.menuFlag != 29) {
				GameCanvas.setMessage(29, 0, 0, false);
			}
			if (Engine.questState[0] == 32) {
				GameCanvas.screenState = 8;
				GameCanvas.overlayActive = true;
			}
		}
		if (GameCanvas.sceneType == 3) {
			if ((Engine.questState[0] == 35 || Engine.questState[0] == 34)
					&& (GameCanvas.menuFlag != guardSlot || !GameCanvas.menuFlagActive)) {
				GameCanvas.setMessage(guardSlot, 0, 0, true);
			}
			if (Engine.questState[0] == 46) {
				if (GameCanvas.menuFlag != homeSlot || !GameCanvas.menuFlagActive) {
					GameCanvas.setMessage(homeSlot, 0, 0, true);
				}
				GameCanvas.characters[Engine.findActorSlot(guardSlot)].setAction(18, 1, -1);
				GameCanvas.characters[Engine.findActorSlot(guardSlot)].setAction(18, 1, -1);
				updateUnit(shopSlot, 1);
				copyEquipment(shopSlot, 1);
				updateUnit(homeSlot, 4);
				copyEquipment(homeSlot, 4);
				GameCanvas.characters[Engine.findActorSlot(archerSlot)].setAction(18, 1, -1);
				updateUnit(archerSlot, 2);
				copyEquipment(archerSlot, 2);
			}
			if (Engine.questState[0] == 36) {
				updateUnit(mainSlot, 5);
				copyEquipment(mainSlot, 5);
				Engine.cooldowns[GameCanvas.characters[Engine.findActorSlot(mainSlot)].state[14] & 255][8] = 0;
				GameCanvas.characters[Engine.findActorSlot(mainSlot)].setAction(52, 1, -1);
				if (messages.size() == 0) {
					int unused = 0;
					Engine.questState[0] = 37;
					GameCanvas.canInput = false;
				}
			}
			if (Engine.questState[0] == 37) {
				if (GameCanvas.sprites[Engine.findActorSlot(mainSlot)].animation == 0) {
					queueEvent(605, mainSlot);
					queueEvent(606, guardSlot);
					queueEvent(607, mainSlot);
					queueEvent(608, mainSlot);
					queueEvent(609, mainSlot);
					queueEvent(610, mainSlot);
					queueEvent(611, mainSlot);
					queueEvent(612, guardSlot);
					queueEvent(613, mainSlot);
					queueEvent(614, -1);
					queueEvent(615, -1);
					setText(GloftMMN2.readString(615), -1);
					GameCanvas.setMessage(11, 0, 0, false);
					int unused = 0;
					Engine.questState[0] = 41;
					GameCanvas.phase = 4;
					phase = 1;
					GameCanvas.canInput = true;
				}
			}
			if (Engine.questState[0] == 47) {
				GameCanvas.screenState = 8;
				GameCanvas.overlayActive = true;
			}
			if (Engine.questState[0] == 48) {
				Engine.cooldowns[GameCanvas.characters[Engine.findActorSlot(guardSlot)].state[14] & 255][8] = 3;
				GameCanvas.characters[Engine.findActorSlot(guardSlot)].setAction(52, 1, -1);
				if (messages.size() == 0) {
					int unused = 0;
					Engine.questState[0] = 49;
					GameCanvas.canInput = false;
				}
			}
			if (Engine.questState[0] == 49) {
				// Waits until both the guard's and the hero's animations are at 0, then spins for
				// one second on the system clock, blocking the calling thread before queueing the
				// last line.
				if (GameCanvas.sprites[Engine.findActorSlot(guardSlot)].animation == 0
						&& GameCanvas.sprites[0].animation == 0) {
					long startMillis = System.currentTimeMillis();
					while (System.currentTimeMillis() - startMillis < 1000L) {
						/* empty */
					}
					queueEvent(611, -1);
					setText(GloftMMN2.readString(611), -1);
					Engine.questState[0] = 50;
					GameCanvas.canInput = true;
				}
			}
			if (Engine.questState[0] == 50) {
				if (messages.size() == 0) {
					Engine.questState[0] = 51;
					GameCanvas.statusPending = true;
				}
			}
		}
		if (GameCanvas.sceneType == 3 && (Engine.questState[0] == 51 || Engine.questState[0] == 52)) {
			GameCanvas.subStep = -1;
			GameCanvas.screenState = 92;
			GameCanvas.repaintPending = true;
		}
		// Restores the menu message once per menuOpened reset: message 11 when the scene differs
		// from phase, otherwise the saved menu flag.
		if (!menuOpened && GameCanvas.menuFlag != -2) {
			if (GameCanvas.sceneType != phase) {
				GameCanvas.setMessage(11, 0, 0, false);
			} else {
				GameCanvas.setMessage(GameCanvas.menuFlag, 0, 0, GameCanvas.menuFlagActive);
			}
			menuOpened = true;
		}
		if (Engine.questState[0] == 51 || Engine.questState[0] == 52) {
			GameCanvas.setMessage(-1, 0, 0, false);
		}
	}

	/**
	 * Does nothing when flag is true, off screen state 0, or while GameCanvas.pendingTick is not
	 * -1. A timer fires when it is non-zero and the clock has passed it, and it is cleared even if
	 * its case does nothing.
	 */
	static void tickTimers(boolean flag) {
		long now = Engine.gameClockMs;
		if (!flag) {
			if (GameCanvas.screenState != 0 || GameCanvas.pendingTick != -1) {
				return;
			}
			for (int i = 0; i < 5; i++) {
				long due;
				if ((due = timers[i]) > 0L && now >= due) {
					switch (i) {
					case 1:
						// Timer 1 shows the home intro only once in scene 1, guarded by
						// questState[1] moving from 0 to 1.
						if (GameCanvas.sceneType == 1 && Engine.questState[1] == 0) {
							Engine.questState[1] = 1;
							GameCanvas.setMessage(homeSlot, 0, 0, true);
							queueEvent(600, homeSlot);
							queueEvent(601, -1);
							setText(GloftMMN2.readString(601), -1);
						}
						break;
					}
					timers[i] = 0L;
				}
			}
		}
	}

	static void resetGame() {
		for (int i = 0; i < 4; i++) {
			flagBytes[i] = 0;
		}
		flagBytes[1] = 1;
		// The deadline uses the clock before it is reset; for example, an old clock of 0 gives
		// 333, which the new clock of 540000 has already passed, so the timer fires on the first
		// eligible tick.
		timers[1] = Engine.gameClockMs + 333L;
		Engine.gameClockMs = 540000L;
		Engine.turnTimer = 100L;
		Engine.lastMinute = -1;
		if (Engine.statSnapshot != null) {
			for (int i = 0; i < Engine.statSnapshot.length; i++) {
				Engine.statSnapshot[i] = 0;
			}
		}
	}

	/**
	 * Acts on countdown entries that have reached 0 and reloads them; needs the shared cooldowns
	 * array from a slot 0 unit. Stats 20, 21 and 18 rise unless the hero plays the matching
	 * animation, and stat 23 falls by 1 each cycle.
	 */
	final void tickCooldowns() {
		for (int i = 0; i < statCount; i++) {
			if (cooldowns[i] == 0L) {
				switch (i) {
				case 20:
					if (GameCanvas.sprites[0].animation != 25) {
						addStat(20, 2);
					}
					cooldowns[20] = 30;
					break;
				case 21:
					if (GameCanvas.sprites[0].animation != 22 && GameCanvas.sprites[0].animation != 5) {
						addStat(21, 3);
					}
					cooldowns[21] = 30;
					break;
				case 18:
					if (GameCanvas.sprites[0].animation != 23) {
						addStat(18, 4);
					}
					cooldowns[18] = 30;
					break;
				case 17:
					// Picks the first of stats 21, 20 and 18 above 90 on character 0, sets the
					// matching HUD icon and clears drawn, which drawHud sets again.
					lastAction = -1;
					if (GameCanvas.characters[0].stats[21] > 90) {
						lastAction = 0;
						GameCanvas.hudSprites[11].setAnimation(66);
					} else if (GameCanvas.characters[0].stats[20] > 90) {
						lastAction = 1;
						GameCanvas.hudSprites[11].setAnimation(65);
					} else if (GameCanvas.characters[0].stats[18] > 90) {
						lastAction = 2;
						GameCanvas.hudSprites[11].setAnimation(29);
					}
					drawn = false;
					cooldowns[17] = 1;
					break;
				case 23:
					addStat(23, -1);
					cooldowns[23] = 240;
					break;
				}
			}
		}
	}

	/**
	 * Copies columns 1 and 2 of the Engine.cooldowns row for the record Engine.findRecordIndex(39,
	 * slot) returns into the row picked by the actor's state[14].
	 */
	public static void copyEquipment(int unitType, int slot) {
		int recordIndex = Engine.findRecordIndex(39, slot);
		short savedA = Engine.cooldowns[recordIndex][1];
		short savedB = Engine.cooldowns[recordIndex][2];
		Engine.cooldowns[GameCanvas.characters[Engine.findActorSlot(unitType)].state[14] & 255][1] = savedA;
		Engine.cooldowns[GameCanvas.characters[Engine.findActorSlot(unitType)].state[14] & 255][2] = savedB;
	}

	/**
	 * Reads a 2-byte little-endian entry of the pointer table that starts at scriptData[1]; index
	 * 2 reads bytes 5 and 6.
	 */
	static int readPtr(int index) {
		return (scriptData[1 + (index << 1)] & 255) | (scriptData[1 + (index << 1) + 1] & 255) << 8;
	}

	/**
	 * Starts one byte past the indexed pointer and, for each record, skips 10 bytes and continues
	 * at the position Engine.applyEffects returns.
	 */
	static int skipRecords(int index, int count) {
		int pos = readPtr(index) + 1;
		for (int i = 0; i < count; i++) {
			pos = Engine.applyEffects(null, scriptData, pos + 10, true, false);
		}
		return pos;
	}

	static boolean isMenuState() {
		if (GameCanvas.screenState == 0 || GameCanvas.screenState == 1 || GameCanvas.screenState == 2
				|| GameCanvas.screenState == 5 || GameCanvas.screenState == 19 || GameCanvas.screenState == 6
				|| GameCanvas.screenState == 7 || GameCanvas.screenState == 11 || GameCanvas.screenState == 12) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The border is drawn inside the rectangle, and the shadow falls one pixel outside its right
	 * and bottom edges; for x = 25 and w = 20, the right border is column 44 and the shadow column
	 * 45.
	 */
	static void drawBox(Graphics graphics, int x, int y, int w, int h, int fill, int edge, int shadow) {
		graphics.setColor(fill);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(edge);
		graphics.fillRect(x, y, w, 1);
		graphics.fillRect(x, y + h - 1, w, 1);
		graphics.fillRect(x, y, 1, h);
		graphics.fillRect(x + w - 1, y, 1, h);
		graphics.setColor(shadow);
		graphics.fillRect(x + 1, y + h, w, 1);
		graphics.fillRect(x + w, y + 1, 1, h);
	}

	static void drawHud(Graphics graphics, boolean messageBox) {
		graphics.setClip(0, 10, 176, 180);
		// The false branch draws the portrait, the name and the level bar; the true branch draws
		// the current message box.
		if (!messageBox) {
			drawBox(graphics, 25, 11, 20, 20, 6073081, 0, 0);
			drawBox(graphics, 44, 18, 107, 13, 3699934, 0, 0);
			Unit unit = GameCanvas.characters[Engine.screenAnchorSlot];
			byte spriteSlot = unit.state[5];
			GameCanvas.sprites[spriteSlot].sheet.paletteIndex = unit.state[15];
			graphics.setClip(26, 12, 18, 18);
			GameCanvas.sprites[spriteSlot].sheet
					.drawFrame(graphics, 27, 0, 34, 48, 0, 0, 0);
			graphics.setClip(0, 10, 176, 180);
			String label;
			// Slot 0 shows the hero name, and other units show the string with id stats[1].
			if (Engine.screenAnchorSlot == 0) {
				label = GameCanvas.heroName;
			} else {
				label = GloftMMN2.readString(unit.stats[1]);
			}
			GameCanvas.font.drawText(graphics, label, 47, 20, 20, 0);
			graphics.setClip(0, 10, 176, 180);
			// level bar: empty segments first, then the filled part on top
			int barFrame = 36;
			// The bar starts as five empty 8-pixel segments from x = 105; negative levels use
			// another frame pair.
			if (unit.stats[9] < 0) {
				barFrame = 32;
			}
			int level = unit.stats[9];
			int idx = findRange(9, 0);
			int baseThreshold = findRange(9, 10);
			int topThreshold = findRange(9, level);
			for (int i = 0; i < 5; i++) {
				GameCanvas.uiSprites[1].drawFrame(graphics, barFrame, 0, 105 + (i << 3), 21, 0, 0, 0);
			}
			if (level < 0) {
				// Negative levels fill 31 * |level| / 100 + 8 pixels, so -50 fills 15 + 8 = 23.
				int fillW = 31 * Math.abs(level) / 100;
				fillW += 8;
				graphics.setClip(105, 10, fillW, 180);
				for (int i = 0; i < 5; i++) {
					GameCanvas.uiSprites[1].drawFrame(graphics, barFrame + 1, 0, 105 + (i << 3), 21, 0, 0, 0);
				}
			} else if (level >= 5) {
				int filled;
				if ((filled = topThreshold - baseThreshold) > 5) {
					filled = 5;
				}
				filledCount = filled;
				int barX = 0;
				// Each 20 levels fill one whole segment; level 45 fills segments at 105 and 113,
				// and the partial one starts at 121.
				int fullBlocks = level / 20;
				for (int i = 0; i < fullBlocks; i++) {
					barX = 105 + (i << 3);
					GameCanvas.uiSprites[1].drawFrame(graphics, barFrame + 1, 0, barX, 21, 0, 0, 0);
				}
				if (filled < 5) {
					int entry = recordOffsets[9] + 7 + ((topThreshold - idx + 1) << 2);
					byte prevThreshold = dataBlob[entry + 2];
					byte currThreshold = dataBlob[entry + 3];
					if (fullBlocks == 0) {
						barX = 105;
					} else {
						barX += 8;
					}
					// The partial segment width scales the level's progress between the two bounds
					// of the range entry to 28 / 3 pixels per full range, and is clamped at 0.
					int partialW = 28 * (level - prevThreshold) / (3 * (currThreshold - prevThreshold));
					if (partialW < 0) {
						partialW = 0;
					}
					graphics.setClip(barX, 10, partialW, 180);
					GameCanvas.uiSprites[1].drawFrame(graphics, barFrame + 1, 0, barX, 21, 0, 0, 0);
				}
			}
			elapsed += GameCanvas.frameDelta;
		} else if (messageText != null) {
			// Ten pixels per 20 characters plus 30; a 45-character message gives (2 + 3) * 10 =
			// 50.
			int height = (messageText.length() / 20 + 3) * 10;
			drawBox(graphics, 25, 30, 126, height, 4231117, 0, 0);
			GameCanvas.font.drawText(
					graphics,
					messageText,
					88,
					25 + (textHeight < height - 3 ? (height - textHeight) / 2 - 1 : 0) + 4, 17, 0);
			// A second drawn frame appears while more than one message is queued.
			if (messages.size() > 1) {
				GameCanvas.hudSprites[7].sheet.drawFrame(graphics, 18, 0,
						145, 29 + height - 3, 0, 0, 0);
			}
		}
		drawn = true;
	}

	/**
	 * Grows the substring from start until the width BitmapFont.fits leaves in wrapWidth reaches
	 * maxWidth or the text ends, and returns the end index; used for words too long to break at a
	 * separator.
	 */
	private static int measureWord(String text, int start, int maxWidth) {
		int end = start + 1;
		GameCanvas.font.fits(text.substring(start, end));
		for (; BitmapFont.wrapWidth < maxWidth
				&& end < text.length(); end++) {
			GameCanvas.font.fits(text.substring(start, end));
		}
		return end;
	}

	/**
	 * Widens a window from lastBreak until the measured width reaches width, then replaces the
	 * nearest earlier space, newline or '|' with a line break; for example "aaa bbb" broken at
	 * index 3 becomes "aaa\nbbb". Ends by measuring the whole result into textHeight.
	 */
	static String wrapText(String text, int width) {
		int lastBreak = 0;
		int cursor = 1;
		boolean fits = false;
		while (cursor < text.length()) {
			fits = GameCanvas.font.fits(text.substring(lastBreak, cursor));
			if (BitmapFont.wrapWidth >= width) {
				int searching = (text.charAt(cursor) == ' ' || text.charAt(cursor) == '\n') ? 0 : 1;
				if (searching == 0) {
					cursor--;
					searching = 1;
				}
				// step back to the previous separator, toggling on each '^' passed
				while (searching != 0) {
					if (cursor < 0 || text.charAt(cursor) == ' ' || text.charAt(cursor) == '\n'
							|| text.charAt(cursor) == '|') {
						searching = 0;
						break;
					}
					// The flag starts from the value fits returned and flips for each '^' stepped
					// over; when it ends true, the break is written as "^\n^" and the next window
					// starts one character later.
					fits ^= text.charAt(cursor) == '^';
					cursor--;
				}
				if (cursor + 1 < text.length() && cursor >= 0) {
					text = new StringBuffer()
							.append(text.substring(0, cursor))
							.append(fits ? "^\n^" : "\n")
							.append(text.substring(cursor + 1, text.length()))
							.toString();
				}
				// When no separator lies after the last break, the word is cut where measureWord
				// stops.
				if (cursor <= lastBreak) {
					int wordEnd = measureWord(text, lastBreak, width);
					if (wordEnd + 1 < text.length() && wordEnd >= 0) {
						text = new StringBuffer()
								.append(text.substring(0, wordEnd)).append("\n")
								.append(text.substring(wordEnd + 1, text.length()))
								.toString();
					}
					cursor = wordEnd;
				}
				lastBreak = cursor + 1;
				if (fits) {
					lastBreak++;
				}
				cursor = lastBreak + 1;
			} else {
				cursor++;
			}
		}
		GameCanvas.font.fits(text);
		textHeight = BitmapFont.scrollLimit;
		return text;
	}

	/**
	 * true raises selected to at least 50; false resets it to -1 only when it is exactly 50, so
	 * any other value is left alone.
	 */
	static void setSpeedBoost(boolean enable) {
		if (enable) {
			if (50 > selected) {
				selected = 50;
				return;
			}
		} else if (selected == 50) {
			selected = -1;
		}
	}

	/**
	 * Restores the stored facing when one is set, then replays the current action with facing left
	 * unchanged.
	 */
	final void reloadState() {
		Sprite body = GameCanvas.sprites[state[5] & 255];
		if (state[7] != -1) {
			body.facing = state[7];
		}
		setAction(state[2], -1, -1);
	}

	/**
	 * Negative actions are clamped to 0. Byte 0 of the action's 5-byte layout record gives the
	 * animation, and the frame counters in state[8], [9] and [12] restart. facing 0 or 1 sets the
	 * facing, and any other value keeps it.
	 */
	final void setAction(int actionIndex, int facing, int action) {
		Sprite body;
		(body = GameCanvas.sprites[state[5] & 255]).animation = -1;
		if (actionIndex < 0) {
			actionIndex = 0;
		}
		state[2] = (byte) actionIndex;
		stats[11] = actionIndex;
		int animation = Engine.layoutData[1 + actionIndex * 5] & 255;
		state[11] = (byte) animation;
		body.setAnimation(animation);
		state[8] = 0;
		state[9] = 0;
		state[10] = (byte) body.frameCount(animation);
		state[12] = 0;
		if (facing == 0) {
			body.facing = 0;
		} else if (facing == 1) {
			body.facing = 1;
		}
	}

	private static byte[] readByteArray() {
		// Skips two bytes, reads a length byte and then that many bytes; from readPos 10, the
		// length is at 12 and the data starts at 13.
		readPos += 2;
		byte[] bytes = new byte[Engine.frameTable[readPos++] & 255];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = Engine.frameTable[readPos++];
		}
		return bytes;
	}

	/**
	 * dx and dy are speeds per second scaled by the frame time in milliseconds, capped at 150 ms;
	 * for example dx = 512 over 40 ms moves 20 units. The position is written directly, so the
	 * cell flags that setPosition keeps are not changed here.
	 */
	final void moveBy(int dx, int dy, int animation, int facing) {
		Sprite body;
		boolean isHero = (body = GameCanvas.sprites[state[5] & 255]) == GameCanvas.sprites[0];
		boolean blocked = false;
		if (animation != -1) {
			body.setAnimation(animation);
		}
		if (facing != -1) {
			body.facing = facing;
		}
		int step;
		if ((step = (int) GameCanvas.frameDelta) > 150) {
			step = 150;
		}
		int targetX = position[0] + dx * step / 1000;
		int targetY = position[1] + dy * step / 1000;
		if (isHero) {
			int[] view = { 0, 0 };
			Engine.worldToView(targetX, targetY, view);
			// For the hero, the probe point shifts 7 pixels in x by direction, and the move is
			// skipped when Engine.findWalkArea returns -1 for it.
			if (dy < 0 || dx > 0) {
				view[0] += 7;
			}
			if (dy > 0 || dx < 0) {
				view[0] -= 7;
			}
			blocked = Engine.findWalkArea(view) == -1;
		}
		if (!blocked) {
			repaint = true;
			// Tries the full step, then x alone, then y alone, so the unit slides along a blocking
			// edge instead of stopping.
			if (!Engine.isBlocked(targetX, targetY, 127)) {
				position[0] = targetX;
				position[1] = targetY;
			} else if (!Engine.isBlocked(targetX, position[1], 127)) {
				position[0] = targetX;
			} else if (!Engine.isBlocked(position[0], targetY, 127)) {
				position[1] = targetY;
			}
		}
		lastDelta[0] = dx;
		lastDelta[1] = dy;
		Engine.normalizeVector(lastDelta);
		// Projects the raw direction onto the isometric axes; the vectors are 8-bit fixed point,
		// hence the shift.
		velocity[0] = dx * Engine.isoXVector[0] + dy * Engine.isoYVector[0] >> 8;
		velocity[1] = dx * Engine.isoXVector[1] + dy * Engine.isoYVector[1] >> 8;
		Engine.normalizeVector(velocity);
		if (isHero) {
			idleTimer = 0L;
		}
	}

	static void finishAction() {
		// Stamps the current clock into the entry timer of the item slot tied to the last action,
		// before that action is cleared.
		if (Engine.lastActionIndex != -1) {
			int entry = Engine.readRecordField(Engine.lastActionIndex, 5);
			int unused = 0;
			int itemSlot = Engine.findItemSlot(entry, -1);
			Engine.entryTimers[itemSlot] = Engine.gameClockMs;
		}
		GameCanvas.sprites[0].setAnimation(0);
		Engine.lastActionIndex = -1;
		Engine.removeFirstMessage();
		// Scene 26 switches to scene type 2, saves and returns; any other scene sets pendingTick
		// to 0, which makes tickTimers skip until it is -1 again.
		if (GameCanvas.currentSceneId == 26) {
			GameCanvas.characterSlot = 2;
			GameCanvas.sceneType = 2;
			GameCanvas.screen = 8;
			GameCanvas.screenState = 20;
			GameCanvas.menuOpened = 1;
			GameCanvas.saveLoadGame(true, false, false);
			GameCanvas.hasSave = true;
			GameCanvas.justShown = 0;
			menuOpened = false;
			return;
		}
		GameCanvas.pendingTick = 0;
	}
}
