/**
 * Handling and camera settings. Angles are in 2048ths of a turn, speeds in m/s 4096ths and times in
 * ticks (4096 a second).
 */
final class Tuning {
	// Steering and camera
	static final int steerLimitSlow = 100;
	static final int steerLimitRange = 50;
	static final int steerLimitFast = 40;
	static final int cameraMaxLag = 64;
	static final int cameraLimit = 200;
	static final int bumpSteer = 40;
	static final int steerThreshold1 = 6;
	static final int steerThreshold2 = 16;
	static final int steerThreshold3 = 30;
	static final int steerThreshold4 = 48;
	static final int tiltStep = 2;
	static final int driftTiltStep = 3;
	static final int driftTiltMax = 40;
	// Curves: the speed a car may keep in a bend, and the radius per unit of curve (in segments)
	static final int curveMinSpeed = GameState.toSpeed(90);
	static final int curveRadius = 100;
	// Drifts
	static final int driftMinSpeed = GameState.toSpeed(80);
	static final int driftMinAngle = 40;
	static final int driftMaxAngle = 120;
	static final int driftSteerStep = 16;
	static final int driftCameraOffset = 60;
	static final int driftNitroGain = 40;
	static final int driftNitroDivisor = 4096;
	/**
	 * toTicks turns ms into ticks. At 4096 ticks a second, 500 ms is 2048 ticks.
	 */
	static final int driftBonusInterval = GameState.toTicks(500);
	// Nitro: the meter holds 1000, and each level costs its share
	static final int nitroLevel1 = 250;
	static final int nitroLevel2 = 300;
	static final int nitroLevel3 = 400;
	static final int nitroPickupValue = 50;
	// Hits and events
	static final int heavyImpactSpeed = GameState.toSpeed(60);
	static final int fastSpeed = GameState.toSpeed(180);
	static final int veryFastSpeed = GameState.toSpeed(230);
	static final int speedEventInterval = GameState.toTicks(3000);
	static final int offRoadEventInterval = GameState.toTicks(3000);
	static final int landingShakeBase = 200;
	static final int landingShakeRange = 600;
	static final int crashStateDelay = GameState.toTicks(1500);
	// Duel lead bonus
	static final int leadDelayTime = GameState.toTicks(2000);
	static final int leadBonusDuration = GameState.toTicks(3000);
}
