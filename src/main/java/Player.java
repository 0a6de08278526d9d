/*
 * Holds per-actor state for the units on the map in parallel arrays, alongside static tables and
 * dialog, timer and script state that every actor shares. loadTables must run before any Player is
 * constructed, because the constructor sizes stats by recordCount and readValue reads the loaded
 * table. The constructor claims an animation slot, and buildFrames or buildSimpleFrames then
 * assemble the actor's images from the part sheets that loadResources loads. Each frame, moveBy
 * and setPosition update the position and tile occupancy, and draw renders in two passes.
 * checkEvents and checkTimers fire stat and clock events, and runScript advances the chapter
 * script keyed on GameView.scriptBytes[0].
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Player {

	/**
	 * Indexed by stat record id and sized to recordCount. stats[0] holds the class read by
	 * loadStats, stats[1] is a string id shown in drawHud, stats[9] drives the star meter, and
	 * stats[11] mirrors the current animation index.
	 */
	public int[] stats;
	
	/**
	 * 21 flag bytes: [2] is the animation index, [5] the slot in GameCanvas.actors, [6] the id
	 * written into tile flags, [7] a facing override (-1 for none), [13] the description id, [14]
	 * the object record index, [15] the palette or image set, and [20] the ready flag.
	 */
	public byte[] state;
	
	/**
	 * World coordinates; shifting each right by 8 gives the tile column and row used by
	 * setPosition.
	 */
	public int[] position; 
	
	/**
	 * Screen rectangle in whole pixels, refreshed by the first draw pass.
	 */
	public int[] bounds; 
	
	/**
	 * When present, isReady compares byte 0 with GameView.loadedPlace.
	 */
	public byte[] extraData;

	/**
	 * The slot fields are actor type ids that runScript passes to GameView.findActorByType.
	 */
	public static int slotA = 1;

	public static int slotB = 3;

	public static int slotC = 6;

	public static int slotD = 7;

	public static int slotE = 8;

	public static int slotF = 10;

	public static int slotG = 13;

	public static int slotH = 14;

	private static int slotT = 15;

	/**
	 * Per sprite sheet, the image set that the next buildFrames call fills; it becomes the actor's
	 * palette in state[15] and is incremented after each build.
	 */
	public static byte[] nextImageSets;
	
	/**
	 * Second byte block read by loadStats; defenseData below is the third.
	 */
	public byte[] hitData;
	
	public byte[] defenseData;
	
	/**
	 * Move direction projected through the isometric scale matrices, then normalized, by moveBy.
	 */
	public int[] isoDirection; 
	
	/**
	 * Raw move direction, normalized by moveBy.
	 */
	public int[] delta;

	/**
	 * Reset to zero whenever the actor that draws with actors[0] moves.
	 */
	public static long elapsed;

	/**
	 * Per-stat countdowns shared by all actors; checkEvents acts only on entries that read exactly
	 * 0, so entries left at -1 never fire.
	 */
	public static long[] cooldowns;

	public byte[] rawBuffer;

	/**
	 * Set by the first draw pass; the second pass draws nothing unless it is true.
	 */
	public boolean onScreen; 

	public int index;

	/**
	 * Raised to 50 and released by setPriority.
	 */
	public static int selectedIndex = -1;

	/**
	 * The actor that gets the ring and head overlays in the second draw pass.
	 */
	public static Player activePlayer;

	/**
	 * Both overlay animations are created lazily in draw, the first time the animation record
	 * names an overlay action.
	 */
	public SpriteNode overlaySprite;

	private SpriteNode shadowSprite;

	public boolean dirty;

	/**
	 * Read cursor into GameView.stageData, advanced by readBytes.
	 */
	public static int readPos;

	/**
	 * Number of stat records, taken from the first byte of the table.
	 */
	public static int recordCount;

	private static byte[] data;

	/**
	 * Start of each stat record within data, filled by loadTables.
	 */
	private static int[] offsets;

	/**
	 * Shared 168-int scratch array.
	 */
	public static int[] buffer = new int[168];

	/**
	 * Text drawn in the dialog box branch of drawHud.
	 */
	public static String pendingText;

	/**
	 * Speaker slots for queued dialog. -1 marks an empty slot; queueMessage fills them from the
	 * front and popQueue shifts them forward.
	 */
	public static int[] queue = new int[15];
	
	/**
	 * Dialog strings in the order queueMessage added them; several runScript steps wait until this
	 * is empty.
	 */
	public static Vector messages = new Vector();
	
	public static long scrollTick;

	public boolean moved;

	/**
	 * Cached screen coordinates that draw reuses while the actor has not moved and the HUD is not
	 * dirty.
	 */
	private int[] screenPos;

	/**
	 * One row per character sheet: the frame numbers that buildSimpleFrames builds, in order.
	 */
	private static int[][] frameOrder = {{0, 9, 17, 18, 19, 20, 21, 22, 23, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 47},
			{0, 9, 17, 18, 19, 20, 21, 22, 23, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 47}};

	/**
	 * Compared with GameCanvas.place at the end of runScript to choose the camera target.
	 */
	public static int phase;

	/**
	 * Set once the one-time chapter 2 placement in runScript has run.
	 */
	public static boolean introDone = false;

	public static int timer = 0;

	public static String currentText;

	/**
	 * Bit 0x100 plus the duration in the low byte when setMessage gets a duration of 0 or more,
	 * otherwise 0.
	 */
	public static int textFlags;

	/**
	 * Game time at which the current message was set.
	 */
	public static long lastTick;

	/**
	 * Game-time deadlines; checkTimers scans the first five and treats 0 as unarmed.
	 */
	public static long[] timers = new long[16];

	/**
	 * Lets runScript resynchronise the camera once after a load; finishAction clears it.
	 */
	public static boolean cameraSynced = false;

	public static byte[] questStates = new byte[4];

	public static boolean[] unlocked = new boolean[4];

	/**
	 * Which need (0, 1 or 2) last crossed 90 in checkEvents, or -1.
	 */
	public static int urgentNeed = -1;

	public static boolean pendingSave = false;

	/**
	 * Consumed by runScript at chapter 2 step 6 and chapter 0 step 17.
	 */
	public static boolean changed = false;

	public static String hint;

	public static boolean paused = false;

	public byte[] saveData;

	/**
	 * Script bytes. After byte 0 comes a table of 16-bit little-endian offsets, read by
	 * readScriptOffset.
	 */
	public static byte[] script;

	public static boolean enabled;

	/**
	 * Star count computed in drawHud, capped at 5.
	 */
	public static int starCount;

	/**
	 * Set after drawHud runs; cleared by checkEvents when it re-evaluates target.
	 */
	public static boolean drawn;

	public static int spare;

	/**
	 * Height of the last text measured by wrapText, used to centre the dialog text.
	 */
	public static int textHeight;

	public static int lineHeight;

	public static int actionCounter;

	public static boolean restartFlag;

	/**
	 * Set by queueMessage whenever a message is added.
	 */
	public static boolean dirtyQueue;

	public int[] indexMap;

	static {
		byte[] blankBytes = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
		enabled = true;
		drawn = false;
	}

	/**
	 * An actor is ready only when state[20] is 1, which the non-hero constructor sets. When
	 * extraData is present, stats[10] is 127 and extraData[0] differs from the player slot,
	 * state[19] must also be 1.
	 */
	public final boolean isReady() {
		if (state[20] != 1) {
			return false;
		}
		if (extraData != null && stats[10] == 127) {
			if (extraData[0] != GameView.loadedPlace) {
				if (state[19] != 1) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Moves the actor and keeps the tile occupancy bits in step with it. The old cell is cleared
	 * before the position changes, so call this rather than writing position directly. Cell index
	 * = (x>>8) + (y>>8)*mapWidth; for example x=0x0310, y=0x0205 and width 20 give 3 + 2*20 = 43.
	 */
	public final void setPosition(int x, int y) {
		short[] flags = GameView.tileFlags;
		int oldCell = (position[0] >> 8) + (position[1] >> 8) * GameView.mapWidth;
		// bits 9..13 of a tile hold the id of the unit standing on it; a parked unit has no tile
		if (position[0] > -255) flags[oldCell] = (short)(flags[oldCell] & ~0x3e00);
		position[0] = x;
		position[1] = y;
		// An x of -255 or less leaves the actor on no cell, so no id is written.
		if (x > -255) {
			int newCell = (position[0] >> 8) + (position[1] >> 8) * GameView.mapWidth;
			// The bits are cleared before the OR so that an id already on the cell cannot merge
			// with this one. The mask holds 5 bits, so ids 0..31 fit; state[6]=5 sets 5<<9 =
			// 0xA00.
			flags[newCell] = (short)(flags[newCell] & ~0x3e00);
			flags[newCell] = (short)(flags[newCell] | (state[6] & 255) << 9);
		}
	}

	public static void clearQueue() {
		int slot = 0;
		for (; slot < 15; slot++) {
			queue[slot] = -1;
		}
	}

	/**
	 * Drops the head and moves the entries behind it forward, up to the first -1, into a fresh
	 * array. For example, [3,7,-1,...] becomes [7,-1,...]. An empty queue stays empty.
	 */
	public static void popQueue() {
		int[] poppedQueue = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
		if (queue[0] != -1) {
			queue[0] = -1;
		}
		int j = 1;
		int entry = 0;
		for (; j < 15 && queue[j] != -1; j++) {
			poppedQueue[entry] = queue[j];
			entry++;
		}
		queue = poppedQueue;
	}

	/**
	 * Two passes per frame. With overlayPass false it places the body, computes bounds and
	 * onScreen, draws the unit and, for the nearest unit, its overlay. With overlayPass true it
	 * draws the selection ring or the pointer, but only if the earlier pass found the unit on
	 * screen.
	 */
	public final void draw(Graphics g, boolean overlayPass) {
		int[] coords = {0,0};
		byte[] states = state;
		SpriteNode anims = GameCanvas.actors[states[5]];
		int[] positions = position;
		// screenPos is reused only when the actor has not moved, both cached coordinates are
		// non-zero and the HUD is clean. Otherwise it is recomputed into a new array that replaces
		// the cache.
		if (!moved) {
			int[] myScreenPos = screenPos;
			if (myScreenPos[0] != 0) {
				if (myScreenPos[1] != 0) {
					if (!GameView.hudDirty) {
						coords = screenPos;
					} else {
						GameView.worldToScreen(positions[0], positions[1], coords);
						screenPos = coords;
					}
				} else {
					GameView.worldToScreen(positions[0], positions[1], coords);
					screenPos = coords;
				}
			} else {
				GameView.worldToScreen(positions[0], positions[1], coords);
				screenPos = coords;
			}
		} else {
			GameView.worldToScreen(positions[0], positions[1], coords);
			screenPos = coords;
		}
		moved = false;
		// Each animation has a 5-byte record in spriteData starting at 1+anim*5. The +4 selects
		// its last byte, the overlay action, and 255 means none. For example, animation 2 reads
		// index 15.
		int recordStart = (state[2] & 255)*5 + 1;
		int overlayAction = GameView.spriteData[recordStart + 4] & 255;
		if (overlayAction != 255) {
			if (overlaySprite == null) {
				overlaySprite = new SpriteNode(GameCanvas.uiSheets[1], 0, -49, anims);
			}
			if (shadowSprite == null) {
				shadowSprite = new SpriteNode(GameCanvas.uiSheets[1], 0, 0, null);
			}
			overlaySprite.setSeq(overlayAction);
			shadowSprite.setSeq(overlayAction);
		}else{
			overlaySprite = null;
		}
		// SpriteNode coordinates are 8.8 fixed point, so screen pixels are shifted left by 8, and
		// the body sits 10 pixels lower.
		anims.x = coords[0] << 8;
		anims.y = ((coords[1] + 10) << 8);
		if (!overlayPass) {
			// getBounds is in 8.8 units. The shifts convert the same array, which is also kept
			// in this.bounds, to pixels in place.
			int[] bounds = this.bounds = anims.getBounds();
			bounds[0] = bounds[0] >> 8;
			bounds[1] = bounds[1] >> 8;
			bounds[2] = bounds[2] >> 8;
			bounds[3] = bounds[3] >> 8;
			onScreen = false;
			// Units outside the playfield are skipped, and onScreen stays false for the second
			// pass.
			if (GameView.rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3], 0, 10, 128, 125)) {
				onScreen = true;
			}else{
				return;
			}
			// Selects the image set that buildFrames assigned to this actor.
			anims.model.currentPalette = states[15];
			anims.draw(g);
			GameView.drawUnit(g, this);
			// The overlay is drawn only on screen 0 and for the unit whose id matches
			// GameView.nearestIndex.
			if (overlaySprite != null && GameCanvas.subState == 0 && GameView.nearestIndex == states[6]) {
				g.setClip(0, 10, 128, 115);
				// For actions below 32, the shared ring animation is placed by placeShadow with
				// action 3, and shadowSprite is drawn at the ring's top-left corner.
				if (overlaySprite.seqIndex < 32) {
					GameView.placeShadow(anims, anims.transform == 0);
					SpriteNode ringOverlay = GameCanvas.widgets[18];
					ringOverlay.setSeq(3);
					ringOverlay.frameIndex = 1;
					ringOverlay.model.drawComposite(	g,
														3, 
														1, 
														ringOverlay.x >> 8,
														ringOverlay.y >> 8,
														ringOverlay.transform,
														0, 
														0);
					int[] ringBounds = ringOverlay.getBounds();
					shadowSprite.x = ringBounds[0];
					shadowSprite.y = ringBounds[1];
					shadowSprite.draw(g);
					shadowSprite.advance();
					// Resetting the ring's seqIndex to -1 makes the active-player pass start it
					// again from action 2.
					ringOverlay.seqIndex = -1;
				} else {
					overlaySprite.draw(g);
					overlaySprite.advance();
				}
			}
		} else if(onScreen) {
			g.setClip(0, 10, 128, 115);
			// The ring starts at action 2 the first time; once that finishes, it switches to
			// action 3. The head overlay appears only from the second call onward, while ringAnim
			// is 255.
			if (this == activePlayer) {
				SpriteNode ringOverlay = GameCanvas.widgets[18];
				int ringAnim = ringOverlay.seqIndex;
				if (ringAnim == -1) {
					ringOverlay.setSeq(2);
				} else {
					if (ringOverlay.isFinished() && ringAnim == 2) {
						ringOverlay.setSeq(3);
					}
					ringAnim = 255;
				}
				ringOverlay.draw(g);
				if (!ringOverlay.isFinished()) {
					ringOverlay.advance();
				}
				if (ringAnim == 255) {
					int[] ringBounds = ringOverlay.getBounds();
					SpriteNode headOverlay = GameCanvas.widgets[17];
					headOverlay.x = ringBounds[0];
					headOverlay.y = ringBounds[1];
					headOverlay.draw(g);
					if (!headOverlay.isFinished()) {
						headOverlay.advance();
					}else{
						return;
					}
				}else{
					return;
				}
			} else {
				GameView.drawPointer(g, false);
			}
		}
	}
	
	/**
	 * Fills stats from the stage data of descriptionID. Section 0 gives the class, and the header
	 * lists which stat each field of section 1 writes. Three byte blocks follow, read by
	 * readBytes: the first is skipped, the second becomes hitData and the third becomes
	 * defenseData.
	 */
	private void loadStats(int descriptionID) {
		int stageOffset = GameView.stageOffset(descriptionID, 0);
		stats[0] = GameView.stageData[stageOffset+1];
		int fieldCount = GameView.stageData[0] & 255;
		// The byte after the fieldCount pairs of the header counts the stat fields, and the
		// field's stat index follows it.
		int statFieldCount = GameView.stageData[1 + (fieldCount << 1)] & 255;
		stageOffset = GameView.stageOffset(descriptionID, 1);
		for (int i = 1; i < statFieldCount; i++) {
			int field = GameView.stageData[1 + (fieldCount << 1) + 1  + i] & 255;
			// Only type 0 carries an inline signed byte value; other types consume just their type
			// byte.
			int type = GameView.stageData[stageOffset++] & 3;
			if (type == 0) {
				stats[field] = GameView.stageData[stageOffset++];
			}
		}
		readPos = GameView.stageOffset(descriptionID, -1);
		readBytes();
		hitData = readBytes();
		defenseData = readBytes();
		// A non-negative frame count selects name string 148 + count, which drawHud shows.
		int header = GameView.stageHeader(descriptionID);
		if (header >= 0) {
			stats[1] = 148 + header;
		}
	}
	
	/**
	 * code selects the sprite sheet through (code-7)>>1. For non-heroes it is rebuilt from the
	 * class, so class 1 gives code 9 and sheet 1. Actor id 0 also resets the shared cooldowns and
	 * seeds every stat from field 4 of its record. Hero construction allocates the arrays but
	 * leaves state at its defaults, so state[5] stays 0.
	 */
	public Player(int code, int actorId, int descriptionID, boolean isHero, boolean reloadFrames) {
		screenPos = new int[2];
		try {
			bounds = new int[4];
			rawBuffer = new byte[112];
			state = new byte[21];
			state[7] = -1;
			stats = new int[recordCount];
			isoDirection = new int[2];
			delta = new int[2];
			if(!isHero){
				state[4] = -1;
				state[6] = (byte) actorId;
				state[18] = -1;
				state[20] = 1;
			}
			int statId;
			int stageInfo;
			int i = 0;
			if(actorId == 0){
				// Only the named entries are armed below; all others stay at -1 and never fire.
				cooldowns = new long[recordCount];
				statId = 0;
				for(;statId < recordCount;statId++){
					cooldowns[statId] = -1;
				}
				statId = 0;
				for(;statId < recordCount;statId++){
					stats[statId] = readValue(statId, 4);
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
				// Eight 5-byte entries; only the first byte of each is cleared.
				if (saveData == null) {
					saveData = new byte[40];
				}
				i = 0;
				for(;i < 8;i++){
					saveData[i*5] = 0;
				}
			} else if(!isHero){
				// The else-if means actor id 0 never loads stage stats, even when isHero is false.
				state[13] = (byte) descriptionID;
				loadStats(descriptionID);
				code = 7 + (stats[0] << 1);
			}
			if(!isHero){
				state[0] = (byte) code;
			}
			position = new int[2];
			position[0] = 0;
			position[1] = 0;
			int sheetId = (code - 7) >> 1;
			if(!isHero){
				// Dropping the cached images of every part sheet forces buildFrames to redraw them
				// with this actor's palettes and variants.
				if (reloadFrames) {
					int part = 0;
					while(part < GameCanvas.partSheets[sheetId].length){
						if (GameCanvas.partSheets[sheetId][part] != null) {
							GameCanvas.partSheets[sheetId][part].images = null;
						}
						part++;
					}
					buildFrames(code, actorId, true);
				}
				i = 0;
				// Claims the first free animation slot; slot 0 also gets a shadow animation. If
				// none is free, state[5] keeps 0.
				for(;i < GameCanvas.actors.length;i++){
					if(GameCanvas.actors[i] == null){
						state[5] = (byte) i;
						GameCanvas.actors[i] = new SpriteNode(GameCanvas.characterSheets[sheetId], 0, 0, null);
						if(i == 0){
							GameCanvas.menuItems[0] = new SpriteNode(GameCanvas.characterSheets[sheetId], 0, 0, null);
						}
						break;
					}
				}
				stageInfo = GameView.stageHeader(descriptionID);
				if(stageInfo >= 0){
					stats[1] = 148 + stageInfo;       
				}
			}
		} catch (Exception ex) {
			
		}
	}
	
	/**
	 * Assembles the images of sheet sheetId into image set imageSet, which becomes this actor's
	 * palette. Frame sources of -1 use the base sheets; other values name a part group 0..3 whose
	 * frames depend on the actor's stats. The image table must have more than imageSet sets,
	 * because it is sized by paletteCount.
	 */
	public final void buildFrames(int code, int actorId, boolean flag) {
		int sheetId = (code - 7) >> 1;
		SpriteSheet sprite = GameCanvas.characterSheets[sheetId];
		byte imageSet = nextImageSets[sheetId];
		state[15] = imageSet;
		int copied = 0;
		if (sprite.images == null) {
			sprite.images = new Image[sprite.paletteCount][][];
		}
		int[] variants = new int[4];
		int[] partPalettes = new int[4];
		int i = 0;
		while (i < 4) {
			variants[i] = -1;
			i++;
		}
		// variants holds the 1-based variant of each part (1 + stat), and partPalettes the palette
		// to draw it with. Group 1 is always variant 1, with palette (40 + stats[7]) mod the
		// group 2 palette count; for example, stats[7]=5 with 16 palettes gives 13.
		if (actorId == 0) {
			variants[2] = 1 + stats[6];
			partPalettes[2] = stats[7] & 255;
			variants[3] = 1 + stats[2];
			partPalettes[3] = stats[3] & 255;
			variants[1] = 1;
			partPalettes[1] = (40 + (stats[7] & 255)) % GameCanvas.partSheets[sheetId][2].paletteCount;
			variants[0] = 1 + stats[4];
			partPalettes[0] = stats[5] & 255;
		} else {
			variants[0] = 1 + stats[4];
			partPalettes[0] = stats[5] & 255;
			variants[2] = 1 + stats[6];
			partPalettes[2] = stats[7] & 255;
			variants[3] = 1 + stats[2];
			partPalettes[3] = stats[3] & 255;
			variants[1] = 1;
			partPalettes[1] = (40 + (stats[7] & 255)) % GameCanvas.partSheets[sheetId][2].paletteCount;
		}
		int[] framesTaken = new int[4];
		byte[] mapping = GameCanvas.sequences[sheetId];
		SpriteSheet sharedSheet = GameCanvas.characterSheets[0];
		if (sprite.images[imageSet] == null) {
			sprite.images[imageSet] = new Image[sprite.frameCount][2];
		}
		for (int frame = 0; frame < sprite.frameCount; frame++) {
			byte source = mapping[frame];
			if (source == -1) {
				// Frames 37..62 are shared with sheet 0's first image set and drawn there on first
				// use.
				if (frame >= 37 && frame < 63) {
					// shared frames always come from the first sprite sheet
					if (sharedSheet.images == null || sharedSheet.images[0] == null || sharedSheet.images[0][frame] == null || sharedSheet.images[0][frame][0] == null) {
						sharedSheet.buildFrameImages(0, frame, frame, -1, 0, 3);
					}
					sprite.images[imageSet][frame] = sharedSheet.images[0][frame];
				} else {
					if (frame < 63) {
						// Frames below 37 live in this sheet's set 0. They are copied from the
						// other character sheet when it already has them drawn, which also
						// triggers the patching with copyFrames at the end.
						if (sprite.images == null || sprite.images[0] == null || sprite.images[0][frame] == null || sprite.images[0][frame][0] == null) {
							if (GameCanvas.characterSheets[sheetId == 0 ? 1 : 0].images == null || GameCanvas.characterSheets[sheetId == 0 ? 1 : 0].images[0] == null || GameCanvas.characterSheets[sheetId == 0 ? 1 : 0].images[0][frame] == null || GameCanvas.characterSheets[sheetId == 0 ? 1 : 0].images[0][frame][0] == null) {
								sprite.buildFrameImages(0, frame, frame, -1, 0, 3);
							} else {
								sprite.images[0][frame][0] = GameCanvas.characterSheets[sheetId == 0 ? 1 : 0].images[0][frame][0];
								sprite.images[0][frame][1] = GameCanvas.characterSheets[sheetId == 0 ? 1 : 0].images[0][frame][1];
								copied = 1;
							}
						}
						sprite.images[imageSet][frame] = sprite.images[0][frame];
					}
				}
			} else {
				// A stat of -1 gives variant 0, which takes the frame from this sheet's last
				// palette set instead of a part group.
				if (variants[source] == 0) {
					int paletteSet = sprite.paletteCount - 1;
					if (sprite.images == null || sprite.images[paletteSet] == null || sprite.images[paletteSet][frame] == null || sprite.images[paletteSet][frame][0] == null) {
						sprite.buildFrameImages(0, frame, frame, -1, paletteSet, 3);
					}
					if (sprite.images[imageSet] == null) {
						sprite.images[imageSet] = new Image[sprite.frameCount][2];
					}
					sprite.images[imageSet][frame] = sprite.images[paletteSet][frame];
				} else {
					int groupSize = GameCanvas.sequenceCounts[sheetId][source];
					SpriteSheet groupSheet = GameCanvas.partSheets[sheetId][source];
					int from = framesTaken[source];
					// Variant v's frames start at (v-1)*groupSize within the group sheet, and
					// framesTaken counts the frames already taken from that group. For example,
					// group size 6, stats[4]=2 and the third frame give 2 + 2*6 = 14.
					int partFrame = from + (-1 + variants[source]) * groupSize;
					// Stage 11 always redraws the part frame, even when it is cached.
					if (GameCanvas.screenState == 11 || groupSheet.images == null || groupSheet.images[0] == null || groupSheet.images[0][partFrame] == null || groupSheet.images[0][partFrame][0] == null) {
						groupSheet.buildFrameImages(partPalettes[source], partFrame, partFrame, -1, 0, 3);
					}
					if (sprite.images[imageSet] == null) {
						sprite.images[imageSet] = new Image[sprite.frameCount][2];
					}
					sprite.images[imageSet][frame] = groupSheet.images[0][partFrame];
					framesTaken[source]++;
				}
			}
		}
		if (copied != 0) {
			// Patches sheet 1 from sheet 2: frames 0..1 go to 23..24 and frames 3..11 go to
			// 38..46.
			copyFrames(GameCanvas.characterSheets[2], GameCanvas.characterSheets[1], 0, 23, 2, 3); 
			copyFrames(GameCanvas.characterSheets[2], GameCanvas.characterSheets[1], 3, 38, 9, 3); 
		}
		// The next build for this sheet uses a fresh image set.
		nextImageSets[sheetId]++;
	}

	/**
	 * With release false, loads two groups of four part sheets from resources "/4" and "/5" and
	 * drops their animation tables, keeping only frames, then loads the palettes from "/6". With
	 * release true, it only releases the pixel and palette data of sheets that are already loaded,
	 * so a false call must come first.
	 */
	public static void loadResources(boolean release) {
		int groupCount = 2;
		if (!release) {
			GameCanvas.partSheets = new SpriteSheet[groupCount][];
		}
		int group = 0;
		while (group < groupCount) {
			if (!release) {
				if (group == 0) {
					GloftMMN2.openResource("/4");
				} else {
					GloftMMN2.openResource("/5");
				}
				GameCanvas.partSheets[group] = new SpriteSheet[4];
			}
			int part = 0;
			while (part < 4) {
				if (!release) {
					MenuRenderer.createEntry(part, GameCanvas.partSheets[group], part, false, false, 1, false);
					SpriteSheet loaded = GameCanvas.partSheets[group][part];
					loaded.sequenceCounts = null;
					loaded.sequenceStarts = null;
					loaded.groupFrameCounts = null;
					loaded.groupStarts = null;
					loaded.groupFrameData = null;
					loaded.sequenceStarts = null;
					loaded.sequenceData = null;
					loaded.frameTable = null;
				} else {
					GameCanvas.partSheets[group][part].clearPixelData();
					GameCanvas.partSheets[group][part].releasePalettes();
				}
				++part;
			}
			if (!release) {
				GloftMMN2.closeResource();
			}
			++group;
		}
		if (!release) {
			GloftMMN2.openResource("/6");
			SpriteSheet baseSheet = GameCanvas.partSheets[0][0];
			// Palettes are loaded only while the base sheet still reports a single palette, that
			// is, on the first load.
			if (baseSheet.paletteCount == 1) {
				GloftMMN2.selectEntry(0);
				int paletteTotal = GloftMMN2.readUnsignedByte();
				baseSheet.paletteCount = paletteTotal;
				baseSheet.palettes = new int[paletteTotal][];
				byte[] entry = new byte[16];
				for (int i = 0; i < paletteTotal; i++) {
					GloftMMN2.readBytes(entry, 16);
					baseSheet.palettes[i] = new int[8];
					for (int color = 0; color < 8; ++color) {
						// Each 16-byte entry holds 8 little-endian RGB555 colours; for example,
						// bytes 0x1F,0x00 give 0x001F before conversion.
						int packed = (entry[color << 1] & 255) | ((entry[(color << 1) + 1] & 255) << 8);
						baseSheet.palettes[i][color] = GameView.rgb555ToArgb(packed);
					}
				}
				for (int g = 0; g < groupCount; ++g) {
					for (int p = 0; p < 4; ++p) {
						// Parts 0..2 of both groups share entry 0's palettes, and part 3 of both
						// groups uses entry 1's palettes.
						if (p != 3) {
							GameCanvas.partSheets[g][p].palettes = GameCanvas.partSheets[0][0].palettes;
							GameCanvas.partSheets[g][p].paletteCount = paletteTotal;
						}
					}
				}
				GloftMMN2.selectEntry(1);
				int lastTotal = GloftMMN2.readUnsignedByte();
				SpriteSheet lastSheet = GameCanvas.partSheets[0][3];
				lastSheet.paletteCount = lastTotal;
				lastSheet.palettes = new int[lastTotal][];
				for (int i = 0; i < lastTotal; i++) {
					GloftMMN2.readBytes(entry, 16);
					lastSheet.palettes[i] = new int[8];
					for (int color = 0; color < 8; ++color) {
						int packed = (entry[color << 1] & 255) | ((entry[(color << 1) + 1] & 255) << 8);
						lastSheet.palettes[i][color] = GameView.rgb555ToArgb(packed);
					}
				}
				for (int g = 0; g < groupCount; ++g) {
					GameCanvas.partSheets[g][3].palettes = GameCanvas.partSheets[0][3].palettes;
					GameCanvas.partSheets[g][3].paletteCount = lastTotal;
				}
			}
			GloftMMN2.closeResource();
		}
	}

	/**
	 * A lighter build: it fills image set 0 only, covers just the frames in frameOrder, and sets
	 * the palette to 0. With bothImages true, frames are drawn with flag 3 instead of 1, which
	 * also renders the second image of each pair, as in copyFrames.
	 */
	public final void buildSimpleFrames(int code, boolean bothImages) {
		int sheetId = (code - 7) >> 1;
		SpriteSheet sprites = GameCanvas.characterSheets[sheetId];
		boolean copied = false;
		int imageSet = 0;
		state[15] = (byte) imageSet;
		if (sprites.images == null) {
			sprites.images = new Image[sprites.paletteCount][][];
		}
		int[] variants = new int[4];
		int[] partPalettes = new int[4];
		variants[2] = 1 + stats[6];
		partPalettes[2] = stats[7] & 0xFF;
		variants[3] = 1 + stats[2];
		partPalettes[3] = stats[3] & 0x0FF;
		variants[1] = 1;
		partPalettes[1] = (40 + (stats[7] & 255)) % GameCanvas.partSheets[sheetId][2].paletteCount;
		variants[0] = 1 + stats[4];
		partPalettes[0] = stats[5] & 255;
		int[] framesTaken = new int[4];
		
		if (sprites.images[imageSet] == null) {
			sprites.images[imageSet] = new Image[sprites.frameCount][2];
		}

		for (int i = 0; i < frameOrder[sheetId].length; i++) {
			int frame = frameOrder[sheetId][i];
			int source = GameCanvas.sequences[sheetId][frame];
			if (source == -1) {
				if (sprites.images == null || sprites.images[0] == null || sprites.images[0][frame] == null || sprites.images[0][frame][0] == null) {
					if (GameCanvas.characterSheets[sheetId == 0 ? 1 : 0].images == null || GameCanvas.characterSheets[sheetId == 0 ? 1 : 0].images[0] == null || GameCanvas.characterSheets[sheetId == 0 ? 1 : 0].images[0][frame] == null || GameCanvas.characterSheets[sheetId == 0 ? 1 : 0].images[0][frame][0] == null) {
						sprites.buildFrameImages(0, frame, frame, -1, 0, 1);
					} else {
						sprites.images[0][frame][0] = GameCanvas.characterSheets[sheetId == 0 ? 1 : 0].images[0][frame][0];
						copied = true;
					}
				}
				sprites.images[0][frame] = sprites.images[0][frame];
			} else {
				SpriteSheet groupSheet = GameCanvas.partSheets[sheetId][source];
				int from = framesTaken[source];
				// Same variant offset as in buildFrames: framesTaken counts the frames taken per
				// group and variants holds the 1-based variant.
				int partFrame = from + (variants[source]-1)*GameCanvas.sequenceCounts[sheetId][source];
				if(GameCanvas.screenState == 11 || groupSheet.images == null || groupSheet.images[0] == null || groupSheet.images[0][partFrame] == null || groupSheet.images[0][partFrame][0] == null){
					if (bothImages) {
						groupSheet.buildFrameImages(partPalettes[source], partFrame, partFrame, -1, 0, 3);
					} else {
						groupSheet.buildFrameImages(partPalettes[source], partFrame, partFrame, -1, 0, 1);
					}
				}	
				
				if (sprites.images[0] == null) {
					sprites.images[0] = new Image[sprites.frameCount][2];
				}
				sprites.images[0][frame] = groupSheet.images[0][partFrame];
				framesTaken[source]++;
			}
		}
		if (copied) {
			// Patches frames 0 of sheet 2 into frame 23 of sheet 1, first image only.
			copyFrames(GameCanvas.characterSheets[2], GameCanvas.characterSheets[1], 0, 23, 1, 1);
		}
		nextImageSets[sheetId]++;
	}

	/**
	 * Copies amt consecutive frames from srcSheet into dstSheet, rendering any frame not yet
	 * drawn with palette slot 0. That slot is first pointed at dstSheet's palette 2 or 5, chosen
	 * once from the starting destination frame. Flag bit 2 also copies the second image of each
	 * pair. For example, (3, 38, 9) copies frames 3..11 into 38..46 using palette 5.
	 */
	private static void copyFrames(SpriteSheet srcSheet, SpriteSheet dstSheet, int srcFrame, int dstFrame, int amt, int flags) {
		if (dstFrame >= 25 && dstFrame <= 27) {
			srcSheet.palettes[0] = dstSheet.palettes[2];
		} else {
			srcSheet.palettes[0] = dstSheet.palettes[5];
		}
		
		for (int idx = 0; idx < amt; srcFrame++, dstFrame++, idx++) {
			if (srcSheet.images == null || srcSheet.images[0] == null || srcSheet.images[0][srcFrame] == null || srcSheet.images[0][srcFrame][0] == null) {
				srcSheet.buildFrameImages(0, srcFrame, srcFrame, -1, 0, flags);
			}
			dstSheet.images[0][dstFrame][0] = srcSheet.images[0][srcFrame][0];
			if ((flags & 2) == 0) continue;
			if (srcSheet.images[0][srcFrame][1] == null) {
				srcSheet.buildFrameImages(0, srcFrame, srcFrame, -1, 0, 2);
			}
			dstSheet.images[0][dstFrame][1] = srcSheet.images[0][srcFrame][1];
		}
	}

	/**
	 * Adds adj and clamps the result to the record's signed fields 2 (minimum) and 3 (maximum);
	 * stat 24 uses 1000000000 as its maximum instead. For example, min 0, max 100, value 95 and
	 * adj 10 give 100.
	 */
	public final void adjustStat(int statID, int adj) {
		int min = readValue(statID, 2);
		int max = statID == 24 ? 1000000000 : readValue(statID, 3);  
		stats[statID] += adj;
		if (stats[statID] < min) {
			stats[statID] = min;
		}
		if (stats[statID] > max) {
			stats[statID] = max;
		}
	}

	/**
	 * Each record starts with a 16-bit little-endian value, returned when field is 0 or less.
	 * Field k sits at byte k+1 of the record, so field 5 at byte 6 is the range count that
	 * loadTables uses.
	 */
	public static int readValue(int recordId, int field) {
		int value;
		int offset;
		int recordStart = offsets[recordId];
		if (field > 0) {
			offset = recordStart + field + 1;
			// fields 2 and 3 are signed, the others unsigned
			if (field == 2 || field == 3) {
				value = data[offset];
			} else {
				value = data[offset] & 255;
			}
		} else {
			value = (data[recordStart] & 255) | ((data[recordStart + 1] & 255) << 8);
		}
		return value;
	}

	/**
	 * Scans the 4-byte range entries after record 9's 7-byte header, whatever recordId is. Each
	 * entry holds a 16-bit id, then a signed inclusive min and max. The first matching id is
	 * returned, or -1 if none matches. For example, entry {0x2A,0x01,10,19} with value 15 returns
	 * 0x012A.
	 */
	private static int findRange(int recordId, int value) {
		int entryCount = readValue(9, 5);
		int entriesStart = offsets[9] + 7;
		int i = 0;
		while (i < entryCount) {
			int offset = entriesStart + (i << 2);
			byte min = data[offset + 2];
			byte max = data[offset + 3];
			int id = (data[offset] & 255) | ((data[offset + 1] & 255) << 8);
			if (value >= min && value <= max) {
				return id;
			}
			i++;
		}
		return -1;
	}

	/**
	 * Loads entry 0 of resource "/3" and indexes its records. Each record is 7 bytes plus 4 per
	 * range entry; a count of 3 gives 19 bytes. The count byte is signed, so at most 127 records.
	 */
	public static void loadTables() {
		int p = 0;
		GloftMMN2.openResource("/3");
		data = GloftMMN2.readPackEntry(p);
		recordCount = data[0];
		offsets = new int[recordCount];
		p = 1;
		int i = 0;
		while (i < recordCount) {
			offsets[i] = p;
			int recordSize = data[p + 6] << 2;
			recordSize += 7;
			p += recordSize;
			i++;
		}

	}

	/**
	 * Same as setMessage, but with the 0x100 bit cleared while the duration stays in the low byte.
	 */
	public static void showMessage(String text, int duration) {
		setMessage(text, duration);
		if (duration >= 0) {
			textFlags &= ~0x100;
		}
	}

	/**
	 * text must be non-empty, because charAt(0) throws otherwise. A leading '~' is dropped.
	 */
	public static void setMessage(String text, int duration) {
		currentText = text;
		if (currentText.charAt(0) == '~') {
			currentText = currentText.substring(1, currentText.length());
		}
		if (duration >= 0) {
			textFlags = 256 | (duration & 255);
		} else {
			textFlags = 0;
		}
		lastTick = GameView.gameTime;
		GameCanvas.textOffset = 0;
		GameCanvas.lineStarts = null;
		int length = currentText.length();
		int n = length/130+1;
		GameCanvas.lineCount = n;
		// The n+5 entries give room for breaks that fall earlier than every 130 characters.
		GameCanvas.lineStarts = new int[n+5];
		GameCanvas.lineStarts[0] = 0;
		int ptr = 0;
		// split into chunks of at most 130 characters, breaking at spaces
		while (GameCanvas.lineStarts[ptr] < length) {
			ptr++;
			n = 130;
			// Steps back from 130 until it reaches a space; the next chunk starts after the space,
			// so the space is dropped. For example, length 200 with a space at 120 gives starts 0,
			// 121 and 200, and lineCount 2.
			while (GameCanvas.lineStarts[ptr-1]+n < length && currentText.charAt(GameCanvas.lineStarts[ptr-1]+n) != 32) {
				n--;
			}
			if (GameCanvas.lineStarts[ptr-1]+n >= length) {
				GameCanvas.lineStarts[ptr] = length;
				continue;
			}
			GameCanvas.lineStarts[ptr] = GameCanvas.lineStarts[ptr-1]+n+1;
		}
		GameCanvas.lineCount = ptr;
	}

	/**
	 * Moves the actor of type slot to the centre of object spawnId of kind 39. Only when that
	 * changes its position does it update occupancy and the cached screen position, request a
	 * refresh and empty the draw queue.
	 */
	public static void updateSlot(int slot, int spawnId) {
		int actorID = GameView.findActorByType(slot);
		int objectIndex = GameView.findObjectIndex(39, spawnId);
		int[] center = new int[2];
		GameView.computeTileCenter(objectIndex, center);
		if (center[0] != GameCanvas.units[actorID].position[0] || center[1] != GameCanvas.units[actorID].position[1]) {
			GameCanvas.units[actorID].setPosition(center[0], center[1]);
			GameView.worldToScreen(GameCanvas.units[actorID].position[0], GameCanvas.units[actorID].position[1], GameCanvas.units[actorID].screenPos);
			GameCanvas.inputEnabled = true;
			GameView.collectPending = true;
			GameView.drawQueue.removeAllElements();
		}
	}

	/**
	 * Adds the speaker to the first free queue slot, and drops it when all 15 are taken. A
	 * negative actor adds only the text. The string is always appended to messages.
	 */
	public static void queueMessage(int id, int actor) {
		if (actor >= 0) {
			int index = 0;
			while (index < 15) {
				if (queue[index] == -1) {
					queue[index] = actor;
					break;
				}
				index++;
			}
		}
		dirtyQueue = true;
		messages.addElement(GloftMMN2.getString(id));
	}

	/**
	 * Called repeatedly; acts on GameCanvas.place and the step in scriptBytes[0]. Waiting
	 * steps hold an animation until messages is empty, then advance. Each updateSlot is paired
	 * with copyPlacement so that the actor and its object record agree on position.
	 */
	public static void runScript() {
		if (GameCanvas.place == 2) {
			if (!introDone) {
				updateSlot(slotE, 7); copyPlacement(slotE, 7);
				updateSlot(slotT, 8); copyPlacement(slotT, 8);
				GameCanvas.units[GameView.findActorByType(slotE)].setAnimation(25, 1, -1);
				GameCanvas.units[GameView.findActorByType(slotT)].setAnimation(25, 1, -1);
				introDone = true;
			}
			int step = GameView.scriptBytes[0];
			// In chapter 2, steps 5, 6, 30, 20 and 21 keep slotB at spawn 0, and steps 42, 45, 40
			// and 28 hold the group formation.
			if (step != 5 && step != 6 && step != 30 && step != 20 && step != 21) {
				if (step != 42 && step != 45 && step != 40 && step != 28) {
					if (step == 8) {
						updateSlot(slotF, 3); copyPlacement(slotF, 3);
					} else if (step == 9) {
						// Field 8 of the actor's object record is set before animation 52 starts,
						// with a different value at steps 9, 22, 36 and 48.
						GameView.objectData[GameCanvas.units[GameView.findActorByType(slotF)].state[14] & 0xff][8] = 2;
						GameCanvas.units[GameView.findActorByType(slotF)].setAnimation(52, 1, -1);
						if (messages.size() == 0) {
							GameView.scriptBytes[0] = 10;
							GameCanvas.inputEnabled = false;
						}
					} else if (step == 10) {
						// Waits for the animation to return to action 0 before queuing the dialog
						// and moving to step 15.
						if (GameCanvas.actors[GameView.findActorByType(slotF)].seqIndex == 0) {
							queueMessage(609, slotF);
							queueMessage(610, slotF);
							queueMessage(611, slotB);
							queueMessage(613, slotF);
							queueMessage(614, slotB);
							queueMessage(615, slotB);
							queueMessage(616, slotB);
							queueMessage(617, slotB);
							queueMessage(618, slotB);
							queueMessage(619, -1);
							setMessage(GloftMMN2.getString(619), -1);
							GameCanvas.inputEnabled = true;
							MenuRenderer.selectTarget(11, 0, 0, false);
							GameView.endingFlag = false;
							cooldowns[13] = 720;
							GameView.scriptBytes[0] = 15;
							GameCanvas.sideFlag = 2;
							phase = 0;
							questStates[0] = 1;
						}
					} else if (step == 22) {
						GameView.objectData[GameCanvas.units[GameView.findActorByType(slotF)].state[14] & 0xff][8] = 6;
						GameCanvas.units[GameView.findActorByType(slotF)].setAnimation(52, 1, -1);
						if (messages.size() == 0) {
							GameView.scriptBytes[0] = 24;
							GameCanvas.inputEnabled = false;
						}
					} else if (step == 24) {
						if (GameCanvas.actors[GameView.findActorByType(slotF)].seqIndex == 0) {
							queueMessage(610, slotF);
							GameView.scriptBytes[0] = 23;
						}
					} else if (step == 23) {
						queueMessage(611, slotE);
						queueMessage(612, slotC);
						queueMessage(613, slotB);
						GameView.scriptBytes[0] = 25;
					} else if (step == 25) {
						queueMessage(614, slotB);
						queueMessage(615, slotE);
						queueMessage(616, -1);
						setMessage(GloftMMN2.getString(616), -1);
						GameView.scriptBytes[0] = 28;
						MenuRenderer.selectTarget(5, 0, 0, false);
					} else if (step == 19) {
						updateSlot(slotB, 0); copyPlacement(slotB, 0);
						MenuRenderer.selectTarget(slotB, 0, 0, true);
						GameView.scriptBytes[0] = 20;
					}
				} else {
					updateSlot(slotC, 1); copyPlacement(slotC, 1);
					updateSlot(slotF, 5); copyPlacement(slotF, 5);
					GameCanvas.units[GameView.findActorByType(slotB)].setAnimation(18, 1, -1);
					updateSlot(slotB, 4); copyPlacement(slotB, 4);
					updateSlot(slotE, 7); copyPlacement(slotE, 7);
					// selectTarget runs only when the target or follow flag differ, so a camera
					// that is already following is not restarted on every call.
					if (step == 42 && (GameCanvas.targetId != slotB || !GameCanvas.targetIsUnit)) {
						MenuRenderer.selectTarget(slotB, 0, 0, true);
					}
				}
			} else {
				updateSlot(slotB, 0); copyPlacement(slotB, 0);
				if (step != 21 && (GameCanvas.targetId != slotB || !GameCanvas.targetIsUnit)) {
					MenuRenderer.selectTarget(slotB, 0, 0, true);
				}
			}
		}
		if (GameCanvas.place == 1) {
			if (GameView.scriptBytes[0] == 29 && (GameCanvas.targetId != slotA || !GameCanvas.targetIsUnit)) {
				MenuRenderer.selectTarget(slotA, 0, 0, true);
			}
			if (GameView.scriptBytes[0] == 41 && GameCanvas.targetId != 2) {
				MenuRenderer.selectTarget(2, 0, 0, false);
			}
		}
		// changed advances chapter 2 from step 6 to 8; showMessage receives slotB as its duration.
		if (GameCanvas.place == 2 && GameView.scriptBytes[0] == 6 && changed) {
			changed = false;
			GameView.scriptBytes[0] = 8;
			queueMessage(606, slotB);
			showMessage(GloftMMN2.getString(606), slotB);
			MenuRenderer.selectTarget(5, 0, 0, false);
		}
		if (GameCanvas.place == 0) {
			updateSlot(slotE, 0); copyPlacement(slotE, 0);
			updateSlot(slotT, 1); copyPlacement(slotT, 1);
			if (GameView.scriptBytes[0] == 15 || GameView.scriptBytes[0] == 16 || GameView.scriptBytes[0] == 17 || GameView.scriptBytes[0] == 18) {
				GameCanvas.units[GameView.findActorByType(slotC)].setAnimation(18, 0, -1);
				updateSlot(slotC, 5); copyPlacement(slotC, 5);
			}
			if (GameView.scriptBytes[0] == 31) {
				GameCanvas.units[GameView.findActorByType(slotG)].setAnimation(18, 1, -1);
				updateSlot(slotG, 3); copyPlacement(slotG, 3);
				if (GameCanvas.targetId != slotG || !GameCanvas.targetIsUnit) {
					MenuRenderer.selectTarget(slotG, 0, 0, true);
				}
			}
			if (GameView.scriptBytes[0] == 17 && changed) {
				changed = false;
				GameView.scriptBytes[0] = 18;
				queueMessage(604, slotC);
				MenuRenderer.selectTarget(slotC, 0, 0, true);
			}
			if (GameView.scriptBytes[0] == 15 && GameCanvas.targetId != 29) {
				MenuRenderer.selectTarget(29, 0, 0, false);
			}
			if (GameView.scriptBytes[0] == 32) {
				GameCanvas.subState = 8;
				GameCanvas.slideActive = true;
			}
		}
		if (GameCanvas.place == 3) {
			if ((GameView.scriptBytes[0] == 35 || GameView.scriptBytes[0] == 34) && (GameCanvas.targetId != slotC || !GameCanvas.targetIsUnit)) {
				MenuRenderer.selectTarget(slotC, 0, 0, true);
			}
			if (GameView.scriptBytes[0] == 46) {
				if (GameCanvas.targetId != slotA || !GameCanvas.targetIsUnit) {
					MenuRenderer.selectTarget(slotA, 0, 0, true);
				}
				GameCanvas.units[GameView.findActorByType(slotC)].setAnimation(18, 1, -1);
				GameCanvas.units[GameView.findActorByType(slotC)].setAnimation(18, 1, -1);
				updateSlot(slotB, 1); copyPlacement(slotB, 1);
				updateSlot(slotA, 4); copyPlacement(slotA, 4);
				GameCanvas.units[GameView.findActorByType(slotD)].setAnimation(18, 1, -1);
				updateSlot(slotD, 2); copyPlacement(slotD, 2);
			}
			if (GameView.scriptBytes[0] == 36) {
				updateSlot(slotF, 5); copyPlacement(slotF, 5);
				GameView.objectData[GameCanvas.units[GameView.findActorByType(slotF)].state[14] & 0xff][8] = 0;
				GameCanvas.units[GameView.findActorByType(slotF)].setAnimation(52, 1, -1);
				if (messages.size() == 0) {
					GameView.scriptBytes[0] = 37;
					GameCanvas.inputEnabled = false;
				}
			}
			if (GameView.scriptBytes[0] == 37 && GameCanvas.actors[GameView.findActorByType(slotF)].seqIndex == 0) {
				queueMessage(605, slotF);
				queueMessage(606, slotC);
				queueMessage(607, slotF);
				queueMessage(608, slotF);
				queueMessage(609, slotF);
				queueMessage(610, slotF);
				queueMessage(611, slotF);
				queueMessage(612, slotC);
				queueMessage(613, slotF);
				queueMessage(614, -1);
				queueMessage(615, -1);
				setMessage(GloftMMN2.getString(615), -1);
				MenuRenderer.selectTarget(11, 0, 0, false);
				GameView.scriptBytes[0] = 41;
				GameCanvas.sideFlag = 4;
				phase = 1;
				GameCanvas.inputEnabled = true;
			}
			if (GameView.scriptBytes[0] == 47) {
				GameCanvas.subState = 8;
				GameCanvas.slideActive = true;
			}
			if (GameView.scriptBytes[0] == 48) {
				GameView.objectData[GameCanvas.units[GameView.findActorByType(slotC)].state[14] & 0xff][8] = 3;
				GameCanvas.units[GameView.findActorByType(slotC)].setAnimation(52, 1, -1);
				if (messages.size() == 0) {
					GameView.scriptBytes[0] = 49;
					GameCanvas.inputEnabled = false;
				}
			}
			// Step 49 waits until both slotC's animation and animation slot 0 are back at action
			// 0.
			if (GameView.scriptBytes[0] == 49 && GameCanvas.actors[GameView.findActorByType(slotC)].seqIndex == 0 && GameCanvas.actors[0].seqIndex == 0) {
				// short pause before the closing message
				long start = System.currentTimeMillis();
				while (System.currentTimeMillis() - start < 1000L) {
				}
				queueMessage(611, -1);
				setMessage(GloftMMN2.getString(611), -1);
				GameView.scriptBytes[0] = 50;
				GameCanvas.inputEnabled = true;
			}
			if (GameView.scriptBytes[0] == 50 && messages.size() == 0) {
				GameView.scriptBytes[0] = 51;
				GameCanvas.pendingWarning = true;
			}
		}
		// The end steps 51 and 52 switch chapter 3 to screen 92, and the last block also clears
		// the camera target.
		if (GameCanvas.place == 3 && (GameView.scriptBytes[0] == 51 || GameView.scriptBytes[0] == 52)) {
			GameCanvas.stepCounter = -1;
			GameCanvas.subState = 92;
			GameCanvas.repaintPending = true;
		}
		// After a load, the camera is set once: to 11 when phase no longer matches the chapter,
		// otherwise back to the saved target.
		if (!cameraSynced && GameCanvas.targetId != -2) {
			if (GameCanvas.place != phase) {
				MenuRenderer.selectTarget(11, 0, 0, false);
			} else {
				MenuRenderer.selectTarget(GameCanvas.targetId, 0, 0, GameCanvas.targetIsUnit);
			}
			cameraSynced = true;
		}
		if (GameView.scriptBytes[0] == 51 || GameView.scriptBytes[0] == 52) {
			MenuRenderer.selectTarget(-1, 0, 0, false);
		}
	}

	/**
	 * Copies fields 1 and 2 of spawn object spawnId (kind 39) into the object record of the actor
	 * of type slot.
	 */
	public static void copyPlacement(int slot, int spawnId) {
		int objectIndex = GameView.findObjectIndex(39, spawnId);
		short placeX = GameView.objectData[objectIndex][1];
		short placeY = GameView.objectData[objectIndex][2];
		GameView.objectData[GameCanvas.units[GameView.findActorByType(slot)].state[14] & 0xff][1] = placeX;
		GameView.objectData[GameCanvas.units[GameView.findActorByType(slot)].state[14] & 0xff][2] = placeY;
	}

	/**
	 * Entry n is the 16-bit little-endian value at bytes 1+2n and 2+2n; for example, n=2 reads
	 * bytes 5 and 6.
	 */
	public static int readScriptOffset(int entry) {
		return (script[1+(entry<<1)] & 255) | ((script[1+(entry<<1)+1] & 255) << 8);
	}

	/**
	 * Starts one byte past the player's entry, then lets GameView.runScript skip amount commands
	 * in its non-executing mode. Each skip starts 10 bytes past the position the previous one
	 * returned, and the final position is returned.
	 */
	public static int skipEntries(int player, int amount) {
		int pos = readScriptOffset(player)+1;
		int j = 0;
		while (j < amount) {
			pos = GameView.runScript(null, script, pos+10, true, false);
			j++;
		}
		return pos;
	}

	public static boolean isInMenu() {
		// True for screens 0, 1, 2, 5, 6, 7, 11, 12 and 19.
		if (GameCanvas.subState == 0 || GameCanvas.subState == 1 || GameCanvas.subState == 2 || GameCanvas.subState == 5 || GameCanvas.subState == 19 || GameCanvas.subState == 6 || GameCanvas.subState == 7 || GameCanvas.subState == 11 || GameCanvas.subState == 12) {
			return true;
		}
		return false;
	}

	/**
	 * Fills a w by h box in colour fillColor with a 1-pixel border in borderColor. A shadow in
	 * shadowColor sits one pixel right and below, so the whole footprint is w+1 by h+1.
	 */
	public static void drawFrame(Graphics g, int x, int y, int w, int h, int fillColor, int borderColor, int shadowColor) {
		g.setColor(fillColor);
		g.fillRect(x, y, w, h);
		g.setColor(borderColor);
		g.fillRect(x, y, w, 1);
		g.fillRect(x, y+h-1, w, 1);
		g.fillRect(x, y, 1, h);
		g.fillRect(x+w-1, y, 1, h);
		g.setColor(shadowColor);
		g.fillRect(x+1, y+h, w, 1);
		g.fillRect(x+w, y+1, 1, h);
	}

	/**
	 * With dialog false, draws the selected actor's portrait, name and mood stars. Otherwise
	 * it draws the dialog box for pendingText, but only when text is pending.
	 */
	public static void drawHud(Graphics g, boolean dialog) {
		g.setClip(0, 10, 128, 115);
		if (!dialog) {
			drawFrame(g, 1, 11, 20, 20, 6073081, 0, 0);
			drawFrame(g, 20, 18, 107, 13, 3699934, 0, 0);
			Player player = GameCanvas.units[GameView.selectedActor];
			int animID = player.state[5];
			GameCanvas.actors[animID].model.currentPalette = player.state[15];
			g.setClip(2, 12, 18, 18);
			GameCanvas.actors[animID].model.drawComposite(	g,
															27, 
															0, 
															10, 
															49, 
															0, 
															0, 
															0);
			g.setClip(0, 10, 128, 115);
			String text;
			if (GameView.selectedActor == 0) {
				text = GameCanvas.promptText;
			} else {
				text = GloftMMN2.getString(player.stats[1]);
			}	
			
			GameCanvas.textRenderer.drawText(g,
									text,
									23,
									20,
									20,
									0);
			g.setClip(0, 10, 128, 115);
			int starFrame = 36;
			// A negative mood switches to the other star frame pair, 32 and 33, instead of 36 and
			// 37.
			if (player.stats[9] < 0) {
				starFrame = 32;
			}
			int mood = player.stats[9];
			int firstRange = findRange(9, 0);
			int tenRange = findRange(9, 10);
			int currentRange = findRange(9, mood);
			for (int i = 0; i < 5; i++) {
				GameCanvas.uiSheets[1].drawComposite(g, starFrame, 0, 86 + (i << 3), 21, 0, 0, 0);
			}
			if (mood < 0) {
				// Negative mood fills the stars from the left, 8 pixels plus 31 per 100 points;
				// for example, -50 gives 23 pixels.
				int width = 31 * Math.abs(mood) / 100;
				width += 8;
				g.setClip(86, 10, width, 115);
				for (int i = 0; i < 5; i++) {
					GameCanvas.uiSheets[1].drawComposite(g, starFrame + 1, 0, 86 + (i << 3), 21, 0, 0, 0);
				}
			} else if (mood >= 5) {
				int stars;
				if ((stars = currentRange - tenRange) > 5) {
					stars = 5;
				}
				starCount = stars;
				int starX = 0;
				// Each 20 points of mood is one full star, and the following star is clipped to
				// show progress within the current range.
				int fullStars = mood / 20;
				for (int i = 0; i < fullStars; i++) {
					starX = 86 + (i << 3);
					GameCanvas.uiSheets[1].drawComposite(g, starFrame + 1, 0, starX, 21, 0, 0, 0);
				}
				if (stars < 5) {
					// partially filled star for the current range
					int entry = offsets[9] + 7 + (currentRange - firstRange + 1 << 2);
					byte min = data[entry + 2];
					byte max = data[entry + 3];
					if (fullStars == 0) {
						starX = 86;
					} else {
						starX += 8;
					}
					int partial;
					// Partial width is 28*(mood-min)/(3*(max-min)), which needs max above min. For
					// example, min 20, max 39 and mood 30 give 280/57 = 4 pixels.
					if ((partial = 28 * (mood - min) / (3 * (max - min))) < 0) {
						partial = 0;
					}
					g.setClip(starX, 10, partial, 115);
					GameCanvas.uiSheets[1].drawComposite(g, starFrame + 1, 0, starX, 21, 0, 0, 0);
				}
			}
			scrollTick += GameCanvas.deltaTime;
		} else if (pendingText != null) {
			// Box height is 10 pixels per 20 characters plus 30, capped at 87; for example, 45
			// characters give 50.
			int h = (3 + pendingText.length() / 20) * 10;
			if (h > 87) {
				h = 87;
			}
			drawFrame(g, 1, 30, 126, h, 4231117, 0, 0);
			int textY = 25;
			int wrappedHeight = textHeight;
			textY += wrappedHeight < h-3 ? (h-wrappedHeight>>1)-1 : 0;
			GameCanvas.textRenderer.drawText(g, pendingText, 64, textY + 4, 17, 0);
			// The more-marker shows while further messages wait.
			if (messages.size() > 1) {
				GameCanvas.widgets[7].model.drawComposite(g, 18, 0, 121, 29+h-3, 0, 0, 0);
			}
		}
		drawn = true;
	}
	
	/**
	 * Returns the first index after j at which the measured substring reaches max_width, or the
	 * end of the text.
	 */
	private static int wrapWord(String text, int j, int max_width) {
		int i = j+1;
		SpriteSheet font = GameCanvas.textRenderer;
		font.measureText(text.substring(j, i));
		while (SpriteSheet.measuredWidth < max_width && i < text.length()) {
			font.measureText(text.substring(j, i));
			i++;
		}
		return i;
	}
	
	/**
	 * Grows the span [i, j) until it reaches max_width, then walks back to the previous space,
	 * newline or '|' and replaces that character with a newline. enter_used starts from
	 * measureText's result and flips for every '^' passed. When it is set, the newline is written
	 * as "^\n^", so each line gets a balanced pair of '^' markers.
	 */
	public static String wrapText(String toWrap, int max_width) {
		int i = 0;
		int j = 1;
		while (j < toWrap.length()) {
			String substr = toWrap.substring(i, j);
			boolean enter_used = GameCanvas.textRenderer.measureText(substr);
			if (SpriteSheet.measuredWidth < max_width) {
				j++; 
				continue;
			}
			char c;
			boolean needs_enter = (c = toWrap.charAt(j)) != ' ' && c != '\n';
			// walk back to the previous break position, tracking '^' toggles on the way
			while (true) {
				if (needs_enter) {
					if (j >= 0 && (c = toWrap.charAt(j)) != ' ' && c != '\n' && c != '|') {
						enter_used = enter_used ^ (c == '^');
						needs_enter = false;
						continue;
					}
					break;
				}
				j--;
				needs_enter = true;
			}
			if (j+1 < toWrap.length() && j >= 0) {
				toWrap = toWrap.substring(0, j) + (enter_used ? "^\n^" : "\n") + toWrap.substring(j+1, toWrap.length());
			}
			// No break was found in the line, so the word is cut at the width limit; the character
			// at the cut is overwritten by the newline.
			if (j <= i) {
				int cut = wrapWord(toWrap, i, max_width);
				if (cut+1 < toWrap.length() && cut >= 0) {
					toWrap = toWrap.substring(0, cut) + "\n" + toWrap.substring(cut+1, toWrap.length());
				}
				j = cut;
			}
			i = j + 1;
			// Skips the extra '^' inserted with the newline.
			if (enter_used) {
				i++;
			}
			j = i + 1;
		}
		GameCanvas.textRenderer.measureText(toWrap);
		textHeight = SpriteSheet.measuredHeight;
		return toWrap;
	}

	/**
	 * Raises selectedIndex to at least 50; releasing resets it to -1 only if it is exactly 50. For
	 * example, 30 becomes 50, and 70 stays 70.
	 */
	public static void setPriority(boolean raise) {
		if (raise) {
			if (50 > selectedIndex) {
				selectedIndex = 50;
			}
		} else if (selectedIndex == 50) {
			selectedIndex = -1;
		}
	}


	/**
	 * Reapplies the stored facing override and restarts the current animation with its facing
	 * unchanged.
	 */
	public final void refresh() {
		byte[] states = state;
		SpriteNode anims = GameCanvas.actors[states[5] & 255];
		if (states[7] != -1) {
			anims.transform = states[7];
		}
		setAnimation(states[2], -1, -1);
		
	}

	/**
	 * Starts animation newAnim (negative means 0) from the first byte of its spriteData record,
	 * and zeroes the per-animation counters in state. state[10] gets the action's duration. facing
	 * 0 or 1 sets the direction; any other value keeps it.
	 */
	public final void setAnimation(int newAnim, int facing, int speed) {
		SpriteNode anims = GameCanvas.actors[state[5] & 255];
		anims.seqIndex = -1;
		int animIndex = newAnim < 0 ? 0 : newAnim;
		state[2] = (byte) animIndex;
		stats[11] = animIndex;
		int frameID = GameView.spriteData[1 + (animIndex * 5)] & 255;
		state[11] = (byte) frameID;
		anims.setSeq(frameID);
		state[8] = 0;
		state[9] = 0;
		state[10] = (byte) anims.totalDuration(frameID);
		state[12] = 0;
		if (facing == 0) {
			anims.transform = 0;
		} else if (facing == 1) {
			anims.transform = 1;
		}
	}

	/**
	 * Each block is 2 skipped bytes, a length byte and then that many bytes; readPos ends just
	 * past the block, so successive calls read successive blocks. For example, readPos 10 reads
	 * the length at 12 and the data from 13.
	 */
	private static byte[] readBytes() {
		readPos += 2;
		int length;
		byte[] list = new byte[length = GameView.stageData[readPos++] & 255];
		int pos = 0;
		while (pos < length) {
			list[pos] = GameView.stageData[readPos++];
			pos++;
		}
		return list;
	}

	/**
	 * xSpeed and ySpeed are speeds per second, scaled by the frame time in milliseconds and
	 * capped at 150 so a stalled frame cannot jump far. For example, 512 over 40 ms moves 20
	 * units. Only the actor that owns actors[0] probes a point 7 pixels ahead on screen, and it
	 * stays put when findActorAt reports -1 there.
	 */
	public final void moveBy(int xSpeed, int ySpeed, int animID, int facing) {
		SpriteNode anim = GameCanvas.actors[state[5] & 255];
		boolean ownsFirstSlot = anim == GameCanvas.actors[0];
		if (animID != -1) {
			anim.setSeq(animID);
		}
		if (facing != -1) {
			anim.transform = facing;
		}
		int frameTime = (int)GameCanvas.deltaTime;
		if (frameTime > 150) {
			frameTime = 150;
		}
		int newX = position[0]+xSpeed*frameTime/1000;
		int newY = position[1]+ySpeed*frameTime/1000;
		boolean blocked = false;
		if (ownsFirstSlot) {
			int[] probe = {0,0};
			GameView.worldToScreen(newX, newY, probe);
			if (ySpeed < 0 || xSpeed > 0) {
				probe[0] += 7;
			}
			if (ySpeed > 0 || xSpeed < 0) {
				probe[0] -= 7;
			}
			if (GameView.findActorAt(probe) == -1) {
				blocked = true;
			}
		}
		if (!blocked) {
			// moved is set even when every attempt below fails, so draw recomputes the screen
			// position.
			moved = true;
			// try the full move, then each axis on its own
			if (!GameView.isWalkableNear(newX, newY, 127)) {
				position[0] = newX;
				position[1] = newY;
			} else if (!GameView.isWalkableNear(newX, position[1], 127)) {
				position[0] = newX;
			} else if (!GameView.isWalkableNear(position[0], newY, 127)) {
				position[1] = newY;
			}
		}
		// The direction is stored even when the move is blocked.
		delta[0] = xSpeed;
		delta[1] = ySpeed;
		GameView.normalizeVec(delta);
		isoDirection[0] = (xSpeed*GameView.isoScaleX[0]+ySpeed*GameView.isoScaleY[0])>>8;
		isoDirection[1] = (xSpeed*GameView.isoScaleX[1]+ySpeed*GameView.isoScaleY[1])>>8;
		GameView.normalizeVec(isoDirection);
		if (ownsFirstSlot) {
			elapsed = 0;
		}
	}

	/**
	 * Does nothing when timersFinal is true, off screen 0, or while nextState is pending. Expired
	 * timers among the first five are cleared; timer 1 also starts the chapter 1 intro once,
	 * guarded by scriptBytes[1].
	 */
	public static void checkTimers(boolean timersFinal) {
		long gtime = GameView.gameTime;
		if (!timersFinal) {
			if (GameCanvas.subState != 0 || GameCanvas.nextState != -1) {
				return;
			}
			int i = 0;
			while (i < 5) {
				long t;
				if ((t = timers[i]) > 0 && gtime >= t) {
					switch (i) {
						case 1: {
							if (GameCanvas.place == 1 && GameView.scriptBytes[1] == 0) {
								GameView.scriptBytes[1] = 1;
								MenuRenderer.selectTarget(slotA, 0, 0, true);
								queueMessage(600, slotA);
								queueMessage(601, -1);
								setMessage(GloftMMN2.getString(601), -1);
							}
						}
						// Case 1 falls through, so its timer is cleared as well.
						default: {
							timers[i] = 0;
						}
					}
				}
				i++;
			}
		}
	}


	public static void resetState() {
		int i = 0;
		while (i < 4) {
			questStates[i] = 0;
			i++;
		}
		questStates[1] = 1;
		// The deadline is taken from the clock before the next line sets it to 540000.
		timers[1] = GameView.gameTime+333;
		GameView.gameTime = 540000;
		GameView.tickScale = 100;
		GameView.lastMinute = -1;
		if (GameView.savedStats != null) {
			int j = 0;
			while (j < GameView.savedStats.length) {
				GameView.savedStats[j] = 0;
				j++;
			}
		}
	}
	

	/**
	 * Each stat whose shared cooldown reads exactly 0 fires and is rearmed. Stat 23 drops by 1
	 * every 240. Stats 18, 20 and 21 rise by 4, 2 and 3 every 30 unless the hero's animation is
	 * one that pauses them. Stat 17 re-evaluates target every tick.
	 */
	public final void checkEvents() {
		int typeId = 0;
		while (typeId < recordCount) {
			if (cooldowns[typeId] == 0) {
				switch (typeId) {
					case 23: {
						adjustStat(23, -1);
						cooldowns[typeId] = 240;
						break;
					}
					case 18: {
						if (GameCanvas.actors[0].seqIndex != 23) {
							adjustStat(18, 4);
						}
						cooldowns[typeId] = 30;
						break;
					}
					case 20: {
						if (GameCanvas.actors[0].seqIndex != 25) {
							adjustStat(20, 2);
						}
						cooldowns[typeId] = 30;
						break;
					}
					case 21: {
						if (GameCanvas.actors[0].seqIndex != 22 && GameCanvas.actors[0].seqIndex != 5) {
							adjustStat(21, 3);
						}
						cooldowns[typeId] = 30; break;
					}
					case 17: {
						urgentNeed = -1;
						// Priority order is stat 21, then 20, then 18; the first above 90 sets
						// target and the icon action.
						if (GameCanvas.units[0].stats[21] > 90) {
							urgentNeed = 0;
							GameCanvas.widgets[11].setSeq(66);
						} else if (GameCanvas.units[0].stats[20] > 90) {
							urgentNeed = 1;
							GameCanvas.widgets[11].setSeq(65);
						} else if (GameCanvas.units[0].stats[18] > 90) {
							urgentNeed = 2;
							GameCanvas.widgets[11].setSeq(29);
						}
						drawn = false;
						cooldowns[typeId] = 1;
					}
				}
				
			}
			typeId++;
		}
	}

	/**
	 * If an action is running, its option slot records the current time. Scene 26 then moves to
	 * chapter 2 stage 8 and clears cameraSynced so runScript sets the camera again; any other
	 * scene just sets nextState to 0.
	 */
	public static void finishAction() {
		int optionSlot;
		if (GameView.actionIndex != -1) {
			optionSlot = GameView.getVariantByte(GameView.actionIndex, 5);
			optionSlot = GameView.findDefField(optionSlot, -1);
			GameView.itemValues[optionSlot] = GameView.gameTime;
		}
		GameCanvas.actors[0].setSeq(0);
		GameView.actionIndex = -1;
		GameView.popMessage();
		if (GameCanvas.selectedItemType == 26) {
			GameCanvas.selectedTab = 2;
			GameCanvas.place = 2;
			GameCanvas.screenState = 8;
			GameCanvas.subState = 20;
			GameCanvas.transitionType = 1;
			MenuRenderer.persistGameState(true, false, false);
			GameCanvas.needRedraw = true;
			GameCanvas.pendingAction = 0;
			cameraSynced = false;
		} else {
			GameCanvas.nextState = 0;
		}
	}

}
