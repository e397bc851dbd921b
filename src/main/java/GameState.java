import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game canvas and all race state: the track and event data, the cars, the frame, the renderer
 * and the HUD. One frame is frame(dt); the thread only times it.
 */
final class GameState extends Canvas implements Runnable {
	private static GloftFAF5 midlet;
	static boolean running;

	// Entities
	static RaceCanvas player;
	/**
	 * The rivals and the player, ordered by race position, leader first.
	 */
	static RaceCanvas[] cars;
	static int lastCarIndex;
	static RaceCanvas chaser;
	static RaceCanvas harrow;
	static RaceCanvas bonusCar;
	static final RaceCanvas[] traffic = new RaceCanvas[4];
	/**
	 * Draws nothing (type 6): the renderer projects road points through it.
	 */
	private static RaceCanvas probe;

	// Race state
	/**
	 * 50 the count-down, 51 racing, 54 a crashed player waiting to be put back on the road.
	 */
	static int state;
	private static int nextState;
	static int stateDelay;
	static boolean raceOver;
	static int raceStarted;
	/**
	 * In ms: counts up, down from the limit in modes 1 and 9, and only while drifting in mode 2.
	 */
	static long raceTime;
	/**
	 * Seconds added to the time in mode 3.
	 */
	static long bonusTime;
	/**
	 * Mode 7's clock, in ms.
	 */
	static int timeLeft;
	static int lapCount;
	static int trackLength;
	static int bestRank;
	static long totalScore;
	static int raceScore;
	static final int[][] stats = new int[10][2];
	static int nitroMeter;
	static int checkpointStreak;
	static int collectedCount;
	private static int knockouts;
	static String resultText = "";
	static int driftCombo;
	static int driftComboTimer;
	static int driftDistance;
	static int driftTier;
	static String driftLabel = "";
	static int driftLabelTime;
	static String popupText = "";
	static int popupVisible;
	static int popupTime;
	static String aiMessage = "";
	static int aiMessageTime;
	static int rivalGap;
	static int prevRivalGap;
	static int leadBonus;
	static int leadBonusTime;
	static int leadDelay;
	static int hudDirty;
	static int motionBlur;
	static int frameCounter;
	static boolean trafficEnabled;
	static int trafficTimer;
	static boolean chaseDisabled = true;
	private static boolean harrowEnabled;
	static final int[] harrowStages = { 5 };
	static boolean driftEnabled = true;
	static boolean wetTrack;
	static int weather;
	static int detailLevel = 1;
	static boolean altView;
	static int viewMode;
	static int tiltMode;
	static int cameraTilt;
	static int cameraOffset;
	static int viewAngle;
	static boolean soundEnabled = true;
	static int currentStage;
	static int selectedCar;
	static int selectedPaint;
	static int currentCup;
	static int currentTrack;
	static int totalCurve;
	static int totalSlope;

	// Track: 1024 units to a 10 m segment, worldX across the road from its centre
	static final int laneWidth = 400;
	static final byte laneCount = 4;
	static final int roadHalfWidth = 800;
	static final int roadMargin = 400;
	static final int firstLaneX = -roadHalfWidth + (laneWidth >> 1);
	/**
	 * Sections of the lap, five ints each: segments, curve, slope (2048ths of a turn), closed lanes
	 * and kerbs (segLanes bits), roadside surface.
	 */
	private static final int[] trackSections = { 10, 0, 0, 0, 0, 12, 16, 0, 0, 0, 8, 0, 0, 0, 0, 6, 0, 20, 0, 0, 4, 0,
			-20, 0, 0, 10, 0, 0, 0, 0, 14, -20, 0, 0, 1, 10, 0, 0, 4, 0, 12, 12, 0, 0, 1, 8, 0, 0, 0x30, 0, 14, -14, 0, 0,
			0, 12, 0, 0, 0, 0 };
	/**
	 * 120 for the sections listed, so a lap is 122880 units.
	 */
	static int segmentCount;
	static int[] segCurve;
	static int[] segSlope;
	static int[] segLanes;
	/**
	 * Two bytes a segment: [2s+1] the road surface, an index into RaceCanvas.trackColors.
	 */
	static byte[] segSurface;
	static int[] leftSurface;
	static int[] rightSurface;
	/**
	 * Roadside surfaces, 8 ints each: [2] steer loss, [3] speed penalty, [4] base drag, [5] engine
	 * drag, [6] brake drag (all percent), [7] its trackColors index. 0 grass, 1 sand.
	 */
	static final int[] surfaceData = { 0, 0, 30, 40, 40, 30, 20, 1, 0, 0, 20, 30, 30, 20, 30, 0 };
	/**
	 * Slot 0 holds the track's obstacle, slot 1 the event's pickup.
	 */
	static final int objectsPerSegment = 2;
	/**
	 * Packed as kind in bits 28 and up (3 obstacle, 1 pickup), flags in bits 16-27, and an index
	 * in the low 16 bits.
	 */
	static int[] segObjects;
	static int[] objectOffsets;
	/**
	 * Parts of 5 ints: left and right extent from the object's offset, height in pixels at full
	 * scale, colour, unused.
	 */
	static final int[][] obstacleShapes = { { 0, 380, 16, 0xE0E0E0, 0 }, { 0, 120, 40, 0x206020, 0 } };
	/**
	 * Obstacles, four ints each: segment, shape, flags (2 mirrors it to the left side), offset from
	 * the road edge.
	 */
	private static final int[] trackObstacles = { 50, 0, 0, -400, 85, 0, 2, -400, 4, 1, 0, 200, 14, 1, 2, 200, 24, 1, 0,
			200, 54, 1, 2, 200, 64, 1, 0, 200, 94, 1, 2, 200, 104, 1, 0, 200, 114, 1, 2, 200 };
	/**
	 * The events, one a mode: [0] mode, [1..3] drift tier times (ms), [4] time limit (s), [5] laps,
	 * [6] rivals, [7] traffic, [8] the lap from which the police chase (0 none), [9] roadblocks,
	 * [10] weather, [11] wet track.
	 */
	static final int[][][] levelData = { { { 0, 0, 0, 0, 0, 3, 3, 0, 0, 0, 0, 0 },
			{ 1, 0, 0, 0, 90, 99, 1, 0, 0, 0, 0, 0 }, { 2, 3000, 6000, 10000, 0, 2, 0, 0, 0, 0, 0, 0 },
			{ 3, 0, 0, 0, 0, 2, 0, 0, 0, 0, 50, 0 }, { 4, 0, 0, 0, 0, 2, 3, 0, 0, 1, 0, 0 },
			{ 5, 0, 0, 0, 0, 3, 1, 0, 0, 1, 0, 0 }, { 6, 0, 0, 0, 0, 3, 3, 1, 0, 0, 53, 1 },
			{ 7, 0, 0, 0, 40, 3, 0, 0, 2, 0, 0, 0 }, { 8, 0, 0, 0, 0, 2, 3, 1, 2, 0, 51, 0 },
			{ 9, 0, 0, 0, 90, 99, 0, 0, 0, 0, 0, 0 } } };
	/**
	 * Each event's pickups, 9 ints each: [0] type (0 nitro, 1 points, 2 time, 3 checkpoint, 4
	 * collectable), [1] segment, [2] value, [3] lap or -1 for every lap, [5] offset from the right
	 * road edge, [7] state (0 there, 2 taken).
	 */
	static final int[][][] pickupData = { { { 0, 20, 4, -1, 0, -700, 0, 0, 0, 1, 50, 100, -1, 0, -300, 0, 0, 0 },
			{ 0, 30, 4, -1, 0, -700, 0, 0, 0 }, { 0, 60, 4, -1, 0, -700, 0, 0, 0 },
			{ 3, 16, 5, -1, 0, -985, 0, 0, 0, 3, 36, 5, -1, 0, -585, 0, 0, 0, 3, 70, 5, -1, 0, -985, 0, 0, 0, 3, 100, 5,
					-1, 0, -1385, 0, 0, 0 },
			{ 0, 30, 4, -1, 0, -700, 0, 0, 0, 1, 70, 50, -1, 0, -700, 0, 0, 0 }, { 0, 30, 4, -1, 0, -700, 0, 0, 0 },
			{ 0, 30, 4, -1, 0, -700, 0, 0, 0 },
			{ 3, 30, 8000, -1, 0, -985, 0, 0, 0, 3, 90, 8000, -1, 0, -985, 0, 0, 0, 2, 60, 0, -1, 0, 100, 0, 0, 0 },
			{ 0, 30, 4, -1, 0, -700, 0, 0, 0 },
			{ 0, 10, 4, -1, 0, -700, 0, 0, 0, 1, 20, 100, -1, 0, -700, 0, 0, 0, 3, 30, 3, -1, 0, -985, 0, 0, 0, 4, 40, 1,
					-1, 0, -700, 0, 0, 0, 4, 50, 1, -1, 0, -300, 0, 0, 0, 4, 80, 1, -1, 0, -1100, 0, 0, 0 } } };

	// Cars: [0] top speed (km/h), [1] brake (km/h a second), [2] steer rate, [3] half width, [4]
	// length, [5] sprite sheet, [6] palette offset, [7] palette set, [8] the rivals' car
	static final int[][] carDefs = { { 220, 70, 200, 90, 450, 4, 0, 0, 1 }, { 220, 70, 200, 90, 450, 4, 1, 0, 1 },
			{ 120, 50, 100, 100, 500, 4, 2, 0, 2 }, { 250, 80, 200, 90, 450, 4, 3, 0, 3 },
			{ 100, 50, 0, 300, 200, 3, 4, 0, 4 } };
	/**
	 * [0] the decal, 0 none.
	 */
	static final byte[][] carInfo = { { 1 } };
	static final int[][] palettes = { { 0xD02020, 0x2040D0, 0xE0C020 } };
	static final int[] engineVibrationDelays = { toTicks(120), toTicks(80), toTicks(50) };
	/**
	 * Body colours of the scaled cars, by frame plus palette offset.
	 */
	private static final int[] bodyColors = { 0x2060E0, 0x20B040, 0xE0A020, 0xF0F0F0, 0xC02080, 0x808080, 0x4040A0,
			0xA0A0A0 };

	// Drawing
	static Sprite[] sprites = new Sprite[77];
	static Sprite rankSprite;
	/**
	 * [frame][0]: width, height and colour of a scaled frame.
	 */
	static final int[][][] spriteBounds = new int[80][1][];

	// View, filled by the renderer for the visible segments, slot 0 the camera's
	private static final int viewCount = 24;
	static final int[] viewSegments = new int[viewCount];
	static final int[] viewDepthScale = new int[viewCount];
	static final int[] viewDepthOffset = new int[viewCount];
	static final int[] viewXScale = new int[viewCount];
	static final int[] viewXOffset = new int[viewCount];
	static final int[] viewYScale = new int[viewCount];
	static final int[] viewYOffset = new int[viewCount];
	static final int[] viewRoadX = new int[viewCount];
	static final int viewCenterX = 88;
	static final int focalLength = 160;
	static int horizonY = 60;
	static int baseScale;

	// Keys and sound
	private static final boolean[] held = new boolean[10];
	private static final boolean[] tapped = new boolean[10];
	private static final Player[] channels = new Player[2];
	private static final int[] channelSound = { -1, -1 };
	/**
	 * When each channel's tone ends, in ms: the emulator's players do not report their state.
	 */
	private static final long[] channelEnd = new long[2];

	static {
		segmentCount = 0;
		for (int i = 0; i < trackSections.length; i += 5) {
			segmentCount += trackSections[i];
		}
		segCurve = new int[segmentCount];
		segSlope = new int[segmentCount];
		segLanes = new int[segmentCount];
		segSurface = new byte[segmentCount << 1];
		leftSurface = new int[segmentCount];
		rightSurface = new int[segmentCount];
		for (int i = 0, s = 0; i < trackSections.length; i += 5) {
			for (int n = 0; n < trackSections[i]; n++, s++) {
				segCurve[s] = trackSections[i + 1];
				segSlope[s] = trackSections[i + 2];
				segLanes[s] = trackSections[i + 3];
				// Every segment gets road colour 2; the even bytes stay 0.
				segSurface[(s << 1) + 1] = 2;
				leftSurface[s] = trackSections[i + 4];
				rightSurface[s] = trackSections[i + 4];
			}
		}
		segObjects = new int[segmentCount * objectsPerSegment];
		objectOffsets = new int[segmentCount * objectsPerSegment];
		for (int i = 0; i < trackObstacles.length; i += 4) {
			// Obstacles go in slot 0. A second obstacle in the same segment replaces the first.
			int slot = trackObstacles[i] * objectsPerSegment;
			segObjects[slot] = 3 << 28 | trackObstacles[i + 2] << 16 | trackObstacles[i + 1];
			objectOffsets[slot] = trackObstacles[i + 3];
		}
	}

	/**
	 * Builds the sprites and the entities that live through every event.
	 */
	GameState(GloftFAF5 m) {
		midlet = m;
		setFullScreenMode(true);
		sprites[1] = new Sprite(6, 6, 0xFF8000, 3);
		sprites[3] = new Sprite(6, 6, 0xFFFF80, 3);
		sprites[4] = new Sprite(40, 22, 0xC0C0C0, 1);
		sprites[5] = new Sprite(30, 30, 0xFFFFFF, 4);
		sprites[76] = new Sprite(176, 2, 0xA0A0C0, 1);
		rankSprite = new Sprite(10, 10, 0x000000, 10);
		// The scaled frames: cars and their shadows, the chaser's light bars, the roadblock, then dust
		// and smoke
		for (int i = 0; i < spriteBounds.length; i++) {
			spriteBounds[i][0] = new int[] { 40, 22, 0x202020 };
		}
		spriteBounds[67][0] = spriteBounds[69][0] = new int[] { 24, 5, 0x3050FF };
		spriteBounds[72][0] = new int[] { 70, 18, 0xE04040 };
		for (int i = 73; i < spriteBounds.length; i++) {
			spriteBounds[i][0] = new int[] { 8, 5, 0xC8C8C8 };
		}
		RaceCanvas.carSprite = new Sprite(40, 20, 0, 1);
		RaceCanvas.wheelSprite = new Sprite(44, 6, 0x101010, 2);
		RaceCanvas.shadowSprite = new Sprite(8, 4, 0, 1);
		RaceCanvas.effectSprite = new Sprite(30, 10, 0xB0B0B0, 4);
		RaceCanvas.trackSprite = new Sprite(46, 4, 0x303030, 1);
		// Reads selectedCar and selectedPaint as they are at construction. selectedPaint must be
		// below 3.
		RaceCanvas.carSprite.setPalette(palettes[carDefs[selectedCar][7]][selectedPaint]);
		player = new RaceCanvas(0);
		applyCarSetup(selectedCar, player);
		chaser = new RaceCanvas(3);
		applyCarSetup(3, chaser);
		harrow = new RaceCanvas(4);
		applyCarSetup(4, harrow);
		for (int i = 0; i < traffic.length; i++) {
			traffic[i] = new RaceCanvas(2);
			applyCarSetup(2, traffic[i]);
		}
		probe = new RaceCanvas(6);
	}

	static int toSpeed(int kmh) {
		// km/h times 10/36 gives m/s, in 4096ths: 220 gives 250311. Values over about 52428
		// overflow.
		return kmh * 4096 * 10 / 36;
	}

	static int toTicks(int ms) {
		// Rounds down: 500 ms gives 2048. Values over about 524287 ms overflow.
		return ms * 4096 / 1000;
	}

	static int approach(int a, int b, int t) {
		// t in 4096ths: 0 gives a, 4096 gives b, approach(0, 100, 1024) gives 25.
		return a + (b - a) * t / 4096;
	}

	static boolean isMode(int mode) {
		return levelData[currentCup][currentTrack][0] == mode;
	}

	/**
	 * True when the event's mode is t, or when it is not and b is false.
	 */
	static boolean isModeType(int t, boolean b) {
		return isMode(t) == b;
	}

	/**
	 * The bend at a segment as a heading angle, which a drift settles onto.
	 */
	static int curveAt(int seg) {
		// A curve of 16 gives 64.
		return segCurve[seg] << 2;
	}

	/**
	 * Sizes, speeds and gears of car def on an entity. Five gears of a fifth of the top speed each,
	 * the higher ones slower to climb.
	 */
	static void applyCarSetup(int def, RaceCanvas car) {
		int[] d = carDefs[def];
		int top = toSpeed(d[0]);
		car.topSpeed = top;
		car.brakeRate = toSpeed(d[1]);
		car.baseAccel = d[2];
		car.speedThresholds = new int[6];
		car.bandLengths = new int[6];
		for (int i = 1; i < 6; i++) {
			// Slot 0 stays 0. The bands take from 4915 ticks for gear 1 up to 11468 for gear 5.
			car.speedThresholds[i] = top * i / 5;
			car.bandLengths[i] = toTicks(800 + 400 * i);
		}
		car.nitroCap3 = top + toSpeed(30);
		car.nitroCap4 = top + toSpeed(60);
		car.nitroCap5 = top + toSpeed(100);
		// A car turned by its steering frame shows more of its side
		car.bodySizes = new int[12];
		// Frame 5 gets the bare half width and frames 0 and 10 get 20 more; 90 gives 90 to 110.
		for (int i = 0; i < 11; i++) {
			car.bodySizes[i] = d[3] + Math.abs(i - 5) * 4;
		}
		car.bodySizes[11] = d[4];
		car.spriteIndex = d[5];
		car.effectOffset = d[6];
	}

	/**
	 * Sets up the event currentCup/currentTrack: its cars, pickups and rules, then the grid and the
	 * count-down.
	 */
	static void newRace() {
		int[] row = levelData[currentCup][currentTrack];
		currentStage = currentTrack;
		lapCount = row[5];
		// Three laps of 120 segments give 360.
		trackLength = lapCount * segmentCount;
		// Rivals take slots 0 to row[6] - 1 and the player the last. With no rivals the player is
		// alone and orderCars leaves its raceIndex.
		cars = new RaceCanvas[row[6] + 1];
		for (int i = 0; i < row[6]; i++) {
			cars[i] = new RaceCanvas();
			cars[i].initRival(i, i % 3);
		}
		cars[row[6]] = player;
		lastCarIndex = cars.length - 1;
		trafficEnabled = row[7] != 0;
		trafficTimer = 0;
		harrowEnabled = row[9] != 0;
		weather = row[10];
		wetTrack = row[11] != 0;
		int[] pickups = pickupData[currentCup][currentTrack];
		// Only the pickup slots are cleared; the obstacles stay.
		for (int s = 1; s < segObjects.length; s += objectsPerSegment) {
			segObjects[s] = 0;
		}
		for (int i = 0; i < pickups.length; i += 9) {
			// pickupData is shared between runs, so taken pickups are reset to show again.
			pickups[i + 7] = 0;
			// Two pickups in one segment leave only the later one placed.
			segObjects[pickups[i + 1] * objectsPerSegment + 1] = 1 << 28 | i / 9;
		}
		raceOver = false;
		raceStarted = 0;
		resultText = "";
		raceScore = 0;
		nitroMeter = 0;
		knockouts = 0;
		driftCombo = driftComboTimer = driftDistance = driftTier = 0;
		driftLabelTime = popupTime = popupVisible = aiMessageTime = 0;
		driftLabel = popupText = aiMessage = "";
		rivalGap = prevRivalGap = leadBonus = leadBonusTime = leadDelay = 0;
		motionBlur = 0;
		// Mode 7's 40 s gives 40000.
		timeLeft = row[4] * 1000;
		cameraOffset = cameraTilt = viewAngle = tiltMode = 0;
		totalCurve = totalSlope = 0;
		chaseDisabled = true;
		chaser.active = false;
		harrow.active = false;
		for (int i = 0; i < traffic.length; i++) {
			traffic[i].active = false;
		}
		player.penaltyTime = player.boostTime = 0;
		RaceCanvas.clearEffect();
		RaceCanvas.resetSkidMarks();
		RaceCanvas.initRace();
		// raceOver must already be false here, since racing() reads it for the player.
		orderCars();
		for (int i = 0; i < cars.length; i++) {
			cars[i].aiState = 0;
		}
		state = 50;
		// 12288 ticks.
		stateDelay = toTicks(3000);
	}

	/**
	 * One frame of dt ticks.
	 */
	static void frame(int dt) throws Exception {
		// Ticks back to ms: 163 ticks gives 39, losing the ms toTicks rounded off.
		MathUtil.frameTime = dt * 1000 >> 12;
		for (int k = 0; k < 10; k++) {
			if (held[k] || tapped[k]) {
				// keys[k] counts frames held, capped at 100. A press released before this frame
				// still counts for one frame through tapped.
				if (MathUtil.keys[k] < 100) {
					MathUtil.keys[k]++;
				}
			} else {
				MathUtil.keys[k] = 0;
			}
			tapped[k] = false;
		}
		frameCounter++;
		if (MathUtil.wasKeyPressed(0)) {
			altView = !altView;
			viewMode = altView ? 1 : 0;
		}
		// popupTime counts frames, not ticks.
		if (popupTime > 0 && --popupTime == 0) {
			popupVisible = 0;
		}
		if (driftLabelTime > 0) {
			driftLabelTime--;
		}
		if (aiMessageTime > 0) {
			aiMessageTime--;
		}
		if (motionBlur > 0) {
			motionBlur--;
		}
		// The meter holds 1000: drifts and pickups fill it no further
		if (nitroMeter > 1000) {
			nitroMeter = 1000;
		}
		// During the count-down and state 54 the frame goes no further until stateDelay runs out.
		// Callers of changeState set stateDelay.
		if (state != 51) {
			stateDelay -= dt;
			if (stateDelay > 0) {
				return;
			}
			if (state == 54) {
				// Back on the road, no further out than the outer lanes, at a standstill
				int x = Math.max(-roadHalfWidth + (laneWidth >> 1), Math.min(roadHalfWidth - (laneWidth >> 1), player.worldX));
				player.spawnEntity(player.lap, player.segment, player.lapPosition, x, 0);
				cameraOffset = 0;
				RaceCanvas.clearEffect();
			} else {
				// The start signal. Mode 1's rival cruises ahead of the player; the others race.
				raceStarted = 1;
				for (int i = 0; i < cars.length; i++) {
					if (cars[i] != player) {
						cars[i].aiState = isMode(1) ? 2 : 1;
					}
				}
			}
			state = state == 54 ? nextState : 51;
		}
		int[] row = levelData[currentCup][currentTrack];
		if (raceOver) {
			if (MathUtil.wasKeyPressed(5)) {
				// The next event, and after the last the first again
				currentTrack = (currentTrack + 1) % levelData[currentCup].length;
				newRace();
				return;
			}
		} else {
			if (isMode(1) || isMode(9)) {
				raceTime -= MathUtil.frameTime;
			} else if (!isMode(2)) {
				raceTime += MathUtil.frameTime;
			}
			if (isModeType(7, true)) {
				timeLeft -= MathUtil.frameTime;
			}
			// The chase runs only in events with row[8] set, from that lap on.
			chaseDisabled = row[8] == 0 || player.lap < row[8];
		}
		RaceCanvas.spawnChaser();
		if (harrowEnabled) {
			RaceCanvas.placeHarrow();
			harrow.updateObstacle(dt);
		}
		// The player moves first, so any state the later updates read from it is already this
		// frame's.
		player.updateByState(dt);
		for (int i = 0; i < cars.length; i++) {
			if (cars[i] != player) {
				cars[i].updateByState(dt);
			}
		}
		for (int i = 0; i < traffic.length; i++) {
			traffic[i].updateByState(dt);
		}
		if (!chaseDisabled) {
			chaser.updateByState(dt);
		}
		// After the end, cars still move but order and result stay fixed.
		if (raceOver) {
			return;
		}
		orderCars();
		checkRaceEnd();
	}

	/**
	 * Finished and knocked-out cars keep their slots; the cars still racing take the others by
	 * distance. A lone car keeps its raceIndex, which mode 2 gives by drift tier.
	 */
	private static void orderCars() {
		for (int i = 1; i < cars.length; i++) {
			// Stable insertion sort. Only two adjacent cars that are both racing swap, so a
			// finished or knocked-out car blocks others from passing it and keeps its slot. A
			// positive distanceTo puts cars[j] ahead of cars[j - 1].
			for (int j = i; j > 0 && racing(cars[j]) && racing(cars[j - 1]) && cars[j].distanceTo(cars[j - 1]) > 0; j--) {
				RaceCanvas car = cars[j];
				cars[j] = cars[j - 1];
				cars[j - 1] = car;
			}
		}
		if (cars.length > 1) {
			for (int i = 0; i < cars.length; i++) {
				cars[i].raceIndex = i;
			}
		}
	}

	private static boolean racing(RaceCanvas car) {
		// The player counts as racing until the race ends; the other cars count only while active.
		return car == player ? !raceOver : car.active;
	}

	/**
	 * The end of the race for the event's mode, and the result the HUD shows.
	 */
	private static void checkRaceEnd() {
		// With the leader on lap 3, up to two cars can be out. There are never more knockouts than
		// the cars behind the leader.
		if (isMode(6) && cars[0].lap - 1 > knockouts && knockouts < cars.length - 1) {
			// Each lap the leader ends knocks out the last car still racing
			knockouts++;
			// Scanning from the back finds the last car still racing.
			for (int i = cars.length - 1; i >= 0; i--) {
				if (racing(cars[i])) {
					if (cars[i] == player) {
						endRace("KNOCKED OUT");
						return;
					}
					// Not crashed either, or the crash's end would put it back in the race
					cars[i].active = cars[i].crashed = false;
					break;
				}
			}
		}
		// Modes 1 and 9 end only here, by time. Their 99 laps never reach the lap check below.
		if (isMode(1) || isMode(9)) {
			// Clamped so the HUD never shows a negative time.
			if (raceTime <= 0) {
				raceTime = 0;
				endRace(isMode(9) ? "COLLECTED " + collectedCount : "TIME UP");
			}
		} else if (isModeType(7, true) && timeLeft <= 0) {
			timeLeft = 0;
			endRace("TIME UP");
		} else if (player.lap > lapCount) {
			if (isMode(2)) {
				endRace("DRIFT TIER " + driftTier);
			} else if (isModeType(3, true)) {
				endRace("TIME " + formatTime(raceTime + bonusTime * 1000, 2));
			} else if (isModeType(7, true)) {
				endRace("FINISHED " + formatTime(timeLeft, 2));
			} else {
				endRace("POSITION " + (player.raceIndex + 1) + "/" + cars.length);
			}
		}
	}

	private static void endRace(String text) {
		raceOver = true;
		resultText = text;
		chaseDisabled = true;
	}

	/**
	 * Busted: the race ends lost.
	 */
	static void triggerCaught() {
		endRace("BUSTED");
	}

	static void registerTakedown() {
		addScore(500, true);
		showPopup(MathUtil.getText(87));
		// Checking raceOver keeps the first result.
		if (isMode(1) && !raceOver) {
			endRace("TAKEDOWN");
		}
	}

	/**
	 * Points for the race. bonus also adds them to the total, which RaceCanvas's callers do
	 * themselves.
	 */
	static void addScore(int points, boolean bonus) {
		raceScore += points;
		if (bonus) {
			totalScore += points;
		}
	}

	/**
	 * Kinds 0 and 1 speeding, 2 the wrong side of the road, 3 a landing, 4 a drift's end, 6 a
	 * checkpoint.
	 */
	static void triggerEvent(int kind) {
		// 1234 of drift distance gives 123. Only a drift under 10 gives 0, which shows no popup.
		int points = kind == 4 ? driftDistance / 10 : kind == 3 ? 50 : kind == 1 ? 20 : 10;
		if (points > 0) {
			addScore(points, true);
			showPopup(MathUtil.getText(80 + kind) + " +" + points);
		}
	}

	private static void showPopup(String text) {
		popupText = text;
		popupVisible = 1;
		// About 1.6 s at the 40 ms frame the loop aims for.
		popupTime = 40;
	}

	static void showAiMessage(int id) {
		aiMessage = MathUtil.getText(90 + id);
		aiMessageTime = 40;
	}

	/**
	 * Flashes the hit on the car that took it.
	 */
	static void onCarHit(RaceCanvas car, int flags) {
		RaceCanvas.flashTime = CarConstants.flashDuration;
		RaceCanvas.flashIndex = 5;
		RaceCanvas.flashFrame = flags == 16 ? 1 : 0;
		RaceCanvas.flashOffset = car.screenX - player.screenX;
	}

	/**
	 * Puts off state until stateDelay has run out, then goes on in next. The frame stands still
	 * meanwhile.
	 */
	static void changeState(int s, int next) {
		state = s;
		nextState = next;
	}

	/**
	 * Sets tiltMode: 1 or 3 into a bend, 2 or 4 out of it, 0 on a straight.
	 */
	static void onSegmentChanged(int seg) {
		// A straight leaves 2 or 4 for 0 only once cameraTilt is 0.
		if (segCurve[seg] > 0) {
			tiltMode = 1;
		} else if (segCurve[seg] < 0) {
			tiltMode = 3;
		} else if (tiltMode == 1 || tiltMode == 3) {
			tiltMode++;
		} else if (cameraTilt == 0) {
			tiltMode = 0;
		}
	}

	/**
	 * m:ss then as many digits of the second as fmt asks.
	 */
	static String formatTime(long ms, int fmt) {
		// 83456 ms gives 1:23.45 with fmt 2, 1:23.4 with fmt 1, and 1:23 with 0. Minutes do not
		// wrap.
		int s = (int) (ms / 1000);
		int hundredths = (int) (ms % 1000) / 10;
		StringBuffer sb = new StringBuffer().append(s / 60).append(s % 60 < 10 ? ":0" : ":").append(s % 60);
		if (fmt > 0) {
			sb.append(hundredths < 10 ? ".0" : ".").append(fmt > 1 ? hundredths : hundredths / 10);
		}
		return sb.toString();
	}

	/**
	 * The phone vibrates for ms; the strength arguments have no say on MIDP.
	 */
	static void vibrate(int ms, int a, int b, int c) {
		Display.getDisplay(midlet).vibrate(ms);
	}

	/**
	 * Plays tone id on channel. keep lets the same sound go on instead of restarting it.
	 */
	static void playSound(int channel, int id, boolean keep) {
		if (!soundEnabled) {
			return;
		}
		try {
			// With keep, the same id asked again within its 120 ms is left playing.
			if (keep && channelSound[channel] == id && System.currentTimeMillis() < channelEnd[channel]) {
				return;
			}
			// The channel's last player is done with: free it before the next
			if (channels[channel] != null) {
				channels[channel].close();
			}
			channels[channel] = Manager.createPlayer(new ByteArrayInputStream(tone(id)), "audio/x-wav");
			channelSound[channel] = id;
			// 120 ms, the length of the tone: 960 samples at 8000 a second.
			channelEnd[channel] = System.currentTimeMillis() + 120;
			channels[channel].start();
		} catch (Exception e) {
			// On failure the channel forgets its id, so a later keep call tries again.
			channelSound[channel] = -1;
		}
	}

	static void stopSound(int channel) {
		try {
			if (channels[channel] != null) {
				// Stops without closing; the player is closed at the next playSound or
				// flushSounds.
				channels[channel].stop();
			}
		} catch (Exception e) {
		}
		channelSound[channel] = -1;
	}

	/**
	 * Frees every channel's player.
	 */
	static void flushSounds() {
		for (int i = 0; i < channels.length; i++) {
			if (channels[i] != null) {
				channels[i].close();
				channels[i] = null;
			}
			channelSound[i] = -1;
		}
	}

	/**
	 * A 120 ms square wave as an 8 kHz 8-bit mono WAV file, higher for higher ids.
	 */
	private static byte[] tone(int id) {
		int n = 960;
		byte[] b = new byte[44 + n];
		// Eleven ints make the 44-byte header; 36 + n is the file length less its first 8 bytes.
		int[] header = { 0x46464952, 36 + n, 0x45564157, 0x20746d66, 16, 0x10001, 8000, 8000, 0x80001, 0x61746164, n };
		for (int i = 0; i < header.length; i++) {
			for (int k = 0; k < 4; k++) {
				// Low byte first.
				b[i * 4 + k] = (byte) (header[i] >> (k << 3));
			}
		}
		// id 0 gives 40 samples, 200 Hz; id 5 gives 20, 400 Hz. From id 196 the period is 0 and
		// the modulo throws, which playSound catches.
		int period = 8000 / (200 + id * 40);
		for (int i = 0; i < n; i++) {
			// Unsigned 8-bit samples, so the two levels sit evenly about 0x80.
			b[44 + i] = (byte) (i % period < period >> 1 ? 0xE0 : 0x20);
		}
		return b;
	}

	public void run() {
		long last = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			try {
				// Clamped to 1-100 ms, so a stall moves the race at most 409 ticks.
				frame(toTicks((int) Math.min(100, Math.max(1, now - last))));
			} catch (Exception e) {
				e.printStackTrace();
			}
			last = now;
			repaint();
			serviceRepaints();
			try {
				// Aims at 40 ms a frame, and always sleeps at least 5 ms.
				Thread.sleep(Math.max(5, 40 - (System.currentTimeMillis() - now)));
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Key slots: 2/up 1, 8/down 2 (brake), 4/left 3, 6/right 4, 5/fire 5, 7 and 9 drift, 0 the view.
	 */
	private int keySlot(int keyCode) {
		if (keyCode == KEY_NUM0 || keyCode == KEY_NUM7 || keyCode == KEY_NUM9) {
			// Slots 0, 7 and 9; slots 6 and 8 are never set.
			return keyCode - KEY_NUM0;
		}
		switch (getGameAction(keyCode)) {
		case UP:
			return 1;
		case DOWN:
			return 2;
		case LEFT:
			return 3;
		case RIGHT:
			return 4;
		case FIRE:
			return 5;
		default:
			return -1;
		}
	}

	protected void keyPressed(int keyCode) {
		int slot = keySlot(keyCode);
		if (slot >= 0) {
			held[slot] = true;
			tapped[slot] = true;
		}
	}

	protected void keyReleased(int keyCode) {
		int slot = keySlot(keyCode);
		if (slot >= 0) {
			held[slot] = false;
		}
	}

	// Drawing
	static void drawScaled(int frame, int scale, int x, int y, int flags) {
		int[] size = spriteBounds[frame][0];
		fillScaled(size[0], size[1], scale, x, y, size[2]);
	}

	static void drawScaledPalette(int frame, int scale, int x, int y, int flags, int paletteOffset) {
		int[] size = spriteBounds[frame][0];
		// The & 7 wraps into the eight colours.
		fillScaled(size[0], size[1], scale, x, y, bodyColors[(frame + paletteOffset) & 7]);
	}

	static void drawScaledEffect(int frame, int scale, int x, int y, int flags, int unused, boolean additive) {
		Sprite s = sprites[1];
		fillScaled(s.width, s.height, scale, x, y, s.color);
	}

	/**
	 * A box of width by height scaled by scale (4096ths), centred on x with its bottom on y.
	 */
	private static void fillScaled(int width, int height, int scale, int x, int y, int color) {
		// At least one pixel: 40 wide at 2048 gives 20.
		int w = Math.max(1, width * scale >> 12);
		int h = Math.max(1, height * scale >> 12);
		MathUtil.graphics.setColor(color);
		MathUtil.graphics.fillRect(x - (w >> 1), y - h, w, h);
	}

	static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		MathUtil.graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	/**
	 * Draws place n (0 the leader) on a badge of the sheet.
	 */
	static void drawNumber(Sprite sheet, int frame, int n, int x, int y) {
		Graphics g = MathUtil.graphics;
		sheet.paintFrame(g, frame + n, x + 5, y + sheet.height, 0, 0, 0);
		g.setColor(0xFFFFFF);
		g.drawString(String.valueOf(n + 1), x + 5, y, Graphics.TOP | Graphics.HCENTER);
	}

	static void drawPlayerMarker(int x, int y) {
		MathUtil.graphics.setColor(0xFFFF00);
		fillTriangle(x - 4, y - 6, x + 4, y - 6, x, y);
	}

	/**
	 * Fills the view slots for the visible segments from a camera behind the player: depth along
	 * the track, the road centre bending with the curves and turned by the view angle, and the road
	 * height following the slopes.
	 */
	private static void computeView() {
		int camBack = altView ? 1100 : 700;
		int camHeight = altView ? 800 : 500;
		baseScale = camBack;
		// The camera sits camBack units behind the player. At lap start it wraps: segment 0,
		// position 300 gives -400, plus 120 * 1024, which is 122480.
		int camDist = player.segment * 1024 + player.lapPosition - camBack;
		if (camDist < 0) {
			camDist += segmentCount * 1024;
		}
		int camPos = camDist & 1023;
		// The camera follows three quarters of the player's sideways position.
		int camX = player.worldX * 3 / 4;
		// Slopes of the road centre and height per unit of depth, in 4096ths
		int dx = -viewAngle * 25 / 2;
		int x = -dx * camPos >> 12;
		int y = 0;
		for (int i = 0; i < viewCount; i++) {
			int seg = (camDist >> 10) + i;
			seg = seg % segmentCount;
			int dy = segSlope[seg] * 25 / 2;
			if (i == 0) {
				y = -dy * camPos >> 12;
			}
			viewSegments[i] = seg;
			viewDepthScale[i] = 4096;
			// Slot i starts i * 1024 - camPos units ahead of the camera, so slot 0 starts behind
			// it.
			viewDepthOffset[i] = (i << 10) - camPos;
			viewXScale[i] = dx;
			viewXOffset[i] = x - camX;
			viewYScale[i] = dy;
			viewYOffset[i] = y - camHeight;
			// The floor of 64 keeps points at or behind the camera from dividing by zero or
			// swinging wide.
			int depth = Math.max(64, viewDepthOffset[i]);
			viewRoadX[i] = viewCenterX + (x - camX) * focalLength / depth;
			// dx is in 4096ths per unit, so a 1024-unit segment moves the centre by dx / 4.
			x += dx >> 2;
			y += dy >> 2;
			// A curve of 16 bends the next segment's slope by 160.
			dx -= segCurve[seg] * 10;
		}
	}

	/**
	 * Projects track point (slot, lapPosition, worldX) through the probe; false when behind the
	 * camera.
	 */
	private static boolean project(int slot, int lapPosition, int worldX) {
		probe.lapPosition = lapPosition;
		probe.worldX = worldX;
		return probe.projectToScreen(slot);
	}

	private static void fillQuad(int x1, int x2, int nearY, int x3, int x4, int farY, int color) {
		MathUtil.graphics.setColor(color);
		fillTriangle(x1, nearY, x2, nearY, x4, farY);
		fillTriangle(x1, nearY, x4, farY, x3, farY);
	}

	public void paint(Graphics g) {
		MathUtil.graphics = g;
		int w = getWidth();
		int h = getHeight();
		computeView();
		// A camera 500 high and 700 back puts the horizon 114 pixels above h - 40.
		horizonY = h - 40 - (altView ? 800 : 500) * focalLength / baseScale;
		g.setColor(weather == 53 ? 0x505870 : 0x70A0E0);
		g.fillRect(0, 0, w, h);
		int camPos = -viewDepthOffset[0];
		// Segments are drawn far to near so nearer ones paint over. The last slot is never drawn.
		// In slot 0 the road starts 64 units ahead of the camera, and nothing is drawn once that
		// point passes 1023.
		for (int i = viewCount - 2; i >= 0; i--) {
			drawSegment(i, i == 0 ? camPos + 64 : 0);
		}
		drawEntities();
		drawHud(g, w, h);
		hudDirty = 0;
	}

	/**
	 * One segment from nearPos to its end: roadside, road, then its obstacle and pickup.
	 */
	private static void drawSegment(int slot, int nearPos) {
		if (nearPos >= 1024) {
			return;
		}
		int seg = viewSegments[slot];
		// Bits 0-1 close lanes from the left and bits 2-3 from the right; 400 units each. Other
		// bits are not read here.
		int left = -roadHalfWidth + (segLanes[seg] & 3) * laneWidth;
		int right = roadHalfWidth - (segLanes[seg] >> 2 & 3) * laneWidth;
		int edge = roadHalfWidth * 6;
		int[] xs = new int[8];
		int nearY = 0;
		int farY = 0;
		int[] at = { -edge, left, right, edge };
		for (int k = 0; k < 4; k++) {
			project(slot, nearPos, at[k]);
			xs[k] = probe.screenX;
			nearY = probe.screenY;
			project(slot, 1024, at[k]);
			xs[k + 4] = probe.screenX;
			farY = probe.screenY;
		}
		// Segment parity alternates the two shades.
		int shade = seg & 1;
		int[] colors = RaceCanvas.trackColors[surfaceData[leftSurface[seg] * 8 + 7]];
		fillQuad(xs[0], xs[1], nearY, xs[4], xs[5], farY, colors[shade]);
		colors = RaceCanvas.trackColors[surfaceData[rightSurface[seg] * 8 + 7]];
		fillQuad(xs[2], xs[3], nearY, xs[6], xs[7], farY, colors[shade]);
		fillQuad(xs[1], xs[2], nearY, xs[5], xs[6], farY, RaceCanvas.trackColors[segSurface[(seg << 1) + 1]][shade]);
		Graphics g = MathUtil.graphics;
		int packed = segObjects[seg * objectsPerSegment];
		if (packed >> 28 == 3) {
			int[] shape = obstacleShapes[packed & 0xffff];
			int offset = objectOffsets[seg * objectsPerSegment];
			int x1 = offset + shape[0] + right;
			int x2 = offset + shape[1] + right;
			// Flag 2 mirrors the extents about the left edge, so x1 stays the smaller.
			if ((packed >> 16 & 2) != 0) {
				x1 = left - offset - shape[1];
				x2 = left - offset - shape[0];
			}
			drawBox(slot, x1, x2, shape[2], shape[3]);
		}
		packed = segObjects[seg * objectsPerSegment + 1];
		if (packed >> 28 == 1) {
			int[] pickups = pickupData[currentCup][currentTrack];
			int i = (packed & 0xffff) * 9;
			// Drawn while not taken, and only on its lap unless the lap is -1.
			if (pickups[i + 7] == 0 && (pickups[i + 3] < 0 || pickups[i + 3] == player.lap)) {
				int x = right + pickups[i + 5];
				int type = pickups[i];
				drawBox(slot, x, x + (type == 3 ? 370 : 200), type == 3 ? 30 : 8, type == 3 ? 0xFF6000
						: type == 0 ? 0x00C0FF : type == 4 ? 0xFFD700 : 0xFF40FF);
			}
		}
	}

	/**
	 * A box standing mid-segment from x1 to x2, height pixels tall at full scale.
	 */
	private static void drawBox(int slot, int x1, int x2, int height, int color) {
		if (project(slot, 512, x1)) {
			int sx = probe.screenX;
			project(slot, 512, x2);
			int hh = Math.max(1, height * probe.scale >> 12);
			MathUtil.graphics.setColor(color);
			MathUtil.graphics.fillRect(sx, probe.screenY - hh, Math.max(1, probe.screenX - sx), hh);
		}
	}

	/**
	 * Every entity in view, far to near.
	 */
	private static void drawEntities() {
		RaceCanvas[] list = new RaceCanvas[cars.length + traffic.length + 2];
		int[] depth = new int[list.length];
		int n = 0;
		for (int i = 0; i < list.length; i++) {
			RaceCanvas e = i < cars.length ? cars[i] : i < cars.length + traffic.length ? traffic[i - cars.length]
					: i == list.length - 2 ? chaser : harrow;
			// Types 0 and 1 are drawn whether active or not.
			if (e.type != 1 && e.type != 0 && !e.active) {
				continue;
			}
			int slot = e.segment - viewSegments[0];
			if (slot < 0) {
				slot += segmentCount;
			}
			// The last slot has no road drawn, so nothing in it is drawn either.
			if (slot >= viewCount - 1 || !e.projectToScreen(slot)) {
				continue;
			}
			int d = (slot << 10) + e.lapPosition;
			int j = n++;
			// Kept in falling depth order so the farthest entity is drawn first.
			for (; j > 0 && depth[j - 1] < d; j--) {
				list[j] = list[j - 1];
				depth[j] = depth[j - 1];
			}
			list[j] = e;
			depth[j] = d;
		}
		for (int i = 0; i < n; i++) {
			// A failing draw skips only that entity, not the frame.
			try {
				list[i].draw();
			} catch (Exception e) {
			}
		}
	}

	private static void drawHud(Graphics g, int w, int h) {
		g.setColor(0xFFFFFF);
		// The inverse of toSpeed: 250311 shows 219, rounded down.
		g.drawString(player.speed * 36 / 40960 + " KM/H  G" + player.speedBand, 2, 2, Graphics.TOP | Graphics.LEFT);
		String time;
		if (isModeType(7, true)) {
			time = formatTime(timeLeft, 1);
		} else if (isModeType(3, true)) {
			time = formatTime(raceTime + bonusTime * 1000, 1);
		} else {
			time = formatTime(raceTime, 1);
		}
		g.drawString(time, w - 2, 2, Graphics.TOP | Graphics.RIGHT);
		int line = g.getFont().getHeight() + 2;
		StringBuffer info = new StringBuffer();
		if (!isMode(1) && !isMode(9)) {
			// Clamped so a finished race shows lapCount rather than lapCount + 1.
			info.append("LAP ").append(Math.max(1, Math.min(player.lap, lapCount))).append('/').append(lapCount).append(' ');
		}
		if (cars.length > 1) {
			info.append("POS ").append(player.raceIndex + 1).append('/').append(cars.length);
		} else if (isMode(2)) {
			info.append("TIER ").append(driftTier);
		} else if (isMode(9)) {
			info.append("GOT ").append(collectedCount);
		}
		g.drawString(info.toString(), 2, 2 + line, Graphics.TOP | Graphics.LEFT);
		g.drawString(String.valueOf(raceScore), w - 2, 2 + line, Graphics.TOP | Graphics.RIGHT);
		// The nitro meter, with a mark at each level's cost
		g.setColor(0x404040);
		g.fillRect(2, 4 + line * 2, 50, 4);
		g.setColor(0x00C0FF);
		// A full meter of 1000 fills the 50-pixel bar.
		g.fillRect(2, 4 + line * 2, Math.min(50, nitroMeter / 20), 4);
		for (int i = 0; i < motionBlur; i += 10) {
			g.setColor(0xFFFFFF);
			g.drawLine(i % 3 * 4, h / 2 + i, 10 + i % 3 * 4, h / 2 + i - 20);
			g.drawLine(w - 1 - i % 3 * 4, h / 2 + i, w - 11 - i % 3 * 4, h / 2 + i - 20);
		}
		int mid = h / 3;
		g.setColor(0xFFFF00);
		if (state == 50) {
			// Shows 3, 2, 1: 12125 ticks left shows 3.
			g.drawString(String.valueOf(stateDelay / 4096 + 1), w >> 1, mid, Graphics.TOP | Graphics.HCENTER);
		}
		if (popupVisible != 0) {
			g.drawString(popupText, w >> 1, mid + line, Graphics.TOP | Graphics.HCENTER);
		}
		if (driftLabelTime > 0) {
			g.drawString(driftLabel, w >> 1, mid + line * 2, Graphics.TOP | Graphics.HCENTER);
		}
		if (aiMessageTime > 0) {
			g.drawString(aiMessage, w >> 1, mid - line, Graphics.TOP | Graphics.HCENTER);
		}
		if (raceOver) {
			g.setColor(0xFFFFFF);
			g.drawString(resultText, w >> 1, mid, Graphics.TOP | Graphics.HCENTER);
			g.drawString("FIRE: NEXT EVENT", w >> 1, mid + line * 3, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
