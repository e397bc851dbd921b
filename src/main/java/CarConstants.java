/**
 * Car timings and limits. Times are in ticks (4096 a second), speeds in m/s 4096ths.
 */
final class CarConstants {
	static final int hitTime = GameState.toTicks(500);
	static final int crashTime = GameState.toTicks(2000);
	/**
	 * With crashTime at 8192 ticks, phase 1 is 6144 ticks, phase 2 and the stop time are 2048, and
	 * the end is 1024.
	 */
	static final int crashPhase1 = crashTime * 3 / 4;
	static final int crashPhase2 = crashTime / 4;
	static final int crashStopTime = crashTime / 4;
	static final int crashEndTime = crashTime / 8;
	static final int harrowHitTime = GameState.toTicks(1000);
	/**
	 * toTicks rounds down, so 333 ms gives 1363 ticks.
	 */
	static final int flashDuration = GameState.toTicks(333);
	static final int counterLockTime = GameState.toTicks(250);
	static final int landingLockTime = GameState.toTicks(200);
	static final int wallBumpTime = GameState.toTicks(250);
	/**
	 * This is in speed units rather than a per-tick step: 40 km/h is 45511.
	 */
	static final int finishDecel = GameState.toSpeed(40);
	static final int driftEndDelay = GameState.toTicks(500);
	// Nitro burns and their effects
	static final int nitroTime1 = GameState.toTicks(2000);
	static final int nitroTime2 = GameState.toTicks(2500);
	static final int nitroTime3 = GameState.toTicks(3000);
	static final int nitroViewTime = GameState.toTicks(1000);
	static final int nitroEffectTime = GameState.toTicks(500);
	static final int jumpViewTime = GameState.toTicks(1000);
	// Smoke, skid and dust particles (sizes in 4096ths of the sprite)
	static final int smokeTime = GameState.toTicks(1000);
	static final int smokeFadeTime = GameState.toTicks(250);
	static final int skidInterval = GameState.toTicks(50);
	static final int skidLife = GameState.toTicks(500);
	/**
	 * Particles range from half to twice the sprite, which is 2048 to 8192.
	 */
	static final int particleMinSize = 4096 / 2;
	static final int particleMaxSize = 4096 * 2;
	static final int arcOffset = 4096 * 2;
	static final int arcHeight = 30;
	static final int offRoadEffectTime = GameState.toTicks(250);
	static final int engineVibrationDelay = GameState.toTicks(100);
	// Rival speeds and patience
	static final int aiMinFollowSpeed = GameState.toSpeed(60);
	static final int aiMinCloseSpeed = GameState.toSpeed(80);
	static final int aiMinChaseSpeed = GameState.toSpeed(100);
	static final int aiPatience = GameState.toTicks(4000);
	static final int aiDuelPatience = GameState.toTicks(6000);
	// Sprite view switches, by scale (4096 is full size) and by screen offset in pixels
	static final int farScale = 4096 / 4;
	static final int faceTurnNear = 20;
	static final int faceTurnFar = 40;
	static final int chaserTurnThreshold = 30;
	// The chaser
	static final int chaserSlowSpeed = GameState.toSpeed(50);
	static final int chaserPassTime = GameState.toTicks(2000);
	// Traffic
	static final int trafficAccel = GameState.toSpeed(20);
	static final int trafficMinSpeed = GameState.toSpeed(40);
	static final int trafficMaxSpeed = GameState.toSpeed(90);
	static final int trafficSpawnInterval = GameState.toTicks(2000);
}
