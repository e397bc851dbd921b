/*
 * Drives event races through Phone and checks each hazard by polling the shared GameState statics
 * after every 50 ms frame. Each test calls Phone.start with an event number, which reseeds the
 * random source with that number so spawns repeat from run to run, then Phone.go to run out the
 * count-down before steering with runTo. Most loops stop at a frame cap or at race end. The chaser
 * and crash tests instead wait on a state with no cap.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Traffic, the police chaser, the roadblock and a crashed player's return to the road.
 */
public class HazardsTest {
	@Test
	public void trafficSpawnsInAnOpenLaneAheadAndIsPassed() throws Exception {
		Phone.start(8);
		Phone.go();
		RaceCanvas car = null;
		// Scans every frame for an active traffic car more than 4096 ahead of the player. It keeps
		// the last match found in that frame and stops at the first frame with a match, or after
		// 2000 frames.
		for (int f = 0; f < 2000 && car == null; f++) {
			Phone.runTo(-600, 1);
			for (int i = 0; i < GameState.traffic.length; i++) {
				if (GameState.traffic[i].active && GameState.traffic[i].distanceTo(GameState.player) > 4096) {
					car = GameState.traffic[i];
				}
			}
		}
		// The car must sit on a lane: its offset from firstLaneX is a whole number of lane widths.
		// For example, firstLaneX + 2 * laneWidth leaves 0.
		assertEquals(0, (car.worldX - GameState.firstLaneX) % GameState.laneWidth);
		// Keeps steering for -600 until the car is level or behind (distance 0 or less) or has
		// gone inactive.
		for (int f = 0; f < 2000 && car.active && car.distanceTo(GameState.player) > 0; f++) {
			Phone.runTo(-600, 1);
		}
		assertTrue(!car.active || car.distanceTo(GameState.player) <= 0);
	}

	@Test
	public void theChaserSpawnsBehindAndCatchesASlowPlayer() throws Exception {
		Phone.start(8);
		Phone.go();
		while (!GameState.chaser.active) {
			Phone.runTo(-600, 1);
		}
		assertEquals(2, GameState.player.lap);
		// The chaser must appear on lap 2, within 400 of 1500 behind. That is a distance between
		// -1900 and -1100.
		assertTrue(Math.abs(GameState.chaser.distanceTo(GameState.player) + 1500) < 400);
		// Braking lets the chaser close in. The loop ends as soon as the race is over.
		Phone.press(Canvas.DOWN);
		for (int f = 0; f < 2000 && !GameState.raceOver; f++) {
			Phone.run(1);
		}
		assertEquals("BUSTED", GameState.resultText);
	}

	@Test
	public void aRoadblockCrashesThePlayerUnlessNitroFiveSmashesIt() throws Exception {
		Phone.start(5);
		Phone.go();
		Phone.runTo(GameState.harrow.worldX, 3000);
		// First run: steering straight at the roadblock's x should hit it. That sets pendingAction
		// 1, a crash and the BUSTED result.
		assertEquals(1, GameState.harrow.pendingAction);
		assertTrue(GameState.player.crashed);
		assertEquals("BUSTED", GameState.resultText);

		Phone.start(5);
		Phone.go();
		while (GameState.harrow.distanceTo(GameState.player) > 8 * 1024) {
			Phone.runTo(GameState.harrow.worldX, 1);
		}
		// Second run: within 8 * 1024 of the roadblock, the meter is filled to its full 1000. Each
		// FIRE is held one frame and released one frame, because a press only counts on the frame
		// its key slot reads 1.
		GameState.nitroMeter = 1000;
		for (int level = 3; level <= 5; level++) {
			Phone.press(Canvas.FIRE);
			Phone.run(1);
			Phone.release(Canvas.FIRE);
			Phone.run(1);
		}
		assertEquals(5, GameState.player.stage);
		for (int f = 0; f < 60 && GameState.harrow.pendingAction == 0; f++) {
			Phone.runTo(GameState.harrow.worldX, 1);
		}
		// Smashing the roadblock sets pendingAction 2 within 60 frames, with no crash and the race
		// still on.
		assertEquals(2, GameState.harrow.pendingAction);
		assertFalse(GameState.player.crashed);
		assertFalse(GameState.raceOver);
	}

	@Test
	public void aCrashedPlayerComesBackOnTheRoadAndRacesOn() throws Exception {
		Phone.start(0);
		Phone.go();
		// The barrier in the right lane at segment 50
		while (GameState.state != 54) {
			// State 54 is reached on the crash. After 40 frames, which is 2 s, the game is back in
			// state 51 with the car inside the road.
			Phone.runTo(600, 1);
		}
		assertTrue(GameState.player.crashed);
		Phone.run(40);
		assertEquals(51, GameState.state);
		assertFalse(GameState.player.crashed);
		assertTrue(Math.abs(GameState.player.worldX) < GameState.roadHalfWidth);
		// Segment * 1024 + lapPosition folds lap progress into one rising number, so the next
		// check can prove the car moved forward.
		int lapPosition = GameState.player.segment * 1024 + GameState.player.lapPosition;
		Phone.run(40);
		assertTrue(GameState.player.speed > GameState.toSpeed(40));
		assertTrue(GameState.player.segment * 1024 + GameState.player.lapPosition > lapPosition);
	}
}
