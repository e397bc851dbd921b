/*
 * Runs every car-like entity of a pseudo-3D racing game, and, through a separate constructor, a
 * short splash screen. Each instance holds one entity's track position: lap, segment, lapPosition
 * in 1/1024 of a segment, and lateral worldX. It also holds that entity's speed model and
 * collision state, while GameState holds the track tables and the cars array that all instances
 * read. Per frame, updateByState or updateObstacle moves an entity, then projectToScreen and draw
 * render it. Player-wide values such as steerFrame, the skid-mark ring and the queued overlay
 * effect are static, so every instance reads the player's values. The splash path reads a resource
 * when the class loads, decrypts it in the constructor, shows its image on its own thread for a
 * fixed time and then hands control to the MIDlet.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class RaceCanvas extends Canvas implements Runnable {
	/**
	 * Entity kind. 0 is the player, 1 a rival racer, 2 traffic, 3 the chaser and 4 the obstacle
	 * drawn by drawHarrow. draw() does nothing for 6, and -1 comes from the no-argument
	 * constructor.
	 */
	int type;
	// Car fields
	boolean active;
	/**
	 * Hit points for rivals and the chaser. resetBoost sets 10, or 20 for a rival in mode 5, and
	 * consumeBoost removes 4 to 10 per hit depending on the player's nitro stage. Once it reaches
	 * 0, the next qualifying hit crashes the car and counts as a takedown.
	 */
	int boostTimer;
	/**
	 * State code whose meaning depends on type. For traffic: 0 cruise, 1 swerve off the road, 2
	 * and 3 crashed, 5 done. For the chaser: 1 pass alongside, 2 approach, 3 retreat. For the
	 * obstacle: 0 waiting, 1 has hit the player, 2 knocked away.
	 */
	int pendingAction;
	/**
	 * True for traffic that travels against the track direction with a negative speed. Avoidance
	 * and contact tests flip their side choice when this flag differs from the other car's or the
	 * player's.
	 */
	boolean backward;
	int rank;
	/**
	 * Extents indexed around 5. bodySizes[5 + steerFrame] is the half-width to the left of worldX
	 * and bodySizes[5 - steerFrame] the half-width to the right, for the current steering frame.
	 * bodySizes[11] is the length along the track used by contact tests. Because steerFrame is
	 * static, every car uses the player's frame here.
	 */
	int[] bodySizes;
	int brakeRate;
	int baseAccel;
	int topSpeed;
	/**
	 * Ascending speed table. speedBand picks a band whose top is speedThresholds[speedBand] and
	 * whose bottom is the previous entry, or 0 for band 1. bandLengths[speedBand] is the divisor
	 * that spreads that band's width into a per-tick gain.
	 */
	int[] speedThresholds;
	int[] bandLengths;
	int speedBand;
	int effectOffset;
	int spriteIndex;
	/**
	 * Drive stage: 0 braking, 1 rolling start with steering and nitro locked, 2 normal, 3 to 5 the
	 * nitro levels entered through updatePenalty. getBaseSpeed returns 0 in stage 0, and
	 * applySpeedChange does not brake in stage 1.
	 */
	int stage;
	int speed;
	/**
	 * Speed caps for nitro levels 3, 4 and 5. While drifting they clamp speed directly. In
	 * updatePlayer they lift the target by the amount the cap exceeds the top speed threshold.
	 */
	int nitroCap3;
	int nitroCap4;
	int nitroCap5;
	int targetSpeed;
	int speedDelta;
	/**
	 * Track units covered this frame, from speed and dt; lapPosition and segment advance by it.
	 */
	int frameDistance;
	/**
	 * Player heading in angle units; applySpeedChange turns it into lateral and forward steps
	 * through two sine lookups. While drifting, updatePhysics stores a small code in it instead
	 * (-2, -1, 1 or 2), whose magnitude picks the sideways drift speed.
	 */
	int camX;
	/**
	 * Visual steering angle. Its difference from GameState.cameraOffset selects steerFrame, and
	 * updateCameraTarget keeps the camera within a set lag of it.
	 */
	int camY;
	int steerInput;
	int slowLimit;
	/**
	 * Lateral velocity, applied by updateTraffic as fixToInt(steerSpeed * dt). A crash sets it to
	 * carry the car across the road.
	 */
	int steerSpeed;
	/**
	 * Drift direction. It is 0 when not drifting, -1 when a drift starts with left keys on a curve
	 * whose segCurve is positive, and 1 when it starts with right keys on a negative curve.
	 */
	int driftDir;
	/**
	 * drifting is true during the opening swing of a drift. settling turns on once the angle eases
	 * toward the next segment's curve, and from then on the keys no longer change the angle.
	 */
	boolean drifting;
	boolean settling;
	/**
	 * Time the steering keys have been held; on a curve it starts a drift automatically after a
	 * delay.
	 */
	long stuckTime;
	int segment;
	/**
	 * The prev fields keep the position from before this frame's move. Contact and side-crossing
	 * tests compare them with the current values, so every mover copies them before changing
	 * position.
	 */
	int prevSegment;
	int worldX;
	int prevWorldX;
	/**
	 * Remaining sideways shove. updateEffects moves worldX 20 units toward its sign each frame and
	 * shrinks it by 20, so a nudge of 100 lasts five frames.
	 */
	int nudge;
	/**
	 * Position inside the current segment, from 0 to 1023; advanceDistance carries any overflow or
	 * underflow into segment and lap.
	 */
	int lapPosition;
	int prevLapPosition;
	/**
	 * Height above the road while airborne, 0 on the ground. slideVelocity is the vertical speed,
	 * read through fixToInt, and maxSlip records the peak height of the current jump.
	 */
	int slipTimer;
	int maxSlip;
	int skidSegment;
	int skidLap;
	int lap;
	int prevLap;
	/**
	 * Written by projectToScreen. screenX and screenY are the sprite anchor, raised while
	 * airborne; shadowY is the point on the road; scale is the size factor with 4096 as the unit.
	 */
	int screenX;
	int screenY;
	int shadowY;
	int scale;
	/**
	 * Slope of the segment reached by the last move. The obstacle reuses this field as its
	 * distance ahead of the player once it has been knocked away.
	 */
	int curveValue;
	int slideVelocity;
	boolean slipEnded;
	/**
	 * 0 on the road, 1 when one edge of the body is past a road bound, 2 when the whole body is
	 * past it. offSide is 1 for the left bound and 2 for the right.
	 */
	int offTrack;
	int offSide;
	/**
	 * justHit marks a hit still being handled. effectTimer times the hit or crash. crashed
	 * switches most updates into crash handling until the timer ends.
	 */
	boolean justHit;
	int effectTimer;
	boolean crashed;
	int overtakeTimer;
	/**
	 * lastAiSegment remembers which segment held the blocker being avoided. rivalRef is the car
	 * being steered around. aiAction is the avoidance code from updateAiRoute.
	 */
	int lastAiSegment;
	RaceCanvas rivalRef;
	int aiAction;
	/**
	 * Remaining nitro time; updateRacing and updatePlayer drop the stage back to 2 once it runs
	 * out.
	 */
	int penaltyTime;
	/**
	 * Timer for the alternate view during nitro and jumps. While it is positive in that view, the
	 * steering frame is forced to 0.
	 */
	int boostTime;
	/**
	 * While positive, steering, drift and nitro input are ignored and the player's lateral step is
	 * skipped. Counter-steering into a contact and landing a jump both set it.
	 */
	int collisionCooldown;
	/**
	 * Time after a wall bump during which advanceDistance adds no curve push to the player; any
	 * steering or drift key clears it.
	 */
	int bumpTimer;
	/**
	 * The static timers below serve only the player and are shared by every instance.
	 */
	static int cruiseTimer;
	static int steerFrame;
	static int prevSteerFrame;
	static int vibrationY;
	static int vibrationTimer;
	static int alarmTimer;
	static int shakeTimer;
	static int bonusTimer;
	static int recoverTimer;
	static int driftEndTimer;
	static int flashTime;
	static int flashIndex;
	static int flashFrame;
	static int flashOffset;
	/**
	 * Overlay effect drawn over the player's car, or -1 for none. effectPriority ranks requests,
	 * and a lower number wins.
	 */
	static int queuedEffect;
	static int effectFrame;
	static int effectLength;
	static boolean effectLoops;
	static int effectPriority;
	/**
	 * Frame of the drift spark animation, or -1 when idle.
	 */
	static int sparkFrame;
	/**
	 * Time spent by rubber-band AI in its current state, compared with a patience value.
	 */
	int aiTimer;
	/**
	 * Grid order. Index 0 starts at the front, and each later index starts further back, so a
	 * smaller value means further ahead.
	 */
	int raceIndex;

	// AI fields
	public int normalFace;
	public int alertFace;
	public int angryFace;
	public int happyFace;
	public int currentFace;
	/**
	 * Per-rival tuning copied from aiSetup by initRival. baseSpeedPercent and paceFactor shape the
	 * target in updateRacing, and speedScale scales braking in applySpeedChange.
	 */
	public int paceFactor;
	public int erraticChance;
	public int baseSpeedPercent;
	public int speedScale;

	// Shared static sprite references
	static Sprite carSprite = null;
	static Sprite wheelSprite = null;
	static Sprite shadowSprite = null;
	static Sprite effectSprite = null;
	static Sprite trackSprite = null;

	// Collision handling
	static boolean wallHit;
	/**
	 * Pairs of applyEffects flags: column 0 goes to the player and column 1 to the rival or
	 * chaser. checkContact picks the row from the car type and approach side, adding 1 when the
	 * player counter-steers. For example, row 6 {2, 4} pushes the player and nudges the rival. Row
	 * 7 {128, 516} gives the player a side bump and the rival 516 = 0x200 | 4, which is a nudge
	 * plus a boost loss.
	 */
	static final int[][] collisionTable = { { 4, 128 }, { 256, 514 }, { 2, 256 }, { 128, 516 }, { 4, 2 },
			{ 256, 514 }, { 2, 4 }, { 128, 516 } };
	/**
	 * AI state. In mode 1: 2 follow, 4 contest. In the rubber-band modes: 1 sprint, 2 follow, 3
	 * chase, 4 contest, 5 hold. 0 makes a rival skip racing and only run updateAiTarget, and -1
	 * comes from the constructors.
	 */
	int aiState;

	// Skid marks
	static int[] skidX = new int[5];
	static int[] skidY = new int[5];
	static int[] skidOffsetX = new int[5];
	static int[] skidOffsetY = new int[5];
	static int skidTimer = 0;
	static int skidIndex = 0;

	// Colours and particle settings per surface
	static final int[][] trackColors = { { 10649185, 12226669, 74, 4 }, { 3685657, 5330215, 76, 7 },
			{ 5263440, 4210752, 73, -1 }, { 10649185, 12226669, 77, 1 }, { 3685657, 5330215, 75, 4 },
			{ 3685657, 5330215, 78, 10 }, { 10649185, 12226669, 74, -1 } };

	/**
	 * Lane-width bands used by drawRival to pick front or side faces. With a lane width of 800
	 * they are 700, 800 and 900. nearGap and farGap enclose a hysteresis zone where the current
	 * face is kept.
	 */
	public final static int nearGap = GameState.laneWidth - (GameState.laneWidth >> 3);
	public final static int midGap = GameState.laneWidth;
	public final static int farGap = GameState.laneWidth + (GameState.laneWidth >> 3);

	// AI setup values: [erraticChance, paceFactor, baseSpeedPercent, speedScale] per rival
	static final int[] aiSetup = { 0, 100, 88, 93, 0, 100, 88, 93, 0, 100, 75, 93, 0, 100, 75, 93, 0, 100, 60, 95, 0,
			100, 60, 95, 0, 100, 50, 95 };

	/**
	 * Twenty values unpacked from the decrypted resource. paint decodes one per frame with
	 * decodeString, and checkGuard0 to checkGuard2 hash entries 13, 8 and 9.
	 */
	private static String[] strings = new String[20];
	/**
	 * Raw resource bytes read when the class loads; loadStrings replaces the array with the
	 * decrypted payload and then drops it.
	 */
	private static byte[] data = new byte[510];
	/**
	 * Number of entries in strings already passed through decodeString by paint.
	 */
	private int decodedCount = 0;
	/**
	 * Splash pacing. run adds 64 ms per shown frame and stops at 2048 ms, so the splash lasts 32
	 * shown frames.
	 */
	private int frameDelayMs;
	private long runLimitMs;
	/**
	 * Splash clock advanced by run; the guard checks also subtract it from their hashes.
	 */
	private static long elapsedMs;
	private static MIDlet midlet;
	private Image logoImage;
	/**
	 * Required first byte of the encrypted resource.
	 */
	private byte headerTag = 2;
	/**
	 * RC4 permutation, with rc4I and rc4J as the stream indices kept between rc4Crypt calls.
	 */
	private final byte[] rc4State = new byte[256];
	private int rc4I;
	private int rc4J;
	/**
	 * SHA-1 chaining words, the bit count of full blocks processed, and the buffer for a partial
	 * block. shaInit must run before each digest because shaFinish drops the buffers.
	 */
	private int sha0;
	private int sha1;
	private int sha2;
	private int sha3;
	private int sha4;
	private long shaBitCount;
	private int shaBufferLen;
	private byte[] shaBuffer;
	private int[] shaWords;
	/**
	 * 0 while the splash runs. markStarted raises it, after which currentTime, openResource and
	 * currentDisplayable return real values.
	 */
	private static int initState = 0;
	/**
	 * Constant values; checkGuard0 to checkGuard2 compare guard13, guard8 and guard9 against
	 * string hashes.
	 */
	private static int guard0 = 73531244;
	private static long guard1 = -624049017;
	private static int guard2 = -810920916;
	private static long guard3 = 1335978771;
	private static int guard4 = 1354351343;
	private static long guard5 = 441884698;
	private static int guard6 = -1846323296;
	private static long guard7 = 466737962;
	private static int guard8 = 3172254;
	private static long guard9 = -1484669029;
	private static int guard10 = -37735316;
	private static long guard11 = 533027437;
	private static int guard12 = -1634563036;
	private static long guard13 = -1846323296;
	private static int guard14 = 441884698;
	private static long guard15 = 3172254;
	private static int guard16 = 1354351343;
	private static long guard17 = -1634563036;
	private static int guard18 = 441884698;
	private static long guard19 = 2084774793;

	static {
		Object o = null;
		byte[] buffer = new byte[510];
		try {
			InputStream resourceAsStream = "".getClass().getResourceAsStream("/_bb");
			resourceAsStream.read(data);
			resourceAsStream.close();
		} catch (Exception e1) {
		}
	}

	/**
	 * Entity constructor: type picks the update and draw paths. Both entity constructors clear the
	 * avoidance state so updateAiRoute starts with no target.
	 */
	RaceCanvas(int type) {
		lastAiSegment = 0;
		rivalRef = null;
		aiAction = -1;
		aiState = -1;
		this.type = type;
	}

	RaceCanvas() {
		lastAiSegment = 0;
		rivalRef = null;
		aiAction = -1;
		aiState = -1;
		type = -1;
	}

	/**
	 * Returns true when the two cars overlap sideways or have swapped sides since the previous
	 * frame. Equal worldX counts at once. Otherwise the car on the right must have been on the
	 * left a frame ago, or its left extent must reach into the other's right extent; the mirror
	 * test covers the car on the left. Contact code uses this after a lengthwise overlap is found.
	 */
	private boolean canPass(RaceCanvas other) {
		RaceCanvas otherCar = other;
		int myFront = bodySizes[5 + steerFrame];
		int myBack = bodySizes[5 - steerFrame];
		int otherFront = otherCar.bodySizes[5 + steerFrame];
		int otherBack = otherCar.bodySizes[5 - steerFrame];
		int myX = worldX;
		int otherX = otherCar.worldX;
		if (myX == otherX) {
			return true;
		}
		if (myX > otherX && (prevWorldX < otherCar.prevWorldX || myX - myFront < otherX + otherBack)) {
			return true;
		}
		if (myX < otherX && (prevWorldX > otherCar.prevWorldX || myX + myBack > otherX - otherFront)) {
			return true;
		}
		return false;
	}

	/**
	 * Applies hit flags to this car. Only the first match among 0x20, 1, 2, 4, 0x40, 0x80 and
	 * 0x100 acts, whereas 0x200 and 0x10 are then checked on their own. The player gets rumble,
	 * camera kicks and overlay effects; other cars get a nudge. An already crashed car ignores
	 * further hits, which keeps a crash from restarting.
	 */
	private void applyEffects(int flags, int impact) {
		if (crashed) {
			return;
		}
		justHit = true;
		crashed = false;
		// A hard hit on traffic becomes a full crash unless the flags are exactly a side push (2
		// or 4). This compares whole values, not bits.
		if (type == 2 && impact >= Tuning.heavyImpactSpeed && flags != 2 && flags != 4) {
			flags = 0x10;
		}
		// Flag 0x20 keeps a quarter of the speed and flag 1 keeps three quarters. Neither applies
		// at top nitro or near standstill.
		if ((flags & 0x20) != 0) {
			if (type == 0) {
				GameState.vibrate(1000, 1, 0, 4);
			}
			if (stage < 5 && speed > GameState.toSpeed(10)) {
				speed >>= 2;
			}
			effectTimer = CarConstants.hitTime;
		} else if ((flags & 1) != 0) {
			if (type == 0) {
				GameState.vibrate(500, 1, 0, 2);
			}
			if (stage < 5 && speed > GameState.toSpeed(10)) {
				speed -= speed >> 2;
			}
			effectTimer = CarConstants.hitTime;
		} else if ((flags & 2) != 0) {
			if (type == 0) {
				queueEffect(0, CarConstants.hitTime >> 1, false, 8);
				GameState.vibrate(400, 1, 0, 2);
				camX = Tuning.bumpSteer;
				camY = Tuning.bumpSteer;
				GameState.cameraOffset = camY - Tuning.cameraMaxLag;
			} else {
				nudge = 100;
			}
			effectTimer = CarConstants.hitTime;
		} else if ((flags & 4) != 0) {
			if (type == 0) {
				queueEffect(1, CarConstants.hitTime >> 1, false, 8);
				GameState.vibrate(400, 1, 0, 2);
				camX = -Tuning.bumpSteer;
				camY = -Tuning.bumpSteer;
				GameState.cameraOffset = camY + Tuning.cameraMaxLag;
			} else {
				nudge = -100;
			}
			effectTimer = CarConstants.hitTime;
		} else if ((flags & 0x40) != 0) {
			crashed = true;
			effectTimer = CarConstants.crashTime;
		} else if ((flags & 0x80) != 0) {
			if (type == 0) {
				queueEffect(0, CarConstants.hitTime >> 1, false, 8);
				GameState.vibrate(400, 1, 0, 2);
				camX = 0;
				camY = 0;
			}
			effectTimer = CarConstants.hitTime;
		} else if ((flags & 0x100) != 0) {
			if (type == 0) {
				queueEffect(1, CarConstants.hitTime >> 1, false, 8);
				GameState.vibrate(400, 1, 0, 2);
				camX = 0;
				camY = 0;
			}
			effectTimer = CarConstants.hitTime;
		}
		// Boost-consuming hit. A rival or chaser whose points are used up is crashed and reported
		// as a takedown; otherwise the bit is cleared and the remaining flags are reported through
		// onCarHit.
		if ((flags & 0x200) != 0) {
			consumeBoost();
			if (boostTimer <= 0 && (type == 1 || type == 3)) {
				nudge = 0;
				GameState.registerTakedown();
				flags |= 0x10;
				GameState.onCarHit(this, 16);
			} else if (boostTimer > 0 && (type == 1 || type == 3)) {
				flags &= ~0x200;
				GameState.onCarHit(this, flags);
			}
		}
		if ((flags & 0x10) != 0) {
			crashed = true;
			effectTimer = CarConstants.crashTime;
			// Sideways speed that, applied as steerSpeed * dt in the same 4096 scale over
			// effectTimer, carries the car from worldX to -worldX. For worldX 200 and effectTimer
			// 1000 it is -(400 << 12) / 1000 = -1638.
			steerSpeed = (-(worldX << 1) << 12) / effectTimer;
			// A car on the ground is thrown into the air: the player at half the base launch
			// velocity, others at double it.
			if (slipTimer == 0) {
				if (type == 0) {
					slideVelocity = 300 << 12 >> 1;
				} else {
					slideVelocity = 300 << 12 << 1;
				}
				slipTimer = 1;
			}
			stage = 2;
			penaltyTime = 0;
			boostTime = 0;
			if (type == 0) {
				GameState.vibrate(2000, 0, 2, 4);
			}
		}
		// soundVariant is never -1, so the sound plays whenever a side push, 0x20 or crash bit is
		// present.
		if (GameState.soundEnabled && type == 0) {
			int soundArg = 0;
			int soundVariant = 16;
			if (crashed) {
				soundVariant = 25;
			}
			if (soundVariant != -1 && ((flags & 2) != 0 || (flags & 4) != 0 || (flags & 0x20) != 0 || (flags & 0x10) != 0)) {
				GameState.playSound(1, soundVariant, true);
			}
		}
	}

	/**
	 * Projects this entity through the view tables at index and returns false when it lies at or
	 * behind the camera (depth of 0 or less). Depth and both offsets grow linearly with
	 * lapPosition inside the segment. Screen x is centred on 88, half of the 176 right edge used
	 * by drawDistanceBar.
	 */
	final boolean projectToScreen(int index) {
		int depth;
		if ((depth = MathUtil.fixToInt(GameState.viewDepthScale[index] * lapPosition) + GameState.viewDepthOffset[index]) <= 0) {
			return false;
		}
		int dx = MathUtil.fixToInt(GameState.viewXScale[index] * lapPosition) + worldX + GameState.viewXOffset[index];
		int dy = MathUtil.fixToInt(GameState.viewYScale[index] * lapPosition) + GameState.viewYOffset[index];
		int sx = 88 + dx * GameState.focalLength / depth;
		int sy = GameState.horizonY - dy * GameState.focalLength / depth;
		int drawY;
		// While airborne the sprite is raised by the jump height, but shadowY keeps the on-road
		// point so the shadow stays down.
		if (slipTimer == 0) {
			drawY = sy;
		} else {
			int raisedY = dy + slipTimer;
			drawY = GameState.horizonY - raisedY * GameState.focalLength / depth;
		}
		int baseScale;
		// Scale is baseScale over depth with 4096 as the unit, so halving the depth doubles the
		// sprite.
		int scaleVal = ((baseScale = GameState.baseScale) << 12) / depth;
		screenX = sx;
		screenY = drawY;
		shadowY = sy;
		scale = scaleVal;
		return true;
	}

	/**
	 * Dispatches to the type's draw routine using the values last set by projectToScreen; type 6
	 * and unknown types draw nothing.
	 */
	final void draw() throws Exception {
		switch (type) {
		case 0:
			drawCar(screenX, screenY);
			return;
		case 1:
			drawRival(screenX, screenY, scale);
			return;
		case 2:
			drawTraffic(screenX, screenY, scale);
			return;
		case 3:
			drawChaser(screenX, screenY, scale);
			return;
		case 4:
			drawHarrow(screenX, screenY, scale);
			return;
		case 6:
			return;
		default:
			return;
		}
	}

	/**
	 * Draws animation frame numer/denom of the way through the sequence and returns true once the
	 * end is reached. With 8 frames, 3/4 gives frame 6. Any ratio of 1 or more clamps to frame 7
	 * and returns true.
	 */
	static boolean drawSpriteClipped(Sprite sprite, int frame, int x, int y, int flags, int numer, int denom) {
		boolean clipped = false;
		int frames = sprite.frameCount(frame);
		int clipAmount;
		if ((clipAmount = numer * frames / denom) > frames - 1) {
			clipAmount = frames - 1;
			clipped = true;
		}
		sprite.paintAnimFrame(MathUtil.graphics, frame, clipAmount, x, y, flags, 0, 0);
		return clipped;
	}

	/**
	 * Starts an overlay effect when none is queued or the new priority number is lower than the
	 * current one. A hit at priority 8 thus replaces an off-road effect at 10, but not the
	 * reverse.
	 */
	private static void queueEffect(int effect, int length, boolean loops, int priority) {
		if (queuedEffect == -1 || effectPriority > priority) {
			queuedEffect = effect;
			effectFrame = 0;
			effectLength = length;
			effectLoops = loops;
			effectPriority = priority;
		}
	}

	private static void drawEffect(int x, int y) {
		if (queuedEffect >= 0) {
			drawSpriteClipped(effectSprite, queuedEffect, x + 0, y, 0, effectFrame, effectLength);
		}
	}

	/**
	 * Advances the overlay by dt. Looping effects wrap by their length, and one-shot effects clear
	 * once effectFrame passes it.
	 */
	private static void tickEffect(int dt) {
		if (queuedEffect >= 0) {
			effectFrame += dt;
			if (effectFrame > effectLength) {
				if (effectLoops) {
					effectFrame -= effectLength;
					return;
				}
				clearEffect();
			}
		}
	}

	/**
	 * Resets the overlay to idle; priority 100 lets any later request in.
	 */
	static void clearEffect() {
		queuedEffect = -1;
		effectFrame = 0;
		effectPriority = 100;
	}

	/**
	 * Per-frame racing update for a rival. It tracks the speed band, sets the target from
	 * baseSpeedPercent and weather, runs avoidance and the rubber-band target logic, keeps the car
	 * inside the lanes and then moves it. At race end it matches the player's speed for one last
	 * move and stops.
	 */
	private void updateRacing(int dt) throws Exception {
		if (!active) {
			return;
		}
		if (GameState.raceOver) {
			speed = targetSpeed = GameState.player.speed;
			steerSpeed = 0;
			applySpeedChange(dt);
			active = false;
			return;
		}
		// Passing the final lap switches the car off, but it still finishes this frame's update.
		if (lap > GameState.lapCount) {
			active = false;
		}
		// A crashed car keeps moving and slides toward the player's nearer flank, using the
		// player's half-width for the current steer frame.
		if (crashed) {
			applySpeedChange(dt);
			int gapX = GameState.player.worldX - worldX;
			int targetX = GameState.player.worldX;
			if (gapX >= 0) {
				targetX -= GameState.player.bodySizes[5 + steerFrame];
			} else if (gapX < 0) {
				targetX += GameState.player.bodySizes[5 + steerFrame];
			}
			int moveX = targetX - worldX;
			worldX += GameState.approach(0, moveX, 10);
			return;
		}
		if (penaltyTime > 0) {
			penaltyTime -= dt;
			if (penaltyTime <= 0) {
				stage = 2;
			}
		}
		if (GameState.altView && boostTime > 0) {
			boostTime -= dt;
		}
		// Moves speedBand up or down until speed sits inside it; band 1 is the floor.
		while (speedBand < speedThresholds.length - 1 && speed >= speedThresholds[speedBand]) {
			speedBand++;
		}
		while (speedBand > 1 && speed < speedThresholds[speedBand - 1]) {
			speedBand--;
		}
		int baseSpd = getBaseSpeed();
		// For example, a base speed of 1000 at 88 percent gives 880. On a wet track with
		// paceFactor 90 it loses another 10 percent of base, giving 780.
		targetSpeed = baseSpeedPercent * baseSpd / 100;
		if (GameState.wetTrack) {
			int penalty = baseSpd * (100 - paceFactor) / 100;
			targetSpeed -= penalty;
		}
		// A threshold of 100 means the random skip in updateAiRoute never fires, so avoidance runs
		// every frame.
		updateAiRoute(100);
		updateAiTarget(dt);
		// Clamps the centre so the body stays inside the open lanes, inset by the current
		// half-width.
		int leftEdge = getLeftBound() + bodySizes[5 + steerFrame];
		int rightEdge = getRightBound() - bodySizes[5 + steerFrame];
		if (worldX < leftEdge) {
			worldX = leftEdge;
		}
		if (worldX > rightEdge) {
			worldX = rightEdge;
		}
		applySpeedChange(dt);
	}

	/**
	 * Finds the car whose raceIndex equals index by a linear scan. Index 0 and out-of-range
	 * indexes return null without scanning.
	 */
	private static RaceCanvas findByIndex(int index) {
		if (index >= 1 && index <= GameState.cars.length - 1) {
			for (int i = 0; i < GameState.cars.length; i++) {
				if (GameState.cars[i].raceIndex == index) {
					return GameState.cars[i];
				}
			}
			return null;
		}
		return null;
	}

	private int getPrevIndex() {
		if (raceIndex <= 0) {
			return -1;
		}
		return raceIndex - 1;
	}

	private int getNextIndex() {
		if (raceIndex >= GameState.cars.length + 1) {
			return -1;
		}
		return raceIndex + 1;
	}

	/**
	 * Pushes speed and/or target to every rival that has not crashed, scanning from lastCarIndex
	 * down; a negative argument leaves that field alone.
	 */
	private static void applyTargetSpeed(int newSpeed, int newTarget) {
		for (int index = GameState.lastCarIndex; index >= 0; index--) {
			if (GameState.cars[index].type == 1 && !GameState.cars[index].crashed) {
				if (newSpeed >= 0) {
					GameState.cars[index].speed = newSpeed;
				}
				if (newTarget >= 0) {
					GameState.cars[index].targetSpeed = newTarget;
				}
			}
		}
	}

	/**
	 * Places the entity with a zero starting heading.
	 */
	final void spawnEntity(int startLap, int startSegment, int startPosition, int startX, int advance) {
		initCar(startLap, startSegment, startPosition, startX, advance, 0);
	}

	/**
	 * Resets position, motion, drift and hit state. The advance is applied after the start point
	 * is set, so a large negative value (such as -9216, nine segments) may cross back into the
	 * previous lap. The prev fields are copied after the advance so no crossing is detected on the
	 * first frame.
	 */
	private void initCar(int startLap, int startSegment, int startPosition, int startX, int advance, int startCamX) {
		// The player also resets the shared static steering frame, engine jitter timer and smoke
		// timer.
		if (type == 0) {
			steerFrame = 0;
			vibrationY = 0;
			vibrationTimer = CarConstants.engineVibrationDelay;
			recoverTimer = 0;
		}
		this.camX = startCamX;
		camY = startCamX;
		worldX = startX;
		prevWorldX = worldX;
		nudge = 0;
		lap = startLap;
		segment = startSegment;
		lapPosition = startPosition;
		advanceDistance(advance);
		prevLap = lap;
		prevLapPosition = lapPosition;
		prevSegment = segment;
		slipTimer = 0;
		slideVelocity = 0;
		skidSegment = 0;
		skidLap = 0;
		curveValue = 0;
		speed = 0;
		speedDelta = 0;
		frameDistance = 0;
		stage = 2;
		targetSpeed = topSpeed;
		speedBand = 1;
		justHit = false;
		crashed = false;
		effectTimer = 0;
		aiTimer = 0;
		steerSpeed = 0;
		driftDir = 0;
		drifting = false;
		pendingAction = -1;
		offTrack = 0;
		if (type == 3 && type == 2) {
			active = false;
		} else {
			active = true;
		}
		backward = false;
		currentFace = normalFace;
		resetBoost();
	}

	/**
	 * Drops the body size table. Bounds, contact, collision and drawing all index bodySizes, so
	 * the entity must not be updated again until a new table is assigned.
	 */
	final void releaseSegments() {
		bodySizes = null;
	}

	/**
	 * Per-frame dispatcher for the player, rivals, the chaser and traffic: each type runs its
	 * movement and contact checks, then all of them run timers and nudges (updateEffects) and
	 * wall/object collisions (checkCollisions). Traffic checks contact against every car, while
	 * rivals and the chaser check only against the player. The obstacle is not updated here.
	 */
	final void updateByState(int dt) throws Exception {
		if (this.type == 0) {
			updatePlayer(dt);
		} else if (this.type == 1) {
			if (aiState == 0) {
				updateAiTarget(dt);
			} else {
				updateRacing(dt);
				if (!crashed && active) {
					checkContact(GameState.player, false);
				}
			}
		} else if (this.type == 3) {
			updateChaser(dt);
			if (!crashed && active) {
				checkContact(GameState.player, false);
			}
		} else if (this.type == 2) {
			updateTraffic(dt);
			if (!crashed && active) {
				for (int i = 0; i < GameState.cars.length; i++) {
					if (GameState.cars[i] != null && active) {
						checkContact(GameState.cars[i], false);
					}
				}
			}
		}
		updateEffects(dt);
		checkCollisions();
	}

	/**
	 * Moves GameState.cameraOffset relative to the steering angle camY. During a drift swing it
	 * keeps the camera within driftCameraOffset of camY. After the swing it pins the camera to the
	 * drift side and stops it at 0. With no steering, camY itself eases back 5 units per call.
	 * While steering, the camera trails by at most cameraMaxLag and otherwise closes 1/8 of the
	 * gap, so a gap of 80 moves it by 10.
	 */
	private void updateCameraTarget() {
		int diff = camY - GameState.cameraOffset;
		if (driftDir != 0) {
			if (drifting) {
				int offs;
				if ((offs = camY - GameState.cameraOffset) > Tuning.driftCameraOffset) {
					GameState.cameraOffset = camY - Tuning.driftCameraOffset;
					return;
				}
				if (offs < -Tuning.driftCameraOffset) {
					GameState.cameraOffset = camY + Tuning.driftCameraOffset;
					return;
				}
			} else if (driftDir == -1) {
				GameState.cameraOffset = camY + Tuning.driftCameraOffset;
				if (GameState.cameraOffset > 0) {
					GameState.cameraOffset = 0;
					return;
				}
			} else {
				GameState.cameraOffset = camY - Tuning.driftCameraOffset;
				if (GameState.cameraOffset < 0) {
					GameState.cameraOffset = 0;
					return;
				}
			}
		} else if (steerInput == 0) {
			if (diff > 0) {
				camY -= 5;
				if (camY < GameState.cameraOffset) {
					camY = GameState.cameraOffset;
					return;
				}
			} else if (diff < 0) {
				camY += 5;
				if (camY > GameState.cameraOffset) {
					camY = GameState.cameraOffset;
					return;
				}
			}
		} else {
			if (diff > Tuning.cameraMaxLag) {
				GameState.cameraOffset = camY - Tuning.cameraMaxLag;
				return;
			}
			if (diff < -Tuning.cameraMaxLag) {
				GameState.cameraOffset = camY + Tuning.cameraMaxLag;
				return;
			}
			GameState.cameraOffset += diff / 8;
		}
	}

	/**
	 * Counts a positive timer down by amount and stops at 0; zero and negative values come back
	 * unchanged, so 5 minus 8 gives 0 and -3 stays -3.
	 */
	private static int reduceToZero(int value, int amount) {
		if (value > 0 && (value -= amount) <= 0) {
			value = 0;
		}
		return value;
	}

	/**
	 * Player steering. Outside a drift, left or right input adds accel to both angles and a
	 * speed-based limit clamps them. With no input or no speed, camY and the camera move halfway
	 * toward camX each call. During a drift the angle swings to the curve's limit, then settles
	 * toward the next segment's curve or follows the keys. The doubled drift accel and the minimum
	 * of 1 keep steering active even when computeAccel rounds down to 0.
	 */
	private void updatePhysics(int dt) {
		int accel = computeAccel(dt);
		if (driftDir != 0) {
			accel <<= 1;
		}
		if (accel == 0) {
			accel = 1;
		}
		int drive = steerInput * accel;
		if (driftDir == 0 && (drive == 0 || speed == 0)) {
			int centerDiff = camX - camY;
			camY += centerDiff >> 1;
			GameState.cameraOffset += centerDiff >> 1;
			stuckTime = 0L;
			return;
		}
		// drive can only be 0 here during a drift, so holding a drift without input keeps tyre
		// smoke going.
		if (0 <= slowLimit && drive == 0) {
			recoverTimer = CarConstants.smokeTime;
		}
		// segCurve below 0 goes with drift direction 1 and above 0 with -1. The two branches
		// mirror each other.
		if (driftDir != 0) {
			int curve;
			if ((curve = GameState.curveAt(segment)) < 0) {
				// Opening swing: the angle grows one full step per call until it reaches the
				// smaller of the curve and driftMaxAngle, which ends the swing.
				if (drifting) {
					int limit = -curve < Tuning.driftMaxAngle ? -curve : Tuning.driftMaxAngle;
					if (camY > limit) {
						camY = limit;
						drifting = false;
						return;
					}
					camY += Tuning.driftSteerStep;
					return;
				}
				// After the swing, a gentler next segment pulls the angle back by half steps.
				// Otherwise the counter-steer key narrows the angle and marks camX -1 for a slow
				// sideways drift, and releasing it widens the angle and marks camX 2 for a fast
				// one.
				int nextLimit = -GameState.curveAt((segment + 1) % GameState.segmentCount);
				if (camY > nextLimit) {
					settling = true;
					camY -= Tuning.driftSteerStep >> 1;
					if (camY < nextLimit) {
						camY = nextLimit;
						return;
					}
				} else if (!settling) {
					camX = 2;
					if (MathUtil.keys[3] > 0) {
						camY -= Tuning.driftSteerStep >> 2;
						if (camY < Tuning.driftMinAngle) {
							camY = Tuning.driftMinAngle;
						}
						camX = -1;
						return;
					}
					camY += Tuning.driftSteerStep >> 2;
					if (camY > Tuning.driftMaxAngle) {
						camY = Tuning.driftMaxAngle;
						return;
					}
				}
			} else if (curve > 0) {
				if (drifting) {
					int limit = curve < Tuning.driftMaxAngle ? curve : Tuning.driftMaxAngle;
					if (camY < -limit) {
						camY = -limit;
						drifting = false;
						return;
					}
					camY -= Tuning.driftSteerStep;
					return;
				}
				int nextLimit = -GameState.curveAt((segment + 1) % GameState.segmentCount);
				if (camY < nextLimit) {
					settling = true;
					camY += Tuning.driftSteerStep >> 1;
					if (camY > nextLimit) {
						camY = nextLimit;
						return;
					}
				} else if (!settling) {
					camX = -2;
					if (MathUtil.keys[4] > 0) {
						camY += Tuning.driftSteerStep >> 2;
						if (camY > -Tuning.driftMinAngle) {
							camY = -Tuning.driftMinAngle;
						}
						camX = 1;
						return;
					}
					camY -= Tuning.driftSteerStep >> 2;
					if (camY < -Tuning.driftMaxAngle) {
						camY = -Tuning.driftMaxAngle;
						return;
					}
				}
			}
		} else {
			camY += drive;
			camX += drive;
			int w0 = GameState.toSpeed(120);
			int w1 = GameState.toSpeed(300);
			int limitE;
			if (speed < w0) {
				limitE = Tuning.steerLimitSlow;
			} else if (speed > w1) {
				limitE = Tuning.steerLimitFast;
			} else {
				// Steering limit falls linearly from steerLimitSlow at toSpeed(120) to
				// steerLimitSlow - steerLimitRange at toSpeed(300). Below that range it is
				// steerLimitSlow, above it steerLimitFast.
				limitE = Tuning.steerLimitSlow - Tuning.steerLimitRange * (speed - w0) / (w1 - w0);
			}
			if (camX < -limitE) {
				camX = -limitE;
			}
			if (camY < -limitE) {
				camY = -limitE;
			}
			if (camX > limitE) {
				camX = limitE;
			}
			if (camY > limitE) {
				camY = limitE;
			}
		}
	}

	/**
	 * Counts down the engine jitter timer. On expiry it picks a new vertical jitter (vibrationY) that
	 * drawCar adds to the car's y, and reloads the timer from weather, surface or speed.
	 */
	final void updateVibration(int dt) {
		// vibrationY is the offset this timer refreshes.
		vibrationTimer -= dt;
		if (vibrationTimer <= 0) {
			int pct = speed * 100 / topSpeed;
			if (GameState.weather == 50) {
				vibrationTimer += GameState.toTicks(80);
				vibrationY = MathUtil.randomRange(0, 2);
				// The second random draw is discarded and only advances the random sequence.
				MathUtil.randomRange(0, 2);
				return;
			}
			if (offTrack != 0 && stage != 0 && slipTimer == 0 && speed > 0) {
				vibrationTimer += GameState.toTicks(80);
				vibrationY = MathUtil.randomRange(0, 2);
				MathUtil.randomRange(0, 2);
				return;
			}
			// Above 10 percent of top speed, or on nitro, the reload delay grows with speed: 0 to
			// 40 percent uses table entry 0, up to 70 percent entry 1, above that entry 2, and
			// nitro always entry 2.
			if (pct > 10 || stage >= 3) {
				int kind;
				if (pct <= 40) {
					kind = 0;
				} else if (pct <= 70) {
					kind = 1;
				} else {
					kind = 2;
				}
				if (stage >= 3) {
					kind = 2;
				}
				vibrationTimer += GameState.engineVibrationDelays[kind];
				vibrationY = MathUtil.randomRange(-1, 2);
				return;
			}
			// Slow and without nitro, the jitter is zeroed and the timer stays expired, so this is
			// checked again every call.
			vibrationY = 0;
		}
	}

	/**
	 * Enters nitro stage level (3, 4 or 5). It restarts the nitro sound and queues overlay effect
	 * 5. Each level sets its own blur, rumble strength and duration and subtracts its cost from
	 * the nitro meter. In the alternate view it also starts the view timer.
	 */
	private void updatePenalty(int level) {
		if (GameState.soundEnabled) {
			GameState.stopSound(1);
			try {
				GameState.flushSounds();
			} catch (Exception e1) {
			}
			GameState.playSound(1, 14, true);
		}
		this.stage = level;
		queueEffect(5, CarConstants.nitroEffectTime, false, 7);
		if (this.stage == 3) {
			GameState.motionBlur = 30;
			GameState.vibrate(3000, 0, 1, 2);
			penaltyTime = CarConstants.nitroTime1;
			GameState.nitroMeter -= Tuning.nitroLevel1;
			if (GameState.altView) {
				boostTime = CarConstants.nitroViewTime;
				return;
			}
		} else if (this.stage == 4) {
			GameState.motionBlur = 50;
			GameState.vibrate(3000, 0, 1, 3);
			penaltyTime = CarConstants.nitroTime2;
			GameState.nitroMeter -= Tuning.nitroLevel2;
			if (GameState.altView) {
				boostTime = CarConstants.nitroViewTime;
				return;
			}
		} else if (this.stage == 5) {
			GameState.motionBlur = 70;
			GameState.vibrate(3000, 0, 1, 4);
			penaltyTime = CarConstants.nitroTime3;
			GameState.nitroMeter -= Tuning.nitroLevel3;
			if (GameState.altView) {
				boostTime = CarConstants.nitroViewTime;
			}
		}
	}

	/**
	 * Retires all five skid particles by zeroing their remaining life; positions are left as they
	 * are.
	 */
	static void resetSkidMarks() {
		for (int i = 0; i < 5; i++) {
			skidX[i] = 0;
		}
		skidTimer = 0;
		skidIndex = 0;
	}

	/**
	 * Ages every live particle by dt, and while emit is true starts a new one each skidInterval in
	 * the next ring slot, overwriting the oldest. A new particle lives for value ticks at the
	 * car's screen point, with x jittered sideways by up to offset.
	 */
	final void updateSkidMarks(int dt, int value, int offset, boolean emit) {
		for (int i = 0; i < 5; i++) {
			if (skidX[i] > 0) {
				skidX[i] -= dt;
			}
		}
		if (emit) {
			if (skidTimer > 0) {
				skidTimer -= dt;
			}
			if (skidTimer <= 0) {
				skidX[skidIndex] = value;
				skidY[skidIndex] = value;
				skidTimer = CarConstants.skidInterval;
				skidOffsetX[skidIndex] = screenX + MathUtil.randomRange(-offset, offset + 1);
				skidOffsetY[skidIndex] = screenY;
				skidIndex = (skidIndex + 1) % 5;
			}
		}
	}

	// Bit 1 draws dust particles, bit 2 draws tyre tracks
	private void drawSmoke(int flags, int baseY) {
		// Two passes in the normal view, one in the alternate view; the pass number picks the
		// sprite anchor variant so each pass draws at a different wheel.
		int passes = GameState.altView ? 1 : 2;
		int pass = 0;
		int xVal = this.camX;
		// Per-particle drift vectors, 40 units long, derived from the heading camX.
		int leftOff = -MathUtil.fixToInt(MathUtil.sin(MathUtil.quarterTurn - xVal) * 40);
		int rightOff = MathUtil.fixToInt(MathUtil.sin(this.camX) * 40);
		while (pass < passes) {
			pass++;
			int yBase = baseY;
			if ((flags & 1) != 0) {
				int frameIdx;
				if ((frameIdx = 4 + steerFrame) == 4 && pass == 0) {
					continue;
				}
				int variant = GameState.altView ? 2 : pass == passes ? 7 : pass == 0 ? frameIdx > 4 ? 5 : 4 : 6;
				int ex = carSprite.anchorX(frameIdx, variant);
				yBase += carSprite.anchorY(frameIdx, variant);
				byte colorIdx = GameState.segSurface[(segment << 1) + 1];
				for (int s = 0; s < 5; s++) {
					if (skidX[s] > 0) {
						int maxSize = CarConstants.particleMaxSize;
						int shape = trackColors[colorIdx][2];
						int fade;
						// Ratio of a particle's elapsed life in 4096 units. For example, life 400
						// with 100 left gives 300 << 12 / 400 = 3072, three quarters.
						int ratio = ((fade = skidY[s] - skidX[s]) << 12) / skidY[s];
						int sizeOut;
						int ey;
						int ex2;
						// Shape 79 follows a curved arc scaled by the view angle; other shapes
						// grow linearly from particleMinSize to particleMaxSize and drift along
						// the heading vectors.
						if (shape == 79) {
							sizeOut = -(ratio * ratio >> 10) + (ratio << 2) + 4096;
							int arcOffset = CarConstants.arcOffset;
							int arcHeight = CarConstants.arcHeight;
							int c1;
							int d1;
							int lift;
							int liftY = ey = MathUtil.fixToInt(lift = MathUtil.mul(
									d1 = MathUtil.div(c1 = MathUtil.mul(ratio, ratio - arcOffset), MathUtil.one),
									arcHeight) * 1);
							int viewAngle = GameState.viewAngle;
							ex2 = liftY * MathUtil.sin(MathUtil.quarterTurn - viewAngle) / MathUtil.sin(GameState.viewAngle);
						} else {
							sizeOut = CarConstants.particleMinSize
									+ MathUtil.fixToInt((maxSize - CarConstants.particleMinSize) * ratio);
							ex2 = MathUtil.fixToInt(leftOff * ratio);
							ey = MathUtil.fixToInt(rightOff * ratio);
						}
						GameState.drawScaled(shape, sizeOut, skidOffsetX[s] + ex + ex2, skidOffsetY[s] + yBase + ey, 0);
					}
				}
			}
			if ((flags & 2) != 0) {
				int frameIdx = 4 + steerFrame;
				int variant = GameState.altView ? 2 : pass == passes ? 7 : pass == 0 ? frameIdx > 4 ? 5 : 4 : 6;
				int ex = carSprite.anchorX(frameIdx, variant);
				int ey = yBase + carSprite.anchorY(frameIdx, variant);
				// Track lines are slanted by the view angle, less a third of the heading, plus
				// half the anchor x.
				int refAngle = GameState.viewAngle - this.camX / 3;
				int slant = 50 * MathUtil.sin(MathUtil.quarterTurn - refAngle) / MathUtil.sin(refAngle) + (ex >> 1);
				int lanePos = worldX * 10 / (GameState.roadHalfWidth + GameState.roadMargin);
				int colorIdx = GameState.segSurface[(segment << 1) + 1];
				// Past a road bound, the colour comes from that side's surface data instead of the
				// road surface.
				if (lanePos < getLeftBound()) {
					colorIdx = GameState.surfaceData[GameState.leftSurface[segment] * 8 + 7];
				} else if (lanePos > getRightBound()) {
					colorIdx = GameState.surfaceData[GameState.rightSurface[segment] * 8 + 7];
				}
				int ex3 = ex;
				int ey3 = ey;
				if (driftDir != 0) {
					ex3 = carSprite.anchorX(frameIdx, GameState.altView ? 2 : pass == passes ? 5 : 4);
					ey3 = carSprite.anchorY(frameIdx, GameState.altView ? 2 : pass == passes ? 5 : 4);
				}
				MathUtil.graphics.setColor(trackColors[colorIdx][0]);
				int baseX = screenX + ex;
				int lineY = screenY + ey;
				int ax2 = baseX;
				int ay2 = lineY;
				if (steerFrame == -5 && pass < 7 || steerFrame == 5 && pass > 7) {
					continue;
				}
				for (int t2 = -4; t2 < 4; t2++) {
					MathUtil.graphics.drawLine(baseX + t2, lineY, baseX + t2 + slant, lineY + 70);
				}
				if (driftDir != 0) {
					ax2 = screenX + ex3;
					ay2 = screenY + ey3;
				}
				if (driftDir != 0) {
					for (int t2 = -4; t2 < 4; t2++) {
						MathUtil.graphics.drawLine(ax2 + t2, ay2, ax2 + t2 + slant, ay2 + 70);
					}
				}
				MathUtil.graphics.setColor(trackColors[colorIdx][1]);
				MathUtil.graphics.drawLine(baseX - 4, lineY, baseX - 4 + slant, lineY + 70);
				MathUtil.graphics.drawLine(baseX + 4, lineY, baseX + 4 + slant, lineY + 70);
				if (driftDir != 0) {
					MathUtil.graphics.drawLine(ax2 - 4, ay2, ax2 - 4 + slant, ay2 + 70);
					MathUtil.graphics.drawLine(ax2 + 4, ay2, ax2 + 4 + slant, ay2 + 70);
				}
			}
		}
	}

	/**
	 * Draws a marker for a rival (0xFF0000) or chaser (0x0000FF) unless chasing is disabled. When
	 * the car is at most 300 behind and under 1000 ahead but off-screen, an arrow points to it
	 * from the left or right screen edge. When it is further behind than 300, a small triangle is
	 * drawn under its screen x.
	 */
	private void drawDistanceBar(int x, int y, int scaleIn) {
		if (this.type != 3 && this.type != 1) {
			return;
		}
		int dist = distanceTo(GameState.player);
		if (this.type == 1) {
			MathUtil.graphics.setColor(16711680);
		} else if (this.type == 3) {
			MathUtil.graphics.setColor(255);
		}
		if (!GameState.chaseDisabled) {
			if (dist > -300) {
				if (dist < 1000) {
					if (x >= 176) {
						GameState.fillTriangle(164, 196, 164, 184, 176, 190);
						return;
					}
					if (x <= 0) {
						GameState.fillTriangle(12, 196, 12, 184, 0, 190);
						return;
					}
				}
			} else {
				// At large scales the x is divided back by scale/8192 so the marker stays near the
				// screen.
				if (scaleIn > MathUtil.one * 2) {
					x = (x << 13) / scaleIn;
				}
				GameState.fillTriangle(x, 183, x + 6, 177, x - 6, 177);
			}
		}
	}

	/**
	 * Draws the chaser: far away it uses the front sprite 66. Nearer, it uses the side sprite 68
	 * when the road at its view slot bends away from the centre or its sideways gap to the player
	 * exceeds midGap plus 10 per view slot. The flip follows the bend or the side it is on.
	 * Passing (pendingAction 1) always uses the side view. Shadow, palette body and overlay are
	 * drawn in that order.
	 */
	private void drawChaser(int x, int y, int scaleIn) {
		if (crashed) {
			drawCrashed(x, y);
			return;
		}
		int spriteId;
		int shadowFrame;
		int overlayFrame;
		int flip;
		int flipFlag;
		if (scaleIn < CarConstants.farScale) {
			spriteId = 66;
			shadowFrame = 32;
			overlayFrame = 67;
			flipFlag = 0;
			flip = flipFlag;
		} else {
			int seg;
			// Index of the chaser's segment within the view window, wrapped past the track end.
			if ((seg = segment - GameState.viewSegments[0]) < 0) {
				seg += GameState.segmentCount;
			}
			int lateral = GameState.viewRoadX[seg] - GameState.viewCenterX;
			int depth = worldX - GameState.player.worldX;
			if (Math.abs(lateral) < CarConstants.chaserTurnThreshold) {
				if (Math.abs(depth) >= midGap + seg * 10) {
					spriteId = 68;
					shadowFrame = 71;
					overlayFrame = 69;
					flip = depth < 0 ? 1 : 0;
				} else {
					spriteId = 66;
					shadowFrame = 32;
					overlayFrame = 67;
					flipFlag = 0;
					flip = flipFlag;
				}
			} else {
				spriteId = 68;
				shadowFrame = 71;
				overlayFrame = 69;
				if (lateral < 0) {
					flipFlag = 1;
				} else {
					flipFlag = 0;
				}
				flip = flipFlag;
			}
		}
		if (pendingAction == 1) {
			spriteId = 68;
			shadowFrame = 71;
			overlayFrame = 69;
			flip = worldX - GameState.player.worldX < 0 ? 1 : 0;
		}
		GameState.drawScaled(shadowFrame, scaleIn, x, shadowY, flip != 0 ? 1 : 0);
		GameState.drawScaledPalette(spriteId, scaleIn, x, y, flip != 0 ? 1 : 0, 0);
		GameState.drawScaled(overlayFrame, scaleIn, x, y, flip != 0 ? 1 : 0);
		if (!GameState.raceOver) {
			drawDistanceBar(x, y, scaleIn);
		}
	}

	/**
	 * Places the obstacle 70 segments ahead of the player, or 45 plus the stage's position in
	 * harrowStages in mode 5, unless it is already active. segLanes holds closed lanes on the left
	 * in bits 0-1 and on the right in bits 2-3. A random side picks the first open lane from the
	 * left or the last from the right, and nothing is placed if every lane is closed. With 4
	 * lanes, 1 closed on the left and 0 on the right, the slot is 1 or 3.
	 */
	static void placeHarrow() throws Exception {
		RaceCanvas harrow;
		if ((harrow = GameState.harrow).active) {
			return;
		}
		int startOffset = 70;
		if (GameState.isMode(5)) {
			for (int i = 0; i < GameState.harrowStages.length; i++) {
				if (GameState.currentStage == GameState.harrowStages[i]) {
					startOffset = 45 + i;
					break;
				}
			}
		}
		harrow.advanceSegment(GameState.player, startOffset);
		int leftSlots = GameState.segLanes[harrow.segment] & 3;
		int rightSlots = GameState.segLanes[harrow.segment] >> 2 & 3;
		if (leftSlots + rightSlots >= GameState.laneCount) {
			return;
		}
		int slot;
		if (MathUtil.randomRange(0, 2) == 0) {
			slot = leftSlots;
		} else {
			slot = GameState.laneCount - rightSlots - 1;
		}
		harrow.worldX = GameState.firstLaneX + GameState.laneWidth * slot;
		harrow.active = true;
		// The prev fields match the new position so no crossing is seen on its first frame.
		harrow.prevWorldX = harrow.worldX;
		harrow.prevLapPosition = harrow.lapPosition;
		harrow.prevSegment = harrow.segment;
		harrow.prevLap = harrow.lap;
		harrow.pendingAction = 0;
	}

	/**
	 * Obstacle update. While waiting, touching the player crashes the player unless the player is
	 * at top nitro, in which case the obstacle is knocked away. It switches off once the player
	 * has passed it. When knocked away, it rides along the player, sliding toward the nearer road
	 * edge plus 200. Its distance ahead shrinks by 200 per 4096 ticks, and it switches off once it
	 * is 1000 units behind.
	 */
	final void updateObstacle(int dt) throws Exception {
		if (!active) {
			return;
		}
		if (pendingAction == 0) {
			if (checkContact(GameState.player, false)) {
				if (GameState.player.stage >= 5) {
					pendingAction = 2;
					curveValue = 100;
					effectTimer = CarConstants.harrowHitTime;
					return;
				}
				GameState.player.applyEffects(16, GameState.player.speed);
				pendingAction = 1;
				return;
			}
			int gap;
			if ((gap = distanceTo(GameState.player)) < 0) {
				active = false;
				return;
			}
		} else if (pendingAction == 2) {
			if (effectTimer > 0) {
				effectTimer -= dt;
			}
			copySegment(GameState.player, curveValue);
			if (worldX > 0) {
				// Moves a fraction dt/4096, capped at the whole, of the remaining way toward the
				// edge, so it eases out.
				worldX += Math.min(Math.max(dt, 0), MathUtil.one) * (getRightBound() + 200 - worldX) >> 12;
			} else {
				worldX += Math.min(Math.max(dt, 0), MathUtil.one) * (getLeftBound() - 200 - worldX) >> 12;
			}
			curveValue -= 200 * dt >> 12;
			if (curveValue < -1000) {
				active = false;
			}
		}
	}

	/**
	 * Waiting obstacles are drawn at 1.25 times scale with two animated attachments. Knocked-away
	 * ones play effect 13 once, flipped toward their side. After hitting the player nothing is
	 * drawn.
	 */
	private void drawHarrow(int x, int y, int scaleIn) {
		if (pendingAction == 0) {
			GameState.drawScaled(72, (scaleIn >> 2) + scaleIn, x, y, 0);
			drawTrackSprites((scaleIn >> 2) + scaleIn, x, y, 7, 28, 18, 27);
			return;
		}
		if (pendingAction == 2 && effectTimer > 0) {
			drawSpriteClipped(effectSprite, 13, x, y, worldX > 0 ? 0 : 1, CarConstants.harrowHitTime - effectTimer,
					CarConstants.harrowHitTime);
		}
	}

	/**
	 * Paints two frames of animation 9, cycling over 3 and 2 frames, at two offsets scaled by
	 * scaleT with 4096 as the unit.
	 */
	private static void drawTrackSprites(int scaleT, int x, int y, int ox, int oy, int ex, int ey) {
		int offX = ox * scaleT >> 12;
		int offY = oy * scaleT >> 12;
		Sprite sprite = GameState.sprites[3];
		sprite.paintAnimFrame(MathUtil.graphics, 9, GameState.frameCounter % 3, x - offX, y - offY, 0, 0, 0);
		int offX2 = ex * scaleT >> 12;
		int offY2 = ey * scaleT >> 12;
		sprite.paintAnimFrame(MathUtil.graphics, 9, GameState.frameCounter % 2, x - offX2, y - offY2, 0, 0, 0);
	}

	/**
	 * Traffic update. A fresh hit becomes a swerve (1) or a crash (2 and then 3). Speed ramps
	 * linearly toward the target. A swerving car steers 200 past the road edge away from the
	 * player and halves its target each frame near it. A crashed car slides to the player's flank,
	 * stops after crashStopTime and ends (5) after crashEndTime. A car more than 1500 behind or
	 * 6644 ahead is switched off. An inactive car counts down the spawn timer.
	 */
	private void updateTraffic(int dt) throws Exception {
		if (active) {
			prevWorldX = worldX;
			prevSegment = segment;
			prevLapPosition = lapPosition;
			prevLap = lap;
			if (justHit) {
				if (crashed) {
					pendingAction = 2;
				} else {
					pendingAction = 1;
				}
				justHit = false;
			} else {
				if (speed != targetSpeed) {
					int step = MathUtil.fixToInt(CarConstants.trafficAccel * dt);
					if (speed < targetSpeed) {
						speed += step;
						if (speed > targetSpeed) {
							speed = targetSpeed;
						}
					} else {
						speed -= step;
						if (speed < targetSpeed) {
							speed = targetSpeed;
						}
					}
				}
				int steerDelta = 0;
				if (pendingAction == 1) {
					int target;
					if (GameState.player.worldX - worldX < 0) {
						target = getRightBound() + 200;
						if (worldX > target - 100) {
							targetSpeed >>>= 1;
						}
					} else {
						target = getLeftBound() - 200;
						if (worldX < target + 100) {
							targetSpeed >>>= 1;
						}
					}
					steerDelta = target - worldX;
				} else if (pendingAction == 2 || pendingAction == 3) {
					if (pendingAction == 2) {
						pendingAction = 3;
					}
					if (crashed) {
						if (MathUtil.exceeds(speed, GameState.player.speed)) {
							speed = GameState.player.speed >> 1;
						} else {
							speed = GameState.player.speed >> 2;
						}
						int gapX = GameState.player.worldX - worldX;
						int targetX = GameState.player.worldX;
						if (gapX >= 0) {
							targetX -= GameState.player.bodySizes[5 + steerFrame];
						} else if (gapX < 0) {
							targetX += GameState.player.bodySizes[5 + steerFrame];
						}
						int moveX = targetX - worldX;
						worldX += GameState.approach(0, moveX, 10);
						if (effectTimer < CarConstants.crashStopTime) {
							targetSpeed = 0;
							speed = 0;
						}
						if (effectTimer < CarConstants.crashEndTime) {
							pendingAction = 5;
						}
					}
				}
				if (pendingAction == 5) {
					active = false;
					// A finished car is switched off and held within 1024 of the centre.
					if (worldX > 1024) {
						worldX = 1024;
					} else if (worldX < -1024) {
						worldX = -1024;
					}
				}
				// Lateral speed eases toward the steering target by dt << 2 per frame instead of
				// jumping.
				steerSpeed = GameState.approach(steerSpeed, steerDelta, dt << 2);
			}
			worldX += MathUtil.fixToInt(steerSpeed * dt);
			updateAiRoute(100);
			frameDistance = MathUtil.mul(speed, dt) / (10 * MathUtil.one / 1024);
			advanceDistance(frameDistance);
			int gap;
			if ((gap = distanceTo(GameState.player)) < -1500 || gap > 6644) {
				active = false;
				return;
			}
		} else if (GameState.trafficEnabled) {
			GameState.trafficTimer -= dt;
			if (GameState.trafficTimer <= 0) {
				GameState.trafficTimer = CarConstants.trafficSpawnInterval;
				startRespawn(MathUtil.randomRange(0, 100) < 40, GameState.player.speed > CarConstants.trafficMaxSpeed);
			}
		}
	}

	/**
	 * Respawns traffic near the player: 1000 behind when neither flag is set, otherwise 6144 (six
	 * segments) ahead. Lane slot k of the n open slots on that side gives speed max -
	 * k*(max-min)/n, so slot 1 of 2 is the midpoint and slot 2 the minimum. Backward cars take
	 * minus an eighth of that speed. The car stays inactive when no lane is free.
	 */
	private void startRespawn(boolean fromBehind, boolean ahead) throws Exception {
		if (GameState.raceOver) {
			return;
		}
		steerSpeed = 0;
		speedDelta = 0;
		frameDistance = 0;
		slipTimer = 0;
		int boundA = !fromBehind && !ahead ? -1000 : 6144;
		lap = GameState.player.lap;
		copySegment(GameState.player, boundA);
		prevLapPosition = lapPosition;
		prevSegment = segment;
		prevWorldX = worldX;
		prevLap = lap;
		this.backward = fromBehind;
		int leftSlots = GameState.segLanes[segment] & 3;
		int rightSlots = GameState.segLanes[segment] >> 2 & 3;
		int slotsTotal;
		if (this.backward) {
			slotsTotal = (GameState.laneCount >> 1) - leftSlots;
		} else {
			slotsTotal = (GameState.laneCount >> 1) - rightSlots;
		}
		int randSlot = MathUtil.randomRange(1, slotsTotal + 1);
		speed = CarConstants.trafficMaxSpeed
				- randSlot * (CarConstants.trafficMaxSpeed - CarConstants.trafficMinSpeed) / slotsTotal;
		if (fromBehind) {
			speed = -(speed >> 3);
		}
		targetSpeed = speed;
		int foundLane;
		if ((foundLane = findSpawnSlot(fromBehind, randSlot, segment)) < 0) {
			return;
		}
		worldX = GameState.firstLaneX + GameState.laneWidth * foundLane;
		steerSpeed = 0;
		pendingAction = 0;
		active = true;
		crashed = false;
	}

	private void drawTraffic(int x, int y, int scaleIn) {
		if (crashed) {
			drawCrashed(x, y);
			return;
		}
		int frameX = 62;
		if (targetSpeed < 0) {
			frameX = 63;
		}
		GameState.drawScaledPalette(frameX, scaleIn, x, y, 0, 0);
	}

	/**
	 * Puts this entity delta segments from other, adjusting lap for one wrap either way, so delta
	 * must stay within one track length. lapPosition is not changed.
	 */
	private void advanceSegment(RaceCanvas other, int delta) {
		lap = other.lap;
		segment = other.segment + delta;
		if (segment < 0) {
			lap--;
			segment += GameState.segmentCount;
			return;
		}
		if (segment >= GameState.segmentCount) {
			lap++;
			segment -= GameState.segmentCount;
		}
	}

	/**
	 * Copies other's segment and position inside it, then moves value units along; lap is not
	 * copied, so callers set it first when it matters.
	 */
	private void copySegment(RaceCanvas other, int value) {
		segment = other.segment;
		lapPosition = other.lapPosition;
		advanceDistance(value);
	}

	/**
	 * Picks a lane for a spawn. Backward cars use lanes up to laneCount/2, forward cars the lanes
	 * above it. The first pass counts count lanes along that side, open or not, and returns the
	 * first open one at or after that point; the second pass takes the first open lane on the
	 * side. With 4 lanes, backward spawns use lanes 0 to 2 and forward spawns lane 3. Returns -1
	 * if no lane is open.
	 */
	private static int findSpawnSlot(boolean fromBehind, int count, int segIdx) {
		byte lanes = GameState.laneCount;
		int leftSlots = GameState.segLanes[segIdx] & 3;
		int rightSlots = GameState.segLanes[segIdx] >> 2 & 3;
		for (int i = 0; i < lanes; i++) {
			if (fromBehind && i > (lanes >> 1)) {
				break;
			}
			if (fromBehind || i > (lanes >> 1)) {
				if (--count <= 0 && i > leftSlots - 1 && i < lanes - rightSlots) {
					return i;
				}
			}
		}
		for (int i = 0; i < GameState.laneCount; i++) {
			if (fromBehind && i > (lanes >> 1)) {
				break;
			}
			if (fromBehind || i > (lanes >> 1)) {
				if (i > leftSlots - 1 && i < lanes - rightSlots) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Speed gained per tick in the current band: band width times (100 - off-road drag + nitro
	 * bonus) percent over the band length. For a band from 1000 to 2000 with length 50, no drag
	 * and nitro level 3, that is 1000 * 130 / 5000 = 26. Rivals on nitro gain more: a quarter more
	 * in mode 5, elsewhere a multiple that grows toward the front of the grid.
	 */
	private int computeEngineSpeed() {
		int surfaceDrag = 0;
		if (offTrack != 0) {
			surfaceDrag = GameState.surfaceData[(offSide == 1 ? GameState.leftSurface[segment]
					: GameState.rightSurface[segment]) * 8 + 5];
		}
		int nitroBonus = 0;
		if (stage == 3) {
			nitroBonus = 30;
		} else if (stage == 4) {
			nitroBonus = 50;
		} else if (stage == 5) {
			nitroBonus = 80;
		}
		int lowerBound = speedBand <= 1 ? 0 : speedThresholds[speedBand - 1];
		int gain = (speedThresholds[speedBand] - lowerBound) * (100 - surfaceDrag + nitroBonus)
				/ (bandLengths[speedBand] * 100);
		if (type == 1 && stage >= 3) {
			if (GameState.isMode(5)) {
				gain += gain >> 2;
			} else {
				gain += gain * (GameState.cars.length - raceIndex - 2);
			}
		}
		return gain;
	}

	/**
	 * Braking rate after off-road drag (surface column 6), raised 4 percent per degree of slope.
	 * slope * 360 >> 11 converts 2048 units per turn to degrees. Rate 1000, drag 20 and 5 degrees
	 * give 1000*80/100*120/100 = 960.
	 */
	private int getBrakeRate() {
		int surfaceDrag = 0;
		if (offTrack != 0) {
			surfaceDrag = GameState.surfaceData[(offSide == 1 ? GameState.leftSurface[segment]
					: GameState.rightSurface[segment]) * 8 + 6];
		}
		int slopeDeg = GameState.segSlope[segment] * 360 >> 11;
		return brakeRate * (100 - surfaceDrag) / 100 * (100 + (slopeDeg << 2)) / 100;
	}

	/**
	 * Top of the current band reduced by off-road drag (surface column 4). It is 0 in stage 0, and
	 * it is never above the band top even when the drag value is negative.
	 */
	private int getBaseSpeed() {
		int surfaceDrag = 0;
		if (offTrack != 0) {
			surfaceDrag = GameState.surfaceData[(offSide == 1 ? GameState.leftSurface[segment]
					: GameState.rightSurface[segment]) * 8 + 4];
		}
		int bandSpeed = speedThresholds[speedBand];
		int reduced = (stage > 0 ? bandSpeed : 0) * (100 - surfaceDrag) / 100;
		return Math.min(reduced, bandSpeed);
	}

	/**
	 * Steering acceleration: baseAccel less off-road grip (surface column 2), scaled by dt. The
	 * <<1 and >>1 keep an extra bit through the multiply.
	 */
	private int computeAccel(int dt) {
		int slopeAdj = 0;
		if (offTrack != 0) {
			slopeAdj = GameState.surfaceData[(offSide == 1 ? GameState.leftSurface[segment]
					: GameState.rightSurface[segment]) * 8 + 2];
		}
		return MathUtil.mul(baseAccel * (100 - slopeAdj) / 100 << 1, dt) >> 1;
	}

	/**
	 * Signed distance along the race including laps, in 1/1024 segment; positive when this entity
	 * is ahead of other.
	 */
	final int distanceTo(RaceCanvas other) {
		return trackDistance(lap, segment, lapPosition, other.lap, other.segment, other.lapPosition);
	}

	/**
	 * Signed distance ignoring laps, with the segment gap wrapped to the shorter way round.
	 */
	final int segmentDistanceTo(RaceCanvas other) {
		return wrappedDistance(segment, lapPosition, other.segment, other.lapPosition);
	}

	/**
	 * For example, same lap, two segments ahead and 100 further in gives (2 << 10) + 100 = 2148.
	 */
	private static int trackDistance(int lap1, int seg1, int pos1, int lap2, int seg2, int pos2) {
		return ((lap1 - lap2) * GameState.segmentCount + (seg1 - seg2) << 10) + pos1 - pos2;
	}

	/**
	 * With 100 segments, segment 98 against 2 has a raw gap of 96, above half the track, so it
	 * becomes -4, giving -4096 plus the position difference.
	 */
	private static int wrappedDistance(int seg, int pos, int otherSeg, int otherPos) {
		int diff;
		if (Math.abs(diff = seg - otherSeg) > GameState.segmentCount >> 1) {
			if (diff > 0) {
				diff -= GameState.segmentCount;
			} else {
				diff += GameState.segmentCount;
			}
		}
		return (diff << 10) + pos - otherPos;
	}

	/**
	 * Removes 4 boost points from a rival or chaser, or 5, 7 or 10 while the player is on nitro
	 * level 3, 4 or 5, and stops at 0. From 10 points, three plain hits go 6, 2, 0.
	 */
	private void consumeBoost() {
		if (type == 1 || type == 3) {
			int damage = 4;
			if (GameState.player.stage == 3) {
				damage = 5;
			} else if (GameState.player.stage == 4) {
				damage = 7;
			} else if (GameState.player.stage == 5) {
				damage = 10;
			}
			boostTimer -= damage;
			if (boostTimer < 0) {
				boostTimer = 0;
			}
		}
	}

	/**
	 * A rival in mode 5 gets double points.
	 */
	private void resetBoost() {
		boostTimer = 10;
		if (GameState.isMode(5) && type == 1) {
			boostTimer <<= 1;
		}
	}

	/**
	 * Clamps a lateral target so the body stays on the open lanes, using the straight-ahead
	 * half-width bodySizes[5] on both sides.
	 */
	private int clampToBounds(int value) {
		int margin = bodySizes[5];
		int lo = getLeftBound() + margin;
		int hi = getRightBound() - margin;
		if (value < lo) {
			value = lo;
		} else if (value > hi) {
			value = hi;
		}
		return value;
	}

	/**
	 * Moves the entity one frame. It first saves the previous position for contact tests, then
	 * adjusts speed by drift, braking, slowing or accelerating toward targetSpeed. Next it
	 * converts speed to lateral and forward steps and advances along the track. Last it runs the
	 * jump simulation and off-track check.
	 */
	private void applySpeedChange(int dt) throws Exception {
		prevWorldX = worldX;
		prevLapPosition = lapPosition;
		prevSegment = segment;
		prevLap = lap;
		int brake = getBrakeRate();
		int lEng = computeEngineSpeed();
		// Crashed rivals and chasers stop dead once crashStopTime is reached, and speedScale
		// percent scales their braking.
		if (type == 1 || type == 3) {
			if (crashed && effectTimer < CarConstants.crashStopTime) {
				targetSpeed = 0;
				speed = 0;
			}
			brake = brake * speedScale / 100;
		}
		// On a curve, AI cars and a player steering against the curve outside a drift lose 1/800
		// of their speed from the target each frame. Speed 8000 gives a target of 7990, never
		// below curveMinSpeed.
		if (GameState.segCurve[segment] != 0
				&& (type == 0 && driftDir == 0
						&& (GameState.segCurve[segment] > 0 && steerInput < 0
								|| GameState.segCurve[segment] < 0 && steerInput > 0)
						|| type == 1 || type == 2 || type == 3)
				&& speed >= Tuning.curveMinSpeed) {
			targetSpeed = speed - (speed / 100 >> 3);
			if (targetSpeed < Tuning.curveMinSpeed) {
				targetSpeed = Tuning.curveMinSpeed;
			}
		}
		// A drift gains toSpeed(lim) per toTicks(2000), more at higher nitro, fills the player's
		// nitro meter, and is capped by the stage's speed cap.
		if (driftDir != 0) {
			int lim = 15;
			if (stage == 3) {
				lim = 24;
			} else if (stage == 4) {
				lim = 30;
			} else if (stage == 5) {
				lim = 45;
			}
			speedDelta = dt * GameState.toSpeed(lim) / GameState.toTicks(2000);
			if (type == 0) {
				GameState.nitroMeter += dt * Tuning.driftNitroGain / Tuning.driftNitroDivisor;
			}
			speed += speedDelta;
			if (stage <= 2 && speed > topSpeed) {
				speed = topSpeed;
			} else if (stage == 3 && speed > nitroCap3) {
				speed = nitroCap3;
			} else if (stage == 4 && speed > nitroCap4) {
				speed = nitroCap4;
			} else if (stage == 5 && speed > nitroCap5) {
				speed = nitroCap5;
			}
		} else if (targetSpeed == 0) {
			speedDelta = -MathUtil.fixToInt(brake * dt);
			if (stage == 1) {
				speedDelta = 0;
			}
			speed += speedDelta;
			if (speed > topSpeed) {
				speed = topSpeed;
			}
			if (speed < 0) {
				speed = 0;
			}
		} else if (targetSpeed < speed) {
			speedDelta = dt * lEng;
			if (GameState.segCurve[segment] != 0 && driftDir == 0) {
				if (type == 0 && GameState.segCurve[segment] > 0 && steerInput < 0
						|| GameState.segCurve[segment] < 0 && steerInput > 0) {
					speed -= speedDelta + (speedDelta >> 1) + (speedDelta >> 2);
				} else {
					speed -= speedDelta;
				}
			} else {
				speed -= (speedDelta >> 1) + (speedDelta >> 2);
			}
			if (speed < targetSpeed) {
				speed = targetSpeed;
			}
		} else {
			if (driftEndTimer > 0) {
				driftEndTimer -= dt;
			}
			speed += dt * lEng;
			if (speed > targetSpeed) {
				speed = targetSpeed;
			}
		}
		// Speed above toSpeed(250) counts only a third for distance, so with T = toSpeed(250), a
		// speed of T + 300 moves as T + 100.
		int effSpeed = speed > GameState.toSpeed(250)
				? GameState.toSpeed(250) + (speed - GameState.toSpeed(250)) / 3
				: speed;
		int segSlope;
		if (type == 0) {
			int curX = this.camX;
			frameDistance = MathUtil.mul(effSpeed, dt) / (10 * MathUtil.one / 1024);
			int camXNow = curX;
			int turnSpeed = MathUtil.mul(MathUtil.sin(MathUtil.quarterTurn - curX), frameDistance);
			// During a drift with a heading code set, the sideways step is fixed: toSpeed(25) for
			// codes of ±2, toSpeed(3) otherwise, signed by the code.
			if (driftDir != 0 && this.camX != 0) {
				int driftShift = MathUtil.mul(GameState.toSpeed(3), dt) / (10 * MathUtil.one / 1024);
				if (this.camX == 2 || this.camX == -2) {
					driftShift = MathUtil.mul(GameState.toSpeed(25), dt) / (10 * MathUtil.one / 1024);
				}
				turnSpeed = this.camX > 0 ? driftShift : -driftShift;
			}
			// The lateral step is skipped while the collision cooldown runs, and for the player
			// while crashed.
			if (collisionCooldown <= 0 && (this != GameState.player || !crashed)) {
				worldX += turnSpeed;
			}
			// Negative headings are wrapped by fullTurn before the lookup; a drift moves the full
			// frame distance forward.
			int forward = MathUtil.fixToInt(MathUtil.sin(curX < 0 ? curX + MathUtil.fullTurn : curX) * frameDistance);
			if (driftDir != 0) {
				forward = frameDistance;
			}
			frameDistance = forward;
			segSlope = GameState.segSlope[segment];
			advanceDistance(frameDistance);
			curveValue = GameState.segSlope[segment];
		} else {
			int curX = this.camX;
			frameDistance = MathUtil.mul(effSpeed, dt) / (10 * MathUtil.one / 1024);
			int turnSpeed = MathUtil.mul(MathUtil.sin(MathUtil.quarterTurn - curX), frameDistance);
			int forward = MathUtil.fixToInt(MathUtil.sin(curX < 0 ? curX + MathUtil.fullTurn : curX) * frameDistance);
			if (type != 3) {
				worldX += turnSpeed;
			}
			segSlope = GameState.segSlope[segment];
			advanceDistance(forward);
			curveValue = GameState.segSlope[segment];
		}
		slipEnded = false;
		// A drop in slope while moving launches the car into a jump
		if (slipTimer == 0) {
			int slopeDrop;
			// Take-off needs a slope drop over 4 degrees while moving forward. The launch speed
			// comes from the previous slope, and the height starts as one frame of that speed less
			// the rise of the new slope.
			if ((slopeDrop = segSlope - curveValue) > 4 * MathUtil.fullTurn / 360 && frameDistance > 0) {
				slideVelocity = MathUtil.sin(MathUtil.quarterTurn - segSlope) * frameDistance / dt;
				slipTimer = MathUtil.fixToInt(MathUtil.fixToInt(slideVelocity) * dt);
				int height = slipTimer;
				int slopeNow = curveValue;
				slipTimer = height - MathUtil.fixToInt(MathUtil.sin(MathUtil.quarterTurn - slopeNow) * lapPosition);
				maxSlip = slipTimer;
				skidSegment = segment;
				skidLap = lapPosition;
				if (type == 0 && GameState.altView) {
					boostTime = CarConstants.jumpViewTime;
				}
			}
		} else {
			slipTimer += MathUtil.fixToInt(MathUtil.fixToInt(slideVelocity) * dt);
			int height = slipTimer;
			int slopeNow = curveValue;
			slipTimer = height - MathUtil.fixToInt(MathUtil.sin(MathUtil.quarterTurn - slopeNow) * frameDistance);
			if (slipTimer > maxSlip) {
				maxSlip = slipTimer;
			}
			// Each frame the vertical speed drops by dt * 2200 and the height follows it relative
			// to the slope.
			slideVelocity -= dt * 2200;
			if (slipTimer <= 0) {
				slipEnded = true;
				// On touchdown, a fall faster than 1200 units bounces back at a third of the speed
				// if the car is crashed and moving or the ground is flat; -1500 units becomes
				// +500. Otherwise the car settles.
				if (crashed && speed > 0 && slideVelocity < -MathUtil.one * 1200) {
					slideVelocity = -(slideVelocity / 3);
					slipTimer = 1;
				} else if (slideVelocity < -MathUtil.one * 1200 && curveValue == 0) {
					slideVelocity = -(slideVelocity / 3);
					slipTimer = 1;
				} else {
					slideVelocity = 0;
					slipTimer = 0;
				}
				if (type == 0 && GameState.altView) {
					boostTime = 0;
				}
			}
		}
		updateTrackSide();
	}

	/**
	 * Left road edge: closed lanes in bits 0-1 of segLanes move it in by whole lanes from
	 * -roadHalfWidth.
	 */
	private int getLeftBound() {
		int left = GameState.segLanes[segment] & 3;
		return -GameState.roadHalfWidth + left * GameState.laneWidth;
	}

	/**
	 * Right road edge: closed lanes in bits 2-3 move it in from roadHalfWidth.
	 */
	private int getRightBound() {
		int right = GameState.segLanes[segment] >> 2 & 3;
		return GameState.roadHalfWidth - right * GameState.laneWidth;
	}

	/**
	 * Sets offTrack and offSide from the body extents. The right test runs second and wins when
	 * both edges are crossed.
	 */
	private void updateTrackSide() {
		offTrack = 0;
		int leftX = worldX - bodySizes[5 + steerFrame];
		int rightX = worldX + bodySizes[5 - steerFrame];
		int leftBound = getLeftBound();
		if (leftX < leftBound) {
			offSide = 1;
			if (rightX < leftBound) {
				offTrack = 2;
			} else {
				offTrack = 1;
			}
		}
		int rightBound = getRightBound();
		if (rightX > rightBound) {
			offSide = 2;
			if (leftX > rightBound) {
				offTrack = 2;
				return;
			}
			offTrack = 1;
		}
	}

	/**
	 * Rubber-band target logic for rivals. It runs only for an active, uncrashed car and measures
	 * the track gap to the player, positive when this car is ahead. The player's speed is capped
	 * at nitroCap3 as the reference, and every percentage drops by 3, 6 or 9 while the player is
	 * on nitro. Mode 1 uses a follow and contest pair of states. Modes 0, 4, 5, 6 and 8 use a
	 * five-state scheme that keeps cars near the player and reshuffles them by target rank.
	 */
	private void updateAiTarget(int dt) {
		if (active && !crashed) {
			RaceCanvas player;
			int playerCap = (player = GameState.player).nitroCap3;
			int playerSpeed;
			if ((playerSpeed = player.speed) > playerCap) {
				playerSpeed = playerCap;
			}
			int gap = distanceTo(player);
			segmentDistanceTo(player);
			if (GameState.isMode(1)) {
				// A car in front of the player that is more than 14 segments ahead is pulled back
				// to exactly 14 ahead.
				if (raceIndex < GameState.player.raceIndex && gap > 14336) {
					GameState.cars[raceIndex].advanceSegment(GameState.player, 14);
				}
				if (crashed) {
					GameState.showAiMessage(2);
				}
				int nitroAdjust = 0;
				if (GameState.player.stage == 3) {
					nitroAdjust = 3;
				} else if (GameState.player.stage == 4) {
					nitroAdjust = 6;
				} else if (GameState.player.stage == 5) {
					nitroAdjust = 9;
				}
				switch (aiState) {
				// Follow: a car ahead drifts toward the player's line at toSpeed(5) while holding
				// 80 percent of the player's speed. It switches to contest when 0 to 4 segments
				// ahead, and restarts 10 segments ahead of the player when more than 5 behind.
				case 2:
					if (!GameState.player.crashed) {
						targetSpeed = playerSpeed * (80 - nitroAdjust) / 100;
					}
					if (targetSpeed < CarConstants.aiMinFollowSpeed) {
						targetSpeed = CarConstants.aiMinFollowSpeed;
					}
					this.speed = targetSpeed;
					stage = 2;
					if (gap > 0) {
						int shift = MathUtil.mul(GameState.toSpeed(5), dt) / (10 * MathUtil.one / 1024);
						if (GameState.player.worldX > worldX) {
							worldX += shift;
							if (GameState.player.worldX < worldX) {
								worldX = GameState.player.worldX;
							}
						} else if (GameState.player.worldX < worldX) {
							worldX -= shift;
							if (GameState.player.worldX > worldX) {
								worldX = GameState.player.worldX;
							}
						}
					}
					if (gap >= 0 && gap <= 4096) {
						aiState = 4;
						return;
					}
					if (gap < -5120) {
						spawnEntity(lap, segment, lapPosition, 0, 0);
						advanceSegment(GameState.player, 10);
						this.speed = GameState.player.speed * (80 - nitroAdjust) / 100;
						aiState = 2;
						return;
					}
					break;
				// Contest: a car less than 4 segments ahead and not more than a body length behind
				// squeezes toward the player's line, faster when within 2 segments. Its target is
				// 75, 70 or 65 percent of the player's speed when ahead, and 96, 102 or 120
				// percent with its speed set at once when behind.
				case 4:
					if (effectTimer <= 0 && this.speed > GameState.toSpeed(40)
							&& GameState.player.speed > GameState.toSpeed(40) && gap > -bodySizes[11]
							&& gap < 4096) {
						int shift;
						if (gap <= 2048) {
							shift = MathUtil.mul(GameState.toSpeed(10), dt) / (10 * MathUtil.one / 1024);
						} else {
							shift = MathUtil.mul(GameState.toSpeed(12), dt) / (10 * MathUtil.one / 1024);
						}
						if (GameState.player.worldX > worldX) {
							worldX += shift;
							if (GameState.player.worldX < worldX) {
								worldX = GameState.player.worldX;
							}
						} else if (GameState.player.worldX < worldX) {
							worldX -= shift;
							if (GameState.player.worldX > worldX) {
								worldX = GameState.player.worldX;
							}
						}
					}
					if (gap > 4096) {
						targetSpeed = playerSpeed * (75 - nitroAdjust) / 100;
						if (targetSpeed < CarConstants.aiMinFollowSpeed) {
							targetSpeed = CarConstants.aiMinFollowSpeed;
						}
						GameState.showAiMessage(2);
					} else if (gap >= 2048) {
						targetSpeed = playerSpeed * (70 - nitroAdjust) / 100;
						aiTimer = 0;
					} else if (gap >= 0) {
						targetSpeed = playerSpeed * (65 - nitroAdjust) / 100;
					} else if (gap >= -bodySizes[11]) {
						targetSpeed = this.speed = playerSpeed * (96 - nitroAdjust) / 100;
					} else if (gap >= -1024) {
						targetSpeed = this.speed = playerSpeed * (102 - nitroAdjust) / 100;
					} else {
						targetSpeed = this.speed = playerSpeed * (120 - nitroAdjust) / 100;
					}
					// A target below aiMinCloseSpeed is replaced by the average of the current
					// speed and that minimum.
					if (targetSpeed < CarConstants.aiMinCloseSpeed) {
						targetSpeed = this.speed = this.speed + CarConstants.aiMinCloseSpeed >> 1;
					}
					if (targetSpeed > topSpeed) {
						targetSpeed = topSpeed;
					}
					// The same target goes to every rival.
					applyTargetSpeed(-1, targetSpeed);
					stage = 2;
					aiTimer += dt;
					break;
				default:
					break;
				}
				return;
			}
			if (GameState.isMode(0) || GameState.isMode(5) || GameState.isMode(4) || GameState.isMode(6)
					|| GameState.isMode(8)) {
				// While avoiding something, the car just keeps its speed.
				if (aiAction != -1) {
					targetSpeed = this.speed;
					return;
				}
				int spacing = GameState.isMode(4) ? 11 : 8;
				// A car at least two places behind the player that has dropped behind it is pulled
				// to spacing segments behind the car one place ahead.
				if (aiState != 3 && raceIndex > GameState.player.raceIndex + 1 && gap < -spacing) {
					GameState.cars[raceIndex].advanceSegment(GameState.cars[raceIndex - 1], -spacing);
				}
				// A car at least two places ahead that is over 15 segments ahead is pulled back to
				// spacing segments ahead of the next car, when that car is itself more than
				// spacing segments clear of the player.
				if (raceIndex < GameState.player.raceIndex - 1 && gap > 15360 && gap < GameState.segmentCount
						&& GameState.cars[raceIndex + 1].distanceTo(player) > 1024 * spacing
						&& GameState.cars[raceIndex + 1].segmentDistanceTo(player) > 0) {
					GameState.cars[raceIndex].advanceSegment(GameState.cars[raceIndex + 1], spacing);
				}
				// When the player crashes, cars behind are pulled in behind the car before them, 4
				// segments for the first and 14 for the second.
				if (GameState.player.crashed) {
					targetSpeed = this.speed;
					for (int follower = GameState.player.raceIndex + 1; follower < GameState.cars.length; follower++) {
						if (gap < -1024) {
							GameState.cars[follower].advanceSegment(GameState.cars[follower - 1],
									-(2 + 5 * (follower - GameState.player.raceIndex - 1)) * 2);
						}
					}
				}
				// Target rank for the player: in mode 0, 3 on lap 1 and 1 on lap 2; in mode 6, the
				// laps remaining; otherwise 0.
				int targetRank = 0;
				if (GameState.isMode(0)) {
					if (GameState.player.lap == 1) {
						targetRank = 3;
					} else if (GameState.player.lap == 2) {
						targetRank = 1;
					}
				} else if (GameState.isMode(6)) {
					targetRank = GameState.lapCount - (GameState.player.lap > 0 ? GameState.player.lap : 1);
				}
				// Records the highest raceIndex the player has reached.
				if (GameState.player.raceIndex > GameState.bestRank) {
					GameState.bestRank = GameState.player.raceIndex;
				}
				if (crashed) {
					GameState.showAiMessage(2);
				}
				int nearFinish = 0;
				// Past 22/25 of the race, every car drops to follow state. With a 300-segment race
				// that is beyond segment 264, counting laps.
				if (GameState.isMode(6)
						&& (lap - 1) * GameState.segmentCount + segment > (GameState.lapCount
								- indexExcludingPlayer() - 1) * GameState.segmentCount
								+ GameState.segmentCount * 22 / 25
						|| !GameState.isMode(4) && !GameState.isMode(6)
								&& (lap - 1 < 0 ? 0 : lap - 1) * GameState.segmentCount
										+ segment > GameState.trackLength * 22 / 25) {
					aiState = 2;
					nearFinish = 1;
				}
				int patience = GameState.isMode(5) ? CarConstants.aiDuelPatience : CarConstants.aiPatience;
				int nitroAdjust = 0;
				if (GameState.player.stage == 3) {
					nitroAdjust = 3;
				} else if (GameState.player.stage == 4) {
					nitroAdjust = 6;
				} else if (GameState.player.stage == 5) {
					nitroAdjust = 9;
				}
				switch (aiState) {
				// Sprint: a target that rises toward the front of the grid, at least 30 percent of
				// top speed, on nitro level 4. In mode 5 it follows once 10 segments ahead.
				// Otherwise, when the rival behind is spacing segments back, the leaders are
				// pulled back to it and this car follows.
				case 1:
					targetSpeed = playerSpeed * GameState.approach(80, 1000,
							MathUtil.one * (GameState.cars.length - raceIndex) / GameState.cars.length) / 100;
					if (targetSpeed <= topSpeed * 30 / 100) {
						targetSpeed = topSpeed * 30 / 100;
					}
					stage = 4;
					if (GameState.isMode(5)) {
						if (gap >= 10240) {
							aiState = 2;
							return;
						}
						break;
					}
					// If the first car still sprinting is at index cars.length - 2, it also
					// switches to follow.
					if (raceIndex + 1 < GameState.cars.length - 1 && GameState.cars[raceIndex + 1].type == 1
							&& distanceTo(GameState.cars[raceIndex + 1]) >= 1024 * spacing) {
						pullBackCars(raceIndex + 1);
						aiState = 2;
						int first;
						for (first = 0; first < GameState.cars.length - 1 && GameState.cars[first].aiState != 1; first++) {
						}
						if (first == GameState.cars.length - 2) {
							GameState.cars[first].aiState = 2;
							return;
						}
					}
					break;
				// Follow, as in mode 1, with reshuffles. Once the player has reached the target
				// rank and is over a segment ahead, cars in front hold and cars behind chase in
				// close. After patience runs out, the same reshuffle happens when the player is
				// ahead of the target or two places better than its worst. A car 0 to 4 segments
				// ahead turns to contest.
				case 2:
					if (!GameState.player.crashed) {
						targetSpeed = playerSpeed * (80 - nitroAdjust) / 100;
					}
					if (targetSpeed < CarConstants.aiMinFollowSpeed) {
						targetSpeed = CarConstants.aiMinFollowSpeed;
					}
					this.speed = targetSpeed;
					stage = 2;
					if (gap > 0) {
						int shift = MathUtil.mul(GameState.toSpeed(5), dt) / (10 * MathUtil.one / 1024);
						if (GameState.player.worldX > worldX) {
							worldX += shift;
							if (GameState.player.worldX < worldX) {
								worldX = GameState.player.worldX;
							}
						} else if (GameState.player.worldX < worldX) {
							worldX -= shift;
							if (GameState.player.worldX > worldX) {
								worldX = GameState.player.worldX;
							}
						}
					}
					if (nearFinish != 0) {
						aiTimer = 0;
						return;
					}
					if (GameState.player.raceIndex <= targetRank) {
						if (gap < -1024) {
							for (int car = 0; car < GameState.cars.length; car++) {
								if (GameState.isMode(4)) {
									if (GameState.cars[car] != GameState.player) {
										if (car == 1) {
											GameState.cars[car].aiState = 3;
										} else {
											GameState.cars[car].aiState = 2;
										}
									}
								} else if (car < GameState.player.raceIndex) {
									GameState.cars[car].aiState = 5;
								} else if (car > GameState.player.raceIndex) {
									GameState.cars[car].aiState = 3;
									if (gap < -2) {
										GameState.cars[car].advanceSegment(GameState.cars[car - 1],
												-(1 + 5 * (car - GameState.player.raceIndex - 1)));
									}
								}
							}
						}
						break;
					}
					if (aiTimer >= patience) {
						if (gap < -1024) {
							if (GameState.player.raceIndex <= targetRank
									|| !GameState.isMode(4) && GameState.bestRank - GameState.player.raceIndex >= 2) {
								for (int car = 0; car < GameState.cars.length; car++) {
									if (car < GameState.player.raceIndex) {
										if (GameState.player.raceIndex > targetRank) {
											GameState.cars[car].aiState = 5;
										} else {
											GameState.cars[car].aiState = 3;
										}
									} else if (car > GameState.player.raceIndex) {
										GameState.cars[car].aiState = 3;
										if (gap < -2) {
											GameState.cars[car].advanceSegment(GameState.cars[car - 1],
													-(2 + 5 * (car - GameState.player.raceIndex - 1)));
										}
									}
								}
								GameState.bestRank = GameState.player.raceIndex;
							}
							aiTimer = 0;
							return;
						}
						break;
					}
					if (gap >= 0 && gap <= 4096) {
						GameState.showAiMessage(5);
						aiState = 4;
						return;
					}
					break;
				// Chase: 103 to 130 percent of the player's speed, higher when close. A car still
				// ahead of the player is capped at nitroCap4, and the target never goes below
				// aiMinChaseSpeed. It returns to follow near the finish and matches the player
				// when over 4 segments ahead while the player is behind target.
				case 3:
					if (!GameState.player.crashed) {
						if (GameState.player.penaltyTime > 0) {
							if (!GameState.isMode(4) && gap <= 1024) {
								if (gap < -2048) {
									targetSpeed = playerSpeed * (125 - nitroAdjust) / 100;
								} else {
									targetSpeed = playerSpeed * (105 - nitroAdjust) / 100;
								}
							} else {
								targetSpeed = playerSpeed * (103 - nitroAdjust) / 100;
							}
						} else if (!GameState.isMode(4) && gap <= 1024) {
							targetSpeed = playerSpeed * (130 - nitroAdjust) / 100;
						} else {
							targetSpeed = playerSpeed * (115 - nitroAdjust) / 100;
						}
					} else {
						targetSpeed = topSpeed;
					}
					if (raceIndex < GameState.player.raceIndex && targetSpeed > nitroCap4) {
						targetSpeed = nitroCap4;
					}
					if (targetSpeed < CarConstants.aiMinChaseSpeed) {
						targetSpeed = CarConstants.aiMinChaseSpeed;
					}
					this.speed = targetSpeed;
					stage = 4;
					if (nearFinish != 0) {
						this.speed = GameState.player.speed;
						aiState = 2;
						return;
					}
					if (GameState.player.raceIndex > targetRank && gap > 4096) {
						if (!GameState.isMode(0) && !GameState.isMode(4) && !GameState.isMode(6)) {
							aiTimer = 0;
						}
						this.speed = GameState.player.speed;
						GameState.showAiMessage(4);
						return;
					}
					break;
				// Contest as in mode 1, but only the cars directly before and after the player
				// squeeze, with 80, 75 and 70 percent tiers ahead. Player nitro speeds up the
				// patience timer. In mode 5 a car 4 segments behind goes back to chase.
				case 4:
					if (effectTimer <= 0 && this.speed > GameState.toSpeed(40)
							&& GameState.player.speed > GameState.toSpeed(40) && gap > -bodySizes[11] && gap < 4096
							&& (this == findByIndex(GameState.player.getPrevIndex())
									|| this == findByIndex(GameState.player.getNextIndex()))) {
						int shift;
						if (gap <= 2048) {
							shift = MathUtil.mul(GameState.toSpeed(10), dt) / (10 * MathUtil.one / 1024);
						} else {
							shift = MathUtil.mul(GameState.toSpeed(12), dt) / (10 * MathUtil.one / 1024);
						}
						if (GameState.player.worldX > worldX) {
							worldX += shift;
							if (GameState.player.worldX < worldX) {
								worldX = GameState.player.worldX;
							}
						} else if (GameState.player.worldX < worldX) {
							worldX -= shift;
							if (GameState.player.worldX > worldX) {
								worldX = GameState.player.worldX;
							}
						}
					}
					if (GameState.isMode(5) && gap <= -4096) {
						aiState = 3;
						aiTimer = 0;
					} else if (gap > 4096) {
						targetSpeed = playerSpeed * (80 - nitroAdjust) / 100;
						if (targetSpeed < CarConstants.aiMinFollowSpeed) {
							targetSpeed = CarConstants.aiMinFollowSpeed;
						}
						if (this == findByIndex(GameState.player.getPrevIndex())) {
							aiTimer = 0;
							GameState.showAiMessage(2);
							return;
						}
					} else if (gap >= 2048) {
						targetSpeed = playerSpeed * (75 - nitroAdjust) / 100;
						aiTimer = 0;
					} else if (gap >= 0) {
						targetSpeed = playerSpeed * (70 - nitroAdjust) / 100;
						if (GameState.player.stage >= 3) {
							aiTimer += patience >> 1;
						}
					} else if (gap >= -bodySizes[11]) {
						this.speed = playerSpeed;
						targetSpeed = playerSpeed;
						if (GameState.player.stage >= 3) {
							aiTimer = patience;
						}
					} else if (gap >= -1024) {
						targetSpeed = this.speed = playerSpeed * (102 - nitroAdjust) / 100;
						if (GameState.player.stage >= 3) {
							aiTimer = patience;
						}
					} else {
						targetSpeed = this.speed = playerSpeed * (120 - nitroAdjust) / 100;
						if (GameState.player.stage >= 3) {
							aiTimer = patience;
						}
					}
					if (targetSpeed < CarConstants.aiMinCloseSpeed) {
						targetSpeed = this.speed = this.speed + CarConstants.aiMinCloseSpeed >> 1;
					}
					if (targetSpeed > topSpeed) {
						targetSpeed = topSpeed;
					}
					applyTargetSpeed(-1, targetSpeed);
					stage = 2;
					aiTimer += dt;
					if (aiTimer > patience) {
						GameState.showAiMessage(2);
						return;
					}
					break;
				// Hold: 95 percent of the player's speed, never below aiMinChaseSpeed.
				case 5:
					targetSpeed = playerSpeed * (95 - nitroAdjust) / 100;
					stage = 2;
					if (targetSpeed < CarConstants.aiMinChaseSpeed) {
						targetSpeed = CarConstants.aiMinChaseSpeed;
					}
					break;
				default:
					break;
				}
			}
			return;
		}
	}

	/**
	 * raceIndex with the player's slot left out: raceIndex 3 with the player at index 1 gives 2.
	 */
	final int indexExcludingPlayer() {
		for (int i = 0; i < raceIndex; i++) {
			if (GameState.cars[i] == GameState.player) {
				return raceIndex - 1;
			}
		}
		return raceIndex;
	}

	/**
	 * Pulls cars index down to 0 in turn, each to spacing segments ahead of the car behind it when
	 * that car is a rival. Going backwards, each move uses the already updated position behind.
	 * Each car gets 80 percent of the player's speed, at least an eighth of its top speed.
	 */
	private static void pullBackCars(int index) {
		for (int i = index; i >= 0; i--) {
			int adj = GameState.isMode(4) ? 11 : 8;
			if (GameState.cars[i + 1].type == 1) {
				GameState.cars[i].advanceSegment(GameState.cars[i + 1], adj);
			}
			GameState.cars[i].targetSpeed = GameState.cars[i].speed = GameState.player.speed * 80 / 100;
			if (GameState.cars[i].targetSpeed < GameState.cars[i].topSpeed >> 3) {
				GameState.cars[i].targetSpeed = GameState.cars[i].speed = GameState.cars[i].topSpeed >> 3;
			}
			GameState.cars[i].stage = 2;
		}
	}

	/**
	 * Builds the grid for the current mode. In modes 0, 5, 6 and 8 the cars alternate sides and
	 * each starts half a segment behind the previous one, with the player last and standing still.
	 * The other modes put the player 9 segments back on a rolling start at toSpeed(60), or at a
	 * standstill for mode type 7, with the rival or other cars as the mode needs. Every entity
	 * starts on lap 0 at the last segment, so crossing the line makes lap 1.
	 */
	static void initRace() {
		int last = GameState.segmentCount - 1;
		int half = GameState.roadHalfWidth / GameState.laneCount;
		int startY = 0;
		sparkFrame = -1;
		if (!GameState.isMode(0) && !GameState.isMode(5) && !GameState.isMode(6) && !GameState.isMode(8)) {
			// Mode 1: one rival at the line and the player behind it. The race time counts down
			// from the level's table value times 1000.
			if (GameState.isMode(1)) {
				RaceCanvas first;
				(first = GameState.cars[0]).rank = 1;
				first.spawnEntity(0, last, 512, half, 0);
				first.raceIndex = 0;
				GameState.player.spawnEntity(0, last, 512, half, -9216);
				GameState.player.speed = GameState.toSpeed(60);
				GameState.player.stage = 1;
				GameState.player.raceIndex = 3;
				GameState.bestRank = 3;
				GameState.cars[GameState.cars.length - 1] = GameState.player;
				GameState.raceTime = GameState.levelData[GameState.currentCup][GameState.currentTrack][4] * 1000;
			} else if (GameState.isModeType(3, true)) {
				GameState.player.spawnEntity(0, last, 512, half, -9216);
				GameState.player.speed = GameState.toSpeed(60);
				GameState.player.stage = 1;
				GameState.player.raceIndex = 3;
				GameState.bestRank = 3;
				GameState.cars[0] = GameState.player;
				GameState.raceTime = 0L;
			} else if (GameState.isMode(4)) {
				int offset = 11;
				for (int i = GameState.cars.length - 1; i >= 0; i--) {
					GameState.cars[i].spawnEntity(0, last, 512, i % 2 == 0 ? -half : half, offset);
					GameState.cars[i].raceIndex = i;
					GameState.cars[i].rank = i;
					GameState.cars[i].speed = 0;
					offset += 11;
				}
				GameState.player.spawnEntity(0, last, 512, half, -9216);
				GameState.player.speed = GameState.toSpeed(60);
				GameState.player.stage = 1;
				GameState.bestRank = GameState.player.raceIndex = GameState.cars.length - 1;
				GameState.cars[GameState.cars.length - 1] = GameState.player;
				GameState.raceTime = 0L;
			} else if (!GameState.isMode(2) && !GameState.isMode(9)) {
				if (GameState.isModeType(7, true)) {
					GameState.player.spawnEntity(0, last, 512, half, 0);
					GameState.player.speed = 0;
					GameState.player.stage = 0;
					GameState.player.raceIndex = 0;
					GameState.bestRank = 0;
					GameState.cars[0] = GameState.player;
					GameState.raceTime = 0L;
				}
			} else {
				GameState.player.spawnEntity(0, last, 512, half, -9216);
				GameState.player.speed = GameState.toSpeed(60);
				GameState.player.stage = 1;
				GameState.player.raceIndex = 3;
				GameState.bestRank = 3;
				GameState.cars[0] = GameState.player;
				if (GameState.isMode(9)) {
					GameState.raceTime = GameState.levelData[GameState.currentCup][GameState.currentTrack][4] * 1000;
				} else {
					GameState.raceTime = 0L;
				}
			}
		} else {
			for (int i = 0; i < GameState.cars.length - 1; i++) {
				GameState.cars[i].spawnEntity(0, last, 512, i % 2 == 0 ? -half : half, startY);
				GameState.cars[i].raceIndex = i;
				GameState.cars[i].rank = i;
				startY -= 512;
			}
			GameState.bestRank = GameState.player.raceIndex = GameState.cars.length - 1;
			GameState.player.spawnEntity(0, last, 512, GameState.player.raceIndex % 2 == 0 ? -half : half, startY);
			GameState.player.stage = 0;
			GameState.player.speed = 0;
			GameState.cars[GameState.cars.length - 1] = GameState.player;
			GameState.raceTime = 0L;
		}
		GameState.bonusTime = 0L;
		GameState.checkpointStreak = 0;
		GameState.collectedCount = 0;
	}

	/**
	 * Draws a rank marker above a rival using the top bound of its face sprite. It is hidden for
	 * cars over two places ahead of the player, except in modes 1 and 4. Plain modes draw the grid
	 * number; modes 1, 4, 5 and 8 draw a fixed frame (9, or 8 in mode 8 and for any car but the
	 * leader in mode 4).
	 */
	private void drawRankBadge(int x, int y, int faceFrame, int scaleIn) {
		if (!GameState.isMode(1) && !GameState.isMode(4) && this.raceIndex - GameState.player.raceIndex < -2) {
			return;
		}
		int idx = this.raceIndex;
		int py = y - MathUtil.fixToInt(GameState.spriteBounds[faceFrame][0][1] * scaleIn) - 16;
		if (!GameState.isMode(4) && !GameState.isMode(5) && !GameState.isMode(1) && !GameState.isMode(8)) {
			GameState.drawNumber(GameState.rankSprite, 0, idx, x - 5, py);
			return;
		}
		int px = x - 8;
		int frameK = 9;
		if (GameState.isMode(4)) {
			frameK = indexExcludingPlayer() == 0 ? 9 : 8;
		} else if (GameState.isMode(8)) {
			frameK = 8;
		}
		GameState.rankSprite.paintFrame(MathUtil.graphics, frameK, px, py, 0, 0, 0);
	}

	/**
	 * Draws a rival. The face is the front view up close and the side view when the road bends or
	 * the car is well off the player's line. Nitro flames are drawn at anchor points chosen by
	 * view and flip.
	 */
	private void drawRival(int x, int y, int scaleIn) {
		if (crashed) {
			drawCrashed(x, y);
		} else {
			int spriteId;
			int faceFrame;
			int flipOut;
			int flip;
			if (scaleIn < CarConstants.farScale) {
				spriteId = 32;
				faceFrame = normalFace;
				currentFace = normalFace;
				flip = 0;
				flipOut = flip;
			} else {
				int seg;
				if ((seg = segment - GameState.viewSegments[0]) < 0) {
					seg += GameState.segmentCount;
				}
				int lateral = GameState.viewRoadX[seg] - GameState.viewCenterX;
				int depth = worldX - GameState.player.worldX;
				// Between nearGap and farGap, and between the two bend thresholds, the current
				// face is kept, so the sprite does not flicker across a boundary.
				if (Math.abs(lateral) < CarConstants.faceTurnNear) {
					if (Math.abs(depth) < nearGap + seg * 10) {
						spriteId = 32;
						faceFrame = normalFace;
						currentFace = normalFace;
						flip = 0;
						flipOut = flip;
					} else if (Math.abs(depth) > farGap + seg * 10) {
						spriteId = 33;
						faceFrame = alertFace;
						currentFace = alertFace;
						flipOut = depth < 0 ? 1 : 0;
					} else if (currentFace != normalFace) {
						spriteId = 33;
						faceFrame = alertFace;
						currentFace = alertFace;
						flipOut = depth < 0 ? 1 : 0;
					} else {
						spriteId = 32;
						faceFrame = normalFace;
						currentFace = normalFace;
						flip = 0;
						flipOut = flip;
					}
				} else if (Math.abs(lateral) > CarConstants.faceTurnFar) {
					spriteId = 33;
					faceFrame = alertFace;
					currentFace = alertFace;
					flipOut = lateral < 0 ? 1 : 0;
				} else {
					if (currentFace == normalFace) {
						spriteId = 32;
						faceFrame = normalFace;
						currentFace = normalFace;
						flip = 0;
					} else {
						spriteId = 33;
						faceFrame = alertFace;
						currentFace = alertFace;
						if (depth < 0) {
							flip = 1;
						} else {
							flip = 0;
						}
					}
					flipOut = flip;
				}
			}
			GameState.drawScaled(spriteId, scaleIn, x, shadowY, flipOut != 0 ? 1 : 0);
			GameState.drawScaledPalette(faceFrame, scaleIn, x, y, flipOut != 0 ? 1 : 0, effectOffset);
			drawRankBadge(x, y, faceFrame, scaleIn);
			if (stage > 2) {
				int frameCount = GameState.sprites[1].frameCount(1);
				int sub = 4;
				if (faceFrame == alertFace) {
					if (flipOut != 0) {
						sub = 8;
					} else {
						sub = 0;
					}
				}
				GameState.drawScaledEffect(54 + GameState.frameCounter % frameCount, scaleIn,
						x + MathUtil.fixToInt(GameState.sprites[spriteIndex].anchorX(sub, GameState.altView ? 0 : 2) * scaleIn),
						y + MathUtil.fixToInt(GameState.sprites[spriteIndex].anchorY(sub, GameState.altView ? 0 : 2) * scaleIn),
						0, 0, true);
				GameState.drawScaledEffect(54 + GameState.frameCounter % frameCount, scaleIn,
						x + MathUtil.fixToInt(GameState.sprites[spriteIndex].anchorX(sub, GameState.altView ? 1 : 3) * scaleIn),
						y + MathUtil.fixToInt(GameState.sprites[spriteIndex].anchorY(sub, GameState.altView ? 1 : 3) * scaleIn),
						0, 0, true);
			}
		}
		if (!GameState.raceOver && (GameState.isMode(1) || GameState.isMode(5))) {
			drawDistanceBar(x, y, scaleIn);
		}
	}

	/**
	 * Moves the entity distance units along the track and carries the overflow into segments and
	 * laps. In weather 51, curves rescale the distance by radius: with a base radius of 8000, a
	 * car 2000 to the side where the radius grows moves 0.8 as far, and one 2000 to the other side
	 * 1.33 times as far. For the player it also steers by the curvature of each segment crossed
	 * and clamps the angles and camera.
	 */
	final void advanceDistance(int distance) {
		if (GameState.segCurve[segment] != 0 && type != 2 && GameState.weather == 51) {
			int baseE = MathUtil.fixToInt((Tuning.curveRadius * 1024 << 12) / Math.abs(GameState.segCurve[segment]));
			int spd = baseE + (GameState.segCurve[segment] > 0 ? worldX : -worldX);
			int scaled = distance;
			if (spd != 0) {
				scaled = MathUtil.fixToInt(baseE * ((Tuning.curveRadius * distance << 12) / spd) / Tuning.curveRadius);
			}
			distance = scaled;
		}
		if (type == 0 && bumpTimer <= 0) {
			// Curve push in proportion to the part of the segment crossed; none at race end, in a
			// drift, during the rolling start or during a wall bump.
			int e1 = MathUtil.fixToInt(GameState.segCurve[segment] * distance / 1024 * 2252);
			if (GameState.raceOver || driftDir != 0 || stage == 1) {
				e1 = 0;
			}
			if (lapPosition + distance < 1024) {
				if (driftDir == 0) {
					camX += e1;
					camY += e1;
					GameState.cameraOffset += e1;
				}
			} else {
				// A move that crosses segments splits the push: the rest of this segment, whole
				// segments after it, then the last part in the final one.
				int total = distance;
				int firstPart = 1024 - lapPosition;
				int e2 = MathUtil.fixToInt(GameState.segCurve[segment] * firstPart / 1024 * 2252);
				if (driftDir == 0) {
					camX += e2;
					camY += e2;
					GameState.cameraOffset += e2;
				}
				int remaining = total - firstPart;
				int seg = segment;
				for (; remaining > 1024; remaining -= 1024) {
					seg++;
					if (seg == GameState.segmentCount) {
						seg = 0;
					}
					int e3 = MathUtil.fixToInt(GameState.segCurve[seg] * 2252);
					if (driftDir == 0) {
						camX += e3;
						camY += e3;
						GameState.cameraOffset += e3;
					}
				}
				if (remaining > 0) {
					seg++;
					if (seg == GameState.segmentCount) {
						seg = 0;
					}
					int e3 = MathUtil.fixToInt(GameState.segCurve[seg] * remaining / 1024 * 2252);
					if (driftDir == 0) {
						camX += e3;
						camY += e3;
						GameState.cameraOffset += e3;
					}
				}
			}
			// Re-clamps the angles to the same speed-based limit as updatePhysics, then the camera
			// offset to cameraLimit, because the push can exceed them.
			int camLimit = Tuning.cameraLimit;
			int w0 = GameState.toSpeed(120);
			int w1 = GameState.toSpeed(300);
			int dLim;
			if (speed < w0) {
				dLim = Tuning.steerLimitSlow;
			} else if (speed > w1) {
				dLim = Tuning.steerLimitFast;
			} else {
				dLim = Tuning.steerLimitSlow - Tuning.steerLimitRange * (speed - w0) / (w1 - w0);
			}
			if (camX > dLim) {
				camX = dLim;
			} else if (camX < -dLim) {
				camX = -dLim;
			}
			if (driftDir == 0) {
				if (camY > dLim) {
					camY = dLim;
				} else if (camY < -dLim) {
					camY = -dLim;
				}
			}
			if (this != GameState.player || !crashed) {
				updateCameraTarget();
			}
			if (driftDir == 0) {
				if (GameState.cameraOffset > camLimit) {
					GameState.cameraOffset = camLimit;
				} else if (GameState.cameraOffset < -camLimit) {
					GameState.cameraOffset = -camLimit;
				}
			}
		}
		// The player keeps a running total of curve and slope for every segment passed,
		// subtracting them when moving backward.
		lapPosition += distance;
		while (lapPosition >= 1024) {
			if (type == 0) {
				GameState.totalCurve += GameState.segCurve[segment];
				GameState.totalSlope += GameState.segSlope[segment];
			}
			lapPosition -= 1024;
			segment++;
			if (segment >= GameState.segmentCount) {
				lap++;
				segment = 0;
			}
		}
		while (lapPosition < 0) {
			if (type == 0) {
				GameState.totalCurve -= GameState.segCurve[segment];
				GameState.totalSlope -= GameState.segSlope[segment];
			}
			lapPosition += 1024;
			segment--;
			if (segment < 0) {
				segment = GameState.segmentCount - 1;
				lap--;
			}
		}
	}

	/**
	 * Lateral avoidance. It chooses aiAction: 0 or 1 to sidestep, 2 when a target is within 100
	 * units, 3 to stay behind a car still ahead, -1 for none. A sidestep moves worldX by shift,
	 * flipped for cars opposite to the player's direction, keeps a tenth of a lane from the edges
	 * and costs toSpeed(10) of speed.
	 */
	private void updateAiRoute(int threshold) {
		// With threshold 100 this never skips, since the remainder's absolute value is at most 99.
		int skip = Math.abs(MathUtil.random.nextInt() % 100) > threshold ? 1 : 0;
		if (type == 2 && (pendingAction == 2 || pendingAction == 3 || pendingAction == 1) || skip != 0) {
			return;
		}
		int shift = 35 * threshold / 100;
		aiAction = -1;
		int target;
		if ((target = findOvertakeTarget()) != -1) {
			aiAction = target;
			lastAiSegment = segment;
			shift = 60 * threshold / 100;
		} else if (rivalRef != null) {
			if (segment <= rivalRef.segment
					&& (segment != rivalRef.segment || lapPosition <= rivalRef.lapPosition + 100)) {
				aiAction = 3;
				lastAiSegment = -1;
			} else {
				rivalRef = null;
			}
		}
		int blockHere = findBlocking(segment);
		int sameDirection = 1;
		if (rivalRef == null || rivalRef.backward != backward) {
			sameDirection = 0;
		}
		// Once past the segment that held the blocker with nothing here, it keeps dodging that
		// blocker, or holds course if it is gone.
		if (segment < lastAiSegment && blockHere == -1) {
			aiAction = findBlocking(lastAiSegment);
			if (lastAiSegment == segment + 1) {
				shift = 45;
			}
			if (aiAction == -1) {
				aiAction = 3;
			}
		} else if (segment > lastAiSegment || segment == 0 || sameDirection == 0) {
			int blockNext = findBlocking(segment + 1);
			int blockAfter = findBlocking(segment + 2);
			if (blockHere != -1) {
				aiAction = blockHere;
				lastAiSegment = segment;
				shift = 60;
			} else if (blockNext != -1) {
				aiAction = blockNext;
				lastAiSegment = segment + 1;
				shift = 45;
			} else if (blockAfter != -1) {
				aiAction = blockAfter;
				lastAiSegment = segment + 2;
				shift = 35;
			} else {
				aiAction = -1;
			}
		}
		if (aiAction == 0) {
			if (backward == GameState.player.backward) {
				worldX -= shift;
			} else {
				worldX += shift;
			}
			if (worldX < getLeftBound() + GameState.laneWidth / 10) {
				worldX = getLeftBound() + GameState.laneWidth / 10;
			} else if (worldX > getRightBound() - GameState.laneWidth / 10) {
				worldX = getRightBound() - GameState.laneWidth / 10;
			}
			speed -= GameState.toSpeed(10);
		} else if (aiAction == 1) {
			if (backward == GameState.player.backward) {
				worldX += shift;
			} else {
				worldX -= shift;
			}
			if (worldX < getLeftBound() + GameState.laneWidth / 10) {
				worldX = getLeftBound() + GameState.laneWidth / 10;
			} else if (worldX > getRightBound() - GameState.laneWidth / 10) {
				worldX = getRightBound() - GameState.laneWidth / 10;
			}
			speed -= GameState.toSpeed(10);
		}
		if (aiAction == -1) {
			lastAiSegment = -1;
		}
	}

	/**
	 * Finds the nearest car within 4 segments that the contact probe says is in the way, and
	 * returns its side code; rivalRef remembers it. The player is considered by rivals only, in
	 * mode 1 only while behind it, and never in mode 8. The chaser, the other cars (unless
	 * sprinting) and the bonus car are considered too. Anything under 100 units returns 2.
	 */
	private int findOvertakeTarget() {
		int best = -1;
		int bestDist = 4096;
		int side;
		if (type == 1 && (!GameState.isMode(1) || distanceTo(GameState.player) <= 0) && !GameState.isMode(8)
				&& (side = getOvertakeSide(GameState.player)) != -1) {
			int dist;
			if (GameState.isMode(1)) {
				dist = segmentDistanceTo(GameState.player);
			} else {
				dist = Math.abs(segmentDistanceTo(GameState.player));
			}
			if ((!GameState.isMode(1) || dist <= 0) && dist < 4096) {
				best = side;
				bestDist = dist;
				rivalRef = GameState.player;
			}
		}
		int chaserSide;
		int chaserDist;
		if (type != 3 && (chaserSide = getOvertakeSide(GameState.chaser)) != -1
				&& (chaserDist = Math.abs(distanceTo(GameState.chaser))) < bestDist) {
			best = chaserSide;
			bestDist = chaserDist;
			rivalRef = GameState.chaser;
		}
		if (aiState != 1) {
			for (int i = 0; i < GameState.cars.length; i++) {
				if (GameState.cars[i] != this && GameState.cars[i] != GameState.player) {
					RaceCanvas car = GameState.cars[i];
					int carSide;
					int carDist;
					if ((carSide = getOvertakeSide(car)) != -1 && (carDist = Math.abs(distanceTo(car))) < bestDist) {
						best = carSide;
						bestDist = carDist;
						rivalRef = car;
					}
				}
			}
		}
		RaceCanvas bonus;
		int bonusSide;
		int bonusDist;
		if (type != 2 && (bonus = GameState.bonusCar) != null && bonus != this
				&& (bonusSide = getOvertakeSide(bonus)) != -1
				&& (bonusDist = Math.abs(distanceTo(bonus))) < bestDist) {
			best = bonusSide;
			bestDist = bonusDist;
			rivalRef = bonus;
		}
		if (bestDist < 100) {
			best = 2;
		}
		return best;
	}

	/**
	 * Checks segment objects for one overlapping this car's span and returns the side to move to
	 * (0 or 1), or -1. It also clamps worldX inside the road, where a flagged side adds half a
	 * lane. It only looks when the car has just entered a new segment. Later objects overwrite
	 * earlier answers.
	 */
	private int findBlocking(int segIndex) {
		int result = -1;
		int halfFront = bodySizes[5 + steerFrame];
		int halfBack = bodySizes[5 - steerFrame];
		int leftX = worldX - halfFront;
		int rightX = worldX + halfBack;
		int lSlots = GameState.segLanes[segment] & 3;
		int lFlag = (GameState.segLanes[segment] & 0x10) >> 4;
		int rSlots = GameState.segLanes[segment] >> 2 & 3;
		int rFlag = (GameState.segLanes[segment] & 0x20) >> 5;
		int lBound = -GameState.roadHalfWidth + lSlots * GameState.laneWidth - (lFlag * GameState.laneWidth >> 1);
		int rBound = GameState.roadHalfWidth - rSlots * GameState.laneWidth + (rFlag * GameState.laneWidth >> 1);
		if (worldX < lBound + halfFront) {
			worldX = lBound + halfFront;
		}
		if (worldX > rBound - halfBack) {
			worldX = rBound - halfBack;
		}
		if (prevSegment != segment) {
			for (int objIndex = 0; objIndex < GameState.objectsPerSegment; objIndex++) {
				int packed = GameState.segObjects[segment * GameState.objectsPerSegment + objIndex];
				// Object word: the top 4 bits give the kind (3 obstacle, 1 pickup), bit 1 of bits
				// 16-23 mirrors an obstacle, and the low 16 bits index the shape or pickup.
				// Obstacle shapes hold 5 ints per part, with the left and right extents at 0 and
				// 1.
				blocked: {
					if ((packed >> 28 & 0xf) == 3) {
						int mirrored = (packed >> 16 & 0xff & 2) != 0 ? 1 : 0;
						int shapeIndex = packed & 0xffff;
						if (GameState.obstacleShapes[shapeIndex] != null) {
							for (int part = 0; part < GameState.obstacleShapes[shapeIndex].length; part += 5) {
								int partLeft;
								int partRight;
								if (mirrored != 0) {
									partLeft = -GameState.objectOffsets[segment * GameState.objectsPerSegment + objIndex]
											- GameState.obstacleShapes[shapeIndex][part + 1] - GameState.roadHalfWidth
											+ lSlots * GameState.laneWidth;
									partRight = -GameState.objectOffsets[segment * GameState.objectsPerSegment + objIndex]
											- GameState.obstacleShapes[shapeIndex][part + 0] - GameState.roadHalfWidth
											+ lSlots * GameState.laneWidth;
								} else {
									partLeft = GameState.objectOffsets[segment * GameState.objectsPerSegment + objIndex]
											+ GameState.obstacleShapes[shapeIndex][part + 0] + GameState.roadHalfWidth
											- rSlots * GameState.laneWidth;
									partRight = GameState.objectOffsets[segment * GameState.objectsPerSegment + objIndex]
											+ GameState.obstacleShapes[shapeIndex][part + 1] + GameState.roadHalfWidth
											- rSlots * GameState.laneWidth;
								}
								int overlapLeft = partRight - leftX;
								int overlapRight = rightX - partLeft;
								// The larger overlap decides the side. An obstacle reaching
								// further on the left answers 0 and moves on to the next object;
								// one reaching further on the right falls through to answer 1. A
								// tie picks by travel direction.
								if (overlapLeft > 0 && overlapRight > 0) {
									if (overlapLeft > overlapRight) {
										result = 0;
										break;
									}
									if (overlapRight > overlapLeft) {
										break blocked;
									}
									if (backward == GameState.player.backward) {
										result = 0;
										break;
									}
									result = 1;
									break;
								}
							}
						}
						continue;
					}
					if ((packed >> 28 & 0xf) != 1 || GameState.raceOver) {
						continue;
					}
					// Pickup records are 9 ints: type at 0, value at 2, lap at 3 (negative for
					// every lap), x offset from the right bound at 5 and state at 7 (0 available).
					// Only untaken checkpoints (3) and collectibles (4) for this lap block, across
					// a 370-unit span.
					int pickupIndex = packed & 0xffff;
					int pickupType = GameState.pickupData[GameState.currentCup][GameState.currentTrack][pickupIndex * 9 + 0];
					int pickupLap = GameState.pickupData[GameState.currentCup][GameState.currentTrack][pickupIndex * 9 + 3];
					int pickupOffset = GameState.pickupData[GameState.currentCup][GameState.currentTrack][pickupIndex * 9 + 5];
					int pickupState = GameState.pickupData[GameState.currentCup][GameState.currentTrack][pickupIndex * 9 + 7];
					int pickupX = getRightBound() + pickupOffset;
					if (pickupLap >= 0 && pickupLap != lap || pickupState != 0 || pickupType != 3 && pickupType != 4) {
						continue;
					}
					int overlapLeft = pickupX + 370 - leftX;
					int overlapRight = rightX - pickupX;
					if (overlapLeft <= 0 || overlapRight <= 0) {
						continue;
					}
					if (overlapLeft > overlapRight) {
						result = 0;
						continue;
					}
					if (overlapRight <= overlapLeft && backward == GameState.player.backward) {
						result = 0;
						continue;
					}
				}
				result = 1;
			}
		}
		return result;
	}

	/**
	 * Side code from the contact probe: 0 if the other car is moving right, 1 if it is moving
	 * left. For one holding its line, the answer depends on the side this car is on and whether it
	 * shares the player's direction.
	 */
	private int getOvertakeSide(RaceCanvas other) {
		int result = -1;
		if (checkContact(other, true)) {
			if (other.prevWorldX < other.worldX) {
				result = 0;
			} else {
				if (other.prevWorldX <= other.worldX) {
					if (worldX > other.worldX) {
						if (backward != GameState.player.backward) {
							return 0;
						}
					} else if (backward == GameState.player.backward) {
						return 0;
					}
				}
				result = 1;
			}
		}
		return result;
	}

	/**
	 * Runs hit and crash timers and the nudge. A crashed player loses 1.5*dt/4096 of speed and
	 * sideways speed each frame. Once nearly still, on the ground and out of time, it is caught if
	 * the chaser or obstacle is involved, otherwise it moves to state 54 after a delay. Other
	 * crashed cars are held below a fraction of the player's speed and recover at the end, a rival
	 * respawning in place and a chaser switching off.
	 */
	private void updateEffects(int dt) throws Exception {
		if (crashed) {
			if (effectTimer > dt) {
				effectTimer -= dt;
			} else {
				effectTimer = 0;
			}
			if (type == 0) {
				speed += Math.min(Math.max(dt * 3 >> 1, 0), MathUtil.one) * -speed >> 12;
				steerSpeed += Math.min(Math.max(dt * 3 >> 1, 0), MathUtil.one) * -steerSpeed >> 12;
				if (speed < 11377 && Math.abs(steerSpeed) < 50 && slipTimer == 0 && effectTimer == 0
						&& !GameState.raceOver) {
					if (GameState.chaser.active && !GameState.chaser.crashed
							|| GameState.harrow.active && GameState.harrow.pendingAction == 1) {
						GameState.triggerCaught();
					} else {
						GameState.stateDelay = Tuning.crashStateDelay;
						GameState.changeState(54, 51);
					}
				}
			} else if (!GameState.raceOver) {
				int capSpeed;
				// Crashed AI cars stay below 28/32 of the player's speed less a fixed margin, so
				// the player pulls away from the wreck.
				if ((capSpeed = (GameState.player.speed * 28 >> 5) - 5688) < speed) {
					speed = capSpeed;
				}
				if (speed <= 0) {
					speed = 0;
					steerSpeed = 0;
				}
				if (effectTimer <= 0) {
					justHit = false;
					crashed = false;
					if (type == 1) {
						spawnEntity(lap, segment, lapPosition, 0, 0);
						// In mode 1 a recovered rival comes back 10 segments ahead of the player
						// at 90 percent of its speed.
						if (GameState.isMode(1)) {
							advanceSegment(GameState.player, 10);
							speed = GameState.player.speed * 90 / 100;
							aiState = 2;
						}
					} else if (type == 3) {
						GameState.chaser.active = false;
					}
				}
			}
		} else if (effectTimer > 0) {
			effectTimer -= dt;
			if (effectTimer <= 0) {
				justHit = false;
			}
		}
		if (nudge != 0) {
			worldX += nudge > 0 ? 20 : -20;
			nudge += nudge > 0 ? -20 : 20;
			if (nudge == 0 && type == 3) {
				pendingAction = 2;
			}
		}
	}

	/**
	 * Player collisions with walls and segment objects. Walls clamp the car to the road, which a
	 * flagged side widens by half a lane, and an unflagged side also bumps it and costs 1/16 of
	 * its speed. On entering a segment the car meets obstacles and pickups. A check runs only on
	 * the segment-entry frame.
	 */
	private void checkCollisions() throws Exception {
		if (GameState.raceOver) {
			return;
		}
		int halfFront = bodySizes[5 + steerFrame];
		int halfBack = bodySizes[5 - steerFrame];
		int leftX = worldX - halfFront;
		int rightX = worldX + halfBack;
		int lSlots = GameState.segLanes[segment] & 3;
		int lFlag = (GameState.segLanes[segment] & 0x10) >> 4;
		int rSlots = GameState.segLanes[segment] >> 2 & 3;
		int rFlag = (GameState.segLanes[segment] & 0x20) >> 5;
		if (type == 0) {
			int lBound = -GameState.roadHalfWidth + lSlots * GameState.laneWidth - (lFlag * GameState.laneWidth >> 1);
			int rBound = GameState.roadHalfWidth - rSlots * GameState.laneWidth + (rFlag * GameState.laneWidth >> 1);
			if (worldX < lBound + halfFront) {
				if (driftDir != 0) {
					wallHit = true;
				}
				worldX = lBound + halfFront;
				// A flagged side or an airborne car touches without bump; without steering the
				// heading is centred instead.
				if (lFlag == 0 && slipTimer == 0) {
					applyEffects(128, speed);
					bumpTimer = CarConstants.wallBumpTime;
					if (stage < 5 && speed >= GameState.toSpeed(10)) {
						speed -= speed >> 4;
					}
				} else if (steerInput == 0) {
					camX = 0;
					camY = 0;
				}
			}
			if (worldX > rBound - halfBack) {
				if (driftDir != 0) {
					wallHit = true;
				}
				worldX = rBound - halfBack;
				if (rFlag == 0 && slipTimer == 0) {
					applyEffects(256, speed);
					bumpTimer = CarConstants.wallBumpTime;
					if (stage < 5 && speed >= GameState.toSpeed(10)) {
						speed -= speed >> 4;
					}
				} else if (steerInput == 0) {
					camX = 0;
					camY = 0;
				}
			}
			if (prevSegment != segment) {
				int passedCheckpoint = 0;
				int hitCheckpoint = 0;
				for (int objIndex = 0; objIndex < GameState.objectsPerSegment; objIndex++) {
					int packed = GameState.segObjects[segment * GameState.objectsPerSegment + objIndex];
					if ((packed >> 28 & 0xf) == 3) {
						int mirrored = (packed >> 16 & 0xff & 2) != 0 ? 1 : 0;
						int shapeIndex = packed & 0xffff;
						if (GameState.obstacleShapes[shapeIndex] != null) {
							for (int part = 0; part < GameState.obstacleShapes[shapeIndex].length; part += 5) {
								int partLeft;
								int partRight;
								if (mirrored != 0) {
									partLeft = -GameState.objectOffsets[segment * GameState.objectsPerSegment + objIndex]
											- GameState.obstacleShapes[shapeIndex][part + 1] - GameState.roadHalfWidth
											+ lSlots * GameState.laneWidth;
									partRight = -GameState.objectOffsets[segment * GameState.objectsPerSegment + objIndex]
											- GameState.obstacleShapes[shapeIndex][part + 0] - GameState.roadHalfWidth
											+ lSlots * GameState.laneWidth;
								} else {
									partLeft = GameState.objectOffsets[segment * GameState.objectsPerSegment + objIndex]
											+ GameState.obstacleShapes[shapeIndex][part + 0] + GameState.roadHalfWidth
											- rSlots * GameState.laneWidth;
									partRight = GameState.objectOffsets[segment * GameState.objectsPerSegment + objIndex]
											+ GameState.obstacleShapes[shapeIndex][part + 1] + GameState.roadHalfWidth
											- rSlots * GameState.laneWidth;
								}
								int overlapLeft = partRight - leftX;
								int overlapRight = rightX - partLeft;
								if (overlapLeft > 0 && overlapRight > 0) {
									// A graze within 80 units pushes the car clear with a side
									// bump; deeper overlap crashes it.
									if (overlapLeft < 80) {
										worldX = partRight + halfFront;
										prevWorldX = worldX;
										applyEffects(128, speed);
										if (driftDir != 0) {
											wallHit = true;
										}
										break;
									}
									if (overlapRight < 80) {
										worldX = partLeft - halfBack;
										prevWorldX = worldX;
										applyEffects(256, speed);
										if (driftDir != 0) {
											wallHit = true;
										}
										break;
									}
									applyEffects(16, speed);
									break;
								}
							}
						}
					} else {
						if ((packed >> 28 & 0xf) == 1 && !GameState.raceOver) {
							int pickupIndex = packed & 0xffff;
							int pickupType = GameState.pickupData[GameState.currentCup][GameState.currentTrack][pickupIndex * 9 + 0];
							int pickupValue = GameState.pickupData[GameState.currentCup][GameState.currentTrack][pickupIndex * 9 + 2];
							int pickupLap = GameState.pickupData[GameState.currentCup][GameState.currentTrack][pickupIndex * 9 + 3];
							int pickupOffset = GameState.pickupData[GameState.currentCup][GameState.currentTrack][pickupIndex * 9 + 5];
							int pickupState = GameState.pickupData[GameState.currentCup][GameState.currentTrack][pickupIndex * 9 + 7];
							int pickupX = getRightBound() + pickupOffset;
							// Pickups count only for their lap, when untaken and with the car on
							// the ground. Type 0 adds nitro, 1 score, 2 zeroes timeLeft, 3 is a
							// 370-wide checkpoint and 4 a collectible; each marks the pickup taken
							// (state 2).
							if ((pickupLap < 0 || pickupLap == lap) && slipTimer == 0 && pickupState == 0) {
								if (pickupType == 0) {
									if (leftX <= pickupX + 200 && rightX >= pickupX) {
										GameState.nitroMeter += pickupValue * Tuning.nitroPickupValue;
										GameState.popupText = new StringBuffer().append("+ ").append(MathUtil.getText(70))
												.toString();
										GameState.popupVisible = 1;
										GameState.popupTime = 120;
										GameState.pickupData[GameState.currentCup][GameState.currentTrack][pickupIndex * 9 + 7] = 2;
										if (GameState.soundEnabled) {
											GameState.playSound(1, 26, true);
										}
									}
								} else if (pickupType == 1) {
									if (leftX <= pickupX + 200 && rightX >= pickupX) {
										GameState.addScore(pickupValue, false);
										GameState.stats[8][1] += pickupValue;
										GameState.totalScore += pickupValue;
										GameState.pickupData[GameState.currentCup][GameState.currentTrack][pickupIndex * 9 + 7] = 2;
										if (GameState.soundEnabled) {
											GameState.playSound(1, 21, true);
										}
									}
								} else if (pickupType == 2) {
									if (leftX <= pickupX + 200 && rightX >= pickupX) {
										GameState.timeLeft = 0;
										GameState.pickupData[GameState.currentCup][GameState.currentTrack][pickupIndex * 9 + 7] = 2;
									}
								} else if (pickupType == 3) {
									// A checkpoint in the segment counts as passed even if missed.
									// Hitting it resets the streak, halves speed in mode type 3
									// and adds its value to bonus time, collected count or time
									// left by mode.
									passedCheckpoint = 1;
									if (leftX <= pickupX + 370 && rightX >= pickupX) {
										hitCheckpoint = 1;
										if (driftDir != 0) {
											wallHit = true;
										}
										GameState.checkpointStreak = 0;
										if (GameState.isModeType(3, true)) {
											speed >>= 1;
										}
										GameState.vibrate(500, 1, 0, 3);
										if (GameState.isModeType(3, true)) {
											GameState.bonusTime += pickupValue;
											GameState.popupText = new StringBuffer().append("+ ")
													.append(GameState.formatTime(pickupValue * 1000, 2)).toString();
											GameState.popupVisible = 1;
											GameState.popupTime = 120;
										} else if (GameState.isMode(9)) {
											GameState.collectedCount += pickupValue;
										} else {
											GameState.timeLeft += pickupValue;
										}
										GameState.pickupData[GameState.currentCup][GameState.currentTrack][pickupIndex * 9 + 7] = 2;
										GameState.triggerEvent(6);
										if (GameState.soundEnabled) {
											GameState.playSound(1, 17, true);
										}
									}
								} else if (pickupType == 4 && leftX <= pickupX + 200 && rightX >= pickupX) {
									GameState.collectedCount += pickupValue;
									GameState.pickupData[GameState.currentCup][GameState.currentTrack][pickupIndex * 9 + 7] = 2;
									if (GameState.soundEnabled) {
										GameState.playSound(1, 21, true);
									}
								}
							}
						}
					}
				}
				// Passing a checkpoint without touching it in mode type 3 raises the streak and
				// scores 50 per streak step, so the third in a row gives 150.
				if (!GameState.raceOver && passedCheckpoint != 0 && hitCheckpoint == 0 && GameState.isModeType(3, true)) {
					GameState.checkpointStreak++;
					int bonus;
					GameState.addScore(bonus = GameState.checkpointStreak * 5 * 10, false);
					GameState.totalScore += bonus;
					GameState.stats[8][1] += bonus;
				}
			}
		}
	}

	/**
	 * Contact test between this car and other. With probeOnly it only reports whether they touch;
	 * otherwise it separates them and applies hit flags. Both must be racing, the player counting
	 * even when crashed, and within 100 units of height. Four cases follow from the previous and
	 * current gaps against the car lengths: two side-by-side cases and two nose-to-tail cases.
	 */
	private boolean checkContact(RaceCanvas other, boolean probeOnly) {
		if (active && (!crashed || this.type == 0)) {
			if (this != other && (other.active && !other.crashed || other.type == 0)) {
				RaceCanvas otherCar = other;
				if (Math.abs(slipTimer - otherCar.slipTimer) > 100) {
					return false;
				}
				int myFront = bodySizes[5 + steerFrame];
				int myBack = bodySizes[5 - steerFrame];
				int myLength = bodySizes[11];
				int otherFront = otherCar.bodySizes[5 + steerFrame];
				int otherBack = otherCar.bodySizes[5 - steerFrame];
				int otherLength = otherCar.bodySizes[11];
				int otherX = otherCar.worldX;
				int gap = wrappedDistance(segment, lapPosition, otherCar.segment, otherCar.lapPosition);
				int prevGap = wrappedDistance(prevSegment, prevLapPosition, otherCar.prevSegment, otherCar.prevLapPosition);
				// The probe ignores cars outside the 3 segments ahead in this car's direction of
				// travel, then shifts the gap by 3072 so the overlap tests fire as if the car were
				// already there.
				if (probeOnly && ((gap > 0 || gap < -3072) && backward == otherCar.backward
						|| (gap < 0 || gap > 3072) && backward != otherCar.backward)) {
					return false;
				}
				if (probeOnly && (gap < 0 && backward == otherCar.backward || gap > 0 && backward != otherCar.backward)) {
					if (gap < 0) {
						gap += 3072;
					} else {
						gap -= 3072;
					}
				}
				int impact = Math.abs(otherCar.speed - speed);
				// This car was level or ahead and still overlaps lengthwise: a side contact. It is
				// placed against the other's flank on the side it came from. Against the player,
				// collisionTable gives both cars' flags, and counter-steering picks the next row
				// and locks the player's input.
				if (prevGap >= 0 && prevGap - otherLength < 0 && gap - otherLength < 0) {
					if (canPass(otherCar)) {
						if (!probeOnly) {
							if (prevWorldX < otherCar.prevWorldX) {
								worldX = otherX - otherFront - myBack;
								if (otherCar.type == 0 && (this.type == 1 || this.type == 3)) {
									int row = this.type == 1 ? 6 : 2;
									if (MathUtil.isKeyDown(3)) {
										row++;
										GameState.player.collisionCooldown = CarConstants.counterLockTime;
									}
									otherCar.applyEffects(collisionTable[row][0], impact);
									applyEffects(collisionTable[row][1], impact);
								}
							} else {
								worldX = otherX + otherBack + myFront;
								if (otherCar.type == 0 && (this.type == 1 || this.type == 3)) {
									int row = this.type == 1 ? 4 : 0;
									if (MathUtil.isKeyDown(4)) {
										row++;
										GameState.player.collisionCooldown = CarConstants.counterLockTime;
									}
									otherCar.applyEffects(collisionTable[row][0], impact);
									applyEffects(collisionTable[row][1], impact);
								}
							}
						}
						return true;
					}
				} else if (prevGap >= 0 && gap - otherLength > -3072 && gap - otherLength < 0 && canPass(otherCar)) {
					if (!probeOnly) {
						if (backward == !otherCar.backward) {
							int combined = otherCar.speed + speed;
							advanceDistance(otherLength - gap);
							speed += combined >> 2;
							if (this.type == 2) {
								otherCar.applyEffects(16, combined);
								applyEffects(16, combined);
							} else {
								otherCar.applyEffects(32, combined);
								applyEffects(32, combined);
							}
							return true;
						}
						advanceDistance(otherLength - gap);
						speed += impact >> 1;
						otherCar.applyEffects(1, impact);
						consumeBoost();
						if (boostTimer <= 0 && (this.type == 1 || this.type == 3)) {
							if (otherCar.type == 0) {
								GameState.registerTakedown();
								GameState.onCarHit(this, 16);
							}
							applyEffects(16, impact);
						} else {
							applyEffects(8, impact);
						}
					}
					return true;
				}
				// This car was level or behind and still overlaps lengthwise: the mirrored side
				// contact.
				if (prevGap <= 0 && prevGap > -myLength && gap > -myLength) {
					if (canPass(otherCar)) {
						if (!probeOnly) {
							if (prevWorldX < otherCar.prevWorldX) {
								worldX = otherX - otherFront - myBack;
								if (otherCar.type == 0 && (this.type == 1 || this.type == 3)) {
									int row = this.type == 1 ? 6 : 2;
									if (MathUtil.isKeyDown(3)) {
										row++;
										GameState.player.collisionCooldown = CarConstants.counterLockTime;
									}
									otherCar.applyEffects(collisionTable[row][0], impact);
									applyEffects(collisionTable[row][1], impact);
								}
							} else {
								worldX = otherX + otherBack + myFront;
								if (otherCar.type == 0 && (this.type == 1 || this.type == 3)) {
									int row = this.type == 1 ? 4 : 0;
									if (MathUtil.isKeyDown(4)) {
										row++;
										GameState.player.collisionCooldown = CarConstants.counterLockTime;
									}
									otherCar.applyEffects(collisionTable[row][0], impact);
									applyEffects(collisionTable[row][1], impact);
								}
							}
						}
						return true;
					}
				} else if (prevGap <= 0 && gap < 3072 && gap > -myLength && canPass(otherCar)) {
					if (!probeOnly) {
						advanceDistance(-gap - myLength);
						otherCar.applyEffects(8, impact);
						applyEffects(1, impact);
					}
					return true;
				}
				return false;
			}
			return false;
		}
		return false;
	}

	/**
	 * Starts the chaser unless chasing is disabled, the player has crashed or it is already
	 * running: 1500 units behind the player, centred, at the player's speed and approaching.
	 */
	static void spawnChaser() throws Exception {
		if (!GameState.chaseDisabled && !GameState.player.crashed) {
			RaceCanvas chaser = GameState.chaser;
			RaceCanvas player = GameState.player;
			if (!chaser.active) {
				chaser.spawnEntity(player.lap, player.segment, player.lapPosition, player.worldX, 0);
				chaser.advanceDistance(-1500);
				chaser.active = true;
				chaser.worldX = 0;
				chaser.speed = player.speed;
				chaser.targetSpeed = player.speed;
				chaser.pendingAction = 2;
			}
			return;
		}
	}

	/**
	 * Chaser update. When the player has crashed it glides onto the player. The player is caught
	 * when the chaser is within 150 along the track, within 300 sideways (or the player is fully
	 * off the road), the player is slow and the chaser is not retreating. Otherwise it approaches,
	 * passes alongside or retreats by pendingAction. At race end or during a nudge it just matches
	 * the player's speed.
	 */
	private void updateChaser(int dt) throws Exception {
		if (!active) {
			return;
		}
		if (!GameState.raceOver && nudge == 0) {
			if (this.crashed) {
				applySpeedChange(dt);
				int gapX = GameState.player.worldX - worldX;
				int targetX = GameState.player.worldX;
				if (gapX >= 0) {
					targetX -= GameState.player.bodySizes[5 + steerFrame];
				} else if (gapX < 0) {
					targetX += GameState.player.bodySizes[5 + steerFrame];
				}
				int moveX = targetX - worldX;
				worldX += GameState.approach(0, moveX, 10);
				return;
			}
			RaceCanvas player = GameState.player;
			int stepA = MathUtil.mul(GameState.toSpeed(10), dt) / (10 * MathUtil.one / 1024);
			int playerCap = player.nitroCap3;
			int playerX = player.worldX;
			int playerSpeed = player.speed;
			int speedCap = playerCap;
			int blockFlag = 0;
			// A rival within 1000 of the player makes the chaser hang back and breaks off a pass.
			for (int i = 0; i < GameState.cars.length; i++) {
				if (GameState.cars[i] != null && GameState.cars[i].type == 1 && GameState.cars[i].active
						&& !GameState.cars[i].crashed && Math.abs(GameState.cars[i].distanceTo(player)) < 1000) {
					blockFlag = 1;
					break;
				}
			}
			boolean playerCrashed = player.crashed;
			int playerOffRoad = player.offTrack == 2 ? 1 : 0;
			int playerSlow = player.speed <= CarConstants.chaserSlowSpeed ? 1 : 0;
			int lateralGap = Math.abs(worldX - player.worldX);
			int gap;
			int gapAbs = Math.abs(gap = distanceTo(player));
			if (playerCrashed) {
				this.speed = targetSpeed = player.speed;
				applySpeedChange(dt);
				copySegment(player, GameState.approach(distanceTo(player), 0, dt << 1));
				return;
			}
			if (lateralGap > 300 && playerOffRoad == 0 || gapAbs > 150 || playerSlow == 0 || pendingAction == 3) {
				switch (pendingAction) {
				// Passing: for overtakeTimer it holds 250 to the player's side, then aims at the
				// player. It locks onto the player's position when the player is under the
				// chaser's cap and is capped otherwise. A hit restarts the timer, and a blocking
				// rival or dropping behind returns it to approach.
				case 1: {
					GameState.playSound(1, 20, true);
					int aimX;
					if (overtakeTimer >= 0) {
						overtakeTimer -= dt;
						if (worldX > playerX) {
							aimX = playerX + 250;
						} else {
							aimX = playerX - 250;
						}
					} else {
						aimX = playerX;
					}
					int clampedX = clampToBounds(aimX);
					if (worldX > clampedX) {
						worldX -= stepA;
						if (worldX < clampedX) {
							worldX = clampedX;
						}
					} else if (worldX < clampedX) {
						worldX += stepA;
						if (worldX > clampedX) {
							worldX = clampedX;
						}
					}
					if (!justHit) {
						if (playerSpeed <= speedCap) {
							this.speed = playerSpeed;
							targetSpeed = this.speed;
							applySpeedChange(dt);
							segment = player.segment;
							lapPosition = player.lapPosition;
							frameDistance = player.frameDistance;
						} else {
							this.speed = speedCap;
							targetSpeed = this.speed;
							applySpeedChange(dt);
						}
					} else {
						overtakeTimer = CarConstants.chaserPassTime;
						applySpeedChange(dt);
					}
					if (blockFlag == 0 && distanceTo(player) >= 0) {
						break;
					}
					pendingAction = 2;
					return;
				}
				case 2: {
					// It aims 10 ahead when clear and 250 or more to the side, 250 behind
					// otherwise.
					int aimGap;
					if (blockFlag == 0 && Math.abs(worldX - playerX) >= 250) {
						aimGap = 10;
					} else {
						aimGap = -250;
					}
					int behind = trackDistance(lap, segment, lapPosition, player.prevLap, player.prevSegment,
							player.prevLapPosition);
					if (!justHit) {
						this.speed = playerSpeed;
						// Speed follows the gap to the player's last position, toSpeed(10) per 250
						// units of error. Aiming 10 ahead from 240 behind adds the full
						// toSpeed(10); 10 ahead adds nothing. It is capped at the player's
						// nitroCap3.
						if (behind > -250) {
							this.speed += GameState.toSpeed(10) * (aimGap - behind) / 250;
						} else {
							this.speed += GameState.toSpeed(10);
						}
						if (this.speed > speedCap) {
							this.speed = speedCap;
						}
						targetSpeed = this.speed;
					}
					// It holds 300 toward the road centre from the player.
					int clampedX = clampToBounds(playerX + (playerX < 0 ? 300 : -300));
					if (worldX > clampedX) {
						worldX -= stepA;
						if (worldX < clampedX) {
							worldX = clampedX;
						}
					} else if (worldX < clampedX) {
						worldX += stepA;
						if (worldX > clampedX) {
							worldX = clampedX;
						}
					}
					applySpeedChange(dt);
					int newGap;
					// Drawn level with the player and clear of its line, the chaser snaps onto the
					// player's track position and starts passing.
					if ((newGap = distanceTo(player)) >= 0 && aimGap >= 0 && Math.abs(worldX - playerX) >= 150) {
						advanceDistance(-newGap);
						overtakeTimer = CarConstants.chaserPassTime;
						pendingAction = 1;
						return;
					}
					break;
				}
				// Retreat: it loses toSpeed(20) per frame and switches off when overtakeTimer runs
				// out.
				case 3:
					this.speed -= GameState.toSpeed(20);
					if (this.speed < 0) {
						this.speed = 0;
					}
					if (overtakeTimer > 0) {
						overtakeTimer -= dt;
					}
					if (overtakeTimer <= 0) {
						this.speed = 0;
						overtakeTimer = 0;
						active = false;
					}
					break;
				default:
					break;
				}
				return;
			}
			GameState.triggerCaught();
			return;
		}
		this.speed = targetSpeed = GameState.player.speed;
		steerSpeed = 0;
		applySpeedChange(dt);
	}

	/**
	 * Draws the player's car with the flash, smoke, body, effects and marker. y is offset by the
	 * engine jitter vibrationY.
	 */
	private void drawCar(int x, int y) {
		if (flashTime > 0) {
			drawSpriteClipped(GameState.sprites[flashIndex], flashFrame, x + flashOffset, y, 0,
					CarConstants.flashDuration - flashTime, CarConstants.flashDuration);
		}
		int yy = y + vibrationY;
		if (slipTimer == 0 && recoverTimer > 0) {
			drawSmoke(2, 0);
		}
		int stepFrame = steerFrame;
		int frameNo = 4 + stepFrame;
		// A jump straight from frame 1 to -1 or back is drawn as straight ahead, which also resets
		// the shared steering frame.
		if (steerFrame == 1 && prevSteerFrame == -1 || steerFrame == -1 && prevSteerFrame == 1) {
			steerFrame = 0;
			frameNo = 4;
			stepFrame = 0;
		}
		int wheelFrame = 4 - Math.abs(stepFrame);
		byte decal = GameState.carInfo[GameState.selectedCar][0];
		int palette = GameState.palettes[GameState.carDefs[GameState.selectedCar][7]][GameState.selectedPaint];
		int decalFrame;
		if (decal > 0) {
			// Decal sprites use 11 frames per decal around a centre frame of 7: decal 2 with frame
			// -1 gives 7 - 1 + 11 = 17.
			decalFrame = 7 + stepFrame + (decal - 1) * 11;
		} else {
			decalFrame = -1;
		}
		int camDiff;
		if ((camDiff = camY - GameState.cameraOffset) < 0) {
			camDiff = -camDiff;
		}
		// At full drift offset, steering with or against the drift shows the wheel frame 5 or 6.
		if (!GameState.altView && driftDir != 0 && camDiff == Tuning.driftCameraOffset) {
			if (MathUtil.keys[3] > 0 && driftDir == -1 || MathUtil.keys[4] > 0 && driftDir == 1) {
				wheelFrame = 5;
			} else if (MathUtil.keys[3] > 0 && driftDir == 1 || MathUtil.keys[4] > 0 && driftDir == -1) {
				wheelFrame = 6;
			}
		}
		drawCarSprites(x, yy, frameNo, wheelFrame, decalFrame, decal - 1, palette);
		int smokeFlags = 0;
		if (GameState.weather == 50 || slipTimer == 0) {
			smokeFlags = 1;
		}
		drawSmoke(smokeFlags, vibrationY);
		drawEffect(x, yy);
		GameState.drawPlayerMarker(x, yy - 30);
	}

	/**
	 * Paints the player's car layers. The weather overlay comes first; a crashed car uses
	 * drawCrashed with a burst during the first third of crashTime. Otherwise it draws the shadow,
	 * body, spinning wheels and palette decal, then brake lights in stage 0, nitro flames in
	 * stages 3 to 5, wet-road spray and a one-shot spark animation while drifting.
	 */
	private void drawCarSprites(int x, int y, int frame, int wheelFrame, int decalFrame, int attachIndex, int palette) {
		if (GameState.weather == 53 && GameState.viewMode != 1) {
			GameState.sprites[76].paintFrame(MathUtil.graphics, 0, x, y, 0, 0, 0);
		}
		if (crashed) {
			drawCrashed(x, y + vibrationY);
			if (effectTimer > CarConstants.crashTime - CarConstants.crashTime / 3) {
				drawSpriteClipped(effectSprite, 6, x, y, 0, CarConstants.crashTime - effectTimer, CarConstants.crashTime / 3);
				return;
			}
		} else {
			int wheelAnim = GameState.frameCounter & 1;
			if (speed == 0) {
				wheelAnim = 0;
			}
			int moduleCount = carSprite.moduleCount(frame);
			int wheelFlags = carSprite.moduleFlags(frame, moduleCount - 1);
			if (GameState.detailLevel == 1 && slipTimer == 0) {
				GameState.sprites[3].paintFrame(MathUtil.graphics, 74 + frame, x, y, 0, 0, 0);
			}
			// projectToScreen rewrites shadowY, so this jitter does not build up as long as
			// projection runs before each draw.
			shadowY += vibrationY;
			int viewShift = GameState.altView ? 9 : 0;
			trackSprite.paintFrame(MathUtil.graphics, frame + viewShift, x, shadowY, 0, 0, 0);
			carSprite.paintFrame(MathUtil.graphics, frame, x, y, 0, 0, 0);
			wheelSprite.paintAnimFrame(MathUtil.graphics, wheelFrame, wheelAnim, x, y, wheelFlags, 0, 0);
			int[] points;
			if (shadowSprite != null && (points = carSprite.attachPoints(frame)) != null) {
				shadowSprite.setPalette(palette);
				int xS = x + points[attachIndex << 1];
				int yS = y + points[(attachIndex << 1) + 1];
				shadowSprite.paintFrame(MathUtil.graphics, decalFrame, xS, yS, 0, 0, 0);
			}
			if (stage == 0 && !GameState.altView) {
				Sprite lights = GameState.sprites[3];
				int xP = x + carSprite.anchorX(frame, 0);
				int yP = y + carSprite.anchorY(frame, 0);
				lights.paintFrame(MathUtil.graphics, 70, xP, yP, 0, 0, 0);
				int xQ = x + carSprite.anchorX(frame, 1);
				int yQ = y + carSprite.anchorY(frame, 1);
				lights.paintFrame(MathUtil.graphics, 70, xQ, yQ, 0, 0, 0);
			} else if (stage > 2) {
				// Nitro level 3 uses flame set 0 from frame 50. Levels 4 and 5 use later sets,
				// offset by the frame count of a set.
				int flameSet = 0;
				int flameBase = 50;
				if (stage > 3) {
					flameSet = 0 + (stage - 3);
					flameBase = 50 + (stage - 3) * GameState.sprites[1].frameCount(flameSet);
				}
				int frameCount = GameState.sprites[1].frameCount(flameSet);
				int altScale = (MathUtil.one << 1) / 3;
				GameState.drawScaledEffect(flameBase + GameState.frameCounter % frameCount,
						GameState.altView ? altScale : MathUtil.one,
						x + carSprite.anchorX(frame, GameState.altView ? 0 : 2),
						y + carSprite.anchorY(frame, GameState.altView ? 0 : 2), 0, 0, true);
				GameState.drawScaledEffect(flameBase + GameState.frameCounter % frameCount,
						GameState.altView ? altScale : MathUtil.one,
						x + carSprite.anchorX(frame, GameState.altView ? 1 : 3),
						y + carSprite.anchorY(frame, GameState.altView ? 1 : 3), 1, 0, true);
			}
			if (GameState.wetTrack && speed > 0 && slipTimer == 0) {
				Sprite splash = GameState.sprites[3];
				int animR = GameState.frameCounter % splash.frameCount(5);
				int xR = x + carSprite.anchorX(frame, GameState.altView ? 2 : 6);
				int yR = y + carSprite.anchorY(frame, GameState.altView ? 2 : 6);
				splash.paintAnimFrame(MathUtil.graphics, 5, animR, xR, yR, 0, 0, 0);
				int xR2 = x + carSprite.anchorX(frame, GameState.altView ? 3 : 7);
				int yR2 = y + carSprite.anchorY(frame, GameState.altView ? 3 : 7);
				splash.paintAnimFrame(MathUtil.graphics, 5, animR, xR2, yR2, 1, 0, 0);
			}
			// Sparks run through animation 6 once and then return to idle (-1).
			if (sparkFrame >= 0 && !GameState.altView) {
				if (sparkFrame >= GameState.sprites[3].frameCount(6)) {
					sparkFrame = -1;
					return;
				}
				Sprite sparks = GameState.sprites[3];
				int sparkFlags = driftDir == 1 ? 0 : 1;
				int xA2 = x + carSprite.anchorX(frame, 0);
				int yA2 = y + carSprite.anchorY(frame, 0);
				sparks.paintAnimFrame(MathUtil.graphics, 6, sparkFrame, xA2, yA2, sparkFlags, 0, 0);
				int xB2 = x + carSprite.anchorX(frame, 1);
				int yB2 = y + carSprite.anchorY(frame, 1);
				sparks.paintAnimFrame(MathUtil.graphics, 6, sparkFrame, xB2, yB2, sparkFlags, 0, 0);
				sparkFrame++;
			}
		}
	}

	/**
	 * Player update for one frame. It reads the keys, starts and ends drifts and scores them,
	 * steers, handles nitro and braking, picks the target speed, then moves with applySpeedChange.
	 * Afterwards it refreshes HUD flags, camera tilt, the steering frame, landing effects, skid
	 * marks and the left-side alarm. At race end it instead coasts to a stop toward the centre
	 * with a short idle steering animation.
	 */
	private void updatePlayer(int dt) throws Exception {
		// Above fastSpeed an event fires every speedEventInterval, event 1 above veryFastSpeed.
		if (speed > Tuning.fastSpeed) {
			shakeTimer -= dt;
			if (shakeTimer < 0) {
				shakeTimer += Tuning.speedEventInterval;
				GameState.triggerEvent(speed > Tuning.veryFastSpeed ? 1 : 0);
			}
		}
		tickEffect(dt);
		if (flashTime > 0) {
			flashTime -= dt;
		}
		if (GameState.raceOver) {
			steerSpeed = 0;
			penaltyTime = 0;
			boostTime = 0;
			speed -= CarConstants.finishDecel * dt >> 12;
			if (speed < 0) {
				speed = 0;
			}
			targetSpeed = speed;
			applySpeedChange(dt);
			cruiseTimer += dt;
			int centerStep;
			// After the finish the car drifts back to the centre by toSpeed(8) per frame while
			// moving.
			if ((centerStep = speed == 0 ? 0 : MathUtil.mul(GameState.toSpeed(8), dt) / (10 * MathUtil.one / 1024)) != 0) {
				if (0 > worldX) {
					worldX += centerStep;
					if (0 < worldX) {
						worldX = 0;
					}
				} else if (0 < worldX) {
					worldX -= centerStep;
					if (0 > worldX) {
						worldX = 0;
					}
				}
			}
			if (!crashed) {
				if (lap <= GameState.lapCount && GameState.isMode(4)) {
					stage = 0;
					steerFrame = 0;
					resetSkidMarks();
				} else {
					stage = 0;
					if (speed > GameState.toSpeed(60)) {
						// Idle animation after the finish: after toTicks(300) the wheel turns to
						// frame ±2 away from its side. Every toTicks(200) it then turns further up
						// to ±4, or back to straight in the alternate view.
						if (!GameState.altView && steerFrame == 0) {
							if (cruiseTimer > GameState.toTicks(300)) {
								if (worldX > 0) {
									steerFrame = -2;
								} else {
									steerFrame = 2;
								}
								cruiseTimer = 0;
							}
						} else if (cruiseTimer > GameState.toTicks(200)) {
							cruiseTimer = 0;
							if (steerFrame < 0) {
								if (!GameState.altView && steerFrame > -4) {
									steerFrame--;
								} else if (GameState.altView && steerFrame < 0) {
									steerFrame++;
								}
							} else if (steerFrame > 0) {
								if (!GameState.altView && steerFrame < 4) {
									steerFrame++;
								} else if (GameState.altView && steerFrame > 0) {
									steerFrame--;
								}
							}
						}
						if (slipTimer == 0) {
							updateSkidMarks(dt, CarConstants.skidLife, 1,
									steerFrame != 0 || recoverTimer > CarConstants.smokeTime - CarConstants.smokeFadeTime);
						}
					} else {
						resetSkidMarks();
					}
				}
			}
			if (speed == 0) {
				this.speedBand = 1;
			} else {
				if (this.speedBand <= 0) {
					this.speedBand = 1;
				}
				while (this.speedBand < speedThresholds.length - 1 && speed >= speedThresholds[this.speedBand]) {
					this.speedBand++;
				}
				while (this.speedBand > 1 && speed < speedThresholds[this.speedBand - 1]) {
					this.speedBand--;
				}
			}
			// A running drift combo is closed at the finish with event 4.
			if (GameState.driftComboTimer > 0) {
				GameState.driftComboTimer = 0;
				GameState.triggerEvent(4);
				GameState.driftDistance = 0;
				GameState.driftCombo = 0;
			}
			return;
		}
		int onGround = slipTimer == 0 ? 1 : 0;
		byte keyFire = MathUtil.keys[5];
		byte keyUp = MathUtil.keys[1];
		byte keyBrake = MathUtil.keys[2];
		byte keyLeft = MathUtil.keys[3];
		byte keyRight = MathUtil.keys[4];
		byte keyDriftLeft = MathUtil.keys[7];
		byte keyDriftRight = MathUtil.keys[9];
		// Nitro reacts only to a key state of exactly 1, whereas steering and braking react to any
		// positive state.
		int nitroPressed = keyFire != 1 && keyUp != 1 ? 0 : 1;
		// Any steering or drift key cancels the wall-bump window early.
		if (bumpTimer <= CarConstants.wallBumpTime && bumpTimer > 0
				&& (keyDriftLeft > 0 || keyDriftRight > 0 || keyLeft > 0 || keyRight > 0)) {
			bumpTimer = 0;
		}
		bumpTimer = reduceToZero(bumpTimer, dt);
		collisionCooldown = reduceToZero(collisionCooldown, dt);
		// Input is ignored during the collision cooldown, the rolling start and after the finish;
		// braking stays possible only in the cooldown.
		if (collisionCooldown > 0 || stage == 1 || GameState.raceOver) {
			keyDriftRight = 0;
			keyDriftLeft = 0;
			keyRight = 0;
			keyLeft = 0;
			if (stage == 1 || GameState.raceOver) {
				keyBrake = 0;
			}
			nitroPressed = 0;
		}
		// Late in a crash the brake is forced on.
		if (crashed && effectTimer < CarConstants.crashEndTime) {
			keyBrake = 1;
		}
		if (MathUtil.wasKeyPressed(3) || MathUtil.wasKeyPressed(4)) {
			stuckTime = 0L;
		}
		if (keyLeft > 0 || keyRight > 0) {
			stuckTime += dt;
		}
		if (driftDir == 0) {
			// Holding steering on a curve starts a drift after 4000 ticks, 3000 when wet and 2500
			// in the alternate view.
			int driftDelay = GameState.wetTrack ? 3000 : 4000;
			if (GameState.altView) {
				driftDelay = 2500;
			}
			if (GameState.driftEnabled && speed >= Tuning.driftMinSpeed && slipTimer == 0
					&& (keyDriftLeft > 0 || keyDriftRight > 0 || stuckTime > driftDelay && GameState.segCurve[segment] != 0)) {
				// Left drift keys start a drift only on a curve with positive segCurve, and right
				// ones only on a negative curve.
				if (keyDriftLeft <= 0 && keyLeft <= 0 || GameState.segCurve[segment] <= 0) {
					if ((keyDriftRight > 0 || keyRight > 0) && GameState.segCurve[segment] < 0) {
						driftDir = 1;
						drifting = true;
						settling = false;
						camX = 0;
					}
				} else {
					driftDir = -1;
					drifting = true;
					settling = false;
					camX = 0;
				}
				if (driftDir != 0) {
					if (GameState.detailLevel == 1 && sparkFrame == -1) {
						sparkFrame = 0;
					}
					// In mode 2 a drift started while the previous combo is still open scores 200
					// per combo step, so the third chained drift gives 600; each drift reopens the
					// window for toTicks(3000).
					if (!GameState.raceOver && GameState.driftComboTimer > 0 && GameState.isMode(2)) {
						GameState.driftCombo++;
						int comboScore = GameState.driftCombo * 200;
						GameState.popupText = MathUtil.getText(78);
						GameState.popupVisible = 1;
						GameState.popupTime = 120;
						GameState.addScore(comboScore, false);
						GameState.totalScore += comboScore;
						GameState.stats[5][1] += comboScore;
					}
					GameState.driftComboTimer = GameState.toTicks(3000);
				}
			}
			if (!GameState.raceOver && GameState.driftComboTimer > 0) {
				GameState.driftComboTimer -= dt;
				if (GameState.driftComboTimer <= 0) {
					GameState.triggerEvent(4);
					GameState.driftDistance = 0;
					GameState.driftCombo = 0;
				}
			}
		} else if (wallHit || speed < Tuning.driftMinSpeed || crashed
				|| driftDir != 0 && GameState.segCurve[segment] == 0
				|| driftDir == -1 && GameState.segCurve[segment] < 0
				|| driftDir == 1 && GameState.segCurve[segment] > 0) {
			// The drift ends on a wall, too little speed, a crash, or a segment that is straight
			// or bends the other way.
			driftDir = 0;
			drifting = false;
			settling = false;
			camY = 0;
			camX = camY;
			driftEndTimer = CarConstants.driftEndDelay;
			sparkFrame = -1;
			stuckTime = 0L;
			wallHit = false;
		}
		if (driftDir != 0) {
			GameState.driftDistance += 10;
			// In mode 2 drifting adds race time; each of up to three time thresholds from the
			// level table moves raceIndex one place forward. Labels change at drift distances
			// above 1000, 2500 and 4000.
			if (GameState.isMode(2)) {
				GameState.raceTime += MathUtil.frameTime;
				if (GameState.driftTier < 3 && GameState.raceTime >= GameState.levelData[GameState.currentCup][GameState.currentTrack][1
						+ GameState.driftTier]) {
					GameState.driftTier++;
					raceIndex--;
					if (raceIndex < 0) {
						raceIndex = 0;
					}
				}
				Object o = null;
				if (GameState.driftDistance > 4000) {
					String s = MathUtil.getText(35);
					if (!GameState.driftLabel.equals(s)) {
						GameState.driftLabel = s;
						GameState.driftLabelTime = 30;
					}
				} else if (GameState.driftDistance > 2500) {
					String s = MathUtil.getText(34);
					if (!GameState.driftLabel.equals(s)) {
						GameState.driftLabel = s;
						GameState.driftLabelTime = 30;
					}
				} else if (GameState.driftDistance > 1000) {
					String s = MathUtil.getText(33);
					if (!GameState.driftLabel.equals(s)) {
						GameState.driftLabel = s;
						GameState.driftLabelTime = 30;
					}
				}
			}
			if (drifting) {
				GameState.playSound(1, 18, true);
			}
			// Long drifts add nitro every driftBonusInterval.
			bonusTimer -= dt;
			if (bonusTimer < 0) {
				bonusTimer += Tuning.driftBonusInterval;
				GameState.nitroMeter += Tuning.driftNitroGain;
			}
		}
		// Any steering cancels the alternate-view boost framing.
		if (keyLeft > 0) {
			steerInput = -1;
			if (boostTime > 0) {
				boostTime = 0;
			}
		} else if (keyRight > 0) {
			steerInput = 1;
			if (boostTime > 0) {
				boostTime = 0;
			}
		} else {
			steerInput = 0;
		}
		updatePhysics(dt);
		if (penaltyTime > 0) {
			penaltyTime -= dt;
		}
		if (GameState.altView && boostTime >= 0) {
			boostTime -= dt;
		}
		// The rolling start ends when the player reaches lap 1, which also stops traffic from
		// spawning.
		if ((GameState.isModeType(3, true) || GameState.isMode(2) || GameState.isMode(1) || GameState.isMode(4)
				|| GameState.isModeType(7, true) || GameState.isMode(9)) && stage == 1 && segment >= 0 && lap == 1) {
			stage = 2;
			GameState.raceStarted = 1;
			GameState.trafficEnabled = false;
		}
		if (!crashed && stage != 1) {
			// Repeated presses step nitro up: level 3 when idle with enough meter, then 4 and 5
			// while the level below runs. Without a press, stage returns to 2 once nitro time is
			// over.
			if (nitroPressed != 0 && this.speedBand != 0) {
				if (GameState.nitroMeter >= Tuning.nitroLevel1 && penaltyTime <= 0) {
					updatePenalty(3);
				} else if (GameState.nitroMeter >= Tuning.nitroLevel2 && stage == 3) {
					updatePenalty(4);
				} else if (GameState.nitroMeter >= Tuning.nitroLevel3 && stage == 4) {
					updatePenalty(5);
				}
			} else if (penaltyTime <= 0) {
				stage = 2;
				boostTime = 0;
			}
		}
		// Braking cancels nitro and enters stage 0 with smoke.
		if (keyBrake > 0) {
			if (stage > 2) {
				penaltyTime = 0;
				boostTime = 0;
			}
			if (stage != 0) {
				recoverTimer = CarConstants.smokeTime;
				stage = 0;
				if (GameState.soundEnabled && speed != 0 && !crashed) {
					GameState.playSound(1, 15, true);
				}
			}
		}
		int prevBand = this.speedBand;
		if (speed == 0) {
			this.speedBand = 1;
		} else {
			if (this.speedBand <= 0) {
				this.speedBand = 1;
			}
			while (this.speedBand < speedThresholds.length - 1 && speed >= speedThresholds[this.speedBand]) {
				this.speedBand++;
			}
			while (this.speedBand > 1 && speed < speedThresholds[this.speedBand - 1]) {
				this.speedBand--;
			}
		}
		// Airborne, the target holds current speed. On nitro the target rises by the cap's excess
		// over the top threshold: with a base of 3000, a top threshold of 3000 and nitroCap3 of
		// 3600, the target is 3600.
		if (onGround == 0 && !crashed) {
			targetSpeed = speed;
		} else if (stage >= 2) {
			targetSpeed = getBaseSpeed();
			if (stage == 3) {
				targetSpeed = targetSpeed + nitroCap3 - speedThresholds[speedThresholds.length - 1];
			} else if (stage == 4) {
				targetSpeed = targetSpeed + this.nitroCap4 - speedThresholds[speedThresholds.length - 1];
			} else if (stage == 5) {
				targetSpeed = targetSpeed + nitroCap5 - speedThresholds[speedThresholds.length - 1];
			}
		} else {
			targetSpeed = 0;
		}
		// Off-road penalty from surface column 3, half of it with one side off: a penalty of 40
		// gives 80 percent or 60 percent.
		if (offTrack != 0 && stage != 0 && onGround != 0) {
			int surfacePenalty = GameState.surfaceData[(offSide == 1 ? GameState.leftSurface[segment]
					: GameState.rightSurface[segment]) * 8 + 3];
			if (offTrack == 1) {
				targetSpeed = targetSpeed * (100 - surfacePenalty / 2) / 100;
			} else {
				targetSpeed = targetSpeed * (100 - surfacePenalty) / 100;
			}
			updateVibration(dt);
		}
		if (stage > 0 && speed == 0) {
			recoverTimer = CarConstants.smokeTime;
		}
		if (recoverTimer > 0) {
			if (driftDir == 0) {
				recoverTimer -= dt;
			}
			if (stage < 2 && speed < GameState.toSpeed(50)) {
				recoverTimer = 0;
			}
		}
		// Mode 5 lead bonus against the first rival. Taking the lead restarts leadDelay. Leading
		// past the delay opens leadBonusTime and raises leadBonus. While the window is open,
		// leading raises the bonus further and trailing pays it into the score each frame until
		// time runs out.
		if (!GameState.raceOver && GameState.isMode(5)) {
			GameState.prevRivalGap = GameState.rivalGap;
			RaceCanvas rival = null;
			for (int i = 0; i < GameState.cars.length; i++) {
				if (GameState.cars[i].type == 1) {
					rival = GameState.cars[i];
					break;
				}
			}
			GameState.rivalGap = distanceTo(rival);
			if (GameState.prevRivalGap <= 0 && GameState.rivalGap > 0) {
				GameState.leadDelay = Tuning.leadDelayTime;
			} else if (GameState.leadBonusTime > 0 && GameState.rivalGap <= 0) {
				if (GameState.leadBonusTime > 0) {
					GameState.totalScore += GameState.leadBonus;
					GameState.stats[8][1] += GameState.leadBonus;
					GameState.leadBonusTime -= dt;
				}
				if (GameState.leadBonusTime <= 0 && GameState.leadBonus > 0) {
					GameState.leadBonus = 0;
				}
			} else if (GameState.leadBonusTime > 0 && GameState.rivalGap > 0) {
				GameState.leadBonus++;
			} else if (GameState.rivalGap > 0) {
				if (GameState.leadDelay > 0) {
					GameState.leadDelay -= dt;
				}
				if (GameState.leadDelay <= 0) {
					GameState.leadDelay = 0;
					GameState.leadBonusTime = Tuning.leadBonusDuration;
					GameState.leadBonus++;
				}
			}
		}
		applySpeedChange(dt);
		// HUD refresh bits: 1 for a lap change, 0x20 when the shown speed changes, 0x100 for a new
		// speed band.
		if (prevLap != lap) {
			GameState.hudDirty |= 1;
		}
		int onGroundNow = slipTimer == 0 ? 1 : 0;
		if (speed > 0 && onGroundNow != 0) {
			int sideEffect;
			if (offTrack == 2) {
				sideEffect = 4;
				queueEffect(sideEffect, CarConstants.offRoadEffectTime, false, 10);
			} else if (offTrack == 1) {
				sideEffect = offSide == 1 ? 2 : 3;
				queueEffect(sideEffect, CarConstants.offRoadEffectTime, false, 10);
			}
		}
		if (MathUtil.fixToInt(speed << 1) != MathUtil.fixToInt(speed - speedDelta << 1)) {
			GameState.hudDirty |= 0x20;
		}
		// The car may run onto the verge but never past roadMargin beyond the road half-width.
		if (worldX >= GameState.roadHalfWidth + GameState.roadMargin) {
			worldX = GameState.roadHalfWidth + GameState.roadMargin;
		} else if (worldX <= -(GameState.roadHalfWidth + GameState.roadMargin)) {
			worldX = -(GameState.roadHalfWidth + GameState.roadMargin);
		}
		if (prevBand != this.speedBand) {
			GameState.hudDirty |= 0x100;
		}
		GameState.onSegmentChanged(segment);
		// Camera tilt moves by tiltStep toward the curve's tilt or toward 0 as tiltMode says, and
		// otherwise relaxes to 0. In a drift at full offset the steering keys lean it up to
		// driftTiltMax.
		int tiltTarget = -GameState.segCurve[GameState.player.segment] * 3;
		if (driftDir == 0) {
			if (GameState.tiltMode == 1) {
				GameState.cameraTilt -= Tuning.tiltStep;
				if (GameState.cameraTilt <= tiltTarget) {
					GameState.cameraTilt = tiltTarget;
				}
			} else if (GameState.tiltMode == 2) {
				GameState.cameraTilt += Tuning.tiltStep << 1;
				if (GameState.cameraTilt >= 0) {
					GameState.cameraTilt = 0;
				}
			} else if (GameState.tiltMode == 3) {
				GameState.cameraTilt += Tuning.tiltStep;
				if (GameState.cameraTilt >= tiltTarget) {
					GameState.cameraTilt = tiltTarget;
				}
			} else if (GameState.tiltMode == 4) {
				GameState.cameraTilt -= Tuning.tiltStep << 1;
				if (GameState.cameraTilt <= 0) {
					GameState.cameraTilt = 0;
				}
			} else if (GameState.cameraTilt > 0) {
				GameState.cameraTilt -= Tuning.tiltStep;
				if (GameState.cameraTilt <= 0) {
					GameState.cameraTilt = 0;
				}
			} else if (GameState.cameraTilt < 0) {
				GameState.cameraTilt += Tuning.tiltStep;
				if (GameState.cameraTilt >= 0) {
					GameState.cameraTilt = 0;
				}
			}
		} else {
			int camDiff;
			if ((camDiff = camY - GameState.cameraOffset) < 0) {
				camDiff = -camDiff;
			}
			if (MathUtil.keys[3] > 0 && camDiff == Tuning.driftCameraOffset) {
				GameState.cameraTilt -= Tuning.driftTiltStep;
				if (GameState.cameraTilt < -Tuning.driftTiltMax) {
					GameState.cameraTilt = -Tuning.driftTiltMax;
				}
			} else if (MathUtil.keys[4] > 0 && camDiff == Tuning.driftCameraOffset) {
				GameState.cameraTilt += Tuning.driftTiltStep;
				if (GameState.cameraTilt > Tuning.driftTiltMax) {
					GameState.cameraTilt = Tuning.driftTiltMax;
				}
			} else if (GameState.cameraTilt > 0) {
				GameState.cameraTilt -= Tuning.driftTiltStep;
				if (GameState.cameraTilt <= 0) {
					GameState.cameraTilt = 0;
				}
			} else if (GameState.cameraTilt < 0) {
				GameState.cameraTilt += Tuning.driftTiltStep;
				if (GameState.cameraTilt >= 0) {
					GameState.cameraTilt = 0;
				}
			}
		}
		// The view angle used for projection and tyre tracks is the camera offset plus tilt.
		GameState.viewAngle = GameState.cameraOffset + GameState.cameraTilt;
		int steerDiff = camY - GameState.cameraOffset;
		prevSteerFrame = steerFrame;
		steerFrame = 0;
		if (steerDiff <= -Tuning.steerThreshold4) {
			steerFrame = -4;
		} else if (steerDiff <= -Tuning.steerThreshold3) {
			steerFrame = -3;
		} else if (steerDiff <= -Tuning.steerThreshold2) {
			steerFrame = -2;
		} else if (steerDiff <= -Tuning.steerThreshold1) {
			steerFrame = -1;
		} else if (steerDiff >= Tuning.steerThreshold4) {
			steerFrame = 4;
		} else if (steerDiff >= Tuning.steerThreshold3) {
			steerFrame = 3;
		} else if (steerDiff >= Tuning.steerThreshold2) {
			steerFrame = 2;
		} else if (steerDiff >= Tuning.steerThreshold1) {
			steerFrame = 1;
		}
		// Move at most one frame per update towards the new steering frame
		if (steerFrame < prevSteerFrame) {
			steerFrame = prevSteerFrame - 1;
		} else if (steerFrame > prevSteerFrame) {
			steerFrame = prevSteerFrame + 1;
		}
		if (GameState.altView && boostTime > 0) {
			steerFrame = 0;
		}
		// Normal driving shows at most frame ±3; drifting allows ±4.
		int maxFrame = 3;
		if (driftDir == -1 || driftDir == 1) {
			maxFrame = 4;
		}
		if (steerFrame > maxFrame) {
			steerFrame = maxFrame;
		}
		if (steerFrame < -maxFrame) {
			steerFrame = -maxFrame;
		}
		if (slipEnded) {
			int landing;
			// Landing strength is the peak height over 300, capped at 1.0 (4096): a peak of 150
			// gives 2048, so half the extra rumble length and strength 5.
			if ((landing = (maxSlip << 12) / 300) > MathUtil.one) {
				landing = MathUtil.one;
			}
			GameState.vibrate(Tuning.landingShakeBase + (Tuning.landingShakeRange * landing >> 12), 0, 1,
					10 * landing >> 12);
			if (!crashed) {
				GameState.triggerEvent(3);
				collisionCooldown = CarConstants.landingLockTime;
			}
			if (GameState.soundEnabled) {
				GameState.playSound(1, 19, true);
			}
		}
		if (onGroundNow != 0) {
			// On surface 2, skids appear only while smoking or braking hard in a straight line; on
			// other surfaces whenever moving. In the air the marks are cleared.
			int surface = GameState.segSurface[(segment << 1) + 1];
			if (offTrack != 0) {
				surface = GameState.surfaceData[(offSide == 1 ? GameState.leftSurface[segment]
						: GameState.rightSurface[segment]) * 8 + 7];
			}
			if (surface == 2) {
				updateSkidMarks(dt, CarConstants.skidLife, 1, speed > 0
						&& (recoverTimer > CarConstants.smokeTime - CarConstants.smokeFadeTime
								|| steerFrame == 0 && targetSpeed < speed >> 1));
			} else {
				updateSkidMarks(dt, CarConstants.skidLife, 1, speed > 0);
			}
		} else {
			resetSkidMarks();
		}
		if (!crashed) {
			updateCameraTarget();
		}
		int backSize = bodySizes[5 - steerFrame];
		int rightEdge;
		// While the whole car is left of the centre line, event 2 repeats every
		// offRoadEventInterval.
		if ((rightEdge = worldX + backSize) < 0) {
			alarmTimer -= dt;
			if (alarmTimer < 0) {
				alarmTimer += Tuning.offRoadEventInterval;
				GameState.triggerEvent(2);
			}
		}
		if (speed > 0 && slipTimer != 0) {
			updateVibration(dt);
		}
	}

	/**
	 * Turns cars[index] into a rival with the selected car's setup and aiSetup row index.
	 * baseSpeedPercent may get a random ±10 and is kept within 0 to 100. look selects the face
	 * pair 2*look and 2*look+1, so look 2 gives faces 4 and 5 and happy face 37.
	 */
	public final void initRival(int index, int look) {
		GameState.cars[index].type = 1;
		GameState.applyCarSetup(GameState.carDefs[GameState.selectedCar][8], GameState.cars[index]);
		GameState.cars[index].active = true;
		GameState.cars[index].pendingAction = 0;
		GameState.cars[index].paceFactor = aiSetup[index * 4 + 1];
		GameState.cars[index].erraticChance = aiSetup[index * 4 + 0];
		int variation = 0;
		int roll;
		if ((roll = MathUtil.randomRange(0, 100)) < erraticChance) {
			variation = MathUtil.randomRange(-10, 11);
		}
		GameState.cars[index].baseSpeedPercent = aiSetup[index * 4 + 2] + variation;
		GameState.cars[index].baseSpeedPercent = GameState.cars[index].baseSpeedPercent < 0 ? 0
				: GameState.cars[index].baseSpeedPercent;
		GameState.cars[index].baseSpeedPercent = GameState.cars[index].baseSpeedPercent > 100 ? 100
				: GameState.cars[index].baseSpeedPercent;
		GameState.cars[index].normalFace = 0 + (look << 1);
		GameState.cars[index].alertFace = 1 + (look << 1);
		GameState.cars[index].angryFace = 34;
		GameState.cars[index].happyFace = 35 + look;
		GameState.cars[index].speedScale = aiSetup[index * 4 + 3];
	}

	/**
	 * Draws a crashed entity in three phases of effectTimer: above crashPhase1 the first wreck
	 * frame, then a tumbling frame (skipped in the alternate view), then the final frame. The
	 * player's body, decal and wheels mirror toward its side of the road; other types use scaled
	 * sprites facing the player.
	 */
	private void drawCrashed(int x, int y) {
		int bodyFrame = -1;
		int wheelFrame = -1;
		int shadowFrame = -1;
		int facingRight = GameState.player.worldX > worldX ? 1 : 0;
		int upright;
		if (effectTimer > CarConstants.crashPhase1) {
			upright = 1;
			if (type == 0) {
				bodyFrame = 0;
				wheelFrame = 0;
			} else if (type == 1) {
				bodyFrame = alertFace;
				shadowFrame = 33;
			} else if (type == 3) {
				bodyFrame = 68;
				shadowFrame = 33;
			} else if (type == 2) {
				bodyFrame = 34;
				upright = 0;
			}
		} else if (effectTimer > CarConstants.crashPhase2 && !GameState.altView) {
			if (type == 0) {
				bodyFrame = 27;
				wheelFrame = 7;
			} else if (type == 1) {
				bodyFrame = angryFace;
			} else if (type == 3) {
				bodyFrame = 34;
			} else if (type == 2) {
				bodyFrame = 34;
			}
			upright = 0;
		} else {
			upright = 1;
			if (type == 0) {
				bodyFrame = 9;
				wheelFrame = 7;
			} else if (type == 1) {
				bodyFrame = happyFace;
			} else if (type == 3) {
				bodyFrame = 70;
			} else if (type == 2) {
				bodyFrame = 34;
				upright = 0;
			}
		}
		if (upright != 0) {
			if (type == 0) {
				int flip = worldX <= 0 ? 0 : 1;
				carSprite.paintFrame(MathUtil.graphics, bodyFrame, x, y, flip, 0, 0);
				int[] points;
				if (shadowSprite != null && (points = carSprite.attachPoints(bodyFrame)) != null) {
					int attachIndex = GameState.carInfo[GameState.selectedCar][0] - 1;
					int palette = GameState.palettes[GameState.carDefs[GameState.selectedCar][7]][GameState.selectedPaint];
					// Decal frame for a crash body frame, 11 frames per decal as in drawCar.
					int decalFrame = 7 + bodyFrame - 4 + attachIndex * 11;
					shadowSprite.setPalette(palette);
					if (flip == 1) {
						int xS = x - points[attachIndex << 1];
						int yS = y + points[(attachIndex << 1) + 1];
						shadowSprite.paintFrame(MathUtil.graphics, decalFrame, xS, yS, flip, 0, 0);
					} else {
						int xS = x + points[attachIndex << 1];
						int yS = y + points[(attachIndex << 1) + 1];
						shadowSprite.paintFrame(MathUtil.graphics, decalFrame, xS, yS, flip, 0, 0);
					}
				}
				if (!GameState.altView || GameState.altView && bodyFrame != 9) {
					int moduleCount = carSprite.moduleCount(bodyFrame);
					int wheelFlags = carSprite.moduleFlags(bodyFrame, moduleCount - 1) & 1 | flip;
					if (!GameState.altView && bodyFrame == 9 && worldX <= 0) {
						wheelFlags = 0;
					}
					int wheelAnim = GameState.frameCounter & 1;
					if (speed == 0) {
						wheelAnim = 0;
					}
					wheelSprite.paintAnimFrame(MathUtil.graphics, wheelFrame, wheelAnim, x, y, wheelFlags, 0, 0);
				}
			}
			if (type == 1) {
				if (shadowFrame != -1) {
					GameState.drawScaled(shadowFrame, scale, x, shadowY, facingRight != 0 ? 0 : 1);
				}
				GameState.drawScaledPalette(bodyFrame, scale, x, y, facingRight != 0 ? 0 : 1, effectOffset);
				return;
			}
			if (type == 3) {
				if (shadowFrame != -1) {
					GameState.drawScaled(shadowFrame, scale, x, shadowY, facingRight != 0 ? 0 : 1);
				}
				GameState.drawScaledPalette(bodyFrame, scale, x, y, facingRight != 0 ? 0 : 1, 0);
				return;
			}
			if (type == 2) {
				GameState.drawScaled(bodyFrame, scale, x, y, facingRight != 0 ? 0 : 1);
				return;
			}
		} else {
			if (type == 0) {
				int flip = worldX <= 0 ? 0 : 1;
				effectSprite.paintFrame(MathUtil.graphics, bodyFrame, x, y, flip, 0, 0);
				return;
			}
			if (type == 1 || type == 2) {
				GameState.drawScaledPalette(bodyFrame, scale, x, y, facingRight != 0 ? 0 : 1, effectOffset);
			}
		}
	}

	// Splash screen shown before the game starts; its data is read from /_bb, checked with SHA-1 and decrypted with RC4
	private void rc4Init(byte[] key) {
		// Key scheduling: the identity permutation is shuffled by the key bytes, repeated
		// cyclically. Masking with 0xff makes the signed byte values add like unsigned ones mod
		// 256.
		for (int i = 0; i < 256; i++) {
			rc4State[i] = (byte) i;
		}
		int j = 0;
		for (int i = 0; i < 256; i++) {
			j = j + rc4State[i] + key[i % key.length] & 0xff;
			byte tmp = rc4State[i];
			rc4State[i] = rc4State[j];
			rc4State[j] = tmp;
		}
		rc4I = 0;
		rc4J = 0;
	}

	/**
	 * Hashes the bytes from last to first with h = h * 147 ^ byte, starting from 147. For "A"
	 * (65): 147*147 = 21609 = 0x5469, and 0x5469 ^ 0x41 = 0x5428 = 21544. Bytes of 0x80 and above
	 * are signed, so they XOR in as negative values.
	 */
	private final static int hashName(String s) {
		byte[] bytes = s.getBytes();
		int h = 147;
		try {
			int length = bytes.length;
			while (length > 0) {
				length--;
				h = h * 147 ^ bytes[length];
			}
			return h;
		} catch (Exception e1) {
			return h;
		}
	}

	/**
	 * Returns 0 until the splash has finished, then the system clock.
	 */
	public static long currentTime() {
		if (initState >= 1) {
			return System.currentTimeMillis();
		}
		return 0L;
	}

	/**
	 * Opens a resource once the splash has finished, returning null before then. Without a class
	 * it adds a leading slash and resolves from the root.
	 */
	public static InputStream openResource(Class c1, String s) {
		if (initState >= 1) {
			if (c1 != null) {
				return c1.getResourceAsStream(s);
			}
			if (!s.startsWith("/")) {
				s = new StringBuffer().append("/").append(s).toString();
			}
			return "".getClass().getResourceAsStream(s);
		}
		return null;
	}

	/**
	 * Undoes a character shift: each char becomes (c - 1) XOR its index, so 'b' at index 1 becomes
	 * 97 ^ 1 = 96.
	 */
	private String decodeString(String s) {
		char[] cs = new char[s.length()];
		s.getChars(0, s.length(), cs, 0);
		int k = (char) 0;
		for (int i = 0; i < cs.length; i++) {
			cs[i] = (char) (cs[i] - 1 ^ k++);
		}
		return new String(cs);
	}

	/**
	 * Generates the RC4 keystream and XORs it over len bytes. The stream indices are saved, so
	 * successive calls continue one stream.
	 */
	private void rc4Crypt(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
		int i = rc4I;
		int j = rc4J;
		for (int n = 0; n < len; n++) {
			i = i + 1 & 0xff;
			j = j + rc4State[i] & 0xff;
			byte tmp = rc4State[i];
			rc4State[i] = rc4State[j];
			rc4State[j] = tmp;
			dst[dstOff + n] = (byte) (src[srcOff + n] ^ rc4State[rc4State[i] + rc4State[j] & 0xff]);
		}
		rc4I = i;
		rc4J = j;
	}

	/**
	 * Loads the standard SHA-1 starting words and fresh buffers; the fifth word is set twice, and
	 * the second value is the one used.
	 */
	private final void shaInit() {
		sha0 = 1732584193;
		sha1 = -271733879;
		sha2 = -1732584194;
		sha3 = 271733878;
		sha4 = 0;
		shaBitCount = 0L;
		shaBufferLen = 0;
		sha4 = -1009589776;
		shaBuffer = new byte[64];
		shaWords = new int[80];
	}

	/**
	 * Writes v as four big-endian bytes.
	 */
	private static void writeInt(byte[] bs, int off, int v) {
		bs[off] = (byte) (v >>> 24);
		bs[off + 1] = (byte) (v >>> 16);
		bs[off + 2] = (byte) (v >>> 8);
		bs[off + 3] = (byte) v;
	}

	/**
	 * One SHA-1 compression over the 64 bytes at off: 16 big-endian words are expanded to 80 with
	 * a one-bit rotate. Four groups of 20 rounds each use their own mixing function and constant,
	 * and the result is added into the chaining words.
	 */
	private void shaBlock(byte[] bs, int off) {
		int[] w = shaWords;
		int idx = 0;
		while (idx < 16) {
			w[idx] = bs[off] << 24 | (bs[off + 1] & 0xff) << 16 | (bs[off + 2] & 0xff) << 8 | bs[off + 3] & 0xff;
			idx++;
			off += 4;
		}
		for (int t = 16; t < 80; t++) {
			int x = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
			w[t] = x << 1 | x >>> 31;
		}
		int a = sha0;
		int b = sha1;
		int c = sha2;
		int d = sha3;
		int e = sha4;
		int r;
		for (r = 0; r < 20; r++) {
			int tmp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[r] + 1518500249;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = tmp;
		}
		for (; r < 40; r++) {
			int tmp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[r] + 1859775393;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = tmp;
		}
		for (; r < 60; r++) {
			int tmp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[r] - 1894007588;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = tmp;
		}
		for (; r < 80; r++) {
			int tmp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[r] - 899497514;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = tmp;
		}
		sha0 += a;
		sha1 += b;
		sha2 += c;
		sha3 += d;
		sha4 += e;
		shaBitCount += 512L;
	}

	/**
	 * Pads the buffered tail with 0x80, zeros and the 64-bit message length. An extra block is
	 * needed when the 0x80 lands past byte 56. It then writes the 20-byte digest at off; a second
	 * call just writes the digest again. Buffering 7 plus 16 bytes gives 184 bits in the length
	 * field.
	 */
	private final void shaFinish(byte[] bs, int off) {
		byte[] buf = shaBuffer;
		if (buf != null) {
			int pos = shaBufferLen;
			long bits = shaBitCount + (pos << 3);
			buf[pos++] = (byte) -128;
			if (pos > 56) {
				while (pos < 64) {
					buf[pos++] = (byte) 0;
				}
				shaBlock(buf, 0);
				pos = 0;
			}
			while (pos < 56) {
				buf[pos++] = (byte) 0;
			}
			writeInt(buf, 56, (int) (bits >> 32));
			writeInt(buf, 60, (int) bits);
			shaBlock(buf, 0);
			shaBuffer = null;
			shaWords = null;
		}
		writeInt(bs, off, sha0);
		writeInt(bs, off + 4, sha1);
		writeInt(bs, off + 8, sha2);
		writeInt(bs, off + 12, sha3);
		writeInt(bs, off + 16, sha4);
	}

	/**
	 * Finishes the hash into a new 20-byte array.
	 */
	private final byte[] shaDigest() {
		byte[] bs = new byte[20];
		shaFinish(bs, 0);
		return bs;
	}

	/**
	 * Hashes len bytes. It first completes a partial buffer, then hashes whole 64-byte blocks from
	 * the input directly and keeps the rest.
	 */
	private final void shaUpdate(byte[] bs, int off, int len) {
		if (shaBufferLen > 0) {
			int fill = 64 - shaBufferLen;
			if (len >= fill) {
				System.arraycopy(bs, off, shaBuffer, shaBufferLen, fill);
				shaBlock(shaBuffer, 0);
				shaBufferLen = 0;
				off += fill;
				len -= fill;
			}
		}
		for (; len >= 64; len -= 64) {
			shaBlock(bs, off);
			off += 64;
		}
		System.arraycopy(bs, off, shaBuffer, shaBufferLen, len);
		shaBufferLen += len;
	}

	/**
	 * Returns the current screen once the splash has finished, or null before then or when nothing
	 * is shown.
	 */
	public static Displayable currentDisplayable() {
		return Display.getDisplay(midlet).getCurrent() == null ? null
				: initState < 1 ? null : Display.getDisplay(midlet).getCurrent();
	}

	/**
	 * Ends the splash phase.
	 */
	private void markStarted() {
		initState++;
	}

	/**
	 * Reads four bytes as a big-endian int.
	 */
	private static int readBigEndianInt(byte[] bs, int off) {
		return (bs[off] & 0xff) << 24 | (bs[off + 1] & 0xff) << 16 | (bs[off + 2] & 0xff) << 8 | bs[off + 3] & 0xff;
	}

	/**
	 * Decrypts and checks the resource, throwing IllegalArgumentException on a bad header, a
	 * digest mismatch or an unexpected flag. The source needs at least 36 bytes: a tag byte, 7
	 * salt bytes, then the ciphertext. With 510 bytes, the 502-byte plaintext has a 20-byte digest
	 * at 482..501 and a 474-byte payload at 8. The payload is copied into an array of the size
	 * stored in the first int, so a smaller stored size makes the copy throw.
	 */
	private byte[] decryptData(byte[] key, byte[] src) {
		int length = src.length;
		if (length >= 36 && src[0] == headerTag) {
			// The RC4 key is the SHA-1 of the 7 salt bytes followed by the key.
			shaInit();
			shaUpdate(src, 1, 7);
			shaUpdate(key, 0, key.length);
			rc4Init(shaDigest());
			byte[] body = new byte[length - 8];
			rc4Crypt(src, 8, body, 0, length - 8);
			// The digest covers the 8 header bytes and the plaintext before the digest.
			shaInit();
			shaUpdate(src, 0, 8);
			shaUpdate(body, 0, length - 28);
			byte[] digest = shaDigest();
			for (int i = 0; i < 20; i++) {
				if (digest[i] != body[length - 28 + i]) {
					throw new IllegalArgumentException();
				}
			}
			int outLen = readBigEndianInt(body, 0);
			int flag = readBigEndianInt(body, 4);
			byte[] out = new byte[outLen];
			if (flag == -1) {
				System.arraycopy(body, 8, out, 0, length - 36);
				return out;
			}
			throw new IllegalArgumentException();
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Builds a 16-byte key from the first 8 bytes of two decoded strings and decrypts data; any
	 * failure returns null.
	 */
	private byte[] loadData() {
		try {
			byte[] key = new byte[16];
			System.arraycopy(decodeString("3a1c51a6").getBytes(), 0, key, 0, 8);
			System.arraycopy(decodeString("5684>267").getBytes(), 0, key, 8, 8);
			return decryptData(key, data);
		} catch (Exception e1) {
			return null;
		}
	}

	/**
	 * Replaces data with the decrypted payload. The first 20 big-endian ints become decimal
	 * strings and the image starts at byte 80. Any failure, including a null payload, ends the
	 * MIDlet.
	 */
	private void loadStrings() {
		try {
			data = loadData();
			int off = 0;
			for (int i = 0; i < strings.length; i++) {
				strings[i] = new StringBuffer().append("").append((data[off] & 0xff) << 24
						| (data[off + 1] & 0xff) << 16 | (data[off + 2] & 0xff) << 8 | data[off + 3] & 0xff).toString();
				off += 4;
			}
			logoImage = Image.createImage(data, 80, data.length - 80);
			data = null;
			if (logoImage == null) {
				midlet.notifyDestroyed();
			}
		} catch (Exception e1) {
			data = null;
			midlet.notifyDestroyed();
		}
	}

	/**
	 * Draws white text over a black outline made of four one-pixel offsets; anchor 20 is TOP |
	 * LEFT.
	 */
	private final static void drawOutlinedText(Graphics graphics, String s, int x, int y) {
		graphics.setColor(0);
		graphics.drawString(s, x, y - 1, 20);
		graphics.drawString(s, x - 1, y, 20);
		graphics.drawString(s, x + 1, y, 20);
		graphics.drawString(s, x, y + 1, 20);
		graphics.setColor(16777215);
		graphics.drawString(s, x, y, 20);
	}

	/**
	 * Hands over to the game by calling the MIDlet's initGame and startGame.
	 */
	public void onSplashEnd() throws Exception {
		((GloftFAF5) midlet).initGame();
		((GloftFAF5) midlet).startGame();
	}

	private void tick() {
	}

	/**
	 * Splash constructor: loads and decrypts the resource, then shows this canvas full screen.
	 * startThread must be called to run the timer.
	 */
	public RaceCanvas(MIDlet dlet, int unused) {
		frameDelayMs = 64;
		runLimitMs = 2048L;
		elapsedMs = 0L;
		midlet = dlet;
		loadStrings();
		((Canvas) this).setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
	}

	/**
	 * Splash loop: repaints about every 64 ms and sleeps off any spare time. The clock only
	 * advances while the canvas is shown, so a hidden splash waits. At 2048 ms it ends the splash
	 * phase and starts the game.
	 */
	public void run() {
		while (elapsedMs < runLimitMs) {
			if (((Displayable) this).isShown()) {
				long startMs = System.currentTimeMillis();
				tick();
				((Canvas) this).repaint();
				((Canvas) this).serviceRepaints();
				int frameMs = (int) (System.currentTimeMillis() - startMs);
				if (frameMs < frameDelayMs) {
					try {
						Thread.sleep(frameDelayMs - frameMs);
					} catch (Exception e1) {
					}
					elapsedMs += (long) frameDelayMs;
					continue;
				}
				elapsedMs += (long) frameDelayMs;
			}
		}
		markStarted();
		try {
			onSplashEnd();
		} catch (Exception e1) {
		}
	}

	public void startThread() {
		new Thread(this).start();
	}

	/**
	 * During the splash each paint decodes one more stored string, all 20 within the first 20
	 * paints, and centres the logo on black; anchor 3 is HCENTER | VCENTER. After the splash it
	 * draws nothing.
	 */
	public void paint(Graphics graphics) {
		if (initState < 1) {
			if (decodedCount < 20) {
				strings[decodedCount] = decodeString(strings[decodedCount]);
				decodedCount++;
			}
			graphics.setColor(0);
			graphics.fillRect(0, 0, ((Canvas) this).getWidth(), ((Canvas) this).getHeight());
			graphics.setColor(16777215);
			if (logoImage != null) {
				graphics.drawImage(logoImage, ((Canvas) this).getWidth() / 2, ((Canvas) this).getHeight() / 2, 3);
			}
			return;
		}
	}

	/**
	 * Returns true when guard13 differs from the hash of string 13 minus the splash clock; the
	 * next two do the same for strings 8 and 9.
	 */
	public static boolean checkGuard0() {
		return guard13 != hashName(strings[13]) - elapsedMs;
	}

	public static boolean checkGuard1() {
		return guard8 != hashName(strings[8]) - elapsedMs;
	}

	public static boolean checkGuard2() {
		return guard9 != hashName(strings[9]) - elapsedMs;
	}
}
