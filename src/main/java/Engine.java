/*
 * Holds the loaded scene and draws it, and runs the world-side game logic over that scene.
 * runStage loads a level one step per call. It unpacks the tile layers and the scene entries,
 * restores saved actors, and builds per-cell flags and the tile and sprite images. renderScene
 * keeps a wrapping 176x180 back buffer for the ground, object and still-sprite layers, and
 * repaints only newly exposed strips when the camera moves a little. It then copies the buffer to
 * the screen and draws actors and animated sprites on top. Cells carry blocking bits, a slot index
 * into slotOwners and an owning actor index, and movement, hover and drawing all read them. The
 * rest drives dialogue trees, hover picking, timed actions, NPC waypoint walking and the animated
 * stat-change panel. World positions are 8.8 fixed-point tile coordinates (256 units per tile).
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Engine
{
	static int sceneIndex;
	
	/**
	 * Index 0 holds the ground-tile sheet and index 1 the object-tile sheet (loaded in steps 16
	 * and 18). Index 3 + kind holds the sheet for each scene entry kind below 30 (step 10).
	 * clearSceneData drops index 3 upward but keeps the objects at 0 and 1, nulling only their
	 * images.
	 */
	static SpriteSheet[] spriteSheets;
	/**
	 * Parallel to entries: sprites[k] belongs to entries[k]. It stays null for kinds 30 and above
	 * and for entries whose field 5 is -127, so every reader skips those two cases before touching
	 * it.
	 */
	static Sprite[] sprites;
	
	static boolean isReady = false;
	
	/**
	 * Scene records read in step 8, one short array each. Fields read here: [0] kind, [1],[2]
	 * screen position, [3] animation, [4] palette or link value, [5],[6] tile position, [7] action
	 * variant, [8] flip or next-waypoint value, [9] a -1/-2 marker set in step 12.
	 */
	static short[][] entries;
	static short entryCount;
	/**
	 * Target for the tile and sprite drawing in renderLayer. renderScene points it at backBuffer,
	 * and layer 3 switches it to the screen Graphics just before drawing the hero.
	 */
	private static Graphics graphics;
	
	/**
	 * Read as three bytes per tile code and 90 bytes per variant, starting at tileOffset. The
	 * first 45 bytes describe ground codes 1..15 (icon, frame, flip/block byte) and the next 45
	 * describe object codes (icon, frame, height byte).
	 */
	static byte[] tileData;
	
	/**
	 * Three bytes per level index, taken in step 7 as ground layer index, object layer index and
	 * tile variant.
	 */
	static byte[] indexTable;
	
	/**
	 * Unpacked layers. Each holds width and height in bytes 0 and 1, followed by one tile code
	 * (0..15) per cell in row-major order.
	 */
	static byte[][] layerData;
	
	/**
	 * One short per map cell. The low two bits mean 1 = blocked and 2 = covered by a slot; 3
	 * appears only while step 12 runs. Bits 2..8 hold the slot index, and bits 9..13 (mask 0x3E00)
	 * hold the index of the actor standing on the cell.
	 */
	static short[] cellFlags;
	/**
	 * 512 bytes give 128 slots of four entry indices each, with -1 marking a free place. The
	 * seven-bit slot field in cellFlags (0x1FC >> 2) can address exactly these 128 slots.
	 */
	private static byte[] slotOwners;
	
	/**
	 * Wrapping back buffer: world pixel (cameraX, cameraY) sits at buffer position (cameraX mod
	 * width, cameraY mod height). renderScene therefore redraws only the strips that scrolled into
	 * view.
	 */
	static Image frameImage;
	
	static int canvasWidth, canvasHeight;
	
	static byte[] currentLayer = null;
	static byte[] nextLayer = null;
	
	/**
	 * Width and height bytes of the ground layer. The render loops use them as the tile grid
	 * bounds, and isoProject/screenToIso use tileHeight to centre the diamond horizontally.
	 */
	private static byte tileWidth  = -1;
	private static byte tileHeight = -1;
	
	/**
	 * Copied with & 255 from the ground layer header and used for cellFlags indexing (x + y *
	 * mapWidth).
	 */
	static int mapWidth;
	private static int mapHeight;
	
	/**
	 * Fixed-point (8.8) basis that turns world x/y into diamond screen axes. Tracing isoProject
	 * with x = 256 (one tile) and y = 0 gives (256*128)>>8 = 128, then *28 >> 8 = 14 px right and
	 * 7 px down.
	 */
	static int[] isoXVector =
	{
		(1 << 7),
		(1 << 7)
	};
	static int[] isoYVector =
	{
		-(1 << 7),
		(1 << 7)
	};
	
	private static int groundLayerIndex, objectLayerIndex;
	private static int variant;
	private static int tileOffset;
	
	static int cameraX, cameraY;
	/**
	 * Starting far from any real camera position makes the first renderScene see a large delta and
	 * repaint the whole buffer.
	 */
	static int lastCameraX = -10000;
	static int lastCameraY = -10000;
	
	/**
	 * Filled by loadOffsetTables: kindRecords is the raw per-kind record block, and
	 * offsetTable[kind] is where each kind's record starts.
	 */
	private static byte[] kindRecords = null;
	private static short[] offsetTable = null;
	/**
	 * Text id per entry kind, shown by updateHover; a value of -1 displays "UNKNOWN !".
	 */
	private static byte[] nameIndex = null;
	
	/**
	 * Set from the argument of load step 2. spawnActors compares it with saveInfo[0] to find
	 * actors saved for this scene.
	 */
	static byte selectedSlot;
	
	private static int[] cornerA = new int[] {0, 0};
	private static int[] cornerB = new int[] {0, 0};
	private static int[] cornerC = new int[] {0, 0};
	private static int[] cornerD = new int[] {0, 0};
	/**
	 * Per tile row of the visible diamond, the left and right tile-x bounds in 8.8. Only 32 rows
	 * fit, so one renderLayer call must span at most 32 tile rows.
	 */
	private static int[] scanLeft = new int[1 << 5];
	private static int[] scanRight = new int[1 << 5];
	
	private static int clipX, clipY, clipW, clipH;
	
	/**
	 * Entry indices of on-screen single-frame sprites, rebuilt whenever the camera moves. Bytes
	 * are read back with & 255, so indices up to 255 survive.
	 */
	private static byte[] visibleIndices = new byte[64];
	private static int visibleCount;
	private static byte[] groundIcons;
	private static byte[] groundFrames;
	private static byte[] objectIcons;
	private static byte[] objectFrames;
	private static byte[] objectOffsetY;
	private static byte[] groundFlip;
	/**
	 * Per entry, the field-1 and field-2 values from readRecordValue for its animation. These are
	 * the footprint sizes used for cell coverage and for the in-front test.
	 */
	private static byte[] spriteSpanA;
	private static byte[] spriteSpanB;
	/**
	 * Per entry, sprite bounds in scene pixels (getBounds shifted down by 8), computed once in
	 * step 25 with the sprite at its entry position.
	 */
	private static int[][] spriteBounds;
	
	/**
	 * While true, load step 9 copies the hero, clock, flags and saved actors out of Game.saveData,
	 * and the progress bar counts steps out of 35 instead of 26.
	 */
	static boolean restoreRequested;
	private static int pendingLevel = -1;
	
	static Graphics backBuffer;
	
	/**
	 * Actor index (1 and up) with a non-null bubble nearest to the hero, recomputed by
	 * updateActors; -1 when none.
	 */
	static byte nearestIndex;
	
	private static int entryTotal;
	
	/**
	 * Filled by loadActionTables. entryOffsets[k] is where record k starts in entryData, and
	 * entryTimers holds one saved timestamp per record.
	 */
	static byte[] entryData = null;
	static int[] entryOffsets = null;
	static long[] entryTimers = null;
	
	static boolean npcAnimDone;
	static boolean heroAnimDone;
	
	/**
	 * Action table of recordCount rows, 11 bytes each. Columns read here: 0 chapter (255 = any), 1
	 * entry kind, 5 action kind, 6 hero animation, 8 repeat count and follow bit, 9 variant, 10
	 * overlay animation (255 = none).
	 */
	private static int recordCount;
	private static byte[] recordData;
	
	static int activeSpriteIndex;
	static int hoverActorIndex;
	
	private static int hoverTime;
	
	/**
	 * Row of the running action, or -1; renderScene shows the overlay only when it is above 0 and
	 * column 10 is set.
	 */
	static byte lastActionIndex = -1;
	static byte actionRepeats;
	
	private static int moveDistance;
	private static int moveTime;
	
	static long animEndTime;
	
	static byte moveStep;
	
	static boolean isFollowing;
	
	static int actionCount;
	static Sprite activeSprite;
	
	static byte actionVariant;
	
	static int activeDir;
	
	/**
	 * Scratch target for the teleport spot in moveHeroAlongPath, copied straight into the hero
	 * position.
	 */
	static int[] pathBuffer = new int[] {0, 0};
	
	/**
	 * Dialogue tree walked by findTalkNode. Groups have a 3-byte header (byte 0 label, byte 2
	 * option count). Options have 6 bytes (byte 2 hero animation, 3 default result, 4 branch
	 * count, 5 condition count) followed by 4-byte conditions and branches.
	 */
	static byte[] pathData;
	static byte[] unitData;
	
	static byte[] unitTable;
	static int talkTopic;
	static int talkStage;
	static int waitTicks;
	static int replyAnim;
	
	private static int replyOpinion;
	
	static int hoveredRecord;
	
	/**
	 * Queue of status-line texts; only element 0 is drawn, and updateHover and checkSignAt replace
	 * it.
	 */
	private static Vector messages = new Vector();
	
	/**
	 * Game clock in milliseconds. The clock display treats each of its seconds as one game minute.
	 */
	static long gameClockMs;
	static long turnTimer;
	static int lastMinute;
	
	static String[] menuLabels;
	static int[] actionIndices;
	
	private static int actionMatches;
	private static boolean interactionLatched;
	
	static byte[] stateFlags;
	static int stateStep;
	
	private static byte[] selectedTiles;
	
	private static byte lastLocation = -1;
	
	/**
	 * needsRedraw is cleared at the start of renderScene and set when the camera moves. fullRedraw
	 * tells renderLayer to recompute its scan spans, and it drops back to false only after a frame
	 * without movement.
	 */
	static boolean needsRedraw = true;
	private static boolean fullRedraw = true;
	
	/**
	 * Actors drawn by layer 3 are collected once while canInteract is true and then replayed with
	 * drawCount fixed until canInteract is set again. Load step 1 sets it, and so does
	 * updateActors when a walking actor enters the view.
	 */
	static Vector drawQueue = new Vector();
	static boolean canInteract = true;
	private static int drawCount = 0;
	/**
	 * The four option numbers drawn for the first dialogue group; kept between calls and reused to
	 * fill menuItems.
	 */
	static int[] shuffleOrder = new int[4];
	static boolean helperShown = false;
	/**
	 * Pairs per stat: index 2k holds the value before applyStatChanges and index 2k+1 the value
	 * after, which drawStatChanges animates between.
	 */
	static int[] statSnapshot;
	static boolean itemsDirty = false;
	/**
	 * Builds the font from entry 0 of pack "/1". The pack can be closed before buildImages because
	 * readEntry has already returned the bytes. charMap maps 'A'..'Z' to glyphs 3..28 and '0'..'9'
	 * to 29..38 (e.g. 'A' = 65 gives 3 and '0' = 48 gives 29). The symbols table continues from
	 * glyph 39, and the single assignments after the loops replace any earlier mapping for the
	 * same code.
	 */
	static void initFontTable()
	{
		GloftMMN2.openPack("/1");
		Game.font = new SpriteSheet();
		Game.font.load(GloftMMN2.readEntry(0), 0, 2, false);
		byte[] symbols = new byte[]
		{
			46, 44, 33, -95, 63, -65, 39, 34, 58, 59, 36, -64, -63, -62, -60, -61, -56, -55,
			-54, -53, -52, -51, -50, -49, -46, -45, -44, -42, -43, -39, -38, -37, -36,
			-57, 64, 40, 41, 45, 43, 47, 94, 40, 41, 37, 62, 93
		};
		GloftMMN2.closePack();
		Game.font.buildImages(1, 0, -1, -1, 0, 1);
		Game.font.buildImages(0, 0, -1, -1, 1, 1);
		Game.font.releaseData();
		Game.font.charMap = new byte[256];
		for(int ch = 'A'; ch <= 'Z'; ch++)
		{
			Game.font.charMap[ch] = (byte)(ch - 65 + 3);
		}
		for(int ch = '0'; ch <= '9'; ch++)
		{
			Game.font.charMap[ch] = (byte)(ch - 48 + 26 + 3);
		}
		// Symbol k gets glyph 39 + k; & 255 turns the negative bytes into char codes 128..255.
		for(int k = 0; k < symbols.length; k++)
		{
			Game.font.charMap[symbols[k] & 255] = (byte)(39 + k);
		}
		Game.font.charMap[169] = 79;
		// glyphPairs is read as pairs, and only the second value of each pair is used, placed at
		// char code 230 + k.
		for(int k = 0; k < Charset.glyphPairs.length / 2; k++)
		{
			Game.font.charMap[230 + k] = (byte)Charset.glyphPairs[(k << 1) + 1];
		}
		Game.font.charMap[221] = 108;
		Game.font.charMap[209] = 1;
		Game.font.charMap[64] = 69;
		Game.font.charMap[218] = 70;
		Game.font.charMap[199] = 86;
		Game.font.charMap[220] = 72;
		Game.font.finishFont();
	}
	/**
	 * Reads the palettes of an already loaded sheet from entry 1 of the currently open pack. The
	 * format is a colour-count byte, one skipped byte, then colorCount little-endian 16-bit RGB555
	 * colours per palette. A read exception ends the loop, leaving later palettes unassigned and
	 * the current one partly zero.
	 */
	private static void readPalettes(int index, SpriteSheet sheet)
	{
		try
		{
			GloftMMN2.seekEntry(1);
			int colorCount = GloftMMN2.readByte();
			GloftMMN2.readByte();
			int paletteCount = sheet.paletteCount;
			for(int r = 0; r < paletteCount; r++)
			{
				sheet.palettes[r] = new int[colorCount];
				for(int c = 0; c < colorCount; c++)
				{
					sheet.palettes[r][c] = rgb555ToArgb(GloftMMN2.readByte()|(GloftMMN2.readByte() << 8));
				}
			}
		}
		catch(Exception e)
		{
		}
	}
	/**
	 * Drops per-scene data between loads. Game.mapDirty is set so updateHover recomputes hover
	 * targets against the next scene.
	 */
	static void clearSceneData()
	{
		cellFlags = null;
		slotOwners = null;
		if(sprites != null)
		{
			for(int k = 0; k < sprites.length; k++)
			{
				sprites[k] = null;
			}
		}
		sprites = null;
		if(spriteSheets != null)
		{
			for(int k = 3; k < spriteSheets.length; k++)
			{
				spriteSheets[k] = null;
			}
			if(spriteSheets[0] != null)
			{
				spriteSheets[0].images = null;
			}
			if(spriteSheets[1] != null)
			{
				spriteSheets[1].images = null;
			}
		}
		groundIcons = null;
		groundFrames = null;
		objectIcons = null;
		objectFrames = null;
		objectOffsetY = null;
		groundFlip = null;
		spriteSpanA = null;
		spriteSpanB = null;
		spriteBounds = null;
		activeSprite = null;
		entries = null;
		cellFlags = null;
		slotOwners = null;
		currentLayer = null;
		nextLayer = null;
		Game.mapDirty = true;
		Actor.score = 0;
	}
	/**
	 * Incremental loader: each call runs the case for stateStep, draws the progress bar, and
	 * increments stateStep. The caller repeats until it returns true, which only step 25 does,
	 * without incrementing. Steps with no case (0, 20, 22 to 24) only advance. arg means something
	 * different per step: save slot (2), level index (7), entry pack index (8), walk-rule key
	 * (12). Later steps need the earlier ones: step 12 uses the layers from 7, entries from 8 and
	 * sheets from 10.
	 */
	static boolean runStage(Graphics g, int arg)
	{
		Actor leadUnit = Game.actors[0];
		switch(stateStep)
		{
			case 1:
				canInteract = true;
				drawQueue.removeAllElements();
				GloftMMN2.stopSound();
				Game.resetHud();
				Actor.eventQueue.removeAllElements();
				Actor.clearEvents();
				Actor.eventPending = false;
				Game.popupVisible = false;
				Game.overlayVisible = false;
				sceneIndex = -1;
				g.setColor(0);
				// Clears the whole 176x206 screen to black before loading begins.
				g.fillRect(0, 0, 176, 206);
				break;
			case 2:
				selectedSlot = (byte)arg;
				break;
			case 3:
				pendingLevel = -1;
				if(Game.loadMode != 0)
				{
					Actor.resetAll();
					Actor.restore(true);
				}
				menuLabels = new String[4];
				break;
			case 4:
				releaseActorImages();
				break;
			case 5:
				clearSceneData();
				currentLayer = null;
				nextLayer = null;
				layerData = null;
				break;
			case 6:
				for(int k = 0; k < 5; k++)
				{
				}
				break;
			case 7:
			{
				canvasWidth = 176;
				canvasHeight = 180;
				// The back buffer is the viewport size, 176x180, which is the screen minus the
				// 10-pixel top bar and the bottom HUD strip.
				backBuffer = (frameImage = Image.createImage(canvasWidth, canvasHeight)).getGraphics();
				turnTimer = 100L;
				// indexTable holds three bytes per level, so level 2 reads bytes 6, 7 and 8.
				int base = 3 * arg;
				groundLayerIndex = indexTable[base];
				objectLayerIndex = indexTable[base + 1];
				variant = indexTable[base + 2];
				GloftMMN2.openPack("/7");
				GloftMMN2.seekEntry(2);
				int layerCount = GloftMMN2.readByte();
				layerData = new byte[layerCount][];
				// Layers are stored back to back, so each one before objectLayerIndex must be read
				// or skipped to reach the next. Layers other than the two chosen ones stay null in
				// layerData.
				for(int li = 0; li <= objectLayerIndex; li++)
				{
					int w = GloftMMN2.readByte();
					int h = GloftMMN2.readByte();
					// Two 4-bit codes per byte: a 20x16 layer has 160 packed bytes unpacked into a
					// 322-byte array (2 header bytes plus 320 codes).
					int packed = w * h >> 1;
					if(li != groundLayerIndex && li != objectLayerIndex)
					{
						GloftMMN2.skipBytes(packed);
					}
					else
					{
						int pos = 0;
						layerData[li] = new byte[w * h + 2];
						layerData[li][pos++] = (byte)w;
						layerData[li][pos++] = (byte)h;
						// each packed byte holds two 4-bit tile codes
						for(int n = 0; n < packed; n++)
						{
							int packedByte = GloftMMN2.readByte();
							layerData[li][pos++] = (byte)((packedByte >> 4) & 15);
							layerData[li][pos++] = (byte)(packedByte & 15);
						}
					}
				}
				GloftMMN2.closePack();
				currentLayer = layerData[groundLayerIndex];
				nextLayer = layerData[objectLayerIndex];
				tileWidth = currentLayer[0];
				tileHeight = currentLayer[1];
				// Each variant takes 90 bytes of tileData (15 ground plus 15 object codes, 3 bytes
				// each).
				tileOffset = variant * 90;
				int cols = layerData[groundLayerIndex][0] & 255;
				int rows = layerData[groundLayerIndex][1] & 255;
				mapWidth  = cols;
				mapHeight = rows;
				break;
			}
			case 8:
			{
				GloftMMN2.openPack("/12");
				GloftMMN2.seekEntry(arg);
				// At most 140 records fit; each starts with a count byte (0 ends the list)
				// followed by that many little-endian 16-bit values.
				entries = new short[140][];
				entryCount = 0;
				int len;
				while((len = GloftMMN2.readByte()) != 0)
				{
					entries[entryCount] = new short[len];
					for(int k = 0; k < len; k++)
					{
						entries[entryCount][k] = (short)(GloftMMN2.readByte()|(GloftMMN2.readByte() << 8));
					}
					entryCount++;
				}
				GloftMMN2.closePack();
				Object unusedObj = null;
				int found;
				// The hero is placed at the first kind-32 entry. If a kind-35 entry has field 4
				// equal to lastLocation, the hero moves there instead; lastLocation is the
				// location stored at the end of the previous load.
				if((found = findRecordIndex(32, -1)) >= 0)
				{
					entryToWorld(found, Game.actors[0].position);
				}
				if(lastLocation >= 0)
				{
					for(int k = 0; k < entryCount; k++)
					{
						if(entries[k][0] == 35 && entries[k][4] == lastLocation)
						{
							entryToWorld(k, Game.actors[0].position);
							break;
						}
					}
				}
				break;
			}
			case 9:
			{
				if(restoreRequested)
				{
					// Save layout used from here: stats from byte 2, position at 27 and 31, stat
					// 24 at 35, clock at 40, flags at 48 and 50, unlocks at 58, timestamps at 62,
					// inventory at 238, entry timers at 278, relations at 815, name bytes at 987
					// and 1520, actor records at 1530.
					System.arraycopy(Game.saveData, 48, stateFlags, 0, 2);
					for(int k = 0; k < Actor.statCount; k++)
					{
						// For k between 2 and 7 the test picks k = 3, 5 and 7, which are read as
						// unsigned bytes; every other stat keeps the signed byte value.
						if(k >= 2 && k <= 7 && (k - 2) % 2 == 1)
						{
							leadUnit.stats[k] = Game.saveData[2 + k] & 255;
						}
						else
						{
							leadUnit.stats[k] = Game.saveData[2 + k];
						}
					}
					Game.actorSprites[0].sheet = Game.actorSheets[leadUnit.stats[0]];
					leadUnit.position[0] = Game.readInt(Game.saveData, 27);
					leadUnit.position[1] = Game.readInt(Game.saveData, 31);
					leadUnit.stats[24] = Game.readInt(Game.saveData, 35);
					gameClockMs = Game.readLong(Game.saveData, 40);
					System.arraycopy(Game.saveData, 50, Actor.questFlags, 0, Actor.questFlags.length);
					for(int k = 0; k < Actor.unlocked.length; k++)
					{
						Actor.unlocked[k] = (Game.saveData[58 + k] == 1);
					}
					for(int k = 0; k < 16; k++)
					{
						Actor.timestamps[k] = Game.readLong(Game.saveData, 62 + (k << 3));
					}
					System.arraycopy(Game.saveData, 238, leadUnit.inventory, 0, leadUnit.inventory.length);
					for(int k = 0; k < entryTimers.length; k++)
					{
						entryTimers[k] = Game.readLong(Game.saveData, 278 + (k << 3));
					}
					for(int k = 0; k < 168; k++)
					{
						Actor.relations[k] = Game.saveData[815 + k] & 255;
					}
					Actor.progressFlags = Game.readInt(Game.saveData, 983);
					Actor.customName = "";
					// Custom name bytes run until a zero byte or 200 characters; each byte becomes
					// one char with & 255.
					for(int k = 0; k < 200 && Game.saveData[987 + k] != 0; k++)
					{
						Actor.customName = Actor.customName + String.valueOf((char)(Game.saveData[987 + k] & 255));
					}
					int nameLen;
					// The save name runs until a -127 byte or 10 bytes, whichever comes first.
					for(nameLen = 0; nameLen < 10 && Game.saveData[1520 + nameLen] != -127; nameLen++)
					{
					}
					Game.saveName = new String(Game.saveData, 1520, nameLen);
					for(int k = 1; k < Game.actors.length; k++)
					{
						Game.actors[k] = null;
					}
					for(int k = 1; k < Game.actorSprites.length; k++)
					{
						Game.actorSprites[k] = null;
					}
					// Sixteen saved actor records of 49 bytes: byte 0 actor slot (0 = empty), then
					// 24 stats, 21 state bytes and 3 saveInfo bytes.
					for(int k = 0; k < 16; k++)
					{
						int rec = 1530 + k * 49;
						byte slot;
						if((slot = Game.saveData[rec]) > 0)
						{
							Game.actors[slot] = null;
							Game.actors[slot] = new Actor(-1, -1, -1, true, true);
							Actor slotUnit = Game.actors[slot];
							for(int j = 0; j < 24; j++)
							{
								slotUnit.stats[j] = Game.saveData[rec + 1 + j];
							}
							slotUnit.stats[1] += 145;
							System.arraycopy(Game.saveData, rec + 25, slotUnit.state, 0, 21);
							// state[18] = -1 makes updateActors restart the waypoint route from
							// the spawn entry the first time it moves this actor.
							slotUnit.state[18] = -1;
							slotUnit.state[3] = 0;
							slotUnit.saveInfo = new byte[3];
							System.arraycopy(Game.saveData, rec + 46, slotUnit.saveInfo, 0, 3);
							// The actor takes the first free sprite slot, recorded in state[5].
							for(int j = 0; j < Game.actorSprites.length; j++)
							{
								if(Game.actorSprites[j] == null)
								{
									int unusedSlot = 0;
									int sheetIndex;
									sheetIndex = slotUnit.stats[0];
									slotUnit.state[5] = (byte)j;
									Game.actorSprites[j] = new Sprite(Game.actorSheets[sheetIndex], 0, 0, null);
									if(j == 0)
									{
										Game.overlaySprites[0] = new Sprite(Game.actorSheets[sheetIndex], 0, 0, null);
									}
									break;
								}
							}
						}
					}
				}
				int tileCode;
				if((tileCode = currentLayer[3] & 15) > 0)
				{
					if((tileData[tileOffset + (tileCode - 1) * 3 + 2] & 255) != 0)
					{
					}
				}
				break;
			}
			case 10:
			{
				sprites = new Sprite[entryCount];
				// present[kind] marks which of the 30 sprite kinds this scene uses, so only those
				// sheets are loaded below.
				byte[] present = new byte[30];
				for(int k = 0; k < entryCount; k++)
				{
					short kind;
					if((kind = entries[k][0]) < 30)
					{
						present[kind] = 1;
					}
				}
				int perPack = -1;
				for(int pack = 0; pack < 4; pack++)
				{
					if(pack == 0)
					{
						GloftMMN2.openPack("/13");
					}
					else if(pack == 1)
					{
						GloftMMN2.openPack("/14");
					}
					else if(pack == 2)
					{
						GloftMMN2.openPack("/15");
					}
					else
					{
						GloftMMN2.openPack("/16");
					}
					// The first pack's entry count is taken as the per-pack stride. With 8 entries
					// in "/13", entry 2 of "/15" is kind 2 + 2*8 = 18.
					if(pack == 0)
					{
						perPack = GloftMMN2.entryCount;
					}
					for(int k = 0; k < GloftMMN2.entryCount; k++)
					{
						int kind;
						if((kind = k + (pack * perPack)) < 30 && present[kind] == 1)
						{
							Game.loadSheet(k, spriteSheets, 3 + kind, false, false, -1, false);
							SpriteSheet sheet = spriteSheets[3 + kind];
							for(int palette = 0; palette < sheet.palettes.length; palette++)
							{
								if(sheet.palettes[palette] != null)
								{
									// Colour 0 of every palette becomes ARGB 0, fully transparent.
									sheet.palettes[palette][0] = 0;
								}
							}
						}
					}
					GloftMMN2.closePack();
				}
				break;
			}
			case 11:
			{
				for(int k = 0; k < entryCount; k++)
				{
					short kind;
					int isMarker = (kind = entries[k][0]) >= 30 ? 1 : 0;
					if(isMarker != 0)
					{
						continue;
					}
					if(entries[k][5] == -127)
					{
						continue;
					}
					short x0 = entries[k][1];
					short y0 = entries[k][2];
					SpriteSheet sheet = spriteSheets[3 + kind];
					sprites[k] = new Sprite(sheet, (int)x0, (int)y0, null);
					Sprite sp = sprites[k];
					short animIn = entries[k][3];
					short paletteIn = entries[k][4];
					entries[k][3] = animIn;
					sp.setAnimation((int)animIn);
					if(entries[k][8] == 1)
					{
						sp.flip = 1;
					}
					int frameTotal = (int)sp.sheet.frameCounts[sp.animation] & 255;
					sp.frameTime = 0;
					// Starting frames differ with x (e.g. x0 = 23 with 4 frames starts at frame
					// 3), so neighbouring copies are not in step.
					sp.frame = x0 % frameTotal;
					int palette = paletteIn;
					// A negative field 4 means random facing: palette 0 is used and a random
					// animation index is chosen and written back into field 3.
					if(paletteIn < 0)
					{
						palette = 0;
						entries[k][4] = 0;
						int animCount = sp.sheet.frameCounts.length;
						int randomAnim = Math.abs(GloftMMN2.random.nextInt()) % animCount;
						entries[k][3] = (short)randomAnim;
						sp.setAnimation(randomAnim);
					}
					else
					{
						entries[k][4] = (short)palette;
					}
					// Flip flag 2 asks buildImages for mirrored frames and 1 for normal ones;
					// images are built only if that palette or mirror variant is still missing.
					int flag = entries[k][8] == 1 ? 2 : 1;
					if(sheet.images == null || sheet.images[palette] == null || (sheet.builtFlips & flag) == 0)
					{
						sheet.buildImages(palette, 0, -1, -1, palette, flag);
					}
				}
				// Raw pixel data of the scene sheets is released here, so no new images can be
				// built for them after this step.
				for(int k = 3; k < spriteSheets.length; k++)
				{
					if(spriteSheets[k] != null)
					{
						spriteSheets[k].releaseData();
					}
				}
				break;
			}
			case 12:
			{
				byte[] mapRows = layerData[groundLayerIndex];
				cellFlags = new short[mapWidth * mapHeight];
				slotOwners = new byte[512];
				for(int r = 0; r < mapHeight; r++)
				{
					for(int c = 0; c < mapWidth; c++)
					{
						int cellFlag = 0;
						int tileCode = mapRows[2 + c + (r * mapWidth)] & 15;
						byte ruleHit = 0;
						int ri;
						// The loop stops only on a rule with key arg, matching tile code (stored
						// as code - 1) and value 1, so ri < length means such a rule matched.
						// Cells without one are blocked when the code is 0 or the ground code's
						// third tileData byte is non-zero.
						for(ri = 0; ri < Game.walkRules.length / 3 && (Game.walkRules[ri * 3] != arg || Game.walkRules[ri * 3 + 1] + 1 != tileCode
						        || (ruleHit = Game.walkRules[ri * 3 + 2]) != 1); ri++)
						{
						}
						if(ri != Game.walkRules.length / 3)
						{
							if(ruleHit == 1)
							{
								cellFlag = 3;
							}
						}
						else if(tileCode == 0 || (tileData[tileOffset + (tileCode - 1) * 3 + 2] & 255) != 0)
						{
							cellFlag = 1;
						}
						cellFlags[c + (r * mapWidth)] = (short)cellFlag;
					}
				}
				// slotCounter hands out a new slot for every covered cell that has no slot yet,
				// including cells that end up not marked. Each slot uses four bytes of slotOwners.
				int slotCounter = 0;
				for(int k = 0; k < slotOwners.length; k++)
				{
					slotOwners[k] = -1;
				}
				for(int k = 0; k < entryCount; k++)
				{
					short kind;
					int isMarker = (kind = entries[k][0]) >= 30 ? 1 : 0;
					int spanX = -1;
					int spanY = -1;
					if(isMarker == 0)
					{
						short anim = entries[k][3];
						spanX = readRecordValue(kind, 1, anim);
						spanY = readRecordValue(kind, 2, anim);
					}
					// Footprints wider than 4, and every kind 30 and above, cover a single cell.
					if(spanX > 4 || isMarker != 0)
					{
						spanX = spanY = 1;
					}
					int swap = isMarker == 0 && entries[k][8] == 1 ? 1 : 0;
					int[] pos = new int[]
					{
						0,
						0
					};
					short px, py;
					if(isMarker != 0)
					{
						px = py = -1;
					}
					else
					{
						px = entries[k][5];
						py = entries[k][6];
					}
					// Given tile positions are stored back swapped and shifted by one ([5] becomes
					// old [6] + 1 and [6] becomes old [5] + 1), with marker -1. Otherwise the
					// position comes from the screen coordinates via screenToIso, with marker -2.
					if(isMarker == 0 && px != -1 && py != -1)
					{
						pos[0] = entries[k][6] + 1;
						pos[1] = entries[k][5] + 1;
						if(isMarker == 0)
						{
							entries[k][9] = -1;
						}
					}
					else
					{
						if(isMarker == 0)
						{
							entries[k][9] = -2;
						}
						// Screen offsets pick the reference point before converting: +14/-7 for
						// kinds 30 and above, and -7 or +7 along x for flipped or normal sprites.
						int sx = entries[k][1];
						int sy = entries[k][2];
						if(isMarker != 0)
						{
							sx += 14;
							sy -= 7;
						}
						else if(swap != 0)
						{
							sx -= 7;
						}
						else
						{
							sx += 7;
						}
						screenToIso(sx, sy, pos);
						pos[0] >>= 8;
						pos[1] >>= 8;
					}
					// A -127 in field 5 (no object) stays.
					if(isMarker == 0 && px != -127)
					{
						entries[k][5] = (short)pos[0];
						entries[k][6] = (short)pos[1];
					}
					if(pos[0] < 0)
					{
						pos[0] = 0;
					}
					if(pos[1] < 0)
					{
						pos[1] = 0;
					}
					// A flipped entry swaps its spans and moves its origin so it covers the
					// mirrored area. A 3x1 entry at (10,10) covers (10,10), (10,9), (10,8)
					// normally, and (8,10), (9,10), (10,10) when flipped.
					if(swap != 0)
					{
						int tmp = spanX;
						spanX = spanY;
						spanY = tmp;
						pos[0] -= spanY - 1;
						pos[1] += spanX - 1;
					}
					for(int dy = 0; dy < spanY; dy++)
					{
						for(int dx = 0; dx < spanX; dx++)
						{
							int cx = pos[0] + dy;
							int cy = pos[1] - dx;
							if(cx >= 0 && cx < mapWidth && cy >= 0 && cy < mapHeight)
							{
								int unusedA = 0;
								int unusedB = 0;
								short cell;
								int slotIdx;
								if(((cell = cellFlags[cx + (cy * mapWidth)]) & 3) == 2)
								{
									slotIdx = (cell & 0x1FC) >> 2;
									for(int q = 0; q < 4; q++)
									{
									}
								}
								else
								{
									slotIdx = slotCounter++;
								}
								// each slot keeps up to four owning entries
								for(int q = 0; q < 4; q++)
								{
									if(slotOwners[(slotIdx << 2) + q] == -1)
									{
										slotOwners[(slotIdx << 2) + q] = (byte)k;
										break;
									}
								}
								short cur;
								// Blocked cells (1) and cells equal to 16384 or -32768 keep their
								// value; every other covered cell, including rule cells (3),
								// becomes slot type 2.
								if((cur = cellFlags[cx + (cy * mapWidth)]) != 1 && cur != 16384 && cur != -32768)
								{
									cellFlags[cx + (cy * mapWidth)] = (short)(2 | (slotIdx << 2));
								}
							}
						}
					}
				}
				// Rule cells that no entry covered turn into ordinary blocked cells, so a matching
				// rule leaves a cell walkable only where an entry sits on it.
				for(int k = 0; k < cellFlags.length; k++)
				{
					if(cellFlags[k] == 3)
					{
						cellFlags[k] = 1;
					}
				}
				break;
			}
			case 13:
				Actor.refreshAll(false);
				if(restoreRequested || Game.loadMode == 2)
				{
					Actor.refreshAll(true);
					Actor.refreshAll(false);
				}
				break;
			case 14:
				Actor.skinFlags[0] = 0;
				Actor.skinFlags[1] = 0;
				// Actor sheets are numbered 7 + 2 * stats[0], the same formula spawnActors uses
				// for other actors.
				Game.actors[0].loadSprite(7 + (Game.actors[0].stats[0] << 1), 0, true);
				Actor.skinFlags[Game.actors[0].stats[0]] = 1;
				break;
			case 15:
			{
				spawnActors();
				int allFree = 1;
				if(Game.saveData != null)
				{
					// If any saved relation byte (offset 2346 + actor kind) is non-zero, the saved
					// values are copied into stats[9] of the actors with those kinds. If all are
					// zero and the location is 1, the friend actor starts at 100.
					for(int k = 1; k < Game.actors.length; k++)
					{
						if(Game.saveData[2346 + k] != 0)
						{
							allFree = 0;
						}
					}
					for(int k = 1; k < 16; k++)
					{
						int slot;
						if(allFree == 0 && (slot = findActorSlot(k)) >= 0)
						{
							Game.actors[slot].stats[9] = Game.saveData[2346 + k];
						}
					}
					// Each saved flag is OR-ed with the current value, so a flag already set in
					// memory stays set after a restore.
					if(Game.saveData[2366] == 1 || Actor.hintShown)
					{
						Actor.hintShown = true;
					}
					else
					{
						Actor.hintShown = false;
					}
					if(Game.saveData[2367] == 1 || Actor.introShown)
					{
						Actor.introShown = true;
					}
					else
					{
						Actor.introShown = false;
					}
					if(Game.saveData[2368] != 0)
					{
						Game.savedSetting = Game.saveData[2368];
					}
					if(Game.saveData[2369] == 1 || Game.vibrationOn)
					{
						Game.vibrationOn = true;
					}
					else
					{
						Game.vibrationOn = false;
					}
					Actor.tutorialActive = false;
					if(Game.saveData[2370] == 1 || itemsDirty)
					{
						itemsDirty = true;
					}
					else
					{
						itemsDirty = false;
					}
					Actor.dayCount = Game.saveData[2371] & 255;
					if(allFree != 0 && Game.location == 1)
					{
						Game.actors[findActorSlot(Actor.friendId)].stats[9] = 100;
					}
				}
				break;
			}
			case 16:
			{
				GloftMMN2.openPack("/10");
				Game.loadSheet(0, spriteSheets, 0, false, false, 256, false);
				readPalettes(1, spriteSheets[0]);
				GloftMMN2.closePack();
				selectedTiles = new byte[16];
				// Marks which ground codes occur so step 17 builds only those tile images; code c
				// is stored at index c - 1.
				int cells = tileWidth * tileHeight;
				for(int k = 0; k < cells; k++)
				{
					int tile;
					if((tile = currentLayer[2 + k] & 15) > 0)
					{
						tile--;
						selectedTiles[tile] = 1;
					}
				}
				break;
			}
			case 17:
				for(int k = 0; k < 15; k++)
				{
					if(selectedTiles[k] != 0)
					{
						// The first two bytes of the code's tileData triple select the frame and
						// image; a 255 frame means 0 and a 255 image means no image is built.
						int frame = tileData[tileOffset + k * 3 + 1] & 255;
						int icon = tileData[tileOffset + k * 3] & 255;
						if(frame == 255)
						{
							frame = 0;
						}
						if(icon != 255)
						{
							spriteSheets[0].buildImages(frame, icon, icon, -1, frame, 1);
						}
					}
				}
				selectedTiles = null;
				spriteSheets[0].releaseData();
				spriteSheets[0].trim();
				break;
			case 18:
			{
				GloftMMN2.openPack("/11");
				Game.loadSheet(0, spriteSheets, 1, false, false, 64, false);
				readPalettes(1, spriteSheets[1]);
				GloftMMN2.closePack();
				selectedTiles = new byte[16];
				int cells = tileWidth * tileHeight;
				for(int k = 0; k < cells; k++)
				{
					int tile;
					if((tile = nextLayer[2 + k] & 15) > 0)
					{
						tile--;
						selectedTiles[tile] = 1;
					}
				}
				break;
			}
			case 19:
				for(int k = 0; k < 15; k++)
				{
					if(selectedTiles[k] != 0)
					{
						// Same as step 17 but for object codes, whose triples start 45 bytes into
						// the variant block.
						int frame = tileData[tileOffset + 45 + (k * 3) + 1] & 255;
						int icon = tileData[tileOffset + 45 + (k * 3)]     & 255;
						if(frame == 255)
						{
							frame = 0;
						}
						if(icon != 255)
						{
							spriteSheets[1].buildImages(frame, icon, icon, -1, frame, 1);
						}
					}
				}
				spriteSheets[1].releaseData();
				spriteSheets[1].trim();
				break;
			case 21:
				GloftMMN2.loadPack("/2", 1 + Game.chapter);
				break;
			case 25:
				SpriteSheet.decodeBuffer = null;
				SpriteSheet.pixelBuffer = null;
				groundIcons = new byte[15];
				groundFrames = new byte[15];
				objectIcons = new byte[15];
				objectFrames = new byte[15];
				objectOffsetY = new byte[15];
				groundFlip = new byte[15];
				for(int k = 0; k < 15; k++)
				{
					groundIcons[k] = tileData[tileOffset + (k * 3)];
					groundFrames[k] = tileData[tileOffset + (k * 3) + 1];
					objectIcons[k] = tileData[tileOffset + 45 + (k * 3)];
					objectFrames[k] = tileData[tileOffset + 45 + (k * 3) + 1];
					// Object height offset is 75% of the third byte, so a byte of 40 raises the
					// tile by 30 pixels.
					objectOffsetY[k] = (byte)(tileData[tileOffset + 45 + (k * 3) + 2] * 75 / 100);
					groundFlip[k] = tileData[tileOffset + (k * 3) + 2];
				}
				spriteSpanA = new byte[entryCount];
				spriteSpanB = new byte[entryCount];
				spriteBounds = new int[entryCount][];
				for(int k = 0; k < entryCount; k++)
				{
					short[] ent = entries[k];
					Sprite sp = sprites[k];
					if(ent[0] >= 30 || ent[5] == -127)
					{
						continue;
					}
					// Footprint sizes depend on the entry's animation, because readRecordValue is
					// indexed by field 3.
					spriteSpanA[k] = (byte)readRecordValue(ent[0], 1, ent[3]);
					spriteSpanB[k] = (byte)readRecordValue(ent[0], 2, ent[3]);
					sp.x = ent[1] << 8;
					sp.y = ent[2] << 8;
					sp.setAnimation((int)ent[3]);
					int[] bounds = sp.getBounds();
					spriteBounds[k] = new int[4];
					spriteBounds[k][0] = bounds[0] >> 8;
					spriteBounds[k][1] = bounds[1] >> 8;
					spriteBounds[k][2] = bounds[2] >> 8;
					spriteBounds[k][3] = bounds[3] >> 8;
				}
				hoveredRecord = -1;
				activeSpriteIndex = -1;
				isReady = true;
				hoverActorIndex = -1;
				activeSpriteIndex = -1;
				lastLocation = (byte)Game.location;
				// The camera is parked off-map and Game.state moves to 19, handing control to code
				// outside this class.
				cameraX = -1000;
				cameraY = -1000;
				Game.state = 19;
				Game.subState = -1;
				Game.cursorIndex = -1;
				Game.menuScroll = 0;
				Game.animTick = 0;
				Game.refresh(0);
				if(pendingLevel >= 0)
				{
					Actor.queueMessage(pendingLevel, -1);
					pendingLevel = -1;
				}
				// loadMode 2 starts action 0 on entry 0 immediately in fast mode.
				if(Game.loadMode == 2)
				{
					Game.fastMode = true;
					Game.state = 2;
					activeSpriteIndex = 0;
					Game.activity = 0;
					startAction(0);
				}
				if(!restoreRequested)
				{
					// Only on a fresh start: with a zero low byte in progressFlags, bit 8 is
					// cleared as well.
					if((Actor.progressFlags & 255) == 0)
					{
						Actor.progressFlags &= ~(0x100);
					}
				}
				restoreRequested = false;
				Game.loadMode = 0;
				GloftMMN2.closePack();
				Actor.loading = false;
				return true;
			default:
				break;
		}
		if(stateStep > 0)
		{
			// Restoring counts the step as stateStep + 10 of 35, a normal load as stateStep + 1 of
			// 26. Step 12 of a normal load shows 13/26, which is 54% after the +4.
			if(restoreRequested)
			{
				drawProgress(g, stateStep + 1 + 9, 35);
			}
			else
			{
				drawProgress(g, stateStep + 1, 26);
			}
		}
		stateStep++;
		return false;
	}
	/**
	 * Draws the loading text, a percentage, and a 2-pixel bar at y 186. The percentage gets +4 and
	 * is capped at 100, so 25/26 already shows 100%, while the bar width stays 176 * done / total.
	 */
	static void drawProgress(Graphics g, int done, int total)
	{
		Game.refresh(0);
		Game.font.drawText(g, GloftMMN2.getText(175), 88, 98, 17, 0);
		g.setColor(16711680);
		int percent;
		if((percent = (100 * done / total + 4)) > 100)
		{
			percent = 100;
		}
		Game.font.drawText(g, "" + percent + "%", 88, 108, 17, 0);
		g.fillRect(0, 186, 176 * done / total, 2);
	}
	/**
	 * Converts 16-bit RGB555 to ARGB. Bit 15 gives alpha 255 or 0, and each 5-bit channel scales
	 * by 255/31. For example, 0xFC00 gives 0xFFFF0000, and 0x7FFF gives white with alpha 0.
	 */
	static int rgb555ToArgb(int c)
	{
		return ((((c >> 15) & 1) * 255) << 24)|(((((c >> 10) & 31) * 255) / 31) << 16)|(((((c >> 5) & 31) * 255) / 31) << 8)|((((c) & 31) * 255) / 31);
	}
	/**
	 * Returns the first entry of the given kind, also requiring field 3 to equal variantKey unless
	 * that is -1; returns -1 when none matches.
	 */
	static int findRecordIndex(int kind, int variantKey)
	{
		for(int k = 0; k < entryCount; k++)
		{
			if(entries[k][0] == kind)
			{
				if(variantKey == -1)
				{
					return k;
				}
				if(entries[k][3] == variantKey)
				{
					return k;
				}
			}
		}
		return -1;
	}
	/**
	 * Converts an entry's screen position (with the same +14/-7 offset step 12 uses) to world 8.8
	 * coordinates, then snaps to the tile and adds 127 to land on the tile centre.
	 */
	static void entryToWorld(int index, int[] out)
	{
		screenToIso(entries[index][1] + 14, entries[index][2] - 7, out);
		out[0] &= ~((1 << 8) - 1);
		out[1] &= ~((1 << 8) - 1);
		out[0] += 127;
		out[1] += 127;
	}
	/**
	 * World 8.8 to viewport pixels: isoProject gives scene pixels, then the camera offset is
	 * removed.
	 */
	static void worldToView(int x, int y, int[] out)
	{
		isoProject(x, y, out);
		out[0] -= cameraX;
		out[1] -= cameraY;
	}
	static void isoProject(int x, int y, int[] out)
	{
		// Scene pixel x grows by 14 per tile step in x and shrinks by 14 per step in y, while
		// pixel y grows by 7 for either. half centres column 0 and 35 drops the map down; world
		// (0,0) maps to (half, 35).
		int half = tileHeight * 28 / 2;
		int px = (((((x * isoXVector[0] + y * isoYVector[0]) >> 8)) * 28));
		int py = (((((x * isoXVector[1] + y * isoYVector[1]) >> 8)) * 14));
		int sx = px >> 8;
		int sy = py >> 8;
		sy += 35;
		out[0] = sx + half;
		out[1] = sy;
	}
	/**
	 * Inverse of isoProject with results in 8.8; 8960 is the 35-pixel offset shifted by 8. Screen
	 * (half + 14, 42) gives ((14<<8)/28 + (7<<8)/14, (7<<8)/14 - (14<<8)/28) = (256, 0), one tile
	 * along x.
	 */
	private static void screenToIso(int sx, int sy, int[] out)
	{
		int half = (tileHeight * 28 / 2) << 8;
		int px = sx << 8;
		int py = sy << 8;
		out[0] = ((px - half) / 28) + ((py - 8960) / 14);
		out[1] = ((py - 8960) / 14) - ((px - half) / 28);
	}
	static boolean isBlocked(int x, int y, int radius)
	{
		// Samples four points 63 units (about a quarter tile) around the position; any blocked or
		// occupied sample blocks the spot.
		int b1 = tileFlagsAt(x - 63, y - 63);
		int b2 = tileFlagsAt(x + 63, y - 63);
		int b3 = tileFlagsAt(x + 63, y + 63);
		int b4 = tileFlagsAt(x - 63, y + 63);
		if(b1 == 1 || isOccupied(b1, x, y, 0, true) || b2 == 1 || isOccupied(b2, x, y, 0, true) || b3 == 1 || isOccupied(b3, x, y, 0, true) || b4 == 1 || isOccupied(b4, x, y, 0, true))
		{
			return true;
		}
		return false;
	}
	static int tileFlagsAt(int x, int y)
	{
		// Off-map positions read as 1, so the map edge behaves like a wall.
		if(x >= 0 && x < (mapWidth << 8) && y >= 0 && y < (mapHeight << 8))
		{
			return cellFlags[(x >> 8) + ((y >> 8) * mapWidth)];
		}
		return 1;
	}
	/**
	 * Returns true when the cell is taken. It is taken by another actor, or by a
	 * sprite entry whose field-1 size is below 5. self is the caller's own actor index, which
	 * never blocks itself. With checkActors false any other owner blocks, and otherwise only an
	 * owner within 128 units (half a tile) of the point does. A cell owner farther away falls
	 * through to the slot check.
	 */
	static boolean isOccupied(int flags, int x, int y, int self, boolean checkActors)
	{
		if((flags & 0x3E00) != 0)
		{
			if(x == -1 || y == -1)
			{
				return true;
			}
			int owner = (flags & 0x3E00) >> 9;
			if(self != owner)
			{
				if(!checkActors)
				{
					return true;
				}
				Actor ownerUnit = Game.actors[owner];
				int dx = ownerUnit.position[0] - x;
				int dy = ownerUnit.position[1] - y;
				if(GloftMMN2.isqrt((long)(dx * dx + dy * dy)) <= (1 << 7))
				{
					return true;
				}
			}
		}
		if((flags & 3) == 2)
		{
			int slot = (flags & 0x1FC) >> 2;
			for(int k = 0; k < 4; k++)
			{
				byte rec;
				if((rec = slotOwners[(slot << 2) + k]) != -1)
				{
					int recIdx = rec & 255;
					if(entries[recIdx][0] < 30 && readRecordValue(entries[recIdx][0], 1, entries[recIdx][3]) < 5)
					{
						return true;
					}
				}
			}
		}
		return false;
	}
	private static void drawImageClipped(Graphics g, Image img, int x, int y)
	{
		// Images completely outside the current clip rectangle are not drawn at all.
		if(rectsOverlap(x, y, x + img.getWidth(), y + img.getHeight(), clipX, clipY, clipX + clipW, clipY + clipH))
		{
			g.drawImage(img, x, y, 20);
		}
	}
	/**
	 * The test is asymmetric: a's right edge may equal b's left edge and still count, but a's left
	 * edge must be below b's right edge. Rectangles (0..10) and (10..20) overlap on x, while
	 * (10..20) and (0..10) do not.
	 */
	static boolean rectsOverlap(int ax0, int ay0, int ax1, int ay1, int bx0, int by0, int bx1, int by1)
	{
		if(ax0 < bx1 && ax1 >= bx0 && ay0 < by1 && ay1 >= by0)
		{
			return true;
		}
		return false;
	}
	/**
	 * Kind 0 is always slot 0. Otherwise the scan stops at the first null actor, so actors after a
	 * gap are not found, and the last match before it wins.
	 */
	static int findActorSlot(int kind)
	{
		int found = -1;
		if(kind == 0)
		{
			return 0;
		}
		for(int k = 0; k <= Game.actors.length - 1 && Game.actors[k] != null; k++)
		{
			if(Game.actors[k].state[13] == kind)
			{
				found = k;
			}
		}
		return found;
	}
	/**
	 * Draws one rectangle of a layer. Layer 0 is ground and layer 1 object tiles, drawn through
	 * the module graphics into the back buffer. Layer 2 is single-frame scene sprites, and layer 3
	 * is actors and animated sprites drawn to g. worldX/worldY is the scene-pixel corner and x0/y0
	 * where it lands in the target.
	 */
	private static void renderLayer(Graphics g, int layer, int worldX, int worldY, int width, int height, int x0, int y0)
	{
		graphics.getClipWidth();
		graphics.getClipHeight();
		graphics.setClip(x0, y0, width, height);
		clipX = x0;
		clipY = y0;
		clipW = width;
		clipH = height;
		// Tile images reach above their base point, so for tile layers the area is enlarged by 28
		// x 56 pixels to include tiles whose base lies below or right of it.
		if(layer < 3)
		{
			height += 56;
			width += 28;
		}
		else if(layer == 3)
		{
			height += 14;
		}
		int w = width;
		int h = height;
		if(w < 28)
		{
			w = 28;
		}
		if(h < 14)
		{
			h = 14;
		}
		if(layer == 0)
		{
			graphics.setColor(-13487533);
			graphics.fillRect(x0, y0, width, height);
		}
		int rows;
		if(fullRedraw)
		{
			// map the four view corners to tile space and build per-row tile spans
			screenToIso(worldX, worldY, cornerA);
			screenToIso(worldX + w, worldY, cornerB);
			screenToIso(worldX + w, worldY + h, cornerC);
			screenToIso(worldX, worldY + h, cornerD);
			cornerA[0] = cornerA[0] >> 8;
			cornerA[1] = cornerA[1] >> 8;
			cornerB[0] = cornerB[0] >> 8;
			cornerB[1] = cornerB[1] >> 8;
			cornerC[0] = cornerC[0] >> 8;
			cornerC[1] = cornerC[1] >> 8;
			cornerD[0] = cornerD[0] >> 8;
			cornerD[1] = cornerD[1] >> 8;
			// Corner B has the smallest tile y and D the largest, so the rows run from B to D. The
			// left edge follows B to A to D and the right edge B to C to D, as 8.8 slopes.
			rows = cornerD[1] - cornerB[1] + 1;
			int slopeLeftA = (cornerA[0] - cornerB[0] << 8) / (cornerA[1] - cornerB[1]);
			int slopeRightA = (cornerC[0] - cornerB[0] << 8) / (cornerC[1] - cornerB[1]);
			int slopeLeftB = (cornerD[0] - cornerA[0] << 8) / (cornerD[1] - cornerA[1]);
			int slopeRightB = (cornerD[0] - cornerC[0] << 8) / (cornerD[1] - cornerC[1]);
			for(int r = 0; r < rows; r++)
			{
				int sy;
				if((sy = r + cornerB[1]) < cornerC[1])
				{
					scanRight[r] = (cornerB[0] << 8) + (sy - cornerB[1]) * slopeRightA;
				}
				else
				{
					scanRight[r] = (cornerC[0] << 8) + (sy - cornerC[1]) * slopeRightB;
				}
				if(sy < cornerA[1])
				{
					scanLeft[r] = (cornerB[0] << 8) + (sy - cornerB[1]) * slopeLeftA;
				}
				else
				{
					scanLeft[r] = (cornerA[0] << 8) + (sy - cornerA[1]) * slopeLeftB;
				}
			}
		}
		else
		{
			// Without a full redraw the spans from the previous call are reused; this holds only
			// while the camera has not moved since they were built.
			rows = cornerD[1] - cornerB[1] + 1;
		}
		if(layer == 2)
		{
			// Sprite positions are scene pixels, so the difference between target and scene corner
			// moves them into place.
			int offX = x0 - worldX;
			int offY = y0 - worldY;
			for(int k = 0; k < visibleCount; k++)
			{
				int idx = visibleIndices[k] & 255;
				int[] bounds;
				if(rectsOverlap((bounds = spriteBounds[idx])[0] + offX, bounds[1] + offY, bounds[2] + offX, bounds[3] + offY, clipX, clipY, clipX + clipW, clipY + clipH))
				{
					Sprite sp = sprites[idx];
					short[] ent = entries[idx];
					sp.x = (offX + ent[1] << 8);
					sp.y = (offY + ent[2] << 8);
					sp.sheet.paletteIndex = ent[4];
					sp.paint(graphics);
				}
			}
			return;
		}
		byte[] tiles = (layer == 0) ? currentLayer : nextLayer;
		int half = tileHeight * 28 / 2;
		int unusedIdx = 0;
		// baseX/baseY place tile (0,0) in the target, using the isoProject origin (half, 35)
		// shifted by the half-tile offsets -14 and +14.
		int baseX = half + (x0 - worldX - 14);
		int baseY = 35 + (y0 - worldY + 14);
		Image[][][] images = null;
		if(layer == 0)
		{
			images = spriteSheets[0].images;
		}
		else if(layer == 1)
		{
			images = spriteSheets[1].images;
		}
		if(layer == 3)
		{
			if(drawQueue.size() != 0)
			{
				// order actors back to front by x + y
				for(int p = 0; p < drawCount; p++)
				{
					for(int q = 0; q < drawCount - 1; q++)
					{
						Actor first = (Actor) drawQueue.elementAt(q);
						Actor second = (Actor) drawQueue.elementAt(q + 1);
						if((first.position[0] + first.position[1]) > (second.position[0] + second.position[1]))
						{
							drawQueue.setElementAt(second, q);
							drawQueue.setElementAt(first, q + 1);
						}
					}
				}
			}
		}
		for(int r = 0; r < rows; r++)
		{
			int ty;
			if((ty = cornerB[1] + r) >= 0 && ty < tileHeight)
			{
				// One extra tile on each side of the span covers tiles that straddle the
				// interpolated edges.
				int left = (scanLeft[r] >> 8) - 1;
				int right = (scanRight[r] >> 8) + 1;
				int rowBase = (2 + ty * tileWidth);
				int rowOff = ty * mapWidth;
				for(int tx = left; tx <= right; tx++)
				{
					if(tx >= 0 && tx < tileWidth)
					{
						if(layer == 3)
						{
							short cell = cellFlags[tx + rowOff];
							int owner;
							// Actors are queued per cell they stand on, so an actor is queued once
							// for each visible cell carrying its index.
							if(canInteract && (owner = (cell & 0x3E00) >> 9) > 0)
							{
								Actor ownerUnit = Game.actors[owner];
								drawQueue.addElement(ownerUnit);
							}
							if((cell & 3) == 2)
							{
								int slotStart = ((cell & 0x1FC) >> 2) << 2;
								byte rec;
								for(int m = 0; m < 4 && (rec = slotOwners[slotStart + m]) != -1; m++)
								{
									int recIdx = rec & 255;
									short[] ent;
									if((ent = entries[recIdx])[0] < 30 && ent[5] != -127)
									{
										Sprite sp;
										// Only entries with more than one frame are drawn here
										// each frame; single-frame entries live in the back
										// buffer. After the animated sprite, drawSpritesInRect
										// repaints still sprites lying in front of its tile so
										// they cover it again.
										if((((int)(sp = sprites[recIdx]).sheet.frameCounts[sp.animation]) & 255) > 1)
										{
											g.setClip(0, 10, 176, 180);
											sp.x = (ent[1] - cameraX << 8);
											sp.y = (((ent[2] - cameraY + 10)) << 8);
											sp.sheet.paletteIndex = ent[4];
											sp.paint(g);
											int[] bounds = sp.getBounds();
											bounds[0] >>= 8;
											bounds[1] >>= 8;
											bounds[2] >>= 8;
											bounds[3] >>= 8;
											drawSpritesInRect(g, bounds, tx, ty);
											sp.update();
										}
										// In state 0 the pointer is drawn over the active sprite
										// only once per frame. updateActors clears
										// interactionLatched every frame.
										if(Game.state == 0 && !interactionLatched && recIdx == activeSpriteIndex)
										{
											Sprite marked = sprites[recIdx];
											short[] markedEnt = entries[recIdx];
											interactionLatched = true;
											g.setClip(0, 10, 176, 180);
											marked.x = (markedEnt[1] - cameraX << 8);
											marked.y = ((markedEnt[2] - cameraY + 10) << 8);
											drawHeroPointer(g, false);
										}
									}
								}
							}
						}
						else
						{
							int tile;
							if(layer <= 2 && (tile = tiles[rowBase + tx] & 15) > 0)
							{
								// Diamond placement: each x step moves 14 px right and 7 down,
								// each y step 14 left and 7 down, and images are bottom-aligned at
								// drawY.
								int drawX = baseX + (((tx - ty) * 28) >> 1);
								int drawY = baseY + (((tx + ty) * 14) >> 1);
								int groundTile;
								if(layer == 0)
								{
									groundTile = tile;
								}
								else
								{
									groundTile = currentLayer[rowBase + tx] & 15;
								}
								if(groundTile > 0)
								{
									// When the ground code's third byte is 1, the tile sitting on
									// that cell (ground or object) is drawn 14 pixels further
									// right.
									if(groundFlip[groundTile - 1] == 1)
									{
										drawX += 14;
									}
								}
								tile--;
								if(layer == 0)
								{
									int sub = groundIcons[tile] & 255;
									Image img = images[groundFrames[tile] & 255][sub][0];
									drawImageClipped(graphics, img, drawX, drawY - img.getHeight());
								}
								else
								{
									int sub;
									if(layer == 1 && (sub = objectIcons[tile] & 255) != 255)
									{
										Image img = images[objectFrames[tile] & 255][sub][0];
										drawImageClipped(graphics, img, drawX, drawY - img.getHeight() - objectOffsetY[tile]);
									}
								}
							}
						}
					}
				}
			}
		}
		if(layer == 3)
		{
			// The queue is finished by appending the hero once; canInteract then goes false and
			// drawCount freezes the size.
			if(canInteract == true)
			{
				drawQueue.addElement(Game.actors[0]);
				canInteract = false;
				drawCount = drawQueue.size();
			}
		}
		if(layer == 3)
		{
			if(canInteract == false)
			{
				for(int k = 0; k < drawCount; k++)
				{
					Actor unit;
					// The hero is drawn through updateHero, first the pointer/emote part and then
					// the sprite. graphics is pointed at the screen first, because updateHero
					// paints through it.
					if((unit = (Actor)drawQueue.elementAt(k)) == Game.actors[0])
					{
						graphics = g;
						updateHero(true);
						updateHero(false);
					}
					else
					{
						unit.draw(g, true);
						unit.draw(g, false);
					}
				}
			}
		}
		// When stateFlags[0] is 55 or 56, ui sprite 17 is painted and animated above the hero
		// sprite.
		if(System.currentTimeMillis() > 2000L && (stateFlags[0] == 56 || stateFlags[0] == 55))
		{
			Sprite marker;
			(marker = Game.uiSprites[17]).x = Game.actorSprites[0].x - (1500);
			marker.y = -12000 + Game.actorSprites[0].y;
			marker.paint(Game.screenGraphics);
			marker.update();
		}
	}
	/**
	 * Composes a frame: updates the wrapping back buffer for layers 0 to 2, copies its four
	 * quadrants to the screen below the 10-pixel top bar, then draws layer 3 and the action
	 * overlay directly. Camera movement since the last call decides how much of the buffer is
	 * redrawn.
	 */
	static void renderScene(Graphics g)
	{
		needsRedraw = false;
		int[] offset = new int[]
		{
			0,
			0
		};
		graphics = backBuffer;
		int width = frameImage.getWidth();
		int height = frameImage.getHeight();
		int modX;
		// Java's % keeps the sign, so a negative result is moved into 0..width-1. cameraX = -30
		// gives -30, then 146, and restW = 30.
		if((modX = cameraX % width) < 0)
		{
			modX += width;
		}
		int modY;
		if((modY = cameraY % height) < 0)
		{
			modY += height;
		}
		int restW = width - modX;
		int restH = height - modY;
		Object unusedO1 = null;
		Object unusedO2 = null;
		int dX = cameraX - lastCameraX;
		int dY = cameraY - lastCameraY;
		if((dX != 0 || dY != 0) || Game.forceRedraw)
		{
			needsRedraw = fullRedraw = true;
			Game.actors[0].dirty = true;
			visibleCount = 0;
			// On any camera change the list of visible single-frame sprites is rebuilt against the
			// new viewport; entries with footprint size above 7 are left out.
			for(int k = 0; k < entryCount; k++)
			{
				Sprite sp = sprites[k];
				short[] ent;
				if((ent = entries[k])[0] >= 30 || ent[5] == -127 || spriteSpanA[k] > 7)
				{
					continue;
				}
				sp.x = (ent[1] - cameraX << 8);
				sp.y = ((ent[2] - cameraY) << 8);
				int[] bounds;
				if(rectsOverlap((bounds = spriteBounds[k])[0] - cameraX, bounds[1] - cameraY, bounds[2] - cameraX, bounds[3] - cameraY, 0, 0, width, height))
				{
					int frameNum = ((int)sp.sheet.frameCounts[sp.animation]) & 255;
					int unusedFrame = 0;
					if(frameNum == 1)
					{
						visibleIndices[visibleCount] = (byte)k;
						visibleCount++;
					}
					sp.sheet.paletteIndex = ent[4];
				}
			}
		}
		// the back buffer wraps around; redraw everything or only the newly exposed strips
		if(Math.abs(dX) > 14 || Math.abs(dY) > 14 || Game.forceRedraw)
		{
			Game.forceRedraw = false;
			// A large jump redraws the whole buffer in four pieces, because the visible area wraps
			// around the buffer edges in both directions.
			for(int layer = 0; layer < 3; layer++)
			{
				renderLayer(null, layer, cameraX, cameraY, restW, restH, modX, modY);
				renderLayer(null, layer, cameraX + restW, cameraY + restH, modX, modY, 0, 0);
				renderLayer(null, layer, cameraX, cameraY + restH, restW, modY, modX, 0);
				renderLayer(null, layer, cameraX + restW, cameraY, modX, restH, 0, modY);
			}
			lastCameraX = cameraX;
			lastCameraY = cameraY;
		}
		else
		{
			int sx, sy;
			int copies;
			if(dX > 0 || dX < 0)
			{
				if(dX > 0)
				{
					// For horizontal scrolling sx is the buffer x of the 14-pixel strip and sy its
					// scene x (the names are used the other way round in the vertical branch).
					// Moving right fills the strip at the right edge of the view, moving left the
					// one at the left edge.
					sx = modX - 14;
					sy = cameraX + width - 14;
				}
				else
				{
					sx = modX;
					sy = cameraX;
				}
				copies = 1;
				// A strip crossing the buffer edge is drawn twice, the second time moved by the
				// buffer width. With modX = 5 and dX > 0, sx = -9 is drawn and then again at 167.
				if(sx < 0 || sx + 14 >= width)
				{
					copies = 2;
				}
				for(int layer = 0; layer < 3; layer++)
				{
					for(int part = 0; part < copies; part++)
					{
						if(part == 1)
						{
							if(sx < 0)
							{
								sx = width + sx;
							}
							else if(sx + 14 >= width)
							{
								sx = -(width - sx);
							}
						}
						// Each strip is drawn in two vertical pieces because the buffer also wraps
						// vertically at modY.
						renderLayer(null, layer, sy, cameraY + restH, 14, modY, sx, 0);
						renderLayer(null, layer, sy, cameraY, 14, restH, sx, modY);
					}
				}
				lastCameraX = cameraX;
			}
			if(dY > 0 || dY < 0)
			{
				if(dY > 0)
				{
					sx = cameraY + height - 14;
					sy = modY - 14;
				}
				else
				{
					sx = cameraY;
					sy = modY;
				}
				copies = 1;
				// Same wrap handling as the horizontal case: a strip crossing the top or bottom
				// buffer edge is drawn a second time one buffer height away.
				if(sy < 0 || sy + 14 >= height)
				{
					copies = 2;
				}
				for(int layer = 0; layer < 3; layer++)
				{
					for(int part = 0; part < copies; part++)
					{
						if(part == 1)
						{
							if(sy < 0)
							{
								sy = height + sy;
							}
							else if(sy + 14 >= height)
							{
								sy = -(height - sy);
							}
						}
						renderLayer(null, layer, cameraX, sx, restW, 14, modX, sy);
						renderLayer(null, layer, cameraX + restW, sx, modX, 14, 0, sy);
					}
				}
				lastCameraY = cameraY;
			}
		}
		g.setClip(0, 10, 176, 180);
		// Copies the four quadrants so that buffer point (modX, modY) appears at the viewport's
		// top-left.
		drawTiledPart(g, 0, 0, modX, modY, restW, restH);
		drawTiledPart(g, 0, modY, modX, restH, restW, 0);
		drawTiledPart(g, modX, 0, restW, modY, 0, restH);
		drawTiledPart(g, modX, modY, restW, restH, 0, 0);
		g.setClip(0, 10, 176, 180);
		renderLayer(g, 3, cameraX, cameraY, 176, 180, 0, 10);
		// fullRedraw stays on for the frame in which the camera moved and is turned off on the
		// next still frame.
		if(fullRedraw && (needsRedraw == false))
		{
			fullRedraw = false;
		}
		g.setClip(0, 10, 176, 180);
		// In state 5, with no sub-state, the overlay animation of the running action is drawn with
		// the hero's sheet and palette.
		if(Game.state == 5 && Game.subState < 0)
		{
			if(lastActionIndex >= 0 && (readActionField(lastActionIndex, 10) & 255) != 255)
			{
				Sprite marker;
				(marker = Game.overlaySprites[0]).sheet = Game.actorSprites[0].sheet;
				marker.sheet.paletteIndex = Game.actors[0].state[15];
				marker.paint(g);
				marker.update();
			}
		}
	}
	/**
	 * Copies buffer area (srcX, srcY, w, h) to viewport position (x, y), clipped to the 176x180
	 * viewport. Drawing the whole image shifted by -src under a clip shows only that area.
	 * Negative source coordinates or empty sizes draw nothing.
	 */
	private static void drawTiledPart(Graphics g, int srcX, int srcY, int w, int h, int x, int y)
	{
		if((x + w) >= 176)
		{
			w -= (x + w) - 176;
		}
		if((y + h) >= 180)
		{
			h -= (y + h) - 180;
		}
		if(w > 0 && h > 0 && srcX >= 0 && srcY >= 0)
		{
			g.setClip(x, y + 10, w, h);
			g.drawImage(frameImage, x - srcX, y + 10 - srcY, 20);
		}
	}
	/**
	 * Repaints still scene sprites that should cover something just drawn at tile (minX, minY)
	 * inside rect. A sprite qualifies when its footprint is on the far side of that tile, or when
	 * its footprint size is 7; a size of 6 never qualifies.
	 */
	private static void drawSpritesInRect(Graphics g, int[] rect, int minX, int minY)
	{
		Object unusedO1 = null;
		Object unusedO2 = null;
		int offX = -cameraX;
		int offY = -cameraY + 10;
		for(int k = 0; k < visibleCount; k++)
		{
			int idx = visibleIndices[k] & 255;
			if(spriteSpanA[idx] != 6)
			{
				int[] bounds = spriteBounds[idx];
				short[] ent;
				int right = (ent = entries[idx])[5] & 255;
				int bottom = ent[6] & 255;
				byte spanA = spriteSpanA[idx];
				byte spanB = spriteSpanB[idx];
				// Flipped entries with size below 5 extend the footprint along y instead of x,
				// matching the swap done in step 12.
				if(spriteSpanA[idx] < 5 && ent[8] == 1)
				{
					if(spanB >= spanA)
					{
						bottom += spanB - 1;
					}
					byte swapTmp = spanA;
					spanA = spanB;
					spanB = swapTmp;
				}
				else
				{
					if(spanB >= spanA)
					{
						right += spanB - 1;
					}
				}
				// The tile must lie no further than the footprint's far corner and before its near
				// edge on at least one axis.
				if(spriteSpanA[idx] == 7 || (minX <= right && minY <= bottom && (minX < right - spanB + 1 || minY < bottom - spanA + 1)))
				{
					if(rectsOverlap(bounds[0] + offX, bounds[1] + offY, bounds[2] + offX, bounds[3] + offY, rect[0], rect[1], rect[2], rect[3]))
					{
						g.setClip(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
						g.clipRect(0, 10, 176, 180);
						Sprite sp;
						(sp = sprites[idx]).x = (offX + ent[1] << 8);
						sp.y = (offY + ent[2] << 8);
						sp.sheet.paletteIndex = ent[4];
						sp.paint(g);
					}
				}
			}
		}
	}
	static void drawActor(Graphics g, Actor unit)
	{
		drawSpritesInRect(g, unit.bounds, unit.position[0] >> 8, unit.position[1] >> 8);
	}
	/**
	 * Returns the kind-34 entry whose 176x180 area contains the given viewport point and whose
	 * centre is closest; returns -1 when none contains it.
	 */
	static int findWalkArea(int[] pos)
	{
		int wx = pos[0] + cameraX;
		int wy = pos[1] + cameraY;
		Object unusedO = null;
		int best = -1;
		int bestDist = 100000;
		for(int k = 0; k < entryCount; k++)
		{
			short[] ent;
			if((ent = entries[k])[0] == 34 && wx >= ent[1] && wy >= ent[2] && (wx < ent[1] + 176) && (wy < ent[2] + 180))
			{
				int dx = wx - (ent[1] + 88);
				int dy = wy - (ent[2] + 90);
				int dist;
				if((dist = dx * dx + dy * dy) < bestDist)
				{
					best = k;
					bestDist = dist;
				}
			}
		}
		return best;
	}
	/**
	 * Reads per-kind records from entry 4 of the pack that is currently open. Each of the 30
	 * records is a count byte with that many bytes, then a second count byte with its bytes;
	 * offsetTable keeps each record's start.
	 */
	static void loadOffsetTables()
	{
		kindRecords = GloftMMN2.readEntry(4);
		offsetTable = new short[30];
		int pos = 0;
		for(int k = 0; k < 30; k++)
		{
			offsetTable[k] = (short)pos;
			int count = kindRecords[pos++] & 255;
			int secondStart = pos + count;
			int secondCount = kindRecords[secondStart++] & 255;
			pos = secondStart + secondCount;
		}
	}
	/**
	 * Field 0 is the record's first count. Fields 1 and 2 split byte idx of the first list into
	 * its top five bits and low three bits. A byte of 26 gives 3 and 2.
	 */
	private static int readRecordValue(int kind, int field, int idx)
	{
		int start = offsetTable[kind];
		int count = kindRecords[start++] & 255;
		if(field == 0)
		{
			return count;
		}
		else if(field == 1)
		{
			return kindRecords[start + idx] >> 3;
		}
		else if(field == 2)
		{
			return kindRecords[start + idx] & 7;
		}
		return -1;
	}
	/**
	 * Called twice per frame from layer 3. The true call draws the interaction pointer and emote
	 * bubble; the false call positions and paints the hero, repaints sprites in front of it, and
	 * advances the animation. Both calls refresh hero.bounds from the sprite. While an action
	 * follows its own motion (isFollowing), the false call only advances the animation.
	 */
	private static void updateHero(boolean first)
	{
		Actor hero = Game.actors[0];
		Sprite heroSprite = Game.actorSprites[0];
		if(first == false)
		{
			int[] pos = new int[]
			{
				0,
				0
			};
			if(isFollowing == true)
			{
				heroSprite.update();
				return;
			}
			// The sprite position is taken from the world position unless state 5 is running
			// normally; startAction has then placed the sprite at the action's anchor.
			if(Game.state != 5 || Game.fastMode || Game.subState >= 0)
			{
				worldToView(hero.position[0], hero.position[1], pos);
				heroSprite.x = pos[0] << 8;
				heroSprite.y = (pos[1] + 10) << 8;
			}
			heroSprite.sheet.paletteIndex = 0;
			heroSprite.paint(graphics);
		}
		hero.bounds = heroSprite.getBounds();
		hero.bounds[0] >>= 8;
		hero.bounds[1] >>= 8;
		hero.bounds[2] >>= 8;
		hero.bounds[3] >>= 8;
		if(first)
		{
			Game.screenGraphics.setClip(0, 10, 176, 180);
			if(Game.state == 0)
			{
				if(activeSpriteIndex != -1 || (hoverActorIndex != -1 && hoverActorIndex != findActorSlot(Actor.guideId)))
				{
					drawHeroPointer(Game.screenGraphics, true);
				}
			}
			Sprite emoteSprite = Game.uiSprites[19];
			// The emote restarts only when Actor.emote changes, and it follows the hero via
			// parent. Animation 50 stops updating on its last frame.
			if(Actor.emote >= 0)
			{
				if(emoteSprite.animation != Actor.emote)
				{
					emoteSprite.animation = -1;
					emoteSprite.setAnimation(Actor.emote);
					emoteSprite.parent = heroSprite;
					emoteSprite.x = 0;
					emoteSprite.y = -12544;
				}
				emoteSprite.paint(Game.screenGraphics);
				if(emoteSprite.animation != 50 || emoteSprite.isAnimationEnded() == false)
				{
					emoteSprite.update();
				}
			}
			else
			{
				emoteSprite.animation = -1;
			}
		}
		if(first == false)
		{
			drawActor(graphics, hero);
		}
		if(first == false && Game.state != 1)
		{
			heroSprite.update();
		}
	}
	/**
	 * Euclidean distance between tile coordinates in 8.8 units: (0,0) to (3,4) gives 1280, five
	 * tiles.
	 */
	private static int scaledDistance(int x1, int y1, int x2, int y2)
	{
		int dx = x1 - x2 << 8;
		int dy = y1 - y2 << 8;
		return GloftMMN2.isqrt((long)(dx * dx + dy * dy));
	}
	/**
	 * Finds the sprite entry whose field 7 equals the current actionVariant; startAction uses it
	 * when an action names a different target entry.
	 */
	static int findEntryByVariant()
	{
		for(int k = 0; k < entryCount; k++)
		{
			if(entries[k][0] < 30 && entries[k][7] == actionVariant)
			{
				return k;
			}
		}
		return -1;
	}
	/**
	 * Turns a viewport point into world 8.8 in place, adding the camera and removing the 10-pixel
	 * top bar.
	 */
	static void viewToWorld(int[] pos)
	{
		pos[0] += cameraX;
		pos[1] += cameraY - 10;
		screenToIso(pos[0], pos[1], pos);
	}
	/**
	 * Picks where the hero stands to use an entry. With k active actors already on the footprint,
	 * anchor k is returned, so users are spread over anchors. With none, it returns the first
	 * anchor whose cell has no actor owner, or null. The chosen anchor is fetched again because
	 * the checked copy was converted to world coordinates.
	 */
	static int[] getSpriteAnchor(int idx)
	{
		short[] ent;
		short kind = (ent = entries[idx])[0];
		short anim = ent[3];
		short minX = ent[5];
		short maxY = ent[6];
		int span1 = readRecordValue(kind, 1, anim);
		int span2 = readRecordValue(kind, 2, anim);
		int occupied = 0;
		for(int k = 1; k < Game.actors.length; k++)
		{
			if(Game.actors[k] != null && Game.actors[k].isActive())
			{
				int ux = Game.actors[k].position[0] >> 8;
				int uy = Game.actors[k].position[1] >> 8;
				if(ux >= minX && ux < minX + span1 && (uy <= maxY && uy > maxY - span2))
				{
					occupied++;
				}
			}
		}
		// Anchors are relative to the sprite, so the sprite is first placed at its current
		// viewport position.
		sprites[idx].x = (ent[1] - cameraX << 8);
		sprites[idx].y = ((ent[2] - cameraY + 10) << 8);
		if(occupied == 0)
		{
			for(int k = 0; k < 4; k++)
			{
				int[] anchor;
				if((anchor = sprites[idx].getAnchor(k)) != null)
				{
					viewToWorld(anchor);
					if((tileFlagsAt(anchor[0], anchor[1]) & 0x3E00) == 0)
					{
						return sprites[idx].getAnchor(k);
					}
				}
			}
			return null;
		}
		return sprites[idx].getAnchor(occupied);
	}
	/**
	 * Sets the unit's world direction and its screen-space version, both normalised to length 256.
	 * The animation is animUp when moving up the screen and animDown otherwise, mirrored when moving
	 * left. Direction (256, 0) maps to screen (128, 128), giving animDown and no flip.
	 */
	private static void steerActor(Actor unit, int dirX, int dirY, int animUp, int animDown)
	{
		Sprite sp = Game.actorSprites[unit.state[5] & 255];
		unit.direction[0] = dirX;
		unit.direction[1] = dirY;
		normalizeVector(unit.direction);
		unit.isoDirection[0] = dirX * isoXVector[0] + dirY * isoYVector[0] >> 8;
		unit.isoDirection[1] = dirX * isoXVector[1] + dirY * isoYVector[1] >> 8;
		normalizeVector(unit.isoDirection);
		if(unit.isoDirection[1] < 0)
		{
			sp.setAnimation(animUp);
		}
		else
		{
			sp.setAnimation(animDown);
		}
		if(unit.isoDirection[0] < 0)
		{
			sp.flip = 1;
		}
		else
		{
			sp.flip = 0;
		}
	}
	private static void steerTowards(Actor unit, Actor target)
	{
		int tx = target.position[0];
		int ty = target.position[1];
		steerActor(unit, tx - unit.position[0], ty - unit.position[1], 1, 0);
	}
	/**
	 * Scales to length 256 using an integer square root: (3,4) becomes (153,204). A zero vector
	 * stays zero.
	 */
	static void normalizeVector(int[] v)
	{
		int sq = v[0] * v[0] + v[1] * v[1];
		int unusedZ = 0;
		int len;
		if((len = GloftMMN2.isqrt((long)sq)) != 0)
		{
			v[0] = (v[0] << 8) / len;
			v[1] = (v[1] << 8) / len;
		}
	}
	/**
	 * teleport = true places the hero next to the hovered NPC and opens the talk menu. teleport =
	 * false resolves the chosen dialogue branch, checks its cost, picks the reply animation stage
	 * and starts the talk animation in sub-state 11.
	 */
	static void moveHeroAlongPath(Graphics g, boolean teleport)
	{
		Actor npc = Game.actors[hoverActorIndex];
		Actor hero = Game.actors[0];
		npc.dirty = true;
		hero.dirty = true;
		if(teleport)
		{
			int dirSign = 0;
			int tx, ty;
			if(hero.position[0] > npc.position[0])
			{
				dirSign = 1;
			}
			else
			{
				dirSign = -1;
			}
			int nx = npc.position[0];
			int ny = npc.position[1];
			// The spot is 160 units (1.25 tiles) diagonally from the NPC on the hero's side. If it
			// is blocked or outside view x 1..174, the other side is tried; if both fail, the talk
			// is cancelled.
			tx = nx + dirSign * (1 << 7) * 5 / 4;
			ty = ny - dirSign * (1 << 7) * 5 / 4;
			int tileFlag = tileFlagsAt(tx, ty);
			int blocked = 0;
			blocked |= (((tileFlag == 1 || isOccupied(tileFlag, tx, ty, 0, true))) ? 1 : 0);
			int[] probe = new int[]
			{
				0,
				0
			};
			worldToView(tx, ty, probe);
			blocked |= ((((probe[0] > 0 && probe[0] < 175))) ? 0 : 1);
			if(blocked != 0)
			{
				int flip = -dirSign;
				tx = nx + flip * (1 << 7) * 5 / 4;
				ty = ny - flip * (1 << 7) * 5 / 4;
				int otherTileFlag = tileFlagsAt(tx, ty);
				int otherBlocked = 0;
				otherBlocked |= (((otherTileFlag == 1 || isOccupied(otherTileFlag, tx, ty, 0, true))) ? 1 : 0);
				worldToView(tx, ty, probe);
				otherBlocked |= ((((probe[0] > 0 && probe[0] < 175))) ? 0 : 1);
				if(otherBlocked != 0)
				{
					Actor.eventQueue.removeAllElements();
					Actor.clearEvents();
					Game.subState = 0;
					return;
				}
			}
			pathBuffer[0] = tx;
			pathBuffer[1] = ty;
			hero.position[0] = pathBuffer[0];
			hero.position[1] = pathBuffer[1];
			openActionMenu(g, 4);
			steerTowards(npc, hero);
			return;
		}
		Sprite npcSprite = Game.actorSprites[npc.state[5] & 255];
		byte group = Game.talkPath[Game.talkDepth - 2];
		byte option = Game.talkPath[Game.talkDepth - 1];
		byte branch = Game.talkPath[Game.talkDepth];
		byte countedBranch = branch;
		if(branch == -1)
		{
			countedBranch = 0;
		}
		// talkCounts index = branch + 7 * option + 28 * group, e.g. path (1,2,3) gives 45.
		// A branch of -1 counts as 0; stepCount is how often this path has been taken.
		int stepIdx = countedBranch + ((group * 28) + (option * 7));
		npc.talkCounts[stepIdx]++;
		int stepCount = ((int)npc.talkCounts[stepIdx]) & 255;
		int defaultResult = -1;
		int stepCursor = findTalkNode(group, option);
		int condCount = pathData[stepCursor + 5] & 255;
		int replyId = -1;
		// With a branch chosen, the option's own conditions are skipped, then branch headers
		// (2-byte reply id, default result, condition count) are walked up to branch. Without one,
		// the option's default result and conditions are used.
		if(branch != -1)
		{
			stepCursor += 6 + (condCount << 2);
			for(int k = 0; k <= branch; k++)
			{
				if(k == branch)
				{
					replyId = (pathData[stepCursor]&255)|(pathData[stepCursor + 1] << 8);
				}
				defaultResult = pathData[stepCursor + 2] & 255;
				condCount = pathData[stepCursor + 3] & 255;
				stepCursor += 4;
				if(k != branch)
				{
					stepCursor += condCount << 2;
				}
			}
		}
		else
		{
			defaultResult = pathData[stepCursor + 3] & 255;
			condCount = pathData[stepCursor + 5] & 255;
			stepCursor += 6;
		}
		if(replyId != -1)
		{
			// The reply id is checked against the NPC's likes and then dislikes, so an id in both
			// lists counts as disliked (1); in neither it is 2.
			replyOpinion = 2;
			if(npc.likes != null)
			{
				for(int k = 0; k < npc.likes.length; k++)
				{
					if((((int)npc.likes[k]) & 255) == replyId)
					{
						replyOpinion = 0;
					}
				}
			}
			if(npc.dislikes != null)
			{
				for(int k = 0; k < npc.dislikes.length; k++)
				{
					if((((int)npc.dislikes[k]) & 255) == replyId)
					{
						replyOpinion = 1;
					}
				}
			}
		}
		int chosen = defaultResult;
		// Each condition is 4 bytes: negate flag, 16-bit condition code, result index. The first
		// condition that holds after negation chooses its result; otherwise the default stays.
		for(int k = 0; k < condCount; k++)
		{
			int entry = stepCursor + (k << 2);
			int cond = (pathData[entry + 1]&255)|((pathData[entry + 2]&255) << 8);
			int nextIdx = pathData[stepCursor + (k << 2) + 3] & 255;
			int negate = pathData[stepCursor + (k << 2)] & 255;
			int result = 0;
			switch(cond)
			{
				default:
					break;
				case 0:
					result = (Actor.score < 0 && Actor.score >= -100) ? 1 : 0;
					break;
				case 1:
					result = 0;
					break;
				case 2:
					result = Actor.score > 40 ? 1 : 0;
					break;
				case 3:
					result = Actor.score > 60 ? 1 : 0;
					break;
				case 4:
					result = (Game.actors[0].stats[24] >= 20) ? 1 : 0;
					break;
				case 5:
				case 6:
				case 7:
				case 8:
					result = 0;
					break;
				case 9:
					result = replyOpinion == 0 ? 1 : 0;
					break;
				case 10:
					result = replyOpinion == 1 ? 1 : 0;
					break;
				case 11:
					result = npc.stats[9] < 40 ? 1 : 0;
					break;
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
					result = replyOpinion == 2 ? 1 : 0;
					break;
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
				case 28:
				case 29:
				case 30:
					result = 0;
					break;
				case 31:
					result = replyOpinion == 0 ? 1 : 0;
					break;
				case 32:
					result = 0;
					break;
				case 33:
					result = npc.stats[19] > 70 && npc.stats[19] < 100 ? 1 : 0;
					break;
				case 34:
					result = 0;
					break;
				case 35:
					result = Game.actors[0].stats[14] < npc.stats[14] ? 1 : 0;
					break;
				case 36:
					result = Game.actors[0].stats[14] > npc.stats[14] ? 1 : 0;
					break;
				case 37:
					result = npc.stats[9] > 25 ? 1 : 0;
					break;
				case 38:
					result = npc.stats[9] >= 15 && npc.stats[9] <= 25 ? 1 : 0;
					break;
				case 39:
					result = npc.stats[9] < 15 ? 1 : 0;
					break;
				case 40:
					result = npc.stats[9] >= 35 ? 1 : 0;
					break;
				case 41:
					result = npc.stats[9] >= 30 && npc.stats[9] <= 39 ? 1 : 0;
					break;
				case 42:
					result = npc.stats[9] < 20 ? 1 : 0;
					break;
				case 43:
					result = npc.stats[9] < 0 ? 1 : 0;
					break;
				case 44:
					result = npc.stats[9] >= 0 ? 1 : 0;
					break;
				case 45:
					result = Game.actors[0].stats[24] >= 100 ? 1 : 0;
					break;
				case 46:
					result = Game.actors[0].stats[24] >= 50 ? 1 : 0;
					break;
			}
			if(negate == 1)
			{
				result = result == 0 ? 1 : 0;
			}
			if(result != 0)
			{
				chosen = nextIdx;
				break;
			}
		}
		int node = findTalkNode(group, option);
		int heroAnim;
		// A hero animation of 255 falls back to byte 2 of the group header found with option -1.
		if((heroAnim = pathData[node + 2] & 255) == 255)
		{
			int fallback = findTalkNode(group, -1);
			heroAnim = pathData[fallback + 2] & 255;
		}
		int stageBase = Actor.talkOffset(chosen);
		int stageCount = ((int)Actor.talkData[stageBase++]) & 255;
		int stage;
		// The first stage whose [lo, hi] range contains stepCount is used, so repeating a path can
		// lead to different reactions.
		for(stage = 0; stage < stageCount; stage++)
		{
			stageBase = Actor.talkEntry(chosen, stage);
			int lo = ((int)Actor.talkData[stageBase])&255;
			int hi = ((int)Actor.talkData[stageBase + 1])&255;
			if(stepCount >= lo && stepCount <= hi)
			{
				break;
			}
		}
		// Count-only mode returns the stat-24 cost of the stage. Unless the group is 3 or the
		// option is 0, a cost above the hero's stat 24 cancels the talk.
		int cost = applyStatChanges(npc, Actor.talkData, stageBase + 10, false, true);
		if(group != 3 && option != 0 && cost > 0 && cost > hero.stats[24])
		{
			Game.subState = 0;
			Game.talkDepth = 0;
			return;
		}
		Sprite heroSprite;
		(heroSprite = Game.actorSprites[0]).animation = -1;
		heroSprite.setAnimation(heroAnim);
		talkTopic = chosen;
		talkStage = stage;
		int infoBase = Actor.talkEntry(talkTopic, talkStage);
		replyAnim = ((int)Actor.talkData[infoBase + 3])&255;
		waitTicks = ((int)Actor.talkData[infoBase + 4])&255;
		npcAnimDone = false;
		heroAnimDone = false;
		npcSprite.animation = -1;
		npcSprite.setAnimation(0);
		// The stored offset is a percentage of 255 units: 40 gives 102. The hero goes to that
		// diagonal offset from the NPC, mirrored by the hero's flip.
		int offX = ((int)Actor.talkData[infoBase + 2])&255;
		offX = offX * 255 / 100;
		if(heroSprite.flip == 1)
		{
			offX = -offX;
		}
		hero.position[0] = npc.position[0] - offX;
		hero.position[1] = npc.position[1] + offX;
		Game.subState = 11;
	}
	/**
	 * Advances one frame of the talk: waitTicks counts frames before the NPC reply animation
	 * starts, then -1 waits for it to end. Each sprite returns to animation 0 and sets its done
	 * flag when its animation ends.
	 */
	static void updateTalkAnimations()
	{
		Sprite heroSprite = Game.actorSprites[0];
		if(npcAnimDone == false)
		{
			Actor npc = Game.actors[hoverActorIndex];
			Sprite npcSprite = Game.actorSprites[npc.state[5]];
			if(waitTicks == 0)
			{
				npcSprite.animation = -1;
				npcSprite.setAnimation(replyAnim);
				waitTicks = -1;
				if(Game.state == 11)
				{
					int infoBase = Actor.talkEntry(talkTopic, talkStage);
					int effectAnim;
					// A byte other than 255 at offset 9 starts that animation on ui sprite 17,
					// with marker 18 placed on the side facing the hero.
					if((effectAnim = ((int)Actor.talkData[infoBase + 9])&255) != 255)
					{
						Actor.speaker = npc;
						Game.uiSprites[17].setAnimation(effectAnim);
						Game.uiSprites[17].flip = 0;
						positionReplyMarker(npcSprite, heroSprite.x > npcSprite.x);
					}
				}
			}
			else if(waitTicks == -1)
			{
				if(npcSprite.isAnimationEnded())
				{
					npcAnimDone = true;
					npcSprite.animation = -1;
					npcSprite.setAnimation(0);
				}
			}
			else
			{
				waitTicks--;
			}
		}
		if(heroAnimDone == false)
		{
			if(heroSprite.isAnimationEnded())
			{
				heroAnimDone = true;
				heroSprite.animation = -1;
				heroSprite.setAnimation(0);
			}
		}
	}
	/**
	 * Places ui sprite 18 at fixed 8.8 offsets from the owner, on its left and mirrored when left
	 * is true.
	 */
	static void positionReplyMarker(Sprite owner, boolean left)
	{
		Sprite marker;
		(marker = Game.uiSprites[18]).x = owner.x + (1500);
		marker.y = owner.y + (-12544 + 1536 + 6000);
		if(left)
		{
			marker.x -= (3268);
			marker.flip = 1;
		}
		else
		{
			marker.x += (768);
			marker.flip = 0;
		}
	}
	/**
	 * Frees image memory before a new scene. It clears images of every actor sheet, both base
	 * actor sheets and all sheet groups. Actors without saveInfo are dropped with their sprite
	 * slot, while saved actors stay with their talk counters reset.
	 */
	static void releaseActorImages()
	{
		for(int k = 0; k < Game.actors.length; k++)
		{
			SpriteSheet sheet;
			if(Game.actors[k] != null && (sheet = Game.actorSprites[Game.actors[k].state[5]].sheet) != null && sheet.images != null)
			{
				for(int i = 0; i < sheet.images.length; i++)
				{
					if(sheet.images[i] != null)
					{
						for(int j = 0; j < sheet.images[i].length; j++)
						{
							sheet.images[i][j] = null;
						}
						sheet.images[i] = null;
					}
				}
			}
		}
		for(int k = 0; k < 2; k++)
		{
			SpriteSheet sheet;
			if((sheet = Game.actorSheets[k]) != null)
			{
				int i = 0;
				if(sheet.images != null)
				{
					for(; i < sheet.images.length; i++)
					{
						if(sheet.images[i] != null)
						{
							for(int j = 0; j < sheet.images[i].length; j++)
							{
								sheet.images[i][j] = null;
							}
							sheet.images[i] = null;
						}
					}
				}
			}
		}
		Game.overlaySprites[0].sheet = null;
		for(int k = 1; k < Game.actors.length; k++)
		{
			Actor unit;
			if((unit = Game.actors[k]) != null)
			{
				if(unit.saveInfo == null)
				{
					unit.stats = null;
					Game.actorSprites[unit.state[5]] = null;
					unit.state = null;
					unit.position = null;
					unit.isoDirection = null;
					unit.direction = null;
					Game.actors[k] = null;
				}
				else
				{
					for(int i = 0; i < unit.talkCounts.length; i++)
					{
						unit.talkCounts[i] = (byte) 0;
					}
				}
			}
		}
		for(int k = 0; k < Game.sheetGroups.length; k++)
		{
			if(Game.sheetGroups[k] != null)
			{
				for(int i = 0; i < Game.sheetGroups[k].length; i++)
				{
					SpriteSheet sheet;
					if((sheet = Game.sheetGroups[k][i]) != null && sheet.images != null)
					{
						for(int j = 0; j < sheet.images.length; j++)
						{
							if(sheet.images[j] != null)
							{
								for(int m = 0; m < sheet.images[j].length; m++)
								{
									sheet.images[j][m] = null;
								}
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Places the actors for entries of kind 30 and 31. Pass 0 reuses restored actors that match an
	 * entry; pass 1 creates actors in free slots for entries with no match. Actors not reused keep
	 * state[20] = 0 and stay invisible.
	 */
	private static void spawnActors()
	{
		int leader = Game.actors[0].stats[0];
		for(int k = 0; k < Game.actors.length; k++)
		{
			if(Game.actors[k] != null)
			{
				Game.actors[k].state[20] = 0;
				Game.actors[k].visible = false;
			}
		}
		int nextFree = 1;
		for(int pass = 0; pass < 2; pass++)
		{
			for(int k = 0; k < entryCount; k++)
			{
				short kind;
				if((kind = entries[k][0]) == 30 || kind == 31)
				{
					int unitSlot;
					Actor unit;
					// look for a restored actor that belongs to this entry
					for(unitSlot = 1; unitSlot < Game.actors.length && ((unit = Game.actors[unitSlot]) == null || unit.saveInfo == null || (unit.stats[10] == 127
					        || entries[k][4] != unit.state[13]) && (unit.saveInfo[0] != selectedSlot || (unit.saveInfo[1] & 255) != k)); unitSlot++)
					{
					}
					// When the hero's stats[0] is 1, three entry ids are rewritten (10 to 9, 6 to
					// 5, 7 to 12) and stored as guide, neighbour and rival ids. Because the
					// rewrite happens in pass 0, pass 1 sees the new ids.
					if(leader == 1 && entries[k][4] == 10)
					{
						entries[k][4] = 9;
						Actor.guideId = entries[k][4];
					}
					else if(leader == 0 && entries[k][4] == 10)
					{
						Actor.guideId = entries[k][4];
					}
					if(leader == 1 && entries[k][4] == 6)
					{
						entries[k][4] = 5;
						Actor.neighbourId = entries[k][4];
					}
					else if(leader == 0 && entries[k][4] == 6)
					{
						Actor.neighbourId = entries[k][4];
					}
					if(leader == 1 && entries[k][4] == 7)
					{
						entries[k][4] = 12;
						Actor.rivalId = entries[k][4];
					}
					else if(leader == 0 && entries[k][4] == 7)
					{
						Actor.rivalId = entries[k][4];
					}
					if(Actor.absentId != entries[k][4])
					{
						// unitSlot equal to the array length means no restored actor matched. The
						// loop above stops at an actor with saveInfo that either shares the
						// entry's id (with stats[10] not 127) or was saved for this scene slot and
						// entry index.
						if(unitSlot != Game.actors.length)
						{
							if(pass == 0)
							{
								Game.actors[unitSlot].state[20] = 1;
								Game.actors[unitSlot].state[14] = (byte)k;
								Game.actors[unitSlot].state[3] = 0;
								Game.actors[unitSlot].state[18] = -1;
								entryToWorld(k, Game.actors[unitSlot].position);
								Game.actors[unitSlot].setPosition(Game.actors[unitSlot].position[0], Game.actors[unitSlot].position[1]);
								Game.actors[unitSlot].setBehaviour(entries[k][3], entries[k][5], -1);
								Game.actors[unitSlot].state[4] = -1;
								Game.actors[unitSlot].loadSprite(7 + (Game.actors[unitSlot].stats[0] << 1), unitSlot, true);
							}
						}
						else if(pass == 1)
						{
							Actor created;
							// nextFree only moves forward, so new actors fill the lowest free
							// slots in entry order.
							for(; nextFree < Game.actors.length && Game.actors[nextFree] != null; nextFree++)
							{
							}
							(created = new Actor(-1, nextFree, (int)entries[k][4], false, true)).state[14] = (byte)k;
							Game.actors[nextFree] = created;
							created.state[6] = (byte)nextFree;
							entryToWorld(k, Game.actors[nextFree].position);
							Game.actors[nextFree].setPosition(Game.actors[nextFree].position[0], Game.actors[nextFree].position[1]);
							created.setBehaviour(entries[k][3], entries[k][5], -1);
							if(entries[k][4] == 8 && stateFlags[0] >= 27)
							{
								created.setBehaviour(18, 0, -1);
							}
						}
					}
				}
			}
		}
		Actor.refreshAll(true);
	}
	/**
	 * Skips whole groups to reach group `group`. With option -1 it returns that group's 3-byte
	 * header; otherwise it returns the start of option `option` in that group. Each option takes 6
	 * + 4 * conditions bytes plus, per branch, 4 + 4 * conditions bytes.
	 */
	private static int findTalkNode(int group, int option)
	{
		int offset = 0;
		do
		{
			int optionCount = pathData[offset + 2] & 255;
			int k = 0;
			if(group == 0 && option == -1)
			{
				break;
			}
			offset += (3);
			for(; k < optionCount; k++)
			{
				if(group == 0 && option != -1)
				{
					if(k == option)
					{
						return offset;
					}
				}
				int branches = pathData[offset + 4] & 255;
				int conditions = pathData[offset + 5] & 255;
				offset += (6);
				offset += (conditions << 2);
				for(; branches > 0; branches--)
				{
					offset += 3;
					offset += 1 + ((pathData[offset] & 255) << 2);
				}
			}
			group--;
		} while(group > 0 || (group >= 0 && option != -1));
		return offset;
	}
	/**
	 * Finds a script via the little-endian offset table after byte 0 of unitData, skips its header
	 * byte, then skips count operations. Opcode low bits give the operand size: 0 one byte, 1 two
	 * bytes, 2 the upper six bits, 3 none. A negative count uses the low byte of the root script's
	 * table entry.
	 */
	static int findScriptOffset(int idx, int count)
	{
		int start = (unitData[1 + (idx << 1)] & 255)|((unitData[1 + (idx << 1) + 1] & 255) << 8);
		int rootIdx = unitData[0]&255;
		int total = unitData[1 + (rootIdx << 1)] & 255;
		start++;
		int limit = count;
		if(count < 0)
		{
			limit = total;
		}
		for(int k = 0; k < limit; k++)
		{
			byte op;
			int kindBits;
			if((kindBits = (op = unitData[start++]) & 3) == 0)
			{
				start++;
			}
			else if(kindBits == 1)
			{
				start += 2;
			}
			else if(kindBits == 2)
			{
				start += (op & 0xFC) >> 2;
			}
		}
		return start;
	}
	/**
	 * Returns the signed first byte of script idx, located through the same offset table.
	 */
	static int readScriptHeader(int idx)
	{
		int start = (unitData[1 + (idx << 1)] & 255)|((unitData[1 + (idx << 1) + 1] & 255) << 8);
		return unitData[start];
	}
	/**
	 * Fills the menu for the current interaction. Mode 3 lists the actions found for the active
	 * sprite. Mode 4 lists dialogue groups (depth 0), their options (depth 1), or the reply
	 * branches of the chosen option (depth 2). At depth 2, an option without branches resolves
	 * immediately.
	 */
	static void openActionMenu(Graphics g, int mode)
	{
		if(Game.talkDepth == 2 && mode == 4)
		{
			byte group = Game.talkPath[Game.talkDepth - 2];
			byte option = Game.talkPath[Game.talkDepth - 1];
			int node = findTalkNode(group, option);
			int branchCount = pathData[node + 4]&255;
			int branchStart = node + (6 + ((pathData[node + 5]&255) << 2));
			if(branchCount <= 0)
			{
				moveHeroAlongPath(g, false);
			}
			else
			{
				Game.state = 16;
				Game.menuIndex = 0;
				if(group == 0 && option == 0)
				{
					// pick four different options at random
					for(int k = 0; k < 4; k++)
					{
						// The loop ends only after four distinct values, so it relies on at least
						// four options. Only the picks before k count as taken.
						int pick = Math.abs(GloftMMN2.random.nextInt() % branchCount);
						if(k != 0)
						{
							int dup = 0;
							for(int j = 0; j < k; j++)
							{
								if(shuffleOrder[j] == pick)
								{
									dup = 1;
								}
							}
							if(dup != 0)
							{
								k--;
								continue;
							}
						}
						shuffleOrder[k] = pick;
					}
				}
				Game.state = 16;
				if(group == 0 && option == 0)
				{
					Game.initMenu(4, false);
					for(int k = 0; k < 4; k++)
					{
						int pick = shuffleOrder[k];
						int cursor = branchStart;
						for(int j = 0; j < pick; j++)
						{
							// Skipping one branch means its 4-byte header plus four bytes per
							// condition; the menu item is the branch's 16-bit reply id.
							cursor += 4 + ((pathData[cursor + 3]&255) << 2);
						}
						Game.menuItems[k] = (pathData[cursor]&255)|(pathData[cursor + 1] << 8);
					}
				}
				else
				{
					Game.initMenu(branchCount, false);
					for(int k = 0; k < branchCount; k++)
					{
						Game.menuItems[k] = (pathData[branchStart]&255)|(pathData[branchStart + 1] << 8);
						branchStart += 4 + ((pathData[branchStart + 3]&255) << 2);
					}
				}
			}
			drawHud(g, false, false);
			return;
		}
		if(activeSpriteIndex >= 0)
		{
			Actor hero = Game.actors[0];
			short[] ent;
			// The hero turns towards the footprint centre: tile centre plus half the spans for
			// sizes 2 to 4. Zero deltas become -1 so steerActor never gets a zero vector.
			int tx = ((ent = entries[activeSpriteIndex])[5] << 8) + 127;
			int ty = (ent[6] << 8) + 127;
			int spanA = readRecordValue(ent[0], 1, ent[3]);
			int spanB = readRecordValue(ent[0], 2, ent[3]);
			if(spanA > 1 && spanA < 5)
			{
				tx += (spanA << 8) / 2;
				ty -= (spanB << 8) / 2;
			}
			int hx = (hero.position[0] & ~((1 << 8) - 1)) + 127;
			int hy = (hero.position[1] & ~((1 << 8) - 1)) + 127;
			steerActor(hero, tx - hx == 0 ? -1 : tx - hx, ty - hy == 0 ? -1 : ty - hy, 1, 0);
		}
		else if(Game.talkDepth == 0)
		{
			Game.talkPath[0] = -1;
			Game.talkPath[1] = -1;
			Game.talkPath[2] = -1;
			Actor hero = Game.actors[0];
			Actor npc = Game.actors[hoverActorIndex];
			Sprite npcSprite = Game.actorSprites[npc.state[5]];
			steerTowards(hero, npc);
			steerTowards(npc, hero);
			npcSprite.setAnimation(0);
			int partner;
			if((partner = npc.state[12] & 255) != 0)
			{
				Game.actorSprites[Game.actors[partner].state[5] & 255].setAnimation(0);
			}
			// busy makes updateActors leave this NPC alone while talking.
			npc.busy = true;
		}
		int selectedAction = 0;
		byte chosenGroup = -1;
		boolean forced = false;
		if(mode == 3)
		{
			Game.menuCount = actionMatches;
			forced = true;
		}
		else if(mode == 4)
		{
			if(Game.talkDepth == 0)
			{
				Game.menuCount = 4;
			}
			else if(Game.talkDepth == 1)
			{
				int node = findTalkNode(chosenGroup = Game.talkPath[Game.talkDepth - 1], -1);
				Game.menuCount = pathData[node + 2];
			}
			forced = false;
		}
		if(Game.menuCount > 0)
		{
			Game.initMenu(Game.menuCount, forced);
			// Labels are filled from the last index down. Action 22 shows label 23 when the hero's
			// stats[0] is non-zero. Action 22 is hidden while stateFlags[0] is below 31, and 24
			// while it is below 8, by shrinking the menu.
			for(int k = Game.menuCount - 1; k >= 0; k--)
			{
				int label = -1;
				if(mode == 3)
				{
					int code;
					if((code = actionIndices[k]) == -1)
					{
						label = 193;
					}
					else if((label = readActionField(code, 5)) == 22)
					{
						if(Game.actors[0].stats[0] != 0)
						{
							label = 23;
						}
						if(stateFlags[0] < 31)
						{
							Game.initMenu(Game.menuCount - 1, true);
							continue;
						}
					}
					else if(label == 24 && stateFlags[0] < 8)
					{
						Game.initMenu(Game.menuCount - 1, true);
						continue;
					}
				}
				else if(Game.talkDepth == 0)
				{
					int node = findTalkNode(k, -1);
					label = pathData[node];
				}
				else if(Game.talkDepth == 1)
				{
					int node = findTalkNode(chosenGroup, k);
					label = pathData[node];
				}
				Game.menuItems[k] = label;
				Game.font.prepareText(GloftMMN2.getText(label).toUpperCase());
			}
		}
		Game.subState = (byte)mode;
		Game.menuIndex = 0;
	}
	/**
	 * Picks what the hero is pointing at among the 3x3 tiles around (x, y). An actor counts if
	 * visible, on screen and within Manhattan distance 3 of the hero. A sprite counts if its
	 * footprint is at most 6 and it has actions. The tile one step ahead of the hero (position
	 * plus direction, 256 units = one tile) wins at once. Otherwise the nearest tile centre wins,
	 * and actors take priority over sprites.
	 */
	static void updateHover(int x, int y)
	{
		if(!Game.mapDirty)
		{
			return;
		}
		int prevSprite = activeSpriteIndex;
		int prevActor = hoverActorIndex;
		activeSpriteIndex = -1;
		hoverActorIndex = -1;
		int tileX = x >> 8;
		int tileY = y >> 8;
		int bestScore = 25600000;
		Actor hero = Game.actors[0];
		int wx = x + hero.direction[0];
		int wy = y + hero.direction[1];
		int hitX = wx >> 8;
		int hitY = wy >> 8;
		for(int tx = tileX - 1; tx <= tileX + 1; tx++)
		{
			for(int ty = tileY - 1; ty <= tileY + 1; ty++)
			{
				int flags = tileFlagsAt(tx << 8, ty << 8);
				int cx = (tx << 8) + 127;
				int cy = (ty << 8) + 127;
				if((flags & 0x3E00) != 0)
				{
					int owner = (flags & 0x3E00) >> 9;
					if((Game.actors[owner].state[11] & 255) != 3)
					{
						Sprite ownerSprite = Game.actorSprites[Game.actors[owner].state[5] & 255];
						if(Game.actors[owner].visible && ownerSprite.x >> 8 > 0 && ownerSprite.y >> 8 < 190)
						{
							Actor heroUnit = Game.actors[0];
							Actor ownerUnit = Game.actors[owner];
							if((Math.abs((heroUnit.position[0] >> 8) - (ownerUnit.position[0] >> 8)) + Math.abs((heroUnit.position[1] >> 8) - (ownerUnit.position[1] >> 8)) < 3))
							{
								int dist = ((cx - x) * (cx - x) >> 8) + ((cy - y) * (cy - y) >> 8);
								if(tx == hitX && ty == hitY)
								{
									hoverActorIndex = owner;
									activeSpriteIndex = -1;
									// Pushing both loop counters past the range ends the scan
									// after the matching tile.
									tx = tileX + 2;
									ty = tileY + 2;
								}
								else if(dist <= bestScore)
								{
									hoverActorIndex = owner;
									activeSpriteIndex = -1;
									bestScore = dist;
								}
							}
						}
					}
				}
				if(tx == tileX + 2 || ty == tileY + 2)
				{
					break;
				}
				if((flags & 3) == 2)
				{
					int slot = (flags & 0x1FC) >> 2;
					for(int m = 0; m < 4; m++)
					{
						byte rec;
						if((rec = slotOwners[(slot << 2) + m]) != -1)
						{
							int recIdx = rec & 255;
							short kind;
							if((kind = entries[recIdx][0]) < 30 && readRecordValue(kind, 1, entries[recIdx][3]) <= 6)
							{
								collectActionsFor(recIdx);
								if(actionMatches > 0)
								{
									if(tx == hitX && ty == hitY)
									{
										activeSpriteIndex = recIdx;
										hoverActorIndex = -1;
										tx = tileX + 2;
										ty = tileY + 2;
										break;
									}
									else
									{
										int dist;
										if(hoverActorIndex == -1 && (dist = ((cx - x) * (cx - x) >> 8) + ((cy - y) * (cy - y) >> 8)) <= bestScore)
										{
											activeSpriteIndex = recIdx;
											hoverActorIndex = -1;
											bestScore = dist;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// A new target restarts cursor animation 8 and resets hoverTime; the same target
		// accumulates frame time. Sprites put their name in the status line.
		Sprite cursor = Game.uiSprites[1];
		String msg = null;
		int changed;
		if(hoverActorIndex != -1)
		{
			changed = (prevActor != hoverActorIndex) ? 1 : 0;
		}
		else
		{
			if(activeSpriteIndex == -1)
			{
				return;
			}
			changed = (prevSprite != activeSpriteIndex) ? 1 : 0;
			collectActionsFor(activeSpriteIndex);
			short kind = entries[activeSpriteIndex][0];
			msg = nameIndex[kind] == -1 ? "UNKNOWN !" : GloftMMN2.getText(nameIndex[kind] & 255);
		}
		if(changed != 0)
		{
			cursor.animation = -1;
			cursor.setAnimation(8);
			hoverTime = 0;
		}
		else
		{
			hoverTime = (int) (hoverTime + Game.frameTime);
		}
		removeFirstMessage();
		if(msg != null)
		{
			addMessage(msg, 0);
		}
	}
	/**
	 * Draws cursor sprite 1 above the hero, skipping it when it would be within 8 pixels of the
	 * top. Animation 1 restarts on ending so it loops.
	 */
	static void drawHeroPointer(Graphics g, boolean show)
	{
		Sprite cursor = Game.uiSprites[1];
		g.setClip(0, 10, 176, 180);
		if(show)
		{
			Sprite heroSprite = Game.actorSprites[0];
			cursor.x = heroSprite.x - (2300);
			cursor.y = heroSprite.y - (12544);
			if(cursor.y < (2048))
			{
				return;
			}
			cursor.paint(g);
			if(cursor.animation == 1 && cursor.isAnimationEnded())
			{
				cursor.animation = -1;
				cursor.setAnimation(1);
			}
			if(!cursor.isAnimationEnded())
			{
				cursor.update();
			}
			helperShown = true;
		}
	}
	/**
	 * For a kind-35 entry on the cell, shows its location text 102 + field 4 (the same ids
	 * drawStatusBar uses). Values above 127 after & 255, such as -1, show text 143. A new sign
	 * clears the other hover targets.
	 */
	static boolean checkSignAt(int x, int y)
	{
		int flags;
		if(((flags = tileFlagsAt(x, y)) & 3) == 2)
		{
			int slot = (flags & 0x1FC) >> 2;
			for(int m = 0; m < 4; m++)
			{
				byte rec;
				if((rec = slotOwners[(slot << 2) + m]) != -1)
				{
					int recIdx = rec & 255;
					short kind = entries[recIdx][0];
					short location;
					if(kind == 35 && (location = entries[recIdx][4]) > -2)
					{
						if(hoveredRecord != recIdx)
						{
							hoveredRecord = recIdx;
							activeSpriteIndex = -1;
							hoverActorIndex = -1;
						}
						removeFirstMessage();
						int index = location & 255;
						int textId = 102 + index;
						if(index > 127)
						{
							textId = 143;
						}
						addMessage(GloftMMN2.getText(textId), 1);
						return true;
					}
				}
			}
		}
		hoveredRecord = -1;
		return false;
	}
	/**
	 * Skipped while loadMode is 1. Frame sprite 7 is parked at (88, 103) px while the HUD is
	 * reset, and its position and animation are restored afterwards.
	 */
	static void drawHud(Graphics g, boolean showBar, boolean dirty)
	{
		if(Game.loadMode == 1)
		{
			return;
		}
		g.setClip(0, 0, 176, 206);
		Sprite frame;
		int savedX = (frame = Game.uiSprites[7]).x;
		int savedY = frame.y;
		int savedAnim = frame.animation;
		frame.x = 22528;
		frame.y = 26368;
		if(showBar)
		{
			Game.statusDirty = true;
		}
		if(dirty)
		{
			g.setColor(0);
			g.fillRect(0, 184, 176, 22);
			Game.resetHud();
		}
		frame.x = savedX;
		frame.y = savedY;
		frame.animation = savedAnim;
	}
	private static void addMessage(String text, int kind)
	{
		// the first character of each message holds its kind
		messages.addElement(Integer.toString(kind) + "" + text);
	}
	/**
	 * Draws the first queued message in frame sprite 7. Frame animation 16 is used for signs, 17
	 * for sprites and 15 otherwise. The leading kind digit is cut off before drawing.
	 */
	static void drawMessages(Graphics g)
	{
		if(messages == null || messages.size() <= 0)
		{
			Game.uiSprites[7].x = 22528;
			Game.uiSprites[7].y = 26368;
			return;
		}
		if(Game.fullRepaint)
		{
			Actor.messageTimer = 1000L;
		}
		g.setClip(0, 0, 176, 206);
		Sprite frame;
		(frame = Game.uiSprites[7]).x = 22528;
		frame.y = 22016;
		String text = (String) messages.elementAt(0);
		// On screen 8 the message waits until messageTimer reaches 700.
		if(Game.screenId != 8 || (text != null && Actor.messageTimer >= 700L))
		{
			if(hoveredRecord != -1)
			{
				frame.setAnimation(16);
				frame.paint(g);
			}
			else if(activeSpriteIndex != -1)
			{
				frame.setAnimation(17);
				frame.paint(g);
			}
			else
			{
				frame.setAnimation(15);
				frame.paint(g);
			}
			int[] pos = frame.getAnchor(1);
			Game.font.drawText(g, text.substring(1), pos[0], pos[1], 17, 1);
			frame.getAnchor(3);
		}
		frame.x = 22528;
		frame.y = 26368;
	}
	static void removeFirstMessage()
	{
		if(messages.size() > 0)
		{
			messages.removeElementAt(0);
		}
	}
	/**
	 * Formats seconds as HH:MM, optionally 12-hour. 47100 s gives "01:05 PM"; hour 0 stays "00
	 * AM".
	 */
	static String formatClock(long totalSeconds, boolean twelveHour)
	{
		long hours = totalSeconds / 3600 % 24;
		long minutes = totalSeconds / 60 % 60;
		String minText = "" + minutes;
		String suffix = " AM";
		if(minutes < 10)
		{
			minText = "0" + minText;
		}
		if(twelveHour)
		{
			if(hours >= 12)
			{
				suffix = " PM";
			}
			if(hours > 12)
			{
				hours -= 12;
			}
		}
		String hourText = "" + hours;
		if(hours < 10)
		{
			hourText = "0" + hours;
		}
		String result = hourText + ":" + minText;
		if(twelveHour)
		{
			result = result + suffix;
		}
		return result;
	}
	/**
	 * One clock second counts as a game minute, so 90000 ms shows 01:30 AM. On each new minute the
	 * elapsed minutes, wrapping past the hour (58 to 2 gives 4), are taken off every active timer
	 * (-1 = inactive).
	 */
	static void drawClockAndDecay(Graphics g, boolean skipDraw)
	{
		if(!skipDraw)
		{
			g.setClip(0, 0, 176, 206);
			g.setColor(6073081);
			g.fillRect(80, 0, 96, 10);
			String clock = formatClock(gameClockMs / 1000L * 60L, true);
			Game.font.drawText(g, clock, 80, 1, 20, 0);
		}
		long minute;
		if((minute = gameClockMs / 1000L % 60L) != lastMinute)
		{
			for(int pass = 0; pass < 1; pass++)
			{
				long delta;
				if((delta = minute - lastMinute) < 0L)
				{
					delta = 60L + delta;
				}
				for(int k = 0; k < Actor.statCount; k++)
				{
					if(Actor.timers[k] != -1L)
					{
						Actor.timers[k] -= delta;
						// Timers 21, 18 and 20 lose only one minute when ten or more passed at
						// once; the other timers stop at zero.
						if(delta >= 10L && (k == 21 || k == 18 || k == 20))
						{
							Actor.timers[k] += delta - 1L;
						}
						else if(Actor.timers[k] < 0L)
						{
							Actor.timers[k] = 0L;
						}
					}
				}
			}
		}
		lastMinute = (int) minute;
	}
	/**
	 * Above 1e9 and 1e6 the value keeps two decimals with a comma after the first digit and a
	 * suffix character: 2,345,678 gives "2,34>". Smaller values get thousands commas, e.g.
	 * "12,345".
	 */
	static String formatNumber(int value)
	{
		String result = "";
		if(value > 1000000000)
		{
			int scaled = (int)((long)value * 100 / 1000000000);
			String digits;
			int len = (digits = Integer.toString(scaled)).length();
			for(int k = 0; k < len; k++)
			{
				result = result + digits.substring(k, k + 1);
				if(k == 0)
				{
					result = result + ",";
				}
			}
			result = result + "<";
		}
		else if(value > 1000000)
		{
			int scaled = (int)((long)value * 100 / 1000000);
			String digits;
			int len = (digits = Integer.toString(scaled)).length();
			for(int k = 0; k < len; k++)
			{
				result = result + digits.substring(k, k + 1);
				if(k == 0)
				{
					result = result + ",";
				}
			}
			result = result + ">";
		}
		else
		{
			String digits;
			for(int len = (digits = Integer.toString(value)).length(), k = 0; k < digits.length(); k++)
			{
				result = result + digits.substring(k, k + 1);
				if(k != len - 1 && (len - 1 - k) % 3 == 0)
				{
					result = result + ",";
				}
			}
		}
		return result;
	}
	static void drawStatusBar(Graphics g)
	{
		// Redrawn only in state 0, on a full repaint or after Game.statusDirty is set.
		if((Game.fullRepaint || Game.statusDirty) && Game.state == 0)
		{
			g.setClip(0, 0, 176, 206);
			g.setColor(6073081);
			g.fillRect(0, 188, 176, 18);
			Game.hudSheets[4].drawFrame(g, 0, 0, 10, 205, 0, 0, 0);
			Game.hudSheets[4].drawFrame(g, 18, 0, 166, 197, 0, 0, 0);
			Game.font.drawText(g, GloftMMN2.getText(102 + Game.location), 88, 197, 3, 0);
			Game.statusDirty = false;
		}
	}
	static void drawGoldBar(Graphics g)
	{
		g.setColor(6073081);
		g.setClip(0, 0, 176, 206);
		g.fillRect(0, 0, 80, 10);
		Game.hudSheets[1].drawFrame(g, 52, 0, 8, 1, 0, 0, 0);
		Game.font.drawText(g, formatNumber(Game.actors[0].stats[24]), 24, 1, 20, 0);
	}
	/**
	 * Applies a block of count then (stat, signed amount) pairs. skipOnly just returns the offset
	 * after the block. countOnly returns the stat-24 cost (the value drawGoldBar shows): a
	 * negative amount as positive, otherwise 0, or -1 without a stat-24 pair. In apply mode it
	 * builds "+Name#id" labels, changes the stats and returns -1. For the hero, old and new values
	 * go to statSnapshot.
	 */
	static int applyStatChanges(Actor unit, byte[] data, int start, boolean skipOnly, boolean countOnly)
	{
		if(unit == Game.actors[0])
		{
			if(statSnapshot == null)
			{
				statSnapshot = new int[unit.stats.length << 1];
			}
			for(int k = 0; k < unit.stats.length; k++)
			{
				statSnapshot[k << 1] = unit.stats[k];
			}
		}
		for(int k = 0; k < menuLabels.length; k++)
		{
			menuLabels[k] = null;
		}
		int count = data[start]&255;
		if(skipOnly)
		{
			return start + 1 + (count << 1);
		}
		for(int k = 0; k < count; k++)
		{
			byte stat = data[start + 1 + (k << 1)];
			int amount = data[start + 1 + (k << 1) + 1];
			// Stat-24 amounts are scaled by 5, or by 10 for activity 11 once stateFlags[0] is 19
			// or more. Bytes {2, 24, -3, ...} give a cost of 15 in count-only mode.
			if(stat == 24)
			{
				if(Game.activity == 11 && stateFlags[0] >= 19)
				{
					amount *= 10;
				}
				else
				{
					amount *= 5;
				}
			}
			if(countOnly == false)
			{
				// During activity 11, stat 13 can be applied only while timer 13 is 0. Otherwise a
				// message is queued and the rest of the block is dropped; a successful apply
				// rearms the timer to 720.
				if(Game.activity == 11 && stat == 13 && stateFlags[0] != 10 && stateFlags[0] != 7 && stateFlags[0] != 17)
				{
					if(Actor.timers[13] > 0L)
					{
						if(stateFlags[0] >= 8)
						{
							Actor.queueMessage(250, -1);
						}
						else
						{
							Actor.queueMessage(244, -1);
						}
						Game.subState = 0;
						break;
					}
					itemsDirty = true;
					Actor.timers[13] = 720L;
				}
				menuLabels[k] = GloftMMN2.getText(Actor.statInfo((int)stat, 0));
				if(amount != 0)
				{
					if(amount > 0)
					{
						menuLabels[k] = "+" + menuLabels[k];
					}
					else
					{
						menuLabels[k] = "-" + menuLabels[k];
					}
				}
				// the stat id follows the '#'
				menuLabels[k] = menuLabels[k] + "#" + stat;
				unit.addStat((int)stat, amount);
			}
			else if(stat == 24)
			{
				if(amount < 0)
				{
					return -amount;
				}
				return 0;
			}
		}
		if(unit == Game.actors[0])
		{
			for(int k = 0; k < unit.stats.length; k++)
			{
				statSnapshot[(k << 1) + 1] = unit.stats[k];
			}
		}
		return -1;
	}
	/**
	 * Finds the first record whose first byte equals kind. slotKey -1 returns its index, keys 1
	 * and 3 a little-endian 16-bit value, and other keys one unsigned byte.
	 */
	static int readEntryField(int kind, int slotKey)
	{
		for(int k = 0; k < entryTotal; k++)
		{
			int off = entryOffsets[k];
			if((entryData[off]&255) == kind)
			{
				if(slotKey == -1)
				{
					return k;
				}
				if(slotKey != 1 && slotKey != 3)
				{
					return entryData[off + slotKey]&255;
				}
				return (entryData[off + slotKey]&255)|((entryData[off + slotKey + 1]&255) << 8);
			}
		}
		return -1;
	}
	/**
	 * Collects action rows for the entry's kind that apply to any chapter (255) or the current
	 * one; actionIndices holds four.
	 */
	private static void collectActionsFor(int recIdx)
	{
		if(actionIndices == null)
		{
			actionIndices = new int[4];
		}
		actionMatches = 0;
		short kind = entries[recIdx][0];
		int pos = 0;
		for(int k = 0; k < recordCount; k++)
		{
			int owner;
			if(((owner = recordData[pos]&255) == 255 || owner == Game.chapter) && (recordData[pos + 1]&255) == kind)
			{
				actionIndices[actionMatches++] = k;
			}
			pos += 11;
		}
	}
	static int readActionField(int row, int col)
	{
		return recordData[(row * 11) + col] & 255;
	}
	/**
	 * Starts action row idx on the active sprite. The run lasts repeats * frame count frames and
	 * moveTime comes from the action kind's record. The hero is placed at the target entry's
	 * anchor and its world position is taken from there. Facing follows the action kind, and
	 * sub-state 5 begins.
	 */
	static void startAction(int idx)
	{
		lastActionIndex = (byte)idx;
		int actionKind = readActionField(idx, 5);
		Sprite heroSprite;
		(heroSprite = Game.actorSprites[0]).setAnimation(readActionField(lastActionIndex, 6));
		Game.actors[0].dirty = true;
		heroSprite.flip = 0;
		activeSprite = sprites[activeSpriteIndex];
		actionRepeats = (byte)((readActionField(lastActionIndex, 8) & 254) >> 1);
		// turnTimer = moveTime * 100 * 256 / (distance * 256 / 12): 2 repeats of 6 frames and
		// moveTime 30 give 3000. animEndTime is moveTime * 1000 ms of game clock ahead.
		moveDistance = (actionRepeats & 255) * heroSprite.frameCount(heroSprite.animation);
		moveTime = readEntryField(readActionField(lastActionIndex, 5), 1);
		int pxSpeed = (moveDistance << 8) / 12;
		turnTimer = (moveTime * 100 << 8) / pxSpeed;
		animEndTime = gameClockMs + moveTime * 1000L;
		if(Game.fastMode)
		{
			// In fast mode the whole end timestamp, not only the duration, is shifted down by
			// three bits.
			animEndTime >>= 3;
		}
		moveStep = 0;
		isFollowing = (readActionField(lastActionIndex, 8) & 1) == 1;
		int targetEntry;
		if((actionVariant = (byte) readActionField(lastActionIndex, 9)) == -1)
		{
			int[] anchor;
			if((anchor = getSpriteAnchor(activeSpriteIndex)) != null)
			{
				heroSprite.x = anchor[0] << 8;
				heroSprite.y = anchor[1] << 8;
			}
			targetEntry = activeSpriteIndex;
		}
		else
		{
			int found;
			int[] anchor;
			if((anchor = getSpriteAnchor(found = findEntryByVariant())) != null)
			{
				heroSprite.x = anchor[0] << 8;
				heroSprite.y = anchor[1] << 8;
			}
			targetEntry = found;
		}
		screenToIso((heroSprite.x >> 8) + cameraX, (heroSprite.y >> 8) - 10 + cameraY, Game.actors[0].position);
		int tileFlag;
		// On a free, unblocked cell the hero faces the sprite's middle; otherwise it copies the
		// sprite's flip. Action kinds 4, 20 and 11 then force their own facing.
		if(!isOccupied(tileFlag = tileFlagsAt(Game.actors[0].position[0], Game.actors[0].position[1]), Game.actors[0].position[0], Game.actors[0].position[1], -1, false) && (tileFlag & 3) != 1)
		{
			int[] bnd;
			int mid = (bnd = sprites[activeSpriteIndex].getBounds())[0] + (bnd[2] - bnd[0]) / 2;
			if(heroSprite.x > mid)
			{
				heroSprite.flip = 1;
			}
			else
			{
				heroSprite.flip = 0;
			}
		}
		else
		{
			heroSprite.flip = sprites[targetEntry].flip;
		}
		if(actionKind == 4)
		{
			if(sprites[targetEntry].flip == 0)
			{
				heroSprite.flip = 1;
			}
			else
			{
				heroSprite.flip = 0;
			}
		}
		if(actionKind == 20)
		{
			heroSprite.flip = 0;
		}
		if(actionKind == 11)
		{
			heroSprite.flip = 1;
			Actor.playEffect(0, 6);
		}
		// activeDir keeps the sprite's animation from before kinds 17, 19 and 25 switch to
		// animation 1.
		activeDir = activeSprite.animation;
		if(entries[activeSpriteIndex][0] == 19 || entries[activeSpriteIndex][0] == 17
		   || entries[activeSpriteIndex][0] == 25)
		{
			activeSprite.setAnimation(1);
		}
		Game.subState = 5;
		actionCount = 1;
		int overlayAnim;
		if((overlayAnim = readActionField(lastActionIndex, 10) & 255) != 255)
		{
			Game.overlaySprites[0].x = heroSprite.x;
			Game.overlaySprites[0].y = heroSprite.y;
			Game.overlaySprites[0].flip = heroSprite.flip;
			Game.overlaySprites[0].setAnimation(overlayAnim);
		}
	}
	/**
	 * Animates the stat-change panel one tick per call. Each non-gold label row gets 20 ticks and
	 * slides its bar from the old to the new value. Five ticks after the last row the new values
	 * are committed and the activity's story effects run.
	 */
	static void drawStatChanges(Graphics g)
	{
		Game.statusDirty = true;
		int row = 0;
		Actor hero = Game.actors[0];
		if(Game.animTick == 0)
		{
			// At tick 0, stats 12..23 are reset to their old values so bars start from before the
			// change.
			for(int k = 12; k < 24; k++)
			{
				hero.stats[k] = statSnapshot[k << 1];
			}
			hero.stats[23] = statSnapshot[23 << 1];
		}
		else
		{
			int page = (Game.animTick - 1) / 20;
			int pageRow = Game.animTick - 1 - page * 20;
			int unusedRow = 0;
			for(int k = 0; k < menuLabels.length; k++)
			{
				String label;
				int parsed;
				if((label = menuLabels[k]) != null && (parsed = Integer.parseInt(label.substring((
				                                          label.indexOf(35) + 1), label.length()))) != 24)
				{
					g.setClip(0, 0, 176, 206);
					int rowY = 40 + row * (3 + 18);
					Actor.drawPanel(g, 20, rowY, 154, 18, 3699934, 16777215, 12369084);
					Game.font.drawText(g, label.substring(1, label.indexOf(35)), 22, rowY + 2, 20, 0);
					if(row == page && pageRow < 20)
					{
						// animate the bar from the old value to the new one
						int oldVal = statSnapshot[parsed << 1];
						int newVal;
						int diff = (newVal = statSnapshot[(parsed << 1) + 1]) - oldVal;
						// Normally a value moves over 20 ticks; a change below 20 moves one unit
						// per tick. Going from 50 to 53 shows 50, 50, then 53 at tick 2, and the
						// panel jumps to the next row.
						int stepVal = (pageRow << 8) / 20;
						if(pageRow == 0 && parsed <= 16 && diff > 0)
						{
							GloftMMN2.stopSound();
							GloftMMN2.playSound(2);
						}
						int absDiff = diff;
						if(diff < 0)
						{
							absDiff = -absDiff;
						}
						if(absDiff != 0 && absDiff < 20)
						{
							stepVal = (pageRow << 8) / absDiff;
						}
						if(diff != 0)
						{
							hero.stats[parsed] =
							    (oldVal + ((newVal - oldVal) * stepVal >> 8));
						}
						if(pageRow == 19 || (pageRow == absDiff - 1 && absDiff < 20))
						{
							hero.stats[parsed] = newVal;
						}
						// The row also ends early when nothing changed, or when the value reaches
						// 0 or 100 after the first two ticks.
						if((pageRow == absDiff - 1 && absDiff < 20) || diff == 0 ||
						((hero.stats[parsed] == 0 || hero.stats[parsed] == 100) &&
						pageRow != 0 && pageRow != 1))
						{
							Game.animTick = 20 * (row + 1);
						}
					}
					int maxVal = Actor.statInfo(parsed, 3);
					Game.font.drawText(g, "" + String.valueOf(hero.stats[parsed]) + "/" + maxVal,
					         172, rowY + 2, 24, 1);
					g.setColor(12434932);
					g.fillRect(21, rowY + 2 + 10, 152, 5);
					int barColour;
					// Bars under a quarter of the maximum use one colour, under half a yellow, and
					// otherwise the other colour; stats 17..21 swap the first and last colours.
					int altColour =
					    (barColour = (parsed >= 17
					                        && parsed <= 21) ?
					                       65463 : 16736856) == 65463 ? 16736856 : 65463;
					if(hero.stats[parsed] < maxVal / 4)
					{
						g.setColor(barColour);
					}
					else if(hero.stats[parsed] < maxVal / 2)
					{
						g.setColor(16773251);
					}
					else
					{
						g.setColor(altColour);
					}
					g.setClip(0, 0, 176, 206);
					g.fillRect(21, rowY + 2 + 10,
					           (hero.stats[parsed] * 154 / maxVal) - 2, 5);
					row++;
				}
			}
		}
		// Five ticks after the last row, stats 12..24 take their new values. A talk in progress
		// goes on to sub-state 15; otherwise the activity's effects run and state returns to 0.
		if(Game.animTick - 1 == row * 20 + 5)
		{
			for(int k = 12; k <= 24; k++)
			{
				hero.stats[k] = statSnapshot[(k << 1) + 1];
			}
			if(hoverActorIndex != -1)
			{
				Game.subState = 15;
				return;
			}
			Actor.endTalk();
			// Each activity branch checks the story step in stateFlags[0]. On a match it queues
			// message ids, advances the step, and may change chapter and scene.
			if(Game.activity == 0)
			{
				if(stateFlags[0] == 41)
				{
					Actor.queueMessage(600, -1);
					Actor.queueMessage(601, -1);
					Actor.showNotice(GloftMMN2.getText(601), -1);
					stateFlags[0] = 42;
					Game.changeState(11, 0, 0, false);
					Game.chapter = 4;
					Actor.scene = 2;
				}
				Actor.dayCount = 0;
			}
			else if(Game.activity == 22)
			{
				Actor.refreshAll(false);
				Actor heroUnit;
				if((heroUnit = Game.actors[0]).stats[0] == 0)
				{
					// Activity 22 sets hero stats 4..7 to one of two fixed sets chosen by
					// stats[0], then refreshes the hero's look.
					heroUnit.stats[4] = 5;
					heroUnit.stats[5] = 7;
					heroUnit.stats[7] = 7;
					heroUnit.stats[6] = 3;
				}
				else
				{
					heroUnit.stats[4] = 4;
					heroUnit.stats[5] = 0;
					heroUnit.stats[7] = 0;
					heroUnit.stats[6] = 4;
				}
				Game.updateActorLook(Game.actors[0], 0);
				Actor.refreshAll(true);
				Actor.changed = true;
				Actor.timers[16] = 360L;
				if(stateFlags[0] == 31)
				{
					stateFlags[0] = 34;
					Game.changeState(11, 0, 0, false);
					Game.chapter = 3;
					Actor.scene = 3;
				}
			}
			else if(Game.activity == 15)
			{
				if(stateFlags[0] == 33)
				{
					Actor.queueMessage(627, -1);
					Actor.queueMessage(628, -1);
					Actor.queueMessage(629, -1);
					Actor.queueMessage(630, -1);
					Actor.showNotice(GloftMMN2.getText(630), -1);
					stateFlags[0] = 34;
					Game.changeState(11, 0, 0, false);
					Game.chapter = 3;
					Actor.questFlags[3] = 1;
					Actor.scene = 3;
				}
			}
			else if(Game.activity == 19)
			{
				if(stateFlags[0] == 3)
				{
					Actor.queueMessage(606, Actor.friendId);
					Actor.queueMessage(607, Actor.friendId);
					Actor.queueMessage(608, -1);
					Actor.showNotice(GloftMMN2.getText(608), -1);
					Game.changeState(11, 0, 0, false);
					Actor.questFlags[2] = 1;
					Game.chapter = 1;
					Actor.scene = 2;
					stateFlags[0] = 5;
				}
			}
			else if(Game.activity == 1)
			{
				if(stateFlags[0] == 1)
				{
					Game.changeState(17, 0, 0, false);
					stateFlags[0] = 2;
					Actor.queueMessage(604, Actor.friendId);
					Actor.showMessage(GloftMMN2.getText(604), Actor.friendId);
				}
			}
			else if(Game.activity == 2)
			{
				if(stateFlags[0] == 2)
				{
					Game.changeState(25, 0, 0, false);
					stateFlags[0] = 3;
					Actor.queueMessage(605, Actor.friendId);
					Actor.showMessage(GloftMMN2.getText(605), Actor.friendId);
					Actor.questFlags[0] = 1;
				}
			}
			else if(Game.activity == 11)
			{
				Actor.dayCount++;
				if(stateFlags[0] == 8)
				{
					stateFlags[0] = 9;
					Actor.queueMessage(607, 3);
					Actor.queueMessage(608, 3);
					Actor.timers[24] = 360L;
				}
				if(stateFlags[0] == 28)
				{
					Actor.queueMessage(617, Actor.contactId);
					Actor.queueMessage(619, Actor.neighbourId);
					Actor.queueMessage(620, Actor.helperId);
					Actor.queueMessage(621, Actor.helperId);
					Actor.queueMessage(622, -1);
					Actor.queueMessage(623, -1);
					Actor.showNotice(GloftMMN2.getText(623), -1);
					Actor.timers[24] = 360L;
					stateFlags[0] = 46;
					Game.changeState(11, 0, 0, false);
					Game.chapter = 5;
					Actor.scene = 3;
				}
				if(stateFlags[0] == 21)
				{
					stateFlags[0] = 31;
					Actor.queueMessage(618, Actor.helperId);
					Actor.queueMessage(619, -1);
					Actor.queueMessage(620, -1);
					Actor.queueMessage(621, Actor.helperId);
					Actor.queueMessage(622, -1);
					Actor.showNotice(GloftMMN2.getText(622), -1);
					Game.changeState(11, 0, 0, false);
					Game.chapter = 3;
					Actor.scene = 0;
				}
				if(Actor.timers[13] == 0L)
				{
					Actor.timers[13] = 720L;
				}
			}
			Game.activity = -1;
			Actor.timers[17] = 0L;
			hero.finishActivity();
			Game.state = 0;
			Game.fullRepaint = true;
		}
	}
	/**
	 * Advances every active NPC by one step and updates hero distances. Busy actors, and actors
	 * whose linked partner is busy, skip movement. Mode state[11] is not 2 or 3: cycle a scripted
	 * animation. Mode 2 while hovered: face the hero. Otherwise walk between kind-39 waypoint
	 * entries.
	 */
	static void updateActors()
	{
		int[] pos = new int[]
		{
			0,
			0
		};
		nearestIndex = -1;
		for(int k = 1; k < Game.actors.length; k++)
		{
			if(Game.actors[k] != null && Game.actors[k].isActive())
			{
				Actor unit = Game.actors[k];
				actorStep:
				{
					if(Actor.canAct() && unit.busy == false)
					{
						Sprite sp = Game.actorSprites[unit.state[5] & 255];
						byte linked;
						if((linked = unit.state[12]) != 0)
						{
							Actor linkedUnit;
							if((linkedUnit = Game.actors[linked]).busy)
							{
								break actorStep;
							}
							if(unit.state[3] != 1 && linkedUnit.state[3] == 1)
							{
								sp.setAnimation(0);
								break actorStep;
							}
						}
						int mode;
						if((mode = unit.state[11]&255) != 2 && mode != 3)
						{
							// state[9] counts calls and state[8] and state[10] bound the cycle. At
							// limit - 1, or at 0 with limit 0, the mode animation plays; at
							// state[10] - 1 the count resets; otherwise the sprite returns to idle
							// when its animation ends.
							int step = unit.state[9]&255;
							int limit;
							if((limit = unit.state[8]&255) == 0 && step == 0 || step == limit -
							    1)
							{
								sp.setAnimation(mode);
								unit.state[9] = (byte)(unit.state[9] + 1);
							}
							else if(step == (unit.state[10]&255) -
							         1)
							{
								unit.state[9] = 0;
							}
							else
							{
								if(sp.isAnimationEnded())
								{
									sp.setAnimation(0);
								}
								unit.state[9] = (byte)(unit.state[9] + 1);
							}
						}
						else if(mode != 3 && hoverActorIndex == unit.state[6])
						{
							sp.setAnimation(0);
							steerTowards(unit, Game.actors[0]);
						}
						else
						{
							short[] ent = entries[unit.state[14] & 255];
							// Route start: the actor's own owner bits are cleared from its old
							// cell, it is put back at its spawn entry, and the first waypoint id
							// comes from field 8.
							if(unit.state[18] == -1)
							{
								if(unit.waypoint == null)
								{
									unit.waypoint = new int[2];
								}
								unit.state[18] = (byte)ent[8];
								int cellIdx = (unit.position[0] >> 8) + (unit.position[1] >> 8)
								                                         * mapWidth;
								cellFlags[cellIdx] = (short)(cellFlags[cellIdx] & ~0x3E00);
								entryToWorld(unit.state[14], unit.position);
								unit.setPosition(unit.position[0], unit.position[1]);
							}
							int entIdx;
							entryToWorld(entIdx = findRecordIndex(39, unit.state[18]), unit.waypoint);
							int ux = unit.position[0];
							int uy = unit.position[1];
							int[] target = unit.waypoint;
							unit.dirty = true;
							int vx = target[0] - unit.position[0];
							int vy = target[1] - unit.position[1];
							int unusedV = 0;
							int dist;
							if((dist = GloftMMN2.isqrt((long)(vx * vx + vy * vy))) > 0)
							{
								vx = (vx << 8) / dist;
								vy = (vy << 8) / dist;
							}
							int arrived;
							if(dist <= 32)
							{
								unit.position[0] = target[0];
								unit.position[1] = target[1];
								arrived = 1;
							}
							else
							{
								// three candidate cells of five values: x, y, free, distance from start, distance to target
								int[] cand = new int[]
								{
									0, 0, 0, 0, 0,
									0, 0, 0, 0, 0,
									0, 0, 0, 0, 0
								};
								// Each call moves 240/1000 of the unit direction: 61 units for
								// length 256. Within 32 units of the waypoint the actor snaps to
								// it.
								int nx = unit.position[0] + (vx * 60 << 1) / 1000;
								int ny = unit.position[1] + (vy * 60 << 1) / 1000;
								int tileNx = nx >> 8;
								int tileNy = ny >> 8;
								int curTx = unit.position[0] >> 8;
								int curTy = unit.position[1] >> 8;
								int dxT = tileNx - curTx;
								int dyT = tileNy - curTy;
								cand[0] = tileNx;
								cand[1] = tileNy;
								// Side candidates are the two perpendicular neighbours when moving
								// along one axis, and the two axis neighbours when moving
								// diagonally. From tile (5,5) heading to (6,5) they are (5,6) and
								// (5,4).
								if(dxT == 0 || dyT == 0)
								{
									cand[5] = curTx - dyT;
									cand[6] = curTy + dxT;
									cand[10] = curTx + dyT;
									cand[11] = curTy - dxT;
								}
								else
								{
									cand[5] = curTx + dxT;
									cand[6] = curTy;
									cand[10] = curTx;
									cand[11] = curTy + dyT;
								}
								for(int c = 0; c < 3; c++)
								{
									int base = c * 5;
									int wx = (cand[base] << 8) + 127;
									int wy = (cand[base + 1] << 8) + 127;
									if(c == 0)
									{
										wx = nx;
										wy = ny;
									}
									int tileFlag;
									int open =
									    ((tileFlag = tileFlagsAt(wx, wy)) != 1) ? 1 : 0;
									// unit is never the hero here, so isOccupied treats any other
									// actor's cell as taken.
									int clear =
									    isOccupied(tileFlag, wx, wy, unit.state[6],
									               unit == Game.actors[0]) ? 0 : 1;
									int ok = 0;
									if(open != 0 && clear != 0)
									{
										ok = 1;
									}
									cand[base + 2] = ok;
									cand[base + 3] =
									    scaledDistance(curTx, curTy, cand[base], cand[base + 1]);
									cand[base + 4] = scaledDistance(target[0] >> 8,
									                                      target[1] >> 8, cand[base],
									                                      cand[base + 1]);
								}
								// When straight ahead is not free, the free candidate closest to
								// the target sets the new direction; if none is free the direction
								// is kept.
								if(cand[2] != 1)
								{
									int bestC =  -1;
									int bestD = 100000;
									for(int c = 0; c < 3; c++)
									{
										int base = c * 5;
										if(cand[base + 2] == 1 && cand[base + 4] <
										        bestD)
										{
											bestD = cand[base + 4];
											bestC = c;
										}
									}
									if(bestC !=  -1)
									{
										int base = bestC * 5;
										int ddx = cand[base] - curTx << 8;
										int ddy = cand[base + 1] - curTy << 8;
										int unusedD = 0;
										int len =
										    GloftMMN2.isqrt((long)(ddx * ddx + ddy * ddy));
										vx = (ddx << 8) / len;
										vy = (ddy << 8) / len;
									}
								}
								unit.position[0] =
								    unit.position[0] + (vx * 60 << 1) / 1000;
								unit.position[1] =
								    unit.position[1] + (vy * 60 << 1) / 1000;
								steerActor(unit, vx, vy, 3, 2);
								arrived = 0;
							}
							int px = unit.position[0];
							int py = unit.position[1];
							// If the draw queue is frozen and this actor has just walked into
							// view, canInteract is set and the queue cleared so layer 3 rebuilds
							// it with the actor.
							if(canInteract == false)
							{
								int[] view = new int[2];
								isoProject(ux, uy, view);
								if(view[0] < cameraX || view[0] > cameraX
								    + 176 || view[1] < cameraY || view[1]
								    > cameraY + 180)
								{
									isoProject(px, py, view);
									if(canInteract = view[0] >= cameraX &&
									                 view[0] <= cameraX + 176 && view[1] >=
									                 cameraY && view[1] <= cameraY + 180)
									{
										drawQueue.removeAllElements();
									}
								}
							}
							// The old coordinates are put back before setPosition is called with
							// the new ones, so setPosition starts from where the actor was before
							// this step.
							unit.position[0] = ux;
							unit.position[1] = uy;
							unit.setPosition(px, py);
							if(arrived != 0)
							{
								short[] nextEnt;
								short tail;
								// At a waypoint, field 4 says what follows: -3 stops the walk, -2
								// hides the actor off-map at -500, any other value is the next
								// waypoint id.
								if((tail = (nextEnt = entries[entIdx])[4]) == -3)
								{
									unit.setBehaviour(0,  -1,  -1);
								}
								else if(tail == -2)
								{
									unit.state[20] = 0;
									unit.setPosition(-500, -500);
								}
								else
								{
									unit.state[18] = (byte)nextEnt[4];
								}
								Game.mapDirty = true;
							}
						}
					}
				}
				// heroDistance is the squared distance with each axis term shifted down by 8; only
				// actors with a bubble compete for nearestIndex.
				pos[0] = Game.actors[0].position[0] - Game.actors[k].position[0];
				pos[0] = pos[0] * pos[0] >> 8;
				pos[1] = Game.actors[0].position[1] - Game.actors[k].position[1];
				pos[1] = pos[1] * pos[1] >> 8;
				Game.actors[k].heroDistance = pos[0] + pos[1];
				if(Game.actors[k].bubble != null)
				{
					if(nearestIndex == -1 || Game.actors[k].heroDistance <
					        Game.actors[nearestIndex].heroDistance)
					{
						nearestIndex = (byte)k;
					}
				}
			}
		}
		// Cleared each frame so renderLayer can draw the interaction pointer once in the next
		// frame.
		interactionLatched = false;
	}
	/**
	 * Advances the animation frame of every active NPC sprite, only while actors may act.
	 */
	static void updateActorSprites()
	{
		if(Actor.canAct() == false)
		{
			return;
		}
		for(int k = 1; k < Game.actors.length; k++)
		{
			if(Game.actors[k] != null && Game.actors[k].isActive())
			{
				Game.actorSprites[Game.actors[k].state[5]].update();
			}
		}
	}
	/**
	 * Reads pack "/8". Entry 0 is a count and 11-byte action rows, entry 1 the name index, and
	 * entry 2 records that start with a 6-byte header whose byte 5 counts 2-byte pairs. A byte
	 * then counts sub-records, each 3 bytes plus two bytes per count in its byte 2. A failure
	 * leaves the tables as far as they got.
	 */
	static void loadActionTables()
	{
		try
		{
			GloftMMN2.openPack("/8");
			GloftMMN2.seekEntry(0);
			GloftMMN2.readBytes(recordData = new byte[(recordCount = GloftMMN2.readByte())
			                             * 11]);
			nameIndex = GloftMMN2.readEntry(1);
			entryOffsets =
			    new int[entryTotal = (entryData = GloftMMN2.readEntry(2))[0]&255];
			entryTimers = new long[entryTotal];
			int pos = 1;
			for(int k = 0; k < entryTotal; k++)
			{
				entryOffsets[k] = pos;
				pos += 6 +
				       ((entryData[pos + 5]&255) << 1);
				int count = entryData[pos]&255;
				pos++;
				for(int m = 0; m < count; m++)
				{
					pos += 3 +
					       ((entryData[pos + 2]&255) << 1);
				}
			}
			GloftMMN2.closePack();
		}
		catch(Exception e)
		{
		}
	}
}
