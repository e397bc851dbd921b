/*
 * Plays each event number to its end and checks both what newRace set up and the result text the
 * mode produces. Tests share the single MIDlet and GameState statics that Phone keeps. Each one
 * therefore begins with Phone.start, which resets the race, and then Phone.go. Frame counts are 50
 * ms each, so 2000 frames is 100 s of game time. Key taps press and release between frames, so
 * that each later frame sees a fresh press.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Each event's mode: its start from initRace and how it ends. Event n runs mode n.
 */
public class ModesTest {
	@Test
	public void rollingStartsBecomeRacingAtTheLine() throws Exception {
		// Event 4 is a rolling start. The car already moves at toSpeed(60) before the count-down
		// ends, and it starts at stage 1 in last of four places (index 3).
		Phone.start(4);
		assertEquals(GameState.toSpeed(60), GameState.player.speed);
		assertEquals(1, GameState.player.stage);
		assertEquals(3, GameState.player.raceIndex);
		Phone.go();
		// Once the lap counter leaves 0 at the line, one more frame must move the car to stage 2
		// and set raceStarted.
		while (GameState.player.lap == 0) {
			Phone.run(1);
		}
		Phone.run(1);
		assertEquals(2, GameState.player.stage);
		assertEquals(1, GameState.raceStarted);
	}

	@Test
	public void takedownModeIsWonByTheTakedownAndLostWhenTimeRunsOut() throws Exception {
		Phone.start(1);
		assertEquals(2, GameState.cars.length);
		// raceTime starts at 90000 and runs down here. The brake run below ends with it at exactly
		// 0.
		assertEquals(90000L, GameState.raceTime);
		Phone.go();
		assertEquals(2, GameState.cars[0].aiState);
		// Steering at road x 700 should bring the takedown within 3000 frames. The takedown ends
		// the race and scores at least 500.
		Phone.runTo(700, 3000);
		assertEquals("TAKEDOWN", GameState.resultText);
		// Points, a message and the hit's flash
		assertTrue(GameState.raceScore >= 500);
		assertEquals("TAKEDOWN", GameState.popupText);
		assertTrue(RaceCanvas.flashTime > 0);
		assertEquals(5, RaceCanvas.flashIndex);

		Phone.start(1);
		Phone.go();
		// Braking for 2000 frames, which is 100 s and longer than the 90000 on the clock, lets the
		// time run out.
		Phone.press(Canvas.DOWN);
		Phone.run(2000);
		Phone.release(Canvas.DOWN);
		assertEquals("TIME UP", GameState.resultText);
		assertEquals(0L, GameState.raceTime);
	}

	@Test
	public void driftModeTimesOnlyDriftsAndRanksByTier() throws Exception {
		Phone.start(2);
		assertEquals(1, GameState.cars.length);
		Phone.go();
		// After 100 frames (5 s) of plain driving raceTime is still 0. Only drifting adds to it.
		Phone.run(100);
		assertEquals(0L, GameState.raceTime);
		for (int f = 0; f < 10000 && !GameState.raceOver; f++) {
			int curve = GameState.segCurve[GameState.player.segment];
			// Taps the drift key for the side the current segment bends to: 7 when the curve is
			// positive, 9 otherwise.
			Phone.canvas.keyPressed(curve > 0 ? Canvas.KEY_NUM7 : Canvas.KEY_NUM9);
			Phone.canvas.keyReleased(curve > 0 ? Canvas.KEY_NUM7 : Canvas.KEY_NUM9);
			Phone.runTo(0, 1);
		}
		assertTrue(GameState.raceTime >= GameState.levelData[0][2][1]);
		assertTrue(GameState.driftTier > 0);
		// Place follows tier: tier 3 gives index 0, first place, and tier 1 gives index 2.
		assertEquals(3 - GameState.driftTier, GameState.player.raceIndex);
		assertEquals("DRIFT TIER " + GameState.driftTier, GameState.resultText);
	}

	@Test
	public void checkpointModeAddsTheBonusTime() throws Exception {
		Phone.start(3);
		Phone.go();
		Phone.runTo(0, 20000);
		assertTrue(GameState.bonusTime > 0);
		// bonusTime is multiplied by 1000 before it is added to raceTime, so a bonus of 10 adds
		// 10000 to the shown time.
		assertEquals("TIME " + GameState.formatTime(GameState.raceTime + GameState.bonusTime * 1000, 2),
				GameState.resultText);
	}

	@Test
	public void eliminationKnocksOutTheLastCarEachLap() throws Exception {
		Phone.start(6);
		Phone.go();
		RaceCanvas last = GameState.cars[3];
		while (GameState.cars[0].lap < 2 && !GameState.raceOver) {
			if (GameState.cars[0].lap == 0 || GameState.cars[0].segment < 100) {
				// Until the leader is past segment 100 of lap 1, tracks the car in last place.
				// That is cars[3], or cars[2] when the player is last.
				last = GameState.cars[3] != GameState.player ? GameState.cars[3] : GameState.cars[2];
			} else if (!last.crashed) {
				// Near the end of the first lap the last rival crashes, as a 0x40 hit leaves it, and
				// drops to last while the crash lasts
				last.crashed = true;
				last.effectTimer = CarConstants.crashTime;
			}
			Phone.runTo(0, 1);
		}
		// The crashed last car must be out by the time the leader starts lap 2, and must stay out
		// to the end.
		assertTrue(last != GameState.player && !last.active);
		// Out for good, its crash over or not
		while (!GameState.raceOver) {
			Phone.runTo(0, 1);
			assertFalse(last.active);
		}
		assertTrue(GameState.resultText.equals("KNOCKED OUT") || GameState.resultText.equals("POSITION 1/4"));
	}

	@Test
	public void timeLeftRisesAtCheckpointsAndEndsTheRunAtZero() throws Exception {
		Phone.start(7);
		assertEquals(40000, GameState.timeLeft);
		Phone.go();
		// Segment 31 holds a checkpoint. Passing it must leave more than 40000 minus the time
		// used, so time was added.
		while (GameState.player.segment != 31) {
			Phone.runTo(0, 1);
		}
		assertTrue(GameState.timeLeft > 40000 - GameState.raceTime);
		Phone.runTo(0, 20000);
		assertEquals("TIME UP", GameState.resultText);
		assertEquals(0, GameState.timeLeft);
	}

	@Test
	public void collectModeCountsDownAndScoresTheCount() throws Exception {
		Phone.start(9);
		assertEquals(90000L, GameState.raceTime);
		Phone.go();
		// Steering at x 200 picks up collectibles until the 90000 count-down reaches 0.
		Phone.runTo(200, 20000);
		assertEquals(0L, GameState.raceTime);
		assertTrue(GameState.collectedCount > 0);
		assertEquals("COLLECTED " + GameState.collectedCount, GameState.resultText);
		// After the last event, the first again
		Phone.press(Canvas.FIRE);
		// One frame with FIRE down starts the next event. Track 9 wraps to track 0.
		Phone.run(1);
		Phone.release(Canvas.FIRE);
		assertFalse(GameState.raceOver);
		assertEquals(0, GameState.currentTrack);
	}
}
